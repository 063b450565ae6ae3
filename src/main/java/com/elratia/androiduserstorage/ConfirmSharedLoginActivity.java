/*
 * Shows a yes/no screen whose text comes from the starting intent and reports the choice as the
 * activity result. The caller starts it for a result and reads that code. Pressing back finishes
 * without either button, which leaves Android's default result, RESULT_CANCELED.
 */
package com.elratia.androiduserstorage;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Asks whether to go on as the account that another app of the family holds. The caller gives the
 * message; confirm answers RESULT_OK, logout RESULT_CANCELED.
 */
public class ConfirmSharedLoginActivity extends Activity {
    /**
     * Key of the string extra shown as the question. Without the extra, setText gets null and the
     * text view stays empty.
     */
    public static final String EXTRA_MESSAGE = "message";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_shared_login);
        ((TextView) findViewById(R.id.messageTextView)).setText(getIntent().getStringExtra(EXTRA_MESSAGE));
        findViewById(R.id.confirmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setResult has to come before finish so that the caller receives this code.
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.logoutButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
