/*
 * Drives the title screen and its Options, stats and upgrade pages by tapping labels and menu
 * items, then checks the preferences, dialogs, ad layout, music and sound log. Tests that need
 * saved state seed the preferences between quit() and launch(), so the game reads them at start,
 * and restart() checks that a setting outlasts a new launch. panned() is called after each page
 * change, before the next tap or check.
 */
package com.lorroza.badapples.layers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.lorroza.badapples.BoardTestBase;
import com.lorroza.badapples.Config;
import com.lorroza.badapples.device.Device;
import com.lorroza.badapples.game.BoardManager;
import com.lorroza.badapples.game.records.PlayerData;
import com.lorroza.badapples.ui.BAMenuItem;
import com.lorroza.badapples.ui.SettingsMenu;

import java.util.ArrayList;
import java.util.List;

import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Jobs 18 to 20, 24, 25 and 27: Options, a reset, the stats, the lite upgrade, ads, music and sounds. */
public class MenuTest extends BoardTestBase {
	/**
	 * Finds the menu item that owns a label by walking up its parents, then reads the item's
	 * private checked flag; the label must sit inside a BAMenuItem.
	 */
	private boolean checked(String text) {
		CCNode n = label(text);
		while (!(n instanceof BAMenuItem))
			n = n.getParent();
		return (boolean) get(n, "checked");
	}

	/** The label shown after the given one (a stat's value). */
	private static String after(String text) {
		// Collects the text of every label in the order findAll returns them, so a value can be
		// found by its position after the caption. For example, the list holds Worms Killed, its
		// shadow, then 1,234.
		List<String> shown = new ArrayList<>();
		for (CCLabel l : findAll(CCLabel.class))
			shown.add(l.getString());
		// each text has a shadow: value = two places on
		return shown.get(shown.indexOf(text) + 2);
	}

	@Test
	public void options() throws Exception {
		TitleLayer title = toTitle();
		tap("Options");
		panned();
		for (String s : new String[] { "Music", "Sound FX", "Show ghosts", "Shake to fall", "Credits", "Reset Game Data" })
			assertNotNull(s, label(s));
		// Show ghosts starts on; the tap turns it off and saves show_ghosts as false.
		assertTrue(checked("Show ghosts"));
		tap("Show ghosts");
		assertFalse(checked("Show ghosts"));
		assertFalse(prefs().getBoolean("show_ghosts", true));
		tap("Credits");
		idle(1.5);
		// The settings menu keeps its page in a private mode field: Credits switches it to
		// CREDITS_SETTINGS, and the credits back item returns it to MAIN_SETTINGS.
		assertEquals("CREDITS_SETTINGS", String.valueOf(get(SettingsMenu.sharedSettingsMenu(), "mode")));
		tap((BAMenuItem) get(SettingsMenu.sharedSettingsMenu(), "creditBackItem"));
		idle(1.5);
		assertEquals("MAIN_SETTINGS", String.valueOf(get(SettingsMenu.sharedSettingsMenu(), "mode")));
		CCNode credits = (CCNode) get(SettingsMenu.sharedSettingsMenu(), "creditContainer");
		// The number of children in the credits container after its first build, compared again
		// once Options has been reopened.
		int nodes = credits.getChildren().size();
		tap((BAMenuItem) get(SettingsMenu.sharedSettingsMenu(), "backItem"));
		panned();
		assertEquals(TitleLayer.TitleMode.MAIN_MENU, title.mode);
		// opened again, the credits are built afresh, not on top of the last ones
		tap("Options");
		panned();
		assertEquals(nodes, credits.getChildren().size());
		back();
		panned();
		// kept for the next launch
		restart();
		toTitle();
		tap("Options");
		panned();
		// Still off after a new launch, so the switch is read from the saved show_ghosts.
		assertFalse(checked("Show ghosts"));
	}

