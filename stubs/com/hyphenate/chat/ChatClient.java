// Stand-in for the chat SDK: no registry serves it.
package com.hyphenate.chat;

import android.content.Context;
import android.util.Log;

import com.hyphenate.helpdesk.callback.Callback;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** The visitor's client: its options, its account on the server and its connection. */
public class ChatClient {
    private static final ChatClient instance = new ChatClient();
    private final ChatManager chatManager = ChatManager.getInstance();
    private final Set<ConnectionListener> connectionListeners = new CopyOnWriteArraySet<>();
    /** Null until an init succeeds. */
    private Options options;
    String currentUser;

    public static class Options {
        String appKey;
        String tenantId;
        boolean consoleLog;
        boolean showVisitorWaitCount;

        public void setAppkey(String appKey) {
            this.appKey = appKey;
        }

        public void setTenantId(String tenantId) {
            this.tenantId = tenantId;
        }

        public void setConsoleLog(boolean consoleLog) {
            this.consoleLog = consoleLog;
        }

        /** The server's queue wait counts are to reach the visitor. */
        public void showVisitorWaitCount() {
            showVisitorWaitCount = true;
        }
    }

    public interface ConnectionListener {
        void onConnected();

        void onDisconnected(int error);
    }

    public static ChatClient getInstance() {
        return instance;
    }

    /** Keeps the options; false, and the client not initialized, for an appKey not of the form org#app. */
    public boolean init(Context context, Options options) {
        boolean valid = options.appKey != null && options.appKey.matches("[^#]+#[^#]+");
        this.options = valid ? options : null;
        if (options.consoleLog) Log.d("ChatClient", "init " + options.appKey + ": " + valid);
        return valid;
    }

    Options options() {
        if (options == null) throw new KefuServer.ServerError(KefuServer.NOT_INITIALIZED, "the SDK is not initialized");
        return options;
    }

    /** The logged-in user's name. */
    String user() {
        options();
        if (currentUser == null) throw new KefuServer.ServerError(KefuServer.NOT_LOGGED_IN, "nobody is logged in");
        return currentUser;
    }

    public void register(String userName, String password, Callback callback) {
        KefuServer.request(() -> KefuServer.register(options().appKey, userName, password), callback);
    }

    public void login(String userName, String password, Callback callback) {
        signIn(userName, () -> KefuServer.checkPassword(options().appKey, userName, password), callback);
    }

    /** As login, with a token that the server issued for that user. */
    public void loginWithToken(String userName, String token, Callback callback) {
        signIn(userName, () -> KefuServer.checkToken(options().appKey, userName, token), callback);
    }

    private void signIn(String userName, Runnable check, Callback callback) {
        KefuServer.request(() -> {
            options();
            if (currentUser != null) {
                throw new KefuServer.ServerError(KefuServer.USER_ALREADY_LOGGED_IN, currentUser + " is already logged in");
            }
            check.run();
            currentUser = userName;
            for (ConnectionListener listener : connectionListeners) listener.onConnected();
        }, callback);
    }

    public boolean isLoggedInBefore() {
        return currentUser != null;
    }

    public void logout(boolean unbindToken, Callback callback) {
        KefuServer.request(() -> {
            user();
            currentUser = null;
        }, callback);
    }

    public void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    void disconnected(int error) {
        for (ConnectionListener listener : connectionListeners) listener.onDisconnected(error);
    }

    boolean showsWaitCount() {
        return options != null && options.showVisitorWaitCount;
    }

    public ChatManager chatManager() {
        return chatManager;
    }
}
