/*
 * Runs one timed video call. At startup it builds the local camera publisher. On a background
 * thread it then asks the server to connect a call for the given channel and length. On success it
 * subscribes to the call's Pusher presence channel, and once that subscription succeeds it opens
 * an OpenTok session, publishes the camera and subscribes to the remote stream. Pusher events
 * replace the shared callDetails and drive the status text, text-chat button, chat notifications,
 * elapsed-time timer and end-of-call alert, and every shown ending path leads to endCall, which
 * tears everything down and finishes the activity.
 */
package com.sysafen.videochat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sysafen.videochat.model.Channel;
import com.sysafen.videochat.network.Request.CallConnectionRequest;
import com.sysafen.videochat.network.Response.CallResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;
import com.pusher.client.channel.PresenceChannelEventListener;
import com.pusher.client.channel.User;
import com.ruenzuo.messageslistview.adapters.MessageAdapter;
import com.ruenzuo.messageslistview.models.Message;
import com.ruenzuo.messageslistview.models.MessageType;

import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;

@EActivity(R.layout.activity_chat)
public class ChatActivity extends Activity {
    private static final String TAG = ChatActivity.class.getSimpleName();

    /**
     * Pusher event names; the presence subscription binds to all five, and onEvent matches them
     * case-insensitively.
     */
    private static final String CHAT = "chat";
    private static final String CALL_ENDED = "call_ended";
    private static final String CALL_CONNECTED = "call_connected";
    private static final String CALL_CONNECTING = "call_connecting";
    private static final String CALL_UPDATE = "call_update";

    /**
     * Intent action broadcast each time updated call details report that text chat is off.
     */
    public static final String BROADCAST_TEXT_CHAT_DISABLED = "text chat disabled";

    /**
     * Created in startSession only after the presence subscription succeeds; disconnected and
     * nulled in endCall.
     */
    private Session mSession;

    /**
     * Built in setup before any session exists so the camera preview can start at once; it is
     * published only after the session connects.
     */
    private Publisher mPublisher;

    /**
     * Replaced by doSubscribe for each stream the session receives.
     */
    private Subscriber mSubscriber;

    @ViewById
    FrameLayout publisherViewContainer;

    @ViewById
    FrameLayout subscriberViewContainer;

    @ViewById
    TextView receiverTextView;

    @ViewById
    TextView timeTextView;

    @ViewById
    ProgressBar progressBar;

    @ViewById
    ImageButton toggleVideoButton;

    @ViewById
    ImageButton toggleAudioButton;

    @ViewById
    ImageButton endCallButton;

    @ViewById
    TextView micOffTextView;

    @ViewById
    ImageButton textChatButton;

    @ViewById
    View messageNotificationView;

    /**
     * Its id goes into the connection request.
     */
    @Extra
    Channel channel;

    /**
     * Chooses both the minutes requested from the server and the local time limit; any value other
     * than five minutes counts as ten.
     */
    @Extra
    CallDuration callDuration;

    /**
     * Ticks once a second after the call connects; cancelled by endCallWithAlert and endCall.
     */
    private Timer timer;

    /**
     * Latest server view of the call, replaced whole by each setCallDetails; null until
     * initiateCall gets a successful response.
     */
    private CallResponse callDetails;

    /**
     * Epoch milliseconds of the server's answer time; stays 0 until the call connects, and endCall
     * uses that to decide whether to open the rating screen.
     */
    private long callStartTime;

    /**
     * True between onResume and onPause; chat toasts and the unread dot are shown only while it is
     * true.
     */
    private boolean isActivityVisible;

    private boolean hasUnreadMessage;

    /**
     * One-shot timer that hides the controls after 5 seconds; any visibility change or toggle
     * cancels it.
     */
    private Timer buttonHideTimer;

    /**
     * Set on each timer tick; once true, the time view stays visible even when the other controls
     * are hidden.
     */
    private boolean hasTimeExceeded;

    public enum CallDuration {
        CALL_DURATION_FIVE_MINUTES,
        CALL_DURATION_TEN_MINUTES,
    }

    /**
     * Tapping the background shows or hides the call controls.
     */
    @Click
    void backgroundView() {
        toggleButtonsVisibility();
    }