	@Test
	public void resetGameData() throws Exception {
		// The preferences are seeded between quit() and launch() so the game loads them at start.
		quit();
		prefs().edit().putInt("storyDataBestLevel", 5).putInt("storyDataR0L0", 500).putInt("gameStat4", 10)
				.putInt("launch_count_story", 3).commit();
		launch();
		toTitle();
		tap("Options");
		panned();
		tap("Reset Game Data");
		idle(0.1);
		// The reset asks first; the negative button leaves the saved score of 500 in place.
		assertEquals("Confirm Data Reset", shadowOf(dialog()).getTitle());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(500, prefs().getInt("storyDataR0L0", 0));
		tap("Reset Game Data");
		idle(0.1);
		press(AlertDialog.BUTTON_POSITIVE);
		// Confirming stores 0 under each seeded key rather than removing it, since these reads
		// would otherwise return their default of -1.
		assertEquals(0, prefs().getInt("storyDataR0L0", -1));
		assertEquals(0, prefs().getInt("storyDataBestLevel", -1));
		assertEquals(0, prefs().getInt("gameStat4", -1));
		assertEquals(0, prefs().getInt("launch_count_story", -1));
		// The PlayerData in memory is cleared as well as the preferences.
		assertEquals(0, PlayerData.data().getResult(PlayerData.SaveMode.SAVE_STORY));
		// the title takes the cleared counts: Story plays its intro again
		back();
		panned();
		tap("Story");
		assertTrue(until(() -> find(CinematicLayer.class) != null, 20));
		// Opening Story from a count of 0 plays the intro and raises the count to 1.
		assertEquals(1, prefs().getInt("launch_count_story", -1));
	}

	@Test
	public void aRatingOptOutOutlastsTheTitle() throws Exception {
		quit();
		// A launch count of 1 lets Story skip its intro and go to the map; allowRating must still
		// be false after that visit.
		prefs().edit().putBoolean("allowRating", false).putInt("launch_count_story", 1).commit();
		launch();
		toTitle();
		tap("Story");
		assertTrue(until(() -> find(OverworldLayer.class) != null, 20));
		assertFalse(prefs().getBoolean("allowRating", true));
	}

	@Test
	public void statsScreen() throws Exception {
		quit();
		// gameStat4 shows as Worms Killed and gameStat6 as Time Played, and the two storyData
		// results, 500 and 250, add up to a story score of 750.
		prefs().edit().putInt("gameStat4", 1234).putInt("gameStat6", 3725).putInt("storyDataR0L0", 500)
				.putInt("storyDataR1L2", 250).commit();
		launch();
		TitleLayer title = toTitle();
		tap(title.titleItem[TitleLayer.TitleItems.STATS_ITEM.ordinal()]);
		panned();
		assertEquals(TitleLayer.TitleMode.STATS_MENU, title.mode);
		// Counts are shown with a thousands separator, so 1234 reads 1,234.
		assertEquals("1,234", after("Worms Killed"));
		// 3725 seconds shows as 01:02:05: one hour (3600), two minutes (120) and five seconds.
		assertEquals("01:02:05", after("Time Played"));
		assertEquals("750", after("Story Score"));
		tap(title.backItem);
		panned();
		assertEquals(TitleLayer.TitleMode.MAIN_MENU, title.mode);
	}

	@Test
	public void liteUpgrade() {
		TitleLayer title = toTitle();
		tapUpgrade();
		panned();
		assertTrue(shows("Purchase the Ad Removal Upgrade"));
		ShadowLog.clear();
		tap("Android Market");
		idle(0.5);
		// The market this test runs against answers the purchase request for adremoval with
		// response code 1, and the first log entry under that tag records the exchange.
		assertEquals("REQUEST_PURCHASE com.lorroza.badapples adremoval -> RESPONSE_CODE 1",
				ShadowLog.getLogsForTag("MarketStandIn").get(0).msg);
		// unpaid: still lite
		assertTrue(Config.LITE_VERSION);
		assertFalse(prefs().getBoolean("purchased", false));
		tap(title.downItem);
		panned();
		assertEquals(TitleLayer.TitleMode.MAIN_MENU, title.mode);
		assertNotNull(label("Upgrade"));
	}

