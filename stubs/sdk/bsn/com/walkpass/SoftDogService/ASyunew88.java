// Stand-in for the USB dongle SDK class ASyunew88 used by USBKEY_A88: there is no dongle here.
// FindPort returns no device, and every read sets a non-zero last error, so USBKEY_A88 reports
// DogStatus(false, nosoftdog). It never reports a found dongle: the licence check stays in force.
package bsn.com.walkpass.SoftDogService;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class ASyunew88 {
    private static final String TAG = "ASyunew88";
    /** Last error after a call to a dongle that is not there (0 would mean success). */
    private static final int ERR_NOT_FOUND = -1;
    private int lastError = 0;

    public ASyunew88(UsbManager usbManager) {
    }

    public UsbDevice FindPort(int start) {
        lastError = ERR_NOT_FOUND;
        Log.d(TAG, "FindPort(" + start + "): no dongle [stand-in]");
        return null;
    }

    public int GetID_1(UsbDevice device) {
        lastError = ERR_NOT_FOUND;
        return 0;
    }

    public int GetID_2(UsbDevice device) {
        lastError = ERR_NOT_FOUND;
        return 0;
    }

    public String YReadString(short address, short len, String passwordH, String passwordL, UsbDevice device) {
        lastError = ERR_NOT_FOUND;
        Log.d(TAG, "YReadString(" + address + ", " + len + "): no dongle [stand-in]");
        return null;
    }

    public int get_LastError() {
        return lastError;
    }
}
