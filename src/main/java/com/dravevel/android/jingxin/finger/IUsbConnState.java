/*
 * Three outcomes of connecting to the device: connected, permission refused, or device not found.
 */
package com.dravevel.android.jingxin.finger;

/**
 * 指纹模块 USB 连接状态回调
 */
public interface IUsbConnState {
    void onUsbConnected();

    void onUsbPermissionDenied();

    void onDeviceNotFound();
}
