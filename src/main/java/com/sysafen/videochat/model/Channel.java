/*
 * Data class for one channel. Jackson fills it from the channel list with unknown keys ignored,
 * and it is carried between activities as a Serializable extra. Availability and queue counts are
 * later patched from push payloads parsed with Gson.
 */
package com.sysafen.videochat.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.Gson;

import java.io.Serializable;

/**
 * A channel as the backend lists it; Serializable, so it travels as an activity extra.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Channel implements Serializable {
    public long id;
    public int number;
    public boolean available;
    public String title_ja;
    public String description_ja;
    public CoverImage cover_image;
    public int queue_limit;
    public int queue_count;
    public String pusher_channel;
    public String call_queues_url;

    /**
     * Also Serializable, because it is part of the Channel passed as an extra.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CoverImage implements Serializable {
        public String thumb;
    }

    public boolean queueIsFull() {
        // A channel is full once the count reaches the limit, for example 3 of 3. A limit of 0
        // makes every channel full.
        return queue_count >= queue_limit;
    }

    /**
     * Takes the availability and queue of a channel_update payload, which holds the channel's JSON.
     */
    public void updateWithPusherValues(String data) {
        // Gson maps payload keys to these field names. A missing key reads as false or 0, and only
        // these three fields are copied, so id, titles and the rest stay as loaded.
        Channel update = new Gson().fromJson(data, Channel.class);
        available = update.available;
        queue_limit = update.queue_limit;
        queue_count = update.queue_count;
    }
}
