/*
 * Shows the online library's genres as a grid of cards, read from the "genre/title" node under the
 * "prod" root of the Firebase Realtime Database and ordered by title. Loading is paged: the Load
 * More button fetches the page that starts at the last title shown, and swipe-to-refresh at the
 * top of the scroll view fetches the page that ends at the first title shown. The card binder
 * records those boundary titles into shared fields that the next query reads, and loadCounter
 * tracks how many pages forward the user has gone. Each query also builds a fresh adapter, and a
 * one-time read of the same query decides when that adapter is attached and how the buttons and
 * scroll position are set.
 */
package com.pelvilor.lyricslibrary.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import com.pelvilor.lyricslibrary.Activity.GenreActivity;
import com.pelvilor.lyricslibrary.Models.Genre;
import com.pelvilor.lyricslibrary.Module.GridSpacingItemDecoration;
import com.pelvilor.lyricslibrary.Module.Utils;
import com.pelvilor.lyricslibrary.R;

import java.io.IOException;
import java.io.InputStream;

public class GenreFragment extends Fragment {
    /**
     * Not read anywhere in this class.
     */
    String TAG = "genreFragment";

    /**
     * Value from Utils.getScreenSize, compared against 6, 7 and 8 in onCreateView to pick the grid
     * column count.
     */
    double screenSize;
    int screenWidth;
    TextView loading;
    DatabaseReference databaseReference;
    DatabaseReference connectedRef;
    ScrollView list_genre_scrollview;
    Button loadMore;
    SwipeRefreshLayout load_previous;
    ImageView libraryIcon;

    // Add Shared Preferences
    SharedPreferences preferences;
    /**
     * Read once when the view is created. It is not reset after the preference is written, so
     * every card bind in this fragment instance writes the preference again.
     */
    boolean isFirstOnlineAccess;


    Query queryGenre;
    /**
     * Replaced on each loadGenre call; the previous adapter is cleaned up first so it stops
     * listening to its old query.
     */
    FirebaseRecyclerAdapter<Genre, GenreViewHolder> adapter;
    public RecyclerView recyclerView;

    // Create a storage reference from our app
    FirebaseStorage storage;
    StorageReference storageRef;
    /**
     * Keeps the "load previous" toast to one showing per loaded page; onDataChange resets it to
     * false.
     */
    boolean loadPreviousToastShown;

    /**
     * Set to false before a user-triggered load so that onDataChange adjusts the scroll position
     * once for the new page, then set back to true.
     */
    boolean hasLoaded = false;
    
    /**
     * Grid column count chosen from the screen size in onCreateView; also used to size each card.
     */
    int columnNum = 2;
    /**
     * Number of Load More pages the user has moved forward. Zero means the first page is shown,
     * which disables load-previous and hides the loading text.
     */
    int loadCounter = 0;

