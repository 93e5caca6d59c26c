// Stand-in for the chat SDK: no registry serves it.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

/** The visitor's messages with one peer, oldest first. */
public class Conversation {
    final List<Message> messages = new ArrayList<>();

    /** Up to count messages older than startMsgId (the latest when it is null), oldest first. */
    public List<Message> loadMessages(String startMsgId, int count) {
        int end = messages.size();
        if (startMsgId != null) {
            end = 0;
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).messageId.equals(startMsgId)) end = i;
            }
        }
        return new ArrayList<>(messages.subList(Math.max(end - count, 0), end));
    }

    public int unreadMessagesCount() {
        int count = 0;
        for (Message message : messages) {
            if (message.unread) count++;
        }
        return count;
    }

    public void markAllMessagesAsRead() {
        for (Message message : messages) {
            message.unread = false;
        }
    }

    public void removeMessage(String messageId) {
        messages.removeIf(message -> message.messageId.equals(messageId));
    }
}
