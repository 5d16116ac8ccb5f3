package com.lorroza.badapples.game;

import static com.lorroza.badapples.game.BoardManager.RegionType.REGION_1;
import static com.lorroza.badapples.game.BoardManager.RegionType.REGION_2;
import static com.lorroza.badapples.game.records.PlayerData.GlobalStatType.*;
import static com.lorroza.badapples.layers.InterstitialLayer.*;
import static org.junit.Assert.*;

import com.lorroza.badapples.BoardTestBase;
import com.lorroza.badapples.game.objects.BossEndScene;
import com.lorroza.badapples.game.objects.Fruit;
import com.lorroza.badapples.game.records.PlayerData;
import com.openfeint.api.OpenFeint;

import org.junit.Test;

/** Rules of the board: matching, scoring, worms, roots, heroes, the boss, and how each mode ends. */
public class BoardRulesTest extends BoardTestBase {
	private static int stat(PlayerData.GlobalStatType s) {
		return PlayerData.data().getGlobalStat(s);
	}

	private int hp() {
		return (int) get(board, "hp");
	}

	private int quota() {
		return (int) get(get(board, "worms"), "quota");
	}

	/** Recruit, a board without next row or worms: lines of 3 clear once, the rest drops. */
	@Test
	public void linesOfThreeClearOnceAndFruitAboveDrops() {
		play(sceneForRecruitRegion(REGION_1, 1));
		set(board, "movesAllowed", 30);
		lay(".....",
				"Y....",
				"G.RB.",
				"B.RY.",
				"RRYRB");
		int fruits = stat(STAT_FRUITS_MATCHED), matches = stat(STAT_MATCHES_MADE);
		swipe(3, 1, -1, 0);
		settle();
		// an L of five: a row and a column sharing a corner; two of a kind stay
		assertEquals(rows(
				"Y..B.",
				"G..Y.",
				"B..YB"), picture(3));
		assertEquals(5, stat(STAT_FRUITS_MATCHED) - fruits);
		assertEquals(2, stat(STAT_MATCHES_MADE) - matches);
		assertEquals(1, get(board, "movesTaken"));
		// up into an empty cell: the fruit flops back and it is no move
		swipe(0, 3, 0, 1);
		settle();
		assertEquals(rows("Y..B.", "G..Y.", "B..YB"), picture(3));
		assertEquals(1, get(board, "movesTaken"));
	}

	/** A chain doubles the next match's score; a turn without a match starts again at one. */
	@Test
	public void chainsRaiseTheMultiplierUntilATurnEnds() {
		play(sceneForStoryRegion(REGION_1, 5));
		lay("RYBYB",
				"....R",
				"...YB",
				"...GY",
				"BGRRY");
		swipe(3, 3, 1, 0);
		settle();
		// 3 x 25, then the red row the drop makes at twice that
		assertEquals(75 + 150, board.scoreActual);
		assertEquals(rows(
				"...Y.",
				"RY.B.",
				"BGBGB"), picture(3));
		lay("GYBRG", "RRBR.");
		swipe(2, 1, 1, 0);
		settle();
		assertEquals(225 + 75, board.scoreActual);
	}

	/** Each worm in a match raises its multiplier (3, then 6); the last kill of the quota wins the level. */
	@Test
	public void matchingWormsKillsThemAndTheLastKillWins() {
		play(sceneForStoryRegion(REGION_1, 0));
		assertEquals(1, quota());
		lay("BYGBY", "RRBR.");
		worm(0, 1);
		worm(3, 1);
		int kills = stat(STAT_WORMS_KILLED), cleared = stat(STAT_LEVELS_CLEARED);
		swipe(2, 1, 1, 0);
		settle();
		assertEquals("STAGE_CLEAR", mode());
		assertEquals(3 * 25 * 6, board.scoreActual);
		assertEquals(0, quota());
		assertEquals(2, stat(STAT_WORMS_KILLED) - kills);
		assertEquals(1, stat(STAT_LEVELS_CLEARED) - cleared);
		assertTrue(until(() -> showsImage("title_stage_cleared"), 5));
	}

