/*
 * Drives KefuPlugin end to end through the "ease_kefu" channel. Each test gets a new activity and
 * plugin, registers with APP_KEY and TENANT, and removes the listener and logs out in @After. The
 * call helper turns key, value pairs into arguments, idles the main looper, and answers the reply
 * or one of three sentinels. Pushes from the plugin collect in pushes, and pushed filters them by
 * method. Server-side events come from KefuServer's static calls, so each test adds its listener
 * or logs in before triggering the event it checks.
 */
package vip.winbull.kefu_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.example.win_bull_app.handler.EaseKefuResponseHandler;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.KefuServer;
import com.hyphenate.chat.Message;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Drives KefuPlugin as Flutter's host does: calls over "ease_kefu", replies and pushes read back. */
@RunWith(RobolectricTestRunner.class)
public class KefuPluginTest {
    /**
     * The value is in the org#app form that ChatClient.init accepts ("[^#]+#[^#]+"). Any other
     * form makes register answer false.
     */
    private static final String APP_KEY = "winbull#test";
    private static final String TENANT = "1001";
    /**
     * These are distinct objects compared with assertSame, so no value the plugin answers can be
     * mistaken for them.
     */
    private static final Object NO_REPLY = new Object();
    private static final Object NOT_IMPLEMENTED = new Object();
    private static final Object ERROR = new Object();

    /**
     * Holds every push in arrival order for the whole test, including any sent during setup.
     */
    private final List<MethodCall> pushes = new ArrayList<>();
    private final BinaryMessenger messenger = new BinaryMessenger() {
        @Override
        public void onPush(String channel, MethodCall call) {
            pushes.add(call);
        }
    };
    private Activity activity;
    private KefuPlugin plugin;

