package com.lorroza.badapples.game;

import static com.lorroza.badapples.game.BoardManager.RegionType.REGION_1;
import static com.lorroza.badapples.layers.InterstitialLayer.*;
import static org.junit.Assert.*;

import com.lorroza.badapples.BoardTestBase;
import com.lorroza.badapples.game.objects.Fruit;
import com.lorroza.badapples.game.objects.Numberator;
import com.lorroza.badapples.game.records.PlayerData;
import com.lorroza.badapples.layers.OverworldLayer;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;
import org.junit.Test;

/** Jobs 7 to 14: the tutorial, story, Recruit and Invasion boards, and what a turn does on them. */
public class PlayTest extends BoardTestBase {
	private int shown(Numberator n) {
		return (int) get(n, "value");
	}

	/** Taps the help bubbles away until the board takes moves again. */
	private void noBubbles() {
		for (int i = 0; i < 40 && !(ready() && (boolean) get(board, "myTouchEnabled")); i++)
			if (!tapSpeech())
				idle(0.5);
	}

	/** After the help bubbles, one scripted move of the tutorial board. */
	private void step(int level, Runnable move) {
		noBubbles();
		assertEquals(level, board.currLevel);
		move.run();
		settle();
	}

	@Test
	public void tutorial() {
		prefs().edit().putInt("launch_count_story", 1).commit();
		toTitle();
		tap("Story");
		assertTrue(until(() -> label("Start") != null && touchable(), 20));
		tap("Start");
		assertTrue(until(() -> BoardManager.safeBoardManager() != null && ready(), 30));
		board = BoardManager.safeBoardManager();
		assertEquals(BoardManager.PlayMode.TUTORIAL_MODE, board.playMode);
		// board 1: a swap makes two lines at once
		step(1, () -> swipe(2, 1, 0, 1));
		// board 2: a swap, then the green that falls makes a column
		step(2, () -> swipe(2, 4, 1, 0));
		// board 3: skip a turn, then the swaps the worm and root tips ask for
		step(3, this::skip);
		step(3, () -> swipe(1, 1, 1, 0));
		step(3, () -> swipe(1, 1, 0, 1));
		step(3, () -> swipe(2, 2, 1, 0));
		step(3, () -> swipe(3, 3, 1, 0));
		// board 4: the yellow hero falls onto two yellows
		step(4, this::skip);
		noBubbles();
		// done: back on the story map with level 1 open
		assertTrue(until(() -> find(OverworldLayer.class) != null, 20));
		assertEquals(0, PlayerData.data().getBestLevel(PlayerData.SaveMode.SAVE_STORY));
		assertTrue(until(() -> label("1") != null, 5));
	}

	@Test
	public void storyLevel() throws Exception {
		quit();
		prefs().edit().putInt("launch_count_story", 1).putInt("storyDataBestLevel", 0).putInt("storyLast", 0).commit();
		launch();
		toTitle();
		tap("Story");
		assertTrue(until(() -> label("1") != null && touchable(), 20));
		tap("1");
		assertTrue(until(() -> ready(), 30));
		board = BoardManager.safeBoardManager();
		noBubbles();
		assertEquals(BoardManager.PlayMode.STORY_MODE, board.playMode);
		assertEquals(3, shown(board.hpDisplay));
		assertEquals(1, shown(board.wpDisplay));
		lay("BYGBY", "RRBR.");
		worm(0, 1);
		swipe(2, 1, 1, 0);
		settle();
		assertEquals(0, shown(board.wpDisplay));
		assertEquals("STAGE_CLEAR", mode());
		assertTrue(until(() -> showsImage("title_stage_cleared"), 5));
	}

	@Test
	public void recruitPuzzle() {
		prefs().edit().putInt("launch_count_rescue", 1).commit();
		toTitle();
		tap("Recruit");
		assertTrue(until(() -> label("1") != null && touchable(), 20));
		tap("1");
		assertTrue(until(() -> BoardManager.safeBoardManager() != null && ready(), 30));
		board = BoardManager.safeBoardManager();
		noBubbles();
		// the board and move limit of Levels/Highland Acres/level1.xml
		assertEquals(".R.RR", picture(1));
		assertEquals(1, shown(board.allowed));
		set(board, "movesAllowed", 2);
		swipe(1, 1, -1, 0);
		settle();
		assertEquals("R..RR", picture(1));
		assertEquals(1, shown(board.taken));
		// Restart lays the level out again
		tap("Restart");
		noBubbles();
		assertEquals(".R.RR", picture(1));
		assertEquals(0, shown(board.taken));
		assertEquals(1, shown(board.allowed));
		swipe(1, 1, 1, 0);
		settle();
		assertEquals("STAGE_CLEAR", mode());
		assertTrue(until(() -> label("Next Level") != null, 5));
	}

