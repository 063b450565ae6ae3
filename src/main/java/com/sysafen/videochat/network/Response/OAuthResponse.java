/*
 * Only access_token is mapped. LoginActivity checks it for null to tell a refusal from a success.
 */
package com.sysafen.videochat.network.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * OAuth token response; access_token is null when the login is refused.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuthResponse {
    public String access_token;
}
