// Stand-in for the cocos2d-android engine (renders nothing): a texture is the asset path of a PNG
// and its pixel size.
package org.cocos2d.opengl;

import android.graphics.Bitmap;

public class CCTexture2D {
	private final String path;
	private final float width, height;

	public CCTexture2D(String path, float width, float height) {
		this.path = path;
		this.width = width;
		this.height = height;
	}

	public String getPath() { return path; }
	public float getWidth() { return width; }
	public float getHeight() { return height; }

	// Filtering and pixel formats only matter when drawing.
	public void setAliasTexParameters() {}
	public void setAntiAliasTexParameters() {}
	public void setPixelFormat(Bitmap.Config config) {}
	public static void setDefaultAlphaPixelFormat(Bitmap.Config config) {}

	public String toString() { return "CCTexture2D(" + path + " " + (int) width + "x" + (int) height + ")"; }
}
