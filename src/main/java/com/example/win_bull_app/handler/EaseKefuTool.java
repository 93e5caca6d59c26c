/*
 * Converts helpdesk Message objects into plain maps that a Flutter channel can carry. Each map
 * flattens the body, the ext data, the addressing, the direction and the status into int and
 * String fields. getMessageMap builds both channel replies and pushed events, and getExtMsgType
 * gives text messages a numeric subtype.
 */
package com.example.win_bull_app.handler;

import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.Message;
import com.hyphenate.helpdesk.model.MessageHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EaseKefuTool {

    /**
     * The type codes are TXT 1, IMAGE 2 and CMD 7. Any other type gets no type or body fields, but
     * still receives the common fields added after the switch.
     */
    public static Map<String, Object> getMessageMap(Message message) {
        Map<String, Object> map = new HashMap<>();
        Message.Type type = message.getType();
        switch (type) {
            case TXT:
                EMTextMessageBody textBody = (EMTextMessageBody) message.body();
                map.put("content", textBody.getMessage());
                map.put("type", 1);
                // extMsgType is computed only for text messages.
                map.put("extMsgType", getExtMsgType(message));
                break;
            case IMAGE:
                map.put("type", 2);
                EMImageMessageBody imageBody = (EMImageMessageBody) message.body();
                map.put("remotePath", imageBody.getRemoteUrl());
                map.put("localPath", imageBody.getLocalUrl());
                map.put("height", imageBody.getHeight());
                map.put("width", imageBody.getWidth());
                break;
            case CMD:
                EMCmdMessageBody cmdMessageBody = (EMCmdMessageBody) message.body();
                map.put("type", 7);
                map.put("action", cmdMessageBody.action());
                break;

            default:
        }

        Map<String, Object> extMap = message.ext();
        if (extMap != null) {
            // The ext map is serialised to a JSON string; for example, {k=1} becomes "{\"k\":1}".
            // The ext key is left out when ext is null.
            JSONObject object = new JSONObject(extMap);
            map.put("ext", object.toString());
        }
        map.put("messageId", message.messageId());
        map.put("from", message.from());
        map.put("to", message.to());
        // The time is sent as a decimal string; for example, 12345 becomes "12345".
        map.put("messageTime", String.valueOf(message.messageTime()));
        // SEND maps to 0, and every other direction maps to 1.
        if (message.direct() == Message.Direct.SEND) {
            map.put("direction", 0);
        } else {
            map.put("direction", 1);
        }

        Message.Status status = message.status();
        // The status codes are CREATE 0, INPROGRESS 1, SUCCESS 2 and FAIL 3. Any other status
        // leaves the status key out.
        switch (status) {
            case CREATE:
                map.put("status", 0);
                break;
            case INPROGRESS:
                map.put("status", 1);
                break;
            case SUCCESS:
                map.put("status", 2);
                break;
            case FAIL:
                map.put("status", 3);
                break;
            default:
        }

        return map;
    }

    /**
     * Maps the nine listed ext subtypes to 1 through 9. Any other value keeps the starting code 0.
     */
    public static int getExtMsgType(Message message) {
        int code = 0;
        MessageHelper.ExtMsgType type = MessageHelper.getMessageExtType(message);
        switch (type) {
            case EvaluationMsg:
                code = 1;
                break;
            case OrderMsg:
                code = 2;
                break;
            case TrackMsg:
                code = 3;
                break;
            case FormMsg:
                code = 4;
                break;
            case RobotMenuMsg:
                code = 5;
                break;
            case ArticlesMsg:
                code = 6;
                break;
            case ToCustomServiceMsg:
                code = 7;
                break;
            case BigExpressionMsg:
                code = 8;
                break;
            case RobotCommentInviteMsg:
                code = 9;
                break;
            default:
        }
        return code;
    }


}
