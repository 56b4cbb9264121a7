/*
 * Plain data holder with a no-argument constructor and a getter and setter per field; both strings
 * stay null until their setters run.
 */
package com.pelvilor.lyricslibrary.Models;

/**
 * An online album: its title and artist name.
 */
public class Album {

    private String title;
    private String artist;

    public Album() {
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
}
