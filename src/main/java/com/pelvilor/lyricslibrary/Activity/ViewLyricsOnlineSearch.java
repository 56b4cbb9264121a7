/*
 * Shows lyrics passed in through the launching Intent, lets the user save them to the local
 * library, and publishes them to the Firebase Realtime Database tree under "prod" when no entry
 * with the same title and artist is found there. onCreate finds the views and applies the display
 * preferences from the default SharedPreferences. reloadView then normalises the title and artist
 * casing, fills the views and starts checkLyricsFirebase. That check chains to submitLyrics,
 * pushLyricsArtist and pushLyricsContentInfo through single-value listeners. Auto-scroll runs a
 * java.util.Timer whose task posts a one-pixel scroll to the UI thread; tapping the lyrics toggles
 * it, onResume re-reads every preference, and onDestroy cancels the timers and tasks.
 */
package com.pelvilor.lyricslibrary.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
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
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.pelvilor.lyricslibrary.Models.Lyrics;
import com.pelvilor.lyricslibrary.Models.OnlineLyricsInfo;
import com.pelvilor.lyricslibrary.Module.Ads;
import com.pelvilor.lyricslibrary.Module.LyricsRepo;
import com.pelvilor.lyricslibrary.Module.Utils;
import com.pelvilor.lyricslibrary.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ViewLyricsOnlineSearch extends AppCompatActivity {

    Context context;
    static String TAG = "searchOnline";
    DatabaseReference databaseReference;
    FloatingActionButton downloadButton;
    ScrollView view_lyrics_scrollview;
    TextView lyricsContent, lyricsArtist, byTextView;
    /**
     * Created with the activity before onCreate runs; downloadLyrics replaces it with a fresh
     * repository before each save.
     */
    LyricsRepo repo = new LyricsRepo(this);
    Lyrics lyrics = new Lyrics();
    String lyrics_title, lyrics_artist, lyrics_content;
    int directory_id, accountType;
    SharedPreferences sharedPreferences;
    /**
     * Path-to-value pairs for the multi-path updateChildren call in pushLyricsContentInfo; each
     * key is a path relative to databaseReference.
     */
    final Map saveLyricsObject = new HashMap();
    /**
     * Shared across the iterations of the result loop in checkLyricsFirebase: artistExist turns
     * true on any artist match, and checkArtistCounter counts visited children so the publish
     * decision is taken at the last one.
     */
    boolean artistExist = false;
    int checkArtistCounter = 0;
    /**
     * Mirrors the auto-scroll preference; taps on the lyrics only toggle scrolling while it is
     * true.
     */
    Boolean enableAutoScroll = false;
    private Timer scrollTimer = null;
    private TimerTask scrollerSchedule;
    /**
     * scrollPos is written by moveScrollView on each tick; verticalScrollMax is set once by
     * getScrollMaxAmount after the first layout.
     */
    private int scrollPos = 0, verticalScrollMax;
    /**
     * Preference string "0" to "4" that startAutoScrolling maps to a tick interval.
     */
    private String autoScrollSpeed;
    /**
     * Tap toggle state; it starts true, so the first tap stops scrolling and the next one restarts
     * it.
     */
    boolean startScroll = true;
    private TimerTask clickSchedule;
    private Timer clickTimer = null;

    private Menu menu;
    Context mContext;
    Activity mActivity;

    private TimerTask faceAnimationSchedule;
    private Timer faceTimer = null;

    RelativeLayout adPlaceholder;
    private AdView mAdView;
    SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_lyrics_online_search);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        context = this;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        view_lyrics_scrollview = (ScrollView)findViewById(R.id.view_lyrics_scrollview);
        lyricsContent = (TextView)findViewById(R.id.lyricsContent);
        lyricsArtist = (TextView)findViewById(R.id.lyricsArtist);
        byTextView = (TextView)findViewById(R.id.byTextView);
        downloadButton = (FloatingActionButton)findViewById(R.id.downloadButton);
        Toolbar toolbar = (Toolbar) findViewById(R.id.view_lyrics_toolbar);
        setSupportActionBar(toolbar);
        // Every read and write below goes through this "prod" node, so all paths in the queries
        // and in saveLyricsObject are relative to it.
        databaseReference = FirebaseDatabase.getInstance().getReference().child("prod");
        mContext = getApplicationContext();
        mActivity = ViewLyricsOnlineSearch.this;

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Display preferences are applied here for the first draw; onResume applies them again
        // after a return from settings.
        fontSizePreferences();
        lineSpacingPreferences();
        textAlignmentPreferences();
        stayAwakePreferences();

        // INITIALISE SHARED PREFERENCES OBJECT
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadLyrics();
            }
        });
        // Needs the views found above, because it writes lyricsArtist, lyricsContent and the
        // action bar title.
        reloadView();
        // Waits for the first layout so getMeasuredHeight returns the real height of the filled
        // text, then removes itself so the measurement and the auto-scroll start happen only once.
        lyricsContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                lyricsContent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    getScrollMaxAmount();
                    autoScrollPreferences();
            }
        });
        lyricsContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startScroll flips before it is read, so with the initial true the first tap runs
                // stopAutoScrolling.
                if (enableAutoScroll) {
                    startScroll = !startScroll;
                    if(startScroll) {
                        startAutoScrolling();
                    }else {
                        stopAutoScrolling();
                    }
                }
            }
        });
        // Load an ad into the AdMob banner view.
        adPlaceholder = findViewById(R.id.adPlaceholder);

        // The ad area takes no space until an ad loads or opens; onAdClosed collapses it to zero
        // height again.
        adPlaceholder.getLayoutParams().height = 0;
        mAdView = findViewById(R.id.adView);
        mAdView.setAdListener(new AdListener(){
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
        Ads.loadAds(context, sharedPreferences);
    }


    /**
     * Measured lyrics height minus a fixed 768 pixels; for example, 2000 px of text gives 1232,
     * and text shorter than 768 px gives a negative value.
     */
    private void getScrollMaxAmount() {
        int actualContentHeight = lyricsContent.getMeasuredHeight();
        int screenHeight = 768;
        verticalScrollMax = actualContentHeight - screenHeight;
    }

    /**
     * Each start makes a new Timer. The task runs on the timer's background thread, so it posts
     * moveScrollView through runOnUiThread, because views may only be changed on the UI thread.
     */
    private void startAutoScrolling() {
        scrollTimer = new Timer();
        final Runnable Timer_Tick = new Runnable() {
            public void run() {
                moveScrollView();
            }
        };

        // check to see if scrollerSchedule is null
        if (scrollerSchedule != null) {
            scrollerSchedule.cancel();
            scrollerSchedule = null;
        }
        // define the scrollerSchedule
        scrollerSchedule = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(Timer_Tick);
            }
        };

        // Maps the speed setting to milliseconds per one-pixel step: higher settings mean shorter
        // intervals and faster scrolling. "2" and unmatched values keep 160. autoScrollSpeed must
        // already be set by autoScrollPreferences, since switching on a null String throws
        // NullPointerException.
        int duration = 160;
        switch (autoScrollSpeed) {
            case "0":
                duration = 350;
                break;
            case "1":
                duration = 250;
                break;
            case "2":
                duration = 160;
                break;
            case "3":
                duration = 100;
                break;
            case "4":
                duration = 40;
                break;
        }
        // First tick after 1 ms, then one every duration ms; at "0" (350 ms) that is about 2.9
        // pixels per second, and at "4" (40 ms) it is 25.
        scrollTimer.schedule(scrollerSchedule, 1, duration);
    }

    private void moveScrollView() {
        // The step is taken from the current scrollY rather than from scrollPos, so a manual drag
        // between ticks moves the starting point.
        int pos = view_lyrics_scrollview.getScrollY() + 1;
        scrollPos = pos;
        view_lyrics_scrollview.scrollTo(0, pos);
    }

    /**
     * A cancelled Timer cannot be reused, so the reference is dropped and startAutoScrolling
     * creates a new one.
     */
    private void stopAutoScrolling() {
        if (scrollTimer != null) {
            scrollTimer.cancel();
            scrollTimer = null;
        }
    }

    @Override
    public void onDestroy(){
        // Cancels tasks and timers before destruction so no further tick posts work to this
        // activity, then drops all references.
        clearTimerTasks(clickSchedule);
        clearTimerTasks(scrollerSchedule);
        clearTimerTasks(faceAnimationSchedule);
        clearTimers(scrollTimer);
        clearTimers(clickTimer);
        clearTimers(faceTimer);
        clickSchedule = null; scrollerSchedule = null; faceAnimationSchedule = null;
        scrollTimer = null; clickTimer = null; faceTimer = null;
        super.onDestroy();
    }

    /**
     * Null-tolerant helper, because any of the timers may never have been created.
     */
    private void clearTimers(Timer timer) {
        if (timer != null) {
            timer.cancel();
        }
    }

    private void clearTimerTasks(TimerTask timerTask) {
        if (timerTask != null) {
            timerTask.cancel();
        }
    }

    /**
     * Builds the record from the current fields, taking the body from the rendered text so the
     * <br/> tags added in reloadView come back as line breaks. It then checks for a duplicate by
     * title, artist and directory: a match asks for confirmation, and no match saves at once.
     */
    private void downloadLyrics() {
        repo = new LyricsRepo(this);
        lyrics = new Lyrics();
        lyrics.title = lyrics_title;
        // A null artist leaves the Lyrics default in place.
        if (lyrics_artist != null) lyrics.artist = lyrics_artist;
        lyrics.lyrics = lyricsContent.getText().toString();
        lyrics.directory_path_id = directory_id;
        boolean lyricsExist = repo.ifLyricsExist(lyrics_title, lyrics_artist, directory_id);
        if (lyricsExist) {
            lyricsExistDialog();
        }else{
            downloadLyricsDialog();
        }
    }

    /**
     * Inserts the record built by downloadLyrics without showing any dialog, then confirms with a
     * short toast.
     */
    private void downloadLyricsDialog() {
        repo.insert(lyrics);
        Toast.makeText(ViewLyricsOnlineSearch.this, getString(R.string.lyrics_was_downloaded), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shown when a matching record exists; the positive button inserts the same object built in
     * downloadLyrics despite the match, and the negative button only closes the dialog.
     */
    private void lyricsExistDialog(){
        //the creation of the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(ViewLyricsOnlineSearch.this);
        builder.setTitle(R.string.lyrics_exist_title);
        builder.setMessage(R.string.lyrics_exist_message_download);

        //the functionality of the positive button
        builder.setPositiveButton(R.string.action_download, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                repo.insert(lyrics);
                Toast.makeText(ViewLyricsOnlineSearch.this, getString(R.string.lyrics_was_downloaded), Toast.LENGTH_SHORT).show();
            }
        });

        // the functionality of the negative button
        builder.setNegativeButton(R.string.cancel_button_title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.view_lyrics_online_search_menu, menu);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            // Opens the settings screen straight on its preference fragment with no header list;
            // changes made there are applied by onResume on return.
            Intent intent = new Intent(this, SettingsActivity.class);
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
        fontSizePreferences();
        lineSpacingPreferences();
        textAlignmentPreferences();
        stayAwakePreferences();
        // Starts or stops scrolling to match the current preference, whatever the tap toggle state
        // is.
        autoScrollPreferences();
    }

    /**
     * Keeps the screen on while this window is visible when the stay-awake preference is set, and
     * clears the flag otherwise.
     */
    private void stayAwakePreferences() {
        boolean setAlwaysOn = mSharedPreferences.getBoolean(getString(R.string.pref_stay_awake), false);
        if(setAlwaysOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Maps "0" to "5" onto a multiplier of 1.0 to 1.5, and unknown values fall back to 1.0; the
     * call adds no extra pixels and only scales the line height.
     */
    private void lineSpacingPreferences() {
        String lineSpacingValue = mSharedPreferences
                .getString(getString(R.string.pref_line_spacing), "0");
        float lineSpacingFloat = 1.0F;
        switch (lineSpacingValue) {
            case "0":
                lineSpacingFloat = 1.0F;
                break;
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

    private void autoScrollPreferences() {
        // Auto-scroll defaults to off and its speed to "1", which is 250 ms per pixel.
        enableAutoScroll = mSharedPreferences.getBoolean(getString(R.string.pref_auto_scroll), false);
        autoScrollSpeed = mSharedPreferences.getString(getString(R.string.change_auto_scroll_speed), "1");

        if (enableAutoScroll) {
            startAutoScrolling();
        }else {
            stopAutoScrolling();
        }
    }

    private void fontSizePreferences() {
        String fontSizeValue = mSharedPreferences
                .getString(getString(R.string.change_font_size), "18");
        // The stored value must be an integer string (default 18 sp), or parseInt throws
        // NumberFormatException from onCreate or onResume.
        lyricsContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(fontSizeValue));
    }

    private void textAlignmentPreferences() {
        String textAlignmentValue = mSharedPreferences
                .getString(getString(R.string.change_text_alignment), "LEFT");
        // Values other than the three listed leave the current gravity unchanged.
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

    /**
     * Title-cases the title and artist extras. They are trimmed, lower-cased and runs of spaces
     * collapsed, so "  hello   wORLD " becomes "Hello World". A word starting with any other
     * character gets its second character capitalised instead, so "(love" becomes "(Love". A
     * missing extra (null) or an empty string throws; the catch shows the exception text as a
     * toast, and nothing is displayed or checked online.
     */
    private void reloadView() {
        try {
            Intent intent = getIntent();
            String title = intent.getStringExtra("title");
            title = title.trim().toLowerCase().replaceAll(" +", " ");
            String[] words = title.split(" ");
            StringBuilder ret = new StringBuilder();
            for (String word : words) {
                // The character class tested on one character matches an ASCII letter, a dot, a
                // question mark or a space; upper-casing a dot or question mark leaves it
                // unchanged.
                String firstLetter = word.substring(0, 1);
                String lowerCase = "[a-zA-Z.? ]*";
                if (firstLetter.matches(lowerCase)) {
                    word = firstLetter.toUpperCase() + word.substring(1);
                }else {
                    if (word.length() != 1) {
                        word = firstLetter + word.substring(1, 2).toUpperCase() + word.substring(2);
                    }else {
                        word = firstLetter;
                    }
                }
                ret.append(word + " ");
            }

            // Same casing rules as the title above.
            String artist = intent.getStringExtra("artist");
            artist = artist.trim().toLowerCase().replaceAll(" +", " ");
            String[] artistWords = artist.split(" ");
            StringBuilder artistRet = new StringBuilder();
            for (String artistWord : artistWords) {
                String artistFirstLetter = artistWord.substring(0, 1);
                String artistLowerCase = "[a-zA-Z.? ]*";
                if (artistFirstLetter.matches(artistLowerCase)) {
                    artistWord = artistFirstLetter.toUpperCase() + artistWord.substring(1);
                }else {
                    if ((artistWord.length() != 1)) {
                        artistWord = artistFirstLetter + artistWord.substring(1, 2).toUpperCase() + artistWord.substring(2);
                    }else {
                        artistWord = artistFirstLetter;
                    }
                }
                artistRet.append(artistWord + " ");
            }

            lyrics_title = ret.toString().trim();
            lyrics_artist = artistRet.toString().trim();
            lyrics_content = intent.getStringExtra("content");
            // Newlines become <br/> so Html.fromHtml keeps the line breaks; any other markup in
            // the content is also interpreted.
            lyrics_content = lyrics_content.replace("\n", "<br/>");
            // Defaults to directory 0 when the extra is absent.
            directory_id = intent.getIntExtra("directory_id", 0);
            lyricsArtist.setText(lyrics_artist);
            lyricsContent.setText(Html.fromHtml(lyrics_content));

            this.getSupportActionBar().setTitle(lyrics_title);

            // The online check runs only after all the extras above were read without an
            // exception.
            checkLyricsFirebase();
        }catch (Exception ex) {
            Utils.showToast(ViewLyricsOnlineSearch.this, String.valueOf(ex));
        }

    }

    /**
     * Queries title_artist entries whose title equals lyrics_title, with keepSynced(true) keeping
     * that node in the local cache. With no title match it publishes at once. Otherwise it
     * compares each child's artist, and once the counter reaches the child count it publishes only
     * if none matched. For example, three same-title entries by other artists trigger a single
     * submit after the third. A cancelled query publishes nothing.
     */
    private void checkLyricsFirebase() {
        DatabaseReference lyricsTitleArtistRef = databaseReference.child("lyrics/title_artist");
        lyricsTitleArtistRef.keepSynced(true);
        Query lyricsTitleArtistRefQuery = lyricsTitleArtistRef.orderByChild("title").equalTo(lyrics_title);
        lyricsTitleArtistRefQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    for (DataSnapshot lyricsTitleArtistRefSnapshot : dataSnapshot.getChildren()) {
                        if (lyrics_artist.equals(lyricsTitleArtistRefSnapshot.child("artist").getValue())) {
                            artistExist = true;
                        }
                        checkArtistCounter++;
                        // getChildrenCount returns a long, converted here to int for the
                        // comparison with the counter.
                        if (Integer.parseInt(String.valueOf(dataSnapshot.getChildrenCount())) == checkArtistCounter) {
                            checkArtistCounter = 0;
                            if (!artistExist) {
                                submitLyrics();
                            }
                        }
                    }
                } else {
                    submitLyrics();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private OnlineLyricsInfo onlineLyricsInfo;

    /**
     * Starts a fresh info object stamped with the current date in the format of
     * Utils.getStandardDate, then resolves the artist key.
     */
    private void submitLyrics(){
        onlineLyricsInfo = new OnlineLyricsInfo();
        onlineLyricsInfo.setDate_created(Utils.getStandardDate(new Date()));
        pushLyricsArtist();
    }

    /**
     * Looks up the first artist/name entry whose name equals lyrics_artist and reuses its key; if
     * there is none, it pushes a new entry. Both branches store the key in onlineLyricsInfo before
     * continuing.
     */
    private void pushLyricsArtist(){
        DatabaseReference artistNameRef = databaseReference.child("artist/name");
        artistNameRef.keepSynced(false);
        Query query = artistNameRef.orderByChild("name").equalTo(lyrics_artist).limitToFirst(1);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    for (DataSnapshot artistSnapshot : dataSnapshot.getChildren()) {
                        onlineLyricsInfo.setArtist(artistSnapshot.getKey());
                    }
                    pushLyricsAlbum();
                }else {
                    // push() generates the unique key on the client, so getKey is available before
                    // the name write completes.
                    DatabaseReference artistRef = artistNameRef.push();
                    artistRef.child("name").setValue(lyrics_artist);
                    onlineLyricsInfo.setArtist(artistRef.getKey());
                    pushLyricsAlbum();
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Forwards directly; no album lookup is made, and album and genre links are written under the
     * fixed key 0 in pushLyricsContentInfo.
     */
    private void pushLyricsAlbum() {
        pushLyricsContentInfo();
    }

    /**
     * Creates a new title_artist key K holding the title and artist, then writes info/K from
     * onlineLyricsInfo and content/K/content from the displayed text. It then links K under the
     * artist, album 0 and genre 0, for example artist/info/<artistKey>/lyrics/K/title.
     */
    private void pushLyricsContentInfo() {
        DatabaseReference lyricsRef = databaseReference.child("lyrics");
        DatabaseReference lyricsTitleArtistRef = lyricsRef.child("title_artist").push();
        lyricsTitleArtistRef.child("title").setValue(lyrics_title);
        lyricsTitleArtistRef.child("artist").setValue(lyrics_artist);
        lyricsRef.child("info").child(lyricsTitleArtistRef.getKey()).setValue(onlineLyricsInfo);
        lyricsRef.child("content").child(lyricsTitleArtistRef.getKey()).child("content").setValue(lyricsContent.getText().toString());

        saveLyricsObject.put("artist/info/"+onlineLyricsInfo.getArtist()+"/lyrics/" + lyricsTitleArtistRef.getKey() + "/title", lyrics_title);
        saveLyricsObject.put("album/info/0/lyrics/"+lyricsTitleArtistRef.getKey()+"/title", lyrics_title);
        saveLyricsObject.put("album/info/0/lyrics/"+lyricsTitleArtistRef.getKey()+"/artist", lyrics_artist);
        saveLyricsObject.put("genre/info/0/lyrics/"+lyricsTitleArtistRef.getKey()+"/title", lyrics_title);
        saveLyricsObject.put("genre/info/0/lyrics/"+lyricsTitleArtistRef.getKey()+"/artist", lyrics_artist);
        // updateChildren applies every path in the map as one atomic multi-path write relative to
        // "prod".
        databaseReference.updateChildren(saveLyricsObject);
    }

}
