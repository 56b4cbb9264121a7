/*
 * Shows one user's uploaded lyrics from the Firebase Realtime Database as title-ordered pages of
 * 150, with a second list that does prefix search over the same records. onCreate wires the views
 * and issues the first page query. loadLyricsOnline and searchLoadLyricsOnline each build a query,
 * swap in a fresh FirebaseRecyclerAdapter, and use a one-time value read to set visibility, the
 * load-more button and the scroll position. The adapters record the first and last titles they
 * bind, and those fields bound the next load-more or load-previous query, while page counters
 * track how far forward the user has gone. Tapping a row opens ViewLyricsOnline.
 */
package com.pelvilor.lyricslibrary.Activity;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.pelvilor.lyricslibrary.Models.Lyrics;
import com.pelvilor.lyricslibrary.Models.TitleArtist;
import com.pelvilor.lyricslibrary.Module.Ads;
import com.pelvilor.lyricslibrary.Module.LyricsRepo;
import com.pelvilor.lyricslibrary.Module.SimpleDividerItemDecoration;
import com.pelvilor.lyricslibrary.Module.Utils;
import com.pelvilor.lyricslibrary.R;

/**
 * Holds two parallel paging states, one for the owner's full list and one for search results, each
 * with its own adapter, query, counter, title bounds, scroll view and pull-to-refresh layout.
 */
public class UploadedLyricsList extends AppCompatActivity {

    static final String TAG = "UploadedLyricsList";
    int directory_id = 0, accountType;
    ProgressDialog loadingDialog ;
    Context context;
    Button loadMore, searchLoadMore;
    Lyrics lyrics;
    LyricsRepo repo;

    /**
     * hasLoaded and hasLoadedSearch are cleared before each request and set once its result
     * arrives, so the scroll adjustment in the result callback runs once per request; active is
     * read only by the timer in progressCountDown.
     */
    boolean active = false, hasLoaded = false, hasLoadedSearch = false;
    TextView noLyricsfound, loading;
    /**
     * lastTitleIndex and firstTitleIndex hold the titles bound at the last and first rows of the
     * shown page and become the start of the next page and the end of the previous one; the
     * search_ pair does the same for search results, and searchText keeps the normalized prefix of
     * the current search.
     */
    String uId = "",lastTitleIndex = "", firstTitleIndex = "", search_lastTitleIndex = "", search_firstTitleIndex = "", searchText = "";
    /**
     * loadCounter counts pages moved forward from the first one: load more adds one, load previous
     * subtracts one, and zero disables pulling for an earlier page. listQueryLimit is the page
     * size; a result with fewer rows than this hides the load-more button.
     */
    int loadCounter = 0, search_loadCounter = 0, viewLyricsRequestCode = 3,listQueryLimit = 150, search_listQueryLimit = 150;

    SwipeRefreshLayout load_previous, search_load_previous;
    /**
     * Each flag limits the load-previous toast to once per loaded page; the result callbacks reset
     * them to false.
     */
    boolean loadPreviousToastShown, searchLoadPreviousToastShown;
    ImageView offlineIcon;

    SearchView searchView;

    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;

    private RecyclerView listLyricsRecyclerView,searchListLyricsRecyclerView ;

    FirebaseRecyclerAdapter<TitleArtist, UploadedLyricsViewHolder> adapter;
    FirebaseRecyclerAdapter<TitleArtist, UploadedLyricsViewHolder> search_adapter;
    Query searchListLyricsQuery, listLyricsQuery;
    DatabaseReference connectedRef, listLyricsRef, databaseReference;

    SharedPreferences sharedPreferences;

