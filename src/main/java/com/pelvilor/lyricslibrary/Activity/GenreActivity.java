package com.pelvilor.lyricslibrary.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelvilor.lyricslibrary.Fragments.AlbumFragment;
import com.pelvilor.lyricslibrary.Fragments.LyricsListFragment;
import com.pelvilor.lyricslibrary.Fragments.OnlineLibrary;
import com.pelvilor.lyricslibrary.R;


/**
 * One genre of the online library (extras genre_id and genre_title): its lyrics and its albums in
 * two tabs. Both fragments read the same two arguments.
 */
public class GenreActivity extends AppCompatActivity {

    String genre_id, genre_title;
    TabLayout tabLayout;
    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_genre);

        Intent intent = getIntent();
        genre_id = intent.getStringExtra("genre_id");
        genre_title = intent.getStringExtra("genre_title");

        Toolbar toolbar = (Toolbar) findViewById(R.id.genre_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(genre_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.genre_viewpager);
        setupViewPager(viewPager);
        tabLayout = (TabLayout) findViewById(R.id.genre_tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void setupViewPager(ViewPager viewPager) {
        OnlineLibrary.ViewPagerAdapter adapter = new OnlineLibrary.ViewPagerAdapter(getSupportFragmentManager());

        LyricsListFragment lyricsListFragment = new LyricsListFragment();
        lyricsListFragment.setArguments(genreBundle());
        adapter.addFragment(lyricsListFragment, getString(R.string.lyrics_tab_title));

        AlbumFragment albumFragment = new AlbumFragment();
        albumFragment.setArguments(genreBundle());
        adapter.addFragment(albumFragment, getString(R.string.lyrics_album));

        viewPager.setAdapter(adapter);
    }

    private Bundle genreBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("genre_id", genre_id);
        bundle.putString("genre_title", genre_title);
        return bundle;
    }
}
