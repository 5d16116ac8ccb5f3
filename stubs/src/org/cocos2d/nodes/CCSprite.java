// Stand-in for the cocos2d-android engine (renders nothing): a node showing a rect of a texture;
// its content size is the rect's size.
package org.cocos2d.nodes;

import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGRect;

/**
 * Keeps a texture and a rect, whose size becomes the content size; a sprite made from a path gets
 * a rect covering the whole PNG.
 */
public class CCSprite extends CCNode {
	public boolean flipX_;
	private CCTexture2D texture;
	private CGRect rect = CGRect.make(0, 0, 0, 0);

	public static CCSprite sprite(String path) {
		return new CCSprite(path);
	}

	public static CCSprite sprite(CCSpriteSheet sheet, CGRect rect) {
		return new CCSprite(sheet, rect);
	}

	public CCSprite() {
		setAnchorPoint(0.5f, 0.5f);
	}

	public CCSprite(String path) {
		this();
		texture = CCTextureCache.sharedTextureCache().addImage(path);
		setTextureRect(CGRect.make(0, 0, texture.getWidth(), texture.getHeight()));
	}

	public CCSprite(CCSpriteSheet sheet, CGRect rect) {
		this();
		texture = sheet.getTexture();
		setTextureRect(rect);
	}

	public CCTexture2D getTexture() { return texture; }
	public void setTexture(CCTexture2D tex) { texture = tex; }

	public CGRect getTextureRect() { return CGRect.make(rect); }

	public void setTextureRect(CGRect r) {
		rect = CGRect.make(r);
		setContentSize(r.size.width, r.size.height);
	}
}
