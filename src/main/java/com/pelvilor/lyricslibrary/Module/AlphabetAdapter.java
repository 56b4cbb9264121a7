/*
 * Turns a list of letter strings into grid cells. Each created cell gets a fixed height worked out
 * from screenWidth and columnNum. Each bind sets the letter text and a fresh click listener
 * carrying that letter and actionId. The list is kept as passed, so its size and order are exactly
 * what the grid shows.
 */
package com.pelvilor.lyricslibrary.Module;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvilor.lyricslibrary.Activity.AlphabeticalListActivity;
import com.pelvilor.lyricslibrary.R;

import java.util.List;

/**
 * The alphabet grid: one square cell per letter. A letter opens AlphabeticalListActivity with the
 * list kind (actionId, "artist" or "album") and the letter as index.
 */
public class AlphabetAdapter extends RecyclerView.Adapter<AlphabetAdapter.ViewHolder> {

    /**
     * Kept by reference; a change to it shows only after the adapter is notified.
     */
    private List<String> letters;
    private Activity activity;
    private String actionId;
    private int columnNum;
    private int screenWidth;

    public AlphabetAdapter(List<String> letters, Activity activity, String actionId, int columnNum, int screenWidth) {
        this.letters = letters;
        this.activity = activity;
        this.actionId = actionId;
        this.columnNum = columnNum;
        this.screenWidth = screenWidth;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(activity).inflate(R.layout.alphabet_list_cell, parent, false);
        // Square cells: the column width less the grid spacing AlphabetListFragment sets.
        v.getLayoutParams().height = (screenWidth / columnNum) - Utils.dpToPx(activity, (screenWidth / columnNum) / 20);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final String letter = letters.get(position);
        holder.letter.setText(letter);
        // Set on every bind, so a recycled cell opens the letter it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, AlphabeticalListActivity.class);
                intent.putExtra("actionId", actionId);
                intent.putExtra("index", letter);
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return letters.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView letter;

        public ViewHolder(View v) {
            super(v);
            letter = (TextView) v.findViewById(R.id.alphabet_letter);
        }
    }
}
