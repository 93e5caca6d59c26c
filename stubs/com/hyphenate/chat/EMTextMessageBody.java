// Stand-in for the chat SDK: no registry serves it.
package com.hyphenate.chat;

public class EMTextMessageBody extends EMMessageBody {
    private final String message;

    public EMTextMessageBody(String message) {
        super(Message.Type.TXT);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
