/*
 * Robolectric tests that drive the upload of a locally saved lyric and then check the database
 * paths it writes. Each test gets its own db.json path and a signed-in user in setUp, and saves a
 * lyric through LyricsRepo. It then reaches UploadLyrics in one of two ways: openUpload goes
 * through the account page and LocalLyrics, and openUploadToCityOfGlass sends a direct intent
 * naming an existing album. upload() presses the upload button and confirms the preview dialog.
 * The tests then read paths back with AccountTest.read to check title-casing, album reuse or
 * creation, genre ids and the local uploaded flag. idle() runs after each UI step so that dialogs
 * exist and their effects have landed before anything is asserted.
 */
package com.pelvilor.lyricslibrary.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.pelvilor.lyricslibrary.Listeners;
import com.pelvilor.lyricslibrary.Models.Lyrics;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import static com.pelvilor.lyricslibrary.Activity.AccountTest.ALICE;
import static com.pelvilor.lyricslibrary.Activity.AccountTest.idle;
import static com.pelvilor.lyricslibrary.Activity.AccountTest.open;
import static com.pelvilor.lyricslibrary.Activity.AccountTest.openAccount;
import static com.pelvilor.lyricslibrary.Activity.AccountTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Uploading a local lyric: Account's upload button → LocalLyrics upload mode → UploadLyrics. */
@RunWith(RobolectricTestRunner.class)
public class UploadLyricsTest {

    /**
     * Two lines, long enough to pass the length check that rejects "la la la" in
     * tooShortContentIsRejectedBeforeThePreview.
     */
    private static final String CONTENT = "Snow on the window\nCandles in the hall";
    /**
     * Keys of an artist and an album the tests expect to exist already. Uploads are asserted to
     * link to these ids rather than create new nodes.
     */
    private static final String MARA = "-NqArtistMaraVelez01";
    private static final String CITY_OF_GLASS = "-NqAlbumCityOfGlass1";

    /**
     * A fresh folder for every test, so each test writes its own db.json and starts from an empty
     * file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Used both to insert the lyric being uploaded and to read or set its uploaded flag
     * afterwards.
     */
    private LyricsRepo repo;
    /**
     * Set by whichever open helper ran last, so repo.isUploaded checks the lyric that was actually
     * uploaded.
     */
    private int lyricsId;

    @Before
    public void setUp() {
        // Set before the repo is built, so every store the test touches uses the path inside this
        // test's temporary folder.
        System.setProperty("lyricslibrary.db.file", new File(tmp.getRoot(), "db.json").getPath());
        FirebaseAuth.getInstance().signInForStandIn("Alice Carter", "alice@example.com");
        repo = new LyricsRepo(RuntimeEnvironment.getApplication());
    }

    /** Saves a local lyric and picks it for upload ("Share") from the account page. */
    private UploadLyrics openUpload(String title, String artist, String content) {
        // The id is kept in the field so assertions on the uploaded flag can find this lyric
        // later.
        lyricsId = repo.insert(new Lyrics(title, artist, content, 0, 0, 0));
        Account account = openAccount(new Intent());
        // The upload button starts LocalLyrics in upload mode; open() builds that started intent
        // into a live activity.
        account.findViewById(R.id.uploadButton).performClick();
        LocalLyrics local = open(LocalLyrics.class, shadowOf(account).getNextStartedActivity());
        ListView list = local.findViewById(R.id.lyricsListView);
        // Row 0 is the lyric inserted just above, and clicking it opens the options dialog.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        MaterialDialog options = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the options starts UploadLyrics; idle() lets that start run before the next
        // started activity is read.
        options.onItemSelected(options, new View(local), 0, options.getItems().get(0), false);
        idle();
        return open(UploadLyrics.class, shadowOf(local).getNextStartedActivity());
    }

    /** Opens the upload of a new local lyric from the online album City of Glass, as LocalLyrics does. */
    private UploadLyrics openUploadToCityOfGlass(String title) {
        // The artist is left empty because the album extras below are what supply the artist and
        // album.
        lyricsId = repo.insert(new Lyrics(title, "", CONTENT, 0, 0, 0));
        // album_id ties the upload to the existing album, so nothing new is created under
        // prod/album.
        return open(UploadLyrics.class, new Intent(RuntimeEnvironment.getApplication(), UploadLyrics.class)
                .putExtra("_Lyrics_Id", lyricsId).putExtra("uId", ALICE).putExtra("album_id", CITY_OF_GLASS)
                .putExtra("album_title", "City of Glass").putExtra("artist_name", "Mara Velez"));
    }

    /** The key of the lyric with this title among the user's uploads. */
    private static String uploadedKey(String title) {
        // Scans the user's upload entries and matches the stored title exactly. It returns null
        // when nothing matches, and callers then build paths containing "null", which read back as
        // absent.
        for (Map.Entry<?, ?> mine : ((Map<?, ?>) read("prod/user/upload/" + ALICE + "/lyrics")).entrySet()) {
            if (title.equals(((Map<?, ?>) mine.getValue()).get("title"))) return (String) mine.getKey();
        }
        return null;
    }

