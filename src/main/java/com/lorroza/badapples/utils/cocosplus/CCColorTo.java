package com.lorroza.badapples.utils.cocosplus;

import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.ccColor3B;

/**
 * Moves a sprite's colour linearly from its current colour to the given one. The target must be a
 * CCSprite.
 */
public class CCColorTo extends CCIntervalAction {
	

	/** creates the action */
	public static CCColorTo action(float d, ccColor3B color) {
		return new CCColorTo(d, color);
	}

	/** initializes the action */
	public CCColorTo(float d, ccColor3B color) {
		super(d);
		this.toColor =  color;
	}

	/** override start()
	 * @param aTarget*/
	public void start(CCNode aTarget) {
		super.start(aTarget);	
		// The start colour is read when the action starts, not when it is built, so the fade
		// begins from whatever colour the sprite has then.
		this.fromColor = ((CCSprite)this.target).getColor(); 
	}
	
	/**
	 * To change the color to the desired color, over time
	 * Uses update.
	 */
	public void update(float dt) {
		((CCSprite)this.target).setColor(ccColor3B.ccc3((int)((float)this.fromColor.r+((float)(toColor.r-this.fromColor.r)*dt)), (int)((float)this.fromColor.g+((float)(toColor.g-this.fromColor.g)*dt)), (int)((float)this.fromColor.b+((float)(toColor.b-this.fromColor.b)*dt))));
		
	}
	/**
	 * update() receives progress from 0 to 1. For example, from r=0 to r=255 at 0.5 gives 127,
	 * since 127.5 is truncated.
	 */
	ccColor3B fromColor, toColor;

}
