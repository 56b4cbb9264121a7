/*
 * Plain data holder with a no-argument constructor; title stays null until setTitle runs.
 */
package com.pelvilor.lyricslibrary.Models;

/**
 * An online genre: its title.
 */
public class Genre {

    private String title;

    public Genre() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
