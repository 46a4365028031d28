/*
 * Formats an epoch-millisecond string with a pattern the caller supplies, in the default time
 * zone; a non-numeric string throws NumberFormatException.
 */
package bsn.com.walkpass.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Datetimeutil {

    /**
     * 把毫秒时间戳（字符串）按 pattern 格式化，例如 setTimeType("" + System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")。
     */
    public static String setTimeType(String time, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(Long.parseLong(time)));
    }
}
