package com.lorroza.badapples;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.lorroza.badapples.game.BoardManager;
import com.lorroza.badapples.game.records.OpenFeintHandler;
import com.lorroza.badapples.game.records.PlayerData;
import com.lorroza.badapples.layers.DefaultLayer;
import com.lorroza.badapples.ui.SettingsMenu;
import com.lorroza.badapples.utils.AdMobHandler;
import com.lorroza.badapples.utils.BillingHandler;
import com.lorroza.badapples.utils.DLog;
import com.lorroza.badapples.utils.DialogHandler;
import com.lorroza.badapples.utils.SaveDataHandler;
import com.lorroza.badapples.utils.Utils;
import com.lorroza.badapples.utils.cocosplus.CGRectCacheHandler;
import com.lorroza.badapples.utils.interfaces.KeyHandler;
import com.lorroza.badapples.utils.market_billing.ResponseHandler;
import com.lorroza.badapples.utils.sounds.SoundManager;

import java.util.List;

import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.opengl.CCGLSurfaceView;

public class BadApples extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView below; Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// While this activity is in front, the hardware volume keys change the music stream rather
		// than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Create our own view that will contain both the AdMob ad
		// and our OpenGL view.
		RelativeLayout view = new RelativeLayout(this);
		setContentView(view);
		
		// Create an OpenGL view and put it onto the view.
		CCGLSurfaceView mGLSurfaceView = new CCGLSurfaceView(this);
		view.addView(mGLSurfaceView, new WindowManager.LayoutParams(
				WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT));
		
		// Attach to the director.
		CCDirector.gl = null;
		CCDirector.sharedDirector().attachInView(mGLSurfaceView);
		// Portrait orientation.
		CCDirector.sharedDirector().setDeviceOrientation(1);
		CCDirector director = CCDirector.sharedDirector();
		// One frame every 1/60 s, about 16.7 ms, for a target of 60 frames per second.
		director.setAnimationInterval(1.0f / 60.0f);
		
		// If we are using the LITE version, then check to see if
		// we have already purchased the full version.
		if (Config.LITE_VERSION) {
			// Only a lite build checks for a purchase, and it stays lite when no "purchased" key
			// has been saved.
			Config.LITE_VERSION = !SaveDataHandler.loadBooleanForKey("purchased", false);
		}
		
		// Set up the sound manager.
		SoundManager.init();
		
		// Initialize utilities.
		Utils.init();
		AdMobHandler.init(view);
		DialogHandler.init ();
		OpenFeintHandler.init();
		
		// Statics outlive a single activity instance, so this is cleared on each create.
		Config.TITLE_INITIALIZED = false;
		
		// Initialize the Android Market Handler.
		BillingHandler.init();
		
		// Load the game and user data.
		PlayerData.data().loadFromUserDefaults();
		
		
		// Load the main menu.
		director.runWithScene(DefaultLayer.scene());
	}
	
	
	
	// This will save all the data in the app.
	public void saveAllData()
	{
		// Save the data.
    	PlayerData.data().saveToUserDefaults();
    	
    	// Save the board manager.
    	if (BoardManager.safeBoardManager() != null)
    		BoardManager.safeBoardManager().saveToUserDefaults();
		
		// Commit the changes to disk.
		SaveDataHandler.synchronize();
	}
	
	
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Save all the data to disk: the system may end a paused process without onDestroy.
		saveAllData();
		
		// Pause the director and all sounds.
		SoundManager.pauseAll();
		// Paired with the register call in onResume, so the billing observer is registered only
		// while the activity is in front.
		ResponseHandler.unregister(BillingHandler.getObserver());
		CCDirector.sharedDirector().pause();
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Resume the director.
		SoundManager.resumeAll();
		ResponseHandler.register(BillingHandler.getObserver());
		CCDirector.sharedDirector().resume();
		// Saving in onPause stopped the play clock; a board still in play runs it again.
		if (BoardManager.safeBoardManager() != null)
			PlayerData.data().startClock();
	}
	
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Save all the data to disk.
		saveAllData();
		
		// Shut down everything.
		SettingsMenu.shutdownSettingsMenu();
		AdMobHandler.destroyAd();
		SoundManager.release();
		BillingHandler.unbind();
		DialogHandler.release();
		CGRectCacheHandler.purgeSharedRectCache();
		CCDirector.sharedDirector().end();
	}
	
	
	
	 @Override
	  public boolean dispatchKeyEvent(KeyEvent event) {
		 
		 DLog.i("dipatchKeyEvent-1");
		  // Only the release of Back is routed to the scene; all other keys and actions go
		  // straight to the default dispatch.
		  if (event.getAction() == KeyEvent.ACTION_UP) {
		      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
		    	  
		    	  final CCScene scene = CCDirector.sharedDirector().getRunningScene();
				  if (scene != null) {
					  DLog.i("dipatchKeyEvent-2");
					  // Give each key-handling child of the running scene a chance to consume the back key.
					  List<CCNode> children = scene.getChildren();
					  // Children are asked in order, and the first KeyHandler that returns true
					  // consumes the key. If none does, the event falls through to super.
					  for (CCNode node : children)
					  {
						  if (node != null && node instanceof KeyHandler)
							  if (((KeyHandler)node).HandleKeyEvent(event))
					       	   return true;
					  }
				  }
				  
		         
		      }
		  }
		  
		  return super.dispatchKeyEvent(event);
		}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
         boolean handled = false;
         // Back key-down is reported as handled without calling super, so the default back
         // handling never starts from it. The key-up is routed to the scene in dispatchKeyEvent.
         if( keyCode == KeyEvent.KEYCODE_BACK ) {
              DLog.i("back button pressed");
              DLog.i("\tscene: " + CCDirector.sharedDirector().getRunningScene());
              handled = true;
             
         } else {
              handled = super.onKeyDown( keyCode, event );
         }
         
         
         return handled;
    }
	
}
