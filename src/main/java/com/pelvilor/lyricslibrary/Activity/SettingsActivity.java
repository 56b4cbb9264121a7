package com.pelvilor.lyricslibrary.Activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.pelvilor.lyricslibrary.R;

/**
 * The settings screen. Callers open SettingsPreferenceFragment directly (EXTRA_SHOW_FRAGMENT with
 * EXTRA_NO_HEADERS). The values go to the default SharedPreferences, where the screens read them.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return SettingsPreferenceFragment.class.getName().equals(fragmentName);
    }

    public static class SettingsPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
