/*
 * Slides a given node by one or two scaled screen heights or widths, with linear, sine or
 * exponential easing and an optional delay, then notifies the delegate. Each public overload first
 * stores panType and then calls the private pan, which reads that field. The value therefore stays
 * on the instance between calls.
 */
package com.lorroza.badapples.utils.cocosplus;

import com.lorroza.badapples.utils.Utils;

import org.cocos2d.actions.ease.CCEaseExponentialInOut;
import org.cocos2d.actions.ease.CCEaseSineInOut;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;

public class CCScenePan extends CCNode {
	
	public enum PanType {
		PAN_LINEAR,
		PAN_SINE,
		PAN_EXP
	};
	
	public enum PanDirection {
		PAN_DOWN,
		PAN_UP,
		PAN_LEFT,
		PAN_RIGHT
	}

	/**
	 * The 2X variant covers double the distance in 3 s, compared with 1.5 s for a normal pan.
	 */
	private static final float PAN_DURATION_SLOW			= 2.50f;
	private static final float PAN_DURATION_NORMAL			= 1.50f;
	private static final float PAN_DURATION_2X				= 3.00f;

	private static final int PAN_DISTANCE_NORMAL			= 1;
	private static final int PAN_DISTANCE_2X				= 2;

	private PanType panType;
	private CCLayerPanDelegate delegate;
	
	/**
	 * Creates a new scene panner without a delegate.
	 */
	public static CCScenePan node() {		
		return new CCScenePan(null);
	}
	
	public static CCScenePan scenePanWithDelegate(CCLayerPanDelegate pdelegate ) {
		return new CCScenePan(pdelegate);
	}

	protected CCScenePan(CCLayerPanDelegate pdelegate) {
		this.delegate = pdelegate;
		this.panType = PanType.PAN_SINE;
	}
	
	/**
	 * Called by name from the CCCallFunc built in pan, so it must stay public with this name.
	 */
	public void endOfAction() {
		if (this.delegate != null) {
			this.delegate.panDidFinish();
		}
	}
	
	public void panSlow (CCNode obj, PanDirection dir)
	{
		panType = PanType.PAN_SINE;
		pan(obj, dir, PAN_DURATION_SLOW, 0.0f, PAN_DISTANCE_NORMAL);
	}
	
	public void pan (CCNode obj, PanDirection dir)
	{
		panType = PanType.PAN_SINE;
		pan(obj, dir, PAN_DURATION_NORMAL, 0.0f, PAN_DISTANCE_NORMAL);
	}
	
	public void pan (CCNode obj, PanDirection dir, float dt)
	{
		panType = PanType.PAN_SINE;
		pan(obj, dir, PAN_DURATION_NORMAL, dt, PAN_DISTANCE_NORMAL);
	}
	
	/**
	 * The given type persists and also applies to later pans until another overload overwrites it.
	 */
	public void pan (CCNode obj, PanDirection dir, float dt, PanType type)
	{
		panType = type;
		pan(obj, dir, PAN_DURATION_NORMAL, dt, PAN_DISTANCE_NORMAL);
	}
	
	public void pan2X (CCNode obj, PanDirection dir, float dt)
	{
		panType = PanType.PAN_SINE;
		pan(obj, dir, PAN_DURATION_2X, dt, PAN_DISTANCE_2X);
	}
	
	public void pan2X (CCNode obj, PanDirection dir, float dt, PanType type)
	{
		panType = type;
		pan(obj, dir, PAN_DURATION_2X, dt, PAN_DISTANCE_2X);
	}
	
	private void pan (CCNode obj, PanDirection dir, float duration, float delay, int dist)
	{
		CCIntervalAction delayTime = CCDelayTime.action(delay);
		CCCallFunc callFunc = CCCallFunc.action(this, "endOfAction");
		CCIntervalAction move;

		// The node moves opposite to the pan direction: PAN_UP moves it down, PAN_LEFT moves it
		// right, and the default, PAN_DOWN, moves it up; pan2X with PAN_RIGHT shifts it by minus
		// two scaled widths.
		switch (dir)
		{
			case PAN_UP:    
				move = CCMoveBy.action(duration, CGPoint.ccp(0.0f, -dist * Utils.getScaledHeight()));
				break;
			case PAN_LEFT:    
				move = CCMoveBy.action(duration, CGPoint.ccp(dist  * Utils.getScaledWidth(), 0.0f));
				break;
			case PAN_RIGHT:    
				move = CCMoveBy.action(duration, CGPoint.ccp(-dist * Utils.getScaledWidth(), 0.0f));
				break;
			default:
				move = CCMoveBy.action(duration, CGPoint.ccp(0.0f, dist * Utils.getScaledHeight()));
				break;
		}

		CCIntervalAction pan;
		
		// PAN_LINEAR reaches the default branch and uses the unwrapped move.
		switch (this.panType)
		{
			case PAN_SINE:
				pan = CCEaseSineInOut.action(move);
				break;

			case PAN_EXP:
				pan = CCEaseExponentialInOut.action(move);
				break;

			default:
				pan = move;
				break;
		}

		// A zero delay skips the delay step; in both sequences the callback runs last, so the
		// delegate hears only after the move completes.
		if (delay == 0.0f)
		{
			CCSequence seq = CCSequence.actions(pan, callFunc);
			obj.runAction(seq);
		}
		else
		{
			CCSequence seq = CCSequence.actions(delayTime, pan, callFunc);
			obj.runAction(seq);
		}
	}
	
}
