// Stand-in for the chat SDK: no registry serves it.
package com.hyphenate.helpdesk.callback;

/** The outcome of a request that answers no value. */
public interface Callback {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