    private static void write(String path, Object value) {
        // The idle() after setValue makes the seeded value present before the activity under test
        // opens and reads it.
        FirebaseDatabase.getInstance().getReference().child(path).setValue(value);
        idle();
    }

    /** The upload button, then Upload in the preview. */
    private static void upload(UploadLyrics upload) {
        // The first click only shows the preview AlertDialog; nothing is written until its
        // positive button is pressed.
        upload.findViewById(R.id.uploadLyricsButton).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Waits for the confirmation's writes and for the activity to finish before the caller
        // asserts.
        idle();
    }

    @Test
    public void uploadWritesEveryPathAndMarksTheLyricUploaded() {
        // The lower-case title with repeated spaces checks normalisation: it is expected back as
        // "Winter Song", and the artist is expected title-cased as well.
        UploadLyrics upload = openUpload("winter   song", "mara velez", CONTENT);
        ((EditText) upload.findViewById(R.id.uploadAlbum)).setText("snow globe");
        upload.findViewById(R.id.selectGenre).performClick();
        idle();
        MaterialDialog genres = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Selecting list position 2 ("Pop") is expected to be stored as genre "3" on the lyric,
        // the album and the genre index below.
        genres.onItemSelected(genres, new View(upload), 2, "Pop", false); // Acoustic, Folk, Pop, Rock
        upload(upload);
        assertTrue(upload.isFinishing());

        String key = null;
        for (Map.Entry<?, ?> mine : ((Map<?, ?>) read("prod/user/upload/" + ALICE + "/lyrics")).entrySet()) {
            // The key is looked up by the title-cased title, because the raw typed title would
            // match no entry.
            if ("Winter Song".equals(((Map<?, ?>) mine.getValue()).get("title"))) key = (String) mine.getKey();
        }
        assertEquals("Mara Velez", read("prod/user/upload/" + ALICE + "/lyrics/" + key + "/artist"));
        // The same push key is reused under title_artist, info, content, artist, album and genre,
        // so each later read indexes by it.
        assertEquals("Mara Velez", read("prod/lyrics/title_artist/" + key + "/artist"));
        assertEquals(ALICE, read("prod/lyrics/title_artist/" + key + "/shared_by"));
        Map<?, ?> info = (Map<?, ?>) read("prod/lyrics/info/" + key);
        assertEquals(MARA, info.get("artist"));
        assertEquals("3", info.get("genre"));
        assertNotNull(info.get("date_created"));
        assertEquals(CONTENT, read("prod/lyrics/content/" + key + "/content"));
        assertEquals("Winter Song", read("prod/artist/info/" + MARA + "/lyrics/" + key + "/title"));
        String album = (String) info.get("album");
        // A new album node is created from the typed "snow globe", title-cased like the lyric
        // title.
        assertEquals("Snow Globe", read("prod/album/title_artist/" + album + "/title"));
        assertEquals("3", read("prod/album/info/" + album + "/genre"));
        assertEquals(ALICE, read("prod/album/info/" + album + "/created_by"));
        assertEquals(ALICE, read("prod/album/info/" + album + "/lyrics/" + key + "/shared_by"));
        assertEquals("Mara Velez", read("prod/genre/info/3/album/" + album + "/artist"));
        assertEquals("Winter Song", read("prod/genre/info/3/lyrics/" + key + "/title"));
        // After a confirmed upload the local row is flagged as uploaded as well.
        assertTrue(repo.isUploaded(lyricsId));
    }

    @Test
    public void aNewAlbumKeepsTheIdOfItsArtist() {
        UploadLyrics upload = openUpload("Winter Song", "Mara Velez", CONTENT);
        ((EditText) upload.findViewById(R.id.uploadAlbum)).setText("snow globe");
        upload(upload);

        String album = (String) read("prod/lyrics/info/" + uploadedKey("Winter Song") + "/album");
        assertEquals("Snow Globe", read("prod/album/title_artist/" + album + "/title"));
        // The newly created album records the existing artist key MARA instead of creating a new
        // artist.
        assertEquals(MARA, read("prod/album/info/" + album + "/artist"));
    }

    @Test
    public void anAlbumClearedAfterACancelledPreviewIsNotUploaded() {
        UploadLyrics upload = openUpload("Winter Song", "Mara Velez", CONTENT);
        ((EditText) upload.findViewById(R.id.uploadAlbum)).setText("snow globe");
        // The preview is opened and cancelled first, then the album field is cleared, to show that
        // the album is read when the final confirm happens and not kept from the cancelled
        // preview.
        upload.findViewById(R.id.uploadLyricsButton).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        ((EditText) upload.findViewById(R.id.uploadAlbum)).setText("");
        upload(upload);

        assertTrue(upload.isFinishing());
        // With the field empty at confirm time, the lyric info has no album child at all.
        assertNull(read("prod/lyrics/info/" + uploadedKey("Winter Song") + "/album"));
    }

