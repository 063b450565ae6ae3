/*
 * Text chat screen for one call, identified by the callId extra. Setup attaches a static message
 * adapter kept per call, so the history survives leaving and reopening the screen. It also listens
 * for the broadcast that disables text chat, which closes the screen. Sending adds the message to
 * the list at once and then posts it on a background thread; an I/O failure offers retry, which
 * posts it again, or cancel, which removes it from the list.
 */
package com.sysafen.videochat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.Toast;

import com.sysafen.videochat.network.Request.PostMessageRequest;
import com.ruenzuo.messageslistview.adapters.MessageAdapter;
import com.ruenzuo.messageslistview.models.Message;
import com.ruenzuo.messageslistview.models.MessageType;
import com.ruenzuo.messageslistview.widget.MessagesListView;

import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.springframework.web.client.ResourceAccessException;

@EActivity(R.layout.styled_messenger_activity_layout)
public class MessagesActivity extends Activity{

	@ViewById
	MessagesListView messageListView;

	@ViewById
	EditText editTextMessage;

	/**
	 * Static, so the message history outlives the activity and comes back when it is reopened
	 * during the same call. Built again, on the application context, for each new call.
	 */
	private static MessageAdapter messageAdapter;

	/**
	 * The call the static adapter belongs to; a different callId makes getMessageAdapter start an
	 * empty one.
	 */
	private static long messageAdapterCallId;

	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(ChatActivity.BROADCAST_TEXT_CHAT_DISABLED)){
				MessagesActivity.this.finish();
			}
		}
	};

	/**
	 * Returns the cached adapter when callId matches, otherwise a new empty one: calls 7, 7, 8 get
	 * the same adapter twice, then a new one without call 7's history.
	 */
	public static MessageAdapter getMessageAdapter(Context context, long callId) {
		if (messageAdapter == null || messageAdapterCallId != callId) {
			messageAdapter = new MessageAdapter(context.getApplicationContext(), 0);
			messageAdapterCallId = callId;
		}
		return messageAdapter;
	}
	
	@Extra
	long callId;

	@Click
	void sendButton(){
		// Empty or whitespace-only input shows a hint toast and sends nothing; other text is sent
		// untrimmed.
		if(editTextMessage.getText().toString().trim().equalsIgnoreCase("")){
			Toast.makeText(this,getString(R.string.enter_text),Toast.LENGTH_SHORT).show();
		}else{
			Message message = new Message.MessageBuilder(MessageType.MESSAGE_TYPE_SENT)
					.date(new Date())
					.text(editTextMessage.getText().toString())
					.build();

			// This is the shared static adapter set in setup, so the message also joins the call's
			// stored history.
			MessageAdapter messageAdapter = (MessageAdapter) messageListView.getAdapter();
			messageAdapter.add(message);
			messageAdapter.notifyDataSetChanged();
			postMessage(message);
			// The field is cleared after the post is queued; the message object keeps its own copy
			// of the text.
			editTextMessage.setText("");
		}
	}

	/**
	 * Runs on the UI thread because it is reached from the alert's cancel button and adapter
	 * changes belong on the main thread.
	 */
	@UiThread
	void removeMessageAfterSendFail(Message message) {
		MessageAdapter messageAdapter = (MessageAdapter) messageListView.getAdapter();
		messageAdapter.remove(message);
		messageAdapter.notifyDataSetChanged();
	}

	/**
	 * Called from the background post and run on the UI thread; the message stays listed until the
	 * user cancels.
	 */
	@UiThread
	void showMessageSendErrorAlert(final Message message) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.sl_failed_message_send_alert_title)
				.setMessage(R.string.sl_failed_message_send_alert_message)
				.setPositiveButton(R.string.sl_retry_button_label, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						postMessage(message);
					}
				}).setNegativeButton(R.string.sl_cancel_button_label, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeMessageAfterSendFail(message);
					}
				}).show();
	}
	
	/**
	 * Only an I/O failure (ResourceAccessException) offers retry; other errors are printed and the
	 * message stays in the list as if sent.
	 */
	@Background
	void postMessage(Message message){
		try {
			PostMessageRequest postMessageRequest = new PostMessageRequest(message.getText());
			VideoChatApplication.client.postMessage(callId, postMessageRequest);
		} catch (ResourceAccessException e) {
			e.printStackTrace();
			showMessageSendErrorAlert(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@AfterViews
	void setup() {
		messageListView.setAdapter(MessagesActivity.getMessageAdapter(this, callId));
		// Registered once the adapter is attached; onDestroy unregisters it, and the two calls
		// must stay paired.
		registerReceiver(broadcastReceiver, new IntentFilter(ChatActivity.BROADCAST_TEXT_CHAT_DISABLED));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
	}
}
