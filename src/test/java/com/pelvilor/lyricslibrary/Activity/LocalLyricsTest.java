/*
 * Builds three lyrics through LyricsRepo, one in a Rock folder created with DirectoryRepo and two
 * with folder 0, and then opens LocalLyrics. The toolbar search is only typed, not submitted, and
 * still narrows the list by title. Tapping a hit opens ViewLyrics with that lyric's id, and a
 * query that matches nothing empties the list and shows the no-lyrics view.
 */
package com.pelvilor.lyricslibrary.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.pelvilor.lyricslibrary.Models.Directory;
import com.pelvilor.lyricslibrary.Models.Lyrics;
import com.pelvilor.lyricslibrary.Module.DirectoryRepo;
import com.pelvilor.lyricslibrary.Module.LyricsRepo;
import com.pelvilor.lyricslibrary.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Searching every lyric on the device from the toolbar and opening a hit in the viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalLyricsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void typedSearchFindsLyricsInEveryFolderAndOpensThemInTheViewer() {
        // Set first, before any repository or activity is created in this test, so all of them see
        // the same temporary path.
        System.setProperty("lyricslibrary.db.file", new File(tmp.getRoot(), "db.json").getPath());
        int rock = new DirectoryRepo(context).insert(new Directory(0, "Rock", 0));
        addLyrics("Night Song", rock);
        int train = addLyrics("Night Train", 0);
        addLyrics("Day Song", 0);

        LocalLyrics localLyrics = Robolectric.buildActivity(LocalLyrics.class, new Intent(context, LocalLyrics.class)).setup().get();
        ListView list = localLyrics.findViewById(R.id.lyricsListView);
        // All three lyrics are listed at start, whichever folder they are in.
        assertEquals(3, list.getAdapter().getCount());
        MenuItem search = ((Toolbar) localLyrics.findViewById(R.id.local_lyrics_toolbar)).getMenu().findItem(R.id.search);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        assertEquals("Title", searchView.getQueryHint().toString());   // titles alone are searched
        // false only types the text without submitting it. With "night ", Night Song and Night
        // Train match and Day Song does not, which gives 2.
        searchView.setQuery("night ", false);
        idle();
        assertEquals(2, list.getAdapter().getCount());

        // Position 1 of the filtered list is Night Train, and the id that insert returned for it
        // must reach the viewer as _Lyrics_Id.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent open = shadowOf(localLyrics).getNextStartedActivity();
        assertEquals(ViewLyrics.class.getName(), open.getComponent().getClassName());
        assertEquals(train, open.getIntExtra("_Lyrics_Id", 0));
        ViewLyrics viewLyrics = Robolectric.buildActivity(ViewLyrics.class, open).setup().get();
        // Previous moves from Night Train to Night Song, the hit at position 0.
        viewLyrics.findViewById(R.id.btnPrevious).performClick();
        assertEquals("Night Song", ((Toolbar) viewLyrics.findViewById(R.id.view_lyrics_toolbar)).getTitle().toString());

        searchView.setQuery("dawn", false);
        // "dawn" matches no title, so the adapter is empty and noLyricsFound is shown.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, localLyrics.findViewById(R.id.noLyricsFound).getVisibility());
    }

    /**
     * Stores a lyric whose body is its title plus " words" and whose folder is directory_path_id,
     * and returns the id that insert gives it.
     */
    private int addLyrics(String title, int folder) {
        Lyrics lyrics = new Lyrics();
        lyrics.title = title;
        lyrics.lyrics = title + " words";
        lyrics.directory_path_id = folder;
        return new LyricsRepo(context).insert(lyrics);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
