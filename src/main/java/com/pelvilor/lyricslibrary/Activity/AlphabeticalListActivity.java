/*
 * Shows a paged, alphabetical list of either artists or albums from the Firebase Realtime Database
 * "prod" node, picking the kind from the "actionId" extra and the start from the "index" extra.
 * Each page is a query of up to listQueryLimit children. While the adapter binds rows it records
 * the first and last names, which seed the next forward query (startAt the last name) or the
 * previous backward query (endAt the first name). The Load More button steps forward and raises
 * loadCounter, and pull-to-refresh steps back and lowers it. A separate one-shot read of each
 * query sets the empty icon, divider, Load More button and scroll position, and a 20-second timer
 * shows an offline state if nothing has loaded.
 */
package com.pelvilor.lyricslibrary.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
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
import com.pelvilor.lyricslibrary.Models.Album;
import com.pelvilor.lyricslibrary.Models.Artist;
import com.pelvilor.lyricslibrary.Module.SimpleDividerItemDecoration;
import com.pelvilor.lyricslibrary.Module.Utils;
import com.pelvilor.lyricslibrary.R;

public class AlphabeticalListActivity extends AppCompatActivity {

    static final String TAG = "AlphabeticalList";
    DatabaseReference databaseReference, connectedRef;
    FirebaseRecyclerAdapter<Album, AlbumViewHolder> albumAdapter;
    Query query;
    private RecyclerView recyclerView;
    /**
     * Page boundaries: lastNameIndex is the name of the last bound row and firstNameIndex the name
     * of the first. Firebase startAt and endAt are inclusive, so the boundary entry itself is part
     * of the next or previous page's range.
     */
    String lastNameIndex = "", firstNameIndex = "";
    FirebaseRecyclerAdapter<Artist, ArtistViewHolder> artistAdapter;
    ScrollView scrollview;
    /**
     * Page size. A result with fewer children than this hides Load More: 100 children keep the
     * button, 99 hide it.
     */
    int listQueryLimit = 100;
    SwipeRefreshLayout load_previous;
    Button loadMore;
    FrameLayout bottomDivider;
    /**
     * Number of forward pages past the first. At 0, pull-to-refresh stays disabled and a finished
     * load hides the initial loading text instead of restoring the Load More label.
     */
    int loadCounter = 0;
    TextView loading;
    String actionId;
    String index;
    ImageView libraryIcon;
    Context context;
    int directory_id = 0;
    SharedPreferences preferences;
    /**
     * hasLoaded makes the scroll adjustment run once per request, and each request resets it to
     * false. loadPreviousToastShown limits the "load previous" hint to once per loaded page.
     */
    boolean hasLoaded, loadPreviousToastShown, isFirstOnlineAccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alphabetical_list);

        context = this;

        Intent intent = getIntent();
        // getStringExtra returns null when an extra is absent, so the caller must supply both
        // "actionId" and "index".
        actionId = intent.getStringExtra("actionId");
        index = intent.getStringExtra("index");
        // "#" becomes an empty start key, so the first query starts from the beginning of the name
        // ordering rather than from a letter.
        if (index.equals("#")) {
            lastNameIndex = "";
        } else {
            lastNameIndex = index;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Capitalises only the first character, e.g. "artist" becomes "Artist". It needs a
        // non-empty actionId.
        String title = actionId.substring(0,1).toUpperCase() + actionId.substring(1);
        getSupportActionBar().setTitle(title);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        // Every list query below reads under the "prod" child.
        databaseReference = FirebaseDatabase.getInstance().getReference().child("prod");
        loading = findViewById(R.id.loading);
        libraryIcon = findViewById(R.id.libraryIcon);
        libraryIcon.setVisibility(View.GONE);

        bottomDivider = findViewById(R.id.listBottomDivider);
        // Sets the divider to 1 dp, converted to pixels for this screen.
        bottomDivider.getLayoutParams().height = Utils.dpToPx(this, 1);
        bottomDivider.setVisibility(View.GONE);

        loadMore = findViewById(R.id.loadMore);
        loadMore.setVisibility(View.GONE);
        // The label and counter change before the query is issued, so the listener sees the new
        // page number. It then restores the "load more" label once the data arrives.
        loadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore.setText(getString(R.string.loading));
                hasLoaded = false;
                loadCounter++;
                if(actionId.equals("artist")) {
                    loadArtist(true);
                } else {
                    loadAlbum(true);
                }
            }
        });

        scrollview = (ScrollView) findViewById(R.id.scrollview);
        recyclerView = findViewById(R.id.recycler_view);

        recyclerView.setNestedScrollingEnabled(false);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        load_previous = findViewById(R.id.load_previous);
        load_previous.setColorSchemeColors(getResources().getColor(R.color.colorPrimaryDark));
        // Stepping back only happens past the first page. It runs a backward query ending at
        // firstNameIndex, and loadCounter is lowered after the request is issued: from 1 it
        // returns to 0, the first-page state.
        load_previous.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh(){
                if (loadCounter != 0) {
                    hasLoaded = false;
                    if(actionId.equals("artist")) {
                        loadArtist(false);
                    } else {
                        loadAlbum(false);
                    }
                    loadCounter--;
                }
            }
        });

        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Loads the first page with a forward query starting at lastNameIndex.
        if (actionId.equals("artist")) {
            loadArtist(true);
        } else {
            loadAlbum(true);
        }

        // The scroll listener and the offline timer start after the first load has been requested.
        scrollviewReachingOnTop();
        progressCountDown();
    }

    /**
     * Builds the query for one page of artists ordered by "name". With isLoadMore true it takes
     * the first 100 from lastNameIndex on; with false it takes the last 100 up to firstNameIndex.
     * It then swaps in a new adapter on that query and reads the same query once to update the
     * surrounding layout.
     */
    public void loadArtist(final Boolean isLoadMore) {
        if (isLoadMore) {
            query = databaseReference.child("artist/name").orderByChild("name").startAt(lastNameIndex).limitToFirst(listQueryLimit);
        } else {
            query = databaseReference.child("artist/name").orderByChild("name").endAt(firstNameIndex).limitToLast(listQueryLimit);
        }

        // Releases the previous adapter's database listeners before replacing it, so only the
        // current page's query stays active.
        if (artistAdapter != null) artistAdapter.cleanup();
        artistAdapter = new FirebaseRecyclerAdapter<Artist, ArtistViewHolder>(
                Artist.class, R.layout.artist_list_cell, ArtistViewHolder.class, query) {
            @Override
            protected void populateViewHolder(ArtistViewHolder viewHolder, final Artist model, final int position) {
                // The database key of the bound child serves as the artist id passed on click.
                final String artist_id = getRef(position).getKey();
                viewHolder.artistName.setText(model.getName());
                viewHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        artistOnClick(model, artist_id);
                    }
                });
                viewHolder.artistName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        artistOnClick(model, artist_id);
                    }
                });

                // Every bind marks the first-online-access preference false. commit writes it
                // synchronously.
                preferences = PreferenceManager.getDefaultSharedPreferences(context);
                if (preferences.getBoolean(getString(R.string.pref_first_online_access), true) ) {
                    SharedPreferences.Editor editor= preferences.edit();
                    editor.putBoolean(getString(R.string.pref_first_online_access), false);
                    editor.commit();
                }
                // Binding the last row records the forward boundary and reveals the list, which
                // the one-shot listener hid.
                if (position == getItemCount() - 1) {
                    lastNameIndex = model.getName();
                    scrollview.setVisibility(View.VISIBLE);
                }
                if (position == 0) {
                    firstNameIndex = model.getName();
                }
            }
        };

        // This one-shot read is separate from the adapter's own listening. It only uses the child
        // count and sets the layout around the list.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                scrollview.setVisibility(View.GONE);
                scrollview.setSmoothScrollingEnabled(false);
                // An empty page shows the library icon and hides the divider, leaving the adapter,
                // Load More and pull-to-refresh as they were.
                if (snapshot.getChildrenCount() == 0) {
                    libraryIcon.setVisibility(View.VISIBLE);
                    bottomDivider.setVisibility(View.GONE);
                } else {
                    libraryIcon.setVisibility(View.GONE);
                    if (!hasLoaded) {
                        // A forward page starts at the top. A backward page is scrolled after
                        // layout (hence post): to the bottom, then up 64 dp, so the view rests
                        // near the end of the earlier page.
                        if (isLoadMore) {
                            scrollview.scrollTo(0, 0);
                        } else {
                            load_previous.setRefreshing(false);
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.fullScroll(ScrollView.FOCUS_DOWN);
                                    int scrollY = scrollview.getScrollY();
                                    scrollview.scrollTo(0, scrollY - Utils.dpToPx(context, 64));
                                }
                            });
                        }
                        hasLoaded = true;
                    }

                    if (snapshot.getChildrenCount() < listQueryLimit) {
                        loadMore.setVisibility(View.GONE);
                    } else {
                        loadMore.setVisibility(View.VISIBLE);
                    }

                    recyclerView.setAdapter(artistAdapter);
                    // Pull-to-refresh is only usable once at least one forward page has been
                    // loaded.
                    if (loadCounter == 0) {
                        load_previous.setEnabled(false);
                    } else {
                        load_previous.setEnabled(true);
                    }
                    bottomDivider.setVisibility(View.VISIBLE);
                }
                loadPreviousToastShown = false;
                // On the first page this hides the initial loading text. Later pages instead
                // restore the label the Load More click replaced.
                if (loadCounter == 0) {
                    loading.setVisibility(View.GONE);
                } else {
                    loadMore.setText(getString(R.string.load_more));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Opens the lyrics list for one artist. directory_id stays 0 within this class.
     */
    public void artistOnClick(Artist artist, String artist_id) {
        Intent intent = new Intent(this, ArtistLyricsList.class);
        intent.putExtra("directory_id", directory_id);
        intent.putExtra("artist_id", artist_id);
        intent.putExtra("artist_name", new String(artist.getName().toString()));
        startActivity(intent);
    }

    /**
     * Row holder for artist cells. The adapter creates it from the class passed to it, so it keeps
     * a public static form with a single-View constructor.
     */
    public static class ArtistViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView artistName;

        public ArtistViewHolder(View itemView) {
            super(itemView);

            view = itemView;
            artistName = (TextView) itemView.findViewById(R.id.artist_name);

        }
    }

    /**
     * The album counterpart of loadArtist: it pages album/title_artist ordered by "title" with the
     * same boundary, adapter and layout rules, but does not touch the first-online-access
     * preference.
     */
    private void loadAlbum(final Boolean isLoadMore) {
        if (isLoadMore) {
            query = databaseReference.child("album/title_artist").orderByChild("title").startAt(lastNameIndex).limitToFirst(listQueryLimit);
        } else {
            query = databaseReference.child("album/title_artist").orderByChild("title").endAt(firstNameIndex).limitToLast(listQueryLimit);
        }

        if (albumAdapter != null) albumAdapter.cleanup();
        albumAdapter = new FirebaseRecyclerAdapter<Album, AlbumViewHolder>(
                Album.class, R.layout.album_list_cell, AlbumViewHolder.class, query) {
            @Override
            protected void populateViewHolder(AlbumViewHolder viewHolder, final Album model, final int position) {
                // The child key becomes the album id passed on click.
                final String album_id = getRef(position).getKey();
                viewHolder.albumTitle.setText(model.getTitle());
                // "Unknown" artists and null artists show no artist text.
                if (model.getArtist() != null && !model.getArtist().equals("Unknown")) {
                    viewHolder.albumArtist.setText(model.getArtist());
                } else {
                    viewHolder.albumArtist.setText("");
                }
                viewHolder.albumTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        albumOnClick(model, album_id);
                    }
                });

                viewHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        albumOnClick(model, album_id);
                    }
                });
                // As with artists, the last bound title becomes the next forward start and the
                // first becomes the backward end.
                if (position == getItemCount() - 1) {
                    lastNameIndex = model.getTitle();
                    scrollview.setVisibility(View.VISIBLE);
                }
                if (position == 0) {
                    firstNameIndex = model.getTitle();
                }
            }
        };

        // Mirrors the artist listener, except that here the adapter is attached before the Load
        // More visibility is set.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                scrollview.setVisibility(View.GONE);
                scrollview.setSmoothScrollingEnabled(false);
                if (snapshot.getChildrenCount() == 0) {
                    bottomDivider.setVisibility(View.GONE);
                    libraryIcon.setVisibility(View.VISIBLE);
                } else {
                    if (!hasLoaded) {
                        if (isLoadMore) {
                            scrollview.scrollTo(0, 0);
                        } else {
                            load_previous.setRefreshing(false);
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.fullScroll(ScrollView.FOCUS_DOWN);
                                    int scrollY = scrollview.getScrollY();
                                    scrollview.scrollTo(0, scrollY - Utils.dpToPx(context, 64));
                                }
                            });
                        }
                        hasLoaded = true;
                    }
                    libraryIcon.setVisibility(View.GONE);

                    recyclerView.setAdapter(albumAdapter);

                    // The same page-size rule as for artists: a short page means no further
                    // forward page is offered.
                    if (snapshot.getChildrenCount() < listQueryLimit) {
                        loadMore.setVisibility(View.GONE);
                    } else {
                        loadMore.setVisibility(View.VISIBLE);
                    }

                    if (loadCounter == 0) {
                        load_previous.setEnabled(false);
                    } else {
                        load_previous.setEnabled(true);
                    }
                    bottomDivider.setVisibility(View.VISIBLE);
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
     * Row holder for album cells. It reuses the artist_name view id for the album's artist line.
     */
    public static class AlbumViewHolder extends RecyclerView.ViewHolder {

        View view;
        TextView albumArtist;
        TextView albumTitle;

        public AlbumViewHolder(View itemView) {
            super(itemView);

            view = itemView;
            albumArtist = (TextView) itemView.findViewById(R.id.artist_name);
            albumTitle = (TextView) itemView.findViewById(R.id.album_title);
        }
    }

    /**
     * Opens the lyrics list for one album. The artist_name extra is added only when the album has
     * an artist, so the receiver may find it absent; "Unknown" is still passed through.
     */
    private void albumOnClick(Album album, String album_id) {
        Intent intent = new Intent(this, AlbumLyricsList.class);
        intent.putExtra("directory_id",directory_id);
        intent.putExtra("album_id",album_id);
        intent.putExtra("album_title",album.getTitle());
        if(album.getArtist() != null)
            intent.putExtra("artist_name",album.getArtist());
        startActivity(intent);
    }

    /**
     * Stops both adapters from listening to their queries once the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (artistAdapter != null) artistAdapter.cleanup();
        if (albumAdapter != null) albumAdapter.cleanup();
    }

    /**
     * Pull-to-refresh is enabled only while the scroll view is at its very top and a forward page
     * has been loaded. Anywhere else it is disabled, so a downward swipe mid-list scrolls instead
     * of loading the previous page. The hint toast appears once per page, until the next load
     * clears the flag.
     */
    private void scrollviewReachingOnTop() {
        final ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = scrollview.getScrollY();

                if (scrollY == 0) {
                    if (loadCounter != 0) {
                        load_previous.setEnabled(true);
                        if (!loadPreviousToastShown) {
                            Utils.loadPreviousToast(AlphabeticalListActivity.this, context, true);
                            loadPreviousToastShown = true;
                        }
                    }

                } else {
                    load_previous.setEnabled(false);
                }

            }
        };

        // The scroll listener is registered on first touch. If the view's tree observer is no
        // longer alive, the listener is moved to the current observer. Returning false leaves the
        // touch for the scroll view to handle normally.
        scrollview.setOnTouchListener(new View.OnTouchListener() {
            private ViewTreeObserver observer;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Re-register the scroll listener when the view tree observer is replaced
                if (observer == null) {
                    observer = scrollview.getViewTreeObserver();
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                } else if (!observer.isAlive()) {
                    observer.removeOnScrollChangedListener(onScrollChangedListener);
                    observer = scrollview.getViewTreeObserver();
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                }

                return false;
            }
        });
    }

    /**
     * Checks once, after 20 seconds, whether the first load is still pending while the network is
     * down. If so, it swaps the loading text for a toast and the no-connection icon. The
     * one-second ticks do nothing.
     */
    private void progressCountDown() {
        int timeInterval = 20000;
        new CountDownTimer(timeInterval, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                if (loading.getVisibility() == View.VISIBLE && !Utils.isNetworkStatusAvailable(context)) {
                    Toast.makeText(context, R.string.no_load_content, Toast.LENGTH_SHORT).show();
                    loading.setVisibility(View.GONE);
                    libraryIcon.setVisibility(View.VISIBLE);
                    libraryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.no_connection_icon));
                }
            }
        }.start();
    }

}
