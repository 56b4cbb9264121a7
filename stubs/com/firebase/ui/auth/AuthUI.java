// A plain stand-in for FirebaseUI's AuthUI: sign-out through the FirebaseAuth stand-in, and a sign-in
// intent that opens the stand-in sign-in screen (SignInActivity).
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

public class AuthUI {

    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public class SignInIntentBuilder {
        /** An intent for SignInActivity; it finishes RESULT_OK once signed in, RESULT_CANCELED on back. */
        public Intent build() {
            Context app;
            try {
                app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return new Intent(app, SignInActivity.class);
        }
    }
}
