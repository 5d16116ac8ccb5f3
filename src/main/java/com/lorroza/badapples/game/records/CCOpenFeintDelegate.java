/*
 * Bridges OpenFeint delegate events back into cocos2d nodes: callers register a node and selector
 * name for dashboard appear and disappear, and the overridden hooks fire them when OpenFeint
 * reports those events. It also wraps achievement unlocking and leaderboard score submission,
 * whose results arrive later through callbacks that only log.
 */
package com.lorroza.badapples.game.records;

import com.lorroza.badapples.utils.DLog;
import com.lorroza.badapples.utils.Invocation;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;

import org.cocos2d.nodes.CCNode;

public class CCOpenFeintDelegate extends OpenFeintDelegate {
    
	/**
	 * Both stay null until a setter runs, so an event with no registered target is ignored; each
	 * set replaces the previous target, so only the latest launch's receiver gets called.
	 */
	private Invocation didAppearInvocation, didDisappearInvocation;
    
    
    // Methods
    public void setDidAppearInvocation(CCNode rec, String selector) {
        didAppearInvocation = new Invocation(rec, selector);
    }

    public void setDidDisappearInvocation(CCNode rec, String selector) {
        didDisappearInvocation = new Invocation(rec, selector);
    }

    @Override
    public void onDashboardAppear() {
        if (didAppearInvocation != null) {
            didAppearInvocation.invoke();
        }
    }

    @Override
    public void onDashboardDisappear() {
        if (didDisappearInvocation != null) {
            didDisappearInvocation.invoke();
        }
    }

    /**
     * Returns aid only when an unlock request was sent; it returns null when the id is null or
     * empty, the device is offline, no user is logged in, or the achievement already reads as
     * unlocked. A returned id does not mean the unlock succeeded, which is known only in the
     * callback.
     */
    public String unlockAchievement(final String aid) {
        if (aid == null || aid.isEmpty() || !OpenFeint.isNetworkConnected() || !OpenFeint.isUserLoggedIn()) { return null;}
        final Achievement achievement = new Achievement(aid);
        if (!achievement.isUnlocked) {
            achievement.unlock(new Achievement.UnlockCB() {
                public void onSuccess(boolean newUnlock) {
                }
                public void onFailure(String exceptionMessage) {
                   DLog.w(exceptionMessage);
                }
            });
            return aid;
        }
        
        return null;
    }

    public void submitHighScore(int score, String scoreString, String board, boolean b) {
        Score scoreObj = new Score(score, null);
        Leaderboard l = new Leaderboard(board);

        scoreObj.submitTo(l, new Score.SubmitToCB() {
	        public void onSuccess(boolean newHighScore) {
	            DLog.i("OpenFeintFacade", "Leaderboard submit score: success!");
	        }
	
	        public void onFailure(String exceptionMessage) {
	            DLog.i("OpenFeintFacade", "Leaderboard submit score: fail.");
	        }
        });
    }
}
