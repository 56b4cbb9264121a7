package com.pelvilor.lyricslibrary.Models.ElasticSearch;

import com.google.gson.annotations.SerializedName;

/**
 * One hit of an index search: the lyric's key ("_id") and its indexed fields ("_source").
 */
public class LyricsSource {

    @SerializedName("_id")
    private String _id;

    @SerializedName("_source")
    private ElasticSearchLyrics lyrics;

    public String get_id() {
        return _id;
    }

    public ElasticSearchLyrics getLyrics() {
        return lyrics;
    }
}
