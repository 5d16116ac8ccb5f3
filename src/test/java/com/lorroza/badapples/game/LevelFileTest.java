package com.lorroza.badapples.game;

import static com.lorroza.badapples.game.BoardManager.RegionType.*;
import static com.lorroza.badapples.layers.InterstitialLayer.sceneForRecruitRegion;
import static org.junit.Assert.*;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.AssetManager;

import com.lorroza.badapples.BoardTestBase;
import com.lorroza.badapples.layers.GameLayer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.zip.Inflater;

import org.cocos2d.nodes.CCDirector;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The Recruit level files: a board as its file draws it, and the board a missing or broken file leaves. */
public class LevelFileTest extends BoardTestBase {
	/** The app's assets, but Tropicala's first level as the test writes it. */
	@Implements(value = AssetManager.class, isInAndroidSdk = false)
	public static class ServedLevel extends ShadowArscAssetManager14 {
		static String xml;

		@RealObject
		AssetManager assets;

		@Implementation
		protected InputStream open(String name, int mode) throws IOException {
			if (name.equals("Levels/Tropicala/level16.xml"))
				return new ByteArrayInputStream(xml.getBytes("UTF-8"));
			return reflector(Opener.class, assets).open(name, mode);
		}

		@ForType(AssetManager.class)
		interface Opener {
			@Direct
			InputStream open(String name, int mode) throws IOException;
		}
	}

	private static String between(String s, String a, String b) {
		return s.substring(s.indexOf(a) + a.length(), s.indexOf(b));
	}

	@Test
	public void aLevelFileLaysItsFruitTopRowFirstWithItsMoveLimit() throws Exception {
		String xml;
		try (InputStream in = CCDirector.theApp.getAssets().open("Levels/Tropicala/level16.xml")) {
			xml = new String(in.readAllBytes(), "UTF-8");
		}
		playsAsWritten(xml);
	}

	/** Plays Tropicala's first level and checks its board and move limit against the file's text. */
	private void playsAsWritten(String xml) throws Exception {
		byte[] cells = new byte[45];
		Inflater z = new Inflater();
		z.setInput(Base64.getDecoder().decode(between(xml, "<cells>", "</cells>").trim()));
		assertEquals(45, z.inflate(cells));
		StringBuilder want = new StringBuilder();
		for (int i = 0; i < 40; i++)
			want.append(".BRYG".charAt(cells[i])).append(i % 5 == 4 && i < 39 ? "\n" : "");
		play(sceneForRecruitRegion(REGION_2, 0));
		assertEquals(want.toString(), picture(8));
		assertEquals(Integer.parseInt(between(xml, "<move>", "</move>").trim()), get(board, "movesAllowed"));
	}

	/** Goes to the Recruit level and returns its board once the intro is over. */
	private void recruit(BoardManager.RegionType region, int level) {
		toTitle();
		CCDirector.sharedDirector().replaceScene(sceneForRecruitRegion(region, level));
		assertTrue(until(() -> find(GameLayer.class) != null && !"DROP_INTRO".equals(mode()), 20));
		board = BoardManager.safeBoardManager();
		assertEquals(rows(".....", ".....", ".....", ".....", ".....", ".....", ".....", "....."), picture(8));
	}

	@Test
	public void aMissingLevelFileLeavesAnEmptyBoard() {
		// Brightbough has 15 levels: a 16th has no file
		recruit(REGION_3, 15);
	}

	@Test
	@Config(shadows = ServedLevel.class)
	public void aLevelFileWithBadBase64LeavesAnEmptyBoard() {
		ServedLevel.xml = "<level><move>9</move><cells>#not*base64#</cells></level>";
		recruit(REGION_2, 0);
	}

	@Test
	@Config(shadows = ServedLevel.class)
	public void aLevelFileWhoseTextTheParserHandsOnInPiecesIsReadWhole() throws Exception {
		// a character reference splits an element's text
		ServedLevel.xml = "<level><move>\n&#50;\n</move><cells>eNpjYMANmBkYGIGQgZmRGSIAAACyAA0&#61;</cells></level>";
		playsAsWritten(ServedLevel.xml.replace("&#50;", "2").replace("&#61;", "="));
	}
}
