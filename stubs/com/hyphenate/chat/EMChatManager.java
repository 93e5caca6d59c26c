// Stand-in for the chat SDK: no registry serves it.
package com.hyphenate.chat;

import com.hyphenate.EMMessageListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Hands the messages that the server delivers to the lower-level listeners, commands apart. */
public class EMChatManager {
    private final Set<EMMessageListener> listeners = new CopyOnWriteArraySet<>();

    public void addMessageListener(EMMessageListener listener) {
        listeners.add(listener);
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    void receive(List<EMMessage> messages) {
        List<EMMessage> commands = new ArrayList<>();
        List<EMMessage> others = new ArrayList<>();
        for (EMMessage message : messages) {
            (message.getType() == EMMessage.Type.CMD ? commands : others).add(message);
        }
        for (EMMessageListener listener : listeners) {
            if (!others.isEmpty()) listener.onMessageReceived(others);
            if (!commands.isEmpty()) listener.onCmdMessageReceived(commands);
        }
    }
}
