/*
 * Hosts one lyrics editor in which the user types or photographs lyrics, attaches chord labels to
 * single characters, and saves the text and chords through LyricsRepo and ChordsRepo. chordsMap
 * maps a character offset in the editor text to its chord label and is what gets saved, while
 * ChordSpan objects in the editor only display the chords. Every text change passes through the
 * editor's watcher into adjustChordsPosition, so code that sets or replaces editor text writes its
 * chordsMap entries after that edit. A save runs newLyricsInfo, then addLocalLyrics, then
 * saveUpdateLyricsDialog, then saveChords, and ends the activity.
 */
package com.pelvilor.lyricslibrary.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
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
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.pelvilor.lyricslibrary.Models.Chords;
import com.pelvilor.lyricslibrary.Models.Lyrics;
import com.pelvilor.lyricslibrary.Module.ChordSpan;
import com.pelvilor.lyricslibrary.Module.ChordsRepo;
import com.pelvilor.lyricslibrary.Module.LyricsRepo;
import com.pelvilor.lyricslibrary.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.pelvilor.lyricslibrary.Module.Utils.showToast;

/**
 * Listens for the colour picker's result so that a new chord colour can be stored and applied to
 * the spans on screen.
 */
public class TypeLyrics extends AppCompatActivity implements ColorPickerDialogListener {

    static String TAG = "TypeLyrics";
    /**
     * Both are filled from PreferenceManager's default preferences, one through the activity and
     * one through the application context, so they read the same keys.
     */
    SharedPreferences mSharedPreferences, preferences;
    /**
     * The five string resource ids start out with the new-lyrics texts and are swapped for update
     * texts by getIntentDirectory. The two request codes, 4 and 5, let onRequestPermissionsResult
     * tell the storage request from the camera request.
     */
    int directory_id, alertPositive = R.string.save_button_title, alertTitle = R.string.save_lyrics_title, discardTitle = R.string.discard_lyrics_title, discardMessage = R.string.discard_lyrics_message, toolbarTitle = R.string.new_lyrics_title,WRITE_STORAGE_REQUEST_CODE = 4,CAMERA_REQUEST_CODE = 5;
    EditText editLyricsContent;
    Context context;
    LyricsRepo lyricsRepo;
    Lyrics lyrics, lyricsUpdate;
    String lyrics_title, lyrics_artist, lyrics_content;
    /**
     * Key is a character offset in the editor text, value is the chord label typed by the user.
     */
    HashMap<Integer, String> chordsMap;
    FloatingActionButton captureButton;
    RelativeLayout rootLayout;
    Toolbar toolbar;
    ImageButton chordButton, btnSave;
    MenuItem saveMenuItem;
    SpannableString saveMenuItemTitle;
    Menu menu;
    /**
     * cursorPosition is the offset the chord dialog works on and keeps its last value when the
     * editor has no focus. _Lyrics_Id stays 0 for new lyrics until saveUpdateLyricsDialog stores
     * the id returned by insert.
     */
    private int cursorPosition, _Lyrics_Id = 0;
    /**
     * Scratch builder filled with the editor's plain text by fetchChords, addChord and
     * onColorSelected, then edited by appendChord or appendChordEdittext.
     */
    SpannableStringBuilder contentSpannableString;
    /**
     * isLyricsUpdate and isEditUpload are set only by getIntentDirectory and select how saving and
     * dismissing behave.
     */
    Boolean isLyricsUpdate = false, isEditUpload = false, saveNewLyricsAddChords = false;
    /**
     * Built once in onCreate and reused for every captured image.
     */
    private TextRecognizer detector;
    /**
     * Set from the crop result before detectLyrics reads it.
     */
    private Uri newImageLyrics;

    //LIFECYCLE METHODS

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_type_lyrics);

        rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        context = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(TypeLyrics.this);

        chordButton = (ImageButton) findViewById(R.id.chordButton);
        editLyricsContent = (EditText) findViewById(R.id.editLyricsContent);
        captureButton = (FloatingActionButton) findViewById(R.id.captureButton);

        // Focus is re-enabled on every touch, and returning false lets the EditText handle the
        // touch as usual.
        editLyricsContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        // This runs before the text watcher is attached and before chordsMap exists, so loading
        // stored text into the editor does not reach adjustChordsPosition.
        getIntentDirectory();

        //toolbar view initialization
        toolbar = (Toolbar) findViewById(R.id.type_lyrics_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        getSupportActionBar().setTitle(toolbarTitle);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        chordsMap = new HashMap<>();

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissActivity();
            }
        });

        // beforeTextChanged hides the capture button on each edit. onTextChanged shows the chord
        // button only for non-blank text and never in edit-upload mode, then shifts chord offsets.
        editLyricsContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                captureButton.hide(true);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                Log.i(TAG, "onTextChanged: char: " + charSequence);
                Log.i(TAG, "onTextChanged: start: " + start);
                Log.i(TAG, "onTextChanged: before: " + before);
                Log.i(TAG, "onTextChanged: count:" + count);

                if (charSequence.toString().isEmpty() || charSequence.toString().trim().equals("")) {
                    chordButton.setVisibility(View.GONE);
                } else {
                    if (!isEditUpload) {
                        chordButton.setVisibility(View.VISIBLE);
                    }
                }

                // start, before and count describe the edit: before characters at start were
                // replaced by count characters.
                adjustChordsPosition(start, before, count);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // The toolbar is hidden while the text selection menu is open and shown again when it
        // closes. Returning false from the prepare and click callbacks keeps the default selection
        // actions.
        editLyricsContent.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                toolbar.setVisibility(View.GONE);

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                toolbar.setVisibility(View.VISIBLE);
            }
        });

        captureButton.setHideAnimation(AnimationUtils.loadAnimation(this, R.anim.fab_slide_out_to_right));
        captureButton.setShowAnimation(AnimationUtils.loadAnimation(this, R.anim.fab_slide_in_from_right));

        // The tutorial dialog is shown until the user picks "Never show again", and both of its
        // buttons continue to the chord dialog.
        chordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (preferences.getBoolean("firstTimeToAddChords", true)) {
                    addChordsTutorialInfo();
                } else {
                    addChordsDialog();
                }
            }
        });

        detector = new TextRecognizer.Builder(getApplicationContext()).build();

        // Both buttons of the first-time dialog lead to checkPermission. "Never show again" stores
        // false first, so later taps skip straight to the permission check.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (preferences.getBoolean("firstTimeToCaptureLyrics", true)) {
                    new MaterialDialog.Builder(TypeLyrics.this)
                            .title("Capture Lyrics")
                            .content("Capture and crop image per stanza for better result.")
                            .positiveText(R.string.continue_title)
                            .negativeText("Never show again")
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putBoolean("firstTimeToCaptureLyrics", false);
                                    editor.commit();

                                    checkPermission();
                                }
                            })
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    checkPermission();
                                }
                            })
                            .canceledOnTouchOutside(false)
                            .show();
                } else {
                    checkPermission();
                }
            }
        });

