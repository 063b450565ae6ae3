/*
 * Stand-in for the messageslistview library (not served by a registry): a list of sent and received
 * chat messages, with the members MessagesActivity and ChatActivity call.
 */
package com.ruenzuo.messageslistview.models;

public enum MessageType {
    MESSAGE_TYPE_SENT,
    MESSAGE_TYPE_RECEIVED,
}
