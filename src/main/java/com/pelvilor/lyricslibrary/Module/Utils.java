package com.pelvilor.lyricslibrary.Module;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.widget.Toast;

import com.pelvilor.lyricslibrary.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Small static helpers shared by the screens.
 */
public class Utils {

    /**
     * True when the device has a connected network.
     */
    public static boolean isNetworkStatusAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Tells the user that pulling down loads the previous page. The toast sits just under the
     * toolbar of an activity (isActivity true), or under the toolbar and tabs when shown from a
     * fragment of the online library (false).
     */
    public static void loadPreviousToast(Activity activity, Context context, boolean isActivity) {
        int toolbarHeight = dpToPx(context, 56);
        TypedValue typedValue = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            toolbarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, activity.getResources().getDisplayMetrics());
        }
        Toast toast = Toast.makeText(context, R.string.load_previous_message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, isActivity ? toolbarHeight : toolbarHeight * 2);
        toast.show();
    }

    /**
     * The screen diagonal in inches.
     */
    public static double getScreenSize(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        double width = displayMetrics.widthPixels / displayMetrics.xdpi;
        double height = displayMetrics.heightPixels / displayMetrics.ydpi;
        return Math.sqrt(width * width + height * height);
    }

    /**
     * The screen width in pixels.
     */
    public static int getScreenWidth(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static void hideMenuOption(Menu menu, int id) {
        menu.findItem(id).setVisible(false);
    }

    public static void showMenuOption(Menu menu, int id) {
        menu.findItem(id).setVisible(true);
    }

    /**
     * The date as stored in date_created / date_updated: "yyyy-MM-dd HH:mm:ss" in UTC.
     */
    public static String getStandardDate(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
    }
}
