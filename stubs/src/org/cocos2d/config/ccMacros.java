// Stand-in for the cocos2d-android engine (renders nothing): the engine's log macros.
package org.cocos2d.config;

import android.util.Log;

public class ccMacros {
	public static void CCLOG(String tag, String msg) { Log.d(tag, msg); }
	public static void CCLOGERROR(String tag, String msg) { Log.e(tag, msg); }
}
