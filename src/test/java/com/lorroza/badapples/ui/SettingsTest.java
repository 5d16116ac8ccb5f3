/*
 * Flips the Options switches on the title and from the pause menu, then checks the saved
 * preference and what each switch governs: sound and music, ghost markers on the board, a shake
 * skipping a turn, and the HD choice that asks to quit. The sound test also makes a new launch
 * after resetting the static mute flags, to show that they are taken from the saved switches.
 */
package com.lorroza.badapples.ui;

import static com.lorroza.badapples.game.BoardManager.RegionType.REGION_1;
import static com.lorroza.badapples.layers.InterstitialLayer.sceneForStoryRegion;
import static org.junit.Assert.*;

import android.app.AlertDialog;

import com.lorroza.badapples.BoardTestBase;
import com.lorroza.badapples.game.objects.Fruit;
import com.lorroza.badapples.game.ui.PauseLayer;
import com.lorroza.badapples.utils.Utils;
import com.lorroza.badapples.utils.sounds.SoundManager;

import java.lang.reflect.Field;

import org.cocos2d.nodes.CCDirector;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** The Options switches: each flips its saved setting and what it governs, on the title and during play. */
public class SettingsTest extends BoardTestBase {
	/**
	 * Walks up from the label to its owning BAMenuItem and reads the item's checked field
	 * directly; the label must have such an ancestor.
	 */
	private static boolean checked(String text) {
		org.cocos2d.nodes.CCNode n = label(text);
		while (!(n instanceof BAMenuItem))
			n = n.getParent();
		return ((BAMenuItem) n).checked;
	}

	@Test
	public void soundFxSilencesTapsAndBothSwitchesHoldAfterARestart() throws Exception {
		toTitle();
		tap("Options");
		panned();
		// At the default screen configuration, Options has no HD Graphics switch; the last test
		// adds it with a larger screen.
		assertNull(label("HD Graphics"));
		tap("Sound FX");
		assertTrue(prefs().getBoolean("sfx_muted", false));
		// the click of a tap is held back for a while after the last one
		long gap = CCDirector.theApp.getAssets().openFd("Sound/UI/ui_btn.ogg").getLength() / 50 + 50;
		Thread.sleep(gap);
		clearEffects();
		tap("Music");
		assertEquals(0, played("Sound/UI/ui_btn.ogg"));
		assertTrue(prefs().getBoolean("bgm_muted", false));
		assertNull(music());
		// a new process: the sound flags start unmuted and come from the saved switches
		quit();
		// The mute flags are static and outlive quit() in the test process, so they are set back
		// to false to act like a fresh process before launch().
		for (String flag : new String[] { "mMusicMute", "mEffectMute" }) {
			Field f = SoundManager.class.getDeclaredField(flag);
			f.setAccessible(true);
			f.set(null, false);
		}
		launch();
		Thread.sleep(gap);
		toTitle();
		// With no music and no click after the launch, both flags must have been read from
		// bgm_muted and sfx_muted.
		assertNull(music());
		assertEquals(0, played("Sound/UI/ui_btn.ogg"));
	}

	@Test
	public void ghostAndShakeSwitchesApplyToTheBoardInPlay() throws Exception {
		play(sceneForStoryRegion(REGION_1, 5));
		// Counts the fruits in rows 1 to 9 that carry a ghost marker; with ghosts on, at least one
		// must.
		int ghosts = 0;
		for (int x = 0; x < 5; x++)
			for (int y = 1; y < 10; y++)
				ghosts += cell(x, y).fruit != null && get(cell(x, y).fruit, "ghost") != null ? 1 : 0;
		assertTrue(ghosts > 0);
		back();
		assertTrue(until(() -> find(PauseLayer.class) != null, 3));
		panned();
		tap("Options");
		panned();
		tap("Show ghosts");
		tap("Shake to fall");
		assertFalse(prefs().getBoolean("show_ghosts", true));
		assertFalse(prefs().getBoolean("allow_shake", true));
		// Turning ghosts off from the pause menu applies to the running board at once: showGhost
		// is false and every ghost marker is gone.
		assertFalse(board.showGhost);
		for (int x = 0; x < 5; x++)
			for (int y = 1; y < 10; y++)
				assertNull(cell(x, y).fruit == null ? null : get(cell(x, y).fruit, "ghost"));
		back();
		panned();
		back();
		// The two back() calls close Options and then the pause menu; the wait lasts until the
		// board runs and takes touches again.
		assertTrue(until(() -> board.container.isRunning() && (boolean) get(board, "myTouchEnabled"), 5));
		Fruit next = cell(2, 9).fruit;
		shake();
		idle(1);
		// With Shake to fall off, a shake leaves the next-row fruit in column 2 in place, and the
		// board still waits for the player.
		assertSame(next, cell(2, 9).fruit);
		assertEquals("PLAYER_WAIT", mode());
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp-port-mdpi")
	public void theHdSwitchAsksToQuitAndSavesTheOtherChoice() {
		toTitle();
		tap("Options");
		panned();
		// The switch starts at the current Utils.isHD; the negative button leaves it unchanged and
		// the game keeps running.
		boolean hd = Utils.isHD;
		assertEquals(hd, checked("HD Graphics"));
		tap("HD Graphics");
		idle(0.1);
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(hd, checked("HD Graphics"));
		assertFalse(game.get().isFinishing());
		tap("HD Graphics");
		idle(0.1);
		press(AlertDialog.BUTTON_POSITIVE);
		// The positive button saves the other choice as hd_graphics (0 when HD was on, 1 when it
		// was off) and finishes the activity.
		assertEquals(hd ? 0 : 1, prefs().getInt("hd_graphics", -1));
		assertTrue(game.get().isFinishing());
	}
}
