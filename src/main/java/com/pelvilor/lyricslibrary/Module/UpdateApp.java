/*
 * Returns without showing anything unless newVersion, read as a number, is above the installed
 * versionName. Otherwise the dialog's Update button opens the Play Store through
 * AppRater.openPlayStore, and Later just closes it.
 */
package com.pelvilor.lyricslibrary.Module;

import android.content.Context;
import android.content.pm.PackageManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelvilor.lyricslibrary.R;

/**
 * Offers the Play Store update when the remote app version (prod/config/app_version) is above the
 * installed one. Versions are compared as numbers, e.g. "4.0" is above "3.9".
 */
public class UpdateApp {

    public static void showDialog(final Context context, String newVersion) {
        try {
            String currentVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            // Equal versions also return. A name that is not a single number, such as "1.2.3",
            // throws and is caught below.
            if (Double.parseDouble(newVersion) <= Double.parseDouble(currentVersion)) {
                return;
            }
        } catch (PackageManager.NameNotFoundException | NumberFormatException | NullPointerException e) {
            return;
        }

        new MaterialDialog.Builder(context)
                .title(R.string.update_app_title)
                .content(context.getString(R.string.update_app_message, newVersion))
                .positiveText(R.string.action_update)
                .negativeText(R.string.later)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        AppRater.openPlayStore(context);
                    }
                })
                .show();
    }
}
