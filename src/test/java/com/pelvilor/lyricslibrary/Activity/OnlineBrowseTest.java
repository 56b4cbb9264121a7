/*
 * Exercises the online library screens under Robolectric. It covers the alphabet grid in
 * MainActivity, AlphabeticalListActivity for artists and albums, and the artist, album and genre
 * lyric lists with their paging and search. It also covers a sharer's UserProfile and the artist
 * and genre pages hosted alone in a FragmentActivity. Rows are added with updateChildren under
 * zero-padded keys, and screens are started from intents that the helpers complete with a class.
 * Lists are laid out with unbounded height before their texts are read. Several tests compare the
 * Listeners counts from before a screen opened with those after it is destroyed.
 */
package com.pelvilor.lyricslibrary.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.pelvilor.lyricslibrary.Fragments.ArtistFragment;
import com.pelvilor.lyricslibrary.Fragments.GenreFragment;
import com.pelvilor.lyricslibrary.Listeners;
import com.pelvilor.lyricslibrary.MainActivity;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Browsing the online library: letters, artists and albums, their lyrics, and a sharer's profile. */
@RunWith(RobolectricTestRunner.class)
public class OnlineBrowseTest {

    /**
     * JUnit makes a new folder for each test and removes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // Points the database file at this test's own folder before any screen is started.
        System.setProperty("lyricslibrary.db.file", new File(tmp.getRoot(), "db.json").getPath());
    }

    /**
     * Runs every task queued on the main looper; it is called after each step that starts loading,
     * so the results are shown before an assertion reads them.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the class on the given intent, so both captured intents and bare ones built only with
     * extras can be started. setup takes the activity through to resumed, and then the looper is
     * drained.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        idle();
        return activity;
    }

    /** Binds every row, as the list does inside its ScrollView. */
    private static RecyclerView laidOut(View list) {
        // An UNSPECIFIED height lets the list grow to fit all its rows, so every row gets a child
        // view; layout then uses the measured height.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return (RecyclerView) list;
    }

    /**
     * Collects the text of the given view id from each attached row, in child order.
     */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    /** Adds n rows {title: prefix + number} under path. */
    private static void addRows(String path, String prefix, int n) {
        Map<String, Object> rows = new HashMap<>();
        for (int i = 0; i < n; i++) {
            // For prefix Song and i of 7, this writes path/k007/title = "Song 007". The padding
            // keeps key order and number order the same up to 999.
            rows.put(String.format("%s/k%03d/title", path, i), String.format("%s %03d", prefix, i));
        }
        FirebaseDatabase.getInstance().getReference().updateChildren(rows);
        // The write is followed by an idle, so callers can start screens right away.
        idle();
    }

