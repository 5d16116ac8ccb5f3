// Stand-in for the phone: runs BadApples under Robolectric (screen, touch, Back key, accelerometer,
// the Market app) and acts out commands read one a line. Usage: Device [--screen WxH] [script];
// without a script it reads standard input. The screen is 320x480 at mdpi unless --screen says otherwise.
package com.lorroza.badapples.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.vending.billing.MarketBillingService;
import com.google.ads.AdView;
import com.lorroza.badapples.BadApples;
import com.lorroza.badapples.utils.Utils;
import com.lorroza.badapples.utils.cocosplus.CGRectCache;
import com.lorroza.badapples.utils.cocosplus.CGRectCacheHandler;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.cocos2d.layers.CCScene;
import org.cocos2d.menus.CCMenuItemSprite;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.transitions.CCTransitionScene;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.Pool.class)
public class Device {
	/** Asset path of each sound file by its offset in the app's package, to name what plays. */
	public static final Map<Long, String> soundNames = new TreeMap<>();
	public static Pool pool;

	/** SoundPool as Robolectric has it, plus loading from an asset (recorded under its path). */
	@Implements(SoundPool.class)
	public static class Pool extends ShadowSoundPool {
		@Implementation
		protected int load(AssetFileDescriptor afd, int priority) {
			pool = this;
			// Sounds are told apart only by their start offset in the package, and an asset whose
			// offset is not in soundNames is passed on as a null path, unlike SoundPool, which
			// reads the sound from the descriptor itself.
			return load(soundNames.get(afd.getStartOffset()), priority);
		}
	}

	private ActivityController<BadApples> game;
	private final List<MediaPlayer> players = new ArrayList<>();
	private ShadowSensorManager sensors;
	private Intent started;
	private long downTime;

