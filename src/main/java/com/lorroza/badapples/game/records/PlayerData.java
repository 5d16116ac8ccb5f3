/*
 * Keeps the player's per-mode level results, furthest level reached and running statistics in one
 * lazily created shared instance. It writes them to persistent key-value storage through
 * SaveDataHandler and reports scores and awards to RecordsManager. Level results enter through
 * onEndOfLevel and go to storeResult, which keeps only improvements, recomputes the region and
 * total sums, submits leaderboard scores and then rederives rescue mode's best level from
 * completed five-level batches. Global stats are stored under ordinal-based keys, while game and
 * round stats live only in memory. loadFromUserDefaults sets each mode's key prefix, which every
 * later save of mode data builds its keys from.
 */
package com.lorroza.badapples.game.records;

import com.lorroza.badapples.game.BoardManager;
import com.lorroza.badapples.game.BoardManager.PlayMode;
import com.lorroza.badapples.game.BoardManager.RegionType;
import com.lorroza.badapples.utils.DLog;
import com.lorroza.badapples.utils.SaveDataHandler;

public class PlayerData {
	/**
	 * Results for one save mode: best score per level indexed [region][level], per-region sums of
	 * those, their total, and the furthest level reached; prefix begins every storage key written
	 * for the mode.
	 */
	private static class ModeData {
		String prefix;
		int[][] levelResult;
		int[] regionResult;
		int totalResult;
		int bestLevel;

		private ModeData() {
			this.levelResult = new int[BoardManager.REGION_NUM][BoardManager.LEVELS_PER_REGION];
			this.regionResult = new int[BoardManager.REGION_NUM];
		}
	}
	/**
	 * These counts size arrays that are indexed by enum ordinal, so each must equal the number of
	 * constants in its enum (10, 3 and 6 here).
	 */
	public static final int SAVE_MODE_NUM = 3;
	public static final int GLOBAL_STAT_TYPE_NUM = 10;
	public static final int	GAME_STAT_TYPE_NUM	= 3;
	public static final int	ROUND_STAT_TYPE_NUM	= 6;

	/**
	 * Invasion mode reuses the level slots per region: slot 0 holds the best round reached and
	 * slot 1 the best score.
	 */
	public static final int INVASION_WORMS_LEVEL = 0;
	public static final int INVASION_SCORE_LEVEL = 1;
	
	public enum GlobalStatType {
		STAT_FRUITS_MATCHED,
		STAT_ROTLINGS_MATCHED,
		STAT_MATCHES_MADE,
		STAT_HEROES_USED,
		STAT_WORMS_KILLED,
		STAT_HEROES_LOST,
		STAT_TIME_PLAYED,
		STAT_ROTLINGS_CREATED,
		STAT_LEVELS_CLEARED,
		STAT_TIMES_DEFEATED
	}
	
	public enum GameStatType {
		STAT_GAME_HEROES,
		STAT_GAME_ROUNDS,
		STAT_GAME_ROTLINGS,
	}
	
	public enum RoundStatType {
		STAT_ROUND_HERO_RED,
		STAT_ROUND_HERO_GREEN,
		STAT_ROUND_HERO_YELLOW,
		STAT_ROUND_HERO_BLUE,
		STAT_ROUND_FRUITS,
		STAT_ROUND_POINTS
	}
	
	public enum SaveMode {
		SAVE_STORY,
		SAVE_RESCUE,
		SAVE_INVASION
	}
	private static PlayerData sharedPlayerData;
	
	/**
	 * Created on first call; every later call returns that same instance.
	 */
	public static PlayerData data() {
		if (sharedPlayerData == null) {
			sharedPlayerData = new PlayerData();
		}
		
		return sharedPlayerData;
	}
	
	/**
	 * One entry per SaveMode, indexed by its ordinal.
	 */
	ModeData[] data;
	boolean[] regionUnlocked;
	
	int[] globalStat;
	int[] gameStat;
	int[] roundStat;
	
