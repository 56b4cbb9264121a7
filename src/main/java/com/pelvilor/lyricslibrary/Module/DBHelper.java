package com.pelvilor.lyricslibrary.Module;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvilor.lyricslibrary.Models.Chords;
import com.pelvilor.lyricslibrary.Models.Directory;
import com.pelvilor.lyricslibrary.Models.Lyrics;

/**
 * The local library database: tables Directory, Lyrics and Chords. Ids are AUTOINCREMENT keys, so
 * the id of a deleted row is never given to a new one. directory_path_id 0 is the root folder.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "lyrics_library.db";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + Directory.TABLE + "("
                + Directory.KEY_DIRECTORY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + Directory.KEY_DIRECTORY_PATH_NAME + " TEXT,"
                + Directory.KEY_DIRECTORY_PATH_ID + " INTEGER DEFAULT 0)");

        db.execSQL("CREATE TABLE " + Lyrics.TABLE + "("
                + Lyrics.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + Lyrics.KEY_TITLE + " TEXT,"
                + Lyrics.KEY_ARTIST + " TEXT,"
                + Lyrics.KEY_LYRICS + " TEXT,"
                + Lyrics.KEY_HAS_CHORDS + " INTEGER DEFAULT 0,"
                + Lyrics.KEY_DIRECTORY_PATH_ID + " INTEGER DEFAULT 0,"
                + Lyrics.KEY_SORT_ORDER + " INTEGER DEFAULT 0,"
                + Lyrics.KEY_IS_UPLOADED + " INTEGER)");

        db.execSQL("CREATE TABLE " + Chords.TABLE + "("
                + Chords.LYRICS_ID + " INTEGER,"
                + Chords.POSITION + " INTEGER,"
                + Chords.CHORD + " TEXT,"
                + Chords.DIRECTORY_PATH_ID + " INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists, so there is nothing to migrate yet.
    }
}
