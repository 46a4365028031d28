/*
 * Drives the landscape small-panel display. It binds a title, a container of person cards and an
 * advert image from the current Activity, and swaps cards in and out as recognitions arrive.
 * showPersonInfo hides the advert, shrinks every existing card away, inflates a legal or illegal
 * card and grows it in. A Handler removes the shrunk cards and shows the advert again ten seconds
 * after the latest card. getInstance keeps one shared panel until onFinish clears the Handler and
 * the singleton, so the next getInstance builds a fresh panel.
 */
package bsn.com.walkpass.DisplayInfo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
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

public class DispSmallPanelLanscape {
	private static final String TAG = "DispSmallPanelLanscape";
	/**
	 * Handler message codes: RemoveView carries the card View to drop in obj, and DismissPerson
	 * brings back the advert image.
	 */
	private static final int RemoveView = 1000;
	private static final int DismissPerson = 1001;
	private TextView headtitle_landscape;
	private LinearLayout person_widget_landscape;
    private ImageView adv_smallpanel_landscape;
    private Handler mHandler;
	/**
	 * Static, and overwritten on every getInstance call, so inflation and string lookup use the
	 * most recent Context rather than the one the views were bound from.
	 */
	private static Context mContext = null;
	private static DispSmallPanelLanscape dispSmallPanelLanscape = null;
	
	public DispSmallPanelLanscape(Context context){
		// The Context must be an Activity whose content already holds these three ids.
		Activity activity = (Activity) context;
		headtitle_landscape = activity.findViewById(R.id.headtitle_landscape);
		person_widget_landscape = activity.findViewById(R.id.person_widget_landscape);
		adv_smallpanel_landscape = activity.findViewById(R.id.adv_smallpanel_landscape);
		adv_smallpanel_landscape.setVisibility(View.VISIBLE);
		
		inithandler();
	}
	
	/**
	 * Cancels pending removals and the advert timer, then drops only the first child of the card
	 * container. After this, mHandler is null, so showPersonInfo on this instance would throw.
	 */
	public void onFinish(){
		if(mHandler.hasMessages(RemoveView)){
			mHandler.removeMessages(RemoveView);
		}
		if(mHandler.hasMessages(DismissPerson)){
			mHandler.removeMessages(DismissPerson);
		}
		mHandler = null;
		person_widget_landscape.removeView(person_widget_landscape.getChildAt(0));
		dispSmallPanelLanscape = null;
	}
	
	private void inithandler(){
		mHandler = new Handler(new Handler.Callback() {
    		@Override
    		public boolean handleMessage(Message msg) {
    			switch(msg.what){
    			case RemoveView:
    				person_widget_landscape.removeView((View)msg.obj);
    				break;
    			case DismissPerson:
    				adv_smallpanel_landscape.setVisibility(View.VISIBLE);
    				break;
    			}
    			// Returning false lets the Handler's own handleMessage run too, which for a plain
    			// Handler does nothing.
    			return false;
    		}
    	});
	}
	
	/**
	 * Lazily creates the single panel, but stores the Context on every call, even when the
	 * instance already exists.
	 */
	public static DispSmallPanelLanscape getInstance(Context context){
		mContext = context;
		if(dispSmallPanelLanscape == null){
			dispSmallPanelLanscape = new DispSmallPanelLanscape(context);
		}
		return dispSmallPanelLanscape; 
	}

	public void showTitle(String title){
		headtitle_landscape.setText(title);
	}
	
	public void showPersonInfo(Bitmap imageView, String name, String department, String recognizeType, boolean isRecognize, final String reason, String datetime){
		adv_smallpanel_landscape.setVisibility(View.GONE);
		// Cancelling the old timer before scheduling a new one restarts the countdown: cards at 0
		// s and 4 s bring the advert back at 14 s, not 10 s.
		if(mHandler.hasMessages(DismissPerson)){
			mHandler.removeMessages(DismissPerson);
		}
		mHandler.sendEmptyMessageDelayed(DismissPerson, 1000 * 10);
		// Counted before the new card is added, so only older cards are shrunk and removed.
		int viewcount = person_widget_landscape.getChildCount();				
		for(int mm = 0; mm < viewcount; mm++){
			final View viewchid = person_widget_landscape.getChildAt(mm);
			AnimationSet animationSet = new AnimationSet(true);  
	        ScaleAnimation scaleAnimation;  
	        // Scales each old card from full size to nothing around its centre in 250 ms.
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
	        		// The removal goes through the Handler queue, so it runs as its own message
	        		// after the animation callback returns.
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
		// reason must be non-null. An exact match with the success string picks the legal-person
		// card; any other text is shown as the rejection reason on the illegal-person card.
		if(reason.equals(mContext.getString(R.string.success))){//合法人员
			view = LayoutInflater.from(mContext).inflate(R.layout.legalperson_big, null);
			final TextView legalperson_name = view.findViewById(R.id.legalperson_name);
			final TextView legalperson_department = view.findViewById(R.id.legalperson_department);
			final TextView legalperson_recgtype = view.findViewById(R.id.legalperson_recgtype);
			ImageView legalperson_img = view.findViewById(R.id.legalperson_img);
			TextView legalperson_datetime = view.findViewById(R.id.legalperson_datetime);
			legalperson_img.setImageBitmap(util.createCircleImage(imageView));
			legalperson_name.setText(name);
			legalperson_recgtype.setText(recognizeType);
			legalperson_department.setText(department);
			legalperson_datetime.setText(datetime);				
		}
		else{//非法人员
			view = LayoutInflater.from(mContext).inflate(R.layout.illegalperson_big, null);
			ImageView illegalperson_img = view.findViewById(R.id.illegalperson_img);
			final TextView illegalperson_reason = view.findViewById(R.id.illegalperson_reason);
			TextView illegalperson_datetime = view.findViewById(R.id.illegalperson_datetime);
			illegalperson_reason.setText(reason);
			illegalperson_img.setImageBitmap(util.createCircleImage(imageView));
			illegalperson_datetime.setText(datetime);
		}
		person_widget_landscape.addView(view);	
		AnimationSet animationSet = new AnimationSet(true);  
        // The new card grows from half size to full around its centre over 500 ms, twice as long
        // as the shrink of the old cards.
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
