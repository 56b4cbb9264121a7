/*
 * Builds a grid of the 27 index labels, "#" followed by A to Z. The number of columns is chosen
 * from the value Utils.getScreenSize returns. The column count and the screen width set the layout
 * manager's column width and the spacing between cells. The labels, actionId, column count and
 * screen width are then handed to AlphabetAdapter, which renders the cells.
 */
package com.pelvilor.lyricslibrary.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvilor.lyricslibrary.Module.AlphabetAdapter;
import com.pelvilor.lyricslibrary.Module.GridAutofitLayoutManager;
import com.pelvilor.lyricslibrary.Module.GridSpacingItemDecoration;
import com.pelvilor.lyricslibrary.Module.Utils;
import com.pelvilor.lyricslibrary.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the alphabet as a grid.
 */
public class AlphabetListFragment extends Fragment {
    // Log tag
    static final String TAG = "AlphabetListFragment";

    /**
     * The cells appear in this array's order, so "#" is always the first cell and Z the last.
     */
    private String[] letters = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    // GridView autofit
    int columnNum = 3;
    /**
     * Only the band this value falls in matters; it is mapped to a column count in onCreateView.
     */
    double screenSize;
    int screenWidth;

    RecyclerView alphabetRecyclerView;
    String actionId;

    Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View rootView = inflater.inflate(R.layout.fragment_alphabet_list, container, false);

        screenSize = Utils.getScreenSize(getActivity());
        screenWidth = Utils.getScreenWidth(getActivity());

        // Bands are cumulative upper bounds: 5.5 gives 3 columns, 6.5 gives 4, 7.9 gives 5, and 10
        // gives 6.
        if (screenSize <= 6){
            columnNum = 3;
        }
        else if (screenSize <= 7){
            columnNum = 4;
        }
        else if (screenSize <= 8){
            columnNum = 5;
        }
        else{
            columnNum = 6;
        }

        alphabetRecyclerView = rootView.findViewById(R.id.alphabet_recyclerView);
        alphabetRecyclerView.setHasFixedSize(true);
        // The target column width uses integer division, so a 1080 width over 3 columns asks for
        // 360 per column.
        alphabetRecyclerView.setLayoutManager(new GridAutofitLayoutManager(getActivity(), screenWidth/ columnNum));
        // Spacing is one twentieth of the column width, also by integer division, and is then
        // passed through dpToPx: 360 / 20 = 18, so dpToPx(18).
        alphabetRecyclerView.addItemDecoration(new GridSpacingItemDecoration(
                columnNum, Utils.dpToPx(getContext(), (screenWidth / columnNum) / 20), true));
        alphabetRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter takes a List, so the fixed array is copied into a new list in the same
        // order.
        List<String> letterList = new ArrayList<>();
        for(int i = 0; i < letters.length; i++) {
            letterList.add(letters[i]);
        }

        alphabetRecyclerView.setAdapter(new AlphabetAdapter(letterList, getActivity(), actionId, columnNum, screenWidth));

        return rootView;
    }
}
