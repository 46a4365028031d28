/*
 * Drives the portrait small-panel display. It binds a title, a card container and an advert image
 * from the current Activity, hides the advert while person cards are shown, and brings it back ten
 * seconds after the latest card. Each showPersonInfo shrinks the existing cards, posts their
 * removal through a Handler, then inflates a legal or illegal card narrowed to 94% width and grows
 * it in. One shared instance lives until onFinish clears the Handler and the singleton.
 */
package bsn.com.walkpass.DisplayInfo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bsn.com.walkpass.R;
import bsn.com.walkpass.util.util;

public class DispSmallPanelPortrait {
	private static final String TAG = "DispSmallPanelPortrait";
	/**
	 * Handler message codes: RemoveView carries the card View to drop in obj, and DismissPerson
	 * restores the advert image.
	 */
	private static final int RemoveView = 1000;
	private static final int DismissPerson = 1001;
	private RotateTextView headtitle_portail;
	private LinearLayout person_widget_portrait;
	private ImageView adv_smallpanel_portrait;
    private Handler mHandler;
	/**
	 * Set by getInstance after construction and replaced on every call; the constructor itself
	 * never reads it.
	 */
	private static Context mContext = null;
	private static DispSmallPanelPortrait dispSmallPanelPortrait = null;
	
	public DispSmallPanelPortrait(Context context){
		Log.d(TAG, " init .... ");
		// The Context must be an Activity whose content already holds the three ids below.
		Activity activity = (Activity) context;
		headtitle_portail = activity.findViewById(R.id.headtitle_portail);
		person_widget_portrait = activity.findViewById(R.id.person_widget_portrait);
		adv_smallpanel_portrait = activity.findViewById(R.id.adv_smallpanel_portrait);
		adv_smallpanel_portrait.setVisibility(View.VISIBLE);
		
		inithandler();
	}
	
	/**
	 * Cancels both pending message kinds and removes only the first card. After this, mHandler is
	 * null, so this instance must not receive showPersonInfo again.
	 */
	public void onFinish(){
		if(mHandler.hasMessages(RemoveView)){
			mHandler.removeMessages(RemoveView);
		}
		if(mHandler.hasMessages(DismissPerson)){
			mHandler.removeMessages(DismissPerson);
		}
		mHandler = null;
		person_widget_portrait.removeView(person_widget_portrait.getChildAt(0));
		dispSmallPanelPortrait = null;
	}
	
	/**
	 * Creates the panel only when none exists; a later call with another Context changes mContext
	 * but not the bound views.
	 */
	public static DispSmallPanelPortrait getInstance(Context context){
		if(dispSmallPanelPortrait == null){
			dispSmallPanelPortrait = new DispSmallPanelPortrait(context);
		}
		mContext = context;
		return dispSmallPanelPortrait;
	}
    
	private void inithandler(){
		mHandler = new Handler(new Handler.Callback() {
    		@Override
    		public boolean handleMessage(Message msg) {
    			switch(msg.what){
    			case RemoveView:
    				person_widget_portrait.removeView((View)msg.obj);
    				break;
    			case DismissPerson:
    				adv_smallpanel_portrait.setVisibility(View.VISIBLE);
    				break;
    			}
    			// Returning false also lets the Handler's default handleMessage run, which does
    			// nothing here.
    			return false;
    		}
    	});
	}
	
	public void showTitle(String title){
		headtitle_portail.setText(title);
	}
	
	public void showPersonInfo(Bitmap imageView, String name, String department, String recognizeType, boolean isRecognize, final String reason, String datetime){
		adv_smallpanel_portrait.setVisibility(View.GONE);
		// Dropping the pending timer before re-posting restarts the ten-second countdown: cards at
		// 0 s and 7 s restore the advert at 17 s.
		if(mHandler.hasMessages(DismissPerson)){
			mHandler.removeMessages(DismissPerson);
		}
		mHandler.sendEmptyMessageDelayed(DismissPerson, 1000 * 10);
		// Read before the new card is added, so only previously shown cards are animated out.
		int viewcount = person_widget_portrait.getChildCount();				
		for(int mm = 0; mm < viewcount; mm++){
			final View viewchid = person_widget_portrait.getChildAt(mm);
			AnimationSet animationSet = new AnimationSet(true);  
	        ScaleAnimation scaleAnimation;  
	        // Shrinks each old card from full size to zero about its centre in 250 ms.
	        scaleAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f); 
	        scaleAnimation.setDuration(250);  
	        animationSet.addAnimation(scaleAnimation); 
	        viewchid.startAnimation(animationSet);
	        animationSet.setAnimationListener(new Animation.AnimationListener() {
	        	@Override  
                public void onAnimationStart(Animation animation) {   
                }   
	        	@Override  
                public void onAnimationRepeat(Animation animation) {   
                }   
	        	@Override  
                public void onAnimationEnd(Animation animation) {
	        		// The removal is queued on the Handler, so the view leaves the container in a
	        		// later message rather than inside the animation callback.
	        		Message message = new Message();
	        		message.what = RemoveView;  
                    message.obj = viewchid; 
                    if (mHandler != null) { // null once onFinish has run
                        mHandler.sendMessage(message);
                    }
                }  
            });
		}
		View view = null;
		// reason must be non-null. Only an exact match with the success string selects the
		// legal-person layout; otherwise the reason text appears on the illegal-person card.
		if(reason.equals(mContext.getString(R.string.success))){//合法人员
			view = LayoutInflater.from(mContext).inflate(R.layout.legalperson_big, null);
			// Narrows only the width. The grow animation below multiplies with this, so the card
			// ends at 0.94 of its width.
			view.setScaleX(0.94f);
			final TextView legalperson_name = view.findViewById(R.id.legalperson_name);
			final TextView legalperson_department = view.findViewById(R.id.legalperson_department);
			final TextView legalperson_recgtype = view.findViewById(R.id.legalperson_recgtype);
			TextView legalperson_datetime = view.findViewById(R.id.legalperson_datetime);
			ImageView legalperson_img = view.findViewById(R.id.legalperson_img);
			legalperson_img.setImageBitmap(util.createCircleImage(imageView));
			legalperson_name.setText(name);
			legalperson_recgtype.setText(recognizeType);
			legalperson_department.setText(department);
			legalperson_datetime.setText(datetime);				
		}
		else{//非法人员
			view = LayoutInflater.from(mContext).inflate(R.layout.illegalperson_big, null);
			view.setScaleX(0.94f);
			ImageView illegalperson_img = view.findViewById(R.id.illegalperson_img);
			final TextView illegalperson_reason = view.findViewById(R.id.illegalperson_reason);
			TextView illegalperson_datetime = view.findViewById(R.id.illegalperson_datetime);
			illegalperson_reason.setText(reason);
			illegalperson_img.setImageBitmap(util.createCircleImage(imageView));
			illegalperson_datetime.setText(datetime);
		}
		person_widget_portrait.addView(view);	
		AnimationSet animationSet = new AnimationSet(true);  
        // The new card grows from half to full size about its centre in 500 ms.
        ScaleAnimation scaleAnimation = new ScaleAnimation(
        		0.5f, 1.0f, 
        		0.5f, 1.0f, 
        		Animation.RELATIVE_TO_SELF, 0.5f, 
        		Animation.RELATIVE_TO_SELF, 0.5f);  
        scaleAnimation.setDuration(500);  
        animationSet.addAnimation(scaleAnimation); 
        view.startAnimation(animationSet);
	}
	
}
