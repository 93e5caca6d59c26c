// Stand-in for the chat SDK: no registry serves it.
package com.hyphenate.chat;

/** What a message carries; its kind gives the message's type. */
public abstract class EMMessageBody {
    final Message.Type type;

    EMMessageBody(Message.Type type) {
        this.type = type;
    }
}