	/**
	 * Gates all three increment paths; while false, increments are dropped, but setGameStat and
	 * the resets still apply.
	 */
	public boolean statsActive;
	boolean clockActive;
	/**
	 * Wall-clock milliseconds from System.currentTimeMillis, kept as a double.
	 */
	double	playStartTime;
	
	protected PlayerData() {
		data = new ModeData[SAVE_MODE_NUM];
		for (int i=0; i<SAVE_MODE_NUM; i++) {
			data[i] = new ModeData();
		}
		
		regionUnlocked = new boolean[BoardManager.REGION_NUM];
	
		globalStat = new int[GLOBAL_STAT_TYPE_NUM];
		gameStat = new int[GAME_STAT_TYPE_NUM];
		roundStat = new int[ROUND_STAT_TYPE_NUM];
	
		this.statsActive = true;
	}
	
	/**
	 * Sums regionResult, so region sums must already be current; loadData, resetData and
	 * storeResult recompute regions before calling this.
	 */
	private void recalculateTotal(SaveMode saveMode) {
		// Tally result.
		data[saveMode.ordinal()].totalResult = 0;
		for (int o=0; o<BoardManager.REGION_NUM; o++) {
			data[saveMode.ordinal()].totalResult += data[saveMode.ordinal()].regionResult[o];
		}
	}

	private void recalculateRegion(SaveMode saveMode, RegionType r) {
		data[saveMode.ordinal()].regionResult[r.ordinal()] = 0;
		for (int j = 0; j < BoardManager.LEVELS_PER_REGION; j++){
			data[saveMode.ordinal()].regionResult[r.ordinal()] += data[saveMode.ordinal()]
					.levelResult[r.ordinal()][j];
		}
	}

	public void storeResult(SaveMode saveMode, int level, RegionType r, int result, boolean firstRun) {
		// One-based level number across all regions: with L levels per region, region ordinal 1
		// and level 2 give L + 3.
		int currLevel = r.ordinal() * BoardManager.LEVELS_PER_REGION + level + 1;
		
		// Rescue mode derives its best level from completed batches instead.
		if (saveMode != SaveMode.SAVE_RESCUE
				&& currLevel > data[saveMode.ordinal()].bestLevel) {
			data[saveMode.ordinal()].bestLevel = currLevel;
			SaveDataHandler.saveIntegerForKey(
				data[saveMode.ordinal()].prefix + "BestLevel",
				data[saveMode.ordinal()].bestLevel);
		}

		if (currLevel >= 0 && level >= 0 && level < BoardManager.LEVELS_PER_REGION) {
			// Only store the result if it is better than an old entry.
			if (result > data[saveMode.ordinal()].levelResult[r.ordinal()][level]) {
				data[saveMode.ordinal()].levelResult[r.ordinal()][level] = result;
				SaveDataHandler.saveIntegerForKey(
						data[saveMode.ordinal()].prefix + "R" + r.ordinal() + "L" + level,
						result);
			}
			
			// Region and total are recomputed even when nothing changed.
			recalculateRegion(saveMode, r);
			// Tally result.
			recalculateTotal(saveMode);
			
			// firstRun suppresses leaderboard submission; every call shown here passes false.
			if (!firstRun) {
				if (saveMode == SaveMode.SAVE_INVASION) {
					// Submits the stored best score slot for the region, not the result just
					// passed in, so the call that stores the round count also submits the score.
					int score = data[SaveMode.SAVE_INVASION.ordinal()].levelResult[r.ordinal()][INVASION_SCORE_LEVEL];
					RecordsManager.sharedRecordsManager().submitScore(score, RecordsManager.LEADERBOARD_INVASION);
				}
				else if (saveMode == SaveMode.SAVE_STORY) {
					RecordsManager.sharedRecordsManager().submitScore(data[SaveMode.SAVE_STORY.ordinal()].totalResult,
							RecordsManager.LEADERBOARD_STORY);
					switch (r) {
						case REGION_1:
							RecordsManager.sharedRecordsManager().submitScore(data[SaveMode.SAVE_STORY.ordinal()].regionResult[r.ordinal()],
									RecordsManager.LEADERBOARD_REGION_1);
							break;
						case REGION_2:
							RecordsManager.sharedRecordsManager().submitScore(data[SaveMode.SAVE_STORY.ordinal()].regionResult[r.ordinal()],
									RecordsManager.LEADERBOARD_REGION_2);
							break;
						case REGION_3:
							RecordsManager.sharedRecordsManager().submitScore(data[SaveMode.SAVE_STORY.ordinal()].regionResult[r.ordinal()],
									RecordsManager.LEADERBOARD_REGION_3);
							break;
						default:
							break;
					}
				}
			}
			
			// Determine the best batch (set of 5 levels).
			recalculateBatchesForMode(SaveMode.SAVE_RESCUE);
			SaveDataHandler.synchronize();
		}
	}

