/*
 * Shows a paged, title-ordered list of lyrics from the Firebase Realtime Database, either for one
 * genre when arguments carry a genre id or for the whole library, plus a second paged list for
 * title-prefix searches. onCreateView wires the views and calls loadLyricsOnline. That method
 * builds a query from the stored first or last title and a FirebaseRecyclerAdapter for that page.
 * It then runs a one-time read that uses the row count to decide whether to attach the adapter,
 * show the load-more button and enable swipe-to-load-previous. loadSearchLyricsOnline mirrors this
 * with its own counters, bounds and flags, and is started from the search view in the options
 * menu. Row taps open the lyrics screen or the sharer's profile, while a connection listener and a
 * nine-second timer drive the offline icon.
 */
package com.pelvilor.lyricslibrary.Fragments;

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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.pelvilor.lyricslibrary.Activity.LocalLyrics;
import com.pelvilor.lyricslibrary.Activity.UserProfile;
import com.pelvilor.lyricslibrary.Activity.ViewLyricsOnline;
import com.pelvilor.lyricslibrary.Models.Lyrics;
import com.pelvilor.lyricslibrary.Models.TitleArtist;
import com.pelvilor.lyricslibrary.Module.Ads;
import com.pelvilor.lyricslibrary.Module.LyricsRepo;
import com.pelvilor.lyricslibrary.Module.SimpleDividerItemDecoration;
import com.pelvilor.lyricslibrary.Module.Utils;
import com.pelvilor.lyricslibrary.R;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class LyricsListFragment extends Fragment {

    RelativeLayout searchLyricsLayout;
    private RecyclerView listLyricsRecyclerView;
    private RecyclerView searchListLyricsRecyclerView;
    ImageView offlineIcon;

    SharedPreferences sharedPreferences;
    Context context;
    /**
     * databaseReference is the "prod" root that every data path here hangs from; connectedRef
     * points at the client's connection flag and is watched by setStatusImage.
     */
    DatabaseReference databaseReference,connectedRef;
    ValueEventListener connectionListener;
    LyricsRepo repo;
    ProgressDialog loadingDialog;

    FirebaseRecyclerAdapter<TitleArtist, LyricsViewHolder> adapter;
    FirebaseRecyclerAdapter<TitleArtist, LyricsViewHolder> searchAdapter;

    DatabaseReference listLyricsRef;
    Query listLyricsQuery;
    Query searchListLyricsQuery;

    Button loadMore, searchLoadMore;
    SwipeRefreshLayout load_previous, search_load_previous;
    ScrollView list_lyrics_scrollview,search_list_lyrics_scrollview;
    TextView noLyricsfound, loading;
    FrameLayout searchBottomDivider, bottomDivider;

    String genre_id, genre_title;

    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;

    SearchView searchView;
    private boolean isConnected;

    Lyrics lyrics;
    /**
     * viewLyricsRequestCode tags the start of the lyrics screen so onActivityResult can recognise
     * its return.
     */
    int directory_id = 0,viewLyricsRequestCode = 3;
    /**
     * Filled by the auth listener once a signed-in user is reported, and sent to the upload
     * screen; it stays empty until then.
     */
    String uId ="";
    int accountType;
    /**
     * Title bounds of the page on screen: the last title is the start key for the next page and
     * the first title is the end key for the previous one. Both start empty, so the first forward
     * query begins at the lowest titles.
     */
    String lastTitleIndex ="", firstTitleIndex ="";
    String searchLastTitleIndex="",searchFirstTitleIndex="";
    /**
     * Reset to false after each page load, so the load-previous hint toast appears at most once
     * per page.
     */
    Boolean loadPreviousToastShown, searchLoadPreviousToastShown;
    /**
     * Both lists fetch 150 rows per page. The counters record how many pages the list has moved
     * forward from its first page, so zero means the first page, where load-previous stays
     * disabled. For example, two load-more taps give 2, and one swipe back then gives 1.
     */
    int lyricsListQueryLimit = 150, searchLyricsListQueryLimit = 150,loadCounter = 0, searchLoadCounter = 0;
    /**
     * active follows onStart/onStop, and activePause is true while the options menu is hidden.
     * searchDone is true whenever no search is open, and search results that arrive while it is
     * true are not shown.
     */
    Boolean active = false,activePause = false,searchDone = true;
    /**
     * Cleared before each user-driven load so the result handler applies its scroll adjustment
     * once for that load; they start false, so the first load adjusts too.
     */
    Boolean hasLoaded=false, hasLoadedSearch=false;


    final static String TAG = "LyricsList";

    /**
     * Row views are looked up once per holder. The row, the photo and its wrapper are all made
     * clickable so each can carry its own tap handler.
     */
    public static class LyricsViewHolder extends RecyclerView.ViewHolder{
        public TextView title,artist;
        public ImageView profile_image;
        public RelativeLayout image_profile_layout;
        public View view;

        public LyricsViewHolder(View v) {
            super(v);
            this.view = v;
            title = (TextView) v.findViewById(R.id.lyrics_title);
            artist = (TextView) v.findViewById(R.id.lyrics_artist);
            profile_image = (ImageView) v.findViewById(R.id.lyrics_shared_by_profile);
            image_profile_layout = (RelativeLayout) v.findViewById(R.id.image_profile_layout);

            image_profile_layout.setClickable(true);
            profile_image.setClickable(true);
            this.view.setClickable(true);
        }

        /**
         * The photo and its surrounding layout open the same profile, so a tap on the padding
         * around the image counts too. The fragment clears both handlers each time a row is
         * rebound.
         */
        public void setOnClickToImage(final Context context, final String lyrics_shared_by_id, final String photo_url){
            image_profile_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userProfileIntent(context, lyrics_shared_by_id, photo_url);
                }
            });
            profile_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userProfileIntent(context, lyrics_shared_by_id, photo_url);
                }
            });
        }

        /**
         * Opens the profile screen with the sharer's id and photo URL under the "user_id" and
         * "photo_url" extras.
         */
        public void userProfileIntent(Context context, String user_id, String photo_url){
            Intent intent = new Intent(context, UserProfile.class);
            intent.putExtra("user_id", user_id);
            intent.putExtra("photo_url", photo_url);
            context.startActivity(intent);
        }
    }

    public LyricsListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_lyrics_list, container, false);

        context = getContext();
        // .info/connected is read for the offline icon; all lyrics and user data are read under
        // the "prod" child.
        connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        databaseReference = FirebaseDatabase.getInstance().getReference().child("prod");
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        searchLyricsLayout = (RelativeLayout) view.findViewById(R.id.searchLyricsLayout);
        // The search panel stays hidden until a query is submitted.
        searchLyricsLayout.setVisibility(View.GONE);

        bottomDivider = (FrameLayout) view.findViewById(R.id.listBottomDivider);
        // Both dividers are set to 1 dp tall through their existing layout params, which apply at
        // the next layout pass. They stay hidden until a row is bound.
        int height = Utils.dpToPx(getActivity(), 1);
        ViewGroup.LayoutParams params = bottomDivider.getLayoutParams();
        params.height = height;
        bottomDivider.setVisibility(View.GONE);

        searchBottomDivider = (FrameLayout) view.findViewById(R.id.search_listBottomDivider);
        height = Utils.dpToPx(getActivity(), 1);
        params = searchBottomDivider.getLayoutParams();
        params.height = height;
        searchBottomDivider.setVisibility(View.GONE);

        offlineIcon = (ImageView) view.findViewById(R.id.offlineIcon);
        loading = (TextView) view.findViewById(R.id.loading);
        offlineIcon.setVisibility(View.GONE);

        searchLoadMore = (Button) view.findViewById(R.id.search_loadMore);
        searchLoadMore.setVisibility(View.GONE);
        // Next search page: the label switches to loading, the scroll reset is re-armed and the
        // page is counted. The empty query makes the next page continue in title order from
        // searchLastTitleIndex instead of restarting at the prefix.
        searchLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLoadMore.setText(getString(R.string.loading));
                hasLoadedSearch = false;
                searchLoadCounter = searchLoadCounter + 1;
                loadSearchLyricsOnline("",true);
            }
        });


        loadMore = (Button) view.findViewById(R.id.loadMore);
        loadMore.setVisibility(View.GONE);
        // Next page of the main list: the label shows loading until the result handler restores
        // it, and the counter moves one page forward.
        loadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore.setText(getString(R.string.loading));
                hasLoaded = false;
                loadCounter = loadCounter + 1;
                loadLyricsOnline(true);
            }
        });

        list_lyrics_scrollview = (ScrollView) view.findViewById(R.id.list_lyrics_scrollview);
        search_list_lyrics_scrollview = (ScrollView) view.findViewById(R.id.search_list_lyrics_scrollview);
        noLyricsfound = (TextView) view.findViewById(R.id.noLyricsfound);
        noLyricsfound.setVisibility(View.GONE);

        //Recycler Views
        listLyricsRecyclerView = (RecyclerView) view.findViewById(R.id.list_lyrics_recycler_view);
        // With nested scrolling off, the enclosing ScrollView does the scrolling, and the
        // top-of-list detection reads that ScrollView's position.
        listLyricsRecyclerView.setNestedScrollingEnabled(false);

        searchListLyricsRecyclerView = (RecyclerView) view.findViewById(R.id.search_list_lyrics_recycler_view);
        searchListLyricsRecyclerView.setNestedScrollingEnabled(false);

        //Load previous layout
        load_previous = (SwipeRefreshLayout) view.findViewById(R.id.load_previous);
        load_previous.setColorSchemeColors(getResources().getColor(R.color.colorPrimaryDark));
        // On the first page a pull only stops the spinner. Otherwise it loads the page ending at
        // firstTitleIndex and steps the counter back, for example from 2 to 1. The spinner is
        // stopped in the result handler.
        load_previous.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(loadCounter != 0) {
                    hasLoaded = false;
                    loadLyricsOnline(false);
                    loadCounter = loadCounter - 1;
                }else{
                    load_previous.setRefreshing(false);
                }
            }
        });

        search_load_previous = (SwipeRefreshLayout) view.findViewById(R.id.search_load_previous);
        search_load_previous.setColorSchemeColors(getResources().getColor(R.color.colorPrimaryDark));
        // Same rule for the search list, using its own counter and the search bounds; the empty
        // query selects the backward query.
        search_load_previous.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(searchLoadCounter != 0) {
                    hasLoadedSearch = false;
                    loadSearchLyricsOnline("",false);
                    searchLoadCounter = searchLoadCounter - 1;
                }else{
                    search_load_previous.setRefreshing(false);
                }

            }
        });

        mAuth = FirebaseAuth.getInstance();
        // Stores the uid whenever a signed-in user is reported; a sign-out leaves the last stored
        // value in place. The listener is added in onStart and onResume and removed in onPause and
        // onStop.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if(user !=  null){
                    uId = mAuth.getCurrentUser().getUid();

                }
            }
        };


        Bundle bundle = getArguments();
        // Arguments mean genre mode. Only this mode enables the options menu, so search and
        // add-lyrics exist only here, and only here is the nine-second offline check started at
        // creation.
        if( bundle != null) {
            progressCountDown(false);
            setHasOptionsMenu(true);

            genre_id = bundle.getString("genre_id","");
            genre_title = bundle.getString("genre_title","");

            // Genre lists read the per-genre index at prod/genre/info/<genre_id>/lyrics; a missing
            // genre_id falls back to an empty child name.
            listLyricsRef = databaseReference.child("genre/info").child(genre_id).child("lyrics");
            listLyricsRef.keepSynced(false);

        }else{

            // Without arguments, the whole library index at prod/lyrics/title_artist is listed,
            // with no options menu.
            listLyricsRef = databaseReference.child("lyrics/title_artist");
            listLyricsRef.keepSynced(false);
        }

        // Both lists get the same setup: fixed size, a divider decoration, a vertical linear
        // layout and the default animator.
        listLyricsRecyclerView.setHasFixedSize(true);
        listLyricsRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        listLyricsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listLyricsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        searchListLyricsRecyclerView.setHasFixedSize(true);
        searchListLyricsRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        searchListLyricsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        searchListLyricsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // The connection listener is registered before the first load, and the top-of-list
        // detection is installed after it.
        setStatusImage();

        // The first page uses the forward query; with lastTitleIndex still empty it starts from
        // the lowest title.
        loadLyricsOnline(true);

        scrollviewReachingOnTop();

        Ads.loadAds(context,sharedPreferences);

        return view;
    }

    //Detect scrollview reaching at top
    private void scrollviewReachingOnTop() {

        // Enables swipe-to-load-previous only while the scroll view sits at its very top and a
        // previous page exists. Any other position disables it, so pulling down mid-list cannot
        // trigger a load. It acts only while the fragment is visible to the user.
        final ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (getUserVisibleHint()) {
                    if (list_lyrics_scrollview.getScrollY() == 0) {
                        if(loadCounter != 0) {
                            load_previous.setEnabled(true);
                            if (!loadPreviousToastShown){
                                Utils.loadPreviousToast(getActivity(),getContext(),false);
                                loadPreviousToastShown = true;
                            }
                        }
                    } else {
                        load_previous.setEnabled(false);
                    }
                }
            }
        };

        // The scroll listener is registered on the first touch. If the saved ViewTreeObserver is
        // no longer alive, the listener is moved to the view's current one, because a dead
        // observer throws on use. Returning false leaves the touch to the ScrollView.
        list_lyrics_scrollview.setOnTouchListener(new View.OnTouchListener() {

            private ViewTreeObserver observer;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(observer == null) {
                    observer = list_lyrics_scrollview.getViewTreeObserver();
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                }else if(!observer.isAlive()) {
                    list_lyrics_scrollview.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
                    observer =  list_lyrics_scrollview.getViewTreeObserver();
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                }
                return false;
            }
        });

    }

    //Detect scrollview reaching at top
    private void searchScrollviewReachingOnTop() {

        // Same top-of-list rule for the search scroll view, driven by searchLoadCounter and its
        // own toast flag.
        final ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (getUserVisibleHint()) {
                    if (search_list_lyrics_scrollview.getScrollY() == 0) {
                        if(searchLoadCounter != 0) {
                            search_load_previous.setEnabled(true);
                            if (!searchLoadPreviousToastShown){
                                Utils.loadPreviousToast(getActivity(),getContext(),false);
                                searchLoadPreviousToastShown = true;
                            }
                        }
                    } else {
                        search_load_previous.setEnabled(false);
                    }
                }
            }
        };

        // Lazy registration and observer renewal work as for the main list.
        search_list_lyrics_scrollview.setOnTouchListener(new View.OnTouchListener() {

            private ViewTreeObserver observer;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(observer == null) {
                    observer = search_list_lyrics_scrollview.getViewTreeObserver();
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                }else if(!observer.isAlive()) {
                    search_list_lyrics_scrollview.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
                    observer =  search_list_lyrics_scrollview.getViewTreeObserver();
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                }
                return false;
            }
        });

    }

    private void loadSearchLyricsOnline(String query, final Boolean isLoadMore){

        // Runs on every search load, and each call installs a fresh touch listener on the search
        // scroll view.
        searchScrollviewReachingOnTop();

        // There are three queries. A forward call with a query restarts at that prefix. A forward
        // call with an empty query continues from the last shown title. A backward call ends at
        // the first shown title and ignores the query.
        if(isLoadMore){
            if(query.isEmpty()){
                searchListLyricsQuery  = listLyricsRef.orderByChild("title").startAt(searchLastTitleIndex).limitToFirst(searchLyricsListQueryLimit);
            }else{
                searchListLyricsQuery = listLyricsRef.orderByChild("title").startAt(query).endAt(query + "\uf8ff").limitToFirst(searchLyricsListQueryLimit);
            }

        }else{
            // limitToLast returns up to 150 titles ending at the current first title, inclusive,
            // so that title also appears at the bottom of the previous page.
            searchListLyricsQuery = listLyricsRef.orderByChild("title").endAt(searchFirstTitleIndex).limitToLast(searchLyricsListQueryLimit);

        }

        // A new adapter is built for every page. It is attached only in the snapshot handler
        // below, after the result count is known. The previous page's adapter stops listening.
        if (searchAdapter != null) searchAdapter.cleanup();
        // The adapter listens to the same query it will display once the snapshot handler below
        // attaches it.
        searchAdapter = new FirebaseRecyclerAdapter<TitleArtist, LyricsViewHolder>(TitleArtist.class,

                R.layout.lyrics_list_online,
                LyricsViewHolder.class,
                searchListLyricsQuery
        ) {
            @Override
            protected void populateViewHolder(final LyricsViewHolder lyricsViewHolder, final TitleArtist titleArtist, int position) {

                // The row's database key serves as the lyrics id and as the tag that later photo
                // replies are checked against.
                final String search_lyrics_id = getRef(position).getKey();
                // A recycled row forgets the earlier row's photo and profile tap; a late photo
                // reply for an earlier row is dropped by the tag check below.
                lyricsViewHolder.view.setTag(search_lyrics_id);
                lyricsViewHolder.profile_image.setImageResource(R.drawable.profile_placeholder);
                lyricsViewHolder.image_profile_layout.setOnClickListener(null);
                lyricsViewHolder.profile_image.setOnClickListener(null);
                // The divider under the list becomes visible as soon as any row is bound.
                if (titleArtist == null) {
                    searchBottomDivider.setVisibility(View.GONE);
                } else {
                    searchBottomDivider.setVisibility(View.VISIBLE);
                }



                // The sharer's photo URL is read once per bind. Picasso's OFFLINE policy loads the
                // image only from its disk cache, so uncached photos keep the placeholder. The
                // profile tap is wired only when a URL exists and the row still shows the same
                // lyrics.
                if(titleArtist.getShared_by() != null){
                    lyricsViewHolder.profile_image.setVisibility(View.VISIBLE);
                    databaseReference.child("user/info").child(titleArtist.getShared_by()).child("photo_url").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if(dataSnapshot.exists() && search_lyrics_id.equals(lyricsViewHolder.view.getTag())){
                                Picasso.with(getContext()).load(dataSnapshot.getValue().toString()).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.drawable.profile_placeholder).into(lyricsViewHolder.profile_image);
                                lyricsViewHolder.setOnClickToImage(context,titleArtist.getShared_by(), dataSnapshot.getValue().toString());
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });


                }else{
                    // INVISIBLE keeps the image's space, so titles stay aligned whether or not a
                    // sharer exists.
                    lyricsViewHolder.profile_image.setVisibility(View.INVISIBLE);
                }


                lyricsViewHolder.title.setText(titleArtist.getTitle());

                // A missing artist or the literal "Unknown" leaves the artist view empty.
                if(titleArtist.getArtist() != null && !(titleArtist.getArtist().equals("Unknown"))){
                    lyricsViewHolder.artist.setText(titleArtist.getArtist());
                }else{
                    lyricsViewHolder.artist.setText("");
                }

                // Opens the lyrics screen with the key, title, artist and sharer id for this row.
                lyricsViewHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadDataIntent(search_lyrics_id, titleArtist.getTitle(), titleArtist.getArtist(),titleArtist.getShared_by());
                    }
                });

                // Binding the last row stores its title as the start of the next page and shows
                // the scroll view that the snapshot handler hid.
                if(position == getItemCount()-1){
                    searchLastTitleIndex = titleArtist.getTitle();
                    search_list_lyrics_scrollview.setVisibility(View.VISIBLE);

                }

                // The first row's title becomes the end bound for loading the previous page.
                if(position == 0){
                    searchFirstTitleIndex = titleArtist.getTitle();
                }
            }
        };

        // A one-time read of the same query decides how the page is presented, separately from the
        // adapter's own listener.
        searchListLyricsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The list stays hidden until its last row is bound. Smooth scrolling is turned
                // off so the jumps below happen at once.
                search_list_lyrics_scrollview.setVisibility(View.GONE);
                search_list_lyrics_scrollview.setSmoothScrollingEnabled(false);

                if( dataSnapshot.getChildrenCount() != 0){
                    // If the search was closed before the reply came, nothing is shown, but the
                    // toast flag and the loading text are still reset below.
                    if(!searchDone){

                        if(!hasLoadedSearch){
                            if(isLoadMore){

                                // A next page starts at the top.
                                search_list_lyrics_scrollview.scrollTo(0,0);

                            }else{

                                // For a previous page, the spinner stops. After layout, the view
                                // jumps to the bottom and then back up 64 dp, so the user lands
                                // near the end of the earlier page. For example, a bottom at 5000
                                // px at density 2 ends at 4872 px.
                                search_load_previous.setRefreshing(false);
                                search_list_lyrics_scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        search_list_lyrics_scrollview.fullScroll(ScrollView.FOCUS_DOWN);
                                        int scrollY = search_list_lyrics_scrollview.getScrollY() - Utils.dpToPx(getContext(), 64);
                                        search_list_lyrics_scrollview.scrollTo(0, scrollY);
                                    }
                                });
                            }
                            hasLoadedSearch = true;
                        }

                        noLyricsfound.setVisibility(View.GONE);
                        offlineIcon.setVisibility(View.GONE);
                        searchListLyricsRecyclerView.setAdapter(searchAdapter);



                        // A short page means the results have ended. For example, 150 rows show
                        // the button and 40 hide it. Because the next page starts at the last
                        // title inclusive, a final page returns just that repeated row, and the
                        // button hides.
                        if( dataSnapshot.getChildrenCount() < searchLyricsListQueryLimit){

                            searchLoadMore.setVisibility(View.GONE);
                        }else {

                            searchLoadMore.setVisibility(View.VISIBLE);
                        }

                        // Swipe-back is allowed on any page except the first.
                        if(searchLoadCounter == 0){

                            search_load_previous.setEnabled(false);
                        }else{
                            search_load_previous.setEnabled(true);
                        }
                    }

                }else{
                    // No matches: the empty message shows, and the adapter is removed so rows from
                    // an earlier search do not remain.
                    if(!searchDone){
                        noLyricsfound.setVisibility(View.VISIBLE);

                        search_load_previous.setEnabled(false);
                        searchListLyricsRecyclerView.setAdapter(null);
                        search_list_lyrics_scrollview.setVisibility(View.VISIBLE);
                    }
                }

                searchLoadPreviousToastShown = false;
                // On the first page the loading text is removed; on later pages the button label,
                // which showed loading, is restored.
                if(searchLoadCounter == 0){
                    loading.setVisibility(View.GONE);
                }else {

                    searchLoadMore.setText(R.string.load_more);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

    }

    /**
     * Same paging scheme as the search list, but with no prefix query and with the offline icon
     * shown when a page is empty.
     */
    private void loadLyricsOnline(final Boolean isLoadMore){


        if(isLoadMore){
            // startAt is inclusive, so the last title of the current page repeats as the first row
            // of the next one; for example, a page ending at "Zebra" leads to one starting at
            // "Zebra".
            listLyricsQuery  = listLyricsRef.orderByChild("title").startAt(lastTitleIndex).limitToFirst(lyricsListQueryLimit);


        }else{
            listLyricsQuery = listLyricsRef.orderByChild("title").endAt(firstTitleIndex).limitToLast(lyricsListQueryLimit);

        }

        // The previous page's adapter stops listening before it is replaced.
        if (adapter != null) adapter.cleanup();
        adapter = new FirebaseRecyclerAdapter<TitleArtist, LyricsViewHolder>(TitleArtist.class,

                R.layout.lyrics_list_online,
                LyricsViewHolder.class,
                listLyricsQuery
        ) {
            @Override
            protected void populateViewHolder(final LyricsViewHolder lyricsViewHolder, final TitleArtist titleArtist, int position) {

                // The row key is both the lyrics id and the tag that filters late photo replies.
                final String lyrics_id = getRef(position).getKey();
                // A recycled row forgets the earlier row's photo and profile tap; a late photo
                // reply for an earlier row is dropped by the tag check below.
                lyricsViewHolder.view.setTag(lyrics_id);
                lyricsViewHolder.profile_image.setImageResource(R.drawable.profile_placeholder);
                lyricsViewHolder.image_profile_layout.setOnClickListener(null);
                lyricsViewHolder.profile_image.setOnClickListener(null);
                if (titleArtist == null) {
                    bottomDivider.setVisibility(View.GONE);
                } else {
                    bottomDivider.setVisibility(View.VISIBLE);
                }


                // This is the same cache-only photo lookup as in the search list, with the tag
                // check stopping a recycled row from taking another row's photo.
                if(titleArtist.getShared_by() != null){
                    lyricsViewHolder.profile_image.setVisibility(View.VISIBLE);
                    databaseReference.child("user/info").child(titleArtist.getShared_by()).child("photo_url").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if(dataSnapshot.exists() && lyrics_id.equals(lyricsViewHolder.view.getTag())){
                                Picasso.with(getContext()).load(dataSnapshot.getValue().toString()).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.drawable.profile_placeholder).into(lyricsViewHolder.profile_image);
                                lyricsViewHolder.setOnClickToImage(context,titleArtist.getShared_by(), dataSnapshot.getValue().toString());
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });


                }else{
                    lyricsViewHolder.profile_image.setVisibility(View.INVISIBLE);
                }


                lyricsViewHolder.title.setText(titleArtist.getTitle());
                // A missing artist or the literal "Unknown" leaves the artist view empty.
                if(!(titleArtist.getArtist() == null) && (!(titleArtist.getArtist().equals("Unknown")))){
                    lyricsViewHolder.artist.setText(titleArtist.getArtist());
                }else{
                    lyricsViewHolder.artist.setText("");
                }


                lyricsViewHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadDataIntent(lyrics_id, titleArtist.getTitle(), titleArtist.getArtist(),titleArtist.getShared_by());
                    }
                });

                // The last bound row records the next page's start title and reveals the list.
                if(position == getItemCount()-1){
                    lastTitleIndex = titleArtist.getTitle();
                    list_lyrics_scrollview.setVisibility(View.VISIBLE);
                }

                if(position == 0){
                    firstTitleIndex = titleArtist.getTitle();
                }
            }
        };

        // The result handler attaches the adapter only when the page has rows; hasLoaded gates the
        // scroll adjustment.
        listLyricsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                list_lyrics_scrollview.setVisibility(View.GONE);
                list_lyrics_scrollview.setSmoothScrollingEnabled(false);
                if( dataSnapshot.getChildrenCount() != 0){
                    if(!hasLoaded) {
                        if (isLoadMore) {

                            list_lyrics_scrollview.scrollTo(0, 0);
                        } else {

                            // This is the previous-page case: the spinner stops, then after layout
                            // the view scrolls to the bottom less 64 dp.
                            load_previous.setRefreshing(false);
                            list_lyrics_scrollview.post(new Runnable() {
                                @Override
                                public void run() {

                                    list_lyrics_scrollview.fullScroll(ScrollView.FOCUS_DOWN);
                                    int scrollY = list_lyrics_scrollview.getScrollY() - Utils.dpToPx(getContext(), 64);
                                    list_lyrics_scrollview.scrollTo(0, scrollY);
                                }
                            });

                        }
                        hasLoaded = true;
                    }

                    offlineIcon.setVisibility(View.GONE);
                    listLyricsRecyclerView.setAdapter(adapter);

                    // Example: 150 rows keep load-more visible, and fewer than 150 hide it.
                    if( dataSnapshot.getChildrenCount() < lyricsListQueryLimit){
                        loadMore.setVisibility(View.GONE);
                    }else {
                        loadMore.setVisibility(View.VISIBLE);
                    }

                    if(loadCounter == 0){

                        load_previous.setEnabled(false);
                    }else{
                        load_previous.setEnabled(true);
                    }

                }else{
                    // An empty page shows the offline icon instead of the list.
                    offlineIcon.setVisibility(View.VISIBLE);

                }

                // The first page clears the initial loading text; later pages restore the button
                // label.
                if(loadCounter == 0){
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
     * Paired with onStop; active lets the countdown act only while the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        mAuth.addAuthStateListener(mAuthListener);

        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        mAuth.removeAuthStateListener(mAuthListener);

        active = false;
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        // activePause stays true while the menu is hidden, and it stops the countdown's toast
        // without stopping its icon change.
        super.setMenuVisibility(visible);

        if (visible) {
            activePause = false;
        }else{
            activePause = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mAuth.removeAuthStateListener(mAuthListener);
    }

    /**
     * Removes the connection listener and stops both adapters, since they outlive the view
     * otherwise.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        connectedRef.removeEventListener(connectionListener);
        adapter.cleanup();
        if (searchAdapter != null) searchAdapter.cleanup();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-added here because onPause removed it.
        mAuth.addAuthStateListener(mAuthListener);

        // Each resume while still loading starts another nine-second check.
        if( loading.getVisibility() == View.VISIBLE){
            progressCountDown(false);
        }
    }

    private void setStatusImage(){

        // .info/connected is the Realtime Database flag for the client's link to the server. This
        // listener stays registered until the view is destroyed and updates the status icon on
        // every change.
        connectionListener = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                // The value is unboxed from Boolean. The isAdded check keeps getResources from
                // being called while the fragment is detached.
                boolean connected = snapshot.getValue(Boolean.class);

                if(isAdded()) {
                    if (connected) {
                        isConnected = true;

                        offlineIcon.setImageDrawable(getResources().getDrawable(R.drawable.library_icon));
                    } else {

                        isConnected = false;

                        offlineIcon.setImageDrawable(getResources().getDrawable(R.drawable.no_connection_icon));

                    }
                }

            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });

    }
    private void progressCountDown(final boolean download)
    {
        // The timer runs nine seconds with one-second ticks that do nothing; only onFinish acts,
        // and only while the fragment is started.
        new CountDownTimer(9000,1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if(active) {
                    // Download mode closes a still-showing loading dialog and reports that the
                    // content could not be loaded.
                    if (download) {
                        if (loadingDialog.isShowing()) {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            Toast.makeText(context, R.string.no_load_content, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // The offline state is shown only if loading is still visible after nine
                        // seconds, the network is down and no search is running. The toast is
                        // skipped while the menu is hidden, but the icon changes either way.
                        if (loading.getVisibility() == View.VISIBLE && !Utils.isNetworkStatusAvailable(context) && searchDone) {
                            if (!activePause) {
                                Toast.makeText(context, R.string.no_load_content, Toast.LENGTH_SHORT).show();
                            }
                            loading.setVisibility(View.GONE);
                            offlineIcon.setVisibility(View.VISIBLE);
                            offlineIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.no_connection_icon));
                        }
                    }
                }
            }
        }.start();
    }

    private void loadDataIntent(String lyrics_id, String title, String artist, String shared_by){

        // The soft keyboard is kept hidden, so it does not reopen when the user returns from the
        // lyrics screen.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Intent intent = new Intent(getActivity() , ViewLyricsOnline.class );
        intent.putExtra("_id", new String(lyrics_id));
        intent.putExtra("title", new String(title));
        // When the artist is null, the "artist" extra is left out entirely.
        if(artist != null){
            intent.putExtra("artist", new String(artist));
        }
        intent.putExtra("shared_by", shared_by);

        // Started for a result so that onActivityResult can show an ad on return.
        startActivityForResult(intent, viewLyricsRequestCode);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.add_lyrics, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // Setup runs only while the fragment is attached, because it needs the activity's search
        // service and component name.
        if(isAdded()) {
            final MenuItem myActionMenuItem = menu.findItem(R.id.search);

            searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            // The hint shows the genre title in white through an HTML font tag.
            searchView.setQueryHint(Html.fromHtml("<font color = #ffffff>" + genre_title + "</font>"));
            searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            // Input capitalizes words and disables suggestions, which matches the capitalization
            // rule applied on submit.
            searchView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS |InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Empty submissions are ignored. Otherwise the query is trimmed, lower-cased
                    // and its space runs collapsed, then each word is capitalized to match the
                    // stored titles; for example, "  hello   WORLD" becomes "Hello World".
                    if(!query.isEmpty()) {
                        try {
                            searchDone = false;
                            loading.setVisibility(View.VISIBLE);
                            String inputString = query.trim().toLowerCase().replaceAll(" +", " ");
                            String[] array = inputString.split(" ");
                            StringBuilder builder = new StringBuilder();

                            for (String s : array) {
                                // A word starting with a letter, dot or question mark has that
                                // first character upper-cased. Any other start keeps it and
                                // upper-cases the second character instead, so "(love" becomes
                                // "(Love", while a one-character word such as "5" stays as it is.
                                String str = s.substring(0, 1);

                                if (!str.matches("[a-zA-Z.? ]*")) {

                                    if (!(s.length() == 1)) {
                                        String str2 = s.substring(1, 2);
                                        String str3 = s.substring(2);
                                        str2 = str2.toUpperCase();
                                        str = str + str2 + str3;
                                    }
                                } else {
                                    str = str.toUpperCase();
                                    String str2 = s.substring(1);
                                    str = str + str2;
                                }

                                builder.append(str + " ");
                            }
                            // The keyboard is closed and the search panel is shown before the
                            // first search page loads.
                            searchView.clearFocus();
                            searchLyricsLayout.setVisibility(View.VISIBLE);
                            // A new search starts again from its first page.
                            searchLoadCounter = 0;
                            // Resetting these makes a new search start from its first page and
                            // re-applies the scroll reset.
                            hasLoadedSearch = false;
                            // The forward query with the capitalized text selects the prefix
                            // range.
                            loadSearchLyricsOnline(builder.toString().trim(), true);
                        } catch (Exception e) {
                            // Any failure while building the query, such as an input of only
                            // spaces producing an empty word, is reported in a toast instead of
                            // loading.
                            Utils.showToast(context, "Error: "+e);
                        }
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Editing the query hides the "no lyrics found" message left from the previous
                    // search.
                    noLyricsfound.setVisibility(View.GONE);
                    return false;
                }
            });

            MenuItemCompat.setOnActionExpandListener(myActionMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Add-lyrics is hidden while the search view is expanded.
                    Utils.hideMenuOption(menu, R.id.add_lyrics);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing ends the search: searchDone makes late results ignored, the panel
                    // hides and its adapter and load-more button are removed.
                    Utils.showMenuOption(menu, R.id.add_lyrics);
                    searchDone = true;
                    if (searchListLyricsRecyclerView != null) {
                        searchLyricsLayout.setVisibility(View.GONE);
                    }
                    searchListLyricsRecyclerView.setAdapter(null);
                    searchLoadMore.setVisibility(View.GONE
                    );
                    return true;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the upload screen with the current uid, which is empty if no user has been
        // reported yet, and the genre of this list.
        if(item.getItemId() == R.id.add_lyrics){

            Intent intent = new Intent(context, LocalLyrics.class);
            intent.putExtra("upload", true);
            intent.putExtra("uId", uId);
            intent.putExtra("genre_id", genre_id);
            intent.putExtra("genre_title", genre_title);
            startActivity(intent);
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the lyrics screen shows an ad, but only when the network is available.
        if(requestCode == viewLyricsRequestCode){

            if(Utils.isNetworkStatusAvailable(context)){
                Ads.displayAds(context,sharedPreferences);
            }
        }

    }


}
