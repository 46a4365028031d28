/*
 * Shows and hides one image from the Activity's layout, making it visible as soon as the object is
 * built.
 */
package bsn.com.walkpass.DisplayInfo;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import bsn.com.walkpass.R;
import bsn.com.walkpass.util.util;

public class DisplayNormal {
	private static final String TAG = "DisplayNormal";
	private ImageView dis_normal;

	public DisplayNormal(Context context){
		Activity activity = (Activity) context;
		dis_normal = activity.findViewById(R.id.dis_normal);
		dis_normal.setVisibility(View.VISIBLE);
	}
	
	public void show(){
		// The visibility check keeps repeated show calls from restarting the 500 ms fade-in from
		// transparent to opaque.
		if(dis_normal.getVisibility() != View.VISIBLE){
			dis_normal.setVisibility(View.VISIBLE);
			util.setViewAlphaAnimation(dis_normal, 0f, 1.0f, 500);
		}
	}
	
	public void dismiss(){
		dis_normal.setVisibility(View.GONE);
	}
}
