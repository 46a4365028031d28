/*
 * Stand-in for the zkteco ID card reader SDK's exception: an error code and a message; the
 * internal error code is always 0.
 */
package com.zkteco.android.biometric.module.idcard.exception;

public class IDCardReaderException extends Exception {
    private final int errorCode;

    public IDCardReaderException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getInternalErrorCode() {
        return 0;
    }
}
