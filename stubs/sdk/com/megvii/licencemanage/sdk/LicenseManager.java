// Stand-in for the Face++ licence manager com.megvii.licencemanage.sdk.LicenseManager: it always refuses.
// authTime() says no valid licence is stored, and setLicense() rejects whatever the cloud answers, so
// IDCFaceCompare logs "auth failed" and goes on as written.
package com.megvii.licencemanage.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class LicenseManager {
    private static final String TAG = "LicenseManager";
    private long authTime;
    private String lastError = "";

    public LicenseManager(Context context) {
    }

    public void setAuthTime(long authTime) {
        this.authTime = authTime;
    }

    /** The request text sent to the licence server: device uuid, days and API ids. */
    public String getContent(String uuid, int duration, long[] apiNames) {
        lastError = "";
        return "uuid=" + uuid + ";duration=" + duration + ";api=" + Arrays.toString(apiNames);
    }

    public String getLastError() {
        return lastError;
    }

    public boolean authTime() {
        lastError = "no licence stored (auth time " + authTime + " ms)";
        return false;
    }

    public boolean setLicense(String license) {
        lastError = "licence refused";
        Log.d(TAG, "setLicense: refused [stand-in]");
        return false;
    }
}
