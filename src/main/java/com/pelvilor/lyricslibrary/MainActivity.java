/*
 * Runs the app's main screen: a navigation drawer switches between a local and an online library
 * fragment, a header shows the signed-in Firebase user, and a banner area is sized by account
 * type. A Firebase auth state listener, attached only between onStart/onResume and onPause/onStop,
 * drives most of the work: it fills the header, watches the account type under prod/user/info,
 * creates the user record when it is missing, and for signed-out users loads ad settings from
 * prod/config. Changing and verifying the email address is a chain of steps: getUserEmailDialog,
 * then updateNewEmail, then a Login screen started for result, then sendEmailVerification.
 * onActivityResult joins these steps by matching request codes. SharedPreferences hold the state
 * the methods share, such as the library in focus, the first-run flags, the account type and the
 * ad settings.
 */
package com.pelvilor.lyricslibrary;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.pelvilor.lyricslibrary.Activity.About;
import com.pelvilor.lyricslibrary.Activity.Account;
import com.pelvilor.lyricslibrary.Activity.IntroActivity;
import com.pelvilor.lyricslibrary.Activity.Login;
import com.pelvilor.lyricslibrary.Activity.SettingsActivity;
import com.pelvilor.lyricslibrary.Fragments.LocalLibrary;
import com.pelvilor.lyricslibrary.Fragments.OnlineLibrary;
import com.pelvilor.lyricslibrary.Models.User;
import com.pelvilor.lyricslibrary.Module.Ads;
import com.pelvilor.lyricslibrary.Module.AppRater;
import com.pelvilor.lyricslibrary.Module.GetPremium;
import com.pelvilor.lyricslibrary.Module.SendFeedback;
import com.pelvilor.lyricslibrary.Module.ShareApp;
import com.pelvilor.lyricslibrary.Module.UpdateApp;
import com.pelvilor.lyricslibrary.Module.Utils;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

