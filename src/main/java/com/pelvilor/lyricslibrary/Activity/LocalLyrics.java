/*
 * Lists the lyrics stored on the device, filtered by the search box, and acts on a tapped row in
 * one of three modes chosen from the launch intent. Mode 3 opens the lyrics directly. Modes 1 and
 * 2 show a four-item menu of Open, Edit, Delete and a first action: a Firebase backup under
 * prod/user/backup/<uId>/lyrics in mode 1, or a hand-off to UploadLyrics carrying artist, album or
 * genre context in mode 2. loadData rebuilds the list and the click handlers on create, on each
 * search change, after a delete and on resume. Before writing, a backup first queries by title so
 * a possible duplicate can be confirmed.
 */
package com.pelvilor.lyricslibrary.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pelvilor.lyricslibrary.Models.Lyrics;
import com.pelvilor.lyricslibrary.Module.ChordsRepo;
import com.pelvilor.lyricslibrary.Module.LyricsRepo;
import com.pelvilor.lyricslibrary.Module.Utils;
import com.pelvilor.lyricslibrary.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class LocalLyrics extends AppCompatActivity {
    /**
     * Log tag.
     */
    String TAG = "localLyrics";
    ListView lyricsListView;
    TextView noLyricsFound;
    FrameLayout lyricsBottomDivider;
    LyricsRepo lyricsRepo;
    /**
     * Menu labels for modes 1 and 2; their order must match the which indexes 0 to 3 handled in
     * loadData. In mode 3 this is never filled.
     */
    ArrayList<String> option_array;
    /**
     * The intent that launched this activity, kept so click handlers can read its extras
     * (artist_id, album_id, genre_id and their names) later.
     */
    Intent getIntent;
    /**
     * User id from the launch intent; it names the Firebase backup node and is passed on to
     * UploadLyrics.
     */
    String uId;
    /**
     * Mode set in onCreate: 1 when the backup extra is true, 2 when the upload extra is true, 3
     * otherwise. Backup wins if both extras are set.
     */
    int process;
    /**
     * Firebase references, built only in modes 1 and 2; userRef points at
     * prod/user/backup/<uId>/lyrics.
     */
    DatabaseReference databaseReference, userRef;
    LyricsRepo repo;
    /**
     * The lyrics being checked for backup, held in a field so the asynchronous query callback and
     * its dialogs can reach it.
     */
    Lyrics lyrics;
    /**
     * Set to true during a backup check when any remote entry with the same title counts as a
     * match. It is reset at the start of each check.
     */
    Boolean lyricsExist = false;
    /**
     * Counts the remote children visited in the current query callback. It is compared against the
     * child count to find the last child, then reset to 0.
     */
    int checkLyricsCounter = 0;
    /**
     * Assigned only when the options menu is created, so it can still be null when the list
     * reloads; the reload paths check for that.
     */
    SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the mode, sets up the Firebase references, toolbar and views, then loads the full
        // list.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_lyrics);

        getIntent = getIntent();
        uId = getIntent.getStringExtra("uId");
        if (getIntent.getBooleanExtra("backup", false)) {
            process = 1;
        } else if (getIntent.getBooleanExtra("upload", false)) {
            process = 2;
        } else {
            process = 3;
        }

        // If building the references throws, the activity finishes. finish() does not return from
        // onCreate, so the rest of the setup still runs.
        if (process != 3) {
            try {
                databaseReference = FirebaseDatabase.getInstance().getReference().child("prod");
                userRef = databaseReference.child("user/backup").child(uId).child("lyrics");
            } catch (Exception e) {
                finish();
            }
        }


        Toolbar toolbar = (Toolbar) findViewById(R.id.local_lyrics_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.local_library);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        lyricsBottomDivider = (FrameLayout) findViewById(R.id.lyricsBottomDivider);
        // Sets the divider height to 1dp converted to pixels for this screen's density.
        lyricsBottomDivider.getLayoutParams().height = Utils.dpToPx(LocalLyrics.this, 1);

        lyricsListView = (ListView) findViewById(R.id.lyricsListView);
        noLyricsFound = (TextView) findViewById(R.id.noLyricsFound);
        noLyricsFound.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        // The empty message starts hidden; loadData decides whether to show it.
        noLyricsFound.setVisibility(View.GONE);

        //loadLyrics
        loadData("");
    }

    @Override
    protected void onStart() {
        // Only calls the superclass.
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the search menu and wires its SearchView to filter the list live.
        getMenuInflater().inflate(R.menu.search, menu);
        MenuItem search = menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(search);
        // The hint is wrapped in an HTML font tag so it shows in white on the toolbar.
        searchView.setQueryHint(Html.fromHtml("<font color = #ffffff>" + getString(R.string.local_lyrics_title) + "</font>"));
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets the SearchView handle submit in its default way; filtering
                // already happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the query hides the message at once; the reload below then sets the
                // final visibility from the unfiltered result.
                if (newText.isEmpty()) {
                    noLyricsFound.setVisibility(View.GONE);
                }
                // The trimmed text is used, so trailing spaces do not narrow the search.
                loadData(newText.trim());
                return false;
            }
        });

        return true;
    }


    /**
     * Rebuilds everything the list shows for the given query: the menu labels, the row data from
     * LyricsRepo, the click listener for the current mode, the adapter and the empty state. Each
     * call replaces the previous adapter and listener.
     */
    public void loadData(final String search_query) {
        if (process == 1) {
            option_array = new ArrayList<String>();
            option_array.add(0, getResources().getString(R.string.action_backup));
            option_array.add(1, getResources().getString(R.string.open_title));
            option_array.add(2, getResources().getString(R.string.action_edit));
            option_array.add(3, getResources().getString(R.string.action_delete));
        } else if (process == 2) {
            option_array = new ArrayList<String>();
            option_array.add(0, getResources().getString(R.string.action_share));
            option_array.add(1, getResources().getString(R.string.open_title));
            option_array.add(2, getResources().getString(R.string.action_edit));
            option_array.add(3, getResources().getString(R.string.action_delete));
        }

        // A new repo is made on every load, and the list is fetched with the query. The final list
        // is captured by the click handlers, so Open passes ViewLyrics the same rows that are on
        // screen.
        lyricsRepo = new LyricsRepo(this);
        final ArrayList<HashMap<String, String>> lyricsList = lyricsRepo.getSearchLyricsList(search_query);

        if (process == 1) {
            // In backup mode, a tap opens the four-option menu. The ids are read from the tapped
            // row's TextViews, which the adapter fills from the lyrics_id and directory_path_id
            // keys, not from the list position.
            lyricsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, final View view, int i, long l) {
                    //Will display options' list on item click
                    final TextView lyricsIdText = (TextView) view.findViewById(R.id.lyrics_Id);
                    final TextView directoryPathText = (TextView) view.findViewById(R.id.directory_path_id);
                    // Both ids are parsed with Integer.parseInt when used, so the cells must hold
                    // numeric text.
                    final String lyrics_id = lyricsIdText.getText().toString();
                    final String directory_path_id = directoryPathText.getText().toString();
                    new MaterialDialog.Builder(LocalLyrics.this)
                            .items(option_array)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {
                                    //Executing the action based on the option chosen
                                    if (which == 0) {
                                        //Backup
                                        checkLyricsBackup(Integer.parseInt(lyrics_id));
                                    } else if (which == 1) {
                                        //Open
                                        Intent intent = new Intent(LocalLyrics.this, ViewLyrics.class);
                                        intent.putExtra("_Lyrics_Id", Integer.parseInt(lyrics_id));
                                        // Passes the whole filtered list along with the chosen id.
                                        intent.putExtra("lyricsList", lyricsList);
                                        startActivity(intent);
                                    } else if (which == 2) {
                                        //Edit
                                        Intent intent = new Intent(LocalLyrics.this, TypeLyrics.class);
                                        // Opens the editor in update mode with the lyrics id and
                                        // its directory id.
                                        intent.putExtra("isLyricsUpdate", true);
                                        intent.putExtra("_Lyrics_Id", Integer.parseInt(lyrics_id));
                                        intent.putExtra("_Directory_Id", Integer.parseInt(directory_path_id));
                                        startActivity(intent);
                                    } else if (which == 3) {
                                        //Delete
                                        deleteLyrics(lyrics_id);
                                    }
                                }
                            }).show();
                }
            });
        } else if (process == 2) {

            // In upload mode the menu is the same except that option 0 starts UploadLyrics. Which
            // context it carries depends on the first of the artist_id, album_id and genre_id
            // extras that is present, checked in that order. Each path that starts UploadLyrics
            // also finishes this screen.
            lyricsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, final View view, int i, long l) {
                    //Will display options' list on item click
                    final TextView lyricsIdText = (TextView) view.findViewById(R.id.lyrics_Id);
                    final TextView directoryPathText = (TextView) view.findViewById(R.id.directory_path_id);
                    final String lyrics_id = lyricsIdText.getText().toString();
                    final String directory_path_id = directoryPathText.getText().toString();
                    new MaterialDialog.Builder(LocalLyrics.this)
                            .items(option_array)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {
                                    //Executing the action based on the option chosen
                                    if (which == 0) {
                                        //Upload
                                        Intent uploadActivity = new Intent(LocalLyrics.this, UploadLyrics.class);
                                        uploadActivity.putExtra("_Lyrics_Id", Integer.parseInt(lyrics_id));
                                        uploadActivity.putExtra("uId", uId);
                                        // Artist context: a local lyrics with no artist (null or
                                        // empty) is sent with the intent's artist at once.
                                        // Otherwise its artist is normalized and compared with
                                        // artist_name, and a mismatch asks for confirmation.
                                        if (getIntent.getStringExtra("artist_id") != null) {
                                            String artist = lyricsRepo.getArtistById(Integer.parseInt(lyrics_id));
                                            if (artist != null) {
                                                if (artist.isEmpty()) {
                                                    uploadActivity.putExtra("artist_id", getIntent.getStringExtra("artist_id"));
                                                    uploadActivity.putExtra("artist_name", getIntent.getStringExtra("artist_name"));
                                                    startActivity(uploadActivity);
                                                    finish();
                                                } else {
                                                    try {
                                                        // Normalizes the local artist: it trims, lowercases
                                                        // and collapses runs of spaces, then capitalizes
                                                        // each word. For example, "  the   beatles " becomes
                                                        // "the beatles" and then "The Beatles".
                                                        artist = artist.trim().toLowerCase().replaceAll(" +", " ");
                                                        String[] artist_space = artist.split(" ");
                                                        StringBuilder builder = new StringBuilder();
                                                        for (int i = 0; i < artist_space.length; i++) {
                                                            String word = artist_space[i].substring(0, 1);
                                                            // A word whose first character is not a letter, '.',
                                                            // '?' or a space keeps that character and
                                                            // capitalizes the second instead: "1st" becomes
                                                            // "1St" and "(the" becomes "(The". A single such
                                                            // character, such as "&", stays unchanged.
                                                            if (!word.matches("[a-zA-Z.? ]*")) {
                                                                if (artist_space[i].length() != 1) {
                                                                    word = word + artist_space[i].substring(1, 2).toUpperCase() + artist_space[i].substring(2);
                                                                }
                                                            } else {
                                                                word = word.toUpperCase() + artist_space[i].substring(1);
                                                            }
                                                            builder.append(word + " ");
                                                        }
                                                        artist = builder.toString().trim();
                                                        // The comparison is exact and case-sensitive, so
                                                        // artist_name must use the same capitalization to
                                                        // skip the prompt.
                                                        if (artist.equals(getIntent.getStringExtra("artist_name"))) {
                                                            uploadActivity.putExtra("artist_id", getIntent.getStringExtra("artist_id"));
                                                            uploadActivity.putExtra("artist_name", getIntent.getStringExtra("artist_name"));
                                                            startActivity(uploadActivity);
                                                            finish();
                                                        } else {
                                                            // On a mismatch, UploadLyrics starts only if the
                                                            // user chooses continue; cancel leaves this screen
                                                            // open.
                                                            new MaterialDialog.Builder(LocalLyrics.this)
                                                                    .title("Different Artist")
                                                                    .content("Would you like to upload anyway?")
                                                                    .positiveText(R.string.continue_title)
                                                                    .negativeText(R.string.cancel_button_title)
                                                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                                        @Override
                                                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                                                            uploadActivity.putExtra("artist_id", getIntent.getStringExtra("artist_id"));
                                                                            uploadActivity.putExtra("artist_name", getIntent.getStringExtra("artist_name"));
                                                                            startActivity(uploadActivity);
                                                                            finish();
                                                                        }
                                                                    }).show();
                                                        }
                                                    } catch (Exception e) {
                                                        // Any exception while normalizing or comparing ends
                                                        // this tap with a toast and no upload.
                                                        Utils.showToast(LocalLyrics.this, "Something wrong happen!");
                                                    }
                                                }
                                            } else {
                                                uploadActivity.putExtra("artist_id", getIntent.getStringExtra("artist_id"));
                                                uploadActivity.putExtra("artist_name", getIntent.getStringExtra("artist_name"));
                                                startActivity(uploadActivity);
                                                finish();
                                            }
                                        } else if (getIntent.getStringExtra("album_id") != null) {
                                            uploadActivity.putExtra("album_id", getIntent.getStringExtra("album_id"));
                                            uploadActivity.putExtra("album_title", getIntent.getStringExtra("album_title"));
                                            if (getIntent.getStringExtra("artist_name") != null) {
                                                String artist = lyricsRepo.getArtistById(Integer.parseInt(lyrics_id));
                                                if (artist != null) {
                                                    if (!artist.isEmpty()) {
                                                        try {
                                                            artist = artist.trim().toLowerCase().replaceAll(" +", " ");
                                                            String[] artist_space = artist.split(" ");
                                                            StringBuilder builder = new StringBuilder();
                                                            for (int i = 0; i < artist_space.length; i++) {
                                                                String word = artist_space[i].substring(0, 1);
                                                                if (!word.matches("[a-zA-Z.? ]*")) {
                                                                    if (artist_space[i].length() != 1) {
                                                                        word = word + artist_space[i].substring(1, 2).toUpperCase() + artist_space[i].substring(2);
                                                                    }
                                                                } else {
                                                                    word = word.toUpperCase() + artist_space[i].substring(1);
                                                                }
                                                                builder.append(word + " ");
                                                            }
                                                            artist = builder.toString().trim();
                                                            if (artist.equals(getIntent.getStringExtra("artist_name"))) {
                                                                uploadActivity.putExtra("artist_name", getIntent.getStringExtra("artist_name"));
                                                                startActivity(uploadActivity);
                                                                finish();
                                                            } else {
                                                                new MaterialDialog.Builder(LocalLyrics.this)
                                                                        .title("Different Artist")
                                                                        .content("Would you like to upload anyway?")
                                                                        .positiveText(R.string.continue_title)
                                                                        .negativeText(R.string.cancel_button_title)
                                                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                                            @Override
                                                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                                                uploadActivity.putExtra("artist_name", getIntent.getStringExtra("artist_name"));
                                                                                startActivity(uploadActivity);
                                                                                finish();
                                                                            }
                                                                        }).show();

                                                            }
                                                        } catch (Exception e) {
                                                        }
                                                    } else {
                                                        uploadActivity.putExtra("artist_name", getIntent.getStringExtra("artist_name"));
                                                        startActivity(uploadActivity);
                                                        finish();
                                                    }
                                                } else {
                                                    uploadActivity.putExtra("artist_name", getIntent.getStringExtra("artist_name"));
                                                    startActivity(uploadActivity);
                                                    finish();
                                                }
                                            } else {
                                                startActivity(uploadActivity);
                                                finish();
                                            }

                                        } else if (getIntent.getStringExtra("genre_id") != null) {
                                            // Genre context forwards the genre id and title
                                            // without any artist check.
                                            uploadActivity.putExtra("genre_id", getIntent.getStringExtra("genre_id"));
                                            uploadActivity.putExtra("genre_title", getIntent.getStringExtra("genre_title"));
                                            startActivity(uploadActivity);
                                            finish();
                                        } else {
                                            // With no category extra, UploadLyrics gets only the
                                            // lyrics id and uId.
                                            startActivity(uploadActivity);
                                            finish();
                                        }
                                    } else if (which == 1) {
                                        //Open
                                        Intent intent = new Intent(LocalLyrics.this, ViewLyrics.class);
                                        intent.putExtra("_Lyrics_Id", Integer.parseInt(lyrics_id));
                                        intent.putExtra("lyricsList", lyricsList);
                                        startActivity(intent);
                                    } else if (which == 2) {
                                        //Edit
                                        Intent intent = new Intent(LocalLyrics.this, TypeLyrics.class);
                                        intent.putExtra("isLyricsUpdate", true);
                                        intent.putExtra("_Lyrics_Id", Integer.parseInt(lyrics_id));
                                        intent.putExtra("_Directory_Id", Integer.parseInt(directory_path_id));
                                        startActivity(intent);
                                    } else if (which == 3) {
                                        //Delete
                                        deleteLyrics(lyrics_id);
                                    }
                                }
                            }).show();
                }
            });
        } else {
            // In mode 3, a tap opens the lyrics directly with no menu.
            lyricsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    //Open the lyrics directly
                    final String lyrics_id = ((TextView) view.findViewById(R.id.lyrics_Id)).getText().toString();
                    Intent intent = new Intent(LocalLyrics.this, ViewLyrics.class);
                    intent.putExtra("_Lyrics_Id", Integer.parseInt(lyrics_id));
                    intent.putExtra("lyricsList", lyricsList);
                    startActivity(intent);
                }
            });
        }
        // Maps the keys in each row map to the cell views. The id cells filled here are what the
        // click handlers read back.
        SimpleAdapter adapter = new SimpleAdapter(this, lyricsList, R.layout.lyrics_list_cell,
                new String[]{"lyrics_id", "title", "artist", "directory_path_id"},
                new int[]{R.id.lyrics_Id, R.id.lyrics_title, R.id.lyrics_artist, R.id.directory_path_id});
        lyricsListView.setAdapter(adapter);
        // An empty result hides the divider and shows the no-lyrics message; any other result does
        // the reverse.
        if (lyricsList.size() == 0) {
            lyricsBottomDivider.setVisibility(View.GONE);
            noLyricsFound.setVisibility(View.VISIBLE);
        } else {
            lyricsBottomDivider.setVisibility(View.VISIBLE);
            noLyricsFound.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for confirmation, then deletes the lyrics by id and reloads the list. Cancel (null
     * listener) only dismisses the dialog.
     */
    public void deleteLyrics(String lyrics_id) {
        // Parsed before the dialog, so a non-numeric id throws here rather than on confirm.
        final int lyrics_Id = Integer.parseInt(lyrics_id);
        AlertDialog.Builder builder = new AlertDialog.Builder(LocalLyrics.this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.delete_lyrics_title);
        builder.setMessage(R.string.delete_lyrics_message);
        builder.setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Delete the lyrics
                lyricsRepo = new LyricsRepo(LocalLyrics.this);
                lyricsRepo.delete(lyrics_Id);

                //Reload the data
                if (searchView != null) {
                    loadData(searchView.getQuery().toString());
                } else {
                    loadData("");
                }
            }
        });
        builder.setNegativeButton(R.string.cancel_button_title, null);
        builder.show();
    }

    /**
     * Writes one lyrics to the user's backup. A push key is created under title_artist, and the
     * same key indexes the info, content and chords nodes, so all parts of one backup share that
     * key.
     */
    private void backupLyrics(Lyrics lyrics) {
        DatabaseReference keyRef = userRef.child("title_artist").push();
        keyRef.child("title").setValue(lyrics.title);
        // The artist child is written only when non-empty. checkLyricsBackup treats a missing
        // artist child as an entry without an artist.
        if (lyrics.artist != null && !lyrics.artist.isEmpty()) {
            keyRef.child("artist").setValue(lyrics.artist);
        }
        // Records the creation date as formatted by Utils.getStandardDate.
        userRef.child("info").child(keyRef.getKey()).child("date_created").setValue(Utils.getStandardDate(new Date()));
        userRef.child("content").child(keyRef.getKey()).child("content").setValue(lyrics.lyrics);
        // Only lyrics flagged with hasChords == 1 get a chords node. Each chord is stored under
        // its position, converted to a string key.
        if (lyrics.hasChords == 1) {
            //Chords
            DatabaseReference ref = userRef.child("chords").child(keyRef.getKey());
            ChordsRepo chordsRepo = new ChordsRepo(LocalLyrics.this);
            HashMap<Integer, String> chordsList = chordsRepo.getLyricsChords(lyrics.lyrics_id);
            for (int position : chordsList.keySet()) {
                String chord = chordsList.get(position);
                ref.child(String.valueOf(position)).setValue(chord);
            }
        }
        // Firebase setValue calls finish asynchronously, so this toast appears once the writes are
        // queued, not after the server confirms them.
        Toast.makeText(getApplicationContext(), getString(R.string.lyrics_was_uploaded), Toast.LENGTH_SHORT).show();
    }

    /**
     * Loads the local lyrics, queries remote backup entries with the same title, and decides from
     * every match whether to back up directly or ask first. It needs userRef, so it is reached
     * only in backup mode.
     */
    private void checkLyricsBackup(final int lyrics_id) {
        repo = new LyricsRepo(this);
        lyrics = repo.getLyricsById(lyrics_id);
        lyricsExist = false;
        // A single-value listener runs once with every title_artist child whose title equals the
        // local title exactly.
        userRef.child("title_artist").orderByChild("title").equalTo(lyrics.title).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each child is tested by one rule. If the local artist is non-empty, a child
                // matches when its artist equals it exactly. If the local artist is null or empty,
                // a child matches when it has no artist child. The decision is made only once the
                // counter equals the child count.
                if (dataSnapshot.exists()) {
                    for (DataSnapshot valueorArtist : dataSnapshot.getChildren()) {
                        if (lyrics.artist != null) {
                            if (!lyrics.artist.isEmpty()) {
                                //Artist
                                if (valueorArtist.child("artist").exists()) {
                                    if (valueorArtist.child("artist").getValue().toString().equals(lyrics.artist)) {
                                        lyricsExist = true;
                                    }
                                }

                                checkLyricsCounter++;
                                // getChildrenCount returns a long and is converted to int through
                                // a String. For example, with 3 children the counter goes 1, 2, 3,
                                // and the decision runs only at 3, after every child is checked.
                                if (Integer.parseInt(String.valueOf(dataSnapshot.getChildrenCount())) == checkLyricsCounter) {
                                    checkLyricsCounter = 0;
                                    // Any match shows a dialog whose upload button backs up
                                    // anyway; with no match, the backup runs at once.
                                    if (lyricsExist) {
                                        new MaterialDialog.Builder(LocalLyrics.this)
                                                .title(R.string.lyrics_exist_title)
                                                .content(R.string.lyrics_exist_message_upload)
                                                .positiveText(R.string.action_upload)
                                                .negativeText(R.string.cancel_button_title)
                                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                        backupLyrics(lyrics);
                                                    }
                                                }).show();
                                    } else {
                                        backupLyrics(lyrics);
                                    }
                                }
                            } else {
                                //Value
                                if (!valueorArtist.child("artist").exists()) {
                                    lyricsExist = true;
                                }
                                checkLyricsCounter++;
                                if (Integer.parseInt(String.valueOf(dataSnapshot.getChildrenCount())) == checkLyricsCounter) {
                                    checkLyricsCounter = 0;
                                    if (lyricsExist) {
                                        new MaterialDialog.Builder(LocalLyrics.this)
                                                .title(R.string.lyrics_exist_title)
                                                .content(R.string.lyrics_exist_message_upload)
                                                .positiveText(R.string.action_upload)
                                                .negativeText(R.string.cancel_button_title)
                                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                        backupLyrics(lyrics);
                                                    }
                                                }).show();
                                    } else {
                                        backupLyrics(lyrics);
                                    }
                                }
                            }
                        } else {
                            //Value
                            if (!valueorArtist.child("artist").exists()) {
                                lyricsExist = true;
                            }
                            checkLyricsCounter++;
                            if (Integer.parseInt(String.valueOf(dataSnapshot.getChildrenCount())) == checkLyricsCounter) {
                                checkLyricsCounter = 0;
                                if (lyricsExist) {
                                    new MaterialDialog.Builder(LocalLyrics.this)
                                            .title(R.string.lyrics_exist_title)
                                            .content(R.string.lyrics_exist_message_upload)
                                            .positiveText(R.string.action_upload)
                                            .negativeText(R.string.cancel_button_title)
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    backupLyrics(lyrics);
                                                }
                                            }).show();
                                } else {
                                    backupLyrics(lyrics);
                                }
                            }
                        }
                    }
                } else {
                    //Upload lyrics
                    backupLyrics(lyrics);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onResume() {
        // Reloads whenever the screen returns to the foreground, so edits and deletes made in
        // other screens appear. On first launch this runs right after the load in onCreate.
        super.onResume();
        // Keeps the current search filter if the search view exists yet.
        if (searchView != null) {
            loadData(searchView.getQuery().toString());
        } else {
            loadData("");
        }
    }
}