//        Hide fab on keyboard visibility
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The height difference is the root view height minus the visible frame. Example:
                // a root of 1920 px and a visible frame from 0 to 1100 gives 820, above 200, so
                // the button hides as the keyboard is taken to be open.
                Rect r = new Rect();
                rootLayout.getWindowVisibleDisplayFrame(r);
                int heightDiff = rootLayout.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > 200) { // if more than 200 pixels, its probably a keyboard...
                    captureButton.hide(true);
                } else {
                    captureButton.show(true);
                }
            }
        });

        // Runs last, after chordsMap exists and the watcher is attached, because fetchChords fills
        // the map and sets the editor text.
        if(isLyricsUpdate) {
            fetchChords();
        }
    }

    /**
     * Shows the hint about placing the cursor. Choosing "Never show again" stores false under
     * firstTimeToAddChords, which the chord button checks before opening this dialog again.
     */
    private void addChordsTutorialInfo() {
         new MaterialDialog.Builder(context)
                .content("Tap and position the cursor where you want to add the chord or marker.")
                .positiveText(R.string.continue_title)
                .negativeText("Never show again")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("firstTimeToAddChords", false);
                        editor.commit();

                        addChordsDialog();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        addChordsDialog();
                    }
                })
                .show();
    }

    /**
     * Builds every stored chord span on a plain copy of the text and then sets the text once. The
     * chords are then copied into chordsMap.
     */
    private void fetchChords() {
        contentSpannableString = new SpannableStringBuilder();
        ChordsRepo chordsRepo = new ChordsRepo(context);
        // The map returned is keyed by character offset for this lyrics id.
        HashMap<Integer, String> tempChords = chordsRepo.getLyricsChords(_Lyrics_Id);
        Log.i(TAG, "fetchChords: editLyricsContent.getText() " + editLyricsContent.getText().toString());
        contentSpannableString.append(editLyricsContent.getText().toString());

        // HashMap order is arbitrary, and each chord replaces one character at its own key in
        // contentSpannableString.
        for (Integer key : tempChords.keySet()) {
            String value = tempChords.get(key);
            Log.i(TAG, "fetchChords: key: " + key + ", value: " + value);

            appendChord(key, value);
        }

        // The editor gets the text with all spans in a single setText, so the watcher runs once
        // for the whole text.
        editLyricsContent.setText(contentSpannableString);
        // Added after setText, whose watcher call would otherwise move or drop the keys.
        chordsMap.putAll(tempChords);
    }

    /**
     * Replaces the one character at index in contentSpannableString with a copy that carries a
     * ChordSpan for key. It changes neither the editor nor chordsMap, so callers set the text and
     * the map afterwards.
     */
    public void appendChord(int index, String key) {
        // Any exception while building or placing the span is caught, and that chord gets no span.
        try {
            SpannableStringBuilder mString = new SpannableStringBuilder();

            // At or past the end there is no character to copy, so mString stays empty and the
            // replace below receives an empty builder.
            if (index < contentSpannableString.length()) {
                Log.i(TAG, "appendChord: " + index + " charAt: " + contentSpannableString.charAt(index));
                // On a blank line the character at index is the newline itself. Writing " \n"
                // gives the span a visible space and keeps the line break, so the text grows by
                // one. Example: "A\n\nB" at index 2 becomes "A\n \nB". A saved " \n" placeholder
                // already has its space, so only a bare newline grows.
                if (hasEmptyLine(index) && contentSpannableString.charAt(index) == '\n') {
                    mString.append(" \n");
                } else {
                    mString.append(contentSpannableString.charAt(index));
                }

                Log.i(TAG, "appendChord: mString length " + mString.length());
                // The colour is the stored hex string without '#', with "26c8e2" when none is
                // stored. SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at the span's edges outside
                // the span.
                mString.setSpan(new ChordSpan(key, preferences.getString(getString(R.string.pref_chord_color), "26c8e2")), 0, mString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            }

            contentSpannableString.replace(index, (index + 1), mString);
        } catch (Exception e) {
        }
    }

    /**
     * Moves chord offsets after an edit of count characters that replaced before characters at
     * start. Example: chords {5:C, 12:G}, typing 3 characters at 2 gives {8:C, 15:G}. Deleting one
     * character at 5 drops C and moves G to 11; deleting 5 to 9 drops C and moves G to 8.
     */
    private void adjustChordsPosition(Integer start, Integer before, Integer count) {
        // Net change in length. Example: typing 3 characters with nothing selected gives 3 - 0 =
        // 3, and replacing 4 selected characters with 1 gives -3.
        int adjustment = (count - before);

        Log.i(TAG, "adjustChordsPosition: start " + start);
        Log.i(TAG, "adjustChordsPosition: before " + before);
        Log.i(TAG, "adjustChordsPosition: count " + count);

        // With no net change, as when one character is replaced by another, no key moves or is
        // removed here.
        if (adjustment != 0) {
            Log.i(TAG, "adjustChordsPosition: adjustment " + adjustment);
            // The watcher is called on the UI thread, so runOnUiThread shifts the keys at once,
            // before onTextChanged returns, and no other thread touches chordsMap.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //Delete
                    if (adjustment == -1) {
                        //Remove from HashMap if the char on position is deleted
                        Log.i(TAG, " removed " + String.valueOf(start));
                        // A one-character deletion drops the chord on that character. The loop
                        // below applies the same rule to wider deleted ranges.
                        chordsMap.remove(start);
                    }

                    // Moved keys are collected apart from chordsMap so that a new key cannot
                    // overwrite an old key that has not been visited yet. Example: keys 5 and 8
                    // shifted by 3 would otherwise put 8 in place before the old 8 moves to 11.
                    HashMap<Integer, String> shiftedChords = new HashMap<>();
                    Iterator<Integer> iterator = chordsMap.keySet().iterator();
                    while (iterator.hasNext()) {
                        int key = iterator.next();

                        Log.i(TAG, "run: key " + key);

                        // Keys from the end of the replaced range on move with their characters,
                        // so text typed at a chord's offset goes before it. A chord whose
                        // character was deleted or replaced is dropped, as its span is.
                        if (key >= start + before) {
                            int newKey = (key + adjustment);
                            shiftedChords.put(newKey, chordsMap.get(key));
                            // Removing through the iterator is the only way to drop keys during
                            // keySet iteration without a ConcurrentModificationException.
                            iterator.remove();
                            Log.i(TAG, "run: new key " + newKey);
                        } else if (key >= start) {
                            iterator.remove();
                        }
                    }

                    // Written back only after the loop, once every old key has been removed.
                    chordsMap.putAll(shiftedChords);
                }
            });
        }
    }

    private void addChordsDialog() {
        // Without focus the cursor of the last chord action is reused, which starts at 0.
        if (editLyricsContent.hasFocus()) {
            cursorPosition = editLyricsContent.getSelectionStart();
        }

        // An existing chord at this offset switches the dialog to edit mode, which adds a Delete
        // button and an Update button.
        String key = chordsMap.get(cursorPosition);

        SpannableStringBuilder title = new SpannableStringBuilder();
        if (key != null) {
            title.append("Edit chord on '");
        } else {
            title.append("Add chord on '");
        }

        // An empty word, such as the cursor on a blank line, shows an accent-coloured underscore
        // in the title instead.
        if (getCurrentWord(editLyricsContent.getText().toString(), cursorPosition).toString().isEmpty()) {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append("_");
            sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            title.append(sb);
        } else {
            title.append(getCurrentWord(editLyricsContent.getText().toString(), cursorPosition));
        }

        title.append("'");

        // The input callback does nothing. The chord text is read from the input field by the
        // editor action and button listeners below.
        final MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title(title)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
                .negativeText(R.string.cancel_button_title)
                .alwaysCallInputCallback()
                .input(R.string.chord_hint, 0, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog materialDialog, CharSequence charSequence) {
                    }
                })
                .show();

        dialog.getInputEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                String inputKey = dialog.getInputEditText().getText().toString().trim();
                // Either a hardware Enter key or the keyboard's Done action commits the chord.
                // Returning false leaves the action's default handling in place.
                if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (i == EditorInfo.IME_ACTION_DONE)) {
                    addChord(inputKey);
                    dialog.dismiss();
                }

                return false;
            }
        });

        // Prefills the field with the current chord when editing.
        dialog.getInputEditText().setText(key);

        if (key != null) {
            dialog.setActionButton(DialogAction.NEUTRAL, R.string.action_delete);
            dialog.getActionButton(DialogAction.NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The character at the cursor is passed so deleteChord can write a plain copy
                    // of it back.
                    deleteChord(String.valueOf(editLyricsContent.getText().charAt(cursorPosition)));

                    dialog.dismiss();
                }
            });
            dialog.setActionButton(DialogAction.POSITIVE, R.string.action_update);
            // Setting the button's own click listener takes over from the dialog's handling, so
            // each listener dismisses the dialog itself.
            dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addChord(dialog.getInputEditText().getText().toString().trim());

                    dialog.dismiss();
                }
            });
        } else {
            dialog.setActionButton(DialogAction.POSITIVE, R.string.action_add);
            dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addChord(dialog.getInputEditText().getText().toString().trim());

                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Inserting a plain copy before the spanned character and then deleting the original drops the
     * ChordSpan without changing the text. A space on a blank line is taken as the placeholder from
     * a blank-line chord, and its " \n" is written back as "\n".
     */
    private void deleteChord(String oldChord) {
        // Example: "ABC" with a chord on B at 1. Inserting "B" at 1 gives "ABBC" with the span at
        // 2, and deleting 2 to 3 gives back "ABC" with no span. Each edit also passes through the
        // watcher and moves or drops keys in chordsMap.
        Log.i(TAG, "deleteChord: " + oldChord);

        if (oldChord != null) {
            // Example: "A\n \nB" with the placeholder space at 2. Inserting "\n" gives "A\n\n
            // \nB", deleting 4 to 5 gives "A\n\n B", and the delete below removes the space,
            // leaving "A\n\nB".
            if (oldChord.equals(" ") && hasEmptyLine(cursorPosition)) {
                editLyricsContent.getText().insert(cursorPosition, "\n");
                // The placeholder's own line break goes too, so the line is not doubled.
                editLyricsContent.getText().delete((cursorPosition + 2), (cursorPosition + 3));
            } else {
                editLyricsContent.getText().insert(cursorPosition, oldChord);
            }

            // The original character now sits at cursorPosition + 1 because of the insert above.
            editLyricsContent.getText().delete((cursorPosition + 1), (cursorPosition + 2));
        } else {
            editLyricsContent.getText().delete(cursorPosition, (cursorPosition + 1));
        }

        // The key is removed directly, in addition to what the watcher has done.
        chordsMap.remove(cursorPosition);

        // The cursor is put back on the offset the chord was on.
        editLyricsContent.setSelection(cursorPosition);
    }

    /**
     * Returns true when some newline occurs anywhere before index and, scanning forward from
     * index, a newline is reached before any non-whitespace character. Example: in "A\n\nB", index
     * 2 finds '\n' at 1 and '\n' at 2, so the result is true. Index 0 has nothing before it and is
     * always false. It reads the editor text, not contentSpannableString.
     */
    private boolean hasEmptyLine(int index) {
        boolean gotNewLineBefore = false, gotNewLineAfter = false;

        int mCounter;

        // Stops at the first newline going backwards, without checking the characters in between.
        for (mCounter = (index - 1); mCounter >= 0; mCounter--) {
            char mChar = editLyricsContent.getText().charAt(mCounter);
            if (String.valueOf(mChar).contains("\n")) {
                gotNewLineBefore = true;
                break;
            }
        }

        // Spaces and tabs are skipped, the first newline makes the result true, and any other
        // character ends the scan.
        for (mCounter = index; mCounter < editLyricsContent.length(); mCounter++) {
            char mChar = editLyricsContent.getText().charAt(mCounter);
            if (Character.isWhitespace(mChar)) {
                if (String.valueOf(mChar).contains("\n")) {
                    gotNewLineAfter = true;
                    break;
                }
            } else {
                break;
            }
        }

        if (gotNewLineBefore == true && gotNewLineAfter == true) {
            return true;
        } else {
            return false;
        }
    }

    //Add a chord span at the cursor position
    private void addChord(String key) {
        // The plain text gives appendChordEdittext the character to copy, without old spans.
        contentSpannableString = new SpannableStringBuilder();
        contentSpannableString.append(editLyricsContent.getText().toString());

        Log.i(TAG, "addChord: cursorPosition " + cursorPosition);
        appendChordEdittext(cursorPosition, key);
    }

    /**
     * Puts a ChordSpan for key on the character at index inside the editor itself and records the
     * chord in chordsMap. Example: "AB" with the cursor at 2 is past the end, so a space is
     * appended, the spanned space replaces it, and chordsMap gains 2 for the chord.
     */
    private void appendChordEdittext(int index, String key) {
        SpannableStringBuilder mString = new SpannableStringBuilder();

        if (index < contentSpannableString.length()) {
            // On a blank line a bare newline becomes " \n", so the text grows by one, while an
            // existing placeholder space is replaced alone.
            if (hasEmptyLine(index)) {
                Log.i(TAG, "appendChordEdittext: contains key: " + chordsMap.containsKey(index));
                // A blank line that already holds the " \n" placeholder, from a chord there now or
                // before, keeps it. Only its space is replaced, so the line is not doubled.
                if (contentSpannableString.charAt(index) != '\n') {
                    mString.append(contentSpannableString.charAt(index));
                } else {
                    mString.append(" \n");
                }
            } else {
                Log.i(TAG, "appendChordEdittext: charAt " + contentSpannableString.charAt(cursorPosition));
                // This reads at cursorPosition, not index. The only caller passes cursorPosition as
                // index, so both agree.
                mString.append(contentSpannableString.charAt(cursorPosition));
            }

        } else {
            // At the end of the text there is no character, so an added space carries the chord.
            editLyricsContent.append(" ");
            mString.append(" ");
        }
        // The colour comes from the same preference, with the same default, as in appendChord.
        mString.setSpan(new ChordSpan(key, preferences.getString(getString(R.string.pref_chord_color), "26c8e2")), 0, mString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        Log.i(TAG, "appendChordEdittext: position " + index + ", mString length: " + mString.length());
        // The replace edits the editor's Editable in place, which fires the watcher for that one
        // character. The setText that follows keeps the same length, so adjustChordsPosition sees
        // no net change.
        editLyricsContent.setText(editLyricsContent.getText().replace(index, (index + 1), mString));
        // The entry is written after the replace, whose watcher call drops any key on the replaced
        // character.
        chordsMap.put(cursorPosition, key);
        // Keeps the cursor on the chord's character so that the dialog can reopen on it.
        editLyricsContent.setSelection(index);
    }

    /**
     * Returns the \w+ run around pos, with the character at pos shown in the accent colour.
     * Example: in "hello world", pos 5 (the space) matches "hello" because 0 <= 5 <= 5, and pos 6
     * returns "world" with its w coloured. It returns an empty builder when no run touches pos.
     */
    private SpannableStringBuilder getCurrentWord(String text, int pos) {
        SpannableStringBuilder mText = new SpannableStringBuilder();
        mText.append(text);

        SpannableStringBuilder mString = new SpannableStringBuilder();
        // At the end of the text a space is appended, so the replace below always has one
        // character to swap.
        if (pos < editLyricsContent.getText().length()) {
            mString.append(text.charAt(pos));
        } else {
            mString.append(" ");
            mText.append(" ");
        }
        mString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), 0, mString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mText.replace(pos, (pos + 1), mString);

        // \w covers letters, digits and underscore, so punctuation and spaces split words.
        Pattern pattern = Pattern.compile("\\w+");
        Matcher match = pattern.matcher(mText);

        SpannableStringBuilder word = new SpannableStringBuilder();
        while (match.find()) {
            int start = match.start();
            int end = match.end();
            // pos may equal the match end, so a cursor right after a word still picks that word.
            if (start <= pos && pos <= end) {
                word.append(mText.subSequence(start, end));
                break;
            }
        }

        return word;
    }

    private void chordsIntentSaveDialog(boolean isSaveNewLyrics) {
        String title;
        String content;

        if (isSaveNewLyrics) {
            title = "Save Lyrics";
            content = "Do you want to save before adding the chords?";
        } else {
            title = "Save Changes";
            content = "Do you want to save the changes?";
        }

        MaterialDialog dialog = new MaterialDialog.Builder(TypeLyrics.this)
                .title(title)
                .content(content)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (isSaveNewLyrics) {
                            saveNewLyricsAddChords = true;
                            newLyricsInfo();
                        } else {
                            new LyricsRepo(context).updateContent(_Lyrics_Id, editLyricsContent.getText().toString());
                            typeChordsIntent();
                        }
                    }
                })
                .show();

        if (isSaveNewLyrics) {
            dialog.setActionButton(DialogAction.POSITIVE, R.string.continue_title);
            dialog.setActionButton(DialogAction.NEGATIVE, R.string.cancel_button_title);
        } else {
            dialog.setActionButton(DialogAction.POSITIVE, R.string.save_button_title);
            dialog.setActionButton(DialogAction.NEGATIVE, R.string.no_button_title);
            dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    typeChordsIntent();
                    dialog.dismiss();
                }
            });
            dialog.setActionButton(DialogAction.NEUTRAL, R.string.cancel_button_title);
        }
    }

    private void typeChordsIntent() {
        Intent mIntent = new Intent(TypeLyrics.this, TypeChordsLyrics.class);
        mIntent.putExtra("lyrics_id", _Lyrics_Id);
        mIntent.putExtra("directory_id", directory_id);
        startActivity(mIntent);
        finish();
    }

    /**
     * Storage permission is checked first. A granted storage request then goes straight to
     * takePicture through onRequestPermissionsResult, while an already granted one goes on to
     * captureLyrics, which checks the camera.
     */
    private void checkPermission() {
        String[] permissions = {WRITE_EXTERNAL_STORAGE};

        if (ContextCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, WRITE_STORAGE_REQUEST_CODE);
        } else {
            captureLyrics();
        }
    }

    /**
     * Asks for the camera before storage. Each request carries one permission and is finished in
     * onRequestPermissionsResult.
     */
    private void captureLyrics(){
        //Request permissions
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
        } else {
            if (ContextCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_REQUEST_CODE);
            } else {
                takePicture();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == WRITE_STORAGE_REQUEST_CODE) {
            // Each request asks for one permission, so the first grant result is the one that
            // matters.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePicture();
            } else {
                showToast(context, "Access Storage Permission denied");
            }
        } else if (requestCode == CAMERA_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // After the camera is granted, storage is checked again before the picture is
                // taken.
                if (ContextCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_REQUEST_CODE);
                } else {
                    takePicture();
                }
            } else {
                showToast(context, "Camera Permission denied");
            }
        }
    }

    /**
     * Handles only the crop activity's result. RESULT_OK starts text detection, the crop error
     * code shows the error message, and other results do nothing but show the capture button
     * again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                newImageLyrics = result.getUri();
                detectLyrics();
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                showToast(context, String.valueOf(error.getMessage()));
            }
        }

        // Shown again for every result, since typing and the keyboard listener may have hidden it.
        captureButton.show(true);
    }

    /**
     * Reads the cropped image, runs text recognition and inserts the recognised text at the
     * cursor. If no text is found, or the image cannot be loaded, it offers to take another
     * picture.
     */
    private void detectLyrics() {
        // Broadcasts the cropped file's URI to the media scanner before reading it.
        launchMediaScanIntent();

        try {
            // Reads the file at the URI's path, so the crop result has to point at a local file.
            Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(newImageLyrics.getPath()));

            // Both a non-operational recognizer and a bitmap that could not be decoded lead to the
            // toast below.
            if (detector.isOperational() && bitmap != null) {
                Frame frame = new Frame.Builder().setBitmap(bitmap).build();
                SparseArray<TextBlock> textBlocks = detector.detect(frame);

                String blocks = "";
                // Each block is followed by a blank line. Example: blocks "Verse" and "Chorus"
                // give "Verse\n\nChorus\n\n", and one more "\n" is added when it is inserted.
                for (int index = 0; index < textBlocks.size(); index++) {
                    //extract scanned text blocks here
                    TextBlock tBlock = textBlocks.valueAt(index);
                    blocks = blocks + tBlock.getValue() + "\n" + "\n";
                }

                if (textBlocks.size() == 0) {
                    new MaterialDialog.Builder(TypeLyrics.this)
                            .content("Found nothing to scan.")
                            .title("Scan Failed")
                            .positiveText("Try Again")
                            .negativeText(R.string.cancel_button_title)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    takePicture();
                                }
                            })
                            .show();

                } else {
                    // The insert fires the watcher, which moves every chord at or after the cursor
                    // by the inserted length.
                    editLyricsContent.getText().insert(editLyricsContent.getSelectionStart(), blocks + "\n");
                }
            } else {
                showToast(context, "Detector dependencies are not yet available.");
            }
        } catch (Exception e) {
            // Any exception, such as a missing file, lands here and offers a retry.
            new MaterialDialog.Builder(TypeLyrics.this)
                    .content("Failed to load Image")
                    .positiveText("Try Again")
                    .negativeText(R.string.cancel_button_title)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            takePicture();
                        }
                    })
                    .show();
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Opens the image crop activity with rotation allowed and flipping off. Its result comes back
     * to onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void takePicture() {
        CropImage.activity()
                .setAllowCounterRotation(true)
                .setAllowFlipping(false)
                .setAllowRotation(true)
                .setBackgroundColor(R.color.colorBackground)
                .setGuidelines(CropImageView.Guidelines.OFF)
                .start(this);
    }

    private void launchMediaScanIntent() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(newImageLyrics);
        sendBroadcast(mediaScanIntent);
    }

    /**
     * Font size, line spacing and alignment are applied again on each return, so changed settings
     * show at once.
     */
    @Override
    protected void onResume() {
        super.onResume();

        fontSizePreferences();
        lineSpacingPreferences();
        textAlignmentPreferences();
    }

    @Override
    protected void onStart() {
        super.onStart();

        fontSizePreferences();
        lineSpacingPreferences();
        textAlignmentPreferences();
    }

    /**
     * Chooses one of three modes from the intent extras. Update mode loads stored lyrics by
     * "_Lyrics_Id". Edit-upload mode takes the text from "lyrics_content" and the id from
     * "lyrics_id". Any other start is new lyrics with the chord button hidden.
     */
    private void getIntentDirectory() {
        Intent mIntent = getIntent();
        // A missing directory extra gives 0, which is later saved with the lyrics and chords.
        directory_id = mIntent.getIntExtra("_Directory_Id", 0);

        if (mIntent.getBooleanExtra("isLyricsUpdate", false)) {
            mIntent.removeExtra("isLyricsUpdate");
            _Lyrics_Id = mIntent.getIntExtra("_Lyrics_Id", 0);

            LyricsRepo lyricsRepo = new LyricsRepo(this);
            lyricsUpdate = lyricsRepo.getLyricsById(_Lyrics_Id);
            // lyrics_content stays as the loaded text, and dismissActivity compares the editor
            // against it.
            lyrics_content = lyricsUpdate.lyrics;

            editLyricsContent.setText(lyrics_content);

            isLyricsUpdate = true;

            lyrics_title = lyricsUpdate.title;
            lyrics_artist = lyricsUpdate.artist;

            // Swaps the dialog, discard and toolbar strings for their update forms before onCreate
            // sets the title.
            alertPositive = R.string.update_button_title;
            discardTitle = R.string.discard_changes_title;
            discardMessage = R.string.discard_changes_message;
            toolbarTitle = R.string.edit_lyrics_title;
            alertTitle = R.string.update_lyrics_title;

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }else if (mIntent.getBooleanExtra("isEditUpload", false)) {
            _Lyrics_Id = mIntent.getIntExtra("lyrics_id", 0);

            lyrics_content = mIntent.getStringExtra("lyrics_content");
            editLyricsContent.setText(lyrics_content);

            isEditUpload = true;
            mIntent.removeExtra("isEditUpload");
            toolbarTitle = R.string.edit_lyrics_title;

            // Edit-upload mode offers no chords, and the watcher never shows this button again in
            // this mode.
            chordButton.setVisibility(View.GONE);

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        }else{
            chordButton.setVisibility(View.GONE);
        }
    }

    /**
     * Fills a new Lyrics object with the form values and the current directory and id, then saves
     * at once or, for a renamed update, asks first if the name already exists.
     */
    private void addLocalLyrics(String lyricsTitle, String lyricsArtist, String lyricsContent, Boolean isLyricsInfoSame) {
        lyricsRepo = new LyricsRepo(this);
        lyrics = new Lyrics();

        lyrics.title = lyricsTitle;
        if(lyricsArtist != null) {
            lyrics.artist = lyricsArtist;
        }
        lyrics.lyrics = lyricsContent;
        lyrics.directory_path_id = directory_id;
        lyrics.lyrics_id = _Lyrics_Id;

        if (isLyricsUpdate) {
            if(!isLyricsInfoSame){
                // lyrics_title and lyrics_artist already hold the new values here, set by
                // newLyricsInfo before the call, so this checks the new name for a duplicate.
                if (lyricsRepo.ifLyricsExist(lyrics_title, lyrics_artist, directory_id)) {
                    lyricsExistDialog();
                } else {
                    saveUpdateLyricsDialog();
                }
            }else{
                saveUpdateLyricsDialog();
            }
        } else {
            saveUpdateLyricsDialog();
        }
    }

    /**
     * Replaces the stored chord set: all rows for the id are deleted and each chordsMap entry is
     * inserted again. The hasChords flag is 1 when any chord exists and 0 otherwise. It uses the
     * lyricsRepo field, which addLocalLyrics sets.
     */
    private void saveChords(Integer lyricsId) {
        ChordsRepo chordsRepo = new ChordsRepo(context);
        // An empty map still clears the old rows, so removed chords are not saved.
        chordsRepo.deleteChords(lyricsId);

        if(chordsMap.size() > 0) {
            for (Integer key : chordsMap.keySet()) {
                String value = chordsMap.get(key);
                Log.i(TAG, "saveChords: key " + key + ", value " + value);
                chordsRepo.insert(new Chords(lyricsId, key, value, directory_id));
            }
            lyricsRepo.updateHasChords(lyricsId, 1);
        }else {
            lyricsRepo.updateHasChords(lyricsId, 0);
        }
    }

    /**
     * Update mode writes the existing row. New lyrics are inserted, and the returned id is stored
     * before saveChords so the chords point at the new row. The activity then ends.
     */
    private void saveUpdateLyricsDialog(){
        if (isLyricsUpdate) {
            Log.i(TAG, "saveUpdateLyricsDialog: " + lyrics.lyrics);
            lyricsRepo.update(lyrics);
        } else {
            _Lyrics_Id = lyricsRepo.insert(lyrics);
        }

        saveChords(_Lyrics_Id);
        Toast.makeText(TypeLyrics.this, R.string.lyrics_updated_title, Toast.LENGTH_SHORT).show();
        finish();
    }

    private void lyricsExistDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TypeLyrics.this);
        builder.setTitle(R.string.lyrics_exist_title);
        builder.setMessage(R.string.lyrics_exist_message);
        // Save keeps the duplicate name and saves anyway, while Cancel returns to the editor
        // unsaved.
        builder.setPositiveButton(R.string.save_button_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                saveUpdateLyricsDialog();
            }
        });
        builder.setNegativeButton(R.string.cancel_button_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        dismissActivity();
    }

    /**
     * Uses the discard strings picked by getIntentDirectory. Discard ends the activity without
     * saving.
     */
    private void discardDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TypeLyrics.this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(discardTitle);
        builder.setMessage(discardMessage);
        builder.setPositiveButton(R.string.discard_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        // A null listener only closes the dialog.
        builder.setNegativeButton(R.string.cancel_button_title, null);

        builder.show();
    }

    /**
     * Builds a dialog for the title and artist. Its save button is enabled only while the title is
     * not blank. Confirming stores the trimmed values and passes them to addLocalLyrics.
     */
    private void newLyricsInfo() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(getResources().getDimensionPixelSize(R.dimen.dimen_23dp), getResources().getDimensionPixelSize(R.dimen.dimen_20dp), getResources().getDimensionPixelSize(R.dimen.dimen_23dp), 0);

        final TextView titleDescription = new TextView(this);
        titleDescription.setText(R.string.lyrics_title_col);
        titleDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        titleDescription.setTextColor(Color.parseColor("#20a2b7"));
        titleDescription.setTypeface(null, Typeface.BOLD);
        linearLayout.addView(titleDescription);

        final EditText title = new EditText(this);
        title.setFocusable(true);
        title.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Prefilled with the loaded title in update mode.
        title.setText(lyrics_title);
        title.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        title.setFocusable(true);
        linearLayout.addView(title);

        final TextView artistDescription = new TextView(this);
        artistDescription.setText(R.string.lyrics_artist_col);
        artistDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        artistDescription.setTextColor(Color.parseColor("#20a2b7"));
        artistDescription.setTypeface(null, Typeface.BOLD);
        linearLayout.addView(artistDescription);

        final EditText artist = new EditText(this);
        artist.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        artist.setText(lyrics_artist);
        artist.setImeOptions(EditorInfo.IME_ACTION_DONE);
        linearLayout.addView(artist);

        builder.setView(linearLayout);
        builder.setTitle(alertTitle);

        builder.setPositiveButton(alertPositive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Boolean isLyricsInfoSame = false;
                // Compared before the fields are overwritten below, so it tells whether an update
                // kept the same title and artist.
                if(isLyricsUpdate && (title.getText().toString().trim().equals(lyrics_title)) && (artist.getText().toString().trim().equals(lyrics_artist))){
                    isLyricsInfoSame = true;
                }
                lyrics_title = title.getText().toString().trim();
                lyrics_artist = artist.getText().toString().trim();
                lyrics_content = editLyricsContent.getText().toString();

                dialogInterface.dismiss();

                addLocalLyrics(lyrics_title, lyrics_artist, lyrics_content, isLyricsInfoSame);
            }
        });

        builder.setNegativeButton(R.string.cancel_button_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        // Opens the keyboard together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
        // getButton works only after show, so the first blank-title check is made here.
        if (title.getText().toString().isEmpty() || title.getText().toString().trim().equals("")) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }

        // Keeps the save button enabled only while the title holds non-blank text.
        title.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                if (sequence.toString().isEmpty() || sequence.toString().trim().equals("")) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private void fontSizePreferences() {
        String fontPreference = mSharedPreferences.getString(getString(R.string.change_font_size), "18");
        // The preference is stored as a string. Example: "18" becomes 18 sp.
        editLyricsContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(fontPreference));
    }

    private void lineSpacingPreferences() {
        String preference = mSharedPreferences.getString(getString(R.string.pref_line_spacing), "0");
        // Stays -1 for any value other than "0" to "5", which leaves the multiplier below at 1.
        int spaceMultiplier = -1;
        switch (preference) {
            case "0":
                spaceMultiplier = 0;
                break;
            case "1":
                spaceMultiplier = 1;
                break;
            case "2":
                spaceMultiplier = 2;
                break;
            case "3":
                spaceMultiplier = 3;
                break;
            case "4":
                spaceMultiplier = 4;
                break;
            case "5":
                spaceMultiplier = 5;
                break;
        }

        // Maps the steps to a multiplier. Example: "3" gives 1.3, so each line is 1.3 times its
        // normal height.
        float spacingMultiplier = 1;
        switch (spaceMultiplier) {
            case 0:
                spacingMultiplier = 1f;
                break;
            case 1:
                spacingMultiplier = 1.1f;
                break;
            case 2:
                spacingMultiplier = 1.2f;
                break;
            case 3:
                spacingMultiplier = 1.3f;
                break;
            case 4:
                spacingMultiplier = 1.4f;
                break;
            case 5:
                spacingMultiplier = 1.5f;
                break;
        }
        editLyricsContent.setLineSpacing(0, spacingMultiplier);
    }

    private void textAlignmentPreferences() {
        String preference = mSharedPreferences.getString(getString(R.string.change_text_alignment), "LEFT");

        // Any other stored value leaves the editor's gravity unchanged.
        switch (preference) {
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

    @Override
    protected void onPause() {
        super.onPause();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard whenever the activity pauses.
        imm.hideSoftInputFromWindow(editLyricsContent.getWindowToken(), 0);
    }

    /**
     * Update and edit-upload modes compare the editor with the loaded text. New lyrics ask before
     * discarding only when the editor holds non-blank text.
     */
    private void dismissActivity() {
        // Hides the keyboard before a dialog or finish.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        if(isLyricsUpdate){
            // Unchanged means the stored content, as getIntentDirectory set it, equals the editor
            // text. Any difference asks before discarding.
            if(lyrics_content.equals(editLyricsContent.getText().toString())){
                finish();
            }else{
                discardDialog();
            }
        }else {
            if(isEditUpload){
                if(lyrics_content.equals(editLyricsContent.getText().toString())){
                    finish();
                }else{
                    discardDialog();
                }
            }else{
                if(!editLyricsContent.getText().toString().isEmpty() && !editLyricsContent.getText().toString().trim().equals("")){
                    discardDialog();
                }else{
                    finish();
                }
            }
        }
    }

    /**
     * The menu provides save, chord colour and remove-all items, which onOptionsItemSelected
     * handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.type_chords_menu, menu);

        this.menu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            // Edit-upload mode writes only the content for the known id and ends the activity
            // without the title dialog or chords. Other modes open the title dialog.
            if(isEditUpload) {
                new LyricsRepo(TypeLyrics.this).updateContent(_Lyrics_Id, editLyricsContent.getText().toString());
                finish();
            } else {
                newLyricsInfo();
            }

            return true;
        }

        if (id == R.id.action_change_color) {
            changeColor();

            return true;
        }

        if (id == R.id.action_remove) {
            removeAllChords();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void changeColor() {
        // The stored hex has no '#', so one is added before parsing. The builder sets no dialog
        // id, and onColorSelected acts only on id 0.
        ColorPickerDialog.newBuilder().setColor(Color.parseColor("#" + preferences.getString(getString(R.string.pref_chord_color), "26c8e2"))).show(TypeLyrics.this);
    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        if (dialogId == 0) {
            SharedPreferences.Editor editor = preferences.edit();
            // toHexString keeps the alpha byte. Example: opaque 0xFF26C8E2 is stored as
            // "ff26c8e2", which parseColor accepts with a '#' in front.
            editor.putString(getString(R.string.pref_chord_color), Integer.toHexString(color));
            editor.commit();

            if(chordsMap.size() > 0) {
                // setText moves the cursor, so the position is saved here and restored after the
                // spans are rebuilt.
                cursorPosition = editLyricsContent.getSelectionStart();
                contentSpannableString = new SpannableStringBuilder();
                contentSpannableString.append(editLyricsContent.getText().toString());

                for (Integer key : chordsMap.keySet()) {
                    String value = chordsMap.get(key);
                    appendChord(key, value);
                }
                // The plain-text copy drops the old ChordSpans, and every chord in chordsMap gets
                // a new span in the new colour.
                editLyricsContent.setText(contentSpannableString);
                editLyricsContent.setSelection(cursorPosition);
            }
        }
    }

    /**
     * Required by the listener interface. A dismissed picker needs no action.
     */
    @Override
    public void onDialogDismissed(int dialogId) {

    }

    /**
     * Asks only when there is at least one chord. Confirming clears chordsMap and resets the
     * editor to plain text, which removes every ChordSpan.
     */
    private void removeAllChords(){
        if(chordsMap.size() > 0) {
            new MaterialDialog.Builder(context)
                    .title(R.string.remove_all)
                    .content("Are you sure you want to remove all added chords?")
                    .positiveText("Remove")
                    .negativeText(R.string.cancel_button_title)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            chordsMap.clear();
                            // The text length does not change, so the watcher leaves the already
                            // cleared map alone.
                            editLyricsContent.setText(editLyricsContent.getText().toString());
                        }
                    })
                    .show();
        }
    }
}
