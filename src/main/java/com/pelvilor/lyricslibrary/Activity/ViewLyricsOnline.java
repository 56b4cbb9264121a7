/*
 * Displays one lyric from the realtime database with chords drawn over the text, and saves it with
 * its chords into a local folder. onCreate reads the intent extras; without a database key it
 * hands off to a web lookup and closes. Otherwise value listeners refill the shared title,
 * content, chords and album and genre fields, and the title, content and chord updates redraw the
 * screen. Those fields feed the download into LyricsRepo and ChordsRepo and the extras passed to
 * the edit screens, which only the sharer sees. Display preferences are reapplied on each resume,
 * and a Timer drives optional auto scrolling.
 */
package com.pelvilor.lyricslibrary.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pelvilor.lyricslibrary.Models.Chords;
import com.pelvilor.lyricslibrary.Models.Lyrics;
import com.pelvilor.lyricslibrary.Models.SearchLyrics;
import com.pelvilor.lyricslibrary.Module.Ads;
import com.pelvilor.lyricslibrary.Module.ApiInterfaceService;
import com.pelvilor.lyricslibrary.Module.ChordSpan;
import com.pelvilor.lyricslibrary.Module.ChordsRepo;
import com.pelvilor.lyricslibrary.Module.LyricsRepo;
import com.pelvilor.lyricslibrary.R;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import de.hdodenhof.circleimageview.CircleImageView;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows one lyric of the online library (extras "_id", "title", optional "artist", "shared_by"
 * and "directory_id") with its chords and its sharer, downloads it into the local folder, and lets
 * the sharer edit it and its chords. All reads are under "prod".
 */
public class ViewLyricsOnline extends AppCompatActivity {

    /**
     * Set to the activity in onCreate so the anonymous listeners and callbacks can build intents,
     * toasts and Picasso requests.
     */
    Context context;
    /**
     * The root is the "prod" node; the four child references are kept so onDestroy can detach the
     * listener registered on each.
     */
    DatabaseReference databaseReference, lyricsContentRef, lyricsInfoRef, lyricsChordsRef, lyricsTitleArtistRef;
    ValueEventListener contentListener, infoListener, chordsListener, titleArtistListener;
    FloatingActionButton downloadButton;
    ScrollView view_lyrics_scrollview;
    TextView lyricsContent, lyricsArtist, sharedByName;
    CircleImageView sharedByPhoto;
    LinearLayout sharedByLayout;
    /**
     * Only lyrics_content is initialised, to "", so displayLyrics and a download work before the
     * content node arrives.
     */
    String lyrics_id, lyrics_title, lyrics_artist, lyrics_shared_by, lyrics_content = "";
    String shared_by_name, shared_by_photo_url;
    /**
     * "0" marks no album or genre; the titles stay null until their one-off lookups return.
     */
    String album_id = "0", album_title, genre_id = "0", genre_title;
    /**
     * The local folder for downloads, 0 when the intent lacks the extra.
     */
    int directory_id;
    /**
     * Keys are character positions in the rendered lyric text and values are chord names; the
     * whole map is replaced on each chords update.
     */
    HashMap<Integer, String> chordsMap = new HashMap<>();
    LyricsRepo repo;
    Lyrics lyrics;
    SharedPreferences sharedPreferences;
    /**
     * enableAutoScroll mirrors the preference, while startScroll is the tap-controlled pause state
     * and survives pause and resume, so a lyric paused by a tap stays paused after returning from
     * settings.
     */
    Boolean enableAutoScroll = false;
    boolean startScroll = true;
    /**
     * Non-null only while scrolling; startAutoScrolling and stopAutoScrolling keep at most one
     * timer alive.
     */
    private Timer scrollTimer = null;
    private String autoScrollSpeed;

