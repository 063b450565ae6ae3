/*
 * Sets up the process: publishes itself as instance and holds the generated REST client and the
 * Pusher client as statics for the activities. onCreate can redirect the client to another
 * backend, attaches user storage, configures the image loader, starts Pusher if the user is
 * already logged in, and initialises Sentry. setupPusher connects once per process and then
 * registers a connectivity receiver that reconnects Pusher when a network returns.
 */
package com.sysafen.videochat;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.util.Log;

import com.sysafen.videochat.network.OAuthRequestInterceptor;
import com.sysafen.videochat.network.RestClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.pusher.client.util.HttpAuthorizer;
import com.elratia.androiduserstorage.ContentProviderPerAppStorage;
import com.elratia.androiduserstorage.User;

import io.sentry.Sentry;
import io.sentry.android.AndroidSentryClientFactory;

import org.androidannotations.annotations.EApplication;
import org.androidannotations.rest.spring.annotations.RestService;

@EApplication
public class VideoChatApplication extends Application {

    @RestService
    public static RestClient client;

    public static VideoChatApplication instance;

    public static Pusher pusherClient;

    private static final String TAG = VideoChatApplication.class.getSimpleName();

    /**
     * The system property videochat.backend (host:port) points the app at another backend: REST
     * there, Pusher's WebSocket on the next port. stubs/backend is one.
     */
    private static final String BACKEND = System.getProperty("videochat.backend");

    private boolean isPusherSetup;

    @Override public void onCreate() {
        super.onCreate();
        // Set first because SettingsManager and Utils read it.
        instance = this;

        if (BACKEND != null) {
            // The override uses plain http, matching the unencrypted WebSocket set in setupPusher.
            client.setRootUrl("http://" + BACKEND);
        }

        ContentProviderPerAppStorage storage = new ContentProviderPerAppStorage(this);
        User.getInstance().setStorage(storage);

        // Images are cached in memory and on disc, decoded as RGB_565 at two bytes per pixel and
        // scaled exactly to the target size.
        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(displayImageOptions)
                .build();

        ImageLoader.getInstance().init(config);

        if (User.getInstance().isLoggedIn()) {
            setupPusher();
        }

        String sentryDsn = "https://SENTRY_PUBLIC_KEY@sentry.io/SENTRY_PROJECT_ID";
        Sentry.init(sentryDsn, new AndroidSentryClientFactory(getApplicationContext()));
    }

    public void setupPusher() {
        // Repeat calls, from onCreate and from each MainActivity setup, do nothing, so there is
        // one Pusher client and one connectivity receiver per process.
        if (!isPusherSetup) {
            Log.d(TAG, "SetupPusher");

            // Create a customized options
            PusherOptions options = new PusherOptions();

            // The auth URL follows the client's root URL, so a backend override set in onCreate
            // applies to it too.
            HttpAuthorizer authorizer = new HttpAuthorizer(client.getRootUrl() + "/api/v5/video_chat/pusher/auth");
            authorizer.setHeaders(OAuthRequestInterceptor.getAuthorizationHeaders());
            options.setAuthorizer(authorizer);
            if (BACKEND != null) {
                String[] hostAndPort = BACKEND.split(":");
                // BACKEND must be host:port with a numeric port; localhost:3000 gives WebSocket
                // port 3001, unencrypted.
                options.setHost(hostAndPort[0]).setWsPort(Integer.parseInt(hostAndPort[1]) + 1).setEncrypted(false);
            }

            pusherClient = new Pusher("PUSHER_APP_KEY", options);
            // Listens to every connection state only to log state changes and errors.
            pusherClient.connect(new ConnectionEventListener() {
                @Override
                public void onConnectionStateChange(ConnectionStateChange change) {
                    Log.d(TAG, "State changed to " + change.getCurrentState() + " from " + change.getPreviousState());
                }

                @Override
                public void onError(String message, String code, Exception e) {
                    Log.d(TAG, "Pusher.onError " + message + ", code: " + code);
                    if (e != null) {
                        e.printStackTrace();
                    } else {
                        Log.d(TAG, "  > Exception was missing ");
                    }
                }
            }, ConnectionState.ALL);

            // Set before the receiver is registered, because its handler checks it before
            // reconnecting.
            isPusherSetup = true;

            setupNetworkConnectionListener();
        }
    }

    void setupNetworkConnectionListener() {
        // Reconnect Pusher when connectivity returns
        BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.w("Network Listener", "Network Type Changed");

                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

                if ( ! noConnectivity && isPusherSetup) {
                    pusherClient.connect();
                }
            }
        };

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the application and never unregistered, so it keeps reconnecting Pusher
        // for the life of the process.
        registerReceiver(networkStateReceiver , filter);
    }
}
