// Stand-in for the WeChat SDK, which is not served. Only the members the app calls, written from the callers.
package com.tencent.mm.sdk.modelmsg;

public class SendMessageToWX {

    /**
     * A message to send to a chat (WXSceneSession) or to Moments (WXSceneTimeline).
     */
    public static class Req {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public String transaction;
        public WXMediaMessage message;
        public int scene;
    }
}