	public static void main(String[] args) {
		System.setProperty("device.args", String.join("\n", args));
		Result r = new JUnitCore().run(Device.class);
		for (Failure f : r.getFailures())
			System.out.println(f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		String size = "320x480", script = null;
		String[] args = System.getProperty("device.args", "").split("\n");
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--screen"))
				size = args[++i];
			else if (!args[i].isEmpty())
				script = args[i];
		}
		String[] wh = size.split("x");
		// --screen changes only the size: the density stays mdpi, so 480x800 means 480x800 pixels
		// as well as dp, where a phone of that size may have a higher density.
		RuntimeEnvironment.setQualifiers("w" + wh[0] + "dp-h" + wh[1] + "dp-port-mdpi");
		ShadowLog.stream = System.out;
		plugIn(MarketBillingService.class, players);
		BufferedReader in = new BufferedReader(script == null
				? new InputStreamReader(System.in) : new FileReader(script));
		launch();
		for (String line; (line = in.readLine()) != null; ) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			System.out.println("> " + line);
			act(line.split("\\s+"));
			shadowOf(Looper.getMainLooper()).idle();
			// as on the phone, a finished activity goes through pause, stop and destroy
			if (game != null && game.get().isFinishing()) {
				System.out.println("(BadApples finished)");
				quit();
			}
			// The started activity is only recorded: BadApples stays resumed while it is on top,
			// unlike on a phone, and back merely forgets it.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null)
				started = next;
		}
	}

	/** The phone's parts: the Market's billing service, sound names, music players (into players). */
	public static void plugIn(Class<? extends MarketBillingService> marketClass, List<MediaPlayer> players) throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		MarketBillingService market = Robolectric.setupService(marketClass);
		Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", MarketBillingService.class.getName()), market.onBind(bind));
		if (soundNames.isEmpty())
			listSounds(app.getAssets(), "Sound");
		DataSource.setFileDescriptorTransform((fd, offset) -> soundNames.getOrDefault(offset, fd + "@" + offset));
		// Every music file reports a 60-second duration and no preparation delay, whatever the
		// file holds, unlike a real MediaPlayer, which takes its length from the file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		pool = null;
	}

	private static void listSounds(AssetManager assets, String dir) throws Exception {
		for (String name : assets.list(dir)) {
			String path = dir + "/" + name;
			if (name.contains("."))
				try (AssetFileDescriptor afd = assets.openFd(path)) {
					soundNames.put(afd.getStartOffset(), path);
				}
			else
				listSounds(assets, path);
		}
	}

	private void launch() {
		game = Robolectric.buildActivity(BadApples.class).setup();
		// the game's layers ask the activity's sensor manager for the accelerometer
		sensors = shadowOf((SensorManager) game.get().getSystemService(android.content.Context.SENSOR_SERVICE));
		if (sensors.getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty())
			sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		tellScene();
	}

	/** Number of arguments of each command (all numbers), or -1 for an unknown one. */
	private static int arity(String command) {
		switch (command) {
		case "wait": case "press": return 1;
		case "tap": return 2;
		case "drag": return 4;
		case "back": case "shake": case "screen": case "sounds": case "prefs": case "quit": case "restart": return 0;
		default: return -1;
		}
	}

	private void act(String[] w) throws Exception {
		float[] v = new float[w.length - 1];
		try {
			for (int i = 1; i < w.length; i++)
				v[i - 1] = Float.parseFloat(w[i]);
		} catch (NumberFormatException e) {
			v = null;
		}
		if (v == null || v.length != arity(w[0])) {
			System.out.println("(commands: wait S, tap X Y, drag X1 Y1 X2 Y2, back, shake, screen, press N, sounds, prefs, quit, restart)");
			return;
		}
		if (!w[0].matches("wait|screen|sounds|prefs|restart") && !running())
			return;
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && !dialog.isShowing())
			dialog = null;
		switch (w[0]) {
		case "wait":
			idle(v[0]);
			break;
		case "tap":
			// The finger stays down for exactly 0.05 s of phone time and lifts at the point where
			// it landed.
			touch(dialog, MotionEvent.ACTION_DOWN, v[0], v[1]);
			idle(0.05f);
			touch(dialog, MotionEvent.ACTION_UP, v[0], v[1]);
			break;
		case "drag":
			// A drag is one finger moving in 10 even steps 0.02 s apart, 0.2 s in all: drag 0 0
			// 100 50 moves to (10,5), (20,10) and so on, lifting at (100,50), where a real finger
			// moves unevenly.
			touch(dialog, MotionEvent.ACTION_DOWN, v[0], v[1]);
			for (int i = 1; i <= 10; i++) {
				idle(0.02f);
				touch(dialog, i < 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
						v[0] + (v[2] - v[0]) * i / 10, v[1] + (v[3] - v[1]) * i / 10);
			}
			break;
		case "back":
			if (started != null) {
				System.out.println("(closed " + started.getAction() + ")");
				started = null;
				break;
			}
			for (int a : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
				KeyEvent e = new KeyEvent(a, KeyEvent.KEYCODE_BACK);
				if (dialog != null)
					dialog.dispatchKeyEvent(e);
				else
					game.get().dispatchKeyEvent(e);
			}
			break;
		case "shake":
			Sensor accelerometer = sensors.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
			for (int i = 0; i < 6; i++) {
				// There are six readings 0.1 s apart, with x swinging between +15 and -15 and
				// gravity on z; outside a shake the accelerometer sends nothing, unlike a phone's,
				// which reports all the time.
				sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
						.setValues(new float[] { i % 2 == 0 ? 15 : -15, 0, 9.8f })
						.setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
				idle(0.1f);
				// the game spaces samples by the wall clock
				Thread.sleep(110);
			}
			break;
		case "screen":
			screen(dialog);
			break;
		case "press":
			int n = (int) v[0];
			List<Button> buttons = buttons(dialog);
			if (n < 1 || n > buttons.size())
				System.out.println("(no button " + n + ")");
			else
				buttons.get(n - 1).performClick();
			break;
		case "sounds":
			boolean music = false;
			for (MediaPlayer p : players)
				if (isPlaying(p)) {
					music = true;
					DataSource source = shadowOf(p).getDataSource();
					System.out.println("music: " + soundNames.values().stream()
							.filter(path -> DataSource.toDataSource(path).equals(source)).findFirst().orElse("?"));
				}
			if (!music)
				System.out.println("(no music)");
			if (pool != null)
				for (String path : soundNames.values())
					if (pool.wasPathPlayed(path))
						System.out.println("effect: " + path + " x" + pool.getPathPlaybacks(path).size());
			if (pool != null)
				pool.clearPlayed();
			break;
		case "prefs":
			new TreeMap<>(RuntimeEnvironment.getApplication().getSharedPreferences("BadApples", 0).getAll())
					.forEach((k, x) -> System.out.println(k + " = " + x));
			break;
		case "quit":
			quit();
			break;
		case "restart":
			quit();
			launch();
			break;
		}
	}

	private boolean running() {
		if (game == null)
			System.out.println("(not running)");
		return game != null;
	}

	private void quit() {
		if (game != null)
			game.pause().stop().destroy();
		game = null;
		started = null;
	}

	private static boolean isPlaying(MediaPlayer p) {
		try {
			return p.isPlaying();
		} catch (IllegalStateException e) {
			return false;
		}
	}

	private static CCScene shown;

	/** Lets the phone's time pass, telling each new running scene as it comes. */
	private static void idle(float seconds) {
		// Time moves in steps of at most 50 ms and the running scene is checked only after each
		// step, so a scene that comes and goes within one step is never printed; wait 0.12, for
		// example, idles 50, 50 and then 20 ms.
		for (long ms = Math.round(seconds * 1000); ms > 0; ms -= 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(ms, 50)));
			tellScene();
		}
	}

	private static void tellScene() {
		CCScene s = CCDirector.sharedDirector().getRunningScene();
		if (s == null || s == shown)
			return;
		shown = s;
		System.out.println("(scene " + (s instanceof CCTransitionScene ? s.getClass().getSimpleName() + " "
				+ layers(((CCTransitionScene) s).outScene) + " -> " + layers(((CCTransitionScene) s).inScene) : layers(s)) + ")");
	}

	private static String layers(CCScene s) {
		StringBuilder b = new StringBuilder();
		for (CCNode n : s == null ? new ArrayList<CCNode>() : s.getChildren())
			b.append(b.length() > 0 ? "+" : "").append(n.getClass().getSimpleName());
		return b.toString();
	}

	/** A touch on the top window: the dialog showing, else the game's. */
	private void touch(Dialog dialog, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN)
			downTime = t;
		MotionEvent e = MotionEvent.obtain(downTime, t, action, x, y, 0);
		if (dialog != null)
			dialog.dispatchTouchEvent(e);
		else
			game.get().dispatchTouchEvent(e);
		e.recycle();
	}

	private static List<Button> buttons(Dialog dialog) {
		List<Button> list = new ArrayList<>();
		if (dialog instanceof AlertDialog)
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
				Button b = ((AlertDialog) dialog).getButton(which);
				if (b != null && b.getVisibility() == android.view.View.VISIBLE)
					list.add(b);
			}
		return list;
	}

	private void screen(Dialog dialog) {
		CCScene scene = CCDirector.sharedDirector().getRunningScene();
		if (game == null || scene == null)
			System.out.println("(no scene)");
		else
			node(scene, "", true);
		if (game != null) {
			View ad = adView(game.get().getWindow().getDecorView());
			System.out.println("ad banner " + (ad != null && ad.isShown() ? "shown" : "hidden"));
		}
		if (dialog != null) {
			StringBuilder s = new StringBuilder("dialog " + dialog.getClass().getSimpleName());
			if (dialog instanceof AlertDialog)
				s.append(": title '" + shadowOf((AlertDialog) dialog).getTitle() + "', message '"
						+ shadowOf((AlertDialog) dialog).getMessage() + "'");
			List<Button> buttons = buttons(dialog);
			for (int i = 0; i < buttons.size(); i++)
				s.append(" [" + (i + 1) + "] " + buttons.get(i).getText());
			System.out.println(s);
		}
		if (started != null) {
			Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
			System.out.println(inner == null ? "activity on top: " + started
					: "chooser '" + started.getCharSequenceExtra(Intent.EXTRA_TITLE) + "': " + inner + " " + inner.getExtras());
		}
	}

	/** One visible node and its visible children, indented (a transition's own effect nodes only counted). */
	private void node(CCNode n, String indent, boolean deep) {
		if (!n.getVisible())
			return;
		CGPoint p = n.getPosition();
		CGSize c = n.getContentSize();
		StringBuilder s = new StringBuilder(indent).append(n.getClass().getName().replaceAll(".*\\.", ""))
				.append(" pos=(" + num(p.x) + "," + num(p.y) + ") size=" + num(c.width) + "x" + num(c.height))
				.append(" opacity=" + n.getOpacity());
		if (Math.abs(n.getScaleX() - 1) > 0.005f || Math.abs(n.getScaleY() - 1) > 0.005f)
			s.append(" scale=" + num(n.getScaleX()) + (n.getScaleX() != n.getScaleY() ? "/" + num(n.getScaleY()) : ""));
		if (n.getRotation() != 0)
			s.append(" rotation=" + num(n.getRotation()));
		if (c.width > 0 && c.height > 0) {
			CGPoint m = n.convertToWorldSpace(c.width / 2, c.height / 2);
			s.append(" at=(" + num(m.x) + "," + num(CCDirector.sharedDirector().winSize().height - m.y) + ")");
		}
		if (n instanceof CCSprite)
			s.append(image((CCSprite) n));
		if (n instanceof CCLabel)
			s.append(" text='" + ((CCLabel) n).getString() + "'");
		if (n instanceof CCMenuItemSprite) {
			// the item shows its image itself (the disabled one when disabled)
			CCMenuItemSprite item = (CCMenuItemSprite) n;
			CCNode img = !item.isEnabled_ && item.disabledImage_ != null ? item.disabledImage_ : item.normalImage_;
			s.append(item.isEnabled_ ? "" : " disabled").append(img instanceof CCSprite ? image((CCSprite) img) : "");
		}
		List<CCNode> children = n.getChildren() == null ? new ArrayList<CCNode>() : new ArrayList<CCNode>(n.getChildren());
		if (!deep && !children.isEmpty())
			s.append(" children=" + children.size());
		System.out.println(s);
		if (!deep)
			return;
		if (n instanceof CCTransitionScene) {
			CCTransitionScene t = (CCTransitionScene) n;
			for (CCScene sc : new CCScene[] { t.outScene, t.inScene })
				if (sc != null) {
					children.remove(sc);
					node(sc, indent + "  ", true);
				}
		}
		for (CCNode child : children)
			node(child, indent + "  ", !(n instanceof CCTransitionScene));
	}

	/** The first ad view in the view tree, or null. */
	public static View adView(View v) {
		if (v instanceof AdView)
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View ad = adView(((ViewGroup) v).getChildAt(i));
				if (ad != null)
					return ad;
			}
		return null;
	}

	/** The sprite's image file, or its sheet frame by name (else sheet file and rect). */
	private static String image(CCSprite sprite) {
		CCTexture2D tex = sprite.getTexture();
		if (tex == null)
			return "";
		CGRect r = sprite.getTextureRect();
		if (r != null && (r.size.width == 0 || r.size.height == 0))
			return "";
		if (r == null || r.origin.x == 0 && r.origin.y == 0 && r.size.width == tex.getWidth() && r.size.height == tex.getHeight())
			return " file=" + tex.getPath();
		String frame = frameName(tex.getPath(), r);
		return frame != null ? " frame=" + frame + " (" + tex.getPath() + ")"
				: " file=" + tex.getPath() + " rect=(" + num(r.origin.x) + "," + num(r.origin.y) + "," + num(r.size.width) + "," + num(r.size.height) + ")";
	}

	/** Looks the rect up in the game's own CGRectCache of the sheet (rects there are in HD units):
	 * the frame with this rect, else the smallest frame holding it ("part"). */
	@SuppressWarnings("unchecked")
	private static String frameName(String png, CGRect r) {
		try {
			Field caches = CGRectCacheHandler.class.getDeclaredField("rectCaches");
			Field rects = CGRectCache.class.getDeclaredField("rects");
			caches.setAccessible(true);
			rects.setAccessible(true);
			Object cache = ((Map<String, ?>) caches.get(CGRectCacheHandler.sharedRectCacheHandler()))
					.get(png.replaceAll("\\.png$", ".plist"));
			if (cache == null)
				return null;
			float k = Utils.isHD ? 1 : 0.5f, best = Float.MAX_VALUE;
			String part = null;
			for (Map.Entry<String, CGRect> e : ((Map<String, CGRect>) rects.get(cache)).entrySet()) {
				CGRect q = e.getValue();
				float x = q.origin.x * k, y = q.origin.y * k, w = q.size.width * k, h = q.size.height * k;
				if (Math.abs(x - r.origin.x) < 0.5f && Math.abs(y - r.origin.y) < 0.5f
						&& Math.abs(w - r.size.width) < 0.5f && Math.abs(h - r.size.height) < 0.5f)
					return e.getKey();
				if (x <= r.origin.x && y <= r.origin.y && x + w >= r.origin.x + r.size.width
						&& y + h >= r.origin.y + r.size.height && w * h < best) {
					best = w * h;
					part = e.getKey() + " part";
				}
			}
			return part;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static String num(float v) {
		return new java.math.BigDecimal(v).setScale(2, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}
}