    /**
     * Title of the last bound card; startAt is inclusive, so the next forward page begins with
     * this same title.
     */
    String lastGenreIndex = "";
    /**
     * Title of the card at position 0; the backward query ends at this title, inclusive, and takes
     * the last genreListQueryLimit titles up to it.
     */
    String firstGenreIndex = "";
    /**
     * Page size for both queries. onDataChange also compares the child count with it to decide
     * whether a further page may exist.
     */
    int genreListQueryLimit = 100;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_genre, container, false);

        // Change title at toolbar
        getActivity().getActionBar();
        getActivity().setTitle(R.string.online_library);

        loading = (TextView) view.findViewById(R.id.loading);
        libraryIcon = (ImageView) view.findViewById(R.id.libraryIcon);
        // Hidden until a load returns no genres, or the device is offline on first online access.
        libraryIcon.setVisibility(View.GONE);
        recyclerView = (RecyclerView) view.findViewById(R.id.genre_recycler_view);
        // The grid sits inside a ScrollView, so nested scrolling is turned off and the outer
        // ScrollView does all the scrolling.
        recyclerView.setNestedScrollingEnabled(false);
        list_genre_scrollview = (ScrollView) view.findViewById(R.id.list_genre_scrollview);
        loadMore = (Button) view.findViewById(R.id.loadMore);
        // Shown only after a load returns a full page.
        loadMore.setVisibility(View.GONE);
        loadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hasLoaded = false;
                loadMore.setText(getString(R.string.loading));
                // The counter is raised before loading, so onDataChange sees a non-zero value and
                // restores the button text rather than hiding the loading view.
                loadCounter++;
                loadGenre(true);

            }
        });

        load_previous = (SwipeRefreshLayout) view.findViewById(R.id.load_previous);
        load_previous.setColorSchemeColors(getResources().getColor(R.color.colorPrimaryDark));
        load_previous.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // At the first page there is nothing earlier to load, so a pull does nothing and
                // the refresh indicator is not stopped here.
                if (loadCounter != 0) {
                    hasLoaded = false;
                    loadGenre(false);
                    // The counter is lowered after the request is issued; onDataChange stops the
                    // refresh indicator when the page arrives.
                    loadCounter--;
                }
            }
        });


        // Connect to the database
        connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        // Every database query in this class is built under this "prod" child.
        databaseReference = FirebaseDatabase.getInstance().getReference().child("prod");

        // Connect to storage
        storage = FirebaseStorage.getInstance();
        storageRef = storage.getReference().child("prod");

        // Show sharedPreference
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Whether this is the first online access
        isFirstOnlineAccess = preferences.getBoolean(getString(R.string.pref_first_online_access), true);

        // If this is the first online access and the device is offline,
        // show the library icon instead of the loading text
        if (isFirstOnlineAccess && !Utils.isNetworkStatusAvailable(getContext())) {
            loading.setVisibility(View.GONE);
            libraryIcon.setVisibility(View.VISIBLE);
        }

        // get the screen size
        screenSize = Utils.getScreenSize(getActivity());
        screenWidth = Utils.getScreenWidth(getActivity());
        // Worked example: a size of 6.5 gives 3 columns and a page limit of 101; 7.5 gives 4
        // columns and 102; above 8 gives 5 columns with the limit left at 100; 6 or less keeps 2
        // columns and 100.
        if (screenSize <= 6) {
            columnNum = 2;
        } else if (screenSize <= 7) {
            columnNum = 3;
            genreListQueryLimit ++;
        } else if (screenSize <= 8) {
            columnNum = 4;
            genreListQueryLimit += 2;
        } else {
            columnNum = 5;
        }

        recyclerView.setHasFixedSize(true);
        // Column count must be set before the first load so the layout manager and the spacing
        // decoration agree on it.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columnNum));
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(columnNum, Utils.dpToPx(getContext(), 15), true));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // First load goes forward from the empty lastGenreIndex, so the query starts from the
        // beginning of the title order.
        loadGenre(true);

        scrollviewReachingOnTop();

        return view;
    }

    /**
     * Enables swipe-to-load-previous only while the scroll view is at its very top and the user is
     * past the first page; anywhere else the swipe is disabled so a normal pull does not trigger
     * it.
     */
    private void scrollviewReachingOnTop() {
        // Dynamically check if it is on top
        final ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            // Enable loading previous genres only while scrolled to the top

            @Override
            public void onScrollChanged() {
                // Scroll callbacks are ignored while the fragment is not reported visible to the
                // user.
                if (getUserVisibleHint()) {
                    if (list_genre_scrollview.getScrollY() == 0) {
                        if (loadCounter != 0) {
                            load_previous.setEnabled(true);

                            if (!loadPreviousToastShown) {
                                // The toast flag is set right after showing, so further scroll
                                // events at the top do not repeat it until the next page loads.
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

        // Register the scroll listener once the scrollview is touched
        list_genre_scrollview.setOnTouchListener(new View.OnTouchListener() {
            // Keep the ViewTreeObserver the scroll listener is registered on

            private ViewTreeObserver observer;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The scroll listener is attached on the first touch, not when the view is
                // created. A ViewTreeObserver can stop being alive, so a dead one is replaced by
                // the view's current observer and the listener is registered again.
                if (observer == null) {
                    // Create an observer and register the onScrollChanged function
                    observer = list_genre_scrollview.getViewTreeObserver();
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                } else if (!observer.isAlive()) {
                    // The old observer is no longer alive, so register again on the current one
                    list_genre_scrollview.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);

                    observer = list_genre_scrollview.getViewTreeObserver();
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                }
                // Returning false leaves the touch unconsumed, so the ScrollView still scrolls
                // normally.
                return false;
            }
        });

    }

    /**
     * isLoadMore true pages forward from lastGenreIndex with limitToFirst; false pages backward to
     * firstGenreIndex with limitToLast. Both order by the "title" child, so the boundary titles
     * set during binding decide where the next page begins or ends.
     */
    public void loadGenre(Boolean isLoadMore) {
        if (isLoadMore) {
            queryGenre = databaseReference.child("genre/title")
                    .orderByChild("title").startAt(lastGenreIndex).limitToFirst(genreListQueryLimit);
        } else {
            queryGenre = databaseReference.child("genre/title")
                    .orderByChild("title").endAt(firstGenreIndex).limitToLast(genreListQueryLimit);
        }

        // Cleaning up first stops the old adapter from listening to its previous query.
        if (adapter != null) adapter.cleanup();
        adapter = new FirebaseRecyclerAdapter<Genre, GenreViewHolder>
                (Genre.class, R.layout.card_view_genre, GenreViewHolder.class, queryGenre) {
            @Override
            protected void populateViewHolder(GenreViewHolder viewHolder, final Genre model, int position) {


                // The database key of the row is the genre id used to find local asset images and
                // passed to GenreActivity.
                final String genre_id = getRef(position).getKey();

                // Set title
                viewHolder.genreTitle.setText(model.getTitle());

                // Card height is the screen width divided by the column count, minus spacing
                viewHolder.cardview.setLayoutParams(new AppBarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        (screenWidth / columnNum) - Utils.dpToPx(getContext(), screenWidth / 45)));

                // Set cover photo: local
                viewHolder.setCoverPhotoFromDrawable(getContext(), genre_id);

                // Set icon
                viewHolder.setIconPhotoFromDrawable(getContext(), genre_id);

                // SetOnclickListener on the cover photo
                viewHolder.genreCover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        genreOnClick(model, genre_id);
                    }
                });

                // SetOnclickListener on the genre title
                viewHolder.genreTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        genreOnClick(model, genre_id);
                    }
                });



                // If it is the first online access
                // Assign false into Shared Preferences
                if (isFirstOnlineAccess) {
                    // commit writes the preference synchronously on the UI thread, marking that
                    // genres have been shown online at least once.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(getString(R.string.pref_first_online_access), false);
                    editor.commit();
                }

                // Binding the last item records the forward paging boundary and shows the scroll
                // view again, which onDataChange hid while the new page was attached.
                if (position == getItemCount() - 1) {
                    lastGenreIndex = model.getTitle();
                    list_genre_scrollview.setVisibility(View.VISIBLE);
                }

                if (position == 0) {
                    firstGenreIndex = model.getTitle();
                }
            }
        };

        // A one-time read of the same query decides the UI state. The adapter is attached only
        // here, after the data has arrived, and only when the page is not empty.
        queryGenre.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                list_genre_scrollview.setVisibility(View.GONE);
                list_genre_scrollview.setSmoothScrollingEnabled(false);
                // Show the library icon if there is no genre
                if (dataSnapshot.getChildrenCount() == 0) {
                    libraryIcon.setVisibility(View.VISIBLE);
                } else {
                    // scroll down and scroll up to adjust the position...
                    if (!hasLoaded) {
                        if (isLoadMore) {
                            // After a forward load the view jumps to the top of the new page.
                            list_genre_scrollview.scrollTo(0, 0);

                        } else {
                            load_previous.setRefreshing(false);
                            // Posting defers the scroll until after layout, so fullScroll sees the
                            // new content height. The view then moves back up by 64 dp from the
                            // bottom, placing the user near the end of the earlier page.
                            list_genre_scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    list_genre_scrollview.fullScroll(View.FOCUS_DOWN);
                                    int y = list_genre_scrollview.getScrollY() - Utils.dpToPx(getContext(), 64);
                                    list_genre_scrollview.scrollTo(0, y);
                                }
                            });
                        }

                        hasLoaded = true;
                    }

                    // Show the genres
                    libraryIcon.setVisibility(View.GONE);
                    recyclerView.setAdapter(adapter);



                    // Worked example: with a limit of 100, a result of 100 children shows Load
                    // More, while 57 hides it because no further titles exist past this page.
                    if (dataSnapshot.getChildrenCount() < genreListQueryLimit) {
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

                // On the first page the initial loading text is removed; on later pages the button
                // label changed to "loading" on click is restored.
                if (loadCounter == 0) {
                    loading.setVisibility(View.GONE);
                } else {
                    loadMore.setText(R.string.load_more);
                }
                // Reset on every result, so the load-previous toast can show again for this page.
                loadPreviousToastShown = false;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the current adapter's database listener when the view goes away; adapter is set by
        // the load in onCreateView.
        adapter.cleanup();
    }

    /**
     * Opens GenreActivity with the genre id and title as extras; both the cover and the title of a
     * card route here.
     */
    public void genreOnClick(Genre model, String genre_id) {
        Intent intent = new Intent(getActivity(), GenreActivity.class);
        intent.putExtra("genre_id", genre_id);
        intent.putExtra("genre_title", model.getTitle().toString());
        startActivity(intent);
    }




    // --- Functions for genre card view ---
    // View Holder Class Under Genre
    public static class GenreViewHolder extends RecyclerView.ViewHolder {
        View mView;
        CardView cardview;
        TextView genreTitle;
        ImageView genreCover;
        ImageView icon;
        public GenreViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            cardview = (CardView) itemView.findViewById(R.id.card_view);
            genreTitle = (TextView) itemView.findViewById(R.id.genre_title);
            genreCover = (ImageView) itemView.findViewById(R.id.genre_cover);
            icon = (ImageView) itemView.findViewById(R.id.icon);
        }

        // Set cover photo: Online
        public void setCoverPhoto(Context context, StorageReference storageReference) {
            // Load the image using Glide
            Glide.with(context)
                    .using(new FirebaseImageLoader())
                    .load(storageReference)
                    .into(genreCover);
        }

        // Set cover photo: local
        public void setCoverPhotoFromDrawable(Context context, String genre_id) {
            // A missing asset raises IOException, which is swallowed and leaves the view's current
            // drawable as it is.
            try {
                InputStream inputStream = context.getAssets().open("genre/background/genre_background_" + genre_id + ".jpg");
                Drawable drawable = Drawable.createFromStream(inputStream, null);
                genreCover.setImageDrawable(drawable);
            } catch (IOException e) {
            }
        }

        // Set icon photo: local
        public void setIconPhotoFromDrawable(Context context, String genre_id) {
            // Same lookup as the cover but from the icon folder with a .png name; a missing file
            // also leaves the current drawable unchanged.
            try {
                InputStream inputStream = context.getAssets().open("genre/icon/genre_icon_" + genre_id + ".png");
                Drawable drawable = Drawable.createFromStream(inputStream, null);
                icon.setImageDrawable(drawable);
            } catch (IOException e) {
            }
        }

        // Set icon photo: Online
        public void setIconPhoto(Context context, StorageReference storageReference) {
            // Load the image using Glide
            Glide.with(context)
                    .using(new FirebaseImageLoader())
                    .load(storageReference)
                    .error(R.drawable.lyrics_folders)
                    .into(icon);
        }

    }

    /**
     * Returns the drawable resource id for the given name in the app's package, or 0 when no such
     * drawable exists.
     */
    public static int getImage(Context context, String imageName) {
        return context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
    }
}
