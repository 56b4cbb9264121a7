package com.pelvilor.lyricslibrary.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.database.FirebaseDatabase;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Browsing the online library: letters, artists and albums, their lyrics, and a sharer's profile. */
@RunWith(RobolectricTestRunner.class)
public class OnlineBrowseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        System.setProperty("lyricslibrary.db.file", new File(tmp.getRoot(), "db.json").getPath());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        idle();
        return activity;
    }

    /** Binds every row, as the list does inside its ScrollView. */
    private static RecyclerView laidOut(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return (RecyclerView) list;
    }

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
            rows.put(String.format("%s/k%03d/title", path, i), String.format("%s %03d", prefix, i));
        }
        FirebaseDatabase.getInstance().getReference().updateChildren(rows);
        idle();
    }

    @Test
    public void artistLetterListsArtistsWhoseLyricsOpenTheViewer() {
        MainActivity main = start(MainActivity.class, new Intent());
        FragmentPagerAdapter tabs = (FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter();
        RecyclerView letters = laidOut(tabs.getItem(1).getView().findViewById(R.id.alphabet_recyclerView));
        assertEquals("M", ((TextView) letters.getChildAt(13).findViewById(R.id.alphabet_letter)).getText().toString());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        letters.getChildAt(13).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("artist", intent.getStringExtra("actionId"));

        AlphabeticalListActivity artists = start(AlphabeticalListActivity.class, intent);
        assertEquals("Artist", artists.getSupportActionBar().getTitle().toString());
        RecyclerView list = laidOut(artists.findViewById(R.id.recycler_view));
        assertEquals("[Mara Velez, Northbound Lanterns, The Quiet Hour]", texts(list, R.id.artist_name).toString());
        assertEquals(View.GONE, artists.loadMore.getVisibility());
        list.getChildAt(2).performClick();

        ArtistLyricsList lyrics = start(ArtistLyricsList.class, shadowOf(artists).getNextStartedActivity());
        assertEquals("The Quiet Hour", lyrics.getSupportActionBar().getTitle().toString());
        list = laidOut(lyrics.findViewById(R.id.list_lyrics_recycler_view));
        assertEquals("[Morning Tide, Paper Boats]", texts(list, R.id.lyrics_title).toString());
        list.getChildAt(0).performClick();
        Intent view = shadowOf(lyrics).getNextStartedActivityForResult().intent;
        assertEquals(ViewLyricsOnline.class.getName(), view.getComponent().getClassName());
        assertEquals("-NqLyricMorningTide1", view.getStringExtra("_id"));
        assertEquals("The Quiet Hour", view.getStringExtra("artist"));
    }

    @Test
    public void albumsAndAnAlbumsLyricsComeInPages() {
        addRows("prod/album/title_artist", "Album", 100);
        AlphabeticalListActivity albums = start(AlphabeticalListActivity.class, new Intent()
                .putExtra("actionId", "album").putExtra("index", "#"));
        RecyclerView list = laidOut(albums.findViewById(R.id.recycler_view));
        assertEquals(100, list.getChildCount());
        assertEquals(View.VISIBLE, albums.loadMore.getVisibility());
        albums.loadMore.performClick();
        idle();
        list = laidOut(list);
        assertEquals("[Album 099, City of Glass, Paper Boats]", texts(list, R.id.album_title).toString());
        assertEquals(View.GONE, albums.loadMore.getVisibility());
        list.getChildAt(2).performClick();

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
        assertEquals("k149", shadowOf(lyrics).getNextStartedActivity().getStringExtra("_id"));
    }

    @Test
    public void artistSearchFindsTitlesByTitleCasedPrefix() {
        addRows("prod/artist/info/-NqArtistQuietHour01/lyrics", "2Step", 1);
        ArtistLyricsList activity = start(ArtistLyricsList.class, new Intent()
                .putExtra("artist_id", "-NqArtistQuietHour01").putExtra("artist_name", "The Quiet Hour"));
        RecyclerView hits = activity.findViewById(R.id.search_list_lyrics_recycler_view);

        activity.searchView.setQuery("  PAPER  ", true);
        idle();
        assertEquals("[Paper Boats]", texts(laidOut(hits), R.id.lyrics_title).toString());
        // A word starting with a digit keeps it and capitalises its second letter.
        activity.searchView.setQuery("2step", true);
        idle();
        assertEquals("[2Step 000]", texts(laidOut(hits), R.id.lyrics_title).toString());
        activity.searchView.setQuery("boats", true);
        idle();
        assertEquals(View.VISIBLE, activity.noLyricsfound.getVisibility());
    }

    @Test
    public void sharerAvatarOpensTheirProfileWithTheirSharedLyrics() {
        ArtistLyricsList artist = start(ArtistLyricsList.class, new Intent()
                .putExtra("artist_id", "-NqArtistMaraVelez01").putExtra("artist_name", "Mara Velez"));
        RecyclerView list = laidOut(artist.findViewById(R.id.list_lyrics_recycler_view));
        list.getChildAt(1).findViewById(R.id.lyrics_shared_by_profile).performClick();
        Intent intent = shadowOf(artist).getNextStartedActivity();
        assertEquals("80835c8c51622b7436fc2250dac8", intent.getStringExtra("user_id"));

        UserProfile profile = start(UserProfile.class, intent);
        assertEquals("Ben Okafor", profile.getSupportActionBar().getTitle().toString());
        assertEquals("3", ((TextView) profile.findViewById(R.id.sharedCount)).getText().toString());
        list = laidOut(profile.findViewById(R.id.list_lyrics_recycler_view));
        assertEquals("[Morning Tide, Neon Rain, Small Hours]", texts(list, R.id.lyrics_title).toString());
        list.getChildAt(1).performClick();
        Intent view = shadowOf(profile).getNextStartedActivity();
        assertEquals("-NqLyricNeonRain0001", view.getStringExtra("_id"));
        assertEquals("80835c8c51622b7436fc2250dac8", view.getStringExtra("shared_by"));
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

        controller.pause().stop().destroy();
        idle();
        assertEquals(database, Listeners.database());
    }
}
