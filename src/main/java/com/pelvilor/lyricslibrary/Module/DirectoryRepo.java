package com.pelvilor.lyricslibrary.Module;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvilor.lyricslibrary.Models.Directory;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Data access for the "Directory" table. Each row points to its parent folder through
 * directory_path_id. Lyrics and Chords rows use a column of the same name to point to the
 * directory that holds them.
 */
public class DirectoryRepo {
    private DBHelper dbHelper;

    public DirectoryRepo(Context context) {
        dbHelper = new DBHelper(context);
    }

    /**
     * Stores directory_path_name in the title column. Returns the new row id narrowed to int.
     * SQLiteDatabase.insert returns -1 when the row is not inserted, so callers receive -1 in that
     * case.
     */
    public int insert(Directory directory) { // insert row
        //open connection to write data
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("title", directory.directory_path_name);
        values.put("directory_path_id", directory.directory_path_id);
        long directory_id = db.insert("Directory", null, values);  // insert row -----

        db.close(); // close db connection
        return (int) directory_id;
    }

    /**
     * Returns true only when a row with exactly this title already sits under the given parent
     * folder.
     */
    public Boolean ifFolderExistOnDirectory(int folder_id, String folder_name) {

        // LIMIT 1 is used because only the presence of a row matters, not the count.
        String selectQuery = "SELECT * FROM Directory WHERE title =? AND directory_path_id =? LIMIT 1";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(folder_name), String.valueOf(folder_id)});
        if (cursor.getCount() > 0) {
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * Removes the directory row and the lyrics and chords directly inside it, then walks its
     * children. Children are found through their own directory_path_id, so deleting the parent row
     * first does not hide them from the walk.
     */
    public void delete(int directory_id) { // delete row
        SQLiteDatabase db = dbHelper.getWritableDatabase();  // open connection to write data

        db.delete("Directory", "directory_id=?", new String[]{String.valueOf(directory_id)});
        db.delete("Lyrics", "directory_path_id=?", new String[]{String.valueOf(directory_id)});
        db.delete("Chords", "directory_path_id=?", new String[]{String.valueOf(directory_id)});
        deleteSubDirectories(db, directory_id);
        db.close();  // close db connection
    }

    /**
     * Depth-first removal through one shared db handle. For every child of directory_path_id, it
     * deletes the child's row and its lyrics, then recurses into that child. Recursion depth
     * equals folder nesting depth.
     */
    public void deleteSubDirectories(SQLiteDatabase db, int directory_path_id) {

        String selectQuery = "SELECT  directory_id FROM Directory WHERE directory_path_id=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(directory_path_id)});
        if (cursor.moveToFirst()) { // looping through all sub directories
            do {
                int directory_id = cursor.getInt(cursor.getColumnIndex("directory_id"));

                db.delete("Directory", "directory_id=?", new String[]{String.valueOf(directory_id)});
                db.delete("Lyrics", "directory_path_id=?", new String[]{String.valueOf(directory_id)});
                deleteSubDirectories(db, directory_id);
            } while (cursor.moveToNext());
        }
    }

    /**
     * Renames only. The id and the parent stay unchanged.
     */
    public void updateTitle(Directory directory) { // update directory name
        //open connection to write data
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("title", directory.directory_path_name);
        db.update("Directory", values, "directory_id=?", new String[]{String.valueOf(directory.directory_id)});
        db.close(); // close db connection
    }

    /**
     * Moves the directory under directory.directory_path_id. The directory is matched by
     * directory.directory_id.
     */
    public void updatePath(Directory directory) { // update directory path
        //open connection to write data
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("directory_path_id", directory.directory_path_id);

        // Chords keep the moved directory as theirs, as its lyrics do.
        ContentValues values1 = new ContentValues();
        values1.put("directory_path_id", directory.directory_id);

        db.update("Directory", values, "directory_id=?", new String[]{String.valueOf(directory.directory_id)});
        db.update("Chords", values1, "directory_path_id=?", new String[]{String.valueOf(directory.directory_id)});
        db.close(); // close db connection
    }


    /**
     * When no row matches, this returns a Directory with its fields left at their defaults. Every
     * matching row is copied in turn, so the last one read is returned.
     */
    public Directory getDirectoryById(int directory_id) {
        //open connection to read only
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Directory directory = new Directory();
        String selectQuery = "SELECT  directory_id,title,directory_path_id FROM Directory WHERE directory_id=?";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(directory_id)});
        if (cursor.moveToFirst()) { // reading the matching row
            do {
                directory.directory_id = cursor.getInt(cursor.getColumnIndex("directory_id"));
                directory.directory_path_name = cursor.getString(cursor.getColumnIndex("title"));
                directory.directory_path_id = cursor.getInt(cursor.getColumnIndex("directory_path_id"));
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();  // close db connection
        return directory;
    }

    /**
     * Substring search on title. The keyword "rock" becomes "%rock%", which matches "Soft Rock"
     * because SQLite LIKE ignores ASCII case by default. A % or _ inside the keyword acts as a
     * wildcard, and an empty keyword matches every non-null title. Each map holds directory_id,
     * directory_name and directory_path_id, all as strings.
     */
    public ArrayList<HashMap<String, String>> getSearchDirectoryList(String keyword) {
        //open connection to read only
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        ArrayList<HashMap<String, String>> DirectoryList;

        //Select All Query
        String selectQuery = "SELECT  directory_id,title,directory_path_id FROM Directory WHERE title LIKE ? ORDER BY title ASC";
        DirectoryList = new ArrayList<>();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{"%" + keyword + "%"});
        if (cursor.moveToFirst()) { // looping through all rows and adding to list
            do {
                HashMap<String, String> directoryMap = new HashMap<>();
                directoryMap.put("directory_id", cursor.getString(cursor.getColumnIndex("directory_id")));
                directoryMap.put("directory_name", cursor.getString(cursor.getColumnIndex("title")));
                directoryMap.put("directory_path_id", cursor.getString(cursor.getColumnIndex("directory_path_id")));
                DirectoryList.add(directoryMap); // adding each row to list
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();  // close db connection
        return DirectoryList;
    }

    /**
     * sort_by must be non-null, because equals is called on it. "recent" orders by directory_id
     * descending and "title" orders by title ascending. Any other value falls back to plain
     * "title", which SQLite also sorts ascending. Only these fixed strings are concatenated into
     * the SQL; sort_by itself is never inserted.
     */
    public ArrayList<HashMap<String, String>> getDirectoryList(int directory_path_id, String sort_by) {
        String orderby_clause = "title";
        if (sort_by.equals("recent")) {
            orderby_clause = "directory_id DESC";
        } else if (sort_by.equals("title")) {
            orderby_clause = "title ASC";
        }
        //open connection to read only
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        ArrayList<HashMap<String, String>> DirectoryList;

        //Select All Query
        String selectQuery = "SELECT  directory_id,title,directory_path_id FROM Directory WHERE directory_path_id =? ORDER BY " + orderby_clause;
        DirectoryList = new ArrayList<>();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(directory_path_id)});
        if (cursor.moveToFirst()) { // looping through all rows and adding to list
            do {
                HashMap<String, String> directoryMap = new HashMap<>();
                directoryMap.put("directory_id", cursor.getString(cursor.getColumnIndex("directory_id")));
                directoryMap.put("directory_name", cursor.getString(cursor.getColumnIndex("title")));
                directoryMap.put("directory_path_id", cursor.getString(cursor.getColumnIndex("directory_path_id")));
                DirectoryList.add(directoryMap); // adding each row to list
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();  // close db connection
        return DirectoryList;
    }


    /**
     * Uses the same filter and ORDER BY as getDirectoryIdList. Index i here therefore names the
     * folder whose id is at index i there, as long as the table does not change between the two
     * calls.
     */
    public ArrayList<String> getDirectoryTitleList(int directory_path_id) {
        //open connection to read only
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        ArrayList<String> DirectoryList;

        //Select All Query
        String selectQuery = "SELECT  title FROM Directory WHERE directory_path_id =? ORDER BY title";
        DirectoryList = new ArrayList<>();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(directory_path_id)});
        if (cursor.moveToFirst()) { // looping through all rows and adding to list
            do {
                DirectoryList.add(cursor.getString(cursor.getColumnIndex("title"))); // adding each row to list
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();  // close db connection
        return DirectoryList;
    }

    /**
     * Parallel to getDirectoryTitleList: the same rows in the same title order.
     */
    public ArrayList<Integer> getDirectoryIdList(int directory_path_id) {
        //open connection to read only
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        ArrayList<Integer> DirectoryList;

        //Select All Query
        String selectQuery = "SELECT  directory_id FROM Directory WHERE directory_path_id =? ORDER BY title";
        DirectoryList = new ArrayList<>();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(directory_path_id)});
        if (cursor.moveToFirst()) { // looping through all rows and adding to list
            do {
                DirectoryList.add(cursor.getInt(cursor.getColumnIndex("directory_id"))); // adding each row to list
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();  // close db connection
        return DirectoryList;
    }

    /**
     * Lists the titles of the siblings under directory_path_id, leaving out directory_id itself.
     * It pairs index-for-index with getDirectoryIdListExcluded.
     */
    public ArrayList<String> getDirectoryTitleListExcluded(int directory_id, int directory_path_id) {
        //open connection to read only
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        ArrayList<String> DirectoryList;

        //Select All Query
        String selectQuery = "SELECT  title FROM Directory WHERE directory_path_id =?  AND directory_id !=?  ORDER BY title";
        DirectoryList = new ArrayList<>();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(directory_path_id), String.valueOf(directory_id)});

        if (cursor.moveToFirst()) { // looping through all rows and adding to list
            do {
                DirectoryList.add(cursor.getString(cursor.getColumnIndex("title"))); // adding each row to list
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();  // close db connection
        return DirectoryList;
    }

    /**
     * Gives the ids matching getDirectoryTitleListExcluded, in the same title order.
     */
    public ArrayList<Integer> getDirectoryIdListExcluded(int directory_id, int directory_path_id) {
        //open connection to read only
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        ArrayList<Integer> DirectoryList;

        //Select All Query
        String selectQuery = "SELECT  directory_id FROM Directory WHERE directory_path_id =?  AND directory_id !=?  ORDER BY title";
        DirectoryList = new ArrayList<>();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(directory_path_id), String.valueOf(directory_id)});

        if (cursor.moveToFirst()) { // looping through all rows and adding to list
            do {
                DirectoryList.add(cursor.getInt(cursor.getColumnIndex("directory_id"))); // adding each row to list
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();  // close db connection
        return DirectoryList;
    }


}
