/*
 * Shows artist names and cover photos from the Firebase Realtime Database node "prod/artist/name",
 * ordered by name, in pages of up to 60 inside a grid placed in a ScrollView. loadArtist builds a
 * query that either runs forward from the last shown name or backward to the first shown name. It
 * then replaces the FirebaseRecyclerAdapter and registers a one-time listener on the same query to
 * adjust visibility, scrolling and the paging controls. populateViewHolder records the first and
 * last bound names, which the next query uses as its boundary. loadCounter counts how many pages
 * forward the user has moved and gates the pull-to-load-previous gesture. Tapping an artist opens
 * ArtistLyricsList.
 */
package com.pelvilor.lyricslibrary.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.pelvilor.lyricslibrary.Activity.ArtistLyricsList;
import com.pelvilor.lyricslibrary.Models.Artist;
import com.pelvilor.lyricslibrary.Module.GridSpacingItemDecoration;
import com.pelvilor.lyricslibrary.Module.Utils;
import com.pelvilor.lyricslibrary.R;

/**
 * Lists of the artists.
 */
public class ArtistFragment extends Fragment {
    String TAG = "ArtistFragment";

    // Connection check ref
    DatabaseReference connectedRef;

    // Firebase ref
    DatabaseReference databaseReference;
    Query query;
    StorageReference storageReference;

    FirebaseStorage storage;
    FirebaseRecyclerAdapter<Artist, ArtistViewHolder> adapter;

    // View
    Button loadMore;
    private RecyclerView recyclerView;
    TextView loading;
    ImageView libraryIcon;
    SwipeRefreshLayout load_previous;
    ScrollView list_artist_scrollview;

    /**
     * Read from preferences; it stays true until populateViewHolder binds a row and writes false,
     * and while true with no network the library icon replaces the loading text.
     */
    boolean isFirstOnlineAccess;
    /**
     * Cleared before each user-triggered load so onDataChange repositions the scroll view exactly
     * once for that load.
     */
    boolean hasLoaded;
    /**
     * Makes the load-previous toast show at most once per loaded page; onDataChange resets it.
     */
    boolean loadPreviousToastShown;
    /**
     * Taken from the fragment arguments (0 if absent) and forwarded unchanged to ArtistLyricsList.
     */
    int directory_id = 0;

    double screenSize;
    int columnNum = 3;
    int screenWidth;
    /**
     * Name of the last row bound at the bottom of the grid; the forward query starts at this name.
     */
    String lastArtistIndex = "";
    /**
     * Name of the row bound at position 0; the backward query ends at this name.
     */
    String firstArtistIndex = "";

    SharedPreferences preferences;
    /**
     * Page size for both query directions; a snapshot smaller than this hides the Load more
     * button.
     */
    int artistListQueryLimit = 60;
    /**
     * Incremented by Load more and decremented by the swipe gesture, so 0 means the first page; it
     * controls whether swiping is enabled and which loading indicator is reset.
     */
    int loadCounter = 0;
    Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_artist, container, false);

        // Kept for populateViewHolder, which calls dpToPx with it.
        context = getContext();
        loading = view.findViewById(R.id.loading);
        libraryIcon = view.findViewById(R.id.libraryIcon);
        libraryIcon.setVisibility(View.GONE);

        loadMore = view.findViewById(R.id.loadMore);
        // Stays hidden until a snapshot returns a full page.
        loadMore.setVisibility(View.GONE);
        loadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore.setText(getString(R.string.loading));
                // Clearing hasLoaded makes the coming snapshot scroll to the top, and the counter
                // is raised before the forward load.
                hasLoaded = false;
                loadCounter++;
                loadArtist(true);
            }
        });
        list_artist_scrollview = view.findViewById(R.id.list_artist_scrollview);
        recyclerView = view.findViewById(R.id.artist_recycler_view);
        // The grid does not scroll by itself, so the outer ScrollView's position drives both
        // paging gestures.
        recyclerView.setNestedScrollingEnabled(false);

        Bundle bundle = getArguments();
        if (bundle != null) {
            directory_id = bundle.getInt("directory_id", 0);
        }

        connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        // The database and storage references both point under "prod", so artist names and cover
        // files share one root.
        databaseReference = FirebaseDatabase.getInstance().getReference().child("prod");
        storage = FirebaseStorage.getInstance();
        storageReference = storage.getReference().child("prod");

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        isFirstOnlineAccess = preferences.getBoolean(getString(R.string.pref_first_online_access), true);
        // On a first run with no network nothing can load, so the library icon is shown instead of
        // the loading text.
        if (isFirstOnlineAccess && !Utils.isNetworkStatusAvailable(getContext())) {
            loading.setVisibility(View.GONE);
            libraryIcon.setVisibility(View.VISIBLE);
        }

