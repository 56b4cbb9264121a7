/*
 * Robolectric tests for TypeLyrics, the editor that writes a new lyric or updates a stored one.
 * They cover the save dialog and its title rules, chord spans staying on their characters through
 * edits, the chord tutorial, chord colour, blank-line placeholder spaces, and photo capture
 * through the image cropper. Lyrics, chords and folders are seeded and read back through the
 * repositories, against a database file in a per-test temporary folder. After each chord action or
 * text edit, waitForChordShift flushes AsyncTask's executor and the main looper, so the editor's
 * positions are settled before anything is checked.
 */
package com.pelvilor.lyricslibrary.Activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelvilor.lyricslibrary.Models.Chords;
import com.pelvilor.lyricslibrary.Models.Directory;
import com.pelvilor.lyricslibrary.Models.Lyrics;
import com.pelvilor.lyricslibrary.Module.ChordSpan;
import com.pelvilor.lyricslibrary.Module.ChordsRepo;
import com.pelvilor.lyricslibrary.Module.DirectoryRepo;
import com.pelvilor.lyricslibrary.Module.LyricsRepo;
import com.pelvilor.lyricslibrary.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Writing, editing and capturing lyrics in TypeLyrics, with chords saved to SQLite.
 */
@RunWith(RobolectricTestRunner.class)
public class TypeLyricsTest {

