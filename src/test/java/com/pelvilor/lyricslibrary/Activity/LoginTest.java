/*
 * Runs the sign-in flow from MainActivity through Login and the SignInActivity form. Each
 * activity's result is handed back by hand with the helpers shared from AccountTest, innermost
 * activity first. The first test checks the drawer header, the user record under prod/user/info
 * and the next screen started. The second covers first run: the intro's pages, then Login, where
 * backing out of the form leaves nobody signed in. The third shows that Get Premium is visible for
 * a signed-in user and hides once that user's account_type is set to "1".
 */
package com.pelvilor.lyricslibrary.Activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.firebase.ui.auth.SignInActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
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

import java.io.File;
import java.util.Map;

import static com.pelvilor.lyricslibrary.Activity.AccountTest.ALICE;
import static com.pelvilor.lyricslibrary.Activity.AccountTest.idle;
import static com.pelvilor.lyricslibrary.Activity.AccountTest.open;
import static com.pelvilor.lyricslibrary.Activity.AccountTest.read;
import static com.pelvilor.lyricslibrary.Activity.AccountTest.returnResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in from MainActivity: Login, the intro on first run, the drawer header and Get Premium. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // Each test gets a db.json path inside its own temporary folder before MainActivity is
        // built.
        System.setProperty("lyricslibrary.db.file", new File(tmp.getRoot(), "db.json").getPath());
    }

    /**
     * Writes the first-run preference with commit, which saves synchronously, before MainActivity
     * is built, so its startup reads the intended value. true makes MainActivity open the intro
     * first.
     */
    private static MainActivity startMain(boolean firstRun) {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_first_time), firstRun).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void signInFromTheDrawerShowsTheHeaderAndCreatesTheUserRecord() {
        MainActivity main = startMain(false);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.account, 0);
        idle();
        // Choosing Account in the drawer starts Login with accountLogin set to true.
        Intent loginIntent = shadowOf(main).getNextStartedActivity();
        assertTrue(loginIntent.getBooleanExtra("accountLogin", false));
        Login login = open(Login.class, loginIntent);
        // Login starts the sign-in form as soon as it is opened.
        Intent signInIntent = shadowOf(login).getNextStartedActivity();
        SignInActivity signIn = open(SignInActivity.class, signInIntent);
        View form = signIn.getWindow().getDecorView();
        ((EditText) form.findViewWithTag("name")).setText("Cara Diaz");
        ((EditText) form.findViewWithTag("email")).setText("cara@example.com");
        // The form's fields and button are found by tag; the idle lets the sign-in finish before
        // results are handed back.
        form.findViewWithTag("sign_in").performClick();
        idle();
        // Results go back innermost first: the form's result to Login, then Login's result to
        // MainActivity. Reversing this order would give MainActivity a result before Login has
        // one.
        returnResult(login, signInIntent, signIn);
        returnResult(main, loginIntent, login);

        assertEquals("Cara Diaz", text(main, R.id.navDisplayName));
        assertEquals("cara@example.com", text(main, R.id.navEmailAddress));
        // The record is keyed by the uid that FirebaseAuth.uidFor derives from the e-mail, and it
        // holds the typed name and address.
        String uid = FirebaseAuth.uidFor("cara@example.com");
        Map<?, ?> info = (Map<?, ?>) read("prod/user/info/" + uid);
        assertEquals("Cara Diaz", info.get("displayName"));
        assertEquals("cara@example.com", info.get("email"));
        // A verified sign-in from the Account item goes on to Account.
        Intent account = shadowOf(main).getNextStartedActivity();
        assertEquals(Account.class.getName(), account.getComponent().getClassName());
        assertEquals(uid, account.getStringExtra("user_id"));
    }

    @Test
    public void firstRunShowsTheIntroThenLoginWhereBackLeavesTheUserSignedOut() {
        MainActivity main = startMain(true);
        // With the first-run flag set, the first activity MainActivity starts is the intro.
        Intent introIntent = shadowOf(main).getNextStartedActivity();
        IntroActivity intro = open(IntroActivity.class, introIntent);
        // Three Next taps move through the intro's pages, and Done then ends it.
        for (int page = 0; page < 3; page++) {
            intro.findViewById(R.id.intro_next).performClick();
            idle();
        }
        intro.findViewById(R.id.intro_done).performClick();
        returnResult(main, introIntent, intro);

        Login login = open(Login.class, shadowOf(main).getNextStartedActivity());
        Intent signInIntent = shadowOf(login).getNextStartedActivity();
        SignInActivity signIn = open(SignInActivity.class, signInIntent);
        // Backing out of the form cancels it. Login then finishes with RESULT_CANCELED, no user is
        // signed in, and the header name stays empty.
        signIn.onBackPressed();
        returnResult(login, signInIntent, signIn);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("", text(main, R.id.navDisplayName));
    }

    @Test
    public void getPremiumIsOfferedToTheAdSupportedAccountTypeOnly() {
        // A user is signed in before MainActivity is built, so the drawer starts with that user.
        FirebaseAuth.getInstance().signInForStandIn("Alice Carter", "alice@example.com");
        MainActivity main = startMain(false);
        MenuItem premium = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.getPremium);
        assertTrue(premium.isVisible());

        // Changing the stored account_type to "1" while the activity runs hides the item once the
        // looper drains.
        FirebaseDatabase.getInstance().getReference().child("prod/user/info").child(ALICE).child("account_type").setValue("1");
        idle();
        assertFalse(premium.isVisible());
    }
}