    @Test
    public void artistLetterListsArtistsWhoseLyricsOpenTheViewer() {
        MainActivity main = start(MainActivity.class, new Intent());
        FragmentPagerAdapter tabs = (FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter();
        // Tab 1 of the main pager holds the alphabet grid.
        RecyclerView letters = laidOut(tabs.getItem(1).getView().findViewById(R.id.alphabet_recyclerView));
        // Child 13 of the laid-out grid is the letter M.
        assertEquals("M", ((TextView) letters.getChildAt(13).findViewById(R.id.alphabet_letter)).getText().toString());
        // Clears what MainActivity started during setup, so the next started activity is the one
        // caused by this tap.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        letters.getChildAt(13).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("artist", intent.getStringExtra("actionId"));

        AlphabeticalListActivity artists = start(AlphabeticalListActivity.class, intent);
        assertEquals("Artist", artists.getSupportActionBar().getTitle().toString());
        RecyclerView list = laidOut(artists.findViewById(R.id.recycler_view));
        assertEquals("[Mara Velez, Northbound Lanterns, The Quiet Hour]", texts(list, R.id.artist_name).toString());
        // Three artists fit in one page, so no further page is offered.
        assertEquals(View.GONE, artists.loadMore.getVisibility());
        list.getChildAt(2).performClick();

        ArtistLyricsList lyrics = start(ArtistLyricsList.class, shadowOf(artists).getNextStartedActivity());
        assertEquals("The Quiet Hour", lyrics.getSupportActionBar().getTitle().toString());
        list = laidOut(lyrics.findViewById(R.id.list_lyrics_recycler_view));
        assertEquals("[Morning Tide, Paper Boats]", texts(list, R.id.lyrics_title).toString());
        list.getChildAt(0).performClick();
        // The lyric opens ViewLyricsOnline through startActivityForResult, with the lyric's key as
        // _id and the artist's name as artist.
        Intent view = shadowOf(lyrics).getNextStartedActivityForResult().intent;
        assertEquals(ViewLyricsOnline.class.getName(), view.getComponent().getClassName());
        assertEquals("-NqLyricMorningTide1", view.getStringExtra("_id"));
        assertEquals("The Quiet Hour", view.getStringExtra("artist"));
    }

    @Test
    public void albumsAndAnAlbumsLyricsComeInPages() {
        // 100 added albums plus the two stored ones make 102. The first page shows 100 rows, Album
        // 000 to Album 099. The second page starts again from Album 099 and adds City of Glass and
        // Paper Boats, 3 rows in all, after which no further page is offered.
        addRows("prod/album/title_artist", "Album", 100);
        AlphabeticalListActivity albums = start(AlphabeticalListActivity.class, new Intent()
                .putExtra("actionId", "album").putExtra("index", "#"));
        RecyclerView list = laidOut(albums.findViewById(R.id.recycler_view));
        assertEquals(100, list.getChildCount());
        assertEquals(View.VISIBLE, albums.loadMore.getVisibility());
        albums.loadMore.performClick();
        idle();
        // Laying out again binds the rows of the new page.
        list = laidOut(list);
        assertEquals("[Album 099, City of Glass, Paper Boats]", texts(list, R.id.album_title).toString());
        assertEquals(View.GONE, albums.loadMore.getVisibility());
        list.getChildAt(2).performClick();

        // Adds 150 songs to the album. The first page fills 150 rows. The second page repeats its
        // last row, Song 147, and ends at Song 149, the last row added, so load more hides.
        addRows("prod/album/info/-NqAlbumPaperBoats01/lyrics", "Song", 150);
        AlbumLyricsList lyrics = start(AlbumLyricsList.class, shadowOf(albums).getNextStartedActivity());
        list = laidOut(lyrics.findViewById(R.id.list_lyrics_recycler_view));
        assertEquals(150, list.getChildCount());
        assertEquals(View.VISIBLE, lyrics.loadMore.getVisibility());
        lyrics.loadMore.performClick();
        idle();
        list = laidOut(list);
        assertEquals("[Song 147, Song 148, Song 149]", texts(list, R.id.lyrics_title).toString());
        assertEquals(View.GONE, lyrics.loadMore.getVisibility());
        list.getChildAt(2).performClick();
        // The started intent's _id is the row's key, k149, not its title.
        assertEquals("k149", shadowOf(lyrics).getNextStartedActivity().getStringExtra("_id"));
    }

    /**
     * Lyric paths of one stored album and of genre 2, used by the paging, search and listener
     * tests below.
     */
    private static final String ALBUM = "prod/album/info/-NqAlbumPaperBoats01/lyrics";
    private static final String GENRE = "prod/genre/info/2/lyrics";

    /**
     * Carries only extras; start and open set the target class.
     */
    private static Intent album() {
        return new Intent().putExtra("album_id", "-NqAlbumPaperBoats01").putExtra("album_title", "Paper Boats");
    }

    private static Intent genre() {
        return new Intent().putExtra("genre_id", "2").putExtra("genre_title", "Folk");
    }

    /**
     * Scrolls a short list row by row, so the rows of the titles with an artist are bound again to
     * the "Song" titles, which have none.
     */
    private static void assertSongRowsShowNoArtist(View view) {
        // The existing rows with an artist must not leave that artist on a reused row.
        RecyclerView list = (RecyclerView) view;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 600);
        // 40 steps of 50 pixels scroll 2000 pixels through a 600-pixel viewport. Rows first bound
        // to the titles with an artist are reused for Song rows. The first visible title must then
        // be a Song, and every visible artist must be empty; the assertion message names the row's
        // title.
        for (int i = 0; i < 40; i++) list.scrollBy(0, 50);
        List<String> titles = texts(list, R.id.lyrics_title), artists = texts(list, R.id.lyrics_artist);
        assertEquals("Song", titles.get(0).substring(0, 4));
        for (int i = 0; i < titles.size(); i++) assertEquals(titles.get(i), "", artists.get(i));
    }

