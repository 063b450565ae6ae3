/*
 * Logs the user in with email and password, or by reusing a sibling app's account, in two network
 * steps that run off the UI thread. The password yields an OAuth access token, which exchangeToken
 * trades for this app's token before User.login stores all three and the channel list opens. On
 * view setup the activity looks for a shared user and, if there is one, starts the confirm screen
 * for a result. A confirmed answer skips the password step and goes straight to the exchange with
 * the sibling's access token.
 */
package com.sysafen.videochat;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.elratia.androiduserstorage.ConfirmSharedLoginActivity;
import com.elratia.androiduserstorage.User;
import com.sysafen.videochat.network.Request.OAuthRequest;
import com.sysafen.videochat.network.Request.TokenExchangeRequest;
import com.sysafen.videochat.network.Response.OAuthResponse;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;

/**
 * Email and password login. When another app of the family holds a user, it first asks whether to
 * go on as that account.
 */
@EActivity(R.layout.activity_login)
public class LoginActivity extends AppCompatActivity {
    /**
     * Request code that ties the confirm screen's result to sharedLoginAnswered.
     */
    private static final int SHARED_LOGIN = 1;

    @ViewById
    EditText emailEditText;

    @ViewById
    EditText passwordEditText;

    /**
     * Email and access token of another app's user, or null.
     */
    String[] sharedUser;

    @AfterViews
    void setup() {
        // Kept in a field so the answer handler can use the same account after the confirm screen
        // returns. User's storage has to be set before this runs.
        sharedUser = User.getInstance().getStorage().findSharedUser();
        if (sharedUser != null) {
            // The message is the format string with the shared email as its argument.
            startActivityForResult(new Intent(this, ConfirmSharedLoginActivity.class)
                    .putExtra(ConfirmSharedLoginActivity.EXTRA_MESSAGE, getString(R.string.sl_shared_login_message, sharedUser[0])), SHARED_LOGIN);
        }
    }

    /**
     * Confirm logs in with the shared account; logout leaves the login form.
     */
    @OnActivityResult(SHARED_LOGIN)
    void sharedLoginAnswered(int resultCode) {
        // Any other code, including back on the confirm screen, leaves the form open for a manual
        // login.
        if (resultCode == RESULT_OK) {
            exchangeToken(sharedUser[0], sharedUser[1]);
        }
    }

    @Click
    void loginButton() {
        // The text is read on the UI thread before being handed to the background method.
        login(emailEditText.getText().toString(), passwordEditText.getText().toString());
    }

    @Background
    void login(String email, String password) {
        OAuthRequest request = new OAuthRequest();
        request.username = email;
        request.password = password;
        try {
            OAuthResponse response = VideoChatApplication.client.authenticate(request);
            // A refused login still parses, because ErrorReplyHandler keeps non-2xx replies from
            // throwing. The missing access_token is what marks the refusal.
            if (response.access_token == null) {
                showAlert(R.string.sl_login_failed_alert_title, R.string.sl_login_failed_alert_message);
            } else {
                exchangeToken(email, response.access_token);
            }
        } catch (ResourceAccessException e) {
            showAlert(R.string.sl_no_network_alert_title, R.string.sl_no_network_alert_message);
        }
    }

    /**
     * Swaps the access token for the app's token, stores the user and opens the channel list.
     */
    @Background
    void exchangeToken(String email, String accessToken) {
        // The password is not needed here, which is why the shared-login path can join at this
        // step.
        TokenExchangeRequest request = new TokenExchangeRequest();
        request.access_token = accessToken;
        try {
            String token = VideoChatApplication.client.exchangeToken(request).token;
            User.getInstance().login(this, email, accessToken, token);
            // The channel list is started first, then this activity finishes so that back does not
            // return to the form.
            MainActivity_.intent(this).start();
            finish();
        } catch (ResourceAccessException e) {
            showAlert(R.string.sl_no_network_alert_title, R.string.sl_no_network_alert_message);
        } catch (RestClientException e) {
            // A refused token's error reply doesn't fit TokenExchangeResponse.
            showAlert(R.string.sl_login_failed_alert_title, R.string.sl_login_failed_alert_message);
        }
    }

    /**
     * Called from the background methods. The annotation posts the call to the UI thread, where
     * dialogs must be built.
     */
    @UiThread
    void showAlert(int title, int message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(R.string.sl_ok_button_label, null)
                .show();
    }
}
