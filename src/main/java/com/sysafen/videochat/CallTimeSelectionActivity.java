/*
 * Lets the user pick a five- or ten-minute call for the Channel passed as an extra. It then starts
 * the chat activity with that channel and CallDuration and finishes itself, so leaving the call
 * skips this screen.
 */
package com.sysafen.videochat;

import android.support.v7.app.AppCompatActivity;

import com.sysafen.videochat.model.Channel;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

/**
 * Asks for the call's length, then opens the call on the channel.
 */
@EActivity(R.layout.activity_call_time_selection)
public class CallTimeSelectionActivity extends AppCompatActivity {

    /**
     * Filled from the intent extra named channel. Callers set it through
     * CallTimeSelectionActivity_.intent(...).channel(...).
     */
    @Extra
    Channel channel;

    /**
     * Bound by method name to the view with id fiveMinutesButton.
     */
    @Click
    void fiveMinutesButton() {
        startCall(ChatActivity.CallDuration.CALL_DURATION_FIVE_MINUTES);
    }

    @Click
    void tenMinutesButton() {
        startCall(ChatActivity.CallDuration.CALL_DURATION_TEN_MINUTES);
    }

    void startCall(ChatActivity.CallDuration callDuration) {
        ChatActivity_.intent(this).channel(channel).callDuration(callDuration).start();
        finish();
    }
}