	@Test
	public void invasion() {
		prefs().edit().putInt("launch_count_invasion", 1).commit();
		toTitle();
		tap("Invasion");
		assertTrue(until(() -> label("Start Game") != null && touchable(), 20));
		tap("Start Game");
		assertTrue(until(() -> ready(), 30));
		board = BoardManager.safeBoardManager();
		assertEquals(BoardManager.PlayMode.INVASION_MODE, board.playMode);
		assertEquals(5, shown(board.hpDisplay));
		// first play: the invasion tip
		noBubbles();
		lay("BYGBY", "RRBR.");
		worm(0, 1);
		swipe(2, 1, 1, 0);
		settle();
		// a kill counts up and the board goes on
		assertEquals(1, shown(board.wpDisplay));
		assertEquals("PLAYER_WAIT", mode());
	}

	@Test
	public void moves() throws Exception {
		play(sceneForStoryRegion(REGION_1, 5));
		// a drag swaps two fruits; then the next row falls
		lay("BYGBY", "R....", "YB...");
		swipe(0, 1, 1, 0);
		settle();
		assertEquals(rows("B....", "RY...", "BYGBY"), picture(3));
		// the new next row shows its ghosts where each fruit would land
		CGPoint ghost = ((CCNode) get(cell(0, 9).fruit, "ghost")).getPosition();
		assertEquals(cell(0, 4).getPosition().y, ghost.y, 0.01);
		// a drag into an empty cell moves the fruit there
		lay("GRBYG", "Y....", "RB...");
		swipe(0, 2, 1, 0);
		settle();
		assertEquals(rows(".R...", "GY...", "RBBYG"), picture(3));
		// a tap on the next row skips the turn: only the next row falls
		lay("YGRBY", "B....", "RG...");
		skip();
		settle();
		assertEquals(rows("Y....", "BG...", "RGRBY"), picture(3));
		// so does a shake
		lay("BRGYB", "Y....", "RG...");
		shake();
		settle();
		assertEquals(rows("B....", "YR...", "RGGYB"), picture(3));
	}

	@Test
	public void matchingAndScoring() {
		play(sceneForStoryRegion(REGION_1, 5));
		lay("BYGBY", "..R..", "RRBRR");
		clearEffects();
		swipe(2, 2, 0, -1);
		// five in a row clear at 25 each, with a popup of the points
		assertTrue(until(() -> {
			for (Numberator n : findAll(Numberator.class))
				if (get(n, "type") == Numberator.NumberType.NUMBER_POPUP && (int) get(n, "value") == 125)
					return true;
			return false;
		}, 3));
		settle();
		assertEquals(rows("..G..", "BYBBY"), picture(2));
		assertEquals(125, board.scoreActual);
		assertTrue(played("Sound/Game/sfx_match.ogg") > 0);
		// the score plank counts up to it
		assertTrue(until(() -> shown(board.scoreDisplay) == 125, 3));
	}

	/** Removes the next row's fruit and taps it: a turn where nothing falls. */
	private void emptyTurn() {
		for (int x = 0; x < 5; x++)
			if (cell(x, 9).fruit != null)
				board.removeFruit(cell(x, 9).fruit);
		skip();
		settle();
	}

	@Test
	public void wormsRotlingsAndRoots() {
		play(sceneForStoryRegion(REGION_1, 5));
		lay("BYGBY", "YRGBY", "GBYRG", "RYBGR");
		// a worm comes up from under the board and climbs a fruit a turn, rotting the one it leaves
		int x = -1;
		for (int turn = 0; turn < 4 && x < 0; turn++) {
			emptyTurn();
			for (int i = 0; i < 5; i++)
				if (cell(i, 2).fruit.worm != null && cell(i, 1).fruit.isRotten)
					x = i;
		}
		assertTrue(x >= 0);
		Fruit rotling = cell(x, 1).fruit;
		assertFalse(rotling.isLocked);
		// roots grow from the rotten fruit in the bottom row until they lock it
		for (int turn = 0; turn < 6 && !rotling.isLocked; turn++)
			emptyTurn();
		assertTrue(rotling.isLocked);
		assertSame(rotling, cell(x, 1).fruit);
	}

	@Test
	public void heroes() {
		play(sceneForStoryRegion(REGION_1, 5));
		board.powerupMeter.setPowerupType(Fruit.FruitType.RED);
		// three matches of three fill the meter (8): the next row grows a red hero
		for (int i = 0; i < 3; i++) {
			assertTrue(picture(9).indexOf('r') < 0);
			lay("BYGBY", "RRBR.");
			swipe(2, 1, 1, 0);
			settle();
		}
		int heroes = 0;
		for (int x = 0; x < 5; x++)
			heroes += cell(x, 9).fruit.isPowerup ? 1 : 0;
		assertEquals(1, heroes);
		assertTrue(picture(9).substring(0, 5).contains("r"));
		// matched, the red hero clears the square around it
		lay("GYBGY", "BYBYB", "RrBRY");
		swipe(2, 1, 1, 0);
		settle();
		assertEquals(rows("...GY", "...YB", "GYBBY"), picture(3));
		// and counts once towards the hero awards
		assertEquals(1, PlayerData.data().getGameStat(PlayerData.GameStatType.STAT_GAME_HEROES), 0);
	}
}
