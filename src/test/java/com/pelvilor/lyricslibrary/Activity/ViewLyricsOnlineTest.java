/*
 * Robolectric tests of the screen showing a lyric shared online. They cover its content with chord
 * spans and the sharer's name, downloading into a local folder, edit items shown only to the
 * sharer, refreshing after a remote edit, and falling back to a web lookup when no key is given.
 * open() builds the activity from intent extras that always carry folder id 7, and idles the main
 * looper so loaded data is on screen. setUp gives each test its own db.json path. tearDown stops
 * the API server if one was started and signs out, so no user carries over into the next test.
 */
package com.pelvilor.lyricslibrary.Activity;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.pelvilor.lyricslibrary.Module.ChordSpan;
import com.pelvilor.lyricslibrary.Module.ChordsRepo;
import com.pelvilor.lyricslibrary.Module.LyricsRepo;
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import stubserver.LyricsApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewLyricsOnlineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Started only by the web lookup test and null elsewhere, which is why tearDown checks it.
     */
    private LyricsApiServer server;

    @Before
    public void setUp() {
        System.setProperty("lyricslibrary.db.file", new File(tmp.getRoot(), "db.json").getPath());
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        FirebaseAuth.getInstance().signOut();
    }

    private ViewLyricsOnline open(String id, String title, String artist, String sharedBy) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewLyricsOnline.class)
                .putExtra("_id", id).putExtra("title", title).putExtra("artist", artist)
                .putExtra("shared_by", sharedBy).putExtra("directory_id", 7);
        ViewLyricsOnline activity = Robolectric.buildActivity(ViewLyricsOnline.class, intent).setup().get();
        // Lets queued main-thread work, such as loaded content and sharer details, reach the views
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void showsLyricWithChordsAndSharerAndDownloadsItIntoTheFolder() {
        ViewLyricsOnline activity = open("-NqLyricPaperBoats01", "Paper Boats", "The Quiet Hour", "fc2398a73dd54d6237c4fdb58fd7");

        TextView content = activity.findViewById(R.id.lyricsContent);
        assertTrue(content.getText().toString().startsWith("Fold the morning into paper"));
        // Chords are spans over the text rather than inserted characters, so the text still starts
        // with the lyric words; 8 spans are expected for this lyric.
        ChordSpan[] chords = ((Spanned) content.getText()).getSpans(0, content.length(), ChordSpan.class);
        assertEquals(8, chords.length);
        assertEquals("Alice Carter", ((TextView) activity.findViewById(R.id.sharedByName)).getText().toString());

        activity.findViewById(R.id.downloadButton).performClick();
        ArrayList<HashMap<String, String>> saved = new LyricsRepo(activity).getSearchLyricsList("Paper Boats");
        assertEquals(1, saved.size());
        // The download lands in the folder given by the directory_id extra, stored as the string
        // "7".
        assertEquals("7", saved.get(0).get("directory_path_id"));
        int lyricsId = Integer.parseInt(saved.get(0).get("lyrics_id"));
        assertTrue(new LyricsRepo(activity).ifHasChords(lyricsId));
        HashMap<Integer, String> savedChords = new ChordsRepo(activity).getLyricsChords(lyricsId);
        assertEquals(8, savedChords.size());
        // Saved chords are keyed by character offset in the content, so offset 53 holds "Em".
        assertEquals("Em", savedChords.get(53));
    }

    @Test
    public void sharerGetsEditWithAlbumAndGenreTitlesAndChordEditing() {
        FirebaseAuth.getInstance().signInForStandIn("Alice Carter", "alice@example.com");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Passing the signed-in user's own uid as shared_by makes this user the sharer, which
        // shows the edit items.
        ViewLyricsOnline activity = open("-NqLyricPaperBoats01", "Paper Boats", "The Quiet Hour", uid);
        Toolbar toolbar = activity.findViewById(R.id.view_lyrics_online_toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_edit_lyrics).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_edit_lyrics);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditOnlineLyrics.class.getName(), edit.getComponent().getClassName());
        // The edit intent carries the album and genre keys together with their resolved titles,
        // for example genre "2" with title "Folk".
        assertEquals("-NqAlbumPaperBoats01", edit.getStringExtra("album_id"));
        assertEquals("Paper Boats", edit.getStringExtra("album"));
        assertEquals("2", edit.getStringExtra("genre_id"));
        assertEquals("Folk", edit.getStringExtra("genre_title"));
        assertTrue(edit.getStringExtra("lyrics_content").startsWith("Fold the morning"));

        // An edit's new title and artist show on return, and the next edit starts from them.
        Map<String, Object> edited = new HashMap<>();
        edited.put("title", "Paper Cranes");
        edited.put("artist", "Mara Velez");
        // Updating title_artist directly acts as an edit made elsewhere; the screen is expected to
        // pick it up through its listener without being reopened.
        FirebaseDatabase.getInstance().getReference("prod/lyrics/title_artist/-NqLyricPaperBoats01").updateChildren(edited);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Paper Cranes", toolbar.getTitle().toString());
        assertEquals("Mara Velez", ((TextView) activity.findViewById(R.id.lyricsArtist)).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.action_edit_lyrics);
        edit = shadowOf(activity).getNextStartedActivity();
        // The next edit starts from the updated title and artist, not from the extras the screen
        // was opened with.
        assertEquals("Paper Cranes", edit.getStringExtra("title"));
        assertEquals("Mara Velez", edit.getStringExtra("artist"));

        shadowOf(activity).clickMenuItem(R.id.action_edit_chords);
        Intent chords = shadowOf(activity).getNextStartedActivity();
        assertEquals(TypeChordsLyrics.class.getName(), chords.getComponent().getClassName());
        assertTrue(chords.getBooleanExtra("is_online_lyrics", false));
        assertEquals("-NqLyricPaperBoats01", chords.getStringExtra("_lyrics_id"));
        // The chord map passed to the chord editor is keyed by Integer offset, so get(28) looks up
        // an Integer key.
        assertEquals("C", ((HashMap<?, ?>) chords.getSerializableExtra("chords_map")).get(28));
    }

    @Test
    public void otherReadersCannotEdit() {
        // A user other than the sharer sees neither edit item.
        FirebaseAuth.getInstance().signInForStandIn("Ben Okafor", "ben@example.com");
        ViewLyricsOnline activity = open("-NqLyricPaperBoats01", "Paper Boats", "The Quiet Hour", "fc2398a73dd54d6237c4fdb58fd7");
        Toolbar toolbar = activity.findViewById(R.id.view_lyrics_online_toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.action_edit_lyrics).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.action_edit_chords).isVisible());
    }

    @Test
    public void aHitWithoutKeyIsLookedUpOnTheWeb() throws Exception {
        // Port 0 takes any free port; the api url property then points the app at it.
        server = LyricsApiServer.start(0);
        System.setProperty("lyricslibrary.api.url", "http://127.0.0.1:" + server.getPort() + "/");
        // A null key and a null sharer make the screen look the title up through the API instead
        // of the database.
        ViewLyricsOnline activity = open(null, "Neon Rain", "Mara Velez", null);

        Intent next = null;
        // The reply arrives asynchronously, so this polls up to 100 times at 50 ms (about 5
        // seconds), idling each pass so a posted result can start the next activity.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(ViewLyricsOnlineSearch.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("content").startsWith("Pink and green"));
        // The folder id is forwarded to the search screen, and this screen finishes itself once it
        // hands over.
        assertEquals(7, next.getIntExtra("directory_id", 0));
        assertTrue(activity.isFinishing());
    }
}
