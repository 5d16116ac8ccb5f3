/*
 * Central entry point for records: it holds the OpenFeint leaderboard and achievement ids, a
 * lazily created shared instance, and methods that open dashboard screens, unlock awards and
 * submit scores. Every action goes through the static delegate set up by OpenFeintHandler.init(),
 * so that must run first. Dashboard launches register the caller's appear and disappear selectors
 * on the delegate before opening a screen, and getLeaderboardIdForPlayMode picks which board a
 * score belongs to.
 */
package com.lorroza.badapples.game.records;

import com.lorroza.badapples.game.BoardManager;
import com.lorroza.badapples.utils.DLog;
import com.lorroza.badapples.utils.Utils;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.ui.Dashboard;

import org.cocos2d.nodes.CCNode;

public class RecordsManager extends CCNode {
	// OpenFeint Leaderboard Constants	
	public static final String LEADERBOARD_REGION_1	= "693636";
	public static final String LEADERBOARD_REGION_2	= "693646";
	public static final String LEADERBOARD_REGION_3	= "693656";
	public static final String LEADERBOARD_STORY	= "693666";
	public static final String LEADERBOARD_INVASION	= "693676";
	public static final String LEADERBOARD_MATCHED	= "693686";
		
	
	// Openfeint Achievement Constants 	
	public static final String AWARD_RESCUE_CLEAR				= "899512";
	public static final String AWARD_REGION_1_CLEAR				= "899572";
	public static final String AWARD_REGION_2_CLEAR				= "899582";
	public static final String AWARD_REGION_3_CLEAR				= "899592";
	public static final String AWARD_STORY_100000				= "899542";
	public static final String AWARD_STORY_175000				= "899552";
	public static final String AWARD_STORY_250000				= "899562";
	
	public static final String AWARD_CLEAR_8 				= "899432";
	public static final String AWARD_CLEAR_20				= "899442";
	public static final String AWARD_KILL_1250 				= "899462";
	public static final String AWARD_HERO_ALL 				= "899422";
	public static final String AWARD_HERO_CHAIN 			= "899352";
	public static final String AWARD_HERO_50				= "899472";
	public static final String AWARD_REGION_3_NO_HERO		= "899532";
	
	public static final String AWARD_SCORE_5000				= "899452";
	public static final String AWARD_ROT_100				= "899392";
	public static final String AWARD_ROT_500				= "899402";
	public static final String AWARD_ROT_1000				= "899412";
	public static final String AWARD_FRUIT_100				= "899362";
	public static final String AWARD_FRUIT_1000				= "899372";
	public static final String AWARD_FRUIT_10000				= "899382";	
	
	public static final String AWARD_SURVIVE_30				= "899482";
	public static final String AWARD_SURVIVE_75				= "899492";
	public static final String AWARD_SURVIVE_150			= "899502";
	
	public static final String AWARD_BOSS_SHOOT				= "906932";
	public static final String AWARD_BOSS_BOMB				= "906912";
	public static final String AWARD_BOSS_SHAKE				= "906942";
	public static final String AWARD_BOSS_DROP				= "906922";
	
	public static final String AWARD_TUTORIAL_CLEAR			= "899612";
	public static final String AWARD_REGION_2_NO_ROT		= "899602";
	
	
	// Singleton
	private static RecordsManager sharedRecordsManager;
	/**
	 * Created on the first call and returned unchanged afterwards; the protected constructor keeps
	 * code outside this package and its subclasses from creating instances.
	 */
	public static RecordsManager sharedRecordsManager() {
		if (sharedRecordsManager == null){
			sharedRecordsManager = new RecordsManager();
		}
		
		return sharedRecordsManager;
	}
	
	protected RecordsManager() {
	}
	
	
	// Launch OF
	public static enum OFdisplayType {
		OF_MAIN,
		OF_LEADERBOARDS,
		OF_ACHIEVEMENTS,
		OF_CHALLENGES,
		OF_FIND_FRIENDS,
		OF_WHOS_PLAYING,
	}
	
	/**
	 * Passes an empty board, which the leaderboard case treats like no board, opening the full
	 * list.
	 */
	public void launchOpenFeint(OFdisplayType type, CCNode rec, String asel, String dsel) {
		launchOpenFeint(type, "", rec, asel, dsel);
	}
	
	public void launchOpenFeint(OFdisplayType type, String board, CCNode rec, String asel, String dsel) {
		// Callbacks are registered before the switch, so they are replaced even for OF_CHALLENGES,
		// OF_FIND_FRIENDS and OF_WHOS_PLAYING, which reach the default branch and open nothing.
		OpenFeintHandler.delegate.setDidAppearInvocation(rec, asel);
		OpenFeintHandler.delegate.setDidDisappearInvocation(rec,dsel);
		
		switch (type) {
		case OF_MAIN:				Dashboard.open(); 					break;		
		case OF_LEADERBOARDS:
			// A null or empty board opens the list of all leaderboards; any other value opens that
			// one board by id.
			if (board == null || board.isEmpty())	{ Dashboard.openLeaderboards(); 	}
			else								{ Dashboard.openLeaderboard(board); }
			break;
		case OF_ACHIEVEMENTS:		Dashboard.openAchievements();		break;
		default:													break;
		}
	}
	
	
	// UserLabel
	private String getUserLabel() {		
		// Appends an offline marker only to a logged-in name while there is no network; for
		// example, a user named Player who is offline gets "Player (Offline)", while the "Not
		// Logged In" name is returned as is.
		String userName = OpenFeint.getCurrentUser().name; 
		if (!"Not Logged In".equals(userName) && !OpenFeint.isNetworkConnected()) {				
			userName = userName +" (Offline)";
		}
		return userName;
	}
	
	
	//	Submit award
	public void unlockAward(String award) {
		// The id returned by the delegate is dropped, so callers cannot tell whether a request was
		// sent.
		OpenFeintHandler.delegate.unlockAchievement(award);
	}
	
	// Submit Highscore 
	public void submitScore(int score, String board) {
		// Dont post anything if we're offline.
		if(!OpenFeint.isNetworkConnected() || board == null) { return; }

		// The formatted string is only logged and passed along; the delegate builds the score from
		// the raw int.
		String scoreString = Utils.makeNumberString(score);
		DLog.i("ScoreString: "+scoreString);
		OpenFeintHandler.delegate.submitHighScore(score, scoreString, board, true);
	}
	
	
	// Return leaderboard id based on playmode
	public static String getLeaderboardIdForPlayMode(BoardManager.PlayMode playMode, BoardManager.RegionType region) {	
		String leaderboardId;
	
		// Play mode wins over region: INVASION_MODE and RESCUE_MODE each map to one board whatever
		// the region. For other modes the region chooses; for example, REGION_2 gives
		// LEADERBOARD_REGION_2, and any region outside the three listed falls to
		// LEADERBOARD_STORY. Region must be non-null there, since switching on a null enum throws.
		if 		(playMode == BoardManager.PlayMode.INVASION_MODE) 	{ leaderboardId = LEADERBOARD_INVASION;	}		
		else if (playMode == BoardManager.PlayMode.RESCUE_MODE) 		{ leaderboardId = LEADERBOARD_MATCHED;	}
		else {
			
			switch(region) {
			case REGION_1: leaderboardId = LEADERBOARD_REGION_1;	break;
			case REGION_2: leaderboardId = LEADERBOARD_REGION_2;	break;
			case REGION_3: leaderboardId = LEADERBOARD_REGION_3;	break;
			default: leaderboardId = LEADERBOARD_STORY;				break;
			}
		}
		
		return leaderboardId; 
	}

}
