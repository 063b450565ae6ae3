/*
 * Stores the show-video flag in a private preference file named after this class, defaulting to
 * true; each access goes through VideoChatApplication.instance, which onCreate sets.
 */
package com.sysafen.videochat;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsManager
{
	private static final String TAG = SettingsManager.class.getSimpleName();
	private static final String SHOW_VIDEO = "SHOW_VIDEO";

    public static boolean getShowVideo() {
        return prefs().getBoolean(SHOW_VIDEO, true);
    }

    public static void setShowVideo(boolean showVideo) {
        prefs().edit().putBoolean(SHOW_VIDEO, showVideo).commit();
    }

    private static SharedPreferences prefs() {
        return VideoChatApplication.instance.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }
}
