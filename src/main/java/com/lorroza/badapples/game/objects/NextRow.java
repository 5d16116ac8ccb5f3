/*
 * Animates a rectangular sprite that grows to cover a row of cells. configureForWidth sets the
 * target horizontal scale, and the constructor fixes the target vertical scale and starts the
 * sprite at scale 0. noIntro or introWithDelay then bring it to those values. introWithDelay
 * slides it down from above into its current position while it grows, and clearWithDelay shrinks
 * it back to zero.
 */
package com.lorroza.badapples.game.objects;

import com.lorroza.badapples.utils.Utils;

import org.cocos2d.actions.ease.CCEaseSineOut;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCSpriteSheet;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;

public class NextRow extends ASprite {

	/**
	 * Target scale factors, not point sizes: noIntro and the intro pass them to setScaleX,
	 * setScaleY and CCScaleTo.
	 */
	private float width;
	private float fullHeight;
	
	/**
	 * Builds the row through the constructor, which adds it to the given sheet.
	 */
	public static NextRow initWithSpriteSheet(CCSpriteSheet spriteSheet, CGRect spriteRect) {
		CGRect cut = CGRect.make(0.0f, 0.0f, 0, 0);
		cut.origin.x += Utils.getScaledVal(1);
		cut.origin.y += Utils.getScaledVal(1);
				
		cut.size.width = 1;
		cut.size.height = 1;
		
		return new NextRow(spriteSheet, spriteRect);
	}	
	
	protected NextRow(CCSpriteSheet spriteSheet, CGRect spriteRect) {
		super(spriteSheet, spriteRect);
		// Fixed target height; the width comes later from configureForWidth.
		fullHeight = Utils.getScaledVal(48);
		// Starts collapsed, so nothing shows before an intro.
		setScale(0);
		spriteSheet.addChild(this, 0);
		CGRect cut = CGRect.make(0.0f, 0.0f, 0, 0);
		cut.origin.x += Utils.getScaledVal(1);
		cut.origin.y += Utils.getScaledVal(1);
				
		cut.size.width = 1;
		cut.size.height = 1;
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
	}
	
	@Override
	public void setPosition(CGPoint position) {
		super.setPosition(position);
	}


	/**
	 * Example: 6 cells of 40 with a scaled border of 4 give a width of 244.
	 */
	public void configureForWidth(int numCells, int cellSize) {
		int borderVal = Utils.getScaledVal(4);
		width = (numCells * cellSize) + borderVal;
		

	}

	/**
	 * Skips the animation and applies the final scales directly.
	 */
	public void noIntro() {
		setScaleX(width);
		setScaleY(fullHeight);
		setVisible(true);
	}
	
	public void introWithDelay(float delay) {
		// Only x is reset; y keeps its current scale, which is 0 unless an earlier call changed
		// it.
		setScaleX(0);
		
		
		// Each sequence gets its own delay instance, since cocos2d actions keep per-run state.
		CCIntervalAction wait = CCDelayTime.action(delay);
		CCIntervalAction waitTwo = CCDelayTime.action(delay);
		
		CCIntervalAction resize = CCScaleTo.action(.75f, width, fullHeight);
		// Targets the position before the upward shift below, so the row slides back to where it
		// was placed.
		CCIntervalAction move = CCMoveTo.action(.75f, getPosition());

		CCIntervalAction easeResize = CCEaseSineOut.action(resize);
		CCIntervalAction easeMove = CCEaseSineOut.action(move);
		
		CCSequence scales = CCSequence.actions(wait, easeResize);
		CCSequence moves = CCSequence.actions(waitTwo, easeMove);
		
		setVisible(true);
		// start above the final position and slide down into it
		setPosition(CGPoint.ccp(getPosition().x, getPosition().y + Utils.getScaledY(56)));
		// Both sequences run together, so the growing and the sliding start and end at the same
		// time.
		runAction(scales);
		runAction(moves);
		
	}
	
	
	/**
	 * Shrinks both axes to 0 over 0.5 s after the delay; visibility and position are left as they
	 * are.
	 */
	public void clearWithDelay(float delay) {
		
		CCIntervalAction wait = CCDelayTime.action(delay);
		CCIntervalAction resize = CCScaleTo.action(.5f, 0);
		CCIntervalAction easeResize = CCEaseSineOut.action(resize);
		CCSequence scales = CCSequence.actions(wait, easeResize);
		runAction(scales);

	}

}
