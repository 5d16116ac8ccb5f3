// Stand-in for the cocos2d-android engine (renders nothing): loads each PNG asset once and keeps
// its pixel size (read from the PNG header).
package org.cocos2d.nodes;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.cocos2d.opengl.CCTexture2D;

public class CCTextureCache {
	private static CCTextureCache shared;
	private final HashMap<String, CCTexture2D> textures = new HashMap<String, CCTexture2D>();

	public static CCTextureCache sharedTextureCache() {
		if (shared == null)
			shared = new CCTextureCache();
		return shared;
	}

	// Throws when the asset is missing or not a PNG, so missing assets show.
	public CCTexture2D addImage(String path) {
		CCTexture2D t = textures.get(path);
		if (t != null)
			return t;
		if (path == null)
			throw new IllegalArgumentException("addImage: null path");
		byte[] h = new byte[24];
		try (InputStream in = CCDirector.theApp.getAssets().open(path)) {
			new DataInputStream(in).readFully(h);
		} catch (IOException e) {
			throw new RuntimeException("cannot load texture " + path, e);
		}
		// PNG: 8-byte signature, then the IHDR chunk (length, "IHDR", width, height).
		if ((h[0] & 0xff) != 0x89 || h[1] != 'P' || h[12] != 'I' || h[13] != 'H' || h[14] != 'D' || h[15] != 'R')
			throw new RuntimeException("not a PNG: " + path);
		t = new CCTexture2D(path, readInt(h, 16), readInt(h, 20));
		textures.put(path, t);
		return t;
	}

	private static int readInt(byte[] b, int o) {
		return (b[o] & 0xff) << 24 | (b[o + 1] & 0xff) << 16 | (b[o + 2] & 0xff) << 8 | (b[o + 3] & 0xff);
	}

	// Nothing is drawn, so no texture is in use: all are forgotten (sprites keep theirs).
	public void removeUnusedTextures() {
		textures.clear();
	}
}
