/*
 * Hosts a three-tab pager (genre, artist, album) and a search action in the options menu.
 * Submitting a query sends an asynchronous Retrofit request with a basic Authorization header. The
 * hits become a list of lyrics shown in the recycler view; an empty result instead shows a
 * no-lyrics message and a link that opens the ElasticSearch activity with the same query.
 * Collapsing the search action hides the results and restores the tabs. onCreateView must run
 * first, because the search callbacks use the views it looks up. A Firebase listener on
 * ".info/connected" keeps a connection flag while the view exists.
 */
package com.pelvilor.lyricslibrary.Fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.pelvilor.lyricslibrary.Activity.ElasticSearch;
import com.pelvilor.lyricslibrary.Activity.ViewLyricsOnline;
import com.pelvilor.lyricslibrary.Models.AUDDSearch.AUDDSearchAdapter;
import com.pelvilor.lyricslibrary.Models.ElasticSearch.ElasticSearchLyrics;
import com.pelvilor.lyricslibrary.Models.ElasticSearch.HitsList;
import com.pelvilor.lyricslibrary.Models.ElasticSearch.HitsObject;
import com.pelvilor.lyricslibrary.Models.Lyrics;
import com.pelvilor.lyricslibrary.Module.ApiInterface;
import com.pelvilor.lyricslibrary.Module.ApiInterfaceService;
import com.pelvilor.lyricslibrary.Module.LyricsRepo;
import com.pelvilor.lyricslibrary.Module.SimpleDividerItemDecoration;
import com.pelvilor.lyricslibrary.Module.Utils;
import com.pelvilor.lyricslibrary.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Credentials;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Most view fields stay null until onCreateView runs, and searchView and menu stay null until
 * onCreateOptionsMenu runs.
 */
public class OnlineLibrary extends Fragment {
    String TAG = OnlineLibrary.class.getSimpleName();
    /**
     * Replaced by a fresh list at the start of every search and handed to the adapter in
     * populateData.
     */
    private ArrayList<ElasticSearchLyrics> mLyrics;
    Lyrics lyrics;
    Button lyricsLoadMore;
    private ApiInterface apiInterface;

    LyricsRepo repo;
    FirebaseStorage storage;
    StorageReference storageReference;
    DatabaseReference databaseReference;
    DatabaseReference connectedRef;
    ValueEventListener connectionListener;
    /**
     * Holds the last value reported on ".info/connected", written only while the fragment is
     * added.
     */
    private boolean isConnected;

    ProgressDialog loadingDialog;
    SwipeRefreshLayout artist_load_previous;
    SwipeRefreshLayout album_load_previous;
    SwipeRefreshLayout lyrics_load_previous;

    MenuItem searchItem;
    private boolean onPageSelection = false;
    SearchView searchView;
    RelativeLayout search_lyrics_layout;

    int onlineSearchFor;
    private AUDDSearchAdapter elasticSearchAdapter;
    private RecyclerView lyricsRecyclerView;

    FrameLayout searchBottomDivider;
    TextView loading, noLyricsfound,hardSearch;
    int searchLoadCounter = 0;

    Boolean doneSearching = false;
    Boolean hasLoadedLyrics = false;
    Boolean hasLoadedArtist = false;
    Boolean hasLoadedAlbum = false;

    TabLayout tabLayout;
    Menu menu;
    ViewPager viewPager;

    SharedPreferences sharedPreferences;

    int directory_id = 0;
    /**
     * The two request codes tell apart returns from the lyrics viewer (3) and the hard-search
     * activity (4).
     */
    int viewLyricsRequestCode = 3;
    int hardSearchRequestCode = 4;

    int viewPagerCurrentPosition = 0;
    int screenWidth;
    int artistColumnNum = 3;
    int albumColumnNum = 3;

    private boolean lyricsToastShown;
    private boolean artistToastShown;
    private boolean albumToastShown;
    AppBarLayout appBarLayout;


    public OnlineLibrary() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View root = inflater.inflate(R.layout.fragment_online_library, container, false);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        appBarLayout = root.findViewById(R.id.appBarLayout);

        lyricsRecyclerView = (RecyclerView) root.findViewById(R.id.search_lyrics_recycler_view);

        lyricsRecyclerView.setNestedScrollingEnabled(false);
        search_lyrics_layout = root.findViewById(R.id.search_lyrics_layout);
        // The results layout is shown only when a query is submitted, and it is hidden again when
        // the search action collapses.
        search_lyrics_layout.setVisibility(View.GONE);

        noLyricsfound = root.findViewById(R.id.noLyricsfound);
        noLyricsfound.setVisibility(View.GONE);

