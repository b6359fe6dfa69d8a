// Stand-in for the Alibaba Mobile Service SDK, which is not served. Only the members the app calls, written from the callers.
package com.alibaba.sdk.android.push;

/**
 * Told the outcome of a push service call; the app passes none.
 */
public interface CommonCallback {
}