	/**
	 * Rescue best level is the zero-based index of the last level in the furthest unlocked batch
	 * of five. It starts at 4, so the first batch is always open. For each region, walks three
	 * batches; a batch is complete when all five results are above 0, and completing batch i
	 * unlocks the next. Region 0 with batch 0 complete gives 9, and with batches 0 and 1 complete
	 * gives 14. Later regions overwrite earlier ones. The walk touches level slots 0 to 14, so
	 * LEVELS_PER_REGION must be at least 15.
	 */
	private void recalculateBatchesForMode(SaveMode saveMode) {
		data[saveMode.ordinal()].bestLevel = 4;
		
		for (int o = 0; o < BoardManager.REGION_NUM; o++) {
			int level = 0;
			for (int i = 0; i < 3; i++) {
				int clearedLevels = 0;
				for (int j = 0; j < 5; j++) {
					if (data[saveMode.ordinal()].levelResult[o][level] > 0) {
						clearedLevels++;
					}
					level++;
				}
				
				// Stop at the first incomplete batch of the region.
				if (clearedLevels != 5){
					break;
				}
				data[saveMode.ordinal()].bestLevel = (o * BoardManager.LEVELS_PER_REGION)
						+ (i + 2) * 5 - 1;
			}
		}
		
		// Caps rescue at the last level of the region that story's best level falls in. With 15
		// levels per region, a story best of 18 gives 18/15 = 1 and a cap of 29. The story default
		// of -1 truncates to 0 and gives a cap of 14.
		int storyBestCap = ((data[SaveMode.SAVE_STORY.ordinal()].bestLevel / BoardManager.LEVELS_PER_REGION)
				* BoardManager.LEVELS_PER_REGION)
				+ BoardManager.LEVELS_PER_REGION - 1;
		if (data[saveMode.ordinal()].bestLevel > storyBestCap) {
			data[saveMode.ordinal()].bestLevel = storyBestCap;
		}
		
		// Written but not flushed; storeResult synchronizes afterwards.
		SaveDataHandler.saveIntegerForKey(
				data[saveMode.ordinal()].prefix + "BestLevel",
				data[saveMode.ordinal()].bestLevel);
	}

	public int getBestLevel(SaveMode saveMode) {
		return data[saveMode.ordinal()].bestLevel;
	}
	
	public int getResult(SaveMode saveMode) {
		return data[saveMode.ordinal()].totalResult;
	}

	public int getResult(SaveMode saveMode, RegionType r) {
		return data[saveMode.ordinal()].regionResult[r.ordinal()];
	}
	
	/**
	 * No bounds check; a level outside the region's range throws ArrayIndexOutOfBoundsException.
	 */
	public int getResult(SaveMode saveMode, int level, RegionType r) {
		return data[saveMode.ordinal()].levelResult[r.ordinal()][level];
	}
	
	/**
	 * Linear search that returns null for an ordinal with no constant. Callers loop up to
	 * GLOBAL_STAT_TYPE_NUM, so they stay in range only while that count matches the enum.
	 */
	private static GlobalStatType getGlobalStatForOrdinal(int ordinal) {
		for (GlobalStatType stat : GlobalStatType.values()) {
			if (stat.ordinal() == ordinal) {
				return stat;
			}
		}
		
		return null;
	}

