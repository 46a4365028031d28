/*
 * Chooses among three person-display modes and forwards calls to whichever is active: dis_type 1
 * is the portrait small panel, 0 is the landscape small panel, and any other value is the TV
 * display. The mode is read from SysSettings when the singleton is built and kept in a static
 * field. Every showTitle, showPersonInfo and onFinish call dispatches on that mode. It also keeps
 * four device-error icons and their enclosing frame in step, showing the frame whenever any icon
 * is not GONE.
 */
package bsn.com.walkpass.DisplayInfo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import bsn.com.walkpass.Constants;
import bsn.com.walkpass.R;
import bsn.com.walkpass.SysSettings.SysSettings;

public class DisplayInfo {
	private static final String TAG = "DisplayInfo";
	
	private LinearLayout disp_tv;
	private LinearLayout disp_smallpanel_portrait;
	private LinearLayout disp_smallpanel_landscape;
	private LinearLayout disp_tverror_widget;
	private FrameLayout disp_tverror;
	
	private ImageView tv_controller_error;
	private ImageView tv_database_error;
	private ImageView tv_idcreader_error;
	private ImageView key_error;
	
	/**
	 * Static, so the mode survives onFinish; it is re-read when a new instance is built.
	 */
	private static int dispType;
	private static Context mContext = null;
	private static DisplayInfo displayInfo = null;
	
	/**
	 * The Context must be an Activity holding every id looked up below. All error icons and the
	 * frame start hidden.
	 */
	public DisplayInfo(Context context){
		mContext = context;
		Activity activity = (Activity) context;
		disp_tv = activity.findViewById(R.id.disp_tv);
		disp_smallpanel_portrait = activity.findViewById(R.id.disp_smallpanel_portrait);
		disp_smallpanel_landscape = activity.findViewById(R.id.disp_smallpanel_landscape);
		disp_tverror_widget = activity.findViewById(R.id.disp_tverror_widget);
		disp_tverror = activity.findViewById(R.id.disp_tverror);
		tv_controller_error = activity.findViewById(R.id.tv_controller_error);
		tv_database_error = activity.findViewById(R.id.tv_database_error);
		tv_idcreader_error = activity.findViewById(R.id.tv_idcreader_error);
		key_error = activity.findViewById(R.id.key_error);
		tv_controller_error.setVisibility(View.GONE);
		tv_database_error.setVisibility(View.GONE);
		tv_idcreader_error.setVisibility(View.GONE);
		key_error.setVisibility(View.GONE);
		disp_tverror.setVisibility(View.GONE);
		// Reads the saved settings once; the SysSettings object is finished right after dis_type
		// is taken.
		SysSettings sysSettings = new SysSettings(mContext);
		Constants.NormalSetInfo normalSetInfo = sysSettings.getNormalSetInfo();
		setDispType(normalSetInfo.dis_type);
		sysSettings.onFinish();
	}
	
	public static DisplayInfo getInstance(Context context){
		mContext = context;
		if(displayInfo == null){
			displayInfo = new DisplayInfo(mContext);
		}
		return displayInfo;
	}
	
	/**
	 * Finishes only the display matching the current mode, then clears the singleton so the next
	 * getInstance re-reads the settings.
	 */
	public void onFinish(){
		if(dispType == 1){
			DispSmallPanelPortrait.getInstance(mContext).onFinish();
		}
		else if(dispType == 0){
			DispSmallPanelLanscape.getInstance(mContext).onFinish();
		}
		else{
			DisplayTV.getInstance(mContext).onFinish();
		}
		displayInfo = null;
	}
	
