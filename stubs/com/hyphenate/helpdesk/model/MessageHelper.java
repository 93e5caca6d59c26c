// Stand-in for the chat SDK: no registry serves it.
// The stand-in's own rule: a message's ext names its extension type under the key "msgtype", as
// the name of an ExtMsgType constant, e.g. {"msgtype": "OrderMsg"}. A message with no ext, no such
// key or another value is a GeneralMsg.
package com.hyphenate.helpdesk.model;

import com.hyphenate.chat.Message;

import java.util.Map;

public class MessageHelper {
    public enum ExtMsgType {
        GeneralMsg, EvaluationMsg, OrderMsg, TrackMsg, FormMsg, RobotMenuMsg, ArticlesMsg,
        ToCustomServiceMsg, BigExpressionMsg, RobotCommentInviteMsg
    }

    public static ExtMsgType getMessageExtType(Message message) {
        Map<String, Object> ext = message.ext();
        Object name = ext == null ? null : ext.get("msgtype");
        for (ExtMsgType type : ExtMsgType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return ExtMsgType.GeneralMsg;
    }
}