    RelativeLayout adPlaceholder;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_lyrics_online);

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        context = this;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        view_lyrics_scrollview = findViewById(R.id.view_lyrics_online_scrollview);
        lyricsContent = findViewById(R.id.lyricsContent);
        lyricsArtist = findViewById(R.id.lyricsArtist);
        sharedByLayout = findViewById(R.id.sharedByLayout);
        sharedByPhoto = findViewById(R.id.sharedByPhoto);
        sharedByName = findViewById(R.id.sharedByName);
        downloadButton = findViewById(R.id.downloadButton);

        Toolbar toolbar = findViewById(R.id.view_lyrics_online_toolbar);
        // setSupportActionBar must come before displayTitleArtist, which writes the title through
        // getSupportActionBar.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Intent intent = getIntent();
        lyrics_id = intent.getStringExtra("_id");
        lyrics_title = intent.getStringExtra("title");
        lyrics_artist = intent.getStringExtra("artist");
        lyrics_shared_by = intent.getStringExtra("shared_by");
        directory_id = intent.getIntExtra("directory_id", 0);
        displayTitleArtist();

        // Preferences are applied here and again in onResume; auto scroll is set up only in
        // onResume, which follows onCreate.
        fontSizePreferences();
        lineSpacingPreferences();
        textAlignmentPreferences();
        stayAwakePreferences();

        lyricsContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps pause and resume auto scroll when it is enabled.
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

        adPlaceholder = findViewById(R.id.adPlaceholder);
        // The ad area takes no height until an ad loads or opens, and collapses again when the ad
        // is closed.
        adPlaceholder.getLayoutParams().height = 0;
        mAdView = findViewById(R.id.adView);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                adPlaceholder.getLayoutParams().height = 0;
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                adPlaceholder.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adPlaceholder.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        });
        Ads.requestBannerAd(getApplicationContext(), sharedPreferences, mAdView);

        // A hit without a database key (an AudD result) is looked up on the web like the hard
        // search and shown by ViewLyricsOnlineSearch.
        if (lyrics_id == null) {
            // Returning here skips the download button, database root and listeners, so all four
            // listener fields stay null; onDestroy and isSharer test for that.
            searchOnlineLyrics();
            return;
        }

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadLyrics();
            }
        });

        // Every later path resolves under this node, so it must be assigned before loadSharedBy
        // and loadLyrics run.
        databaseReference = FirebaseDatabase.getInstance().getReference().child("prod");
        loadSharedBy();
        loadLyrics();
    }

    private void searchOnlineLyrics() {
        // A web result has no sharer and is not saved from here, so both views are hidden while
        // the lookup runs.
        sharedByLayout.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
        // Retrofit runs the call off the main thread and delivers the callbacks on it, so they can
        // show toasts and start the next screen directly.
        ApiInterfaceService.getApiInterfaceService("http://lyric-api.herokuapp.com/")
                .getLyrics(lyrics_artist, lyrics_title).enqueue(new Callback<SearchLyrics>() {
            @Override
            public void onResponse(Call<SearchLyrics> call, Response<SearchLyrics> response) {
                // A successful reply with a non-empty lyric is forwarded with the title, artist
                // and folder; an empty lyric counts as not found.
                if (response.isSuccessful() && !"".equals(response.body().getLyric())) {
                    Intent viewLyrics = new Intent(context, ViewLyricsOnlineSearch.class);
                    viewLyrics.putExtra("title", lyrics_title);
                    viewLyrics.putExtra("artist", lyrics_artist);
                    viewLyrics.putExtra("content", response.body().getLyric());
                    viewLyrics.putExtra("directory_id", directory_id);
                    startActivity(viewLyrics);
                } else {
                    Toast.makeText(context, R.string.lyrics_not_found, Toast.LENGTH_SHORT).show();
                }
                // This screen closes on every outcome, so it is not left behind the result screen
                // or the toast.
                finish();
            }

            @Override
            public void onFailure(Call<SearchLyrics> call, Throwable t) {
                Toast.makeText(context, R.string.unable_to_connect, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * Shows the sharer's name and photo from prod/user/info/<shared_by>; a tap opens UserProfile.
     */
    private void loadSharedBy() {
        if (lyrics_shared_by == null) {
            sharedByLayout.setVisibility(View.GONE);
            return;
        }
        databaseReference.child("user/info").child(lyrics_shared_by).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each field is applied only if present, so a profile without a name or photo
                // keeps the layout's defaults.
                if (dataSnapshot.child("displayName").exists()) {
                    shared_by_name = dataSnapshot.child("displayName").getValue().toString();
                    sharedByName.setText(shared_by_name);
                }
                if (dataSnapshot.child("photo_url").exists()) {
                    shared_by_photo_url = dataSnapshot.child("photo_url").getValue().toString();
                    // NetworkPolicy.OFFLINE makes Picasso read the photo from its cache only, so
                    // no network request is made for it.
                    Picasso.with(context).load(shared_by_photo_url).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.drawable.profile_placeholder).into(sharedByPhoto);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // The click passes whatever name and photo URL have arrived; a tap before the read returns
        // sends null for them.
        sharedByLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserProfile.class);
                intent.putExtra("user_id", lyrics_shared_by);
                intent.putExtra("photo_url", shared_by_photo_url);
                intent.putExtra("display_name", shared_by_name);
                startActivity(intent);
            }
        });
    }

    /**
     * Artists stored as "Unknown" are not displayed, as in the lists.
     */
    private void displayTitleArtist() {
        getSupportActionBar().setTitle(lyrics_title);
        if (lyrics_artist != null && !lyrics_artist.equals("Unknown")) {
            lyricsArtist.setText(lyrics_artist);
            lyricsArtist.setVisibility(View.VISIBLE);
        } else {
            lyricsArtist.setVisibility(View.GONE);
        }
    }

    /**
     * Title and artist, content, chords and info are watched, so edits made from this screen show
     * on return and the next edit starts from the stored values.
     */
    private void loadLyrics() {
        lyricsTitleArtistRef = databaseReference.child("lyrics/title_artist").child(lyrics_id);
        titleArtistListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing node leaves the intent's title and artist on screen.
                if (!dataSnapshot.exists()) return;
                lyrics_title = dataSnapshot.child("title").getValue().toString();
                // An absent artist becomes null, so displayTitleArtist hides it and downloads and
                // edits carry no artist.
                lyrics_artist = dataSnapshot.child("artist").exists() ? dataSnapshot.child("artist").getValue().toString() : null;
                displayTitleArtist();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        lyricsTitleArtistRef.addValueEventListener(titleArtistListener);

        lyricsContentRef = databaseReference.child("lyrics/content").child(lyrics_id).child("content");
        contentListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Missing content becomes "" rather than null, which keeps displayLyrics' replace
                // call and the download from meeting a null.
                lyrics_content = dataSnapshot.exists() ? dataSnapshot.getValue().toString() : "";
                displayLyrics();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        lyricsContentRef.addValueEventListener(contentListener);

        // Chord keys are positions; a dense node may come back as a list, so children are read.
        lyricsChordsRef = databaseReference.child("lyrics/chords").child(lyrics_id);
        chordsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A fresh map per update means chords removed in the database also disappear from
                // the screen.
                chordsMap = new HashMap<>();
                for (DataSnapshot chordSnapshot : dataSnapshot.getChildren()) {
                    // Gaps in a list-shaped node come back as null children and are skipped; a key
                    // such as "12" becomes position 12.
                    if (chordSnapshot.getValue() != null) {
                        chordsMap.put(Integer.parseInt(chordSnapshot.getKey()), chordSnapshot.getValue().toString());
                    }
                }
                displayLyrics();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        lyricsChordsRef.addValueEventListener(chordsListener);

        // The album and genre titles are only needed by the edit screen. "0" means none.
        lyricsInfoRef = databaseReference.child("lyrics/info").child(lyrics_id);
        infoListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                album_id = dataSnapshot.child("album").exists() ? dataSnapshot.child("album").getValue().toString() : "0";
                genre_id = dataSnapshot.child("genre").exists() ? dataSnapshot.child("genre").getValue().toString() : "0";
                // Titles are cleared before the lookups so a title from the previous album or
                // genre is never paired with a new id; until the reads return, the edit screen
                // receives null titles.
                album_title = null;
                genre_title = null;
                if (!album_id.equals("0")) {
                    databaseReference.child("album/title_artist").child(album_id).child("title").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) album_title = dataSnapshot.getValue().toString();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
                if (!genre_id.equals("0")) {
                    databaseReference.child("genre/title").child(genre_id).child("title").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) genre_title = dataSnapshot.getValue().toString();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        lyricsInfoRef.addValueEventListener(infoListener);
    }

    /**
     * Chords are placed as TypeChordsLyrics places them: positions index the rendered text, and a
     * chord on a line break gets a space to sit on.
     */
    private void displayLyrics() {
        SpannableStringBuilder contentSpannableString = new SpannableStringBuilder();
        // Newlines become <br/> so Html.fromHtml keeps the line breaks; chord positions index this
        // rendered text, not the raw stored string.
        contentSpannableString.append(Html.fromHtml(lyrics_content.replace("\n", "<br/>")));
        // ChordSpan receives the colour string from settings, or this default when none is stored.
        String chordColor = sharedPreferences.getString(getString(R.string.pref_chord_color), "26c8e2");
        for (int position : chordsMap.keySet()) {
            // Positions at or past the end, for instance after the text was shortened, are
            // ignored.
            if (position < contentSpannableString.length()) {
                SpannableStringBuilder builder = new SpannableStringBuilder();
                if (contentSpannableString.charAt(position) == '\n') {
                    builder.append(" \n");
                } else {
                    // Example: content "Hi\nyou" with chords {0: "C"} renders "Hi\nyou"; position
                    // 0 holds 'H', so that 'H' is replaced by an 'H' carrying ChordSpan("C",
                    // chordColor).
                    builder.append(contentSpannableString.charAt(position));
                }
                builder.setSpan(new ChordSpan(chordsMap.get(position), chordColor), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // One character is swapped for its spanned copy, so the span covers only the
                // chord's own character.
                contentSpannableString.replace(position, position + 1, builder);
            }
        }
        lyricsContent.setText(contentSpannableString);
    }

    /**
     * Saves the stored text and its chords into folder directory_id. A match in that folder asks
     * before saving again.
     */
    private void downloadLyrics() {
        // repo and lyrics live in fields because insertLyrics, which may run later from the
        // dialog, reads them; downloadLyrics must run first.
        repo = new LyricsRepo(this);
        lyrics = new Lyrics();
        lyrics.title = lyrics_title;
        lyrics.artist = lyrics_artist;
        lyrics.lyrics = lyrics_content;
        lyrics.directory_path_id = directory_id;
        // hasChords is stored as 1 when any chord exists, else 0.
        lyrics.hasChords = chordsMap.size() > 0 ? 1 : 0;
        // A match is by title, artist and folder; confirming saves a second copy and cancelling
        // saves nothing.
        if (repo.ifLyricsExist(lyrics_title, lyrics_artist, directory_id)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ViewLyricsOnline.this);
            builder.setTitle(R.string.lyrics_exist_title);
            builder.setMessage(R.string.lyrics_exist_message_download);
            builder.setPositiveButton(R.string.action_download, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    insertLyrics();
                }
            });
            builder.setNegativeButton(R.string.cancel_button_title, null);
            builder.create().show();
        } else {
            insertLyrics();
        }
    }

    private void insertLyrics() {
        // The id returned for the new row links each chord to it, so the lyric must be inserted
        // before its chords.
        int newLyricsId = repo.insert(lyrics);
        ChordsRepo chordsRepo = new ChordsRepo(context);
        for (int position : chordsMap.keySet()) {
            // Each chord keeps its rendered-text position and the folder id.
            chordsRepo.insert(new Chords(newLyricsId, position, chordsMap.get(position), directory_id));
        }
        Toast.makeText(ViewLyricsOnline.this, getString(R.string.lyrics_was_downloaded), Toast.LENGTH_SHORT).show();
    }

    /**
     * Only the signed-in user who shared the lyric may edit it.
     */
    private boolean isSharer() {
        // Each test short-circuits before the uid comparison, so web results, lyrics without a
        // sharer and signed-out users all get false.
        return lyrics_id != null && lyrics_shared_by != null && FirebaseAuth.getInstance().getCurrentUser() != null
                && lyrics_shared_by.equals(FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.view_lyrics_online_menu, menu);
        // Visibility is decided when the menu is built, so it reflects the sign-in state at that
        // moment.
        menu.findItem(R.id.action_edit_lyrics).setVisible(isSharer());
        menu.findItem(R.id.action_edit_chords).setVisible(isSharer());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_edit_lyrics) {
            // The editor receives the current title, artist, content, album and genre ids with
            // their titles, and the sharer, all kept up to date by the listeners in loadLyrics.
            Intent intent = new Intent(this, EditOnlineLyrics.class);
            intent.putExtra("_id", lyrics_id);
            intent.putExtra("title", lyrics_title);
            intent.putExtra("artist", lyrics_artist);
            intent.putExtra("album", album_title);
            intent.putExtra("album_id", album_id);
            intent.putExtra("lyrics_content", lyrics_content);
            intent.putExtra("genre_id", genre_id);
            intent.putExtra("genre_title", genre_title);
            intent.putExtra("shared_by", lyrics_shared_by);
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_edit_chords) {
            Intent intent = new Intent(this, TypeChordsLyrics.class);
            intent.putExtra("is_online_lyrics", true);
            intent.putExtra("_lyrics_id", lyrics_id);
            // A chords map opens the chord screen in edit mode.
            if (chordsMap.size() > 0) intent.putExtra("chords_map", new HashMap<>(chordsMap));
            intent.putExtra("lyrics_content", lyrics_content);
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            // The settings screen opens straight on its preference fragment with the header list
            // hidden.
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                    SettingsActivity.SettingsPreferenceFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on each resume so changes made in the settings screen show on return.
        fontSizePreferences();
        lineSpacingPreferences();
        textAlignmentPreferences();
        stayAwakePreferences();
        // Resuming restarts scrolling only if it is enabled and not paused by a tap; otherwise any
        // timer is cancelled.
        autoScrollPreferences();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The timer is cancelled so it stops ticking while the screen is hidden; startScroll is
        // left as is so resume can continue.
        stopAutoScrolling();
    }

    @Override
    public void onDestroy() {
        // Each listener is detached from its own reference; the null checks cover the web-lookup
        // path, where none was registered.
        if (titleArtistListener != null) lyricsTitleArtistRef.removeEventListener(titleArtistListener);
        if (contentListener != null) lyricsContentRef.removeEventListener(contentListener);
        if (chordsListener != null) lyricsChordsRef.removeEventListener(chordsListener);
        if (infoListener != null) lyricsInfoRef.removeEventListener(infoListener);
        super.onDestroy();
    }

    private void stayAwakePreferences() {
        // The flag is set or cleared on each call, so turning the preference off takes effect on
        // the next resume.
        if (sharedPreferences.getBoolean(getString(R.string.pref_stay_awake), false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void lineSpacingPreferences() {
        // "0" to "5" give 1.0 to 1.5.
        String lineSpacingValue = sharedPreferences.getString(getString(R.string.pref_line_spacing), "0");
        float lineSpacingFloat = 1.0F;
        // Only a single digit 0 to 5 is accepted; for example "3" gives 1.0 + 3 / 10 = 1.3, while
        // any other string keeps 1.0.
        if (lineSpacingValue.matches("[0-5]")) {
            lineSpacingFloat = 1.0F + Integer.parseInt(lineSpacingValue) / 10F;
        }
        // No extra spacing is added; the factor alone scales the line height.
        lyricsContent.setLineSpacing(0, lineSpacingFloat);
    }

    private void fontSizePreferences() {
        String fontSizeValue = sharedPreferences.getString(getString(R.string.change_font_size), "18");
        // The stored size is read as sp, defaulting to 18.
        lyricsContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(fontSizeValue));
    }

    private void textAlignmentPreferences() {
        String textAlignmentValue = sharedPreferences.getString(getString(R.string.change_text_alignment), "LEFT");
        // An unrecognised value leaves the current gravity unchanged.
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

    private void autoScrollPreferences() {
        // The speed stays a string key; startAutoScrolling maps it to a tick interval.
        enableAutoScroll = sharedPreferences.getBoolean(getString(R.string.pref_auto_scroll), false);
        autoScrollSpeed = sharedPreferences.getString(getString(R.string.change_auto_scroll_speed), "1");
        if (enableAutoScroll && startScroll) {
            startAutoScrolling();
        } else {
            stopAutoScrolling();
        }
    }

    /**
     * Moves the text one pixel per tick; speeds "0" to "4" are 350, 250, 160, 100 and 40 ms.
     */
    private void startAutoScrolling() {
        // Any running timer is cancelled first, so repeated starts never stack two timers.
        stopAutoScrolling();
        // 160 ms covers "2" and any value with no matching case.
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
        // Example: speed "1" schedules the first tick after 1 ms and then one every 250 ms, so the
        // text moves about 4 pixels per second.
        scrollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer runs its tasks on a background thread, so the scroll is posted to the UI
                // thread, the only thread allowed to touch views.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // ScrollView clamps the position, so at the bottom further ticks leave it
                        // in place until scrolling stops.
                        view_lyrics_scrollview.scrollTo(0, view_lyrics_scrollview.getScrollY() + 1);
                    }
                });
            }
        }, 1, duration);
    }

    private void stopAutoScrolling() {
        if (scrollTimer != null) {
            // A cancelled Timer cannot be reused, so the field is cleared and the next start
            // creates a new one.
            scrollTimer.cancel();
            scrollTimer = null;
        }
    }
}
