/*
 * Robolectric tests that drive MainActivity, ElasticSearch and ViewLyricsOnlineSearch against a
 * local stub HTTP server. Before each test, system properties give the app the server's base URL
 * and a fresh JSON database file. Each test types a query into a toolbar SearchView, then polls
 * the main looper until the asynchronous answers have been handled and a list or a MaterialDialog
 * shows the outcome. Intents that the screens start are read from the shadow activity, and some
 * tests build the started activity from that intent to follow the flow on to the next screen.
 */
package com.pelvilor.lyricslibrary.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelvilor.lyricslibrary.MainActivity;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.LyricsApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The online search: the index search, its AudD fallback and the hard search on the web. */
@RunWith(RobolectricTestRunner.class)
public class OnlineSearchTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LyricsApiServer server;

    @Before
    public void setUp() throws Exception {
        // The database file sits in a folder that the TemporaryFolder rule creates anew for each
        // test and deletes afterwards, so no test sees another's saved lyrics.
        System.setProperty("lyricslibrary.db.file", new File(tmp.getRoot(), "db.json").getPath());
        // pointApiAt builds the base URL from getPort, so whatever port the server reports here is
        // the one the app calls.
        server = LyricsApiServer.start(0);
        // The default base path is "/", and tests that need a failing lookup switch to
        // "/missing/".
        pointApiAt("/");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void pointApiAt(String path) {
        System.setProperty("lyricslibrary.api.url", "http://127.0.0.1:" + server.getPort() + path);
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, which is how posted UI callbacks get
        // executed in these tests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Retrofit answers on OkHttp's threads and posts back to the main looper. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Checks at most 300 times, 50 ms apart, which is about 15 seconds. On timeout it returns
        // quietly, and the assertions that follow then report the failure.
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(50);
            idle();
        }
        // A last idle flushes work posted just after the condition turned true.
        idle();
    }

    private static SearchView search(Activity activity, int toolbarId) {
        MenuItem item = ((Toolbar) activity.findViewById(toolbarId)).getMenu().findItem(R.id.search);
        // The menu item is expanded first so that its SearchView is live. setQuery with submit set
        // to true then fires the query listener.
        item.expandActionView();
        return (SearchView) item.getActionView();
    }

    private static List<String> titles(final RecyclerView list) throws Exception {
        waitFor(() -> list.getAdapter() != null);
        // A RecyclerView creates no child views until it is measured and laid out. This fixed
        // 1080x1920 pass binds only the rows that fit on one screen, and those are the only titles
        // returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are read through their lyrics_title TextView in on-screen order, so row 0 is
            // the first hit.
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.lyrics_title)).getText().toString());
        }
        return out;
    }

    /** The dialog's title and artist fields, in order. */
    private static List<EditText> fields(Dialog dialog) {
        List<EditText> out = new ArrayList<>();
        // Walks the view tree depth-first from the decor view, so EditTexts come out in layout
        // order. The tests take index 0 as the title and index 1 as the artist.
        collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static MainActivity onlineLibrary() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Drops intents queued while MainActivity was being set up, so a later
        // getNextStartedActivity returns only the one the test triggers.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return main;
    }

    /** ElasticSearch as OnlineLibrary's hard-search link opens it: the title dialog shows at once. */
    private static ElasticSearch elasticSearch(String title) {
        // The title extra is the one the hard-search link puts on its intent.
        ElasticSearch activity = Robolectric.buildActivity(ElasticSearch.class, new Intent(RuntimeEnvironment.getApplication(),
                ElasticSearch.class).putExtra("title", title)).setup().get();
        idle();
        return activity;
    }

    @Test
    public void onlineLibrarySearchListsHitsThatOpenTheLyric() throws Exception {
        MainActivity main = onlineLibrary();
        search(main, R.id.main_toolbar).setQuery("quiet hour", true);

        // The query "quiet hour" yields two hits. Row 1 is Paper Boats, and the click on it must
        // carry its _id and artist.
        assertEquals("[Morning Tide, Paper Boats]", titles(main.findViewById(R.id.search_lyrics_recycler_view)).toString());
        ((RecyclerView) main.findViewById(R.id.search_lyrics_recycler_view)).getChildAt(1).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewLyricsOnline.class.getName(), view.getComponent().getClassName());
        assertEquals("-NqLyricPaperBoats01", view.getStringExtra("_id"));
        assertEquals("The Quiet Hour", view.getStringExtra("artist"));
    }

    @Test
    public void elasticSearchHitOpensTheLyric() throws Exception {
        ElasticSearch activity = elasticSearch("");
        // The title dialog is answered with its negative button before the toolbar search is used.
        activity.searchDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        search(activity, R.id.search_lyrics_toolbar).setQuery("rain velez", true);

        RecyclerView hits = activity.findViewById(R.id.searchRecyclerView);
        assertEquals("[Neon Rain]", titles(hits).toString());
        hits.getChildAt(0).performClick();
        assertEquals("-NqLyricNeonRain0001", shadowOf(activity).getNextStartedActivity().getStringExtra("_id"));
    }

    @Test
    public void noIndexHitsFallBackToAudDAndThenToTheHardSearch() throws Exception {
        ElasticSearch activity = elasticSearch("");
        activity.searchDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        SearchView searchView = search(activity, R.id.search_lyrics_toolbar);
        // No lyric has both words, so the index finds nothing; AudD takes any word.
        searchView.setQuery("glass rain", true);
        assertEquals("[City of Glass, Neon Rain]", titles(activity.findViewById(R.id.searchRecyclerView)).toString());
        // A list filled by the fallback must be visible, not just populated.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchRecyclerView).getVisibility());

        // A query with no match in either source. Success is seen when the hardSearch link and the
        // noLyricsfound view become visible.
        searchView.setQuery("nothing like this", true);
        final View hardSearch = activity.findViewById(R.id.hardSearch);
        waitFor(() -> hardSearch.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noLyricsfound).getVisibility());
        hardSearch.performClick();
        // On this screen the hard-search link opens a dialog rather than starting an activity.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void audDNotFoundShowsLyricsNotFound() throws Exception {
        ElasticSearch activity = elasticSearch("");
        activity.searchDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        search(activity, R.id.search_lyrics_toolbar).setQuery("zzzz", true);
        // The index was asked and has no hits; the AudD call that follows is not found.
        pointApiAt("/missing/");
        // Waits for any MaterialDialog and then checks that its text is lyrics_not_found.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);

        assertEquals(activity.getString(R.string.lyrics_not_found),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }

    @Test
    public void hardSearchFindsTheLyricOnTheWebAndDownloadsIt() throws Exception {
        MainActivity main = onlineLibrary();
        search(main, R.id.main_toolbar).setQuery("tide at dawn", true);
        final View hardSearch = main.findViewById(R.id.hardSearch);
        waitFor(() -> hardSearch.getVisibility() == View.VISIBLE);
        hardSearch.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The typed query becomes the title extra of the intent that is started.
        assertEquals("tide at dawn", intent.getStringExtra("title"));

        // Builds ElasticSearch from that same intent, which continues the flow from MainActivity.
        ElasticSearch activity = Robolectric.buildActivity(ElasticSearch.class, intent).setup().get();
        idle();
        List<EditText> fields = fields(activity.searchDialog);
        // The title is padded, in mixed case and with runs of spaces. The assertions on "Morning
        // Tide" show that the lookup ignores case and spacing.
        fields.get(0).setText("  morning   TIDE ");
        fields.get(1).setText("the quiet hour");
        activity.searchDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent found = null;
        // This polls by hand instead of using waitFor, because getNextStartedActivity removes the
        // intent it returns, so the first non-null read has to be kept.
        for (int i = 0; i < 300 && found == null; i++) {
            Thread.sleep(50);
            idle();
            found = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(ViewLyricsOnlineSearch.class.getName(), found.getComponent().getClassName());
        assertEquals("Morning Tide", found.getStringExtra("title"));
        assertEquals("The Quiet Hour", found.getStringExtra("artist"));
        assertTrue(activity.isFinishing());

        ViewLyricsOnlineSearch viewer = Robolectric.buildActivity(ViewLyricsOnlineSearch.class, found).setup().get();
        idle();
        assertTrue(((TextView) viewer.findViewById(R.id.lyricsContent)).getText().toString().startsWith("Gulls are counting"));
        viewer.findViewById(R.id.downloadButton).performClick();
        // Pressing download must store exactly one entry under the title, and that entry must keep
        // the artist.
        ArrayList<HashMap<String, String>> saved = new LyricsRepo(viewer).getSearchLyricsList("Morning Tide");
        assertEquals(1, saved.size());
        assertEquals("The Quiet Hour", saved.get(0).get("artist"));
    }

    @Test
    public void webLookupNotFoundOrRefusedShowsLyricsNotFound() throws Exception {
        // The loop runs twice. On "/" the artist "Somebody Else" does not fit Paper Boats, and on
        // "/missing/" the lookup itself fails. Both runs must end the same way.
        for (String path : new String[]{"/", "/missing/"}) {
            pointApiAt(path);
            ElasticSearch activity = elasticSearch("Paper Boats");
            List<EditText> fields = fields(activity.searchDialog);
            fields.get(1).setText(path.equals("/") ? "Somebody Else" : "The Quiet Hour");
            activity.searchDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);

            assertEquals(activity.getString(R.string.lyrics_not_found),
                    ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
            // After a miss the loading dialog must be closed, and the activity must stay open.
            assertFalse(activity.searchOnlineLoading.isShowing());
            assertFalse(activity.isFinishing());
        }
    }
}
