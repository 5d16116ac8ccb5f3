/*
 * Drives PlayerData directly, then reads the results back through its getters, the preferences,
 * OpenFeint's posted scores and OpenFeint's unlocked awards. The tests that call restart() fetch
 * PlayerData.data() again afterwards, so the checks after it go through the instance in place
 * after the reload. The OpenFeint collections are cleared at the start of the tests that read
 * them, so entries left by earlier tests can't satisfy the checks.
 */
package com.lorroza.badapples.game.records;

import static com.lorroza.badapples.game.BoardManager.PlayMode.*;
import static com.lorroza.badapples.game.BoardManager.RegionType.*;
import static com.lorroza.badapples.game.records.PlayerData.GlobalStatType.*;
import static com.lorroza.badapples.game.records.PlayerData.SaveMode.*;
import static org.junit.Assert.*;

import com.lorroza.badapples.GameTestBase;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.Score;

import java.util.List;

import org.junit.Test;

/** PlayerData as the game keeps it: best results, sums, unlocked levels, awards, and what a restart reloads. */
public class PlayerDataTest extends GameTestBase {
	/**
	 * Gives the latest score posted to the named leaderboard: the last entry of its list in
	 * OpenFeint.scores, or -1 when nothing was posted to it.
	 */
	private static long lastScore(String board) {
		List<Score> l = OpenFeint.scores.get(board);
		return l == null ? -1 : l.get(l.size() - 1).score;
	}

	@Test
	public void storyKeepsTheBestResultPerLevelAndSumsRegionsAndTotal() throws Exception {
		OpenFeint.scores.clear();
		PlayerData d = PlayerData.data();
		d.storeResult(SAVE_STORY, 0, REGION_1, 500, false);
		// A lower result for the same level does not replace the stored one, so level 0 stays at
		// 500.
		d.storeResult(SAVE_STORY, 0, REGION_1, 300, false);
		d.storeResult(SAVE_STORY, 3, REGION_1, 200, false);
		d.storeResult(SAVE_STORY, 1, REGION_2, 1000, false);
		assertEquals(500, d.getResult(SAVE_STORY, 0, REGION_1));
		// Region sums add each level's best: 500 for level 0 plus 200 for level 3 gives 700, and
		// the total adds region 2's 1000 to make 1700.
		assertEquals(700, d.getResult(SAVE_STORY, REGION_1));
		assertEquals(1000, d.getResult(SAVE_STORY, REGION_2));
		assertEquals(1700, d.getResult(SAVE_STORY));
		// the best level counts from 1 across regions: region 2, level 2
		assertEquals(17, d.getBestLevel(SAVE_STORY));
		// Storing a result posts the story total and each region's sum to their leaderboards.
		assertEquals(1700, lastScore(RecordsManager.LEADERBOARD_STORY));
		assertEquals(1000, lastScore(RecordsManager.LEADERBOARD_REGION_2));
		assertEquals(700, lastScore(RecordsManager.LEADERBOARD_REGION_1));
		restart();
		// Fetched again after the restart, so these checks read the data loaded back at start.
		d = PlayerData.data();
		assertEquals(500, d.getResult(SAVE_STORY, 0, REGION_1));
		assertEquals(1700, d.getResult(SAVE_STORY));
		assertEquals(17, d.getBestLevel(SAVE_STORY));
	}

	@Test
	public void recruitOpensFiveLevelsAtATimeUpToTheStoryRegion() throws Exception {
		PlayerData d = PlayerData.data();
		// At the start the best open Recruit level is index 4, so levels 0 to 4 are playable;
		// clearing all five opens the next batch, up to 9.
		assertEquals(4, d.getBestLevel(SAVE_RESCUE));
		for (int level = 0; level < 5; level++)
			d.storeResult(SAVE_RESCUE, level, REGION_1, 3, false);
		assertEquals(9, d.getBestLevel(SAVE_RESCUE));
		// a level not cleared keeps its batch closed
		for (int level = 5; level < 9; level++)
			d.storeResult(SAVE_RESCUE, level, REGION_1, 3, false);
		// A result of 0 counts as not cleared: level 9 is in the batch 5 to 9, so the best level
		// stays at 9 instead of opening 10 to 14.
		d.storeResult(SAVE_RESCUE, 9, REGION_1, 0, false);
		assertEquals(9, d.getBestLevel(SAVE_RESCUE));
		d.storeResult(SAVE_RESCUE, 9, REGION_1, 3, false);
		for (int level = 10; level < 15; level++)
			d.storeResult(SAVE_RESCUE, level, REGION_1, 3, false);
		// the first region is done, but the story has not left it
		assertEquals(14, d.getBestLevel(SAVE_RESCUE));
		// With the story now in region 2, the cap is lifted; the rescue best level is checked only
		// after another Recruit result is stored, and it reaches 19, the end of the next batch of
		// five.
		d.storeResult(SAVE_STORY, 0, REGION_2, 100, false);
		d.storeResult(SAVE_RESCUE, 0, REGION_1, 3, false);
		assertEquals(19, d.getBestLevel(SAVE_RESCUE));
		// The best level is also written to the preference rescueDataBestLevel, which is what
		// restart() reads back.
		assertEquals(19, prefs().getInt("rescueDataBestLevel", 0));
		restart();
		assertEquals(19, PlayerData.data().getBestLevel(SAVE_RESCUE));
	}

