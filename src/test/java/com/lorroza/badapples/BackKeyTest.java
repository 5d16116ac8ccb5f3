/*
 * Checks how BadApples handles the Back key on several screens by driving the activity with taps,
 * drags and key events. The cases are: stepping back through the title's Options and Credits
 * panels, leaving the pause menu's settings and then the pause itself, and pressing Back under a
 * level's start tip, during an invasion turn and on the end screen. Each test reaches its screen
 * through BoardTestBase helpers, then asserts on layer modes, on the layers found and on whether
 * the board's container runs.
 */
package com.lorroza.badapples;

import static com.lorroza.badapples.game.BoardManager.RegionType.REGION_1;
import static com.lorroza.badapples.layers.InterstitialLayer.*;
import static org.junit.Assert.*;

import android.view.KeyEvent;

import com.lorroza.badapples.game.ui.PauseLayer;
import com.lorroza.badapples.layers.OverworldLayer;
import com.lorroza.badapples.layers.TitleLayer;
import com.lorroza.badapples.ui.SettingsMenu;

import org.junit.Test;

/** Where BadApples routes the Back key: to the screen's layers in turn, on its release only. */
public class BackKeyTest extends BoardTestBase {
	/**
	 * Unlike back(), this sends a single key event straight to the activity, even when a dialog
	 * shows, and returns whether the activity took it, so a press and a release can be checked
	 * separately.
	 */
	private boolean key(int action, int code) {
		boolean taken = game.get().dispatchKeyEvent(new KeyEvent(action, code));
		idle(0.05);
		return taken;
	}

	@Test
	public void onTheTitleOnlyTheReleaseActsAndOptionsCreditsStepBackOnePanelAtATime() {
		TitleLayer title = toTitle();
		tap("Options");
		panned();
		tap("Credits");
		panned();
		assertEquals("CREDITS_SETTINGS", String.valueOf(get(SettingsMenu.sharedSettingsMenu(), "mode")));
		back();
		panned();
		assertEquals("MAIN_SETTINGS", String.valueOf(get(SettingsMenu.sharedSettingsMenu(), "mode")));
		assertEquals("SETTINGS_MENU", String.valueOf(get(title, "mode")));
		back();
		panned();
		assertEquals("MAIN_MENU", String.valueOf(get(title, "mode")));
		assertNull(dialog());
		// pressing Back is taken without acting; its release asks to exit
		assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(dialog());
		assertFalse(game.get().isFinishing());
		assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertNotNull(dialog());
	}

	@Test
	public void backInOptionsOverThePauseMenuGoesBackToItThenUnpauses() {
		play(sceneForStoryRegion(REGION_1, 5));
		back();
		assertTrue(until(() -> find(PauseLayer.class) != null, 3));
		// Pausing stops the board's container; the last Back below must start it again.
		assertFalse(board.container.isRunning());
		panned();
		tap("Options");
		panned();
		assertEquals(PauseLayer.PauseMode.SETTINGS_MENU, board.pauseLayer.pauseMode);
		back();
		assertEquals(PauseLayer.PauseMode.PAUSE_MENU, board.pauseLayer.pauseMode);
		assertNotNull(find(PauseLayer.class));
		// The settings menu leaves its parent only after its pan out ends, so the test waits up to
		// 3 seconds for that.
		assertTrue(until(() -> SettingsMenu.sharedSettingsMenu().getParent() == null, 3));
		panned();
		back();
		assertNull(find(PauseLayer.class));
		assertTrue(until(() -> board.container.isRunning(), 3));
	}

	@Test
	public void backUnderALevelsStartTipChangesNothing() {
		play(sceneForRecruitRegion(REGION_1, 0));
		assertTrue(until(() -> shows("We must rally the Citizens"), 5));
		// Only the release is sent. True means the screen took the key, yet the tip must stay and
		// the board must stay stopped.
		assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(1);
		assertTrue(shows("We must rally the Citizens"));
		assertFalse(board.container.isRunning());
	}

	@Test
	public void backDuringAnInvasionTurnIsTakenWithoutPausing() {
		// Set before play so the board finds the value when it loads.
		prefs().edit().putBoolean("first_play_invasion", false).commit();
		play(sceneForInvasionRegion(REGION_1));
		lay("BYGBY", "RRBR.");
		// Dragging the B at x 2 onto the R at x 3 turns row 1 into RRRB., three reds in a row, so
		// the turn is playing out and the mode has left PLAYER_WAIT while Back is sent.
		swipe(2, 1, 1, 0);
		assertNotEquals("PLAYER_WAIT", mode());
		assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
		idle(1);
		assertNull(find(PauseLayer.class));
		assertTrue(board.container.isRunning());
	}

	@Test
	public void backOnTheEndScreenQuitsToTheMap() {
		play(sceneForRecruitRegion(REGION_1, 1));
		set(board, "movesAllowed", 1);
		lay(".....", "RRB..");
		swipe(2, 1, 1, 0);
		settle();
		assertTrue(until(() -> label("Retry") != null, 5));
		back();
		// taken by the end screen alone: the board behind it stays still
		assertFalse(board.container.isRunning());
		// The 15 seconds allow for the scene change from the end screen to the map.
		assertTrue(until(() -> find(OverworldLayer.class) != null, 15));
	}
}