    /**
     * Like start, but returns the controller so the caller can drive the lifecycle.
     */
    private static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup();
        idle();
        return controller;
    }

    /**
     * Pages the opened screen, resumes it, searches and pages the search, then closes it: the
     * listener counts are back to those from before it opened.
     */
    private static void assertListenersReleasedAfter(ActivityController<? extends Activity> controller, SearchView search,
            int database, int auth) {
        Activity activity = controller.get();
        // Binds the rows and then loads the second page; the callers add 151 Song rows, so a
        // second page exists.
        laidOut(activity.findViewById(R.id.list_lyrics_recycler_view));
        activity.findViewById(R.id.loadMore).performClick();
        idle();
        laidOut(activity.findViewById(R.id.list_lyrics_recycler_view));
        // A full stop, restart and resume before searching, so listeners added again on the way
        // back are included in the final comparison.
        controller.pause().stop().restart().resume();
        idle();
        // Each true submits the query. "morning" gives one hit, and "song" fills a page so
        // search_loadMore can be tapped.
        search.setQuery("morning", true);
        idle();
        laidOut(activity.findViewById(R.id.search_list_lyrics_recycler_view));
        search.setQuery("song", true);
        idle();
        activity.findViewById(R.id.search_loadMore).performClick();
        idle();
        laidOut(activity.findViewById(R.id.search_list_lyrics_recycler_view));
        // Destroys the screen and drains the looper, so teardown work finishes before the counts
        // are compared.
        controller.pause().stop().destroy();
        idle();
        assertEquals(database, Listeners.database());
        assertEquals(auth, Listeners.auth());
    }

    /**
     * A full page of a search's hits pages on within its prefix, a search with no hits offers no
     * further page, and a new search starts again from its first page.
     */
    private static void assertSearchPagesKeepThePrefixAndANewSearchStartsAfresh(Activity activity, SearchView search,
            View searchLoadMore, View loading, View searchLoadPrevious) {
        // With 151 Song rows and one Tune row, "song" matches 151 titles. The first search page
        // holds 150, Song 000 to Song 149, so another page is offered.
        search.setQuery("song", true);
        idle();
        assertEquals(View.VISIBLE, searchLoadMore.getVisibility());
        // A search with no hits offers no further page.
        search.setQuery("nothing like it", true);
        idle();
        assertEquals(View.GONE, searchLoadMore.getVisibility());
        search.setQuery("song", true);
        idle();
        // Going back to "song" after the empty search must show a full first page again.
        assertEquals(150, laidOut(activity.findViewById(R.id.search_list_lyrics_recycler_view)).getChildCount());
        searchLoadMore.performClick();
        idle();
        // The next page starts again from Song 149 and ends at Song 150. Tune, under key z, sorts
        // after every k key but does not start with Song, so it is not listed.
        assertEquals("[Song 149, Song 150]",
                texts(laidOut(activity.findViewById(R.id.search_list_lyrics_recycler_view)), R.id.lyrics_title).toString());

        // A new query must drop the earlier paging: nothing is shown as loading and no previous
        // page can be chosen.
        search.setQuery("morning", true);
        idle();
        assertEquals("[Morning Tide]",
                texts(laidOut(activity.findViewById(R.id.search_list_lyrics_recycler_view)), R.id.lyrics_title).toString());
        assertEquals(View.GONE, loading.getVisibility());
        assertFalse(searchLoadPrevious.isEnabled());
    }

    @Test
    public void albumListReleasesItsListenersWhenClosed() {
        // 151 rows, so both the list and the "song" search have a second page.
        addRows(ALBUM, "Song", 151);
        int database = Listeners.database(), auth = Listeners.auth();
        ActivityController<AlbumLyricsList> controller = open(AlbumLyricsList.class, album());
        assertListenersReleasedAfter(controller, controller.get().searchView, database, auth);
    }

    @Test
    public void albumRowsWithoutArtistShowNoArtist() {
        addRows(ALBUM, "Song", 150);
        AlbumLyricsList lyrics = start(AlbumLyricsList.class, album());
        assertSongRowsShowNoArtist(lyrics.findViewById(R.id.list_lyrics_recycler_view));
        // Searching "morning" first binds search rows to a hit that has an artist; the "song"
        // results then reuse those rows.
        lyrics.searchView.setQuery("morning", true);
        idle();
        lyrics.searchView.setQuery("song", true);
        idle();
        assertSongRowsShowNoArtist(lyrics.findViewById(R.id.search_list_lyrics_recycler_view));
    }

    @Test
    public void albumSearchPagesWithinItsPrefix() {
        addRows(ALBUM, "Song", 151);
        // A title outside the "song" prefix, whose key z sorts after every k row.
        FirebaseDatabase.getInstance().getReference().child(ALBUM).child("z/title").setValue("Tune");
        AlbumLyricsList lyrics = start(AlbumLyricsList.class, album());
        assertSearchPagesKeepThePrefixAndANewSearchStartsAfresh(lyrics, lyrics.searchView, lyrics.searchLoadMore,
                lyrics.loading, lyrics.search_load_previous);
    }

    @Test
    public void genreListReleasesItsListenersWhenClosed() {
        addRows(GENRE, "Song", 151);
        int database = Listeners.database(), auth = Listeners.auth();
        ActivityController<GenreLyricsList> controller = open(GenreLyricsList.class, genre());
        assertListenersReleasedAfter(controller, controller.get().searchView, database, auth);
    }

    @Test
    public void genreRowsWithoutArtistShowNoArtist() {
        addRows(GENRE, "Song", 150);
        GenreLyricsList lyrics = start(GenreLyricsList.class, genre());
        assertSongRowsShowNoArtist(lyrics.findViewById(R.id.list_lyrics_recycler_view));
        lyrics.searchView.setQuery("morning", true);
        idle();
        lyrics.searchView.setQuery("song", true);
        idle();
        assertSongRowsShowNoArtist(lyrics.findViewById(R.id.search_list_lyrics_recycler_view));
    }

    @Test
    public void genreSearchPagesWithinItsPrefix() {
        addRows(GENRE, "Song", 151);
        FirebaseDatabase.getInstance().getReference().child(GENRE).child("z/title").setValue("Tune");
        GenreLyricsList lyrics = start(GenreLyricsList.class, genre());
        assertSearchPagesKeepThePrefixAndANewSearchStartsAfresh(lyrics, lyrics.searchView, lyrics.search_loadMore,
                lyrics.loading, lyrics.search_load_previous);
    }

    @Test
    public void genreAddLyricsOpensTheUploadOnlyAfterASignIn() {
        GenreLyricsList lyrics = start(GenreLyricsList.class, genre());
        // With nobody signed in, Add lyrics starts Login first.
        shadowOf(lyrics).clickMenuItem(R.id.add_lyrics);
        Intent login = shadowOf(lyrics).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());

        // A cancelled sign-in starts nothing.
        shadowOf(lyrics).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(lyrics).getNextStartedActivity());

        String uid = FirebaseAuth.getInstance().signInForStandIn("Alice Carter", "alice@example.com").getUid();
        // The same Login intent now returns OK with a user signed in, and the upload screen gets
        // that user's uid as uId.
        shadowOf(lyrics).receiveResult(login, Activity.RESULT_OK, null);
        Intent upload = shadowOf(lyrics).getNextStartedActivity();
        assertEquals(LocalLyrics.class.getName(), upload.getComponent().getClassName());
        assertEquals(uid, upload.getStringExtra("uId"));
    }

    @Test
    public void artistSearchFindsTitlesByTitleCasedPrefix() {
        // One row titled 2Step 000, for the digit-first query below.
        addRows("prod/artist/info/-NqArtistQuietHour01/lyrics", "2Step", 1);
        ArtistLyricsList activity = start(ArtistLyricsList.class, new Intent()
                .putExtra("artist_id", "-NqArtistQuietHour01").putExtra("artist_name", "The Quiet Hour"));
        RecyclerView hits = activity.findViewById(R.id.search_list_lyrics_recycler_view);

        // Surrounding spaces are trimmed and the word is title-cased, so "  PAPER  " finds Paper
        // Boats.
        activity.searchView.setQuery("  PAPER  ", true);
        idle();
        assertEquals("[Paper Boats]", texts(laidOut(hits), R.id.lyrics_title).toString());
        // A word starting with a digit keeps it and capitalises its second letter.
        activity.searchView.setQuery("2step", true);
        idle();
        assertEquals("[2Step 000]", texts(laidOut(hits), R.id.lyrics_title).toString());
        // Only the start of a title is matched, so "boats" finds nothing even though Paper Boats
        // contains it.
        activity.searchView.setQuery("boats", true);
        idle();
        assertEquals(View.VISIBLE, activity.noLyricsfound.getVisibility());
    }

    @Test
    public void sharerAvatarOpensTheirProfileWithTheirSharedLyrics() {
        ArtistLyricsList artist = start(ArtistLyricsList.class, new Intent()
                .putExtra("artist_id", "-NqArtistMaraVelez01").putExtra("artist_name", "Mara Velez"));
        RecyclerView list = laidOut(artist.findViewById(R.id.list_lyrics_recycler_view));
        // The sharer avatar on row 1 opens UserProfile with that sharer's id as user_id.
        list.getChildAt(1).findViewById(R.id.lyrics_shared_by_profile).performClick();
        Intent intent = shadowOf(artist).getNextStartedActivity();
        assertEquals("80835c8c51622b7436fc2250dac8", intent.getStringExtra("user_id"));

        UserProfile profile = start(UserProfile.class, intent);
        assertEquals("Ben Okafor", profile.getSupportActionBar().getTitle().toString());
        // The profile shows the number of lyrics the user shared, 3, which matches its three
        // listed titles.
        assertEquals("3", ((TextView) profile.findViewById(R.id.sharedCount)).getText().toString());
        list = laidOut(profile.findViewById(R.id.list_lyrics_recycler_view));
        assertEquals("[Morning Tide, Neon Rain, Small Hours]", texts(list, R.id.lyrics_title).toString());
        list.getChildAt(1).performClick();
        Intent view = shadowOf(profile).getNextStartedActivity();
        assertEquals("-NqLyricNeonRain0001", view.getStringExtra("_id"));
        // The viewer receives the lyric's key as _id and the sharer's id as shared_by.
        assertEquals("80835c8c51622b7436fc2250dac8", view.getStringExtra("shared_by"));
    }

    @Test
    public void albumRowsWithoutAnArtistShowNoArtistWhenRowsAreReused() {
        // 30 Zebra albums under the # index, so rows that first showed a stored album with an
        // artist are reused for albums that have none.
        addRows("prod/album/title_artist", "Zebra", 30);
        AlphabeticalListActivity albums = start(AlphabeticalListActivity.class, new Intent()
                .putExtra("actionId", "album").putExtra("index", "#"));
        RecyclerView list = albums.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // A 300-pixel viewport attaches only a few rows, so scrolling has to recycle them.
        list.layout(0, 0, 1080, 300);
        assertEquals("Mara Velez", ((TextView) list.getChildAt(0).findViewById(R.id.artist_name)).getText().toString());
        List<String> artists = new ArrayList<>();
        // 20 steps of 100 pixels scroll 2000 pixels in all. After each step, the artist text of
        // every attached Zebra row is recorded, and every recorded text must be empty.
        for (int step = 0; step < 20; step++) {
            list.scrollBy(0, 100);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (((TextView) row.findViewById(R.id.album_title)).getText().toString().startsWith("Zebra")) {
                    artists.add(((TextView) row.findViewById(R.id.artist_name)).getText().toString());
                }
            }
        }
        assertEquals(Collections.nCopies(artists.size(), ""), artists);
    }

    @Test
    public void alphabeticalListsLeaveNoListenersBehind() {
        // 100 albums and 100 artist names, so each alphabetical list has a second page to load.
        addRows("prod/album/title_artist", "Album", 100);
        Map<String, Object> names = new HashMap<>();
        for (int i = 0; i < 100; i++) {
            names.put(String.format("prod/artist/name/a%03d/name", i), String.format("Artist %03d", i));
        }
        FirebaseDatabase.getInstance().getReference().updateChildren(names);
        idle();
        for (String actionId : new String[]{"album", "artist"}) {
            // Counted again for each list; the assertion message is the actionId of the list that
            // failed.
            int database = Listeners.database();
            ActivityController<AlphabeticalListActivity> controller = Robolectric.buildActivity(AlphabeticalListActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), AlphabeticalListActivity.class)
                            .putExtra("actionId", actionId).putExtra("index", "#")).setup();
            idle();
            AlphabeticalListActivity activity = controller.get();
            laidOut(activity.findViewById(R.id.recycler_view));
            activity.loadMore.performClick();
            idle();
            laidOut(activity.findViewById(R.id.recycler_view));
            controller.pause().stop().destroy();
            idle();
            assertEquals(actionId, database, Listeners.database());
        }
    }

    @Test
    public void artistLyricsLastPageHidesLoadMore() {
        addRows("prod/artist/info/-NqArtistQuietHour01/lyrics", "Song", 150);
        ArtistLyricsList lyrics = start(ArtistLyricsList.class, new Intent()
                .putExtra("artist_id", "-NqArtistQuietHour01").putExtra("artist_name", "The Quiet Hour"));
        RecyclerView list = laidOut(lyrics.findViewById(R.id.list_lyrics_recycler_view));
        assertEquals(150, list.getChildCount());
        assertEquals(View.VISIBLE, lyrics.loadMore.getVisibility());
        lyrics.loadMore.performClick();
        idle();
        assertEquals("[Song 147, Song 148, Song 149]", texts(laidOut(list), R.id.lyrics_title).toString());
        assertEquals(View.GONE, lyrics.loadMore.getVisibility());
    }

    @Test
    public void artistSearchPagesKeepToTheSearchAndANewSearchStartsOnItsFirstPage() {
        addRows("prod/artist/info/-NqArtistQuietHour01/lyrics", "Song", 150);
        FirebaseDatabase.getInstance().getReference().updateChildren(Collections.<String, Object>singletonMap(
                "prod/artist/info/-NqArtistQuietHour01/lyrics/z000/title", "Sun Dial"));
        idle();
        ArtistLyricsList activity = start(ArtistLyricsList.class, new Intent()
                .putExtra("artist_id", "-NqArtistQuietHour01").putExtra("artist_name", "The Quiet Hour"));
        RecyclerView hits = activity.findViewById(R.id.search_list_lyrics_recycler_view);

        activity.searchView.setQuery("song", true);
        idle();
        assertEquals(150, laidOut(hits).getChildCount());
        assertEquals(View.VISIBLE, activity.searchLoadMore.getVisibility());
        // A search with no hits offers no further page.
        activity.searchView.setQuery("boats", true);
        idle();
        assertEquals(View.VISIBLE, activity.noLyricsfound.getVisibility());
        assertEquals(View.GONE, activity.searchLoadMore.getVisibility());

        activity.searchView.setQuery("song", true);
        idle();
        assertEquals(150, laidOut(hits).getChildCount());
        activity.searchLoadMore.performClick();
        idle();
        assertEquals("[Song 149]", texts(laidOut(hits), R.id.lyrics_title).toString());
        assertEquals(View.GONE, activity.searchLoadMore.getVisibility());

        activity.searchView.setQuery("paper", true);
        idle();
        assertEquals("[Paper Boats]", texts(laidOut(hits), R.id.lyrics_title).toString());
        assertEquals(View.GONE, activity.loading.getVisibility());
        assertFalse(activity.search_load_previous.isEnabled());
    }

    @Test
    public void artistLyricsLeaveNoListenersBehind() {
        addRows("prod/artist/info/-NqArtistQuietHour01/lyrics", "Song", 150);
        int database = Listeners.database(), auth = Listeners.auth();
        ActivityController<ArtistLyricsList> controller = Robolectric.buildActivity(ArtistLyricsList.class,
                new Intent(RuntimeEnvironment.getApplication(), ArtistLyricsList.class)
                        .putExtra("artist_id", "-NqArtistQuietHour01").putExtra("artist_name", "The Quiet Hour")).setup();
        idle();
        ArtistLyricsList activity = controller.get();
        RecyclerView list = laidOut(activity.findViewById(R.id.list_lyrics_recycler_view));
        activity.loadMore.performClick();
        idle();
        laidOut(list);
        RecyclerView hits = activity.findViewById(R.id.search_list_lyrics_recycler_view);
        activity.searchView.setQuery("paper", true);
        idle();
        laidOut(hits);
        activity.searchView.setQuery("morning", true);
        idle();
        assertEquals("[Morning Tide]", texts(laidOut(hits), R.id.lyrics_title).toString());
        controller.pause().stop().destroy();
        idle();
        assertEquals(database, Listeners.database());
        assertEquals(auth, Listeners.auth());
    }

    /** Hosts one page of the online library on its own. */
    private static ActivityController<FragmentActivity> host(Fragment page) {
        // A bare FragmentActivity with the page added to its content view. commitNow attaches the
        // page before returning, so getView works straight after.
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        idle();
        return controller;
    }

    /** Adds n rows {field: prefix + number} under path. */
    private static void addNamed(String path, String field, String prefix, int n) {
        Map<String, Object> rows = new HashMap<>();
        for (int i = 0; i < n; i++) {
            // For field name and i of 5, this writes path/k005/name = "Artist 005".
            rows.put(String.format("%s/k%03d/%s", path, i, field), String.format("%s %03d", prefix, i));
        }
        FirebaseDatabase.getInstance().getReference().updateChildren(rows);
        idle();
    }

    /** A touch on the scroll view itself, outside its rows. */
    private static void touch(View view) {
        // Sends ACTION_DOWN at (-1, -1), above and left of every row, with no meta state.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, -1, -1, 0));
    }

    @Test
    public void leavingTheArtistsWhileAPageLoadsLeavesNoListenerBehind() {
        // 70 artist names, enough that the page offers load more.
        addNamed("prod/artist/name", "name", "Artist", 70);
        int before = Listeners.database();
        ArtistFragment artists = new ArtistFragment();
        ActivityController<FragmentActivity> controller = host(artists);
        View loadMore = artists.getView().findViewById(R.id.loadMore);
        assertEquals(View.VISIBLE, loadMore.getVisibility());

        // The lifecycle ends before the looper runs, so the requested page is still outstanding
        // when the fragment is destroyed.
        loadMore.performClick();
        controller.pause().stop().destroy();
        idle();
        assertEquals(before, Listeners.database());
    }

    @Test
    public void genrePagesSurviveTouchesAndLeaveNoListenerBehind() {
        // 120 genres: the first load leaves more to fetch, and after one Load more none remain.
        addNamed("prod/genre/title", "title", "Genre", 120);
        int before = Listeners.database();
        GenreFragment genres = new GenreFragment();
        ActivityController<FragmentActivity> controller = host(genres);
        View loadMore = genres.getView().findViewById(R.id.loadMore);
        loadMore.performClick();
        idle();
        assertEquals(View.GONE, loadMore.getVisibility());

        // A touch while the grid is out of the window, and another once it is back.
        View grid = genres.getView().findViewById(R.id.list_genre_scrollview);
        // The grid is removed and then put back at its old index, so it is touched once while
        // detached and once after it is attached again.
        ViewGroup parent = (ViewGroup) grid.getParent();
        int index = parent.indexOfChild(grid);
        parent.removeView(grid);
        touch(grid);
        parent.addView(grid, index);
        touch(grid);

        controller.pause().stop().destroy();
        idle();
        assertEquals(before, Listeners.database());
    }

    @Test
    public void profileRowWithoutArtistShowsNoneAndClosingLeavesNoListeners() {
        int database = Listeners.database();
        ActivityController<UserProfile> controller = Robolectric.buildActivity(UserProfile.class, new Intent(
                RuntimeEnvironment.getApplication(), UserProfile.class).putExtra("user_id", "80835c8c51622b7436fc2250dac8")).setup();
        idle();
        RecyclerView list = laidOut(controller.get().findViewById(R.id.list_lyrics_recycler_view));
        // Small Hours has no artist; the holder showed Neon Rain's.
        assertEquals("", AccountTest.artistAfterRebind(list, 1, 2));

        // Closing the profile must leave the database listener count at its value from before the
        // profile opened.
        controller.pause().stop().destroy();
        idle();
        assertEquals(database, Listeners.database());
    }
}
