/*
 * Keeps each sprite it constructs in a shared 1024-slot table so setGlobalOpacity can re-apply
 * opacity to every registered sprite at once. Each sprite stores its own base opacity and shows
 * that value scaled by the global one, and cleanup frees its slot.
 */
package com.lorroza.badapples.game.objects;

import org.cocos2d.nodes.CCSpriteSheet;
import org.cocos2d.types.CGRect;

public class BASprite extends ASprite {
	private static BASprite allSprites[] = new BASprite[1024];

	public static ASprite createWithSheet(CCSpriteSheet spritesheet, CGRect rect) {
		return sprite(spritesheet, rect);
	}

	/**
	 * Takes the first empty slot. When all 1024 slots are taken it returns -1, and the sprite is
	 * left out of global opacity updates.
	 */
	public static int addSprite(BASprite sprite) {
		int i;
		for (i = 0; i < 1024; i++) {
			if (allSprites[i] == null) {
				allSprites[i] = sprite;
				return i;
			}
		}
		return -1;
	}

	private static int globalOpacity = 0xff;

	public static void setGlobalOpacity(int opacity) {
		globalOpacity = opacity;

		for (int i = 0; i < 1024; i++) {
			if (allSprites[i] != null) {
				allSprites[i].refreshOpacity();
			}
		}
	}

	public static BASprite sprite(CCSpriteSheet spritesheet, CGRect rect) {
		return new BASprite(spritesheet, rect);
	}

	boolean baseVisible;
	int baseOpacity = 255, thisIndex;

	boolean verbose = false;

	protected BASprite(CCSpriteSheet spritesheet, CGRect rect) {
		super(spritesheet, rect);

		// The base opacity of 255 is scaled by whatever global opacity is current at construction.
		setOpacity(baseOpacity);

		thisIndex = addSprite(this);
	}

	@Override
	public void cleanup() {
		// An index of -1 means the sprite was never registered or is already cleaned up, so a
		// second cleanup leaves the table alone.
		if (thisIndex != -1) {
			allSprites[thisIndex] = null;
		}
		thisIndex = -1;
		super.cleanup();
	}

	@Override
	public void setVisible(boolean visible) {
		baseVisible = visible;
		super.setVisible(visible);
	}

	@Override
	public void setOpacity(int opacity) {
		baseOpacity = opacity;
		// Example: base 200 with global 255 gives 200*256>>8 = 200, global 127 gives 100, and
		// global 0 gives 0.
		opacity = (baseOpacity * (globalOpacity + 1)) >> 8;

		super.setOpacity(opacity);
	}

	private void refreshOpacity() {
		setOpacity(baseOpacity);
	}
}
