/*
 * Stand-in for the messageslistview library (not served by a registry): a list of sent and received
 * chat messages, with the members MessagesActivity and ChatActivity call.
 */
package com.ruenzuo.messageslistview.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ruenzuo.messageslistview.models.Message;
import com.ruenzuo.messageslistview.models.MessageType;

/**
 * Sent messages stand on the right, received ones on the left.
 */
public class MessageAdapter extends ArrayAdapter<Message> {

    public MessageAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView == null ? new TextView(getContext()) : (TextView) convertView;
        Message message = getItem(position);
        view.setText(message.getText());
        view.setGravity(message.getType() == MessageType.MESSAGE_TYPE_SENT ? Gravity.END : Gravity.START);
        view.setPadding(24, 12, 24, 12);
        return view;
    }
}
