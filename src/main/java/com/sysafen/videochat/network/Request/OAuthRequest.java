/*
 * Password-grant credential request in which every field starts with a fixed default and
 * grant_type is always password.
 */
package com.sysafen.videochat.network.Request;

/**
 * Authentication request
 */
public class OAuthRequest {
    public String client_id = "YOUR_CLIENT_ID";
    public String client_secret = "YOUR_CLIENT_SECRET";
    public String grant_type = "password";
    public String username = "YOUR_USERNAME";
    public String password = "YOUR_PASSWORD";
}
