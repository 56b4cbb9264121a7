/*
 * Holds a lyric text and an error string, both read through getters.
 */
package com.pelvilor.lyricslibrary.Models;

public class SearchLyrics {

    private String lyric;
    private String err;

    public String getLyric() {
        return lyric;
    }

    public String getErr() {
        return err;
    }

}
