/*
 * Wraps one integer rating in a nested call_rating object, so the body nests the rating one level
 * down.
 */
package com.sysafen.videochat.network.Request;

/**
 * Call rating request
 */
public class CallRatingRequest {
    public CallRating call_rating;

    public CallRatingRequest(int rating) {
        this.call_rating = new CallRating();
        this.call_rating.rating = rating;
    }

    public class CallRating {
        public int rating;
    }
}