	/** A worm climbing out of the top of a full column costs a HP; with none left the level is lost. */
	@Test
	public void aWormOverTheTopCostsHpAndNoHpLoses() {
		play(sceneForStoryRegion(REGION_1, 5));
		assertEquals(3, hp());
		lay("YBGRY",
				"R....",
				"B....",
				"R....",
				"B....",
				"R....",
				"B....",
				"R....",
				"B....");
		worm(0, 8);
		int defeats = stat(STAT_TIMES_DEFEATED);
		skip();
		settle();
		assertEquals(2, hp());
		assertNull(cell(0, 8).fruit.worm);
		assertNull(cell(0, 9).fruit.worm);
		set(board, "hp", 1);
		worm(0, 8);
		noWorms();
		next("YGRYB");
		skip();
		settle();
		assertEquals(0, hp());
		assertEquals("GAME_OVER", mode());
		assertEquals(1, stat(STAT_TIMES_DEFEATED) - defeats);
		assertFalse(prefs().contains("storyDataR0L5"));
		assertTrue(until(() -> showsImage("title_game_over"), 5));
	}

	/** A rotten fruit in the bottom row grows roots a turn; full roots lock it out of swaps and matches. */
	@Test
	public void rootsLockARottenFruitInTheBottomRow() {
		play(sceneForStoryRegion(REGION_1, 5));
		lay("BGYBG",
				"..R..",
				"RRY..");
		// rotten red with roots of 4 of 5, as a saved board holds it
		board.removeFruit(cell(1, 1).fruit);
		board.spawnFruitAt(cell(1, 1)).formFromSaveData((short) ((2 + 4) << 4 | 4));
		cell(1, 1).fruit.setupGraphics();
		cell(1, 1).fruit.noIntro();
		set(get(cell(1, 1).fruit, "root"), "cell", cell(1, 1));
		skip();
		settle();
		Fruit locked = cell(1, 1).fruit;
		assertTrue(locked.isLocked);
		noWorms();
		next("YBGRB");
		// a swap puts the locked red between two reds: no match
		swipe(2, 1, 0, 1);
		settle();
		assertSame(locked, cell(1, 1).fruit);
		assertEquals("RRR", picture(1).substring(0, 3));
		noWorms();
		int rounds = (int) get(board, "roundNum");
		swipe(1, 1, 1, 0);
		settle();
		assertSame(locked, cell(1, 1).fruit);
		assertEquals(rounds, get(board, "roundNum"));
	}

	/** Heroes of the first region: a green one clears a cross two cells each way, a blue one its column. */
	@Test
	public void heroesClearACrossAndAColumn() {
		play(sceneForStoryRegion(REGION_1, 5));
		lay("BGYGB",
				"RYBRY",
				"YBRBR",
				"BGgYG",
				"YRYRB");
		swipe(3, 2, 1, 0);
		settle();
		assertEquals(rows(
				"BG.GB",
				"RY.RY",
				"YB.BR",
				"YRYRB"), picture(4));
		lay("RBRBY",
				"YRBYG",
				"BbYGR",
				"RYGYR",
				"GRYRG");
		swipe(2, 3, 0, 1);
		settle();
		assertEquals(rows(
				"...BY",
				"R.RYG",
				"Y.YGR",
				"RBGYR",
				"GRYRG"), picture(5));
	}

	/** A yellow hero of the first region shakes the board: worms fall back, off the board from the bottom row. */
	@Test
	public void aShakingHeroKnocksWormsBack() {
		play(sceneForStoryRegion(REGION_1, 5));
		lay("BRGBR",
				"R....",
				"B..Y.",
				"GYyBY");
		worm(0, 3);
		worm(0, 1);
		int kills = stat(STAT_WORMS_KILLED), q = quota();
		swipe(3, 2, 0, -1);
		settle();
		assertEquals(1, stat(STAT_WORMS_KILLED) - kills);
		assertEquals(q - 1, quota());
		assertNull(cell(0, 3).fruit.worm);
		assertNotNull(cell(0, 2).fruit.worm);
		assertFalse(cell(0, 2).fruit.isRotten);
		// a worm knocked back skips its next climb
		noWorms();
		next("GYRGY");
		skip();
		settle();
		assertNotNull(cell(0, 2).fruit.worm);
		assertFalse(cell(0, 2).fruit.isRotten);
	}

