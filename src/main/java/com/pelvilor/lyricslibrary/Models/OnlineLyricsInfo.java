package com.pelvilor.lyricslibrary.Models;

/**
 * The lyrics/info/<id> node of an online lyric: the keys of its artist, album and genre ("0" for
 * none), the uid of the user who shared it and its creation date. Null values are not stored.
 */
public class OnlineLyricsInfo {

    private String artist;
    private String album;
    private String genre;
    private String shared_by;
    private String date_created;

    public OnlineLyricsInfo() {
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getShared_by() {
        return shared_by;
    }

    public void setShared_by(String shared_by) {
        this.shared_by = shared_by;
    }

    public String getDate_created() {
        return date_created;
    }

    public void setDate_created(String date_created) {
        this.date_created = date_created;
    }
}
