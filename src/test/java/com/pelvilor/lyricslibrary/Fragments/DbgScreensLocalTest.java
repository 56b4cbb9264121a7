package com.pelvilor.lyricslibrary.Fragments;

import android.os.Looper;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.pelvilor.lyricslibrary.MainActivity;
import com.pelvilor.lyricslibrary.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DbgScreensLocalTest {
    @Test
    public void dbg() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(c).edit().putInt(c.getString(R.string.pref_library_focus), 0).putBoolean(c.getString(R.string.pref_first_time), false).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) System.out.println("FRAG " + f + " resumed=" + f.isResumed() + " hidden=" + f.isHidden() + " view=" + f.getView());
        RecyclerView list = a.findViewById(R.id.localLibraryRecyclerView);
        System.out.println("LIST " + list + " adapter=" + (list == null ? null : list.getAdapter()));
    }
}
