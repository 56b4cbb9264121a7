/*
 * A single Robolectric test seeds one backup under prod/user/backup/<UID>/lyrics and opens
 * EditBackupLyrics with the extras the backup list sends. It changes the content, then the title
 * and artist through the save dialog, and reads the whole lyrics subtree back. The checks show the
 * save merges single fields into the existing nodes rather than replacing them: the creation date,
 * the untouched chord and the old artist all survive. The helpers read a reference once after
 * draining the main looper and collect a dialog's EditTexts in view-tree order.
 */
package com.pelvilor.lyricslibrary.Activity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pelvilor.lyricslibrary.R;

import org.junit.Test;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Editing a cloud backup writes it back under prod/user/backup/<uId>/lyrics.
 */
@RunWith(RobolectricTestRunner.class)
public class EditBackupLyricsTest {

    private static final String UID = "u-editor";
    private static final String KEY = "-NqBackup000002";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void editedBackupIsWrittenBackWithItsNewTitleAndContent() {
        // Each run gets its own data file inside the rule's fresh folder, set before the first
        // database reference below is taken.
        System.setProperty("lyricslibrary.db.file", new File(tmp.getRoot(), "db.json").getPath());
        DatabaseReference backup = FirebaseDatabase.getInstance().getReference().child("prod/user/backup").child(UID).child("lyrics");
        backup.child("title_artist").child(KEY).child("title").setValue("Harbor Lights");
        backup.child("title_artist").child(KEY).child("artist").setValue("June Park");
        backup.child("info").child(KEY).child("date_created").setValue("2024-04-01 09:00:00");
        backup.child("content").child(KEY).child("content").setValue("Boats are coming home");
        // The chord is never edited here, and the last assertion checks that it survives the save.
        backup.child("chords").child(KEY).child("6").setValue("Am");
        // Drains the looper so all five seeded writes have landed before the editor is built.
        idle();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditBackupLyrics.class)
                .putExtra("lyrics_id", KEY).putExtra("title", "Harbor Lights").putExtra("artist", "June Park")
                .putExtra("content", "Boats are coming home").putExtra("uId", UID);
        EditBackupLyrics activity = Robolectric.buildActivity(EditBackupLyrics.class, intent).setup().get();
        EditText content = activity.findViewById(R.id.editBackupLyrics);
        assertEquals("Boats are coming home", content.getText().toString());
        // Text that is only whitespace hides the save button, and any visible character brings it
        // back.
        content.setText(" \n");
        assertEquals(View.GONE, activity.findViewById(R.id.btnSave).getVisibility());
        content.setText("Boats are home\nLights along the pier");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnSave).getVisibility());

        activity.findViewById(R.id.btnSave).performClick();
        idle();
        // Saving the content does not finish the screen yet; it opens a dialog for the title and
        // artist.
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = editTexts(info.getWindow().getDecorView(), new ArrayList<EditText>());
        // Fields come in layout order, so index 0 is the title and index 1 the artist. A blank
        // title disables the positive button.
        fields.get(0).setText(" ");
        assertFalse(info.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        fields.get(0).setText("Harbour Lights");
        fields.get(1).setText("");
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Confirming the dialog both writes the backup and finishes the editor.
        assertTrue(activity.isFinishing());
        Map<?, ?> saved = (Map<?, ?>) read(backup);
        assertEquals("Harbour Lights", get(saved, "title_artist", KEY, "title"));
        // An emptied artist is not written, so the old one stays.
        assertEquals("June Park", get(saved, "title_artist", KEY, "artist"));
        assertEquals("Boats are home\nLights along the pier", get(saved, "content", KEY, "content"));
        // The creation date is kept while date_updated is added, so the info node is updated field
        // by field.
        assertEquals("2024-04-01 09:00:00", get(saved, "info", KEY, "date_created"));
        assertNotNull(get(saved, "info", KEY, "date_updated"));
        assertEquals("Am", get(saved, "chords", KEY, "6"));
    }

    /**
     * Walks tree[a][b][c]. A missing first or second level throws a NullPointerException, failing
     * the test instead of returning null.
     */
    private static Object get(Map<?, ?> tree, String a, String b, String c) {
        return ((Map<?, ?>) ((Map<?, ?>) tree.get(a)).get(b)).get(c);
    }

    /**
     * Reads ref once and returns its value as plain maps and strings, or null when nothing is
     * stored there. The idle is what lets the callback fire before the return.
     */
    private static Object read(DatabaseReference ref) {
        final Object[] value = new Object[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return value[0];
    }

    /**
     * Depth-first walk that appends EditTexts in child order and returns the same list it was
     * given, so callers index fields by their place in the layout.
     */
    private static List<EditText> editTexts(View view, List<EditText> found) {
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
