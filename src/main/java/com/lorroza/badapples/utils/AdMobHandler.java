package com.lorroza.badapples.utils;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.lorroza.badapples.Config;

import org.cocos2d.nodes.CCDirector;

/**
 * Posts every ad operation as a message, so the view work runs on the looper thread mHandler was
 * bound to when this class was first loaded. The static methods can be called from any thread.
 */
public class AdMobHandler extends Handler implements AdListener{
	private static AdMobHandler mHandler = new AdMobHandler();
	
	//Handler Constants
	private static final int SHOW_AD = 0;
	private static final int DESTROY_AD = 1;
	private static final int FADE_IN_AD = 2;
	private static final int FADE_OUT_AD = 3;
	
	//Ad Objects
	private static AdView mAd;
	private static RelativeLayout mLayout;
	private static RelativeLayout mBackground;
	private static AdSize mAdSize;
	private static AdRequest mRequest;
	
	public static void init(RelativeLayout layout){
		int size_x;
		int size_y;
		
		//Initialize layout
		mLayout = new RelativeLayout(CCDirector.theApp);
		mLayout.setVisibility(View.INVISIBLE);
		
		//Initialize the layout params
		LayoutParams lp = new LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ALIGN_TOP);
        // The outer layout starts hidden at the top centre, and only the fade and destroy paths
        // change its visibility.
        layout.addView(mLayout, lp);
        
        //Grab the resolution
        if(Utils.screenSize.width>=728){
        	mAdSize = AdSize.IAB_LEADERBOARD;
        	size_x = 728;
        	size_y = 90;
        }
        else{
        	mAdSize = AdSize.BANNER;
        	if(Utils.screenSize.width>=480){
        		size_x=480; //higher resolution screen
        		size_y=75;
        	}
        	else{
        		size_x=320; //standard resolution screen
        		size_y=50;
        	}
        }
        
        lp = new LayoutParams(size_x,size_y);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ALIGN_TOP);
        
        //Create a transparent black background
        Drawable d = CCDirector.theApp.getResources().getDrawable(android.R.color.black);
        // An alpha of 100 out of 255 leaves the black backdrop about 39% opaque.
        d.setAlpha(100);
        mBackground = new RelativeLayout(CCDirector.theApp);
        mBackground.setBackgroundDrawable(d);
        mLayout.addView(mBackground,lp);
        
        //Initialize the ad request
		mRequest = new AdRequest();

		// Destruction is only queued here, so it runs after init returns, once the handler
		// processes the message.
		if(mAd!=null){
    		destroyAd();
    	}
	}
	
	public static void showAd(){
		mHandler.sendEmptyMessage(SHOW_AD);
	}
	
	public static void destroyAd(){
		mHandler.sendEmptyMessage(DESTROY_AD);
	}
	
	public static void fadeInAd(){
		mHandler.sendEmptyMessage(FADE_IN_AD);
	}
	
	public static void fadeOutAd(){
		mHandler.sendEmptyMessage(FADE_OUT_AD);
	}

	/* (non-Javadoc)
	 * @see android.os.Handler#handleMessage(android.os.Message)
	 */
	@Override
	public void handleMessage(Message msg) {
		// Showing and fading act only in the lite version. Destroy always runs, so an ad is
		// removed after an upgrade.
		switch(msg.what){
		case SHOW_AD:
			if(Config.LITE_VERSION)
				showAdMob();
			break;
			
		case DESTROY_AD:
			destroyAdMob();
			break;
			
		case FADE_IN_AD:
			if(Config.LITE_VERSION)
				fadeIn();
			break;
			
		case FADE_OUT_AD:
			if(Config.LITE_VERSION)
				fadeOut();
			break;
		}
	};
	
	private void showAdMob(){
		// Destroying first means mAd is always null below. Every show replaces the current ad with
		// a new one and leaves the layout hidden until a fade in.
		destroyAdMob();
		
		if(mAd==null){
	        // Create a new ad
			mAd = new AdView(
        		CCDirector.theApp, 
        		mAdSize, 
        		"YOUR_ADMOB_PUBLISHER_ID"); // AdMob publisher id
	        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT);
	        
	        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
	        lp.addRule(RelativeLayout.ALIGN_TOP);
	        // The ad sits inside the sized backdrop, so it is bounded by the size_x by size_y box
	        // chosen in init.
	        mBackground.addView(mAd,lp);
	        mAd.setAdListener(this);
	        
			mAd.loadAd(mRequest);
			mAd.bringToFront();
		}
	}
	
	/**
	 * Creates an ad if none exists, then fades the layout in over 500 ms. Nothing is animated when
	 * the layout is already visible once a running fade out is stopped.
	 */
	private void fadeIn(){
		if(mAd==null)
			showAdMob();
		
		//stop any current animations; a fade out ends and hides the layout
		mLayout.clearAnimation();
		
		//If the layout is not visible, make it so
		if(mLayout.getVisibility()!=View.VISIBLE){
			//make it visible
			mLayout.setVisibility(View.VISIBLE);
			
			//create and run the fade in animation
			AlphaAnimation alpha = new AlphaAnimation(0.0f,1.0f);
			alpha.setDuration(500);
			
			//stops the frame from blanking out when the animation ends
			alpha.setAnimationListener(new AlphaAnimation.AnimationListener() {
					public void onAnimationEnd(Animation animation) {
						mLayout.setVisibility(View.VISIBLE);
					}

					public void onAnimationRepeat(Animation animation) {
	
					}

					public void onAnimationStart(Animation animation) {
	
					}
				});
			mLayout.startAnimation(alpha);
		}
	}
	
	/**
	 * Does nothing before init has created the layout.
	 */
	private void fadeOut(){
		//If the layout is already invisible, don't do anything
		if((mLayout!=null) && (mLayout.getVisibility()!=View.INVISIBLE)){
			//Stop any current animations
			mLayout.clearAnimation();
			
			AlphaAnimation alpha = new AlphaAnimation(1.0f,0.0f);
			alpha.setDuration(500);
			
			//stops the frame from blanking out when the animation ends
			alpha.setAnimationListener(new AlphaAnimation.AnimationListener() {
					public void onAnimationEnd(Animation animation) {
						mLayout.setVisibility(View.INVISIBLE);
					}

					public void onAnimationRepeat(Animation animation) {
	
					}

					public void onAnimationStart(Animation animation) {
	
					}
				});
			mLayout.startAnimation(alpha);
		}
	}
	
	private void destroyAdMob(){
		// Hides the layout even when there is no ad. init must have run first, or mLayout is null.
		mLayout.setVisibility(View.INVISIBLE);
		if(mAd!=null){
			mAd.destroy();
			mAd=null;
		}
	}

	@Override //ignore
	public void onDismissScreen(Ad arg0) {}

	/* (non-Javadoc)
	 * @see com.google.ads.AdListener#onFailedToReceiveAd(com.google.ads.Ad, com.google.ads.AdRequest.ErrorCode)
	 */
	@Override
	public void onFailedToReceiveAd(Ad arg0, ErrorCode arg1) {
		// Each failure immediately requests again with the same request object.
		mAd.loadAd(mRequest);
	}

	@Override //ignore
	public void onLeaveApplication(Ad arg0) {}

	@Override //ignore
	public void onPresentScreen(Ad arg0) {}

	@Override //ignore
	public void onReceiveAd(Ad arg0) {}
	
}
