/*
 * Lets the user review one lyrics entry from the local LyricsRepo, chosen by the `_Lyrics_Id`
 * extra, and publish it to the Firebase Realtime Database under the "prod" node. onCreate checks
 * the network, starts the genre and artist loads, fills the form from the repository and from
 * optional artist, album or genre extras, and wires the inputs. The upload path runs uploadDialog
 * (normalise and preview), then checkLyricsUpload (length limits and duplicate check), then
 * submitLyrics. From there three async steps follow, pushLyricsAlbum, pushLyricsArtist and
 * pushLyricsContentInfo. They fill the shared saveLyricsObject map, and the last step sends the
 * map in one updateChildren call. Genre titles and ids live in two parallel lists filled by a
 * lasting listener, which the genre picker and the album genre checks both read.
 */
package com.pelvilor.lyricslibrary.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.pelvilor.lyricslibrary.Models.Lyrics;
import com.pelvilor.lyricslibrary.Models.OnlineLyricsInfo;
import com.pelvilor.lyricslibrary.Module.LyricsRepo;
import com.pelvilor.lyricslibrary.Module.Utils;
import com.pelvilor.lyricslibrary.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Form state lives in fields because it is shared between UI callbacks and the chained Firebase
 * callbacks of one upload.
 */
public class UploadLyrics extends AppCompatActivity {

    String TAG = "uploadLyrics";

    /**
     * Collects the ids for album, artist and genre, plus shared_by and the creation date, as the
     * upload steps run; the value "0" stands for none.
     */
    private OnlineLyricsInfo uploadLyricsInfo;

    AutoCompleteTextView artistText, albumText;
    EditText titleText;
    /**
     * lyricsTitle is set only in uploadDialog, so checkLyricsUpload and the push steps rely on the
     * preview having been built first.
     */
    String lyricsTitle;
    String lyricsArtist = "", lyricsAlbum = "";
    ProgressDialog loadingDialog;
    /**
     * Kept so the already-uploaded notice can close the preview after the user confirms.
     */
    AlertDialog checkUploadDialog;

    private String uId;

    LyricsRepo lyricsRepo;
    /**
     * Local repository id of the entry being uploaded; it defaults to 0 when the extra is absent.
     */
    private int _Lyrics_Id;

    TextView uploadTitle, uploadArtist, uploadAlbum, lyricsContent, selectGenre;

    ImageButton uploadLyricsButton;

    /**
     * databaseReference is the "prod" root; the other three point at the artist-name, album
     * title/artist and genre-title lists beneath it.
     */
    DatabaseReference databaseReference, artistRef, albumRef, genreRef;

    ArrayList<String> artistTitleList;
    ArrayList<String> albumTitleList;
    /**
     * Parallel lists in which the same index holds one genre's title and key; they are filled
     * together in getGenreFirebase, and genreDialog relies on the index match.
     */
    ArrayList<String> genreTitleList, genreIdList;
    /**
     * Held so onDestroy can detach the lasting genre listener.
     */
    ValueEventListener genreListener;

    Context context;

    /**
     * isEditContent makes onResume re-read the content, and nothing shown resets it once set.
     * isGenreLoaded decides whether a genre click opens the picker or waits.
     */
    boolean isEditContent = false, isGenreLoaded = false;

    Lyrics lyrics;

    /**
     * "0" means no genre chosen; uploadDialog, submitLyrics and pushLyricsAlbum all branch on this
     * value.
     */
    private String uploadLyricsGenreId = "0";

    /**
     * Path-to-value map that the upload steps add to across their async callbacks;
     * pushLyricsContentInfo sends it as a single multi-path update.
     */
    final Map saveLyricsObject = new HashMap();

    SharedPreferences mSharedPreferences;