	/** A hero's blast in the boss's column takes its damage off the boss; its last HP wins the level with the end scene. */
	@Test
	public void heroHitsOnTheBossWinTheBossLevel() {
		OpenFeint.unlocked.clear();
		play(sceneForStoryRegion(REGION_2, 14));
		assertEquals(BoardManager.PlayMode.BOSS_MODE, board.playMode);
		Object boss = get(board, "nephridus");
		assertEquals(4, get(boss, "hp"));
		for (int hit = 1; hit <= 2; hit++) {
			// a red hero (a pineapple: a cross) under two reds in the boss's column, a red beside the top
			int c = (int) get(boss, "thisColumn"), n = c < 4 ? c + 1 : c - 1;
			char[][] rows = { ".....".toCharArray(), ".....".toCharArray(), ".....".toCharArray() };
			rows[0][n] = 'R';
			rows[0][c] = 'B';
			rows[1][c] = 'R';
			rows[2][c] = 'r';
			lay("YGBGY", new String(rows[0]), new String(rows[1]), new String(rows[2]));
			swipe(n, 3, c - n, 0);
			settle();
			// a cross takes 2; the last HP takes only what is left
			assertEquals(hit == 1 ? 2 : 0, get(boss, "hp"));
			if (hit == 1)
				set(boss, "hp", 1);
		}
		assertEquals("STAGE_CLEAR", mode());
		assertTrue(OpenFeint.unlocked.contains("906932"));
		assertTrue(OpenFeint.unlocked.contains("899582"));
		assertTrue(prefs().contains("storyDataR1L14"));
		assertTrue(until(() -> find(BossEndScene.class) != null, 5));
	}

	/** Recruit is won by clearing every fruit, even on the last move, and lost when the moves run out. */
	@Test
	public void recruitIsWonByAnEmptyBoardAndLostOutOfMoves() {
		play(sceneForRecruitRegion(REGION_1, 1));
		set(board, "movesAllowed", 1);
		lay(".....", "RR.R.");
		swipe(3, 1, -1, 0);
		settle();
		assertEquals("STAGE_CLEAR", mode());
		assertEquals(1, prefs().getInt("rescueDataR0L1", 0));
		assertTrue(until(() -> label("Next Level") != null, 5));
		tap("Next Level");
		assertTrue(until(() -> ready() && (int) get(board, "currLevel") == 2, 20));
		set(board, "movesAllowed", 1);
		lay(".....", "RRB..");
		swipe(2, 1, 1, 0);
		settle();
		assertEquals("GAME_OVER", mode());
		assertTrue(until(() -> showsImage("title_try_again"), 5));
	}

	/** Invasion: every 15th kill gives back a HP; no HP ends it with the score and kills kept per region. */
	@Test
	public void invasionGivesHpEvery15KillsAndKeepsItsHighScore() {
		prefs().edit().putBoolean("first_play_invasion", false).commit();
		play(sceneForInvasionRegion(REGION_1));
		Object worms = get(board, "worms");
		set(worms, "quota", 14);
		set(board, "hp", 2);
		lay("BYGBY", "RRBR.");
		worm(1, 1);
		swipe(2, 1, 1, 0);
		settle();
		assertEquals(15, quota());
		assertEquals(3, hp());
		int defeats = stat(STAT_TIMES_DEFEATED);
		set(board, "hp", 1);
		lay("YBGRY", "R....", "B....", "R....", "B....", "R....", "B....", "R....", "B....");
		worm(0, 8);
		skip();
		settle();
		assertEquals("GAME_OVER", mode());
		assertEquals(board.scoreActual, prefs().getInt("invasionDataR0L1", -1));
		assertEquals(15, prefs().getInt("invasionDataR0L0", -1));
		assertEquals(defeats, stat(STAT_TIMES_DEFEATED));
		assertFalse(board.saveToUserDefaults());
		assertFalse(prefs().getBoolean("has_resume", false));
	}
}
