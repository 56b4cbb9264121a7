/*
 * Robolectric tests that start a screen, follow its settings entry to SettingsActivity, choose
 * list preference values in a separately built SettingsActivity, then resume the first screen and
 * check that it shows the choice. The first screen is paused before any pick and resumed after, so
 * each check depends on that screen reading the preferences again when it resumes.
 */
package com.pelvilor.lyricslibrary.Activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.navigation.NavigationView;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Settings picked in SettingsActivity, as a user picks them, and seen by the screens that read them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * A new temporary folder is made for every test and removed after it, so each test gets its
     * own database file path.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // Set before any activity is built, so code reading this property sees this test's file
        // and not one from an earlier test.
        System.setProperty("lyricslibrary.db.file", new File(tmp.getRoot(), "db.json").getPath());
    }

    private static void idle() {
        // Runs everything queued on the main looper, so posted UI work, such as a dialog showing,
        // is done before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the settings with the caller's intent, taps the preference's row, then the entry with this value. */
    private static void pick(Intent settingsIntent, String key, String value) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        idle();
        assertEquals("Settings", settings.getActionBar().getTitle().toString());
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        ListPreference preference = (ListPreference) fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Rows are matched by identity with the preference object, and clicking the matching row
        // opens its list dialog. If no row matches, no dialog opens and the tap below reaches
        // whichever alert dialog was shown last.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) list.performItemClick(null, i, i);
        }
        idle();   // the list dialog is laid out before a tap reaches it
        // findIndexOfValue turns the stored value into an entry position, for example "24" into
        // the position of the 24 entry, and clicking that entry stores its value.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(preference.findIndexOfValue(value));
        idle();
    }

    @Test
    public void fontSizeAndAlignmentPickedFromTheLyricViewerShowWhenItResumes() {
        Intent view = new Intent(RuntimeEnvironment.getApplication(), ViewLyricsOnlineSearch.class)
                .putExtra("title", "paper boats").putExtra("artist", "the quiet hour").putExtra("content", "Fold the map\ninto a boat");
        ActivityController<ViewLyricsOnlineSearch> viewer = Robolectric.buildActivity(ViewLyricsOnlineSearch.class, view).setup();
        idle();
        TextView content = viewer.get().findViewById(R.id.lyricsContent);
        // Before any pick the lyric text is 18sp, compared in pixels within 0.01.
        assertEquals(sp(18), content.getTextSize(), 0.01);

        shadowOf(viewer.get()).clickMenuItem(R.id.action_settings);
        // Robolectric records the started intent without launching it; pick builds
        // SettingsActivity from it twice, once per preference.
        Intent settings = shadowOf(viewer.get()).getNextStartedActivity();
        viewer.pause();
        pick(settings, viewer.get().getString(R.string.change_font_size), "24");
        pick(settings, viewer.get().getString(R.string.change_text_alignment), "RIGHT");
        viewer.resume();

        // The TextView found before pausing is checked, so size and alignment must be applied to
        // the existing view on resume.
        assertEquals(sp(24), content.getTextSize(), 0.01);
        // Only the horizontal gravity bits are compared, so any vertical gravity also set on the
        // view does not matter.
        assertEquals(Gravity.RIGHT, content.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    @Test
    public void darkThemePickedFromTheDrawerTurnsTheMainScreenDarkOnResume() throws Exception {
        // Activities left open by earlier tests in this JVM would be recreated by the switch as well.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        // The first-time flag is written as false before MainActivity is built, so the screen
        // starts with it already off.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_first_time), false).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        NavigationView drawer = main.get().findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.settings, 0);
        Intent settings = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Configuration.UI_MODE_NIGHT_NO, nightMode(main.get()));

        main.pause();
        pick(settings, "pref_change_theme", "1");
        main.resume();
        // Drains the looper after resume so the night mode change and any recreation it causes
        // have run before the checks.
        idle();
        try {
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
            assertEquals(Configuration.UI_MODE_NIGHT_YES, nightMode(main.get()));   // recreated dark
            TypedValue light = new TypedValue();
            main.get().getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
            assertEquals(0, light.data);   // with the DayNight theme's dark colours
        } finally {
            // The default night mode is static for the whole process, so it is reset to
            // MODE_NIGHT_NO even when an assertion fails, keeping later tests in light mode.
            main.pause().stop().destroy();
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    private static int nightMode(MainActivity main) {
        // Masks uiMode down to its night bits, giving UI_MODE_NIGHT_YES, UI_MODE_NIGHT_NO or
        // UI_MODE_NIGHT_UNDEFINED.
        return main.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    private static float sp(int value) {
        // Converts sp to pixels with the application's display metrics, the unit getTextSize
        // returns, so sp(18) matches an 18sp text size.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
                RuntimeEnvironment.getApplication().getResources().getDisplayMetrics());
    }
}
