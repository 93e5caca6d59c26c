// Stand-in for the chat SDK: no registry serves it.
package com.hyphenate.chat;

import com.hyphenate.EMMessageListener;
import com.hyphenate.helpdesk.callback.Callback;
import com.hyphenate.helpdesk.callback.ValueCallBack;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The visitor's side of the customer-service chat: sends messages, keeps each user's
 * conversations, and turns what the lower-level client receives into Messages for its listeners.
 * A recall command takes the recalled message out of its conversation and reaches only the
 * lower-level listeners.
 */
public class ChatManager {
    static final String RECALL_ACTION = "KEFU_MESSAGE_RECALL";
    private static final ChatManager instance = new ChatManager();

    private final Set<MessageListener> messageListeners = new CopyOnWriteArraySet<>();
    private final Set<VisitorWaitListener> waitListeners = new CopyOnWriteArraySet<>();
    /** Conversations by user name, then by peer. */
    private final Map<String, Map<String, Conversation>> conversations = new HashMap<>();
    String boundServiceNumber;

    public interface MessageListener {
        void onMessage(List<Message> messages);

        void onCmdMessage(List<Message> messages);

        void onMessageStatusUpdate();

        void onMessageSent();
    }

    public interface VisitorWaitListener {
        void waitCount(int count);
    }

    private ChatManager() {
        EMClient.getInstance().chatManager().addMessageListener(new EMMessageListener() {
            @Override
            public void onMessageReceived(List<EMMessage> received) {
                List<Message> messages = new ArrayList<>();
                for (EMMessage emMessage : received) {
                    Message message = convertToMessage(emMessage);
                    message.unread = true;
                    conversation(message.from).messages.add(message);
                    messages.add(message);
                }
                for (MessageListener listener : messageListeners) listener.onMessage(messages);
            }

            @Override
            public void onCmdMessageReceived(List<EMMessage> received) {
                List<Message> messages = new ArrayList<>();
                for (EMMessage emMessage : received) {
                    if (RECALL_ACTION.equals(((EMCmdMessageBody) emMessage.body).action())) {
                        conversation(emMessage.from).removeMessage(emMessage.msgId);
                    } else {
                        messages.add(convertToMessage(emMessage));
                    }
                }
                if (messages.isEmpty()) return;
                for (MessageListener listener : messageListeners) listener.onCmdMessage(messages);
            }
        });
    }

    public static ChatManager getInstance() {
        return instance;
    }

    /** A received message, as the lower-level client got it. */
    private Message convertToMessage(EMMessage message) {
        Message received = new Message(message.body, message.msgId, message.from, message.to,
                message.msgTime, Message.Direct.RECEIVE, message.ext);
        received.status = Message.Status.SUCCESS;
        return received;
    }

    /** The logged-in user's conversations; none when nobody is logged in. */
    private Map<String, Conversation> conversations() {
        String user = ChatClient.getInstance().currentUser;
        return user == null ? new HashMap<>() : conversations.computeIfAbsent(user, u -> new HashMap<>());
    }

    private Conversation conversation(String peer) {
        return conversations().computeIfAbsent(peer, p -> new Conversation());
    }

    public Conversation getConversation(String peer) {
        return conversations().get(peer);
    }

    public void deleteConversation(String peer, boolean deleteMessages) {
        conversations().remove(peer);
    }

    /**
     * The server takes the message (an image's file too) and opens a session with its receiver
     * when none is open; the message then joins the conversation with its receiver.
     */
    public void sendMessage(Message message, Callback callback) {
        message.status = Message.Status.INPROGRESS;
        KefuServer.request(() -> {
            ChatClient client = ChatClient.getInstance();
            try {
                String user = client.user();
                KefuServer.upload(message.body);
                KefuServer.openSession(client.options().appKey, user, message.to);
            } catch (KefuServer.ServerError e) {
                message.status = Message.Status.FAIL;
                throw e;
            }
            message.status = Message.Status.SUCCESS;
            conversation(message.to).messages.add(message);
            for (MessageListener listener : messageListeners) listener.onMessageSent();
        }, callback);
    }

    /** The server's report that a sent message's status changed. */
    void statusChanged(String messageId, Message.Status status) {
        for (Conversation conversation : conversations().values()) {
            for (Message message : conversation.messages) {
                if (message.messageId.equals(messageId)) message.status = status;
            }
        }
        for (MessageListener listener : messageListeners) listener.onMessageStatusUpdate();
    }

    /** The open session's id with that service number, or null when none is open. */
    public void getCurrentSessionId(String serviceNumber, ValueCallBack<String> callback) {
        ChatClient client = ChatClient.getInstance();
        KefuServer.request(() -> KefuServer.sessionId(client.options().appKey, client.user(), serviceNumber), callback);
    }

    /** Makes serviceNumber the visitor's current service number. */
    public void bindChat(String serviceNumber) {
        boundServiceNumber = serviceNumber;
    }

    public void addVisitorWaitListener(VisitorWaitListener listener) {
        waitListeners.add(listener);
    }

    void waitCount(int count) {
        for (VisitorWaitListener listener : waitListeners) listener.waitCount(count);
    }

    public void getEnterpriseWelcome(ValueCallBack<String> callback) {
        KefuServer.request(() -> KefuServer.enterpriseWelcome(ChatClient.getInstance().options().tenantId), callback);
    }

    public void getRobotWelcome(String serviceNumber, ValueCallBack<JSONObject> callback) {
        KefuServer.request(() -> KefuServer.robotWelcome(ChatClient.getInstance().options().tenantId, serviceNumber), callback);
    }

    public void addMessageListener(MessageListener listener) {
        messageListeners.add(listener);
    }

    public void removeMessageListener(MessageListener listener) {
        messageListeners.remove(listener);
    }
}
