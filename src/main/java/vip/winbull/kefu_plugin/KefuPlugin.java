/*
 * Bridges Flutter method calls on the "ease_kefu" channel to static methods of EaseKefuHandler.
 * The engine binding is only stored on engine attach; the channel is created, and both handler
 * classes receive the activity, when an activity attaches, so calls work only after both steps.
 * onMethodCall picks the handler by method name and passes it the call and result, leaving the
 * reply to that handler. Channel and activity are static, so they are shared by every instance of
 * the plugin.
 */
package vip.winbull.kefu_plugin;

import android.app.Activity;

import com.example.win_bull_app.handler.EaseKefuHandler;
import com.example.win_bull_app.handler.EaseKefuResponseHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class KefuPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

  private static MethodChannel channel;
  private FlutterPlugin.FlutterPluginBinding flutterPluginBinding;

  private static Activity activity;

  private static final String mChannelName = "ease_kefu";

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    // Saved for onAttachedToActivity, which needs its messenger to build the channel.
    this.flutterPluginBinding = flutterPluginBinding;
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
     // The channel is null if no activity ever attached; only its handler is removed, while the
     // static channel and activity remain.
     if (channel != null) channel.setMethodCallHandler(null);
     flutterPluginBinding = null;
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    activity = binding.getActivity();
    // Reads flutterPluginBinding, so this relies on onAttachedToEngine having run and
    // onDetachedFromEngine not yet; each attach replaces the static channel.
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), mChannelName);
    channel.setMethodCallHandler(this);

    EaseKefuHandler.setRegistrar(activity);
    // The response handler also gets the channel, while EaseKefuHandler receives only the
    // activity.
    EaseKefuResponseHandler.setRegistrar(activity, channel);
  }

  /**
   * Config changes keep the existing channel and activity; the reattach binding is not read.
   */
  @Override
  public void onDetachedFromActivityForConfigChanges() {

  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {

  }

  /**
   * No cleanup here, so the static activity and channel keep pointing at the last attached
   * activity.
   */
  @Override
  public void onDetachedFromActivity() {

  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    try{
      // Each case passes call and result to the EaseKefuHandler method of the same purpose, which
      // must answer result itself.
      switch (call.method) {

        case "checkPermission":
          EaseKefuHandler.checkPermission(call, result);
          break;

        case "reqPermission":
          EaseKefuHandler.reqPermission(call, result);
          break;

        case "register":
          // Init easemob
          EaseKefuHandler.registerEaseKefu(call, result);
          break;

        case "userRegister":
          // Register user
          EaseKefuHandler.userRegister(call, result);
          break;

        case "login":
          EaseKefuHandler.login (call, result);
          break;

        case "loginWithToken":
          EaseKefuHandler.loginWithToken (call, result);
          break;

        case "loginOut":
          EaseKefuHandler.loginOut (call, result);
          break;

        case "isLoggedInBefore":
          EaseKefuHandler.isLoggedInBefore (call, result);
          break;

        case "setServiceNumber":
          EaseKefuHandler.setServiceNumber(call, result);
          break;

        case "addConnectionListener":
          EaseKefuHandler.addConnectionListener (call, result);
          break;

        case "addMessageListener":
          EaseKefuHandler.addMessageListener (call, result);
          break;

        case "removeMessageListener":
          EaseKefuHandler.removeMessageListener (call, result);
          break;

        case "getEnterpriseWelcome":
          EaseKefuHandler.getEnterpriseWelcome (call, result);
          break;

        case "getRobotWelcome":
          EaseKefuHandler.getRobotWelcome (call, result);
          break;

        case "createTxtSendMessage":
          EaseKefuHandler.createTxtSendMessage (call, result);
          break;

        case "createImageSendMessage":
          EaseKefuHandler.createImageSendMessage (call, result);
          break;

        case "getMessages":
          EaseKefuHandler.getMessages (call, result);
          break;
        
        case "getUnreadMessagesCount":
          EaseKefuHandler.getUnreadMessagesCount (call, result);
          break;

        case "markConversationsAsRead":
          EaseKefuHandler.markConversationsAsRead(call, result);
          break;

        case "removeMessage":
          EaseKefuHandler.removeMessage (call, result);
          break;

        case "removeAllMessage":
          EaseKefuHandler.removeAllMessage(call, result);
          break;

        case "getCurrentSessionId":
          EaseKefuHandler.getCurrentSessionId(call, result);
          break;

        default:
          // Unknown method names get the standard not-implemented reply.
          result.notImplemented();
      }
    }catch (Exception e){
      // Only exceptions thrown synchronously by a handler reach here; they are reported with the
      // exception's simple class name as the error code, its message as the error message and no
      // details.
      result.error(e.getClass().getSimpleName(), e.getMessage(), null);
    }

  }
}
