/*
 * Robolectric tests of the online lyric editor's save. A lyric's row (title, artist, shared_by) is
 * copied under lyrics/title_artist, its artist's, album's and genre's info nodes and its
 * uploader's user/upload node, all below prod/. A save must rewrite each copy, move it when the
 * artist, album or genre changes, create missing artists and albums, and remove nodes it leaves
 * empty. Most tests open the editor through the viewer's edit menu with editLanternRoad(), confirm
 * the update dialog with update() and read paths back with read(). Ids such as
 * -NqArtistQuietHour01 and genre 2 are only read by these tests, never written.
 */
package com.pelvilor.lyricslibrary.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pelvilor.lyricslibrary.Listeners;
import com.pelvilor.lyricslibrary.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Editing an online lyric from its viewer: the save's fan-out over every copy of the lyric. */
@RunWith(RobolectricTestRunner.class)
public class EditOnlineLyricsTest {

    /**
     * The user id passed as shared_by, so the editor is opened as this lyric's sharer.
     */
    private static final String ALICE = "fc2398a73dd54d6237c4fdb58fd7";
    private static final String LANTERN = "-NqLyricLanternRoad1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        System.setProperty("lyricslibrary.db.file", new File(tmp.getRoot(), "db.json").getPath());
        // Signs a user in before any activity is built. tearDown signs out so no session reaches
        // the next test.
        FirebaseAuth.getInstance().signInForStandIn("Alice Carter", "alice@example.com");
    }

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Paths are given relative to prod/. A path with no data returns null, which is how the tests
     * check that a node was removed.
     */
    private static Object read(String path) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child("prod/" + path).addListenerForSingleValueEvent(new ValueEventListener() {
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

    /** Opens Lantern Road in its viewer and its editor from there, as its sharer. */
    private static EditOnlineLyrics editLanternRoad() {
        Intent view = new Intent(RuntimeEnvironment.getApplication(), ViewLyricsOnline.class).putExtra("_id", LANTERN)
                .putExtra("title", "Lantern Road").putExtra("artist", "Northbound Lanterns").putExtra("shared_by", ALICE);
        ViewLyricsOnline viewer = Robolectric.buildActivity(ViewLyricsOnline.class, view).setup().get();
        // Lets the viewer's pending database callbacks run before its menu is used.
        idle();
        shadowOf(viewer).clickMenuItem(R.id.action_edit_lyrics);
        // Building the editor from the viewer's own started intent gives it exactly the extras the
        // viewer sends.
        EditOnlineLyrics activity = Robolectric.buildActivity(EditOnlineLyrics.class,
                shadowOf(viewer).getNextStartedActivity()).setup().get();
        idle();
        return activity;
    }

    /** The editor's extras for Lantern Road, as ViewLyricsOnline sends them, with the given title. */
    private static Intent lanternRoadExtras(String title) {
        // Album id 0 and genre 4 are the lyric's starting album and genre. The first test checks
        // that its copies under both are removed after the move.
        return new Intent(RuntimeEnvironment.getApplication(), EditOnlineLyrics.class).putExtra("_id", LANTERN)
                .putExtra("title", title).putExtra("artist", "Northbound Lanterns").putExtra("album_id", "0")
                .putExtra("lyrics_content", "Lanterns on the road").putExtra("genre_id", "4")
                .putExtra("genre_title", "Rock").putExtra("shared_by", ALICE);
    }

    private static void write(String path, Object value) {
        // Each write is drained at once, so the next write or the activity sees it.
        FirebaseDatabase.getInstance().getReference().child("prod/" + path).setValue(value);
        idle();
    }

    /** Fills the "Update lyrics" dialog: title, artist, album and (when not null) a genre. */
    private static void update(EditOnlineLyrics activity, String title, String artist, String album, String genre) {
        // Clicking save builds checkEditDialog. Its first EditText is the title, while the artist
        // and album are set through the activity's own fields.
        activity.btnSave.performClick();
        List<EditText> fields = new ArrayList<>();
        collect(activity.checkEditDialog.getWindow().getDecorView(), fields);
        fields.get(0).setText(title);
        activity.artistEditText.setText(artist);
        activity.albumEditText.setText(album);
        if (genre != null) {
            activity.selectGenre.performClick();
            RecyclerView genres = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
            // The genre list is laid out at a fixed size so its rows exist. The row tapped is the
            // genre's index in genreTitleList, so that list must follow the adapter's order.
            genres.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            genres.layout(0, 0, 1080, 1920);
            genres.getChildAt(activity.genreTitleList.indexOf(genre)).performClick();
            assertEquals(genre, activity.selectGenre.getText().toString());
        }
        // The positive button starts the save, and the idle lets its database reads and writes
        // finish before the caller checks them.
        activity.checkEditDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void collect(View view, List<EditText> out) {
        // EditText is not a ViewGroup, so at most one of these two branches applies to a given
        // view.
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * The path doubles as the failure message. An expected null asserts the field is absent, as
     * with the artist copy's artist and the upload copy's shared_by.
     */
    private static void assertRow(String path, String title, String artist, String sharedBy) {
        Map<?, ?> row = (Map<?, ?>) read(path);
        assertEquals(path, title, row.get("title"));
        assertEquals(path, artist, row.get("artist"));
        assertEquals(path, sharedBy, row.get("shared_by"));
    }

    @Test
    public void saveFansOutToEveryCopyAndDropsTheArtistLeftEmpty() {
        EditOnlineLyrics activity = editLanternRoad();
        activity.editLyricsContent.setText("Turn the key\nand go");
        // Worked case: the title "lantern   STREET" is saved as "Lantern Street". The artist and
        // album, typed in lower case, match the existing -NqArtistQuietHour01 and
        // -NqAlbumPaperBoats01, and Folk is stored as genre 2.
        update(activity, "lantern   STREET", "the quiet hour", "paper boats", "Folk");
        assertTrue(activity.isFinishing());

        String lyric = "lyrics/info/" + LANTERN;
        assertEquals("-NqArtistQuietHour01", read(lyric + "/artist"));
        assertEquals("-NqAlbumPaperBoats01", read(lyric + "/album"));
        assertEquals("2", read(lyric + "/genre"));
        assertNotNull(read(lyric + "/date_updated"));
        assertEquals("Turn the key\nand go", read("lyrics/content/" + LANTERN + "/content"));
        assertRow("lyrics/title_artist/" + LANTERN, "Lantern Street", "The Quiet Hour", ALICE);
        // The artist's own copy carries no artist field, and only the user/upload copy lacks
        // shared_by.
        assertRow("artist/info/-NqArtistQuietHour01/lyrics/" + LANTERN, "Lantern Street", null, ALICE);
        assertRow("album/info/-NqAlbumPaperBoats01/lyrics/" + LANTERN, "Lantern Street", "The Quiet Hour", ALICE);
        assertRow("genre/info/2/lyrics/" + LANTERN, "Lantern Street", "The Quiet Hour", ALICE);
        assertRow("user/upload/" + ALICE + "/lyrics/" + LANTERN, "Lantern Street", "The Quiet Hour", null);
        // The old copies are gone, and so is the artist that had no other lyric.
        assertNull(read("album/info/0/lyrics/" + LANTERN));
        assertNull(read("genre/info/4/lyrics/" + LANTERN));
        assertNull(read("artist/info/-NqArtistNorthbound1"));
        assertNull(read("artist/name/-NqArtistNorthbound1"));
    }

    @Test
    public void newArtistAndAlbumAreCreatedUnderTheLyricsGenre() {
        EditOnlineLyrics activity = editLanternRoad();
        // Neither name exists yet, so both are created with title-cased names. With no genre
        // picked, the new album takes the lyric's genre 4 and is listed under that genre.
        update(activity, "Lantern Road", "june park", "night songs", null);

        String artistId = (String) read("lyrics/info/" + LANTERN + "/artist");
        String albumId = (String) read("lyrics/info/" + LANTERN + "/album");
        assertEquals("June Park", read("artist/name/" + artistId + "/name"));
        assertRow("album/title_artist/" + albumId, "Night Songs", "June Park", null);
        assertEquals("4", read("album/info/" + albumId + "/genre"));
        assertRow("genre/info/4/album/" + albumId, "Night Songs", "June Park", null);
        assertRow("album/info/" + albumId + "/lyrics/" + LANTERN, "Lantern Road", "June Park", ALICE);
        assertRow("artist/info/" + artistId + "/lyrics/" + LANTERN, "Lantern Road", null, ALICE);
    }

    @Test
    public void aNewAlbumKeepsTheIdOfItsArtist() {
        EditOnlineLyrics activity = editLanternRoad();
        // The Quiet Hour exists but Night Songs does not, so the new album must store the existing
        // artist's id rather than a fresh one.
        update(activity, "Lantern Road", "the quiet hour", "night songs", null);

        String albumId = (String) read("lyrics/info/" + LANTERN + "/album");
        assertEquals("Night Songs", read("album/title_artist/" + albumId + "/title"));
        assertEquals("-NqArtistQuietHour01", read("album/info/" + albumId + "/artist"));
    }

    @Test
    public void movingTheLastLyricOffAnAlbumWithNoGenreRemovesTheAlbum() {
        // Seeds an album with no genre that holds only this lyric and links the lyric to it, so
        // clearing the album must delete both of the album's nodes.
        Map<String, Object> album = new HashMap<>();
        album.put("title", "Lonely Roads");
        album.put("artist", "Northbound Lanterns");
        write("album/title_artist/-NqAlbumLonelyRoad1", album);
        write("album/info/-NqAlbumLonelyRoad1/artist", "-NqArtistNorthbound1");
        write("album/info/-NqAlbumLonelyRoad1/lyrics/" + LANTERN + "/title", "Lantern Road");
        write("lyrics/info/" + LANTERN + "/album", "-NqAlbumLonelyRoad1");

        EditOnlineLyrics activity = editLanternRoad();
        // The editor shows the album the lyric is linked to.
        assertEquals("Lonely Roads", activity.albumEditText.getText().toString());
        update(activity, "Lantern Road", "Northbound Lanterns", "", null);

        assertTrue(activity.isFinishing());
        assertNull(read("lyrics/info/" + LANTERN + "/album"));
        assertNull(read("album/info/-NqAlbumLonelyRoad1"));
        assertNull(read("album/title_artist/-NqAlbumLonelyRoad1"));
    }

    @Test
    public void anEmptyTitleOpensTheEditorWithUpdateDisabled() {
        // When the editor is built straight from extras with an empty title, the Update button is
        // disabled before anything is typed.
        EditOnlineLyrics activity = Robolectric.buildActivity(EditOnlineLyrics.class, lanternRoadExtras("")).setup().get();
        idle();
        activity.btnSave.performClick();
        assertFalse(activity.checkEditDialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void closingTheEditorLeavesNoListener() {
        // The count is read before the editor exists and again after it is destroyed. Equal counts
        // mean every listener the editor added while open was removed.
        int before = Listeners.database();
        ActivityController<EditOnlineLyrics> editor =
                Robolectric.buildActivity(EditOnlineLyrics.class, lanternRoadExtras("Lantern Road")).setup();
        idle();
        editor.pause().stop().destroy();
        idle();
        assertEquals(before, Listeners.database());
    }

    @Test
    public void anAlbumOfAnotherGenreStopsTheSave() {
        EditOnlineLyrics activity = editLanternRoad();
        // Paper Boats exists with genre Folk, while the lyric keeps Rock because no genre is
        // picked. The save therefore stops at a Different Album Genre dialog that names the
        // album's genre.
        update(activity, "Lantern Road", "The Quiet Hour", "Paper Boats", null);

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Different Album Genre", dialog.getTitleView().getText().toString());
        assertTrue(dialog.getContentView().getText().toString().contains("Folk"));
        assertFalse(activity.isFinishing());
        // Nothing is written: the lyric still has no album link and keeps its old artist id.
        assertNull(read("lyrics/info/" + LANTERN + "/album"));
        assertEquals("-NqArtistNorthbound1", read("lyrics/info/" + LANTERN + "/artist"));
    }

    @Test
    public void anAlbumGenreMissingFromTheListShowsAsUnknown() {
        // Genre 9 is not in the genre list, so the dialog shows the unknown string in its place.
        write("album/info/-NqAlbumPaperBoats01/genre", "9");
        EditOnlineLyrics activity = editLanternRoad();
        update(activity, "Lantern Road", "The Quiet Hour", "Paper Boats", null);

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Different Album Genre", dialog.getTitleView().getText().toString());
        assertTrue(dialog.getContentView().getText().toString().contains(activity.getString(R.string.unknown)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void afterTheGenreDialogAnotherArtistsAlbumTitleMakesANewAlbum() {
        // A Night Songs album by another artist already exists. The first update trips the genre
        // dialog, whose positive button returns to the editor.
        write("album/title_artist/-NqAlbumNightSongs1/title", "Night Songs");
        write("album/title_artist/-NqAlbumNightSongs1/artist", "Mara Velez");
        EditOnlineLyrics activity = editLanternRoad();
        update(activity, "Lantern Road", "The Quiet Hour", "Paper Boats", null);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();

        // The second save must not reuse the other artist's Night Songs; it creates a new album
        // under The Quiet Hour.
        update(activity, "Lantern Road", "The Quiet Hour", "Night Songs", null);
        assertTrue(activity.isFinishing());
        String albumId = (String) read("lyrics/info/" + LANTERN + "/album");
        assertFalse("-NqAlbumNightSongs1".equals(albumId));
        assertRow("album/title_artist/" + albumId, "Night Songs", "The Quiet Hour", null);
    }

    @Test
    public void anAlbumClearedAfterTheGenreDialogIsDropped() {
        EditOnlineLyrics activity = editLanternRoad();
        update(activity, "Lantern Road", "The Quiet Hour", "Paper Boats", null);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();

        // Clearing the album after the genre dialog saves the lyric with no album link, while the
        // artist change still goes through.
        update(activity, "Lantern Road", "The Quiet Hour", "", null);
        assertTrue(activity.isFinishing());
        assertNull(read("lyrics/info/" + LANTERN + "/album"));
        assertEquals("-NqArtistQuietHour01", read("lyrics/info/" + LANTERN + "/artist"));
    }
}
