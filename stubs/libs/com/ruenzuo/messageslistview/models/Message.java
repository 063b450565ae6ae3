/*
 * Stand-in for the messageslistview library (not served by a registry): a list of sent and received
 * chat messages, with the members MessagesActivity and ChatActivity call.
 */
package com.ruenzuo.messageslistview.models;

import java.util.Date;

public class Message {
    private final MessageType type;
    private final Date date;
    private final String text;

    private Message(MessageBuilder builder) {
        type = builder.type;
        date = builder.date;
        text = builder.text;
    }

    public MessageType getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public static class MessageBuilder {
        private final MessageType type;
        private Date date;
        private String text;

        public MessageBuilder(MessageType type) {
            this.type = type;
        }

        public MessageBuilder date(Date date) {
            this.date = date;
            return this;
        }

        public MessageBuilder text(String text) {
            this.text = text;
            return this;
        }

        public Message build() {
            return new Message(this);
        }
    }
}