    /**
     * Sets up the toolbar, the views and the database references. Without a network it only shows
     * a blocking dialog. Otherwise it starts the data loads, wires the inputs, fills the form and
     * applies the display preferences.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_lyrics);

        // The application context serves the toasts and the network check run by the countdown
        // timer, which may fire after the screen is gone.
        context = getApplicationContext();

        Toolbar toolbar = findViewById(R.id.upload_lyrics_toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar has just installed the
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.upload_lyrics_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        lyricsRepo = new LyricsRepo(this);

        titleText = (EditText) findViewById(R.id.uploadTitle);
        artistText = (AutoCompleteTextView) findViewById(R.id.uploadArtist);
        albumText = (AutoCompleteTextView) findViewById(R.id.uploadAlbum);
        selectGenre = (TextView) findViewById(R.id.selectGenre);
        lyricsContent = (TextView) findViewById(R.id.uploadLyricsContent);
        uploadLyricsButton = (ImageButton) findViewById(R.id.uploadLyricsButton);

        // keepSynced asks the Firebase client to keep these three lists cached and current, so the
        // later queries on them can be answered locally.
        DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference().child("prod");
        artistRef = rootRef.child("artist/name");
        artistRef.keepSynced(true);
        albumRef = rootRef.child("album/title_artist");
        albumRef.keepSynced(true);
        genreRef = rootRef.child("genre/title");
        genreRef.keepSynced(true);
        databaseReference = rootRef;
        uploadLyricsInfo = new OnlineLyricsInfo();

        // With no network only this dialog appears, and none of the else branch runs: no
        // listeners, no form fill, no input wiring. OK closes the screen.
        if (!Utils.isNetworkStatusAvailable(UploadLyrics.this)) {
            //No Internet
            new MaterialDialog.Builder(UploadLyrics.this)
                    .title("No Internet Connection")
                    .canceledOnTouchOutside(false)
                    .content("Please check your internet connection and try again.")
                    .positiveText(R.string.ok_button_title)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .show();
        }else {
            // The genre load starts first so that the parallel genre lists can be ready before the
            // picker or an album genre lookup reads them.
            getGenreFirebase();
            getArtistFirebase();

            titleText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            titleText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The event is null for plain IME actions, hence the check; either Enter or
                    // the Next action moves focus to the artist field. Returning false leaves
                    // default handling in place.
                    if( (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_NEXT)){
                        artistText.requestFocus();
                    }
                    return false;
                }
            });

            artistText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            artistText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if( (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_NEXT) ){
                        albumText.requestFocus();
                    }
                    return false;
                }
            });
            // The album field ends the sequence with Done, which hides the soft keyboard instead
            // of moving focus.
            albumText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            albumText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if( (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE) ){
                        getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                    return false;
                }
            });

            // The album field is enabled only while the artist text is non-blank.
            // beforeTextChanged sees the old text and onTextChanged the new, and the later call
            // decides. Erasing "A" enables the field first, then disables it once the text is "".
            artistText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    if (!s.toString().isEmpty() && !s.toString().trim().equals("")) {
                        albumText.setEnabled(true);
                    } else {
                        albumText.setEnabled(false);
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!s.toString().isEmpty() && !s.toString().trim().equals("")) {
                        albumText.setEnabled(true);
                    } else {
                        albumText.setEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Leaving the artist field with non-blank text loads album suggestions for what was
            // typed.
            artistText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus && !UploadLyrics.this.artistText.getText().toString().trim().equals("")) {
                        getAlbumFirebase(UploadLyrics.this.artistText.getText().toString().trim());
                    }
                }
            });

            // _Lyrics_Id must be read before reloadLyricsInfo, which uses it to fill title, artist
            // and content. The extras below then overwrite the artist and album text.
            Intent intent = getIntent();
            uId = intent.getStringExtra("uId");
            _Lyrics_Id = intent.getIntExtra("_Lyrics_Id", 0);
            reloadLyricsInfo();

            // Only one extra is honoured, checked in the order artist_id, album_id, genre_id. Each
            // locks the fields it fills.
            if (intent.getStringExtra("artist_id") != null) {
                String artist_id = intent.getStringExtra("artist_id");
                uploadLyricsInfo.setArtist(artist_id);
                artistText.setText(intent.getStringExtra("artist_name"));
                artistText.setEnabled(false);
            } else if (intent.getStringExtra("album_id") != null) {
                // A disabled album field makes pushLyricsAlbum keep this album id instead of
                // searching by title. The genre comes from the album's own record and the picker
                // stays locked.
                String album_id = intent.getStringExtra("album_id");
                uploadLyricsInfo.setAlbum(album_id);
                artistText.setText(intent.getStringExtra("artist_name"));
                albumText.setText(intent.getStringExtra("album_title"));
                artistText.setEnabled(false);
                albumText.setEnabled(false);

                selectGenre.setEnabled(false);
                selectGenre.setText(getString(R.string.loading));
                selectGenre.setTextColor(getResources().getColor(R.color.colorGray));
                // Single read of the album's genre. The picker shows "loading" in grey until it
                // answers, and onCancelled leaves that text as it is.
                databaseReference.child("album").child("info")
                        .child(album_id).child("genre")
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()) {
                                    String genreId = dataSnapshot.getValue().toString();
                                    uploadLyricsGenreId = genreId;
                                    uploadLyricsInfo.setGenre(genreId);

                                    // Maps the album's genre id to its title through the parallel
                                    // genre lists; an id they do not hold (yet) shows as unknown.
                                    int genreIndex = genreIdList.indexOf(genreId);
                                    selectGenre.setText(genreIndex != -1 ? genreTitleList.get(genreIndex) : getString(R.string.unknown));
                                } else {
                                    selectGenre.setText(getString(R.string.unknown));
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
            } else if (intent.getStringExtra("genre_id") != null) {
                // A genre passed in by extra is fixed: both the selected id and the upload info
                // take it, and the picker is disabled.
                String genreId = intent.getStringExtra("genre_id");
                uploadLyricsInfo.setGenre(genreId);
                uploadLyricsGenreId = genreId;
                selectGenre.setText(intent.getStringExtra("genre_title"));
                selectGenre.setEnabled(false);
                selectGenre.setTextColor(getResources().getColor(R.color.colorGray));
            }

            // Tapping the content opens the TypeLyrics editor; onResume re-reads the result
            // afterwards.
            lyricsContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editLyricsContent();
                }
            });

            uploadLyricsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Content under 20 characters after trimming never reaches the preview; 19
                    // visible characters gives the toast.
                    if ( UploadLyrics.this.lyricsContent.getText().toString().trim().length() < 20) {
                        Utils.showToast(UploadLyrics.this.context,"Lyrics content too short");
                    } else {
                        uploadDialog();
                    }
                }
            });


            // The upload button shows only while the title is non-blank. This watcher is added
            // after reloadLyricsInfo has set the title, so the button's starting visibility comes
            // from the layout.
            titleText.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!s.toString().isEmpty() && !s.toString().trim().equals("")) {
                        uploadLyricsButton.setVisibility(View.VISIBLE);
                    } else {
                        uploadLyricsButton.setVisibility(View.GONE);
                    }
                }
            });


            // Before genres arrive, a click sets selectGenreClicked, shows a spinner and starts
            // the timer; the genre listener then opens the picker once loading completes.
            selectGenre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isGenreLoaded) {
                        genreDialog();
                    } else {
                        selectGenreClicked = true;
                        loadingDialog(getString(R.string.loading));
                        loadingCountDown();
                    }
                }
            });


            // Keeps the keyboard hidden when the screen opens, even though the title field may
            // take focus.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // Font size and alignment apply only to the content view and are read once, at
            // creation.
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(UploadLyrics.this);
            fontSizePreferences();
            textAlignmentPreferences();
        }
    }

    /**
     * True between onStart and onStop; the countdown timer checks it so it only acts while the
     * screen is visible.
     */
    Boolean active = false;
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
        // The lasting genre listener exists only when onCreate found a network.
        if (genreListener != null)
            genreRef.orderByChild("title").removeEventListener(genreListener);
    }

    /**
     * Capitalises each word after collapsing runs of spaces. A word starting with a letter, "." or
     * "?" gets its first character uppercased. Other words keep their first character and
     * uppercase the second. "hello   world" gives "Hello World" and "2nd take" gives "2Nd Take".
     * Callers pass trimmed, non-blank text, so no word after splitting is empty.
     */
    private String convertStringToSentence(String input) {
        input = input.replaceAll(" +", " ");
        String[] stringArray = input.split(" ");
        StringBuilder sb = new StringBuilder();
        for (String s : stringArray) {
            String first_char = (String) s.subSequence(0, 1);
            if (!first_char.matches("[a-zA-Z.? ]*")) {
                // A one-character word that is not a letter, such as "&", is kept unchanged.
                if (s.length() != 1) {
                    String second_char = (String) s.subSequence(1, 2);
                    String last_string = s.substring(2);
                    second_char = second_char.toUpperCase();
                    first_char = first_char + second_char + last_string;
                }
            } else {
                String last_string = s.substring(1);
                first_char = first_char.toUpperCase();
                first_char = first_char + last_string;
            }
            sb.append(first_char + " ");
        }
        return sb.toString().trim();
    }


    /**
     * Normalises title, artist and album into lyricsTitle, lyricsArtist and lyricsAlbum, which the
     * later steps read, and shows them in a confirmation dialog. Upload leads to
     * checkLyricsUpload; cancel only closes the dialog.
     */
    private void uploadDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(UploadLyrics.this);
        LinearLayout linearLayout_check_upload = new LinearLayout(UploadLyrics.this);
        linearLayout_check_upload.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout relativeLayout_check_upload = (RelativeLayout) LayoutInflater.from(UploadLyrics.this).inflate(R.layout.upload_lyrics_dialog, null, false);
        uploadTitle = (TextView) relativeLayout_check_upload.findViewById(R.id.uploadTitle);
        uploadArtist = (TextView) relativeLayout_check_upload.findViewById(R.id.uploadArtist);
        uploadAlbum = (TextView) relativeLayout_check_upload.findViewById(R.id.uploadAlbum);
        TextView uploadGenre = (TextView) relativeLayout_check_upload.findViewById(R.id.uploadGenre);
        TextView uploadLyricsContent = (TextView) relativeLayout_check_upload.findViewById(R.id.uploadLyricsContent);

        String uploadTitleText = titleText.getText().toString().trim();
        // Lowercasing before capitalising gives one casing for each name: "MY sONG" becomes "My
        // Song".
        lyricsTitle = convertStringToSentence(uploadTitleText.toLowerCase());
        uploadTitle.setText(lyricsTitle);

        // lyricsArtist and lyricsAlbum are "" when their field is empty, so an empty field uploads
        // with no artist or no album.
        if (!artistText.getText().toString().isEmpty() && !artistText.getText().toString().trim().equals("")) {
            String uploadArtistText = artistText.getText().toString().trim();
            lyricsArtist = convertStringToSentence(uploadArtistText.toLowerCase());
            uploadArtist.setText(lyricsArtist);
            uploadArtist.setTextColor(getResources().getColor(R.color.colorBlack));
        } else {
            lyricsArtist = "";
            uploadArtist.setText(getString(R.string.unknown));
        }

        if (!albumText.getText().toString().isEmpty() && !albumText.getText().toString().trim().equals("")) {
            String uploadAlbumText = albumText.getText().toString().trim();
            lyricsAlbum = convertStringToSentence(uploadAlbumText.toLowerCase());
            uploadAlbum.setText(lyricsAlbum);
            uploadAlbum.setTextColor(getResources().getColor(R.color.colorBlack));
        } else {
            lyricsAlbum = "";
            uploadAlbum.setText(getString(R.string.unknown));
        }

        // The preview shows the picker's label only when a genre id is set; with "0" it shows
        // unknown.
        if (uploadLyricsGenreId.equals("0")) {
            uploadGenre.setText(getString(R.string.unknown));
        } else {
            uploadGenre.setText(selectGenre.getText().toString());
            uploadGenre.setTextColor(getResources().getColor(R.color.colorBlack));
        }

        // The content is previewed and later uploaded exactly as typed, without normalising.
        uploadLyricsContent.setText(UploadLyrics.this.lyricsContent.getText().toString());

        linearLayout_check_upload.addView(relativeLayout_check_upload);
        dialog.setView(linearLayout_check_upload);

        dialog.setTitle(R.string.upload_lyrics_title);
        dialog.setPositiveButton(R.string.action_upload, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                checkLyricsUpload();
            }
        });

        dialog.setNegativeButton(R.string.cancel_button_title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        checkUploadDialog = dialog.create();
        checkUploadDialog.show();
    }

    /**
     * Returning from TypeLyrics reloads the content from the repository for _Lyrics_Id.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (isEditContent) {
            reloadLyricsContent();
        }
    }

    /**
     * Sends the entry id and the current content to the editor. The flag is set after
     * startActivity, and onResume reads it when this screen comes back.
     */
    private void editLyricsContent() {
        Intent intent = new Intent(UploadLyrics.this, TypeLyrics.class);
        intent.putExtra("isEditUpload", true);
        intent.putExtra("lyrics_id", _Lyrics_Id);
        intent.putExtra("lyrics_content", lyricsContent.getText().toString());
        startActivity(intent);
        isEditContent = true;
    }

    /**
     * Checks the limits in order: content under 10000 characters (untrimmed), title under 200,
     * artist under 100, album under 200. The first one that fails shows a dialog and stops, with
     * the preview still open. Passing all of them locks the upload button, shows a spinner, and
     * then either reports a repeat upload or starts submitLyrics.
     */
    private void checkLyricsUpload() {
        if (UploadLyrics.this.lyricsContent.getText().toString().length() >= 10000) {
            new MaterialDialog.Builder(UploadLyrics.this)
                    .title("Invalid Lyrics")
                    .content("Lyrics content is too long.")
                    .positiveText(R.string.ok_button_title)
                    .show();
        } else if (UploadLyrics.this.lyricsTitle.length() >= 200) {
            new MaterialDialog.Builder(UploadLyrics.this)
                    .title("Invalid Title")
                    .content("Lyrics title is too long.")
                    .positiveText(R.string.ok_button_title)
                    .show();
        } else if (UploadLyrics.this.lyricsArtist.length() >= 100) {
            new MaterialDialog.Builder(UploadLyrics.this)
                    .title("Invalid Artist")
                    .content("Lyrics artist is too long.")
                    .positiveText(R.string.ok_button_title)
                    .show();
        } else if (UploadLyrics.this.lyricsAlbum.length() >= 200) {
            new MaterialDialog.Builder(UploadLyrics.this)
                    .title("Invalid Album")
                    .content("Lyrics album is too long.")
                    .positiveText(R.string.ok_button_title)
                    .show();
        } else {
            uploadLyricsButton.setClickable(false);
            loadingDialog("Uploading...");
            // The repository flag set by pushLyricsContentInfo marks entries already published
            // from this device; in that case the spinner closes and a notice names the entry.
            if (lyricsRepo.isUploaded(_Lyrics_Id)) {
                loadingDialog.dismiss();
                // Example notice body: the uploaded text, then "My Song" and "by: Adele" on new
                // lines; the "by" line is left out when the artist is empty.
                String dialogContent = getString(R.string.you_have_uploaded) + "\n" + lyricsTitle;
                if (!lyricsArtist.isEmpty()) {
                    dialogContent = dialogContent + "\nby: " + lyricsArtist;
                }
                new MaterialDialog.Builder(UploadLyrics.this)
                        .title(R.string.lyrics_exist_title)
                        .content(dialogContent)
                        .positiveText(R.string.ok_button_title)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Confirming unlocks the upload button and closes both the notice
                                // and the preview behind it.
                                uploadLyricsButton.setClickable(true);
                                checkUploadDialog.dismiss();
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else {
                submitLyrics();
            }
        }
    }

    /**
     * Stamps the uploader and the creation date, and copies the selected genre id ("0" for none),
     * before the album step begins the chain.
     */
    private void submitLyrics() {
        uploadLyricsInfo.setShared_by(uId);
        uploadLyricsInfo.setDate_created(Utils.getStandardDate(new Date()));
        if (!UploadLyrics.this.uploadLyricsGenreId.equals("0")) {
            uploadLyricsInfo.setGenre(UploadLyrics.this.uploadLyricsGenreId);
        } else {
            uploadLyricsInfo.setGenre("0");
        }
        pushLyricsAlbum();
    }

    /**
     * albumArtistExist is set by the album title search when a matching title's record also fits
     * the artist; it is not reset between uploads.
     */
    Boolean lyricsExist = false, albumArtistExist = false;
    /** Set when a new album is pushed; pushLyricsContentInfo writes its artist id once known. */
    boolean albumCreated = false;
    boolean uploadedBySameUser = false;
    int checkLyricsCounter = 0, uploadAlbumCounter = 0;
    /**
     * First of three chained steps: album, then artist (pushLyricsArtist), then the entry itself
     * (pushLyricsContentInfo). Each step stores its id in uploadLyricsInfo before calling the
     * next, because the final step builds every path from those ids. Empty album text, or a
     * disabled album field with no album from the intent, records album id "0", which the later
     * steps treat as no album.
     */
    private void pushLyricsAlbum() {
        if (!lyricsAlbum.isEmpty()) {
            if (albumText.isEnabled()) {
                // Exact match on album title in the title/artist list; several albums can share a
                // title, which is why the loop below also checks the artist.
                albumRef.orderByChild("title")
                        .equalTo(lyricsAlbum)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                final DatabaseReference albumTitleArtistRef;
                                if (dataSnapshot.exists()) {
                                    // A match on title alone is not enough. A record with no
                                    // artist field, or one whose artist equals lyricsArtist,
                                    // counts as existing, and its key becomes the album id.
                                    for (DataSnapshot artistAlbumSnapshot : dataSnapshot.getChildren()) {
                                        if (!artistAlbumSnapshot.child("artist").exists()) {
                                            albumArtistExist = true;
                                            uploadLyricsInfo.setAlbum(artistAlbumSnapshot.getKey());
                                            break;
                                        } else {
                                            if (artistAlbumSnapshot.child("artist").getValue().toString().equals(lyricsArtist)) {
                                                albumArtistExist = true;
                                                uploadLyricsInfo.setAlbum(artistAlbumSnapshot.getKey());
                                                break;
                                            }
                                        }
                                    }
                                    // For a matched album, its stored genre decides the next step.
                                    // A different genre chosen by the user triggers a notice, and
                                    // the album's genre wins. If the user chose none, the upload
                                    // keeps "0". If the album has no genre, the user's choice is
                                    // attached to the album in the batch.
                                    if (albumArtistExist) {
                                        databaseReference.child("album").child("info")
                                                .child(uploadLyricsInfo.getAlbum()).child("genre")
                                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(final DataSnapshot dataSnapshot) {
                                                        if (dataSnapshot.exists()) {
                                                            final String existedGenreId = dataSnapshot.getValue().toString();
                                                            if (!uploadLyricsGenreId.equals("0")) {
                                                                if (!String.valueOf(dataSnapshot.getValue()).equals(uploadLyricsGenreId)) {
                                                                    int genreIdPosition = genreIdList.indexOf(dataSnapshot.getValue().toString());
                                                                    final String existGenreTitle = genreIdPosition != -1
                                                                            ? genreTitleList.get(genreIdPosition) : getString(R.string.unknown);
                                                                    new MaterialDialog.Builder(UploadLyrics.this)
                                                                            .title("Different Album Genre")
                                                                            .content("Album " + lyricsAlbum + " by " + lyricsArtist + " has an existing genre of " + existGenreTitle + ".")
                                                                            .positiveText(R.string.ok_button_title)
                                                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                                                @Override
                                                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                                                    // The genre is set before pushLyricsArtist so the
                                                                                    // final paths use the album's genre.
                                                                                    // pushLyricsArtist only starts an async query, so
                                                                                    // the spinner is dismissed right after while the
                                                                                    // chain continues.
                                                                                    uploadLyricsInfo.setGenre(existedGenreId);
                                                                                    pushLyricsArtist();
                                                                                    if (loadingDialog != null) {
                                                                                        loadingDialog.dismiss();
                                                                                    }
                                                                                    uploadLyricsGenreId = dataSnapshot.getValue().toString();
                                                                                    selectGenre.setText(existGenreTitle);
                                                                                }
                                                                            }).show();
                                                                } else {
                                                                    pushLyricsArtist();
                                                                }
                                                            } else {
                                                                pushLyricsArtist();
                                                            }
                                                        } else {
                                                            if (!uploadLyricsGenreId.equals("0")) {
                                                                // These three entries link the existing album and
                                                                // the chosen genre both ways, and go out with the
                                                                // final batch.
                                                                saveLyricsObject.put("genre/info/" + uploadLyricsInfo.getGenre() + "/album/" + uploadLyricsInfo.getAlbum() + "/title", lyricsAlbum);
                                                                saveLyricsObject.put("genre/info/" + uploadLyricsInfo.getGenre() + "/album/" + uploadLyricsInfo.getAlbum() + "/artist", lyricsArtist);
                                                                saveLyricsObject.put("album/info/" + uploadLyricsInfo.getAlbum() + "/genre", uploadLyricsInfo.getGenre());
                                                            }
                                                            pushLyricsArtist();
                                                        }
                                                    }

                                                    @Override
                                                    public void onCancelled(DatabaseError databaseError) {

                                                    }
                                                });
                                    } else {
                                        // New album: these setValue writes go out at once and are
                                        // not part of the final batch. The album therefore exists
                                        // under title_artist and info even before the lyrics
                                        // update is issued. Its artist id, known only after the
                                        // artist step, goes in with the batch.
                                        albumTitleArtistRef = databaseReference.child("album").child("title_artist").push();
                                        albumTitleArtistRef.child("artist").setValue(lyricsArtist);
                                        albumTitleArtistRef.child("title").setValue(lyricsAlbum);

                                        albumCreated = true;

                                        databaseReference.child("album").child("info")
                                                .child(albumTitleArtistRef.getKey()).child("created_by")
                                                .setValue(uId);

                                        if (!uploadLyricsGenreId.equals("0")) {
                                            databaseReference.child("album").child("info")
                                                    .child(albumTitleArtistRef.getKey()).child("genre")
                                                    .setValue(uploadLyricsInfo.getGenre());
                                        }

                                        // These entries list the new album under its genre in the
                                        // batch; with genre "0" they land under genre/info/0.
                                        saveLyricsObject.put("genre/info/" + uploadLyricsInfo.getGenre() + "/album/" + albumTitleArtistRef.getKey() + "/title", lyricsAlbum);
                                        saveLyricsObject.put("genre/info/" + uploadLyricsInfo.getGenre() + "/album/" + albumTitleArtistRef.getKey() + "/artist", lyricsArtist);
                                        // push() makes the key on the client, so the id is known
                                        // at once, before the writes above reach the server.
                                        uploadLyricsInfo.setAlbum(albumTitleArtistRef.getKey());
                                        pushLyricsArtist();
                                    }
                                } else {
                                    // No album has this title at all: the same album creation as
                                    // the no-match branch above, guarded here by the upload info's
                                    // genre, which submitLyrics set equal to the selected id.
                                    albumTitleArtistRef = databaseReference.child("album").child("title_artist").push();
                                    albumTitleArtistRef.child("artist").setValue(lyricsArtist);
                                    albumTitleArtistRef.child("title").setValue(lyricsAlbum);

                                    albumCreated = true;

                                    databaseReference.child("album").child("info")
                                            .child(albumTitleArtistRef.getKey()).child("created_by")
                                            .setValue(uId);

                                    if (!uploadLyricsInfo.getGenre().equals("0")) {
                                        databaseReference.child("album").child("info")
                                                .child(albumTitleArtistRef.getKey()).child("genre")
                                                .setValue(uploadLyricsInfo.getGenre());
                                    }

                                    saveLyricsObject.put("genre/info/" + uploadLyricsInfo.getGenre() + "/album/" + albumTitleArtistRef.getKey() + "/title", lyricsAlbum);
                                    saveLyricsObject.put("genre/info/" + uploadLyricsInfo.getGenre() + "/album/" + albumTitleArtistRef.getKey() + "/artist", lyricsArtist);
                                    uploadLyricsInfo.setAlbum(albumTitleArtistRef.getKey());
                                    pushLyricsArtist();
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });
            } else {
                // A disabled field with an album id from the album_id extra keeps that album.
                if (uploadLyricsInfo.getAlbum() == null)
                    uploadLyricsInfo.setAlbum("0");
                pushLyricsArtist();
            }
        } else {
            // An empty album name records "0". The final step then skips the album link in
            // lyrics/info, but still writes an entry under album/info/0.
            uploadLyricsInfo.setAlbum("0");
            pushLyricsArtist();
        }
    }

    /**
     * Finds the artist by exact name, taking at most one match, and reuses its key. If there is no
     * match, it pushes a new name record at once, outside the batch. An empty artist records "0".
     * Every path ends in pushLyricsContentInfo.
     */
    private void pushLyricsArtist() {
        if (!lyricsArtist.isEmpty()) {
            artistRef.orderByChild("name")
                    .equalTo(lyricsArtist)
                    .limitToFirst(1)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            DatabaseReference saveArtistRef;
                            if (dataSnapshot.exists()) {
                                // limitToFirst(1) means this loop runs at most once.
                                for (DataSnapshot artistSnapshot: dataSnapshot.getChildren()) {
                                    uploadLyricsInfo.setArtist(artistSnapshot.getKey());
                                }
                                pushLyricsContentInfo();
                            } else {
                                saveArtistRef = artistRef.push();
                                saveArtistRef.child("name").setValue(lyricsArtist);
                                uploadLyricsInfo.setArtist(saveArtistRef.getKey());
                                pushLyricsContentInfo();
                            }
                        }
                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
        } else {
            uploadLyricsInfo.setArtist("0");
            pushLyricsContentInfo();
        }
    }

    /**
     * Makes the new lyrics key on the client with push(), then adds every copy of the entry to
     * saveLyricsObject: title and artist listing, info, content, and listings under the artist,
     * album, genre and uploader. All of it goes out together in one updateChildren call.
     */
    private void pushLyricsContentInfo() {
        Log.d(TAG, "pushLyricsContentInfo: ");
        DatabaseReference titleArtistIdRef = databaseReference.child("lyrics").child("title_artist").push();
        saveLyricsObject.put("lyrics/title_artist/" + titleArtistIdRef.getKey() + "/title", lyricsTitle);
        saveLyricsObject.put("lyrics/title_artist/" + titleArtistIdRef.getKey() + "/shared_by", uId);
        if (!lyricsArtist.isEmpty())
            saveLyricsObject.put("lyrics/title_artist/" + titleArtistIdRef.getKey() + "/artist", lyricsArtist);

        // Album and artist links in lyrics/info are written only for real ids; "0" leaves them
        // out.
        if (!uploadLyricsInfo.getAlbum().equals("0"))
            saveLyricsObject.put("lyrics/info/" + titleArtistIdRef.getKey() + "/album", uploadLyricsInfo.getAlbum());
        // A newly created album receives its artist id here, since that id is only known after the
        // artist step.
        if (albumCreated)
            saveLyricsObject.put("album/info/" + uploadLyricsInfo.getAlbum() + "/artist", uploadLyricsInfo.getArtist());

        if (!uploadLyricsInfo.getArtist().equals("0"))
            saveLyricsObject.put("lyrics/info/" + titleArtistIdRef.getKey() + "/artist", uploadLyricsInfo.getArtist());

        if (!uploadLyricsInfo.getGenre().equals("0"))
            saveLyricsObject.put("lyrics/info/" + titleArtistIdRef.getKey() + "/genre", uploadLyricsInfo.getGenre());

        saveLyricsObject.put("lyrics/info/" + titleArtistIdRef.getKey() + "/date_created", uploadLyricsInfo.getDate_created());

        saveLyricsObject.put("lyrics/content/" + titleArtistIdRef.getKey() + "/content", lyricsContent.getText().toString());

        if (!lyricsArtist.isEmpty()) {
            saveLyricsObject.put("artist/info/" + uploadLyricsInfo.getArtist() + "/lyrics/" + titleArtistIdRef.getKey() + "/shared_by", uId);
            saveLyricsObject.put("artist/info/" + uploadLyricsInfo.getArtist() + "/lyrics/" + titleArtistIdRef.getKey() + "/title", lyricsTitle);
        }
        // These album listing entries are written even when the album id is "0", which puts them
        // under album/info/0.
        saveLyricsObject.put("album/info/" + uploadLyricsInfo.getAlbum() + "/lyrics/" + titleArtistIdRef.getKey() + "/title", lyricsTitle);
        saveLyricsObject.put("album/info/" + uploadLyricsInfo.getAlbum() + "/lyrics/" + titleArtistIdRef.getKey() + "/shared_by", uId);
        if (!lyricsArtist.isEmpty())
            saveLyricsObject.put("album/info/" + uploadLyricsInfo.getAlbum() + "/lyrics/" + titleArtistIdRef.getKey() + "/artist", lyricsArtist);

        // Written for every upload, so an upload with no genre is listed under genre/info/0.
        saveLyricsObject.put("genre/info/" + uploadLyricsInfo.getGenre() + "/lyrics/" + titleArtistIdRef.getKey() + "/title", lyricsTitle);
        saveLyricsObject.put("genre/info/" + uploadLyricsInfo.getGenre() + "/lyrics/" + titleArtistIdRef.getKey() + "/shared_by", uId);
        if (!lyricsArtist.isEmpty())
            saveLyricsObject.put("genre/info/" + uploadLyricsInfo.getGenre() + "/lyrics/" + titleArtistIdRef.getKey() + "/artist", lyricsArtist);

        saveLyricsObject.put("user/upload/" + uId + "/lyrics/" + titleArtistIdRef.getKey() + "/title", lyricsTitle);
        if (!lyricsArtist.isEmpty())
            saveLyricsObject.put("user/upload/" + uId + "/lyrics/" + titleArtistIdRef.getKey() + "/artist", lyricsArtist);

        // The update's completion is not observed. The entry is marked uploaded, the spinner
        // closed and the screen finished right after the call is issued.
        databaseReference.updateChildren(saveLyricsObject);

        // Sets the repository flag that checkLyricsUpload reads to reject a second upload of the
        // same entry.
        lyricsRepo.isUploaded(_Lyrics_Id, true);
        if (loadingDialog != null)
            loadingDialog.dismiss();
        finish();

        Toast.makeText(UploadLyrics.this, getString(R.string.lyrics_was_uploaded), Toast.LENGTH_SHORT).show();
    }


    /**
     * Reads every artist name once, drops exact duplicates, and gives the list to the artist
     * field's autocomplete, which suggests after one typed character. If there are no artists, no
     * adapter is set.
     */
    private void getArtistFirebase() {
        artistTitleList = new ArrayList<>();

        artistRef.orderByChild("name")
                .addListenerForSingleValueEvent(new ValueEventListener() {

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            for (DataSnapshot artistSnapshot: dataSnapshot.getChildren()) {
                                if (!artistTitleList.contains(artistSnapshot.child("name").getValue().toString()))
                                    artistTitleList.add(artistSnapshot.child("name").getValue().toString());
                            }
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(UploadLyrics.this, android.R.layout.simple_dropdown_item_1line, artistTitleList);
                            artistText.setThreshold(1);
                            artistText.setAdapter(adapter);
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    private void getAlbumFirebase(String inputArtist) {
        albumTitleList = new ArrayList<>();

        albumRef.orderByChild("artist")
                .startAt(inputArtist)
                .endAt(inputArtist + "\uf8ff")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            for (DataSnapshot albumSnapshot: dataSnapshot.getChildren()) {
                                if (albumSnapshot.child("title").exists()) {
                                    if (!albumTitleList.contains(albumSnapshot.child("title").getValue().toString()))
                                        albumTitleList.add(albumSnapshot.child("title").getValue().toString());
                                }
                            }
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(UploadLyrics.this, android.R.layout.simple_dropdown_item_1line, albumTitleList);
                            albumText.setThreshold(1);
                            albumText.setAdapter(adapter);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * genreCounter counts children within one genre callback; selectGenreClicked records a picker
     * click made before the genres loaded.
     */
    int genreCounter = 0;
    boolean selectGenreClicked = false;
    /**
     * A lasting listener, so onDataChange runs with the whole genre list at first load and again
     * after each change. Ids and titles go into the parallel lists together. The counter reaches
     * the child count on the last child: with 5 genres the loaded flag is set on the 5th. If a
     * click was waiting, the spinner closes and the picker opens.
     */
    private void getGenreFirebase() {
        genreTitleList = new ArrayList<>();
        genreIdList = new ArrayList<>();
        genreListener = genreRef
                .orderByChild("title")
                .addValueEventListener(new ValueEventListener() {

                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            for (DataSnapshot genreSnapshot: dataSnapshot.getChildren()) {
                                genreIdList.add(genreSnapshot.getKey());
                                genreTitleList.add(genreSnapshot.child("title").getValue().toString());
                                genreCounter += 1;
                                if (dataSnapshot.getChildrenCount() == genreCounter) {
                                    genreCounter = 0;
                                    isGenreLoaded = true;
                                    if (selectGenreClicked) {
                                        selectGenreClicked = false;
                                        if (loadingDialog !=null)
                                            loadingDialog.dismiss();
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
     * Each call creates a new indeterminate spinner and overwrites the field, so later dismiss
     * calls reach only the latest one.
     */
    private void loadingDialog(String title) {
        loadingDialog = ProgressDialog.show(UploadLyrics.this, "",
                title, true);
    }

    /**
     * After 8 seconds, if the screen is visible, the spinner is still up and there is no network,
     * a toast explains why and the spinner closes. With a network the spinner stays until the
     * genre listener dismisses it.
     */
    private void loadingCountDown() {
        new CountDownTimer(8000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }
            public void onFinish() {
                if (active && loadingDialog.isShowing()) {
                    if (!Utils.isNetworkStatusAvailable(context)) {
                        Toast.makeText(context,  "Unable to load Genre.\nPlease check your internet connection.", Toast.LENGTH_SHORT).show();
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                    }
                }
            }
        }.start();
    }

    /**
     * Lists the genre titles; the tapped index picks the id from genreIdList, which matches
     * because the lists are filled in step. The neutral button opens the suggestion form, and the
     * positive button, labelled cancel, only closes.
     */
    private void genreDialog() {
        new MaterialDialog.Builder(UploadLyrics.this)
                .title(R.string.select_genre)
                .items(genreTitleList)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        uploadLyricsGenreId = genreIdList.get(which);
                        selectGenre.setText(text);
                    }
                })
                .neutralText(R.string.action_add)
                .positiveText(R.string.cancel_button_title)
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        addGenreDialog();
                    }
                })
                .show();
    }

    /**
     * The input callback runs on every change. It disables Submit for blank text or for an exact,
     * case-sensitive match with a loaded genre title, and shows "Genre Exist" for the match.
     * Submit passes the trimmed text to submitGenre.
     */
    private void addGenreDialog() {
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title("Suggest New Genre")
                .inputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_PERSON_NAME |
                        InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                .positiveText("Submit")
                .negativeText(R.string.cancel_button_title)
                .alwaysCallInputCallback()
                .input(R.string.input_new_genre, 0, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        if (genreTitleList.contains(input.toString().trim())) {
                            dialog.setContent("Genre Exist");
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                        } else if (input.toString().trim().equals("")) {
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                        } else {
                            dialog.setContent("");
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                        }
                    }
                }).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        submitGenre(dialog.getInputEditText().getText().toString().trim());
                    }
                })
                .show();
        // Returning false leaves the Enter key's default handling to the dialog's input field.
        dialog.getInputEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String inputEditTitle = dialog.getInputEditText().getText().toString().trim();
                if (event != null) {
                    if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                    }
                }
                return false;
            }
        });
    }

    /**
     * Stores the name as a suggestion under the user's id with a new key. The genre lists and the
     * current selection are unchanged. The confirmation appears at once, without waiting for the
     * write.
     */
    private void submitGenre(String name) {
        DatabaseReference submitGenreRef =  databaseReference.child("genre").child("suggestion").child(uId).push();
        submitGenreRef.setValue(name);

        new MaterialDialog.Builder(UploadLyrics.this)
                .content(name + " has been submitted for review.")
                .positiveText(R.string.ok_button_title)
                .show();
    }

    /**
     * Fills title, artist and content from the local entry; the album field is not filled from it.
     */
    private void reloadLyricsInfo() {
        lyrics = lyricsRepo.getLyricsById(_Lyrics_Id);
        titleText.setText(lyrics.title);
        artistText.setText(lyrics.artist);

        lyricsContent.setText(lyrics.lyrics);
    }

    /**
     * Refreshes only the content, keeping any title, artist or album edits made on this screen.
     */
    public void reloadLyricsContent() {
        lyrics = lyricsRepo.getLyricsById(_Lyrics_Id);
        lyricsContent.setText(lyrics.lyrics);
    }

    /**
     * The stored size defaults to "18" and is applied in sp; a stored value that is not an integer
     * makes parseInt throw.
     */
    private void fontSizePreferences() {
        String sizeOfLyrics = mSharedPreferences.getString(getString(R.string.change_font_size), "18");
        lyricsContent.setTextSize(Integer.parseInt(sizeOfLyrics));
    }

    /**
     * Maps the stored alignment to a gravity, defaulting to "LEFT"; an unknown value leaves the
     * layout's gravity unchanged.
     */
    private void textAlignmentPreferences() {
        String textAlignment;
        textAlignment  = mSharedPreferences.getString(getString(R.string.change_text_alignment), "LEFT");
        switch (textAlignment) {
            case "CENTER_HORIZONTAL":
                lyricsContent.setGravity(Gravity.CENTER_HORIZONTAL);
                break;
            case "RIGHT":
                lyricsContent.setGravity(Gravity.RIGHT);
                break;
            case "LEFT":
                lyricsContent.setGravity(Gravity.LEFT);
                break;
        }
    }
}
