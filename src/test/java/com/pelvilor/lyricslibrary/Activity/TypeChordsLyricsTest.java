/*
 * Robolectric tests for TypeChordsLyrics on a lyric stored through LyricsRepo. Chords are added
 * with the chord button or removed through the menu, then saved and checked in ChordsRepo and the
 * lyric's hasChords flag. The editor is then reopened to see a ChordSpan back on each stored
 * offset. Offsets are character indices into the shown text; a chord placed on an empty line or
 * past the end gets a space to carry it, and that space is still in the text after reopening.
 */
package com.pelvilor.lyricslibrary.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelvilor.lyricslibrary.Models.Chords;
import com.pelvilor.lyricslibrary.Models.Lyrics;
import com.pelvilor.lyricslibrary.Module.ChordSpan;
import com.pelvilor.lyricslibrary.Module.ChordsRepo;
import com.pelvilor.lyricslibrary.Module.LyricsRepo;
import com.pelvilor.lyricslibrary.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chord editor on a saved local lyric.
 */
@RunWith(RobolectricTestRunner.class)
public class TypeChordsLyricsTest {

    /**
     * Each test gets a new folder for its database file, deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final LyricsRepo lyricsRepo = new LyricsRepo(context);
    /**
     * The repositories seed lyrics and chords directly and read back what the editor saved.
     */
    private final ChordsRepo chordsRepo = new ChordsRepo(context);

    @Before
    public void setUp() {
        System.setProperty("lyricslibrary.db.file", new File(tmp.getRoot(), "db.json").getPath());
        // With the first-time chord flag off, the chord button opens the chord input dialog at
        // once, which addChord expects to be the latest dialog.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("firstTimeToAddChords", false).commit();
    }

    @Test
    public void chordsAreSavedAndReopenOnTheirCharacters() {
        int id = insertLyrics("Verse\n\nAnd the last line here", 0);
        TypeChordsLyrics editor = open(id);
        assertEquals("Add Chords", toolbar(editor).getTitle().toString());
        // Save stays disabled until the chords differ from the stored ones.
        assertFalse(save(editor).isEnabled());

        // A chord on the blank line gets a space to sit on; the second is on the 'l' of "line".
        addChord(editor, 6, "C");
        // 21 counts the space already inserted at 6: "line" starts at 20 in the original text and
        // at 21 after that insertion.
        addChord(editor, 21, "G");
        assertTrue(save(editor).isEnabled());
        shadowOf(editor).clickMenuItem(R.id.action_save);
        idle();
        assertTrue(editor.isFinishing());
        HashMap<Integer, String> expected = new HashMap<>();
        expected.put(6, "C");
        expected.put(21, "G");
        assertEquals(expected, chordsRepo.getLyricsChords(id));
        // hasChords goes from 0 to 1 once a chord is saved.
        assertEquals(1, lyricsRepo.getLyricsById(id).hasChords);

        editor = open(id);
        // A lyric that already has chords opens with the edit title instead of the add title.
        assertEquals("Edit Chords", toolbar(editor).getTitle().toString());
        assertEquals("Verse\n \nAnd the last line here", content(editor).getText().toString());
        assertEquals(Arrays.asList(6, 21), chordStarts(content(editor)));
    }

    @Test
    public void aChordCanBeAddedAtTheEndOfTheLyrics() {
        int id = insertLyrics("Amazing grace", 0);
        TypeChordsLyrics editor = open(id);
        // 13 is the text length, so the cursor is past the last character and a trailing space is
        // appended for the chord.
        addChord(editor, 13, "G");
        assertEquals("Amazing grace ", content(editor).getText().toString());
        assertEquals(Arrays.asList(13), chordStarts(content(editor)));
        shadowOf(editor).clickMenuItem(R.id.action_save);
        idle();
        assertEquals("G", chordsRepo.getLyricsChords(id).get(13));

        editor = open(id);
        assertEquals("Amazing grace ", content(editor).getText().toString());
        assertEquals(Arrays.asList(13), chordStarts(content(editor)));
    }

