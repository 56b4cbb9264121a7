/*
 * Shows Firebase Realtime Database albums under the "prod" node as a list paged by title. It lists
 * one genre's albums when a genre_id argument is given, and the whole album/title_artist index
 * otherwise; genre lists also get title-prefix search from the options menu. loadAlbum and
 * loadSearchAlbum each build a query of up to 200 rows. They swap in a fresh
 * FirebaseRecyclerAdapter and read the same query once to set the list, the buttons and the empty
 * or offline indicators. Bound rows record the first and last titles, and the next load-more or
 * pull-to-refresh query starts or ends at those titles. A connection listener and a ten-second
 * timer switch the library icon to an offline image.
 */
package com.pelvilor.lyricslibrary.Fragments;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.pelvilor.lyricslibrary.Activity.AlbumLyricsList;
import com.pelvilor.lyricslibrary.Models.Album;
import com.pelvilor.lyricslibrary.Module.SimpleDividerItemDecoration;
import com.pelvilor.lyricslibrary.Module.Utils;
import com.pelvilor.lyricslibrary.R;

public class AlbumFragment extends Fragment {

    /**
     * Taken from getContext() in onCreateView and used later by the timer and the scroll
     * callbacks, so it is null until the view is created.
     */
    Context context;

    TextView noAlbumfound;
    ImageView libraryIcon;
    FrameLayout bottomDivider;
    ScrollView list_album_scrollview;
    ScrollView search_list_album_scrollview;
    private RecyclerView recyclerView;
    private RecyclerView searchListAlbumRecyclerView;

    /**
     * Set only from the fragment arguments; when it stays null, the fragment lists every album,
     * shows no options menu, and search cannot run.
     */
    String genre_id;

    static String TAG = "AlbumFragment";

    RelativeLayout searchAlbumLayout;

    /**
     * Each replaced on every page request: the old adapter is cleaned up first, so only one
     * adapter per list stays attached to the database.
     */
    FirebaseRecyclerAdapter<Album, AlbumViewHolder> adapter;
    FirebaseRecyclerAdapter<Album, AlbumViewHolder> searchAdapter;

    TextView loading;

    //Search
    SearchView searchView;

    //Firebase database
    FirebaseStorage storage;
    DatabaseReference connectedRef;
    ValueEventListener connectionListener;
    DatabaseReference databaseReference;
    StorageReference storageReference;

    //Shared preferences
    SharedPreferences preferences;

    /**
     * Size in the units Utils.getScreenSize returns, compared below against the limits 6, 7 and 8
     * to choose columnNum.
     */
    double screenSize;
    int screenWidth;
    int directory_id = 0;
    int columnNum = 3;

    SwipeRefreshLayout load_previous;
    SwipeRefreshLayout search_load_previous;
    Button loadMore;
    Button searchLoadMore;
    /**
     * Paging cursors on the title field: the Last values feed startAt for load-more and the First
     * values feed endAt for load-previous, and both are filled in by populateViewHolder as the end
     * rows are bound. Starting empty makes the first query begin at the smallest title.
     */
    String lastAlbumIndex = "";
    String firstAlbumIndex = "";
    String searchLastAlbumIndex = "";
    String searchFirstAlbumIndex = "";
    /**
     * Page size; a response with exactly this many children is taken to mean more albums may
     * follow.
     */
    int albumListQueryLimit = 200;
    int searchAlbumListQueryLimit = 200;
    Query query;
    Query searchListAlbumQuery;
    /**
     * Number of load-more steps taken past the first page; zero means the first page is showing,
     * so pull-to-refresh stays disabled and the loading text is hidden on return.
     */
    int loadCounter = 0;
    int searchLoadCounter = 0;
    /**
     * Reset to false after every finished load, so the "load previous" hint appears once per page
     * when the list reaches its top.
     */
    boolean searchLoadPreviousToastShown;
    boolean loadPreviousToastShown;
    /**
     * True between onStart and onStop; the offline timer acts only while it is set.
     */
    Boolean active = false;
    /**
     * The inverse of the last setMenuVisibility value; when true, the offline timer skips its
     * toast.
     */
    Boolean activePause = false;
    boolean isFirstOnlineAccess;
    /**
     * True while no search is open; results and timer checks ignore search state while it is set.
     */
    Boolean searchDone = true;
    String genre_title;
    /**
     * Guards the one-time scroll adjustment made when a page arrives; the paging handlers reset it
     * before each new request.
     */
    Boolean hasLoadedSearch = false;
    Boolean hasLoaded = false;

