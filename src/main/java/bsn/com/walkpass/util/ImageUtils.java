/*
 * Converts Base64 text to a Bitmap and stores Bitmaps as JPEG files in the app's private files
 * directory. Both return null on bad input or write errors instead of throwing.
 */
package bsn.com.walkpass.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
    private static final String TAG = "ImageUtils";

    /**
     * Base64 图片转 Bitmap，不是合法 Base64 或解不出图片时返回 null。
     */
    public static Bitmap stringtoBitmap(String string) {
        try {
            byte[] bytes = Base64.decode(string, Base64.DEFAULT);
            // decodeByteArray itself returns null when the bytes are not an image, so no exception
            // reaches the caller.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            BsnLog.d(TAG, "stringtoBitmap: " + e);
            return null;
        }
    }

    /**
     * 以 JPEG 存到应用的 files 目录（DisplayTV 从那里读 adv1..3.jpg），返回完整路径，失败返回 null。
     */
    public static String saveBitmapToFiles(Context context, Bitmap bitmap, String fileName) {
        if (bitmap == null) {
            return null;
        }
        // An existing file with the same name is overwritten.
        File file = new File(context.getFilesDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps the most detail, at the largest file size.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            BsnLog.d(TAG, "save " + file + " failed: " + e);
            return null;
        }
    }
}
