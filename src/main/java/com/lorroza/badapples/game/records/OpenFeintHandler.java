/*
 * Builds the OpenFeint settings for this game and initializes the service, keeping the created
 * delegate in a static field so other classes can register dashboard callbacks and submit records
 * through it.
 */
package com.lorroza.badapples.game.records;

import android.os.Handler;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintSettings;

import java.util.HashMap;
import java.util.Map;

import org.cocos2d.nodes.CCDirector;

// Game specific OpenFeint setup and handler
public class OpenFeintHandler extends Handler { 
    
	/**
	 * Null until init() runs, so code that reaches it through RecordsManager needs init() called
	 * first.
	 */
	public static CCOpenFeintDelegate delegate = null;  
    
	protected static final String gameName = "Bad Apples: Battle Harvest";
    protected static final String gameKey	= "YOUR_OPENFEINT_GAME_KEY";
    protected static final String gameSecret = "YOUR_OPENFEINT_GAME_SECRET";
    protected static final String gameID = "YOUR_OPENFEINT_GAME_ID";
    
    public static void init() {
    	// Setup the OpenFeint settings.
        delegate = new CCOpenFeintDelegate();
        Map<String, Object> optionsDict = new HashMap<String, Object>();
        optionsDict.put("SettingCloudStorageCompressionStrategy", "CloudStorageCompressionStrategyDefault");
        optionsDict.put("RequestedOrientation", 1);
        
        final OpenFeintSettings settings = new OpenFeintSettings(gameName, gameKey, gameSecret, gameID, optionsDict);
        OpenFeint.initialize(CCDirector.theApp, settings, delegate);
    }
}
