/*
 * Shows one artist's lyric titles from the Firebase Realtime Database "prod" tree as a paged list,
 * plus a second paged list for a title-prefix search started from the toolbar. loadLyricsOnline
 * and searchLoadLyricsOnline each build a title-ordered query, swap in a new
 * FirebaseRecyclerAdapter for it, and run a one-time read of the same query to set visibility, the
 * load-more button and the swipe-to-load-previous control. The adapters' bind callbacks record the
 * first and last bound titles, and these become the bounds of the next page query, so page loads
 * depend on rows having been bound first. loadCounter and search_loadCounter count pages past the
 * first and decide when loading earlier pages is allowed. A live connection listener and an 8
 * second timer switch the empty-state icon when the device is offline, and tapping a row opens
 * ViewLyricsOnline for a result.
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
import android.text.SpannableString;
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
import com.google.firebase.auth.FirebaseUser;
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

/**
 * Activity for one artist, chosen by the "artist_id" and "artist_name" intent extras, that holds
 * the main list and search list views, their paging state, and the auth, connection and ad
 * listeners.
 */
public class ArtistLyricsList extends AppCompatActivity {

    Context context;

    SharedPreferences sharedPreferences;

    /**
     * Request codes matched in onActivityResult: one opens LocalLyrics in upload mode, the other
     * may show an ad after viewing lyrics.
     */
    static final int uploadLoginRequestCode = 2;
    static final int viewLyricsRequestCode = 3;

    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private ValueEventListener connectionListener;
    private AdView mAdView;

    /**
     * databaseReference is the "prod" root, listLyricsRef is prod/artist/info/<artist_id>/lyrics,
     * and connectedRef is the client connection-state location.
     */
    DatabaseReference databaseReference, listLyricsRef, connectedRef;
    /**
     * Each page load cleans up the previous adapter of its kind and replaces it with one bound to
     * the new query.
     */
    FirebaseRecyclerAdapter<TitleArtist, LyricsListFragment.LyricsViewHolder> adapter, search_adapter;

    ScrollView list_lyrics_scrollview, search_list_lyrics_scrollview;
    ImageView libraryIcon;
    TextView noLyricsfound;
    Menu menu;
    TextView loading;
    RelativeLayout adPlaceholder;

    FrameLayout bottomDivider, search_bottomDivider;

    /**
     * uId is filled by the auth listener while a user is signed in and is forwarded to LocalLyrics
     * in onActivityResult.
     */
    String uId = "", artist_id, artist_name;
    /**
     * The load counters count "load more" steps past the first page, go down on each swipe to load
     * previous, and are reset to 0 for a new search; both page limits are 150 rows.
     */
    int directory_id = 0, loadCounter = 0, search_loadCounter = 0, listQueryLimit = 150, search_listQueryLimit = 150, accountType;
    /**
     * Page boundaries are titles, not keys. populateViewHolder refreshes them from the first and
     * last rows it binds, and the next page query starts or ends at them. Search pages also keep
     * to search_titlePrefix, the title prefix of the current search.
     */
    String lastTitleIndex = "", firstTitleIndex = "", search_lastTitleIndex = "", search_firstTitleIndex = "", search_titlePrefix = "";

    static String TAG = "ArtistLyricsList";

    /**
     * hasLoaded and hasLoadedSearch are set false before a page load so its result repositions the
     * scroll view once; searchDone is false only while a submitted search is open.
     */
    Boolean active = false, isSignIn = false, hasLoaded = false, hasLoadedSearch = false, loadPreviousToastShown, searchLoadPreviousToastShown, searchDone = true;
    /**
     * Kept current by the connection listener in setStatusImage.
     */
    private boolean isConnected;

    ProgressDialog loadingDialog; //progress dialog at download event

    LyricsRepo repo;
    Lyrics lyrics;
    Query listLyricsQuery, searchListLyricsQuery;
    private RecyclerView listLyricsRecyclerView, searchListLyricsRecyclerView;

    Toolbar toolbar;
    SpannableString addLyricsMenuItemText;
    Button loadMore, searchLoadMore;
    SwipeRefreshLayout load_previous, search_load_previous;

    SearchView searchView;

