/*
 * Robolectric tests of LoginActivity and logout against the test backend: password success and
 * refusal, logout through the drawer, and the shared-login path. For the shared-login path the
 * test installs a fake sibling package whose provider declares the same read permission, so
 * findSharedUser finds it. The confirm screen's result is then fed back to the login activity by
 * hand.
 */
package com.sysafen.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.TextView;

import com.elratia.androiduserstorage.ConfirmSharedLoginActivity;
import com.elratia.androiduserstorage.User;
import com.sysafen.videochat.network.Request.OAuthRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends WithBackend {

    static LoginActivity_ fillIn(String email, String password) {
        // setup runs the activity through its lifecycle, so the shared-user scan in the
        // @AfterViews method happens before the form is filled.
        LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        login.emailEditText.setText(email);
        login.passwordEditText.setText(password);
        // The click starts the background login, so callers wait for the outcome.
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    @Test
    public void goodPasswordOpensChannelList() throws Exception {
        waitForStart(fillIn("hanako@example.com", "hanako-pass"), MainActivity_.class);
        // Logged in means a token was stored, and the email was saved with it.
        assertTrue(User.getInstance().isLoggedIn());
        assertEquals("hanako@example.com", User.getInstance().getStorage().getEmail());
    }

    @Test
    public void wrongPasswordShowsAlertAndStaysLoggedOut() throws Exception {
        LoginActivity_ login = fillIn("hanako@example.com", "wrong");
        waitFor("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(login.getString(R.string.sl_login_failed_alert_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // A refused password saves no token and starts no activity.
        assertFalse(User.getInstance().isLoggedIn());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void logoutThroughDrawerReturnsToLogin() throws Exception {
        logIn("hanako@example.com", "hanako-pass");
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        main.logoutTextView.performClick();
        // The positive button of the logout confirmation clears storage, after which the app
        // returns to LoginActivity_.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForStart(main, LoginActivity_.class);
        assertFalse(User.getInstance().isLoggedIn());
    }

    /** Another app of the family: its provider, at its own authority, holds a user. */
    public static class OtherAppProvider extends ContentProvider {
        /**
         * Static so the test can set it before Robolectric creates the provider instance.
         */
        static String accessToken;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The same three columns, in the order readUser expects. findSharedUser drops the
            // token column.
            MatrixCursor cursor = new MatrixCursor(new String[]{"email", "access_token", "token"});
            cursor.addRow(new Object[]{"taro@example.com", accessToken, "other-app-token"});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Test
    public void sharedLoginAsksAndConfirmLogsIn() throws Exception {
        OAuthRequest oauth = new OAuthRequest();
        oauth.username = "taro@example.com";
        oauth.password = "taro-pass";
        // A real access token from the backend, so the exchange in LoginActivity succeeds.
        OtherAppProvider.accessToken = VideoChatApplication.client.authenticate(oauth).access_token;
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.sysafen.other.androiduserstorage";
        provider.packageName = "com.sysafen.other";
        // The same read permission as this app's provider, under a different authority, which is
        // exactly what findSharedUser matches.
        provider.readPermission = Manifest.permission.androiduserstorage;
        PackageInfo otherApp = new PackageInfo();
        otherApp.packageName = provider.packageName;
        otherApp.providers = new ProviderInfo[]{provider};
        // Registers the package so that getInstalledPackages lists it with its provider.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(otherApp);
        // Binds an instance to that authority so the resolver query reaches it.
        Robolectric.buildContentProvider(OtherAppProvider.class).create(provider);

        LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        // The confirm screen was started for a result during setup.
        Intent ask = shadowOf(login).getNextStartedActivityForResult().intent;
        ConfirmSharedLoginActivity confirm = Robolectric.buildActivity(ConfirmSharedLoginActivity.class, ask).setup().get();
        // The message carries the sibling's email.
        assertEquals("taro@example.com としてログインしますか？", ((TextView) confirm.findViewById(com.elratia.androiduserstorage.R.id.messageTextView)).getText().toString());
        confirm.findViewById(com.elratia.androiduserstorage.R.id.confirmButton).performClick();
        // The result is delivered by hand: the confirm screen's code goes back to the login
        // activity as the answer to the same intent, which runs sharedLoginAnswered.
        shadowOf(login).receiveResult(ask, shadowOf(confirm).getResultCode(), null);
        waitForStart(login, MainActivity_.class);
        // The stored email is the sibling's, so the password step was skipped.
        assertEquals("taro@example.com", User.getInstance().getStorage().getEmail());
    }
}
