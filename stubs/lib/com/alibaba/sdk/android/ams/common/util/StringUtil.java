// Stand-in for the Alibaba Mobile Service SDK, which is not served. Only the members the app calls, written from the callers.
package com.alibaba.sdk.android.ams.common.util;

public class StringUtil {

    /**
     * True for null and for "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
