/*
 * Request body for starting a call on a channel.
 */
package com.sysafen.videochat.network.Request;

/**
 * Call connection request
 */
public class CallConnectionRequest {
    public int requested_call_time;
    public long channel_id;
}
