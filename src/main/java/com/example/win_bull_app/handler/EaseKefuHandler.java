/*
 * Static entry points that a Flutter method-channel dispatcher calls to drive the customer-service
 * chat SDK. Each method reads named arguments from the MethodCall, calls ChatClient or its
 * ChatManager, and usually answers the Dart side through Result on the UI thread. setRegistrar
 * must run before most of these methods, because they reach the shared static activity for
 * runOnUiThread, system services or the application context. registerEaseKefu initialises the SDK
 * and must come before login and messaging calls; when init succeeds it also starts the
 * queue-count listener in EaseKefuResponseHandler. Pushed events such as connection changes,
 * incoming messages, recalls and status updates go out through EaseKefuResponseHandler, and
 * messages are turned into maps by EaseKefuTool.
 */
package com.example.win_bull_app.handler;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.ChatManager;
import com.hyphenate.chat.Conversation;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.Message;
import com.hyphenate.helpdesk.callback.Callback;
import com.hyphenate.helpdesk.callback.ValueCallBack;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.Result;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EaseKefuHandler {
    /**
     * Shared by the handlers below for runOnUiThread, the system services and the application
     * context; it is null until setRegistrar stores it.
     */
    private static Activity activity ;
    public static void setRegistrar(Activity ui) { activity = ui; }

    /**
     * Returns true below API 31 (VERSION_CODES.S), where the method does not query AlarmManager.
     * From API 31 up, the result is AlarmManager.canScheduleExactAlarms.
     */
    public static boolean checkAlarmPermission(){
        boolean canScheduleExactAlarms = true;
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(
                Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            canScheduleExactAlarms = alarmManager.canScheduleExactAlarms();
        }
        Log.e("checkAlarmPermission","canScheduleExactAlarms="+canScheduleExactAlarms);
        return  canScheduleExactAlarms;
    }

    /**
     * 判断有无闹钟权限
     */
     public static void checkPermission(final MethodCall call, final Result result){
         // The check runs on the caller's thread, and only the reply is posted to the UI thread,
         // where Flutter channel results are delivered.
         boolean canScheduleExactAlarms = checkAlarmPermission();
         activity.runOnUiThread(() -> result.success(canScheduleExactAlarms));
    }

    /**
     *
     * 跳转去设置界面开启闹钟权限
     * <p>
     * <uses-permission android:name="android.permission.SCHEDULE_EXACT_ALARM" />
     */
     public static void reqPermission(final MethodCall call, final Result result) {
        // The package: URI names this app, so the settings screen opens on this app's own
        // exact-alarm entry.
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        // No reply is sent through result here. The granted state can be read afterwards through
        // checkPermission.
        activity.startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,uri));
     }
    /**
     * 初始化EaseKefu
     *
     * @param call
     * @param result
     */
    public static void registerEaseKefu(final MethodCall call, final Result result) {
        String appKey = call.argument("appKey");
        String tenantId = call.argument("tenantId");
        // debug is unboxed from the call argument into a primitive boolean, so the Dart side has
        // to send it.
        boolean debug = call.argument("debug");
        // appKey and tenantId must both be non-empty, and TextUtils.isEmpty treats null and ""
        // alike. Otherwise the method replies false without touching the SDK.
        if (!TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(tenantId)) {
            ChatClient.Options options = new ChatClient.Options();
            options.setAppkey(appKey);
            options.setTenantId(tenantId);
            if (debug) {
                options.setConsoleLog(true);
            } else {
                options.setConsoleLog(false);
            }
            // Turns on the visitor wait-count feature, which the listener added after a successful
            // init reports to Dart.
            options.showVisitorWaitCount();
            // The boolean from init is both the reply to Dart and the gate for registering the
            // wait-count listener.
            boolean success = ChatClient.getInstance().init(activity.getApplicationContext(), options);
            activity.runOnUiThread(() -> result.success(success));
            if (success) {
                // Registered only when init succeeded; a failed init gets a false reply and no
                // listener.
                EaseKefuResponseHandler.onVisitorWaitCountListener();
            }
        } else {
            activity.runOnUiThread(() -> result.success(false));
        }
    }

    /**
     * Lower-cases the name so that register, login and loginWithToken all use the same account id;
     * for example, "Alice" becomes "alice". The callers check isEmpty before calling this.
     */
    private static String getUserName(String userName) {
        return userName.toLowerCase();
    }

    /**
     * 注册
     *
     * @param call
     * @param result
     */
    public static void userRegister(final MethodCall call, final Result result) {
        String userName = call.argument("userName");
        String passWord = call.argument("passWord");
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(passWord)) {
            ChatClient.getInstance().register(getUserName(userName), passWord, new Callback() {
                @Override
                public void onSuccess() {
                    activity.runOnUiThread(() -> result.success(true));
                }

                @Override
                public void onError(int code, String message) {
                    // Error code 203 is answered as true, exactly like onSuccess, and every other
                    // code gives false.
                    if (code == 203) {
                        activity.runOnUiThread(() -> result.success(true));
                    } else {
                        activity.runOnUiThread(() -> result.success(false));
                    }
                }

                @Override
                public void onProgress(int progress, String status) {

                }
            });
        } else {
            activity.runOnUiThread(() -> result.success(false));
        }
    }

    /**
     * 登录
     *
     * @param call
     * @param result
     */
    public static void login(final MethodCall call, final Result result) {
        String userName = call.argument("userName");
        String passWord = call.argument("passWord");
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(passWord)) {
            ChatClient.getInstance().login(getUserName(userName), passWord, new Callback() {
                @Override
                public void onSuccess() {
                    activity.runOnUiThread(() -> result.success(true));
                }

                @Override
                public void onError(int code, String message) {
                    // Code 200 is answered as a successful login, the same way register treats
                    // 203.
                    if (code == 200) {
                        activity.runOnUiThread(() -> result.success(true));
                    } else {
                        activity.runOnUiThread(() -> result.success(false));
                    }
                }

                @Override
                public void onProgress(int progress, String status) {

                }
            });
        } else {
            activity.runOnUiThread(() -> result.success(false));
        }
    }

    /**
     * 通过token登录
     *
     * @param call
     * @param result
     */
    public static void loginWithToken(final MethodCall call, final Result result) {
        String userName = call.argument("userName");
        String token = call.argument("token");
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(token)) {
            ChatClient.getInstance().loginWithToken(getUserName(userName), token, new Callback() {

                @Override
                public void onSuccess() {
                    activity.runOnUiThread(() -> result.success(true));
                }

                @Override
                public void onError(int code, String message) {
                    // As in login, code 200 counts as success and any other code replies false.
                    if (code == 200) {
                        activity.runOnUiThread(() -> result.success(true));
                    } else {
                        activity.runOnUiThread(() -> result.success(false));
                    }
                }

                @Override
                public void onProgress(int progress, String status) {

                }
            });
        } else {
            activity.runOnUiThread(() -> result.success(false));
        }
    }

    /**
     * 判断是否登录过
     *
     * @param call
     * @param result
     */
    public static void isLoggedInBefore(final MethodCall call, final Result result) {
        boolean loginBefore = ChatClient.getInstance().isLoggedInBefore();
        if (loginBefore) {
            activity.runOnUiThread(() -> result.success(true));
        } else {
            activity.runOnUiThread(() -> result.success(false));
        }
    }

    /**
     * 退出登录
     *
     * @param call
     * @param result
     */
    public static void loginOut(final MethodCall call, final Result result) {
        // No arguments are read from the call; the reply is true on success and false for any
        // error code.
        ChatClient.getInstance().logout(true, new Callback() {

            @Override
            public void onSuccess() {
                activity.runOnUiThread(() -> result.success(true));
            }

            @Override
            public void onError(int code, String message) {
                activity.runOnUiThread(() -> result.success(false));
            }

            @Override
            public void onProgress(int progress, String status) {

            }
        });
    }

    /**
     * 指定接待客服
     *
     * @param call
     * @param result
     */
    public static void setServiceNumber(final MethodCall call, final Result result) {
        String serviceNumber = call.argument("serviceNumber");
        // An empty serviceNumber is skipped. No reply is sent through result in either branch.
        if (!TextUtils.isEmpty(serviceNumber)) {
            ChatManager.getInstance().bindChat(serviceNumber);
        }
    }


    /**
     * 监听连接情况
     *
     * @param call
     * @param result
     */
    public static void addConnectionListener(final MethodCall call, final Result result) {
        // Each call adds a new listener. Both callbacks forward a single int to Dart through
        // onConnectionListener.
        ChatClient.getInstance().addConnectionListener(new ChatClient.ConnectionListener() {

            @Override
            public void onConnected() {
                // Sends the fixed value 2000 for a connection, while onDisconnected passes the
                // SDK's error code through unchanged.
                EaseKefuResponseHandler.onConnectionListener(2000);
            }
            @Override
            public void onDisconnected(int error) {
                EaseKefuResponseHandler.onConnectionListener(error);
            }
        });
    }

    /**
     * 监听跟客服建立会话过程
     * @param call
     * @param result
     */
    public static void addMessageListener(final MethodCall call, final Result result) {
        // Registers two listeners: emMsgListener on the EMClient chat manager to catch recall
        // commands, and messageListener on the helpdesk ChatManager for ordinary traffic.
        // removeMessageListener removes both.
        addCmdMessageListener();
        ChatClient.getInstance().chatManager().addMessageListener(messageListener);
    }

    private static void addCmdMessageListener() {
        EMClient.getInstance().chatManager().addMessageListener(emMsgListener);
    }

    /**
     * Acts only on command messages from EMClient. Ordinary messages are handled by
     * messageListener, which is why onMessageReceived is empty here.
     */
    private static EMMessageListener emMsgListener = new EMMessageListener() {
        @Override
        public void onMessageReceived(List<com.hyphenate.chat.EMMessage> list) {
        }
        @Override
        public void onCmdMessageReceived(List<com.hyphenate.chat.EMMessage> list) {
            // Gathers every recall in the batch so Dart receives them in one
            // cmdMessagesDidReceiveListener call.
            List<Message> recalledMessages = new ArrayList<Message>();
            for (int i = 0; i < list.size(); i++) {
                try{
                    com.hyphenate.chat.EMMessage emmessage = list.get(i);
                    // The body is cast to EMCmdMessageBody only after the CMD type check.
                    if (emmessage.getType() == com.hyphenate.chat.EMMessage.Type.CMD) {
                        String action = ((com.hyphenate.chat.EMCmdMessageBody) emmessage.getBody()).action();
                        if (!TextUtils.isEmpty(action) && action.equals("KEFU_MESSAGE_RECALL")) {//收到了撤回的消息
                            ChatManager chatManager = ChatClient.getInstance().chatManager();
                            // The private convertToMessage is called by reflection to turn the
                            // EMMessage into a helpdesk Message, which is the type
                            // EaseKefuTool.getMessageMap takes.
                            Method method = ChatManager.class.getDeclaredMethod("convertToMessage", com.hyphenate.chat.EMMessage.class);
                            method.setAccessible(true);
                            Message message = (Message)method.invoke(chatManager, emmessage);
                            // A converted message with a null id is dropped from the batch.
                            if(message.messageId() != null){
                                recalledMessages.add(message);
                            }
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            // Nothing is sent to Dart when the batch held no recall.
            if (!recalledMessages.isEmpty()) {
                EaseKefuResponseHandler.onCmdMessageReceived(recalledMessages);
            }
        }

    };

    /**
     * Forwards helpdesk events to Dart: messages and cmd messages go as lists of maps, a status
     * update sends 1, and a send receipt sends 0.
     */
    private static ChatManager.MessageListener messageListener = new ChatManager.MessageListener() {
        @Override
        public void onMessage(List<Message> list) {
            EaseKefuResponseHandler.onMessageReceived(list);
        }

        @Override
        public void onCmdMessage(List<Message> list) {
            // cmd消息
            EaseKefuResponseHandler.onCmdMessageReceived(list);
        }

        @Override
        public void onMessageStatusUpdate() {
            //消息状态更新
            EaseKefuResponseHandler.onMessageStatusListener(1);
        }

        @Override
        public void onMessageSent() {
            //消息已发送回执
            EaseKefuResponseHandler.onMessageStatusListener(0);
        }
    };

    /**
     * 移除监听
     *
     * @param call
     * @param result
     */
    public static void removeMessageListener(final MethodCall call, final Result result) {
        //addCmdMessageListener对应的移除监听
        EMClient.getInstance().chatManager().removeMessageListener(emMsgListener);
        // Removes the same instances that addMessageListener registered. Keeping both listeners in
        // static fields is what lets removal find them.
        ChatClient.getInstance().chatManager().removeMessageListener(messageListener);

    }

    /**
     * 获取企业欢迎语
     *
     * @param call
     * @param result
     */
    public static void getEnterpriseWelcome(final MethodCall call, final Result result) {
        // Replies with a map in both outcomes, so Dart can always read the welcome key:
        // {"welcome": value} on success, or {"msg": errorMsg, "welcome": ""} on failure.
        ChatClient.getInstance().chatManager().getEnterpriseWelcome(new ValueCallBack<String>() {
            // Each call creates a new callback object, so each call starts with its own empty map.
            Map<String, Object> map = new HashMap<>();

            @Override
            public void onSuccess(String value) {
                map.put("welcome", value);
                activity.runOnUiThread(() -> result.success(map));
            }

            @Override
            public void onError(int error, String errorMsg) {
                map.put("msg", errorMsg);
                map.put("welcome", "");
                activity.runOnUiThread(() -> result.success(map));
            }
        });
    }

    /**
     * 获取机器人欢迎语
     *
     * @param call
     * @param result
     */
    public static void getRobotWelcome(final MethodCall call, final Result result) {
        String serviceNumber = call.argument("serviceNumber");
        if (!TextUtils.isEmpty(serviceNumber)) {
            // The robot welcome arrives as a JSONObject and is sent to Dart as its string form.
            ChatClient.getInstance().chatManager().getRobotWelcome(serviceNumber, new ValueCallBack<JSONObject>() {
                Map<String, Object> map = new HashMap<>();

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    map.put("welcome", jsonObject.toString());
                    activity.runOnUiThread(() -> result.success(map));
                }

                @Override
                public void onError(int error, String errorMsg) {
                    map.put("msg", errorMsg);
                    map.put("welcome", "");
                    activity.runOnUiThread(() -> result.success(map));
                }
            });
        } else {
            // An empty serviceNumber produces the same map shape as an SDK error, without calling
            // the SDK.
            Map<String, Object> map = new HashMap<>();
            map.put("msg", "serviceNumber is empty");
            map.put("welcome", "");
            activity.runOnUiThread(() -> result.success(map));
        }
    }

    /**
     * 创建文本消息
     *
     * @param call
     * @param result
     */
    public static void createTxtSendMessage(final MethodCall call, final Result result) {
        // content and toChatUsername come straight from the call, and the message is built and
        // sent in one step.
        final Message message = Message.createTxtSendMessage(call.argument("content"), call.argument("toChatUsername"));
        // Both success and error reply with the message map. Its status field carries the message
        // state at callback time.
        ChatClient.getInstance().chatManager().sendMessage(message, new Callback() {

            @Override
            public void onSuccess() {
                Map map = EaseKefuTool.getMessageMap(message);
                activity.runOnUiThread(() -> result.success(map));
            }

            @Override
            public void onError(int code, String error) {
                Map map = EaseKefuTool.getMessageMap(message);
                Log.i("createTxtSendMessage", error);
                activity.runOnUiThread(() -> result.success(map));
            }

            @Override
            public void onProgress(int progress, String status) {

            }
        });
    }

    /**
     * 创建图片消息
     *
     * @param call
     * @param result
     */
    public static void createImageSendMessage(final MethodCall call, final Result result) {
        // The arguments filePath, originallImage and toChatUsername are passed to
        // createImageSendMessage in that order.
        final Message message = Message.createImageSendMessage(call.argument("filePath"), call.argument("originallImage"), call.argument("toChatUsername"));
        ChatClient.getInstance().chatManager().sendMessage(message, new Callback() {

            @Override
            public void onSuccess() {
                Map map = EaseKefuTool.getMessageMap(message);
                activity.runOnUiThread(() -> result.success(map));
            }

            @Override
            public void onError(int code, String error) {
                Map map = EaseKefuTool.getMessageMap(message);
                Log.i("createImageSendMessage", error);
                activity.runOnUiThread(() -> result.success(map));
            }

            @Override
            public void onProgress(int progress, String status) {

            }
        });
    }

    /**
     * 获取历史消息
     *
     * @param call
     * @param result
     */
    public static void getMessages(final MethodCall call, final Result result) {
        String toChatUsername = call.argument("toChatUsername");
        String startMsgId = call.argument("startMsgId");
        // count is unboxed into an int, so the Dart side has to send it.
        int count = call.argument("count");
        // When no conversation exists for toChatUsername, the reply is an empty list.
        Conversation conversation = ChatClient.getInstance().chatManager().getConversation(toChatUsername);
        if (conversation != null) {
            // Loads up to count messages, starting from startMsgId.
            List<Message> messages = conversation.loadMessages(startMsgId, count);
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < messages.size(); i++) {
                list.add(EaseKefuTool.getMessageMap(messages.get(i)));
            }
            // The converted list is reversed, so Dart gets the opposite order to the one
            // loadMessages returned; for example, [m1, m2, m3] becomes [m3, m2, m1].
            Collections.reverse(list);
            activity.runOnUiThread(() -> result.success(list));
        } else {
            activity.runOnUiThread(() -> result.success(new ArrayList<>()));
        }
    }

    /**
     * 获取未读消息数量
     *
     * @param call
     * @param result
     */
    public static void getUnreadMessagesCount(final MethodCall call, final Result result) {
        String toChatUsername = call.argument("toChatUsername");
        Conversation conversation = ChatClient.getInstance().chatManager().getConversation(toChatUsername);
        // A missing conversation counts as 0 unread.
        int count = conversation == null ? 0 : conversation.unreadMessagesCount();
        activity.runOnUiThread(() -> result.success(count));
    }

    /**
     * 设置消息已读
     *
     * @param call
     * @param result
     */
    public static void markConversationsAsRead(final MethodCall call, final Result result) {
        String toChatUsername = call.argument("toChatUsername");
        Conversation conversation = ChatClient.getInstance().chatManager().getConversation(toChatUsername);
        // No reply is sent, and a missing conversation is skipped.
        if (conversation != null) conversation.markAllMessagesAsRead();
    }

    /**
     * 移除一条消息
     *
     * @param call
     * @param result
     */
    public static void removeMessage(final MethodCall call, final Result result) {
        String toChatUsername = call.argument("toChatUsername");
        String messageId = call.argument("messageId");
        Conversation conversation = ChatClient.getInstance().chatManager().getConversation(toChatUsername);
        // As with marking read, this sends no reply and does nothing when the conversation is
        // absent.
        if (conversation != null) conversation.removeMessage(messageId);
    }

    /**
     * 移除整个会话
     *
     * @param call
     * @param result
     */
    public static void removeAllMessage(final MethodCall call, final Result result) {
        String toChatUsername = call.argument("toChatUsername");
        // Deletes the conversation with true as the second argument. No reply is sent.
        ChatClient.getInstance().chatManager().deleteConversation(toChatUsername, true);
    }

    /**
     * 获取会话id
     *
     * @param call
     * @param result
     */
    public static void getCurrentSessionId(final MethodCall call, final Result result) {
        String toChatUsername = call.argument("toChatUsername");
        ChatClient.getInstance().chatManager().getCurrentSessionId(toChatUsername, new ValueCallBack<String>() {
            @Override
            public void onSuccess(String value) {
                // A null session id is sent as "", the same value the error branch sends, so Dart
                // always receives a string.
                activity.runOnUiThread(() -> result.success(value == null ? "" : value));
            }

            @Override
            public void onError(int error, String errorMsg) {
                Log.i("getCurrentSessionId", errorMsg);
                activity.runOnUiThread(() -> result.success(""));
            }
        });
    }
}
