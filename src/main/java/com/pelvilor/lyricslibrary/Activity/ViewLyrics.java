package com.pelvilor.lyricslibrary.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelvilor.lyricslibrary.Models.Lyrics;
import com.pelvilor.lyricslibrary.Module.ChordSpan;
import com.pelvilor.lyricslibrary.Module.ChordsRepo;
import com.pelvilor.lyricslibrary.Module.LyricsRepo;
import com.pelvilor.lyricslibrary.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * Shows one local lyric with its chords. "_Lyrics_Id" is the lyric shown first and "lyricsList"
 * (rows with a "lyrics_id" key) is the list that previous and next walk through.
 */
public class ViewLyrics extends AppCompatActivity {

    SharedPreferences mSharedPreferences;
    ScrollView view_lyrics_scrollview;
    TextView lyricsContent, lyricsArtist;
    Button btnPrevious, btnNext;
    LyricsRepo lyricsRepo;
    Lyrics lyrics;
    ArrayList<HashMap<String, String>> lyricsList;
    int _Lyrics_Id, listPosition;
    Boolean enableAutoScroll = false;
    boolean startScroll = true;
    private Timer scrollTimer = null;
    private String autoScrollSpeed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_lyrics);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        lyricsRepo = new LyricsRepo(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.view_lyrics_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        view_lyrics_scrollview = (ScrollView) findViewById(R.id.view_lyrics_scrollview);
        lyricsArtist = (TextView) findViewById(R.id.lyricsArtist);
        lyricsContent = (TextView) findViewById(R.id.lyricsContent);
        btnPrevious = (Button) findViewById(R.id.btnPrevious);
        btnNext = (Button) findViewById(R.id.btnNext);

        _Lyrics_Id = getIntent().getIntExtra("_Lyrics_Id", 0);
        lyricsList = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("lyricsList");

        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showListLyrics(listPosition - 1);
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showListLyrics(listPosition + 1);
            }
        });

        // As in the other viewers, a tap on the text pauses or resumes auto scroll.
        lyricsContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enableAutoScroll) {
                    startScroll = !startScroll;
                    if (startScroll) {
                        startAutoScrolling();
                    } else {
                        stopAutoScrolling();
                    }
                }
            }
        });
    }

    /**
     * Reloads on every return, so changes made in the editors show at once.
     */
    @Override
    public void onResume() {
        super.onResume();
        reloadView();
        fontSizePreferences();
        lineSpacingPreferences();
        textAlignmentPreferences();
        stayAwakePreferences();
        autoScrollPreferences();
    }

    private void showListLyrics(int position) {
        _Lyrics_Id = Integer.parseInt(lyricsList.get(position).get("lyrics_id"));
        reloadView();
        view_lyrics_scrollview.scrollTo(0, 0);
    }

    /**
     * Shows the stored text as it is, with a ChordSpan on the character at each chord position.
     * A chord on a line break gets a space to sit on, as in TypeChordsLyrics. Positions are taken
     * in ascending order, so such a space is already in the text the later positions count.
     */
    private void reloadView() {
        lyrics = lyricsRepo.getLyricsById(_Lyrics_Id);
        getSupportActionBar().setTitle(lyrics.title);
        lyricsArtist.setText(lyrics.artist);

        SpannableStringBuilder content = new SpannableStringBuilder(lyrics.lyrics);
        TreeMap<Integer, String> chords = new TreeMap<>(new ChordsRepo(this).getLyricsChords(_Lyrics_Id));
        String chordColor = mSharedPreferences.getString(getString(R.string.pref_chord_color), "26c8e2");
        for (Integer position : chords.keySet()) {
            if (position < content.length()) {
                if (content.charAt(position) == '\n') {
                    content.insert(position, " ");
                }
                content.setSpan(new ChordSpan(chords.get(position), chordColor), position, position + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        lyricsContent.setText(content);

        for (int i = 0; i < lyricsList.size(); i++) {
            if (lyricsList.get(i).get("lyrics_id").equals(String.valueOf(_Lyrics_Id))) {
                listPosition = i;
            }
        }
        btnPrevious.setEnabled(listPosition > 0);
        btnNext.setEnabled(listPosition < lyricsList.size() - 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.view_lyrics, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_edit) {
            Intent intent = new Intent(ViewLyrics.this, TypeLyrics.class);
            intent.putExtra("isLyricsUpdate", true);
            intent.putExtra("_Lyrics_Id", _Lyrics_Id);
            intent.putExtra("_Directory_Id", lyrics.directory_path_id);
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_chords) {
            Intent intent = new Intent(ViewLyrics.this, TypeChordsLyrics.class);
            intent.putExtra("lyrics_id", _Lyrics_Id);
            intent.putExtra("directory_id", lyrics.directory_path_id);
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_delete) {
            deleteLyrics();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Removes the lyric and its chords, then closes the viewer.
     */
    private void deleteLyrics() {
        new MaterialDialog.Builder(ViewLyrics.this)
                .title(R.string.delete_lyrics_title)
                .content(R.string.delete_lyrics_message)
                .positiveText(R.string.action_delete)
                .negativeText(R.string.cancel_button_title)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        lyricsRepo.delete(_Lyrics_Id);
                        new ChordsRepo(ViewLyrics.this).deleteChords(_Lyrics_Id);
                        finish();
                    }
                })
                .show();
    }

    private void fontSizePreferences() {
        String fontSizeValue = mSharedPreferences.getString(getString(R.string.change_font_size), "18");
        lyricsContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(fontSizeValue));
    }

    private void lineSpacingPreferences() {
        String lineSpacingValue = mSharedPreferences.getString(getString(R.string.pref_line_spacing), "0");
        // "0" to "5" give the multipliers 1.0 to 1.5; any other value keeps 1.0.
        float lineSpacingFloat = 1.0F;
        switch (lineSpacingValue) {
            case "1":
                lineSpacingFloat = 1.1F;
                break;
            case "2":
                lineSpacingFloat = 1.2F;
                break;
            case "3":
                lineSpacingFloat = 1.3F;
                break;
            case "4":
                lineSpacingFloat = 1.4F;
                break;
            case "5":
                lineSpacingFloat = 1.5F;
                break;
        }
        lyricsContent.setLineSpacing(0, lineSpacingFloat);
    }

    private void textAlignmentPreferences() {
        String textAlignmentValue = mSharedPreferences.getString(getString(R.string.change_text_alignment), "LEFT");
        switch (textAlignmentValue) {
            case "LEFT":
                lyricsContent.setGravity(Gravity.LEFT);
                break;
            case "CENTER_HORIZONTAL":
                lyricsContent.setGravity(Gravity.CENTER_HORIZONTAL);
                break;
            case "RIGHT":
                lyricsContent.setGravity(Gravity.RIGHT);
                break;
        }
    }

    private void stayAwakePreferences() {
        if (mSharedPreferences.getBoolean(getString(R.string.pref_stay_awake), false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void autoScrollPreferences() {
        enableAutoScroll = mSharedPreferences.getBoolean(getString(R.string.pref_auto_scroll), false);
        autoScrollSpeed = mSharedPreferences.getString(getString(R.string.change_auto_scroll_speed), "1");
        // The old timer is stopped first, so a return to this screen does not add a second one.
        stopAutoScrolling();
        if (enableAutoScroll) {
            startScroll = true;
            startAutoScrolling();
        }
    }

    /**
     * Moves the text up one pixel per tick; the speed preference sets the tick length, as in
     * ViewLyricsOnlineSearch.
     */
    private void startAutoScrolling() {
        int duration = 160;
        switch (autoScrollSpeed) {
            case "0":
                duration = 350;
                break;
            case "1":
                duration = 250;
                break;
            case "3":
                duration = 100;
                break;
            case "4":
                duration = 40;
                break;
        }
        scrollTimer = new Timer();
        scrollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view_lyrics_scrollview.scrollTo(0, view_lyrics_scrollview.getScrollY() + 1);
                    }
                });
            }
        }, 1, duration);
    }

    private void stopAutoScrolling() {
        if (scrollTimer != null) {
            scrollTimer.cancel();
            scrollTimer = null;
        }
    }

    @Override
    protected void onPause() {
        stopAutoScrolling();
        super.onPause();
    }
}
