/*
 * Sends messages at Log.d level under the caller's tag.
 */
package bsn.com.walkpass.util;

import android.util.Log;

/**
 * walkpass 的日志出口，写到 android.util.Log。
 */
public class BsnLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
