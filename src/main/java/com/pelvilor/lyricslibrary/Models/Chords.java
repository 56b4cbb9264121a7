package com.pelvilor.lyricslibrary.Models;

/**
 * Chords class represents Chords in Database, has constant chord table and column names
 */
public class Chords {

    //Table Name
    public static final String TABLE = "Chords";

    //Column Names
    public static final String CHORD = "chord";
    /**
     * Column names must stay in step with the public fields below, which carry the same names.
     */
    public static final String POSITION = "position";
    /**
     * Ties a chord row to the Lyrics row with the same lyrics_id.
     */
    public static final String LYRICS_ID = "lyrics_id";
    public static final String DIRECTORY_PATH_ID = "directory_path_id";

    //Chords Variables
    public String chord;
    public int position;
    public int lyrics_id;
    /**
     * Holds the same value as directory_path_id in Directory and Lyrics.
     */
    public int directory_path_id;

    /**
     * Default Chords Constructor leaves all values at their defaults
     */
    public Chords() {
    }

    /**
     * Overloaded Chords Constructor creates Chords object when lyrics_id, directory_path_id, chord
     * and position is provided
     *
     * @param lyrics_id         is the id-number of Lyrics in Lyrics
     * @param position          is the position of Chords in Lyrics
     * @param chord             is the Chords in Lyrics
     * @param directory_path_id is the id-number of Directory where Lyrics is stored
     */
    public Chords(int lyrics_id, int position, String chord, int directory_path_id) {
        this.lyrics_id = lyrics_id;
        this.position = position;
        this.chord = chord;
        this.directory_path_id = directory_path_id;
    }
}
