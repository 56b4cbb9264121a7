/*
 * Checks MainActivity's first run in a fresh app. The first launch starts IntroActivity, and the
 * online library lists four genres. After that activity is destroyed, a second launch starts no
 * activity.
 */
package com.pelvilor.lyricslibrary;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvilor.lyricslibrary.Activity.IntroActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // Points the database file property at a path in a temporary folder, before any activity
        // is built, so each test gets its own file.
        System.setProperty("lyricslibrary.db.file", new File(tmp.getRoot(), "db.json").getPath());
    }

    @Test
    public void firstRunOpensTheIntroAndTheOnlineLibraryShowsTheSeedGenres() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the work posted to the main looper, so the genre list is filled before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();

        assertEquals(IntroActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        RecyclerView genres = activity.findViewById(R.id.genre_recycler_view);
        // The RecyclerView creates its child rows only after measure and layout; a 2000-pixel
        // height leaves room for all four genres.
        genres.measure(0, 0);
        genres.layout(0, 0, 1000, 2000);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < genres.getChildCount(); i++) {
            titles.append(((TextView) genres.getChildAt(i).findViewById(R.id.genre_title)).getText()).append(' ');
        }
        // Each title is followed by a space, so the expected string ends with one.
        assertEquals("Acoustic Folk Pop Rock ", titles.toString());

        // The first activity is destroyed before the second launch, and that launch must start
        // nothing, which shows the intro opens only once.
        controller.pause().stop().destroy();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
