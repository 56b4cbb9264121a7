/*
 * Shows lyrics search results as RecyclerView rows and opens a lyrics viewer for the row that is
 * tapped. The adapter reads the caller's list by position. onCreateViewHolder inflates each row,
 * and onBindViewHolder fills in the title and artist and attaches a click that calls loadData.
 * loadData puts the row's id, title, artist and sharer into an Intent for ViewLyricsOnline and
 * starts it for a result on the supplied activity.
 */
package com.pelvilor.lyricslibrary.Models.AUDDSearch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvilor.lyricslibrary.Activity.ViewLyricsOnline;
import com.pelvilor.lyricslibrary.Models.ElasticSearch.ElasticSearchLyrics;
import com.pelvilor.lyricslibrary.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class AUDDSearchAdapter extends RecyclerView.Adapter<AUDDSearchAdapter.ViewHolder> {

    private static final String TAG = "AUDDSearchAdapter";
    private ArrayList<ElasticSearchLyrics> lyrics;
    private Context context;
    private Activity activity;
    /**
     * Request code passed with each launch, so the activity's onActivityResult can tell results
     * from this viewer apart from its other launches.
     */
    static final int viewLyricsRequestCode = 3;

    /**
     * The list is stored as passed, so later changes the caller makes to it show once the adapter
     * is notified.
     */
    public AUDDSearchAdapter(Context context, Activity activity, ArrayList<ElasticSearchLyrics> lyrics) {

        this.context = context;
        this.lyrics = lyrics;
        this.activity = activity;

    }

    @Override
    public AUDDSearchAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.lyrics_list_online, parent, false);
        return new AUDDSearchAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AUDDSearchAdapter.ViewHolder holder, final int position) {

        holder.title.setText(lyrics.get(position).getTitle());
        holder.artist.setText(lyrics.get(position).getArtist());

        //On click Listener of each lyrics item which calls loadData method with specific
        // Id,Title,Artist and SharedBy
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list is read with the position captured at bind time, when the click happens
                // rather than when the row was bound.
                loadData(lyrics.get(position).getId(), lyrics.get(position).getTitle(),
                        lyrics.get(position).getArtist(), lyrics.get(position).getShared_by());
            }
        });
    }

    @Override
    public int getItemCount() {
        return lyrics.size();
    }

    /**
     * Finds each row's views once when the holder is created, so rebinding a recycled row only
     * sets their text.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView title, artist;
        public View view;
        public CircleImageView profile_image;
        public RelativeLayout image_profile_layout;

        public ViewHolder(View v) {
            super(v);

            view = v;

            title = (TextView) view.findViewById(R.id.lyrics_title);
            artist = (TextView) view.findViewById(R.id.lyrics_artist);
            profile_image = (CircleImageView) view.findViewById(R.id.lyrics_shared_by_profile);
            image_profile_layout = (RelativeLayout) view.findViewById(R.id.image_profile_layout);

            //View is clickable
            view.setClickable(true);
        }
    }

    public void loadData(String lyricsId, String lyricsTitle, String lyricsArtist,
                         String lyricsSharedBy) {

        Log.d(TAG, "onClick: view" + lyricsId);

        // The context builds the Intent, and the activity launches it so the result returns to
        // that activity.
        Intent loadLyricsIntent2 = new Intent(context, ViewLyricsOnline.class);

        loadLyricsIntent2.putExtra("_id", lyricsId);
        loadLyricsIntent2.putExtra("title", lyricsTitle);

        // A null artist or sharer is left out of the Intent, so the receiver finds no extra under
        // that key.
        if (lyricsArtist != null) {
            loadLyricsIntent2.putExtra("artist", lyricsArtist);
        }
        if (lyricsSharedBy != null) {
            loadLyricsIntent2.putExtra("shared_by", lyricsSharedBy);
        }

        activity.startActivityForResult(loadLyricsIntent2, viewLyricsRequestCode);
    }
}
