/*
 * Stores game settings and progress as key-value pairs in the running activity's preferences,
 * reached through CCDirector.theApp in private mode. Each save opens an editor, puts one value and
 * commits it, so the value is on disk when the save returns. JSON arrays and objects are stored as
 * their string form and parsed again on load. The key constants group names by the type stored
 * under them.
 */
package com.lorroza.badapples.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import org.cocos2d.nodes.CCDirector;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SaveDataHandler
 *
 * Wrapper class for Android SharedPreferences
 */
public class SaveDataHandler {

	//Arrays
	public static final String SAVE_INVASION_PREFIX = "invasionData";
	/**
	 * Key strings are what is written to storage, so changing one leaves existing data under the
	 * old name unread. A key must also keep one value type, since reading it with another getter
	 * throws ClassCastException.
	 */
	public static final String SAVE_RESCUE_PREFIX = "rescueData";
	public static final String SAVE_STORY_PREFIX = "storyData";
	public static final String SAVE_STAT_PREFIX = "gameStat";
	
	//Bool
	public static final String SAVE_PURCHASED = "purchased";
	public static final String SAVE_LOGIN_BEFORE = "loggedInBefore";
	public static final String SAVE_BGM_MUTED = "bgm_muted";
	public static final String SAVE_SFX_MUTED = "sfx_muted";
	public static final String SAVE_SHOW_TIPS = "show_tips";
	public static final String SAVE_ALLOW_SHAKE = "allow_shake";
	public static final String SAVE_ALLOW_RATING = "allowRating";
	public static final String SAVE_INVASION_FIRST_PLAY = "first_play_invasion";
	public static final String SAVE_HD = "hd_graphics";
	public static final String SAVE_SHOW_GHOSTS = "show_ghosts";
	public static final String SAVE_HAS_RESUME = "has_resume";
	public static final String SAVE_CHECK_PURCHASED = "checkPurchased";
	
	//Integers
	public static final String SAVE_INVASION_LAST_REGION = "invasionLast";
	public static final String SAVE_RESCUE_LAST_REGION = "rescueLast";
	public static final String SAVE_STORY_LAST_REGION = "storyLast";
	public static final String SAVE_LAUNCH_COUNT_INVASION = "launch_count_invasion";
	public static final String SAVE_LAUNCH_COUNT_RESCUE = "launch_count_rescue";
	public static final String SAVE_LAUNCH_COUNT_STORY = "launch_count_story";
	public static final String SAVE_LAUNCH_COUNT_GAME = "launch_count_game";
	
	//Strings
	public static final String SAVE_USER_LOGGED_IN = "userLoggedIn";
	public static final String SAVE_LAST_USER = "lastUser";
	
	//Resume data
	public static final String SAVE_RESUME_DATA = "resume_data";
	public static final String SAVE_RESUME_REGION = "resume_region";
	public static final String SAVE_RESUME_HERO_NUM = "resume_hero_num";
	public static final String SAVE_RESUME_HERO_METER = "resume_hero_meter";
	public static final String SAVE_RESUME_HERO_NEXT = "resume_hero_next";
	public static final String SAVE_RESUME_WORM_COUNT = "resume_worm_count";
	public static final String SAVE_RESUME_ROUNDS= "resume_rounds";
	public static final String SAVE_RESUME_HP = "resume_hp";
	public static final String SAVE_RESUME_SCORE = "resume_score";
	public static final String SAVE_RESUME_KILLS = "resume_kills";
	public static final String SAVE_RESUME_HASH = "resume_hash";
	
	/**
	 * All members are static, so no instance is needed.
	 */
	public SaveDataHandler(){
		//not used
	}
	
	public static boolean loadBooleanForKey(String key, boolean value_default){
		SharedPreferences pref = CCDirector.theApp.getPreferences(Context.MODE_PRIVATE);
		// value_default is returned only when the key was never saved.
		return pref.getBoolean(key, value_default);
	}
	
	public static void saveBooleanForKey(String key, boolean value){
		SharedPreferences pref = CCDirector.theApp.getPreferences(Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putBoolean(key, value);
		// commit writes synchronously, and its success result is not checked.
		editor.commit();
	}
	
	public static Integer loadIntegerForKey(String key, Integer value_default){
		SharedPreferences pref = CCDirector.theApp.getPreferences(Context.MODE_PRIVATE);
		// value_default is unboxed for getInt, so passing null throws NullPointerException even
		// when the key exists.
		return pref.getInt(key, value_default);
	}
	
	public static void saveIntegerForKey(String key, Integer value){
		SharedPreferences pref = CCDirector.theApp.getPreferences(Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public static String loadStringForKey(String key, String value_default){
		SharedPreferences pref = CCDirector.theApp.getPreferences(Context.MODE_PRIVATE);
		return pref.getString(key, value_default);
	}
	
	public static void saveStringForKey(String key, String value){
		SharedPreferences pref = CCDirector.theApp.getPreferences(Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public static JSONArray loadJSONArrayForKey(String key, JSONArray default_value){
		JSONArray value;
		
		SharedPreferences pref = CCDirector.theApp.getPreferences(Context.MODE_PRIVATE);
		// Text that fails to parse as a JSON array throws JSONException, and default_value is
		// returned instead of the stored text.
		String str = pref.getString(key, "");
		
		try{
			value = new JSONArray(str);
		}catch(JSONException e){
			value = default_value;
		}
		
		return value;
	}
	
	public static void saveJSONArrayForKey(String key, JSONArray value){
		SharedPreferences pref = CCDirector.theApp.getPreferences(Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		// The array is saved as its JSON text; a null value throws NullPointerException before
		// anything is written.
		editor.putString(key, value.toString());
		editor.commit();
	}
	
	public static JSONObject loadJSONObjectForKey(String key, JSONObject default_value){
		JSONObject value;
		
		SharedPreferences pref = CCDirector.theApp.getPreferences(Context.MODE_PRIVATE);
		// Same fallback as the array loader: unparseable text yields default_value, which may
		// itself be null.
		String str = pref.getString(key, "");
		
		try{
			value = new JSONObject(str);
		}catch(JSONException e){
			value = default_value;
		}
		
		return value;
	}
	
	public static void saveJSONObjectForKey(String key, JSONObject value){
		SharedPreferences pref = CCDirector.theApp.getPreferences(Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(key, value.toString());
		editor.commit();
	}
	
	/**
	 * Does nothing, because every save already commits its change immediately.
	 */
	public static void synchronize(){
		//automatically synchronized
	}
}
