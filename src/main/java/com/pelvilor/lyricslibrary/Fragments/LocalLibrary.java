/*
 * Two fields steer the screen: directory_id, the open folder, and searchQuery, the toolbar text.
 * reloadData reads both and the stored sort key, fills folderList and lyricsList from the
 * repositories, and sets a fresh LocalLibraryAdapter that reads those lists at bind time. Row
 * taps, the folder-up bar and the search listeners change the two fields and then reload. Menu
 * actions and long-press dialogs write through DirectoryRepo or LyricsRepo, or start another
 * activity with directory_id as an extra. The move picker is one dialog that rebuilds itself for
 * each folder entered, and only its positive button writes anything.
 */
package com.pelvilor.lyricslibrary.Fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelvilor.lyricslibrary.Activity.LocalLyrics;
import com.pelvilor.lyricslibrary.Activity.LocalSearchOnline;
import com.pelvilor.lyricslibrary.Activity.SortLyrics;
import com.pelvilor.lyricslibrary.Activity.TypeLyrics;
import com.pelvilor.lyricslibrary.Activity.ViewLyrics;
import com.pelvilor.lyricslibrary.Interface.DirectoryIntentInterface;
import com.pelvilor.lyricslibrary.Interface.LocalLibraryInterface;
import com.pelvilor.lyricslibrary.Models.Directory;
import com.pelvilor.lyricslibrary.Models.Lyrics;
import com.pelvilor.lyricslibrary.Module.DirectoryRepo;
import com.pelvilor.lyricslibrary.Module.LyricsRepo;
import com.pelvilor.lyricslibrary.Module.SimpleDividerItemDecoration;
import com.pelvilor.lyricslibrary.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The local library: the folders and then the lyrics of the open folder (0 is the top), with the
 * folder and lyric jobs of DirectoryRepo and LyricsRepo. reloadData() re-reads what it shows; it is
 * called after every change and whenever the screen comes back.
 */
public class LocalLibrary extends Fragment implements LocalLibraryInterface, DirectoryIntentInterface {

    /**
     * Holds the sort key under the change_lyrics_sort string; getSortBy reads it and sortDialog
     * writes it.
     */
    SharedPreferences sharedPreferences;
    DirectoryRepo directoryRepo;
    LyricsRepo lyricsRepo;
    RecyclerView localLibraryRecyclerView;
    LinearLayout folderUpLayout;
    TextView currentFolderName, emptyFolder;
    MenuItem searchItem;
    SearchView searchView;

    /**
     * The open folder, 0 at the top; new lyrics, new folders, online adds and reordering all use
     * it as their target folder.
     */
    int directory_id = 0;
    /**
     * The folder search typed in the toolbar; null while browsing.
     */
    String searchQuery = null;
    /**
     * Rows come from the repositories as string maps, with ids kept as text. reloadData replaces
     * both lists whole, and the adapter reads them when it binds, so they must be assigned before
     * the adapter is set.
     */
    ArrayList<HashMap<String, String>> folderList, lyricsList;
    /**
     * The index order matches the items in sortDialog: the tapped index picks the string that is
     * stored. Reordering either one breaks that mapping.
     */
    static final String[] sortValues = {"recent", "title", "custom"};

    public LocalLibrary() {

    }

    /**
     * Only builds the views and repositories; the data first loads in onStart, which runs after
     * this.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_local_library, container, false);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        directoryRepo = new DirectoryRepo(getContext());
        lyricsRepo = new LyricsRepo(getContext());

        folderUpLayout = root.findViewById(R.id.folderUpLayout);
        currentFolderName = root.findViewById(R.id.currentFolderName);
        emptyFolder = root.findViewById(R.id.emptyFolder);
        localLibraryRecyclerView = root.findViewById(R.id.localLibraryRecyclerView);
        localLibraryRecyclerView.setHasFixedSize(true);
        localLibraryRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        localLibraryRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        localLibraryRecyclerView.setItemAnimator(new DefaultItemAnimator());

        folderUpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes up to the parent stored in the open folder's directory_path_id. The bar is
                // only visible below the top and outside a search, as set in reloadData.
                openFolder(directoryRepo.getDirectoryById(directory_id).directory_path_id);
            }
        });

        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);
        return root;
    }

    /**
     * The reload on return runs here: the screens this one opens stop MainActivity, so it starts
     * again.
     */
    @Override
    public void onStart() {
        super.onStart();
        reloadData();
    }

