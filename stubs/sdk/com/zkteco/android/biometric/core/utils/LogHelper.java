/*
 * Stand-in for the zkteco biometric SDK's logger: writes to the Android log under tag "zkteco".
 */
package com.zkteco.android.biometric.core.utils;

import android.util.Log;

public class LogHelper {
    public static void d(String msg) {
        Log.d("zkteco", msg);
    }
}
