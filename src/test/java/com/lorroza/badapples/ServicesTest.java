package com.lorroza.badapples;

import static com.lorroza.badapples.game.BoardManager.RegionType.REGION_1;
import static com.lorroza.badapples.layers.InterstitialLayer.sceneForStoryRegion;
import static org.junit.Assert.*;

import com.lorroza.badapples.game.records.PlayerData;
import com.lorroza.badapples.layers.OverworldLayer;
import com.lorroza.badapples.layers.TitleLayer;
import com.openfeint.api.OpenFeint;

import java.util.ArrayList;
import java.util.List;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Jobs 22, 23 and 29: what persists, the records service, and the Back key from screen to screen. */
public class ServicesTest extends BoardTestBase {
	/** Wins story level 1 by matching its one worm. */
	private void winFirstLevel() {
		play(sceneForStoryRegion(REGION_1, 0));
		lay("BYGBY", "RRBR.");
		worm(1, 1);
		swipe(2, 1, 1, 0);
		settle();
		assertEquals("STAGE_CLEAR", mode());
	}

	private static List<String> dashboard() {
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("OpenFeint"))
			lines.add(i.msg);
		return lines;
	}

	@Test
	public void progressPersists() throws Exception {
		winFirstLevel();
		int score = board.scoreActual;
		quit();
		prefs().edit().putInt("launch_count_story", 1).commit();
		launch();
		assertEquals(1, PlayerData.data().getBestLevel(PlayerData.SaveMode.SAVE_STORY));
		assertEquals(1, PlayerData.data().getGlobalStat(PlayerData.GlobalStatType.STAT_LEVELS_CLEARED));
		toTitle();
		tap("Story");
		assertTrue(until(() -> find(OverworldLayer.class) != null && touchable(), 20));
		idle(1);
		// the map opens on the region last played, with its score and level 2 open
		assertTrue(shows("Score: " + score));
		assertNotNull(label("2"));
		assertNull(label("3"));
	}

	@Test
	public void progressOutlastsTheSystemEndingTheGameInTheBackground() throws Exception {
		winFirstLevel();
		// the save on pause stops the play clock; back in front, it runs again
		game.pause();
		game.resume();
		assertTrue((boolean) get(PlayerData.data(), "clockActive"));
		game.pause().stop();
		// the process ends without onDestroy
		game = null;
		launch();
		assertEquals(1, PlayerData.data().getGlobalStat(PlayerData.GlobalStatType.STAT_LEVELS_CLEARED));
	}

	@Test
	public void awardsAndLeaderboards() throws Exception {
		OpenFeint.unlocked.clear();
		OpenFeint.scores.clear();
		quit();
		prefs().edit().putInt("gameStat0", 99).commit();
		launch();
		winFirstLevel();
		// a hundred fruits matched, and the level's scores sent
		assertTrue(OpenFeint.unlocked.contains("899362"));
		for (String id : new String[] { "693636", "693666", "693686" })
			assertTrue(id, OpenFeint.scores.containsKey(id));
		assertTrue(until(() -> label("Next Level") != null && touchable(), 5));
		Object end = get(board, "endLayer");
		ShadowLog.clear();
		tap((CCNode) get(end, "awardsItem"));
		idle(0.2);
		assertTrue(dashboard().contains("Awards unlocked: " + OpenFeint.unlocked));
		tap((CCNode) get(end, "scoresItem"));
		idle(0.2);
		assertTrue(dashboard().contains("Leaderboard 693636: [" + board.scoreActual + "]"));
		// the game takes touches again once the dashboard is gone
		assertTrue(touchable());
		assertFalse((boolean) get(CCDirector.sharedDirector(), "paused"));
	}

	@Test
	public void backKey() {
		prefs().edit().putInt("launch_count_story", 1).commit();
		TitleLayer title = toTitle();
		tap(((CCNode[]) get(title, "titleItem"))[TitleLayer.TitleItems.STATS_ITEM.ordinal()]);
		panned();
		back();
		panned();
		assertEquals(TitleLayer.TitleMode.MAIN_MENU, get(title, "mode"));
		tapUpgrade();
		panned();
		back();
		panned();
		assertEquals(TitleLayer.TitleMode.MAIN_MENU, get(title, "mode"));
		tap("Story");
		assertTrue(until(() -> find(OverworldLayer.class) != null && touchable(), 20));
		back();
		assertTrue(until(() -> find(TitleLayer.class) != null && touchable(), 20));
		back();
		assertNotNull(dialog());
		// the exit question stays until answered
		back();
		assertNotNull(dialog());
		assertFalse(game.get().isFinishing());
	}
}
