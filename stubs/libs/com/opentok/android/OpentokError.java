/*
 * Stand-in for the OpenTok Android SDK (not served by a registry): the members ChatActivity calls.
 * No video leaves the device; Session plays the server: connecting, publishing and the other side's stream.
 */
package com.opentok.android;

public class OpentokError {
    private final String message;

    OpentokError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
