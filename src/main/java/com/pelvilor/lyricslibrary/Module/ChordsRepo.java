package com.pelvilor.lyricslibrary.Module;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvilor.lyricslibrary.Models.Chords;

import java.util.HashMap;

/**
 * Reads and writes the Chords table. A chord is stored by its lyric and its character position in
 * the lyric text.
 */
public class ChordsRepo {

    private DBHelper dbHelper;

    public ChordsRepo(Context context) {
        dbHelper = new DBHelper(context);
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the row.
     */
    public int insert(Chords chords) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("lyrics_id", chords.lyrics_id);
        contentValues.put("position", chords.position);
        contentValues.put("chord", chords.chord);
        contentValues.put("directory_path_id", chords.directory_path_id);
        long return_id = db.insert("Chords", null, contentValues);
        db.close();
        return (int) return_id;
    }

    public void deleteChords(int lyrics_id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("Chords", "lyrics_id=?", new String[]{String.valueOf(lyrics_id)});
        db.close();
    }

    /**
     * The chords of one lyric as position -> chord. Empty when it has none.
     */
    public HashMap<Integer, String> getLyricsChords(int lyrics_id) {
        HashMap<Integer, String> chordsMap = new HashMap<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selectQuery = "SELECT position, chord FROM Chords WHERE lyrics_id =?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(lyrics_id)});
        if (cursor.moveToFirst()) {
            do {
                chordsMap.put(cursor.getInt(cursor.getColumnIndex("position")),
                        cursor.getString(cursor.getColumnIndex("chord")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return chordsMap;
    }
}
