package com.pelvilor.lyricslibrary.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelvilor.lyricslibrary.IntroFragment.IntroFirstFragment;
import com.pelvilor.lyricslibrary.IntroFragment.IntroFourthFragment;
import com.pelvilor.lyricslibrary.IntroFragment.IntroSecondFragment;
import com.pelvilor.lyricslibrary.IntroFragment.IntroThirdFragment;
import com.pelvilor.lyricslibrary.R;

/**
 * The first-run intro: four pages with Skip, Next and, on the last page, Done. Skip and Done
 * finish with RESULT_OK; MainActivity then sends a signed-out user to Login.
 */
public class IntroActivity extends AppCompatActivity {

    ViewPager viewPager;
    Button skipButton, nextButton, doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        viewPager = (ViewPager) findViewById(R.id.intro_viewpager);
        skipButton = (Button) findViewById(R.id.intro_skip);
        nextButton = (Button) findViewById(R.id.intro_next);
        doneButton = (Button) findViewById(R.id.intro_done);

        final IntroPagerAdapter adapter = new IntroPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showButtons(position);
            }
        });
        showButtons(viewPager.getCurrentItem());

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        });
        View.OnClickListener finishIntro = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        };
        skipButton.setOnClickListener(finishIntro);
        doneButton.setOnClickListener(finishIntro);
    }

    /**
     * The last page shows Done instead of Skip and Next.
     */
    private void showButtons(int position) {
        boolean lastPage = position == viewPager.getAdapter().getCount() - 1;
        skipButton.setVisibility(lastPage ? View.INVISIBLE : View.VISIBLE);
        nextButton.setVisibility(lastPage ? View.GONE : View.VISIBLE);
        doneButton.setVisibility(lastPage ? View.VISIBLE : View.GONE);
    }

    static class IntroPagerAdapter extends FragmentPagerAdapter {

        IntroPagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new IntroFirstFragment();
                case 1:
                    return new IntroSecondFragment();
                case 2:
                    return new IntroThirdFragment();
                default:
                    return new IntroFourthFragment();
            }
        }

        @Override
        public int getCount() {
            return 4;
        }
    }
}
