/*
 * Robolectric test that clicks each About row, opens the activity it started as WebviewActivity
 * and checks the URL its WebView loaded. It then checks that the share row starts a chooser
 * wrapping a plain-text send of the share message and the Play Store link.
 */
package com.pelvilor.lyricslibrary.Activity;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.pelvilor.lyricslibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void eachPageOpensInTheWebViewAndShareOffersTheApp() {
        About about = Robolectric.buildActivity(About.class, new Intent().putExtra("user_id", "u1")).setup().get();
        int[] rows = {R.id.about_terms, R.id.about_privacy_policy, R.id.about_licenses};
        String[] pages = {"terms_and_conditions", "privacy_policy", "open_source_licenses"};
        // rows and pages pair by index, and each click's started activity is read with
        // getNextStartedActivity before the next click.
        for (int i = 0; i < rows.length; i++) {
            about.findViewById(rows[i]).performClick();
            Intent page = shadowOf(about).getNextStartedActivity();
            assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
            WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, page).setup().get();
            // Runs pending main-thread work so the WebView's load has happened before its last URL
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("https://" + web.getString(R.string.app_website) + "/" + pages[i] + ".html",
                    shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        }

        about.findViewById(R.id.about_share).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(about.getString(R.string.share_app_message) + "\nhttps://play.google.com/store/apps/details?id="
                + about.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
