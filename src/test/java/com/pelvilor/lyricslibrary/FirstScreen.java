/*
 * A main method runs the single test with JUnitCore, prints each failure trace and exits with 0 on
 * success or 1 otherwise. The test starts LyricsApiServer on a free port, points the api url
 * property at it, builds MainActivity and idles the main looper. It then prints the toolbar title,
 * the visible drawer items and the text of each row of every on-screen RecyclerView. Finally it
 * renders the decor view into a bitmap and writes it as a PNG. NATIVE graphics mode is what makes
 * drawing produce real pixels instead of an empty image.
 */
package com.pelvilor.lyricslibrary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubserver.LyricsApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the API stand-in server of stubs/, launches MainActivity under Robolectric
 * (the host here) on the seed data, prints what its first screen shows and saves a PNG of the window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstScreen {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(FirstScreen.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit status lets a shell command tell success from failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() throws Exception {
        LyricsApiServer server = LyricsApiServer.start(0);
        System.setProperty("lyricslibrary.api.url", "http://127.0.0.1:" + server.getPort() + "/");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.main_toolbar)).getTitle());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < drawer.size(); i++) {
            // Hidden drawer items are skipped, and the visible ones are joined with ", ".
            if (drawer.getItem(i).isVisible()) items.append(items.length() > 0 ? ", " : "").append(drawer.getItem(i).getTitle());
        }
        System.out.println("Drawer: " + items);
        View root = activity.getWindow().getDecorView();
        printLists(root);

        // The bitmap takes the decor view's laid-out size; both dimensions must be non-zero or
        // createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a target directory must exist there.
        try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved as target/first-screen.png (" + root.getWidth() + "x" + root.getHeight() + ")");
        // Stopping the server is skipped if anything above throws.
        server.stop();
    }

    private static void printLists(View view) {
        // Lists that are not visible on screen are skipped, and a visible list is not searched
        // further for nested lists.
        if (view instanceof RecyclerView && view.getGlobalVisibleRect(new Rect())) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("List row: " + texts(list.getChildAt(i)));
            }
        } else if (view instanceof ViewGroup) {
            // Any other container is searched child by child for lists.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printLists(((ViewGroup) view).getChildAt(i));
        }
    }

    private static String texts(View view) {
        // A TextView stops the descent and gives its own text.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i)).trim();
                // Children with blank text are dropped, and the rest are joined with " | "; a view
                // that is neither a TextView nor a group gives "".
                if (!child.isEmpty()) text.append(text.length() > 0 ? " | " : "").append(child);
            }
        }
        return text.toString();
    }
}
