package com.lorroza.badapples;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorroza.badapples.game.BoardManager;
import com.lorroza.badapples.game.objects.Cell;
import com.lorroza.badapples.game.objects.Fruit;
import com.lorroza.badapples.layers.GameLayer;
import com.lorroza.badapples.layers.LoadLayer;
import com.lorroza.badapples.layers.TitleLayer;
import com.lorroza.badapples.utils.Utils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.layers.CCScene;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;

/**
 * Helpers of the rule tests: the title menu reached by a tap; boards reached as the maps reach them
 * (an InterstitialLayer scene), laid out from pictures with the game's own fruit calls, and played
 * by drags and taps on the screen.
 */
public abstract class BoardTestBase extends GameTestBase {
	protected BoardManager board;

	/** Taps the load screen and waits for the title menu to take touches. */
	protected TitleLayer toTitle() {
		until(() -> runningScene().getChildren().get(0) instanceof LoadLayer, 10);
		tap(160, 240);
		if (!until(() -> find(TitleLayer.class) != null && "MAIN_MENU".equals(String.valueOf(get(find(TitleLayer.class), "mode")))
				&& CCTouchDispatcher.sharedDispatcher().getDispatchEvents(), 15))
			throw new AssertionError("no title menu");
		return find(TitleLayer.class);
	}

	/** Taps the title's Upgrade at its lower right, which Leaderboards, before it in the menu, leaves uncovered. */
	protected void tapUpgrade() {
		CCNode up = label("Upgrade");
		while (!(up instanceof CCMenuItem))
			up = up.getParent();
		CGPoint p = up.convertToWorldSpace(up.getContentSize().width * 0.9f, up.getContentSize().height * 0.1f);
		tap(p.x, CCDirector.sharedDirector().winSize().height - p.y);
	}

	/** Waits for a menu's pan to end, when touches are taken again. */
	protected static void panned() {
		idle(0.2);
		until(() -> CCTouchDispatcher.sharedDispatcher().getDispatchEvents(), 5);
		idle(0.1);
	}

	/** Goes from the title menu to the board the scene builds and waits for the player's turn. */
	protected BoardManager play(CCScene interstitial) {
		toTitle();
		CCDirector.sharedDirector().replaceScene(interstitial);
		if (!until(() -> find(GameLayer.class) != null && ready(), 30))
			throw new AssertionError("no board ready, mode " + mode());
		board = BoardManager.safeBoardManager();
		return board;
	}

	/** The player's turn with the next row grown. */
	protected static boolean ready() {
		BoardManager b = BoardManager.safeBoardManager();
		return b != null && "PLAYER_WAIT".equals(mode()) && (int) get(b, "growCount") == 0;
	}

	protected static String mode() {
		BoardManager b = BoardManager.safeBoardManager();
		return b == null ? null : String.valueOf(get(b, "mode"));
	}

	/** Waits for the turn to play out: the player's turn again, or the end of the level. */
	protected void settle() {
		idle(0.2);
		if (!until(() -> ready() || "STAGE_CLEAR".equals(mode()) || "GAME_OVER".equals(mode()), 30))
			throw new AssertionError("turn did not settle, mode " + mode());
	}

