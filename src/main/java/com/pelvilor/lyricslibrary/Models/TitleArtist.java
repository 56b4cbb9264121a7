package com.pelvilor.lyricslibrary.Models;

/**
 * A lyric's title, artist and the uid of the user who shared it, as kept under
 * lyrics/title_artist and the users' upload lists.
 */
public class TitleArtist {

    private String title;
    private String artist;
    private String shared_by;

    public TitleArtist() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getShared_by() {
        return shared_by;
    }

    public void setShared_by(String shared_by) {
        this.shared_by = shared_by;
    }
}
