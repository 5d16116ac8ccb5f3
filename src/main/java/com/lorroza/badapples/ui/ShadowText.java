/*
 * Draws text with a drop shadow by stacking two identical labels inside one sprite: a black copy
 * nudged down a scaled 2 units at z 0, and the coloured label at z 1. The two factories differ
 * only in the font file, which is loaded from the Font folder. setString, setVisible and
 * setOpacity update both labels so they stay in step.
 */
package com.lorroza.badapples.ui;

import com.lorroza.badapples.utils.Utils;

import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class ShadowText extends CCSprite {
	
	private CCLabel label;
	private CCLabel shadow;
	
	public static ShadowText textWithString(String buttonText, CGSize contentSize, CCLabel.TextAlignment alignment, ccColor3B color, int size, CGPoint ccp) {
		return new ShadowText("Bapples.ttf", buttonText, contentSize, alignment, color, size, ccp);
	}
	
	public static ShadowText textCasualWithString(String buttonText, CGSize contentSize, CCLabel.TextAlignment alignment, ccColor3B color, int size, CGPoint ccp) {
		return new ShadowText("AppleCasual.ttf", buttonText, contentSize, alignment, color, size, ccp);
	}
	
	protected ShadowText(String font, String buttonText, CGSize contentSize, CCLabel.TextAlignment alignment, ccColor3B color, int size, CGPoint ccp) {
		this.label = CCLabel.makeLabel(buttonText, contentSize, alignment, "Font/" + font, size);

		this.label.setColor(color);
		// The label is centred on the sprite origin, so ccp places the centre of the text.
		this.label.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
		addChild(this.label, 1);
		
		this.shadow = CCLabel.makeLabel(buttonText, contentSize, alignment, "Font/" + font, size);
		
		this.shadow.setColor(ccColor3B.ccc3(0, 0, 0));
		// The offset is relative to the sprite origin, which puts the shadow just below the label.
		this.shadow.setPosition(Utils.getScaledCGPoint(0, -2));
		this.shadow.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
		addChild(this.shadow, 0);

		setPosition(ccp);
	}
	
	public void setString(String text) {
		this.label.setString(text);
		this.shadow.setString(text);
	}
	
	@Override
	public void setVisible(boolean visible) {
		this.label.setVisible(visible);
		this.shadow.setVisible(visible);
		
		super.setVisible(visible);
	}
	
	@Override
	public void setOpacity(int opacity) {
		this.label.setOpacity(opacity);
		this.shadow.setOpacity(opacity);
		
		super.setOpacity(opacity);
	}
}
