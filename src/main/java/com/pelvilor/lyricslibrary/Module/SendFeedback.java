/*
 * Each call to app_launched counts launches and records the first-launch time in the
 * "sendFeedback" preferences. Once both thresholds are met and a network is reported, it shows a
 * dialog whose Feedback button opens an email app with device details filled in. Feedback and No
 * thanks set a flag that stops all further counting and prompting. Later, or dismissing the
 * dialog, leaves the flag unset, so the prompt can appear again on a later launch.
 */
package com.pelvilor.lyricslibrary.Module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelvilor.lyricslibrary.R;

public class SendFeedback {

    /**
     * With both thresholds at 1, the first launch never prompts, because a full day must pass
     * after the first recorded launch; any launch after that can prompt.
     */
    private final static int DAYS_UNTIL_PROMPT = 1;
    private final static int LAUNCHES_UNTIL_PROMPT = 1;

    public static void app_launched(Activity mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("sendFeedback", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagainSendFeedback", false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count_send_feedback", 0) + 1;
        editor.putLong("launch_count_send_feedback", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch_send_feedback", 0);
        // A stored 0 means no launch has been recorded, so the current time is saved once and kept
        // on later calls.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch_send_feedback", date_firstLaunch);
        }

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // One day is 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms, computed in int arithmetic and
            // then added to the long timestamp.
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                if (Utils.isNetworkStatusAvailable(mContext))
                    showFeedbackDialog(mContext, editor);
            }
        }
        // Commits the counter and first-launch time. Showing the dialog does not block, so the
        // dialog's buttons commit their flag through the same editor later.
        editor.commit();
    }

    public static void showFeedbackDialog(final Activity mContext, final SharedPreferences.Editor editor) {
        new MaterialDialog.Builder(mContext)
                .title(R.string.send_feedback_title)
                .content(R.string.send_feedback_message)
                .positiveText(R.string.feedback)
                .negativeText(R.string.no_thanks)
                .neutralText(R.string.later)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        // The empty mailto: data limits the intent to apps that handle email, and
                        // the recipient comes from a string resource.
                        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mContext.getString(R.string.app_gmail)});
                        String deviceInfo = "Brand: " + Build.BRAND + "\n"
                                + "Manufacturer: " + Build.MANUFACTURER + "\n"
                                + "Model: " + Build.MODEL + "\n"
                                + "App Version: " + mContext.getResources().getString(R.string.app_version) + "\n"
                                + "OS Version: " + Build.VERSION.SDK + "\n"
                                + "Serial: " + Build.SERIAL + "\n"
                                + "ID: " + Build.ID;

                        intent.putExtra(Intent.EXTRA_TEXT, deviceInfo + "\n\n" + "Message: ");

                        intent.putExtra(Intent.EXTRA_SUBJECT, mContext.getResources().getString(R.string.feedback));
                        // The email app starts only if one resolves, but the flag below is set
                        // either way.
                        if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                            mContext.startActivity(intent);
                        }
                        if (editor != null) {
                            editor.putBoolean("dontshowagainSendFeedback", true);
                            editor.commit();
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (editor != null) {
                            editor.putBoolean("dontshowagainSendFeedback", true);
                            editor.commit();
                        }
                    }
                })
                .show();
    }

}
