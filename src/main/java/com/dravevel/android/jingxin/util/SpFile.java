/*
 * Reads and writes string settings in one private preferences file through the global Application
 * context, so it works only after BaseApplication.onCreate has run.
 */
package com.dravevel.android.jingxin.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dravevel.android.jingxin.ui.BaseApplication;

/**
 * SharedPreferences（文件 "SpFile"）存取，没有的键读出 ""。
 */
public class SpFile {

    private static SharedPreferences sp() {
        return BaseApplication.getAppContext().getSharedPreferences("SpFile", Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        // apply() saves asynchronously, but a getString right after it already sees the new value.
        sp().edit().putString(key, value).apply();
    }

    public static String getString(String key) {
        return sp().getString(key, "");
    }
}
