/*
 * Lets the user attach chord names to single characters of a song's lyrics and save them, either
 * locally through LyricsRepo and ChordsRepo or, for online lyrics, to a Firebase node. The lyrics
 * are shown in one EditText, where each chord is a ChordSpan over the character at its position.
 * The same position-to-chord pairs are kept in chordsMap, and saving writes out that map. A
 * newline cannot carry a span by itself, so a chord placed on one turns it into a space plus
 * newline, and addChord uses the recorded positions of these to adjust the stored position.
 * Tapping the floating button opens a dialog for the word under the cursor; adding, updating,
 * deleting or removing all chords changes both the text and the map, marks unsaved changes and
 * re-checks whether Save is enabled.
 */
package com.pelvilor.lyricslibrary.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.pelvilor.lyricslibrary.Models.Chords;
import com.pelvilor.lyricslibrary.Models.Lyrics;
import com.pelvilor.lyricslibrary.Module.ChordSpan;
import com.pelvilor.lyricslibrary.Module.ChordsRepo;
import com.pelvilor.lyricslibrary.Module.LyricsRepo;
import com.pelvilor.lyricslibrary.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements ColorPickerDialogListener so that the colour picker opened from the menu reports the
 * chosen chord colour back through onColorSelected.
 */
public class TypeChordsLyrics extends AppCompatActivity implements ColorPickerDialogListener {

