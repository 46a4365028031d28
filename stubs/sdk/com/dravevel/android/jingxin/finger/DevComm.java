/*
 * Stand-in for the fingerprint sensor's USB link: no sensor is present here, so opening reports
 * "device not found" and every command returns 2 (communication error).
 */
package com.dravevel.android.jingxin.finger;

import android.content.Context;

public class DevComm {
    private static final int ERR_COMM = 2;
    private final IUsbConnState listener;

    public DevComm(Context context, IUsbConnState listener) {
        this.listener = listener;
    }

    public boolean IsInit() {
        return false;
    }

    public boolean OpenComm() {
        listener.onDeviceNotFound();
        return false;
    }

    public int Run_TestConnection() { return ERR_COMM; }
    public int Run_GetDeviceInfo(String[] info) { return ERR_COMM; }
    public int Run_GetImage() { return ERR_COMM; }
    public int Run_UpImage(int type, byte[] image, int[] width, int[] height) { return ERR_COMM; }
    public int Run_Generate(int buffer) { return ERR_COMM; }
}
