/*
 * Robolectric tests of the call flow against the backend that WithBackend provides. Each test logs
 * in and sets up the push connection first, then drives the real activities and checks both the
 * screens and what the backend recorded. Backend-side actions such as answering, chatting and
 * ending are triggered by posts to /rep routes, and waitFor is used wherever the result arrives
 * asynchronously. callFiveMinutes enters a call through the UI, and queueCall enters one by a
 * direct REST call.
 */
package com.sysafen.videochat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.ruenzuo.messageslistview.adapters.MessageAdapter;
import com.sysafen.videochat.model.Channel;
import com.sysafen.videochat.network.Request.CallConnectionRequest;
import com.sysafen.videochat.network.Request.PostMessageRequest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CallTest extends WithBackend {

    @Before
    public void logInAndSetUpPusher() {
        // Login comes before setupPusher, so the token is already in storage when the push
        // authorizer asks for headers.
        logIn("hanako@example.com", "hanako-pass");
        VideoChatApplication.instance.setupPusher();
    }

    /** Opens call time selection on the channel, takes 5 minutes and opens the call it starts. */
    static ChatActivity_ callFiveMinutes(long channelId) {
        Channel channel = null;
        // Looks the channel up in the live list instead of building one, so the extra carries the
        // backend's current fields. The last channel with that id wins, and an unknown id leaves
        // null.
        for (Channel each : VideoChatApplication.client.getChannels().getBody().channels) {
            channel = each.id == channelId ? each : channel;
        }
        Intent selection = CallTimeSelectionActivity_.intent(VideoChatApplication.instance).channel(channel).get();
        CallTimeSelectionActivity_ activity = Robolectric.buildActivity(CallTimeSelectionActivity_.class, selection).setup().get();
        // The click starts ChatActivity_, which the shadow records instead of launching. The
        // recorded intent is then built into a real activity.
        activity.findViewById(R.id.fiveMinutesButton).performClick();
        return Robolectric.buildActivity(ChatActivity_.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    static long queueCall() {
        CallConnectionRequest request = new CallConnectionRequest();
        // Queues a call directly through the client, skipping the UI. The returned call id feeds
        // the messages and rating screens.
        request.channel_id = 1;
        request.requested_call_time = 10;
        return VideoChatApplication.client.connectToCall(request).getBody().call.id;
    }

    @Test
    public void fiveMinutesQueuesCallOnChannel() throws Exception {
        ChatActivity_ chat = callFiveMinutes(1);
        // The receiver text changes to this string once the call is queued.
        waitFor("queued", () -> "お客様の順番は次になります…".equals(chat.receiverTextView.getText().toString()));
        // The backend's record of call 1 shows that the five-minute choice arrived as 5 and the
        // channel as 1.
        assertEquals(5, backendPost("/rep/calls/1", "{}").get("requested_call_time").asInt());
        assertEquals(1, backendPost("/rep/calls/1", "{}").get("channel_id").asInt());
    }

    @Test
    public void closedChannelShowsServerMessage() throws Exception {
        // Channel 3 is the row ChannelsTest shows as closed, so queuing fails and the server's
        // message is shown unchanged in an alert.
        callFiveMinutes(3);
        waitFor("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("このチャンネルは現在受付時間外です", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void answeredCallConnectsChatsAndEndsWithRating() throws Exception {
        ChatActivity_ chat = callFiveMinutes(1);
        // The rep answers only after the chat screen has added its view to
        // subscriberViewContainer.
        waitFor("other side shown", () -> chat.subscriberViewContainer.getChildCount() == 1);
        backendPost("/rep/calls/1/answer", "{\"name\":\"スミス\"}");
        // Connecting hides the receiver text and shows the in-call buttons.
        waitFor("connected", () -> chat.receiverTextView.getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, chat.toggleAudioButton.getVisibility());
        assertEquals(View.VISIBLE, chat.textChatButton.getVisibility());
        // The timer reads in m:ss form and is still under ten seconds right after connecting.
        waitFor("timer", () -> chat.timeTextView.getText().toString().matches("0:0\\d"));
        chat.toggleAudioButton.performClick();
        assertEquals(View.VISIBLE, chat.micOffTextView.getVisibility());

        // Only the rep's line is shown: the user's own comes from the user's connection.
        MessageAdapter messages = MessagesActivity.getMessageAdapter(chat, 1);
        // The count is taken before anything is sent, so the checks below measure only new lines.
        int before = messages.getCount();
        VideoChatApplication.client.postMessage(1, new PostMessageRequest("自分の発言"));
        backendPost("/rep/calls/1/chat", "{\"message\":\"こんにちは\"}");
        waitFor("rep's line", () -> messages.getCount() > before);
        // Exactly one new line: the rep's.
        assertEquals(before + 1, messages.getCount());
        assertEquals("こんにちは", messages.getItem(before).getText());
        // A line arriving while the chat screen is in front raises the unread marker.
        assertEquals(View.VISIBLE, chat.messageNotificationView.getVisibility());

        MessagesActivity_ messagesScreen = Robolectric.buildActivity(MessagesActivity_.class, MessagesActivity_.intent(chat).callId(1).get()).setup().get();
        // Turning text chat off on the backend closes an open messages screen.
        backendPost("/rep/calls/1/text_chat", "{\"enabled\":false}");
        waitFor("text chat closed", messagesScreen::isFinishing);

        // Ending from the backend shows the given reason in an alert, and that alert's positive
        // button leads to the rating screen.
        backendPost("/rep/calls/1/end", "{\"reason\":\"担当者が通話を終了しました\"}");
        waitFor("reason shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("担当者が通話を終了しました", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForStart(chat, RatingActivity_.class);
    }

    @Test
    public void messagesScreenSendsAndBlankInputOnlyToasts() throws Exception {
        long callId = queueCall();
        MessagesActivity_ messages = Robolectric.buildActivity(MessagesActivity_.class, MessagesActivity_.intent(VideoChatApplication.instance).callId(callId).get()).setup().get();
        int before = messages.messageListView.getAdapter().getCount();
        // Whitespace-only input counts as blank: it only shows a toast and adds nothing.
        messages.editTextMessage.setText("  ");
        messages.findViewById(R.id.sendButton).performClick();
        assertEquals(messages.getString(R.string.enter_text), ShadowToast.getTextOfLatestToast());
        assertEquals(before, messages.messageListView.getAdapter().getCount());

        messages.editTextMessage.setText("よろしくお願いします");
        messages.findViewById(R.id.sendButton).performClick();
        // The sent line is added to the list at once, before the backend has it.
        assertEquals(before + 1, messages.messageListView.getAdapter().getCount());
        waitFor("backend got it", () -> {
            try {
                // The condition can't throw checked exceptions, so failures of backendPost are
                // rethrown as AssertionError.
                return backendPost("/rep/calls/" + callId, "{}").get("messages").size() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("よろしくお願いします", backendPost("/rep/calls/" + callId, "{}").get("messages").get(0).get("message").asText());

        // The next call's chat starts empty.
        MessagesActivity_ nextCall = Robolectric.buildActivity(MessagesActivity_.class, MessagesActivity_.intent(VideoChatApplication.instance).callId(queueCall()).get()).setup().get();
        // A new call id gets its own empty list, so messages do not carry over from the previous
        // call.
        assertEquals(0, nextCall.messageListView.getAdapter().getCount());
    }

    @Test
    public void ratingSendsStarsAndCloses() throws Exception {
        long callId = queueCall();
        RatingActivity_ rating = Robolectric.buildActivity(RatingActivity_.class, RatingActivity_.intent(VideoChatApplication.instance).callId(callId).get()).setup().get();
        rating.ratingBar.setRating(4);
        // Setting the bar updates the label to the string resource for that star count.
        assertEquals(rating.getString(R.string.sl_call_rating_value_4_label), rating.ratingValueTextView.getText().toString());
        // Sending closes the screen, after which the backend holds the star count.
        rating.sendRatingButton.performClick();
        waitFor("closed", rating::isFinishing);
        assertEquals(4, backendPost("/rep/calls/" + callId, "{}").get("rating").asInt());
    }
}
