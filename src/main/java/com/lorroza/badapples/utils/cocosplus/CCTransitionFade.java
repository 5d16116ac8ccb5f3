package com.lorroza.badapples.utils.cocosplus;

import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCFadeIn;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.transitions.CCTransitionScene;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.types.ccColor4B;

/**
 * Fades to a solid colour, swaps scenes at the midpoint, then fades back out.
 */
public class CCTransitionFade extends CCTransitionScene {

	/**
	 * creates the transition with duration and with color.
	 * 
	 * @param t
	 * @param s
	 * @param color
	 */
	public static CCTransitionFade transition(float t, CCScene s,  ccColor3B color) {
		return new CCTransitionFade(t, s, color);
	}
	
	/**
	 * creates the transition with duration and with a black color parameter
	 * 
	 * @param t
	 * @param s
	 */
	public static CCTransitionFade transition(float t, CCScene s) {
		return new CCTransitionFade(t, s, ccColor3B.ccBLACK);
	}

	private ccColor4B color;
	/** initializes the scene with a duration and a color 
	 * @param t 
	 * @param s 
	 * @param color */
	protected CCTransitionFade(float t, CCScene s, ccColor3B color) {
		super(t, s);
	

		// Alpha stays 255 so the layer fully covers both scenes at its peak. The RGB comes from
		// the caller.
		this.color = ccColor4B.ccc4(255, 255, 255, 255);
		    this.color.r = color.r;
		    this.color.g = color.g;
		    this.color.b = color.b;
	}

	/** starts the fade when the transition enters */
    @Override
	public void onEnter() {
		super.onEnter();
		
		CCColorLayer l = CCColorLayer.node(this.color);
		
		// The incoming scene stays hidden until hideOutShowIn runs at the midpoint.
		this.inScene.setVisible(false);
		
		// This tag lets onExit find and remove the layer again, so both places must use the same
		// value.
		this.addChild(l, 2, 0xFADEFADE);
		CCNode f = this.getChildByTag(0xFADEFADE);
		
		// Each half takes half the duration. For example, t=1 gives a 0.5s fade-in, the swap, then
		// a 0.5s fade-out before finish.
		CCIntervalAction a = CCSequence.actions(CCFadeIn.action(duration/2),
												CCCallFunc.action(this, "hideOutShowIn"),
												CCFadeOut.action(duration/2),
												CCCallFunc.action(this, "finish") );
		f.runAction(a);
	}

    @Override
	public void onExit() {
		super.onExit();
		// Removes the colour layer so it does not remain over the new scene.
		this.removeChildByTag(0xFADEFADE, false);
	}
}
