// A plain stand-in for Firebase Auth (com.google.firebase.auth.FirebaseAuth): one current user kept in
// the application's SharedPreferences, state listeners posted to the main looper.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    private static FirebaseAuth instance;

    private final Context app;
    private final SharedPreferences prefs;
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private FirebaseUser currentUser;

    private FirebaseAuth(Context app) {
        this.app = app;
        prefs = app.getSharedPreferences("firebase_auth_stand_in", Context.MODE_PRIVATE);
        String uid = prefs.getString("current", null);
        if (uid != null) currentUser = load(uid);
    }

    /** One instance per application (a new test application gets a fresh one). */
    public static synchronized FirebaseAuth getInstance() {
        Context app = currentApplication();
        if (instance == null || instance.app != app) instance = new FirebaseAuth(app);
        return instance;
    }

    static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Called at once (posted) on register and again on every sign-in or sign-out. */
    public void addAuthStateListener(final AuthStateListener listener) {
        listeners.add(listener);
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public void signOut() {
        currentUser = null;
        prefs.edit().remove("current").apply();
        notifyListeners();
    }

    /**
     * Not part of the real API: used by the stand-in sign-in screen (com.firebase.ui.auth.SignInActivity).
     * The same email gives the same uid; the account's email counts as verified after a sign-in.
     * An empty name keeps the name stored for that account.
     */
    public FirebaseUser signInForStandIn(String displayName, String email) {
        String uid = prefs.getString("email." + key(email), null);
        if (uid == null) uid = uidFor(email);
        FirebaseUser user = load(uid);
        if (displayName != null && displayName.length() > 0) user.displayName = displayName;
        user.email = email;
        user.emailVerified = true;
        save(user);
        currentUser = user;
        prefs.edit().putString("current", uid).putString("last", uid).apply();
        notifyListeners();
        return user;
    }

    /** The uid the stand-in gives an email: the first 28 hex digits of SHA-1(lower-cased, trimmed email). */
    public static String uidFor(String email) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key(email).getBytes("UTF-8"));
            return String.format("%040x", new BigInteger(1, digest)).substring(0, 28);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last signed-in user (also after sign-out), used to prefill the sign-in screen. */
    public FirebaseUser getLastUserForStandIn() {
        String uid = prefs.getString("last", null);
        return uid == null ? null : load(uid);
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private FirebaseUser load(String uid) {
        String photo = prefs.getString(uid + ".photo", null);
        return new FirebaseUser(this, uid, prefs.getString(uid + ".name", null), prefs.getString(uid + ".email", null),
                photo == null ? null : Uri.parse(photo), prefs.getBoolean(uid + ".verified", false));
    }

    void save(FirebaseUser user) {
        String uid = user.getUid();
        SharedPreferences.Editor editor = prefs.edit()
                .putString(uid + ".name", user.displayName)
                .putString(uid + ".email", user.email)
                .putString(uid + ".photo", user.photoUrl == null ? null : user.photoUrl.toString())
                .putBoolean(uid + ".verified", user.emailVerified);
        if (user.email != null) editor.putString("email." + key(user.email), uid);
        editor.apply();
    }

    /** The uid holding this email, or null. */
    String uidOfEmail(String email) {
        return prefs.getString("email." + key(email), null);
    }

    void forgetEmail(String email) {
        prefs.edit().remove("email." + key(email)).apply();
    }

    private void notifyListeners() {
        for (final AuthStateListener listener : listeners) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            });
        }
    }
}
