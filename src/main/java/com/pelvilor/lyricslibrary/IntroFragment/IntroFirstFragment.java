/*
 * Builds the first intro screen by inflating its layout and giving the title text a font loaded
 * from the app's assets.
 */
package com.pelvilor.lyricslibrary.IntroFragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvilor.lyricslibrary.R;

public class IntroFirstFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_intro_first, container, false);

        // The font is read from the assets on every onCreateView call, and createFromAsset throws
        // if the file path does not exist.
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),
                "fonts/product_sans.ttf");

        TextView title = v.findViewById(R.id.appTitle);
        TextView version = v.findViewById(R.id.appVersion);

        title.setTypeface(typeface);

        return v;
    }
}
