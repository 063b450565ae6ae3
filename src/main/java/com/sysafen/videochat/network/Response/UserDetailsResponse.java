/*
 * Response wrapping a user_details object; all other keys are ignored during parsing.
 */
package com.sysafen.videochat.network.Response;

import com.sysafen.videochat.model.UserDetails;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * User details response
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserDetailsResponse {
    public UserDetails user_details;

}