	@Test
	public void levelEndsCountStatsAndUnlockAwardsAtTheirThresholds() {
		// Cleared so that awards unlocked in earlier tests don't satisfy the checks below.
		OpenFeint.unlocked.clear();
		PlayerData d = PlayerData.data();
		// 99 matches stay one short of the 100-fruit award; the 100th increment unlocks it.
		for (int i = 0; i < 99; i++)
			d.incrementGlobalStat(STAT_FRUITS_MATCHED);
		assertFalse(OpenFeint.unlocked.contains(RecordsManager.AWARD_FRUIT_100));
		d.incrementGlobalStat(STAT_FRUITS_MATCHED);
		assertTrue(OpenFeint.unlocked.contains(RecordsManager.AWARD_FRUIT_100));

		// A won boss level at index 14 of region 1 counts one cleared level and unlocks the
		// region-1 award and the 100000 score award; a score of 100000 stays short of the 175000
		// award.
		d.onEndOfLevel(14, REGION_1, BOSS_MODE, 100000, 0, true);
		assertEquals(1, d.getGlobalStat(STAT_LEVELS_CLEARED));
		assertTrue(OpenFeint.unlocked.contains(RecordsManager.AWARD_REGION_1_CLEAR));
		assertTrue(OpenFeint.unlocked.contains(RecordsManager.AWARD_STORY_100000));
		assertFalse(OpenFeint.unlocked.contains(RecordsManager.AWARD_STORY_175000));
		// A won Recruit level stores its result, 7, for that level and region.
		d.onEndOfLevel(14, REGION_3, RESCUE_MODE, 7, 0, true);
		assertTrue(OpenFeint.unlocked.contains(RecordsManager.AWARD_RESCUE_CLEAR));
		assertEquals(7, d.getResult(SAVE_RESCUE, 14, REGION_3));

		// a lost story level is a defeat, a lost invasion keeps its score and kills instead
		d.onEndOfLevel(3, REGION_1, STORY_MODE, 900, 2, false);
		// A lost story level counts one defeat and stores no result for the level.
		assertEquals(1, d.getGlobalStat(STAT_TIMES_DEFEATED));
		assertEquals(0, d.getResult(SAVE_STORY, 3, REGION_1));
		d.onEndOfLevel(0, REGION_2, INVASION_MODE, 4200, 33, false);
		// Still 1: the lost Invasion adds no defeat. Its score and worm kills are stored under the
		// two fixed level slots of region 2, and the score is posted to the Invasion leaderboard.
		assertEquals(1, d.getGlobalStat(STAT_TIMES_DEFEATED));
		assertEquals(4200, d.getResult(SAVE_INVASION, PlayerData.INVASION_SCORE_LEVEL, REGION_2));
		assertEquals(33, d.getResult(SAVE_INVASION, PlayerData.INVASION_WORMS_LEVEL, REGION_2));
		assertEquals(4200, lastScore(RecordsManager.LEADERBOARD_INVASION));

		// Reaching round 30 unlocks the 30-round award but not the 75-round one.
		d.onEndOfRound(30, INVASION_MODE, 0);
		assertTrue(OpenFeint.unlocked.contains(RecordsManager.AWARD_SURVIVE_30));
		assertFalse(OpenFeint.unlocked.contains(RecordsManager.AWARD_SURVIVE_75));

		// the tutorial turns the stats off
		d.statsActive = false;
		// With statsActive off the increment is dropped, so the stat stays 0.
		d.incrementGlobalStat(STAT_WORMS_KILLED);
		assertEquals(0, d.getGlobalStat(STAT_WORMS_KILLED));
	}
}
