/*
 * Searches for lyrics by a free-text query and, when launched without the local-search flag, opens
 * a title/artist form for an exact lookup. A query submitted in the toolbar goes first to a hits
 * search service with a basic-auth header. If that yields no entries, the same query goes to a
 * fallback service, and results from either source land in the shared mLyrics list that
 * populateData binds to the RecyclerView. The form path normalises title and artist casing and
 * calls a separate lyric lookup; a hit opens ViewLyricsOnlineSearch and finishes this screen,
 * while a miss shows a dialog that reopens the form. apiInterface is rebuilt with a different base
 * URL before each request.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.pelvilor.lyricslibrary.Models.AUDDSearch.AUDDSearchCallBack;
import com.pelvilor.lyricslibrary.Models.AUDDSearch.AUDDSearchAdapter;
import com.pelvilor.lyricslibrary.Models.ElasticSearch.ElasticSearchLyrics;
import com.pelvilor.lyricslibrary.Models.ElasticSearch.HitsList;
import com.pelvilor.lyricslibrary.Models.ElasticSearch.HitsObject;
import com.pelvilor.lyricslibrary.Models.ElasticSearch.LyricsSource;
import com.pelvilor.lyricslibrary.Models.SearchLyrics;
import com.pelvilor.lyricslibrary.Module.Ads;
import com.pelvilor.lyricslibrary.Module.ApiInterface;
import com.pelvilor.lyricslibrary.Module.ApiInterfaceService;
import com.pelvilor.lyricslibrary.Module.SimpleDividerItemDecoration;
import com.pelvilor.lyricslibrary.Module.Utils;
import com.pelvilor.lyricslibrary.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Credentials;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ElasticSearch extends AppCompatActivity{

    private SearchView searchView;
    /**
     * Progress dialog shown only by searchOnlineLyrics; it stays null until the first form lookup,
     * which is why lyricsNotFoundDialog and the fallback failure handler check for null before
     * dismissing it.
     */
    ProgressDialog searchOnlineLoading;
    private TextView hardSearch;
    RelativeLayout adPlaceholder;
    private AdView mAdView;
    /**
     * Read from the intent only in local-search mode and otherwise left at 0; it is forwarded
     * unchanged to ViewLyricsOnlineSearch as "directory_id".
     */
    private int directory_id = 0;
    /**
     * Launch intent kept in a field because onCreateOptionsMenu reads "local_search" and "title"
     * again after onCreate has finished.
     */
    private Intent getIntent;
    private Toolbar toolbar;
    private TextView noLyricsfound, loading;
    private SharedPreferences sharedPreferences;
    private static String TAG = "elasticSearch";
    private RecyclerView lyricsRecyclerView;
    private AUDDSearchAdapter elasticSearchAdapter;
    /**
     * Replaced with a new list at the start of each search method, so the adapter built by
     * populateData only ever shows the latest call's results.
     */
    private ArrayList<ElasticSearchLyrics> mLyrics;
    private Context context;
    /**
     * Request code that onActivityResult matches before showing ads; results carrying any other
     * code show none.
     */
    static final int viewLyricsRequestCode = 3;
    /**
     * Kept as a field because the button handlers and text watchers, which are created before or
     * after show(), all reach the current dialog through it.
     */
    AlertDialog searchDialog;
    /**
     * Reassigned by each request method, each time with its own base URL.
     */
    private ApiInterface apiInterface;

    /**
     * Hides the loading and empty-state views, then either reads the target directory (local
     * search) or opens the form at once with the intent's title. After that it sets up the
     * toolbar, the list, the underlined hard-search link and the ad banner.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elastic_search);

        context = this;
        lyricsRecyclerView = findViewById(R.id.searchRecyclerView);
        loading = findViewById(R.id.loading);
        loading.setVisibility(View.GONE);
        noLyricsfound = findViewById(R.id.noLyricsfound);
        noLyricsfound.setVisibility(View.GONE);

        getIntent = getIntent();
        // When local_search is true, the user searches from the toolbar SearchView. When it is
        // false, the form opens here with an empty artist and searchTitle false, so the artist
        // field gets focus; onCreateOptionsMenu later also puts the same title into the
        // SearchView.
        if (getIntent.getBooleanExtra("local_search", false)){
            directory_id = getIntent.getIntExtra("directory_id", 0);
        } else {
            searchLyricsDialog(getIntent.getStringExtra("title"), "", false);

        }

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        toolbar = findViewById(R.id.search_lyrics_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The navigation icon closes this activity directly rather than navigating to a parent
        // screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //Recycle view initialization
        lyricsRecyclerView.setHasFixedSize(true);
        lyricsRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        lyricsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        lyricsRecyclerView.setItemAnimator(new DefaultItemAnimator());


        hardSearch = findViewById(R.id.hardSearch);
        SpannableString spannableString = new SpannableString(getString(R.string.hard_search_message));
        UnderlineSpan underlineSpan = new UnderlineSpan();
        // The underline spans the whole message, from index 0 to its length.
        spannableString.setSpan(underlineSpan, 0, spannableString.length(), 0);
        hardSearch.setText(spannableString);
        // Stays hidden until the fallback search returns an empty result while the network is
        // available.
        hardSearch.setVisibility(View.GONE);
        hardSearch.setClickable(true);
        hardSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reopens the form with the current SearchView text as the title; searchView is
                // assigned in onCreateOptionsMenu, so this click depends on the menu having been
                // created.
                searchLyricsDialog(searchView.getQuery().toString(), "", false);
            }
        });

        adPlaceholder = findViewById(R.id.adPlaceholder);
        //Initialize Banner Ad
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
                adPlaceholder.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adPlaceholder.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        });
        Ads.requestBannerAd(getApplicationContext(), sharedPreferences, mAdView);
        Ads.loadAds(context,sharedPreferences);
    }

    /**
     * Sends the query to the hits service and turns each hit into an ElasticSearchLyrics entry; an
     * empty result hands the same query to getAUDDLyrics, otherwise the list is shown.
     */
    private void elasticSearch(final String query){
        String serverKey = context.getString(R.string.elasticSearchAuth);
        mLyrics = new ArrayList<>();
        //Setup Call
        HashMap<String, String> headerMap = new HashMap<>();
        // OkHttp's Credentials.basic builds a "Basic" header value from the fixed user name and
        // the key read from string resources.
        headerMap.put("Authorization", Credentials.basic("user", serverKey));
        apiInterface = ApiInterfaceService.getApiInterfaceService("https://203.0.113.10/");
        Call<HitsObject> call = apiInterface.getElasticSearchLyrics(
                headerMap,
                100,
                "AND",
                query
        );
        call.enqueue(new Callback<HitsObject>() {
            @Override
            public void onResponse(Call<HitsObject> call, Response<HitsObject> response) {
                // Starts as a fresh HitsList, so a non-success response still reaches the loop and
                // the empty-result check below instead of returning early.
                HitsList hitsList = new HitsList();

                // Hidden before any parsing, so the spinner goes away even when one of the catch
                // blocks below is reached.
                loading.setVisibility(View.GONE);
                try{
                    if(response.isSuccessful()){
                        hitsList = response.body().getList();
                    }else{
                        // Reading errorBody() with string() can throw IOException, which is why
                        // that exception is caught below.
                        String error = response.errorBody().string();
                        Log.d(TAG, "onResponse: error: " + error);
                    }

                    // Each hit carries its id apart from its lyrics source, so the loop copies the
                    // id onto the lyrics object; for example, three hits yield three list entries,
                    // each carrying its own hit id.
                    for(int i = 0; i < hitsList.getLyricsIndex().size(); i++){
                        LyricsSource lyricsSource = hitsList.getLyricsIndex().get(i);

                        ElasticSearchLyrics elasticSearchLyrics = hitsList.getLyricsIndex().get(i).getLyrics();
                        elasticSearchLyrics.setId(lyricsSource.get_id());
                        mLyrics.add(elasticSearchLyrics);
                    }

                    // Zero parsed hits falls back to the second service with the unchanged query;
                    // only a non-empty list is bound here, with the empty-state views hidden.
                    if (mLyrics.size() == 0){
                        getAUDDLyrics(query);
                    } else {
                        lyricsRecyclerView.setVisibility(View.VISIBLE);
                        hardSearch.setVisibility(View.GONE);
                        noLyricsfound.setVisibility(View.GONE);

                        populateData();
                    }
                }catch (NullPointerException e){
                    Log.e(TAG, "onResponse: NullPointerException" + e.getMessage() );
                }catch (IndexOutOfBoundsException e){
                    Log.e(TAG, "onResponse: IndexOutOfBoundsException" + e.getMessage());
                }catch (IOException e){
                    Log.e(TAG, "onResponse: IOException" + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<HitsObject> call, Throwable t) {
                loading.setVisibility(View.GONE);
                Toast.makeText(context, "Search failed!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fallback search for the same query; its results are already ElasticSearchLyrics objects, so
     * they go into mLyrics as they are and reuse the same adapter.
     */
    private void getAUDDLyrics(final String query){
        Log.i(TAG, "getAUDDLyrics: " + query);
        apiInterface = ApiInterfaceService.getApiInterfaceService("https://api.audd.io/");
        mLyrics = new ArrayList<>();

        Call<AUDDSearchCallBack> call = apiInterface.getAUDDLyrics(query);

        call.enqueue(new Callback<AUDDSearchCallBack>() {
            @Override
            public void onResponse(Call<AUDDSearchCallBack> call, Response<AUDDSearchCallBack> response) {
                if (response.isSuccessful()){
                    AUDDSearchCallBack res = response.body();

                    // Comparing against the literal avoids a NullPointerException when the status
                    // is null; any status other than "success" leaves the screen as it is.
                    if ("success".equals(res.getStatus())) {
                        // An empty result shows the no-lyrics text, and the hard-search link only
                        // when the network is available, so the user can switch to the
                        // title/artist lookup.
                        if (res.getResult().size() > 0) {
                            for (int i = 0; i < res.getResult().size(); i++) {

                                ElasticSearchLyrics elasticSearchLyrics = res.getResult().get(i);
                                mLyrics.add(elasticSearchLyrics);

                            }

                            lyricsRecyclerView.setVisibility(View.VISIBLE);
                            populateData();
                        } else {
                            noLyricsfound.setVisibility(View.VISIBLE);

                            if (Utils.isNetworkStatusAvailable(context)){
                                hardSearch.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                } else {
                    // A non-success HTTP reply opens the not-found dialog, whose OK button opens
                    // an empty form.
                    lyricsNotFoundDialog();
                }
            }

            @Override
            public void onFailure(Call<AUDDSearchCallBack> call, Throwable t) {
                // This path never creates the progress dialog itself, so it is dismissed only if
                // an earlier form lookup created it.
                if (searchOnlineLoading != null) searchOnlineLoading.dismiss();
                new MaterialDialog.Builder(context)
                        .content(R.string.unable_to_connect)
                        .positiveText(R.string.ok_button_title)
                        .show();
            }
        });
    }

    /**
     * Builds a new adapter over the current mLyrics each time rather than updating an existing
     * one; it receives this activity as well as the context.
     */
    private void populateData(){
        elasticSearchAdapter = new AUDDSearchAdapter(context, this, mLyrics);
        lyricsRecyclerView.setAdapter(elasticSearchAdapter);
    }

    /**
     * Ads are shown only for viewLyricsRequestCode and only when the network is reported
     * available.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == viewLyricsRequestCode){
            //Show ads when user exits view lyrics
            if (Utils.isNetworkStatusAvailable(context))
                Ads.displayAds(context,sharedPreferences);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The keyboard is hidden on every resume, including a return from a lyrics screen; the
        // form's own window overrides this with ALWAYS_VISIBLE.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Builds the SearchView from the search menu item and hooks submit, text-change and collapse
     * handling. In non-local mode it also prefills the view with the intent's title.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        MenuItem searchViewItem = menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // The hint is passed as HTML so the font tag can make it white.
        searchView.setQueryHint(Html.fromHtml("<font color = #ffffff>Title or Artist</font>"));
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // An empty query is ignored, but the method still returns true, so SearchView
                // treats the submit as handled and does not launch its own search intent.
                if (!query.isEmpty()){
                    try {
                        // The list is hidden and the spinner shown before the call; both callbacks
                        // in elasticSearch hide the spinner again.
                        lyricsRecyclerView.setVisibility(View.GONE);
                        searchView.clearFocus();
                        loading.setVisibility(View.VISIBLE);
                        elasticSearch(query);
                    } catch (Exception e) {
                        Utils.showToast(context, String.valueOf(e));
                    }
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Any edit clears the empty-state text and the hard-search link from the previous
                // search; returning false leaves default handling to SearchView.
                noLyricsfound.setVisibility(View.GONE);
                hardSearch.setVisibility(View.GONE);
                return false;
            }
        });

        if (!getIntent.getBooleanExtra("local_search", false)){
            MenuItemCompat.expandActionView(searchViewItem);
            // Passing false fills in the title without submitting it, so no search runs until the
            // user confirms.
            searchView.setQuery(getIntent.getStringExtra("title"), false);
        }

        MenuItemCompat.setOnActionExpandListener(searchViewItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search field closes the whole activity; expanding returns true so
                // it is allowed.
                finish();
                return true;
            }
        });

        // Expanded in both modes, so the search field is open as soon as the menu appears.
        searchViewItem.expandActionView();

        return true;
    }

    /**
     * Builds the title/artist form in code. searchTitle picks the field that gets focus: true for
     * the title, false for the artist. The Search button and the artist field's Done key both
     * apply the same casing rule and then call searchOnlineLyrics.
     */
    private void searchLyricsDialog(String title, String artist, boolean searchTitle){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LinearLayout layout = new LinearLayout(this);

        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(
                getResources().getDimensionPixelSize(R.dimen.dimen_23dp),
                getResources().getDimensionPixelSize(R.dimen.dimen_20dp),
                getResources().getDimensionPixelSize(R.dimen.dimen_23dp),
                0
        );

        // Title label
        final TextView titleLabel = new TextView(this);
        titleLabel.setText(R.string.lyrics_title_col);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        titleLabel.setTextColor(Color.parseColor("#20a2b7"));
        titleLabel.setTypeface(null, Typeface.BOLD);
        layout.addView(titleLabel);

        final EditText artistInput;

        final EditText titleInput = new EditText(this);
        titleInput.setText(title);
        titleInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        titleInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        titleInput.setFocusable(true);
        layout.addView(titleInput);

        //Artist Label
        final TextView artistLabel = new TextView(this);
        artistLabel.setText(R.string.lyrics_artist_col);
        artistLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        artistLabel.setTextColor(Color.parseColor("#20a2b7"));
        artistLabel.setTypeface(null, Typeface.BOLD);
        layout.addView(artistLabel);

        artistInput = new EditText(this);
        artistInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        artistInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        if (searchTitle){
            titleInput.requestFocus();
        } else {
            artistInput.requestFocus();
        }

        artistInput.setText(artist);
        layout.addView(artistInput);

        builder.setView(layout);

        builder.setTitle(R.string.search_online);
        builder.setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                try {
                    // Trims, lowercases and collapses runs of spaces before splitting. A word
                    // starting with a letter, "." or "?" gets that character upper-cased; any
                    // other first character is kept and the second is upper-cased. For example "
                    // hey   JUDE " becomes "Hey Jude" and "2pac" becomes "2Pac". An empty field
                    // makes substring throw, and the catch turns that into a toast.
                    String[] words = titleInput.getText().toString().trim().toLowerCase().replaceAll(" +", " ").split(" ");
                    StringBuilder title = new StringBuilder();

                    for (String w : words) {

                        String first = w.substring(0, 1);
                        if (!first.matches("[a-zA-Z.? ]*")) {
                            if (w.length() != 1) {
                                first += w.substring(1, 2).toUpperCase() + w.substring(2);
                            }

                        } else {
                            first = first.toUpperCase() + w.substring(1);
                        }

                        title.append(first + " ");
                    }

                    // The artist goes through the same casing rule as the title.
                    words = artistInput.getText().toString().trim().toLowerCase().replaceAll(" +", " ").split(" ");
                    StringBuilder artist = new StringBuilder();

                    for (String w : words) {
                        String first = w.substring(0, 1);
                        if (!first.matches("[a-zA-Z.? ]*")) {
                            if (w.length() != 1) {
                                first += w.substring(1, 2).toUpperCase() + w.substring(2);
                            }
                        } else {
                            first = first.toUpperCase() + w.substring(1);
                        }


                        artist.append(first + " ");
                    }

                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    // The form closes before the lookup starts, and searchOnlineLyrics then shows
                    // its own progress dialog.
                    searchDialog.dismiss();
                    searchOnlineLyrics(title.toString().trim(), artist.toString().trim());
                } catch (Exception e) {
                    Utils.showToast(context, "Error: " + e);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel_button_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                searchDialog.cancel();
            }
        });

        searchDialog = builder.create();
        // The keyboard is forced visible for the form's window only.
        searchDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        searchDialog.show();
        // Checked only after show(), because AlertDialog creates its buttons during show() and
        // getButton returns null before that; a blank artist starts with Search disabled.
        if (artistInput.getText().toString().isEmpty() || artistInput.getText().toString().trim().equals("")) {
            searchDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }

        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Search is enabled only when the new title text and the artist are both
                // non-empty; the artist is also checked after trimming.
                if (charSequence.toString().isEmpty() || artistInput.getText().toString().isEmpty() || artistInput.getText().toString().trim().equals("")) {
                    searchDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    searchDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        artistInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The same check runs from the artist side, so editing either field updates the
                // button.
                if (charSequence.toString().isEmpty() || titleInput.getText().toString().isEmpty() || titleInput.getText().toString().trim().equals("")) {
                    searchDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    searchDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        artistInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                try {
                    // Reacts to an Enter key event or the Done action, which artistInput sets as
                    // its IME option.
                    if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE) ) {
                        // With a blank field this returns false and no search starts.
                        if (artistInput.getText().toString().isEmpty() || titleInput.getText().toString().isEmpty() || titleInput.getText().toString().trim().equals("")) {
                            return false;
                        } else {
                            String[] words = titleInput.getText().toString().trim().toLowerCase().replaceAll(" +", " ").split(" ");
                            StringBuilder title = new StringBuilder();

                            for (String w : words) {

                                String first = w.substring(0, 1);
                                if (!first.matches("[a-zA-Z.? ]*")) {
                                    if (w.length() != 1) {
                                        first += w.substring(1, 2).toUpperCase() + w.substring(2);
                                    }

                                } else {
                                    first = first.toUpperCase() + w.substring(1);
                                }


                                title.append(first + " ");
                            }


                            words = artistInput.getText().toString().trim().toLowerCase().replaceAll(" +", " ").split(" ");
                            StringBuilder artist = new StringBuilder();

                            for (String w : words) {
                                String first = w.substring(0, 1);
                                if (!first.matches("[a-zA-Z.? ]*")) {
                                    if (w.length() != 1) {
                                        first += w.substring(1, 2).toUpperCase() + w.substring(2);
                                    }
                                } else {
                                    first = first.toUpperCase() + w.substring(1);
                                }


                                artist.append(first + " ");
                            }

                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            searchDialog.dismiss();
                            searchOnlineLyrics(title.toString().trim(), artist.toString().trim());
                        }

                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    Utils.showToast(context, String.valueOf(e));
                }
                // Every path returns false, so the editor's default action handling also runs
                // after a search has started.
                return false;
            }
        });
    }

    /**
     * Shows an indeterminate progress dialog and asks the lyric service with artist then title.
     * Non-empty lyrics open ViewLyricsOnlineSearch with title, artist, content and directory_id,
     * then finish this screen; any other reply ends in lyricsNotFoundDialog.
     */
    private void searchOnlineLyrics(final String title, final String artist) {
        searchOnlineLoading = ProgressDialog.show(this, "", this.getResources().getText(R.string.loading), true);
        apiInterface = ApiInterfaceService.getApiInterfaceService("http://lyric-api.herokuapp.com/");

        final Call<SearchLyrics> call = apiInterface.getLyrics(artist, title);
        call.enqueue(new Callback<SearchLyrics>() {
            @Override
            public void onResponse(Call<SearchLyrics> call, Response<SearchLyrics> response) {

                if (response.isSuccessful()) {
                    SearchLyrics res = response.body();

                    // Only an exactly empty lyric string counts as a miss here.
                    if (!"".equals(res.getLyric())) {

                        Intent viewLyrics = new Intent(context, ViewLyricsOnlineSearch.class);
                        viewLyrics.putExtra("title", title);
                        viewLyrics.putExtra("artist", artist);
                        viewLyrics.putExtra("content", res.getLyric());
                        viewLyrics.putExtra("directory_id", directory_id);
                        // Started with startActivity and then finished, so no result comes back to
                        // onActivityResult from this screen.
                        startActivity(viewLyrics);
                        searchOnlineLoading.dismiss();
                        finish();
                    } else {
                        lyricsNotFoundDialog();
                    }
                } else {
                    lyricsNotFoundDialog();
                }
            }

            @Override
            public void onFailure(Call<SearchLyrics> call, Throwable t) {
                // On this path the progress dialog was created just before the call, so it is
                // dismissed without a null check.
                searchOnlineLoading.dismiss();
                new MaterialDialog.Builder(context)
                        .content(R.string.unable_to_connect)
                        .positiveText(R.string.ok_button_title)
                        .show();
            }
        });
    }
    /**
     * Shared by the fallback search and the form lookup: it closes any progress dialog, then its
     * OK button reopens an empty form with the title field focused.
     */
    private void lyricsNotFoundDialog() {
        if (searchOnlineLoading != null) searchOnlineLoading.dismiss();

        new MaterialDialog.Builder(context)
                .content(R.string.lyrics_not_found)
                .positiveText(R.string.ok_button_title)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        searchLyricsDialog("", "", true);
                    }
                })
                .show();
    }
}
