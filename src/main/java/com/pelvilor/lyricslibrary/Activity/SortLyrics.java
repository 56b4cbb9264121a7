/*
 * Lets the user reorder a list of lyrics by dragging rows, then saves that order. The list arrives
 * as the "lyricsList" intent extra and is wrapped in a LocalLyricsRecyclerViewAdapter. An
 * ItemTouchHelper built on ItemMoveCallback handles the drag gestures, and the adapter starts a
 * drag through this activity's requestDrag. Saving stores the sort mode "custom", passes the
 * adapter's current list to LyricsRepo and closes the screen.
 */
package com.pelvilor.lyricslibrary.Activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvilor.lyricslibrary.Module.ItemMoveCallback;
import com.pelvilor.lyricslibrary.Module.LocalLyricsRecyclerViewAdapter;
import com.pelvilor.lyricslibrary.Module.LyricsRepo;
import com.pelvilor.lyricslibrary.Module.StartDragListener;
import com.pelvilor.lyricslibrary.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements StartDragListener so that the adapter, which gets this activity as its second
 * argument, can ask the shared touchHelper to start dragging a row.
 */
public class SortLyrics extends AppCompatActivity implements StartDragListener {

    SharedPreferences mSharedPreferences;
    LyricsRepo lyricsRepo;

    RecyclerView lyricsRecyclerView;
    ItemTouchHelper touchHelper;
    LocalLyricsRecyclerViewAdapter mAdapter;
    ArrayList<HashMap<String,String>> lyricsList;

    ImageButton btnSave;

    int this_directory_id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sort_lyrics);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        lyricsRecyclerView = (RecyclerView) findViewById(R.id.lyricsRecyclerView);
        lyricsRecyclerView.setNestedScrollingEnabled(false);
        lyricsRecyclerView.setHasFixedSize(true);
        lyricsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        lyricsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        getSupportActionBar().setTitle(R.string.sort_lyrics_title);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnSave = (ImageButton) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSort();
            }
        });

        // Runs after the RecyclerView has its layout manager and animator, so the adapter and
        // touch helper attach to a fully configured view.
        reloadData();
    }

    private void saveSort() {
        // The sort preference key comes from a string resource and is set to "custom" before the
        // positions are written. commit() writes synchronously, so the value is stored before
        // finish() runs.
        mSharedPreferences.edit().putString(getString(R.string.change_lyrics_sort),"custom").commit();
        lyricsRepo = new LyricsRepo(this);
        // mAdapter.data is the list the adapter displays, so its order at this moment is the order
        // that gets persisted.
        lyricsRepo.updateLyricsSortOrderInList(mAdapter.data);

        finish();
    }

    private void reloadData() {
        // Unchecked cast of the serialized extra. If the extra is missing, lyricsList is null and
        // the adapter receives null.
        lyricsList = (ArrayList<HashMap<String,String>>)getIntent().getSerializableExtra("lyricsList");
        mAdapter = new LocalLyricsRecyclerViewAdapter(lyricsList,this);
        ItemMoveCallback callback = new ItemMoveCallback(mAdapter);
        // The ItemTouchHelper turns touch gestures into the moves that ItemMoveCallback applies to
        // mAdapter.
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(lyricsRecyclerView);
        lyricsRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void requestDrag(RecyclerView.ViewHolder viewHolder) {
        // Depends on reloadData having created touchHelper, which onCreate does before any row can
        // be touched.
        touchHelper.startDrag(viewHolder);
    }
}
