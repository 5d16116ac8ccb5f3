package com.lorroza.badapples.game;

import static com.lorroza.badapples.game.BoardManager.RegionType.REGION_1;
import static com.lorroza.badapples.game.BoardManager.RegionType.REGION_2;
import static com.lorroza.badapples.layers.InterstitialLayer.*;
import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.lorroza.badapples.BoardTestBase;
import com.lorroza.badapples.game.objects.BossEndScene;
import com.lorroza.badapples.game.objects.Meter;
import com.lorroza.badapples.game.objects.SpeechBubble;
import com.lorroza.badapples.game.ui.PauseLayer;
import com.lorroza.badapples.layers.OverworldLayer;
import com.lorroza.badapples.ui.ShadowText;
import com.lorroza.badapples.utils.cocosplus.CCEaseElasticOutPlus;

import java.util.List;

import org.cocos2d.actions.ease.CCEaseElasticOut;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCNode;
import org.junit.Test;

/** Mends of slips in the game's code: each test fails without its mend. */
public class MendsTest extends BoardTestBase {
	/** With no move left the next row falls by itself, once: the timer stops after the fall. */
	@Test
	public void noMoveLeftDropsTheNextRowOnce() {
		play(sceneForStoryRegion(REGION_1, 5));
		// nothing to move on an empty board
		lay(".....");
		skip();
		String next = picture(9).substring(0, 5);
		assertTrue(until(() -> picture(1).equals(next) && ready(), 10));
		idle(2);
		assertEquals(rows(".....", next), picture(2));
		assertEquals("PLAYER_WAIT", mode());
	}

	/** A tip queued twice shows once, and the tip queued after it still shows. */
	@Test
	public void aTipQueuedTwiceLeavesTheNextTipFree() {
		play(sceneForStoryRegion(REGION_1, 5));
		HelpManager help = HelpManager.sharedHelpManager();
		help.setIsActive(true);
		help.queueTip(HelpManager.TUTORIAL_HERO_2);
		help.queueTip(HelpManager.TUTORIAL_HERO_2);
		help.queueTip(HelpManager.TUTORIAL_HERO_3);
		assertTrue(help.showTipsWithTarget(board, "activate"));
		idle(2);
		assertTrue(tapSpeech());
		assertTrue(until(() -> shows("Four types of heroes"), 5));
	}

	/** The bubble of the boss end scene and its speech bubble pop in with the game's elastic ease. */
	@Test
	public void bubblesPopInWithTheGamesElasticEase() {
		play(sceneForStoryRegion(REGION_2, 14));
		board.willWin();
		skip();
		assertTrue(until(() -> find(BossEndScene.class) != null, 10));
		BossEndScene scene = find(BossEndScene.class);
		CCNode bubble = (CCNode) get(scene, "bubble");
		CCNode speech = (CCNode) get(((SpeechBubble[]) get(scene, "speech"))[0], "container");
		Class<?>[] ease = new Class<?>[2];
		// the bubble pops in, shrinks, then the speech bubble pops in
		until(() -> {
			ease[0] = ease[0] != null ? ease[0] : elastic(bubble);
			ease[1] = ease[1] != null ? ease[1] : elastic(speech);
			return ease[1] != null;
		}, 15);
		assertEquals(CCEaseElasticOutPlus.class, ease[0]);
		assertEquals(CCEaseElasticOutPlus.class, ease[1]);
	}

	/** The elastic ease in a sequence the node runs, or null. */
	private static Class<?> elastic(CCNode n) {
		for (Object a : (List<?>) get(n, "actions"))
			if (a instanceof CCSequence)
				for (Object x : (Object[]) get(a, "actions"))
					if (x instanceof CCEaseElasticOut)
						return x.getClass();
		return null;
	}

	/** Dragging the story map keeps the titles' opacity in range; the tutorial's is full on its page. */
	@Test
	public void draggingTheStoryMapFadesTitlesInRange() throws Exception {
		quit();
		prefs().edit().putInt("launch_count_story", 1).commit();
		launch();
		toTitle();
		tap("Story");
		assertTrue(until(() -> find(OverworldLayer.class) != null && touchable()
				&& label("Tutorial") != null && label("Tutorial").getOpacity() == 255, 20));
		touch(MotionEvent.ACTION_DOWN, 300);
		for (int x = 300; x >= 20; x -= 40) {
			touch(MotionEvent.ACTION_MOVE, x);
			if (x == 300)
				assertEquals(255, label("Tutorial").getOpacity());
			for (ShadowText t : findAll(ShadowText.class))
				assertTrue(t.getOpacity() + "", t.getOpacity() >= 0 && t.getOpacity() <= 255);
		}
		touch(MotionEvent.ACTION_UP, 20);
	}

	private void touch(int action, float x) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, 300, 0);
		game.get().dispatchTouchEvent(e);
		e.recycle();
		idle(0.02);
	}

	/** Restarting a level leaves the board one hero meter. */
	@Test
	public void restartKeepsOneHeroMeter() {
		play(sceneForStoryRegion(REGION_1, 5));
		tap(board.pauseIcon);
		assertTrue(until(() -> find(PauseLayer.class) != null, 3));
		panned();
		tap("Restart");
		assertTrue(until(() -> ready() && find(PauseLayer.class) == null, 20));
		int meters = 0;
		for (CCNode n : board.getChildren())
			meters += n instanceof Meter ? 1 : 0;
		assertEquals(1, meters);
	}
}