	/** Lets time pass in frames until the condition holds; false if it never does. */
	protected static boolean until(BooleanSupplier c, double seconds) {
		for (int i = 0; i < seconds * 50 && !c.getAsBoolean(); i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return c.getAsBoolean();
	}

	// --- the board as a picture: rows listed top down, R B Y G a fruit, lower case a hero, '.' none ---

	/**
	 * Replaces the fruit of the next row and of the playable rows from the top row given down to
	 * row 1, and takes the worms off the hidden row.
	 */
	protected void lay(String next, String... rows) {
		for (int y = 1; y <= 9; y++)
			for (int x = 0; x < 5; x++) {
				Cell c = cell(x, y);
				if (c.fruit != null)
					board.removeFruit(c.fruit);
				char k = y == 9 ? next.charAt(x) : y <= rows.length ? rows[rows.length - y].charAt(x) : '.';
				if (k != '.')
					put(x, y, k);
			}
		noWorms();
	}

	/** Takes the worms off the hidden row, where the grows put them. */
	protected void noWorms() {
		int n = 0;
		for (int x = 0; x < 5; x++) {
			if (cell(x, 0).fruit != null)
				cell(x, 0).fruit.cleanUpWorm();
			for (int y = 1; y < 9; y++)
				n += cell(x, y).fruit != null && cell(x, y).fruit.worm != null ? 1 : 0;
		}
		set(get(board, "worms"), "current", n);
	}

	protected Fruit put(int x, int y, char k) {
		Cell c = cell(x, y);
		Fruit f = board.spawnFruitAt(c);
		f.formAs(Fruit.FruitType.valueOf(name(Character.toUpperCase(k))));
		f.isPowerup = Character.isLowerCase(k);
		f.setupGraphics();
		f.noIntro();
		f.inNextRow = y == 9;
		set(get(f, "root"), "cell", c);
		return f;
	}

	private static String name(char k) {
		return k == 'R' ? "RED" : k == 'B' ? "BLUE" : k == 'Y' ? "YELLOW" : "GREEN";
	}

	/** Replaces the fruit of the next row only. */
	protected void next(String next) {
		for (int x = 0; x < 5; x++) {
			if (cell(x, 9).fruit != null)
				board.removeFruit(cell(x, 9).fruit);
			if (next.charAt(x) != '.')
				put(x, 9, next.charAt(x));
		}
	}

	/** Puts a worm on the fruit of the cell, as a restored board does. */
	protected void worm(int x, int y) {
		Fruit f = cell(x, y).fruit;
		f.setupWorm();
		f.worm.peekOut();
		Object worms = get(board, "worms");
		set(worms, "current", (int) get(worms, "current") + 1);
	}

	/** The playable rows from the given top row down to row 1, as a picture. */
	protected String picture(int top) {
		StringBuilder s = new StringBuilder();
		for (int y = top; y >= 1; y--) {
			for (int x = 0; x < 5; x++) {
				Fruit f = cell(x, y).fruit;
				char k = f == null ? '.' : f.type.name().charAt(0);
				s.append(f != null && f.isPowerup ? Character.toLowerCase(k) : k);
			}
			s.append(y > 1 ? "\n" : "");
		}
		return s.toString();
	}

	protected static String rows(String... rows) {
		return String.join("\n", rows);
	}

	protected Cell cell(int x, int y) {
		return board.getCellAt(x, y, true);
	}

	/** Screen point (origin top left) of a cell's middle. */
	protected float[] at(int x, int y) {
		CGPoint p = Utils.getScaledCGPoint(20, 20);
		float s = board.cellSize;
		return new float[] { p.x + s * x + s / 2, CCDirector.sharedDirector().winSize().height - (p.y + s * y + s / 2) };
	}

	/** Drags the fruit of a cell one cell over: dx, dy of -1, 0 or 1 (dy 1 is up). */
	protected void swipe(int x, int y, int dx, int dy) {
		float[] a = at(x, y), b = at(x + dx, y + dy);
		drag(a[0], a[1], b[0], b[1]);
	}

	/** Skips the turn by tapping the next row. */
	protected void skip() {
		float[] a = at(2, 9);
		tap(a[0], a[1]);
	}

	/** Whether a visible sprite of the running scene shows an image whose path contains the part. */
	protected static boolean showsImage(String part) {
		for (CCSprite s : findAll(CCSprite.class))
			if (s.getTexture() != null && s.getTexture().getPath() != null && s.getTexture().getPath().contains(part))
				return true;
		return false;
	}

	// --- the game's private state, read and set by name ---

	protected static Object get(Object o, String name) {
		try {
			return field(o.getClass(), name).get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	protected static void set(Object o, String name, Object v) {
		try {
			field(o.getClass(), name).set(o, v);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		for (; c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look further up
			}
		throw new NoSuchFieldException(name);
	}
}
