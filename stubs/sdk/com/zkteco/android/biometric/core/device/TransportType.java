/*
 * Stand-in for the zkteco biometric SDK's transport kinds: only the serial port is used here.
 */
package com.zkteco.android.biometric.core.device;

public enum TransportType {
    SERIALPORT
}