	private View adLayout() {
		// Finds the ad view in the window's decor view and takes its layout, two parents up;
		// returns null while the window holds no ad view.
		View ad = Device.adView(game.get().getWindow().getDecorView());
		return ad == null ? null : (View) ad.getParent().getParent();
	}

	@Test
	public void ads() {
		prefs().edit().putInt("launch_count_story", 1).commit();
		toTitle();
		// On a fresh title, no ad view is in the window at all.
		assertNull(adLayout());
		tap("Story");
		assertTrue(until(() -> find(OverworldLayer.class) != null && touchable(), 20));
		idle(1);
		assertEquals(View.VISIBLE, adLayout().getVisibility());
		tap(find(OverworldLayer.class).backItem);
		assertTrue(until(() -> find(TitleLayer.class) != null, 20));
		idle(1);
		// Back on the title, the layout stays in the window but is hidden.
		assertEquals(View.INVISIBLE, adLayout().getVisibility());
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "w480dp-h800dp-port-mdpi")
	public void aBannerFadingOutWhenPlayStartsShowsInPlay() {
		// With a 480x800 portrait screen, and the Invasion intro and first-play tip skipped, the
		// banner must be visible once the board is ready.
		prefs().edit().putInt("launch_count_invasion", 1).putBoolean("first_play_invasion", false).commit();
		toTitle();
		tap("Invasion");
		assertTrue(until(() -> label("Start Game") != null && touchable(), 20));
		tap("Start Game");
		assertTrue(until(() -> ready(), 30));
		idle(1);
		assertEquals(View.VISIBLE, adLayout().getVisibility());
	}

	@Test
	public void musicSwitchedOnAfterAMutedStartPlaysTheScreensMusic() throws Exception {
		quit();
		prefs().edit().putBoolean("bgm_muted", true).commit();
		launch();
		toTitle();
		// With bgm_muted saved, the title starts with no music; switching Music on must start the
		// menu track for the screen already showing.
		assertNull(music());
		tap("Options");
		panned();
		tap("Music");
		assertEquals("Sound/Music/bgm_mnu.mp3", music());
	}

	@Test
	public void musicAndSoundEffects() {
		prefs().edit().putInt("launch_count_invasion", 1).putBoolean("first_play_invasion", false).commit();
		toTitle();
		assertEquals("Sound/Music/bgm_mnu.mp3", music());
		tap("Invasion");
		assertTrue(until(() -> label("Start Game") != null && touchable(), 20));
		// The Invasion start screen keeps the menu track; the Invasion track starts only once the
		// board is ready.
		assertEquals("Sound/Music/bgm_mnu.mp3", music());
		tap("Start Game");
		assertTrue(until(() -> ready(), 30));
		board = BoardManager.safeBoardManager();
		assertEquals("Sound/Music/bgm_inv.mp3", music());
		// Cleared so that the counts below come from a single swap that makes a match: one swap
		// sound and one match sound.
		clearEffects();
		lay("BYGBY", "RRBR.");
		swipe(2, 1, 1, 0);
		settle();
		assertEquals(1, played("Sound/Game/sfx_obj_swap.ogg"));
		assertEquals(1, played("Sound/Game/sfx_match.ogg"));
		// Options in the pause menu: music off and on again
		back();
		// back() on the board opens the pause menu, whose Options holds the same Music switch.
		// Switching it off stops the track, and switching it on brings back the Invasion track,
		// not the menu one.
		assertTrue(until(() -> label("Options") != null, 3));
		panned();
		tap("Options");
		panned();
		tap("Music");
		assertNull(music());
		tap("Music");
		assertEquals("Sound/Music/bgm_inv.mp3", music());
	}
}
