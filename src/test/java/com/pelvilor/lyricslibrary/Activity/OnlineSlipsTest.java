/*
 * Robolectric tests that each follow one path through the online list, edit and search screens.
 * Tests seed or change the Firebase Realtime Database through its client, start an activity with
 * the extras it expects, click through, and then read stored values back with single-value
 * listeners. Those listeners are delivered by idling the main looper. Only the AudD test starts
 * the stub HTTP server, and only it needs stopping.
 */
package com.pelvilor.lyricslibrary.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import stubserver.LyricsApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Slips on the online screens: each test follows the path that went wrong. */
@RunWith(RobolectricTestRunner.class)
public class OnlineSlipsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LyricsApiServer server;

    @Before
    public void setUp() {
        System.setProperty("lyricslibrary.db.file", new File(tmp.getRoot(), "db.json").getPath());
    }

    @After
    public void tearDown() {
        // server stays null in every test except the AudD one, which is why the check is needed.
        if (server != null) server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setClass replaces the target of the intent, so callers can pass a bare Intent that
        // carries only extras.
        T activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        idle();
        return activity;
    }

    /** Binds every row, as the list does inside its ScrollView. */
    private static RecyclerView laidOut(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // An UNSPECIFIED height lets the list measure to the full height of all its rows, and
        // laying it out at that height binds every row instead of one screen's worth.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list;
    }

    private static Object read(String path) {
        // A one-element array lets the anonymous listener hand its value out, since it can capture
        // only effectively final locals.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // The listener runs while the looper idles. If it has not run by then, null is returned.
        idle();
        return value[0];
    }

    private static Intent openFirstSearchRow(Activity activity, SearchView searchView) {
        // Row 0 of the filtered list is the first match for "morning". The album test and the
        // genre test both expect it to be Morning Tide by The Quiet Hour.
        searchView.setQuery("morning", true);
        idle();
        laidOut(activity, R.id.search_list_lyrics_recycler_view).getChildAt(0).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void albumSearchRowOpensLyricWithItsArtist() {
        AlbumLyricsList activity = start(AlbumLyricsList.class, new Intent()
                .putExtra("album_id", "-NqAlbumPaperBoats01").putExtra("album_title", "Paper Boats"));
        Intent view = openFirstSearchRow(activity, activity.searchView);
        assertEquals("Morning Tide", view.getStringExtra("title"));
        assertEquals("The Quiet Hour", view.getStringExtra("artist"));
    }

    @Test
    public void genreSearchRowOpensLyricWithItsArtist() {
        GenreLyricsList activity = start(GenreLyricsList.class, new Intent()
                .putExtra("genre_id", "2").putExtra("genre_title", "Folk"));
        Intent view = openFirstSearchRow(activity, activity.searchView);
        assertEquals("Morning Tide", view.getStringExtra("title"));
        assertEquals("The Quiet Hour", view.getStringExtra("artist"));
    }

    @Test
    public void artistLastPageHidesLoadMore() {
        Map<String, Object> rows = new HashMap<>();
        // The inclusive bound gives 151 children, k000 to k150. Each path key such as "k000/title"
        // creates a child that has a title. With this count the assertions expect one extra page
        // to reach the end of the list.
        for (int i = 0; i <= 150; i++) {
            rows.put(String.format("k%03d/title", i), String.format("Song %03d", i));
        }
        FirebaseDatabase.getInstance().getReference().child("prod/artist/info/-NqArtistMany/lyrics").updateChildren(rows);
        idle();
        ArtistLyricsList activity = start(ArtistLyricsList.class, new Intent()
                .putExtra("artist_id", "-NqArtistMany").putExtra("artist_name", "Many Songs"));
        laidOut(activity, R.id.list_lyrics_recycler_view);
        // The first page leaves more to load, so the button shows.
        assertEquals(View.VISIBLE, activity.loadMore.getVisibility());

        activity.loadMore.performClick();
        idle();
        // After one more page nothing is left, so the button must hide.
        assertEquals(View.GONE, activity.loadMore.getVisibility());
    }

    @Test
    public void lyricWithoutGenreJoinsAnAlbumThatHasOne() {
        // Removes the lyric's genre and its index entry under genre 4, so the lyric starts with no
        // genre.
        FirebaseDatabase.getInstance().getReference().child("prod/lyrics/info/-NqLyricLanternRoad1/genre").removeValue();
        FirebaseDatabase.getInstance().getReference().child("prod/genre/info/4/lyrics/-NqLyricLanternRoad1").removeValue();
        idle();
        EditOnlineLyrics activity = start(EditOnlineLyrics.class, new Intent()
                .putExtra("_id", "-NqLyricLanternRoad1").putExtra("title", "Lantern Road")
                .putExtra("artist", "Northbound Lanterns").putExtra("album_id", "0").putExtra("genre_id", "0")
                .putExtra("lyrics_content", "Turn the key").putExtra("shared_by", "fc2398a73dd54d6237c4fdb58fd7"));
        activity.artistEditText.setText("The Quiet Hour");
        activity.albumEditText.setText("Paper Boats");
        activity.btnSave.performClick();
        // Saving asks for confirmation, and the positive button carries out the edit.
        activity.checkEditDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("-NqAlbumPaperBoats01", read("prod/lyrics/info/-NqLyricLanternRoad1/album"));
        assertEquals("Lantern Road", read("prod/album/info/-NqAlbumPaperBoats01/lyrics/-NqLyricLanternRoad1/title"));
        // The lyric is moved into the album and indexed there, yet it must still have no genre of
        // its own.
        assertNull(read("prod/lyrics/info/-NqLyricLanternRoad1/genre"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webResultIsSharedEvenWhenAnEntryOfThatTitleHasNoArtist() {
        // Seeds a title_artist entry that has a title but no artist child.
        FirebaseDatabase.getInstance().getReference().child("prod/lyrics/title_artist/-NqNoArtist0001/title").setValue("Paper Boats");
        idle();
        // Only opening the viewer is needed, with a lowercase title and artist. The check below
        // expects the artist to be stored as "June Park".
        start(ViewLyricsOnlineSearch.class, new Intent()
                .putExtra("title", "paper boats").putExtra("artist", "june park").putExtra("content", "Folded notes\nOn the water"));

        boolean shared = false;
        for (Object entry : ((Map<?, ?>) read("prod/lyrics/title_artist")).values()) {
            // Checks the artist of every title_artist entry, since the key of the new entry is not
            // known here.
            shared |= "June Park".equals(((Map<?, ?>) entry).get("artist"));
        }
        assertTrue(shared);
    }

    @Test
    public void audDFailureShowsUnableToConnect() throws Exception {
        server = LyricsApiServer.start(0);
        System.setProperty("lyricslibrary.api.url", "http://127.0.0.1:" + server.getPort() + "/");
        // The base URL is set before the activity starts, so the first search reaches the stub
        // server.
        ElasticSearch activity = start(ElasticSearch.class, new Intent().putExtra("local_search", true));
        Toolbar toolbar = activity.findViewById(R.id.search_lyrics_toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery("zzzz", true);
        // The index was asked and has no hits; the AudD call that follows finds no server.
        System.setProperty("lyricslibrary.api.url", "http://127.0.0.1:1/");
        Dialog dialog = null;
        // This polls by hand for up to 100 times 50 ms, about 5 seconds, and keeps the first
        // MaterialDialog it sees.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            idle();
            if (ShadowDialog.getLatestDialog() instanceof MaterialDialog) dialog = ShadowDialog.getLatestDialog();
        }
        // Having no server to reach must show unable_to_connect, which differs from the
        // lyrics_not_found that a not-found answer gives.
        assertEquals(activity.getString(R.string.unable_to_connect),
                ((MaterialDialog) dialog).getContentView().getText().toString());
    }
}
