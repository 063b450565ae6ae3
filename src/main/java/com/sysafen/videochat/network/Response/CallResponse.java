/*
 * Response to a call request, holding the call, its connections and an optional error; every level
 * ignores unknown keys, so extra server fields don't make parsing fail.
 */
package com.sysafen.videochat.network.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CallResponse {
    public Call call;
    public Connection[] connections;
    /**
     * Carries the server's error message when one is reported, and is null when the payload has no
     * error key.
     */
    public Error error;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public class Call {
        public long id;
        public String state;
        public String opentok_session_id;
        public String opentok_token;
        public String opentok_api_key;
        public String pusher_channel;
        public Date answered_at;
        public boolean text_chat_enabled;
        public String reason_for_ending_message;
        /**
         * Nested object from which only the receiver's name is kept, with all other keys skipped.
         */
        public Receiver receiver;

        @JsonIgnoreProperties(ignoreUnknown = true)
        public class Receiver {
            public String name;
        }
    }
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Connection {
        public long id;
        public String owner_type;
    }
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Error {
        public String message;
    }
}
