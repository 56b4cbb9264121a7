package com.pelvilor.lyricslibrary.Module;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.pelvilor.lyricslibrary.R;

/**
 * Banner and interstitial ads, for the ad-supported account type (pref_account_type 0) only.
 * MainActivity copies pref_ads_enable and pref_display_ads_interval from the remote config.
 */
public class Ads {

    /**
     * Lyric views since the last interstitial.
     */
    private static final String PREF_LYRICS_VIEW_COUNT = "pref_lyrics_view_count";
    private static final int DEFAULT_ADS_INTERVAL = 5;

    private static InterstitialAd mInterstitialAd;

    private static boolean isAdSupported(Context context, SharedPreferences preferences) {
        return preferences.getInt(context.getString(R.string.pref_account_type), 0) == 0;
    }

    /**
     * Loads the banner when banner ads are enabled and the account is ad-supported.
     */
    public static void requestBannerAd(Context context, SharedPreferences preferences, AdView adView) {
        if (preferences.getBoolean(context.getString(R.string.pref_ads_enable), true)
                && isAdSupported(context, preferences)) {
            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Preloads an interstitial for displayAds.
     */
    public static void loadAds(Context context, SharedPreferences preferences) {
        if (!isAdSupported(context, preferences)) {
            return;
        }
        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(context.getString(R.string.interstitial_ad_unit_id));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Preload the next one.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Called after each lyric view: counts it, and every pref_display_ads_interval views shows the
     * preloaded interstitial. If none is loaded yet the count is kept, so it shows on a later view.
     */
    public static void displayAds(Context context, SharedPreferences preferences) {
        if (!isAdSupported(context, preferences)) {
            return;
        }
        int count = preferences.getInt(PREF_LYRICS_VIEW_COUNT, 0) + 1;
        int interval = preferences.getInt(context.getString(R.string.pref_display_ads_interval), DEFAULT_ADS_INTERVAL);
        if (count >= interval) {
            if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
                count = 0;
            } else {
                loadAds(context, preferences);
            }
        }
        preferences.edit().putInt(PREF_LYRICS_VIEW_COUNT, count).commit();
    }
}
