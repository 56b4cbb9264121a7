// A plain stand-in sign-in screen behind AuthUI's sign-in intent: name and email fields and a
// "Sign in" button (views tagged "name", "email", "sign_in"). Signing in goes through the FirebaseAuth
// stand-in and finishes RESULT_OK; back finishes RESULT_CANCELED.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class SignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Sign in");
        int pad = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        final EditText name = new EditText(this);
        name.setTag("name");
        name.setHint("Name");
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        layout.addView(name);

        final EditText email = new EditText(this);
        email.setTag("email");
        email.setHint("Email");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(email);

        Button signIn = new Button(this);
        signIn.setTag("sign_in");
        signIn.setText("Sign in");
        layout.addView(signIn);

        // The last account is offered again, e.g. after a relogin.
        FirebaseUser last = FirebaseAuth.getInstance().getLastUserForStandIn();
        if (last != null && savedInstanceState == null) {
            name.setText(last.getDisplayName());
            email.setText(last.getEmail());
        }

        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = email.getText().toString().trim();
                if (TextUtils.isEmpty(address)) {
                    email.setError("Enter an email");
                    return;
                }
                // Any non-empty email signs in at once, with no password and no check of the
                // address, unlike the real FirebaseUI sign-in flow, which checks credentials with
                // Firebase.
                FirebaseAuth.getInstance().signInForStandIn(name.getText().toString().trim(), address);
                setResult(RESULT_OK);
                finish();
            }
        });

        setContentView(layout);
    }
}
