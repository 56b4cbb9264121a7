/*
 * Shows the lyrics of one genre from Firebase Realtime Database, paged by title in pages of 150,
 * plus a separate search list that matches titles by prefix. loadLyricsOnline and
 * searchLoadLyricsOnline each build a query from the cursor fields, swap in a new
 * FirebaseRecyclerAdapter, and run a one-time read of the same query that decides what is visible:
 * the list, Load more, pull-to-load-previous and the library icon. Row binding writes the first
 * and last titles back into the cursors, so the next page request depends on the page currently
 * shown. Load more moves forward and increments a page counter. Swiping down at the top moves back
 * one page and decrements it. A connection listener and an 8-second timer drive the offline
 * feedback.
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.pelvilor.lyricslibrary.Fragments.LyricsListFragment;
import com.pelvilor.lyricslibrary.Models.Lyrics;
import com.pelvilor.lyricslibrary.Models.TitleArtist;
import com.pelvilor.lyricslibrary.Module.Ads;
import com.pelvilor.lyricslibrary.Module.LyricsRepo;
import com.pelvilor.lyricslibrary.Module.SimpleDividerItemDecoration;
import com.pelvilor.lyricslibrary.Module.Utils;
import com.pelvilor.lyricslibrary.R;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class GenreLyricsList extends AppCompatActivity {

    static String TAG = "GenreLyricsList";
    /**
     * Genre list and search list adapters; each is rebuilt for every page request, and the
     * previous one is cleaned up first.
     */
    FirebaseRecyclerAdapter<TitleArtist, LyricsListFragment.LyricsViewHolder> adapter, search_adapter;
    private AdView mAdView;
    /**
     * hasLoaded and hasLoadedSearch are cleared before a page request so its result positions the
     * scroll view once. The toast flags let the "load previous" hint show once per loaded page.
     * active is true between onStart and onStop and is read by the countdown timer.
     */
    Boolean active = false, isSignIn = false, hasLoaded, hasLoadedSearch, loadPreviousToastShown, searchLoadPreviousToastShown;
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    /**
     * connectedRef is the connection-state location, and listLyricsRef is
     * prod/genre/info/<genre_id>/lyrics.
     */
    DatabaseReference databaseReference, connectedRef, listLyricsRef;
    ValueEventListener connectionListener;
    SwipeRefreshLayout load_previous, search_load_previous;
    Toolbar toolbar;
    /**
     * Titles of the first and last bound rows of the current genre page. The empty start lets the
     * first forward query, startAt(""), begin at the lowest title.
     */
    String artist_name, uId, genre_id, genre_title, firstTitleIndex = "", lastTitleIndex = "";
    /**
     * The request codes tell Login results apart from viewer results in onActivityResult.
     */
    int directory_id = 0, uploadLoginRequestCode = 2, viewLyricsRequestCode = 3;
    TextView loading, noLyricsfound;
    ImageView libraryIcon;
    Context context;
    Lyrics lyrics;
    RelativeLayout adPlaceholder;
    ProgressDialog loadingDialog;
    LyricsRepo repo;
    Button loadMore, search_loadMore;
    Query listLyricsQuery, searchListLyricsQuery;
    FrameLayout bottomDivider, search_bottomDivider;
    ScrollView list_lyrics_scrollview, search_list_lyrics_scrollview;
    private RecyclerView listLyricsRecyclerView, search_list_lyrics_recycler;
    /**
     * The counters hold how many pages past the first the user has moved. At 0, load-previous
     * stays disabled. A page holds at most 150 titles.
     */
    int loadCounter = 0, search_loadCounter = 0, listQueryLimit = 150, search_listQueryLimit = 150;
    SearchView searchView;
    MenuItem searchItem;
    SharedPreferences sharedPreferences;
    /**
     * searchDone is true while no search is active, both initially and after the search view
     * collapses. The search read only updates the search list while it is false.
     */
    Boolean searchDone = true;
    private boolean isConnected;
    /**
     * search_prefix is the normalized term of the current search. It is the lower bound of
     * backward search pages and the upper bound of forward ones.
     */
    String search_firstTitleIndex = "", search_lastTitleIndex = "", search_prefix = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_genre_lyrics_list);

        context = this;
        // Both load flags start false so that the first result of each list runs its scroll
        // positioning.
        hasLoaded = hasLoadedSearch = false;

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // ".info/connected" is Firebase's built-in location that reports whether this client is
        // connected. setStatusImage listens to it.
        connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");

        databaseReference = FirebaseDatabase.getInstance().getReference().child("prod");

        adPlaceholder = (RelativeLayout)findViewById(R.id.adPlaceholder);

        loading = (TextView) findViewById(R.id.loading);
        // Starts the 8-second timer. If loading is still shown when it ends, with no network and
        // no search, it switches to the offline state.
        progressCountDown(false);

        bottomDivider = (FrameLayout) findViewById(R.id.listBottomDivider);
        // The divider height is set to 1dp in pixels and stays hidden until a row is bound.
        bottomDivider.getLayoutParams().height = Utils.dpToPx(this, 1);
        bottomDivider.setVisibility(View.GONE);

        search_bottomDivider = (FrameLayout) findViewById(R.id.search_listBottomDivider);
        search_bottomDivider.getLayoutParams().height = Utils.dpToPx(this, 1);
        search_bottomDivider.setVisibility(View.GONE);

        libraryIcon = (ImageView) findViewById(R.id.onlineLibraryIcon);
        libraryIcon.setVisibility(View.GONE);

        list_lyrics_scrollview = (ScrollView) findViewById(R.id.list_lyrics_scrollview);
        search_list_lyrics_scrollview = (ScrollView) findViewById(R.id.search_list_lyrics_scrollview);

        noLyricsfound = (TextView) findViewById(R.id.noLyricsfound);
        noLyricsfound.setVisibility(View.GONE);

        load_previous = (SwipeRefreshLayout)findViewById(R.id.load_previous);
        load_previous.setColorSchemeColors(getResources().getColor(R.color.colorPrimaryDark));
        // Pull-down loads the previous genre page, but only when at least one Load more happened.
        // Otherwise the spinner is stopped at once. Example: after two Load more presses the
        // counter is 2; two swipes bring it back to 0, and the next read then disables the swipe.
        load_previous.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                if(loadCounter!=0){
                    // Cleared so the backward page's result scrolls to its bottom and stops the
                    // spinner.
                    hasLoaded = false;
                    loadLyricsOnline(false);
                    loadCounter--;
                }else
                    load_previous.setRefreshing(false);
            }
        });

        search_load_previous = (SwipeRefreshLayout)findViewById(R.id.search_load_previous);
        search_load_previous.setVisibility(View.GONE);
        search_load_previous.setColorSchemeColors(getResources().getColor(R.color.colorPrimaryDark));
        // Search counterpart of the pull-down. The empty term does not matter here, since backward
        // search queries use search_prefix and search_firstTitleIndex.
        search_load_previous.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                if(search_loadCounter!=0){
                    hasLoadedSearch = false;
                    searchLoadLyricsOnline("",false);
                    search_loadCounter--;
                }else
                    search_load_previous.setRefreshing(false);
            }
        });

        loadMore = (Button)findViewById(R.id.loadMore);
        loadMore.setVisibility(View.GONE);
        // Load more bumps the page counter and queries forward from lastTitleIndex. Because the
        // counter is then nonzero, the read resets the button label from "loading" back to "load
        // more".
        loadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hasLoaded = false;
                loadMore.setText(getString(R.string.loading));
                loadCounter++;
                loadLyricsOnline(true);
            }
        });

        search_loadMore = (Button)findViewById(R.id.search_loadMore);
        search_loadMore.setVisibility(View.GONE);
        // The empty term makes searchLoadLyricsOnline continue from search_lastTitleIndex within
        // the current prefix.
        search_loadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hasLoadedSearch = false;
                search_loadMore.setText(getString(R.string.loading));
                search_loadCounter++;
                searchLoadLyricsOnline("",true);
            }
        });

        toolbar = (Toolbar)findViewById(R.id.list_lyrics_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The list adapter is detached before the activity finishes.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listLyricsRecyclerView.setAdapter(null);
                finish();
            }
        });

        listLyricsRecyclerView = (RecyclerView) findViewById(R.id.list_lyrics_recycler_view);
        // Nested scrolling is disabled because the RecyclerView sits inside a ScrollView. That
        // ScrollView's position drives the load-previous checks.
        listLyricsRecyclerView.setNestedScrollingEnabled(false);

        search_list_lyrics_recycler = (RecyclerView) findViewById(R.id.search_list_lyrics_recycler_view);
        search_list_lyrics_recycler.setNestedScrollingEnabled(false);

        Intent thisIntent = getIntent();
        // genre_id becomes part of listLyricsRef's path, and genre_title is used for the toolbar,
        // the search hint and the upload extras.
        genre_id = thisIntent.getStringExtra("genre_id");
        genre_title = thisIntent.getStringExtra("genre_title");
        getSupportActionBar().setTitle(genre_title);

        mAuth = FirebaseAuth.getInstance();
        // Keeps uId in step with the signed-in user, or null when signed out. The options menu
        // sends a null-uId user to Login. The listener is added in onStart and onResume and
        // removed in onPause and onStop.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if(firebaseAuth.getCurrentUser()!=null) {
                    uId = mAuth.getCurrentUser().getUid();
                }else
                    uId = null;
            }
        };

        listLyricsRef = databaseReference.child("genre/info").child(genre_id).child("lyrics");
        // keepSynced(false) asks the client not to keep this location cached and synced while
        // nothing listens to it.
        listLyricsRef.keepSynced(false);

        listLyricsRecyclerView.setHasFixedSize(true);
        listLyricsRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        listLyricsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        listLyricsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        search_list_lyrics_recycler.setHasFixedSize(true);
        search_list_lyrics_recycler.addItemDecoration(new SimpleDividerItemDecoration(this));
        search_list_lyrics_recycler.setLayoutManager(new LinearLayoutManager(this));
        search_list_lyrics_recycler.setItemAnimator(new DefaultItemAnimator());

        // The connection listener is registered before the first load so the library icon's
        // drawable reflects the connection.
        setStatusImage();

        // The first page is a forward query from the empty lastTitleIndex, so it returns the first
        // 150 titles in title order.
        loadLyricsOnline(true);
        scrollviewReachingOnTop();

        // The ad area starts collapsed and grows to wrap content when an ad loads or opens. It
        // collapses again on close.
        adPlaceholder.getLayoutParams().height = 0;
        mAdView = (AdView)findViewById(R.id.adView);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                adPlaceholder.getLayoutParams().height = 0;
            }
            @Override
            public void onAdOpened() {
                super.onAdOpened();
                adPlaceholder.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adPlaceholder.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        });
        Ads.requestBannerAd(getApplicationContext(), sharedPreferences, mAdView);
        Ads.loadAds(context, sharedPreferences);
    }

    /**
     * Loads one page of search results. A forward call with a term starts a new prefix range, a
     * forward call with an empty term continues it, and a backward call fetches the page before
     * the first title shown. All three reuse listLyricsRef ordered by title.
     */
    public void searchLoadLyricsOnline(final String searchTerm, final Boolean isLoadMore){
       // The touch listener is set again on every call, replacing the previous one on the search
       // scroll view.
       searchScrollviewReachingOnTop();

        // startAt and endAt are inclusive, so a boundary title shows on both adjacent pages.
        // Backward pages take the last 150 titles from search_prefix up to search_firstTitleIndex.
        // Example: term "Love" gives titles from "Love" up to "Love" followed by a very high code
        // point, first 150.
        if(isLoadMore){
            // An empty term comes from the search Load more button. That page continues from
            // search_lastTitleIndex, still bounded by the current search's prefix.
            if(searchTerm.isEmpty())
                searchListLyricsQuery = listLyricsRef.orderByChild("title").startAt(search_lastTitleIndex).endAt(search_prefix+"\uf8ff").limitToFirst(search_listQueryLimit);
            else
                // prefix match on the title
                searchListLyricsQuery = listLyricsRef.orderByChild("title").startAt(searchTerm).endAt(searchTerm+"\uf8ff").limitToFirst(search_listQueryLimit);
        }else
            searchListLyricsQuery = listLyricsRef.orderByChild("title").startAt(search_prefix).endAt(search_firstTitleIndex).limitToLast(search_listQueryLimit);

        // The old adapter is cleaned up so it stops listening to its query before being replaced.
        if(search_adapter != null)
            search_adapter.cleanup();
        // The adapter binds each TitleArtist child to the lyrics_list_online layout through
        // LyricsViewHolder.
        search_adapter = new FirebaseRecyclerAdapter<TitleArtist, LyricsListFragment.LyricsViewHolder>(TitleArtist.class, R.layout.lyrics_list_online, LyricsListFragment.LyricsViewHolder.class, searchListLyricsQuery) {
            @Override
            protected void populateViewHolder(final LyricsListFragment.LyricsViewHolder lyricsViewHolder, final TitleArtist titleArtist, int position) {
                // The child's database key serves as the lyrics id passed to the viewer.
                final String lyrics_id = getRef(position).getKey();

                // The search divider becomes visible once any row is bound.
                if(titleArtist == null)
                    search_bottomDivider.setVisibility(View.GONE);
                else
                    search_bottomDivider.setVisibility(View.VISIBLE);

                // Rows with a sharer read that user's photo_url once. NetworkPolicy.OFFLINE makes
                // Picasso load it from cache only, so the placeholder stays when no cached copy
                // exists. The image click then gets the sharer id and URL.
                if(titleArtist.getShared_by()!=null){

                    lyricsViewHolder.profile_image.setVisibility(View.VISIBLE);

                    databaseReference.child("user/info").child(titleArtist.getShared_by()).child("photo_url").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if(dataSnapshot.exists()) {

                                Picasso.with(context).load(dataSnapshot.getValue().toString())
                                        .networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.drawable.profile_placeholder).into(lyricsViewHolder.profile_image);

                                lyricsViewHolder.setOnClickToImage(context, titleArtist.getShared_by(), dataSnapshot.getValue().toString());
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                        }
                    });

                }else
                    lyricsViewHolder.profile_image.setVisibility(View.INVISIBLE);

                // The title always comes from the bound TitleArtist.
                lyricsViewHolder.title.setText(titleArtist.getTitle());

                // A null or "Unknown" artist leaves the row's artist text empty.
                if(titleArtist.getArtist() != null && !titleArtist.getArtist().equals("Unknown"))
                    lyricsViewHolder.artist.setText(titleArtist.getArtist());
                else
                    lyricsViewHolder.artist.setText("");

                // A tap opens the viewer for this row's key and fields.
                lyricsViewHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadData(lyrics_id, titleArtist.getTitle(), titleArtist.getArtist(), titleArtist.getShared_by());
                    }
                });

                // Binding the last row records its title as the forward cursor and shows the
                // scroll view again, which the read hides.
                if(position==getItemCount()-1) {
                    search_lastTitleIndex = titleArtist.getTitle();
                    search_list_lyrics_scrollview.setVisibility(View.VISIBLE);
                }
                // Binding row 0 records the backward cursor.
                if(position==0){
                    search_firstTitleIndex = titleArtist.getTitle();
                }
            }
        };

        // This one-time read of the same query runs separately from the adapter's own listener. It
        // sets visibility, scroll position and the paging controls.
        searchListLyricsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The list is hidden here and shown again when the last row binds, or by the
                // empty-result branch.
                search_list_lyrics_scrollview.setVisibility(View.GONE);
                search_list_lyrics_scrollview.setSmoothScrollingEnabled(false);

                // An empty result changes the search list only during an active search: it shows
                // the no-results text, hides paging and clears the list.
                if (dataSnapshot.getChildrenCount() == 0){
                    if(!searchDone) {
                        noLyricsfound.setVisibility(View.VISIBLE);
                        search_load_previous.setEnabled(false);
                        search_loadMore.setVisibility(View.GONE);
                        search_list_lyrics_recycler.setAdapter(null);
                        search_list_lyrics_scrollview.setVisibility(View.VISIBLE);
                    }
                }else if(!searchDone) {

                    // Scrolling happens once per request. Forward pages jump to the top. Backward
                    // pages stop the spinner, then scroll to the bottom and 170 pixels up from it,
                    // so the view stays near where the newer page began.
                    if(!hasLoadedSearch){
                        if(isLoadMore)
                            search_list_lyrics_scrollview.scrollTo(0, 0);
                        else{
                            search_load_previous.setRefreshing(false);
                            // The scroll is posted so it runs after the current pass, once the new
                            // rows are in place.
                            search_list_lyrics_scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    search_list_lyrics_scrollview.fullScroll(View.FOCUS_DOWN);
                                    search_list_lyrics_scrollview.scrollTo(0, search_list_lyrics_scrollview.getScrollY()-170);
                                }
                            });
                        }
                        hasLoadedSearch = true;
                    }

                    noLyricsfound.setVisibility(View.GONE);
                    libraryIcon.setVisibility(View.GONE);
                    search_list_lyrics_recycler.setAdapter(search_adapter);
                    // A page shorter than 150 means the range is exhausted, so Load more hides. A
                    // page of exactly 150 shows it even when nothing follows.
                    if (dataSnapshot.getChildrenCount() < search_listQueryLimit)
                        search_loadMore.setVisibility(View.GONE);
                    else
                        search_loadMore.setVisibility(View.VISIBLE);

                    // Load-previous is allowed only after at least one forward page.
                    if (search_loadCounter == 0)
                        search_load_previous.setEnabled(false);
                    else
                        search_load_previous.setEnabled(true);
                }
                // Reset so that reaching the top of this new page shows the hint again.
                searchLoadPreviousToastShown = false;

                // On the first page, the loading text started by the submit is hidden. On later
                // pages, the Load more label is restored instead.
                if (search_loadCounter == 0)
                    loading.setVisibility(View.GONE);
                else
                    search_loadMore.setText(getString(R.string.load_more));
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {}
        });
    }

    /**
     * Loads one genre page with no prefix bounds. Forward uses startAt(lastTitleIndex) with the
     * first 150; backward uses endAt(firstTitleIndex) with the last 150. Example: page one ends at
     * title "M"; Load more fetches 150 titles starting at "M" itself.
     */
    public void loadLyricsOnline(final Boolean isLoadMore){

        if(isLoadMore)
            listLyricsQuery = listLyricsRef.orderByChild("title").startAt(lastTitleIndex).limitToFirst(listQueryLimit);
        else
             listLyricsQuery = listLyricsRef.orderByChild("title").endAt(firstTitleIndex).limitToLast(listQueryLimit);

        // The previous adapter stops listening before the new one is built.
        if(adapter != null)
            adapter.cleanup();
        adapter = new FirebaseRecyclerAdapter<TitleArtist, LyricsListFragment.LyricsViewHolder>(TitleArtist.class, R.layout.lyrics_list_online, LyricsListFragment.LyricsViewHolder.class, listLyricsQuery) {
            @Override
            protected void populateViewHolder(final LyricsListFragment.LyricsViewHolder lyricsViewHolder, final TitleArtist titleArtist, int position) {
                // The node key identifies the lyrics for the viewer.
                final String lyrics_id = getRef(position).getKey();

                if(titleArtist == null)
                    bottomDivider.setVisibility(View.GONE);
                else
                    bottomDivider.setVisibility(View.VISIBLE);

                // Same sharer photo lookup as in the search list, read from cache only.
                if(titleArtist.getShared_by()!=null){

                    lyricsViewHolder.profile_image.setVisibility(View.VISIBLE);

                    databaseReference.child("user/info").child(titleArtist.getShared_by()).child("photo_url").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if(dataSnapshot.exists()) {

                                Picasso.with(context).load(dataSnapshot.getValue().toString())
                                        .networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.drawable.profile_placeholder).into(lyricsViewHolder.profile_image);

                                lyricsViewHolder.setOnClickToImage(context, titleArtist.getShared_by(), dataSnapshot.getValue().toString());

                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                        }
                    });

                }else
                    lyricsViewHolder.profile_image.setVisibility(View.INVISIBLE);


                lyricsViewHolder.title.setText(titleArtist.getTitle());

                if(titleArtist.getArtist() != null && !titleArtist.getArtist().equals("Unknown"))
                    lyricsViewHolder.artist.setText(titleArtist.getArtist());
                else
                    lyricsViewHolder.artist.setText("");

                lyricsViewHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                       loadData(lyrics_id, titleArtist.getTitle(), titleArtist.getArtist(), titleArtist.getShared_by());
                    }
                });

                // The last bound row sets the forward cursor and reveals the list hidden by the
                // read below.
                if(position==getItemCount()-1) {
                    lastTitleIndex = titleArtist.getTitle();
                    list_lyrics_scrollview.setVisibility(View.VISIBLE);
                }
                // Row 0 sets the cursor that bounds the backward query.
                if(position==0)
                    firstTitleIndex = titleArtist.getTitle();
            }
        };

        // A one-time read of the same query that decides visibility and paging for the genre list.
        listLyricsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                list_lyrics_scrollview.setVisibility(View.GONE);
                list_lyrics_scrollview.setSmoothScrollingEnabled(false);

                // Without titles only the library icon is shown. Its drawable reflects the
                // connection state set by setStatusImage.
                if (dataSnapshot.getChildrenCount() == 0){
                    libraryIcon.setVisibility(View.VISIBLE);
                }
                else {
                    // Forward pages scroll to the top. Backward pages stop the pull spinner and
                    // scroll to near the bottom after layout, once per request.
                    if(!hasLoaded){
                        if(isLoadMore)
                            list_lyrics_scrollview.scrollTo(0, 0);
                        else{
                            load_previous.setRefreshing(false);
                            list_lyrics_scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    list_lyrics_scrollview.fullScroll(View.FOCUS_DOWN);
                                    list_lyrics_scrollview.scrollTo(0, list_lyrics_scrollview.getScrollY()-170);
                                }
                            });
                        }
                        hasLoaded = true;
                    }

                    // The adapter is attached only after data is known to exist.
                    listLyricsRecyclerView.setAdapter(adapter);
                    libraryIcon.setVisibility(View.GONE);
                    // Fewer than 150 children ends forward paging.
                    if (dataSnapshot.getChildrenCount() < listQueryLimit)
                        loadMore.setVisibility(View.GONE);
                    else
                        loadMore.setVisibility(View.VISIBLE);

                    // Pull-to-load-previous stays off on the first page.
                    if (loadCounter == 0)
                        load_previous.setEnabled(false);
                    else
                        load_previous.setEnabled(true);
                }

                // Counter 0 hides the loading text; otherwise the Load more label is restored from
                // "loading".
                if (loadCounter == 0)
                    loading.setVisibility(View.GONE);
                else
                    loadMore.setText(getString(R.string.load_more));
                // Cleared so the top-of-list hint can show once for this page.
                loadPreviousToastShown = false;

            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {}
        });
    }

    /**
     * Opens ViewLyricsOnline for one row. The artist extra is left out when null, and shared_by
     * may be null. The result returns with viewLyricsRequestCode, which onActivityResult uses to
     * show ads.
     */
    public void loadData(String id, String title, String artist, String shared_by){
        Intent intent = new Intent(context, ViewLyricsOnline.class);
        intent.putExtra("_id", new String(id));
        intent.putExtra("title", new String(title));
        if(artist!=null)
            intent.putExtra("artist", new String(artist));
        intent.putExtra("shared_by", shared_by);
        startActivityForResult(intent, viewLyricsRequestCode);
    }

    /**
     * Enables pull-to-load-previous only while the genre scroll view is at its very top and a page
     * counter is nonzero. Anywhere lower it is disabled, so a downward swipe mid-list does not go
     * back a page.
     */
    private void scrollviewReachingOnTop() {
        final  ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // scrollY of 0 means the top. The hint toast shows at most once until the next
                // page load clears the flag.
                if(list_lyrics_scrollview.getScrollY() == 0){
                    if(loadCounter != 0){
                        load_previous.setEnabled(true);
                        if(!loadPreviousToastShown) {
                            Utils.loadPreviousToast(GenreLyricsList.this, context, true);
                            loadPreviousToastShown = true;
                        }
                    }
                }else
                    load_previous.setEnabled(false);
            }
        };

        // The scroll listener is registered lazily on the first touch. When the cached observer is
        // no longer alive, the listener is moved to the view's current observer.
        list_lyrics_scrollview.setOnTouchListener(new View.OnTouchListener() {
            private ViewTreeObserver observer;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(observer==null){
                    observer = list_lyrics_scrollview.getViewTreeObserver();
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                }else if (!observer.isAlive()) {
                    observer.removeOnScrollChangedListener(onScrollChangedListener);
                    observer = list_lyrics_scrollview.getViewTreeObserver();
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                }
                // Returning false leaves the touch to the ScrollView, so scrolling still works.
                return false;
            }
        });
    }

    /**
     * Search-list counterpart that gates search_load_previous on search_loadCounter.
     */
    private void searchScrollviewReachingOnTop() {
        final  ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if(search_list_lyrics_scrollview.getScrollY() == 0){
                    if(search_loadCounter != 0){
                        search_load_previous.setEnabled(true);
                        if(!searchLoadPreviousToastShown) {
                            Utils.loadPreviousToast(GenreLyricsList.this, context, true);
                            searchLoadPreviousToastShown = true;
                        }
                    }
                }else
                    search_load_previous.setEnabled(false);
            }
        };

        // Registers on first touch and re-registers on a fresh observer; touches still pass
        // through.
        search_list_lyrics_scrollview.setOnTouchListener(new View.OnTouchListener() {
            private ViewTreeObserver observer;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(observer==null){
                    observer = search_list_lyrics_scrollview.getViewTreeObserver();
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                }else if (!observer.isAlive()) {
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
        // active becomes true here and is used by the countdown so it can act while the activity
        // is visible.
        super.onStart();
        mAuth.addAuthStateListener(mAuthListener);
        active = true;
    }

    @Override
    protected void onStop() {
        // Clearing active keeps a timer that finishes after onStop from showing toasts or changing
        // views.
        super.onStop();
        mAuth.removeAuthStateListener(mAuthListener);
        active = false;
    }

    @Override
    protected void onResume() {
        // The auth listener is added again on resume and removed on pause.
        super.onResume();
        mAuth.addAuthStateListener(mAuthListener);

        // If content is still loading on return, a new 8-second check starts.
        if(loading.getVisibility()==View.VISIBLE)
            progressCountDown(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAuth.removeAuthStateListener(mAuthListener);
    }

    @Override
    protected void onDestroy() {
        // Removes the connection listener and stops both adapters from listening to their queries.
        super.onDestroy();
        connectedRef.removeEventListener(connectionListener);
        adapter.cleanup();
        if(search_adapter != null)
            search_adapter.cleanup();
    }

    /**
     * Listens to the connection state for the activity's lifetime. It swaps the library icon
     * between the library and no-connection drawables and stores isConnected. Icon visibility is
     * set elsewhere.
     */
    private void setStatusImage() {
        connectionListener = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                boolean connected = dataSnapshot.getValue(Boolean.class);
                if (connected) {
                    isConnected = true;
                    libraryIcon.setImageDrawable(getResources().getDrawable(R.drawable.library_icon));

                } else {
                    isConnected = false;
                    libraryIcon.setImageDrawable(getResources().getDrawable(R.drawable.no_connection_icon));

                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) { }
        });
    }

    /**
     * Sets up the search action view. Submitting normalizes the term and starts a prefix search.
     * Collapsing the view ends the search and hides its list controls.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_lyrics, menu);

        searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // The hint is the genre title, shown in white through an HTML font tag.
        searchView.setQueryHint(Html.fromHtml("<font color = #ffffff>" + genre_title + "</font>"));
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Asks the keyboard to capitalize words, in line with the title-case normalization applied
        // on submit.
        searchView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String searchKey) {
                // An empty submission is ignored. Otherwise searchDone becomes false so the search
                // read updates the list, and the loading text is shown.
                if(!searchKey.isEmpty()){

                    searchDone = false;
                    loading.setVisibility(View.VISIBLE);

                    try {
                        // Example: "  hello   world " is trimmed, lowercased, its repeated spaces
                        // collapsed, and split into "hello" and "world", which gives "Hello
                        // World". The loop below changes case only.
                        String[] words = searchKey.trim().toLowerCase().replaceAll(" +", " ").split(" ");

                        StringBuilder sb = new StringBuilder();

                        // capitalize each word; if it starts with a non-letter, capitalize its second character
                        for (String w : words) {
                            // A first character outside letters, '.', '?' and space counts as a
                            // prefix, so the second character is capitalized. Example: "(love"
                            // becomes "(Love" and ".hi" stays ".hi". A one-character word is kept
                            // unchanged.
                            if(!w.substring(0,1).matches("[a-zA-Z.? ]*")) {
                                if(w.length()==1)
                                    w = w.substring(0,1);
                                else
                                    w = w.substring(0,1)+w.substring(1,2).toUpperCase()+w.substring(2);
                            } else
                                w = w.substring(0,1).toUpperCase()+w.substring(1);

                            sb.append(w+" ");
                        }

                        // The search list and its pull-down are shown before the first page is
                        // requested.
                        searchView.clearFocus();
                        search_load_previous.setVisibility(View.VISIBLE);
                        // A new search starts from its first page, as the first search did.
                        search_loadCounter = 0;
                        hasLoadedSearch = false;
                        search_firstTitleIndex = search_lastTitleIndex = "";
                        // The normalized term becomes the bound for every later page of this
                        // search.
                        search_prefix = sb.toString().trim();
                        // The first page is a forward query with the term, which returns the first
                        // 150 titles in the prefix range.
                        searchLoadLyricsOnline(search_prefix,true);

                    } catch (Exception ex) {
                        // Any exception during normalization or the request is shown as a toast,
                        // and no further step runs.
                        Utils.showToast(context, String.valueOf(ex));
                    }
                }
                return true;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // Editing the query hides the no-results text left by the previous search.
                noLyricsfound.setVisibility(View.GONE);
                return false;
            }
        });

        // Collapsing the search view ends the search.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Setting searchDone back to true stops a pending search read from touching the
                // list. The loading text is hidden only if a result had been attached.
                searchDone = true;
                if(search_list_lyrics_recycler.getAdapter()!=null)
                    loading.setVisibility(View.GONE);
                search_load_previous.setVisibility(View.GONE);
                search_list_lyrics_recycler.setAdapter(null);
                search_loadMore.setVisibility(View.GONE);
                return true;
            }
        });

        return true;
    }

    /**
     * Handles returns from Login and from the lyrics viewer.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The upload screen opens only when Login left a user signed in. The user is read here,
        // as the auth listener may not have reported the sign-in yet.
        if(requestCode == uploadLoginRequestCode && mAuth.getCurrentUser() != null){
            Intent intent = new Intent(context, LocalLyrics.class);
            intent.putExtra("upload", true);
            intent.putExtra("uId", mAuth.getCurrentUser().getUid());
            intent.putExtra("genre_id", genre_id);
            intent.putExtra("genre_title", genre_title);
            startActivity(intent);
        }else if(requestCode == viewLyricsRequestCode){
            if(Utils.isNetworkStatusAvailable(context))
                Ads.displayAds(context, sharedPreferences);
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Add lyrics goes straight to LocalLyrics in upload mode with this genre when a user is signed
     * in. Otherwise Login opens for a result, and onActivityResult continues from there.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_lyrics:
                if(uId!=null){
                    Intent intent = new Intent(context, LocalLyrics.class);
                    intent.putExtra("upload", true);
                    intent.putExtra("uId", uId);
                    intent.putExtra("genre_id", genre_id);
                    intent.putExtra("genre_title", genre_title);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(context, Login.class);
                    startActivityForResult(intent, uploadLoginRequestCode);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Starts an 8-second CountDownTimer whose ticks do nothing. Only onFinish acts, and only while
     * active.
     */
    private void progressCountDown(final boolean online){

        new CountDownTimer(8000, 1000) {

            public void onTick(long millisUntilFinished) {}

            public void onFinish() {
                if (active) {
                    if (online){
                        if (loadingDialog.isShowing()) {
                            if(loadingDialog != null)
                                loadingDialog.dismiss();
                            Toast.makeText(context, R.string.no_load_content, Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        // After 8 seconds, if loading is still visible, the network is unavailable
                        // and no search is active, it shows a toast, hides the loading text and
                        // shows the no-connection icon.
                        if(loading.getVisibility()==View.VISIBLE && !Utils.isNetworkStatusAvailable(context) && searchDone){
                            Toast.makeText(context, R.string.no_load_content, Toast.LENGTH_SHORT).show();
                            loading.setVisibility(View.GONE);
                            libraryIcon.setVisibility(View.VISIBLE);
                            libraryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.no_connection_icon));
                        }

                    }
                }
            }
        }.start();
    }

}
