/*
 * Holds a search response's status text and its list of lyrics results, which callers read only
 * through getters.
 */
package com.pelvilor.lyricslibrary.Models.AUDDSearch;

import com.pelvilor.lyricslibrary.Models.ElasticSearch.ElasticSearchLyrics;

import java.util.ArrayList;

public class AUDDSearchCallBack {

    private String status;
    private ArrayList<ElasticSearchLyrics> result;

    public String getStatus() {
        return status;
    }

    public ArrayList<ElasticSearchLyrics> getResult() {
        return result;
    }
}
