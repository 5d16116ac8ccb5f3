/*
 * Extends CCSprite so that uniform scaling is multiplied by the global factor from
 * Utils.getScale(). The static factories build sprites from a file or a sheet rectangle, and each
 * constructor calls setScale(1) so a new sprite starts at that factor.
 */
package com.lorroza.badapples.game.objects;

import com.lorroza.badapples.utils.Utils;

import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteSheet;
import org.cocos2d.types.CGRect;

public class ASprite extends CCSprite {
	private boolean useScale = true;

	public static CCSprite sprite(String fileImage) {
		return createWithFile(fileImage);
	}

	public static CCSprite sprite(CCSpriteSheet spritesheet, CGRect rect) {
		return createWithSheet(spritesheet, rect);
	}

	public static ASprite createWithSheet(CCSpriteSheet spritesheet, CGRect rect) {
		return new ASprite(spritesheet, rect);
	}

	public static ASprite createWithFile(String fileImage) {
		return new ASprite(fileImage);
	}

	protected ASprite() {
		super();
		setScale(1);
	}

	protected ASprite(String fileImage) {
		super(fileImage);
		setScale(1);
	}

	protected ASprite(CCSpriteSheet spritesheet, CGRect rect) {
		super(spritesheet, rect);
		setScale(1);
	}

	@Override
	public void setScale(float scale) {
		// Example: a global factor of 2 and a scale of 0.5 give 1.0. After disableScale, the same
		// call gives 0.5.
		super.setScale((useScale ? Utils.getScale() : 1) * scale);
	}

	public void disableScale() {
		useScale = false;
		setScale(1);
	}
}