/**
 * Registers itself as the drawer's item listener, so every drawer tap arrives in
 * onNavigationItemSelected. The views, the Firebase handles and the flags below are fields because
 * callbacks registered in onCreate read them long after it returns.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * content_main holds both library fragments and anchors the offline snackbar. adPlaceholder is
     * collapsed by setting its height to 0 and opened with WRAP_CONTENT.
     */
    RelativeLayout content_main, adPlaceholder;
    Context context;
    TextView emailAddress, displayName;
    ImageView profileImage;
    /**
     * emailVerificationAddress keeps the address across the round trip to Login, so the result
     * handler can resend verification to the same address.
     */
    String display_name, user_id, email_address, emailVerificationAddress, photo_url;
    SharedPreferences preferences;
    DrawerLayout drawer;
    NavigationView navigationView;
    Toolbar maintoolbar;
    DatabaseReference databaseReference;
    private AdView mAdView;
    /**
     * Holds the email dialog so its text watcher and editor listener can reach the positive
     * button. Each call to getUserEmailDialog replaces it.
     */
    AlertDialog dialog;
    /**
     * Only loadingDialog() assigns this. It is null until then, which is why the Firebase
     * callbacks check it before dismissing.
     */
    ProgressDialog loadingDialog;
    /**
     * This is the navigation drawer's menu, not the toolbar options menu. The auth and
     * account-type callbacks use it to show or hide the getPremium item.
     */
    Menu optionMenu;
    /**
     * Built once in onCreate and reused. It is indefinite, so it stays up until code dismisses it,
     * based on connection state and which library is in front.
     */
    Snackbar offlineModeSnackbar;

    /**
     * Set by the first back press and cleared 2000 ms later by a posted Runnable. A second press
     * inside that window exits.
     */
    boolean doubleBackToExitPressedOnce = false;
    static String TAG = "main";

    /**
     * Each request code is distinct, so onActivityResult can tell which launched screen has
     * returned and which follow-up to run.
     */
    static final int firstLoginRequestCode = 20;
    static final int accountLoginRequestCode = 30;
    static final int sendVerificationRequestCode = 40;
    static final int reloginForVerificationRequestCode = 22;
    static final int emailVerifiedRequestCode = 50;
    static final int viewLyricsRequestCode = 3;

    private FirebaseAuth mAuth;
    FirebaseUser user;
    private FirebaseAuth.AuthStateListener mAuthListener;
    /**
     * Kept so onDestroy can remove the .info/connected listener that displaySnackbar registers.
     */
    private ValueEventListener connectionListener;
    FirebaseStorage storage;
    StorageReference storageRef, profileImageRef;

    LocalLibrary localLibrary;
    OnlineLibrary onlineLibrary;
    FragmentTransaction fragmentTransaction;
    /**
     * True while the local library is in front. The banner listener and the connection listener
     * read it to keep ads and the offline snackbar off that screen.
     */
    boolean isLocalLibrary = false;

    /**
     * onlineLibraryLoaded and localLibraryLoaded record whether each fragment has been added. The
     * load methods use them to choose between add and show.
     */
    Boolean isSignIn = false, onlineLibraryLoaded = false, localLibraryLoaded = false;
    boolean shownGetPremium = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        content_main = (RelativeLayout) findViewById(R.id.contentMain);
        adPlaceholder = (RelativeLayout) findViewById(R.id.adPlaceholder);

        context = this;

        maintoolbar = (Toolbar) findViewById(R.id.main_toolbar);
        maintoolbar.setTitle(R.string.app_name);
        setSupportActionBar(maintoolbar);

        // Every database path this screen touches hangs under the "prod" child. Storage at
        // storageRef uses the same prefix.
        databaseReference = FirebaseDatabase.getInstance().getReference().child("prod");

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        storage = FirebaseStorage.getInstance();
        storageRef = storage.getReference().child("prod");

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.inflateMenu(R.menu.activity_main_drawer);
        // Captures the drawer menu before any auth callback can fire, because both the signed-out
        // branch and checkAccountType toggle its getPremium item.
        optionMenu = navigationView.getMenu();
        View header = navigationView.getHeaderView(0);

        displayName = (TextView) header.findViewById(R.id.navDisplayName);
        emailAddress = (TextView) header.findViewById(R.id.navEmailAddress);
        profileImage = (ImageView) header.findViewById(R.id.nav_profile_image);
        drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, maintoolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            public void onDrawerOpened(View drawerView) {
            }
        };

        // Applies the night-mode choice from preferences. It runs again in onResumeFragments and
        // onResume, so a theme picked in Settings takes effect on return.
        setAppTheme();

        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // The banner area starts collapsed. Only the ad listener's load and open callbacks can
        // expand it, and only for free accounts.
        adPlaceholder.getLayoutParams().height = 0;

        mAuth = FirebaseAuth.getInstance();
        // Firebase calls this once when it is registered and again on each sign-in or sign-out. A
        // signed-in user gets the header filled, an account-type watch that decides ads and
        // premium, and a user record if one is missing. A signed-out user gets the premium item
        // hidden, the header cleared, and ad settings and a banner loaded directly.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() != null) {
                    user = firebaseAuth.getCurrentUser();
                    user_id = user.getUid();
                    Log.d(TAG, "current user_id : " + user_id);

                    // NetworkPolicy.OFFLINE makes Picasso read the photo only from its cache and
                    // never fetch it. An uncached or missing photo falls back to the placeholder.
                    Picasso.with(context)
                            .load(user.getPhotoUrl())
                            .networkPolicy(NetworkPolicy.OFFLINE)
                            .placeholder(R.drawable.profile_placeholder)
                            .error(R.drawable.profile_placeholder)
                            .into(profileImage);

                    display_name = user.getDisplayName();
                    displayName.setText(display_name);
                    email_address = user.getEmail();
                    // Banner and premium decisions for signed-in users are left to
                    // checkAccountType. This branch never calls loadBannerAds itself.
                    checkAccountType(user_id);

                    // Accounts with a null or empty email, such as some provider sign-ins, hide
                    // the email line instead of showing a blank row.
                    if (TextUtils.isEmpty(user.getEmail())) {
                        emailAddress.setVisibility(View.GONE);
                    } else {
                        emailAddress.setVisibility(View.VISIBLE);
                        emailAddress.setText(email_address);
                    }
                    // isSignIn is set before checkUserInfo. accountPage and the first-login result
                    // both rely on isSignIn being true only while user is non-null.
                    isSignIn = true;
                    checkUserInfo();
                } else {
                    // Signed-out path. It clears what the signed-in path filled in and loads the
                    // free ad setup without looking up any account type.
                    optionMenu.findItem(R.id.getPremium).setVisible(false);
                    user = null;
                    displayName.setText("");
                    emailAddress.setText("");

                    Picasso.with(MainActivity.this)
                            .load(R.drawable.profile_placeholder)
                            .networkPolicy(NetworkPolicy.OFFLINE)
                            .into(profileImage);

                    isSignIn = false;
                    adsInterval();
                    loadBannerAds();
                }

            }
        };

        // The photo, the name and the email in the drawer header all open the same account flow
        // through profileIntent.
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profileIntent();
            }
        });

        displayName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profileIntent();
            }
        });

        emailAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profileIntent();
            }
        });

        // Created once here. The load methods, displaySnackbar and offlineModeLearnMore only show
        // or dismiss this single instance.
        offlineModeSnackbar = Snackbar.make(content_main, R.string.offline_mode_title, Snackbar.LENGTH_INDEFINITE);
        offlineModeSnackbar.setAction(R.string.learn_more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offlineModeLearnMore(MainActivity.this);
            }
        });
        offlineModeSnackbar.setActionTextColor(getResources().getColor(R.color.colorWhite));
        offlineModeSnackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));

        localLibrary = new LocalLibrary();
        onlineLibrary = new OnlineLibrary();
        // The default is 1, so the first launch opens the online library. A stored value other
        // than 0 or 1 matches neither case and loads no fragment.
        int library = preferences.getInt(getString(R.string.pref_library_focus), 1);
        switch (library) {
            case 0:
                loadLocalLibrary();
                break;
            case 1:
                loadOnlineLibrary();
                break;
        }
        // Runs after the chosen load method has stored the focus, so the checked drawer item
        // matches the fragment now in front.
        setDrawerItemCheck();

        // Rating, feedback and share prompts and the version check run only when a network is
        // available at launch.
        if (Utils.isNetworkStatusAvailable(context)) {
            AppRater.app_launched(MainActivity.this);
            SendFeedback.app_launched(MainActivity.this);
            ShareApp.app_launched(MainActivity.this);
            // This listener stays registered, so any later change to config/app_version is checked
            // again. The stored value is compared with the built-in 3.9: a stored "4.0" gives 3.9
            // < 4.0 and shows the update dialog, while "3.9" shows nothing.
            databaseReference.child("config").child("app_version").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        if (Double.parseDouble("3.9") < Double.parseDouble(dataSnapshot.getValue().toString())) {
                            UpdateApp.showDialog(context, dataSnapshot.getValue().toString());
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            });
        }

        // On first run the intro is started for result, and its return is handled under
        // firstLoginRequestCode. The flag is cleared immediately with a synchronous commit, so
        // later launches skip the intro even if it was left early.
        if (preferences.getBoolean(getString(R.string.pref_first_time), true)) {
            startActivityForResult(new Intent(MainActivity.this, IntroActivity.class), firstLoginRequestCode);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(getString(R.string.pref_first_time), false);
            editor.commit();
        }

        // Until the user confirms the offline-mode explanation, the screen watches the Firebase
        // connection to show or hide the offline snackbar.
        if (!preferences.getBoolean(getString(R.string.pref_learn_offline_mode), false)) {
            displaySnackbar();
        }

        // Starts the Mobile Ads SDK. Nothing waits for completion; the completion callback does
        // nothing.
        MobileAds.initialize(MainActivity.this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
    }

    /**
     * Brings the local library to the front. The first call adds the fragment and later calls only
     * show it, while the online fragment is hidden if it was added. Both fragments stay attached,
     * so each keeps its state across switches. The focus is stored as 0 for the next launch.
     */
    private void loadLocalLibrary() {
        try {
            isLocalLibrary = true;
            // Ads never show over the local library, so the banner area is collapsed whatever the
            // account type.
            adPlaceholder.getLayoutParams().height = 0;

            maintoolbar.setTitle(R.string.local_library);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(getString(R.string.pref_library_focus), 0);
            editor.commit();

            // The offline notice concerns only the online library, so it is taken down here until
            // the user has confirmed it.
            if (!preferences.getBoolean(getString(R.string.pref_learn_offline_mode), false)) {
                if (offlineModeSnackbar.isShown()) {
                    offlineModeSnackbar.dismiss();
                }
            }
            if (localLibraryLoaded) { // if previously loaded
                // commitAllowingStateLoss does not throw when called after the state has been
                // saved, for example from onActivityResult. The cost is that this change may be
                // lost if the activity is recreated.
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.show(localLibrary);
                if (onlineLibraryLoaded) fragmentTransaction.hide(onlineLibrary);
                fragmentTransaction.commitAllowingStateLoss();
            } else { // If Not Loaded, load it
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.contentMain, localLibrary);
                if (onlineLibraryLoaded) {
                    fragmentTransaction.hide(onlineLibrary);
                }
                fragmentTransaction.commitAllowingStateLoss();
                // Set only after the add is committed, so the next call takes the show path
                // instead of adding a second instance.
                localLibraryLoaded = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Mirror of loadLocalLibrary for the online fragment. It stores focus 1, resets the toolbar
     * title, and shows the offline snackbar when no network is available at switch time.
     */
    private void loadOnlineLibrary() {
        try {
            isLocalLibrary = false;
            maintoolbar.setTitle(R.string.app_name);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(getString(R.string.pref_library_focus), 1);
            editor.commit();

            if (!preferences.getBoolean(getString(R.string.pref_learn_offline_mode), false)) {
                if (Utils.isNetworkStatusAvailable(MainActivity.this)) offlineModeSnackbar.dismiss();
                else offlineModeSnackbar.show();
            }
            if (onlineLibraryLoaded) { // if previously loaded
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.show(onlineLibrary);
                if (localLibraryLoaded) fragmentTransaction.hide(localLibrary);
                fragmentTransaction.commitAllowingStateLoss();
            } else { // If Not Loaded, load it
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.contentMain, onlineLibrary);
                if (localLibraryLoaded) {
                    fragmentTransaction.hide(localLibrary);
                }
                fragmentTransaction.commitAllowingStateLoss();
                onlineLibraryLoaded = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies two remote settings from prod/config into preferences. ads_interval stays registered
     * and is rewritten on every change. banner_ads_enable is read once per call. A missing node
     * leaves the stored preference as it was.
     */
    private void adsInterval() {
        databaseReference.child("config").child("ads_interval").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    SharedPreferences.Editor editor = preferences.edit();
                    // The value is parsed as an int. For example, a stored "5" is saved as 5 under
                    // pref_display_ads_interval.
                    editor.putInt(getString(R.string.pref_display_ads_interval), Integer.parseInt(dataSnapshot.getValue().toString()));
                    editor.commit();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
        databaseReference.child("config").child("banner_ads_enable").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    SharedPreferences.Editor editor = preferences.edit();
                    // Boolean.parseBoolean returns true only for "true", in any letter case. Any
                    // other text, such as "1" or "yes", stores false.
                    editor.putBoolean(getString(R.string.pref_ads_enable), Boolean.parseBoolean(dataSnapshot.getValue().toString()));
                    editor.commit();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Looks up the banner and requests an ad only once pref_first_online_access is false; until
     * then the listener is still attached but no ad is asked for. When an ad loads or opens, the
     * area expands only if the online library is in front and the stored account type is 0, which
     * is also the default when none is stored.
     */
    private void loadBannerAds() {
        mAdView = (AdView) findViewById(R.id.adView);
        if (!preferences.getBoolean(getString(R.string.pref_first_online_access), true)) {
            Ads.requestBannerAd(context, preferences, mAdView);
        }

        // Set an AdListener.
        mAdView.setAdListener(new AdListener() {
            public void onAdClosed() {
                super.onAdClosed();
                // Closing an ad always collapses the area, whatever the account type.
                adPlaceholder.getLayoutParams().height = 0;
            }

            public void onAdOpened() {
                super.onAdOpened();
                if (!isLocalLibrary) {
                    // checkAccountType stores only type 1. Types 2 and 3 are never written, so
                    // this read still returns whatever was stored earlier, or 0.
                    int account_type = preferences.getInt(context.getString(R.string.pref_account_type), 0);
                    if (account_type == 0) {
                        adPlaceholder.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    } else {
                        adPlaceholder.getLayoutParams().height = 0;
                    }
                }
            }

            public void onAdLoaded() {
                super.onAdLoaded();
                if (!isLocalLibrary) {
                    int account_type = preferences.getInt(context.getString(R.string.pref_account_type), 0);
                    if (account_type == 0) {
                        adPlaceholder.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    } else {
                        adPlaceholder.getLayoutParams().height = 0;
                    }
                }
            }
        });
    }

    private void profileIntent() {
        accountPage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == sendVerificationRequestCode) {
            // Returning from the Login screen that updateNewEmail or a failed send started:
            // verification is sent to the address kept in emailVerificationAddress.
            sendEmailVerification(emailVerificationAddress);
        } else if (requestCode == reloginForVerificationRequestCode || requestCode == emailVerifiedRequestCode) {
            // After a relogin, or a return under emailVerifiedRequestCode, the email dialog opens
            // again so the user can retry.
            getUserEmailDialog();
        } else if (requestCode == firstLoginRequestCode) {
            // After the first-run intro, a signed-out user is sent to Login without waiting for a
            // result. A user already signed in lands on the online library with its drawer item
            // checked.
            if (!isSignIn) {
                startActivity(new Intent(MainActivity.this, Login.class));
            } else {
                loadOnlineLibrary();
                navigationView.setCheckedItem(R.id.online_library);
            }
        } else if (requestCode == accountLoginRequestCode) {
            // Repeats accountPage's signed-in checks after Login returns, using the user set by
            // the auth listener. If sign-in did not happen and user is still null, nothing
            // follows.
            if (user != null) {
                if (user.getEmail() != null) {
                    if (user.isEmailVerified()) {
                        Intent account = new Intent(context, Account.class);
                        account.putExtra("user_id", user_id);
                        startActivity(account);
                    } else {
                        getUserEmailDialog();
                    }
                } else {
                    getUserEmailDialog();
                }
            }
        } else if (requestCode == viewLyricsRequestCode) {
            // When lyrics viewing returns, Ads.displayAds runs only if a network is available.
            if (Utils.isNetworkStatusAvailable(MainActivity.this)) {
                Ads.displayAds(MainActivity.this, preferences);
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.local_library) {
            loadLocalLibrary();
        } else if (id == R.id.online_library) {
            loadOnlineLibrary();
        } else if (id == R.id.account) {
            accountPage();
        } else if (id == R.id.settings) {
            Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
            // These extras make the preference screen open straight on SettingsPreferenceFragment
            // without the headers list.
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.SettingsPreferenceFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);
        } else if (id == R.id.about) {
            Intent intent = new Intent(MainActivity.this, About.class);
            intent.putExtra("user_id", user_id);
            startActivity(intent);
        } else if (id == R.id.helpFeedback) {
            sendFeedback();
        } else if (id == R.id.getPremium) {
            GetPremium.showDialog(MainActivity.this, null, user_id);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        setAppTheme();
    }

    /**
     * A signed-in user with a verified email opens the Account screen. A user with no email or an
     * unverified email gets the email dialog. A signed-out user goes to Login for result, and
     * onActivityResult repeats these checks under accountLoginRequestCode. This relies on user
     * being non-null whenever isSignIn is true, as the auth listener sets both together.
     */
    private void accountPage() {
        if (isSignIn) {
            if (user.getEmail() != null) {
                if (user.isEmailVerified()) {
                    Intent intent = new Intent(context, Account.class);
                    intent.putExtra("user_id", user_id);
                    startActivity(intent);
                } else {
                    getUserEmailDialog();
                }
            } else {
                getUserEmailDialog();
            }
        } else {
            Intent intent = new Intent(context, Login.class);
            intent.putExtra("accountLogin", true);
            startActivityForResult(intent, accountLoginRequestCode);
        }
    }

    /**
     * Reads prod/user/info/<uid> once and writes a User only when the node does not exist, so an
     * existing record is never overwritten. When the account has no email, the constructor without
     * the email argument is used. String.valueOf turns a null display name or photo URL into the
     * text "null", and that text is what gets stored.
     */
    private void checkUserInfo() {
        DatabaseReference userRef = databaseReference.child("user/info").child(user_id);
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) {
                    User user;
                    if (TextUtils.isEmpty(mAuth.getCurrentUser().getEmail())) {
                        user = new User(String.valueOf(mAuth.getCurrentUser().getDisplayName()), String.valueOf(mAuth.getCurrentUser().getPhotoUrl()));
                    } else {
                        user = new User(String.valueOf(mAuth.getCurrentUser().getDisplayName()), String.valueOf(mAuth.getCurrentUser().getEmail()), String.valueOf(mAuth.getCurrentUser().getPhotoUrl()));
                    }
                    userRef.setValue(user);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Tells the user where the confirmation link was sent. It only informs and takes no action on
     * OK.
     */
    private void emailSentDialog(String emailAddress) {
        new MaterialDialog.Builder(context)
                .title("Confirm Your Email Address")
                .content("A confirmation email has been sent to " + emailAddress + ".\n\nClick on the confirmation link in the email to continue.")
                .positiveText(R.string.ok_button_title)
                .show();
    }

    /**
     * Writes the address to prod/user/info/<uid>/email first, then asks Firebase to send the
     * verification mail. On success it closes the loading dialog and confirms. On failure it keeps
     * the address and sends the user through Login for result; that return calls this method
     * again, so each failure leads to another attempt after a fresh login.
     */
    private void sendEmailVerification(final String emailAddress) {
        databaseReference.child("user/info").child(user_id).child("email").setValue(emailAddress);
        user.sendEmailVerification()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            if (loadingDialog != null) loadingDialog.dismiss();
                            emailSentDialog(emailAddress);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        emailVerificationAddress = emailAddress;
                        Intent intent = new Intent(context, Login.class);
                        intent.putExtra("sendVerification", true);
                        startActivityForResult(intent, sendVerificationRequestCode);
                    }
                });
    }

    /**
     * Shows the loading dialog, then changes the account email. On success it does not send
     * verification directly: it goes through Login with the sendVerification extra, and the return
     * calls sendEmailVerification with the kept address. On failure the loading dialog is closed
     * and the error is shown with a relogin option.
     */
    private void updateNewEmail(final String emailAddress) {
        loadingDialog();
        user.updateEmail(emailAddress)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            emailVerificationAddress = emailAddress;
                            Intent intent = new Intent(context, Login.class);
                            intent.putExtra("sendVerification", true);
                            startActivityForResult(intent, sendVerificationRequestCode);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if (loadingDialog != null) loadingDialog.dismiss();
                        new MaterialDialog.Builder(context)
                                .title("Verification Failed")
                                .content(e.getMessage().toString())
                                .positiveText(R.string.ok_button_title)
                                .neutralText(R.string.relogin)
                                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // Clearing the stored account type makes the banner
                                        // listener fall back to 0 until checkAccountType stores a
                                        // value again after the new sign-in.
                                        preferences.edit().remove(getString(R.string.pref_account_type)).commit();
                                        mAuth.signOut();
                                        Intent intent = new Intent(context, Login.class);
                                        intent.putExtra("sendVerification", true);
                                        // The relogin returns under
                                        // reloginForVerificationRequestCode, which reopens the
                                        // email dialog so the change can be retried.
                                        startActivityForResult(intent, reloginForVerificationRequestCode);
                                    }
                                })
                                .show();
                    }
                });
    }

    /**
     * Builds the dialog in code: the display name above an email field, prefilled with the current
     * email when there is one. Verify is enabled only while the field has a non-blank value. Both
     * the Verify button and the keyboard's Done or Enter key hide the keyboard, close the dialog
     * and pass the trimmed text to updateNewEmail, but only when a network is available.
     */
    private void getUserEmailDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

        LinearLayout layout = new LinearLayout(MainActivity.this);
        layout.setPadding(getResources().getDimensionPixelSize(R.dimen.dimen_23dp), getResources().getDimensionPixelSize(R.dimen.dimen_20dp), getResources().getDimensionPixelSize(R.dimen.dimen_23dp), 0);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView usernameTextview = new TextView(MainActivity.this);
        usernameTextview.setText(display_name);
        usernameTextview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        usernameTextview.setTextColor(Color.parseColor("#20a2b7"));
        usernameTextview.setTypeface(null, Typeface.BOLD);
        layout.addView(usernameTextview);

        final EditText emailEditText = new EditText(MainActivity.this);
        emailEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        emailEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        emailEditText.setHint("Email Address");
        emailEditText.setMaxLines(1);
        // The prefill happens before the text watcher is attached, so the watcher never sees it.
        // isEmail carries that state to the button setup after show.
        boolean isEmail = false;
        if (user != null) {
            if (user.getEmail() != null) {
                emailEditText.setText(user.getEmail());
                isEmail = true;
            }
        }
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().isEmpty() && !s.toString().trim().equals("")) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles both a hardware Enter key and the soft keyboard's Done action. Returning
                // false lets the default editor handling continue.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    if (!emailEditText.getText().toString().isEmpty()) {
                        if (Utils.isNetworkStatusAvailable(context)) {
                            MainActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            dialog.dismiss();
                            updateNewEmail(emailEditText.getText().toString().trim());
                        } else {
                            Toast.makeText(context, R.string.no_connection_available, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                return false;
            }
        });
        layout.addView(emailEditText);

        builder.setView(layout);
        builder.setTitle("Update Email Address");
        builder.setPositiveButton("Verify", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (Utils.isNetworkStatusAvailable(context)) {
                    MainActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    dialog.dismiss();
                    updateNewEmail(emailEditText.getText().toString().trim());
                } else {
                    Toast.makeText(context, R.string.no_connection_available, Toast.LENGTH_SHORT).show();
                }
            }
        });

        builder.setNegativeButton(R.string.cancel_button_title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        dialog = builder.create();
        // Opens the soft keyboard along with the dialog so the user can type straight away.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        dialog.show();
        // AlertDialog creates its buttons when shown, so the initial enabled state can only be set
        // after show(). Verify starts enabled only when an email was prefilled.
        if (isEmail) dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        else dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * Watches prod/user/info/<uid>/account_type continuously. On each change the premium item is
     * hidden first. Type "1" is stored in preferences and collapses ads; "2" or "3" collapse ads
     * without storing anything. Any other value, such as "0", shows the premium item and loads the
     * ad settings and banner. A missing node only hides the premium item.
     */
    private void checkAccountType(String uid) {
        DatabaseReference accountRef = databaseReference.child("user/info").child(uid).child("account_type");
        accountRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                optionMenu.findItem(R.id.getPremium).setVisible(false);
                if (dataSnapshot.exists()) {
                    String type = dataSnapshot.getValue().toString();
                    if (type.equals("1")) {
                        optionMenu.findItem(R.id.getPremium).setVisible(false);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt(getString(R.string.pref_account_type), Integer.parseInt(type));
                        editor.commit();
                        adPlaceholder.getLayoutParams().height = 0;
                    } else if (type.equals("2") || type.equals("3")) {
                        optionMenu.findItem(R.id.getPremium).setVisible(false);
                        adPlaceholder.getLayoutParams().height = 0;
                    } else {
                        optionMenu.findItem(R.id.getPremium).setVisible(true);
                        adsInterval();
                        loadBannerAds();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * .info/connected is Firebase's built-in flag for the client's link to the database. When
     * connected, the snackbar is dismissed. When disconnected, it is shown only if the online
     * library is in front and the device also reports no network.
     */
    private void displaySnackbar() {
        connectionListener = FirebaseDatabase.getInstance().getReference(".info/connected").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                boolean connected = snapshot.getValue(Boolean.class);
                if (connected) {
                    offlineModeSnackbar.dismiss();
                } else {
                    if (isLocalLibrary) {
                        offlineModeSnackbar.dismiss();
                    } else {
                        if (Utils.isNetworkStatusAvailable(MainActivity.this)) {
                            offlineModeSnackbar.dismiss();
                        } else {
                            offlineModeSnackbar.show();
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    /**
     * The first-online-access flag is read once, when the dialog opens. OK after first access
     * records that offline mode has been explained, so later launches stop watching the
     * connection. During first access, OK or cancel brings the snackbar back instead. The positive
     * listener replaces the default one, so the dialog is dismissed explicitly.
     */
    public void offlineModeLearnMore(Context context) {
        final boolean isFirstOnlineAccess = preferences.getBoolean(getString(R.string.pref_first_online_access), true);
        final MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title(R.string.offline_mode_title)
                .content(R.string.offline_mode_message)
                .positiveText(R.string.ok_button_title)
                .show();

        dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (!isFirstOnlineAccess) {
                    if (!preferences.getBoolean(getString(R.string.pref_learn_offline_mode), false)) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean(getString(R.string.pref_learn_offline_mode), true);
                        editor.commit();
                    }
                } else {
                    offlineModeSnackbar.show();
                }
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancel means back or an outside tap. It records nothing, and only during first
                // online access does the snackbar come back.
                dialog.dismiss();
                if (isFirstOnlineAccess) {
                    offlineModeSnackbar.show();
                }
            }
        });
    }


    /**
     * Checks the drawer item for the stored focus. The default here is 0, but onCreate calls this
     * after a load has written the key, so the default does not matter there.
     */
    private void setDrawerItemCheck() {

        int library = preferences.getInt(getString(R.string.pref_library_focus), 0);
        switch (library) {
            case 0:
                navigationView.setCheckedItem(R.id.local_library);
                break;
            case 1:
                navigationView.setCheckedItem(R.id.online_library);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (connectionListener != null) {
            FirebaseDatabase.getInstance().getReference(".info/connected").removeEventListener(connectionListener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Attached in both onStart and onResume and removed in both onPause and onStop. Firebase
        // delivers the current state on each registration, so the header refreshes every time the
        // screen returns.
        mAuth.addAuthStateListener(mAuthListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setAppTheme();
        mAuth.addAuthStateListener(mAuthListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAuth.removeAuthStateListener(mAuthListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mAuth.removeAuthStateListener(mAuthListener);
    }

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }
        drawer.closeDrawers();

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getString(R.string.back_press_exit), Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    private void sendFeedback() {
        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a mailto: URI limits the chooser to email apps. The body is prefilled
        // with device and app details above the user's message.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.app_gmail)});
        intent.putExtra(Intent.EXTRA_TEXT, "Brand: " + Build.BRAND + "\nManufacturer: " + Build.MANUFACTURER + "\nModel: " + Build.MODEL + "\nApp Version: " + getResources().getString(R.string.app_version) + "\nOS Version: " + Build.VERSION.SDK + "\nSerial: " + Build.SERIAL + "\nID: " + Build.ID + "\n\nMessage: ");
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback));
        // Starting only when an app resolves avoids ActivityNotFoundException on devices without
        // an email client.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void setAppTheme() {
        // "0" forces light mode and "1" forces dark mode. Any other stored value leaves the
        // current mode unchanged, and an unset value defaults to "0".
        String pref_change_theme = preferences.getString("pref_change_theme", "0");
        switch (pref_change_theme) {
            case "0":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case "1":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.search, menu);
        return false;
    }

    /**
     * Shows an indeterminate, cancelable progress dialog. It is stored in the field so the email
     * callbacks can dismiss it.
     */
    private void loadingDialog() {
        loadingDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
    }
}
