/*
 * Checks the start of the app, from the splash to the title menu, then the exit question and what
 * pausing the activity stops. Each test drives the game through helpers of BoardTestBase and
 * checks the scenes, labels, dialogs, sounds and preferences that result.
 */
package com.lorroza.badapples;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.lorroza.badapples.layers.DefaultLayer;
import com.lorroza.badapples.layers.LoadLayer;
import com.lorroza.badapples.layers.TitleLayer;
import com.lorroza.badapples.ui.BAMenuItem;
import com.lorroza.badapples.utils.Utils;
import com.lorroza.badapples.utils.cocosplus.CCTransitionLeaves;
import com.lorroza.badapples.utils.market_billing.ResponseHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.cocos2d.nodes.CCLabel;
import org.junit.Test;

/** Jobs 1 to 4 and 28: boot, the load screen, the title menu, exit, and the app paused and resumed. */
public class StartTest extends BoardTestBase {
	@Test
	public void boot() {
		assertNotNull(find(DefaultLayer.class));
		assertFalse(Utils.isHD);
		idle(0.1);
		// a tenth of a second in, the splash is already leaving by the leaves transition
		assertTrue(runningScene() instanceof CCTransitionLeaves);
		// the load screen counts only once the transition has ended, not while the transition is
		// the running scene
		assertTrue(until(() -> find(LoadLayer.class) != null && !(runningScene() instanceof CCTransitionLeaves), 3));
		// billing answered the support check and the restore
		assertTrue(Utils.supportsInAppBilling);
		assertTrue(prefs().getBoolean("checkPurchased", false));
	}

	@Test
	public void loadScreen() {
		assertTrue(until(() -> label("Tap To Start") != null, 3));
		// the title must not come before the tap
		assertNull(find(TitleLayer.class));
		tap(160, 240);
		// the sounds are loaded: the tap clicks
		assertEquals(1, played("Sound/UI/ui_btn.ogg"));
		assertTrue(until(() -> find(TitleLayer.class) != null && label("Story") != null, 5));
	}

	@Test
	public void titleMenu() {
		toTitle();
		List<String> shown = new ArrayList<>();
		// each text is kept once and in the order found, so a text shown by more than one label
		// still matches the list
		for (CCLabel l : findAll(CCLabel.class))
			if (!shown.contains(l.getString()))
				shown.add(l.getString());
		assertEquals(List.of("Story", "Invasion", "Recruit", "Options", "Awards", "Leaderboards", "Upgrade"), shown);
		// and the stats button, a plank without a label
		int items = 0;
		// an item counts only if it has a child node: the seven labelled items and the stats plank
		// make 8
		for (BAMenuItem i : findAll(BAMenuItem.class))
			items += i.getChildren().size() > 0 ? 1 : 0;
		assertEquals(8, items);
	}

	@Test
	public void exit() {
		assertTrue(until(() -> find(LoadLayer.class) != null, 3));
		// Back already asks to exit from the load screen
		back();
		assertEquals("Exit Bad Apples: Battle Harvest", shadowOf(dialog()).getTitle());
		// the negative button closes the question and the activity keeps running
		press(AlertDialog.BUTTON_NEGATIVE);
		assertNull(dialog());
		assertFalse(game.get().isFinishing());
		toTitle();
		back();
		// from the title, Back asks again, and the positive button reads Exit
		assertEquals("Exit", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(game.get().isFinishing());
		// gameStat0 is still absent once the activity is finishing and is present only after
		// quit()
		assertFalse(prefs().contains("gameStat0"));
		quit();
		assertTrue(prefs().contains("gameStat0"));
	}

	@Test
	public void appPauseAndResume() throws Exception {
		// the director stops: the splash's transition holds while the app is paused
		game.pause();
		// boot sees this transition end within 3, so idling 3 while paused shows the director is
		// stopped
		idle(3);
		assertTrue(runningScene() instanceof CCTransitionLeaves);
		game.resume();
		toTitle();
		assertEquals("Sound/Music/bgm_mnu.mp3", music());
		// the observer is a private static field, read by reflection: null while paused, set again
		// on resume
		Field observer = ResponseHandler.class.getDeclaredField("sPurchaseObserver");
		observer.setAccessible(true);
		game.pause();
		assertNull(music());
		assertNull(observer.get(null));
		game.resume();
		assertEquals("Sound/Music/bgm_mnu.mp3", music());
		assertNotNull(observer.get(null));
	}
}
