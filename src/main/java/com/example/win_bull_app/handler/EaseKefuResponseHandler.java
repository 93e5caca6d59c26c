/*
 * Pushes SDK events to the Dart side by invoking named methods on a stored MethodChannel, always
 * posting through the activity's UI thread. setRegistrar must supply the activity and the channel
 * before any of these callbacks fire. Message lists are converted into lists of maps with
 * EaseKefuTool.getMessageMap before they are sent.
 */
package com.example.win_bull_app.handler;

import android.app.Activity;

import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.ChatManager;
import com.hyphenate.chat.Message;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

public class EaseKefuResponseHandler {
    private static Activity activity;
    private static MethodChannel channel;

    /**
     * The activity and channel are stored statically, so listeners created in EaseKefuHandler can
     * push events without holding a reference themselves.
     */
    public static void setRegistrar(Activity ui, MethodChannel methodChannel) {
        activity = ui;
        channel = methodChannel;
    }


    /**
     * 登录成功回调
     *
     * @通道回调
     */
    public static void onLoginProcess(final boolean isSuccess) {
        activity.runOnUiThread(() -> channel.invokeMethod("onLoginProcess", isSuccess));
    }

    /**
     * 退出成功回调
     *
     * @通道回调
     */
    public static void onLoginOutProcess(final boolean isSuccess) {
        // The Dart method name here is onLoginOutListener, which differs from this Java method's
        // name.
        activity.runOnUiThread(() -> channel.invokeMethod("onLoginOutListener", isSuccess));
    }


    /**
     * 网络状态监听回调
     *
     * @通道回调
     */
    public static void onConnectionListener(final int event) {
        activity.runOnUiThread(() -> channel.invokeMethod("onConnectionListener", event));
    }


    /**
     * 接收到消息后状态更新回调
     *
     * @通道回调
     */
    public static void onMessageStatusListener(final int event) {
        //消息状态更新回调：1-消息状态更新 0-消息已发送
        activity.runOnUiThread(() -> channel.invokeMethod("onMessageStatusListener", event));
    }


    /**
     * 收到单条消息监听
     *
     * @param args
     * @通道回调
     */
    public static void onMessageReceived(List<Message> args) {
        // The conversion runs on the calling thread, and only invokeMethod is posted to the UI
        // thread.
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < args.size(); i++) {
            list.add(EaseKefuTool.getMessageMap(args.get(i)));
        }
        activity.runOnUiThread(() -> channel.invokeMethod("messagesDidReceiveListener", list));
    }

    /**
     * 接收到透传消息
     *
     * @param args
     * @通道回调
     */
    public static void onCmdMessageReceived(List<Message> args) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < args.size(); i++) {
            list.add(EaseKefuTool.getMessageMap(args.get(i)));
        }
        activity.runOnUiThread(() -> channel.invokeMethod("cmdMessagesDidReceiveListener", list));
    }

    /**
     * 获取排队信息
     *
     * @通道回调
     */
    public static void onVisitorWaitCountListener() {
        // Each call adds another listener. EaseKefuHandler calls this after every successful init.
        ChatClient.getInstance().chatManager().addVisitorWaitListener(new ChatManager.VisitorWaitListener() {
            @Override
            public void waitCount(int waitCount) {
                activity.runOnUiThread(() -> channel.invokeMethod("onVisitorWaitCountListener", waitCount));
            }
        });
    }

}
