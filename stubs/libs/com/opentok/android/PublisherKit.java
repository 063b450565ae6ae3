/*
 * Stand-in for the OpenTok Android SDK (not served by a registry): the members ChatActivity calls.
 * No video leaves the device; Session plays the server: connecting, publishing and the other side's stream.
 */
package com.opentok.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class PublisherKit {

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    PublisherListener publisherListener;
    Stream stream;
    private boolean publishVideo = true;
    private boolean publishAudio = true;
    private final View view;
    private final BaseVideoRenderer renderer = new BaseVideoRenderer();

    PublisherKit(Context context) {
        // A plain dark gray view stands in for the camera video the SDK shows here.
        view = new View(context);
        view.setBackgroundColor(Color.DKGRAY);
    }

    public void setPublisherListener(PublisherListener listener) {
        publisherListener = listener;
    }

    public boolean getPublishVideo() {
        return publishVideo;
    }

    public void setPublishVideo(boolean publishVideo) {
        // Only stores the flag; the SDK also stops or resumes sending video.
        this.publishVideo = publishVideo;
    }

    public boolean getPublishAudio() {
        return publishAudio;
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    public Stream getStream() {
        return stream;
    }

    public View getView() {
        return view;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    public void destroy() {
        // Only clears the stream; no capture or connection is released.
        stream = null;
    }
}
