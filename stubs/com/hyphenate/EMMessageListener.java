// Stand-in for the chat SDK: no registry serves it.
package com.hyphenate;

import com.hyphenate.chat.EMMessage;

import java.util.List;

/** Hears the messages that reach the lower-level client. */
public interface EMMessageListener {
    void onMessageReceived(List<EMMessage> messages);

    void onCmdMessageReceived(List<EMMessage> messages);
}