//        load previous button
        load_previous = view.findViewById(R.id.load_previous);
        load_previous.setColorSchemeColors(getResources().getColor(R.color.colorPrimaryDark));
        load_previous.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // On the first page the gesture does nothing. The decrement comes after
                        // loadArtist, but loadArtist only registers listeners, and their callbacks
                        // arrive later on the main thread, so onDataChange reads the lowered
                        // count.
                        if (loadCounter != 0) {
                            hasLoaded = false;
                            loadArtist(false);
                            loadCounter--;
                        }
                    }
                });

        screenSize = Utils.getScreenSize(getActivity());
        screenWidth = Utils.getScreenWidth(getActivity());

        // Same bands as the alphabet grid: up to 6 gives 3 columns, up to 7 gives 4, up to 8 gives
        // 5, and anything above gives 6.
        if (screenSize <= 6){
            columnNum = 3;
        }
        else if (screenSize <= 7){
            columnNum = 4;
        }
        else if (screenSize <= 8){
            columnNum = 5;
        }
        else{
            columnNum = 6;
        }

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columnNum));
        // Spacing here is a fixed 12dp rather than derived from the column width.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(columnNum, Utils.dpToPx(getContext(), 12), true));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The first load runs forward with loadCounter at 0, so the swipe stays disabled
        // afterwards.
        loadArtist(true);
        scrollviewReachingOnTop();

        return view;
    }

    /**
     * Enables the swipe only while the scroll view is at its very top and at least one page has
     * been loaded forward, and shows a toast the first time. The scroll listener is attached
     * lazily on the first touch and attached again if the cached ViewTreeObserver is no longer
     * alive.
     */
    private void scrollviewReachingOnTop(){
        final ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Does nothing unless the fragment reports itself visible to the user.
                if (getUserVisibleHint()) {
                    if (list_artist_scrollview.getScrollY() == 0) {
                        // On the first page the enabled state is left as onDataChange set it,
                        // which is disabled.
                        if (loadCounter == 0) {
                            return;
                        } else {
                            load_previous.setEnabled(true);
                            if (loadPreviousToastShown == false){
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

        list_artist_scrollview.setOnTouchListener(new View.OnTouchListener() {
            // The observer is cached per touch listener, so the scroll listener is added once per
            // live observer instead of on every touch.
            private ViewTreeObserver observer;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Check duplicated viewTreeObserver
                if (observer == null) {
                    // If the observer is null get the view tree observer
                    observer = list_artist_scrollview.getViewTreeObserver();
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                } else if (!observer.isAlive()) {
                    // If it isn't alive remove the current scroll change listener
                    list_artist_scrollview.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
                    // Then update the reference and add the scroll change listener
                    observer = list_artist_scrollview.getViewTreeObserver();
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                }
                // Returning false leaves the touch unconsumed, so the ScrollView still scrolls
                // normally.
                return false;
            }
        });
    }

    /**
     * isLoadMore true fetches the page after the current one, false fetches the page before it.
     * Both replace the adapter outright, so the grid holds one page at a time.
     */
    public void loadArtist(final Boolean isLoadMore) {
        if (isLoadMore) {
            // startAt is inclusive, so the new page begins with the artist that ended the previous
            // page.
            query = databaseReference.child("artist/name").orderByChild("name").startAt(lastArtistIndex).limitToFirst(artistListQueryLimit);
        } else {
            // endAt with limitToLast returns the 60 names up to and including the current first
            // name.
            query = databaseReference.child("artist/name").orderByChild("name").endAt(firstArtistIndex).limitToLast(artistListQueryLimit);
        }

        // The previous adapter's listeners are released before the reference is overwritten.
        if (adapter != null) adapter.cleanup();
        adapter = new FirebaseRecyclerAdapter<Artist, ArtistViewHolder>(Artist.class, R.layout.card_view_artist, ArtistViewHolder.class, query) {
            @Override
            protected void populateViewHolder(ArtistViewHolder holder, final Artist artist, final int position) {
                // The child key serves as the artist id and as the cover file name.
                final String artist_id = getRef(position).getKey();
                holder.artistName.setText(artist.getName());
                holder.artistName.setTextSize(TypedValue.COMPLEX_UNIT_PX,Utils.dpToPx(context, 11));
                // Cover height is the column width minus a margin that scales with the screen:
                // with width 1080, 3 columns, and dpToPx(16) returning 48, the result is 360 -
                // dpToPx(1080 / 48 = 22).
                holder.artistCover.getLayoutParams().height = screenWidth / columnNum - Utils.dpToPx(context, screenWidth/Utils.dpToPx(context,16));
                holder.cardView.setLayoutParams(new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, AppBarLayout.LayoutParams.WRAP_CONTENT));

                // Covers are expected at "artist/cover_photo/<key>.jpg" under the storage root.
                StorageReference artistCoverPhotoImg = storageReference.child("artist/cover_photo/" + artist_id + ".jpg");
                holder.setCoverPhoto(getContext(), artistCoverPhotoImg);

                View.OnClickListener onArtistClick =  new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        artistOnClick(artist, artist_id );
                    }
                };

                holder.view.setOnClickListener(onArtistClick);
                holder.artistName.setOnClickListener(onArtistClick);
                holder.artistCover.setOnClickListener(onArtistClick);

                // Binding any row proves an online load succeeded, so the first-access flag is
                // cleared once and later offline launches skip the icon-only state.
                preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                if (preferences.getBoolean(getString(R.string.pref_first_online_access), true)) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(getString(R.string.pref_first_online_access), false);
                    editor.commit();
                }
                // The last bound row sets the next forward boundary and reveals the scroll view
                // that onDataChange hid.
                if (position == getItemCount() - 1) {
                    lastArtistIndex = artist.getName();
                    list_artist_scrollview.setVisibility(View.VISIBLE);
                }
                if (position == 0) {
                    firstArtistIndex = artist.getName();
                }
            }
        };
        // A one-shot read of the same query decides the layout state; the adapter keeps its own
        // listener for the rows.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Hidden so the grid does not show while being rebuilt; the last row's binding
                // makes it visible again.
                list_artist_scrollview.setVisibility(View.GONE);
                list_artist_scrollview.setSmoothScrollingEnabled(false);

                // With no results the adapter is not attached, and only the library icon is shown.
                if (dataSnapshot.getChildrenCount() == 0) {
                    libraryIcon.setVisibility(View.VISIBLE);
                } else {
                    libraryIcon.setVisibility(View.GONE);

                    // Scroll placement runs once per user-triggered load.
                    if (hasLoaded != true) {
                        if (isLoadMore) {
                            list_artist_scrollview.scrollTo(0, 0);
                        } else {
                            load_previous.setRefreshing(false);
                            // Posted so it runs after layout; it jumps to the bottom, then moves
                            // back up by 64dp.
                            list_artist_scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    list_artist_scrollview.fullScroll(View.FOCUS_DOWN);
                                    int scrollY = list_artist_scrollview.getScrollY() - Utils.dpToPx(getContext(), 64);
                                    list_artist_scrollview.scrollTo(0, scrollY);
                                }
                            });
                        }
                        hasLoaded = true;
                    }

                    // A full page of 60 suggests more may follow, so Load more is shown; 45
                    // results would hide it.
                    if (dataSnapshot.getChildrenCount() < artistListQueryLimit) {
                        loadMore.setVisibility(View.GONE);
                    }
                    else {
                        loadMore.setVisibility(View.VISIBLE);
                    }

                    recyclerView.setAdapter(adapter);
                    // Swiping back is possible only after at least one forward page.
                    if (loadCounter == 0) {
                        load_previous.setEnabled(false);
                    }
                    else {
                        load_previous.setEnabled(true);
                    }
                }

                // Reset so the toast can appear again on the newly loaded page.
                loadPreviousToastShown = false;

                // The first page hides the initial loading text; later pages restore the button
                // label changed on click.
                if (loadCounter == 0) {
                    loading.setVisibility(View.GONE);
                }
                else {
                    loadMore.setText(R.string.load_more);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the adapter's database listeners along with the view.
        adapter.cleanup();
    }

    /**
     * Passes the directory id, the artist's database key and the artist's name to the lyrics list.
     */
    public void artistOnClick(Artist artist, String artist_id ) {
        Intent intent = new Intent(getActivity(), ArtistLyricsList.class);
        intent.putExtra("directory_id", directory_id);
        intent.putExtra("artist_id", artist_id);
        intent.putExtra("artist_name", new String(artist.getName().toString()));

        startActivity(intent);
    }

    public static class ArtistViewHolder extends RecyclerView.ViewHolder {
        View view;
        CardView cardView;
        ImageView artistCover;
        TextView artistName;

        public ArtistViewHolder(View itemView) {
            super(itemView);
            view = itemView;

            cardView = view.findViewById(R.id.card_view);
            artistName = view.findViewById(R.id.artist_name);
            artistCover = view.findViewById(R.id.artist_cover);
        }

        /**
         * Loads the cover through Glide's Firebase storage loader; the artist icon is shown while
         * loading and if the load fails.
         */
        public void setCoverPhoto(Context context, StorageReference artistCoverPhotoImg) {
            try {
                Glide.with(context)
                        .using(new FirebaseImageLoader())
                        .load(artistCoverPhotoImg)
                        .placeholder(R.drawable.artist_icon)
                        .error(R.drawable.artist_icon)
                        .into(artistCover);
            } catch (Exception e) {
            }
        }
    }
}
