/*
 * Stand-in for the OpenTok Android SDK (not served by a registry): the members ChatActivity calls.
 * No video leaves the device; Session plays the server: connecting, publishing and the other side's stream.
 */
package com.opentok.android;

public class BaseVideoCapturer {

    public static class CaptureSettings {
        public int width = 640;
        public int height = 480;
    }

    /**
     * Always a new 640 by 480 settings object, not the capturer's real capture format.
     */
    public CaptureSettings getCaptureSettings() {
        return new CaptureSettings();
    }
}
