/*
 * Shows another user's public profile: display name, photo and the lyrics they uploaded, all read
 * from Firebase Realtime Database under "prod". The name and photo come from intent extras or,
 * when those are absent, from one-time reads of user/info/<uId>. loadLyricsOnline reads the first
 * 500 uploads by title once, to set the count and reveal the page, and only then attaches a
 * FirebaseRecyclerAdapter over the same query. Tapping a row opens ViewLyricsOnline for a result,
 * and ads may appear on return. An 8-second timer, gated by the active flag from onStart/onStop,
 * shows an offline image if loading stalls without network.
 */
package com.pelvilor.lyricslibrary.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.pelvilor.lyricslibrary.Models.Lyrics;
import com.pelvilor.lyricslibrary.Models.TitleArtist;
import com.pelvilor.lyricslibrary.Module.Ads;
import com.pelvilor.lyricslibrary.Module.LyricsRepo;
import com.pelvilor.lyricslibrary.Module.SimpleDividerItemDecoration;
import com.pelvilor.lyricslibrary.Module.Utils;
import com.pelvilor.lyricslibrary.R;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class UserProfile extends AppCompatActivity{

    String TAG = "UserProfile";
    Context context;
    DatabaseReference databaseReference;

    private RecyclerView listLyricsRecyclerView;
    FirebaseRecyclerAdapter<TitleArtist, UploadedLyricsList.UploadedLyricsViewHolder> adapter;

    AlertDialog dialog;
    SharedPreferences mSharedPreferences;
    ProgressDialog loadingDialog;
    LyricsRepo repo;

    int directory_id = 0;

    Lyrics lyrics;

    Toolbar toolbar;
    TextView loading;
    ScrollView accountScrollview;
    ImageView profileImage;
    ImageView offline;

    String uId, display_name, photo_url;

    /**
     * Request code that onActivityResult uses to recognise a return from ViewLyricsOnline.
     */
    int viewLyricsRequestCode = 3;
    /**
     * Caps the upload query and is the threshold for loadMore: a count equal to 500 means more
     * uploads may exist.
     */
    int listQueryLimit = 500;
    /**
     * Updated in populateViewHolder to the title of whichever row is bound at the last adapter
     * position.
     */
    String lastTitleIndex = "";

    TextView sharedCount, sharedLyricsTitle;
    Button loadMore;
    FrameLayout bottomDivider, infoDivider;

    /**
     * True between onStart and onStop; the timer checks it so that toasts and view changes happen
     * only while the activity is visible.
     */
    Boolean active = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        context = this;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Every read in this activity is rooted at the "prod" child of the database.
        databaseReference = FirebaseDatabase.getInstance().getReference().child("prod");

        accountScrollview = (ScrollView) findViewById(R.id.profileScrollview);
        // Stays hidden until the first result of the upload query arrives in loadLyricsOnline.
        accountScrollview.setVisibility(View.INVISIBLE);

        profileImage = (ImageView) findViewById(R.id.profile_image);
        offline = (ImageView) findViewById(R.id.offline);
        offline.setVisibility(View.GONE);

        sharedLyricsTitle = (TextView) findViewById(R.id.sharedLyricsTitle);
        sharedCount = (TextView) findViewById(R.id.sharedCount);
        sharedCount.setClickable(true);

        Toolbar toolbar = (Toolbar) findViewById(R.id.account_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        Intent intent = getIntent();
        uId = intent.getStringExtra("user_id");

        // A display_name extra is used directly. Otherwise a single read of
        // user/info/<uId>/displayName sets the title, and a missing node leaves the empty title
        // set above.
        if(intent.getStringExtra("display_name")!=null){
            display_name = intent.getStringExtra("display_name");
            getSupportActionBar().setTitle(display_name);
        }else{
            databaseReference.child("user/info/"+uId+"/displayName").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot.exists()) {
                        display_name = dataSnapshot.getValue().toString();
                        getSupportActionBar().setTitle(display_name);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        if(intent.getStringExtra("photo_url")!=null){
            photo_url = intent.getStringExtra("photo_url");
            // NetworkPolicy.OFFLINE makes Picasso serve the image from its cache without a network
            // request; the placeholder shows until the image loads.
            Picasso.with(context).load(photo_url).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.drawable.profile_placeholder).into(profileImage);
        }else{
            // Fallback lookup of the photo_url node, loaded into profileImage with the same
            // cache-only policy.
            databaseReference.child("user/info").child(uId).child("photo_url").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot.exists()) {
                        Picasso.with(UserProfile.this).load(dataSnapshot.getValue().toString()).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.drawable.profile_placeholder).into(profileImage);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        loading = (TextView) findViewById(R.id.loading);
        // Starts the watchdog in list mode (download false) once `loading` is found, because the
        // timer's onFinish reads that view.
        progressCountDown(false);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        loadMore = (Button) findViewById(R.id.loadMore);
        loadMore.setVisibility(View.GONE);
        loadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        bottomDivider = (FrameLayout) findViewById(R.id.listBottomDivider);
        // Utils.dpToPx converts 1 dp to pixels, so the divider is one density-independent pixel
        // tall on any screen.
        bottomDivider.getLayoutParams().height = Utils.dpToPx(this,1);
        bottomDivider.setVisibility(View.GONE);

        infoDivider = (FrameLayout) findViewById(R.id.infoDivider);
        infoDivider.getLayoutParams().height = Utils.dpToPx(this,1);

        listLyricsRecyclerView = (RecyclerView) findViewById(R.id.list_lyrics_recycler_view);
        listLyricsRecyclerView.setNestedScrollingEnabled(false);
        listLyricsRecyclerView.setHasFixedSize(true);
        listLyricsRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        listLyricsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        listLyricsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Must come after the views above are found, because its callbacks use loading,
        // sharedCount, loadMore, bottomDivider and the RecyclerView.
        loadLyricsOnline();

        accountScrollview.scrollTo(0,0);
        Ads.loadAds(context,mSharedPreferences);
    }

    private void loadLyricsOnline(){
        DatabaseReference dbLyrics = databaseReference.child("user/upload").child(uId).child("lyrics");
        // keepSynced(false) tells the Firebase client not to keep this location synced in the
        // background.
        dbLyrics.keepSynced(false);

        // Sorts the user's uploads by their title child and takes the first 500, so a user with
        // 700 uploads shows only the first 500 titles.
        Query query = dbLyrics.orderByChild("title").limitToFirst(listQueryLimit);

        // FirebaseUI maps each child of the query to a TitleArtist and binds it into an
        // UploadedLyricsList view holder inflated from lyrics_list_online.
        adapter = new FirebaseRecyclerAdapter<TitleArtist, UploadedLyricsList.UploadedLyricsViewHolder>(TitleArtist.class,
                R.layout.lyrics_list_online,
                UploadedLyricsList.UploadedLyricsViewHolder.class,
                query) {

            @Override
            protected void populateViewHolder(final UploadedLyricsList.UploadedLyricsViewHolder viewHolder, final TitleArtist model, final int position) {
                // The database key of the child at this position serves as the lyrics id passed to
                // the viewer.
                final String lyrics_id = getRef(position).getKey();

                // The divider's visibility follows the model of the most recently bound row.
                if(model==null){
                    bottomDivider.setVisibility(View.GONE);
                }else{
                    bottomDivider.setVisibility(View.VISIBLE);
                }

                viewHolder.title.setText(model.getTitle());
                // A null artist, or the literal "Unknown", leaves the artist text empty.
                if(model.getArtist()!=null && !model.getArtist().equals("Unknown")) {
                    viewHolder.artist.setText(model.getArtist());
                } else {
                    viewHolder.artist.setText("");
                }

                viewHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes the raw artist, so a stored "Unknown" still reaches the viewer
                        // even though the list shows it blank.
                        loadDataIntent(lyrics_id, model.getTitle(), model.getArtist());
                    }
                });

                // With 3 rows, binding position 2 records that row's title.
                if(position==getItemCount()-1){
                    lastTitleIndex = model.getTitle();
                }
            }
        };

        // A separate one-time read of the same query supplies the count and the page layout. The
        // adapter is attached only inside this callback, so the list appears together with the
        // scroll view.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                loading.setVisibility(View.GONE);
                accountScrollview.setVisibility(View.VISIBLE);

                // The count is bounded by the query limit, so it never shows more than 500.
                sharedCount.setText(String.valueOf(snapshot.getChildrenCount()));

                SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
                // Caches the count as a string in the default preferences; commit() writes
                // synchronously.
                prefsEditor.putString(getString(R.string.pref_upload_lyrics_count),String.valueOf(snapshot.getChildrenCount())); //save online count
                prefsEditor.commit();

                // Zero uploads reuses the `loading` text as an empty-state message. Fewer than 500
                // hides loadMore, and exactly 500 (the only remaining case under the limit) shows
                // it.
                if(snapshot.getChildrenCount()==0){
                    loading.setText("No shared Lyrics");
                    loading.setVisibility(View.VISIBLE);
                }else if(snapshot.getChildrenCount()<listQueryLimit){
                    loadMore.setVisibility(View.GONE);
                }else{
                    loadMore.setVisibility(View.VISIBLE);
                }

                // Attached in every branch, including when there are no uploads.
                listLyricsRecyclerView.setAdapter(adapter);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void loadDataIntent(String lyrics_id, String title, String artist) {
        // Keeps the soft keyboard hidden for this window before the viewer opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Intent intent = new Intent(UserProfile.this, ViewLyricsOnline.class);
        intent.putExtra("_id",lyrics_id);
        intent.putExtra("title",new String(title));
        // The artist extra is added only when it is non-null, so the viewer gets no "artist" extra
        // otherwise.
        if(artist!=null)
            intent.putExtra("artist",artist);

        // shared_by carries the profile owner's id to the viewer.
        intent.putExtra("shared_by", uId);
        startActivityForResult(intent, viewLyricsRequestCode);
    }

    @Override
    protected void onStart() {
        super.onStart();

        active = true;
    }

    @Override
    protected void onStop() {
        super.onStop();

        active = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cleanup() detaches the adapter's database listeners when the activity is destroyed.
        adapter.cleanup();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Ads are shown only after returning from ViewLyricsOnline, for any result code, and only
        // when the network is available.
        if (requestCode == viewLyricsRequestCode && Utils.isNetworkStatusAvailable(context)) {
            Ads.displayAds(context,mSharedPreferences);
        }//end of viewLyricsRequestCode
    }

    /**
     * Shows an indeterminate, untitled progress dialog and keeps it in the field that the timer's
     * download branch checks.
     */
    private void loadingDialog(String message){
        loadingDialog = ProgressDialog.show(UserProfile.this, "", message, true);
    }

    private void progressCountDown(final boolean download){
        // Runs for 8000 ms with 1000 ms ticks; onTick does nothing, so only onFinish has an
        // effect.
        CountDownTimer countDownTimer = new CountDownTimer(8000L, 1000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                if(active) {
                    // Download mode: if the progress dialog is still up after 8 seconds, it is
                    // dismissed and a "could not load" toast appears.
                    if (download) {
                        if (loadingDialog.isShowing()) {
                            if (loadingDialog != null)
                                loadingDialog.dismiss();

                            Toast.makeText(context, R.string.no_load_content, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // List mode acts only if `loading` is still visible, meaning no data has
                        // arrived, and there is no network. With a network present, nothing
                        // changes and the loading text stays.
                        if (loading.getVisibility() == View.VISIBLE && !Utils.isNetworkStatusAvailable(context)) {
                            Toast.makeText(context, R.string.no_load_content, Toast.LENGTH_SHORT).show();
                            loading.setVisibility(View.GONE);
                            offline.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        };
        countDownTimer.start();
    }
}