    @Test
    public void aChordAtALineEndLeavesTheLyricsTextAsItIs() {
        int id = insertLyrics("Verse\nLine\n\nEnd", 0);
        TypeChordsLyrics editor = open(id);
        // Offset 11 is the empty line between "Line\n" and "\nEnd", so a space is inserted there
        // and the chord sits on it.
        addChord(editor, 11, "C");
        assertEquals("Verse\nLine\n \nEnd", content(editor).getText().toString());

        // The cursor on the line break after "Verse", with a blank-line space after it.
        addChord(editor, 5, "G");
        // Offset 5 holds a line break, not an empty line, so no space is added and the text stays
        // the same.
        assertEquals("Verse\nLine\n \nEnd", content(editor).getText().toString());
    }

    @Test
    public void removingEveryChordOfASavedLyricCanBeSaved() {
        // Seeded with hasChords 1 and two chords, the editor shows both and save starts disabled.
        int id = insertLyrics("Amazing grace", 1);
        chordsRepo.insert(new Chords(id, 0, "Am", 0));
        chordsRepo.insert(new Chords(id, 8, "G", 0));
        TypeChordsLyrics editor = open(id);
        assertEquals(Arrays.asList(0, 8), chordStarts(content(editor)));
        assertFalse(save(editor).isEnabled());

        shadowOf(editor).clickMenuItem(R.id.action_remove);
        // Positive confirms removing all chords; the emptied chord set counts as a change and
        // enables save.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(0, chordStarts(content(editor)).size());
        assertTrue(save(editor).isEnabled());
        shadowOf(editor).clickMenuItem(R.id.action_save);
        idle();

        assertTrue(chordsRepo.getLyricsChords(id).isEmpty());
        assertEquals(0, lyricsRepo.getLyricsById(id).hasChords);
        // Saving with no chords clears the rows and the flag but keeps the lyric text as stored.
        assertEquals("Amazing grace", lyricsRepo.getLyricsById(id).lyrics);
    }

    // ---- helpers

    private int insertLyrics(String content, int hasChords) {
        Lyrics lyrics = new Lyrics();
        lyrics.title = "Song";
        lyrics.lyrics = content;
        lyrics.hasChords = hasChords;
        return lyricsRepo.insert(lyrics);
    }

    private TypeChordsLyrics open(int id) {
        // directory_id is 0 for every lyric opened here.
        Intent intent = new Intent(context, TypeChordsLyrics.class).putExtra("lyrics_id", id).putExtra("directory_id", 0);
        TypeChordsLyrics editor = Robolectric.buildActivity(TypeChordsLyrics.class, intent).setup().get();
        idle();
        return editor;
    }

    private static void addChord(TypeChordsLyrics editor, int position, String chord) {
        EditText content = content(editor);
        content.requestFocus();
        content.setSelection(position);
        editor.findViewById(R.id.chordsButton).performClick();
        MaterialDialog chordDialog = dialog();
        chordDialog.getInputEditText().setText(chord);
        chordDialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Drains the looper so the chord dialog's result is applied before the caller reads the
        // text or spans.
        idle();
    }

    private static List<Integer> chordStarts(EditText content) {
        Editable text = content.getText();
        List<Integer> starts = new ArrayList<>();
        // Starts are sorted so the result can be compared with an ascending list whatever order
        // getSpans returns the spans in.
        for (ChordSpan span : text.getSpans(0, text.length(), ChordSpan.class)) starts.add(text.getSpanStart(span));
        Collections.sort(starts);
        return starts;
    }

    private static EditText content(TypeChordsLyrics editor) {
        return editor.findViewById(R.id.lyricsContent);
    }

    private static Toolbar toolbar(TypeChordsLyrics editor) {
        return editor.findViewById(R.id.type__chords_lyrics_toolbar);
    }

    private static MenuItem save(TypeChordsLyrics editor) {
        return toolbar(editor).getMenu().findItem(R.id.action_save);
    }

    private static MaterialDialog dialog() {
        // Idles first so a dialog posted to the looper is showing before the latest one is read;
        // the cast assumes it is a MaterialDialog.
        idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
