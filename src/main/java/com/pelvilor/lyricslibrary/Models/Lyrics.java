package com.pelvilor.lyricslibrary.Models;

/**
 * Lyrics class represents Lyrics in Database, has constant Lyrics table, column names and all
 * setter and getter methods
 */
public class Lyrics {

    //Column Names
    public static final String KEY_ID = "lyrics_id";
    public static final String KEY_TITLE = "title";
    public static final String KEY_ARTIST = "artist";
    public static final String KEY_LYRICS = "lyrics";
    /**
     * The column is named "hasChords", but it stores the int 1 or 0, not a boolean.
     */
    public static final String KEY_HAS_CHORDS = "hasChords";
    public static final String KEY_DIRECTORY_PATH_ID = "directory_path_id";
    /**
     * This column backs the field "order"; the column name and field name differ, so mapping code
     * must pair them by hand.
     */
    public static final String KEY_SORT_ORDER = "sort_order";
    /**
     * This column backs is_uploaded, which is a nullable Boolean.
     */
    public static final String KEY_IS_UPLOADED = "is_uploaded";

    //Table Name
    public static final String TABLE = "Lyrics";

    //Lyrics Variables
    public int lyrics_id;
    public String title;
    public String artist;
    public String lyrics;
    public int hasChords;
    public int directory_path_id;
    /**
     * This is the position within a directory. For example, the third song in a directory could
     * hold 2 or 3, depending on what the code that writes it uses.
     */
    public int order;
    /**
     * It stays null until setUploaded is called. Unboxing it to boolean while null throws
     * NullPointerException.
     */
    public Boolean is_uploaded;

    /**
     * Default Lyrics Constructor leaves all values at their defaults
     */
    public Lyrics() {
    }

    /**
     * setArtist method sets value for artist
     *
     * @param artist is the artist of the Lyrics
     */
    public void setArtist(String artist) {
        this.artist = artist;
    }

    /**
     * getArtist method returns value for artist
     *
     * @return artist is the artist of the Lyrics
     */
    public String getArtist() {
        return this.artist;
    }

    /**
     * setTitle method sets value for title
     *
     * @param title is the title of the Lyrics
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * setLyrics method sets value for lyrics
     *
     * @param lyrics is the Lyrics lyrics
     */
    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    /**
     * Overloaded Lyrics Constructor creates Lyrics object when title, artist, lyrics, hasChords,
     * directory_path_id and order are provided
     *
     * @param title             is the title of the Lyrics
     * @param artist            is the artist of Lyrics
     * @param lyrics            is the Lyrics lyrics
     * @param hasChords         is the whether Lyrics has Chords or not
     * @param directory_path_id is the id_number of Directory where Lyrics is stored
     * @param order             is the order of the Lyrics in Directory
     */
    public Lyrics(String title, String artist, String lyrics, int hasChords, int directory_path_id, int order) {
        this.title = title;
        this.artist = artist;
        this.lyrics = lyrics;
        this.hasChords = hasChords;
        this.directory_path_id = directory_path_id;
        this.order = order;
    }

    /*
    Getter methods that gets all values
     */

    /**
     * getTitle method gets title of Lyrics
     *
     * @return title is the title of Lyrics
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * getLyrics method gets Lyrics lyrics
     *
     * @return lyrics is the lyrics of Lyrics
     */
    public String getLyrics() {
        return this.lyrics;
    }

    /**
     * getDirectory_path_id method gets id_number of Directory where Lyrics is stored
     *
     * @return directory_path_id is the id_number of Directory where Lyrics is stored
     */
    public int getDirectory_path_id() {
        return this.directory_path_id;
    }

    /**
     * getLyrics_id method gets id_number of Lyrics
     *
     * @return lyrics_id is the id_number of Lyrics
     */
    public int getLyrics_id() {
        return this.lyrics_id;
    }

    /**
     * getOder method gets the position of Lyrics in Directory
     *
     * @return order is the position of Lyrics in Directory
     */
    public int getOder() {
        return this.order;
    }

    /**
     * setLyrics_id method sets id_number of Lyrics
     *
     * @param lyrics_id is the id_number of Lyrics
     */
    public void setLyrics_id(int lyrics_id) {
        this.lyrics_id = lyrics_id;
    }

    /**
     * setDirectory_path_id method sets id_number of Directory where Lyrics is stored
     *
     * @param directory_path_id is the id_number of Directory where Lyrics is stored
     */
    public void setDirectory_path_id(int directory_path_id) {
        this.directory_path_id = directory_path_id;
    }

    /**
     * setOrder method sets the position of Lyrics in Directory
     *
     * @param order is the position of Lyrics in Directory
     */
    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * setHasChords method sets whether Lyrics has Chords or not
     *
     * @param hasChords is the int value of hasChords, either true that is 1 or false that is 0
     */
    public void setHasChords(int hasChords) {
        this.hasChords = hasChords;
    }

    /**
     * This can return null, not only true or false.
     */
    public Boolean isUploaded() {
        return this.is_uploaded;
    }

    public void setUploaded(Boolean is_uploaded) {
        this.is_uploaded = is_uploaded;
    }
}
