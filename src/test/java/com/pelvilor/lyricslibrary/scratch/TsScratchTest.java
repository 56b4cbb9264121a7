package com.pelvilor.lyricslibrary.scratch;

import android.content.res.Configuration;
import android.os.Looper;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatDelegate;
import com.pelvilor.lyricslibrary.MainActivity;
import com.pelvilor.lyricslibrary.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TsScratchTest {
    @Test
    public void darkStart() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_first_time), false)
                .commit();
        System.out.println("DBG mode0=" + AppCompatDelegate.getDefaultNightMode());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        c.setup();
        shadowOf(Looper.getMainLooper()).idle();
        c.pause();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_change_theme", "1").commit();
        c.resume();
        System.out.println("DBG after setup " + c.get() + " ui=" + (c.get().getResources().getConfiguration().uiMode & 0x30) + " app=" + (RuntimeEnvironment.getApplication().getResources().getConfiguration().uiMode & 0x30));
        for (int i = 0; i < 12; i++) {
            try {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } catch (Throwable t) { System.out.println("DBG " + t); break; }
            System.out.println("DBG step " + i + " " + c.get() + " ui=" + (c.get().getResources().getConfiguration().uiMode & 0x30) + " delegate=" + c.get().getDelegate().getLocalNightMode());
        }
    }
}
