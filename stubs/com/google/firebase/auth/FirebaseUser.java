// A plain stand-in for Firebase Auth's FirebaseUser: profile fields kept by the FirebaseAuth stand-in;
// updates complete at once (listeners run on the main looper, as Task delivers them).
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final FirebaseAuth auth;
    private final String uid;
    String displayName;
    String email;
    Uri photoUrl;
    boolean emailVerified;

    FirebaseUser(FirebaseAuth auth, String uid, String displayName, String email, Uri photoUrl, boolean emailVerified) {
        this.auth = auth;
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
        this.photoUrl = photoUrl;
        this.emailVerified = emailVerified;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.displayNameSet) displayName = request.displayName;
        if (request.photoUriSet) photoUrl = request.photoUri;
        auth.save(this);
        return Tasks.forResult(null);
    }

    /** As the real call: a new address is unverified until the next sign-in; an address of another account fails. */
    public Task<Void> updateEmail(String newEmail) {
        String owner = auth.uidOfEmail(newEmail);
        if (owner != null && !owner.equals(uid)) {
            return Tasks.forException(new Exception("The email address is already in use by another account."));
        }
        if (email != null) auth.forgetEmail(email);
        email = newEmail;
        emailVerified = false;
        auth.save(this);
        return Tasks.forResult(null);
    }

    /** No mail is sent; the stand-in sign-in screen marks the address verified. */
    public Task<Void> sendEmailVerification() {
        return Tasks.forResult(null);
    }
}