    /**
     * Wires up views, listeners and the artist's lyrics reference, then starts the first page
     * load, the connection watcher and the ads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artist_lyrics_list);

        context = this;

        adPlaceholder = findViewById(R.id.adPlaceholder);

        // ".info/connected" is the Realtime Database location that reports whether this client is
        // connected.
        connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        databaseReference = FirebaseDatabase.getInstance().getReference().child("prod"); //reference to the online library database

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context); //Using this to get saved preferences.

        mAuth = FirebaseAuth.getInstance();
        // Tracks sign-in so uId holds the current user's id; the listener is attached in onStart
        // and onResume and removed in onPause and onStop.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    isSignIn = true;
                    uId = mAuth.getCurrentUser().getUid();
                } else {
                    isSignIn = false;
                }
            }
        };

        loading = findViewById(R.id.loading);
        // Starts the 8 second offline timeout for the first load, without the download dialog; see
        // progressCountDown.
        progressCountDown(false);
        bottomDivider = findViewById(R.id.listBottomDivider); //used to draw the border length according to the list
        // The 1 dp divider height is converted to pixels for the layout params.
        bottomDivider.getLayoutParams().height = Utils.dpToPx(this, 1);
        bottomDivider.setVisibility(View.GONE);
        search_bottomDivider = findViewById(R.id.search_listBottomDivider); //used to draw the border length according to the search list
        search_bottomDivider.getLayoutParams().height = Utils.dpToPx(this, 1);
        search_bottomDivider.setVisibility(View.GONE);

        libraryIcon = findViewById(R.id.onlineLibraryIcon);
        libraryIcon.setVisibility(View.GONE);
        list_lyrics_scrollview = findViewById(R.id.list_lyrics_scrollview);
        search_list_lyrics_scrollview = findViewById(R.id.search_list_lyrics_scrollview);
        noLyricsfound = findViewById(R.id.noLyricsfound);
        noLyricsfound.setVisibility(View.GONE);
        load_previous = findViewById(R.id.load_previous);
        load_previous.setColorSchemeColors(getResources().getColor(R.color.colorPrimaryDark));
        // Swiping down loads the page that ends at firstTitleIndex. The counter drops right after
        // the call, before the async result arrives. For example, after two load-more taps
        // loadCounter is 2; a swipe queries the earlier page and sets it to 1, so the result still
        // leaves swipe enabled.
        load_previous.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (loadCounter != 0) {
                    hasLoaded = false;
                    // Clearing hasLoaded makes the result scroll to the bottom, next to the rows
                    // the user came from.
                    loadLyricsOnline(false);
                    loadCounter -= 1;
                } else {
                    // On the first page there is nothing earlier, so only the spinner is stopped.
                    load_previous.setRefreshing(false);
                }
            }
        });
        search_load_previous = findViewById(R.id.search_load_previous);
        search_load_previous.setVisibility(View.GONE);
        search_load_previous.setColorSchemeColors(getResources().getColor(R.color.colorPrimaryDark));
        // Same as the main list, but the empty query tells searchLoadLyricsOnline to stay within
        // the current search prefix.
        search_load_previous.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (search_loadCounter != 0) {
                    hasLoadedSearch = false;
                    searchLoadLyricsOnline("", false);
                    search_loadCounter -= 1;
                } else {
                    search_load_previous.setRefreshing(false);
                }
            }
        });

        loadMore = findViewById(R.id.loadMore);
        loadMore.setVisibility(View.GONE);
        // Moves one page forward from lastTitleIndex. The button reads "loading" until the result
        // arrives; the result resets the label because loadCounter is non-zero after this
        // increment.
        loadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore.setText(getString(R.string.loading));
                loadCounter += 1;
                hasLoaded = false;
                loadLyricsOnline(true);
            }
        });
        searchLoadMore = findViewById(R.id.search_loadMore);
        searchLoadMore.setVisibility(View.GONE);
        // Search counterpart of load more; the empty query keeps the current prefix.
        searchLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLoadMore.setText(getString(R.string.loading));
                search_loadCounter += 1;
                hasLoadedSearch = false;
                searchLoadLyricsOnline("", true);
            }
        });

        toolbar = findViewById(R.id.list_lyrics_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //Back button at the status bar.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listLyricsRecyclerView = findViewById(R.id.list_lyrics_recycler_view);
        listLyricsRecyclerView.setNestedScrollingEnabled(false);
        searchListLyricsRecyclerView = findViewById(R.id.search_list_lyrics_recycler_view);
        searchListLyricsRecyclerView.setNestedScrollingEnabled(false);

        Intent i = getIntent();
        // artist_id picks the database node to list. artist_name is used as the toolbar title, the
        // search hint and each row's artist text.
        artist_id = i.getStringExtra("artist_id");
        artist_name = i.getStringExtra("artist_name");

        getSupportActionBar().setTitle(artist_name);

        // keepSynced(false) leaves this node without a kept-synced local copy.
        listLyricsRef = databaseReference.child("artist/info").child(artist_id).child("lyrics");
        listLyricsRef.keepSynced(false);
        listLyricsRecyclerView.setHasFixedSize(true);
        listLyricsRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        listLyricsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        listLyricsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        searchListLyricsRecyclerView.setHasFixedSize(true);
        searchListLyricsRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        searchListLyricsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        searchListLyricsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // The connection listener is registered before the first load, so the empty-state icon
        // reflects connection state when the first result shows.
        setStatusImage();
        loadLyricsOnline(true);
        scrollviewReachingOnTop();

        // The ad slot stays collapsed until an ad loads or opens, and collapses again when the ad
        // closes.
        adPlaceholder.getLayoutParams().height = 0;
        mAdView = (AdView) findViewById(R.id.adView);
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
     * Builds a search page query and its adapter. A non-empty query starts a fresh prefix search.
     * An empty query with isLoadMore continues after search_lastTitleIndex, and isLoadMore false
     * loads the page ending at search_firstTitleIndex, both within that search's prefix.
     */
    public void searchLoadLyricsOnline(final String query, final Boolean isLoadMore) {
        // Installs the top-of-list watcher on the search scroll view; setOnTouchListener replaces
        // any touch listener set by an earlier call.
        searchScrollviewReachingOnTop();
        if (isLoadMore) {
            if (query.isEmpty()) {
                searchListLyricsQuery = listLyricsRef.orderByChild("title").startAt(search_lastTitleIndex).endAt(search_titlePrefix + "\uf8ff").limitToFirst(search_listQueryLimit);
            } else {
                // A new search records its prefix so later pages stay within it.
                search_titlePrefix = query;
                searchListLyricsQuery = listLyricsRef.orderByChild("title").startAt(query).endAt(query + "\uf8ff").limitToFirst(search_listQueryLimit);
            }
        } else {
            // limitToLast keeps the 150 titles nearest to search_firstTitleIndex, between the
            // prefix and that title, which is the page just before the current one.
            searchListLyricsQuery = listLyricsRef.orderByChild("title").startAt(search_titlePrefix).endAt(search_firstTitleIndex).limitToLast(search_listQueryLimit);
        }
        // cleanup detaches the old adapter's database listeners before it is replaced.
        if (search_adapter != null) search_adapter.cleanup();
        search_adapter = new FirebaseRecyclerAdapter<TitleArtist, LyricsListFragment.LyricsViewHolder>(
                TitleArtist.class,
                R.layout.lyrics_list_online,
                LyricsListFragment.LyricsViewHolder.class,
                searchListLyricsQuery) {
            @Override
            protected void populateViewHolder(final LyricsListFragment.LyricsViewHolder lyricsViewHolder, final TitleArtist titleArtist, int position) {

                // The lyrics node key, passed to ViewLyricsOnline as "_id".
                final String lyrics_id = getRef(position).getKey();

                if (titleArtist == null) {
                    search_bottomDivider.setVisibility(View.GONE);
                } else {
                    search_bottomDivider.setVisibility(View.VISIBLE);
                }

                // shared_by holds a user id. That user's photo_url is read once, and Picasso with
                // NetworkPolicy.OFFLINE loads it from its cache only, with a placeholder
                // meanwhile.
                if (titleArtist.getShared_by() != null) {
                    lyricsViewHolder.profile_image.setVisibility(View.VISIBLE);
                    databaseReference.child("user/info").child(titleArtist.getShared_by()).child("photo_url").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                Picasso.with(context)
                                        .load(dataSnapshot.getValue().toString())
                                        .networkPolicy(NetworkPolicy.OFFLINE)
                                        .placeholder(R.drawable.profile_placeholder)
                                        .into(lyricsViewHolder.profile_image);
                                // Tapping the photo gets the sharer's id and photo URL.
                                lyricsViewHolder.setOnClickToImage(context, titleArtist.getShared_by(), dataSnapshot.getValue().toString());
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
                } else {
                    lyricsViewHolder.profile_image.setVisibility(View.INVISIBLE);
                }

                lyricsViewHolder.title.setText(titleArtist.getTitle());
                // An "Unknown" artist leaves the row's artist text as the layout sets it.
                if (!artist_name.equals("Unknown")) {
                    lyricsViewHolder.artist.setText(artist_name);
                }

                lyricsViewHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadData(lyrics_id, titleArtist.getTitle(), artist_name, titleArtist.getShared_by());
                    }
                });

