// Stand-in for the Face++ offline SDK class com.megvii.facepp.sdk.Facepp: only the two static calls
// IDCFaceCompare.onLineAuth makes. No SDK licence here, so the API has no time left to run.
package com.megvii.facepp.sdk;

import android.content.Context;

public class Facepp {
    /** Stand-in id of the licensed API, put into the licence request. */
    private static final long API_NAME = 1L;

    public static int getApiExpication(Context context) {
        return 0;
    }

    public static long getApiName() {
        return API_NAME;
    }
}
