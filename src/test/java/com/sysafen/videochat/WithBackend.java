package com.sysafen.videochat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import backend.Backend;

import com.elratia.androiduserstorage.User;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sysafen.videochat.network.Request.OAuthRequest;
import com.sysafen.videochat.network.Request.TokenExchangeRequest;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs each test against a fresh backend replacement, at the address the pom gives the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WithBackend {
    static final String ADDRESS = System.getProperty("videochat.backend");

    Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(Integer.parseInt(ADDRESS.split(":")[1]), new File("stubs/backend"));
    }

    @After
    public void stopBackend() {
        if (VideoChatApplication.pusherClient != null) {
            VideoChatApplication.pusherClient.disconnect();
        }
        backend.stop();
    }

    /** Logs in through the app's REST client, as LoginActivity does. */
    static void logIn(String email, String password) {
        OAuthRequest oauth = new OAuthRequest();
        oauth.username = email;
        oauth.password = password;
        TokenExchangeRequest exchange = new TokenExchangeRequest();
        exchange.access_token = VideoChatApplication.client.authenticate(oauth).access_token;
        User.getInstance().login(VideoChatApplication.instance, email, exchange.access_token, VideoChatApplication.client.exchangeToken(exchange).token);
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    static void waitForStart(Activity activity, Class<?> started) throws InterruptedException {
        waitFor(started.getSimpleName() + " started", () -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(started.getName());
        });
    }

    /** POSTs to the backend, as the rep's console would; its JSON reply. */
    static JsonNode backendPost(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + ADDRESS + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new ObjectMapper().readTree(connection.getInputStream());
    }
}
