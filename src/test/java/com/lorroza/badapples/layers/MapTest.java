package com.lorroza.badapples.layers;

import static org.junit.Assert.*;

import com.lorroza.badapples.BoardTestBase;
import com.lorroza.badapples.game.BoardManager;
import com.lorroza.badapples.game.objects.BossEndScene;
import com.lorroza.badapples.game.objects.SpeechBubble;

import org.cocos2d.nodes.CCNode;
import org.junit.Test;

/** Jobs 5, 6 and 16: the cinematics and the level-select maps. */
public class MapTest extends BoardTestBase {
	private <T extends CCNode> T await(Class<T> type) {
		assertTrue("no " + type.getSimpleName(), until(() -> find(type) != null && touchable(), 20));
		return find(type);
	}

	@Test
	public void introCinematics() {
		toTitle();
		tap("Invasion");
		CinematicLayer intro = await(CinematicLayer.class);
		assertFalse(intro.skipItem.getVisible());
		// the intro waits on its speech bubble
		assertTrue(until(() -> label("Don't let them through! Hold them back as long as we can!") != null
				&& find(SpeechBubble.class).isTouchEnabled(), 20));
		tapSpeech();
		OverworldLayer map = await(OverworldLayer.class);
		assertTrue(shows("Highland Acres"));
		// the map's video button plays it again, now with Skip
		tap(map.cinematicItem);
		intro = await(CinematicLayer.class);
		assertTrue(until(() -> find(CinematicLayer.class).skipItem.getVisible(), 3));
		tap(intro.skipItem);
		await(OverworldLayer.class);
		assertEquals(3, prefs().getInt("launch_count_invasion", 0));
	}

	@Test
	public void levelSelect() throws Exception {
		quit();
		prefs().edit().putInt("launch_count_story", 1).putInt("storyDataBestLevel", 3).commit();
		launch();
		toTitle();
		tap("Story");
		OverworldLayer map = await(OverworldLayer.class);
		// the story map opens on the tutorial page
		assertTrue(until(() -> label("Tutorial") != null && label("Start") != null, 3));
		drag(290, 300, 30, 300);
		assertTrue(until(() -> map.pageView.currPage == 1 && touchable(), 3));
		idle(0.5);
		assertTrue(shows("Highland Acres"));
		// levels up to the best one are open, the rest locked
		assertTrue(map.item[0][3].isEnabled_);
		assertFalse(map.item[0][4].isEnabled_);
		tap(map.item[0][4]);
		assertSame(map, find(OverworldLayer.class));
		tap(map.backItem);
		await(TitleLayer.class);
	}

	@Test
	public void victoryCinematics() {
		play(InterstitialLayer.sceneForStoryRegion(BoardManager.RegionType.REGION_3, 14));
		assertEquals(BoardManager.PlayMode.BOSS_MODE, board.playMode);
		// the last boss beaten: its end scene, then Continue
		board.willWin();
		skip();
		assertTrue(until(() -> find(BossEndScene.class) != null, 5));
		assertTrue(until(() -> label("Continue") != null && touchable(), 10));
		tap("Continue");
		CinematicLayer victory = await(CinematicLayer.class);
		assertTrue(shows("Nephridus"));
		// its speech and messages step on with taps, then the story map
		for (int i = 0; i < 30 && find(OverworldLayer.class) == null; i++) {
			if (!tapSpeech() && victory.isTouchEnabled())
				tap(160, 240);
			idle(1);
		}
		assertNotNull(find(OverworldLayer.class));
	}
}
