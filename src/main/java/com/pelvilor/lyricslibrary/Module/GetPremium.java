/*
 * Counts app launches in a private "getPremium" preferences file and, once enough launches and
 * days have passed and the network is up, shows a dialog that promotes the premium upgrade.
 * app_launched updates the launch counter and the first-launch time through one editor, may hand
 * that same editor to showDialog, and then commits it. showDialog builds the dialog body in code
 * (two rows of icon, title and description inside a scroll view) and picks its buttons by whether
 * an editor was passed. With an editor it offers later and no thanks, and the positive button also
 * turns off future prompts; with null it shows cancel and continue and writes no preference. The
 * positive button opens the Account activity with the user id and a getPremium flag.
 */
package com.pelvilor.lyricslibrary.Module;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelvilor.lyricslibrary.Activity.Account;
import com.pelvilor.lyricslibrary.R;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class GetPremium {
    /**
     * Days are counted from the first recorded launch, and the launch count includes the current
     * launch.
     */
    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 2;

    public static void app_launched(Context context, String user_id) {

        // Mode 0 is MODE_PRIVATE.
        SharedPreferences prefs = context.getSharedPreferences("getPremium", 0);
        // Once this flag is true, from no thanks or from accepting, the method returns before
        // counting, so the counter stops changing.
        if (prefs.getBoolean("dontshowagainGetPremium", false)) {
            return;
        }


        SharedPreferences.Editor editor = prefs.edit();


        // Increment launch counter
        long launch_count = prefs.getLong("launch_count_get_premium", 0) + 1;
        editor.putLong("launch_count_get_premium", launch_count);


        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch_get_premium", 0);
        // Zero means no first launch has been stored yet, so this call records the current time;
        // like the count, it is written only by the commit at the end.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch_get_premium", date_firstLaunch);
        }


        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // Offline launches still raise the count, so the prompt can come on a later online
            // launch once both thresholds hold.
            if (Utils.isNetworkStatusAvailable(context) == true) {
                // 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, which fits in an int before it is
                // added to the long; with a first launch at time t, the prompt is possible from t
                // + 259,200,000.
                if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                    // The dialog gets the still-uncommitted editor; show returns at once, so the
                    // commit below stores the count and date, and a later button press commits the
                    // same editor again.
                    showDialog(context, editor, user_id);
                }
            }
        }


        // commit writes synchronously, so the updated count is stored before the method returns.
        editor.commit();
    }

    public static void showDialog(final Context context, final SharedPreferences.Editor editor, final String user_id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        ScrollView scnDetail = new ScrollView(context);
        scnDetail.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        LinearLayout parantLayout = new LinearLayout(context);
        parantLayout.setOrientation(LinearLayout.VERTICAL);
        // 25dp padding on the left, top and right, and 15dp at the bottom.
        parantLayout.setPadding(context.getResources().getDimensionPixelSize(R.dimen.dimen_25dp), context.getResources().getDimensionPixelSize(R.dimen.dimen_25dp), context.getResources().getDimensionPixelSize(R.dimen.dimen_25dp), context.getResources().getDimensionPixelSize(R.dimen.dimen_15dp));


        RelativeLayout layout1 = new RelativeLayout(context);


        LinearLayout linearLayout1 = new LinearLayout(context);
        linearLayout1.setOrientation(LinearLayout.HORIZONTAL);


        linearLayout1.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.dimen_5dp), context.getResources().getDimensionPixelSize(R.dimen.dimen_5dp), context.getResources().getDimensionPixelSize(R.dimen.dimen_5dp));

        ImageView imageView1 = new ImageView(context);
        imageView1.setLayoutParams(new LinearLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.dimen_34dp), context.getResources().getDimensionPixelSize(R.dimen.dimen_34dp)));
        // Picasso loads the remove-ads drawable resized to 50dp square into the 34dp view, with
        // the same drawable as its placeholder.
        Picasso
                .with(context).load(R.drawable.remove_ads)
                .networkPolicy(NetworkPolicy.OFFLINE)
                .resizeDimen(R.dimen.dimen_50dp, R.dimen.dimen_50dp)
                .placeholder(R.drawable.remove_ads).into(imageView1);

        linearLayout1.addView(imageView1); // image view

        LinearLayout linearLayout2 = new LinearLayout(context);
        linearLayout2.setOrientation(LinearLayout.VERTICAL);


        TextView txtTitle = new TextView(context);
        txtTitle.setText(R.string.remove_ads_title);
        txtTitle.setPadding(context.getResources().getDimensionPixelSize(R.dimen.dimen_17dp), 0, 0, 0);
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        txtTitle.setTextColor(Color.parseColor("#000000"));

        TextView txtDesc = new TextView(context);
        txtDesc.setText(R.string.remove_ads_description);
        // The 5 here is raw pixels, not dp, unlike the dimension-based left padding.
        txtDesc.setPadding(context.getResources().getDimensionPixelSize(R.dimen.dimen_17dp), 5, 0, 0);
        txtDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        txtDesc.setTextColor(Color.parseColor("#FF808080"));

        linearLayout2.addView(txtTitle); // textview add title
        linearLayout2.addView(txtDesc); // textview add desc

        linearLayout1.addView(linearLayout2);


        layout1.addView(linearLayout1);


        parantLayout.addView(layout1);


        // The second row repeats the first row's layout for the backup feature, with 20dp top
        // padding to part it from the first row.
        RelativeLayout layout2 = new RelativeLayout(context);


        LinearLayout linearLayout3 = new LinearLayout(context);
        linearLayout3.setOrientation(LinearLayout.HORIZONTAL);


        linearLayout3.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.dimen_20dp), context.getResources().getDimensionPixelSize(R.dimen.dimen_5dp), context.getResources().getDimensionPixelSize(R.dimen.dimen_5dp));

        ImageView imageView2 = new ImageView(context);
        imageView2.setLayoutParams(new LinearLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.dimen_34dp), context.getResources().getDimensionPixelSize(R.dimen.dimen_34dp)));
        Picasso
                .with(context).load(R.drawable.ic_backup_black_24dp)
                .resizeDimen(R.dimen.dimen_50dp, R.dimen.dimen_50dp)
                .placeholder(R.drawable.ic_backup_black_24dp).into(imageView2);

        linearLayout3.addView(imageView2); // image view

        LinearLayout linearLayout4 = new LinearLayout(context);
        linearLayout4.setOrientation(LinearLayout.VERTICAL);


        TextView txtTitle2 = new TextView(context);
        txtTitle2.setText(R.string.backup_lyrics_title);
        txtTitle2.setPadding(context.getResources().getDimensionPixelSize(R.dimen.dimen_17dp), 5, 0, 0);
        txtTitle2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        txtTitle2.setTextColor(Color.parseColor("#000000"));

        TextView txtDesc2 = new TextView(context);
        txtDesc2.setText(R.string.backup_lyrics_description_upgrade);
        txtDesc2.setPadding(context.getResources().getDimensionPixelSize(R.dimen.dimen_17dp), 5, 0, 0);
        txtDesc2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        txtDesc2.setTextColor(Color.parseColor("#FF808080"));

        linearLayout4.addView(txtTitle2); // textview add title
        linearLayout4.addView(txtDesc2); // textview add desc

        linearLayout3.addView(linearLayout4);

        layout2.addView(linearLayout3);

        parantLayout.addView(layout2);

        scnDetail.addView(parantLayout);


        builder.setView(scnDetail);


        builder.setTitle(R.string.get_premium_title);
        int display_ok = R.string.premium_title;
        // A non-null editor means the call came from app_launched; null means the caller opened
        // the dialog directly, so the buttons change and nothing is stored.
        if (editor != null) {
            builder.setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Later only closes the dialog; the flag stays false, so every later launch
                    // that is online and past both thresholds shows the prompt again.
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // No thanks sets the flag and commits it at once, so app_launched returns
                    // early from then on.
                    editor.putBoolean("dontshowagainGetPremium", true);
                    editor.commit();
                }
            });
        } else {
            // Without an editor the positive button reads continue instead of the premium label.
            display_ok = R.string.continue_title;
            builder.setNegativeButton(R.string.cancel_button_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }
        builder.setPositiveButton(display_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Account receives the user id and a getPremium extra set to true.
                Intent intent = new Intent(context, Account.class);
                intent.putExtra("user_id", user_id);
                intent.putExtra("getPremium", true);
                context.startActivity(intent);
                // Accepting also stops further automatic prompts, but only when an editor was
                // passed.
                if (editor != null) {
                    editor.putBoolean("dontshowagainGetPremium", true);
                    editor.commit();
                }
                dialog.cancel();
            }
        });


        AlertDialog alert = builder.create();
        alert.show();
    }

}
