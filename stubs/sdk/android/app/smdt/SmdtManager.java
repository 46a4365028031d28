// Stand-in for the board vendor's android.app.smdt.SmdtManager (system SDK of the terminal board):
// only create(Context), which SettupNetwork calls. It logs the request and touches nothing on this machine.
package android.app.smdt;

import android.content.Context;
import android.util.Log;

public class SmdtManager {
    private static final String TAG = "SmdtManager";

    private SmdtManager() {
    }

    public static SmdtManager create(Context context) {
        Log.d(TAG, "create(" + (context == null ? "null" : context.getPackageName()) + ") [stand-in]");
        return new SmdtManager();
    }
}
