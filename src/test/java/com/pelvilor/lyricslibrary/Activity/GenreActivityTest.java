/*
 * Drives GenreActivity under Robolectric for genre "2" titled "Folk". The tests check its title
 * and two tabs, the lyrics and album lists shown in those tabs, paging of the lyrics list,
 * searches submitted from the toolbar in either tab, and rows rebound to other positions. They
 * also compare the Listeners counts before the screen opens with those after it is destroyed. Each
 * test gets its own lyricslibrary.db.file path, starts the activity, and drains the main looper
 * before reading lists or search results. The helpers find fragments by type, lay a list out at a
 * fixed size, collect row texts in child order, and submit a query in a chosen tab.
 */
package com.pelvilor.lyricslibrary.Activity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.FirebaseDatabase;
import com.pelvilor.lyricslibrary.Fragments.AlbumFragment;
import com.pelvilor.lyricslibrary.Fragments.LyricsListFragment;
import com.pelvilor.lyricslibrary.Listeners;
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GenreActivityTest {

    /**
     * JUnit creates this folder anew before each test and deletes it afterwards, so the db.json
     * path set below is different for every test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // Runs before every test body, so the property is already set when any activity or
        // database call in the test starts.
        System.setProperty("lyricslibrary.db.file", new File(tmp.getRoot(), "db.json").getPath());
    }

    /**
     * RecyclerView attaches row views only during layout. Measuring and laying out at an exact
     * 1080 by 1920 attaches the rows that fit, which gives texts() children to read. This throws
     * if the fragment has no view.
     */
    private static RecyclerView laidOut(Fragment fragment, int id) {
        RecyclerView list = fragment.getView().findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * Reads the TextView with the given id from each attached child, in child order. Rows that are
     * scrolled off or not yet laid out are left out, so the result is what is on screen, not the
     * adapter's full item count.
     */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    @Test
    public void genreShowsItsLyricsAndItsAlbumsInTabs() {
        // The asserted titles, Morning Tide and Paper Boats for lyrics and Paper Boats for albums,
        // are already stored under genre 2; this test adds no rows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenreActivity.class)
                .putExtra("genre_id", "2").putExtra("genre_title", "Folk");
        GenreActivity activity = Robolectric.buildActivity(GenreActivity.class, intent).setup().get();
        // Lets queued main-looper work run before the title, tabs and lists are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Folk", activity.getSupportActionBar().getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.genre_tabs);
        assertEquals("Lyrics", tabs.getTabAt(0).getText().toString());
        assertEquals("Album", tabs.getTabAt(1).getText().toString());

        Fragment lyrics = null, albums = null;
        // If a fragment type is missing, its variable stays null and laidOut throws; if a type
        // appears more than once, the last one found is kept.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof LyricsListFragment) lyrics = f;
            if (f instanceof AlbumFragment) albums = f;
        }
        assertEquals("[Morning Tide, Paper Boats]",
                texts(laidOut(lyrics, R.id.list_lyrics_recycler_view), R.id.lyrics_title).toString());
        RecyclerView albumList = laidOut(albums, R.id.album_recycler_view);
        assertEquals("[Paper Boats]", texts(albumList, R.id.album_title).toString());

        // Tapping the first album row starts AlbumLyricsList with that album's key as album_id.
        albumList.getChildAt(0).performClick();
        Intent album = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlbumLyricsList.class.getName(), album.getComponent().getClassName());
        assertEquals("-NqAlbumPaperBoats01", album.getStringExtra("album_id"));
    }

    @Test
    public void aGenreLongerThanTheScreenShowsItsWholePageAndLoadsMoreFromItsLastTitle() {
        Map<String, Object> rows = new HashMap<>();
        // Adds 157 songs with zero-padded keys k000 to k156, so key order matches number order.
        // With the two stored titles, the genre has 159 lyrics. The first page shows 150: the two
        // stored titles, then Song 000 to Song 147. The next page starts again at Song 147 and
        // runs to Song 156, which is the 10 rows asserted below.
        for (int i = 0; i < 157; i++) rows.put(String.format("prod/genre/info/2/lyrics/k%03d/title", i), String.format("Song %03d", i));
        FirebaseDatabase.getInstance().getReference().updateChildren(rows);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenreActivity.class)
                .putExtra("genre_id", "2").putExtra("genre_title", "Folk");
        GenreActivity activity = Robolectric.buildActivity(GenreActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View page = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof LyricsListFragment) page = f.getView();
        }
        RecyclerView list = page.findViewById(R.id.list_lyrics_recycler_view);
        assertEquals(View.VISIBLE, page.findViewById(R.id.list_lyrics_scrollview).getVisibility());
        assertEquals(150, list.getChildCount());   // Morning Tide, Paper Boats, Song 000 to Song 147

        // Load more fetches from the last title shown, including that title, which is why Song 147
        // is the first row of the new page.
        page.findViewById(R.id.loadMore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.list_lyrics_scrollview).getVisibility());
        List<String> titles = texts(list, R.id.lyrics_title);
        assertEquals(10, titles.size());
        assertEquals("Song 147", titles.get(0));
    }

    /**
     * Returns the controller rather than the activity, so a test can later pause, stop and destroy
     * the screen.
     */
    private static ActivityController<GenreActivity> folk() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenreActivity.class)
                .putExtra("genre_id", "2").putExtra("genre_title", "Folk");
        ActivityController<GenreActivity> controller = Robolectric.buildActivity(GenreActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Adds n Song rows as above, plus one album and one lyric whose titles begin with Paper, so
     * "paper" gets an extra hit in each tab. Only titles are written, so these new rows have no
     * artist.
     */
    private static void addSongs(int n) {
        Map<String, Object> rows = new HashMap<>();
        for (int i = 0; i < n; i++) rows.put(String.format("prod/genre/info/2/lyrics/k%03d/title", i), String.format("Song %03d", i));
        rows.put("prod/genre/info/2/album/-NqAlbumNoArtist01/title", "Paper Songs");
        rows.put("prod/genre/info/2/lyrics/-NqLyricPaperSong01/title", "Paper Song");
        FirebaseDatabase.getInstance().getReference().updateChildren(rows);
    }

    /**
     * Returns the first attached fragment of the given type, or null when none is attached.
     */
    private static <T extends Fragment> T fragment(GenreActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /** Submits a search in the given tab (0 lyrics, 1 albums), whose menu shows while it is on screen. */
    private static void submit(GenreActivity activity, int tab, String query) {
        ((ViewPager) activity.findViewById(R.id.genre_viewpager)).setCurrentItem(tab, false);
        // The search menu belongs to the tab on screen, so it is rebuilt after switching tabs.
        // Passing false skips the page animation, and the idle lets the rebuilt menu appear before
        // its search item is looked up.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        ((SearchView) ((Toolbar) activity.findViewById(R.id.genre_toolbar)).getMenu().findItem(R.id.search).getActionView())
                .setQuery(query, true);
        // The true passed to setQuery submits the query; this idle lets its results be shown
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewSearchStartsFromItsFirstPage() {
        addSongs(157);
        GenreActivity activity = folk().get();
        View page = fragment(activity, LyricsListFragment.class).getView();

        // With 157 songs, "song" has more hits than fit on one search page, so a further page is
        // offered.
        submit(activity, 0, "song");
        assertEquals(View.VISIBLE, page.findViewById(R.id.search_loadMore).getVisibility());
        page.findViewById(R.id.search_loadMore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Submitting the same text again must go back to the first page: nothing is left loading
        // and no previous page can be chosen.
        submit(activity, 0, "song");
        assertEquals(View.GONE, page.findViewById(R.id.loading).getVisibility());
        assertFalse(page.findViewById(R.id.search_load_previous).isEnabled());
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnArtistAndSharer() {
        addSongs(1);
        GenreActivity activity = folk().get();
        View page = fragment(activity, LyricsListFragment.class).getView();
        submit(activity, 0, "paper");
        View albums = fragment(activity, AlbumFragment.class).getView();
        submit(activity, 1, "paper");
        // Clears the activities started so far, so the assertNull checks below see only what the
        // profile taps start.
        shadowOf(activity).clearNextStartedActivities();

        // Row 0 (Paper Boats, or Morning Tide in the main list) has an artist and a sharer; the
        // other row has neither.
        for (int[] list : new int[][]{{R.id.list_lyrics_recycler_view, 2}, {R.id.search_list_lyrics_recycler_view, 1}}) {
            // list[1] is a position without artist or sharer: 2 in the main list and 1 among the
            // search hits. The holder is bound to row 0 and idled so that row's loads arrive, then
            // rebound to list[1]. The rebound holder must show an empty artist, and tapping its
            // profile must start nothing.
            RecyclerView.Adapter adapter = ((RecyclerView) page.findViewById(list[0])).getAdapter();
            RecyclerView.ViewHolder holder = adapter.createViewHolder((RecyclerView) page.findViewById(list[0]), adapter.getItemViewType(0));
            adapter.bindViewHolder(holder, 0);
            shadowOf(Looper.getMainLooper()).idle();
            adapter.bindViewHolder(holder, list[1]);
            assertEquals("", ((TextView) holder.itemView.findViewById(R.id.lyrics_artist)).getText().toString());
            holder.itemView.findViewById(R.id.image_profile_layout).performClick();
            assertNull(shadowOf(activity).getNextStartedActivity());
            // A photo reply for the earlier row that comes after the rebind is dropped.
            adapter.bindViewHolder(holder, 0);
            adapter.bindViewHolder(holder, list[1]);
            shadowOf(Looper.getMainLooper()).idle();
            holder.itemView.findViewById(R.id.image_profile_layout).performClick();
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        for (int list : new int[]{R.id.album_recycler_view, R.id.search_album_recycler_view}) {
            RecyclerView.Adapter adapter = ((RecyclerView) albums.findViewById(list)).getAdapter();
            RecyclerView.ViewHolder holder = adapter.createViewHolder((RecyclerView) albums.findViewById(list), adapter.getItemViewType(0));
            // In both album lists, position 1 is Paper Songs, which has no artist. The holder
            // reused from row 0 must therefore show an empty artist name.
            adapter.bindViewHolder(holder, 0);
            adapter.bindViewHolder(holder, 1);
            assertEquals("Paper Songs", ((TextView) holder.itemView.findViewById(R.id.album_title)).getText().toString());
            assertEquals("", ((TextView) holder.itemView.findViewById(R.id.artist_name)).getText().toString());
        }
    }

    @Test
    public void leavingTheGenreLeavesNoListenerBehind() {
        addSongs(1);
        // Counts taken before the screen opens; after destroy they must return to exactly these
        // values.
        int database = Listeners.database(), auth = Listeners.auth();
        ActivityController<GenreActivity> controller = folk();
        GenreActivity activity = controller.get();
        submit(activity, 0, "song");
        submit(activity, 0, "paper");
        submit(activity, 1, "paper");
        submit(activity, 1, "paper songs");
        // A pause and resume part way through, so that path is also covered by the final
        // comparison.
        controller.pause().resume();

        // The idle after destroy lets work queued during teardown finish before the counts are
        // read.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(database, Listeners.database());
        assertEquals(auth, Listeners.auth());
    }
}
