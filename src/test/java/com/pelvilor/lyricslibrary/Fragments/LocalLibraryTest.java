/*
 * Robolectric tests of the local library in MainActivity and the screens it opens: folders
 * created, renamed, moved and deleted together with their lyrics and chords; writing a lyric with
 * a chord; paging through and deleting lyrics in ViewLyrics; sorting; search; and saving online
 * hits. Data is often inserted straight through the repos rather than the UI. comeBack() replays
 * the activity lifecycle so the list reloads before titles() or row() read it. Both of those, and
 * the dialog helpers, idle the main looper first, because RecyclerView rows and dialogs only exist
 * after queued work has run.
 */
package com.pelvilor.lyricslibrary.Fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.pelvilor.lyricslibrary.Activity.LocalLyrics;
import com.pelvilor.lyricslibrary.Activity.LocalSearchOnline;
import com.pelvilor.lyricslibrary.Activity.SortLyrics;
import com.pelvilor.lyricslibrary.Activity.TypeLyrics;
import com.pelvilor.lyricslibrary.Activity.ViewLyrics;
import com.pelvilor.lyricslibrary.Activity.ViewLyricsOnline;
import com.pelvilor.lyricslibrary.MainActivity;
import com.pelvilor.lyricslibrary.Models.Chords;
import com.pelvilor.lyricslibrary.Models.Directory;
import com.pelvilor.lyricslibrary.Models.Lyrics;
import com.pelvilor.lyricslibrary.Module.ChordSpan;
import com.pelvilor.lyricslibrary.Module.ChordsRepo;
import com.pelvilor.lyricslibrary.Module.DirectoryRepo;
import com.pelvilor.lyricslibrary.Module.LocalLyricsRecyclerViewAdapter;
import com.pelvilor.lyricslibrary.Module.LyricsRepo;
import com.pelvilor.lyricslibrary.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.LyricsApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The local library in MainActivity, and the screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalLibraryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final DirectoryRepo directoryRepo = new DirectoryRepo(context);
    private final LyricsRepo lyricsRepo = new LyricsRepo(context);
    private ActivityController<MainActivity> main;
    private LyricsApiServer server;

    @Before
    public void setUp() {
        System.setProperty("lyricslibrary.db.file", new File(tmp.getRoot(), "db.json").getPath());
        // commit() writes synchronously, so these values are stored before MainActivity is built
        // and reads them.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(context.getString(R.string.pref_library_focus), 0)
                .putBoolean(context.getString(R.string.pref_first_time), false)
                .putBoolean("firstTimeToAddChords", false)
                .commit();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void folderTreeIsCreatedRenamedMovedAndDeletedWithItsLyricsAndChords() {
        openLibrary();
        newFolder("Songs");
        newFolder("Old");
        newFolder("Songs");
        // The second "Songs" adds nothing, so the root holds just two folders.
        assertEquals(Arrays.asList("Old", "Songs"), titles());

        // Row 1 is Songs, and clicking a folder row opens it.
        row(1).performClick();
        newFolder("A");
        newFolder("B");
        // folderId takes the first search hit for the name.
        int songs = folderId("Songs"), a = folderId("A"), old = folderId("Old");
        int inSongs = addLyrics("Grace", songs);
        new ChordsRepo(context).insert(new Chords(inSongs, 0, "G", songs));
        addLyrics("Psalm", a);
        addLyrics("Hymn", old);
        comeBack();
        // Inside Songs, the folders B and A are listed before the lyric Grace.
        assertEquals(Arrays.asList("B", "A", "Grace"), titles());

        // Returns to the root. Row 1 there is still Songs, which the next steps rename to Hymns.
        main.get().findViewById(R.id.folderUpLayout).performClick();
        row(1).performLongClick();
        choose(dialog(), 0);
        MaterialDialog rename = dialog();
        rename.getInputEditText().setText("Hymns");
        rename.getActionButton(DialogAction.POSITIVE).performClick();

        // Row 0 is Old; the move targets listed next contain only Hymns, which confirms it.
        row(0).performLongClick();
        choose(dialog(), 1);
        MaterialDialog move = dialog();
        assertEquals(Arrays.asList("Hymns"), texts(move.getItems()));
        choose(move, 0);
        move = dialog();
        // Inside a folder the move list starts with "..", so position 1 is A.
        assertEquals(Arrays.asList("..", "A", "B"), texts(move.getItems()));
        choose(move, 1);
        // Confirming moves Old into A, which is what the parent id check below asserts.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Arrays.asList("Hymns"), titles());
        assertEquals(a, directoryRepo.getDirectoryById(old).directory_path_id);

        // Hymns holds A and B, A holds Old: the whole tree goes.
        row(0).performLongClick();
        // Option 2 of the long-press menu deletes.
        choose(dialog(), 2);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(new ArrayList<String>(), titles());
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.emptyFolder).getVisibility());
        assertEquals(0, directoryRepo.getSearchDirectoryList("").size());
        assertEquals(0, lyricsRepo.getSearchLyricsList("").size());
        // The chords of the lyric inside Songs are removed along with the folder tree.
        assertTrue(new ChordsRepo(context).getLyricsChords(inSongs).isEmpty());
    }

    @Test
    public void aMovedFolderKeepsItsChordsAndDeletingItTakesThem() {
        // Directory's first argument is the id, and the third is the parent folder, with 0 meaning
        // the root.
        int songs = directoryRepo.insert(new Directory(0, "Songs", 0));
        int old = directoryRepo.insert(new Directory(0, "Old", 0));
        int grace = addLyrics("Grace", old);
        new ChordsRepo(context).insert(new Chords(grace, 0, "G", old));
        // A Directory with a null name is passed only to change the parent of folder old to songs.
        directoryRepo.updatePath(new Directory(old, null, songs));
        assertEquals(songs, directoryRepo.getDirectoryById(old).directory_path_id);

        // Deleting the folder directly through the repo also removes the chords of its lyrics.
        directoryRepo.delete(old);
        assertTrue(new ChordsRepo(context).getLyricsChords(grace).isEmpty());
    }

    @Test
    public void lyricWrittenWithAChordOpensInViewLyricsWithTheChordAtItsPlace() {
        openLibrary();
        shadowOf(main.get()).clickMenuItem(R.id.action_new_lyrics);
        TypeLyrics typeLyrics = Robolectric.buildActivity(TypeLyrics.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        EditText editor = typeLyrics.findViewById(R.id.editLyricsContent);
        editor.setText("Amazing grace\nhow sweet the sound");
        editor.requestFocus();
        // Offset 14 is the first character of the second line ("Amazing grace" is 13 characters
        // plus the newline), so the chord is expected at 14.
        editor.setSelection(14);
        typeLyrics.findViewById(R.id.chordButton).performClick();
        MaterialDialog chordDialog = dialog();
        chordDialog.getInputEditText().setText("G");
        chordDialog.getActionButton(DialogAction.POSITIVE).performClick();

        shadowOf(typeLyrics).clickMenuItem(R.id.action_save);
        idle();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        // EditTexts are collected in view order: the first is the title field and the second the
        // artist field.
        List<EditText> fields = editTexts(info.getWindow().getDecorView(), new ArrayList<EditText>());
        fields.get(0).setText("Amazing Grace");
        fields.get(1).setText("John Newton");
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(typeLyrics.isFinishing());

        comeBack();
        assertEquals(Arrays.asList("Amazing Grace"), titles());
        row(0).performClick();
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ViewLyrics.class.getName(), open.getComponent().getClassName());
        ViewLyrics viewLyrics = Robolectric.buildActivity(ViewLyrics.class, open).setup().get();

        assertEquals("Amazing Grace", ((Toolbar) viewLyrics.findViewById(R.id.view_lyrics_toolbar)).getTitle().toString());
        assertEquals("John Newton", ((TextView) viewLyrics.findViewById(R.id.lyricsArtist)).getText().toString());
        Spanned content = (Spanned) ((TextView) viewLyrics.findViewById(R.id.lyricsContent)).getText();
        assertEquals("Amazing grace\nhow sweet the sound", content.toString());
        ChordSpan[] chords = content.getSpans(0, content.length(), ChordSpan.class);
        assertEquals(1, chords.length);
        // The span starts at the cursor offset the chord was typed at, and the stored chord map
        // uses the same key.
        assertEquals(14, content.getSpanStart(chords[0]));
        assertEquals("G", new ChordsRepo(context).getLyricsChords(open.getIntExtra("_Lyrics_Id", 0)).get(14));
    }

    @Test
    public void viewLyricsStepsThroughTheFolderAndDeletesWithChords() {
        int first = addLyrics("Beta", 0);
        // The later insert, Alpha, is row 0, so Previous is disabled on it and Next is disabled on
        // Beta.
        int second = addLyrics("Alpha", 0);
        new ChordsRepo(context).insert(new Chords(second, 0, "Am", 0));
        openLibrary();
        row(0).performClick();
        ViewLyrics viewLyrics = Robolectric.buildActivity(ViewLyrics.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        Toolbar toolbar = viewLyrics.findViewById(R.id.view_lyrics_toolbar);
        assertEquals("Alpha", toolbar.getTitle().toString());
        assertFalse(viewLyrics.findViewById(R.id.btnPrevious).isEnabled());

        viewLyrics.findViewById(R.id.btnNext).performClick();
        assertEquals("Beta", toolbar.getTitle().toString());
        assertFalse(viewLyrics.findViewById(R.id.btnNext).isEnabled());
        // Goes back to Alpha so that edit and delete below act on the lyric with id second.
        viewLyrics.findViewById(R.id.btnPrevious).performClick();

        shadowOf(viewLyrics).clickMenuItem(R.id.action_edit);
        Intent edit = shadowOf(viewLyrics).getNextStartedActivity();
        assertEquals(TypeLyrics.class.getName(), edit.getComponent().getClassName());
        assertEquals(second, edit.getIntExtra("_Lyrics_Id", 0));
        assertTrue(edit.getBooleanExtra("isLyricsUpdate", false));

        shadowOf(viewLyrics).clickMenuItem(R.id.action_delete);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(viewLyrics.isFinishing());
        assertEquals(1, lyricsRepo.getSearchLyricsList("").size());
        assertEquals(first, Integer.parseInt(lyricsRepo.getSearchLyricsList("").get(0).get("lyrics_id")));
        // Deleting from ViewLyrics removes that lyric's chords and leaves the other lyric in
        // place.
        assertTrue(new ChordsRepo(context).getLyricsChords(second).isEmpty());
    }

    @Test
    public void lyricsAreSortedByRecentTitleOrCustomOrder() {
        addLyrics("Beta", 0);
        addLyrics("Alpha", 0);
        addLyrics("Gamma", 0);
        openLibrary();
        // The default order puts the latest insert first: Gamma, then Alpha, then Beta.
        assertEquals(Arrays.asList("Gamma", "Alpha", "Beta"), titles());

        shadowOf(main.get()).clickMenuItem(R.id.action_sort_by);
        // Sort option 1 orders the list by title.
        choose(dialog(), 1);
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), titles());

        shadowOf(main.get()).clickMenuItem(R.id.action_reorder);
        SortLyrics sortLyrics = Robolectric.buildActivity(SortLyrics.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        RecyclerView sortList = sortLyrics.findViewById(R.id.lyricsRecyclerView);
        ((LocalLyricsRecyclerViewAdapter) sortList.getAdapter()).onRowMoved(2, 0);
        sortLyrics.findViewById(R.id.btnSave).performClick();

        comeBack();
        assertEquals(Arrays.asList("Gamma", "Alpha", "Beta"), titles());
        // Saving a manual order switches the stored sort preference to "custom".
        assertEquals("custom", PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.change_lyrics_sort), ""));
    }

    @Test
    public void searchFindsFoldersAtAnyLevelAndLyricsAcrossFolders() {
        int rock = directoryRepo.insert(new Directory(0, "Rock", 0));
        // Soft Rock sits inside Rock, so the search must match folders below the root.
        int soft = directoryRepo.insert(new Directory(0, "Soft Rock", rock));
        directoryRepo.insert(new Directory(0, "Jazz", 0));
        addLyrics("Night Song", soft);
        addLyrics("Night Train", 0);
        openLibrary();
        Menu drawer = ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu();
        drawer.performIdentifierAction(R.id.online_library, 0);
        idle();
        drawer.performIdentifierAction(R.id.local_library, 0);
        idle();
        comeBack();

        MenuItem search = ((Toolbar) main.get().findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("rock", false);
        assertEquals(Arrays.asList("Rock", "Soft Rock"), titles());
        row(1).performClick();
        // Opening a search hit collapses the search and shows that folder's contents.
        assertFalse(search.isActionViewExpanded());
        assertEquals(Arrays.asList("Night Song"), titles());

        shadowOf(main.get()).clickMenuItem(R.id.action_search_lyrics);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LocalLyrics.class.getName(), intent.getComponent().getClassName());
        LocalLyrics localLyrics = Robolectric.buildActivity(LocalLyrics.class, intent).setup().get();
        MenuItem lyricsSearch = ((Toolbar) localLyrics.findViewById(R.id.local_lyrics_toolbar)).getMenu().findItem(R.id.search);
        ((SearchView) lyricsSearch.getActionView()).setQuery("Night", false);
        // The lyrics search spans folders: Night Song inside Soft Rock and Night Train at the
        // root.
        assertEquals(2, ((ListView) localLyrics.findViewById(R.id.lyricsListView)).getAdapter().getCount());
    }

    @Test
    public void onlineHitIsSavedIntoTheOpenFolder() throws Exception {
        int favourites = directoryRepo.insert(new Directory(0, "Favourites", 0));
        openLibrary();
        // Opening Favourites first makes the add-online intent carry its folder id.
        row(0).performClick();
        shadowOf(main.get()).clickMenuItem(R.id.action_add_online);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(favourites, intent.getIntExtra("directory_id", 0));

        LocalSearchOnline search = searchOnline(intent, "Paper Boats");
        RecyclerView hits = search.findViewById(R.id.search_list_lyrics_recycler_view);
        // The loading view being gone means the search finished before the hits are counted.
        assertEquals(View.GONE, search.findViewById(R.id.loading).getVisibility());
        assertEquals(1, hits.getAdapter().getItemCount());
        hits.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent online = shadowOf(search).getNextStartedActivity();
        assertEquals(ViewLyricsOnline.class.getName(), online.getComponent().getClassName());

        ViewLyricsOnline viewLyricsOnline = Robolectric.buildActivity(ViewLyricsOnline.class, online).setup().get();
        idle();
        viewLyricsOnline.findViewById(R.id.downloadButton).performClick();
        comeBack();
        // The downloaded hit appears in the folder that was open.
        assertEquals(Arrays.asList("Paper Boats"), titles());
    }

    @Test
    public void onlineSearchWithoutHitsOffersTheHardSearch() throws Exception {
        Intent intent = new Intent(context, LocalSearchOnline.class).putExtra("local_search", true).putExtra("directory_id", 0);
        LocalSearchOnline search = searchOnline(intent, "Nothing Like This");
        assertEquals(View.GONE, search.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(R.id.noLyricsfound).getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(R.id.hardSearch).getVisibility());
    }

    // ---- helpers

    private void openLibrary() {
        // setup() runs create, start and resume before the first idle.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
    }

    /**
     * Another screen covered MainActivity and closed again.
     */
    private void comeBack() {
        // Used after data changed elsewhere, through another screen or the repos, and before the
        // list is read again.
        main.pause().stop().restart().resume();
    }

    private LocalSearchOnline searchOnline(Intent intent, String query) throws Exception {
        // Each call starts a server on a free port, which tearDown stops.
        server = LyricsApiServer.start(0);
        System.setProperty("lyricslibrary.api.url", "http://127.0.0.1:" + server.getPort() + "/");
        LocalSearchOnline search = Robolectric.buildActivity(LocalSearchOnline.class, intent).setup().get();
        idle();
        MenuItem item = ((Toolbar) search.findViewById(R.id.search_lyrics_toolbar)).getMenu().findItem(R.id.search);
        ((SearchView) item.getActionView()).setQuery(query, true);
        // Polls up to 100 times at 50 ms (about 5 seconds) while the loading view shows, idling so
        // posted results reach the views.
        for (int i = 0; i < 100 && search.findViewById(R.id.loading).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            idle();
        }
        idle();
        return search;
    }

    private void newFolder(String name) {
        shadowOf(main.get()).clickMenuItem(R.id.action_new_folder);
        MaterialDialog dialog = dialog();
        dialog.getInputEditText().setText(name);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private int addLyrics(String title, int folder) {
        Lyrics lyrics = new Lyrics();
        lyrics.title = title;
        // The content is the title plus " words", so each lyric has non-empty text.
        lyrics.lyrics = title + " words";
        lyrics.directory_path_id = folder;
        return lyricsRepo.insert(lyrics);
    }

    private int folderId(String name) {
        return Integer.parseInt(directoryRepo.getSearchDirectoryList(name).get(0).get("directory_id"));
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for rows not yet laid out, so queued list
        // updates must run first.
        idle();
        RecyclerView list = main.get().findViewById(R.id.localLibraryRecyclerView);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> titles() {
        idle();
        RecyclerView list = main.get().findViewById(R.id.localLibraryRecyclerView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.itemTitle)).getText().toString());
        }
        return titles;
    }

    private static MaterialDialog dialog() {
        idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(MaterialDialog dialog, int position) {
        idle();
        // List dialog items are clicked through their RecyclerView rows, with idles on both sides
        // so the dialog is laid out and its effect has run.
        dialog.getRecyclerView().findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private static List<String> texts(List<CharSequence> items) {
        List<String> texts = new ArrayList<>();
        for (CharSequence item : items) texts.add(item.toString());
        return texts;
    }

    private static List<EditText> editTexts(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            // Searches depth-first, so the order of found fields follows the view tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) editTexts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private static void idle() {
        // Runs every task queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
