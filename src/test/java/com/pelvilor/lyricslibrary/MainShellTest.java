/*
 * Drives MainActivity through its drawer menu, back presses and lifecycle, then checks the
 * fragments, started intents, dialogs, toasts and preferences that result. The helpers launch the
 * activity, act through the NavigationView menu and idle the main looper so posted work finishes
 * before each assert. Shared preferences carry state between launches within one test, such as the
 * chosen library and the offline-mode flags. Network, mail apps and sign-in are set up per test
 * through Robolectric shadows and FirebaseAuth.
 */
package com.pelvilor.lyricslibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.pelvilor.lyricslibrary.Activity.About;
import com.pelvilor.lyricslibrary.Activity.Account;
import com.pelvilor.lyricslibrary.Activity.Login;
import com.pelvilor.lyricslibrary.Fragments.LocalLibrary;
import com.pelvilor.lyricslibrary.Fragments.OnlineLibrary;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's drawer, offline-mode notice and double back to exit. */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Every test in this class uses the default preferences of the Robolectric application.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        // Gives each test its own database file under the temporary folder.
        System.setProperty("lyricslibrary.db.file", new File(tmp.getRoot(), "db.json").getPath());
        // Marks the first run as done, so launches here skip the IntroActivity start that
        // MainActivityTest checks.
        prefs.edit().putBoolean(app.getString(R.string.pref_first_time), false).commit();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds and sets up a new MainActivity, then idles the looper so its startup callbacks have
     * run.
     */
    private static MainActivity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    private static Menu drawer(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    private static void tap(MainActivity main, int item) {
        // performIdentifierAction fires the item's action as a real tap would, so the activity's
        // navigation handling runs.
        drawer(main).performIdentifierAction(item, 0);
        idle();
    }

    /**
     * Reports whether the first fragment of the given class is visible; a library that was never
     * added counts as not shown.
     */
    private static boolean shows(MainActivity main, Class<? extends Fragment> library) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (library.isInstance(fragment)) return !fragment.isHidden();
        }
        return false;
    }

    @Test
    public void theDrawerSwitchesLibrariesAndTheNextLaunchKeepsTheChoice() {
        MainActivity main = launch();
        tap(main, R.id.online_library);   // tapping the shown library first hides no unloaded one
        tap(main, R.id.local_library);
        assertEquals(app.getString(R.string.local_library), ((Toolbar) main.findViewById(R.id.main_toolbar)).getTitle().toString());
        assertTrue(shows(main, LocalLibrary.class));
        assertFalse(shows(main, OnlineLibrary.class));

        // A fresh launch in the same test reads the stored choice, so it must open on the local
        // library with its drawer item checked.
        main = launch();
        assertTrue(shows(main, LocalLibrary.class));
        assertTrue(drawer(main).findItem(R.id.local_library).isChecked());
        // Switching back restores the app name as the toolbar title and hides the local library
        // again.
        tap(main, R.id.local_library);
        tap(main, R.id.online_library);
        assertEquals(app.getString(R.string.app_name), ((Toolbar) main.findViewById(R.id.main_toolbar)).getTitle().toString());
        assertTrue(shows(main, OnlineLibrary.class));
        assertFalse(shows(main, LocalLibrary.class));
    }

    @Test
    public void signedOutTheDrawerOpensLoginAboutAndTheFeedbackMail() {
        // Registers an activity with an ACTION_SENDTO filter for the mailto scheme, so the
        // feedback intent has an activity to resolve to.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, mailto);
        MainActivity main = launch();
        // The premium item is hidden while no user is signed in.
        assertFalse(drawer(main).findItem(R.id.getPremium).isVisible());

        tap(main, R.id.account);
        // Account opens Login for a result, with accountLogin set to true.
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Login.class.getName(), login.intent.getComponent().getClassName());
        assertTrue(login.intent.getBooleanExtra("accountLogin", false));

        tap(main, R.id.about);
        assertEquals(About.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        tap(main, R.id.helpFeedback);
        Intent feedback = shadowOf(main).getNextStartedActivity();
        // The feedback mail uses a bare "mailto:" address; the recipient comes only from
        // EXTRA_EMAIL, and its one entry is the app's mail address.
        assertEquals("mailto:", feedback.getDataString());
        assertArrayEquals(new String[]{app.getString(R.string.app_gmail)}, feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(R.string.feedback), feedback.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void getPremiumForASignedInAdSupportedUserContinuesToAccount() {
        // Signs in before the launch so MainActivity sees a user; the uid is kept to check the
        // Account extra.
        String uid = FirebaseAuth.getInstance().signInForStandIn("Alice Carter", "alice@example.com").getUid();
        MainActivity main = launch();
        assertTrue(drawer(main).findItem(R.id.getPremium).isVisible());
        tap(main, R.id.getPremium);
        // getLatestDialog returns the premium AlertDialog just shown, and its positive button
        // continues to Account.
        AlertDialog premium = (AlertDialog) ShadowDialog.getLatestDialog();
        premium.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent account = shadowOf(main).getNextStartedActivity();
        assertEquals(Account.class.getName(), account.getComponent().getClassName());
        assertEquals(uid, account.getStringExtra("user_id"));
        assertTrue(account.getBooleanExtra("getPremium", false));
    }

    @Test
    public void offlineTheSnackbarExplainsOfflineModeUntilLearnedAfterAFirstOnlineVisit() {
        // Clearing the active network makes the device look offline, so the launch shows the
        // offline-mode snackbar.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = launch();
        assertTrue(main.offlineModeSnackbar.isShown());

        prefs.edit().putBoolean(app.getString(R.string.pref_first_online_access), true).commit();   // no list seen online yet
        learnMoreAndOk(main);
        assertTrue(main.offlineModeSnackbar.isShown());   // it comes back
        // While the first online visit is still pending, confirming the dialog does not store the
        // learned flag.
        assertFalse(prefs.getBoolean(app.getString(R.string.pref_learn_offline_mode), false));

        // Once a list has been seen online, OK stores the learned flag, and the next launch shows
        // no snackbar.
        prefs.edit().putBoolean(app.getString(R.string.pref_first_online_access), false).commit();
        learnMoreAndOk(main);
        assertTrue(prefs.getBoolean(app.getString(R.string.pref_learn_offline_mode), false));
        assertFalse(launch().offlineModeSnackbar.isShown());
    }

    /**
     * Taps the snackbar's action, waits for it to leave, checks that the dialog text is the
     * offline-mode message and confirms with the positive button.
     */
    private static void learnMoreAndOk(MainActivity main) {
        main.offlineModeSnackbar.getView().findViewById(R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the snackbar slides away
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.offline_mode_message), dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        MainActivity main = launch();
        // The first back press only shows the exit toast.
        main.onBackPressed();
        assertEquals(app.getString(R.string.back_press_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Waiting 2100 ms, past the two-second window, makes the next press count as a first press
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // A second press inside the window finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theLibraryOnScreenResumesWithTheActivityAndNoSignInListenerStaysBehind() {
        // Records the number of auth listeners registered before the launch, so the final check
        // only counts what this activity left behind.
        int auth = Listeners.auth();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertTrue(main.get().onlineLibrary.isResumed());
        // A full stop and restart cycle must resume the online library fragment again.
        main.pause().stop().restart().resume();
        idle();
        assertTrue(main.get().onlineLibrary.isResumed());

        main.pause().stop().destroy();
        idle();
        // After the activity is destroyed, the listener count must be back at the baseline.
        assertEquals(auth, Listeners.auth());
    }
}
