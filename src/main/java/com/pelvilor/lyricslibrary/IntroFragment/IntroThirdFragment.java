package com.pelvilor.lyricslibrary.IntroFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelvilor.lyricslibrary.R;

/**
 * Static intro page; all of its content comes from the fragment_intro_third layout.
 */
public class IntroThirdFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        // The view is inflated with attachToRoot false because the fragment's host adds it to the
        // container.
        return inflater.inflate(R.layout.fragment_intro_third, container, false);
    }
}
