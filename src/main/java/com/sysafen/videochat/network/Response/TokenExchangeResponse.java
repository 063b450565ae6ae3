package com.sysafen.videochat.network.Response;

/**
 * Token exchange response
 */
public class TokenExchangeResponse {
    /**
     * Unlike the other responses, unknown keys are not ignored here.
     */
    public String token;
}
