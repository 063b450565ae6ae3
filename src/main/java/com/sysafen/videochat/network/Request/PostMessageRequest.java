/*
 * Wraps one message string inside a nested data object, the only field sent.
 */
package com.sysafen.videochat.network.Request;

/**
 * Post message
 */
public class PostMessageRequest {
    public Message data;

    public PostMessageRequest(String message) {
        this.data = new Message();
        this.data.message = message;
    }

    public class Message {
        public String message;
    }
}
