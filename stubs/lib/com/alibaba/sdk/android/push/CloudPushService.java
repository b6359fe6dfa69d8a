// Stand-in for the Alibaba Mobile Service SDK, which is not served. Only the members the app calls, written from the callers.
package com.alibaba.sdk.android.push;

/**
 * The push service that an account is bound to so that it gets its notifications.
 */
public interface CloudPushService {

    void bindAccount(String account, CommonCallback callback);

    void unbindAccount(CommonCallback callback);
}