    @Before
    public void attach() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new KefuPlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(messenger));
        plugin.onAttachedToActivity(() -> activity);
        // Registering in setup means every test starts with the SDK initialized. debug is false
        // here, while job3 repeats the call with true.
        assertEquals(true, call("register", "appKey", APP_KEY, "tenantId", TENANT, "debug", false));
    }

    @After
    public void logOut() {
        // ChatClient is a static singleton whose signIn throws USER_ALREADY_LOGGED_IN while
        // currentUser is set. A user left logged in would therefore change the next test's login
        // replies.
        call("removeMessageListener");
        call("loginOut");
    }

    /** Sends a call with its arguments as key, value pairs; answers the reply. */
    private Object call(String method, Object... keysAndValues) {
        // A call without pairs sends null arguments, as a Dart call without arguments does. An odd
        // number of entries throws ArrayIndexOutOfBoundsException at keysAndValues[i + 1].
        Map<String, Object> arguments = null;
        if (keysAndValues.length > 0) {
            arguments = new HashMap<>();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        Object[] reply = {NO_REPLY};
        messenger.call("ease_kefu", new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply[0] = ERROR;
            }

            @Override
            public void notImplemented() {
                reply[0] = NOT_IMPLEMENTED;
            }
        });
        // Idling runs everything posted to the main looper, so an answer delivered there is caught
        // before returning. A call the plugin never answers still returns NO_REPLY.
        shadowOf(Looper.getMainLooper()).idle();
        return reply[0];
    }

    /**
     * Answers the arguments of each push with that method name, in order, or an empty list when
     * there was none.
     */
    private List<Object> pushed(String method) {
        List<Object> arguments = new ArrayList<>();
        for (MethodCall push : pushes) {
            if (push.method.equals(method)) arguments.add(push.arguments);
        }
        return arguments;
    }

    private void logIn(String userName) {
        assertEquals(true, call("userRegister", "userName", userName, "passWord", "pw"));
        assertEquals(true, call("login", "userName", userName, "passWord", "pw"));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> send(String content, String to) {
        return (Map<String, Object>) call("createTxtSendMessage", "content", content, "toChatUsername", to);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> messages(String peer, String startMsgId, int count) {
        return (List<Map<String, Object>>) call("getMessages", "toChatUsername", peer, "startMsgId", startMsgId, "count", count);
    }

    @Test
    public void job0_pluginTakesCallsUntilDetachedFromEngine() throws Exception {
        // An unknown method is answered with notImplemented, not an error.
        assertSame(NOT_IMPLEMENTED, call("noSuchMethod"));
        assertEquals(false, call("isLoggedInBefore"));
        plugin.onDetachedFromEngine(null);
        // Once detached from the engine, calls get no reply of any kind.
        assertSame(NO_REPLY, call("isLoggedInBefore"));
        // As in a process where no activity has attached yet.
        Field channel = KefuPlugin.class.getDeclaredField("channel");
        channel.setAccessible(true);
        // Nulls the static channel field, so the next attach and detach run with no channel set.
        // The test passes only if neither throws.
        channel.set(null, null);
        KefuPlugin engineOnly = new KefuPlugin();
        engineOnly.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(messenger));
        engineOnly.onDetachedFromEngine(null);
    }

    @Test
    public void job1_checkPermissionAnswersTheExactAlarmGrant() {
        // Robolectric's ShadowAlarmManager decides what canScheduleExactAlarms answers, and
        // checkPermission passes that value through.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertEquals(false, call("checkPermission"));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertEquals(true, call("checkPermission"));
    }

    @Test
    public void job2_reqPermissionOpensTheGrantScreenForThisApp() {
        // reqPermission never replies; its only effect is the activity it starts.
        assertSame(NO_REPLY, call("reqPermission"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, intent.getAction());
        // The data URI names this app's package, so the settings screen opens on this app's
        // exact-alarm grant.
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }

    @Test
    public void job3_registerStartsTheSdkAndPushesWaitCounts() {
        // Registering again replaces the setup's options, because ChatClient.init keeps the
        // Options object it is given.
        assertEquals(true, call("register", "appKey", APP_KEY, "tenantId", TENANT, "debug", true));
        call("setServiceNumber", "serviceNumber", "queue3");
        KefuServer.reportWaitCount("queue3", 4);
        // The count of 4 reported for the bound queue arrives as the push's argument, unchanged.
        assertTrue(pushed("onVisitorWaitCountListener").contains(4));
    }

    @Test
    public void job4_userRegisterMakesTheLowerCasedAccount() {
        assertEquals(true, call("userRegister", "userName", "Reg4", "passWord", "pw"));
        // Registering "Reg4" and then logging in as "REG4" succeeds, so both names reach the same
        // account.
        assertEquals(true, call("login", "userName", "REG4", "passWord", "pw"));
    }

    @Test
    public void job5_loginLogsTheUserIn() {
        assertEquals(true, call("userRegister", "userName", "user5", "passWord", "pw"));
        assertEquals(true, call("login", "userName", "user5", "passWord", "pw"));
        assertEquals(true, call("isLoggedInBefore"));
    }

    @Test
    public void job6_loginWithTokenTakesATokenIssuedForTheUser() {
        // The token is issued for "tok6", and logging in as "Tok6" is accepted with it.
        String token = KefuServer.issueToken(APP_KEY, "tok6");
        assertEquals(true, call("loginWithToken", "userName", "Tok6", "token", token));
        assertEquals(true, call("isLoggedInBefore"));
    }

    @Test
    public void job7and8_loginOutEndsTheLogin() {
        logIn("user7");
        assertEquals(true, call("loginOut"));
        assertEquals(false, call("isLoggedInBefore"));
        // ChatClient.logout calls user(), which throws NOT_LOGGED_IN once currentUser is null. The
        // plugin answers that with false.
        assertEquals(false, call("loginOut"));
    }

    @Test
    public void job9_setServiceNumberBindsTheChat() {
        // setServiceNumber gives no reply. After rebinding, counts for the first queue are no
        // longer pushed, while counts for the second are.
        assertSame(NO_REPLY, call("setServiceNumber", "serviceNumber", "queue9a"));
        call("setServiceNumber", "serviceNumber", "queue9b");
        KefuServer.reportWaitCount("queue9a", 7);
        assertFalse(pushed("onVisitorWaitCountListener").contains(7));
        KefuServer.reportWaitCount("queue9b", 8);
        assertTrue(pushed("onVisitorWaitCountListener").contains(8));
    }

    @Test
    public void job10_connectionListenerPushesConnectsAndDrops() {
        call("addConnectionListener");
        logIn("user10");
        // A connect is pushed as 2000. A drop is pushed with its error code as given, here 305.
        assertTrue(pushed("onConnectionListener").contains(2000));
        KefuServer.dropConnection(305);
        assertTrue(pushed("onConnectionListener").contains(305));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void job11_messageListenerPushesReceivedAndCommandMessages() {
        logIn("user11");
        call("addMessageListener");
        // Two bodies delivered in one call arrive as one push whose list keeps their order.
        KefuServer.deliver("agent11", null, new EMTextMessageBody("hello"), new EMTextMessageBody("how can I help?"));
        List<Map<String, Object>> received = (List<Map<String, Object>>) pushed("messagesDidReceiveListener").get(0);
        assertEquals(2, received.size());
        assertEquals("hello", received.get(0).get("content"));
        assertEquals("how can I help?", received.get(1).get("content"));
        KefuServer.deliver("agent11", null, new EMCmdMessageBody("typing"));
        List<Map<String, Object>> commands = (List<Map<String, Object>>) pushed("cmdMessagesDidReceiveListener").get(0);
        assertEquals("typing", commands.get(0).get("action"));
        // Only the typing command was pushed, once.
        assertEquals(1, pushed("cmdMessagesDidReceiveListener").size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void job11_messageListenerPushesRecallsAndStatus() {
        logIn("user11b");
        call("addMessageListener");
        String id = KefuServer.deliver("agent11b", null, new EMTextMessageBody("oops")).get(0);
        // The recall reaches Flutter as a command push carrying the recalled id and
        // KEFU_MESSAGE_RECALL. The message is also gone from the conversation.
        KefuServer.recall("agent11b", id);
        List<Map<String, Object>> recalls = (List<Map<String, Object>>) pushed("cmdMessagesDidReceiveListener").get(0);
        assertEquals(id, recalls.get(0).get("messageId"));
        assertEquals("KEFU_MESSAGE_RECALL", recalls.get(0).get("action"));
        assertTrue(messages("agent11b", null, 10).isEmpty());

        Map<String, Object> sent = send("hi", "agent11b");
        // There is one push per event: the send adds 0, and the server's later SUCCESS update adds
        // 1.
        assertEquals(List.of(0), pushed("onMessageStatusListener"));
        KefuServer.updateStatus((String) sent.get("messageId"), Message.Status.SUCCESS);
        assertEquals(List.of(0, 1), pushed("onMessageStatusListener"));
    }

    @Test
    public void job12_removeMessageListenerStopsThePushes() {
        logIn("user12");
        call("addMessageListener");
        // removeMessageListener gives no reply, and afterwards nothing is pushed for received
        // messages, recalls or sends.
        assertSame(NO_REPLY, call("removeMessageListener"));
        String id = KefuServer.deliver("agent12", null, new EMTextMessageBody("hello")).get(0);
        KefuServer.recall("agent12", id);
        send("hi", "agent12");
        assertEquals(List.of(), pushed("messagesDidReceiveListener"));
        assertEquals(List.of(), pushed("cmdMessagesDidReceiveListener"));
        assertEquals(List.of(), pushed("onMessageStatusListener"));
    }

    @Test
    public void job13_getEnterpriseWelcomeAnswersTheTenantsText() {
        KefuServer.setEnterpriseWelcome(TENANT, "Welcome to support");
        assertEquals(Map.of("welcome", "Welcome to support"), call("getEnterpriseWelcome"));
        call("register", "appKey", APP_KEY, "tenantId", "t13", "debug", false);
        // Re-registering under tenant t13, which has no welcome set, gives an empty welcome plus a
        // "msg" key rather than an error.
        Map<?, ?> none = (Map<?, ?>) call("getEnterpriseWelcome");
        assertEquals("", none.get("welcome"));
        assertTrue(none.containsKey("msg"));
    }

    @Test
    public void job14_getRobotWelcomeAnswersItAsJsonText() throws Exception {
        JSONObject welcome = new JSONObject().put("content", "I am the robot").put("menu", "1. Orders");
        KefuServer.setRobotWelcome(TENANT, "robot14", welcome);
        // The robot's JSON welcome is answered as its toString text, not as a map.
        assertEquals(Map.of("welcome", welcome.toString()), call("getRobotWelcome", "serviceNumber", "robot14"));
        Map<?, ?> none = (Map<?, ?>) call("getRobotWelcome", "serviceNumber", "other14");
        assertEquals("", none.get("welcome"));
        assertTrue(none.containsKey("msg"));
    }

    @Test
    public void job15_createTxtSendMessageAnswersTheSentMessage() {
        logIn("User15");
        Map<String, Object> sent = send("hello", "agent15");
        assertEquals(1, sent.get("type"));
        assertEquals("hello", sent.get("content"));
        // The logged-in name was "User15", but the message is from "user15", the lower-cased
        // account.
        assertEquals("user15", sent.get("from"));
        assertEquals("agent15", sent.get("to"));
        // Sent messages carry direction 0, while received ones carry 1 (see
        // messageMapsCarryTheirCodes).
        assertEquals(0, sent.get("direction"));
        assertEquals(2, sent.get("status"));
        call("loginOut");
        // Logged out, sendMessage's user() throws and the message is marked FAIL. The reply is
        // still a map, now with status 3 instead of 2.
        assertEquals(3, send("lost", "agent15").get("status"));
    }

    @Test
    public void job16_createImageSendMessageAnswersTheSentImage() throws Exception {
        logIn("user16");
        File image = File.createTempFile("photo", ".png");
        // The 3 by 2 PNG is what the width and height assertions below check.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", image);
        Map<?, ?> sent = (Map<?, ?>) call("createImageSendMessage", "filePath", image.getPath(),
                "originallImage", true, "toChatUsername", "agent16");
        assertEquals(2, sent.get("type"));
        assertEquals(image.getPath(), sent.get("localPath"));
        // A non-empty remotePath shows the file went through the server's upload.
        assertTrue(((String) sent.get("remotePath")).length() > 0);
        assertEquals(3, sent.get("width"));
        assertEquals(2, sent.get("height"));
        assertEquals(2, sent.get("status"));
    }

    @Test
    public void job17_getMessagesAnswersNewestFirstAndPagesFromStartMsgId() {
        logIn("user17");
        send("one", "agent17");
        String second = (String) send("two", "agent17").get("messageId");
        send("three", "agent17");
        // Of three messages, count 2 gives the newest two, newest first.
        List<Map<String, Object>> latest = messages("agent17", null, 2);
        assertEquals("three", latest.get(0).get("content"));
        assertEquals("two", latest.get(1).get("content"));
        assertEquals(2, latest.size());
        // Paging from "two" answers only older messages, without the start message itself. Count 5
        // is more than the 1 that remains.
        List<Map<String, Object>> older = messages("agent17", second, 5);
        assertEquals(1, older.size());
        assertEquals("one", older.get(0).get("content"));
        // A peer with no conversation gives an empty list, not null or an error.
        assertEquals(List.of(), messages("nobody17", null, 10));
    }

    @Test
    public void job18and19_unreadCountUntilMarkedAsRead() {
        logIn("user18");
        KefuServer.deliver("agent18", null, new EMTextMessageBody("a"), new EMTextMessageBody("b"));
        // Both delivered messages are counted, because ChatManager marks each received message
        // unread.
        assertEquals(2, call("getUnreadMessagesCount", "toChatUsername", "agent18"));
        assertSame(NO_REPLY, call("markConversationsAsRead", "toChatUsername", "agent18"));
        assertEquals(0, call("getUnreadMessagesCount", "toChatUsername", "agent18"));
        assertEquals(0, call("getUnreadMessagesCount", "toChatUsername", "nobody18"));
        // Marking a peer with no conversation as read still gives no reply and no error.
        assertSame(NO_REPLY, call("markConversationsAsRead", "toChatUsername", "nobody18"));
    }

    @Test
    public void job20_removeMessageTakesItOutOfTheConversation() {
        logIn("user20");
        List<String> ids = KefuServer.deliver("agent20", null, new EMTextMessageBody("a"), new EMTextMessageBody("b"));
        assertSame(NO_REPLY, call("removeMessage", "toChatUsername", "agent20", "messageId", ids.get(0)));
        List<Map<String, Object>> left = messages("agent20", null, 10);
        assertEquals(1, left.size());
        // Only the first delivered message was removed, so the second is the one that remains.
        assertEquals(ids.get(1), left.get(0).get("messageId"));
        assertSame(NO_REPLY, call("removeMessage", "toChatUsername", "nobody20", "messageId", ids.get(1)));
    }

    @Test
    public void job21_removeAllMessageDeletesTheConversation() {
        logIn("user21");
        send("hello", "agent21");
        assertSame(NO_REPLY, call("removeAllMessage", "toChatUsername", "agent21"));
        // The conversation is checked directly through the ChatClient singleton, not through the
        // plugin.
        assertNull(ChatClient.getInstance().chatManager().getConversation("agent21"));
    }

    @Test
    public void job22_getCurrentSessionIdAnswersTheOpenSession() {
        logIn("user22");
        // With no open session, the plugin answers an empty string.
        assertEquals("", call("getCurrentSessionId", "toChatUsername", "agent22"));
        send("hello", "agent22");
        // The send opens a session, because ChatManager.sendMessage calls openSession, so an id is
        // answered afterwards.
        assertTrue(((String) call("getCurrentSessionId", "toChatUsername", "agent22")).length() > 0);
    }

    @Test
    public void job23_loginProcessesArePushed() {
        // These static handler calls push straight to Flutter without any call from Dart.
        // onLoginOutProcess is pushed under "onLoginOutListener".
        EaseKefuResponseHandler.onLoginProcess(true);
        EaseKefuResponseHandler.onLoginOutProcess(false);
        assertEquals(List.of(true), pushed("onLoginProcess"));
        assertEquals(List.of(false), pushed("onLoginOutListener"));
    }

    @Test
    public void emptyOrMissingFieldsAnswerFalse() {
        // An empty tenantId, an empty userName or a missing name each make the plugin answer false
        // without reaching the SDK's result.
        assertEquals(false, call("register", "appKey", APP_KEY, "tenantId", "", "debug", false));
        assertEquals(false, call("userRegister", "userName", "", "passWord", "pw"));
        assertEquals(false, call("login", "passWord", "pw"));
        assertEquals(false, call("loginWithToken", "token", "t"));
    }

    @Test
    public void sdkErrorCodesMapToReplies() {
        logIn("user30");
        // Registering an account that already exists is answered with true.
        assertEquals(true, call("userRegister", "userName", "user30", "passWord", "pw"));
        // signIn throws USER_ALREADY_LOGGED_IN because user30 is still logged in, and the plugin
        // answers that with true.
        assertEquals(true, call("login", "userName", "other30", "passWord", "x"));
        assertEquals(true, call("loginWithToken", "userName", "other30", "token", "x"));
        call("loginOut");
        assertEquals(false, call("login", "userName", "user30", "passWord", "wrong"));
        assertEquals(false, call("loginWithToken", "userName", "user30", "token", "wrong"));
        // "nokey" has no '#', so ChatClient.init returns false and clears the options.
        assertEquals(false, call("register", "appKey", "nokey", "tenantId", TENANT, "debug", false));
        // This fails because options are now null, so options() throws NOT_INITIALIZED before any
        // registration.
        assertEquals(false, call("userRegister", "userName", "user31", "passWord", "pw"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void messageMapsCarryTheirCodes() throws Exception {
        logIn("user32");
        call("addMessageListener");
        File image = File.createTempFile("agent", ".png");
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", image);
        // Both bodies share the ext map. The test expects the text message to carry extMsgType 2
        // for "OrderMsg" and the ext as JSON text, while the image carries no extMsgType.
        KefuServer.deliver("agent32", Map.of("msgtype", "OrderMsg"),
                new EMTextMessageBody("your order"), new EMImageMessageBody(image));
        KefuServer.deliver("agent32", null, new EMTextMessageBody("plain"), new EMCmdMessageBody("ping"));
        List<Map<String, Object>> first = (List<Map<String, Object>>) pushed("messagesDidReceiveListener").get(0);
        Map<String, Object> order = first.get(0);
        assertEquals(1, order.get("type"));
        assertEquals(2, order.get("extMsgType"));
        assertEquals("OrderMsg", new JSONObject((String) order.get("ext")).get("msgtype"));
        // convertToMessage marks received messages SUCCESS, giving status 2, the same as a
        // successful send.
        assertEquals(1, order.get("direction"));
        assertEquals(2, order.get("status"));
        assertEquals(2, first.get(1).get("type"));
        assertFalse(first.get(1).containsKey("extMsgType"));
        Map<String, Object> plain = ((List<Map<String, Object>>) pushed("messagesDidReceiveListener").get(1)).get(0);
        // A text message without ext gets extMsgType 0 and no "ext" key at all.
        assertEquals(0, plain.get("extMsgType"));
        assertFalse(plain.containsKey("ext"));
        Map<String, Object> command = ((List<Map<String, Object>>) pushed("cmdMessagesDidReceiveListener").get(0)).get(0);
        // The command delivered alongside "plain" is pushed separately, with type 7.
        assertEquals(7, command.get("type"));
    }
}
