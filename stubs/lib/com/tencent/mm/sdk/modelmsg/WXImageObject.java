// Stand-in for the WeChat SDK, which is not served. Only the members the app calls, written from the callers.
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

/**
 * An image message. The stand-in sends nothing, so the bitmap is not kept.
 */
public class WXImageObject implements WXMediaMessage.IMediaObject {

    public WXImageObject(Bitmap bitmap) {
    }
}
