/*
 * Robolectric tests of the BackupLyrics screen against one cloud backup that setUp seeds under
 * prod/user/backup/<UID>/lyrics in four children (title_artist, info, content and chords), each
 * keyed by KEY. A test opens the screen with open(), then taps the first row and picks a dialog
 * option with choose(). It checks the result through the next started intent, the local LyricsRepo
 * and ChordsRepo, or read() on the backup tree. Database writes and listener callbacks run on the
 * main looper, so each step that must see them first drains it.
 */
package com.pelvilor.lyricslibrary.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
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
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupLyricsTest {

    private static final String UID = "fc2398a73dd54d6237c4fdb58fd7";
    private static final String KEY = "-NqBackup000001";

    /**
     * A fresh folder is made for each test and removed afterwards, so no local data file carries
     * into the next test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DatabaseReference backupRef;

    @Before
    public void setUp() {
        // Points the lyricslibrary.db.file property at a file in this test's own folder, before
        // any database access below.
        System.setProperty("lyricslibrary.db.file", new File(tmp.getRoot(), "db.json").getPath());
        // One backup in the shape LocalLyrics writes.
        backupRef = FirebaseDatabase.getInstance().getReference().child("prod/user/backup").child(UID).child("lyrics");
        backupRef.child("title_artist").child(KEY).child("title").setValue("Harbor Lights");
        backupRef.child("title_artist").child(KEY).child("artist").setValue("June Park");
        backupRef.child("info").child(KEY).child("date_created").setValue("2024-04-01 09:00:00");
        backupRef.child("content").child(KEY).child("content").setValue("Boats are coming home\nLights along the pier");
        // The chord is stored under key 6, and the restore test reads it back as position 6 from
        // ChordsRepo.
        backupRef.child("chords").child(KEY).child("6").setValue("Am");
        // Drains the looper so the five queued writes have run before any test opens the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Account type 1 acts as paid and 0 as free, as the last test shows. setup() drives the
     * activity to resumed and visible, and the idle after it lets the screen's database reads
     * deliver the backup list.
     */
    private BackupLyrics open(int accountType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackupLyrics.class)
                .putExtra("uId", UID).putExtra("accountType", accountType);
        BackupLyrics activity = Robolectric.buildActivity(BackupLyrics.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps the first row and picks an option of its dialog (0 edit, 1 restore, 2 delete). */
    private void choose(BackupLyrics activity, int option) {
        RecyclerView list = activity.findViewById(R.id.backup_lyrics_recycler_view);
        // A RecyclerView binds no rows until it is measured and laid out. A fixed 1080x1920 pass
        // is therefore needed for getChildAt(0) to return the first row rather than null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Calls the dialog's item callback directly with the option index and its item text, as a
        // tap on that item would.
        dialog.onItemSelected(dialog, new View(activity), option, dialog.getItems().get(option), false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads one backup child once, and the one-element array lets the anonymous listener hand its
     * value back. A path with no data yields null, which the delete test relies on. A cancelled
     * read also gives null, since onCancelled leaves the slot empty.
     */
    private Object read(String child) {
        final Object[] value = new Object[1];
        backupRef.child(child).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // The listener fires only once the looper runs, so returning before this idle would always
        // give null.
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }

    @Test
    public void listsBackupAndOpensItsEditor() {
        BackupLyrics activity = open(1);
        choose(activity, 0);
        TextView title = activity.findViewById(R.id.lyrics_title);
        assertEquals("Harbor Lights", title.getText().toString());

        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditBackupLyrics.class.getName(), edit.getComponent().getClassName());
        // The editor is handed the Firebase key rather than a local id, together with the backup's
        // text fields and the user id.
        assertEquals(KEY, edit.getStringExtra("lyrics_id"));
        assertEquals("June Park", edit.getStringExtra("artist"));
        assertEquals("Boats are coming home\nLights along the pier", edit.getStringExtra("content"));
        assertEquals(UID, edit.getStringExtra("uId"));
    }

    @Test
    public void restoresBackupWithChordsIntoLocalLibrary() {
        BackupLyrics activity = open(1);
        choose(activity, 1);

        // Searching the local library by the restored title must find exactly one row. Its
        // lyrics_id is a string, parsed here to look up the chords restored with it.
        ArrayList<HashMap<String, String>> saved = new LyricsRepo(activity).getSearchLyricsList("Harbor Lights");
        assertEquals(1, saved.size());
        assertEquals("June Park", saved.get(0).get("artist"));
        int lyricsId = Integer.parseInt(saved.get(0).get("lyrics_id"));
        assertEquals("Am", new ChordsRepo(activity).getLyricsChords(lyricsId).get(6));
    }

    @Test
    public void deleteRemovesAllFourParts() {
        BackupLyrics activity = open(1);
        // Option 2 only asks for confirmation. The delete runs when the androidx AlertDialog's
        // positive button is clicked next.
        choose(activity, 2);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(read("title_artist/" + KEY));
        assertNull(read("info/" + KEY));
        assertNull(read("content/" + KEY));
        assertNull(read("chords/" + KEY));
        // With its only backup gone, the list shows the no-lyrics view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noLyricsfound).getVisibility());
    }

    @Test
    public void backingUpOpensLocalLibraryOnlyForPaidAccounts() {
        BackupLyrics paid = open(1);
        paid.findViewById(R.id.backupButton).performClick();
        Intent pick = shadowOf(paid).getNextStartedActivity();
        assertEquals(LocalLyrics.class.getName(), pick.getComponent().getClassName());
        assertTrue(pick.getBooleanExtra("backup", false));
        assertEquals(UID, pick.getStringExtra("uId"));

        // A free account starts no activity and shows a plain dialog instead, told apart from the
        // row dialogs by not being a MaterialDialog.
        BackupLyrics free = open(0);
        free.findViewById(R.id.backupButton).performClick();
        assertNull(shadowOf(free).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
    }
}
