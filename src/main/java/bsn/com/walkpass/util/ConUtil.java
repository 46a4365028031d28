/*
 * Keeps a random identifier in private preferences, so later calls return the same value until the
 * app's data is cleared.
 */
package bsn.com.walkpass.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class ConUtil {

    /**
     * 本机的 UUID（联网授权用）：第一次生成后存在 SharedPreferences 里，以后一直返回同一个。
     */
    public static String getUUIDString(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ConUtil", Context.MODE_PRIVATE);
        String uuid = sp.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // apply() writes asynchronously, but later calls in this process already read the new
            // value from the in-memory preferences.
            sp.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }
}
