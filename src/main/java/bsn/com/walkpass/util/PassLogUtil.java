/*
 * Appends timestamped lines to one text log on external storage.
 */
package bsn.com.walkpass.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 通行记录日志：每条记录追加一行 "yyyy-MM-dd HH:mm:ss 内容" 到外部存储根目录下的 PassLog.txt。
 */
public class PassLogUtil {
    private static final String TAG = "PassLogUtil";
    private static final String FileName = "PassLog.txt";

    /**
     * Synchronized, so lines from several threads in this process are written whole and never
     * interleave. The file is opened, appended to and closed on every call.
     */
    public static synchronized void log(String msg) {
        File file = new File(Environment.getExternalStorageDirectory(), FileName);
        // Stamps the time of the call in the default time zone.
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + msg + "\n";
        // true opens the file in append mode and creates it if absent. Write failures, such as
        // missing storage permission, are only logged.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            writer.write(line);
        } catch (IOException e) {
            BsnLog.d(TAG, "write " + file + " failed: " + e);
        }
    }
}
