/*
 * Stores one user record in private SharedPreferences and serves it as a single-row content
 * provider, so that other apps can read it through the ContentResolver. The class has two roles.
 * The instance the system creates answers query, insert, update and delete against its own
 * preferences. An instance built with an app context acts as a client: it always goes through the
 * resolver, either to its own authority or, in findSharedUser, to other packages' providers that
 * share its read permission. Reads give null when there is no row.
 */
package com.elratia.androiduserstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Each app of the family keeps its user (email, access token, app token) in its own provider, at
 * content://PACKAGE.androiduserstorage/user, readable by the apps that hold the provider's read
 * permission. The manifest declares this class as that provider (the no-argument constructor); the
 * app reads and writes through an instance made with its context.
 */
public class ContentProviderPerAppStorage extends ContentProvider {
    /**
     * The column order is fixed. readUser and query both use indexes 0, 1 and 2, getEmail reads 0
     * and getToken reads 2.
     */
    private static final String[] COLUMNS = {"email", "access_token", "token"};

    /**
     * Set only by the context constructor and null in the system-created instance, so the client
     * methods need an instance made with a context.
     */
    private Context appContext;

    /**
     * Used by the system when it creates the provider from the manifest. That instance reaches its
     * context through getContext().
     */
    public ContentProviderPerAppStorage() {
    }

    public ContentProviderPerAppStorage(Context context) {
        appContext = context;
    }

    public String getEmail() {
        return read(0);
    }

    public String getToken() {
        return read(2);
    }

    /**
     * Queries this app's own row through the resolver on every call, with no caching. For example,
     * read(2) gives the app token, or null when no user is stored.
     */
    private String read(int column) {
        String[] user = readUser(ownAuthority());
        return user == null ? null : user[column];
    }

    /**
     * A package p gives the authority p.androiduserstorage, which is the same name findSharedUser
     * compares against other providers.
     */
    private String ownAuthority() {
        return appContext.getPackageName() + ".androiduserstorage";
    }

    private static Uri userUri(String authority) {
        return Uri.parse("content://" + authority + "/user");
    }

    /**
     * The row of the provider at that authority, or null when it holds no user.
     */
    private String[] readUser(String authority) {
        // Asks for all three columns. This class's own query ignores the projection and selection
        // and always returns COLUMNS in order.
        Cursor cursor = appContext.getContentResolver().query(userUri(authority), COLUMNS, null, null, null);
        try {
            // Only the first row is read. A null cursor, which the resolver returns when no
            // provider answers, and an empty cursor both give null.
            return cursor != null && cursor.moveToFirst() ? new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)} : null;
        } finally {
            // Closing in finally releases the cursor even when getString throws.
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Writes through the resolver rather than straight to the preferences, so the record takes the
     * same path other apps read from.
     */
    void save(String email, String accessToken, String token) {
        ContentValues values = new ContentValues();
        values.put(COLUMNS[0], email);
        values.put(COLUMNS[1], accessToken);
        values.put(COLUMNS[2], token);
        appContext.getContentResolver().insert(userUri(ownAuthority()), values);
    }

    /**
     * Removes every key. After that, query returns an empty cursor and getToken gives null.
     */
    void clear() {
        appContext.getContentResolver().delete(userUri(ownAuthority()), null, null);
    }

    /**
     * The user of another app of the family, one whose provider has the same read permission as
     * this app's: {email, access token}, or null when none holds one.
     */
    public String[] findSharedUser() {
        PackageManager packageManager = appContext.getPackageManager();
        // The read permission of this app's own provider marks the family: apps whose providers
        // declare the same permission are treated as siblings.
        String permission = packageManager.resolveContentProvider(ownAuthority(), 0).readPermission;
        for (PackageInfo packageInfo : packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS)) {
            // Packages without providers have a null array. It is replaced by an empty one so the
            // loop skips them.
            for (ProviderInfo provider : packageInfo.providers == null ? new ProviderInfo[0] : packageInfo.providers) {
                // The app's own authority is skipped, so its own stored user is never offered as a
                // shared one.
                if (permission.equals(provider.readPermission) && !ownAuthority().equals(provider.authority)) {
                    String[] user = readUser(provider.authority);
                    if (user != null) {
                        // The first match in package-manager order wins. Only email and access
                        // token are returned; the sibling's app token is dropped, because
                        // LoginActivity exchanges the access token for this app's own token.
                        return new String[]{user[0], user[1]};
                    }
                }
            }
        }
        return null;
    }

    private SharedPreferences preferences() {
        // Provider-side store. It uses getContext(), so it serves the manifest-created instance,
        // not appContext.
        return getContext().getSharedPreferences("androiduserstorage", Context.MODE_PRIVATE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        SharedPreferences preferences = preferences();
        // The app token key decides whether a user exists. Because putString with null removes a
        // key, a save with a null token leaves no row, while a saved token yields one row even if
        // the other values are null.
        if (preferences.contains(COLUMNS[2])) {
            cursor.addRow(new Object[]{preferences.getString(COLUMNS[0], null), preferences.getString(COLUMNS[1], null), preferences.getString(COLUMNS[2], null)});
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SharedPreferences.Editor editor = preferences().edit();
        for (String column : COLUMNS) {
            // Every column is written even when it is missing from values, since getAsString then
            // gives null and the key is removed. Each save therefore replaces the whole record.
            editor.putString(column, values.getAsString(column));
        }
        // commit writes synchronously, so a query right after insert already sees the new row.
        editor.commit();
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Update is the same full replacement as insert and always reports one row.
        insert(uri, values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Clears all keys regardless of uri or selection and reports one row.
        preferences().edit().clear().commit();
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
