package com.lorroza.badapples.game;

import static com.lorroza.badapples.game.BoardManager.RegionType.REGION_2;
import static com.lorroza.badapples.layers.InterstitialLayer.*;
import static org.junit.Assert.*;

import com.lorroza.badapples.BoardTestBase;
import com.lorroza.badapples.game.objects.Fruit;
import com.lorroza.badapples.layers.ContinueLayer;
import com.lorroza.badapples.layers.OverworldLayer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

/** The saved Invasion: what Save & Quit writes, what Continue rebuilds, and a save that was altered. */
public class SaveDataTest extends BoardTestBase {
	@Before
	public void noTips() {
		prefs().edit().putBoolean("first_play_invasion", false).commit();
	}

	/** Save code of every cell, row 0 up, as the save lists them. */
	private String codes() {
		StringBuilder s = new StringBuilder();
		for (int y = 0; y < 10; y++)
			for (int x = 0; x < 5; x++) {
				Fruit f = cell(x, y).fruit;
				s.append(f == null ? 1 : f.getSaveData()).append(',');
			}
		return s.toString();
	}

	private int kills() {
		return (int) get(get(board, "worms"), "quota");
	}

	@Test
	public void continueRebuildsTheSavedBoardCellForCell() throws Exception {
		play(sceneForInvasionRegion(REGION_2));
		lay(".....",
				".Y...",
				".G...",
				"RbBYB");
		// a rotten yellow with roots of 2, and a worm with nowhere to climb
		board.removeFruit(cell(1, 3).fruit);
		Fruit rot = board.spawnFruitAt(cell(1, 3));
		rot.formFromSaveData((short) ((2 + 2) << 4 | 5));
		rot.setupGraphics();
		rot.noIntro();
		worm(0, 1);
		board.scoreActual = 1234;
		set(board, "hp", 4);
		set(get(board, "worms"), "quota", 7);
		skip();
		settle();
		String saved = codes();
		int score = board.scoreActual, hp = (int) get(board, "hp"), meter = board.powerupMeter.currentFill;
		// rotten yellow with roots of 2, blue hero, red with a worm
		assertTrue(saved.contains("," + ((2 + 2) << 4 | 5) + ","));
		assertTrue(saved.contains("," + (1 << 4 | 3) + ","));
		assertTrue(saved.contains("," + (0x80 | 4) + ","));
		board.quitToOverworld();
		assertTrue(prefs().getBoolean("has_resume", false));
		JSONArray data = new JSONArray(prefs().getString("resume_data", ""));
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < data.length(); i++)
			s.append(data.getInt(i)).append(',');
		assertEquals(saved, s.toString());

		restart();
		play(sceneForInvasionUserDefaultsForRegion(REGION_2));
		assertEquals(saved, codes());
		assertEquals(score, board.scoreActual);
		assertEquals(hp, get(board, "hp"));
		assertEquals(7, kills());
		assertEquals(meter, board.powerupMeter.currentFill);
	}

	@Test
	public void aSaveAlteredOutsideTheGameIsRefusedAndWiped() {
		play(sceneForInvasionRegion(REGION_2));
		board.quitToOverworld();
		GameSaveManager saves = GameSaveManager.sharedSaveManager();
		assertTrue(saves.hasUserDefaults());
		prefs().edit().putInt("resume_score", prefs().getInt("resume_score", 0) + 1000).commit();
		// the map the game returns to offers no Continue for it, and the save is gone
		assertTrue(until(() -> find(OverworldLayer.class) != null, 10));
		idle(1);
		assertNull(find(ContinueLayer.class));
		assertFalse(prefs().getBoolean("has_resume", true));
		assertEquals("", prefs().getString("resume_hash", null));

		// a board a cell short is refused even with a marker made for it
		prefs().edit().putBoolean("has_resume", true).putString("resume_data", "[" + "2,".repeat(48) + "2]").commit();
		prefs().edit().putString("resume_hash", saves.formHashStringFromUserDefaults()).commit();
		assertFalse(saves.hasUserDefaults());
		assertFalse(prefs().getBoolean("has_resume", true));
	}
}
