package com.pelvilor.lyricslibrary.Models.ElasticSearch;

/**
 * One search hit: the "_source" of an index hit or one AudD result. id is not in the JSON; the
 * caller sets it from the hit's "_id".
 */
public class ElasticSearchLyrics {

    private String id;
    private String title;
    private String artist;
    private String shared_by;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getShared_by() {
        return shared_by;
    }
}
