/*
 * Guards entry to the gallery with a stored password. The password and lock flag come from default
 * shared preferences. If either leaves the lock off, MainActivity opens at once. Otherwise a
 * password field is shown, and its input is checked with Utils.isPassword when the keyboard's done
 * action fires. A match opens MainActivity, passing on the launch action and type.
 */
package com.obtelin.photogallery;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class LoginActivity extends AppCompatActivity {

    /**
     * Stays null when the lock is skipped, which is why onResume tests it before focusing.
     */
    EditText txtpwd;

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the screen, so the keyboard comes back after the app was in the
        // background.
        if (txtpwd != null) {
            txtpwd.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(txtpwd, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // An empty default means no password was ever stored, which the check below treats as
        // unlocked.
        final String security_password = sharedPreferences.getString("PREF_SECURITY_PASSWORD", "");

        boolean hasLock = sharedPreferences.getBoolean("PREF_HAS_GALLERY_LOCK", false);

        // No password set or lock disabled: go straight to the gallery
        if (security_password.equals("") || !hasLock) {
            // No layout is set on this path; the activity only hands off to the gallery.
            startAct();
        } else {
            setContentView(R.layout.activity_login);
            txtpwd = (EditText) this.findViewById(R.id.txtpwd);
            final TextView txttitle = (TextView) this.findViewById(R.id.txttitle);

            txtpwd.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Once the user types again, the title returns to the prompt and replaces any
                    // earlier "Incorrect password". Clearing the field after a failure also lands
                    // here, but with length 0, so the error stays visible.
                    if (txtpwd.getText().length() > 0) {
                        txttitle.setText("Enter password");
                    }
                }
            });

            txtpwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the done action checks the password. Other editor actions do nothing
                    // but are still consumed by the true below.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (Utils.isPassword(txtpwd.getText().toString(), security_password)) {
                            startAct();
                        } else {
                            txttitle.setText("Incorrect password");
                            // Emptying the field makes the next attempt start fresh rather than
                            // appending to the wrong entry.
                            txtpwd.setText("");
                        }
                    }
                    return true;
                }
            });
        }
    }

    private void startAct() {
        Intent intent = new Intent(this, MainActivity.class);
        // A pick request goes on to the gallery, which answers the caller directly.
        intent.setAction(getIntent().getAction()).setType(getIntent().getType())
                .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
    }

}
