/*
 * Response listing channels; any key other than channels is ignored during parsing.
 */
package com.sysafen.videochat.network.Response;

import com.sysafen.videochat.model.Channel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Channels request response
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChannelsResponse {
    public List<Channel> channels;
}
