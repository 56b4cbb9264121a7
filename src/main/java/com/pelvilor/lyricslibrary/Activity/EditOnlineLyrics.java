/*
 * Edits one shared lyric stored in a Firebase Realtime Database under "prod". The body is edited
 * in place; title, artist, album and genre are edited in a dialog opened by the save button.
 * onCreate reads the lyric's current values from the launching Intent, starts loading genre and
 * artist suggestions and builds that dialog, so getIntentDirectory has to run before
 * updateLyricsInfoDialog. Confirming the dialog formats the fields and runs a chain of callbacks:
 * submitLyrics, then pushLyricsAlbum and pushLyricsArtist to resolve or create album and artist
 * keys, then updateLyricsContentInfo. That last step gathers paths in the shared
 * updateLyricsObject map, writes them with one updateChildren call, removes album and artist
 * records left without lyrics, and finishes. Throughout, "0" as an id means no artist, album or
 * genre.
 */
package com.pelvilor.lyricslibrary.Activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pelvilor.lyricslibrary.Models.OnlineLyricsInfo;
import com.pelvilor.lyricslibrary.Module.Utils;
import com.pelvilor.lyricslibrary.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EditOnlineLyrics extends AppCompatActivity {

    String TAG = "editOnlineLyrics";
    Toolbar toolbar;
    SharedPreferences mSharedPreferences;
    /**
     * Values the lyric had when the screen opened. getIntentDirectory overwrites each of them
     * except current_artist_id, which the single read at the end of onCreate fills, so these
     * defaults only matter before those steps run. They are compared with the edited values to
     * decide which database paths to rewrite, and the *_id fields name the old records to remove
     * entries from.
     */
    String lyrics_id, current_title, current_artist = "", current_artist_id,
            current_album_id = "0",
            current_album = "",
            current_genre_id = "0",
            current_genre_title, current_lyrics_content, lyrics_shared_by;

    /**
     * getGenreFirebase fills genreIdList and genreTitleList in parallel, so index i in both refers
     * to the same genre. artistTitleList and albumTitleList only feed autocomplete suggestions.
     */
    ArrayList<String> genreIdList, genreTitleList, artistTitleList, albumTitleList;

    EditText editLyricsContent;
    ImageButton btnSave;
    /**
     * Reference to the "prod" node; every path built below is relative to it.
     */
    DatabaseReference databaseReference;

    /**
     * Created in code in onCreate rather than from the layout and placed into the update dialog by
     * updateLyricsInfoDialog; the Firebase callbacks attach suggestion adapters to them.
     */
    AutoCompleteTextView artistEditText, albumEditText;
    TextView selectGenre;
    /**
     * Genre key picked in genreDialog. It stays null until the user picks one, and submitLyrics
     * then falls back to current_genre_id.
     */
    String lyrics_genre_id_selected;

    /**
     * Title, artist and album after word capitalization, set when the update dialog is confirmed;
     * a blank artist or album becomes "".
     */
    String lyricsTitle, lyricsArtist = "", lyricsAlbum = "";

    /**
     * checkEditDialog is built once in updateLyricsInfoDialog and shown again on each save press,
     * so its fields keep what was typed. loadingDialog holds the latest progress dialog so any
     * callback can dismiss it.
     */
    AlertDialog checkEditDialog;
    ProgressDialog loadingDialog;

    /**
     * References to the artist, album and genre indexes that feed the suggestions and the
     * existence lookups.
     */
    DatabaseReference artistRef, albumRef, genreRef;
    ValueEventListener artistListener;
    /**
     * isGenreLoaded becomes true once every genre is in the lists. selectGenreClicked records a
     * click on the genre field made before that, so the load callback can open the genre list
     * itself.
     */
    Boolean isGenreLoaded = false;
    boolean selectGenreClicked = false;

    Boolean lyricsExist = false, albumArtistExist = false, uploadedBySameUser = false;
    /**
     * Set when pushLyricsAlbum pushes a new album, whose artist id updateLyricsContentInfo writes
     * once pushLyricsArtist has resolved it.
     */
    boolean albumCreated = false;

    /**
     * Multi-path update filled by pushLyricsAlbum and updateLyricsContentInfo, keyed by path
     * relative to "prod" and written in one call by updateChildren. It is never cleared; the
     * activity finishes after that write.
     */
    final Map updateLyricsObject = new HashMap();

    int checkLyricsCounter = 0;
    int uploadAlbumCounter = 0;
    int genreCounter = 0;

    /**
     * Holds the resolved genre, album and artist keys for one save; submitLyrics replaces it with
     * a new instance on each attempt.
     */
    OnlineLyricsInfo onlineLyricsInfo;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_online_lyrics);

        editLyricsContent = (EditText) findViewById(R.id.editOnlineLyrics);
        btnSave = (ImageButton) findViewById(R.id.btnSave);

        //TOOLBAR
        toolbar = (Toolbar) findViewById(R.id.type_lyrics_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        getSupportActionBar().setTitle(R.string.edit_lyrics_title);
        // Only the lyrics body is compared with its original text. Changes made only in the info
        // dialog do not bring up the discard prompt.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks if all changes are discarded or not
                if (editLyricsContent.getText().toString().equals(current_lyrics_content))
                    finish();
                else
                    discardDialog();
            }
        });

        mSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        artistEditText = new AutoCompleteTextView(this);
        albumEditText = new AutoCompleteTextView(this);

        databaseReference = FirebaseDatabase.getInstance().getReference().child("prod");
        artistRef = databaseReference.child("artist/name");
        // keepSynced(false) leaves these locations out of the client's offline sync, so their data
        // is fetched only for active listeners and single reads.
        artistRef.keepSynced(false);
        albumRef = databaseReference.child("album/title_artist");
        albumRef.keepSynced(false);
        genreRef = databaseReference.child("genre/title");
        genreRef.keepSynced(false);
        // getArtistFirebase relies on artistEditText having been created just above, because its
        // callback attaches the adapter to that view whenever the data arrives.
        getGenreFirebase();
        getArtistFirebase();

        // Must run before updateLyricsInfoDialog fills the dialog fields from the current_* values
        // and before the artist lookup at the end of this method uses lyrics_id.
        getIntentDirectory();

        onlineLyricsInfo = new OnlineLyricsInfo();

        // Attached after getIntentDirectory has set the initial text, so that text does not pass
        // through this watcher. From then on the save button is hidden whenever the body is empty
        // or only whitespace.
        editLyricsContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().isEmpty() || s.toString().trim().equals(""))
                    btnSave.setVisibility(View.GONE);
                else
                    btnSave.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The toolbar is hidden while the text selection menu is open. Returning false from
        // onActionItemClicked leaves item clicks to the default handling, and false from
        // onPrepareActionMode reports the menu as unchanged.
        editLyricsContent.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                toolbar.setVisibility(View.GONE);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                toolbar.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
        });

        // Saving does not write anything directly. It opens the update dialog, whose confirm
        // button starts the upload chain.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkEditDialog.show();
            }
        });

        updateLyricsInfoDialog();

        // Keeps the soft keyboard hidden when the screen opens.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //Get data of lyrics artist
        databaseReference.child("lyrics/info").child(lyrics_id).child("artist").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The stored artist key arrives asynchronously, and "0" is used when the lyric has
                // no artist. pushLyricsArtist, updateLyricsContentInfo and deleteArtistIfNoLyrics
                // treat current_artist_id as the old artist's key.
                if (dataSnapshot.exists()) {
                    current_artist_id = dataSnapshot.getValue().toString();
                } else {
                    current_artist_id = "0";
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * The size is stored as a string in scale-independent pixels and parsed as an integer, so the
     * default "18" gives 18sp.
     */
    private void fontSizePreferences() {
        // GET SIZE OF FONT
        // default => 18sp
        String fontSize = mSharedPreferences.getString(getString(R.string.change_font_size),
                "18");
        editLyricsContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(fontSize));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Display preferences are applied again each time the screen returns to the foreground, so
        // settings changed elsewhere take effect on return.
        fontSizePreferences();
        lineSpacingPreferences();
        textAlignmentPreferences();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart is followed by onResume, so on a normal start these preferences are applied
        // twice; each call only sets view properties.
        fontSizePreferences();
        lineSpacingPreferences();
        textAlignmentPreferences();

    }

    /**
     * Maps the stored choice "0" to "5" to a line height multiplier from 1.0 to 1.5 in steps of
     * 0.1; for example "3" gives 1.3. Any other value falls back to 1.
     */
    private void lineSpacingPreferences() {
        String lineSpacing = mSharedPreferences
                .getString(getString(R.string.pref_line_spacing),
                        "0");
        float spacing;
        switch (lineSpacing) {
            case "0":
                spacing = 1;
                break;
            case "1":
                spacing = 1.1f;
                break;
            case "2":
                spacing = 1.2f;
                break;
            case "3":
                spacing = 1.3f;
                break;
            case "4":
                spacing = 1.4f;
                break;
            case "5":
                spacing = 1.5f;
                break;
            default:
                spacing = 1;
        }
        // The first argument adds no extra pixels, so only the multiplier changes the spacing.
        editLyricsContent.setLineSpacing(0, spacing);
    }

    // CHANGE TEXT ALIGNMENT
    private void textAlignmentPreferences() {
        String textAlignment = mSharedPreferences
                .getString(getString(R.string.change_text_alignment),
                        "LEFT");

        // A stored value other than these three leaves the gravity as it was.
        switch (textAlignment) {
            case "LEFT":
                editLyricsContent.setGravity(Gravity.LEFT);
                break;
            case "CENTER_HORIZONTAL":
                editLyricsContent.setGravity(Gravity.CENTER_HORIZONTAL);
                break;
            case "RIGHT":
                editLyricsContent.setGravity(Gravity.RIGHT);
                break;
        }
    }
    /**
     * Builds the update dialog's form in code: title, artist and album fields plus a clickable
     * genre label, each filled from the current_* values set by getIntentDirectory.
     */
    private void updateLyricsInfoDialog() {
        // Add TextView and EditText
        LinearLayout linearLayout = new LinearLayout(EditOnlineLyrics.this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(
                getResources().getDimensionPixelSize(R.dimen.dimen_23dp),
                getResources().getDimensionPixelSize(R.dimen.dimen_20dp),
                getResources().getDimensionPixelSize(R.dimen.dimen_23dp),
                0);
        TextView titleTextView = new TextView(this);
        titleTextView.setText(R.string.lyrics_title_col);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        titleTextView.setTextColor(Color.parseColor("#20a2b7"));
        titleTextView.setTypeface(null, Typeface.BOLD);
        linearLayout.addView(titleTextView);
        // The title field is local to this method. The confirm listener and the title watcher
        // below reach it through this final variable.
        final EditText titleEditText = new EditText(this);
        titleEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        titleEditText.setText(current_title);
        titleEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        titleEditText.setFocusable(true);
        linearLayout.addView(titleEditText);

        final TextView artistTextView = new TextView(this);
        artistTextView.setText(R.string.lyrics_artist_col);
        artistTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        artistTextView.setTextColor(Color.parseColor("#20a2b7"));
        artistTextView.setTypeface(null, Typeface.BOLD);
        linearLayout.addView(artistTextView);
        artistEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        artistEditText.setText(current_artist);
        artistEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // A blank artist disables the album field and makes the keyboard action Done.
        // pushLyricsAlbum stores an album only while that field is enabled. Both callbacks apply
        // the same check: beforeTextChanged sees the text before the edit and onTextChanged sees
        // it after.
        artistEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (s.toString().isEmpty() || s.toString().trim().equals("")) {
                    albumEditText.setEnabled(false);
                    artistEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                } else {
                    albumEditText.setEnabled(true);
                    artistEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().isEmpty() || s.toString().trim().equals("")) {
                    albumEditText.setEnabled(false);
                    artistEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                } else {
                    albumEditText.setEnabled(true);
                    artistEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // When the artist field loses focus with text in it, album suggestions are reloaded for
        // that artist.
        artistEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus && !artistEditText.getText().toString().trim().equals("")) {
                    getAlbumFirebase(artistEditText.getText().toString().trim());
                }
            }
        });
        linearLayout.addView(artistEditText);

        TextView albumTextView = new TextView(this);
        albumTextView.setText(R.string.lyrics_album_col);
        albumTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        albumTextView.setTextColor(Color.parseColor("#20a2b7"));
        albumTextView.setTypeface(null, Typeface.BOLD);
        linearLayout.addView(albumTextView);
        albumEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        albumEditText.setText(current_album);
        albumEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        linearLayout.addView(albumEditText);
        // Applies the blank-artist rule to the initial value, because setText ran before the
        // watcher above was attached and the watcher never saw it.
        if (current_artist.isEmpty()) {
            albumEditText.setEnabled(false);
            artistEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        TextView genreTextView = new TextView(this);
        genreTextView.setText(R.string.lyrics_genre_col);
        genreTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        genreTextView.setTextColor(Color.parseColor("#20a2b7"));
        genreTextView.setTypeface(null, Typeface.BOLD);
        linearLayout.addView(genreTextView);
        // The label shows only the genre title. The key of a newly picked genre is kept separately
        // in lyrics_genre_id_selected.
        selectGenre = new TextView(this);
        // An empty or missing genre title shows the "unknown" hint instead.
        selectGenre.setHint(getResources().getString(R.string.unknown));
        selectGenre.setText(current_genre_title);
        selectGenre.setTextColor(Color.parseColor("#000000"));
        selectGenre.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        selectGenre.setPadding(
                getResources().getDimensionPixelSize(R.dimen.dimen_5dp),
                getResources().getDimensionPixelSize(R.dimen.dimen_17dp),
                getResources().getDimensionPixelSize(R.dimen.dimen_12dp),
                getResources().getDimensionPixelSize(R.dimen.dimen_17dp));
        selectGenre.setClickable(true);
        selectGenre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If genres are still loading, a progress dialog is shown and the click is
                // remembered; getGenreFirebase then dismisses it and opens the list once loading
                // completes.
                if (isGenreLoaded) {
                    genreDialog();
                }else {
                    selectGenreClicked = true;
                    loadingDialog(getString(R.string.loading));
                }
            }
        });

        linearLayout.addView(selectGenre);

        // The dialog is built once here. Its positive button starts the save chain, and either
        // button closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(linearLayout);
        builder.setTitle(R.string.update_lyrics_title);
        builder.setPositiveButton(R.string.update_button_title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Any exception thrown while formatting or while starting the upload is caught
                // here, shown as a toast with the exception text, and the progress dialog is
                // dismissed if present. Exceptions thrown later inside Firebase callbacks are
                // outside this block.
                try {
                    // Capitalize each word in the title
                    String[] wordTitle = titleEditText.getText().toString().trim().toLowerCase()
                            .replaceAll(" +", " ").split(" ");
                    // Each word is lowercased. Its first character is then uppercased when it is a
                    // letter, '.' or '?'; otherwise its second character is uppercased instead.
                    // Example: "  hello   wORLD 2nd" is trimmed and its spaces collapsed to "hello
                    // world 2nd", which becomes "Hello World 2Nd". A one-character non-letter word
                    // such as "2" stays as it is.
                    StringBuilder stringBuilderTitle = new StringBuilder();
                    for (String value : wordTitle) {
                        String formatWordTitle = value.substring(0, 1);
                        if (!formatWordTitle.matches("[a-zA-Z.? ]*")) {
                            if (value.length() != 1)
                                formatWordTitle += value.substring(1, 2).toUpperCase() +
                                        value.substring(2);
                        } else
                            formatWordTitle = formatWordTitle.toUpperCase() +
                                    value.substring(1);
                        stringBuilderTitle.append(formatWordTitle).append(" ");
                    }
                    // trim drops the trailing space left by the last append.
                    lyricsTitle = stringBuilderTitle.toString().trim();

                    // Artist and album are reformatted only when non-blank. A blank field sets
                    // lyricsArtist or lyricsAlbum to "".
                    if (!artistEditText.getText().toString().isEmpty() &&
                            !artistEditText.getText().toString().trim().equals("")) {
                        // Capitalize each word in String
                        String[] words = artistEditText.getText().toString().trim()
                                .replaceAll(" +", " ").toLowerCase().split(" ");
                        // Same per-word rule as the title. Collapsing spaces before lowercasing
                        // gives the same result as the title's order of steps.
                        StringBuilder stringBuilder = new StringBuilder();
                        for (String value : words) {
                            String formatWord = value.substring(0, 1);

                            if (!formatWord.matches("[a-zA-Z.? ]*")) {
                                if (value.length() != 1)
                                    formatWord += value.substring(1, 2).toUpperCase() +
                                            value.substring(2);
                            } else
                                formatWord = formatWord.toUpperCase() +
                                        value.substring(1);

                            stringBuilder.append(formatWord).append(" ");
                        }
                        lyricsArtist = stringBuilder.toString().trim();
                    } else
                        lyricsArtist = "";

                    // The album gets the same treatment. A blank field becomes "", which
                    // pushLyricsAlbum reads as no album.
                    if (!albumEditText.getText().toString().isEmpty() &&
                            !albumEditText.getText().toString().trim().equals("")) {
                        // Capitalize each word in String
                        String[] wordAlbum = albumEditText.getText().toString()
                                .trim().toLowerCase().replaceAll(" +", " ").split(" ");
                        StringBuilder stringBuilder = new StringBuilder();
                        for (String value : wordAlbum) {
                            String formatWordAlbum = value.substring(0, 1);

                            if (!formatWordAlbum.matches("[a-zA-Z.? ]*")) {
                                if (value.length() != 1)
                                    formatWordAlbum += value.substring(1, 2).toUpperCase() +
                                            value.substring(2);
                            } else
                                formatWordAlbum = formatWordAlbum.toUpperCase() +
                                        value.substring(1);

                            stringBuilder.append(formatWordAlbum).append(" ");
                        }
                        lyricsAlbum = stringBuilder.toString().trim();
                    } else
                        lyricsAlbum = "";

                    checkLyricsUpdate();
                }catch (Exception e){
                    Utils.showToast(EditOnlineLyrics.this, "Error: "+e);
                    if (loadingDialog != null) loadingDialog.dismiss();
                }
            }
        });

        builder.setNegativeButton(R.string.cancel_button_title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        checkEditDialog = builder.create();

        // A title that is empty at creation starts with the update button disabled. The watcher
        // below keeps it disabled while the title is blank. The dialog is created first, as its
        // buttons exist only from then on.
        if (titleEditText.getText().toString().isEmpty()) {
            checkEditDialog.create();
            checkEditDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }

        // This runs only on user edits, which happen while the dialog is on screen, so getButton
        // returns the existing button here.
        titleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().isEmpty() || s.toString().trim().equals(""))
                    checkEditDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                else
                    checkEditDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Each call opens a new indeterminate progress dialog and replaces the reference, so only the
     * most recent one can be dismissed through loadingDialog.
     */
    private void loadingDialog(String message) {
        loadingDialog = ProgressDialog.show(EditOnlineLyrics.this, "", message, true);
    }

    /**
     * The progress dialog opened here stays until updateLyricsContentInfo completes, until the
     * album genre notice is confirmed, or until the catch in the update dialog runs.
     */
    private void checkLyricsUpdate() {
        loadingDialog(getString(R.string.uploading));

        submitLyrics();
    }

    /**
     * Settles the genre for this save, then either reuses the current album and artist keys or
     * resolves them through pushLyricsAlbum.
     */
    private void submitLyrics() {
        onlineLyricsInfo  = new OnlineLyricsInfo();

        onlineLyricsInfo.setDate_created(Utils.getStandardDate(new Date()));

        // Both branches copy the id unchanged, "0" included: a genre picked in genreDialog wins,
        // otherwise the lyric keeps current_genre_id.
        if (lyrics_genre_id_selected != null) {
            if (!lyrics_genre_id_selected.equals("0")) {
                onlineLyricsInfo.setGenre(lyrics_genre_id_selected);
            } else {
                onlineLyricsInfo.setGenre("0");
            }
        }else {
            if (!current_genre_id.equals("0")) {
                onlineLyricsInfo.setGenre(current_genre_id);
            } else {
                onlineLyricsInfo.setGenre("0");
            }
        }

        // When artist, album and genre all match what the lyric had, no lookups are needed and the
        // stored keys are reused; editing only the title or the body takes this path. A change to
        // any of the three goes through pushLyricsAlbum, which continues into pushLyricsArtist.
        if (current_artist.equals(lyricsArtist) && current_album.equals(lyricsAlbum) &&
                current_genre_id.equals(onlineLyricsInfo.getGenre())) {
            onlineLyricsInfo.setArtist(current_artist_id);
            onlineLyricsInfo.setAlbum(current_album_id);
            updateLyricsContentInfo();
        }else {
            pushLyricsAlbum();
        }
    }

    /**
     * Resolves the album key into onlineLyricsInfo, then continues with pushLyricsArtist. The save
     * stops instead when an album with the same title and artist already has a different genre,
     * and a dialog explains why.
     */
    private void pushLyricsAlbum() {
        // A blank album stores "0"; a filled album is looked up only while its field is enabled.
        if (!lyricsAlbum.isEmpty()) {
            if (albumEditText.isEnabled()) {
                // Search if album is already existing on Firebase
                albumRef.orderByChild("title").equalTo(lyricsAlbum).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The query returns every album with exactly this title. Each is checked
                        // for the same artist name, and the loop breaks at the first match, whose
                        // key becomes the album key.
                        if (dataSnapshot.exists()) {
                            // Reset before each search because the field outlives a single save.
                            albumArtistExist = false;
                            //Check all titles of album
                            for (DataSnapshot showDataSnapshot : dataSnapshot.getChildren()) {
                                //Check if album title has a similar artist value to onlineLyricsInfo
                                if (showDataSnapshot.child("artist").exists() &&
                                        showDataSnapshot.child("artist").getValue().toString()
                                                .equals(lyricsArtist)) {
                                    albumArtistExist = true;
                                    onlineLyricsInfo.setAlbum(showDataSnapshot.getKey());
                                    break;
                                }
                            }

                            // Check if an album with 'lyrics artist' exists
                            // same album title but different artist => no, push and get key
                            // same album title and same artist => yes, use that album
                            if (albumArtistExist) {
                                // Check if genre of similar album exists and same
                                // with onlineLyricsInfo's genre
                                // Get genre of album if exists
                                databaseReference.child("album/info")
                                        .child(onlineLyricsInfo.getAlbum()).child("genre")
                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                // If the existing album has a genre and the user
                                                // chose a different genre other than "0", the save
                                                // stops. A chosen "0" or the same genre continues
                                                // with the album's key. An album without a genre
                                                // receives the chosen genre through
                                                // updateLyricsObject.
                                                if (dataSnapshot.exists()) {
                                                    if (!onlineLyricsInfo.getGenre().equals("0")) {
                                                        if (!String.valueOf(dataSnapshot.getValue())
                                                                .equals(onlineLyricsInfo.getGenre())) {

                                                            // The album's genre title is found by position in
                                                            // the parallel lists; an id not in genreIdList shows
                                                            // the "unknown" string.
                                                            int indexGenre = genreIdList.indexOf(dataSnapshot.getValue().toString());
                                                            String existingGenreFetched = indexGenre != -1
                                                                    ? genreTitleList.get(indexGenre) : getString(R.string.unknown);
                                                            new MaterialDialog.Builder(EditOnlineLyrics.this)
                                                                    .title("Different Album Genre")
                                                                    .content("Album " + lyricsAlbum + "\nby " + lyricsArtist + "\nhas an existing genre of\n" + existingGenreFetched + ".")
                                                                    .positiveText(R.string.ok_button_title)
                                                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                                        @Override
                                                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                                                            // Confirming closes the progress dialog and resets
                                                                            // the genre choice and label to the lyric's original
                                                                            // genre, so the user can save again from the update
                                                                            // dialog.
                                                                            if (loadingDialog != null)
                                                                                loadingDialog.dismiss();

                                                                            lyrics_genre_id_selected = current_genre_id;
                                                                            selectGenre.setText(current_genre_title);
                                                                        }
                                                                    }).show();
                                                        } else {
                                                            pushLyricsArtist();
                                                        }
                                                    } else {
                                                        pushLyricsArtist();
                                                    }
                                                } else {
                                                    // A chosen genre of "0" adds nothing, so an album
                                                    // without a genre keeps none.
                                                    if (!onlineLyricsInfo.getGenre().equals("0")) {
                                                        updateLyricsObject.put("genre/info/"
                                                                + onlineLyricsInfo.getGenre()
                                                                + "/album/" + onlineLyricsInfo.getAlbum() + "/title", lyricsAlbum);
                                                        updateLyricsObject.put("genre/info/"
                                                                + onlineLyricsInfo.getGenre()
                                                                + "/album/" + onlineLyricsInfo.getAlbum() + "/artist", lyricsArtist);

                                                        updateLyricsObject.put("album/info/"
                                                                + onlineLyricsInfo.getAlbum() + "/genre", onlineLyricsInfo.getGenre());
                                                    }
                                                    pushLyricsArtist();
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });
                            } else {
                                // push() creates a unique key on the client, so the new album's
                                // key can be used right away for album/info and the genre paths.
                                // The title_artist entry and the album's genre are written
                                // immediately rather than through updateLyricsObject; the album's
                                // artist id is not known yet and goes in with the update.
                                DatabaseReference albumReference = databaseReference.child("album/title_artist").push();
                                albumReference.child("artist").setValue(lyricsArtist);
                                albumReference.child("title").setValue(lyricsAlbum);

                                albumCreated = true;
                                if (!onlineLyricsInfo.getGenre().equals("0")) {
                                    databaseReference.child("album/info").child(albumReference.getKey())
                                            .child("genre").setValue(onlineLyricsInfo.getGenre());
                                }

                                updateLyricsObject.put("genre/info/" + onlineLyricsInfo.getGenre()
                                        + "/album/" + albumReference.getKey() + "/title", lyricsAlbum);
                                updateLyricsObject.put("genre/info/" + onlineLyricsInfo.getGenre()
                                        + "/album/" + albumReference.getKey() + "/artist", lyricsArtist);

                                onlineLyricsInfo.setAlbum(albumReference.getKey());

                                pushLyricsArtist();
                            }
                        } else {
                            // No album has this title at all, so a new one is created exactly as
                            // in the branch above.
                            DatabaseReference albumReference = databaseReference.child("album/title_artist").push();
                            albumReference.child("artist").setValue(lyricsArtist);
                            albumReference.child("title").setValue(lyricsAlbum);

                            albumCreated = true;
                            if (!onlineLyricsInfo.getGenre().equals("0")) {
                                databaseReference.child("album/info").child(albumReference.getKey())
                                        .child("genre").setValue(onlineLyricsInfo.getGenre());
                            }

                            updateLyricsObject.put("genre/info/" + onlineLyricsInfo.getGenre()
                                    + "/album/" + albumReference.getKey() + "/title", lyricsAlbum);
                            updateLyricsObject.put("genre/info/" + onlineLyricsInfo.getGenre()
                                    + "/album/" + albumReference.getKey() + "/artist", lyricsArtist);

                            onlineLyricsInfo.setAlbum(albumReference.getKey());

                            pushLyricsArtist();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            } else {
                // The album field is disabled, which happens while the artist is blank, so no
                // album is stored.
                onlineLyricsInfo.setAlbum("0");

                pushLyricsArtist();
            }
        } else {
            // Blank album text means the lyric is stored with no album.
            onlineLyricsInfo.setAlbum("0");

            pushLyricsArtist();
        }
    }

    /**
     * An unchanged artist reuses current_artist_id, and a blank one becomes "0". Otherwise the
     * name is looked up in artist/name and, when absent, created there with push(). Each of these
     * outcomes then calls updateLyricsContentInfo.
     */
    private void pushLyricsArtist() {
        if (!current_artist.equals(lyricsArtist)) {
            DatabaseReference artistNameRef = this.databaseReference.child("artist/name");
            if (!lyricsArtist.isEmpty()) {
                // Search if artist is already existing
                artistNameRef.orderByChild("name").equalTo(lyricsArtist)
                        .limitToFirst(1).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // limitToFirst(1) leaves at most one child, so the loop sets the key of
                        // the single returned match.
                        if (dataSnapshot.exists()) {
                            for (DataSnapshot artistSnapshot : dataSnapshot.getChildren()) {
                                onlineLyricsInfo.setArtist(artistSnapshot.getKey());
                            }

                            updateLyricsContentInfo();
                        } else {
                            // Artist doesn't exist
                            DatabaseReference push = EditOnlineLyrics.this.databaseReference
                                    .child("artist/name").push();
                            // The new artist is written at once, outside the batched update, and
                            // its client-generated key is used right away.
                            push.child("name").setValue(lyricsArtist);

                            onlineLyricsInfo.setArtist(push.getKey());

                            updateLyricsContentInfo();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }

                });
            } else {
                onlineLyricsInfo.setArtist("0");

                updateLyricsContentInfo();
            }
        } else {
            onlineLyricsInfo.setArtist(current_artist_id);

            updateLyricsContentInfo();
        }
    }

    /**
     * Compares each field with the value the lyric opened with and, for each changed field, adds
     * new index entries to updateLyricsObject and issues removals of the old ones. Removals go out
     * immediately through removeValue, while additions wait for the single updateChildren call, so
     * a path that is both removed and added here is removed first and then rewritten.
     */
    private void updateLyricsContentInfo() {
        // The album block reuses this flag, since album index entries carry the artist name.
        Boolean artistChanged = false;

        // ARTIST
        if (!current_artist.equals(lyricsArtist)) {
            artistChanged = true;

            // A real artist key lists the lyric under that artist and stores its name in the lyric
            // and genre indexes; "0" removes the artist fields from the lyric instead.
            if (!onlineLyricsInfo.getArtist().equals("0")) {
                updateLyricsObject.put("lyrics/title_artist/" + lyrics_id + "/artist",
                        lyricsArtist);
                updateLyricsObject.put("lyrics/info/" + lyrics_id + "/artist",
                        onlineLyricsInfo.getArtist());
                updateLyricsObject.put("artist/info/" + onlineLyricsInfo.getArtist()
                        + "/lyrics/" + lyrics_id + "/title", lyricsTitle);
                updateLyricsObject.put("artist/info/" + onlineLyricsInfo.getArtist()
                        + "/lyrics/" + lyrics_id + "/shared_by", lyrics_shared_by);
                updateLyricsObject.put("genre/info/" + onlineLyricsInfo.getGenre()
                        + "/lyrics/" + lyrics_id + "/artist", lyricsArtist);
            } else {
                databaseReference.child("lyrics/info/" + lyrics_id + "/artist").removeValue();
                databaseReference.child("lyrics/title_artist/" + lyrics_id + "/artist").removeValue();
            }

            // The uploader's list gets the new name in either case, "" when the artist was
            // cleared.
            updateLyricsObject.put("user/upload/"
                    + lyrics_shared_by + "/lyrics/" + lyrics_id + "/artist", lyricsArtist);

            // DELETE OLD LYRICS BASED
            databaseReference.child("artist/info/" + current_artist_id
                    + "/lyrics/" + lyrics_id).removeValue();
            // Issued before updateChildren, so for a real artist the name added above under the
            // same genre path ends up written.
            databaseReference.child("genre/info/" + onlineLyricsInfo.getGenre() +
                    "/lyrics/" + lyrics_id + "/artist").removeValue();
        }

        // TITLE
        if (!current_title.equals(lyricsTitle)) {
            // A new title is copied into every index that lists this lyric; the artist index entry
            // is skipped when the artist is "0".
            updateLyricsObject.put("lyrics/title_artist/" + lyrics_id + "/title", lyricsTitle);
            updateLyricsObject.put("user/upload/"
                    + lyrics_shared_by + "/lyrics/" + lyrics_id + "/title", lyricsTitle);

            if (!onlineLyricsInfo.getArtist().equals("0")) {
                updateLyricsObject.put("artist/info/" + onlineLyricsInfo.getArtist()
                        + "/lyrics/" + lyrics_id + "/title", lyricsTitle);
            }
            updateLyricsObject.put("album/info/" + onlineLyricsInfo.getAlbum()
                    + "/lyrics/" + lyrics_id + "/title", lyricsTitle);
            updateLyricsObject.put("genre/info/" + onlineLyricsInfo.getGenre()
                    + "/lyrics/" + lyrics_id + "/title", lyricsTitle);
        }

        // ALBUM
        if (!current_album.equals(lyricsAlbum) || artistChanged) {
            // Runs when the album changed, or through artistChanged when the artist changed,
            // because album entries hold the artist name. The lyric is listed under the resolved
            // album key, "0" when there is none, and its entry under the old album is removed.
            if (!onlineLyricsInfo.getAlbum().equals("0")) {
                updateLyricsObject.put("lyrics/info/" + lyrics_id + "/album",
                        onlineLyricsInfo.getAlbum());
            } else {
                databaseReference.child("lyrics/info/" + lyrics_id + "/album").removeValue();
            }

            updateLyricsObject.put("album/info/" + onlineLyricsInfo.getAlbum()
                    + "/lyrics/" + lyrics_id + "/title", lyricsTitle);
            updateLyricsObject.put("album/info/" + onlineLyricsInfo.getAlbum()
                    + "/lyrics/" + lyrics_id + "/shared_by", lyrics_shared_by);

            if (!onlineLyricsInfo.getArtist().equals("0")) {
                updateLyricsObject.put("album/info/" + onlineLyricsInfo.getAlbum()
                        + "/lyrics/" + lyrics_id + "/artist", lyricsArtist);
            }

            // DELETE OLD LYRICS BASED
            databaseReference.child("album/info/" + current_album_id
                    + "/lyrics/" + lyrics_id).removeValue();
        }
        // By this point pushLyricsArtist has set the artist key, which is "0" for no artist.
        if (albumCreated)
            updateLyricsObject.put("album/info/" + onlineLyricsInfo.getAlbum() + "/artist",
                    onlineLyricsInfo.getArtist());

        // LYRICS CONTENT
        if (!editLyricsContent.getText().toString().equals(current_lyrics_content)) {
            // The body is written only when it differs from the text the screen opened with.
            updateLyricsObject.put("lyrics/content/" + lyrics_id
                    + "/content", editLyricsContent.getText().toString());
        }

        // date_updated is written on every save, even when nothing else changed.
        updateLyricsObject.put("lyrics/info/" + lyrics_id + "/date_updated", Utils.getStandardDate(new Date()));

        // GENRE
        if (!onlineLyricsInfo.getGenre().equals(current_genre_id)) {
            // A new real genre is written to the lyric, and the lyric is listed under it; "0"
            // removes the lyric's genre field instead. In both cases the lyric's entry under the
            // old genre key is removed.
            if (!onlineLyricsInfo.getGenre().equals("0")) {
                updateLyricsObject.put("lyrics/info/" + lyrics_id + "/genre",
                        onlineLyricsInfo.getGenre());

                updateLyricsObject.put("genre/info/" + onlineLyricsInfo.getGenre()
                        + "/lyrics/" + lyrics_id + "/title", lyricsTitle);
                updateLyricsObject.put("genre/info/" + onlineLyricsInfo.getGenre()
                        + "/lyrics/" + lyrics_id + "/shared_by", lyrics_shared_by);
                if (current_artist != null) {
                    updateLyricsObject.put("genre/info/" + onlineLyricsInfo.getGenre()
                            + "/lyrics/" + lyrics_id + "/artist", lyricsArtist);
                }
            } else {
                databaseReference.child("lyrics/info/" + lyrics_id + "/genre").removeValue();
            }

            // DELETE OLD LYRICS BASED
            databaseReference.child("genre/info/" + current_genre_id
                    + "/lyrics/" + lyrics_id).removeValue();
            if (current_artist != null) {
                databaseReference.child("genre/info/" + current_genre_id + "/lyrics/" + lyrics_id + "/artist").removeValue();
            }
        }

        // All additions collected in this method and in pushLyricsAlbum go out as one multi-path
        // update relative to "prod".
        databaseReference.updateChildren(updateLyricsObject);

        // The checks for an old album or artist left without lyrics are started after the writes
        // above have been issued.
        deleteAlbumIfNoLyrics();

        deleteArtistIfNoLyrics();

        // The screen closes without waiting for the writes or the leftover checks to complete.
        if (loadingDialog != null) loadingDialog.dismiss();

        Toast.makeText(EditOnlineLyrics.this, getString(R.string.lyrics_was_updated),
                Toast.LENGTH_SHORT).show();

        finish();
    }

    /**
     * Removes the lyric's old album once it lists no lyrics: its genre index entry, its
     * title_artist record and its album/info node. Nothing happens when the old album id is "0" or
     * when album/info holds no node for it.
     */
    private void deleteAlbumIfNoLyrics() {
        if (!current_album_id.equals("0")) {
            databaseReference.child("album/info/" + current_album_id)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                if (!dataSnapshot.child("lyrics").exists()) {
                                    Object genre_album_id = dataSnapshot.child("genre").getValue();

                                    if (genre_album_id != null)
                                        databaseReference.child("genre/info/" + genre_album_id +
                                                "/album/" + current_album_id).removeValue();
                                    databaseReference.child("album/title_artist/"
                                            + current_album_id).removeValue();
                                    databaseReference.child("album/info/"
                                            + current_album_id).removeValue();
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
        }
    }

    /**
     * Removes the old artist's info and name records once its lyrics list is gone; an old artist
     * id of "0" is skipped.
     */
    private void deleteArtistIfNoLyrics() {
        if (!current_artist_id.equals("0")) {
            databaseReference.child("artist/info/" + current_artist_id + "/lyrics")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (!dataSnapshot.exists()) {
                                databaseReference.child("artist/info/"
                                        + current_artist_id).removeValue();
                                databaseReference.child("artist/name/"
                                        + current_artist_id).removeValue();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
        }
    }


    /**
     * Fills the artist suggestions from artist/name, ordered by name.
     */
    private void getArtistFirebase() {
        artistTitleList = new ArrayList<>();
        // This is a persistent listener, removed in onDestroy, so the whole artist list is delivered
        // again on every change. The contains check keeps names unique because the list is not
        // cleared between calls.
        artistListener = artistRef.orderByChild("name").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        if (!artistTitleList.contains
                                (snapshot.child("name").getValue().toString()))
                            artistTitleList.add(snapshot.child("name").getValue().toString());
                    }

                    // SET ARTIST ARRAYLIST AS AUTOCOMPLETETEXTVIEW
                    ArrayAdapter<String> arrayAdapterArtist = new ArrayAdapter<>
                            (EditOnlineLyrics.this, android.R.layout.simple_dropdown_item_1line, artistTitleList);
                    // A threshold of 1 shows suggestions after a single typed character. A new
                    // adapter is set on each delivery so that names added since the last delivery
                    // show up.
                    artistEditText.setThreshold(1);
                    artistEditText.setAdapter(arrayAdapterArtist);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void getAlbumFirebase(String artistValue) {
        albumTitleList = new ArrayList<>();
        albumRef.orderByChild("artist").startAt(artistValue).endAt(artistValue+"\uf8ff")
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()) {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        if (!albumTitleList.contains
                                (snapshot.child("title").getValue().toString()))
                            albumTitleList.add(snapshot.child("title").getValue().toString());
                    }

                    // SET ALBUM ARRAYLIST AS AUTOCOMPLETETEXTVIEW
                    ArrayAdapter<String> arrayAdapterAlbum = new ArrayAdapter<>
                            (EditOnlineLyrics.this, android.R.layout.simple_dropdown_item_1line, albumTitleList);
                    albumEditText.setThreshold(1);
                    albumEditText.setAdapter(arrayAdapterAlbum);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Loads genre keys and titles in one read, ordered by title, into the parallel lists.
     */
    private void getGenreFirebase() {
        genreTitleList = new ArrayList<>();
        genreIdList = new ArrayList<>();

        genreRef.orderByChild("title").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        genreIdList.add(snapshot.getKey());
                        genreTitleList.add(snapshot.child("title").getValue().toString());
                        // genreCounter reaches the child count at the last child: for three genres
                        // it goes 1, 2, 3, then isGenreLoaded is set and the counter is reset. A
                        // click that came in earlier is served here by closing the progress dialog
                        // and opening the list. If the genre node is absent, isGenreLoaded stays
                        // false.
                        genreCounter++;
                        if (dataSnapshot.getChildrenCount() == genreCounter) {
                            genreCounter = 0;
                            isGenreLoaded = true;

                            if (selectGenreClicked) {
                                selectGenreClicked = false;
                                if (loadingDialog != null) loadingDialog.dismiss();
                                genreDialog();
                            }
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Lists the genre titles; the chosen position indexes genreIdList as well, relying on the
     * parallel order. The choice is only kept in lyrics_genre_id_selected and on the label until
     * the update dialog is confirmed. The positive button is labelled cancel and closes the list.
     * The neutral action button's enabled state follows Utils.isNetworkStatusAvailable.
     */
    private void genreDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.select_genre)
                .items(genreTitleList)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        lyrics_genre_id_selected = genreIdList.get(position);
                        selectGenre.setText(text);
                    }
                })
                .positiveText(android.R.string.cancel)
                .show()
                .getActionButton(DialogAction.NEUTRAL).
                setEnabled(Utils.isNetworkStatusAvailable(EditOnlineLyrics.this));
    }

    /**
     * Shows a one-button notice that the genre already exists; OK closes it.
     */
    private void genreExistDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(EditOnlineLyrics.this);
        builder.setTitle("Genre already exist");
        builder.setMessage("The genre you want to add is already existing.");
        builder.setPositiveButton(R.string.ok_button_title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // Create the AlertDialog
        builder.create().show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The query is rebuilt with the same name ordering as in getArtistFirebase, so the
        // persistent listener registered there is matched and removed.
        artistRef.orderByChild("name").removeEventListener(artistListener);
    }

    /**
     * Same check as the toolbar close action: only the body decides whether to finish at once or
     * ask first.
     */
    public void onBackPressed() {
        // Checks if all changes are discarded or not
        if (editLyricsContent.getText().toString().equals(current_lyrics_content))
            finish();
        else
            discardDialog();
    }

    private void getIntentDirectory() {
        // Get directory of intent
        final Intent intent = getIntent();
        lyrics_id = intent.getStringExtra("_id");
        current_title = intent.getStringExtra("title");

        // A missing artist or album extra becomes "", so later equals and isEmpty calls on these
        // two fields have a value, and a lyric without an artist compares equal to a blank artist
        // field.
        if (intent.getStringExtra("artist") == null)
            current_artist = "";
        else
            current_artist = intent.getStringExtra("artist");

        if (intent.getStringExtra("album") == null)
            current_album = "";
        else
            current_album = intent.getStringExtra("album");

        // The other extras are taken as given and are null when absent.
        current_album_id = intent.getStringExtra("album_id");
        current_lyrics_content = intent.getStringExtra("lyrics_content");
        current_genre_id = intent.getStringExtra("genre_id");
        current_genre_title = intent.getStringExtra("genre_title");
        lyrics_shared_by = intent.getStringExtra("shared_by");
        // The original body is both the editor's starting text and the reference for the discard
        // check and for the content comparison in updateLyricsContentInfo.
        editLyricsContent.setText(current_lyrics_content);
    }

    /**
     * Keeps current_album in step with the album's stored title through a persistent listener, ""
     * when it is missing, and dismisses any progress dialog on each delivery.
     */
    private void getAlbumTitle(String albumId) {
        databaseReference.child("album/title_artist").child(albumId).child("title")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            current_album = dataSnapshot.getValue().toString();
                        } else {
                            current_album = "";
                        }

                        if(loadingDialog!=null) loadingDialog.dismiss();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

    /**
     * Asks before closing when the body has changed. Discard finishes the activity; Cancel has no
     * listener and only closes the dialog.
     */
    private void discardDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(EditOnlineLyrics.this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.discard_changes_title);
        builder.setMessage(R.string.discard_changes_message);
        builder.setPositiveButton(R.string.discard_title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // FINISH ACTIVITY
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel_button_title, null);

        // Create the AlertDialog
        builder.show();
    }
}
