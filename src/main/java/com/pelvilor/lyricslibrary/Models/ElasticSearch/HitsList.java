package com.pelvilor.lyricslibrary.Models.ElasticSearch;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The outer "hits" object of an index search response; its inner "hits" array is the hits.
 * A new HitsList has no hits.
 */
public class HitsList {

    @SerializedName("hits")
    private List<LyricsSource> lyricsIndex = new ArrayList<>();

    public List<LyricsSource> getLyricsIndex() {
        return lyricsIndex;
    }
}
