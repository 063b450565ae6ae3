/*
 * Holds the user's two video chat minute counts, read by Jackson with other keys ignored.
 */
package com.sysafen.videochat.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserDetails {
    public int video_chat_minutes;
    public int video_chat_minutes_allocated;
}
