package com.pelvilor.lyricslibrary.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.github.clans.fab.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.pelvilor.lyricslibrary.Fragments.LyricsListFragment;
import com.pelvilor.lyricslibrary.Models.Chords;
import com.pelvilor.lyricslibrary.Models.Lyrics;
import com.pelvilor.lyricslibrary.Models.TitleArtist;
import com.pelvilor.lyricslibrary.Module.ChordsRepo;
import com.pelvilor.lyricslibrary.Module.GetPremium;
import com.pelvilor.lyricslibrary.Module.LyricsRepo;
import com.pelvilor.lyricslibrary.Module.SimpleDividerItemDecoration;
import com.pelvilor.lyricslibrary.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the user's cloud backups under prod/user/backup/<uId>/lyrics (title_artist, info, content
 * and chords share one key, as LocalLyrics writes them). A row can be edited, restored into the
 * local library or deleted; the button backs up a local lyric, for paid accounts only.
 */
public class BackupLyrics extends AppCompatActivity {

    Context context;
    String uId;
    int accountType;
    DatabaseReference databaseReference, backupRef;
    FirebaseRecyclerAdapter<TitleArtist, LyricsListFragment.LyricsViewHolder> adapter;
    RecyclerView backupLyricsRecyclerView;
    TextView loading, noLyricsfound;
    FloatingActionButton backupButton;
    ArrayList<String> option_array;
    LyricsRepo lyricsRepo;
    Lyrics lyrics;
    HashMap<Integer, String> chordsMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_lyrics);

        context = this;
        Intent intent = getIntent();
        uId = intent.getStringExtra("uId");
        accountType = intent.getIntExtra("accountType", 0);

        Toolbar toolbar = (Toolbar) findViewById(R.id.backup_lyrics_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.backup_lyrics_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loading = (TextView) findViewById(R.id.loading);
        noLyricsfound = (TextView) findViewById(R.id.noLyricsfound);
        noLyricsfound.setVisibility(View.GONE);

        backupLyricsRecyclerView = (RecyclerView) findViewById(R.id.backup_lyrics_recycler_view);
        backupLyricsRecyclerView.setHasFixedSize(true);
        backupLyricsRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        backupLyricsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        backupLyricsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        backupButton = (FloatingActionButton) findViewById(R.id.backupButton);
        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Backup is a premium feature: account type 0 is offered the upgrade instead.
                if (accountType == 0) {
                    GetPremium.showDialog(context, null, uId);
                } else {
                    Intent intent = new Intent(BackupLyrics.this, LocalLyrics.class);
                    intent.putExtra("backup", true);
                    intent.putExtra("uId", uId);
                    startActivity(intent);
                }
            }
        });

        option_array = new ArrayList<String>();
        option_array.add(0, getResources().getString(R.string.action_edit));
        option_array.add(1, getResources().getString(R.string.action_restore));
        option_array.add(2, getResources().getString(R.string.action_delete));

        databaseReference = FirebaseDatabase.getInstance().getReference().child("prod");
        backupRef = databaseReference.child("user/backup").child(uId).child("lyrics");
        loadBackupLyrics();
    }

    private void loadBackupLyrics() {
        Query backupQuery = backupRef.child("title_artist").orderByChild("title");
        adapter = new FirebaseRecyclerAdapter<TitleArtist, LyricsListFragment.LyricsViewHolder>(
                TitleArtist.class,
                R.layout.lyrics_list_online,
                LyricsListFragment.LyricsViewHolder.class,
                backupQuery) {
            @Override
            protected void populateViewHolder(LyricsListFragment.LyricsViewHolder lyricsViewHolder, final TitleArtist titleArtist, int position) {
                final String lyrics_id = getRef(position).getKey();
                lyricsViewHolder.profile_image.setVisibility(View.INVISIBLE);
                lyricsViewHolder.title.setText(titleArtist.getTitle());
                lyricsViewHolder.artist.setText(titleArtist.getArtist());
                lyricsViewHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        optionsDialog(lyrics_id, titleArtist.getTitle(), titleArtist.getArtist());
                    }
                });
            }
        };
        backupLyricsRecyclerView.setAdapter(adapter);

        // Keeps the empty state in step with the list, also after a delete.
        backupQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                loading.setVisibility(View.GONE);
                noLyricsfound.setVisibility(dataSnapshot.getChildrenCount() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void optionsDialog(final String lyrics_id, final String title, final String artist) {
        new MaterialDialog.Builder(BackupLyrics.this)
                .items(option_array)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {
                        if (which == 0) {
                            editBackupLyrics(lyrics_id, title, artist);
                        } else if (which == 1) {
                            restoreBackupLyrics(lyrics_id, title, artist);
                        } else if (which == 2) {
                            deleteBackupLyrics(lyrics_id);
                        }
                    }
                }).show();
    }

    private void editBackupLyrics(final String lyrics_id, final String title, final String artist) {
        backupRef.child("content").child(lyrics_id).child("content").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Intent intent = new Intent(BackupLyrics.this, EditBackupLyrics.class);
                intent.putExtra("lyrics_id", lyrics_id);
                intent.putExtra("title", title);
                intent.putExtra("artist", artist);
                intent.putExtra("content", dataSnapshot.exists() ? dataSnapshot.getValue().toString() : "");
                intent.putExtra("uId", uId);
                startActivity(intent);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Reads the content and the chords of one backup, then saves them into the root folder (0).
     * A match already there asks first.
     */
    private void restoreBackupLyrics(final String lyrics_id, final String title, final String artist) {
        backupRef.child("content").child(lyrics_id).child("content").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                lyrics = new Lyrics();
                lyrics.title = title;
                lyrics.artist = artist;
                lyrics.lyrics = dataSnapshot.exists() ? dataSnapshot.getValue().toString() : "";
                lyrics.directory_path_id = 0;
                backupRef.child("chords").child(lyrics_id).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Chord keys are positions; a dense node may come back as a list.
                        chordsMap = new HashMap<>();
                        for (DataSnapshot chordSnapshot : dataSnapshot.getChildren()) {
                            if (chordSnapshot.getValue() != null) {
                                chordsMap.put(Integer.parseInt(chordSnapshot.getKey()), chordSnapshot.getValue().toString());
                            }
                        }
                        lyrics.hasChords = chordsMap.size() > 0 ? 1 : 0;
                        lyricsRepo = new LyricsRepo(BackupLyrics.this);
                        if (lyricsRepo.ifLyricsExist(title, artist, 0)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(BackupLyrics.this, R.style.AppCompatAlertDialogStyle);
                            builder.setTitle(R.string.lyrics_exist_title);
                            builder.setMessage(R.string.lyrics_exist_message_download);
                            builder.setPositiveButton(R.string.action_restore, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    insertLyrics();
                                }
                            });
                            builder.setNegativeButton(R.string.cancel_button_title, null);
                            builder.show();
                        } else {
                            insertLyrics();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void insertLyrics() {
        int newLyricsId = lyricsRepo.insert(lyrics);
        ChordsRepo chordsRepo = new ChordsRepo(BackupLyrics.this);
        for (int position : chordsMap.keySet()) {
            chordsRepo.insert(new Chords(newLyricsId, position, chordsMap.get(position), 0));
        }
        Toast.makeText(BackupLyrics.this, getString(R.string.lyrics_was_restored), Toast.LENGTH_SHORT).show();
    }

    private void deleteBackupLyrics(final String lyrics_id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(BackupLyrics.this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.delete_lyrics_title);
        builder.setMessage(R.string.delete_lyrics_message);
        builder.setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                backupRef.child("title_artist").child(lyrics_id).removeValue();
                backupRef.child("info").child(lyrics_id).removeValue();
                backupRef.child("content").child(lyrics_id).removeValue();
                backupRef.child("chords").child(lyrics_id).removeValue();
            }
        });
        builder.setNegativeButton(R.string.cancel_button_title, null);
        builder.show();
    }
}
