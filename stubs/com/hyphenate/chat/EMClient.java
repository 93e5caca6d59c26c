// Stand-in for the chat SDK: no registry serves it.
package com.hyphenate.chat;

/** The lower-level chat client, under ChatClient: the server hands it what it delivers. */
public class EMClient {
    private static final EMClient instance = new EMClient();
    private final EMChatManager chatManager = new EMChatManager();

    public static EMClient getInstance() {
        return instance;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }
}
