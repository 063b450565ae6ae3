/*
 * Renders one channel as a list row and keeps it live. bind stores the channel, fills the title,
 * description, thumbnail and open or closed status, then subscribes to the channel's presence
 * channel on the shared Pusher client. Each channel_update event feeds its payload into the same
 * Channel object and redraws the row. The row keeps its current subscription so the next bind can
 * drop it before subscribing again. View updates and error dialogs are marked to run on the UI
 * thread.
 */
package com.sysafen.videochat.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysafen.videochat.R;
import com.sysafen.videochat.VideoChatApplication;
import com.sysafen.videochat.model.Channel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pusher.client.channel.PresenceChannel;
import com.pusher.client.channel.PresenceChannelEventListener;
import com.pusher.client.channel.User;

import java.util.Set;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.list_item_channel)
public class ChannelItemView extends LinearLayout {
    private static final String TAG = ChannelItemView.class.getSimpleName();

    /**
     * The only event name bound on the subscription, so other events on the same channel never
     * reach the listener.
     */
    private static final String EVENT = "channel_update";

    @ViewById
    TextView titleTextView;
    @ViewById
    TextView descriptionTextView;
    @ViewById
    TextView statusTextView;
    @ViewById
    ImageView thumbImageView;
    @ViewById
    ImageView statusIconImageView;

    /**
     * Updated in place by incoming events, so the caller's Channel object sees the new values too.
     */
    private Channel channel;
    /**
     * Current subscription, or null before the first bind; replaced on every bind.
     */
    private PresenceChannel pusherChannel;

    public ChannelItemView(Context context) {
        super(context);
    }

    /**
     * Views are drawn before subscribing, so the row shows the stored channel state even if
     * subscribing or authentication later fails.
     */
    public void bind(Channel channel) {
        this.channel = channel;

        updateViews();
        updatePusherChannel();
    }

    @UiThread
    void updateViews() {
        titleTextView.setText(channel.title_ja);
        descriptionTextView.setText(channel.description_ja);

        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(channel.cover_image.thumb, thumbImageView);

        // Colors are set explicitly on each redraw instead of being left to whatever the views
        // last held.
        int defaultTextColor = getResources().getColor(android.R.color.black);
        titleTextView.setTextColor(defaultTextColor);
        descriptionTextView.setTextColor(defaultTextColor);

        Log.d(TAG, "queue_limit: " + channel.queue_limit);
        // Open only when the channel is available and its queue has room; for example, available
        // with a full queue, or unavailable with an empty queue, both show the closed icon and the
        // status text.
        if (channel.available && !channel.queueIsFull()) {
            statusTextView.setVisibility(View.INVISIBLE);
            statusIconImageView.setImageResource(R.drawable.ic_open);
        } else {
            statusTextView.setVisibility(View.VISIBLE);
            statusIconImageView.setImageResource(R.drawable.ic_closed);
        }
    }

    void updatePusherChannel() {
        // Dropping the previous subscription first stops a rebound row from receiving events for
        // its old channel.
        if (pusherChannel != null) {
            Log.d(TAG, "Unsubscribing from: " + pusherChannel.getName());
            VideoChatApplication.pusherClient.unsubscribe(pusherChannel.getName());
            pusherChannel = null;
        }

        // Unsubscribing by name clears any subscription to that name on the shared client before
        // subscribing here, including one held by another row, whose listener then stops getting
        // events.
        VideoChatApplication.pusherClient.unsubscribe(channel.pusher_channel);
        Log.d(TAG, "Subscribing to: " + channel.pusher_channel + ", Event: " + EVENT + ", Object: " + this.hashCode());
        // A presence channel needs authentication, and a failure arrives in
        // onAuthenticationFailure, which shows it as a dialog.
        pusherChannel = VideoChatApplication.pusherClient.subscribePresence(
                channel.pusher_channel,
                new PresenceChannelEventListener() {
                    @Override
                    public void onUsersInformationReceived(String channelName, Set<User> users) {
                        Log.d(TAG, "onUsersInformationReceived");
                    }

                    @Override
                    public void userSubscribed(String channelName, User user) {
                        Log.d(TAG, "userSubscribed");
                    }

                    @Override
                    public void userUnsubscribed(String channelName, User user) {
                        Log.d(TAG, "userUnsubscribed: " + channelName);
                    }

                    @Override
                    public void onAuthenticationFailure(String message, Exception e) {
                        Log.d(TAG, "onAuthenticationFailure: " + message);
                        showErrorDialog("ChannelItemView.onAuthenticationFailure", message);
                    }

                    @Override
                    public void onSubscriptionSucceeded(String channelName) {
                        Log.d(TAG, "onSubscriptionSucceeded");
                    }

                    @Override
                    public void onEvent(String channelName, String eventName, String data) {
                        Log.d(TAG, "onEvent: " + data);
                        // This callback can run off the UI thread, which is why only the redraw
                        // inside the handler is moved to the UI thread.
                        handleChannelUpdateMessage(data);
                    }
                },
                EVENT
        );
    }

    /**
     * The neutral button has no listener, so pressing it just dismisses the dialog.
     */
    @UiThread
    void showErrorDialog(String title, String msg) {
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(msg)
                .setNeutralButton(R.string.sl_ok_button_label, null)
                .show();
    }

    /**
     * Parses the raw event data into the bound Channel on the calling thread, then redraws through
     * the UI-thread path.
     */
    void handleChannelUpdateMessage(String data) {
        channel.updateWithPusherValues(data);
        updateViews();
    }
}