	/**
	 * Keys depend on ordinal, so reordering GlobalStatType would load each saved value into a
	 * different stat.
	 */
	private static String getStatId(GlobalStatType stat) {
		return "gameStat" + stat.ordinal();
	}
	
	private void loadStat(GlobalStatType stat) {
		globalStat[stat.ordinal()] = SaveDataHandler.loadIntegerForKey(getStatId(stat), 0);
	}
	
	private void saveStat(GlobalStatType stat){
		SaveDataHandler.saveIntegerForKey(getStatId(stat), globalStat[stat.ordinal()]);
	}
	
	/**
	 * Zeros are written to storage but not synchronized here.
	 */
	public void resetGlobalStats() {
		for (int i=0; i<PlayerData.GLOBAL_STAT_TYPE_NUM; i++) {
			globalStat[i] = 0;
			saveStat(getGlobalStatForOrdinal(i));
		}
	}
	
	
	/**
	 * Repeats the single-step increment so each step gets the overflow clamp and award checks;
	 * time grows with by, and by of 0 or less does nothing.
	 */
	private void incrementGlobalStat(GlobalStatType stat, int by) {
		for (int i=0; i<by; i++) {
			incrementGlobalStat(stat);
		}
	}

	public void incrementGlobalStat(GlobalStatType stat) {
		if (statsActive){
			// Saturating increment: value + 1 is smaller than value only at Integer.MAX_VALUE,
			// where the value is kept instead of wrapping negative.
			globalStat[stat.ordinal()] = globalStat[stat.ordinal()] + 1 < globalStat[stat.ordinal()]
					? globalStat[stat.ordinal()] : globalStat[stat.ordinal()] + 1;
			// Thresholds use >=, so once a count passes one, the matching unlockAward is called
			// again on every later increment.
			switch (stat) {
				case STAT_FRUITS_MATCHED:
					if (globalStat[stat.ordinal()] >= 100) {
						RecordsManager.sharedRecordsManager().unlockAward(RecordsManager.AWARD_FRUIT_100);
					}
					if (globalStat[stat.ordinal()] >= 1000) {
						RecordsManager.sharedRecordsManager().unlockAward(RecordsManager.AWARD_FRUIT_1000);
					}
					if (globalStat[stat.ordinal()] >= 10000) {
						RecordsManager.sharedRecordsManager().unlockAward(RecordsManager.AWARD_FRUIT_10000);
					}
					break;
				case STAT_ROTLINGS_MATCHED:
					if (globalStat[stat.ordinal()] >= 100) {
						RecordsManager.sharedRecordsManager().unlockAward(RecordsManager.AWARD_ROT_100);
					}
					if (globalStat[stat.ordinal()] >= 500) {
						RecordsManager.sharedRecordsManager().unlockAward(RecordsManager.AWARD_ROT_500);
					}
					if (globalStat[stat.ordinal()] >= 1000) {
						RecordsManager.sharedRecordsManager().unlockAward(RecordsManager.AWARD_ROT_1000);
					}
					break;
				case STAT_MATCHES_MADE:
					break;
				case STAT_HEROES_USED:
					break;
				case STAT_WORMS_KILLED:
					if (globalStat[stat.ordinal()] >= 1250) {
						RecordsManager.sharedRecordsManager().unlockAward(RecordsManager.AWARD_KILL_1250);
					}
					break;
				case STAT_HEROES_LOST:
					break;
				case STAT_TIME_PLAYED:
					break;
			default:
				break;
			}
			
		}
	}

	public int getGlobalStat(GlobalStatType stat) {
		return globalStat[stat.ordinal()];
	}

	/**
	 * Game stats are never persisted; callers reset them at the start of a game.
	 */
	public void resetGameStats() {
		for (int i=0; i<PlayerData.GAME_STAT_TYPE_NUM; i++) {
			gameStat[i] = 0;
		}
	}

	public void setGameStat(GameStatType stat, int value) {
		gameStat[stat.ordinal()] = value;
	}

