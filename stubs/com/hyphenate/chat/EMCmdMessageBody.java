// Stand-in for the chat SDK: no registry serves it.
package com.hyphenate.chat;

/** A command: an action for the receiving program, shown to no one. */
public class EMCmdMessageBody extends EMMessageBody {
    private final String action;

    public EMCmdMessageBody(String action) {
        super(Message.Type.CMD);
        this.action = action;
    }

    public String action() {
        return action;
    }
}
