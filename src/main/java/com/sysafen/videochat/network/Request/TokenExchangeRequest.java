/*
 * Token exchange request whose client fields are preset; access_token has no default and must be
 * set before sending.
 */
package com.sysafen.videochat.network.Request;

/**
 * Token exchange request
 */
public class TokenExchangeRequest {
    public String client_id = "YOUR_CLIENT_ID";
    public String client_secret = "YOUR_CLIENT_SECRET";
    public String application_uid = "YOUR_CLIENT_ID";
    public String access_token;
}