	public void incrementGameStat(GameStatType stat) {
		if (statsActive){
			gameStat[stat.ordinal()] = (gameStat[stat.ordinal()] + 1 < gameStat[stat.ordinal()])
					? gameStat[stat.ordinal()] : gameStat[stat.ordinal()] + 1;
			switch (stat) {
				case STAT_GAME_HEROES:
					// Strictly greater, so the award comes on the 51st hero.
					if (gameStat[stat.ordinal()] > 50) {
						RecordsManager.sharedRecordsManager().unlockAward(RecordsManager.AWARD_HERO_50);
					}
					break;
				case STAT_GAME_ROUNDS:
					break;
				case STAT_GAME_ROTLINGS:
					break;
			default:
				break;
			}
		}
	}

	public int getGameStat(GameStatType stat) {
		return gameStat[stat.ordinal()];
	}

	public void resetRoundStats() {
		for (int i=0; i<PlayerData.ROUND_STAT_TYPE_NUM; i++) {
			roundStat[i] = 0;
		}
	}

	public void incrementRoundStat(RoundStatType stat, int by) {
		if (statsActive){
			// Round stats are not clamped, and a negative by lowers the count.
			roundStat[stat.ordinal()] += by;
			switch (stat) {
				case STAT_ROUND_HERO_RED:
				case STAT_ROUND_HERO_GREEN:
				case STAT_ROUND_HERO_YELLOW:
				case STAT_ROUND_HERO_BLUE:
					// Requires all four hero colours to have been used in this round.
					if (roundStat[RoundStatType.STAT_ROUND_HERO_RED.ordinal()] > 0
							&& roundStat[RoundStatType.STAT_ROUND_HERO_YELLOW.ordinal()] > 0
							&& roundStat[RoundStatType.STAT_ROUND_HERO_GREEN.ordinal()] > 0
							&& roundStat[RoundStatType.STAT_ROUND_HERO_BLUE.ordinal()] > 0) {
						RecordsManager.sharedRecordsManager()
								.unlockAward(RecordsManager.AWARD_HERO_ALL);
					}
					break;
				case STAT_ROUND_FRUITS:
					if (roundStat[stat.ordinal()] >= 20) {
						RecordsManager.sharedRecordsManager()
								.unlockAward(RecordsManager.AWARD_CLEAR_20);
					}
					// Both checks run, so reaching 20 also triggers the 8 award.
					if (roundStat[stat.ordinal()] >= 8) {
						RecordsManager.sharedRecordsManager()
								.unlockAward(RecordsManager.AWARD_CLEAR_8);
					}
					break;
				case STAT_ROUND_POINTS:
					if (roundStat[stat.ordinal()] >= 5000) {
						RecordsManager.sharedRecordsManager()
								.unlockAward(RecordsManager.AWARD_SCORE_5000);
					}
					break;
			}
		}
	}

	public void incrementRoundStat(RoundStatType stat) {
		incrementRoundStat(stat, 1);
	}

	public void startClock() {
		// Restarting a running clock first adds the time already elapsed.
		if (clockActive) {
			stopClock();
		}
		this.playStartTime = System.currentTimeMillis();
		this.clockActive = true;
		DLog.i("Clock started at " + playStartTime);
	}
	
	public void stopClock() {
		if (clockActive) {
			if (playStartTime != 0) {
				double playStopTime = System.currentTimeMillis();
				double interval = playStopTime - playStartTime;
				clockActive = false;			
				DLog.i("Clock stopped at " + playStartTime + ", vs start " + playStopTime + " = interval " + interval);
				// Milliseconds are truncated to whole seconds, so 2999 ms adds 2 and the remainder
				// is lost. The increment is also skipped while statsActive is false.
				incrementGlobalStat(PlayerData.GlobalStatType.STAT_TIME_PLAYED, (int) (interval / 1000.0));
			}
		}
	}

