/*
 * Groups unrelated device helpers: running shell commands, setting the system clock, checking a
 * visitor's time window, encoding and cropping Bitmaps into circles or rounded rectangles, and
 * simple view animations. The methods share no state. Failures are logged and turned into -1,
 * false or null rather than thrown, except in the animation helpers, which need a non-null view.
 */
package bsn.com.walkpass.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class util {
    private static final String TAG = "util";

    /** Face++ 云端 api_key / api_secret */
    public static final String API_KEY = "YOUR_API_KEY";
    public static final String API_SECRET = "YOUR_API_SECRET";

    /**
     * 执行 shell 命令：isRoot 时在 su 里执行，否则在 sh 里；每条命令一行写到 stdin，最后 exit，等它结束。
     * 输出写到日志。返回退出码，启动失败返回 -1。
     */
    public static int execCommand(String[] commands, boolean isRoot) {
        try {
            // Merging stderr into stdout lets one reader drain both, so the child cannot block on
            // a full error pipe.
            Process process = new ProcessBuilder(isRoot ? "su" : "sh").redirectErrorStream(true).start();
            OutputStream os = process.getOutputStream();
            for (String command : commands) {
                // Null entries are skipped rather than written as the word null.
                if (command != null) {
                    os.write((command + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
            // exit makes the shell end after the last command, and closing stdin also gives it end
            // of input, so the read loop below can finish.
            os.write("exit\n".getBytes(StandardCharsets.UTF_8));
            os.flush();
            os.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // Draining all output before waitFor keeps the process from stalling on a full pipe.
            while ((line = reader.readLine()) != null) {
                BsnLog.d(TAG, "execCommand: " + line);
            }
            // A bare exit returns the status of the last command run, so 0 means the last command
            // succeeded.
            return process.waitFor();
        } catch (Exception e) {
            BsnLog.d(TAG, "execCommand failed: " + e);
            return -1;
        }
    }

    /**
     * 用 "yyyy-MM-dd HH:mm:ss" 设置系统时钟（SystemClock.setCurrentTimeMillis，需要系统权限）。
     */
    public static boolean setDateTime(String datetime) {
        try {
            // Parsed in the default time zone, so the string is read as local time.
            long when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(datetime).getTime();
            // The platform returns false when it refuses the change.
            return SystemClock.setCurrentTimeMillis(when);
        } catch (ParseException | RuntimeException e) {
            BsnLog.d(TAG, "setDateTime " + datetime + " failed: " + e);
            return false;
        }
    }

    /**
     * 访客角色的通行时段判断。now 和 visitDateTime（预约日期 + 预约时刻）为 "yyyy-MM-dd HH:mm:ss"；startTime/stopTime
     * 为角色（Ivs_RoleRight.V_StartTimes/V_StopTimes）允许在预约时刻之前/之后通行的分钟数。now 在
     * [visitDateTime - startTime 分钟, visitDateTime + stopTime 分钟] 内时返回 true，无法解析时返回 false。
     */
    public static boolean CompareDateTime(String now, String visitDateTime, String stopTime, String startTime) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            long t = format.parse(now.trim()).getTime();
            long visit = format.parse(visitDateTime.trim()).getTime();
            // Example: with visit 10:00:00, startTime 30 and stopTime 15, the window is 09:30:00
            // to 10:15:00 inclusive, so now 10:15:00 gives true and 10:15:01 gives false.
            // Non-numeric minutes throw NumberFormatException and give false.
            return t >= visit - Long.parseLong(startTime.trim()) * 60000
                    && t <= visit + Long.parseLong(stopTime.trim()) * 60000;
        } catch (ParseException | RuntimeException e) {
            BsnLog.d(TAG, "CompareDateTime: " + e);
            return false;
        }
    }

    /**
     * JPEG（质量 100）编码，bitmap 为 null 时返回 null。
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // compress writes into memory here, so no IOException can arise.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /**
     * 取中间的正方形裁成圆形头像（新 Bitmap，原图不动），source 为 null 时返回 null。
     */
    public static Bitmap createCircleImage(Bitmap source) {
        if (source == null) {
            return null;
        }
        // Example: a 400x300 source gives size 300, and the crop starts at left 50, top 0.
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The circle is drawn first as a mask. SRC_IN then keeps source pixels only where the mask
        // is opaque, so everything outside the circle stays transparent.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (source.getWidth() - size) / 2;
        int top = (source.getHeight() - size) / 2;
        canvas.drawBitmap(source, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return target;
    }

    /**
     * 圆角（半径 roundPx 像素）的新 Bitmap，原图不动，bitmap 为 null 时返回 null。
     */
    public static Bitmap getRoundCornerImage(Bitmap bitmap, int roundPx) {
        if (bitmap == null) {
            return null;
        }
        Bitmap target = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Same mask technique: the rounded rectangle is drawn first, then the bitmap drawn with
        // SRC_IN keeps only what falls inside it.
        canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return target;
    }

    /**
     * 以 View 中心缩放，500 ms。
     */
    public static void setViewScaleAnimation(View view, float fromX, float toX, float fromY, float toY) {
        ScaleAnimation animation = new ScaleAnimation(fromX, toX, fromY, toY,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(500);
        view.startAnimation(animation);
    }

    public static void setViewAlphaAnimation(View view, float fromAlpha, float toAlpha, long duration) {
        // As with the scale helper, the view returns to its own alpha when the animation ends,
        // since fillAfter is not set.
        AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
        animation.setDuration(duration);
        view.startAnimation(animation);
    }
}