                // Binding the last row records the title where the next page starts and shows the
                // list. Rows bind only as they are laid out, so lastTitleIndex is known once the
                // final row has been bound.
                if (position == getItemCount() - 1) {
                    search_lastTitleIndex = titleArtist.getTitle();
                    search_list_lyrics_scrollview.setVisibility(View.VISIBLE);
                }

                // The first row's title bounds the query for the previous page.
                if (position == 0) {
                    search_firstTitleIndex = titleArtist.getTitle();
                }
            }
        };

        // A one-time read of the same query decides what to show; it runs apart from the adapter's
        // own listener.
        searchListLyricsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The list is hidden while its scroll position changes; it shows again when the
                // last row binds or when the "no lyrics" message is shown.
                search_list_lyrics_scrollview.setVisibility(View.GONE);
                search_list_lyrics_scrollview.setSmoothScrollingEnabled(false);
                // Once per page load: a forward page starts at the top, and a previous page
                // scrolls to the bottom and stops the swipe spinner.
                if (!hasLoadedSearch) {
                    if (isLoadMore) {
                        search_list_lyrics_scrollview.scrollTo(0, 0);
                    } else {
                        search_load_previous.setRefreshing(false);
                        search_list_lyrics_scrollview.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                    hasLoadedSearch = true;
                }
                //since we are using it in search box, we are going to use that to check if it is still loading or not.
                if (dataSnapshot.getChildrenCount() == 0) {
                    // searchDone is true once the search view is collapsed, so results that arrive
                    // after that change nothing.
                    if (!searchDone) {
                        noLyricsfound.setVisibility(View.VISIBLE);
                        search_load_previous.setEnabled(false);
                        searchLoadMore.setVisibility(View.GONE);
                        searchListLyricsRecyclerView.setAdapter(null);
                        search_list_lyrics_scrollview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (!searchDone) {
                        noLyricsfound.setVisibility(View.GONE);
                        libraryIcon.setVisibility(View.GONE);
                        searchListLyricsRecyclerView.setAdapter(search_adapter);
                        // A full page means more titles may follow. For example, 150 rows show the
                        // load-more button, while 149 hide it.
                        if (dataSnapshot.getChildrenCount() >= search_listQueryLimit) {
                            searchLoadMore.setVisibility(View.VISIBLE);
                        } else {
                            searchLoadMore.setVisibility(View.GONE);
                        }
                        // Loading earlier pages is disabled on the first page of a search.
                        if (search_loadCounter == 0) {
                            search_load_previous.setEnabled(false);
                        } else {
                            search_load_previous.setEnabled(true);
                        }
                    }
                }

                // On the first page the loading text is hidden; on later pages the button's
                // "loading" label is put back to "load more".
                if (search_loadCounter == 0) {
                    loading.setVisibility(View.GONE);
                } else {
                    searchLoadMore.setText(getString(R.string.load_more));
                }
                // Lets the hint about loading previous pages show again for this page.
                searchLoadPreviousToastShown = false;

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Builds the main list's page query and adapter. isLoadMore true starts at lastTitleIndex and
     * takes 150 titles forward; false ends at firstTitleIndex and takes the 150 before it. The
     * first call from onCreate has lastTitleIndex empty, so it starts at the beginning of the
     * title order.
     */
    public void loadLyricsOnline(final Boolean isLoadMore) {

        if (isLoadMore) {
            // For example, if the last bound title is "Hero", the next page is the first 150
            // titles from "Hero" on, including "Hero" again because startAt is inclusive.
            listLyricsQuery = listLyricsRef.orderByChild("title").startAt(lastTitleIndex).limitToFirst(listQueryLimit);
        } else {
            // limitToLast takes the 150 titles closest to, and including, the current first title.
            listLyricsQuery = listLyricsRef.orderByChild("title").endAt(firstTitleIndex).limitToLast(listQueryLimit);
        }

        // The previous adapter's listeners are detached before the new adapter takes over.
        if (adapter != null) adapter.cleanup();
        adapter = new FirebaseRecyclerAdapter<TitleArtist, LyricsListFragment.LyricsViewHolder>(
                TitleArtist.class,
                R.layout.lyrics_list_online,
                LyricsListFragment.LyricsViewHolder.class,
                listLyricsQuery) {
            @Override
            protected void populateViewHolder(final LyricsListFragment.LyricsViewHolder lyricsViewHolder, final TitleArtist titleArtist, int position) {

                final String lyrics_id = getRef(position).getKey();

                if (titleArtist == null) {
                    bottomDivider.setVisibility(View.GONE);
                } else {
                    bottomDivider.setVisibility(View.VISIBLE);
                }

                // Same sharer photo lookup as in the search list: a one-time read of the user's
                // photo_url, loaded from Picasso's cache only.
                if (titleArtist.getShared_by() != null) {
                    lyricsViewHolder.profile_image.setVisibility(View.VISIBLE);
                    databaseReference.child("user/info").child(titleArtist.getShared_by()).child("photo_url").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                Picasso.with(context)
                                        .load(dataSnapshot.getValue().toString())
                                        .networkPolicy(NetworkPolicy.OFFLINE)
                                        .placeholder(R.drawable.profile_placeholder)
                                        .into(lyricsViewHolder.profile_image);
                                lyricsViewHolder.setOnClickToImage(context, titleArtist.getShared_by(), dataSnapshot.getValue().toString());
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
                } else {
                    lyricsViewHolder.profile_image.setVisibility(View.INVISIBLE);
                }

                lyricsViewHolder.title.setText(titleArtist.getTitle());
                // An "Unknown" artist leaves the row's artist text as the layout sets it.
                if (!artist_name.equals("Unknown")) {
                    lyricsViewHolder.artist.setText(artist_name);
                }

                lyricsViewHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadData(lyrics_id, titleArtist.getTitle(), artist_name, titleArtist.getShared_by());
                    }
                });

                // The bound first and last titles become the bounds of the next previous or
                // forward page query.
                if (position == getItemCount() - 1) {
                    lastTitleIndex = titleArtist.getTitle();
                }
                if (position == 0) {
                    firstTitleIndex = titleArtist.getTitle();
                }
            }
        };

        // A one-time read of the page query sets the empty state, the load-more button and the
        // swipe state.
        listLyricsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                list_lyrics_scrollview.setVisibility(View.GONE);
                list_lyrics_scrollview.setSmoothScrollingEnabled(false);
                // Once per load: a forward page scrolls to the top, and a previous page stops the
                // spinner and scrolls to the bottom.
                if (!hasLoaded) {
                    if (isLoadMore) {
                        list_lyrics_scrollview.scrollTo(0, 0);
                    } else {
                        load_previous.setRefreshing(false);
                        list_lyrics_scrollview.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                    hasLoaded = true;
                }
                // With no rows the library icon is shown; setStatusImage picks its online or
                // offline image.
                if (dataSnapshot.getChildrenCount() == 0) {
                    libraryIcon.setVisibility(View.VISIBLE);
                } else {
                    libraryIcon.setVisibility(View.GONE);
                    listLyricsRecyclerView.setAdapter(adapter);
                    // A full page of 150 shows load more, and a shorter page means the end of the
                    // titles.
                    if (dataSnapshot.getChildrenCount() >= listQueryLimit) {
                        loadMore.setVisibility(View.VISIBLE);
                    } else {
                        loadMore.setVisibility(View.GONE);
                    }
                    if (loadCounter == 0) {
                        load_previous.setEnabled(false);
                    } else {
                        load_previous.setEnabled(true);
                    }
                }

                // Unlike the search list, the main list is made visible right here, whether or not
                // it has rows.
                list_lyrics_scrollview.setVisibility(View.VISIBLE);
                // On the first page the loading text is hidden; on later pages the button label
                // goes back to "load more".
                if (loadCounter == 0) {
                    loading.setVisibility(View.GONE);
                } else {
                    loadMore.setText(getString(R.string.load_more));
                }
                loadPreviousToastShown = false;

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Opens ViewLyricsOnline for one lyrics entry. The artist extra is added only when non-null,
     * and the request code lets onActivityResult show an ad on return.
     */
    public void loadData(String lyrics_id, String title, String artist_name, String shared_by) {
        // passing data to the view activity
        Intent i = new Intent(context, ViewLyricsOnline.class);
        i.putExtra("_id", lyrics_id);
        i.putExtra("title", title);
        if (artist_name != null) {
            i.putExtra("artist", artist_name);
        }
        i.putExtra("shared_by", shared_by);
        startActivityForResult(i, viewLyricsRequestCode);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mAuth.addAuthStateListener(mAuthListener);
        // active is read by the timeout timer so it changes the UI only while the activity is
        // started.
        active = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mAuth.removeAuthStateListener(mAuthListener);
        active = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Re-added in onResume.
        mAuth.removeAuthStateListener(mAuthListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the connection listener added in setStatusImage.
        connectedRef.removeEventListener(connectionListener);
        adapter.cleanup();
        // The search adapter exists only after a search has run.
        if (search_adapter != null) search_adapter.cleanup();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //If there's no network available, reload the previous result after onResume()
        if ((loading.getVisibility() == View.VISIBLE || libraryIcon.getVisibility() == View.VISIBLE) && !Utils.isNetworkStatusAvailable(context) && searchDone) {
            listLyricsRecyclerView.setAdapter(adapter);
            list_lyrics_scrollview.setVisibility(View.VISIBLE);
        }
        mAuth.addAuthStateListener(mAuthListener);

        // Restarts the 8 second offline timeout while loading is still shown.
        if (loading.getVisibility() == View.VISIBLE) {
            progressCountDown(false);
        }
    }

    // switch the library icon according to the connection state
    private void setStatusImage() {
        // This listener stays attached until the activity is destroyed, so the icon follows every
        // later change in connection state.
        connectionListener = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The connected value is true while the client is connected to the database, and
                // the flag and icon follow it.
                if (snapshot.getValue(Boolean.class)) {
                    isConnected = true;
                    libraryIcon.setImageDrawable(getResources().getDrawable(R.drawable.library_icon));
                } else {
                    isConnected = false;
                    libraryIcon.setImageDrawable(getResources().getDrawable(R.drawable.no_connection_icon));
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    /**
     * Sets up the toolbar search view: submitting normalizes the query and starts a prefix search,
     * and collapsing it ends the search and clears the search list.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_search, menu);
        //Search Bar
        final MenuItem item = menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // The hint shows the artist name in white through an HTML font tag.
        searchView.setQueryHint(Html.fromHtml("<font color = #ffffff>" + artist_name + "</font>"));
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Asks the keyboard to capitalize each word as it is typed.
        searchView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (!query.isEmpty()) {
                    try {
                        searchDone = false;
                        loading.setVisibility(View.VISIBLE);

                        // Database string ordering is case-sensitive, so the prefix is rebuilt in
                        // title case: trimmed, lowercased, runs of spaces collapsed, then split
                        // into words. For example, "  hello   WORLD" becomes "Hello World".
                        String[] words = query.trim().toLowerCase().replaceAll(" +", " ").split(" ");
                        StringBuilder sb = new StringBuilder();
                        for (String word : words) {
                            // An all-space query leaves one empty word, whose substring throws;
                            // the catch below then shows a toast.
                            String temp = word.substring(0, 1);
                            // words starting with punctuation keep it and capitalize the following character
                            if (!temp.matches("[a-zA-Z.? ]*")) {
                                if (word.length() != 1) {
                                    temp += word.substring(1, 2).toUpperCase() + word.substring(2);
                                }
                            } else {
                                temp = temp.toUpperCase() + word.substring(1);
                            }
                            sb.append(temp + " ");
                        }

                        // Takes focus off the search field once the query is submitted.
                        searchView.clearFocus();
                        search_load_previous.setVisibility(View.VISIBLE);
                        // A new search starts on its first page.
                        search_loadCounter = 0;
                        // Clearing hasLoadedSearch makes the first result scroll the search list
                        // to the top.
                        hasLoadedSearch = false;
                        searchLoadLyricsOnline(sb.toString().trim(), true);
                    } catch (Exception e) {
                        // Any exception is shown to the user as a toast with its text.
                        Utils.showToast(context, String.valueOf(e));
                    }
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Editing the query hides the "no lyrics found" message from the last search.
                noLyricsfound.setVisibility(View.GONE);
                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(item,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Setting searchDone tells pending search results to change nothing, and
                        // lets the offline checks act on the main list again.
                        searchDone = true;
                        if (searchListLyricsRecyclerView != null) {
                            loading.setVisibility(View.GONE);
                        }
                        search_load_previous.setVisibility(View.GONE);
                        searchListLyricsRecyclerView.setAdapter(null);
                        searchLoadMore.setVisibility(View.GONE);
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;
                    }
                });

        return true;
    }

    /**
     * Lets swipe to load previous work only at the top of the list and only past the first page.
     * The scroll listener is attached on the first touch, and attached again to a fresh observer
     * if the old one is no longer alive.
     */
    private void scrollviewReachingOnTop() {
        final ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = list_lyrics_scrollview.getScrollY();
                if (scrollY == 0) {
                    // The hint toast shows once per loaded page; loadLyricsOnline resets the flag.
                    if (loadCounter != 0) {
                        load_previous.setEnabled(true);
                        if (!loadPreviousToastShown) {
                            Utils.loadPreviousToast(ArtistLyricsList.this, context, true);
                            loadPreviousToastShown = true;
                        }
                    }
                } else {
                    // Away from the top, swipe is disabled so scrolling up doesn't start a load.
                    load_previous.setEnabled(false);
                }
            }
        };

        list_lyrics_scrollview.setOnTouchListener(new View.OnTouchListener() {
            private ViewTreeObserver observer;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (observer == null) {
                    observer = list_lyrics_scrollview.getViewTreeObserver();
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                } else if (!observer.isAlive()) {
                    observer.removeOnScrollChangedListener(onScrollChangedListener);
                    observer = list_lyrics_scrollview.getViewTreeObserver();
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                }
                // Returning false passes the touch on so the scroll view still scrolls.
                return false;
            }
        });
    }

    /**
     * Search-list copy of scrollviewReachingOnTop, using search_loadCounter and the search flags.
     */
    private void searchScrollviewReachingOnTop() {
        final ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = search_list_lyrics_scrollview.getScrollY();
                if (scrollY == 0) {
                    if (search_loadCounter != 0) {
                        search_load_previous.setEnabled(true);
                        if (!searchLoadPreviousToastShown) {
                            Utils.loadPreviousToast(ArtistLyricsList.this, context, true);
                            searchLoadPreviousToastShown = true;
                        }
                    }
                } else {
                    search_load_previous.setEnabled(false);
                }
            }
        };

        search_list_lyrics_scrollview.setOnTouchListener(new View.OnTouchListener() {
            private ViewTreeObserver observer;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (observer == null) {
                    observer = search_list_lyrics_scrollview.getViewTreeObserver();
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                } else if (!observer.isAlive()) {
                    observer.removeOnScrollChangedListener(onScrollChangedListener);
                    observer = search_list_lyrics_scrollview.getViewTreeObserver();
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                }
                // Returning false passes the touch on so the scroll view still scrolls.
                return false;
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the upload login flow, opens LocalLyrics in upload mode for this artist with the
        // user id, whatever the result code is.
        if (requestCode == uploadLoginRequestCode) {
            Intent i = new Intent(context, LocalLyrics.class);
            i.putExtra("upload", true);
            i.putExtra("uId", uId);
            i.putExtra("artist_id", artist_id);
            i.putExtra("artist_name", artist_name);
            startActivity(i);
        } else if (requestCode == viewLyricsRequestCode) {
            // After viewing lyrics, an ad is offered only while the network is available.
            if (Utils.isNetworkStatusAvailable(context)) {
                Ads.displayAds(context, sharedPreferences);
            }
        }
    }

    /***** CountDown Timer ******/
    private void progressCountDown(boolean download) {
        final boolean downloadState = download;
        new CountDownTimer(8000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (active) {
                    // The download path dismisses the progress dialog and shows the no-content
                    // toast.
                    if (downloadState) {
                        if (loadingDialog.isShowing()) {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            Toast.makeText(context, R.string.no_load_content, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // If loading is still shown, the device is offline and no search is open,
                        // the loading text is replaced by the no-connection icon and a toast.
                        if (loading.getVisibility() == View.VISIBLE && !Utils.isNetworkStatusAvailable(context) && searchDone) {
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
