// Stand-in for the chat SDK's server and the agents' console: no registry serves them, and the
// real server can't be had. It keeps accounts by appKey, tokens, sessions and welcomes in memory,
// and its public methods do what the agents' console and the server do.
package com.hyphenate.chat;

import com.hyphenate.helpdesk.callback.Callback;
import com.hyphenate.helpdesk.callback.ValueCallBack;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

public final class KefuServer {
    static final int NOT_INITIALIZED = 1;
    static final int AUTHENTICATION_FAILED = 2;
    static final int NOT_LOGGED_IN = 3;
    static final int FILE_NOT_FOUND = 4;
    static final int NOT_FOUND = 5;
    static final int USER_ALREADY_LOGGED_IN = 200;
    static final int USER_ALREADY_EXISTS = 203;
    static final String FILE_URL = "https://kefu.invalid/files/";

    private static final Map<List<String>, String> passwords = new HashMap<>();
    private static final Map<List<String>, String> tokens = new HashMap<>();
    private static final Map<List<String>, String> sessions = new HashMap<>();
    private static final Map<String, String> enterpriseWelcomes = new HashMap<>();
    private static final Map<List<String>, JSONObject> robotWelcomes = new HashMap<>();

    private KefuServer() {
    }

    /** The server's refusal of a request, with its error code. */
    static class ServerError extends RuntimeException {
        final int code;

        ServerError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Runs a request and answers the callback with its success or the server's refusal. */
    static void request(Runnable work, Callback callback) {
        try {
            work.run();
        } catch (ServerError e) {
            callback.onError(e.code, e.getMessage());
            return;
        }
        callback.onSuccess();
    }

    static <T> void request(Supplier<T> work, ValueCallBack<T> callback) {
        T value;
        try {
            value = work.get();
        } catch (ServerError e) {
            callback.onError(e.code, e.getMessage());
            return;
        }
        callback.onSuccess(value);
    }

    static void register(String appKey, String userName, String password) {
        if (passwords.putIfAbsent(List.of(appKey, userName), password) != null) {
            throw new ServerError(USER_ALREADY_EXISTS, userName + " exists");
        }
    }

    static void checkPassword(String appKey, String userName, String password) {
        if (password == null || !password.equals(passwords.get(List.of(appKey, userName)))) {
            throw new ServerError(AUTHENTICATION_FAILED, "unknown user name or wrong password");
        }
    }

    static void checkToken(String appKey, String userName, String token) {
        if (token == null || !token.equals(tokens.get(List.of(appKey, userName)))) {
            throw new ServerError(AUTHENTICATION_FAILED, "the token was not issued for " + userName);
        }
    }

    /** Takes an image's file and gives it a remote URL; other bodies carry no file. */
    static void upload(EMMessageBody body) {
        if (!(body instanceof EMImageMessageBody)) return;
        EMImageMessageBody image = (EMImageMessageBody) body;
        if (!new File(image.getLocalUrl()).canRead()) {
            throw new ServerError(FILE_NOT_FOUND, "cannot read " + image.getLocalUrl());
        }
        image.remoteUrl = FILE_URL + UUID.randomUUID();
    }

    static void openSession(String appKey, String userName, String serviceNumber) {
        sessions.putIfAbsent(List.of(appKey, userName, serviceNumber), UUID.randomUUID().toString());
    }

    static String sessionId(String appKey, String userName, String serviceNumber) {
        return sessions.get(List.of(appKey, userName, serviceNumber));
    }

    static String enterpriseWelcome(String tenantId) {
        String welcome = enterpriseWelcomes.get(tenantId);
        if (welcome == null) throw new ServerError(NOT_FOUND, "no enterprise welcome is set");
        return welcome;
    }

    static JSONObject robotWelcome(String tenantId, String serviceNumber) {
        JSONObject welcome = robotWelcomes.get(List.of(tenantId, serviceNumber));
        if (welcome == null) throw new ServerError(NOT_FOUND, "no robot welcome is set for " + serviceNumber);
        return welcome;
    }

    // What the agents' console and the server do.

    public static String issueToken(String appKey, String userName) {
        String token = UUID.randomUUID().toString();
        tokens.put(List.of(appKey, userName), token);
        return token;
    }

    public static void setEnterpriseWelcome(String tenantId, String welcome) {
        enterpriseWelcomes.put(tenantId, welcome);
    }

    public static void setRobotWelcome(String tenantId, String serviceNumber, JSONObject welcome) {
        robotWelcomes.put(List.of(tenantId, serviceNumber), welcome);
    }

    /**
     * An agent of serviceNumber sends messages, each with the given ext (or none), to the
     * logged-in visitor, in one delivery; answers their ids.
     */
    public static List<String> deliver(String serviceNumber, Map<String, Object> ext, EMMessageBody... bodies) {
        ChatClient client = ChatClient.getInstance();
        String visitor = client.user();
        openSession(client.options().appKey, visitor, serviceNumber);
        List<EMMessage> messages = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (EMMessageBody body : bodies) {
            upload(body);
            EMMessage message = new EMMessage(body, UUID.randomUUID().toString(), serviceNumber, visitor,
                    ext == null ? null : new HashMap<>(ext));
            messages.add(message);
            ids.add(message.msgId);
        }
        EMClient.getInstance().chatManager().receive(messages);
        return ids;
    }

    /** An agent of serviceNumber recalls a message of that conversation. */
    public static void recall(String serviceNumber, String messageId) {
        EMMessage command = new EMMessage(new EMCmdMessageBody(ChatManager.RECALL_ACTION), messageId,
                serviceNumber, ChatClient.getInstance().user(), null);
        EMClient.getInstance().chatManager().receive(List.of(command));
    }

    /** The status of a message that the visitor sent changes, e.g. when an agent has read it. */
    public static void updateStatus(String messageId, Message.Status status) {
        ChatManager.getInstance().statusChanged(messageId, status);
    }

    /** The queue ahead of the visitor at serviceNumber; it reaches the visitor bound to it. */
    public static void reportWaitCount(String serviceNumber, int count) {
        ChatClient client = ChatClient.getInstance();
        if (client.showsWaitCount() && serviceNumber.equals(client.chatManager().boundServiceNumber)) {
            client.chatManager().waitCount(count);
        }
    }

    /** The connection to the visitor drops with an error code. */
    public static void dropConnection(int error) {
        ChatClient.getInstance().disconnected(error);
    }
}
