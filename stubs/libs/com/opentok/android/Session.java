/*
 * Stand-in for the OpenTok Android SDK (not served by a registry): the members ChatActivity calls.
 * No video leaves the device; Session plays the server: connecting, publishing and the other side's stream.
 */
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Session {

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public interface StreamPropertiesListener {
        void onStreamHasAudioChanged(Session session, Stream stream, boolean hasAudio);

        void onStreamHasVideoChanged(Session session, Stream stream, boolean hasVideo);

        void onStreamVideoDimensionsChanged(Session session, Stream stream, int width, int height);

        void onStreamVideoTypeChanged(Session session, Stream stream, Stream.StreamVideoType videoType);
    }

    public interface ReconnectionListener {
        void onReconnecting(Session session);

        void onReconnected(Session session);
    }

    public static class Builder {
        private final String sessionId;

        /**
         * Context and apiKey are dropped; only the session ID is kept.
         */
        public Builder(Context context, String apiKey, String sessionId) {
            this.sessionId = sessionId;
        }

        public Session build() {
            return new Session(sessionId);
        }
    }

    private static final Handler mainThread = new Handler(Looper.getMainLooper());

    private final String sessionId;

    private SessionListener sessionListener;

    private Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    /**
     * Ignored, so no stream property events ever arrive, unlike the SDK.
     */
    public void setStreamPropertiesListener(StreamPropertiesListener listener) {
    }

    public void setReconnectionListener(ReconnectionListener listener) {
    }

    /**
     * The token is ignored and no server is contacted; onConnected is simply posted to the main
     * thread.
     */
    public void connect(String token) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                sessionListener.onConnected(Session.this);
            }
        });
    }

    public void disconnect() {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                sessionListener.onDisconnected(Session.this);
            }
        });
    }

    /**
     * The publisher's stream is created, then the other side's stream arrives.
     */
    public void publish(final PublisherKit publisher) {
        // Unlike the SDK, which raises onStreamReceived only when another client publishes, this
        // also fakes the other side's 640 by 480 stream right after the publisher's own.
        publisher.stream = new Stream(640, 480);
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                publisher.publisherListener.onStreamCreated(publisher, publisher.stream);
                sessionListener.onStreamReceived(Session.this, new Stream(640, 480));
            }
        });
    }

    public void subscribe(final SubscriberKit subscriber) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                // Reports the subscriber connected at once, with no media from any stream.
                subscriber.subscriberListener.onConnected(subscriber);
            }
        });
    }
}