    FloatingActionButton uploadLyrics;
    FrameLayout bottomDivider, search_bottomDivider;
    ScrollView list_lyrics_scrollview, search_list_lyrics_scrollview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uploaded_lyrics_list);
        context = this;

        bottomDivider = findViewById(R.id.listBottomDivider);
        // The divider height of 1 dp is converted to pixels, and the divider stays hidden until
        // the adapter binds a row.
        bottomDivider.getLayoutParams().height = Utils.dpToPx(this, 1);
        bottomDivider.setVisibility(View.GONE);

        search_bottomDivider = findViewById(R.id.search_listBottomDivider);
        search_bottomDivider.getLayoutParams().height = Utils.dpToPx(this, 1);
        search_bottomDivider.setVisibility(View.GONE);

        offlineIcon = findViewById(R.id.offlineIcon);
        offlineIcon.setVisibility(View.GONE);

        noLyricsfound = findViewById(R.id.noLyricsfound);
        loading = findViewById(R.id.loading);

        Toolbar toolbar = findViewById(R.id.uploaded_lyrics_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.shared_lyrics));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        list_lyrics_scrollview = findViewById(R.id.list_lyrics_scrollview);
        search_list_lyrics_scrollview = findViewById(R.id.search_list_lyrics_scrollview);

        listLyricsRecyclerView = findViewById(R.id.list_lyrics_recycler_view);
        // Nested scrolling is off because each RecyclerView sits inside a ScrollView that does the
        // scrolling, and that ScrollView's scroll position drives the pull-to-refresh logic below.
        listLyricsRecyclerView.setNestedScrollingEnabled(false);

        searchListLyricsRecyclerView = findViewById(R.id.search_list_lyrics_recycler_view);
        searchListLyricsRecyclerView.setNestedScrollingEnabled(false);

        Intent intent = getIntent();
        // The extras seed the first query: user_id picks whose uploads are read, and
        // last_title_index and load_counter let the list open at a given title and page count;
        // accountType defaults to 0.
        uId = intent.getStringExtra("user_id");
        lastTitleIndex = intent.getStringExtra("last_title_index");
        loadCounter = intent.getIntExtra("load_counter", 0);
        accountType = intent.getIntExtra("accountType", 0);

        // All app data is read under the prod node; connectedRef points at Firebase's built-in
        // connection-state location.
        databaseReference = FirebaseDatabase.getInstance().getReference().child("prod");
        connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Each child under prod/user/upload/<uId>/lyrics is one lyrics record keyed by its id, and
        // every query here orders those children by their title field.
        listLyricsRef = databaseReference.child("user").child("upload").child(uId).child("lyrics");
        listLyricsRef.keepSynced(false);

        mAuth = FirebaseAuth.getInstance();
        // Closes the screen when no user is signed in or the signed-in user's id differs from the
        // user_id extra; the listener is only attached between onResume and onPause.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() != null) {
                    if (!uId.equals(firebaseAuth.getCurrentUser().getUid())) {
                        finish();
                    }
                } else {
                    finish();
                }
            }
        };

        load_previous = findViewById(R.id.load_previous);
        load_previous.setColorSchemeColors(getResources().getColor(R.color.colorPrimaryDark));
        // Pulling down loads the page before the current one. At the first page (counter 0) it
        // only stops the spinner. The counter is decremented after the query is issued; the result
        // callback runs later on the main thread and reads the new value, so returning to the
        // first page disables further pulls.
        load_previous.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(loadCounter != 0){
                    hasLoaded = false;
                    loadLyricsOnline(false);
                    loadCounter--;
                }
                else {
                    load_previous.setRefreshing(false);
                }
            }
        });

        search_load_previous = findViewById(R.id.search_load_previous);
        search_load_previous.setVisibility(View.GONE);
        search_load_previous.setColorSchemeColors(getResources().getColor(R.color.colorPrimaryDark));
        // Same as the main list's pull-to-refresh; passing null keeps the current searchText as
        // the lower bound of the query.
        search_load_previous.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(search_loadCounter != 0){
                    hasLoadedSearch = false;
                    searchLoadLyricsOnline(null, false);
                    search_loadCounter--;
                }
                else {
                    search_load_previous.setRefreshing(false);
                }
            }
        });

        loadMore = findViewById(R.id.loadMore);
        loadMore.setVisibility(View.GONE);
        // The button shows the loading text until the result callback restores it, which it does
        // because the counter is at least 1 after this increment.
        loadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hasLoaded = false;
                loadMore.setText(getString(R.string.loading));
                loadCounter++;
                loadLyricsOnline(true);
            }
        });

        searchLoadMore = findViewById(R.id.search_loadMore);
        searchLoadMore.setVisibility(View.GONE);
        searchLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hasLoadedSearch = false;
                searchLoadMore.setText(getString(R.string.loading));
                search_loadCounter++;
                searchLoadLyricsOnline(null,true);
            }
        });

        uploadLyrics = findViewById(R.id.uploadButton);
        // Opens LocalLyrics with the upload flag set and this list's owner id, so lyrics can be
        // picked for upload.
        uploadLyrics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UploadedLyricsList.this, LocalLyrics.class);
                intent.putExtra("upload", true);
                intent.putExtra("uId", uId);
                startActivity(intent);
            }
        });

        listLyricsRecyclerView.setHasFixedSize(true);
        listLyricsRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        listLyricsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        listLyricsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        searchListLyricsRecyclerView.setHasFixedSize(true);
        searchListLyricsRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        searchListLyricsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        searchListLyricsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Loads the first page before the scroll watchers are attached; the watchers only register
        // on the first touch of each ScrollView.
        loadLyricsOnline(true);
        scrollviewReachingOnTop();
        searchScrollviewReachingOnTop();
        Ads.loadAds(context, sharedPreferences);
    }

    /**
     * Row holder for both lists; the root view is made clickable so the click listener set during
     * binding receives taps.
     */
    public static class UploadedLyricsViewHolder extends RecyclerView.ViewHolder {

        View view;
        TextView title;
        TextView artist;

        public UploadedLyricsViewHolder(View itemView) {
            super(itemView);

            view = itemView;
            title = itemView.findViewById(R.id.lyrics_title);
            artist = itemView.findViewById(R.id.lyrics_artist);
            view.setClickable(true);

        }
    }

    /**
     * Runs a title-prefix search. isLoadMore true with a new text starts a search; true with null
     * continues after the last bound title; false loads the page ending at the first bound title.
     * The query results replace the search adapter.
     */
    public void searchLoadLyricsOnline(String newText, Boolean isLoadMore){
        if(isLoadMore){
            if(newText == null){
                // Continuing keeps the same upper bound as the original search, so paging stays
                // within titles that start with searchText.
                searchListLyricsQuery = listLyricsRef.orderByChild("title").startAt(search_lastTitleIndex).endAt(searchText + "\uf8ff").limitToFirst(search_listQueryLimit);
            }
            else {
                searchText = newText;
                searchListLyricsQuery = listLyricsRef.orderByChild("title").startAt(newText).endAt(newText + "\uf8ff").limitToFirst(search_listQueryLimit);
            }
        }
        else {
            // limitToLast takes the 150 matching titles that end at the current first title, the
            // page just before the one shown.
            searchListLyricsQuery = listLyricsRef.orderByChild("title").startAt(searchText).endAt(search_firstTitleIndex).limitToLast(search_listQueryLimit);
        }

        // The old adapter's database listeners are removed before it is replaced, so only one live
        // query feeds the search list.
        if(search_adapter != null) search_adapter.cleanup();
        search_adapter = new FirebaseRecyclerAdapter<TitleArtist, UploadedLyricsViewHolder>(
                TitleArtist.class,
                R.layout.lyrics_list_online,
                UploadedLyricsViewHolder.class,
                searchListLyricsQuery
        ) {
            @Override
            protected void populateViewHolder(final UploadedLyricsViewHolder searchViewHolder, final TitleArtist model, final int position) {
                // The row's database key is the lyrics id that ViewLyricsOnline receives.
                final String lyrics_id = getRef(position).getKey();

                if(model == null){
                    search_bottomDivider.setVisibility(View.GONE);
                }
                else
                    search_bottomDivider.setVisibility(View.VISIBLE);

                searchViewHolder.title.setText(model.getTitle());

                if(model.getArtist() != null && !(model.getArtist().equals("Unknown"))){
                    searchViewHolder.artist.setText(model.getArtist());
                }
                else {
                    searchViewHolder.artist.setText("");
                }

                searchViewHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadData(lyrics_id, model.getTitle(), model.getArtist());
                    }
                });

                // Binding the last row records the next page's start and makes the list visible
                // again after the result callback hid it.
                if(position == (getItemCount() - 1)){
                    search_lastTitleIndex = model.getTitle();
                    search_list_lyrics_scrollview.setVisibility(View.VISIBLE);
                }
                if(position == 0){
                    search_firstTitleIndex = model.getTitle();
                }
            }
        };

        // A one-time read of the same query decides the surrounding UI, while the adapter keeps
        // its own live listener for the rows.
        searchListLyricsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Hidden until the adapter binds the last row, which makes it visible again.
                search_list_lyrics_scrollview.setVisibility(View.GONE);
                search_list_lyrics_scrollview.setSmoothScrollingEnabled(false);

                // An empty result clears the search list and disables pulling, since there is no
                // earlier page to fetch.
                if(dataSnapshot.getChildrenCount() == 0){
                    noLyricsfound.setText(getString(R.string.no_lyrics_found));
                    noLyricsfound.setVisibility(View.VISIBLE);
                    search_load_previous.setEnabled(false);
                    searchListLyricsRecyclerView.setAdapter(null);
                    search_list_lyrics_scrollview.setVisibility(View.VISIBLE);
                }
                else {
                    noLyricsfound.setVisibility(View.GONE);
                    searchListLyricsRecyclerView.setAdapter(search_adapter);

                    // A full page of 150 rows may have more after it, so load more is shown; fewer
                    // rows means this is the last page.
                    if(dataSnapshot.getChildrenCount() < search_listQueryLimit){
                        searchLoadMore.setVisibility(View.GONE);
                    }
                    else {
                        searchLoadMore.setVisibility(View.VISIBLE);
                    }

                    if(!hasLoadedSearch){
                        if(isLoadMore){
                            // After load more, the new page is viewed from its top.
                            search_list_lyrics_scrollview.scrollTo(0, 0);
                        }
                        else {
                            search_load_previous.setRefreshing(false);
                            // After load previous, the view jumps to the bottom of the earlier
                            // page and then 170 pixels back up, so the user lands near where the
                            // two pages meet; posting waits until the new rows are laid out.
                            search_list_lyrics_scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    search_list_lyrics_scrollview.fullScroll(View.FOCUS_DOWN);
                                    search_list_lyrics_scrollview.scrollTo(0, search_list_lyrics_scrollview.getScrollY() - 170);
                                }
                            });
                        }
                        hasLoadedSearch = true;
                    }
                    // Pulling for an earlier page is only allowed once the user has moved past the
                    // first page.
                    if(search_loadCounter == 0){
                        search_load_previous.setEnabled(false);
                    }
                    else {
                        search_load_previous.setEnabled(true);
                    }
                }

                // A new search resets the counter to 0, so the spinner shown on submit is hidden
                // here; on later pages the load-more label is restored instead.
                if(search_loadCounter == 0){
                    loading.setVisibility(View.GONE);
                }
                else {
                    searchLoadMore.setText(getString(R.string.load_more));
                }
                searchLoadPreviousToastShown = false;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    /**
     * Starts an 8-second timer whose ticks do nothing. When it ends while active is true: in
     * download mode a visible loading dialog is dismissed with a toast; otherwise, if the spinner
     * is still showing and the network is unavailable, it shows a toast, hides the spinner and
     * shows the offline icon.
     */
    private void progressCountDown(final boolean download) {

        new CountDownTimer(8000, 1000) {
            @Override
            public void onTick(long l) {
                // l is the time in milliseconds
            }

            @Override
            public void onFinish() {
                if (active) {
                    if (download){
                        if (loadingDialog.isShowing()) {
                            if(loadingDialog != null){
                                loadingDialog.dismiss();
                            }
                            Toast.makeText(context, R.string.no_load_content, Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        if((loading.getVisibility() == View.VISIBLE) && !Utils.isNetworkStatusAvailable(context)){
                            Toast.makeText(context, R.string.no_load_content, Toast.LENGTH_SHORT).show();
                            loading.setVisibility(View.GONE);
                            offlineIcon.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Loads one page of the owner's full list, forward from lastTitleIndex when isLoadMore is true
     * and backward ending at firstTitleIndex when false, then replaces the list adapter.
     */
    public void loadLyricsOnline(Boolean isLoadMore){
        if(isLoadMore){
            // startAt is inclusive, so the last row of the previous page shows again as the first
            // row of this one.
            listLyricsQuery = listLyricsRef.orderByChild("title").startAt(lastTitleIndex).limitToFirst(listQueryLimit);
        }
        else {
            // endAt with limitToLast returns the 150 titles up to and including the current first
            // title.
            listLyricsQuery = listLyricsRef.orderByChild("title").endAt(firstTitleIndex).limitToLast(listQueryLimit);
        }

        // The previous adapter stops listening before a new one takes its place.
        if(adapter != null) adapter.cleanup();
        adapter = new FirebaseRecyclerAdapter<TitleArtist, UploadedLyricsViewHolder>(
                TitleArtist.class,
                R.layout.lyrics_list_online,
                UploadedLyricsViewHolder.class,
                listLyricsQuery
        ) {
            @Override
            protected void populateViewHolder(final UploadedLyricsViewHolder viewHolder, final TitleArtist model, final int position) {

                final String lyrics_id = getRef(position).getKey();

                if(model == null){
                    bottomDivider.setVisibility(View.GONE);
                }
                else
                    bottomDivider.setVisibility(View.VISIBLE);

                viewHolder.title.setText(model.getTitle());

                // A null artist or "Unknown" leaves the artist text empty.
                if(model.getArtist() != null && !(model.getArtist().equals("Unknown"))){
                    viewHolder.artist.setText(model.getArtist());
                }
                else {
                    viewHolder.artist.setText("");
                }

                viewHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadData(lyrics_id, model.getTitle(), model.getArtist());
                    }
                });

                // Last title of the page, start of the next page
                if(position == (getItemCount() - 1)){
                    lastTitleIndex = model.getTitle();
                    list_lyrics_scrollview.setVisibility(View.VISIBLE);

                }

                // First title of the page, end of the previous page
                if(position == 0){
                    firstTitleIndex = model.getTitle();
                }
            }
        };

        // Same one-time read pattern as the search list, using the main list's counter, flags and
        // views.
        listLyricsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                list_lyrics_scrollview.setVisibility(View.GONE);
                list_lyrics_scrollview.setSmoothScrollingEnabled(false);

                // On an empty result the scroll view stays hidden, so only the message is seen.
                if(dataSnapshot.getChildrenCount() == 0){
                    noLyricsfound.setText("No shared lyrics");
                    noLyricsfound.setVisibility(View.VISIBLE);
                }
                else {
                    // Any data arriving clears the offline icon that the timer in
                    // progressCountDown may have shown.
                    offlineIcon.setVisibility(View.GONE);
                    noLyricsfound.setVisibility(View.GONE);

                    if(dataSnapshot.getChildrenCount() < listQueryLimit){
                        loadMore.setVisibility(View.GONE);
                    }
                    else {
                        loadMore.setVisibility(View.VISIBLE);
                    }
                    listLyricsRecyclerView.setAdapter(adapter);

                    // Scroll handling matches the search list: load more shows the new page from
                    // its top, load previous lands 170 pixels above the bottom of the earlier
                    // page.
                    if(!hasLoaded){
                        if(isLoadMore){
                            list_lyrics_scrollview.scrollTo(0, 0);
                        }
                        else {
                            load_previous.setRefreshing(false);
                            list_lyrics_scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    list_lyrics_scrollview.fullScroll(View.FOCUS_DOWN);
                                    list_lyrics_scrollview.scrollTo(0, list_lyrics_scrollview.getScrollY() - 170);
                                }
                            });
                        }
                        hasLoaded = true;
                    }
                    if(loadCounter == 0){
                        load_previous.setEnabled(false);
                    }
                    else {
                        load_previous.setEnabled(true);
                    }
                }

                // The spinner is only hidden on the first page; later loads reset the load-more
                // label instead.
                if(loadCounter == 0){
                    loading.setVisibility(View.GONE);
                }
                else {
                    loadMore.setText(getString(R.string.load_more));
                }
                loadPreviousToastShown = false;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    private void loadingDialog() {
        // Shows an indeterminate dialog with the downloading message and keeps it in loadingDialog
        // so the timer can dismiss it.
        loadingDialog = ProgressDialog.show(context, "", getString(R.string.downloading), true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.search, menu);

        //Search Item
        MenuItem searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // The hint is wrapped in an HTML font tag so it shows in white.
        searchView.setQueryHint(Html.fromHtml("<font color = #ffffff>" + getString(R.string.shared_lyrics) + "</font>"));
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Input capitalizes words and turns off suggestions, in line with the title-case shaping
        // done on submit.
        searchView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Empty submissions are ignored; the handler still returns true, so the SearchView
                // does not run its own submit action.
                if (!query.isEmpty()) {
                    try{
                        loading.setVisibility(View.VISIBLE);

                        // The query is lowercased, runs of spaces collapsed and split into words,
                        // each given a leading capital and rejoined. Example: "  the   LONG road"
                        // becomes "The Long Road".
                        String queryArray[] = query.trim().toLowerCase().replaceAll(" +", " ").split(" ");
                        String updatedQuery = "";
                        for (String input : queryArray) {
                            String firstLetter = input.substring(0, 1);
                            // The regex tests only the first character: a letter, '.' or '?' is
                            // uppercased directly.
                            if (!firstLetter.matches("[a-zA-Z.? ]*")) {
                                if(!(input.length() == 1)){
                                    // For another leading character the second one is capitalized
                                    // instead, so "(love" becomes "(Love"; a one-character word
                                    // such as "&" is kept as it is.
                                    firstLetter = firstLetter + input.substring(1, 2).toUpperCase() + input.substring(2);
                                }
                            } else
                                firstLetter = firstLetter.toUpperCase() + input.substring(1);

                            updatedQuery += firstLetter + " ";
                        }

                        // A new search starts at page 0 with a fresh scroll adjustment and shows
                        // its own pull-to-refresh layout.
                        searchView.clearFocus();
                        search_load_previous.setVisibility(View.VISIBLE);
                        search_loadCounter = 0;
                        hasLoadedSearch = false;
                        searchLoadLyricsOnline(updatedQuery.trim(), true);
                    }
                    catch (Exception e){
                        Utils.showToast(context, String.valueOf(e));
                    }
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Typing hides any earlier no-result message; returning false leaves the default
                // handling to the SearchView.
                noLyricsfound.setVisibility(View.GONE);
                if (newText.isEmpty()) {

                }
                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                search_load_previous.setVisibility(View.GONE);
                searchListLyricsRecyclerView.setAdapter(null);
                searchLoadMore.setVisibility(View.GONE);
                return true;  // Return true to collapse action view
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;  // Return true to expand action view
            }
        });

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a return from ViewLyricsOnline, sent with request code 3, can show an ad, and only
        // when the network is available.
        if(requestCode == viewLyricsRequestCode){
            if(Utils.isNetworkStatusAvailable(context)){
                Ads.displayAds(context, sharedPreferences);
            }
        }
    }

    /**
     * Opens one lyrics record, passing its id, title, the owner id as shared_by and the artist
     * only when it is not null.
     */
    private void loadData(String lyrics_id, String title, String artist) {
        Intent intent = new Intent(this, ViewLyricsOnline.class);
        intent.putExtra("_id", lyrics_id);
        intent.putExtra("title", title);
        if(artist != null){
            intent.putExtra("artist", artist);
        }
        intent.putExtra("shared_by", uId);
        startActivityForResult(intent, viewLyricsRequestCode);
    }

    /**
     * Lets pulling for an earlier page work only while the main list is scrolled to the very top
     * and an earlier page exists.
     */
    private void scrollviewReachingOnTop() {

        final ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // checking for the top of the scroll
                if (list_lyrics_scrollview.getScrollY() == 0) {
                    if(loadCounter != 0){
                        load_previous.setEnabled(true);

                        if(!loadPreviousToastShown){
                            Utils.loadPreviousToast(UploadedLyricsList.this, context, true);
                            loadPreviousToastShown = true;
                        }
                    }
                }else {
                    load_previous.setEnabled(false);
                }

            }
        };

        list_lyrics_scrollview.setOnTouchListener(new View.OnTouchListener() {
            private ViewTreeObserver observer;
            public boolean onTouch(View v, MotionEvent event) {
                // The scroll listener is added on the first touch and added again on a fresh
                // observer if the old one is no longer alive; returning false leaves the touch to
                // the ScrollView.
                if (observer == null) {
                    observer = list_lyrics_scrollview.getViewTreeObserver();
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                } else if (!observer.isAlive()) {
                    observer.removeOnScrollChangedListener(onScrollChangedListener);
                    observer = list_lyrics_scrollview.getViewTreeObserver();
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                }
                return false;
            }
        });
    }

    /**
     * Same top-of-scroll check as the main list, applied to the search list and its own counter
     * and toast flag.
     */
    private void searchScrollviewReachingOnTop() {

        final ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // checking for the top of the scroll
                if (search_list_lyrics_scrollview.getScrollY() == 0) {
                    if(search_loadCounter != 0){
                        search_load_previous.setEnabled(true);

                        if(!searchLoadPreviousToastShown){
                            Utils.loadPreviousToast(UploadedLyricsList.this, context, true);
                            searchLoadPreviousToastShown = true;
                        }
                    }
                }else {
                    search_load_previous.setEnabled(false);
                }

            }
        };

        search_list_lyrics_scrollview.setOnTouchListener(new View.OnTouchListener() {
            private ViewTreeObserver observer;
            public boolean onTouch(View v, MotionEvent event) {
                if (observer == null) {
                    observer = search_list_lyrics_scrollview.getViewTreeObserver();
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                } else if (!observer.isAlive()) {
                    observer.removeOnScrollChangedListener(onScrollChangedListener);
                    observer = search_list_lyrics_scrollview.getViewTreeObserver();
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                }
                return false;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The auth check is only active while the screen is in the foreground.
        mAuth.addAuthStateListener(mAuthListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAuth.removeAuthStateListener(mAuthListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The main adapter is created in onCreate, so it exists here; the search adapter exists
        // only after a search has run.
        adapter.cleanup();
        if(search_adapter != null) search_adapter.cleanup();
    }
}
