package com.pelvilor.lyricslibrary.Models;

/**
 * Directory class represents Directory in Database, has constant Directory table, column names and
 * all setter and getter methods
 */
public class Directory {

    //Column Names
    public static final String KEY_DIRECTORY_ID = "directory_id";
    /**
     * The directory name is stored in a column called "title", not in one named after the field.
     */
    public static final String KEY_DIRECTORY_PATH_NAME = "title";
    public static final String KEY_DIRECTORY_PATH_ID = "directory_path_id";

    //Table Name
    public static final String TABLE = "Directory";

    //Variables for Directory model
    public int directory_path_id;
    public String directory_path_name;
    /**
     * The default constructor leaves all three ids at 0 and the name null.
     */
    public int directory_id;

    /**
     * Default Directory Constructor leaves all values at their defaults
     */
    public Directory() {

    }

    /**
     * Overloaded Directory Constructor which creates object just by providing values for
     * directory path id, directory name and directory id
     *
     * @param directory_id   is the id_number of Directory in Directory
     * @param directory_name is the name of Directory
     * @param directory_path_id is the id_number of the Directory
     */
    public Directory(int directory_id, String directory_name, int directory_path_id) {
        this.directory_id = directory_id;
        this.directory_path_name = directory_name;
        this.directory_path_id = directory_path_id;
    }

    /*
    Getter methods that gets specified values
     */

    /**
     * getDirectory_id returns id_number of Directory
     *
     * @return directory_id is the id_number of Directory
     */
    public int getDirectory_id() {
        return this.directory_id;
    }

    /**
     * getDirectory_path_name returns name of Directory
     *
     * @return directory_path_name is the name of Directory
     */
    public String getDirectory_path_name() {
        return this.directory_path_name;
    }

    /**
     * getDirectory_path_id returns the id_number of Directory
     *
     * @return directory_path_id is the id_number of Directory
     */
    public int getDirectory_path_id() {
        // Lyrics and Chords rows point back to a directory through this value.
        return this.directory_path_id;
    }

    /*
    Setter methods that set specified values
     */

    /**
     * setDirectory_id sets id_number of Directory in Directory
     *
     * @param directory_id is the id_number of Directory in Directory
     */
    public void setDirectory_id(int directory_id) {
        this.directory_id = directory_id;
    }

    /**
     * setDirectory_path_name sets name of Directory
     *
     * @param directory_path_name is the name of Directory
     */
    public void setDirectory_path_name(String directory_path_name) {
        this.directory_path_name = directory_path_name;
    }

    /**
     * setDirectory_path_id sets the id_number of Directory
     *
     * @param directory_path_id is the id_number of Directory
     */
    public void setDirectory_path_id(int directory_path_id) {
        this.directory_path_id = directory_path_id;
    }
}