    /**
     * Asks for confirmation before ending; back presses go through here too.
     */
    @Click
    void endCallButton() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(R.string.sl_end_call_confirmation_title)
                .setPositiveButton(R.string.sl_end_call_confirmation_end_button_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        endCall();
                    }
                })
                .setNegativeButton(R.string.sl_cancel_button_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });

        AlertDialog alert = builder.create();

        // Hide navigation bar on AlertDialog
        alert.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // The window is shown while non-focusable so that showing it does not bring back the
        // navigation bar. The activity's current system UI flags are then copied onto the dialog,
        // and focus is restored so its buttons can be used.
        alert.show();
        alert.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
        alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Flips the camera stream and sets the icon to the new state; cancelling the auto-hide keeps
     * the controls on screen until the background is tapped.
     */
    @Click
    void toggleVideoButton() {
        invalidateButtonHideTimer();
        boolean publishVideo = !mPublisher.getPublishVideo();
        mPublisher.setPublishVideo(publishVideo);
        toggleVideoButton.setImageDrawable(getDrawable(publishVideo ? R.drawable.ic_camera_on : R.drawable.ic_camera_off));
    }

    /**
     * Same as the video toggle, and also shows the mic-off label while audio is muted.
     */
    @Click
    void toggleAudioButton() {
        invalidateButtonHideTimer();
        boolean publishAudio = !mPublisher.getPublishAudio();
        mPublisher.setPublishAudio(publishAudio);
        toggleAudioButton.setImageDrawable(getDrawable(publishAudio ? R.drawable.ic_mic_on : R.drawable.ic_mic_off));
        micOffTextView.setVisibility(publishAudio ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Opens the message list for the current call id and clears the unread dot.
     */
    @Click
    void textChatButton() {
        MessagesActivity_.intent(this).callId(callDetails.call.id).start();
        setHasUnreadMessage(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityVisible = true;
    }

    /**
     * Runs once after view injection; builds the publisher, starts the call request, and keeps the
     * screen on.
     */
    @AfterViews
    void setup() {
        // hide the navigation bar in immersive mode at startup
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                |View.SYSTEM_UI_FLAG_IMMERSIVE);

        // The media toggles stay hidden until the call connects; video copies audio's visibility,
        // so both are GONE.
        toggleAudioButton.setVisibility(View.GONE);
        toggleVideoButton.setVisibility(toggleAudioButton.getVisibility());

        mPublisher = new Publisher.Builder(this).build();
        mPublisher.setPublisherListener(new PublisherKit.PublisherListener() {
            @Override
            public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
                Log.d(TAG, "publisher.onStreamCreated");
                // Telling the server runs on a background thread; the frame resize needs the
                // stream's video size, which now exists.
                informServerOfSuccessfulCallConnection();
                updatePublisherViewFrame();
            }

            @Override
            public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
                Log.d(TAG, "publisher.onStreamDestroyed");
            }

            @Override
            public void onError(PublisherKit publisherKit, OpentokError opentokError) {
                Log.d(TAG, "publisher.onError");
                // Any publisher error ends the call with the failure alert.
                handleCallFailed();
            }
        });
        mPublisher.setCameraListener(new Publisher.CameraListener() {
            @Override
            public void onCameraChanged(Publisher publisher, int i) {
                Log.d(TAG, "onCameraChanged");
                BaseVideoCapturer.CaptureSettings s = publisher.getCapturer().getCaptureSettings();
                Log.d(TAG, "w: " + s.width + ", h: " + s.height);
            }

            @Override
            public void onCameraError(Publisher publisher, OpentokError opentokError) {
                Log.d(TAG, "onCameraError");
            }
        });
        // Fit scaling keeps the whole camera image inside the small preview frame.
        mPublisher.getRenderer().setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FIT");
        publisherViewContainer.addView(mPublisher.getView());
        // The initial camera state comes from settings, and the icon below reads the same setting
        // so the two match.
        mPublisher.setPublishVideo(SettingsManager.getShowVideo());
        mPublisher.startPreview();

        toggleVideoButton.setImageDrawable(getDrawable(SettingsManager.getShowVideo() ? R.drawable.ic_camera_on : R.drawable.ic_camera_off));

        // Returns at once, because the request runs on a background thread.
        initiateCall();

        // Kept on for the whole call; cleared in clearScreenOnFlagAndFinish.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Back shows the end-call confirmation instead of closing the activity directly.
     */
    @Override
    public void onBackPressed() {
        endCallButton();
    }

    @Background
    void initiateCall() {
        Log.d(TAG, "initiateCall: " + channel.call_queues_url);

        try {
            CallConnectionRequest request = new CallConnectionRequest();
            request.channel_id = channel.id;
            // Five for the five-minute option, ten otherwise.
            request.requested_call_time  = (callDuration == CallDuration.CALL_DURATION_FIVE_MINUTES) ? 5 : 10;
            ResponseEntity<CallResponse> response = VideoChatApplication.client.connectToCall(request);
            // Any 2xx status counts as success.
            if (response.getStatusCode().series() == HttpStatus.Series.SUCCESSFUL) {
                subscribeToCallChannel(response.getBody());
            } else {
                // A server-supplied error message is shown as is; a non-2xx reply without one is
                // treated like a network failure.
                if (response.getBody() != null && response.getBody().error != null && response.getBody().error.message != null) {
                    endCallWithAlert("\u30a8\u30e9\u30fc", response.getBody().error.message);
                } else {
                    handleNoNetwork();
                }
            }
        } catch (ResourceAccessException e) {
            // Both catch branches act the same, so any failure, including a null response, shows
            // the no-network alert.
            e.printStackTrace();
            handleNoNetwork();
        } catch (Exception e) {
            e.printStackTrace();
            handleNoNetwork();
        }
    }

    @UiThread
    void handleNoNetwork() {
        endCallWithAlert(getResources().getString(R.string.sl_no_network_alert_title),
                getResources().getString(R.string.sl_no_network_alert_message));
    }

    /**
     * Shows a title with no message.
     */
    @UiThread
    void handleCallFailed() {
        endCallWithAlert(getResources().getString(R.string.sl_call_failed_alert_title), null);
    }

    @UiThread
    void subscribeToCallChannel(CallResponse callDetails) {
        Log.d(TAG, "subscribeToCallChannel");
        // Stored first, so the status text and chat button update and the listener below can read
        // this.callDetails.
        setCallDetails(callDetails);
        // The trailing event names are the only events delivered to onEvent.
        VideoChatApplication.pusherClient.subscribePresence(this.callDetails.call.pusher_channel, new PresenceChannelEventListener() {
            @Override
            public void onUsersInformationReceived(String channelName, Set<User> users) {
            }

            @Override
            public void userSubscribed(String channelName, User user) {
                Log.d(TAG, "PresenceChannelEventListener.userSubscribed");
            }

            @Override
            public void userUnsubscribed(String channelName, User user) {

            }

            @Override
            public void onAuthenticationFailure(String message, Exception exception) {
                Log.d(TAG, "onAuthenticationFailure: " + message);
                handleCallFailed();
            }

            @Override
            public void onSubscriptionSucceeded(String channelName) {
                Log.d(TAG, "PresenceChannelEventListener.onSubscriptionSucceeded");

                // The OpenTok credentials come from the stored call details, which events may have
                // replaced since the connect response.
                startSession(ChatActivity.this.callDetails.call.opentok_session_id, ChatActivity.this.callDetails.call.opentok_token, ChatActivity.this.callDetails.call.opentok_api_key);
            }

            @Override
            public void onEvent(String channelName, String eventName, String data) {
                Log.d(TAG, "onEvent: " + eventName + ", data: " + data);
                // call_connecting and call_update only refresh the details; setCallDetails is not
                // a UI-thread method, but the two UI updates it calls post themselves to the main
                // thread.
                if (eventName.equalsIgnoreCase(CHAT)) {
                    handleChatMessage(data);
                } else if (eventName.equalsIgnoreCase(CALL_ENDED)) {
                    handleDisconnect(data);
                } else if (eventName.equalsIgnoreCase(CALL_CONNECTED)) {
                    handleCallConnected(data);
                } else if (eventName.equalsIgnoreCase(CALL_CONNECTING)) {
                    setCallDetails(data);
                } else if (eventName.equalsIgnoreCase(CALL_UPDATE)) {
                    setCallDetails(data);
                }
            }
        }, CHAT, CALL_ENDED, CALL_CONNECTED, CALL_CONNECTING, CALL_UPDATE);
    }

    /**
     * Gson target for chat event JSON shaped as a "chat_message" object holding the fields below.
     */
    class ChatMessageWrapper {

        class ChatMessage {
            long id;
            long connection_id;
            long call_id;
            String message;
            String name;
        }

        ChatMessage chat_message;
    }

    @UiThread
    void handleChatMessage(String data) {
        ChatMessageWrapper chat = new Gson().fromJson(data, ChatMessageWrapper.class);
        boolean isFromRep = false;
        // A message is shown only if its connection_id matches a connection whose owner_type is
        // VideoChat::Rep. For example, id 7 matching a Rep connection 7 is shown, while id 7
        // matching a customer connection is dropped.
        for (CallResponse.Connection connection : callDetails.connections) {
            if (chat.chat_message.connection_id == connection.id && connection.owner_type.equalsIgnoreCase("VideoChat::Rep")) {
                isFromRep = true;
            }
        }

        if (isFromRep) {
            Message message = new Message.MessageBuilder(MessageType.MESSAGE_TYPE_RECEIVED)
                    .date(new Date())
                    .text(chat.chat_message.message)
                    .build();
            Log.d(TAG, "MESSAGE: " + message.getText());

            // The adapter is looked up per call id through MessagesActivity, so messages received
            // here are there when that screen opens.
            MessageAdapter adapter = MessagesActivity.getMessageAdapter(this, callDetails.call.id);
            adapter.add(message);
            adapter.notifyDataSetChanged();

            // display notification that there was a new message
            if (isActivityVisible) {
                // While the activity is hidden, the message is only added to the adapter and the
                // unread flag is left as it was.
                setHasUnreadMessage(true);

                Toast toast = Toast.makeText(this, "\u30e1\u30c3\u30bb\u30fc\u30b8\n\n" + message.getText(), Toast.LENGTH_LONG);
                TextView v = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);
                // Text toasts have no view under Robolectric or for apps targeting Android 11 and
                // later, and the toast layout may not contain the standard message view, hence the
                // null checks.
                if( v != null) v.setGravity(Gravity.CENTER);
                toast.show();
            }
        }
    }

    /**
     * Shows or hides the dot directly, whatever the controls' visibility at that moment.
     */
    public void setHasUnreadMessage(boolean hasUnreadMessage) {
        this.hasUnreadMessage = hasUnreadMessage;
        messageNotificationView.setVisibility(this.hasUnreadMessage ? View.VISIBLE : View.GONE);
    }

    /**
     * Called on every details update, so the disabled broadcast repeats with each event while text
     * chat stays off.
     */
    @UiThread
    void updateTextChatEnabled() {
        boolean textChatEnabled = callDetails.call.text_chat_enabled;
        if (!textChatEnabled) {
            // send broadcast to tell other views to update UI
            sendBroadcast(new Intent(BROADCAST_TEXT_CHAT_DISABLED));
        }
        // Showing the button here also shows it when the auto-hide has hidden the other controls.
        textChatButton.setVisibility(textChatEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Only the queue and connecting states change the text; any other state leaves the previous
     * text in place.
     */
    @UiThread
    void updateQueuePosition() {
        Log.d(TAG, "updateQueuePosition: " + callDetails);
        String callState = callDetails.call.state;
        if (callState.equalsIgnoreCase("queue")) {
            receiverTextView.setText("お客様の順番は次になります…");
        } else if (callState.equalsIgnoreCase("connecting")) {
            // display "connecting"
            receiverTextView.setText("接続中…");
        }
    }

    /**
     * Uses the end reason from the event if present, else the default ended-call message.
     */
    @UiThread
    void handleDisconnect(String data) {
        setCallDetails(data);

        String message = getResources().getString(R.string.sl_ended_call_alert_message);
        if (callDetails != null && callDetails.call != null && callDetails.call.reason_for_ending_message != null) {
            message = callDetails.call.reason_for_ending_message;
        }
        endCallWithAlert(getResources().getString(R.string.sl_ended_call_alert_title), message);
    }

    /**
     * Stops the elapsed-time timer so the display freezes behind the alert. The dialog can't be
     * cancelled, so OK and endCall are the only way out.
     */
    @UiThread
    void endCallWithAlert(String title, String message) {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        endCall();
                    }
                });

        AlertDialog alert = builder.create();

        // Hide navigation bar on AlertDialog
        alert.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        alert.show();
        alert.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
        alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * The date pattern's Z accepts a numeric zone offset such as +0900; answered_at is parsed with
     * it.
     */
    void setCallDetails(String data) {
        Gson deserializer = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
        CallResponse response = deserializer.fromJson(data, CallResponse.class);
        setCallDetails(response);
    }

    /**
     * Replaces the whole details object, then refreshes the status text and text-chat button.
     */
    void setCallDetails(CallResponse callDetails) {
        this.callDetails = callDetails;
        updateQueuePosition();
        updateTextChatEnabled();
    }

    /**
     * Hides the status text and spinner, starts the elapsed-time timer, and shows the controls
     * with a 5-second auto-hide.
     */
    @UiThread
    void handleCallConnected(String data) {
        Log.d("handleCallConnected", data);
        setCallDetails(data);

        receiverTextView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        // Elapsed time runs from the server's answer time, measured against the device clock.
        callStartTime = callDetails.call.answered_at.getTime();
        Log.d(TAG, "Call answered at: " + callDetails.call.answered_at + ", callStartTime: " + callStartTime);
        timer = new Timer();
        // First tick runs at once, then every 1000 ms on the timer thread; updateTimeDisplay posts
        // itself to the UI thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                updateTimeDisplay();
            }
        }, 0, 1000);
        // Showing the buttons cancels any earlier hide timer before the new one is scheduled.
        setButtonsVisibility(View.VISIBLE);
        buttonHideTimer = new Timer();
        buttonHideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                setButtonsVisibility(View.INVISIBLE);
            }
        }, 5000);
    }

    /**
     * For the five-minute option, the limit is 300 s. At an elapsed time of 301 s the limit is
     * exceeded, so the display stays at 5:00 and its colour alternates red on even seconds and
     * white on odd ones.
     */
    @UiThread
    void updateTimeDisplay() {
        long timeElapsedInSeconds = ((new Date()).getTime() - callStartTime) / 1000;
        long callDurationInSeconds = (callDuration == CallDuration.CALL_DURATION_FIVE_MINUTES) ? 5 * 60 : 10 * 60;
        hasTimeExceeded = (timeElapsedInSeconds > callDurationInSeconds);

        if (!hasTimeExceeded) {
            setTimerTitle(stringFromTimeInSeconds(timeElapsedInSeconds));
        } else {
            setTimerTitle(stringFromTimeInSeconds(callDurationInSeconds));
            timeTextView.setTextColor(getResources().getColor((timeElapsedInSeconds % 2 == 0) ? android.R.color.holo_red_dark : android.R.color.white));
            timeTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hours appear only when nonzero. For example, 3725 gives 1:02:05 and 125 gives 2:05; minutes
     * and seconds are zero-padded to two digits.
     */
    String stringFromTimeInSeconds(long seconds) {
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        String str;
        if (hours > 0) {
            str = String.format("%1d:%02d:%02d", hours, minutes, seconds);
        } else {
            str = String.format("%1d:%02d", minutes, seconds);
        }
        return str;
    }

    /**
     * The end-call button's visibility stands for the whole control set.
     */
    void toggleButtonsVisibility() {
        if (endCallButton.getVisibility() == View.VISIBLE) {
            setButtonsVisibility(View.INVISIBLE);
        } else {
            setButtonsVisibility(View.VISIBLE);
        }
    }

    /**
     * REUSE runs the method in place when already on the main thread and posts it when called from
     * a timer thread.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void setButtonsVisibility(int visibility) {
        invalidateButtonHideTimer();

        endCallButton.setVisibility(visibility);
        toggleAudioButton.setVisibility(visibility);
        toggleVideoButton.setVisibility(visibility);
        // The text-chat button is GONE unless details exist and say chat is enabled; otherwise it
        // follows the other controls.
        textChatButton.setVisibility((callDetails != null && callDetails.call.text_chat_enabled) ? visibility : View.GONE);
        // The unread dot follows the text-chat button, so it is hidden whenever that button is.
        messageNotificationView.setVisibility(hasUnreadMessage ? textChatButton.getVisibility() : View.GONE);

        // always display timer on screen once the call time limit has been exceeded
        timeTextView.setVisibility(hasTimeExceeded ? View.VISIBLE : visibility);
    }

    /**
     * Cancels a pending auto-hide without touching current visibility.
     */
    private void invalidateButtonHideTimer() {
        if (buttonHideTimer != null) {
            buttonHideTimer.cancel();
            buttonHideTimer = null;
        }
    }

    @UiThread
    void setTimerTitle(String title) {
        timeTextView.setText(title);
    }

    /**
     * Runs on a background thread because the server disconnect blocks; the window work at the end
     * is posted back to the UI thread.
     */
    @Background
    void endCall() {
        // cancel timer
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        // disconnect OpenTok session
        if (mSession != null) {
            // Each object is nulled after release so a second endCall skips it.
            mSession.disconnect();
            mSession = null;
        }
        if (mPublisher != null) {
            mPublisher.destroy();
            mPublisher = null;
        }
        if (mSubscriber != null) {
            mSubscriber.destroy();
            mSubscriber = null;
        }

        // disconnect from server
        if (callDetails != null) {
            // HTTP and connection errors are ignored so that teardown and finish still happen.
            try {
                VideoChatApplication.client.disconnectFromCall(callDetails.call.id);
            } catch (HttpStatusCodeException e) {
                // ignore
            } catch (ResourceAccessException e) {
                // ignore
            }

            // unsubscribe from Pusher channel
            VideoChatApplication.pusherClient.unsubscribe(callDetails.call.pusher_channel);

            // The rating screen opens only for a call with a positive server id that was actually
            // answered.
            if (callDetails.call.id > 0 && callStartTime != 0) {
                RatingActivity_.intent(this).callId(callDetails.call.id).start();
            }
        }
        clearScreenOnFlagAndFinish();
    }

    /**
     * Clears the keep-screen-on flag set in setup, then closes the activity.
     */
    @UiThread
    void clearScreenOnFlagAndFinish() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        finish();
    }

    /**
     * Builds and connects the session on the UI thread; publishing waits for onConnected.
     */
    @UiThread
    void startSession(String sessionId, String token, String apiKey) {
        Log.d(TAG, "startSession");
        mSession = new Session.Builder(this, apiKey, sessionId).build();
        mSession.setSessionListener(new Session.SessionListener() {
            @Override
            public void onConnected(Session session) {
                Log.d(TAG, "session.onConnected");
                // Publishing needs a connected session, so it happens here rather than at build
                // time.
                doPublish();
            }

            @Override
            public void onDisconnected(Session session) {
                Log.d(TAG, "onDisconnected");
            }

            @Override
            public void onStreamReceived(Session session, Stream stream) {
                Log.d(TAG, "onStreamReceived");
                // Each received stream replaces the current subscriber.
                doSubscribe(stream);
            }

            @Override
            public void onStreamDropped(Session session, Stream stream) {
                Log.d(TAG, "onStreamDropped");
            }

            @Override
            public void onError(Session session, OpentokError opentokError) {
                Log.d(TAG, "onError");
                handleCallFailed();
            }
        });
        mSession.setStreamPropertiesListener(new Session.StreamPropertiesListener() {
            @Override
            public void onStreamHasAudioChanged(Session session, Stream stream, boolean b) {

            }

            @Override
            public void onStreamHasVideoChanged(Session session, Stream stream, boolean b) {

            }

            @Override
            public void onStreamVideoDimensionsChanged(Session session, Stream stream, int w, int h) {
                Log.d(TAG, "onStreamVideoDimensionsChanged w: " + w + ", h: " + h);
                // Fires for any stream in the session, and the publisher frame is recomputed from
                // the publisher's own size each time.
                updatePublisherViewFrame();
            }

            @Override
            public void onStreamVideoTypeChanged(Session session, Stream stream, Stream.StreamVideoType streamVideoType) {

            }

        });
        // While reconnecting, the status text and spinner are shown and the remote video is
        // hidden; reconnection reverses this.
        mSession.setReconnectionListener(new Session.ReconnectionListener() {
            @Override
            public void onReconnecting(Session session) {
                Log.d(TAG, "Reconnecting the session " + session.getSessionId());
                receiverTextView.setText("再接続中…");
                receiverTextView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                if (mSubscriber != null && mSubscriber.getView() != null) {
                    mSubscriber.getView().setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onReconnected(Session session) {
                Log.d(TAG, "Session has been reconnected");
                receiverTextView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                if (mSubscriber != null && mSubscriber.getView() != null) {
                    mSubscriber.getView().setVisibility(View.VISIBLE);
                }
            }
        });
        mSession.connect(token);
    }

    /**
     * Returns early when there is no stream or either dimension is 0, which also keeps the aspect
     * fitting from dividing by zero.
     */
    void updatePublisherViewFrame() {
        if (mPublisher.getStream() == null || mPublisher.getStream().getVideoHeight() == 0 || mPublisher.getStream().getVideoWidth() == 0) {
            return;
        }

        // Update publisher size and position
        int publisherViewDesiredSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());
        // Both sizes are given in dp and converted to pixels for the current screen density.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        // Fits the video into a 120 dp square, so the long side becomes 120 dp.
        Pair<Integer, Integer> size = aspectFittingSizeForSourceAndDestinationSizes(mPublisher.getStream().getVideoWidth(),
                mPublisher.getStream().getVideoHeight(), publisherViewDesiredSize, publisherViewDesiredSize);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size.first, size.second);
        params.setMargins(margin, margin, margin, margin);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        publisherViewContainer.setLayoutParams(params);
        Log.d(TAG, "Set publisher view to size:" + size.toString() + ", margin: " + margin);
    }

    /**
     * The longer side fills the destination. For example, 640x480 into 360x360 gives 360x270 and
     * 480x640 gives 270x360; a square source takes the else branch and fills the destination.
     */
    Pair<Integer, Integer> aspectFittingSizeForSourceAndDestinationSizes(int sourceWidth, int sourceHeight, int destinationWidth, int destinationHeight) {
        Log.d(TAG, "aspectFittingSizeForSource: {" + sourceWidth + ", " + sourceHeight + "}, destinationWidth: {" + destinationWidth + ", " + destinationHeight + "}");

        int width, height; // return result
        if (sourceHeight > sourceWidth) {
            height = destinationHeight;
            width = (int) (((float) sourceWidth / (float) sourceHeight) * (float) destinationHeight);
        } else {
            width = destinationWidth;
            height = (int) (((float) destinationWidth * (float) sourceHeight) / (float) sourceWidth);
        }

        return new Pair<>(width, height);
    }

    /**
     * Called only from the session's onConnected.
     */
    private void doPublish() {
        mSession.publish(mPublisher);
    }

    /**
     * If the server can't be told, the call ends without any alert.
     */
    @Background
    void informServerOfSuccessfulCallConnection() {
        try {
            VideoChatApplication.client.postSuccessfulCallConnection(callDetails.call.id);
        } catch (Exception e) {
            endCall();
        }
    }

    /**
     * The old view is removed before the old subscriber is destroyed so the container never holds
     * a view from a destroyed subscriber.
     */
    void doSubscribe(Stream stream) {
        Log.d(TAG, "doSubscribe");
        if (mSubscriber != null) {
            subscriberViewContainer.removeView(mSubscriber.getView());
            mSubscriber.destroy();
            mSubscriber = null;
        }
        mSubscriber = new Subscriber.Builder(this, stream).build();
        mSubscriber.setSubscriberListener(new SubscriberKit.SubscriberListener() {
            @Override
            public void onConnected(SubscriberKit subscriberKit) {
                // The remote view is added only once the subscriber connects.
                subscriberViewContainer.addView(mSubscriber.getView());
            }

            @Override
            public void onDisconnected(SubscriberKit subscriberKit) {
                Log.d(TAG, "subscriber.onDisconnected");
            }

            @Override
            public void onError(SubscriberKit subscriberKit, OpentokError opentokError) {
                Log.d(TAG, "subscriber.onError: " + opentokError.getMessage());
                handleCallFailed();
            }
        });
        mSubscriber.getRenderer().setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FIT");
        // Subscribes through the session set up by startSession.
        mSession.subscribe(mSubscriber);
    }
}
