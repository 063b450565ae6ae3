/*
 * Builds the Authorization header from the token in User's storage at the moment of each request,
 * so a login or logout takes effect on the next call without rebuilding the client. The REST
 * client runs intercept on every request. The static helper serves callers that need the same
 * headers as a map.
 */
package com.sysafen.videochat.network;

import com.elratia.androiduserstorage.User;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

import java.io.IOException;
import java.util.HashMap;

/**
 * Adds the stored user's token to every REST call, and gives the same header to Pusher's authorizer.
 */
public class OAuthRequestInterceptor implements ClientHttpRequestInterceptor {

    /**
     * Empty when nobody is logged in.
     */
    public static HashMap<String, String> getAuthorizationHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        // Read fresh from storage through the content resolver on every call.
        String token = User.getInstance().getStorage().getToken();
        if (token != null) {
            // Bearer scheme: a token abc becomes the value Bearer abc.
            headers.put("Authorization", "Bearer " + token);
        }
        return headers;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        // setAll adds or replaces the header. When nobody is logged in, the map is empty and the
        // request goes out unchanged.
        request.getHeaders().setAll(getAuthorizationHeaders());
        return execution.execute(request, body);
    }
}