    @Test
    public void anAlbumTitleWithNoArtistIsReused() {
        // Seeds an album that has a title but no artist. Uploading under the same title is
        // expected to attach to this key rather than make a second album.
        write("prod/album/title_artist/-NqAlbumSnowGlobe01/title", "Snow Globe");
        UploadLyrics upload = openUpload("Winter Song", "Mara Velez", CONTENT);
        ((EditText) upload.findViewById(R.id.uploadAlbum)).setText("snow globe");
        upload(upload);

        assertTrue(upload.isFinishing());
        String key = uploadedKey("Winter Song");
        assertEquals("-NqAlbumSnowGlobe01", read("prod/lyrics/info/" + key + "/album"));
        assertEquals("Winter Song", read("prod/album/info/-NqAlbumSnowGlobe01/lyrics/" + key + "/title"));
    }

    @Test
    public void anUploadFromAnAlbumGoesIntoThatAlbum() {
        UploadLyrics upload = openUploadToCityOfGlass("Glass Hearts");
        // The genre label is filled in from the album's stored genre before the user picks
        // anything.
        assertEquals("Pop", ((TextView) upload.findViewById(R.id.selectGenre)).getText().toString());
        upload(upload);

        assertTrue(upload.isFinishing());
        String key = uploadedKey("Glass Hearts");
        Map<?, ?> info = (Map<?, ?>) read("prod/lyrics/info/" + key);
        assertEquals(CITY_OF_GLASS, info.get("album"));
        assertEquals(MARA, info.get("artist"));
        // The lyric inherits genre "3" from the album it was uploaded into.
        assertEquals("3", info.get("genre"));
        assertEquals("Glass Hearts", read("prod/album/info/" + CITY_OF_GLASS + "/lyrics/" + key + "/title"));
    }

    @Test
    public void anAlbumGenreMissingFromTheListShowsAsUnknown() {
        // Genre "9" has no entry in the genre list, so the label falls back to the unknown string.
        write("prod/album/info/" + CITY_OF_GLASS + "/genre", "9");
        UploadLyrics upload = openUploadToCityOfGlass("Glass Hearts");
        assertEquals(upload.getString(R.string.unknown), ((TextView) upload.findViewById(R.id.selectGenre)).getText().toString());
    }

    @Test
    public void anExistingAlbumsGenreMissingFromTheListShowsAsUnknown() {
        // The existing album whose title matches "paper boats" gets genre "9". Picking Pop then
        // conflicts with it, and the warning dialog is expected to name the album's genre as
        // unknown.
        write("prod/album/info/-NqAlbumPaperBoats01/genre", "9");
        UploadLyrics upload = openUpload("Winter Song", "The Quiet Hour", CONTENT);
        ((EditText) upload.findViewById(R.id.uploadAlbum)).setText("paper boats");
        upload.findViewById(R.id.selectGenre).performClick();
        idle();
        MaterialDialog genres = (MaterialDialog) ShadowDialog.getLatestDialog();
        genres.onItemSelected(genres, new View(upload), 2, "Pop", false);
        upload(upload);

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Different Album Genre", dialog.getTitleView().getText().toString());
        assertTrue(dialog.getContentView().getText().toString().contains(upload.getString(R.string.unknown)));
    }

    @Test
    public void closingTheUploadLeavesNoListener() {
        lyricsId = repo.insert(new Lyrics("Harbor Lights", "", CONTENT, 0, 0, 0));
        // The count from Listeners.database() before the screen opens; after a full teardown it
        // must be back to this number, so every listener the screen added has been removed.
        int before = Listeners.database();
        ActivityController<UploadLyrics> upload = Robolectric.buildActivity(UploadLyrics.class,
                new Intent(RuntimeEnvironment.getApplication(), UploadLyrics.class)
                        .putExtra("_Lyrics_Id", lyricsId).putExtra("uId", ALICE)).setup();
        idle();
        // Runs the whole lifecycle down to onDestroy, which is where removal must happen.
        upload.pause().stop().destroy();
        idle();
        assertEquals(before, Listeners.database());
    }

    @Test
    public void tooShortContentIsRejectedBeforeThePreview() {
        UploadLyrics upload = openUpload("Tiny", "", "la la la");
        // The count of shown dialogs is taken first, so an unchanged count afterwards proves no
        // preview was opened.
        int shown = ShadowDialog.getShownDialogs().size();
        upload.findViewById(R.id.uploadLyricsButton).performClick();
        idle();
        assertEquals("Lyrics content too short", ShadowToast.getTextOfLatestToast());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void anAlreadyUploadedLyricIsNotSentAgain() {
        UploadLyrics upload = openUpload("Harbor Lights", "", CONTENT);
        // The flag is set after the screen opened but before confirming, so the check has to
        // happen at upload time.
        repo.isUploaded(lyricsId, true);
        upload(upload);
        MaterialDialog exists = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(upload.getString(R.string.lyrics_exist_title), exists.getTitleView().getText().toString());
        assertFalse(upload.isFinishing());
        // The user's upload list stays at 3 entries, so nothing new was pushed.
        assertEquals(3, ((Map<?, ?>) read("prod/user/upload/" + ALICE + "/lyrics")).size());
    }
}