    FloatingActionButton chordsButton;
    Toolbar toolbar;
    /**
     * True when the lyrics already had chords when opened. It switches the title and discard
     * texts, and it keeps Save enabled even after every chord is removed, so that clearing them
     * can be stored.
     */
    boolean isEditChords = false;
    /**
     * Set by any add, update, delete or remove-all; while it is false, leaving closes at once
     * without the discard prompt.
     */
    boolean hasChanges = false;
    EditText lyricsContent;
    /**
     * Character index in the shown text that the chord dialog acts on; it is kept across dialogs
     * when the field has no focus.
     */
    int cursorPosition;
    ProgressDialog loadingDialog;
    /**
     * String resources for the discard dialog; they switch to the 'changes' wording when existing
     * local chords are edited.
     */
    int discardTitle = R.string.discard_lyrics_title, discardMessage = R.string.discard_lyrics_message;
    /**
     * Builder used to rebuild the whole text with chords from chordsMap before it is set on
     * lyricsContent.
     */
    SpannableStringBuilder contentSpannableString;
    /**
     * Chord name per character position. This map, not the spans, is what saveChords writes, so it
     * must change together with the text.
     */
    HashMap<Integer, String> chordsMap;
    DatabaseReference databaseReference, lyricsChordsRef;
    static final String TAG = "TypeChords";
    int lyrics_id, directory_id;
    Lyrics lyricsChords;
    Context context;
    String lyrics_content;
    Menu menu;
    MenuItem saveMenuItem;
    SpannableString saveMenuItemTitle;
    boolean isOnlineLyrics = false;
    String onlineLyricsId;
    /**
     * Positions where a newline was replaced by a space and newline to carry a chord; the shown
     * code only ever adds entries.
     */
    private ArrayList<Integer> newLineSpace;
    /**
     * Count of recorded newline spaces after the cursor; addChord resets and recomputes it on each
     * call.
     */
    private int newLineSpaceCounter = 0;
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_type_chords_lyrics);

        context = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        toolbar = findViewById(R.id.type__chords_lyrics_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);

        lyricsContent = findViewById(R.id.lyricsContent);
        chordsButton = findViewById(R.id.chordsButton);
        chordsMap = new HashMap<>();
        newLineSpace =  new ArrayList<>();

        Intent intent = getIntent();
        // Missing ids default to 0, and is_online_lyrics chooses between intent-supplied lyrics
        // saved to Firebase and lyrics loaded from and saved to the local repositories.
        lyrics_id = intent.getIntExtra("lyrics_id", 0);
        directory_id = intent.getIntExtra("directory_id", 0);
        isOnlineLyrics = intent.getBooleanExtra("is_online_lyrics", false);

        if (isOnlineLyrics) {
            onlineLyricsId = intent.getStringExtra("_lyrics_id");
            // The chords arrive serialized in the intent; when they are present, the activity
            // treats the session as editing existing chords.
            chordsMap = (HashMap<Integer, String>) intent.getSerializableExtra("chords_map");
            if (chordsMap == null) {
                chordsMap = new HashMap<>();
            }else {
                isEditChords = true;
            }

            Log.d(TAG, "onlineLyricsId "+ onlineLyricsId);
            databaseReference = FirebaseDatabase.getInstance().getReference().child("prod");
            // Chords for online lyrics live under prod/lyrics/chords/<id>, with one child per
            // position.
            lyricsChordsRef = databaseReference.child("lyrics/chords/" + onlineLyricsId);
            getSupportActionBar().setTitle("Add Chords");
            lyrics_content = intent.getStringExtra("lyrics_content");
            // Here fetchChords reads chordsMap itself as its source of chords.
            fetchChords();

        }else {
            LyricsRepo lyricsRepo = new LyricsRepo(TypeChordsLyrics.this);
            lyricsChords = new Lyrics();
            lyricsChords = lyricsRepo.getLyricsById(lyrics_id);
            lyrics_content = lyricsChords.lyrics;
            // ifHasChords chooses between editing, which renders the stored chords, and adding,
            // which shows the plain lyrics.
            isEditChords = lyricsRepo.ifHasChords(lyrics_id);

            if (isEditChords) {
                getSupportActionBar().setTitle("Edit Chords");
                discardTitle = R.string.discard_changes_title;
                discardMessage = R.string.discard_changes_message;
                fetchChords();
            }else{
                getSupportActionBar().setTitle("Add Chords");
                // Newlines become <br/> so that Html.fromHtml keeps the line breaks; every rebuild
                // of the lyrics uses this same conversion, so chord positions refer to the same
                // text.
                lyricsContent.setText(Html.fromHtml(lyrics_content.replace("\n","<br/>")));
            }
        }

        lyricsContent.setTextIsSelectable(false);
        // Making the view focusable only on touch means hasFocus in addChordsDialog becomes true
        // once the user has tapped into the text.
        lyricsContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        lyricsContent.setCustomSelectionActionModeCallback (new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                // Returning false here stops the selection action mode from starting, so no cut,
                // copy or paste bar appears over the lyrics.
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
               return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {}

        });

        chordsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addChordsDialog();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissActivity();
            }
        });

        tutorialInfo();
    }

    /**
     * Shared by the toolbar close icon and the back key: it hides the keyboard, then either
     * finishes or asks to discard when hasChanges is set.
     */
    private void dismissActivity() {
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (hasChanges){
            discardDialog();
        }else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.type_chords_menu, menu);
        this.menu = menu;
        // Save starts disabled with a gray title; checkHasMapLength enables it after the first
        // change.
        menu.findItem(R.id.action_save).setEnabled(false);

        saveMenuItem = menu.findItem(R.id.action_save);

        saveMenuItemTitle = new SpannableString(saveMenuItem.getTitle());
        saveMenuItemTitle.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorDarkGray)),    0, saveMenuItemTitle.length(), 0);
        saveMenuItem.setTitle(saveMenuItemTitle);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            saveChords();
            return true;
        }
        if (id == R.id.action_change_color) {
            changeColor();
            return true;
        }
        if (id == R.id.action_remove) {
            removeAll();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the shown text from the raw lyrics and applies every chord. Local lyrics take their
     * chords from ChordsRepo and copy them into chordsMap. Online lyrics read chordsMap, so the
     * put calls rewrite the same entries.
     */
    private void fetchChords() {
        HashMap<Integer,String> hashMap;
        contentSpannableString = new SpannableStringBuilder();

        if (isOnlineLyrics) {
            hashMap = chordsMap;
        } else {
        ChordsRepo chordsRepo = new ChordsRepo(context);
        hashMap = chordsRepo.getLyricsChords(lyrics_id);
        }

        contentSpannableString.append(Html.fromHtml(lyrics_content.replace("\n","<br/>")));
        // Ascending, so each blank-line space is in the text before the positions after it.
        for (int position : new TreeMap<>(hashMap).keySet()) {
            String chord = hashMap.get(position);
            chordsMap.put(position, chord);
            appendChord(position, chord);
        }
        lyricsContent.setText(contentSpannableString);
    }

    /**
     * Replaces the character at position in contentSpannableString with a copy that carries a
     * ChordSpan, or with a space and newline when that character is a newline, and records that
     * position in newLineSpace. Example: in "Am\nG" with a chord at 2, the newline becomes " \n"
     * and the text grows by one. The colour comes from preferences, with 26c8e2 when none is
     * stored.
     */
    public void appendChord(int position, String chord) {
          try{
              SpannableStringBuilder builder = new SpannableStringBuilder();

              // A chord at the very end sits on an added space, as appendChordEdittext gives it.
              if (position == contentSpannableString.length()) {
                  contentSpannableString.append(" ");
              }
              if (position < contentSpannableString.length()) {
                  if (String.valueOf(contentSpannableString.charAt(position)).equals("\n")) {
                      newLineSpace.add(position);
                      builder.append(" " + "\n");
                      builder.setSpan(new ChordSpan(chord, preferences.getString(getString(R.string.pref_chord_color), "26c8e2")), 0, builder.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                  }else {
                      builder.append(contentSpannableString.charAt(position));
                      builder.setSpan(new ChordSpan(chord, preferences.getString(getString(R.string.pref_chord_color), "26c8e2")), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                  }
              }

              // If position is past the end, the builder stays empty. Any exception here, such as
              // an out-of-range position, is swallowed and that chord is skipped.
              contentSpannableString.replace(position, position + 1, builder);
          }catch (Exception e){

          }
    }

        /**
         * Writes chordsMap out and closes; the spans of the shown text are only logged. Both
         * branches remove the old chords first, so positions deleted in the editor do not survive.
         */
        private void saveChords() {
        loadingDialog("Saving...");

            SpannableStringBuilder sb = (SpannableStringBuilder)lyricsContent.getText();
            String mString = lyricsContent.getText().toString();
            for (int i = 0; i < sb.length(); i++) {
                int chordIndex = sb.nextSpanTransition(i, sb.length(), StyleSpan.class);

                Log.i(TAG, "saveChords: chordIndex "+ chordIndex);
                Log.i(TAG, "Found StyleSpan at:" +"\nStart: " +  sb.getSpanStart(chordIndex) + "\n End: " +
                        sb.getSpanEnd(chordIndex) + "\n Flag(s): " +  sb.getSpanFlags(chordIndex));
            }
            Log.i(TAG, "saveChords: spanStr "+ sb);

        StyleSpan[] mSpans = lyricsContent.getText().getSpans(0, lyricsContent.length(),
                StyleSpan.class);


        Log.i(TAG, "saveChords: mSpans"+ mSpans);
        Log.i(TAG, "saveChords: mSpans"+ mSpans.length);


            for (int j = 0; j < mSpans.length; j++) {

            Object span = new StyleSpan(mSpans[j].getStyle());

          if (span instanceof StyleSpan) {
            Log.i("SpannableString Spans", "Found StyleSpan at:"
                + "\nStart: " + lyricsContent.getText().getSpanStart(span)
                + "\n End: " + lyricsContent.getText().getSpanEnd(span)
                + "\n Flag(s): " + lyricsContent.getText().getSpanFlags(span));
            }
        }



        if(isOnlineLyrics){

            // Clears the whole chords node for these lyrics, then writes each position as its own
            // child key.
            lyricsChordsRef.removeValue();
            if (chordsMap.size() > 0) {
                for (int position: chordsMap.keySet()) {
                    String chord = chordsMap.get(position);
                    lyricsChordsRef.child(String.valueOf(position)).setValue(chord);
                }

            }

        }else {

            ChordsRepo chordsRepo = new ChordsRepo(context);
            LyricsRepo lyricsRepo = new LyricsRepo(context);
            // Deleting and then inserting replaces the full set; the hasChords flag becomes 1 when
            // any chord remains and 0 when all were removed.
            chordsRepo.deleteChords(lyrics_id);

            if (chordsMap.size() > 0) {
                for (int position : chordsMap.keySet()) {
                    String chord = chordsMap.get(position);
                    Chords chords = new Chords(lyrics_id, position, chord, directory_id);
                    chordsRepo.insert(chords);
                }

                lyricsRepo.updateHasChords(lyrics_id, 1);
            } else {
                lyricsRepo.updateHasChords(lyrics_id, 0);
            }

        }
        finish();
        loadingDialog.dismiss();
    }

    /**
     * Returns the word around cursorPosition with the character at the cursor in the accent
     * colour, or an empty builder when the cursor touches no word. The cursor counts as inside a
     * word from its first character through the position just after its last, so in "hello world"
     * a cursor at 5 gives "hello" and at 6 gives "world".
     */
    private SpannableStringBuilder getCurrentWord(String content, int cursorPosition) {
        SpannableStringBuilder contentSpannableString = new SpannableStringBuilder();
        contentSpannableString.append(content);

        SpannableStringBuilder wordSpannableString = new SpannableStringBuilder();
        // At the end of the text there is no character to colour, so a coloured space is appended
        // to both copies instead.
        if (cursorPosition < lyricsContent.getText().length()) {
            wordSpannableString.append(content.charAt(cursorPosition));
        }else {
            wordSpannableString.append(" ");
            contentSpannableString.append(" ");
        }
        int color = getResources().getColor(R.color.colorAccent);
        wordSpannableString.setSpan(new ForegroundColorSpan(color), 0, wordSpannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        contentSpannableString.replace(cursorPosition, cursorPosition + 1, wordSpannableString);

        // \w matches only letters, digits and underscore, so a cursor on punctuation between
        // spaces gives an empty result.
        Pattern p = Pattern.compile("\\w+");
        Matcher m = p.matcher(contentSpannableString);

        SpannableStringBuilder resultWordSpannableString = new SpannableStringBuilder();
        while(m.find()) {
            if ((m.start() <= cursorPosition) && (cursorPosition <= m.end())) {
                resultWordSpannableString.append(contentSpannableString.subSequence(m.start(), m.end()));
                break;
            }
        }
        return resultWordSpannableString;
    }

    /**
     * Opens the chord dialog for the cursor position, titled with the word under it and prefilled
     * with any chord stored at exactly that position. An existing chord gets Update and Delete
     * buttons, a new position gets Add, and every path sets hasChanges.
     */
    private void addChordsDialog(){
        // Without focus the previous cursorPosition is reused, which is 0 before any tap.
        if (lyricsContent.hasFocus()) {
            cursorPosition = lyricsContent.getSelectionStart();
        }

        String existing_chord = chordsMap.get(cursorPosition);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        if (existing_chord != null){
            spannableStringBuilder.append("Edit chord on '");
        }else {
            spannableStringBuilder.append("Add chord on '");
        }

        String mString = lyricsContent.getText().toString();
        String word = getCurrentWord(mString,cursorPosition).toString();

        // With no word at the cursor, a coloured underscore stands in its place in the title.
        if (word.isEmpty()){
            SpannableStringBuilder noWordSpannableString = new SpannableStringBuilder();
            noWordSpannableString.append("_");
            int color = getResources().getColor(R.color.colorAccent);
            noWordSpannableString.setSpan(new ForegroundColorSpan(color), 0, noWordSpannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.append(noWordSpannableString);

        }else {
            spannableStringBuilder.append(getCurrentWord(mString,cursorPosition));
        }


        spannableStringBuilder.append("'");

        final MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title(spannableStringBuilder)
                .inputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PERSON_NAME |
                InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                .negativeText(R.string.cancel_button_title)
                .alwaysCallInputCallback()
                .input(R.string.chord_hint, 0, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        }
                }).show();

        dialog.getInputEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int action, KeyEvent event) {
                String chord = dialog.getInputEditText().getText().toString().trim();
                // Either the Enter key or the keyboard's Done action adds the trimmed text, as the
                // positive button does.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (action == EditorInfo.IME_ACTION_DONE)) {
                    hasChanges = true;
                    addChord(chord);
                    dialog.dismiss();
                }
                return false;
            }
        });

        dialog.getInputEditText().setText(existing_chord);

        if (existing_chord != null){
            dialog.setActionButton(DialogAction.NEUTRAL, R.string.action_delete);
            dialog.getActionButton(DialogAction.NEUTRAL).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hasChanges = true;
                            // The character now shown at the cursor is passed so that deleteChord
                            // can put back a copy without the span.
                            deleteChord(String.valueOf(lyricsContent.getText().charAt(cursorPosition)));
                            dialog.dismiss();
                        }
                    });


            dialog.setActionButton(DialogAction.POSITIVE, R.string.action_update);
            dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hasChanges = true;
                            String chord = dialog.getInputEditText().getText().toString().trim();
                            addChord(chord);
                            dialog.dismiss();
                        }
                    });

        }else {
            dialog.setActionButton(DialogAction.POSITIVE, R.string.action_add);
            dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hasChanges = true;

                            String chord = dialog.getInputEditText().getText().toString().trim();
                            addChord(chord);
                            dialog.dismiss();

                        }
                    });

        }

    }

    /**
     * Removes the chord at cursorPosition by inserting a plain copy of the character before the
     * spanned one, which shifts one place right, and then deleting that shifted original. A space
     * on a line that hasEmptyLine reports as blank is put back as a newline. The map entry for
     * cursorPosition is then removed and Save is re-checked.
     */
    private void deleteChord(String chord) {

        Log.i(TAG, "deleteChord: "+ chord);

        if (chord != null) {
            if (chord.equals(" ") && hasEmptyLine(cursorPosition)) {
                lyricsContent.getText().insert(cursorPosition, "\n");
            }else {
                lyricsContent.getText().insert(cursorPosition, chord);
            }
            lyricsContent.getText().delete(cursorPosition + 1, cursorPosition + 2);
        }else {
            // Not reached from addChordsDialog, whose String.valueOf never returns null.
            lyricsContent.getText().delete(cursorPosition, cursorPosition + 1);

        }

        chordsMap.remove(cursorPosition);
        lyricsContent.setSelection(cursorPosition);
        checkHasMapLength();
    }

    /**
     * Reports whether index sits on a blank line, using a backward and a forward scan of the shown
     * text; it returns true only when both flags are set.
     */
    private boolean hasEmptyLine(int index){

        boolean beforeIsEmpty=false, afterIsEmpty=false;

        // The backward scan stops at the nearest newline before index, so beforeIsEmpty is true
        // whenever any earlier line exists.
        for (int i = index-1; i >= 0 ; i--) {
            final char charAt = lyricsContent.getText().charAt(i);
            Log.i(TAG, "hasEmptyLine: before text " +String.valueOf(charAt));
            if (String.valueOf(charAt).contains("\n")) {
                beforeIsEmpty = true;
                break;
            } else if (Character.isWhitespace(charAt)){
                String.valueOf(charAt);
            }

        }

        for (int j = index; j < lyricsContent.length(); j++) {
            Log.i(TAG, "hasEmptyLine: index" +j);
            final char charAt = lyricsContent.getText().charAt(j);
            Log.i(TAG, "hasEmptyLine: after text " +String.valueOf(charAt));
            if (Character.isWhitespace(charAt) && String.valueOf(charAt) == " ") {
                if (String.valueOf(charAt).contains("\n")) {
                    afterIsEmpty = true;
                    break;
                }
            } else {
                break;
            }
        }

        Log.i(TAG, "hasEmptyLine: beforeIsEmpty " + String.valueOf(beforeIsEmpty));
        Log.i(TAG, "hasEmptyLine: afterIsEmpty " +String.valueOf(afterIsEmpty));

        if (beforeIsEmpty && afterIsEmpty) {
            return true;
        }else {
            return false;
        }

    }

    /**
     * Stores the chord and shows it. When the cursor is on a newline, the number of recorded
     * newline spaces after the cursor is subtracted from the position. Example: with newLineSpace
     * [5, 20] and the cursor at 12 on a newline, one entry is counted, so the chord is stored and
     * drawn at 11.
     */
    private void addChord(String chord) {
        newLineSpaceCounter = 0;
        int index = cursorPosition;

        // The length check keeps charAt in range when the cursor is at the very end.
        if (cursorPosition < lyricsContent.length() && String.valueOf(lyricsContent.getText().charAt(cursorPosition)).contains("\n")) {
            for (int i = 0; i < newLineSpace.size(); i++) {
                if (newLineSpace.get(i) > cursorPosition) {
                    newLineSpaceCounter++;
                }
            }
        }

        int position  = index - newLineSpaceCounter;
        // A chord already at this position is overwritten, which is how Update works.
        chordsMap.put(position, chord);

        appendChordEdittext(position, chord);
        checkHasMapLength();
    }

    /**
     * Does the same replacement as appendChord but directly on the shown text, then puts the
     * cursor back on the chord's character.
     */
    private void appendChordEdittext(int position,  String chord) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Bounded by the shown text's length.
        if (position < lyricsContent.length()) {

            if (String.valueOf(lyricsContent.getText().charAt(position)).contains("\n")) {
                newLineSpace.add(position);
                builder.append(" " + "\n");
            }else {

                builder.append(lyricsContent.getText().charAt(position));
            }

        } else {
            // At the very end there is no character, so an added space carries the chord.
            lyricsContent.append(" ");
            builder.append(" ");
        }

        ChordSpan span = new ChordSpan(chord , preferences.getString(getString(R.string.pref_chord_color), "26c8e2"));
        builder.setSpan(span,0,builder.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        lyricsContent.setText(lyricsContent.getText().replace(position, position + 1, builder));
        lyricsContent.setSelection(position);
    }

    /**
     * While any chord exists, enables Save with a black title. It also does so when editing
     * existing chords with none left, so that removing them can be saved. Otherwise it disables
     * Save with a gray title. It relies on menu and saveMenuItem, which onCreateOptionsMenu sets.
     */
    private void checkHasMapLength() {
        if (chordsMap.size() == 0){

            if (!isEditChords){
                menu.findItem(R.id.action_save).setEnabled(false);
                saveMenuItemTitle.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorDarkGray)), 0, saveMenuItemTitle.length(), 0);
                saveMenuItem.setTitle(saveMenuItemTitle);
            }else {
                menu.findItem(R.id.action_save).setEnabled(true);
                saveMenuItemTitle.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorBlack)), 0, saveMenuItemTitle.length(), 0);
                saveMenuItem.setTitle(saveMenuItemTitle);
            }

        }else {
            menu.findItem(R.id.action_save).setEnabled(true);
            saveMenuItemTitle.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorBlack)), 0, saveMenuItemTitle.length(), 0);
            saveMenuItem.setTitle(saveMenuItemTitle);
        }
    }

    private void loadingDialog(String message) {
        // Indeterminate progress dialog with an empty title; saveChords dismisses it.
        loadingDialog = ProgressDialog.show(TypeChordsLyrics.this, "", message, true);
    }

    private void changeColor() {

        // Opens the picker preset to the accent colour; the choice comes back through
        // onColorSelected.
        ColorPickerDialog.newBuilder().setColor(getResources().getColor(R.color.colorAccent)).show(TypeChordsLyrics.this);


    }

    @Override
    public void onColorSelected(int dialogId, int color) {

        if (dialogId == 0) {
            SharedPreferences.Editor editor = preferences.edit();
            // Stored through Integer.toHexString, so an opaque colour keeps its alpha digits; for
            // example, 0xFF26C8E2 becomes ff26c8e2.
            editor.putString(getString(R.string.pref_chord_color), Integer.toHexString(color));
            editor.commit();

            // Rebuilds the text from the raw lyrics so that every ChordSpan is created again with
            // the new colour, in ascending position order as in fetchChords, and then restores the
            // cursor.
            if (chordsMap.size() > 0) {
                cursorPosition = lyricsContent.getSelectionStart();
                contentSpannableString = new SpannableStringBuilder();
                contentSpannableString.append(Html.fromHtml(lyrics_content.replace("\n", "<br/>")));
                for (int chord_position : new TreeMap<>(chordsMap).keySet()) {
                    String chord = chordsMap.get(chord_position);
                    appendChord(chord_position, chord);
                }

                lyricsContent.setText(contentSpannableString);
                lyricsContent.setSelection(cursorPosition);
            }
        }
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }

    /**
     * After confirmation, clears every chord and restores the plain lyrics text; with no chords,
     * it does nothing. Afterwards Save stays enabled only when existing chords were being edited.
     */
    private void removeAll() {

        if (chordsMap.size() > 0) {
            new MaterialDialog.Builder(context)
                    .title(R.string.remove_all)
                    .content("Are you sure you want to remove all added chords?")
                    .positiveText("Remove")
                    .negativeText(R.string.cancel_button_title)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            chordsMap.clear();
                            hasChanges = true;
                            lyricsContent.setText(Html.fromHtml(lyrics_content.replace("\n","<br/>")));
                            checkHasMapLength();

                        }
                    }).show();
        }
    }

    /**
     * Discard finishes without saving; Cancel only closes the dialog.
     */
    private void discardDialog() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

        // Setting Dialog Title
        alertDialog.setTitle(discardTitle);
        // Setting Dialog Message
        alertDialog.setMessage(discardMessage);

        // Setting Positive Button
        alertDialog.setPositiveButton(R.string.discard_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });


        // Setting Negative Button
        alertDialog.setNegativeButton(R.string.cancel_button_title, null);


        // Showing Alert Message
        alertDialog.show();


    }

    @Override
    public void onBackPressed() {
        dismissActivity();
    }

    private void fontSizePreferences(){
        // FONT SIZE
        String fontSize = preferences.getString(getString(R.string.change_font_size), "18");
        // A non-numeric stored value makes parseInt throw; with no stored value the size is 18 sp.
        lyricsContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(fontSize));
    }

    /**
     * Maps the stored values "0" to "5" to a line-height multiplier from 1.0 to 1.5 in steps of
     * 0.1; any other value keeps 1.0.
     */
    private void lineSpacingPreferences(){
        // Line Spacing.
        String lineSpacing = preferences.getString(getString(R.string.pref_line_spacing), "0");
        float lineSpace = 1;
        switch (lineSpacing) {
            case "0":
                lineSpace = 1;
                break;
            case "1":
                lineSpace = (float) 1.1;
                break;
            case "2":
                lineSpace = (float) 1.2;
                break;
            case "3":
                lineSpace = (float) 1.3;
                break;
            case "4":
                lineSpace = (float) 1.4;
                break;
            case "5":
                lineSpace = (float) 1.5;
                break;
        }
        lyricsContent.setLineSpacing(0, lineSpace);
    }

    @Override
    protected void onResume() {
        // Preferences are read again on every resume, so changes made in settings show on return.
        super.onResume();

        fontSizePreferences();

        lineSpacingPreferences();

        textAlignmentPreferences();
    }

    private void textAlignmentPreferences() {

        // Text Alignment
        String textAlignment = preferences.getString(getString(R.string.change_text_alignment), "LEFT");
        // An unknown value leaves the gravity unchanged.
        switch (textAlignment) {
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
     * Shown on every open until the user picks 'Never show again'; Continue leaves the flag set.
     */
    private void tutorialInfo() {
        boolean firstTime = preferences.getBoolean("firstTimeToAddChords", true);
        if (firstTime) {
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
                        }
                    }).show();
        }
    }

}
