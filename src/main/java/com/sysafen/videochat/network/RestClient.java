/*
 * Declares the backend calls. AndroidAnnotations generates the implementation that the app reaches
 * as VideoChatApplication.client, and Jackson converts bodies in both directions. Methods that
 * return a plain type get only the converted body, so callers learn of failure from empty fields
 * or a conversion exception. Methods that return ResponseEntity also expose the status code.
 */
package com.sysafen.videochat.network;

import com.sysafen.videochat.network.Request.CallConnectionRequest;
import com.sysafen.videochat.network.Request.CallRatingRequest;
import com.sysafen.videochat.network.Request.OAuthRequest;
import com.sysafen.videochat.network.Request.PostMessageRequest;
import com.sysafen.videochat.network.Request.TokenExchangeRequest;
import com.sysafen.videochat.network.Response.CallResponse;
import com.sysafen.videochat.network.Response.ChannelsResponse;
import com.sysafen.videochat.network.Response.OAuthResponse;
import com.sysafen.videochat.network.Response.TokenExchangeResponse;
import com.sysafen.videochat.network.Response.UserDetailsResponse;

import org.androidannotations.rest.spring.annotations.Body;
import org.androidannotations.rest.spring.annotations.Get;
import org.androidannotations.rest.spring.annotations.Path;
import org.androidannotations.rest.spring.annotations.Post;
import org.androidannotations.rest.spring.annotations.Rest;
import org.androidannotations.rest.spring.api.RestClientRootUrl;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

/**
 * The backend's REST API. Every call carries the stored token, once there is one (OAuthRequestInterceptor).
 * A non-2xx reply comes back as its ResponseEntity, with the reply's body, instead of throwing.
 */
@Rest(rootUrl = "https://api.videochat.example",
        converters = MappingJackson2HttpMessageConverter.class,
        interceptors = OAuthRequestInterceptor.class,
        responseErrorHandler = ErrorReplyHandler.class)
public interface RestClient extends RestClientRootUrl {

    /**
     * Password login. A refused login still returns an OAuthResponse, with a null access_token.
     */
    @Post("/oauth/token")
    OAuthResponse authenticate(@Body OAuthRequest request);

    /**
     * Trades an OAuth access token for this app's token.
     */
    @Post("/api/v5/video_chat/token_exchange")
    TokenExchangeResponse exchangeToken(@Body TokenExchangeRequest request);

    /**
     * Returns the entity so callers can check the status before reading the body.
     */
    @Get("/api/v5/video_chat/channels")
    ResponseEntity<ChannelsResponse> getChannels();

    @Get("/api/v5/video_chat/user_details")
    ResponseEntity<UserDetailsResponse> getUserDetails();

    /**
     * The reply body holds the created call; CallTest reads its id from call.id.
     */
    @Post("/api/v5/video_chat/calls")
    ResponseEntity<CallResponse> connectToCall(@Body CallConnectionRequest request);

    @Post("/api/v5/video_chat/calls/{callId}/connected")
    void postSuccessfulCallConnection(@Path long callId);

    @Post("/api/v5/video_chat/calls/{callId}/disconnect")
    void disconnectFromCall(@Path long callId);

    @Post("/api/v5/video_chat/calls/{callId}/messages")
    void postMessage(@Path long callId, @Body PostMessageRequest request);

    @Post("/api/v5/video_chat/calls/{callId}/rating")
    void postCallRating(@Path long callId, @Body CallRatingRequest request);

}
