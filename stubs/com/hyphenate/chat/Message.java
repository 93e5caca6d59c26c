// Stand-in for the chat SDK: no registry serves it.
package com.hyphenate.chat;

import java.io.File;
import java.util.Map;
import java.util.UUID;

/** A message of the customer-service chat, sent by the visitor or received from an agent. */
public class Message {
    public enum Type { TXT, IMAGE, CMD }

    public enum Direct { SEND, RECEIVE }

    public enum Status { CREATE, INPROGRESS, SUCCESS, FAIL }

    final EMMessageBody body;
    final String messageId;
    final String from;
    final String to;
    final long messageTime;
    final Direct direct;
    final Map<String, Object> ext;
    Status status = Status.CREATE;
    boolean unread;

    Message(EMMessageBody body, String messageId, String from, String to, long messageTime,
            Direct direct, Map<String, Object> ext) {
        this.body = body;
        this.messageId = messageId;
        this.from = from;
        this.to = to;
        this.messageTime = messageTime;
        this.direct = direct;
        this.ext = ext;
    }

    public static Message createTxtSendMessage(String content, String to) {
        return createSendMessage(new EMTextMessageBody(content), to);
    }

    /** The stand-in sends the file as it is, whether or not the original image is asked for. */
    public static Message createImageSendMessage(String filePath, boolean originalImage, String to) {
        return createSendMessage(new EMImageMessageBody(new File(filePath)), to);
    }

    private static Message createSendMessage(EMMessageBody body, String to) {
        return new Message(body, UUID.randomUUID().toString(), ChatClient.getInstance().currentUser,
                to, System.currentTimeMillis(), Direct.SEND, null);
    }

    public Type getType() {
        return body.type;
    }

    public EMMessageBody body() {
        return body;
    }

    public Map<String, Object> ext() {
        return ext;
    }

    public String messageId() {
        return messageId;
    }

    public String from() {
        return from;
    }

    public String to() {
        return to;
    }

    public long messageTime() {
        return messageTime;
    }

    public Direct direct() {
        return direct;
    }

    public Status status() {
        return status;
    }
}
