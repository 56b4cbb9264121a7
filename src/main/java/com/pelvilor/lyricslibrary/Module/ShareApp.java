/*
 * Each call to app_launched counts launches and keeps the first-launch time in the "shareApp"
 * preferences. From the second launch on, once 14 days have passed and a network is reported, it
 * shows a dialog whose Share button sends a plain-text message about the app. Share and No thanks
 * set dontshowagainShareApp, which makes later calls return at once. Later leaves the flag unset.
 */
package com.pelvilor.lyricslibrary.Module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelvilor.lyricslibrary.R;

public class ShareApp {

    /**
     * Fourteen days is 14 * 24 * 60 * 60 * 1000 = 1,209,600,000 ms, which still fits in an int.
     */
    private final static int DAYS_UNTIL_PROMPT = 14;
    private final static int LAUNCHES_UNTIL_PROMPT = 2;

    public static void app_launched(Activity mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("shareApp", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagainShareApp", false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count_share_app", 0) + 1;
        // The count is saved even when no dialog appears, so the threshold of 2 is reached on the
        // second call.
        editor.putLong("launch_count_share_app", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch_share_app", 0);
        // A stored 0 means the first launch is not yet recorded; the first call saves the current
        // time and later calls keep it.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch_share_app", date_firstLaunch);
        }

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                if (Utils.isNetworkStatusAvailable(mContext))
                shareAppDialog(mContext, editor);
            }
        }
        // Commits whether or not the dialog shows. The dialog does not block, so its button
        // callbacks commit their own flag change later.
        editor.commit();
    }

    public static void shareAppDialog(final Activity mContext, final SharedPreferences.Editor editor) {
        new MaterialDialog.Builder(mContext)
                .title(R.string.share_app)
                .content("Share Lyrics Library with your friends!")
                .positiveText(R.string.action_share)
                .negativeText(R.string.no_thanks)
                .neutralText(R.string.later)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // ACTION_SEND with text/plain lets the user pick any app that accepts
                        // shared text. The subject and body come from string resources.
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mContext.getResources().getString(R.string.app_name));
                        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, mContext.getResources().getString(R.string.share_app_message));
                        // The share starts only if some app can handle the intent, but the flag is
                        // set either way.
                        if (sendIntent.resolveActivity(mContext.getPackageManager()) != null) {
                            mContext.startActivity(sendIntent);
                        }

                        if (editor != null) {
                            editor.putBoolean("dontshowagainShareApp", true);
                            editor.commit();
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (editor != null) {
                            editor.putBoolean("dontshowagainShareApp", true);
                            editor.commit();
                        }
                    }
                })
                .show();
    }

}
