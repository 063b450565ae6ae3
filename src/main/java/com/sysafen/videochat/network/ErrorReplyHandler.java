/*
 * Reports no reply as an error, so handleError is never called and every status goes on to the
 * converters. Callers then check the status or fields themselves.
 */
package com.sysafen.videochat.network;

import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.ResponseErrorHandler;

/**
 * Lets a non-2xx reply come back as a ResponseEntity with its body (the server's error message)
 * instead of throwing.
 */
public class ErrorReplyHandler implements ResponseErrorHandler {
    @Override
    public boolean hasError(ClientHttpResponse response) {
        return false;
    }

    /**
     * Not reached while hasError returns false.
     */
    @Override
    public void handleError(ClientHttpResponse response) {
    }
}