	private void loadData(SaveMode saveMode, String name) {
		data[saveMode.ordinal()].prefix = name;
		// The default depends on comparing SaveMode ordinals with PlayMode ordinals: story starts
		// at -1, rescue at 4, and the rest at 0.
		data[saveMode.ordinal()].bestLevel
				= SaveDataHandler.loadIntegerForKey(
					data[saveMode.ordinal()].prefix + "BestLevel",
					(saveMode.ordinal() == PlayMode.STORY_MODE.ordinal()
						? -1
						: (saveMode.ordinal() == PlayMode.RESCUE_MODE.ordinal()
							? 4
							: 0)
					));
			
		for (int o=0; o<BoardManager.REGION_NUM; o++) {
			for (int i = 0; i < BoardManager.LEVELS_PER_REGION; i++) {
				data[saveMode.ordinal()].levelResult[o][i]
						= SaveDataHandler.loadIntegerForKey(
								data[saveMode.ordinal()].prefix + "R" + o + "L" + i, 0);	
			}

			// Each region's sum is recomputed right after its levels are loaded.
			recalculateRegion(saveMode, BoardManager.getRegionForOrdinal(o));
		}
		
		// Tally result.
		recalculateTotal(saveMode);
	}
	
	private void resetData(SaveMode saveMode) {
		// Every mode, rescue included, drops to 0 here; resetScores then rederives rescue from the
		// cleared results.
		data[saveMode.ordinal()].bestLevel = 0;
		SaveDataHandler.saveIntegerForKey(
			data[saveMode.ordinal()].prefix + "BestLevel",
			0);	
		
		for (int o=0; o<BoardManager.REGION_NUM; o++) {
			for (int i = 0; i < BoardManager.LEVELS_PER_REGION; i++) {
				data[saveMode.ordinal()].levelResult[o][i] = 0;
				SaveDataHandler.saveIntegerForKey(
					data[saveMode.ordinal()].prefix + "R" + o + "L" + i, 0);	
			}

			recalculateRegion(saveMode,BoardManager.getRegionForOrdinal(o));
		}
		// Tally result.
		recalculateTotal(saveMode);		
	}
	
	public void loadFromUserDefaults() {
		for (int i=0; i<PlayerData.GLOBAL_STAT_TYPE_NUM; i++) {
			loadStat(getGlobalStatForOrdinal(i));
		}

		// The prefixes set here determine every key read and written for each mode afterwards.
		loadData(SaveMode.SAVE_STORY, "storyData");
		loadData(SaveMode.SAVE_RESCUE, "rescueData");
		loadData(SaveMode.SAVE_INVASION, "invasionData");
		
		// Runs after story data loads because the rescue cap reads story's best level.
		recalculateBatchesForMode(SaveMode.SAVE_RESCUE);
	}

	public void saveToUserDefaults() {
		// Stop the clock.
		stopClock();
	
		// Only global stats are written here, since mode data is saved as each result changes.
		for (int i=0; i<PlayerData.GLOBAL_STAT_TYPE_NUM; i++) {
			saveStat(getGlobalStatForOrdinal(i));
		}
		
		SaveDataHandler.synchronize();
	}
	
	public void resetScores() {
		resetData(SaveMode.SAVE_STORY);
		resetData(SaveMode.SAVE_RESCUE);
		resetData(SaveMode.SAVE_INVASION);
		
		recalculateBatchesForMode(SaveMode.SAVE_RESCUE);
	}
	
	public void onEndOfRound(int roundNum, PlayMode playMode, int score) {
		if (playMode == PlayMode.INVASION_MODE) {
			// The thresholds are independent, so reaching 150 rounds also unlocks the 75 and 30
			// awards.
			if (roundNum >= 150) {
				RecordsManager.sharedRecordsManager()
						.unlockAward(RecordsManager.AWARD_SURVIVE_150);
			}
			if (roundNum >= 75) {
				RecordsManager.sharedRecordsManager()
						.unlockAward(RecordsManager.AWARD_SURVIVE_75);
			}
			if (roundNum >= 30) {
				RecordsManager.sharedRecordsManager()
						.unlockAward(RecordsManager.AWARD_SURVIVE_30);
			}
		}
	}
	
