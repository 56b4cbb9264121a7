/*
 * Carries one message string, which is read only through getMessage.
 */
package com.pelvilor.lyricslibrary.Models;

public class Heroku {

    private String message;

    public String getMessage() {
        return message;
    }
}
