// Stand-in for the cocos2d-android engine (renders nothing): a node whose sprite children all
// use its texture.
package org.cocos2d.nodes;

import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.ccBlendFunc;

/**
 * Added sprites take its texture; capacity is ignored here, while the engine sizes its texture
 * atlas by it.
 */
public class CCSpriteSheet extends CCNode {
	private CCTexture2D texture;

	public static CCSpriteSheet spriteSheet(String path) {
		return spriteSheet(path, 0);
	}

	public static CCSpriteSheet spriteSheet(String path, int capacity) {
		return spriteSheet(CCTextureCache.sharedTextureCache().addImage(path), capacity);
	}

	public static CCSpriteSheet spriteSheet(CCTexture2D tex, int capacity) {
		return new CCSpriteSheet(tex);
	}

	protected CCSpriteSheet(CCTexture2D tex) {
		texture = tex;
	}

	public CCTexture2D getTexture() { return texture; }

	public void setTexture(CCTexture2D tex) {
		texture = tex;
		for (CCNode c : getChildren())
			if (c instanceof CCSprite)
				((CCSprite) c).setTexture(tex);
	}

	// Blending only matters when drawing.
	public void setBlendFunc(ccBlendFunc f) {}

	@Override
	public CCNode addChild(CCNode child, int z, int tag) {
		if (child instanceof CCSprite)
			((CCSprite) child).setTexture(texture);
		return super.addChild(child, z, tag);
	}
}
