/*
 * Stand-in for the zkteco ID card reader SDK's factory: makes a reader for the serial device named
 * by the parameter "param.key.serialname" (see IDCardReader).
 */
package com.zkteco.android.biometric.module.idcard;

import android.content.Context;

import com.zkteco.android.biometric.core.device.TransportType;

import java.util.Map;

public class IDCardReaderFactory {
    public static IDCardReader createIDCardReader(Context context, TransportType type, Map<String, Object> params) {
        return new IDCardReader(String.valueOf(params.get("param.key.serialname")));
    }
}
