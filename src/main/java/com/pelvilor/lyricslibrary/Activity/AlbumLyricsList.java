/*
 * Shows the lyrics of one album from the Firebase Realtime Database as a paged list ordered by
 * title, with a second paged list for a title-prefix search, and opens the chosen lyrics in
 * ViewLyricsOnline. onCreate reads the album from the launching intent, builds the reference
 * prod/album/info/<album_id>/lyrics and loads the first page. The Load more button and the
 * pull-down at the top of each scroll view page forward and back. Each page builds a fresh
 * FirebaseRecyclerAdapter whose row binding records the first and last titles, which the next
 * query starts or ends at, while a one-shot read of the same query picks the visible controls and
 * restores the scroll position. Search mirrors this with its own search_ fields and draws results
 * only while searchDone is false; a connection watcher, an 8-second loading timeout and a banner
 * ad adjust the remaining views.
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
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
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

public class AlbumLyricsList extends AppCompatActivity {

    static final int uploadLoginRequestCode = 2;
    /**
     * Request code for ViewLyricsOnline; onActivityResult matches it to decide whether to show ads
     * when the user comes back.
     */
    static final int viewLyricsRequestCode = 3;
    static String TAG = "AlbumLyricsList";
    /**
     * Adapters for the album list and the search list. Each new page calls cleanup() on the old
     * adapter before replacing it, so only the current page's query stays attached.
     */
    FirebaseRecyclerAdapter<TitleArtist, LyricsListFragment.LyricsViewHolder> adapter, search_adapter;
    private RecyclerView listLyricsRecyclerView, searchListLyricsRecyclerView;
    Toolbar toolbar;
    TextView noLyricsfound, loading;
    SharedPreferences sharedPreferences;
    FrameLayout bottomDivider, search_bottomDivider;
    Context context;
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    DatabaseReference databaseReference, listLyricsRef, connectedRef;
    ValueEventListener connectionListener;
    StorageReference storageRef, profileImageRef;
    FirebaseStorage storage;
    ProgressDialog loadingDialog;
    LyricsRepo repo;
    String uId = "", album_id, album_title, artist_name;
    /**
     * loadCounter and search_loadCounter count the pages loaded forward past the first. At 0 the
     * first page is on screen, so the pull-to-load-previous is disabled and the first result hides
     * the loading label. The query limits are the page size, and a page with fewer rows than the
     * limit hides Load more.
     */
    int accountType, directory_id = 0, loadCounter = 0, search_loadCounter = 0, listQueryLimit = 150, search_listQueryLimit = 150;
    /**
     * Boundary titles of the page on screen, written during row binding. lastTitleIndex is where
     * the next page starts and firstTitleIndex is where the previous page ends. search_prefix is
     * the normalized search text that bounds every search page.
     */
    String lastTitleIndex = "", firstTitleIndex = "", search_lastTitleIndex = "", search_firstTitleIndex = "", search_prefix = "";
    /**
     * hasLoaded and hasLoadedSearch make the scroll repositioning run once per request, and every
     * caller resets them to false before loading. active is true between onStart and onStop, so
     * the timeout leaves the views of a stopped activity alone.
     */
    Boolean active = false, hasLoaded = false, hasLoadedSearch = false;
    Lyrics lyrics;
    Query listLyricsQuery, searchListLyricsQuery;
    SearchView searchView;
    MenuItem searchItem;
    ScrollView list_lyrics_scrollview, search_list_lyrics_scrollview;
    /**
     * searchDone is false from a query submit until the search view collapses, and search results
     * change the views only while it is false. The two toast flags limit the load-previous hint to
     * once per loaded page.
     */
    Boolean loadPreviousToastShown, searchLoadPreviousToastShown, searchDone = true;
    RelativeLayout adPlaceholder;
    SwipeRefreshLayout load_previous, search_load_previous;
    Button loadMore, searchLoadMore;
    Boolean isSignIn = false;
    ImageView libraryIcon;

    /**
     * Mirrors the .info/connected value and is written by setStatusImage.
     */
    private boolean isConnected;

    private AdView mAdView;

    /**
     * Loads one page of search results. When load_more is true, it loads forward from
     * search_lastTitleIndex or starts a prefix search if a filter is given. When load_more is
     * false, it loads the page ending at search_firstTitleIndex. Both pages stay within the prefix
     * of the current search (search_prefix).
     */
    public void searchLoadLyricsOnline(final String filter, final Boolean load_more) {

        // Each call replaces the search scroll view's touch listener with a new one, which
        // attaches the top-of-list scroll handling.
        searchScrollviewReachingOnTop();

        if (load_more) {

            if (filter.isEmpty()) {
                // startAt is inclusive, so the title that ended the previous page is bound again
                // as the first row of this page. The same holds for the main list.
                searchListLyricsQuery = listLyricsRef.orderByChild("title")
                        .startAt(search_lastTitleIndex)
                        .endAt(search_prefix + "\uf8ff")
                        .limitToFirst(search_listQueryLimit);
            } else {
                // Prefix match on the title
                searchListLyricsQuery = listLyricsRef.orderByChild("title")
                        .startAt(filter)
                        .endAt(filter + "\uf8ff")
                        .limitToFirst(search_listQueryLimit);
            }

        } else {
            // The previous page is the last search_listQueryLimit titles of the prefix range up to
            // and including the current first title. With a limit of 150, that is the 150 titles
            // ending at search_firstTitleIndex.
            searchListLyricsQuery = listLyricsRef.orderByChild("title")
                    .startAt(search_prefix)
                    .endAt(search_firstTitleIndex)
                    .limitToLast(search_listQueryLimit);
        }

        // Detach the previous page's adapter from its query before building the new one.
        if (search_adapter != null) {
            search_adapter.cleanup();
        }
        search_adapter = new FirebaseRecyclerAdapter<TitleArtist, LyricsListFragment.LyricsViewHolder>(TitleArtist.class, R.layout.lyrics_list_online, LyricsListFragment.LyricsViewHolder.class, searchListLyricsQuery) {
            @Override
            protected void populateViewHolder(final LyricsListFragment.LyricsViewHolder lyricsViewHolder, final TitleArtist titleArtist, final int position) {
                // Key of the lyrics node under the album, passed to loadData when the row is
                // clicked.
                final String lyrics_id = getRef(position).getKey();
                if (titleArtist == null) {
                    search_bottomDivider.setVisibility(View.GONE);
                } else {
                    search_bottomDivider.setVisibility(View.VISIBLE);
                }
                // A row shared by a user shows that user's photo, read once from
                // user/info/<uid>/photo_url. Picasso's OFFLINE policy loads it from its cache
                // only, showing the placeholder meanwhile. A row with no sharer makes the image
                // INVISIBLE, so the row keeps its space.
                if (titleArtist.getShared_by() != null) {
                    lyricsViewHolder.profile_image.setVisibility(View.VISIBLE);
                    databaseReference.child("user/info").child(titleArtist.getShared_by()).child("photo_url").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                Picasso.with(AlbumLyricsList.this).load(dataSnapshot.getValue().toString()).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.drawable.profile_placeholder).into(lyricsViewHolder.profile_image);

                                // The image click is attached only after the photo URL is known,
                                // because the click needs that URL.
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
                // Artists stored as "Unknown" are not displayed; the row's artist text is cleared.
                if (titleArtist.getArtist() != null && !titleArtist.getArtist().equals("Unknown")) {
                    lyricsViewHolder.artist.setText(titleArtist.getArtist());
                } else {
                    lyricsViewHolder.artist.setText("");
                }

                lyricsViewHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadData(lyrics_id, titleArtist.getTitle(), titleArtist.getArtist(), titleArtist.getShared_by());
                    }
                });
                // The last bound row stores the page's end title for Load more and shows the
                // scroll view again, which onDataChange hid.
                if (position == getItemCount() - 1) {
                    search_lastTitleIndex = titleArtist.getTitle();
                    search_list_lyrics_scrollview.setVisibility(View.VISIBLE);
                }

                // Row 0 stores the start title that the load-previous query ends at.
                if (position == 0) {
                    search_firstTitleIndex = titleArtist.getTitle();
                }
            }
        };

        // A separate one-shot read of the same query handles the page as a whole. It hides the
        // list until the last row binds, positions the scroll view, and uses the child count to
        // pick which controls show.
        searchListLyricsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                search_list_lyrics_scrollview.setVisibility(View.GONE);

                search_list_lyrics_scrollview.setSmoothScrollingEnabled(false);


                // This runs once per request. A forward page starts at the top. For a previous
                // page it scrolls to the bottom and then 170 pixels up, posted so it runs after
                // layout, which leaves the view near the last rows, next to the page the user
                // left.
                if (!hasLoadedSearch) {


                    if (load_more) {
                        search_list_lyrics_scrollview.scrollTo(0, 0);
                    } else {
                        search_load_previous.setRefreshing(false);
                        search_list_lyrics_scrollview.post(new Runnable() {
                            @Override
                            public void run() {
                                search_list_lyrics_scrollview.fullScroll(ScrollView.FOCUS_DOWN);
                                search_list_lyrics_scrollview.scrollTo(0, search_list_lyrics_scrollview.getScrollY() - 170);
                            }
                        });
                    }

                    hasLoadedSearch = true;

                }

                // An empty search result shows the not-found text, disables paging and removes the
                // adapter. Both branches are skipped once searchDone is true, so a reply that
                // arrives after the search view collapsed changes nothing.
                if (dataSnapshot.getChildrenCount() == 0) {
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
                        // A full page (150 rows with a limit of 150) may have more titles after
                        // it, so Load more stays visible. A page of 149 rows means the prefix
                        // range is used up.
                        if (dataSnapshot.getChildrenCount() < search_listQueryLimit) {
                            searchLoadMore.setVisibility(View.GONE);
                        } else {
                            searchLoadMore.setVisibility(View.VISIBLE);
                        }
                        // Pulling down for the previous page is only possible after at least one
                        // forward page.
                        if (search_loadCounter == 0) {
                            search_load_previous.setEnabled(false);
                        } else {
                            search_load_previous.setEnabled(true);
                        }
                    }
                }

                // On the first page the initial loading label goes away. On later pages the Load
                // more text, which was switched to loading on click, is restored.
                if (search_loadCounter == 0) {
                    loading.setVisibility(View.GONE);
                } else {
                    searchLoadMore.setText(getString(R.string.load_more));
                }
                // Re-arm the top-of-list toast for the page just loaded.
                searchLoadPreviousToastShown = false;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Loads one page of the album's lyrics by title. When load_more is true it loads forward from
     * lastTitleIndex; otherwise it loads the listQueryLimit titles up to and including
     * firstTitleIndex. Row binding and the one-shot read work as in searchLoadLyricsOnline, but
     * without prefix bounds or the searchDone gate.
     */
    public void loadLyricsOnline(final Boolean load_more) {

        if (load_more) {
            listLyricsQuery = listLyricsRef.orderByChild("title").startAt(lastTitleIndex).limitToFirst(listQueryLimit);
        } else {
            listLyricsQuery = listLyricsRef.orderByChild("title").endAt(firstTitleIndex).limitToLast(listQueryLimit);
        }

        if (adapter != null) {
            adapter.cleanup();
        }
        adapter = new FirebaseRecyclerAdapter<TitleArtist, LyricsListFragment.LyricsViewHolder>(TitleArtist.class, R.layout.lyrics_list_online, LyricsListFragment.LyricsViewHolder.class, listLyricsQuery) {
            @Override
            protected void populateViewHolder(final LyricsListFragment.LyricsViewHolder lyricsViewHolder, final TitleArtist titleArtist, final int position) {
                final String lyrics_id = getRef(position).getKey();
                if (titleArtist == null) {
                    bottomDivider.setVisibility(View.GONE);
                } else {
                    bottomDivider.setVisibility(View.VISIBLE);
                }
                if (titleArtist.getShared_by() != null) {
                    lyricsViewHolder.profile_image.setVisibility(View.VISIBLE);
                    databaseReference.child("user/info").child(titleArtist.getShared_by()).child("photo_url").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                Picasso.with(AlbumLyricsList.this).load(dataSnapshot.getValue().toString()).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.drawable.profile_placeholder).into(lyricsViewHolder.profile_image);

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
                if (titleArtist.getArtist() != null && !titleArtist.getArtist().equals("Unknown")) {
                    lyricsViewHolder.artist.setText(titleArtist.getArtist());
                } else {
                    lyricsViewHolder.artist.setText("");
                }

                lyricsViewHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadData(lyrics_id, titleArtist.getTitle(), titleArtist.getArtist(), titleArtist.getShared_by());
                    }
                });
                if (position == getItemCount() - 1) {
                    lastTitleIndex = titleArtist.getTitle();
                    list_lyrics_scrollview.setVisibility(View.VISIBLE);
                }

                if (position == 0) {
                    firstTitleIndex = titleArtist.getTitle();
                }
            }
        };

        listLyricsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                list_lyrics_scrollview.setVisibility(View.GONE);

                list_lyrics_scrollview.setSmoothScrollingEnabled(false);

                if (!hasLoaded) {
                    if (load_more) {
                        list_lyrics_scrollview.scrollTo(0, 0);
                    } else {
                        load_previous.setRefreshing(false);
                        list_lyrics_scrollview.post(new Runnable() {
                            @Override
                            public void run() {
                                list_lyrics_scrollview.fullScroll(ScrollView.FOCUS_DOWN);
                                list_lyrics_scrollview.scrollTo(0, list_lyrics_scrollview.getScrollY() - 170);
                            }
                        });
                    }
                    hasLoaded = true;
                }

                // Unlike search, an empty album shows the library icon, whose image setStatusImage
                // picks from the connection state.
                if (dataSnapshot.getChildrenCount() == 0) {
                    libraryIcon.setVisibility(View.VISIBLE);
                } else {
                    // The adapter is attached only after the read confirms rows, and attaching it
                    // is what makes the rows bind and record the boundary titles.
                    listLyricsRecyclerView.setAdapter(adapter);
                    libraryIcon.setVisibility(View.GONE);
                    if (dataSnapshot.getChildrenCount() < listQueryLimit) {
                        loadMore.setVisibility(View.GONE);
                    } else {
                        loadMore.setVisibility(View.VISIBLE);
                    }
                    if (loadCounter == 0) {
                        load_previous.setEnabled(false);
                    } else {
                        load_previous.setEnabled(true);
                    }
                }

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
     * Opens ViewLyricsOnline for one row. The artist extra is left out when it is null, and the
     * return reaches onActivityResult under viewLyricsRequestCode.
     */
    public void loadData(String id, String title, String artist, String shared_by) {

        Intent intent = new Intent(this, ViewLyricsOnline.class);
        intent.putExtra("_id", id);
        intent.putExtra("title", title);
        if (artist != null) {
            intent.putExtra("artist", artist);
        }
        intent.putExtra("shared_by", shared_by);
        startActivityForResult(intent, viewLyricsRequestCode);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_lyrics_list);

        // Kept as a field so the anonymous callbacks below can reach the activity as a Context.
        context = AlbumLyricsList.this;
        adPlaceholder = findViewById(R.id.adPlaceholder);

        // .info/connected is the Realtime Database's built-in connection flag, which
        // setStatusImage watches. All other reads go under the prod node.
        connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        databaseReference = FirebaseDatabase.getInstance().getReference().child("prod");

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        loading = findViewById(R.id.loading);
        // Starts the 8-second timeout for the first load while the loading label is shown.
        progressCountDown(false);


        bottomDivider = findViewById(R.id.listBottomDivider);
        // Divider height set to 1dp, converted to pixels.
        bottomDivider.getLayoutParams().height = Utils.dpToPx(this, 1);
        bottomDivider.setVisibility(View.GONE);

        search_bottomDivider = findViewById(R.id.search_listBottomDivider);
        search_bottomDivider.getLayoutParams().height = Utils.dpToPx(AlbumLyricsList.this, 1);
        search_bottomDivider.setVisibility(View.GONE);

        libraryIcon = findViewById(R.id.onlineLibraryIcon);
        libraryIcon.setVisibility(View.GONE);

        list_lyrics_scrollview = findViewById(R.id.list_lyrics_scrollview);
        search_list_lyrics_scrollview = findViewById(R.id.search_list_lyrics_scrollview);
        noLyricsfound = findViewById(R.id.noLyricsfound);
        noLyricsfound.setVisibility(View.GONE);

        load_previous = findViewById(R.id.load_previous);
        load_previous.setColorSchemeColors(getResources().getColor(R.color.colorPrimaryDark));
        // The pull-down loads the previous page only after a forward page; otherwise it just stops
        // the spinner. For example, after two Load more clicks loadCounter is 2, and one pull-down
        // loads the page ending at firstTitleIndex and leaves it at 1.
        load_previous.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (loadCounter != 0) {
                    hasLoaded = false;
                    loadLyricsOnline(false);
                    loadCounter--;
                } else {
                    load_previous.setRefreshing(false);
                }

            }
        });

        search_load_previous = findViewById(R.id.search_load_previous);
        search_load_previous.setVisibility(View.GONE);
        search_load_previous.setColorSchemeColors(getResources().getColor(R.color.colorPrimaryDark));
        search_load_previous.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (search_loadCounter != 0) {
                    hasLoadedSearch = false;
                    // Paging calls pass an empty filter. Further pages continue from the stored
                    // boundary title, within the current search's prefix range.
                    searchLoadLyricsOnline("", false);
                    search_loadCounter--;
                } else {
                    search_load_previous.setRefreshing(false);
                }

            }
        });

        loadMore = findViewById(R.id.loadMore);
        loadMore.setVisibility(View.GONE);
        // loadCounter is incremented before loading, so the result enables the pull-down and
        // restores the button text instead of hiding the loading label.
        loadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadMore.setText(getString(R.string.loading));
                loadCounter++;
                hasLoaded = false;
                loadLyricsOnline(true);

            }
        });

        searchLoadMore = findViewById(R.id.search_loadMore);
        searchLoadMore.setVisibility(View.GONE);
        searchLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchLoadMore.setText(getString(R.string.loading));
                search_loadCounter++;
                hasLoadedSearch = false;
                searchLoadLyricsOnline("", true);

            }
        });

        toolbar = findViewById(R.id.list_lyrics_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's up arrow simply closes this activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        listLyricsRecyclerView = findViewById(R.id.list_lyrics_recycler_view);
        listLyricsRecyclerView.setNestedScrollingEnabled(false);

        searchListLyricsRecyclerView = findViewById(R.id.search_list_lyrics_recycler_view);
        searchListLyricsRecyclerView.setNestedScrollingEnabled(false);


        Intent intent = getIntent();
        // album_id selects the database node. album_title is used for the toolbar title and the
        // search hint.
        album_id = intent.getStringExtra("album_id");
        album_title = intent.getStringExtra("album_title");
        // artist_name is set only when the intent carries it.
        if (intent.getStringExtra("artist_name") != null) {
            artist_name = intent.getStringExtra("artist_name");
        }

        getSupportActionBar().setTitle(album_title);

        mAuth = FirebaseAuth.getInstance();
        // Keeps uId and isSignIn in step with the signed-in user. The listener is added in onStart
        // and onResume and removed in onPause and onStop.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    uId = mAuth.getCurrentUser().getUid();
                    isSignIn = true;
                } else {
                    uId = null;
                    isSignIn = false;
                }
            }
        };

        listLyricsRef = databaseReference.child("album/info").child(album_id).child("lyrics");
        // keepSynced(false) leaves this location out of the database's offline sync.
        listLyricsRef.keepSynced(false);

        // Both lists sit inside scroll views with nested scrolling off, so the scroll views do the
        // scrolling and fire the top-of-list paging listeners.
        listLyricsRecyclerView.setHasFixedSize(true);
        listLyricsRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        listLyricsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        listLyricsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        searchListLyricsRecyclerView.setHasFixedSize(true);
        searchListLyricsRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        searchListLyricsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        searchListLyricsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // The connection watcher is registered before the first load, so the library icon already
        // has the right image when an empty result shows it.
        setStatusImage();

        loadLyricsOnline(true);

        scrollviewReachingOnTop();

        // The ad slot takes no space until an ad loads or opens, and closing the ad collapses it
        // again.
        adPlaceholder.getLayoutParams().height = 0;

        mAdView = findViewById(R.id.adView);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                adPlaceholder.getLayoutParams().height = 0;
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                adPlaceholder.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adPlaceholder.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            }
        });

        Ads.requestBannerAd(getApplicationContext(), sharedPreferences, mAdView);
        Ads.loadAds(context, sharedPreferences);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mAuth.addAuthStateListener(mAuthListener);
        // Marks the activity as started for the timeout in progressCountDown.
        active = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mAuth.removeAuthStateListener(mAuthListener);
        active = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAuth.addAuthStateListener(mAuthListener);
        // Restarts the timeout if the loading label is still shown on return. For example, a timer
        // that ended while the activity was stopped did nothing because active was false.
        if (loading.getVisibility() == View.VISIBLE) {
            progressCountDown(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAuth.removeAuthStateListener(mAuthListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the connection listener, which otherwise stays registered. adapter is always
        // set, because onCreate loads the first page.
        connectedRef.removeEventListener(connectionListener);
        adapter.cleanup();
        if (search_adapter != null) {
            search_adapter.cleanup();
        }
    }

    /**
     * Watches .info/connected for the activity's lifetime, records it in isConnected and sets
     * libraryIcon to the library or the no-connection image.
     */
    private void setStatusImage() {
        connectionListener = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // This listener stays registered until the activity is destroyed and only swaps
                // the icon. The icon is shown elsewhere when a list is empty or loading fails.
                boolean connected = snapshot.getValue(Boolean.class);
                if (connected) {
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
     * The pull-to-load-previous is enabled only while the scroll view is at its top and a forward
     * page exists, with a one-time toast per page. Away from the top it is disabled, so the pull
     * gesture cannot fire mid-list.
     */
    private void scrollviewReachingOnTop() {
        final ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (list_lyrics_scrollview.getScrollY() == 0) {
                    if (loadCounter != 0) {
                        load_previous.setEnabled(true);
                        if (!loadPreviousToastShown) {
                            Utils.loadPreviousToast(AlbumLyricsList.this, context, true);
                            loadPreviousToastShown = true;
                        }
                    }
                } else {
                    load_previous.setEnabled(false);
                }
            }
        };
        // The scroll listener is attached on the first touch, and moved to a fresh observer if the
        // old one is no longer alive. Returning false lets the scroll view still handle the touch.
        list_lyrics_scrollview.setOnTouchListener(new View.OnTouchListener() {
            private ViewTreeObserver observer;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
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
     * Search counterpart of scrollviewReachingOnTop, driven by search_loadCounter,
     * search_load_previous and searchLoadPreviousToastShown.
     */
    private void searchScrollviewReachingOnTop() {
        final ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (search_list_lyrics_scrollview.getScrollY() == 0) {
                    if (search_loadCounter != 0) {
                        search_load_previous.setEnabled(true);
                        if (!searchLoadPreviousToastShown) {
                            Utils.loadPreviousToast(AlbumLyricsList.this, context, true);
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
            public boolean onTouch(View view, MotionEvent motionEvent) {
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

    /**
     * Sets up the search action. Submitting a query starts a prefix search, and collapsing the
     * action view ends it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_search, menu);

        // Get the SearchView and set the searchable configuration
        searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // The hint shows the album title in white text.
        searchView.setQueryHint(Html.fromHtml("<font color = #ffffff>" + album_title + "</font>"));
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (!query.trim().isEmpty()) {
                    searchDone = false;
                    String firstLetter;
                    StringBuilder sb = new StringBuilder();
                    loading.setVisibility(View.VISIBLE);
                    // Capitalize each word of the query to match stored titles
                    String[] words = query.trim().toLowerCase().replaceAll(" +", " ").split(" ");
                    for (String s : words) {
                        firstLetter = s.substring(0, 1);
                        if (!firstLetter.matches("[a-zA-Z.? ]*")) {
                            if (s.length() != 1) {
                                firstLetter = firstLetter + s.substring(1, 2).toUpperCase() + s.substring(2);
                            }
                        } else {
                            firstLetter = firstLetter.toUpperCase() + s.substring(1);
                        }
                        // The trailing space this leaves is removed by the trim when search_prefix
                        // is set.
                        sb.append(firstLetter + " ");
                    }

                    searchView.clearFocus();
                    // The search pull-down view is shown only while a search is active; collapsing
                    // the search view hides it again.
                    search_load_previous.setVisibility(View.VISIBLE);
                    // A new search always starts with the first page of the prefix range, from the
                    // same paging state as the first search.
                    search_loadCounter = 0;
                    hasLoadedSearch = false;
                    search_firstTitleIndex = search_lastTitleIndex = "";
                    search_prefix = sb.toString().trim();
                    // The first page passes the prefix as the filter, so the query covers every
                    // title that begins with it.
                    searchLoadLyricsOnline(search_prefix, true);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                noLyricsfound.setVisibility(View.GONE);
                // Returning false leaves the rest of the text-change handling to the SearchView.
                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // searchDone set to true stops pending search replies from changing the views. The
                // loading label is hidden only if a search adapter is attached, and returning true
                // lets the view collapse.
                searchDone = true;
                if (searchListLyricsRecyclerView.getAdapter() != null) {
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a return from ViewLyricsOnline, and only with network available, leads to
        // Ads.displayAds.
        if (requestCode == viewLyricsRequestCode) {
            if (Utils.isNetworkStatusAvailable(context)) {
                Ads.displayAds(context, sharedPreferences);
            }
        }
    }

    /**
     * Starts an 8-second timer and ignores its ticks. When the timer ends while the activity is
     * started, isUpload selects between the loading dialog and the loading label. On the label
     * path, if loading is still shown, there is no network and no search is running, the spinner
     * is replaced by a toast and the no-connection icon.
     */
    private void progressCountDown(final boolean isUpload) {
        new CountDownTimer(8000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (active) {
                    if (isUpload) {
                        if (loadingDialog.isShowing()) {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            Toast.makeText(context, R.string.no_load_content, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (loading.getVisibility() == View.VISIBLE) {
                            if (!Utils.isNetworkStatusAvailable(context)) {
                                if (searchDone) {
                                    Toast.makeText(context, R.string.no_load_content, Toast.LENGTH_SHORT).show();
                                    loading.setVisibility(View.GONE);
                                    libraryIcon.setVisibility(View.VISIBLE);
                                    libraryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.no_connection_icon));
                                }
                            }
                        }
                    }
                }
            }
        }.start();
    }
}
