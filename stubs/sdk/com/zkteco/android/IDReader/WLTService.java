/*
 * Stand-in for the zkteco ID card photo decoder: the stand-in reader already carries the photo as
 * a finished image file (BMP/JPEG/PNG bytes from the record's Base64 "photo" field), so wlt2Bmp
 * copies it into the output buffer unchanged. imgLength is room for a 102x126 24-bit BMP.
 */
package com.zkteco.android.IDReader;

public class WLTService {
    public static final int imgLength = 102 * 126 * 3 + 54;

    /** @return 1 when the photo was copied, 0 when it is empty or too large for bmp */
    public static int wlt2Bmp(byte[] wlt, byte[] bmp) {
        if (wlt == null || wlt.length == 0 || wlt.length > bmp.length) {
            return 0;
        }
        System.arraycopy(wlt, 0, bmp, 0, wlt.length);
        return 1;
    }
}
