/*
 * Process-wide singleton that wraps a ContentProviderPerAppStorage and announces login changes by
 * broadcasting LOGIN_STATE_DID_CHANGE after each save or clear. setStorage must be called before
 * any other method, since isLoggedIn, login and logout all use the storage.
 */
package com.elratia.androiduserstorage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * The app's logged-in user, kept in its storage. Logging in or out sends LOGIN_STATE_DID_CHANGE.
 */
public class User {
    public static final String LOGIN_STATE_DID_CHANGE = "com.elratia.androiduserstorage.LOGIN_STATE_DID_CHANGE";

    private static final User instance = new User();

    private ContentProviderPerAppStorage storage;

    public static User getInstance() {
        return instance;
    }

    public void setStorage(ContentProviderPerAppStorage storage) {
        this.storage = storage;
    }

    public ContentProviderPerAppStorage getStorage() {
        return storage;
    }

    /**
     * Logged in means a stored app token exists. An email without a token counts as logged out.
     */
    public boolean isLoggedIn() {
        return storage.getToken() != null;
    }

    public void login(Context context, String email, String accessToken, String token) {
        storage.save(email, accessToken, token);
        // The broadcast is sent after the synchronous save, so receivers already see the new
        // state.
        context.sendBroadcast(new Intent(LOGIN_STATE_DID_CHANGE));
    }

    /**
     * Asks first; the logout button clears the storage.
     */
    public void logout(final Context context, int title, int message, int logoutLabel, int cancelLabel) {
        // Title, message and both labels are resource ids.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(logoutLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button clears the storage and broadcasts. Cancel has a
                        // null listener, so it only dismisses the dialog.
                        storage.clear();
                        context.sendBroadcast(new Intent(LOGIN_STATE_DID_CHANGE));
                    }
                })
                .setNegativeButton(cancelLabel, null)
                .show();
    }
}
