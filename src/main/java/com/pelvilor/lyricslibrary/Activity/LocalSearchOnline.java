/*
 * Search screen for lyrics, driven by the intent extra "local_search". When it is true, the
 * folder's directory_id is kept and the user types a query into the toolbar SearchView. Submitting
 * that query runs elasticSearch, whose hits open through loadData. When the extra is false, the
 * screen opens straight into searchLyricsDialog, prefilled with the intent's "title". The dialog
 * normalizes capitalization and calls searchOnlineLyrics, which opens ViewLyricsOnlineSearch on a
 * non-empty lyric and finishes this activity. A paged Realtime Database listing
 * (searchLoadLyricsOnline) shares the page counter, the first and last title cursors and the
 * loaded flag with the load-more button, the pull-to-load-previous layout and the scroll listener.
 */
package com.pelvilor.lyricslibrary.Activity;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.pelvilor.lyricslibrary.Fragments.LyricsListFragment;
import com.pelvilor.lyricslibrary.Models.AUDDSearch.AUDDSearchAdapter;
import com.pelvilor.lyricslibrary.Models.ElasticSearch.ElasticSearchLyrics;
import com.pelvilor.lyricslibrary.Models.ElasticSearch.HitsList;
import com.pelvilor.lyricslibrary.Models.ElasticSearch.HitsObject;
import com.pelvilor.lyricslibrary.Models.Lyrics;
import com.pelvilor.lyricslibrary.Models.SearchLyrics;
import com.pelvilor.lyricslibrary.Models.TitleArtist;
import com.pelvilor.lyricslibrary.Module.Ads;
import com.pelvilor.lyricslibrary.Module.ApiInterface;
import com.pelvilor.lyricslibrary.Module.ApiInterfaceService;
import com.pelvilor.lyricslibrary.Module.LyricsRepo;
import com.pelvilor.lyricslibrary.Module.SimpleDividerItemDecoration;
import com.pelvilor.lyricslibrary.Module.Utils;
import com.pelvilor.lyricslibrary.R;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Credentials;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LocalSearchOnline extends AppCompatActivity {

    Context context;
    DatabaseReference listLyricsRef, databaseReference;
    Lyrics lyrics;
    RelativeLayout searchIntroLayout;
    ApiInterface apiInterface;
    AlertDialog searchDialog;
    TextView hardSearch;
    TextView noLyricsfound;
    TextView loading;
    Intent getIntent;
    FrameLayout search_bottomDivider;
    SwipeRefreshLayout search_load_previous;
    ScrollView search_list_lyrics_scrollview;
    Button searchLoadMore;
    SharedPreferences sharedPreferences;
    FirebaseRecyclerAdapter<TitleArtist, LyricsListFragment.LyricsViewHolder> search_adapter;
    Query searchListLyricsQuery;

    /**
     * Folder id, 0 by default; loadData and searchOnlineLyrics forward it to the viewer
     * activities.
     */
    int directory_id = 0;
    /**
     * Pages moved forward from the first; the load-more button raises it and a pull-to-refresh
     * lowers it. While it is 0, pulling down to load earlier pages stays disabled.
     */
    int search_loadCounter = 0;
    /**
     * Page size for the paged queries. It is also the threshold that decides whether the load-more
     * button is shown.
     */
    int search_listQueryLimit = 200;
    /**
     * Title of the last bound row; the next forward page starts at this title.
     */
    String search_lastTitleIndex = "";
    /**
     * Title of the row at position 0; a backward page ends at this title.
     */
    String search_firstTitleIndex = "";
    Boolean active = false;
    /**
     * False before each load, set true by the first snapshot so the scroll reset (top or bottom)
     * happens once per load.
     */
    Boolean hasLoadedLyrics = false;
    Boolean artistExist;
    DatabaseReference connectedRef;
    /**
     * Reset to false at the end of each completed paged load, and set true once the scroll
     * listener has shown the load-previous toast, so the toast appears once per load.
     */
    Boolean lyricsToastShown;
    ProgressDialog loadingDialog, searchOnlineLoading;
    private RecyclerView searchListLyricsRecyclerView;
    static String TAG = "localSearch";
    private boolean isConnected;
    Toolbar toolbar;

    int searchArtistCounter = 0;
    LyricsRepo repo;
    /**
     * Rebuilt empty on every elasticSearch call, then filled from the response.
     */
    ArrayList<ElasticSearchLyrics> mLyrics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_search_online);
        context = this;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Reference to the database's connection-state node; nothing in this class reads it.
        connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        // All lyric and user reads below sit under the "prod" child of the database root.
        databaseReference = FirebaseDatabase.getInstance().getReference().child("prod");

        searchIntroLayout = (RelativeLayout)findViewById(R.id.searchIntroLayout);
        loading = (TextView)findViewById(R.id.loading);
        loading.setVisibility(View.GONE);
        search_bottomDivider = (FrameLayout)findViewById(R.id.search_list_bottom_divider);
        // The divider is forced to 1dp in pixels and is shown only once a row has been bound.
        search_bottomDivider.getLayoutParams().height = Utils.dpToPx(this,1);
        search_bottomDivider.setVisibility(View.GONE);
        search_list_lyrics_scrollview = (ScrollView) findViewById(R.id.search_list_lyrics_scrollview);
        noLyricsfound = (TextView) findViewById(R.id.noLyricsfound);
        noLyricsfound.setVisibility(View.GONE);
        hardSearch = (TextView) findViewById(R.id.hardSearch);
        SpannableString hardSearchMessage = new SpannableString(getString(R.string.hard_search_message));
        // The underline spans the whole message, so the whole link reads as one tappable phrase.
        hardSearchMessage.setSpan(new UnderlineSpan(), 0, hardSearchMessage.length(), 0);
        hardSearch.setText(hardSearchMessage);
        hardSearch.setVisibility(View.GONE);
        hardSearch.setClickable(true);
        hardSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the toolbar query as the title with an empty artist; passing false puts
                // focus on the artist field, which is the one still to fill.
                searchLyricsDialog(searchView.getQuery().toString(),"",false);
            }
        });
        search_load_previous = (SwipeRefreshLayout) findViewById(R.id.search_load_previous);
        search_load_previous.setVisibility(View.GONE);
        search_load_previous.setColorSchemeColors(getResources().getColor(R.color.colorPrimaryDark));
        search_load_previous.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Pulling down loads the page before the current one (keyListener false) only if
                // the user has moved forward; on the first page the spinner is simply stopped.
                if (search_loadCounter != 0) {

                    hasLoadedLyrics = false;

                    searchLoadLyricsOnline("",hasLoadedLyrics);
                    search_loadCounter--;

                }
                else {
                    search_load_previous.setRefreshing(false);
                }

            }
        });

        searchLoadMore = (Button) findViewById(R.id.search_loadMore);
        searchLoadMore.setVisibility(View.GONE);
        searchLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hasLoadedLyrics = false;
                searchLoadMore.setText(getString(R.string.loading));
                // The counter is raised before the query so the snapshot handler restores the
                // button label and allows pulling back afterwards.
                search_loadCounter++;

                // True with empty input selects the forward query that starts at
                // search_lastTitleIndex.
                searchLoadLyricsOnline("",true);

            }
        });
        toolbar = (Toolbar) findViewById(R.id.search_lyrics_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        searchListLyricsRecyclerView = (RecyclerView) findViewById(R.id.search_list_lyrics_recycler_view);
        searchListLyricsRecyclerView.setNestedScrollingEnabled(false);

        getIntent = getIntent();
        // Local mode waits for the user's query; otherwise the intro is hidden and the
        // title/artist dialog opens at once with the intent's title.
        if (getIntent.getBooleanExtra("local_search",false)) {
            directory_id = getIntent.getIntExtra("directory_id",0);
        }
        else {
            searchIntroLayout.setVisibility(View.GONE);
            searchLyricsDialog(getIntent.getStringExtra("title"),"",false);
        }

        // Paged listing reads the "prod/lyrics/title_artist" node, ordered by each child's
        // "title".
        listLyricsRef = databaseReference.child("lyrics/title_artist");
        listLyricsRef.keepSynced(false);

        // The list lives inside a ScrollView with nested scrolling off, so the outer ScrollView
        // does the scrolling and its scroll position drives paging.
        searchListLyricsRecyclerView.setHasFixedSize(true);
        searchListLyricsRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        searchListLyricsRecyclerView.setLayoutManager(linearLayoutManager);

        searchListLyricsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        Ads.loadAds(context,sharedPreferences);

        // Installs the scroll watcher that enables pull-to-load-previous only at the top of the
        // list.
        lyricsReachingOnTop();

    }

    private void elasticSearch(String query) {

        // The password comes from a string resource and is sent with the user name "user" as an
        // HTTP Basic Authorization header.
        final String auth = context.getString(R.string.elasticSearchAuth);
        mLyrics = new ArrayList<>();
        HashMap<String, String> headers = new HashMap<>();

        headers.put("Authorization", Credentials.basic("user",auth));

            apiInterface = ApiInterfaceService.getApiInterfaceService("https://203.0.113.10/");
            // Sends the header map, the numbers and the trimmed query as arguments; the result
            // arrives asynchronously on the main thread through Retrofit's enqueue.
            Call<HitsObject> call = apiInterface.getElasticSearchLyrics(headers,100,"AND",query);
            call.enqueue(new Callback<HitsObject>() {
                @Override
                public void onResponse(Call<HitsObject> call, Response<HitsObject> response) {
                    // Starts empty, so an unsuccessful response reaches the loop with this fresh
                    // list instead of a body.
                    HitsList hitsList = new HitsList();
                    loading.setVisibility(View.GONE);

                    try {

                        if (response.isSuccessful()) {
                            hitsList = response.body().getList();
                        }
                        else
                        {
                            // Reads the error body and discards it; this read can throw the
                            // IOException caught below.
                            response.errorBody().string();
                        }

                        // Each hit's payload lacks its own key, so the document id from the
                        // wrapper is copied onto it before it is listed.
                        for (int i=0;i<hitsList.getLyricsIndex().size();i++) {
                            ElasticSearchLyrics hit = hitsList.getLyricsIndex().get(i).getLyrics();
                            hit.setId(hitsList.getLyricsIndex().get(i).get_id());
                            mLyrics.add(hit);
                        }

                        // No hits shows the not-found text and the link into the title/artist
                        // dialog, and keeps the previous adapter in place.
                        if (mLyrics.size() == 0) {
                            noLyricsfound.setVisibility(View.VISIBLE);
                            hardSearch.setVisibility(View.VISIBLE);
                        } else {
                            // A hit opens through loadData, which adds this folder's directory_id.
                            searchListLyricsRecyclerView.setAdapter(new AUDDSearchAdapter(context, LocalSearchOnline.this, mLyrics) {
                                @Override
                                public void loadData(String lyricsId, String lyricsTitle, String lyricsArtist, String lyricsSharedBy) {
                                    LocalSearchOnline.this.loadData(lyricsId, lyricsTitle, lyricsArtist, lyricsSharedBy);
                                }
                            });
                        }

                    }
                    catch (NullPointerException ex) {
                        // A null body or a null list lands here; it is only logged, and loading
                        // has already been hidden.
                        Log.e(TAG, "onResponse: NullPointerException" + ex.getMessage());
                    }
                    catch (IndexOutOfBoundsException ex) {
                        Log.e(TAG, "onResponse: IndexOutOfBoundsException" + ex.getMessage());

                    }
                    catch (IOException e) {
                        Log.e(TAG, "onResponse: IOException" + e.getMessage());
                    }
                }

                @Override
                public void onFailure(Call<HitsObject> call, Throwable t) {
                    loading.setVisibility(View.GONE);
                    // A transport failure (no connection, timeout) only hides loading and toasts;
                    // the list is left as it was.
                    Toast.makeText(context,"Search failed!",Toast.LENGTH_SHORT).show();
                }
            });

    }

    private void searchOnlineLyrics (final String title, final String artist) {

        // Blocking indeterminate dialog; every outcome below dismisses it, either directly or
        // through lyricsNotFoundDialog.
        searchOnlineLoading = ProgressDialog.show(this, "", getResources().getText(R.string.loading), true);

        apiInterface = ApiInterfaceService.getApiInterfaceService("http://lyric-api.herokuapp.com/");
        // Artist goes first and title second in this call.
        Call<SearchLyrics> call = apiInterface.getLyrics(artist, title);
        call.enqueue(new Callback<SearchLyrics>() {
            @Override
            public void onResponse(Call<SearchLyrics> call, Response<SearchLyrics> response) {

                if (response.isSuccessful()) {

                    SearchLyrics searchLyrics = response.body();

                    // An empty lyric string counts as not found, the same as an unsuccessful HTTP
                    // response.
                    if (!"".equals(searchLyrics.getLyric())) {

                        Intent intent = new Intent(context, ViewLyricsOnlineSearch.class);
                        intent.putExtra("title",title);
                        intent.putExtra("artist",artist);
                        intent.putExtra("content",searchLyrics.getLyric());
                        intent.putExtra("directory_id",directory_id);
                        startActivity(intent);
                        // Dismissed before finish so the dialog is not left attached to the
                        // finishing activity.
                        searchOnlineLoading.dismiss();
                        // This screen closes once the viewer is started, so it is not left under
                        // the result.
                        finish();
                    }
                    else {
                        lyricsNotFoundDialog();

                    }

                }
                else {
                    lyricsNotFoundDialog();

                }
            }

            @Override
            public void onFailure(Call<SearchLyrics> call, Throwable t) {

                searchOnlineLoading.dismiss();

                new MaterialDialog.Builder(context)
                        .content(R.string.unable_to_connect)
                        .positiveText(R.string.ok_button_title)
                        .show();
            }
        });
    }

    private void lyricsNotFoundDialog() {

            // Closes the loading dialog that searchOnlineLyrics opened before showing the message.
            searchOnlineLoading.dismiss();
            new MaterialDialog.Builder(context)
                    .content(R.string.lyrics_not_found)
                    .positiveText(R.string.ok_button_title)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Tapping OK reopens the search dialog blank, with focus on the title.
                            searchLyricsDialog("","",true);
                        }
                    })
                    .show();

    }

    /**
     * Builds a two-field form in code, with the title and artist fields each under a bold label.
     * Both submit paths run the same word normalization before calling searchOnlineLyrics.
     */
    private void searchLyricsDialog (String initialTitle, String initialArtist, boolean titleHasFocus) {

        AlertDialog.Builder searchBuilder = new AlertDialog.Builder(this);

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        // 23dp side padding and 20dp top padding; no bottom padding, because the dialog's buttons
        // follow.
        container.setPadding(getResources().getDimensionPixelSize(R.dimen.dimen_23dp), getResources().getDimensionPixelSize(R.dimen.dimen_20dp),
                getResources().getDimensionPixelSize(R.dimen.dimen_23dp), 0);
        final TextView textView = new TextView(this);
        textView.setText(R.string.lyrics_title_col);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setTextColor(Color.parseColor("#20a2b7"));
        textView.setTypeface(null, Typeface.BOLD);
        container.addView(textView);

        final EditText title = new EditText(this);
        title.setText(initialTitle);
        title.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        title.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        title.setFocusable(true);
        container.addView(title);

        final TextView textView2 = new TextView(this);
        textView2.setText(R.string.lyrics_artist_col);
        textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView2.setTextColor(Color.parseColor("#20a2b7"));
        textView2.setTypeface(null, Typeface.BOLD);
        container.addView(textView2);

        final EditText artist = new EditText(this);
        artist.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        artist.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Focus is requested before the artist text is set; the caller picks which field receives
        // the cursor.
        if (titleHasFocus) {
            title.requestFocus();
        }
        else {
            artist.requestFocus();
        }
        artist.setText(initialArtist);
        container.addView(artist);

        searchBuilder.setView(container);

        searchBuilder.setTitle(R.string.search_online);
        searchBuilder.setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // The keyboard is hidden before the dialog goes away, undoing the always-visible
                // mode set when it opened.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                try {

                    String formattedTitle = "";
                    // Trims, lowercases, collapses runs of spaces and splits into words. Example:
                    // "  hello   WORLD " becomes "hello world" and then the words "hello" and
                    // "world".
                    String[] wordsTitle = title.getText().toString().trim().toLowerCase().replaceAll(" +", " ").split(" ");
                    StringBuilder builderTitle = new StringBuilder();
                    for (String word : wordsTitle) {
                        String firstChar = word.substring(0, 1);
                        // A word starting with a letter, '.' or '?' has its first character
                        // uppercased ("world" becomes "World"). Otherwise the second character is
                        // uppercased, as in "2pac" becoming "2Pac" and "(live)" becoming "(Live)".
                        // A one-character word such as "&" is kept as it is.
                        if (!firstChar.matches("[a-zA-Z.? ]*")) {
                            if (word.length() != 1) {
                                word = firstChar + (word.substring(1, 2).toUpperCase() + word.substring(2));
                            }
                        }
                        else {
                            word = (firstChar.toUpperCase() + word.substring(1));
                        }
                        builderTitle.append(word + " ");
                    }
                    // The trailing space added after each word is trimmed, so "Hello World "
                    // becomes "Hello World".
                    formattedTitle = builderTitle.toString();
                    formattedTitle = formattedTitle.trim();



                    String formattedArtist = "";
                    // Same normalization as the title, applied to the artist text.
                    String[] wordsArtist = artist.getText().toString().trim().toLowerCase().replaceAll(" +", " ").split(" ");
                    StringBuilder builderArtist = new StringBuilder();
                    for (String word : wordsArtist) {
                        String firstChar = word.substring(0, 1);
                        if (!firstChar.matches("[a-zA-Z.? ]*")) {
                            if (word.length() != 1) {
                                word = firstChar + (word.substring(1, 2).toUpperCase() + word.substring(2));
                            }
                        }
                        else {
                            word = (firstChar.toUpperCase() + word.substring(1));
                        }
                        builderArtist.append(word + " ");
                    }
                    formattedArtist = builderArtist.toString();
                    formattedArtist = formattedArtist.trim();

                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    searchDialog.dismiss();
                    searchOnlineLyrics(formattedTitle, formattedArtist);

                }
                catch (Exception ex) {
                    // Any exception raised while formatting or starting the search is shown as a
                    // toast, and the dialog stays open.
                    Utils.showToast(context,"Error: " + ex);
                }

            }
        });
        searchBuilder.setNegativeButton(R.string.cancel_button_title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                searchDialog.cancel();
            }
        });

        // The dialog must be created before the listeners below can reach it through searchDialog.
        searchDialog = searchBuilder.create();

        // Asks for the keyboard as soon as the dialog opens.
        searchDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        searchDialog.show();

        // AlertDialog creates its buttons only on show, so the positive button can be disabled
        // only after the show call. A blank artist starts it disabled.
        if (artist.getText().toString().isEmpty() || artist.getText().toString().trim().equals("")) {
            Button confirmBtn = searchDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            confirmBtn.setEnabled(false);
        }

        title.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Search is enabled only while the title is non-empty and the artist is neither
                // empty nor blank.
                if (s.toString().isEmpty() || artist.getText().toString().isEmpty() || artist.getText().toString().trim().equals("")) {
                    Button confirmBtn = searchDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    confirmBtn.setEnabled(false);
                } else {
                    Button confirmBtn = searchDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    confirmBtn.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        artist.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Mirror check for the artist field: search needs a non-empty artist and a title
                // that is neither empty nor blank.
                if (s.toString().isEmpty() || title.getText().toString().isEmpty() || title.getText().toString().trim().equals("")) {
                    Button confirmBtn = searchDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    confirmBtn.setEnabled(false);
                } else {
                    Button confirmBtn = searchDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    confirmBtn.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        artist.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                try {
                    // A hardware Enter key or the keyboard's Done action on the artist field
                    // submits, just as the Search button does.
                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                        // Same non-empty rule that enables the button; when it fails, the action
                        // does nothing.
                        if (!artist.getText().toString().isEmpty() && !title.getText().toString().isEmpty() && !title.getText().toString().trim().equals("")) {

                            String formattedTitle = "";
                            String[] wordsTitle = title.getText().toString().trim().toLowerCase().replaceAll(" +", " ").split(" ");
                            StringBuilder builderTitle = new StringBuilder();
                            for (String word : wordsTitle) {
                                String firstChar = word.substring(0, 1);
                                if (!firstChar.matches("[a-zA-Z.? ]*")) {
                                    if (word.length() != 1) {
                                        word = firstChar + (word.substring(1, 2).toUpperCase() + word.substring(2));
                                    }
                                } else {
                                    word = (firstChar.toUpperCase() + word.substring(1));
                                }
                                builderTitle.append(word + " ");
                            }
                            formattedTitle = builderTitle.toString();
                            formattedTitle = formattedTitle.trim();


                            String formattedArtist = "";
                            String[] wordsArtist = artist.getText().toString().trim().toLowerCase().replaceAll(" +", " ").split(" ");
                            StringBuilder builderArtist = new StringBuilder();
                            for (String word : wordsArtist) {
                                String firstChar = word.substring(0, 1);
                                if (!firstChar.matches("[a-zA-Z.? ]*")) {
                                    if (word.length() != 1) {
                                        word = firstChar + (word.substring(1, 2).toUpperCase() + word.substring(2));
                                    }
                                } else {
                                    word = (firstChar.toUpperCase() + word.substring(1));
                                }
                                builderArtist.append(word + " ");
                            }
                            formattedArtist = builderArtist.toString();
                            formattedArtist = formattedArtist.trim();

                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            searchDialog.dismiss();
                            searchOnlineLyrics(formattedTitle, formattedArtist);

                        }

                    }
                }catch (Exception ex) {
                    Utils.showToast(context, String.valueOf(ex));
                }

                // Returning false lets the default editor-action handling run as well.
                return false;
            }
        });
    }

    /**
     * Chooses one of three queries on "title". When keyListener is true and input is empty, it
     * fetches the next page from search_lastTitleIndex. With non-empty input it fetches a prefix
     * match. When keyListener is false, it fetches the page that ends at search_firstTitleIndex.
     * Each query returns at most search_listQueryLimit rows.
     */
    public void searchLoadLyricsOnline(String input, final Boolean keyListener) {

        if (keyListener) {
            if (input.isEmpty()) {
                searchListLyricsQuery = listLyricsRef.orderByChild("title").startAt(search_lastTitleIndex).limitToFirst(search_listQueryLimit);
            }
            else {
                searchListLyricsQuery = listLyricsRef.orderByChild("title").startAt(input).endAt(input+ "\uf8ff").limitToFirst(search_listQueryLimit);
            }
        }
        else {
            // limitToLast keeps the 200 titles closest to and including the cursor, which is the
            // page before the current one.
            searchListLyricsQuery = listLyricsRef.orderByChild("title").endAt(search_firstTitleIndex).limitToLast(search_listQueryLimit);
        }

        // set adapter

        search_adapter = new FirebaseRecyclerAdapter<TitleArtist, LyricsListFragment.LyricsViewHolder>(
                TitleArtist.class, R.layout.lyrics_list_online, LyricsListFragment.LyricsViewHolder.class, searchListLyricsQuery) {

            @Override
            protected void populateViewHolder(final LyricsListFragment.LyricsViewHolder viewHolder, final TitleArtist titleArtist, final int position) {

                // The database key of the row, passed to the viewer as "_id".
                final String lyrics_id = getRef(position).getKey();

                if (titleArtist == null) {
                    search_bottomDivider.setVisibility(View.GONE);
                } else {
                    search_bottomDivider.setVisibility(View.VISIBLE);
                }

                if (titleArtist.getShared_by() != null) {
                    viewHolder.profile_image.setVisibility(View.VISIBLE);

                    // The sharer's photo URL is read once from
                    // "prod/user/info/<shared_by>/photo_url".
                    databaseReference.child("user/info").child(titleArtist.getShared_by()).child("photo_url")
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot snapshot) {
                                    if (snapshot.exists()) {
                                        // NetworkPolicy.OFFLINE makes Picasso load only from its
                                        // cache; when the photo is not cached, the placeholder
                                        // stays.
                                        Picasso.with(context).load(snapshot.getValue().toString())
                                                .networkPolicy(NetworkPolicy.OFFLINE)
                                                .placeholder(R.drawable.profile_placeholder)
                                                .into(viewHolder.profile_image);
                                        viewHolder.setOnClickToImage(context, titleArtist.getShared_by(), snapshot.getValue().toString());
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                } else {
                    viewHolder.profile_image.setVisibility(View.INVISIBLE);
                }

                viewHolder.title.setText(titleArtist.getTitle());
                // An artist stored as "Unknown" is not displayed.
                if (titleArtist.getArtist() != null && !titleArtist.getArtist().equals("Unknown")) {
                    viewHolder.artist.setText(titleArtist.getArtist());
                }

                viewHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadData(lyrics_id, titleArtist.getTitle(), titleArtist.getArtist(), titleArtist.getShared_by());
                    }
                });

                // The last bound row records the forward cursor and reveals the list, which the
                // snapshot handler hid at the start of the load.
                if (position == (getItemCount() - 1)) {
                    search_lastTitleIndex = titleArtist.getTitle();

                    search_list_lyrics_scrollview.setVisibility(View.VISIBLE);

                }

                // The first bound row records the backward cursor for the next pull-to-refresh.
                if (position == 0) {
                    search_firstTitleIndex = titleArtist.getTitle();
                }

            }
        };

        //        read data from firebase

        searchListLyricsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                search_list_lyrics_scrollview.setVisibility(View.GONE);
                search_list_lyrics_scrollview.setSmoothScrollingEnabled(false);

                // Zero rows shows the not-found text, and shows the dialog link only when the
                // network status check reports a connection.
                if (dataSnapshot.getChildrenCount() == 0) {
                    noLyricsfound.setVisibility(View.VISIBLE);

                    if(Utils.isNetworkStatusAvailable(context)) {
                        hardSearch.setVisibility(View.VISIBLE);
                    }

                }
                else {

                    // A forward load scrolls to the top; a backward load stops the refresh spinner
                    // and jumps to the bottom, the end closest to the page just left.
                    if (!hasLoadedLyrics) {
                        if (keyListener) {
                            search_list_lyrics_scrollview.scrollTo(0, 0);
                        }
                        else {
                            search_load_previous.setRefreshing(false);
                            search_list_lyrics_scrollview.fullScroll(View.FOCUS_DOWN);
                        }

                        hasLoadedLyrics = true;
                    }
                    hardSearch.setVisibility(View.GONE);
                    noLyricsfound.setVisibility(View.GONE);

                    searchListLyricsRecyclerView.setAdapter(search_adapter);

                    // A full page of 200 rows means more may follow, so load-more is shown; fewer
                    // rows means the end has been reached.
                    if (dataSnapshot.getChildrenCount() < search_listQueryLimit) {
                        searchLoadMore.setVisibility(View.GONE);
                    }
                    else {
                        searchLoadMore.setVisibility(View.VISIBLE);
                    }
                    // Going back is possible only after at least one forward page.
                    if (search_loadCounter == 0) {
                        search_load_previous.setEnabled(false);

                    }
                    else {
                        search_load_previous.setEnabled(true);

                    }
                }

                lyricsToastShown = false;
                // On the first page the loading text is hidden; on later pages the load-more
                // button gets its label back after showing "loading".
                if (search_loadCounter == 0) {
                    loading.setVisibility(View.GONE);
                }
                else {
                    searchLoadMore.setText(getString(R.string.load_more));
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Shared opener for both the elasticSearch hits and the paged rows. It starts ViewLyricsOnline
     * with the lyric's id, title, sharer and this folder's directory_id.
     */
    public void loadData(String lyrics_id,String title, String artist, String shared_by) {

        Intent intent = new Intent(context, ViewLyricsOnline.class);
        intent.putExtra("_id",lyrics_id);
        intent.putExtra("title", title);

        // A null artist is left out of the extras rather than stored as null.
        if (artist != null) {
            intent.putExtra("artist",artist);
        }

        intent.putExtra("shared_by",shared_by);
        intent.putExtra("directory_id",directory_id);
        startActivity(intent);

    }

    @Override
    protected void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        active = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the keyboard hidden when the screen returns to the foreground.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    /**
     * Enables pull-to-load-previous only while the ScrollView sits at its top and the user has
     * paged forward; when not at the top, it is disabled again so ordinary scrolling never
     * triggers it.
     */
    private void lyricsReachingOnTop() {


        final ViewTreeObserver.OnScrollChangedListener onScroll = new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {

                if (search_list_lyrics_scrollview.getScrollY() == 0) {
                    if (search_loadCounter != 0) {
                        search_load_previous.setEnabled(true);

                        // The load-previous hint appears once per load; the next completed load
                        // resets the flag.
                        if (!lyricsToastShown) {

                            Utils.loadPreviousToast(LocalSearchOnline.this, getApplicationContext(), true);
                            lyricsToastShown = true;

                        }
                    }
                }
                else {
                    search_load_previous.setEnabled(false);
                }

            }
        };


        search_list_lyrics_scrollview.setOnTouchListener(new View.OnTouchListener() {
            private ViewTreeObserver observer;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // The scroll listener is registered lazily on the first touch. If the saved
                // ViewTreeObserver is no longer alive, the listener is moved to a fresh observer
                // obtained from the view.
                if (observer == null) {
                    observer = search_list_lyrics_scrollview.getViewTreeObserver();
                    observer.addOnScrollChangedListener(onScroll);
                }
                else if (!observer.isAlive()) {
                    observer.removeOnScrollChangedListener(onScroll);
                    observer = search_list_lyrics_scrollview.getViewTreeObserver();
                    observer.addOnScrollChangedListener(onScroll);
                }

                // Returning false leaves the touch to the ScrollView, so scrolling still works.
                return false;
            }
        });
    }
    //************************************** Action Menu ****************************************
    SearchView searchView;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.search, menu);
        MenuItem searchOnline = menu.findItem(R.id.search);
        //************************************* Search View *****************************************

        searchView = (SearchView)MenuItemCompat.getActionView(menu.findItem(R.id.search));

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // The HTML font tag makes the hint text white.
        searchView.setQueryHint(Html.fromHtml("<font color = #ffffff>" + getString(R.string.lyrics_title) + "</font>"));
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // An empty submit does nothing; a non-empty one hides the intro, shows loading and
                // runs elasticSearch on the trimmed query.
                if (!query.isEmpty()) {

                    try {

                        //hides intro layout and shows loading view
                        searchIntroLayout.setVisibility(View.GONE);
                        loading.setVisibility(View.VISIBLE);

                        searchView.clearFocus();
                        search_load_previous.setVisibility(View.VISIBLE);

                        elasticSearch(query.trim());

                    }catch (Exception ex) {
                        Utils.showToast(context, String.valueOf(ex));
                    }


                }
                // Returning true marks the submit as handled, so SearchView does not also send its
                // own search intent.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Editing the query hides the not-found text and the dialog link until the next
                // search result.
                noLyricsfound.setVisibility(View.GONE);
                hardSearch.setVisibility(View.GONE);

                return false;
            }
        });

        // In dialog mode the toolbar is prefilled with the intent's title, and the not-found text
        // and dialog link are shown so the user can return to the dialog.
        if (!getIntent.getBooleanExtra("local_search",false)) {
            MenuItemCompat.expandActionView(searchOnline);
            searchView.setQuery(getIntent.getStringExtra("title"), false);
            noLyricsfound.setVisibility(View.VISIBLE);
            hardSearch.setVisibility(View.VISIBLE);
        }

        MenuItemCompat.setOnActionExpandListener(searchOnline,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Collapsing the search field closes the whole activity, so the back arrow
                        // on the field leaves the screen.
                        finish();
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;
                    }
                });


        // The search field opens expanded, so the user can type at once.
        searchOnline.expandActionView();


        return true;
    }


}
