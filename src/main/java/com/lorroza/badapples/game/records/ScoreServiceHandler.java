/*
 * Handles taps on the awards and scores buttons by freezing the game, moving this shared node
 * under the tapped node and opening the matching OpenFeint screen. It passes its own method names
 * as dashboard callbacks, so openFeintWillDisappear resumes the director and touch dispatch that
 * the tap handlers turned off.
 */
package com.lorroza.badapples.game.records;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;

public class ScoreServiceHandler extends CCNode {
	private static ScoreServiceHandler sharedScoreServiceHandler;
	
	// Singleton
	public static ScoreServiceHandler sharedScoreServiceHandler() {
		if (sharedScoreServiceHandler == null){
			sharedScoreServiceHandler = new ScoreServiceHandler();
		}
		
		return sharedScoreServiceHandler;
	}
	
	protected ScoreServiceHandler() {
	}
	
	// Cleanup
	public void onExit() {
		super.onExit();
	}
	
	// Private
	private void reparentTo(CCNode node) {
		// A node can have only one parent, so it is detached, with cleanup, before being added
		// under the new one.
		this.removeFromParentAndCleanup(true);
		node.addChild(this);
	}
	
	
	// Public
	// Open the OpenFeint dashboard for the tapped item
	public void onAwardsTap(Object sender) {
		CCDirector.sharedDirector().pause();
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);

		// sender must be a CCNode, or the cast throws.
		reparentTo((CCNode)sender);		
		RecordsManager.sharedRecordsManager().launchOpenFeint(RecordsManager.OFdisplayType.OF_ACHIEVEMENTS, null, this, "openFeintDidAppear", "openFeintWillDisappear");
	}
	
	public void onScoresTap(Object sender) {
		CCDirector.sharedDirector().pause();
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);

		reparentTo((CCNode)sender);
		// activeLeaderboard decides the screen: null or empty opens all leaderboards, and any
		// other value opens the board with that id.
		RecordsManager.sharedRecordsManager().launchOpenFeint(RecordsManager.OFdisplayType.OF_LEADERBOARDS, activeLeaderboard,  this, "openFeintDidAppear", "openFeintWillDisappear");
	}
	

    public void openFeintDidAppear() {
		// nothing for now
    }

    public void openFeintWillDisappear() {
    	CCDirector.sharedDirector().resume();
    	CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
    }
    

    // 	Active leaderboard	
    public String activeLeaderboard;
}
