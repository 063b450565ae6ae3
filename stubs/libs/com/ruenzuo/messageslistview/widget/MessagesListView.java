/*
 * Stand-in for the messageslistview library (not served by a registry): a list of sent and received
 * chat messages, with the members MessagesActivity and ChatActivity call.
 */
package com.ruenzuo.messageslistview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class MessagesListView extends ListView {

    public MessagesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTranscriptMode(TRANSCRIPT_MODE_ALWAYS_SCROLL);
        setDivider(null);
    }
}
