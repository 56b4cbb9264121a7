/*
 * Lets the user edit a backed-up lyric's text, then confirm its title and artist in a dialog and
 * write title, artist, update date and content to the user's backup node in Firebase. onCreate
 * reads the intent extras into the current_* fields and fills the editor, and a text watcher shows
 * the save button only while the text is not blank. Saving opens the dialog, whose confirm button
 * copies the inputs into current_* and calls updateLyricsFirebase, which writes everything in one
 * updateChildren call and finishes. The close icon and back press compare the editor text with
 * current_content and either finish or ask to discard. onStart and onResume reapply font size,
 * line spacing and alignment from the default SharedPreferences.
 */
package com.pelvilor.lyricslibrary.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.pelvilor.lyricslibrary.Module.Utils;
import com.pelvilor.lyricslibrary.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EditBackupLyrics extends AppCompatActivity
{
    String TAG = "editOnlineLyrics";
    Toolbar toolbar;
    SharedPreferences mSharedPreferences;
    EditText editLyricsContent;
    ImageButton btnSave;
    TextView selectGenre;

    String current_id;
    String current_title;
    String current_artist = "";
    String current_content;
    String uId;

    DatabaseReference databaseReference;
    /**
     * Collects multi-path keys such as "title_artist/<id>/title", so one updateChildren call
     * writes several locations under the user's lyrics node at once. It is never cleared, but the
     * activity finishes after its single write.
     */
    final Map updateLyricsObject = new HashMap();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_backup_lyrics);

        editLyricsContent = findViewById(R.id.editBackupLyrics);
        btnSave = findViewById(R.id.btnSave);

        toolbar = findViewById(R.id.edit_lyrics_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        getSupportActionBar().setTitle(R.string.update_lyrics_title);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v)
            {
                // Unchanged text closes at once. Because equals is called on the editor text, a
                // null current_content never matches and always leads to the discard dialog.
                if (editLyricsContent.getText().toString().equals(current_content)){
                    finish();
                }
                else{
                    discardDialog();
                }
            }
        });

        // Every write in this screen goes below the "prod" child of the database root.
        databaseReference = FirebaseDatabase.getInstance().getReference().child("prod");

        // Runs before the text watcher is attached, so filling the editor with the original
        // content does not trigger the save-button visibility logic.
        getIntentDirectory();

        editLyricsContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //blank method as implemented
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                // The trim test decides the result: "   " trims to "" and hides the button, while
                // "a " keeps it visible.
                if (!charSequence.toString().isEmpty() && !(charSequence.toString().trim().equals(""))){
                    btnSave.setVisibility(View.VISIBLE);
                }
                else {
                    btnSave.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                //blank method as implemented
            }
        });

        // Hides the toolbar while the text-selection action bar is shown and restores it when
        // selection ends. Returning false from the item callback leaves the standard copy and
        // paste actions to work as usual.
        editLyricsContent.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                toolbar.setVisibility(View.GONE);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                toolbar.setVisibility(View.VISIBLE);
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateLyricsInfo();
            }
        });

        // Keeps the keyboard closed when the screen opens, so the lyrics are visible until the
        // user taps the editor.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * On a fresh launch both onStart and onResume run, so the preferences are applied twice.
     * Coming back from another screen, such as settings, reapplies any changed values.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Set change font size
        fontSizePreferences();
        // Set change line spacing
        lineSpacingPreferences();
        // Set text alignment
        textAlignmentPreferences();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set change font size
        fontSizePreferences();
        // Set change line spacing
        lineSpacingPreferences();
        // Set text alignment
        textAlignmentPreferences();
    }

    /**
     * Builds the title and artist form in code, prefilled with the current values, inside a
     * vertically stacked layout.
     */
    private void updateLyricsInfo()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Set up the input
        LinearLayout inputLayout= new LinearLayout(this);
        inputLayout.setOrientation(LinearLayout.VERTICAL);
        inputLayout.setPadding(getResources().getDimensionPixelSize(R.dimen.dimen_23dp), getResources().getDimensionPixelSize(R.dimen.dimen_20dp),
                getResources().getDimensionPixelSize(R.dimen.dimen_23dp), 0);

        TextView txt_title = new TextView(this);
        txt_title.setText(R.string.lyrics_title_col);
        txt_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        txt_title.setTextColor(Color.parseColor("#20a2b7"));
        txt_title.setTypeface(null, Typeface.BOLD);
        inputLayout.addView(txt_title);

        final EditText title = new EditText(this);
        title.setFocusable(true);
        title.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        title.setText(current_title);
        title.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        title.setFocusable(true);
        inputLayout.addView(title);

        TextView txt_artist = new TextView(this);
        txt_artist.setText(R.string.lyrics_artist_col);
        txt_artist.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        txt_artist.setTextColor(Color.parseColor("#20a2b7"));
        txt_artist.setTypeface(null, Typeface.BOLD);
        inputLayout.addView(txt_artist);

        final EditText artist = new EditText(this);
        artist.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        artist.setText(current_artist);
        artist.setImeOptions(EditorInfo.IME_ACTION_DONE);
        inputLayout.addView(artist);

        builder.setView(inputLayout);

        builder.setTitle(R.string.update_lyrics_title);

        builder.setPositiveButton(R.string.update_button_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // The current_* fields change only when the user confirms. Cancelling leaves them
                // as they were, so the back-press check still compares against the original
                // content.
                current_title = title.getText().toString();
                current_artist = artist.getText().toString();
                current_content = editLyricsContent.getText().toString();

                // After the copy above, current_artist is never null here, because
                // getText().toString() always returns a string.
                updateLyricsFirebase();

            }
        });
        builder.setNegativeButton(R.string.cancel_button_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();

        // The buttons exist only once show() has created the dialog, so the positive button is
        // looked up after show. A title of "  " starts with the button disabled.
        if (title.getText().toString().isEmpty() || (title.getText().toString().trim().equals(""))){
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }

        // Watches only the title field, so an empty artist never blocks saving.
        title.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //blank method as implemented
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                if (!charSequence.toString().isEmpty() && !(charSequence.toString().trim().equals(""))){
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
                else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                //blank method as implemented
            }
        });
    }

    private void updateLyricsFirebase()
    {
        // For id "abc" the title lands at prod/user/backup/<uId>/lyrics/title_artist/abc/title.
        updateLyricsObject.put("title_artist/" + current_id + "/title",  current_title);
        // When the artist is left empty, no artist key is sent. Since updateChildren writes only
        // the keys given, the stored artist stays unchanged.
        if (!current_artist.isEmpty()){
            updateLyricsObject.put("title_artist/" + current_id + "/artist",  current_artist);
        }

        // The update date is formatted by Utils.getStandardDate from the current time.
        updateLyricsObject.put("info/" + current_id + "/date_updated", Utils.getStandardDate(new Date()));

        updateLyricsObject.put("content/" + current_id + "/content",  current_content);

        // The write is asynchronous. The toast and finish below run without waiting for the
        // result.
        databaseReference.child("user/backup").child(uId).child("lyrics").updateChildren(updateLyricsObject);

        Toast.makeText(this, getString(R.string.lyrics_was_updated), Toast.LENGTH_SHORT).show();

        finish();
    }

    @Override
    public void onBackPressed()
    {
        // Same check as the toolbar close icon, but equals is called on current_content, so this
        // needs the "content" extra to be present.
        if (current_content.equals(editLyricsContent.getText().toString()))
        {
            finish();
        }
        else
        {
            discardDialog();
        }
    }

    private void getIntentDirectory()
    {
        Intent intent = getIntent();

        // Extras missing from the intent come back as null. current_artist then replaces its ""
        // initial value with null.
        current_id = intent.getStringExtra("lyrics_id");
        current_title = intent.getStringExtra("title");
        current_artist = intent.getStringExtra("artist");
        current_content = intent.getStringExtra("content");

        uId = intent.getStringExtra("uId");

        // Sets the baseline text that the close and back checks compare against.
        editLyricsContent.setText(current_content);
    }


    private void discardDialog(){

        // Confirming discards all edits by finishing. The null cancel listener just dismisses the
        // dialog and keeps the user editing.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.discard_changes_title);
        builder.setMessage(R.string.discard_changes_message);

        builder.setPositiveButton(R.string.discard_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        builder.setNegativeButton(R.string.cancel_button_title, null);

        builder.show();
    }

    /***
     * Function to get font size from preferences
     */
    private void fontSizePreferences(){
        // Set change font size
        String fontSize = mSharedPreferences.getString(getString(R.string.change_font_size), "18");
        // The size is stored as a string. With the default "18" this gives 18sp. A value that is
        // not an integer makes parseInt throw NumberFormatException.
        editLyricsContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(fontSize));
    }

    /***
     * Function to get line spacing from preferences
     */
    private void lineSpacingPreferences(){
        // Set change line spacing
        String pref_line_spacing = mSharedPreferences.getString(getString(R.string.pref_line_spacing), "0");
        // Values outside "0" to "5" keep this 1.0 multiplier. For example "3" maps to 1.3, which
        // is 30 percent taller lines.
        float lineSpacingMultiplier = 1.0f;
        switch(pref_line_spacing)
        {
            case "0":
                lineSpacingMultiplier = 1.0f;
                break;
            case "1":
                lineSpacingMultiplier = 1.1f;
                break;
            case "2":
                lineSpacingMultiplier = 1.2f;
                break;
            case "3":
                lineSpacingMultiplier = 1.3f;
                break;
            case "4":
                lineSpacingMultiplier = 1.4f;
                break;
            case "5":
                lineSpacingMultiplier = 1.5f;
                break;
        }
        // No extra spacing is added; only the multiplier changes the line height.
        editLyricsContent.setLineSpacing(0.0f, lineSpacingMultiplier);
    }

    /***
     * Function to get text alignment from the preferences
     */
    private void textAlignmentPreferences(){
        // Set text alignment
        String textAlignment = mSharedPreferences.getString(getString(R.string.change_text_alignment), "LEFT");
        // An unknown stored value matches no case and leaves the gravity as it was.
        switch(textAlignment)
        {
            case "LEFT":
                editLyricsContent.setGravity(Gravity.LEFT);
                break;
            case "CENTER_HORIZONTAL":
                editLyricsContent.setGravity(Gravity.CENTER_HORIZONTAL);
                break;
            case "RIGHT":
                editLyricsContent.setGravity(Gravity.RIGHT);
                break;
        }
    }
}