        hardSearch = root.findViewById(R.id.hardSearch);
        SpannableString content = new SpannableString(getString(R.string.hard_search_message));
        // Underlines the whole text, from index 0 to its length, so the message reads like a link.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        hardSearch.setText(content);
        // INVISIBLE rather than GONE keeps the link's space in the layout while it is hidden.
        hardSearch.setVisibility(View.INVISIBLE);
        hardSearch.setClickable(true);
        hardSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ElasticSearch.class);
                // Passes the text currently in the search box. searchView is set only in
                // createSearchView, so this click relies on the menu having been built.
                intent.putExtra("title", searchView.getQuery().toString());
                startActivityForResult(intent, hardSearchRequestCode);
            }
        });

        loading = root.findViewById(R.id.loading);
        loading.setVisibility(View.GONE);

        // The listener for this path is attached by isConnected at the end of this method and
        // removed in onDestroyView.
        connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");

        setHasOptionsMenu(true);

        viewPager = root.findViewById(R.id.viewpager);
        // The adapter must be set before setupWithViewPager, so the tabs can take their titles
        // from getPageTitle.
        setupViewPager(viewPager);

        tabLayout = root.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // With three pages and a limit of 3, every page stays alive while the user swipes.
        viewPager.setOffscreenPageLimit(3);

        // A span count of 1 makes the grid a single-column list.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 1);
        lyricsRecyclerView.setHasFixedSize(true);
        lyricsRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        lyricsRecyclerView.setLayoutManager(mLayoutManager);
        lyricsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        storage = FirebaseStorage.getInstance();
        // All storage references are taken under the "prod" child.
        storageReference = storage.getReference().child("prod");
        // Portrait is requested here and again in onResume, so it is reapplied whenever the
        // fragment resumes.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        isConnected();

        return root;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the fragment is shown again, this fragment's query and expand listeners are
        // attached to the search item again.
        if (!hidden) {
            createSearchView();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Stores the menu only while the fragment is attached. createSearchView reads this.menu,
        // so it cannot run before this point.
        if (isAdded()) {
            this.menu = menu;
            createSearchView();
        }
    }

    /**
     * Looks up R.id.search in the stored menu and installs listeners on it. Each call replaces the
     * listeners from the previous call.
     */
    private void createSearchView() {

        searchItem = menu.findItem(R.id.search);

        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        searchView.setQueryHint("Title or Artist");

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // A query of only spaces, such as "   ", passes isEmpty but fails the trim test,
                // so nothing happens. The event is still consumed by the true return.
                if (!query.isEmpty() && !query.trim().equals("")) {
                    hardSearch.setVisibility(View.GONE);
                    lyricsRecyclerView.setVisibility(View.GONE);
                    loading.setVisibility(View.VISIBLE);
                    appBarLayout.setVisibility(View.GONE);
                    search_lyrics_layout.setVisibility(View.VISIBLE);
                    searchView.clearFocus();
                    // The spinner is already visible and the old results are hidden, so only the
                    // new response decides what appears.
                    elasticSearch(query);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing after a search hides the no-result message and the hard-search link until
                // the next submit.
                if (noLyricsfound.getVisibility() == View.VISIBLE) {
                    noLyricsfound.setVisibility(View.GONE);
                }
                if (hardSearch.getVisibility() == View.VISIBLE) {
                    hardSearch.setVisibility(View.INVISIBLE);
                }
                // Returning false leaves the default SearchView handling of text changes in place.
                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                removeSearchLayout();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // The action expands only when the network check passes. Returning false keeps it
                // collapsed, with a toast as the only feedback.
                if (Utils.isNetworkStatusAvailable(getContext())) {

                    return true;
                } else {
                    Toast.makeText(getContext(), getString(R.string.no_connection_available), Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        });
    }

    private void removeSearchLayout() {
        appBarLayout.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);
        noLyricsfound.setVisibility(View.GONE);
        hardSearch.setVisibility(View.INVISIBLE);
        search_lyrics_layout.setVisibility(View.GONE);
        // Dropping the adapter clears the old results, so a new search never shows stale rows
        // first.
        lyricsRecyclerView.setAdapter(null);
    }

    private void elasticSearch(String query) {
        // The password comes from a string resource and is paired with a fixed user name to form
        // the basic Authorization header.
        String basic = getActivity().getString(R.string.elasticSearchAuth);
        // A new list for every call keeps hits from the previous query out of the results.
        mLyrics = new ArrayList<>();
        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("Authorization", Credentials.basic("user", basic));

        // A service is built on each search for a fixed base URL.
        apiInterface = ApiInterfaceService.getApiInterfaceService("https://203.0.113.10/");
        Call<HitsObject> call = apiInterface.getElasticSearchLyrics(headerMap, 100, "AND", query);
        // The call runs off the main thread. Retrofit on Android delivers these callbacks on the
        // main thread, so they update views directly.
        call.enqueue(new Callback<HitsObject>() {
            @Override
            public void onResponse(Call<HitsObject> call, Response<HitsObject> response) {
                // On an unsuccessful response hitsList keeps this default value, and the loop
                // below reads that instead.
                HitsList hitsList = new HitsList();
                // The spinner is hidden before parsing, so it disappears even when parsing throws
                // into the catch.
                loading.setVisibility(View.GONE);
                try {
                    if (response.isSuccessful()) {
                        hitsList = response.body().getList();
                    } else {
                        // Reading the error body can throw IOException, which lands in the catch
                        // below.
                        response.errorBody().string();
                    }

                    for (int i = 0; i < hitsList.getLyricsIndex().size(); i++) {
                        ElasticSearchLyrics lyrics = hitsList.getLyricsIndex().get(i).getLyrics();
                        // Each hit's _id is copied onto its lyrics object. For example, two hits
                        // yield two entries in mLyrics, in hit order, each carrying its own id.
                        lyrics.setId(hitsList.getLyricsIndex().get(i).get_id());
                        mLyrics.add(lyrics);
                    }

                    // With no hits the recycler view stays hidden, and the message and hard-search
                    // link are shown instead.
                    if (mLyrics.size() == 0) {
                        hardSearch.setVisibility(View.VISIBLE);
                        noLyricsfound.setVisibility(View.VISIBLE);
                    } else {
                        lyricsRecyclerView.setVisibility(View.VISIBLE);
                        noLyricsfound.setVisibility(View.GONE);
                        // populateData builds a new adapter over mLyrics each time.
                        populateData();
                    }

                } catch (NullPointerException | IndexOutOfBoundsException | IOException e) {
                    // malformed or missing response is ignored
                }
            }

            @Override
            public void onFailure(Call<HitsObject> call, Throwable t) {
                // On failure the spinner goes away and a toast appears. The results layout stays
                // visible but empty, because the recycler view was hidden on submit.
                Log.i(TAG, "onFailure: " + t.getMessage());
                loading.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "Search failed!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void populateData() {
        // The adapter receives both the context and the activity, together with this search's
        // list.
        elasticSearchAdapter = new AUDDSearchAdapter(getContext(), getActivity(), mLyrics);
        lyricsRecyclerView.setAdapter(elasticSearchAdapter);
    }

    private void showToast(String message) {
        Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
        // The toast sits at the top, offset 115dp normally or 70dp while the results layout is
        // visible. dpToPx converts these values to pixels.
        int heightsearch = 115;
        if (search_lyrics_layout.getVisibility() == View.VISIBLE) {
            heightsearch = 70;
        }
        toast.setGravity(Gravity.TOP, 0, Utils.dpToPx(getContext(), heightsearch));
        toast.show();
    }

    private void loadDataIntent(String id, String title, String artist, String shared_by) {

        // The soft input mode is set before leaving, so the keyboard no longer resizes the window.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        Intent i = new Intent(getActivity(), ViewLyricsOnline.class);
        i.putExtra("_id", id);
        i.putExtra("title", title);
        // The artist extra is added only when it is non-null, while shared_by is always added,
        // even when null.
        if (artist != null) {
            i.putExtra("artist", artist);
        }
        i.putExtra("shared_by", shared_by);
        startActivityForResult(i, viewLyricsRequestCode);
    }

    private void loadingDialog() {
        // The dialog has an empty title and an indeterminate spinner. It is kept in a field so it
        // can be reached later.
        loadingDialog = ProgressDialog.show(getContext(), "", getString(R.string.loading), true);
    }

    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager is used because the pages are nested inside this fragment.
        OnlineLibrary.ViewPagerAdapter adapter = new OnlineLibrary.ViewPagerAdapter(getChildFragmentManager());

        GenreFragment genreFragment = new GenreFragment();
        adapter.addFragment(genreFragment, getResources().getString(R.string.lyrics_genre));

        AlphabetListFragment artistFragment = new AlphabetListFragment();
        // The artist and album tabs use the same class and differ only by actionId, which is set
        // before the fragment is added.
        artistFragment.actionId = "artist";
        adapter.addFragment(artistFragment, getResources().getString(R.string.lyrics_artist));

        AlphabetListFragment albumFragment = new AlphabetListFragment();
        albumFragment.actionId = "album";
        adapter.addFragment(albumFragment, getResources().getString(R.string.lyrics_album));

        // Tab positions follow the add order: genre 0, artist 1, album 2.
        viewPager.setAdapter(adapter);
    }

    /**
     * Two parallel lists that addFragment keeps the same length, so the same position gives a page
     * and its title.
     */
    public static class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only after the menu has been built, while the item is enabled and the fragment is
        // not hidden. This rebinds the listeners when the fragment resumes.
        if (searchItem != null && searchItem.isEnabled() && !isHidden()) {
            searchItem.setVisible(true);
            createSearchView();
        }
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the listener added by isConnected, so it stops firing once the view is gone. It
        // is always set here, because onCreateView calls isConnected.
        connectedRef.removeEventListener(connectionListener);
    }

    private void isConnected() {
        // Fires once with the current value and again on each change. The returned listener is
        // kept so onDestroyView can remove it.
        connectionListener = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                boolean connected = snapshot.getValue(Boolean.class);
                // Updates are skipped while the fragment is not attached.
                if (isAdded()) {
                    if (connected) {
                        isConnected = true;
                    } else {
                        isConnected = false;
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }
}