    /**
     * A show or hide does not run onStart, so a fragment shown again reloads here instead.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            reloadData();
        }
    }

    @Override
    public void reloadData() {
        // The preference is read on every reload, so a sort picked in sortDialog takes effect at
        // once.
        String sortBy = getSortBy();
        if (searchQuery != null) {
            // A search lists matching folders only and shows no lyrics; directory_id is not
            // passed, so the search does not depend on the open folder.
            folderList = directoryRepo.getSearchDirectoryList(searchQuery);
            lyricsList = new ArrayList<>();
        } else {
            folderList = directoryRepo.getDirectoryList(directory_id, sortBy);
            lyricsList = lyricsRepo.getLyricsList(directory_id, sortBy);
        }
        // The header keeps the open folder's name even while search results show.
        currentFolderName.setText(directoryRepo.getDirectoryById(directory_id).directory_path_name);
        // For example, with no search and directory_id 5 the up bar shows; at directory_id 0, or
        // during any search, it is gone.
        folderUpLayout.setVisibility(searchQuery == null && directory_id != 0 ? View.VISIBLE : View.GONE);
        // The empty message shows only when both lists are empty, such as a search with no hits or
        // a new folder.
        emptyFolder.setVisibility(folderList.size() + lyricsList.size() == 0 ? View.VISIBLE : View.GONE);
        // A new adapter is set on every reload instead of using notify calls; it sizes itself from
        // the lists just assigned.
        localLibraryRecyclerView.setAdapter(new LocalLibraryAdapter());
    }

    private String getSortBy() {
        // "recent" when nothing is stored, which is sortValues[0].
        return sharedPreferences.getString(getString(R.string.change_lyrics_sort), "recent");
    }

    private void openFolder(int folder_id) {
        // Set before the search closes, so the reload fired by the collapse listener already uses
        // the new folder.
        directory_id = folder_id;
        if (searchQuery != null) {
            // Closing the search ends it and reloads through the listeners below.
            searchItem.collapseActionView();
        } else {
            reloadData();
        }
    }

    /**
     * MainActivity's menu already holds the "search" item, shared with OnlineLibrary. While this
     * fragment shows, its SearchView searches the local folders.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // A query kept from before this menu was built is cleared, so the list goes back to the
        // open folder rather than stale results.
        inflater.inflate(R.menu.local_library, menu);
        if (searchQuery != null) {
            searchQuery = null;
            reloadData();
        }

        searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.search_folders_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only drops focus, since the list already follows every keystroke
                // through onQueryTextChange.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty box (also when the search closes) goes back to the open folder.
                searchQuery = newText.trim().isEmpty() ? null : newText.trim();
                // With "  rock " the query is "rock"; with "   " it becomes null and the open
                // folder's contents come back.
                reloadData();
                return true;
            }
        });
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true lets the search view expand.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Clearing the query here covers closing by the back arrow as well as the collapse
                // in openFolder.
                searchQuery = null;
                reloadData();
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_new_lyrics) {
            Intent intent = new Intent(getActivity(), TypeLyrics.class);
            // The new lyric is created in the open folder; each target activity reads its own
            // extra key.
            intent.putExtra("_Directory_Id", directory_id);
            startActivity(intent);
        } else if (id == R.id.action_new_folder) {
            newFolderDialog();
        } else if (id == R.id.action_add_online) {
            Intent intent = new Intent(getActivity(), LocalSearchOnline.class);
            intent.putExtra("local_search", true);
            intent.putExtra("directory_id", directory_id);
            startActivity(intent);
        } else if (id == R.id.action_search_lyrics) {
            startActivity(new Intent(getActivity(), LocalLyrics.class));
        } else if (id == R.id.action_sort_by) {
            sortDialog();
        } else if (id == R.id.action_reorder) {
            Intent intent = new Intent(getActivity(), SortLyrics.class);
            // A fresh read of the open folder's lyrics rather than lyricsList, which is empty
            // during a search.
            intent.putExtra("lyricsList", lyricsRepo.getLyricsList(directory_id, getSortBy()));
            startActivity(intent);
        } else {
            // Ids not handled here go to the superclass and return its result; every handled id
            // returns true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void viewLyrics(int lyrics_id) {
        Intent intent = new Intent(getActivity(), ViewLyrics.class);
        intent.putExtra("_Lyrics_Id", lyrics_id);
        // The ViewLyrics screen gets the whole current list along with the tapped id.
        intent.putExtra("lyricsList", lyricsList);
        startActivity(intent);
    }

    private void sortDialog() {
        // Stays 0 when the stored value matches none. A stored "title" gives index 1, which is
        // pre-checked in the dialog.
        int selected = 0;
        for (int i = 0; i < sortValues.length; i++) {
            if (sortValues[i].equals(getSortBy())) {
                selected = i;
            }
        }
        new MaterialDialog.Builder(getContext())
                .title(R.string.sort_by_title)
                .items(getString(R.string.sort_recent), getString(R.string.sort_title), getString(R.string.sort_custom))
                .itemsCallbackSingleChoice(selected, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // commit writes synchronously, so getSortBy in the reloadData that follows
                        // already sees the new value.
                        sharedPreferences.edit().putString(getString(R.string.change_lyrics_sort), sortValues[which]).commit();
                        reloadData();
                        return true;
                    }
                })
                .show();
    }

    /**
     * A name already used by a folder in the open folder is refused.
     */
    private void newFolderDialog() {
        new MaterialDialog.Builder(getContext())
                .title(R.string.new_folder_title)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                .input(getString(R.string.folder_name_hint), "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        // The empty prefill plus allowEmptyInput false disables saving an empty
                        // box. Whitespace such as "  " still gets through and trims to "", which
                        // then does nothing. The duplicate check runs on the trimmed name, before
                        // the empty check.
                        String folder_name = input.toString().trim();
                        if (directoryRepo.ifFolderExistOnDirectory(directory_id, folder_name)) {
                            Toast.makeText(getContext(), R.string.folder_exists, Toast.LENGTH_SHORT).show();
                        } else if (!folder_name.isEmpty()) {
                            // The parent is directory_id, so the folder goes into the open folder.
                            directoryRepo.insert(new Directory(0, folder_name, directory_id));
                            reloadData();
                        }
                    }
                })
                .positiveText(R.string.save_button_title)
                .negativeText(R.string.cancel_button_title)
                .show();
    }

    private void folderOptions(final int folder_id, final String folder_name, final int parent_id) {
        new MaterialDialog.Builder(getContext())
                .title(folder_name)
                .items(getString(R.string.action_rename), getString(R.string.action_move), getString(R.string.action_delete))
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // The item indexes follow the items list: 0 rename, 1 move, and anything
                        // else delete.
                        if (which == 0) {
                            renameFolderDialog(folder_id, folder_name, parent_id);
                        } else if (which == 1) {
                            // The picker starts at the top, not at the folder that holds this one.
                            moveDialog(folder_id, true, 0);
                        } else {
                            deleteFolderDialog(folder_id, folder_name);
                        }
                    }
                })
                .show();
    }

    private void renameFolderDialog(final int folder_id, String folder_name, final int parent_id) {
        new MaterialDialog.Builder(getContext())
                .title(R.string.rename_folder_title)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                .input(getString(R.string.folder_name_hint), folder_name, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        if (!input.toString().trim().isEmpty()) {
                            // The parent id passes through unchanged, so only the title is
                            // updated.
                            directoryRepo.updateTitle(new Directory(folder_id, input.toString().trim(), parent_id));
                            reloadData();
                        }
                    }
                })
                .positiveText(R.string.action_rename)
                .negativeText(R.string.cancel_button_title)
                .show();
    }

    private void deleteFolderDialog(final int folder_id, String folder_name) {
        new MaterialDialog.Builder(getContext())
                .title(R.string.delete_folder_title)
                .content(getString(R.string.delete_folder_message, folder_name))
                .positiveText(R.string.action_delete)
                .negativeText(R.string.cancel_button_title)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The folder is deleted at once on confirm, and the lists are then
                        // re-read.
                        directoryRepo.delete(folder_id);
                        reloadData();
                    }
                })
                .show();
    }

    /**
     * Folder picker for moving the folder (isFolder) or the lyric with the given id. It lists the
     * folders inside picker_folder_id, with ".." first below the top; a tap opens that folder in
     * the picker and "Move here" moves into the one open. A moved folder is left out of the lists,
     * so it can't go inside itself.
     */
    private void moveDialog(final int id, final boolean isFolder, final int picker_folder_id) {
        final ArrayList<String> titles;
        final ArrayList<Integer> ids;
        // titles and ids are read by matching calls and must stay index-aligned, because a tapped
        // row index is looked up in ids. The excluded variants leave out the folder being moved.
        if (isFolder) {
            titles = directoryRepo.getDirectoryTitleListExcluded(id, picker_folder_id);
            ids = directoryRepo.getDirectoryIdListExcluded(id, picker_folder_id);
        } else {
            titles = directoryRepo.getDirectoryTitleList(picker_folder_id);
            ids = directoryRepo.getDirectoryIdList(picker_folder_id);
        }
        String pickerTitle = getString(R.string.local_library);
        if (picker_folder_id != 0) {
            Directory pickerFolder = directoryRepo.getDirectoryById(picker_folder_id);
            pickerTitle = pickerFolder.directory_path_name;
            // Inserting into both lists at index 0 keeps them aligned. Inside folder 7 with parent
            // 3, row 0 is ".." and maps to id 3.
            titles.add(0, "..");
            ids.add(0, pickerFolder.directory_path_id);
        }
        new MaterialDialog.Builder(getContext())
                .title(getString(R.string.move_to_title, pickerTitle))
                .items(titles)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // Each tap builds a new picker one level over, keeping the same item id
                        // and kind.
                        moveDialog(id, isFolder, ids.get(which));
                    }
                })
                .positiveText(R.string.action_move_here)
                .negativeText(R.string.cancel_button_title)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (isFolder) {
                            // Only the id and the target parent are set; the name is null.
                            directoryRepo.updatePath(new Directory(id, null, picker_folder_id));
                        } else {
                            // A bare Lyrics that carries just the id and the target folder for
                            // updatePath.
                            Lyrics lyrics = new Lyrics();
                            lyrics.lyrics_id = id;
                            lyrics.directory_path_id = picker_folder_id;
                            lyricsRepo.updatePath(lyrics);
                        }
                        // The moved item may have left the open folder, so the lists are re-read.
                        reloadData();
                    }
                })
                .show();
    }

    /**
     * Rows 0..folders-1 are the folders, the rest the lyrics. A tap opens, a long press offers the
     * folder jobs or moves the lyric.
     */
    class LocalLibraryAdapter extends RecyclerView.Adapter<LocalLibraryAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView itemIcon;
            TextView itemTitle, itemSubtitle;

            ViewHolder(View v) {
                super(v);
                itemIcon = v.findViewById(R.id.itemIcon);
                itemTitle = v.findViewById(R.id.itemTitle);
                itemSubtitle = v.findViewById(R.id.itemSubtitle);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.local_library_list_cell, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // With 2 folders and 3 lyrics, positions 0 and 1 are folders, and positions 2 to 4 are
            // lyrics at index position minus 2.
            if (position < folderList.size()) {
                final HashMap<String, String> folder = folderList.get(position);
                // Ids are stored as text in the row maps; a non-numeric value would throw
                // NumberFormatException here.
                final int folder_id = Integer.parseInt(folder.get("directory_id"));
                holder.itemIcon.setImageResource(R.drawable.lyrics_folders);
                holder.itemTitle.setText(folder.get("directory_name"));
                // Cells are recycled between folder and lyric rows, so each branch sets the
                // subtitle's visibility itself.
                holder.itemSubtitle.setVisibility(View.GONE);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFolder(folder_id);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The row's directory_path_id is passed along so a rename keeps the folder
                        // in place.
                        folderOptions(folder_id, folder.get("directory_name"), Integer.parseInt(folder.get("directory_path_id")));
                        return true;
                    }
                });
            } else {
                final int lyrics_id = Integer.parseInt(lyricsList.get(position - folderList.size()).get("lyrics_id"));
                String artist = lyricsList.get(position - folderList.size()).get("artist");
                holder.itemIcon.setImageResource(R.drawable.library_icon);
                holder.itemTitle.setText(lyricsList.get(position - folderList.size()).get("title"));
                holder.itemSubtitle.setText(artist);
                // A null or empty artist hides the subtitle, so the title stands alone.
                holder.itemSubtitle.setVisibility(artist == null || artist.isEmpty() ? View.GONE : View.VISIBLE);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewLyrics(lyrics_id);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Lyrics open the picker at the top, and no folder is excluded from it.
                        moveDialog(lyrics_id, false, 0);
                        return true;
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Must equal the two list sizes added together, matching the split used in
            // onBindViewHolder.
            return folderList.size() + lyricsList.size();
        }
    }
}
