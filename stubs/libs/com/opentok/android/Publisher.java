/*
 * Stand-in for the OpenTok Android SDK (not served by a registry): the members ChatActivity calls.
 * No video leaves the device; Session plays the server: connecting, publishing and the other side's stream.
 */
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    public interface CameraListener {
        void onCameraChanged(Publisher publisher, int cameraId);

        void onCameraError(Publisher publisher, OpentokError error);
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Publisher build() {
            return new Publisher(context);
        }
    }

    private final BaseVideoCapturer capturer = new BaseVideoCapturer();

    private Publisher(Context context) {
        super(context);
    }

    /**
     * Ignored here; the SDK reports camera changes and errors to this listener.
     */
    public void setCameraListener(CameraListener listener) {
    }

    public BaseVideoCapturer getCapturer() {
        return capturer;
    }

    /**
     * Empty here; in the SDK this starts the local camera preview.
     */
    public void startPreview() {
    }
}