	/**
	 * Shows only the chosen area and finishes the other displays. Each getInstance(...).onFinish()
	 * pair first creates that display if none exists, binding its views, then clears its singleton
	 * again.
	 */
	public void setDispType(int type){
		dispType = type;
		if(type == 1){//显示区类型
			disp_tv.setVisibility(View.GONE);
			disp_smallpanel_landscape.setVisibility(View.GONE);
			disp_smallpanel_portrait.setVisibility(View.VISIBLE);
			DispSmallPanelLanscape.getInstance(mContext).onFinish();
			DisplayTV.getInstance(mContext).onFinish();
		}
		else if(type == 0){//显示区类型
			disp_tv.setVisibility(View.GONE);
			disp_smallpanel_landscape.setVisibility(View.VISIBLE);
			disp_smallpanel_portrait.setVisibility(View.GONE);
			DispSmallPanelPortrait.getInstance(mContext).onFinish();
			DisplayTV.getInstance(mContext).onFinish();
		}
		else{
			disp_tv.setVisibility(View.VISIBLE);
			disp_smallpanel_landscape.setVisibility(View.GONE);
			disp_smallpanel_portrait.setVisibility(View.GONE);
			DisplayTV.getInstance(mContext).init();
			DispSmallPanelLanscape.getInstance(mContext).onFinish();
			DispSmallPanelPortrait.getInstance(mContext).onFinish();
		}
	}
	
	//显示设备异常情况
	public void showDevError(int type, int isVisible){
		// isVisible goes straight to setVisibility, so it must be View.VISIBLE, INVISIBLE or GONE.
		// A type matching none of the four constants changes no icon but still re-evaluates the
		// frame.
		if(type == Constants.NET_CTR){
			tv_controller_error.setVisibility(isVisible);
		}
		else if(type == Constants.NET_SQL){
			tv_database_error.setVisibility(isVisible);
		}
		else if(type == Constants.NET_READER){
			tv_idcreader_error.setVisibility(isVisible);
		}
		else if(type == Constants.NET_SOFTDOG){
			key_error.setVisibility(isVisible);
		}
		// Only GONE counts as hidden, so an icon set to INVISIBLE keeps the error frame shown.
		if(	(tv_controller_error.getVisibility() == View.GONE)
		&&	(tv_database_error.getVisibility() == View.GONE)
		&&	(tv_idcreader_error.getVisibility() == View.GONE)
		&&	(key_error.getVisibility() == View.GONE)){
			disp_tverror.setVisibility(View.GONE);
		}
		else{
			disp_tverror.setVisibility(View.VISIBLE);
			// In portrait mode the error widget is turned 90 degrees; the other modes keep it
			// upright.
			if(dispType == 1){
				disp_tverror_widget.setRotation(90f);
			}
			else{
				disp_tverror_widget.setRotation(0f);
			}
		}
	}
	
	/**
	 * True exactly when the error frame is visible, which after showDevError means at least one
	 * icon is not GONE.
	 */
	public boolean containtError(){
		if(disp_tverror.getVisibility() == View.VISIBLE){
			return true;
		}
		return false;
	}
	
	/**
	 * 显示文字标题
	 */
	public void showTitle(String title){
		if(dispType == 1){
			DispSmallPanelPortrait.getInstance(mContext).showTitle(title);
		}
		else if(dispType == 0){
			DispSmallPanelLanscape.getInstance(mContext).showTitle(title);
		}
		else{
			DisplayTV.getInstance(mContext).showTitle(title);
		}
	}
	
	/**
	 * 显示人员信息
	 */
	public void showPersonInfo(Bitmap imageView, String name, String department, String recognizeType, boolean isRecognize, final String reason, String datetime){
		if(dispType == 1){//显示区类型
			DispSmallPanelPortrait.getInstance(mContext).showPersonInfo(imageView, name, department, recognizeType, isRecognize, reason, datetime);
		}
		else if(dispType == 0){//显示区类型
			DispSmallPanelLanscape.getInstance(mContext).showPersonInfo(imageView, name, department, recognizeType, isRecognize, reason, datetime);
		}
		else{
			DisplayTV.getInstance(mContext).showPersonInfo(imageView, name, department, recognizeType, isRecognize, reason, datetime);
		}
	}
	
	/**
	 * 显示设备信息
	 */
	public void showDevicesInfo(Constants.DeviceInfo deviceInfo, Constants.SqlSettingsInfo sqlSettingsInfo, Constants.NormalSetInfo normalSetInfo){
		// Device info always goes to DispDevicesInfo, whatever the display mode.
		DispDevicesInfo.getInstance(mContext).show(deviceInfo, sqlSettingsInfo, normalSetInfo);
	}
	
	/**
	 * 显示广告
	 */
	public void setAdv(){
		// Adverts are always sent to DisplayTV, even in the small-panel modes.
		DisplayTV.getInstance(mContext).setAdv();
	}
	
}
