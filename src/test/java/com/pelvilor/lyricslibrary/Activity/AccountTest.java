/*
 * Robolectric tests of the Account screen and the uploaded lyrics list, each run against its own
 * database file with the test user already signed in. Helpers do the system's part by hand: open
 * builds a started activity from its intent, returnResult delivers a finished activity's result,
 * and idle drains the main looper so callbacks and dialogs have run before asserting. Lists are
 * laid out at a fixed width so every row binds. Listener counts taken before and after the
 * lifecycle check that none stay registered.
 */
package com.pelvilor.lyricslibrary.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pelvilor.lyricslibrary.Listeners;
import com.pelvilor.lyricslibrary.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account: the profile name and photo changes with their relogin, sign-out, and the getPremium join. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The test user's id, sent as the user_id extra and used as the key under prod/user/info and
     * prod/user/upload.
     */
    static final String ALICE = "fc2398a73dd54d6237c4fdb58fd7";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // Set before any activity opens, so the app reads and writes this test's own database
        // file.
        System.setProperty("lyricslibrary.db.file", new File(tmp.getRoot(), "db.json").getPath());
        // Each test starts signed in with this name and email, which the screens and dialogs are
        // asserted to show.
        FirebaseAuth.getInstance().signInForStandIn("Alice Carter", "alice@example.com");
    }

    @After
    public void tearDown() {
        System.clearProperty("lyricslibrary.storage.dir");
    }

    static void idle() {
        // Runs the tasks queued on the main looper. read, open and the tests call it so posted
        // callbacks have fired before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the activity a caller started, as the system would. */
    static <T extends Activity> T open(Class<T> type, Intent started) {
        // Fails here when the wrong screen was started, before that could surface later as a
        // missing view.
        assertEquals(type.getName(), started.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, started).setup().get();
        idle();
        return activity;
    }

    /** Hands a finished activity's result back to the activity that started it. */
    static void returnResult(Activity caller, Intent started, Activity finished) {
        // The finished activity must have called finish(). Its result code and data are then
        // handed to the caller's onActivityResult.
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    static Account openAccount(Intent extras) {
        // setClass aims the given extras at Account, and the user id is always the test user's, so
        // callers pass only flags such as getPremium.
        return open(Account.class, extras.setClass(RuntimeEnvironment.getApplication(), Account.class).putExtra("user_id", ALICE));
    }

    static Object read(String path) {
        // A one-element array lets the anonymous listener hand the value out. It stays null when
        // onDataChange has not run by the time idle returns.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return value[0];
    }

    /** Binds every row, as the list does inside its ScrollView. */
    static RecyclerView laidOut(View list) {
        // An unspecified height lets the list grow to hold every row, so getChildCount counts all
        // items rather than only those that fit on a screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return (RecyclerView) list;
    }

    static List<String> titles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row must have a lyrics_title view, or the lookup gives null and getText fails.
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.lyrics_title)).getText().toString());
        }
        return out;
    }

    /** Binds one row holder to position from and then, as a recycled row, to position to; gives its artist text. */
    @SuppressWarnings("unchecked")
    static String artistAfterRebind(RecyclerView list, int from, int to) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(from));
        adapter.bindViewHolder(holder, from);
        // Binding the same holder a second time mimics recycling: whatever artist text row from
        // left behind must be replaced, even by an empty one.
        adapter.bindViewHolder(holder, to);
        return ((TextView) holder.itemView.findViewById(R.id.lyrics_artist)).getText().toString();
    }

    /** Adds n uploads {title: prefix + number}, with no artist, to Alice's. */
    static void addUploads(String prefix, int n) {
        Map<String, Object> rows = new HashMap<>();
        for (int i = 0; i < n; i++) {
            // Keys and titles are zero-padded to three digits. For example, prefix Song and i 7
            // give key Song007 and title "Song 007", so string order matches number order.
            rows.put(String.format("prod/user/upload/%s/lyrics/%s%03d/title", ALICE, prefix, i), String.format("%s %03d", prefix, i));
        }
        // All n titles go in one multi-path update rather than n separate writes.
        FirebaseDatabase.getInstance().getReference().updateChildren(rows);
        idle();
    }

    static Intent uploads() {
        return new Intent(RuntimeEnvironment.getApplication(), UploadedLyricsList.class).putExtra("user_id", ALICE);
    }

    /** The gallery pick and crop of a new profile photo from the edit dialog; gives the cropped file. */
    static File pickAndCropPhoto(Account account) throws Exception {
        shadowOf(account).clickMenuItem(R.id.action_edit_account);
        idle();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.cameraIcon).performClick();
        idle();
        MaterialDialog source = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the source list is selected by calling onItemSelected directly, so no row view
        // has to be found.
        source.onItemSelected(source, new View(account), 1, source.getItems().get(1), false); // gallery
        Intent gallery = shadowOf(account).getNextStartedActivity();
        // The gallery answers with a content URI, and Account is expected to respond by starting a
        // crop.
        shadowOf(account).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(account).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop app writes the square picture where it was asked to.
        File cropped = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            // Writes a 170 by 170 JPEG at quality 90 into the requested output file, so the app
            // has a real image to upload.
            Bitmap.createBitmap(170, 170, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The crop result carries no data, so the picture can only be found through the output
        // file.
        shadowOf(account).receiveResult(crop, Activity.RESULT_OK, null);
        idle();
        // Saving the edit dialog raises a confirmation dialog, and only its positive button starts
        // the update.
        edit.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        return cropped;
    }

    @Test
    public void nameChangeUpdatesDatabaseAndAuthThenRelogsIn() {
        Account account = openAccount(new Intent());
        shadowOf(account).clickMenuItem(R.id.action_edit_account);
        idle();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = edit.findViewById(R.id.displayName);
        assertEquals("Alice Carter", name.getText().toString());
        // Save starts disabled while the name is unchanged.
        assertFalse(edit.getButton(Dialog.BUTTON_POSITIVE).isEnabled());
        name.setText("Alice Brown");
        edit.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();

        assertEquals("Alice Brown", read("prod/user/info/" + ALICE + "/displayName"));
        // The change leaves the user signed out and Account finishing, which forces the relogin
        // below.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(account.isFinishing());

        // The relogin: Login opens the sign-in screen (offering the same account), then Account again.
        Intent loginIntent = shadowOf(account).getNextStartedActivity();
        assertTrue(loginIntent.getBooleanExtra("updateProfile", false));
        Login login = open(Login.class, loginIntent);
        Intent signInIntent = shadowOf(login).getNextStartedActivity();
        SignInActivity signIn = open(SignInActivity.class, signInIntent);
        // The sign-in button is looked up by its sign_in tag on the decor view.
        signIn.getWindow().getDecorView().findViewWithTag("sign_in").performClick();
        idle();
        // Login gets the sign-in result and is expected to open Account again for the same user,
        // with auth now holding the new name.
        returnResult(login, signInIntent, signIn);

        assertEquals("Alice Brown", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        Intent again = shadowOf(login).getNextStartedActivity();
        assertEquals(Account.class.getName(), again.getComponent().getClassName());
        assertEquals(ALICE, again.getStringExtra("user_id"));
    }

    @Test
    public void galleryPhotoIsCroppedStoredAndSavedThenRelogsIn() throws Exception {
        // A writable storage folder lets the upload succeed. The permission is granted up front so
        // the app's check passes without a request.
        System.setProperty("lyricslibrary.storage.dir", tmp.newFolder("storage").getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Account account = openAccount(new Intent());
        File cropped = pickAndCropPhoto(account);

        String url = (String) read("prod/user/info/" + ALICE + "/photo_url");
        // The saved photo_url must point at an existing file, auth must hold the same URL, and the
        // crop output file must be gone.
        assertTrue(new File(Uri.parse(url).getPath()).isFile());
        assertEquals(url, FirebaseAuth.getInstance().getLastUserForStandIn().getPhotoUrl().toString());
        assertFalse(cropped.exists());
        assertTrue(account.isFinishing());
        assertTrue(shadowOf(account).getNextStartedActivity().getBooleanExtra("updateProfile", false));
    }

    @Test
    public void failedPhotoUploadClosesTheLoadingDialog() throws Exception {
        // The storage folder cannot be made, so the upload fails.
        System.setProperty("lyricslibrary.storage.dir", new File(tmp.newFile("storage"), "dir").getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Account account = openAccount(new Intent());
        pickAndCropPhoto(account);

        // A failed upload shows the failure dialog, hides loadingDialog and keeps Account open,
        // with no relogin.
        assertEquals("Update Profile Failed", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        assertFalse(account.loadingDialog.isShowing());
        assertFalse(account.isFinishing());
    }

    @Test
    public void showsTheUserAndSignsOutFromTheMenu() {
        Account account = openAccount(new Intent());
        assertEquals("Alice Carter", ((TextView) account.findViewById(R.id.displayName)).getText().toString());
        assertEquals("3", ((TextView) account.findViewById(R.id.sharedCount)).getText().toString());
        // Alice has no photo; her email shows all the same.
        assertEquals("alice@example.com", ((TextView) account.findViewById(R.id.emailAddress)).getText().toString());

        shadowOf(account).clickMenuItem(R.id.action_sign_out);
        idle();
        MaterialDialog signOut = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The sign-out confirmation shows the email of the account being signed out.
        assertEquals("alice@example.com", signOut.getContentView().getText().toString());
        signOut.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(account.isFinishing());
    }

    @Test
    public void getPremiumExtraOpensTheUpgradeDialog() {
        openAccount(new Intent());
        assertNull(ShadowDialog.getLatestDialog());

        // With getPremium set, the upgrade dialog is already showing once setup finishes.
        openAccount(new Intent().putExtra("getPremium", true));
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertTrue(upgrade.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.get_premium_title),
                ((TextView) upgrade.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void recycledRowWithoutArtistShowsNone() {
        addUploads("Untitled", 1);
        Account account = openAccount(new Intent());
        RecyclerView list = laidOut(account.findViewById(R.id.list_lyrics_recycler_view));
        // Untitled 000 comes fourth in the asserted title order, at index 3, which is why the
        // rebind below moves from 0 to 3.
        assertEquals("[City of Glass, Lantern Road, Paper Boats, Untitled 000]", titles(list).toString());
        assertEquals("", artistAfterRebind(list, 0, 3));
    }

    @Test
    public void leavingTheAccountLeavesNoListeners() {
        // Counts of live database and auth listeners taken before the activity opens. The same
        // counts must hold once it is gone.
        int database = Listeners.database(), auth = Listeners.auth();
        ActivityController<Account> controller = Robolectric.buildActivity(Account.class,
                new Intent(RuntimeEnvironment.getApplication(), Account.class).putExtra("user_id", ALICE)).setup();
        idle();
        controller.pause().stop();
        idle();
        // Stopping must already give back the auth listeners. Database listeners are only compared
        // after destroy.
        assertEquals(auth, Listeners.auth());
        controller.restart().resume();
        idle();
        // After restart and resume the name shows again, so the listeners must come back.
        assertEquals("Alice Carter", ((TextView) controller.get().findViewById(R.id.displayName)).getText().toString());
        controller.pause().stop().destroy();
        idle();
        assertEquals(database, Listeners.database());
        assertEquals(auth, Listeners.auth());
    }

    @Test
    public void uploadsSearchPagesKeepToTheSearchAndANewSearchStartsAfresh() {
        // 160 Song uploads fill more than one page of search hits. The single Tune upload does not
        // match the query.
        addUploads("Song", 160);
        addUploads("Tune", 1);
        UploadedLyricsList uploads = open(UploadedLyricsList.class, uploads());
        RecyclerView list = laidOut(uploads.findViewById(R.id.list_lyrics_recycler_view));
        // A row without an artist bound to a holder that showed one.
        assertEquals("", artistAfterRebind(list, 0, 3));

        uploads.searchView.setQuery("song", true);
        idle();
        RecyclerView hits = laidOut(uploads.findViewById(R.id.search_list_lyrics_recycler_view));
        // With no other title matching, the first page holds hits Song 000 through Song 149, which
        // is 150 rows.
        assertEquals(150, hits.getChildCount());
        uploads.searchLoadMore.performClick();
        idle();
        List<String> next = titles(laidOut(hits));
        // The next page starts at the last hit already shown: Song 149 to Song 159 is 11 rows.
        assertEquals(11, next.size());
        assertEquals("Song 149", next.get(0));
        assertEquals("Song 159", next.get(10));

        uploads.searchView.setQuery("paper", true);
        idle();
        // A new query replaces the paged results instead of adding to them, hides the loading
        // indicator and disables load previous.
        assertEquals("[Paper Boats]", titles(laidOut(hits)).toString());
        assertEquals(View.GONE, uploads.findViewById(R.id.loading).getVisibility());
        assertFalse(uploads.search_load_previous.isEnabled());
    }

    @Test
    public void leavingTheUploadsLeavesNoListeners() {
        addUploads("Song", 160);
        int database = Listeners.database(), auth = Listeners.auth();
        ActivityController<UploadedLyricsList> controller = Robolectric.buildActivity(UploadedLyricsList.class, uploads()).setup();
        idle();
        UploadedLyricsList uploads = controller.get();
        // Paging and the two searches each register listeners, and all of them must be released by
        // the end.
        uploads.loadMore.performClick();
        idle();
        uploads.searchView.setQuery("song", true);
        idle();
        uploads.searchView.setQuery("paper", true);
        idle();
        controller.pause();
        idle();
        assertEquals(auth, Listeners.auth());
        controller.resume().pause().stop().destroy();
        idle();
        assertEquals(database, Listeners.database());
        assertEquals(auth, Listeners.auth());
    }
}
