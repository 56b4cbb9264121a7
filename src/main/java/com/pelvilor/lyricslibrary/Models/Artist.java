/*
 * Plain data holder with a no-argument constructor; name stays null until setName runs.
 */
package com.pelvilor.lyricslibrary.Models;

/**
 * An online artist: its name.
 */
public class Artist {

    private String name;

    public Artist() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
