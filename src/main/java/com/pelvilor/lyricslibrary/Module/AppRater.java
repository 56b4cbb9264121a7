package com.pelvilor.lyricslibrary.Module;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelvilor.lyricslibrary.R;

/**
 * Asks for a rating on the Play Store once the app has been launched LAUNCHES_UNTIL_PROMPT times
 * and DAYS_UNTIL_PROMPT days have passed since the first launch. It works like SendFeedback and
 * ShareApp, with its own preference file "appRater".
 */
public class AppRater {

    private final static int DAYS_UNTIL_PROMPT = 3;
    private final static int LAUNCHES_UNTIL_PROMPT = 3;

    /**
     * Call this once per launch. Each call counts a launch until Rate or No thanks is chosen. Later
     * keeps the prompt coming back.
     */
    public static void app_launched(Activity mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("appRater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagainAppRater", false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count_app_rater", 0) + 1;
        editor.putLong("launch_count_app_rater", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch_app_rater", 0);
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch_app_rater", date_firstLaunch);
        }

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000)) {
                if (Utils.isNetworkStatusAvailable(mContext))
                    showRateDialog(mContext, editor);
            }
        }
        editor.commit();
    }

    /**
     * With a null editor the dialog is shown but the choice is not recorded.
     */
    public static void showRateDialog(final Activity mContext, final SharedPreferences.Editor editor) {
        new MaterialDialog.Builder(mContext)
                .title(R.string.rate_app_title)
                .content(R.string.rate_app_message)
                .positiveText(R.string.rate_app_button)
                .negativeText(R.string.no_thanks)
                .neutralText(R.string.later)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        openPlayStore(mContext);
                        if (editor != null) {
                            editor.putBoolean("dontshowagainAppRater", true);
                            editor.commit();
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (editor != null) {
                            editor.putBoolean("dontshowagainAppRater", true);
                            editor.commit();
                        }
                    }
                })
                .show();
    }

    /**
     * Opens the app's Play Store page, in the store app if there is one, otherwise in a browser.
     */
    static void openPlayStore(Context mContext) {
        try {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + mContext.getPackageName())));
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + mContext.getPackageName()));
            if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                mContext.startActivity(intent);
            }
        }
    }
}
