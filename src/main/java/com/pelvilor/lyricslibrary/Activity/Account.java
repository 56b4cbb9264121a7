/*
 * Shows the signed-in user's profile. It fills in the name, email and photo from Firebase Auth,
 * the local lyrics count from LyricsRepo, and a list of the lyrics the user uploaded, read from
 * the Realtime Database under prod/user/upload/<uId>/lyrics. onCreate wires the views and calls
 * loadLyricsOnline, whose value listener updates the shared count, the intro panel and the Load
 * More button, then attaches the FirebaseRecyclerAdapter. A profile edit runs as a chain:
 * editProfile dialog, then an optional photo from camera or gallery, then the crop activity, then
 * onActivityResult, warningDialog, updateName and/or updateProfileImage, and finally relogin.
 * Fields such as uri, newImageProfile, dialog and display_name, plus two temp files under
 * tempPath, carry state between these steps.
 */
package com.pelvilor.lyricslibrary.Activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.pelvilor.lyricslibrary.Models.Lyrics;
import com.pelvilor.lyricslibrary.Models.TitleArtist;
import com.pelvilor.lyricslibrary.Module.LyricsRepo;
import com.pelvilor.lyricslibrary.Module.SimpleDividerItemDecoration;
import com.pelvilor.lyricslibrary.Module.Utils;
import com.pelvilor.lyricslibrary.R;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class Account extends AppCompatActivity{

    /**
     * Log tag used by onCreate when it logs the profile UID.
     */
    String TAG = "ProfileActivity";

    Lyrics lyrics;
    LyricsRepo repo;

    /**
     * Set to this activity in onCreate and used by the anonymous listeners and dialogs that need a
     * Context.
     */
    Context context;
    /**
     * lyricsCount shows the local count from LyricsRepo. sharedCount shows how many uploaded
     * entries the database query returned, so it never exceeds listQueryLimit.
     */
    TextView displayName, emailAddress, lyricsCount, sharedCount, loading, uploadedLyrics, upload_intro_message;
    RelativeLayout intro_layout;
    Button loadMore;
    FrameLayout infoDivider, bottomDivider;
    ScrollView accountScrollview;
    ImageView profileImage, editProfileImage;
    SharedPreferences mSharedPreferences;
    FloatingActionButton uploadLyrics;

    //Variables
    private RecyclerView listLyricsRecyclerView;
    /**
     * The auth instance and listener are shared with the lifecycle methods, which add and remove
     * the listener.
     */
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    FirebaseUser user;
    /**
     * Binds TitleArtist rows from lyricsQuery into UploadedLyricsViewHolder views; onDestroy
     * releases it with cleanup().
     */
    FirebaseRecyclerAdapter<TitleArtist, UploadedLyricsList.UploadedLyricsViewHolder> adapter;
    /**
     * Both are kept as fields so onDestroy can detach the value listener from the same query it
     * was added to.
     */
    Query lyricsQuery;
    ValueEventListener lyricsListener;

    //Firebase Storage Setup
    StorageReference storageRef, profileImageRef;
    /**
     * Upload of the cropped profile image; its success listener starts the download-URL and
     * profile-update chain.
     */
    UploadTask uploadProfileImage;
    FirebaseStorage storage;
    StorageMetadata metadata;

    //Firebase Database setup
    DatabaseReference databaseReference;

    //Intent
    Intent CamIntent, GalIntent, CropIntent;
    /**
     * Distinct request codes let onActivityResult route camera (1), crop (2) and gallery (4)
     * results, and let onRequestPermissionsResult route camera (5) and storage (6) grants.
     */
    static final int cameraIntentRequestCode = 1, cropIntentRequestCode = 2, galleryIntentRequestCode = 4, WRITE_STORAGE_REQUEST_CODE = 6, CAMERA_REQUEST_CODE = 5;

    //Upload Lyrics Variables
    public static final int upgrade_account_type = 2;
    /**
     * Read from preferences in onCreateOptionsMenu (default 0) and passed to UploadedLyricsList
     * and BackupLyrics. It stays 0 until the menu is created.
     */
    int accountType;
    /**
     * listQueryLimit caps the first query at 500 children. Load More appears only when a snapshot
     * reaches that cap.
     */
    int directory_id = 0, listQueryLimit = 500;
    /**
     * Title of the last list row bound by the adapter, handed to UploadedLyricsList as the point
     * to continue from.
     */
    String lastTitleIndex = "";

    //different dialog and preference manager
    AlertDialog dialog;
    /**
     * warningDialog sets isEditingName when the name differs and isEditingPhoto when a cropped
     * file exists. updateName checks isEditingPhoto to leave relogin to the photo upload chain.
     */
    boolean isEditingName = false, nameEdited = false, isEditingPhoto = false;
    /**
     * Decoded cropped image shown in the edit dialog's preview.
     */
    Bitmap newProfileImageBitmap;
    /**
     * Cropped image file under tempPath; a non-null value means a new photo was chosen and
     * triggers the upload in warningDialog.
     */
    File newImageProfile;
    Uri newImageUri;
    /**
     * Indeterminate progress dialog created by loadingDialog(String) and dismissed by the upload
     * callbacks or the countdown.
     */
    ProgressDialog loadingDialog;

    //Intent
    File file;
    /**
     * uri is the crop source: the camera temp file or the gallery result. fileUpload is the
     * cropped file handed to Storage.
     */
    Uri uri, fileUpload;
    /**
     * Folder relative to the external storage root. It holds ProfilePictureUncrop.jpg (camera
     * output) and ProfilePicture.jpg (crop output).
     */
    String tempPath = "com.pelvilor.lyricslibrary/temp";

    //Strings
    String display_name, photo_url, email_address, uId;

    //Check if activity is active
    Boolean active = false;

    //Menu
    private Menu menu;

    //Payment
    public static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    public static final String PREMIUM_PRODUCT_ID = "premium.monthly";
    public static final String MERCHANT_ID = "YOUR_MERCHANT_ID";


    /**
     * Sets up views, Firebase references, the auth listener, the uploaded-lyrics list and the
     * click handlers. It also opens the upgrade dialog when launched with getPremium=true.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        context = this;

        //Preference Manager
        mSharedPreferences= PreferenceManager.getDefaultSharedPreferences(Account.this);

        //Firebase Database Setup
        databaseReference = FirebaseDatabase.getInstance().getReference().child("prod");
        //Firebase Storage setup
        storage = FirebaseStorage.getInstance();
        // Storage uses the same "prod" root as the database, so profile images live under
        // prod/user/profile_image.
        storageRef = storage.getReference().child("prod");

        accountScrollview = (ScrollView) findViewById(R.id.accountScrollview);
        //defining Views
        displayName = (TextView) findViewById(R.id.displayName);
        emailAddress = (TextView) findViewById(R.id.emailAddress);
        profileImage = (ImageView) findViewById(R.id.profile_image);
        lyricsCount = (TextView) findViewById(R.id.lyricsCount);
        sharedCount = (TextView) findViewById(R.id.sharedCount);
        // Made clickable here; their click listeners are attached later in loadLyricsOnline.
        sharedCount.setClickable(true);
        uploadedLyrics = (TextView) findViewById(R.id.uploadedLyrics);
        uploadedLyrics.setClickable(true);
        upload_intro_message = (TextView) findViewById(R.id.upload_intro_message);

        // Must run after context is assigned and upload_intro_message is found, because the
        // ImageSpan needs the context and the text goes into that view.
        setUploadIntroMessage();

        Toolbar toolbar = (Toolbar) findViewById(R.id.account_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.profile);

        // uId keys every database and storage path here and is passed to the other screens. It
        // comes only from the "user_id" extra.
        uId = getIntent().getStringExtra("user_id");
        Log.i(TAG, "onCreate: profile UID: "+uId);

        mAuth = FirebaseAuth.getInstance();
        // For a signed-in user this fills in name and email and hides the email row (keeping its
        // space) when the email is empty. The photo loads from Picasso's offline cache only. A
        // missing photo URL throws at toString and is swallowed, leaving the name and email
        // already set.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() != null) {
                    try {
                        user = mAuth.getCurrentUser();
                        display_name = user.getDisplayName();
                        displayName.setText(display_name);
                        if(TextUtils.isEmpty(mAuth.getCurrentUser().getEmail())){
                            emailAddress.setVisibility(View.INVISIBLE);
                        }else{
                            email_address = mAuth.getCurrentUser().getEmail();
                            emailAddress.setVisibility(View.VISIBLE);
                            emailAddress.setText(email_address);
                        }
                        photo_url = user.getPhotoUrl().toString();
                        Picasso.with(context)
                                .load(user.getPhotoUrl())
                                .networkPolicy(NetworkPolicy.OFFLINE)
                                .placeholder(R.drawable.profile_placeholder)
                                .into(profileImage);
                    }catch (Exception e){

                    }

                } else {
                    // With no signed-in user the screen closes itself.
                    finish();
                }
            }
        };

        // Loads the local lyrics count now; onResume reloads it each time the screen returns.
        loadCounts();

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loadMore = (Button) findViewById(R.id.loadMore);
        // Hidden until onDataChange finds a full page of listQueryLimit rows.
        loadMore.setVisibility(View.GONE);
        loadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();
            }
        });

        bottomDivider = (FrameLayout) findViewById(R.id.listBottomDivider);
        // Dividers are forced to 1 dp, converted to pixels for this display.
        bottomDivider.getLayoutParams().height = Utils.dpToPx(this, 1);
        bottomDivider.setVisibility(View.GONE);

        infoDivider = (FrameLayout) findViewById(R.id.infoDivider);
        infoDivider.getLayoutParams().height = Utils.dpToPx(this, 1);

        intro_layout = (RelativeLayout) findViewById(R.id.intro_layout);
        intro_layout.setVisibility(View.GONE);

        loading = (TextView) findViewById(R.id.loading);
        // Starts the 10-second timeout for the "loading" text, in list mode (download=false).
        progressCountDown(false);

        //Recycler view
        listLyricsRecyclerView = (RecyclerView) findViewById(R.id.list_lyrics_recycler_view);
        // With nested scrolling off, the list scrolls with the outer ScrollView instead of on its
        // own.
        listLyricsRecyclerView.setNestedScrollingEnabled(false);
        listLyricsRecyclerView.setHasFixedSize(true);

        listLyricsRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        listLyricsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        listLyricsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Runs after the RecyclerView is configured and uId is read, since the query path and
        // adapter depend on both.
        loadLyricsOnline();

        uploadLyrics = (FloatingActionButton) findViewById(R.id.uploadButton);
        uploadLyrics.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Account.this, LocalLyrics.class);
                // Flags read by LocalLyrics; uId goes under the key "uId", not "user_id".
                intent.putExtra("upload", true);
                intent.putExtra("uId", uId);
                startActivity(intent);
            }
        });

        // Shows the last cached upload count until the value listener writes a fresh one; "0" when
        // nothing is cached.
        sharedCount.setText(
                mSharedPreferences.getString(getString(R.string.pref_upload_lyrics_count), "0")
        );

        lyricsCount.setClickable(true);
        lyricsCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens LocalLyrics with the "account" flag, the same action as the localLyrics
                // label below.
                Intent intent = new Intent(context, LocalLyrics.class);
                intent.putExtra("account", true);
                startActivity(intent);
            }
        });

        TextView localLyricsView = (TextView) findViewById(R.id.localLyrics);
        localLyricsView.setClickable(true);
        localLyricsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, LocalLyrics.class);
                intent.putExtra("account", true);
                startActivity(intent);
            }
        });

        accountScrollview.scrollTo(0,0);

        // Launching with the getPremium extra opens the upgrade dialog straight away.
        if (getIntent().getBooleanExtra("getPremium", false)) upgradeAccountDialog(this);
    }

    /**
     * Detaches the value listener and releases the adapter's own listeners; both were created in
     * loadLyricsOnline during onCreate.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        lyricsQuery.removeEventListener(lyricsListener);
        adapter.cleanup();
    }

    /**
     * Loads the image at prod/user/profile_image/<userId>.jpg through Glide's Firebase loader, the
     * path updateProfileImage uploads to, with the placeholder on error.
     */
    private void setProfileImage(String userId){
        profileImageRef = storageRef.child("user/profile_image/"+userId+".jpg");
        //Load Picture using glide
        Glide.with(context).using(new FirebaseImageLoader())
                .load(profileImageRef)
                .error(R.drawable.profile_placeholder)
                .placeholder(R.drawable.profile_placeholder)
                .into(profileImage);
    }

    /**
     * Builds "Tap [icon] to upload…". After "Tap " and " " the text is 5 chars long, so the
     * ImageSpan covers index 4 to 5 and draws the icon over that space.
     */
    private void setUploadIntroMessage(){
        SpannableStringBuilder message = new SpannableStringBuilder();
        message.append("Tap ");
        message.append(" ");
        message.setSpan(new ImageSpan(context, R.drawable.upload_intro_message), message.length() - 1, message.length(), 0);
        message.append(" ");
        message.append(" to upload your local lyrics to Lyrics Library");

        upload_intro_message.setText(message);

    }

    /**
     * Offers the photo source list. Item 0 (camera) asks for CAMERA permission first and resumes
     * in onRequestPermissionsResult; item 1 opens the gallery; other indices do nothing.
     */
    private void moreOption(){
        new MaterialDialog.Builder(this)
                .items(R.array.edit_profile_pic_option_array)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        if(which==0){
                            String CAMERA = Manifest.permission.CAMERA;
                            if (ContextCompat.checkSelfPermission(context, CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(Account.this,new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE); // Request the permission
                            } else {
                                ClickImageFromCamera();
                            }
                        }else if(which==1){
                            GetImageFromGallery();
                        }
                    }
                })
                .show();
    }

    /**
     * Builds the edit dialog with name, email and photo preview. Update starts disabled and is
     * enabled by the name watcher or by a newly cropped photo in onActivityResult.
     */
    private void editProfile(Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout editProfile = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.edit_account_dialog, null, false);
        // These ids are looked up inside the inflated dialog layout, not the activity, so they
        // differ from the activity's displayName and emailAddress views.
        final TextView emailAddressEdit = (TextView) editProfile.findViewById(R.id.emailAddress);
        emailAddressEdit.setText(email_address);
        final TextView displayNameEdit = (TextView) editProfile.findViewById(R.id.displayName);
        displayNameEdit.setText(display_name);
        displayNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Example with display_name "Ann": "Ann" disables Update, "Anna" enables it, "   "
                // disables it. The equality check is on untrimmed text, so "Ann " enables it.
                if(charSequence.toString().isEmpty()||charSequence.toString().trim().equals("")){
                    //Disabling update button
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
                else {
                    //Enabling update button
                    if(!charSequence.toString().equals(display_name)){
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }else {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        ImageButton cameraIcon = (ImageButton) editProfile.findViewById(R.id.cameraIcon);
        cameraIcon.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // Write-storage permission is required before choosing a source, because both the
                // camera and crop steps write temp files under external storage; a grant resumes
                // in onRequestPermissionsResult.
                String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                if (ContextCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(Account.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_REQUEST_CODE); // Request the permission
                }else {
                    moreOption();
                }
            }
        });

        //ImageView for ProfileImage
        editProfileImage = (ImageView) editProfile.findViewById(R.id.profile_image);
        //Setting Profile image
        Picasso.with(context)
                .load(photo_url)
                .networkPolicy(NetworkPolicy.OFFLINE)
                .placeholder(R.drawable.profile_placeholder)
                .into(editProfileImage);

        view.addView(editProfile);
        builder.setView(view);

        builder.setTitle("Edit Profile");
        // Validates the name again and passes the trimmed value to warningDialog, which performs
        // the actual updates after confirmation.
        builder.setPositiveButton(R.string.update_button_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(displayNameEdit.getText().toString().isEmpty()||displayNameEdit.getText().toString().trim().equals("")){
                    Utils.showToast(context, "Invalid Name");
                }else {
                    warningDialog(displayNameEdit.getText().toString().trim());
                }
                accountScrollview.scrollTo(0,0);
            }
        });

        builder.setNegativeButton(R.string.cancel_button_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Cancelling discards both temp images once a crop produced a file.
                if(newImageProfile!=null){
                    deleteTempFile();
                }

                dialog.cancel();
                accountScrollview.scrollTo(0,0);
            }
        });

        // dialog is a field so the text watcher and onActivityResult can toggle its Update button.
        // getButton works only after show(), so the disable follows it.
        dialog = builder.create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

    }

    /**
     * Upload chain: put the file to Storage, then fetch its download URL, write it to the database
     * and the Auth profile, and finally dismiss the progress dialog and relogin. warningDialog
     * calls loadingDialog(...) first, because setMessage here needs loadingDialog to exist.
     */
    private void updateProfileImage(){
        loadingDialog.setMessage("Updating Profile...");
        // Create file metadata including the content type
        metadata = new StorageMetadata.Builder()
                .setContentType("image/jpg")
                .build();

        //Firebase Storage profile image reference
        profileImageRef = storageRef.child("user/profile_image/"+uId+".jpg");
        //Path of the new Profile Image
        fileUpload = Uri.fromFile(newImageProfile);

        //Uploading ProfileImage
        uploadProfileImage = profileImageRef.putFile(fileUpload, metadata);

        uploadProfileImage.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                //Request the download url of the uploaded image
                Task<Uri> downloadUrlTask = taskSnapshot.getStorage().getDownloadUrl();

                // Temp files are removed as soon as the upload succeeds, before the download URL
                // arrives.
                deleteTempFile();

                //The url is only available once the request completes
                downloadUrlTask.addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri newImageUrl) {
                        //Upload to user information to firebase database
                        databaseReference.child("user/info").child(uId).child("photo_url").setValue(newImageUrl.toString());

                        //Upload to user information to firebase authentication
                        UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder().setPhotoUri(
                                newImageUrl
                        ).build();
                        user.updateProfile(profileUpdates)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {

                                        if(loadingDialog!=null) loadingDialog.dismiss();

                                        // When both name and photo change, the relogin happens
                                        // here, because updateName skips it while isEditingPhoto
                                        // is true.
                                        relogin();

                                    }
                                });
                    }
                });
            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        if(loadingDialog!=null) loadingDialog.dismiss();
                        // A failed upload dismisses the progress dialog and shows a connection
                        // message; the temp files stay in place.
                        new MaterialDialog.Builder(context).title("Update Profile Failed")
                                .content("Check your internet connection and try again.")
                                .positiveText(R.string.ok_button_title)
                                .show();

                    }
                });
    }

    /**
     * Writes the new name to user/info/<uId>/displayName and to the Auth profile. After the Auth
     * update succeeds, it relogins immediately only when no photo upload is running.
     */
    private void updateName(String newName){
        //Upload the information to firebase database
        databaseReference.child("user/info").child(uId).child("displayName").setValue(newName);
        //Upload to user information to firebase authentication
        UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder().setDisplayName(newName).build();
        mAuth.getCurrentUser().updateProfile(profileUpdates)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        nameEdited = true;

                        if(!isEditingPhoto) relogin();

                    }
                });

    }

    /**
     * Clears the cached account type, signs out and opens Login with updateProfile=true, so the
     * next sign-in loads the changed profile. commit() writes the preference removal synchronously
     * before signOut.
     */
    private void relogin(){
        mSharedPreferences.edit().remove(getString(R.string.pref_account_type)).commit();

        //Log out the user and login again in order to enabled updated information
        mAuth.signOut();

        //Open the login screen
        Intent LoginIntent = new Intent(this, Login.class);
        LoginIntent.putExtra("updateProfile", true);
        startActivity(LoginIntent);
        finish();
    }

    /**
     * Confirms that a relogin will follow, then with a network connection starts whichever updates
     * apply. Example: same name plus a new photo runs only updateProfileImage; same name and no
     * photo starts nothing.
     */
    private void warningDialog(final String newName){
        new MaterialDialog.Builder(context)
                .title("Warning!")
                .content("Updating your profile information requires you to relogin to take effect.")
                .positiveText(R.string.continue_title)
                .negativeText(R.string.cancel_button_title)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if(Utils.isNetworkStatusAvailable(context)){
                            if(!newName.equals(display_name)){
                                isEditingName = true;
                            }

                            if(newImageProfile!=null){
                                isEditingPhoto = true;
                            }

                            if(isEditingName) updateName(newName);
                            if(isEditingPhoto){
                                // The progress dialog must exist before updateProfileImage, which
                                // sets its message.
                                loadingDialog(getString(R.string.loading));
                                updateProfileImage();
                            }
                        }else {
                            Toast.makeText(context, R.string.no_connection_available, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .show();
    }

    /**
     * Creates the temp folder if needed, stores display_name in preferences and starts the camera
     * with output to ProfilePictureUncrop.jpg. The stored name lets onActivityResult rebuild the
     * edit dialog if the activity was recreated meanwhile.
     */
    public void ClickImageFromCamera() {

        File mediaFile = new File(Environment.getExternalStorageDirectory() + File.separator + tempPath);

        boolean isDirectoryCreated= mediaFile.exists();
        if(!isDirectoryCreated)isDirectoryCreated=mediaFile.mkdirs();

        if(isDirectoryCreated){
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString(context.getString(R.string.pref_display_name), display_name);
            editor.commit();

            CamIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            //Create a file to store the new image
            file = new File(Environment.getExternalStorageDirectory()+"/"+tempPath,
                    "ProfilePictureUncrop.jpg");
            //Fix the new created file path
            uri = Uri.fromFile(file);
            //Ask for the front camera and set the output file for the new Image
            CamIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
            // With EXTRA_OUTPUT the camera writes the photo to this file, which is why
            // onActivityResult reads it from the path rather than from the result intent.
            CamIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

            try {
                //Start the new Image Activity
                startActivityForResult(CamIntent, cameraIntentRequestCode);
            } catch (ActivityNotFoundException e) {

                // With no camera app installed, the exception text is shown as a toast.
                Utils.showToast(context, String.valueOf(e));
            }
        }else {
            Toast.makeText(this, "Failure in creating Lyrics Library Folder", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Lets the user pick an image through a chooser; the picked Uri comes back in data.getData()
     * under galleryIntentRequestCode.
     */
    public void GetImageFromGallery() {

        //Start Gallery intent
        GalIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(Intent.createChooser(GalIntent, "Select Image From Gallery"), galleryIntentRequestCode);

    }

    /**
     * Routes results. A successful camera result or any gallery result with data goes to the crop
     * step. A successful crop loads ProfilePicture.jpg into the edit dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // uri is rebuilt from the fixed path instead of trusting the field, which would be lost if
        // the activity was recreated while the camera was open.
        if (requestCode == cameraIntentRequestCode && resultCode == RESULT_OK) {
            //Getting the Uri of the new Image
            uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory()+"/"+tempPath,
                    "ProfilePictureUncrop.jpg"));
            //Call the Crop Function
            ImageCropFunction();

        }else if(requestCode==galleryIntentRequestCode){
            // The gallery branch checks only that data exists, not resultCode; a cancelled pick
            // normally returns no data and is ignored.
            if (data != null) {

                //Get the image Uri from Gallery
                uri = data.getData();
                //Call the Crop function
                ImageCropFunction();
            }

        } else if(requestCode==cropIntentRequestCode&&resultCode==RESULT_OK){

            try {
                //Getting the cropped new Image
                newImageProfile = new File(Environment.getExternalStorageDirectory()+"/"+tempPath,
                        "ProfilePicture.jpg");
                newProfileImageBitmap = BitmapFactory.decodeStream(new FileInputStream(newImageProfile));

                // editProfileImage is null when the edit dialog no longer exists, for example
                // after recreation. In that case the saved name is restored and the dialog
                // reopened before the preview is set.
                if(editProfileImage==null){
                    display_name = mSharedPreferences.getString(getString(R.string.pref_display_name), "");
                    editProfile(context);
                }

                // The saved name is only needed for that restore, so it is removed once the crop
                // result arrives.
                mSharedPreferences.edit().remove(getString(R.string.pref_display_name)).commit();

                editProfileImage.setImageBitmap(newProfileImageBitmap);
                // A new photo enables Update even when the name is unchanged.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            } catch (FileNotFoundException e) {
                // A crop that wrote no file ends here with an error toast, and newImageProfile
                // keeps pointing at the missing file.
                Utils.showToast(context, "Error in getting image: "+e);
            }
        }
    }

    /**
     * Resumes the step that asked for permission. A storage grant reopens the source list; a
     * camera grant starts the camera. A denial only shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode==WRITE_STORAGE_REQUEST_CODE){
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                moreOption();
            } else {
                Utils.showToast(context, "Access Storage Permission denied");
            }

        }else if(requestCode==CAMERA_REQUEST_CODE){
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ClickImageFromCamera();
            } else {
                Utils.showToast(context, "Camera Permission denied");
            }

        }
    }

    /**
     * Removes both temp images. File.delete returns false without throwing for a missing file, so
     * calling this with no files present has no effect.
     */
    public void deleteTempFile(){
        //Delete temporary file for profile picture
        File tempProfilePicture = new File(Environment.getExternalStorageDirectory()+"/"+tempPath,
                "ProfilePictureUncrop.jpg");
        tempProfilePicture.delete();

        File tempProfilePictureCropped = new File(Environment.getExternalStorageDirectory()+"/"+tempPath,
                "ProfilePicture.jpg");
        tempProfilePictureCropped.delete();
    }

    /**
     * Sends uri to the system crop action and asks for a square (4:4) 170×170 JPEG. With
     * return-data=false the crop is written to ProfilePicture.jpg instead of being returned in the
     * result intent.
     */
    public void ImageCropFunction() {

        File mediaFile = new File(Environment.getExternalStorageDirectory() + File.separator + tempPath);

        boolean isDirectoryCreated= mediaFile.exists();
        if(!isDirectoryCreated)isDirectoryCreated=mediaFile.mkdirs();

        if(isDirectoryCreated){
            // Image Crop Code
            try {
                CropIntent = new Intent("com.android.camera.action.CROP");

                CropIntent.setDataAndType(uri, "image/*");

                CropIntent.putExtra("crop", "true");
                CropIntent.putExtra("outputX", 170);
                CropIntent.putExtra("outputY", 170);
                CropIntent.putExtra("aspectX", 4);
                CropIntent.putExtra("aspectY", 4);
                CropIntent.putExtra("return-data", false);
                CropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG);

                //Creating a new file that will be used to store the new cropped image
                file = new File(Environment.getExternalStorageDirectory() + "/" + tempPath, "ProfilePicture.jpg");
                newImageUri = Uri.fromFile(file);

                CropIntent.putExtra(MediaStore.EXTRA_OUTPUT, newImageUri);

                //Starting the crop intent
                startActivityForResult(CropIntent, cropIntentRequestCode);

            } catch (ActivityNotFoundException e) {
                // Devices without a handler for the crop action throw ActivityNotFoundException
                // and get this toast, so no new photo is set.
                Toast.makeText(this, "Error: your device doesn't support the crop action!", Toast.LENGTH_SHORT).show();
            }
        }else {
            Toast.makeText(this, "Failure in creating Lyrics Library Folder", Toast.LENGTH_SHORT)
                    .show();
        }

    }

    /**
     * Opens the full uploaded list, continuing after lastTitleIndex with load_counter=1 and the
     * current accountType.
     */
    private void loadMore() {
        Intent intent = new Intent(this, UploadedLyricsList.class);
        intent.putExtra("user_id", uId);
        intent.putExtra("last_title_index", lastTitleIndex);
        intent.putExtra("load_counter", 1);
        intent.putExtra("accountType", accountType);
        startActivity(intent);
    }

    /**
     * Queries the user's uploads ordered by title, capped at listQueryLimit. A separate value
     * listener handles counts and visibility and attaches the adapter once data arrives.
     */
    private void loadLyricsOnline() {
        DatabaseReference refLyrics = databaseReference.child("user/upload").child(uId).child("lyrics");
        refLyrics.keepSynced(false);
        lyricsQuery = refLyrics.orderByChild("title").limitToFirst(listQueryLimit);
        adapter = new FirebaseRecyclerAdapter<TitleArtist, UploadedLyricsList.UploadedLyricsViewHolder>(
                TitleArtist.class,
                R.layout.lyrics_list_online,
                UploadedLyricsList.UploadedLyricsViewHolder.class,
                lyricsQuery) {

            @Override
            protected void populateViewHolder(final UploadedLyricsList.UploadedLyricsViewHolder viewHolder, final TitleArtist model, int position) {
                // The database key of the row is the lyrics id passed to ViewLyricsOnline.
                final String lyrics_id = getRef(position).getKey();
                if(model==null){
                    bottomDivider.setVisibility(View.GONE);
                }else {
                    bottomDivider.setVisibility(View.VISIBLE);
                }
                viewHolder.title.setText(model.getTitle());
                // An artist stored as "Unknown" or missing leaves the row's artist empty.
                if(model.getArtist()!=null && !model.getArtist().equals("Unknown")) viewHolder.artist.setText(model.getArtist());
                else viewHolder.artist.setText("");

                viewHolder.view.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        loadDataIntent(lyrics_id, model.getTitle(), model.getArtist());
                    }
                });

                // Records the title only when the last adapter position is bound; loadMore hands
                // it on as the starting point.
                if(position==getItemCount()-1){
                    lastTitleIndex = model.getTitle();
                }
            }
        };

        // Each data change hides "loading", shows and caches the child count, and picks the
        // panels. Example: 0 shows the intro; 120 hides both the intro and Load More; 500 shows
        // Load More, since a capped query at its limit may have more entries.
        lyricsListener = lyricsQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                loading.setVisibility(View.GONE);

                sharedCount.setText(String.valueOf(dataSnapshot.getChildrenCount()));

                //Save the lyric count to preference
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putString(getString(R.string.pref_upload_lyrics_count),
                        String.valueOf(dataSnapshot.getChildrenCount()));
                editor.commit();

                if(dataSnapshot.getChildrenCount()==0){
                    intro_layout.setVisibility(View.VISIBLE);
                }else {
                    intro_layout.setVisibility(View.GONE);

                    if(dataSnapshot.getChildrenCount() < listQueryLimit){
                        loadMore.setVisibility(View.GONE);
                    }else {
                        loadMore.setVisibility(View.VISIBLE);
                    }
                }
                // The adapter is attached on every data change, not only the first.
                listLyricsRecyclerView.setAdapter(adapter);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // Both the count and its label open the full uploaded list for this uId.
        sharedCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Account.this, UploadedLyricsList.class);
                intent.putExtra("user_id", uId);
                intent.putExtra("accountType", accountType);
                startActivity(intent);
            }
        });
        uploadedLyrics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Account.this, UploadedLyricsList.class);
                intent.putExtra("user_id", uId);
                intent.putExtra("accountType", accountType);
                startActivity(intent);
            }
        });
    }

    /**
     * Hides the soft keyboard and opens ViewLyricsOnline with the lyrics id, title, optional
     * artist, and the uploader id as shared_by.
     */
    private void loadDataIntent(String title_ID, String title, String artist){

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Intent detail_action = new Intent(Account.this, ViewLyricsOnline.class);
        detail_action.putExtra("_id", new String(title_ID));
        detail_action.putExtra("title", new String(title));
        if(artist!=null) detail_action.putExtra("artist", artist);
        detail_action.putExtra("shared_by", uId);
        startActivity(detail_action);
    }

    /**
     * Inflates the account menu and reads the cached account type, which loadMore, BackupLyrics
     * and the list screens then receive.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.account, menu);
        this.menu = menu;

        accountType = mSharedPreferences.getInt(getString(R.string.pref_account_type), 0);

        return true;
    }

    /**
     * Edit profile requires a network connection, backup opens BackupLyrics with uId and
     * accountType, and sign out asks for confirmation first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_edit_account) {
            if(Utils.isNetworkStatusAvailable(context)){
                editProfile(this);
            }else {
                Toast.makeText(context, R.string.no_connection_available, Toast.LENGTH_SHORT).show();
            }
            return true;
        }else if (id==R.id.action_backup){

            Intent intent = new Intent(this, BackupLyrics.class);
            intent.putExtra("uId", uId);
            intent.putExtra("accountType", accountType);
            startActivity(intent);
            return true;
        }

        if (id == R.id.action_sign_out) {
            signOut();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Static so other screens can show it with their own Context; the Share button calls
     * About.shareIntent with that context.
     */
    public static void justGotPremium(final Context context){

        new MaterialDialog.Builder(context)
                .title("Just Got Premium!")
                .content("Share Lyrics Library with your friend!")
                .positiveText(R.string.action_share)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        About.shareIntent(context);
                    }
                })
                .negativeText(R.string.cancel_button_title)
                .show();
    }

    /**
     * Asks to confirm, showing the email. On confirm it clears the cached account type, signs out
     * of both FirebaseAuth and AuthUI, and closes the screen.
     */
    private void signOut(){

        new MaterialDialog.Builder(this)
                .title(R.string.sign_out_message)
                .content(email_address)
                .positiveText(R.string.account_sign_out)
                .negativeText(R.string.cancel_button_title)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        Toast.makeText(Account.this, R.string.sign_out_title, Toast.LENGTH_SHORT).show();
                        mSharedPreferences.edit().remove(getString(R.string.pref_account_type)).commit();
                        mAuth.signOut();
                        AuthUI.getInstance().signOut(Account.this);
                        finish();
                    }
                })
                .show();
    }

    /**
     * Builds a new LyricsRepo on each call and shows its count. It is called from onCreate and
     * onResume, so the count refreshes after returning from LocalLyrics.
     */
    public void loadCounts(){

        LyricsRepo repo = new LyricsRepo(this);
        lyricsCount.setText(Integer.toString(repo.getLyricsCount()));
    }

    /**
     * Refreshes the local count and registers the auth listener, whose callback refills the
     * profile header.
     */
    @Override
    protected void onResume(){
        super.onResume();
        loadCounts();
        mAuth.addAuthStateListener(mAuthListener);
    }

    /**
     * active tells progressCountDown whether the screen is still visible when its timer ends.
     */
    @Override
    protected void onStart() {
        super.onStart();
        active = true;
        mAuth.addAuthStateListener(mAuthListener);
    }

    /**
     * Unregisters the auth listener while the screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mAuth.removeAuthStateListener(mAuthListener);
    }

    /**
     * Clears active so a pending countdown does nothing after the screen stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        active = false;
        mAuth.removeAuthStateListener(mAuthListener);
    }

    /**
     * Builds the premium offer in code: a scrollable column with two rows, an ad-removal item and
     * a backup item, each an icon plus a title and a grey description. Both buttons close the
     * dialog; Continue's handler is empty.
     */
    public void upgradeAccountDialog(final Context context){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        ScrollView layoutView = new ScrollView(context);
        RelativeLayout.LayoutParams layoutP = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutView.setLayoutParams(layoutP);

        LinearLayout parent = new LinearLayout(context);
        parent.setOrientation(LinearLayout.VERTICAL);
        parent.setPadding(
                context.getResources().getDimensionPixelSize(R.dimen.dimen_25dp),
                context.getResources().getDimensionPixelSize(R.dimen.dimen_25dp),
                context.getResources().getDimensionPixelSize(R.dimen.dimen_25dp),
                context.getResources().getDimensionPixelSize(R.dimen.dimen_15dp));

        //ads part
        RelativeLayout containerRelative = new RelativeLayout(context);

        LinearLayout backupLyricsLayout = new LinearLayout(context);
        backupLyricsLayout.setOrientation(LinearLayout.HORIZONTAL);
        backupLyricsLayout.setPadding(
                0,
                context.getResources().getDimensionPixelSize(R.dimen.dimen_5dp),
                context.getResources().getDimensionPixelSize(R.dimen.dimen_5dp),
                context.getResources().getDimensionPixelSize(R.dimen.dimen_5dp));

        //Image
        LinearLayout.LayoutParams imageLayoutP = new LinearLayout.LayoutParams(
                context.getResources().getDimensionPixelSize(R.dimen.dimen_34dp),
                context.getResources().getDimensionPixelSize(R.dimen.dimen_34dp));
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(imageLayoutP);
        // The icon is resized to 50 dp but shown in a 34 dp view, so it is scaled down to fit.
        Picasso.with(context)
                .load(R.drawable.remove_ads)
                .networkPolicy(NetworkPolicy.OFFLINE)
                .resizeDimen(R.dimen.dimen_50dp, R.dimen.dimen_50dp)
                .placeholder(R.drawable.remove_ads)
                .into(imageView);
        backupLyricsLayout.addView(imageView);

        //text
        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);

        TextView backupLyricsTitle = new TextView(context);
        backupLyricsTitle.setText(R.string.remove_ads_title);
        backupLyricsTitle.setPadding(
                context.getResources().getDimensionPixelSize(R.dimen.dimen_17dp), 0, 0, 0);
        backupLyricsTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        backupLyricsTitle.setTextColor(Color.parseColor("#000000"));
        TextView backupLyricsDescription = new TextView(context);
        backupLyricsDescription.setText(R.string.remove_ads_description);
        backupLyricsDescription.setPadding(
                context.getResources().getDimensionPixelSize(R.dimen.dimen_17dp), 5, 0, 0);
        backupLyricsDescription.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        backupLyricsDescription.setTextColor(Color.parseColor("#FF808080"));

        textLayout.addView(backupLyricsTitle);
        textLayout.addView(backupLyricsDescription);

        backupLyricsLayout.addView(textLayout);

        containerRelative.addView(backupLyricsLayout);

        parent.addView(containerRelative);

        //backup lyrics part
        RelativeLayout ServicesLayout = new RelativeLayout(context);

        LinearLayout LyricsBackupLyrics = new LinearLayout(context);
        LyricsBackupLyrics.setOrientation(LinearLayout.HORIZONTAL);
        LyricsBackupLyrics.setPadding(
                0,
                context.getResources().getDimensionPixelSize(R.dimen.dimen_20dp),
                context.getResources().getDimensionPixelSize(R.dimen.dimen_5dp),
                context.getResources().getDimensionPixelSize(R.dimen.dimen_5dp));

        //Image
        LinearLayout.LayoutParams backupLyricsImageLayoutP = new LinearLayout.LayoutParams(
                context.getResources().getDimensionPixelSize(R.dimen.dimen_34dp),
                context.getResources().getDimensionPixelSize(R.dimen.dimen_34dp));
        ImageView backupLyricsImageView = new ImageView(context);
        backupLyricsImageView.setLayoutParams(backupLyricsImageLayoutP);
        Picasso.with(context)
                .load(R.drawable.ic_backup_black_24dp)
                .resizeDimen(R.dimen.dimen_50dp, R.dimen.dimen_50dp)
                .placeholder(R.drawable.ic_backup_black_24dp)
                .into(backupLyricsImageView);
        LyricsBackupLyrics.addView(backupLyricsImageView);

        //text
        LinearLayout backupLyricsTextLayout = new LinearLayout(context);
        backupLyricsTextLayout.setOrientation(LinearLayout.VERTICAL);

        TextView backupTitle = new TextView(context);
        backupTitle.setText(R.string.backup_lyrics_title);
        backupTitle.setPadding(
                context.getResources().getDimensionPixelSize(R.dimen.dimen_17dp), 5, 0, 0);
        backupTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        backupTitle.setTextColor(Color.parseColor("#000000"));
        TextView backupDescription = new TextView(context);
        backupDescription.setText(R.string.backup_lyrics_description_upgrade);
        backupDescription.setPadding(
                context.getResources().getDimensionPixelSize(R.dimen.dimen_17dp), 5, 0, 0);
        backupDescription.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        backupDescription.setTextColor(Color.parseColor("#FF808080"));

        backupLyricsTextLayout.addView(backupTitle);
        backupLyricsTextLayout.addView(backupDescription);
        LyricsBackupLyrics.addView(backupLyricsTextLayout);
        ServicesLayout.addView(LyricsBackupLyrics);
        parent.addView(ServicesLayout);

        layoutView.addView(parent);
        builder.setView(layoutView);

        builder.setTitle(R.string.get_premium_title);
        builder.setNegativeButton(R.string.cancel_button_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setPositiveButton(R.string.continue_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // The dialog is local and shown once; nothing keeps a reference after show().
        AlertDialog  alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shows the user's circular photo and name, plus the email only when it is non-empty; OK just
     * closes the dialog.
     */
    private void premiumAccountDialog(final Context context){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LinearLayout parent = new LinearLayout(context);
        parent.setOrientation(LinearLayout.VERTICAL);
        parent.setPadding(
                context.getResources().getDimensionPixelSize(R.dimen.dimen_25dp),
                context.getResources().getDimensionPixelSize(R.dimen.dimen_20dp),
                context.getResources().getDimensionPixelSize(R.dimen.dimen_5dp),
                context.getResources().getDimensionPixelSize(R.dimen.dimen_5dp));

        RelativeLayout messageLayout = new RelativeLayout(context);

        LinearLayout layoutContent = new LinearLayout(context);
        layoutContent.setOrientation(LinearLayout.HORIZONTAL);
        layoutContent.setPadding(
                0,
                context.getResources().getDimensionPixelSize(R.dimen.dimen_5dp),
                context.getResources().getDimensionPixelSize(R.dimen.dimen_5dp),
                context.getResources().getDimensionPixelSize(R.dimen.dimen_5dp));

        //Image
        LinearLayout.LayoutParams imageLayoutP = new LinearLayout.LayoutParams(
                context.getResources().getDimensionPixelSize(R.dimen.dimen_43dp),
                context.getResources().getDimensionPixelSize(R.dimen.dimen_43dp));
        CircleImageView imageView = new CircleImageView(context);
        imageView.setLayoutParams(imageLayoutP);
        Picasso.with(context)
                .load(photo_url)
                .placeholder(R.drawable.profile_placeholder)
                .into(imageView);
        layoutContent.addView(imageView);

        //text
        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);

        TextView displayNameView = new TextView(context);
        displayNameView.setText(display_name);
        displayNameView.setPadding(
                context.getResources().getDimensionPixelSize(R.dimen.dimen_10dp), 0, 0, 0);
        displayNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        displayNameView.setTextColor(Color.parseColor("#000000"));
        textLayout.addView(displayNameView);
        // email_address stays null when Auth had no email, so this check assumes the listener
        // stored one.
        if(!email_address.isEmpty()){
            TextView emailView = new TextView(context);
            emailView.setText(email_address);
            emailView.setPadding(
                    context.getResources().getDimensionPixelSize(R.dimen.dimen_10dp), 3, 0, 0);
            emailView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            emailView.setTextColor(Color.parseColor("#FF808080"));
            textLayout.addView(emailView);
        }

        layoutContent.addView(textLayout);

        messageLayout.addView(layoutContent);

        parent.addView(messageLayout);

        builder.setView(parent);

        builder.setTitle(R.string.premium_account);

        builder.setPositiveButton(R.string.ok_button_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog  alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shares its name with the loadingDialog field. It shows an indeterminate, untitled
     * ProgressDialog and stores it in that field for later dismissal.
     */
    private void loadingDialog(String message){
        loadingDialog = ProgressDialog.show(this, "", message, true);
    }

    /**
     * A 10-second one-shot check; the 1-second ticks do nothing. With download=true it dismisses a
     * still-showing progress dialog. With false, if "loading" is still visible and there is no
     * network, it shows the intro panel. Example: if the list arrived in 3 s, "loading" is already
     * hidden and nothing happens.
     */
    private void progressCountDown(final boolean download){

        CountDownTimer countDown = new CountDownTimer(10000, 1000) {

            @Override
            public void onTick(long arg0) {

            }
            @Override
            public void onFinish() {
                // Skipped entirely once onStop has cleared active, so no toast appears over
                // another screen.
                if(active) {
                    if(download){
                        if(loadingDialog.isShowing()){
                            if(loadingDialog!=null) loadingDialog.dismiss();
                            Toast.makeText(context, R.string.no_load_content, Toast.LENGTH_SHORT).show();
                        }
                    }else {
                        if(loading.getVisibility()==View.VISIBLE){
                            if(!Utils.isNetworkStatusAvailable(context)){
                                Toast.makeText(context, R.string.no_load_content, Toast.LENGTH_SHORT).show();
                                loading.setVisibility(View.GONE);
                                intro_layout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        }.start();
    }

}