    public AlbumFragment() { }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album, container, false);

        // Reading the context and locating views must happen before the listeners below, which use
        // these fields.
        context = getContext();
         loading = (TextView) view.findViewById(R.id.loading);
        loading.setVisibility(View.VISIBLE);

        recyclerView = (RecyclerView) view.findViewById(R.id.album_recycler_view);
        recyclerView.setNestedScrollingEnabled(false);
        searchListAlbumRecyclerView = (RecyclerView) view.findViewById(R.id.search_album_recycler_view);
        searchListAlbumRecyclerView.setNestedScrollingEnabled(false);
        list_album_scrollview = (ScrollView) view.findViewById(R.id.list_album_scrollview);
        search_list_album_scrollview = (ScrollView) view.findViewById(R.id.search_list_album_scrollview);

        libraryIcon = (ImageView) view.findViewById(R.id.libraryIcon);
        libraryIcon.setVisibility(View.GONE);

        searchAlbumLayout = (RelativeLayout) view.findViewById(R.id.searchAlbumLayout);
        searchAlbumLayout.setVisibility(View.GONE);

        //get bundle data
        Bundle bundle = this.getArguments();
        // Without arguments, the countdown starts here; with arguments, it starts from onResume,
        // since loading is visible then.
        if (bundle != null) {
            genre_id = bundle.getString("genre_id", "");
            genre_title = bundle.getString("genre_title", "");
        }else {
            progressCountDown();
        }

        bottomDivider = (FrameLayout) view.findViewById(R.id.listBottomDivider);
        // Forces the divider under the list to 1 dp whatever the layout height says.
        bottomDivider.getLayoutParams().height = Utils.dpToPx(getContext(), 1);
        bottomDivider.setVisibility(View.GONE);

        //firebase
        connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        // Both the database and storage roots point at the "prod" child, so every path below is
        // relative to it.
        databaseReference = FirebaseDatabase.getInstance().getReference().child("prod");
        storage = FirebaseStorage.getInstance();
        storageReference = storage.getReference().child("prod");

        //shared preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (isFirstOnlineAccess){
            if (!Utils.isNetworkStatusAvailable(context)) {
                loading.setVisibility(View.GONE);
                libraryIcon.setVisibility(View.VISIBLE);
            }
        }

        load_previous = (SwipeRefreshLayout) view.findViewById(R.id.load_previous);
        load_previous.setColorSchemeColors(getResources().getColor(R.color.colorPrimaryDark));
        // Pull-to-refresh loads the previous page, and only when at least one load-more has moved
        // past the first page; the counter is decremented to match.
        load_previous.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (loadCounter != 0) {
                    hasLoaded = false;
                    loadAlbum(false);
                    loadCounter--;
                }
            }
        });

        loadMore = (Button) view.findViewById(R.id.loadMore);
        loadMore.setVisibility(View.GONE);
        // Load-more asks for the page starting at the last bound title; startAt is inclusive, so
        // that title appears again as the first row of the new page.
        loadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hasLoaded = false;
                loadMore.setText(getString(R.string.loading));
                loadCounter++;
                loadAlbum(true);
            }
        });

        searchLoadMore = (Button) view.findViewById(R.id.search_loadMore);
        searchLoadMore.setVisibility(View.GONE);
        searchLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hasLoadedSearch = false;
                searchLoadMore.setText(getString(R.string.loading));
                searchLoadCounter++;
                // An empty term makes loadSearchAlbum continue from the last search title.
                loadSearchAlbum("", true);
            }
        });

        // Same previous-page logic as load_previous, using the search cursor and counter.
        search_load_previous = (SwipeRefreshLayout) view.findViewById(R.id.search_load_previous);
        search_load_previous.setColorSchemeColors(getResources().getColor(R.color.colorPrimaryDark));
        search_load_previous.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (searchLoadCounter != 0) {
                    hasLoadedSearch = false;
                    loadSearchAlbum("", false);
                    searchLoadCounter--;
                }
            }
        });

        noAlbumfound = (TextView) view.findViewById(R.id.noAlbumfound);
        noAlbumfound.setVisibility(View.GONE);

        //get screen dimensions
        screenSize = Utils.getScreenSize(getActivity());
        screenWidth = Utils.getScreenWidth(getActivity());

        // Maps screen size to a column count, for example 5.5 gives 3, 7.5 gives 5 and 9 gives 6.
        if (screenSize <= 6) {
            columnNum = 3;
        } else if (screenSize <= 7) {
            columnNum = 4;
        } else if (screenSize <= 8) {
            columnNum = 5;
        } else {
            columnNum = 6;
        }

        //set recyclerview list
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        //set search recyclerview list
        searchListAlbumRecyclerView.setHasFixedSize(true);
        searchListAlbumRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        searchListAlbumRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        searchListAlbumRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Locks the host activity to portrait while this fragment's view is created.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setStatusImage();

        // Loads the first page; lastAlbumIndex is still empty, so the query starts at the
        // beginning of the title order.
        loadAlbum(true);
        // Both scroll helpers attach touch listeners that enable pull-to-refresh only when their
        // scroll view is at the top.
        scrollviewReachingOnTop();
        searchScrollviewReachingOnTop();

        return view;
    }

    private void loadSearchAlbum(String searchTerm, final Boolean isLoadMore) {
        if (isLoadMore) {
            if (searchTerm.isEmpty()) {
                searchListAlbumQuery = databaseReference.child("genre/info").child(genre_id).child("album").orderByChild("title").startAt(searchLastAlbumIndex).limitToFirst(searchAlbumListQueryLimit);
            }else {
                searchListAlbumQuery = databaseReference.child("genre/info").child(genre_id).child("album").orderByChild("title").startAt(searchTerm).endAt(searchTerm+"\uf8ff").limitToFirst(searchAlbumListQueryLimit);
            }
        } else {
            searchListAlbumQuery = databaseReference.child("genre/info").child(genre_id).child("album").orderByChild("title").endAt(searchFirstAlbumIndex).limitToLast(searchAlbumListQueryLimit);
        }
        // Cleaning up the previous adapter detaches its listener before the new query replaces it.
        if (searchAdapter != null) searchAdapter.cleanup();
        searchAdapter = new FirebaseRecyclerAdapter<Album, AlbumViewHolder>(Album.class, R.layout.album_list_cell, AlbumViewHolder.class, searchListAlbumQuery) {
            @Override
            protected void populateViewHolder(final AlbumViewHolder holder, final Album album, int i) {
                // The row's database key is used as the album id passed to the lyrics screen.
                final String album_id = getRef(i).getKey();

                holder.albumTitle.setText(album.getTitle());
                // A missing artist, or one equal to "Unknown", leaves the artist line empty.
                if (album.getArtist() != null && !album.getArtist().equals("Unknown")) {
                    holder.albumArtist.setText(album.getArtist());
                } else {
                    holder.albumArtist.setText("");
                }

                holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        albumOnClick(album, album_id);
                    }
                });

                // The title view gets its own click listener as well as the row, so a tap on the
                // title also opens the album.
                holder.albumTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        albumOnClick(album, album_id);
                    }
                });

                // Binding the last row records the cursor for the next load-more and reveals the
                // scroll view that onDataChange hid, so the list appears only once its final row
                // is bound.
                if (i == (getItemCount() - 1)) {
                    searchLastAlbumIndex = album.getTitle();
                    search_list_album_scrollview.setVisibility(View.VISIBLE);
                }

                if (i == 0) {
                    searchFirstAlbumIndex = album.getTitle();
                }
            }
        };
        // A one-time read of the same query decides what to show; the adapter keeps its own live
        // listener for the rows.
        searchListAlbumQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                // Hidden until the last row binds, so the scroll position changes below are not
                // seen mid-layout.
                search_list_album_scrollview.setVisibility(View.GONE);
                search_list_album_scrollview.setSmoothScrollingEnabled(false);
                if (dataSnapshot.getChildrenCount() != 0) {
                    // Results that arrive after the search was collapsed (searchDone true) change
                    // nothing on screen.
                    if (!searchDone){
                        if (!hasLoadedSearch) {
                            // A forward page starts at the top; a previous page scrolls to the
                            // bottom, then 64 dp back up, leaving the reader near where that page
                            // meets the next. The post defers this until layout is done.
                            if (isLoadMore) {
                                search_list_album_scrollview.scrollTo(0, 0);
                            } else {
                                search_load_previous.setRefreshing(false);
                                search_list_album_scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        search_list_album_scrollview.fullScroll(ScrollView.FOCUS_DOWN);
                                        int y = search_list_album_scrollview.getScrollY()-Utils.dpToPx(context, 64);
                                        search_list_album_scrollview.scrollTo(0, y);
                                    }
                                });
                            }
                            hasLoadedSearch = true;
                        }

                        noAlbumfound.setVisibility(View.GONE);
                        libraryIcon.setVisibility(View.GONE);
                        searchListAlbumRecyclerView.setAdapter(searchAdapter);

                        // Fewer rows than the limit marks the last page: 200 returned keeps the
                        // button visible, 150 hides it.
                        if (dataSnapshot.getChildrenCount() < searchAlbumListQueryLimit) {
                            searchLoadMore.setVisibility(View.GONE);
                        } else {
                            searchLoadMore.setVisibility(View.VISIBLE);
                        }

                        if (searchLoadCounter == 0){
                            search_load_previous.setEnabled(false);
                        }else {
                            search_load_previous.setEnabled(true);
                        }

                        bottomDivider.setVisibility(View.VISIBLE);
                    }
                } else {
                    // An empty result clears the adapter and shows the not-found message, as long
                    // as the search is still open.
                    if (!searchDone){
                        noAlbumfound.setVisibility(View.VISIBLE);
                        search_load_previous.setEnabled(false);
                        searchListAlbumRecyclerView.setAdapter(null);
                        search_list_album_scrollview.setVisibility(View.VISIBLE);
                        bottomDivider.setVisibility(View.GONE);
                    }
                }

                // On the first page the loading text is dismissed; on later pages the button label
                // set to "loading" on click is restored.
                if (searchLoadCounter == 0){
                    loading.setVisibility(View.GONE);
                }else {
                    searchLoadMore.setText(R.string.load_more);
                }

                searchLoadPreviousToastShown = false;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.add_lyrics, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is set up only while the fragment is attached, since the search setup needs
        // getActivity().
        if (isAdded()) {
            MenuItem searchItem = menu.findItem(R.id.search);
            // The add_lyrics item from the shared menu resource is hidden here.
            Utils.hideMenuOption(menu, R.id.add_lyrics);

            // Get the SearchView and set the searchable configuration
            searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            // The hint shows the genre title in white using an HTML font tag.
            searchView.setQueryHint(Html.fromHtml("<font color = #ffffff>" + genre_title + "</font>"));
            searchView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    try {
                        // Normalises the query into title case to match stored titles. It trims,
                        // lowercases and collapses repeated spaces, then capitalises each word's
                        // first letter. When a word starts with anything outside [a-zA-Z.? ], the
                        // second character is capitalised instead. So "  the  black album" becomes
                        // "The Black Album" and "(hello" becomes "(Hello". Any exception is shown
                        // as a toast instead of being thrown.
                        if (!query.isEmpty() && genre_id != null && !query.isEmpty()) {
                            searchDone = false;
                            String processedText = query.trim().toLowerCase().replaceAll(" +", " ");
                            String[] strings = processedText.split(" ");
                            StringBuilder builder = new StringBuilder();
                            for (String str : strings) {
                                String data = str.substring(0, 1);
                                if (!data.matches("[a-zA-Z.? ]*"))
                                    if (str.length() != 1)
                                        data = data + (str.substring(1, 2).toUpperCase()) + str.substring(2);
                                    else {
                                    }
                                else
                                    data = data.toUpperCase() + str.substring(1);
                                builder.append(data + " ");
                            }

                            searchView.clearFocus();
                            searchAlbumLayout.setVisibility(View.VISIBLE);
                            // A new search starts again from its first page.
                            searchLoadCounter = 0;
                            hasLoadedSearch = false;
                            loadSearchAlbum(builder.toString().trim(), true);
                        }
                    }catch (Exception e){
                        Utils.showToast(getContext(), String.valueOf(e));
                    }

                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Clearing the text hides the search results and shows the main list again;
                    // returning false leaves the SearchView's default handling in place.
                    if (genre_id != null) {
                        if (newText.isEmpty()) {
                            searchAlbumLayout.setVisibility(View.GONE);
                        }
                        noAlbumfound.setVisibility(View.GONE);
                    }
                    return false;
                }
            });

            MenuItemCompat.setOnActionExpandListener(searchItem,
                    new MenuItemCompat.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            // Collapsing marks the search as done, so late results are ignored,
                            // and it drops the search adapter and load-more button.
                            searchDone = true;
                            if (searchListAlbumRecyclerView != null) {
                                searchAlbumLayout.setVisibility(View.GONE);
                            }
                            searchListAlbumRecyclerView.setAdapter(null);
                            searchLoadMore.setVisibility(View.GONE);
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            return true;
                        }
                    });
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the main list query: with a genre, it reads that genre's album node, otherwise the
     * album/title_artist index, both ordered by title. Load-more takes the first
     * albumListQueryLimit titles from lastAlbumIndex on; load-previous takes the last
     * albumListQueryLimit titles up to firstAlbumIndex.
     */
    private void loadAlbum(Boolean isLoadMore) {
        if (genre_id != null) {
            // The options menu with search is turned on only for genre lists.
            setHasOptionsMenu(true);
            if (isLoadMore) {
                query = databaseReference.child("genre/info").child(genre_id).child("album").orderByChild("title").startAt(lastAlbumIndex).limitToFirst(albumListQueryLimit);
            } else {
                query = databaseReference.child("genre/info").child(genre_id).child("album").orderByChild("title").endAt(firstAlbumIndex).limitToLast(albumListQueryLimit);
            }
        } else {
            if (isLoadMore) {
                query = databaseReference.child("album/title_artist").orderByChild("title").startAt(lastAlbumIndex).limitToFirst(albumListQueryLimit);
            } else {
                query = databaseReference.child("album/title_artist").orderByChild("title").endAt(firstAlbumIndex).limitToLast(albumListQueryLimit);
            }
        }
        if (adapter != null) adapter.cleanup();
        adapter = new FirebaseRecyclerAdapter<Album, AlbumViewHolder>(Album.class, R.layout.album_list_cell, AlbumViewHolder.class, query) {
            @Override
            protected void populateViewHolder(final AlbumViewHolder holder, final Album album, int i) {
                final String album_id = getRef(i).getKey();

                holder.albumTitle.setText(album.getTitle());
                // A missing artist, or one equal to "Unknown", leaves the artist line empty.
                if (album.getArtist() != null && !album.getArtist().equals("Unknown")) {
                    holder.albumArtist.setText(album.getArtist());
                } else {
                    holder.albumArtist.setText("");
                }

                holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        albumOnClick(album, album_id);
                    }
                });

                holder.albumTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        albumOnClick(album, album_id);
                    }
                });

                // As in the search adapter, binding the end rows records the paging cursors, and
                // binding the last row makes the list visible again.
                if (i == (getItemCount() - 1)) {
                    lastAlbumIndex = album.getTitle();
                    list_album_scrollview.setVisibility(View.VISIBLE);
                }

                if (i == 0) {
                    firstAlbumIndex = album.getTitle();
                }
            }
        };
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                list_album_scrollview.setVisibility(View.GONE);
                list_album_scrollview.setSmoothScrollingEnabled(false);
                if (dataSnapshot.getChildrenCount() != 0) {
                    // hasLoaded limits the scroll adjustment to once per request, whether it
                    // scrolls to the top for load-more or to 64 dp above the bottom for
                    // load-previous.
                    if (!hasLoaded) {
                        if (isLoadMore) {
                            list_album_scrollview.scrollTo(0, 0);
                        } else {
                            load_previous.setRefreshing(false);
                            list_album_scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    list_album_scrollview.fullScroll(ScrollView.FOCUS_DOWN);
                                    int y = list_album_scrollview.getScrollY()-Utils.dpToPx(context, 64);
                                    list_album_scrollview.scrollTo(0, y);
                                }
                            });
                        }
                        hasLoaded = true;
                    }
                    libraryIcon.setVisibility(View.GONE);
                    recyclerView.setAdapter(adapter);

                    if (dataSnapshot.getChildrenCount() < albumListQueryLimit) {
                        loadMore.setVisibility(View.GONE);
                    } else {
                        loadMore.setVisibility(View.VISIBLE);
                    }

                    if (loadCounter == 0){
                        load_previous.setEnabled(false);
                    }else {
                        load_previous.setEnabled(true);
                    }

                    bottomDivider.setVisibility(View.VISIBLE);
                } else {
                    libraryIcon.setVisibility(View.VISIBLE);
                    bottomDivider.setVisibility(View.GONE);
                }
                if (loadCounter == 0){
                    loading.setVisibility(View.GONE);
                }else {
                    loadMore.setText(R.string.load_more);
                }
                loadPreviousToastShown = false;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * The adapters receive this class rather than an instance and create holders from it, so it
     * stays public and static with a single View constructor.
     */
    public static class AlbumViewHolder extends RecyclerView.ViewHolder {

        View view;
        TextView albumArtist;
        TextView albumTitle;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            albumArtist = (TextView) view.findViewById(R.id.artist_name);
            albumTitle = (TextView) view.findViewById(R.id.album_title);
        }
    }

    /**
     * Opens the album's lyrics list with its key, title and directory_id. The artist extra is
     * added only when the album has an artist, so the receiver may find it absent.
     */
    private void albumOnClick(Album album, String album_id){
        Intent albumLyricsList = new Intent(getActivity(), AlbumLyricsList.class);
        albumLyricsList.putExtra("directory_id", directory_id);
        albumLyricsList.putExtra("album_id",album_id);
        albumLyricsList.putExtra("album_title", album.getTitle());
        if (album.getArtist() != null)
            albumLyricsList.putExtra("artist_name", album.getArtist());
        startActivity(albumLyricsList);
    }

    /**
     * .info/connected is the database's built-in flag for this client's connection. The listener
     * stays attached until the view is destroyed and fires on every change.
     */
    private void setStatusImage() {
        // .info/connected is the database's built-in flag for this client's connection. The
        // listener stays attached until the view is destroyed and fires on every change.
        connectionListener = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Unboxes the flag directly, so this relies on the snapshot holding a Boolean.
                boolean connected = snapshot.getValue(Boolean.class);
                if (isAdded()) {
                    if (connected) {
                        libraryIcon.setImageDrawable(getResources().getDrawable(R.drawable.library_icon));
                    } else if (genre_id != null){
                        libraryIcon.setImageDrawable(getResources().getDrawable(R.drawable.no_connection_icon));
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the connection listener and detaches both adapters, so no callbacks touch the
        // destroyed views. adapter is non-null here because onCreateView always calls loadAlbum.
        connectedRef.removeEventListener(connectionListener);
        adapter.cleanup();
        if (searchAdapter != null) searchAdapter.cleanup();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the first page still has not arrived, the offline countdown starts again on each
        // resume.
        if (loading.getVisibility() == View.VISIBLE) {
            progressCountDown();
        }
    }

    /**
     * After 10 seconds, if the fragment is started, still loading, without a network and not
     * searching, it swaps the loading text for the offline icon. The toast appears only while the
     * menu is visible; the one-second ticks do nothing.
     */
    private void progressCountDown() {
        new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (active && loading.getVisibility() == View.VISIBLE && !Utils.isNetworkStatusAvailable(context) && searchDone) {
                    if (!activePause)
                        Toast.makeText(context, R.string.no_load_content, Toast.LENGTH_SHORT).show();
                    loading.setVisibility(View.GONE);
                    libraryIcon.setVisibility(View.VISIBLE);
                    libraryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.no_connection_icon));
                }
            }
        }.start();
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if (visible)
            activePause = false;
        else
            activePause = true;
    }

    /**
     * Pull-to-refresh is enabled only when the list is scrolled to the very top and a previous
     * page exists; any other scroll position disables it. The hint toast is shown once per loaded
     * page.
     */
    private void scrollviewReachingOnTop(){
        ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (getUserVisibleHint()) {
                    if (list_album_scrollview.getScrollY() == 0) {
                        if (loadCounter != 0) {
                            load_previous.setEnabled(true);
                            if (!loadPreviousToastShown) {
                                Utils.loadPreviousToast(getActivity(), getContext(), false);
                                loadPreviousToastShown = true;
                            }
                        }
                    } else {
                        load_previous.setEnabled(false);
                    }
                }
            }
        };

        // The scroll listener is attached on the first touch rather than at creation. If the saved
        // ViewTreeObserver is no longer alive, it is re-registered on the current one. Returning
        // false lets the touch reach the scroll view.
        list_album_scrollview.setOnTouchListener(new View.OnTouchListener() {
            private ViewTreeObserver observer;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (observer == null) {
                    observer = list_album_scrollview.getViewTreeObserver();
                    observer.addOnScrollChangedListener(mOnScrollChangedListener);
                } else if (!observer.isAlive()) {
                    list_album_scrollview.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);
                    observer = list_album_scrollview.getViewTreeObserver();
                    observer.addOnScrollChangedListener(mOnScrollChangedListener);
                }
                return false;
            }
        });
    }

    /**
     * Mirrors scrollviewReachingOnTop for the search list, using searchLoadCounter and its own
     * toast flag.
     */
    private void searchScrollviewReachingOnTop(){
        ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (getUserVisibleHint()) {
                    if (search_list_album_scrollview.getScrollY() == 0) {
                        if (searchLoadCounter != 0) {
                            search_load_previous.setEnabled(true);
                            if (!searchLoadPreviousToastShown) {
                                Utils.loadPreviousToast(getActivity(), getContext(), false);
                                searchLoadPreviousToastShown = true;
                            }
                        }
                    } else {
                        search_load_previous.setEnabled(false);
                    }
                }
            }
        };

        // Same lazy attach and re-registration as the main list's touch listener.
        search_list_album_scrollview.setOnTouchListener(new View.OnTouchListener() {
            private ViewTreeObserver observer;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (observer == null) {
                    observer = search_list_album_scrollview.getViewTreeObserver();
                    observer.addOnScrollChangedListener(mOnScrollChangedListener);
                } else if (!observer.isAlive()) {
                    search_list_album_scrollview.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);
                    observer = search_list_album_scrollview.getViewTreeObserver();
                    observer.addOnScrollChangedListener(mOnScrollChangedListener);
                }
                return false;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }
}
