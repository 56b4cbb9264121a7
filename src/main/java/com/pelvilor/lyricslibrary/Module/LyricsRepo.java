/*
 * Reads and writes rows of the Lyrics table through a DBHelper, opening a database for each call.
 * A new row gets the next sort_order within its directory, and a reordered list can be written
 * back as sort orders 0, 1, 2 and so on. Lists come back as string maps keyed by column name, the
 * same shape the lyrics list adapter binds. The flags hasChords and is_uploaded are stored as
 * integers and read as true only when equal to 1. updatePath also moves the Chords rows that share
 * the lyrics_id.
 */
package com.pelvilor.lyricslibrary.Module;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvilor.lyricslibrary.Models.Lyrics;

import java.util.ArrayList;
import java.util.HashMap;

public class LyricsRepo {

    private DBHelper dbHelper;

    public LyricsRepo(Context context) {
        dbHelper = new DBHelper(context);
    }

    /**
     * Returns the new row's id, narrowed to int, or -1 when SQLiteDatabase.insert fails.
     */
    public int insert(Lyrics lyrics) {
        long return_lyrics_id = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Places the new row after the others in its directory: if the highest sort_order there is
        // 4, the new row gets 5. In an empty directory getLastSortOrder returns 0, so the first
        // row gets 1. The lookup uses the same open db, before it is closed below.
        int lastSortValue = getLastSortOrder(lyrics.directory_path_id,db)+1;
        ContentValues contentValues = new ContentValues();
        contentValues.put("title", lyrics.title);
        contentValues.put("artist", lyrics.artist);
        contentValues.put("lyrics", lyrics.lyrics);
        contentValues.put("hasChords", lyrics.hasChords);
        contentValues.put("directory_path_id", lyrics.directory_path_id);
        contentValues.put("sort_order", lastSortValue);

        return_lyrics_id = db.insert("Lyrics", null, contentValues);
        db.close();
        return (int) return_lyrics_id;
    }

