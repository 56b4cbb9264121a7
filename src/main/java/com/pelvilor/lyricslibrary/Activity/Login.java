package com.pelvilor.lyricslibrary.Activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Signs the user in through AuthUI's sign-in screen and finishes with its result: RESULT_OK once
 * signed in, RESULT_CANCELED when the user backed out (still signed out). A user who is already
 * signed in (e.g. when resending the verification email) gets RESULT_OK at once. After a relogin
 * for a profile update ("updateProfile"), the profile page is opened again.
 */
public class Login extends AppCompatActivity {

    static final int signInRequestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When recreated, the sign-in screen is already open and its result still comes here.
        if (savedInstanceState != null) {
            return;
        }
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        startActivityForResult(AuthUI.getInstance().createSignInIntentBuilder().build(), signInRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == signInRequestCode) {
            if (resultCode == RESULT_OK && getIntent().getBooleanExtra("updateProfile", false)) {
                Intent account = new Intent(this, Account.class);
                account.putExtra("user_id", FirebaseAuth.getInstance().getCurrentUser().getUid());
                startActivity(account);
            }
            setResult(resultCode);
            finish();
        }
    }
}
