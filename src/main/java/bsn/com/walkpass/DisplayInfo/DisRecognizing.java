/*
 * Switches the R.id.recognizing_watiting layout between shown and gone to signal that recognition
 * is running; the constructor hides it, so it stays hidden until show is called.
 */
package bsn.com.walkpass.DisplayInfo;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import bsn.com.walkpass.R;

public class DisRecognizing {
    private LinearLayout recognizing_watiting;

    public DisRecognizing(Context context) {
        // The context must be the Activity holding this layout, or the cast throws
        // ClassCastException.
        recognizing_watiting = ((Activity) context).findViewById(R.id.recognizing_watiting);
        recognizing_watiting.setVisibility(View.GONE);
    }

    //正在识别
    public void show() {
        recognizing_watiting.setVisibility(View.VISIBLE);
    }


    public void dismiss() {
        recognizing_watiting.setVisibility(View.GONE);
    }
}
