// Stand-in for the chat SDK: no registry serves it.
package com.hyphenate.chat;

import java.util.Map;

/** A message as the lower-level client receives it. */
public class EMMessage {
    public enum Type { TXT, IMAGE, CMD }

    final EMMessageBody body;
    final String msgId;
    final String from;
    final String to;
    final long msgTime;
    final Map<String, Object> ext;

    EMMessage(EMMessageBody body, String msgId, String from, String to, Map<String, Object> ext) {
        this.body = body;
        this.msgId = msgId;
        this.from = from;
        this.to = to;
        this.msgTime = System.currentTimeMillis();
        this.ext = ext;
    }

    public Type getType() {
        return Type.valueOf(body.type.name());
    }

    public EMMessageBody getBody() {
        return body;
    }
}
