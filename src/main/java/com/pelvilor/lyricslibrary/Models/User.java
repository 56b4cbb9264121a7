package com.pelvilor.lyricslibrary.Models;

/**
 * User class has display name of user, Email address of user and Photo_url for user
 */
public class User {

    String displayName;
    String email;
    String photo_url;

    /**
     * Default User Constructor sets all values to null
     */
    public User() {
    }

    /**
     * Overloaded User constructor that sets display name, email and photo url when specified
     * @param displayName is the display name of user
     * @param email is the Email address of user
     * @param photo_url is the photo url of user
     */
    public User(String displayName, String email, String photo_url) {
        this.displayName = displayName;
        this.email = email;
        this.photo_url = photo_url;
    }

    /**
     * Overloaded User constructor that sets display name, and photo url when specified
     * @param displayName is the display name of user
     * @param photo_url is the photo url of user
     */
    public User(String displayName, String photo_url) {
        this.displayName = displayName;
        this.photo_url = photo_url;
    }

    /**
     * setter method for setting the display name of user
     * @param displayName is the display name of user
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * setter method for setting the photo url of user
     * @param photo_url is the photo url of user
     */
    public void setPhoto_url(String photo_url) {
        this.photo_url = photo_url;
    }

    /**
     * setter method for setting the email address of user
     * @param email is the Email address of user
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * getter method that gets the display name of user
     * @return displayName is the display name of user
     */
    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * getter method that gets the Email address of user
     * @return email is the Email address of user
     */
    public String getEmail() {
        return this.email;
    }

    /**
     * getter method that gets the photo url of user
     * @return photo_url is the photo url of user
     */
    public String getPhoto_url() {
        return this.photo_url;
    }
}
