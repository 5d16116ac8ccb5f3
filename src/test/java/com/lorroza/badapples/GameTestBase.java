package com.lorroza.badapples;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.android.vending.billing.MarketBillingService;
import com.lorroza.badapples.device.Device;
import com.lorroza.badapples.game.BoardManager;
import com.lorroza.badapples.game.GameSaveManager;
import com.lorroza.badapples.game.HelpManager;
import com.lorroza.badapples.game.objects.BASprite;
import com.lorroza.badapples.game.objects.Fruit;
import com.lorroza.badapples.game.objects.SpeechBubble;
import com.lorroza.badapples.game.objects.Worm;
import com.lorroza.badapples.game.records.PlayerData;
import com.lorroza.badapples.game.records.RecordsManager;
import com.lorroza.badapples.game.records.ScoreServiceHandler;
import com.lorroza.badapples.ui.SettingsMenu;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.layers.CCScene;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;

/**
 * Base of the tests that drive BadApples as the device stand-in does: a 320x480 mdpi screen, the
 * Market's billing service bound, sounds named by their asset path; taps, drags, Back, shakes and
 * time in screen pixels (origin top left). Each test starts the game afresh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-port-mdpi", shadows = Device.Pool.class)
public abstract class GameTestBase {
	protected ActivityController<BadApples> game;
	protected final List<MediaPlayer> players = new ArrayList<>();
	private ShadowSensorManager sensors;

	@Before
	public void setUpDevice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Device.plugIn(marketClass(), players);
		launch();
	}

	/** The Market stand-in to bind; a test class may answer otherwise with its own subclass. */
	protected Class<? extends MarketBillingService> marketClass() {
		return MarketBillingService.class;
	}

	@After
	public void tearDownDevice() {
		quit();
	}

	/** Starts BadApples with the game's singletons cleared, as a fresh process would. */
	protected void launch() throws Exception {
		resetStatics();
		game = Robolectric.buildActivity(BadApples.class).setup();
	}

	/** Pauses, stops and destroys the activity (which saves), as the system would. */
	protected void quit() {
		if (game != null)
			game.pause().stop().destroy();
		game = null;
	}

	/** Quits and launches again: what survives is what was saved. */
	protected void restart() throws Exception {
		quit();
		launch();
	}

	private static void resetStatics() throws Exception {
		com.lorroza.badapples.Config.LITE_VERSION = true;
		for (Class<?> c : new Class<?>[] { PlayerData.class, BoardManager.class, GameSaveManager.class,
				HelpManager.class, RecordsManager.class, ScoreServiceHandler.class, SettingsMenu.class })
			for (Field f : c.getDeclaredFields())
				if (f.getType() == c && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					f.set(null, null);
				}
		Fruit.staticInit = false;
		Worm.staticInit = false;
		Field sprites = BASprite.class.getDeclaredField("allSprites");
		sprites.setAccessible(true);
		java.util.Arrays.fill((Object[]) sprites.get(null), null);
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
	}

	/** The game's saved preferences. */
	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("BadApples", 0);
	}

	// --- time and input ---

	/** Lets time pass in steps of a tenth of a second (frames, timers and actions run). */
	protected static void idle(double seconds) {
		for (long ms = Math.round(seconds * 1000); ms > 0; ms -= 100)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(ms, 100)));
	}

	protected void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		idle(0.05);
		touch(MotionEvent.ACTION_UP, x, y);
		idle(0.05);
	}

	protected void drag(float x1, float y1, float x2, float y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			touch(i < 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
					x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
		}
		idle(0.05);
	}

	/** A touch on the top window: the dialog showing, else the game's. */
	private void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		Dialog d = dialog();
		if (d != null)
			d.dispatchTouchEvent(e);
		else
			game.get().dispatchTouchEvent(e);
		e.recycle();
	}

	/** The Back key, pressed and released on the dialog showing, else on the game. */
	protected void back() {
		Dialog d = dialog();
		for (int a : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			KeyEvent e = new KeyEvent(a, KeyEvent.KEYCODE_BACK);
			if (d != null)
				d.dispatchKeyEvent(e);
			else
				game.get().dispatchKeyEvent(e);
		}
		idle(0.05);
	}

	/** Shakes the phone from side to side. */
	protected void shake() throws InterruptedException {
		for (int i = 0; i < 6; i++) {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
					.setValues(new float[] { i % 2 == 0 ? 15 : -15, 0, 9.8f })
					.setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
			idle(0.1);
			// the game spaces samples by the wall clock
			Thread.sleep(110);
		}
	}

	// --- what shows ---

	protected static CCScene runningScene() {
		return CCDirector.sharedDirector().getRunningScene();
	}

	/** The first visible node of the class in the running scene, or null. */
	protected static <T extends CCNode> T find(Class<T> type) {
		List<T> all = findAll(type);
		return all.isEmpty() ? null : all.get(0);
	}

	/** The visible nodes of the class in the running scene, in drawing order. */
	protected static <T extends CCNode> List<T> findAll(Class<T> type) {
		List<T> list = new ArrayList<>();
		if (runningScene() != null)
			collect(runningScene(), type, list);
		return list;
	}

	private static <T extends CCNode> void collect(CCNode n, Class<T> type, List<T> list) {
		if (!n.getVisible())
			return;
		if (type.isInstance(n))
			list.add(type.cast(n));
		if (n.getChildren() != null)
			for (CCNode c : new ArrayList<>(n.getChildren()))
				collect(c, type, list);
	}

	/** The visible label showing the text, or null. */
	protected static CCLabel label(String text) {
		for (CCLabel l : findAll(CCLabel.class))
			if (text.equals(l.getString()))
				return l;
		return null;
	}

	/** Whether a visible label of the running scene shows text containing the part. */
	protected static boolean shows(String part) {
		for (CCLabel l : findAll(CCLabel.class))
			if (l.getString() != null && l.getString().contains(part))
				return true;
		return false;
	}

	/** Taps the middle of the node on screen. */
	protected void tap(CCNode n) {
		CGSize c = n.getContentSize();
		CGPoint m = n.convertToWorldSpace(c.width / 2, c.height / 2);
		tap(m.x, CCDirector.sharedDirector().winSize().height - m.y);
	}

	/** Taps the menu item that holds the visible label with the text. */
	protected void tap(String text) {
		CCNode n = label(text);
		if (n == null)
			throw new AssertionError("no label '" + text + "' showing");
		while (!(n instanceof CCMenuItem) && n.getParent() != null)
			n = n.getParent();
		tap(n);
	}

	/** Whether touches reach the game (no transition or pan holds them). */
	protected static boolean touchable() {
		return CCTouchDispatcher.sharedDispatcher().getDispatchEvents();
	}

	/** Taps the text of the speech bubble that waits for a tap; false if none does. */
	protected boolean tapSpeech() {
		for (SpeechBubble b : findAll(SpeechBubble.class))
			if (b.isTouchEnabled()) {
				for (CCLabel l : findAll(CCLabel.class))
					for (CCNode n = l; n != null; n = n.getParent())
						if (n == b) {
							tap(l);
							return true;
						}
			}
		return false;
	}

	/** The dialog showing, or null. */
	protected static AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
	}

	/** Presses the dialog's button (AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE). */
	protected static void press(int which) {
		dialog().getButton(which).performClick();
		idle(0.05);
	}

	/** The activity the game started last (a share chooser, a dashboard), or null. */
	protected static Intent startedActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The music playing now (its asset path), or null. */
	protected String music() {
		for (MediaPlayer p : players)
			try {
				if (p.isPlaying())
					for (String path : Device.soundNames.values())
						if (DataSource.toDataSource(path).equals(shadowOf(p).getDataSource()))
							return path;
			} catch (IllegalStateException e) {
				// released
			}
		return null;
	}

	/** How often the sound effect (asset path) played since the last call of clearEffects. */
	protected static int played(String path) {
		return Device.pool == null ? 0 : Device.pool.getPathPlaybacks(path).size();
	}

	protected static void clearEffects() {
		if (Device.pool != null)
			Device.pool.clearPlayed();
	}
}
