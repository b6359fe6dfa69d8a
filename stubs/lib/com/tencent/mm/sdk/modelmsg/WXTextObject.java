// Stand-in for the WeChat SDK, which is not served. Only the members the app calls, written from the callers.
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;
}
