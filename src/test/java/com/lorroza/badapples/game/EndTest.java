/*
 * Plays levels to their ends and through their menus: the end of a won level with its saved
 * result, Share and Next Level; the pause menu's resume and Restart; an Invasion saved, continued
 * and then dropped for a new game; and the loading screen with its wait dialog. pauseByIcon opens
 * the pause menu the same way for every test that needs it. The last test calls DialogHandler
 * directly to check that alerts asked for during loading are all shown.
 */
package com.lorroza.badapples.game;

import static com.lorroza.badapples.game.BoardManager.RegionType.REGION_1;
import static com.lorroza.badapples.layers.InterstitialLayer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.lorroza.badapples.BoardTestBase;
import com.lorroza.badapples.game.ui.PauseLayer;
import com.lorroza.badapples.layers.ContinueLayer;
import com.lorroza.badapples.layers.InterstitialLayer;
import com.lorroza.badapples.layers.OverworldLayer;
import com.lorroza.badapples.utils.DialogHandler;

import java.util.ArrayList;
import java.util.List;

import org.cocos2d.transitions.CCTransitionScene;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 15, 17, 21 and 26: the end of a level, the pause menu, the saved Invasion and the loading screen with its dialogs. */
public class EndTest extends BoardTestBase {
	private void pauseByIcon() {
		// the menu is tapped only after its pan ends, so the waits come before any tap
		tap(board.pauseIcon);
		assertTrue(until(() -> find(PauseLayer.class) != null, 3));
		panned();
	}

	@Test
	public void levelEnd() {
		play(sceneForStoryRegion(REGION_1, 0));
		lay("BYGBY", "RRBR.");
		worm(1, 1);
		swipe(2, 1, 1, 0);
		settle();
		assertTrue(until(() -> label("Next Level") != null && label("Share") != null && label("Quit") != null, 5));
		// the result and the unlock are stored
		assertEquals(board.scoreActual, prefs().getInt("storyDataR0L0", 0));
		assertEquals(1, prefs().getInt("storyDataBestLevel", -1));
		tap("Share");
		// Share starts a chooser that wraps the send intent with the message
		Intent chooser = startedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("I just beat level 1 of Highland Acres in Bad Apples: Battle Harvest Lite & scored "
				+ board.scoreActual + "! Can you beat my score?", send.getStringExtra(Intent.EXTRA_TEXT));
		tap("Next Level");
		// currLevel 1 is the second level, shown as Level 2
		assertTrue(until(() -> ready() && board.currLevel == 1, 20));
		assertTrue(shows("Level 2"));
	}

	@Test
	public void pause() {
		play(sceneForStoryRegion(REGION_1, 2));
		pauseByIcon();
		// level index 2 is shown as Story Level 3
		assertTrue(shows("Story Level 3") && shows("Highland Acres"));
		// the board's container stops while the menu is up
		assertFalse(board.container.isRunning());
		tap((org.cocos2d.nodes.CCNode) get(find(PauseLayer.class), "unpauseItem"));
		assertTrue(until(() -> board.container.isRunning(), 3));
		assertNull(find(PauseLayer.class));
		// Restart begins the level again
		board.scoreActual = 500;
		pauseByIcon();
		tap("Restart");
		assertTrue(until(() -> ready() && board.container.isRunning(), 20));
		assertEquals(0, board.scoreActual);
		assertNull(find(PauseLayer.class));
	}

	@Test
	public void savedInvasion() {
		prefs().edit().putBoolean("first_play_invasion", false).commit();
		play(sceneForInvasionRegion(REGION_1));
		lay("BYGBY", "RRBR.");
		swipe(2, 1, 1, 0);
		settle();
		// three reds in a row at 25 each: 3 x 25 = 75
		assertEquals(75, board.scoreActual);
		pauseByIcon();
		tap("Save & Quit");
		assertTrue(until(() -> find(ContinueLayer.class) != null && label("Continue") != null, 20));
		assertTrue(prefs().getBoolean("has_resume", false));
		panned();
		tap("Continue");
		assertTrue(until(() -> ready(), 30));
		// continuing builds a new board manager, so the reference is fetched again
		board = BoardManager.safeBoardManager();
		assertEquals(75, board.scoreActual);
		// saved again, then a new game asks first and drops the save
		pauseByIcon();
		tap("Save & Quit");
		assertTrue(until(() -> label("New Game") != null, 20));
		panned();
		tap("New Game");
		assertTrue(until(() -> label("Yes") != null, 3));
		tap("Yes");
		assertTrue(until(() -> find(ContinueLayer.class) == null, 3));
		// read with a default of true, so only a stored false passes
		assertFalse(prefs().getBoolean("has_resume", true));
		assertTrue(until(() -> label("Start Game") != null, 3));
	}

	@Test
	public void loadingInterstitial() {
		play(sceneForStoryRegion(REGION_1, 2));
		pauseByIcon();
		tap("Quit");
		// the loading screen lets the board go under a wait dialog, then hands over to the map
		assertTrue(until(() -> runningScene() instanceof CCTransitionScene
				&& ((CCTransitionScene) runningScene()).outScene.getChildren().get(0) instanceof InterstitialLayer, 3));
		// the board manager is let go while the loading screen takes over
		assertNull(BoardManager.safeBoardManager());
		ProgressDialog loading = null;
		// the last progress dialog shown is taken as the loading one
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog)
				loading = (ProgressDialog) d;
		assertEquals("Loading...", shadowOf(loading).getMessage());
		// the wait dialog is already closed before the map arrives
		assertFalse(loading.isShowing());
		assertTrue(until(() -> find(OverworldLayer.class) != null, 10));
	}

	@Test
	public void alertsAskedForWhileLoadingEachShowAndLoadingStillEnds() {
		toTitle();
		// both alerts are asked for while the wait dialog is up; neither may be lost
		DialogHandler.startLoading();
		DialogHandler.showAlertDialog("First", "one", "OK", null, null, null, null, null);
		DialogHandler.showAlertDialog("Second", "two", "OK", null, null, null, null, null);
		DialogHandler.stopLoading();
		idle(0.1);
		List<String> alerts = new ArrayList<>();
		// every progress dialog must be closed, and the alerts still showing must be both, in the
		// order asked
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog)
				assertFalse(d.isShowing());
			else if (d.isShowing())
				alerts.add(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
		assertEquals(List.of("First", "Second"), alerts);
	}
}
