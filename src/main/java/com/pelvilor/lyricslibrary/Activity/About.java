package com.pelvilor.lyricslibrary.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelvilor.lyricslibrary.R;

/**
 * The app's name and version, its terms, privacy policy and open source licenses (shown by
 * WebviewActivity with "intent" 1, 2 and 3), and sharing the app.
 */
public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.about_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.about_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView version = (TextView) findViewById(R.id.about_version);
        try {
            version.setText(getString(R.string.about_version,
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            version.setText(getString(R.string.about_version, getString(R.string.app_version)));
        }

        findViewById(R.id.about_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(1);
            }
        });
        findViewById(R.id.about_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(2);
            }
        });
        findViewById(R.id.about_licenses).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(3);
            }
        });
        findViewById(R.id.about_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareIntent(About.this);
            }
        });
    }

    /**
     * Opens WebviewActivity on page 1 (terms), 2 (privacy policy) or 3 (open source licenses).
     */
    private void openPage(int page) {
        Intent intent = new Intent(this, WebviewActivity.class);
        intent.putExtra("intent", page);
        startActivity(intent);
    }

    /**
     * Shares the app's message and its Play Store link as plain text, through the system chooser.
     */
    public static void shareIntent(Context context) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_app_message)
                + "\nhttps://play.google.com/store/apps/details?id=" + context.getPackageName());
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_app)));
    }
}
