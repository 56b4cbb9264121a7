/*
 * Launches MainActivity repeatedly under Robolectric and checks, by dialog title, which launch
 * prompts appear as stored first-launch dates age and launches add up, and what their buttons do.
 * launch() returns only the titles of dialogs that one launch showed. daysPass ages the stored
 * dates rather than waiting, so time passes between launches only through it.
 */
package com.pelvilor.lyricslibrary.Module;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.FirebaseDatabase;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The prompts MainActivity shows at launch: rate (AppRater), feedback, share, and the update prompt. */
@RunWith(RobolectricTestRunner.class)
public class LaunchPromptsTest {
    /**
     * Milliseconds per day, 86,400,000, held as a long so that days * DAY in daysPass is computed
     * in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void setUp() {
        // Points the db.file property at db.json in this test's temporary folder, which the rule
        // removes after the test.
        System.setProperty("lyricslibrary.db.file", new File(tmp.getRoot(), "db.json").getPath());
        // commit stores the value synchronously, so it is in place before any test launches.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_first_time), false).commit();
    }

    /** Starts MainActivity once and returns the titles of the dialogs that launch showed. */
    private List<String> launch() {
        // Robolectric's list of shown dialogs grows across launches within a test, so its size at
        // this point marks where this launch's dialogs begin.
        int before = ShadowDialog.getShownDialogs().size();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted to the main looper, such as the callbacks that FirebaseAuth and
        // AdView post, so dialogs shown from that work are counted too.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (Dialog dialog : shown.subList(before, shown.size())) {
            // Each dialog is cast to MaterialDialog, so a dialog of any other kind fails the test
            // with a ClassCastException.
            titles.add(((MaterialDialog) dialog).getTitleView().getText().toString());
        }
        return titles;
    }

    /** Moves each prompt's first launch this many days back, as if that time had passed. */
    private void daysPass(int days) {
        // Each pair holds a preferences file name and the key of the first-launch time stored in
        // that file.
        String[][] prompts = {{"appRater", "date_firstlaunch_app_rater"},
                {"sendFeedback", "date_firstlaunch_send_feedback"}, {"shareApp", "date_firstlaunch_share_app"}};
        for (String[] prompt : prompts) {
            // A date that is not yet stored counts as now, so daysPass(1) on a fresh install
            // stores now minus 86,400,000.
            long first = app.getSharedPreferences(prompt[0], 0).getLong(prompt[1], System.currentTimeMillis());
            app.getSharedPreferences(prompt[0], 0).edit().putLong(prompt[1], first - days * DAY).commit();
        }
    }

    private List<String> titles(int... ids) {
        List<String> titles = new ArrayList<>();
        for (int id : ids) titles.add(app.getString(id));
        return titles;
    }

    @Test
    public void eachPromptWaitsForItsDays() {
        launch();
        launch();
        assertEquals(titles(), launch());
        // Taken together, these assertions show feedback after 1 day, rate after 3 days but not 2,
        // and share after 14 days (1+1+1+10+1) but not 13.
        daysPass(1);
        assertEquals(titles(R.string.send_feedback_title), launch());
        daysPass(1);
        assertEquals(titles(R.string.send_feedback_title), launch());
        daysPass(1);
        assertEquals(titles(R.string.rate_app_title, R.string.send_feedback_title), launch());
        daysPass(10);
        assertEquals(titles(R.string.rate_app_title, R.string.send_feedback_title), launch());
        daysPass(1);
        assertEquals(titles(R.string.rate_app_title, R.string.send_feedback_title, R.string.share_app), launch());
    }

    @Test
    public void eachPromptWaitsForItsLaunchesAndNoThanksEndsIt() {
        // With 15 days already passed, only launch counts decide: feedback shows from the first
        // launch, share from the second and rate from the third.
        daysPass(15);
        assertEquals(titles(R.string.send_feedback_title), launch());
        assertEquals(titles(R.string.send_feedback_title, R.string.share_app), launch());
        List<String> third = launch();
        assertEquals(titles(R.string.rate_app_title, R.string.send_feedback_title, R.string.share_app), third);

        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The third launch's dialogs are the last three shown, in title order, so rate comes first
        // and feedback and share are the last two.
        MaterialDialog rate = (MaterialDialog) shown.get(shown.size() - 3);
        rate.getActionButton(DialogAction.POSITIVE).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        for (Dialog dialog : shown.subList(shown.size() - 2, shown.size())) {
            ((MaterialDialog) dialog).getActionButton(DialogAction.NEGATIVE).performClick();
        }
        // Once rate is accepted and the other two prompts are declined, a fourth launch shows none
        // of them.
        assertEquals(titles(), launch());
    }

    @Test
    public void aHigherRemoteVersionOffersTheUpdateAndAnEqualOneDoesNot() {
        assertEquals(titles(), launch());   // the seed's app_version is 3.9, the app's own

        // Raises the remote version to 4.1 while the activity is alive. Idling the looper delivers
        // the change, so the latest dialog must be the update prompt.
        FirebaseDatabase.getInstance().getReference("prod/config/app_version").setValue(4.1);
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog update = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.update_app_title), update.getTitleView().getText().toString());
        assertEquals(app.getString(R.string.update_app_message, "4.1"), update.getContentView().getText().toString());
        update.getActionButton(DialogAction.POSITIVE).performClick();
        // Accepting the update opens the same store URI as the rate prompt.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
    }
}