    /**
     * Writes each map's list position as its row's sort_order, so a list of three maps gets 0, 1
     * and 2 in list order. Only lyrics_id is read from each map, and an id with no matching row
     * changes nothing.
     */
    public void updateLyricsSortOrderInList(ArrayList<HashMap<String, String>> dataList) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        for (int i=0;i<dataList.size();i++){
            String lyricsIdStr = dataList.get(i).get("lyrics_id");
            ContentValues values = new ContentValues();
            values.put("sort_order", i);
            db.update("Lyrics",values,"lyrics_id=?",new String[]{lyricsIdStr});
        }
        db.close();
    }

    private int getLastSortOrder(int directory_path_id, SQLiteDatabase db) {
        int lastSortOrder=0;
        // Descending order with LIMIT 1 yields at most one row, the directory's highest
        // sort_order, so the loop below runs at most once and 0 stays when the directory is empty.
        String selectQuery = "SELECT sort_order FROM Lyrics WHERE directory_path_id =? ORDER BY sort_order DESC LIMIT 1";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(directory_path_id)});
        if (cursor.moveToFirst()) {
            do {
                lastSortOrder=cursor.getInt(cursor.getColumnIndex("sort_order"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return lastSortOrder;
    }

    /**
     * When the artist is null or empty, only title and directory must match; otherwise title,
     * artist and directory must all match. Returns true if at least one such row exists.
     */
    public Boolean ifLyricsExist(String title,String artist,int directory_path_id){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor;
        if (artist != null && !artist.isEmpty()){
            cursor =db.rawQuery( "SELECT * FROM Lyrics WHERE title =? AND artist =? AND directory_path_id =? LIMIT 1", new String[] {title,artist,String.valueOf(directory_path_id)});
        }else {
            cursor =db.rawQuery( "SELECT * FROM Lyrics WHERE title =? AND directory_path_id =? LIMIT 1", new String[] {title,String.valueOf(directory_path_id)});
        }
        if (cursor.getCount() >0){
            cursor.close();
            return true;
        }else
            cursor.close();
            return false;
    }

    /**
     * True only when the row exists and its hasChords value is 1; a missing row or any other value
     * gives false.
     */
    public boolean ifHasChords(int lyrics_id){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        boolean ifHasChords =false;
        String selectQuery = "SELECT hasChords FROM Lyrics WHERE lyrics_id =?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(lyrics_id)});
        if (cursor.moveToFirst()) {
            do {
                int i =cursor.getInt(cursor.getColumnIndex("hasChords"));
                if (i==1){
                    ifHasChords = true;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return ifHasChords;
    }

    /**
     * Reads the value written by the isUploaded(int, Boolean) overload; a missing row or any value
     * other than 1 gives false.
     */
    public boolean isUploaded(int lyrics_id){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        boolean isUploaded =false;
        String selectQuery = "SELECT is_uploaded FROM Lyrics WHERE lyrics_id =?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(lyrics_id)});
        if (cursor.moveToFirst()) {
            do {
                int i =cursor.getInt(cursor.getColumnIndex("is_uploaded"));
                if (i==1){
                    isUploaded= true;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return isUploaded;
    }

    public int getLyricsCount() {
        // A count query always returns exactly one row, so moveToFirst needs no check, and an
        // empty table gives 0.
        String countQuery = "SELECT count(lyrics_id) FROM Lyrics";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Returns an empty string when no row has this id; if several matched, the last one read would
     * win.
     */
    public String getArtistById(int lyrics_id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String local_artist="";
        String selectQuery = "SELECT  artist FROM Lyrics WHERE lyrics_id=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(lyrics_id)});
        if (cursor.moveToFirst()) {
            do {
                local_artist = (cursor.getString(cursor.getColumnIndex("artist")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return local_artist;
    }

    //delete lyrics from database
    public void delete(int lyrics_id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("Lyrics", "lyrics_id=?", new String[]{String.valueOf(lyrics_id)});
        db.close();
    }

    //update only lyrics content
    public void updateContent(int lyrics_id, String content) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("lyrics", content);
        db.update("Lyrics", contentValues, "lyrics_id=?", new String[]{String.valueOf(lyrics_id)});
        db.close();
    }

    /**
     * This overload writes the flag that isUploaded(int) reads back.
     */
    public void isUploaded(int lyrics_id, Boolean flag) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_uploaded", flag);
        db.update("Lyrics", contentValues, "lyrics_id=?", new String[]{String.valueOf(lyrics_id)});
        db.close();
    }

    //update lyrics by calling lyrics object
    public void update(Lyrics lyrics) {
        // Rewrites title, artist, content and directory but leaves hasChords and sort_order as
        // they were. It always clears is_uploaded, so an edited row reads as not uploaded.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("title", lyrics.title);
        contentValues.put("artist", lyrics.artist);
        contentValues.put("lyrics", lyrics.lyrics);
        contentValues.put("directory_path_id", lyrics.directory_path_id);
        contentValues.put("is_uploaded", false);

        db.update("Lyrics", contentValues, "lyrics_id=?", new String[]{String.valueOf(lyrics.lyrics_id)});
        db.close();
    }

    //move lyrics and its chords to the directory of the lyrics object
    public void updatePath(Lyrics lyrics) {
        // Builds two ContentValues holding the same directory id: one goes to the Lyrics row and
        // the other to every Chords row with this lyrics_id. The Lyrics row keeps its old
        // sort_order.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("directory_path_id", lyrics.directory_path_id);
        ContentValues contentValues2 = new ContentValues();
        contentValues2.put("directory_path_id", lyrics.directory_path_id);

        db.update("Lyrics", contentValues, "lyrics_id=?", new String[]{String.valueOf(lyrics.lyrics_id)});
        db.update("Chords", contentValues2, "lyrics_id=?", new String[]{String.valueOf(lyrics.lyrics_id)});
        db.close();
    }

    public void updateHasChords(int lyrics_id, int hasChords) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("hasChords", hasChords);
        db.update("Lyrics", contentValues, "lyrics_id=?", new String[]{String.valueOf(lyrics_id)});
        db.close();
    }

    /**
     * The term is wrapped in % wildcards, so it matches anywhere in the title. SQLite's LIKE
     * ignores ASCII case, so "love" matches "Lovesong". The maps carry lyrics_id, title, artist
     * and directory_path_id but no sort_order.
     */
    public ArrayList<HashMap<String,String>> getSearchLyricsList(String lyricsSearch) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        ArrayList<HashMap<String,String>> lyricsList = new ArrayList<HashMap<String,String>>();
        String selectQuery = "SELECT  lyrics_id,title,artist,directory_path_id FROM Lyrics WHERE title LIKE ? ORDER BY title ASC";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{'%' + lyricsSearch + '%'});
        if (cursor.moveToFirst()) {
            do {
                HashMap<String,String> map = new HashMap<String,String>();
                map.put("lyrics_id",cursor.getString(cursor.getColumnIndex("lyrics_id")));
                map.put("title",cursor.getString(cursor.getColumnIndex("title")));
                map.put("artist",cursor.getString(cursor.getColumnIndex("artist")));
                map.put("directory_path_id",cursor.getString(cursor.getColumnIndex("directory_path_id")));
                lyricsList.add(map);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return lyricsList;
    }

    //lyrics of one directory, ordered by newest first ("recent"), by title ("title") or by manual sort order
    public ArrayList<HashMap<String, String>> getLyricsList(int directory_path_id,String sortBy) {
        // Any sortBy other than "recent" or "title" falls back to the manual sort_order. sortBy
        // must not be null, because equals is called on it. The ORDER BY text comes only from
        // these three fixed strings and never from sortBy itself.
        String sortOrder ="sort_order ASC";
        if (sortBy.equals("recent")){
            // "recent" lists rows with a higher lyrics_id first.
            sortOrder = "lyrics_id DESC";
        }else if (sortBy.equals("title")){
            sortOrder = "title ASC";
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selectQuery = "SELECT  lyrics_id,title,artist,sort_order,directory_path_id FROM Lyrics WHERE directory_path_id =? ORDER BY "+sortOrder;
        ArrayList<HashMap<String, String>> lyricsList = new ArrayList<HashMap<String, String>>();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(directory_path_id)});
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("lyrics_id", cursor.getString(cursor.getColumnIndex("lyrics_id")));
                map.put("title", cursor.getString(cursor.getColumnIndex("title")));
                map.put("artist", cursor.getString(cursor.getColumnIndex("artist")));
                map.put("sort_order", cursor.getString(cursor.getColumnIndex("sort_order")));
                map.put("directory_path_id", cursor.getString(cursor.getColumnIndex("directory_path_id")));
                lyricsList.add(map);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return lyricsList;
    }

    /**
     * If no row matches, the freshly constructed Lyrics is returned with nothing read into it.
     */
    public Lyrics getLyricsById(int lyrics_id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Lyrics l = new Lyrics();
        String selectQuery = "SELECT  lyrics_id,title,artist,lyrics,hasChords,directory_path_id FROM Lyrics WHERE lyrics_id=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(lyrics_id)});
        if (cursor.moveToFirst()) {
            do {
                l.lyrics_id =cursor.getInt(cursor.getColumnIndex("lyrics_id"));
                l.title =cursor.getString(cursor.getColumnIndex("title"));
                l.artist =cursor.getString(cursor.getColumnIndex("artist"));
                l.lyrics =cursor.getString(cursor.getColumnIndex("lyrics"));
                l.hasChords =cursor.getInt(cursor.getColumnIndex("hasChords"));
                l.directory_path_id =cursor.getInt(cursor.getColumnIndex("directory_path_id"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return l;
    }

    /**
     * Loads only the content and hasChords; lyrics_id, title, artist and directory_path_id keep
     * the values a new Lyrics starts with.
     */
    public Lyrics getLyricsContentById(int lyrics_id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Lyrics l = new Lyrics();
        String selectQuery = "SELECT  lyrics,hasChords FROM Lyrics WHERE lyrics_id=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(lyrics_id)});
        if (cursor.moveToFirst()) {
            do {
                l.lyrics =cursor.getString(cursor.getColumnIndex("lyrics"));
                l.hasChords =cursor.getInt(cursor.getColumnIndex("hasChords"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return l;
    }
}
