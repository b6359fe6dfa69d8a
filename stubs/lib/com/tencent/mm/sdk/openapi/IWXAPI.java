// Stand-in for the WeChat SDK, which is not served. Only the members the app calls, written from the callers.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/**
 * The app's handle on WeChat.
 */
public interface IWXAPI {

    boolean registerApp(String appId);

    /**
     * Returns false when the request was not handed to WeChat.
     */
    boolean sendReq(SendMessageToWX.Req req);
}