	public void onEndOfLevel(int level, RegionType region, PlayMode playMode, int score, int invasionRound, boolean stageClear) {
		if (stageClear) {
			incrementGlobalStat(PlayerData.GlobalStatType.STAT_LEVELS_CLEARED);
		}
		else {
			// A failed invasion level is not counted as a defeat.
			if (playMode != PlayMode.INVASION_MODE) {
				incrementGlobalStat(PlayerData.GlobalStatType.STAT_TIMES_DEFEATED);
			}
		}
		
		// The lifetime fruit count is resubmitted after every non-tutorial level.
		if (playMode != PlayMode.TUTORIAL_MODE) {
			RecordsManager.sharedRecordsManager()
					.submitScore(globalStat[GlobalStatType.STAT_FRUITS_MATCHED.ordinal()],
							RecordsManager.LEADERBOARD_MATCHED);
		}
				
		if (playMode == PlayMode.INVASION_MODE) {
			// Invasion stores both slots whether or not the stage was cleared, and each slot keeps
			// its own best.
			storeResult(SaveMode.SAVE_INVASION, PlayerData.INVASION_SCORE_LEVEL,
					region, score, false);
			storeResult(SaveMode.SAVE_INVASION, PlayerData.INVASION_WORMS_LEVEL,
					region, invasionRound, false);
		}
		else if (stageClear) {
			if (playMode == PlayMode.RESCUE_MODE) {
				storeResult(SaveMode.SAVE_RESCUE, level, region, score, false);				
				if (level == BoardManager.LEVELS_PER_REGION - 1
						&& region == RegionType.REGION_3) {
					RecordsManager.sharedRecordsManager()
							.unlockAward(RecordsManager.AWARD_RESCUE_CLEAR);					
				}
			}
			else if (playMode == PlayMode.STORY_MODE || playMode == PlayMode.BOSS_MODE){
				storeResult(SaveMode.SAVE_STORY, level, region, score, false);	
			
				// Checked against the story total after this level's result has been stored.
				if (data[SaveMode.SAVE_STORY.ordinal()].totalResult >= 250000) {
					RecordsManager.sharedRecordsManager()
							.unlockAward(RecordsManager.AWARD_STORY_250000);
				}
				if (data[SaveMode.SAVE_STORY.ordinal()].totalResult >= 175000) {
					RecordsManager.sharedRecordsManager()
							.unlockAward(RecordsManager.AWARD_STORY_175000);
				}
				if (data[SaveMode.SAVE_STORY.ordinal()].totalResult >= 100000) {
					RecordsManager.sharedRecordsManager()
							.unlockAward(RecordsManager.AWARD_STORY_100000);
				}
				if (level == BoardManager.LEVELS_PER_REGION - 1) {
					switch (region) {
						case REGION_1:
							RecordsManager.sharedRecordsManager()
									.unlockAward(RecordsManager.AWARD_REGION_1_CLEAR);
							break;
						case REGION_2:
							RecordsManager.sharedRecordsManager()
									.unlockAward(RecordsManager.AWARD_REGION_2_CLEAR);
							break;
						case REGION_3:
							RecordsManager.sharedRecordsManager()
									.unlockAward(RecordsManager.AWARD_REGION_3_CLEAR);
							break;
						default:
							break;
					}
				}
				if (region == RegionType.REGION_3) {
					// Relies on gameStat having been reset at the start of the game, so 0 means no
					// hero was used in that game.
					if (gameStat[GameStatType.STAT_GAME_HEROES.ordinal()] == 0) {
						RecordsManager.sharedRecordsManager()
								.unlockAward(RecordsManager.AWARD_REGION_3_NO_HERO);
					}
				}
				if (region == RegionType.REGION_2) {
					if (gameStat[GameStatType.STAT_GAME_ROTLINGS.ordinal()] == 0) {
						RecordsManager.sharedRecordsManager()
								.unlockAward(RecordsManager.AWARD_REGION_2_NO_ROT);
					}
				}
			}
		}
		
	}
	
}