    /**
     * A new folder per test for its database file, removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final LyricsRepo lyricsRepo = new LyricsRepo(context);
    private final ChordsRepo chordsRepo = new ChordsRepo(context);
    /**
     * Default preferences, assigned in setUp; used to turn the chord tutorial on and to read the
     * stored chord colour.
     */
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        System.setProperty("lyricslibrary.db.file", new File(tmp.getRoot(), "db.json").getPath());
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The chord tutorial is off unless a test turns it on, so the chord button opens the chord
        // dialog directly.
        preferences.edit().putBoolean("firstTimeToAddChords", false).commit();
    }

    @Test
    public void newLyricIsSavedInItsFolderOnlyOnceItHasATitle() {
        // The new folder's id is passed as _Directory_Id so the new lyric is stored under it.
        int folder = new DirectoryRepo(context).insert(new Directory(0, "Hymns", 0));
        TypeLyrics typeLyrics = open(new Intent(context, TypeLyrics.class).putExtra("_Directory_Id", folder));
        // The chord button is hidden while the editor is empty and shown once it has text.
        assertEquals(View.GONE, typeLyrics.findViewById(R.id.chordButton).getVisibility());
        editor(typeLyrics).setText("Amazing grace");
        assertEquals(View.VISIBLE, typeLyrics.findViewById(R.id.chordButton).getVisibility());

        AlertDialog info = saveDialog(typeLyrics);
        // Walked depth-first, the first EditText in the save dialog is the title and the second
        // the artist, as the saved values below show.
        List<EditText> fields = editTexts(info.getWindow().getDecorView(), new ArrayList<EditText>());
        assertFalse(info.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        fields.get(0).setText("   ");
        // A title of only spaces keeps save disabled, just as an empty one does.
        assertFalse(info.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        fields.get(0).setText(" Grace ");
        // " Grace " is stored trimmed, as "Grace".
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(typeLyrics.isFinishing());
        ArrayList<HashMap<String, String>> rows = lyricsRepo.getLyricsList(folder, "title");
        assertEquals(1, rows.size());
        Lyrics saved = lyricsRepo.getLyricsById(Integer.parseInt(rows.get(0).get("lyrics_id")));
        assertEquals("Grace", saved.title);
        assertEquals("", saved.artist);
        assertEquals("Amazing grace", saved.lyrics);
        assertEquals(0, saved.hasChords);
        // Folder 0 stays empty, so the lyric went only into the folder it was opened with.
        assertEquals(0, lyricsRepo.getLyricsList(0, "title").size());
    }

    @Test
    public void editingALyricKeepsEachChordOnItsCharacter() {
        int id = insertLyrics("Amazing grace how sweet", 3);
        chordsRepo.insert(new Chords(id, 8, "G", 3));
        TypeLyrics typeLyrics = openForUpdate(id);
        EditText editor = editor(typeLyrics);
        // G sits on the 'g' of "grace" at offset 8.
        assertEquals(8, editor.getText().getSpanStart(chords(editor)[0]));

        // Worked through: inserting "Oh " moves G from 8 to 11; deleting 3 to 11 removes "Amazing
        // " and brings G back to 3, still on the same 'g'.
        editor.getText().insert(0, "Oh ");
        waitForChordShift();
        editor.getText().delete(3, 11);
        waitForChordShift();
        // D goes on the 'O' at 0, giving the map {0: D, 3: G} that is saved.
        addChord(typeLyrics, 0, "D");
        AlertDialog info = saveDialog(typeLyrics);
        editTexts(info.getWindow().getDecorView(), new ArrayList<EditText>()).get(1).setText("Newton");
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        Lyrics saved = lyricsRepo.getLyricsById(id);
        assertEquals("Oh grace how sweet", saved.lyrics);
        assertEquals("Newton", saved.artist);
        // The update keeps the lyric in folder 3, the folder passed as _Directory_Id.
        assertEquals(3, saved.directory_path_id);
        assertEquals(1, saved.hasChords);
        HashMap<Integer, String> expected = new HashMap<>();
        expected.put(0, "D");
        expected.put(3, "G");
        assertEquals(expected, chordsRepo.getLyricsChords(id));

        // Given the title and artist of another lyric in its folder, an edit asks before saving.
        int other = insertLyrics("Through many dangers", 3);
        info = saveDialog(openForUpdate(other));
        editTexts(info.getWindow().getDecorView(), new ArrayList<EditText>()).get(1).setText("Newton");
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The prompt is an AppCompat alert, so its title view is read by the AppCompat alertTitle
        // id.
        TextView asked = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(context.getString(R.string.lyrics_exist_title), asked.getText().toString());
        // Nothing is written for the second lyric before the prompt is answered.
        assertEquals("", lyricsRepo.getLyricsById(other).artist);
    }

    @Test
    public void chordsFollowTheirCharactersWhenTypingAtThemOrDeletingARange() {
        // Offsets: D on 'A' at 0, G on the 'g' of "grace" at 8, C on the 'h' of "how" at 14.
        int id = insertLyrics("Amazing grace how sweet", 3);
        chordsRepo.insert(new Chords(id, 0, "D", 3));
        chordsRepo.insert(new Chords(id, 8, "G", 3));
        chordsRepo.insert(new Chords(id, 14, "C", 3));
        TypeLyrics typeLyrics = openForUpdate(id);
        EditText editor = editor(typeLyrics);

        // Typed at G's offset, the text goes before the 'g' and G moves with it.
        editor.getText().insert(8, "a ");
        // After the insert the text is "Amazing a grace how sweet", with D at 0, G at 10 and C at
        // 16.
        waitForChordShift();
        // A selection holding D and G is deleted: both go with their characters, C moves back.
        editor.getText().delete(0, 12);
        // Deleting 0 to 12 removes "Amazing a gr"; D at 0 and G at 10 lie in that range and are
        // dropped, while C moves from 16 to 4.
        waitForChordShift();
        assertEquals("ace how sweet", editor.getText().toString());
        // Saved without touching the save dialog's fields, so title and artist keep their stored
        // values.
        saveDialog(typeLyrics).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        HashMap<Integer, String> expected = new HashMap<>();
        expected.put(4, "C");
        assertEquals(expected, chordsRepo.getLyricsChords(id));
    }

    @Test
    public void theChordMapFollowsAnEditBeforeTheNextChordAction() throws Exception {
        int id = insertLyrics("Amazing grace", 3);
        chordsRepo.insert(new Chords(id, 8, "G", 3));
        TypeLyrics typeLyrics = openForUpdate(id);
        EditText editor = editor(typeLyrics);

        // Another task holds AsyncTask's executor: the chords must still have moved at once.
        CountDownLatch release = new CountDownLatch(1);
        // This task sits on the serial executor for up to 5 seconds, so any chord shift queued
        // behind it cannot run during the try block.
        AsyncTask.execute(() -> {
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            editor.getText().insert(0, "Oh ");
            editor.requestFocus();
            // After "Oh " the 'g' of "grace" is at 11, so the dialog finds G there only if the
            // chord map already moved by 3.
            editor.setSelection(11);
            typeLyrics.findViewById(R.id.chordButton).performClick();
            MaterialDialog chordDialog = dialog();
            assertEquals("Edit chord on 'grace'", chordDialog.getTitleView().getText().toString());
            assertEquals("G", chordDialog.getInputEditText().getText().toString());
        } finally {
            // Releasing the latch ends the blocking task at once instead of after its 5 second
            // timeout, so later work on the executor is not held up.
            release.countDown();
        }
    }

    @Test
    public void aChordCanBeAddedAtTheEndOfTheText() {
        TypeLyrics typeLyrics = open(new Intent(context, TypeLyrics.class));
        editor(typeLyrics).setText("Amazing");
        // 7 is the length of "Amazing", so the chord goes past the end and a space is appended for
        // it.
        addChord(typeLyrics, 7, "D");
        EditText editor = editor(typeLyrics);
        assertEquals("Amazing ", editor.getText().toString());
        assertEquals(7, editor.getText().getSpanStart(chords(editor)[0]));

        AlertDialog info = saveDialog(typeLyrics);
        editTexts(info.getWindow().getDecorView(), new ArrayList<EditText>()).get(0).setText("Song");
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The new lyric's id is not known here, so it is found by its title through search.
        int id = Integer.parseInt(lyricsRepo.getSearchLyricsList("Song").get(0).get("lyrics_id"));
        assertEquals("Amazing ", lyricsRepo.getLyricsById(id).lyrics);
        assertEquals("D", chordsRepo.getLyricsChords(id).get(7));
    }

    @Test
    public void continueInTheChordTutorialOpensTheChordDialog() {
        // Turned on for this test only; setUp turns it off again for the next one.
        preferences.edit().putBoolean("firstTimeToAddChords", true).commit();
        TypeLyrics typeLyrics = open(new Intent(context, TypeLyrics.class));
        editor(typeLyrics).setText("Amazing grace");
        editor(typeLyrics).requestFocus();
        editor(typeLyrics).setSelection(0);
        typeLyrics.findViewById(R.id.chordButton).performClick();
        MaterialDialog tutorial = dialog();
        // Positive on the tutorial continues to a separate chord dialog.
        tutorial.getActionButton(DialogAction.POSITIVE).performClick();

        MaterialDialog chordDialog = dialog();
        assertTrue(chordDialog != tutorial);
        // The title names the word under the cursor, here the word at offset 0.
        assertEquals("Add chord on 'Amazing'", chordDialog.getTitleView().getText().toString());
        // Continuing from the tutorial does not clear the first-time flag.
        assertTrue(preferences.getBoolean("firstTimeToAddChords", false));
    }

    @Test
    public void chordOnABlankLineStaysPutThroughReopenAndColourChangeUntilRemoved() throws Exception {
        TypeLyrics typeLyrics = open(new Intent(context, TypeLyrics.class));
        editor(typeLyrics).setText("Verse\n\nEnd");
        // Offset 6 is the empty line, so a space is inserted there and saved with the text.
        addChord(typeLyrics, 6, "C");
        AlertDialog info = saveDialog(typeLyrics);
        editTexts(info.getWindow().getDecorView(), new ArrayList<EditText>()).get(0).setText("Song");
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        int id = Integer.parseInt(lyricsRepo.getSearchLyricsList("Song").get(0).get("lyrics_id"));
        assertEquals("Verse\n \nEnd", lyricsRepo.getLyricsById(id).lyrics);
        assertEquals("C", chordsRepo.getLyricsChords(id).get(6));

        typeLyrics = openForUpdate(id);
        shadowOf(typeLyrics).clickMenuItem(R.id.action_change_color);
        idle();
        // The colour picker is a DialogFragment found by its tag; its dialog is an AppCompat
        // AlertDialog.
        DialogFragment picker = (DialogFragment) typeLyrics.getSupportFragmentManager().findFragmentByTag("color-picker-dialog");
        AlertDialog pickerDialog = (AlertDialog) picker.getDialog();
        // The neutral button switches the picker to the view with the hex field.
        pickerDialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        EditText hex = pickerDialog.findViewById(R.id.cpv_hex);
        hex.requestFocus();
        hex.setText("FF0000");
        pickerDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        waitForChordShift();

        // The colour is stored as lowercase ARGB hex with full alpha: "FF0000" becomes "ffff0000".
        assertEquals("ffff0000", preferences.getString(context.getString(R.string.pref_chord_color), ""));
        EditText editor = editor(typeLyrics);
        assertEquals("Verse\n \nEnd", editor.getText().toString());
        // After the colour change there is still one span at 6, and the placeholder space is not
        // doubled.
        ChordSpan[] spans = chords(editor);
        assertEquals(1, spans.length);
        assertEquals(6, editor.getText().getSpanStart(spans[0]));
        // The span's private color field is read by reflection to see that it took the new colour.
        Field color = ChordSpan.class.getDeclaredField("color");
        color.setAccessible(true);
        assertEquals(0xffff0000, color.getInt(spans[0]));

        saveDialog(typeLyrics).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Verse\n \nEnd", lyricsRepo.getLyricsById(id).lyrics);
        assertEquals("C", chordsRepo.getLyricsChords(id).get(6));
        // Saving again without changes keeps the single chord.
        assertEquals(1, chordsRepo.getLyricsChords(id).size());

        typeLyrics = openForUpdate(id);
        shadowOf(typeLyrics).clickMenuItem(R.id.action_remove);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Removing all chords takes the spans out while the editor stays open.
        assertEquals(0, chords(editor(typeLyrics)).length);
        saveDialog(typeLyrics).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(chordsRepo.getLyricsChords(id).isEmpty());
        assertEquals(0, lyricsRepo.getLyricsById(id).hasChords);
    }

    @Test
    public void aBlankLinePlaceholderKeepsOneLineBreakAndBackLeavesUnchangedLyrics() {
        int id = insertLyrics("Verse\n \nEnd", 0);
        chordsRepo.insert(new Chords(id, 6, "C", 0));
        TypeLyrics typeLyrics = openForUpdate(id);
        // Back on an unchanged lyric finishes the editor.
        typeLyrics.onBackPressed();
        idle();
        assertTrue(typeLyrics.isFinishing());

        // After every chord is removed the placeholder stays in the text; a new chord reuses it.
        typeLyrics = openForUpdate(id);
        shadowOf(typeLyrics).clickMenuItem(R.id.action_remove);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Offset 6 still holds the placeholder space, so D sits on it and no second space is
        // inserted.
        addChord(typeLyrics, 6, "D");
        EditText editor = editor(typeLyrics);
        assertEquals("Verse\n \nEnd", editor.getText().toString());
        assertEquals(6, editor.getText().getSpanStart(chords(editor)[0]));
    }

    @Test
    public void deletingAChordPutsBackTheTextItSatOn() {
        // On a space between words the space stays a space.
        TypeLyrics typeLyrics = open(new Intent(context, TypeLyrics.class));
        editor(typeLyrics).setText("Amazing grace");
        // 7 is the space between the words; the chord sits on that existing space and none is
        // added.
        addChord(typeLyrics, 7, "D");
        // Deleting through the chord dialog leaves that space in place.
        deleteChord(typeLyrics, 7);
        assertEquals("Amazing grace", editor(typeLyrics).getText().toString());
        assertEquals(0, chords(editor(typeLyrics)).length);

        // On a blank line the placeholder goes back to a bare line break, just after adding it
        // and after reopening.
        typeLyrics = open(new Intent(context, TypeLyrics.class));
        editor(typeLyrics).setText("Verse\n\nEnd");
        addChord(typeLyrics, 6, "C");
        // Deleting a chord just added to an empty line removes the space that was added for it,
        // back to "\n\n".
        deleteChord(typeLyrics, 6);
        assertEquals("Verse\n\nEnd", editor(typeLyrics).getText().toString());
        assertEquals(0, chords(editor(typeLyrics)).length);

        int id = insertLyrics("Verse\n \nEnd", 0);
        chordsRepo.insert(new Chords(id, 6, "C", 0));
        typeLyrics = openForUpdate(id);
        // A placeholder space read from storage is removed the same way.
        deleteChord(typeLyrics, 6);
        assertEquals("Verse\n\nEnd", editor(typeLyrics).getText().toString());
        assertEquals(0, chords(editor(typeLyrics)).length);
    }

    @Test
    public void photoCaptureGoesThroughTheCropperAndReportsNothingFound() throws Exception {
        TypeLyrics typeLyrics = open(new Intent(context, TypeLyrics.class));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        typeLyrics.findViewById(R.id.captureButton).performClick();
        // Positive on the capture dialog starts the cropper for a result.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();

        ShadowActivity.IntentForResult crop = shadowOf(typeLyrics).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);
        // The cropper is built from the captured intent; on start it asks for an image with
        // ACTION_GET_CONTENT.
        CropImageActivity cropActivity = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        File photo = tmp.newFile("page.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A plain 40x20 bitmap with nothing drawn on it is written as PNG, so there is no text
            // to find.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent pick = shadowOf(cropActivity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picker's result is the photo's file URI, after which the cropper finishes with its
        // own result.
        shadowOf(cropActivity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(cropActivity.isFinishing());

        // The cropper's result code and data are handed back to TypeLyrics under the crop request.
        shadowOf(typeLyrics).receiveResult(crop.intent, shadowOf(cropActivity).getResultCode(), shadowOf(cropActivity).getResultIntent());
        idle();
        MaterialDialog failed = dialog();
        assertEquals("Scan Failed", failed.getTitleView().getText().toString());
        assertEquals("Found nothing to scan.", failed.getContentView().getText().toString());
        // The editor stays empty, so nothing was inserted from the scan.
        assertEquals("", editor(typeLyrics).getText().toString());

        failed.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // Positive on the failure dialog starts the cropper again with the same request code.
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, shadowOf(typeLyrics).getNextStartedActivityForResult().requestCode);
    }

    // ---- helpers

    private int insertLyrics(String content, int folder) {
        Lyrics lyrics = new Lyrics();
        lyrics.title = "Amazing Grace";
        lyrics.artist = "";
        lyrics.lyrics = content;
        // Every seeded lyric has the title "Amazing Grace", an empty artist and hasChords 1,
        // whatever its text.
        lyrics.hasChords = 1;
        lyrics.directory_path_id = folder;
        return lyricsRepo.insert(lyrics);
    }

    private TypeLyrics openForUpdate(int id) {
        // The stored folder id is read so the update intent passes the lyric's own folder.
        Lyrics lyrics = lyricsRepo.getLyricsById(id);
        return open(new Intent(context, TypeLyrics.class).putExtra("isLyricsUpdate", true)
                .putExtra("_Lyrics_Id", id).putExtra("_Directory_Id", lyrics.directory_path_id));
    }

    private static TypeLyrics open(Intent intent) {
        // setup() runs create, start and resume; idle then runs what those steps posted.
        TypeLyrics typeLyrics = Robolectric.buildActivity(TypeLyrics.class, intent).setup().get();
        idle();
        return typeLyrics;
    }

    private static EditText editor(TypeLyrics typeLyrics) {
        return typeLyrics.findViewById(R.id.editLyricsContent);
    }

    private static ChordSpan[] chords(EditText editor) {
        Editable text = editor.getText();
        // Every ChordSpan in the text, in the order getSpans returns them.
        return text.getSpans(0, text.length(), ChordSpan.class);
    }

    /** Puts the cursor at position and adds the chord through the chord button's dialog. */
    private static void addChord(TypeLyrics typeLyrics, int position, String chord) {
        EditText editor = editor(typeLyrics);
        editor.requestFocus();
        editor.setSelection(position);
        typeLyrics.findViewById(R.id.chordButton).performClick();
        MaterialDialog chordDialog = dialog();
        chordDialog.getInputEditText().setText(chord);
        chordDialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Waits for the chord-position work so spans and stored positions are settled before the
        // caller goes on.
        waitForChordShift();
    }

    /** Puts the cursor at position and deletes its chord through the chord button's dialog. */
    private static void deleteChord(TypeLyrics typeLyrics, int position) {
        EditText editor = editor(typeLyrics);
        editor.requestFocus();
        editor.setSelection(position);
        typeLyrics.findViewById(R.id.chordButton).performClick();
        // The chord dialog's neutral button deletes the chord under the cursor.
        dialog().getActionButton(DialogAction.NEUTRAL).performClick();
        waitForChordShift();
    }

    private static AlertDialog saveDialog(TypeLyrics typeLyrics) {
        // The save menu item opens an AlertDialog; after idle it is the latest dialog, and callers
        // take its title and artist fields from it.
        shadowOf(typeLyrics).clickMenuItem(R.id.action_save);
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** TypeLyrics shifts chord positions on AsyncTask's serial executor: wait until it is done. */
    private static void waitForChordShift() {
        CountDownLatch done = new CountDownLatch(1);
        // AsyncTask.execute uses the serial executor, which runs tasks one at a time in order, so
        // this countdown runs only after every task queued before it. The assert fails if that
        // takes over 5 seconds.
        AsyncTask.execute(done::countDown);
        try {
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            // An interrupt while waiting is reported as a test failure.
            throw new AssertionError(e);
        }
        // Then the main looper is drained, so work queued there by then also runs before the
        // caller checks anything.
        idle();
    }

    private static MaterialDialog dialog() {
        // Idles first so a dialog posted to the looper is showing before the latest one is read.
        idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static List<EditText> editTexts(View view, List<EditText> found) {
        // Walks the tree depth-first, adding EditTexts in child order; it returns the list it was
        // given, so each caller passes a new one.
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) editTexts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
