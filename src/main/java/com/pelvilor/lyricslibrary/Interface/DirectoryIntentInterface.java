/*
 * Declares one no-argument reloadData callback that implementing classes must provide.
 */
package com.pelvilor.lyricslibrary.Interface;

public interface DirectoryIntentInterface {
    void reloadData();
}
