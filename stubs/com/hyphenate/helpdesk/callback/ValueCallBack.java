// Stand-in for the chat SDK: no registry serves it.
package com.hyphenate.helpdesk.callback;

/** The outcome of a request that answers a value. */
public interface ValueCallBack<T> {
    void onSuccess(T value);

    void onError(int code, String error);
}
