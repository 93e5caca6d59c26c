// Stand-in for the chat SDK: no registry serves it.
package com.hyphenate.chat;

import android.graphics.BitmapFactory;

import java.io.File;

/** An image file, with its own size; the server gives it a remote URL when it takes the file. */
public class EMImageMessageBody extends EMMessageBody {
    private final String localUrl;
    private final int width;
    private final int height;
    String remoteUrl;

    public EMImageMessageBody(File imageFile) {
        super(Message.Type.IMAGE);
        localUrl = imageFile.getPath();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(localUrl, bounds);
        width = bounds.outWidth;
        height = bounds.outHeight;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
