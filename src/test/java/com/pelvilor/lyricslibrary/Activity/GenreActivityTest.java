package com.pelvilor.lyricslibrary.Activity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.FirebaseDatabase;
import com.pelvilor.lyricslibrary.Fragments.AlbumFragment;
import com.pelvilor.lyricslibrary.Fragments.LyricsListFragment;
import com.pelvilor.lyricslibrary.R;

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
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GenreActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        System.setProperty("lyricslibrary.db.file", new File(tmp.getRoot(), "db.json").getPath());
    }

    private static RecyclerView laidOut(Fragment fragment, int id) {
        RecyclerView list = fragment.getView().findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static List<String> texts(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    @Test
    public void genreShowsItsLyricsAndItsAlbumsInTabs() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenreActivity.class)
                .putExtra("genre_id", "2").putExtra("genre_title", "Folk");
        GenreActivity activity = Robolectric.buildActivity(GenreActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Folk", activity.getSupportActionBar().getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.genre_tabs);
        assertEquals("Lyrics", tabs.getTabAt(0).getText().toString());
        assertEquals("Album", tabs.getTabAt(1).getText().toString());

        Fragment lyrics = null, albums = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof LyricsListFragment) lyrics = f;
            if (f instanceof AlbumFragment) albums = f;
        }
        assertEquals("[Morning Tide, Paper Boats]",
                texts(laidOut(lyrics, R.id.list_lyrics_recycler_view), R.id.lyrics_title).toString());
        RecyclerView albumList = laidOut(albums, R.id.album_recycler_view);
        assertEquals("[Paper Boats]", texts(albumList, R.id.album_title).toString());

        albumList.getChildAt(0).performClick();
        Intent album = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlbumLyricsList.class.getName(), album.getComponent().getClassName());
        assertEquals("-NqAlbumPaperBoats01", album.getStringExtra("album_id"));
    }

    @Test
    public void aGenreLongerThanTheScreenShowsItsWholePageAndLoadsMoreFromItsLastTitle() {
        Map<String, Object> rows = new HashMap<>();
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

        page.findViewById(R.id.loadMore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.list_lyrics_scrollview).getVisibility());
        List<String> titles = texts(list, R.id.lyrics_title);
        assertEquals(10, titles.size());
        assertEquals("Song 147", titles.get(0));
    }
}
