/*
 * Checks that ads follow the stored account type and the remote config. Each launch of
 * MainActivity copies the database's config switches into the app, so a value written to the
 * database takes effect only on the launch after it has been read. The banner is judged by the
 * height of the ad placeholder. Interstitials are judged by the lyric view counter in preferences,
 * which goes up on each lyric opened from a UserProfile list and drops back to 0 when an
 * interstitial shows.
 */
package com.pelvilor.lyricslibrary.Module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.pelvilor.lyricslibrary.Activity.UserProfile;
import com.pelvilor.lyricslibrary.Activity.ViewLyricsOnline;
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
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Ads for the ad-supported account type (0) only: MainActivity's banner, and an interstitial every interval of lyric views. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        System.setProperty("lyricslibrary.db.file", new File(tmp.getRoot(), "db.json").getPath());
        // Both flags are set false so launches skip the intro and the first-online-access path.
        prefs.edit().putBoolean(app.getString(R.string.pref_first_time), false)
                .putBoolean(app.getString(R.string.pref_first_online_access), false).commit();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The height of MainActivity's ad area after a launch (signed out). */
    private int bannerHeight() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The placeholder's layout height shows whether the banner area is open (WRAP_CONTENT) or
        // collapsed (0).
        return ((RelativeLayout) main.findViewById(R.id.adPlaceholder)).getLayoutParams().height;
    }

    @Test
    public void theBannerShowsForTheAdSupportedAccountWhileTheConfigEnablesIt() {
        // With no account type stored, the app uses the ad-supported type, and the banner is open.
        assertEquals(RelativeLayout.LayoutParams.WRAP_CONTENT, bannerHeight());

        // Account type 1 collapses the placeholder to 0.
        prefs.edit().putInt(app.getString(R.string.pref_account_type), 1).commit();
        assertEquals(0, bannerHeight());

        prefs.edit().remove(app.getString(R.string.pref_account_type)).commit();
        FirebaseDatabase.getInstance().getReference("prod/config/banner_ads_enable").setValue(false);
        // The first launch only copies the disabled switch from the database; the second launch
        // applies it.
        bannerHeight();   // copies the switch for the next launch
        assertEquals(0, bannerHeight());
    }

    /** Views a lyric of the profile's list and comes back; returns the lyric views counted since the last interstitial. */
    private int viewLyricAndReturn(UserProfile profile) {
        RecyclerView list = profile.findViewById(R.id.list_lyrics_recycler_view);
        // Measures at an exact width with an unspecified height, then lays out at the measured
        // height, so every row exists and the first one can be clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        list.getChildAt(0).performClick();
        ShadowActivity.IntentForResult viewed = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(ViewLyricsOnline.class.getName(), viewed.intent.getComponent().getClassName());
        // Sends the viewer's result back as cancelled, and idling runs the profile's result
        // handling, where the count and any interstitial are handled.
        shadowOf(profile).receiveResult(viewed.intent, Activity.RESULT_CANCELED, null);
        idle();
        return prefs.getInt("pref_lyrics_view_count", 0);
    }

    @Test
    public void theInterstitialShowsEveryIntervalOfLyricViewsForTheAdSupportedAccountOnly() {
        FirebaseDatabase.getInstance().getReference("prod/config/ads_interval").setValue(2);
        bannerHeight();   // MainActivity copies the interval
        // The profile must list at least one lyric, because each view clicks the first row.
        Intent open = new Intent(app, UserProfile.class).putExtra("user_id", "fc2398a73dd54d6237c4fdb58fd7");
        UserProfile profile = Robolectric.buildActivity(UserProfile.class, open).setup().get();
        idle();
        // With the interval at 2: the first view counts 1, the second reaches 2 and resets to 0 as
        // the interstitial shows, and the third counts 1 again.
        assertEquals(1, viewLyricAndReturn(profile));
        assertEquals(0, viewLyricAndReturn(profile));   // the second view showed the interstitial
        assertEquals(1, viewLyricAndReturn(profile));

        // Switches to account type 1 and resets the counter before reopening the profile.
        prefs.edit().putInt(app.getString(R.string.pref_account_type), 1).putInt("pref_lyrics_view_count", 0).commit();
        profile = Robolectric.buildActivity(UserProfile.class, open).setup().get();
        idle();
        // For this account type the counter never moves from 0, so no interstitial is counted.
        assertEquals(0, viewLyricAndReturn(profile));
        assertEquals(0, viewLyricAndReturn(profile));
        assertEquals(0, viewLyricAndReturn(profile));
    }
}
