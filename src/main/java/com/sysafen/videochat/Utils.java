/*
 * Static helpers for a connectivity check and for the version text shown in the main screen's
 * drawer.
 */
package com.sysafen.videochat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateFormat;

import java.io.File;

public class Utils {

    public static boolean isInternetConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activenetwork = cm.getActiveNetworkInfo();
        // A connecting network counts as connected; no active network gives false.
        return (activenetwork != null) && activenetwork.isConnectedOrConnecting();
    }


    public static String versionString() {
        String version = "";

        try {
            version = VideoChatApplication.instance.getPackageManager()
                    .getPackageInfo(VideoChatApplication.instance.getPackageName(), 0)
                    .versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A failed lookup leaves the version empty, giving just v.
        return "v" + version;
    }

    /**
     * Joins versionString, the version code in brackets and, after a space, the APK file's
     * last-modified date in medium format, so version 1.2 with code 15 gives v1.2 (15) and then
     * the date. Failed lookups leave the code as 0 and drop the date.
     */
    public static String versionAndBuildString() {
        String version = "0";
        String buildTimestamp = "";
        try {
            version = Integer.toString(VideoChatApplication
                    .instance
                    .getPackageManager()
                    .getPackageInfo(VideoChatApplication.instance.getPackageName(), 0)
                    .versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            ApplicationInfo applicationInfo = VideoChatApplication
                    .instance
                    .getPackageManager()
                    .getApplicationInfo(VideoChatApplication.instance.getPackageName(), 0);

            String apkFilePath = applicationInfo.sourceDir;
            // File.lastModified gives 0 for a missing file, which still formats as a date.
            long timestampMs = new File(apkFilePath).lastModified();

            buildTimestamp = " " + DateFormat
                    .getMediumDateFormat(VideoChatApplication.instance)
                    .format(timestampMs);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionString() + " (" + version + ")" + buildTimestamp;
    }

}
