package com.lorroza.badapples.utils;

import com.badlogic.gdx.math.MathUtils;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;

/**
 * Shaker
 *
 * class for the creation and usage of shaking nodes and objects
 */
public class Shaker extends CCNode{
	
	/**
	 * amplitude holds the caller's point itself and is decremented in place, so the CGPoint passed
	 * in ends at zero.
	 */
	private CGPoint amplitude;
	private float period;
	
	private CGPoint dampening;
	
	/** Creates a shaker with duration and shake amplitude
	 * @param t in seconds
	 * @param a in CGPoint measuring pixels
	 */
	public static Shaker shakerForTarget(CCNode target,float t, CGPoint a){
		return new Shaker(target,t,a);
	}
	
	public Shaker(CCNode target, float t, CGPoint a){
		// The shaker moves its parent, so target is the node that shakes.
		target.addChild(this);
		period = t;
		amplitude = a;
		
		dampening = CGPoint.zero();
		// Amplitude falls linearly to zero over the period: an a.x of 10 with a t of 0.5 gives 20
		// pixels per second. A t of 0 yields infinite or NaN values, since this is float division.
		dampening.x = amplitude.x / period;
		dampening.y = amplitude.y / period;
		
		schedule("update");
		schedule("terminate",period);
	}
	

	public void terminate(float dt){
		unschedule("terminate");
		// Undo the last offset, so the parent ends where it started.
		getParent().setPosition(CGPoint.ccpSub(getParent().getPosition(), getPosition()));
		removeFromParentAndCleanup(true);
	}
	
	public void update(float dt){
		amplitude.x -= dampening.x*dt;
		amplitude.y -= dampening.y*dt;
		
		if(amplitude.x<0)
			amplitude.x = 0;
		if(amplitude.y<0)
			amplitude.y = 0;
		
		// The previous offset is stored as this node's position and undone before the new one is
		// applied, so the parent does not drift. Each new offset is uniform between minus and plus
		// the amplitude on each axis.
		CGPoint posZero = CGPoint.ccpMult(getPosition(), -1);
		CGPoint posNew = CGPoint.ccp(MathUtils.random()*(amplitude.x*2)-amplitude.x, MathUtils.random()*(amplitude.y*2)-amplitude.y);
		getParent().setPosition(CGPoint.ccpAdd(CGPoint.ccpAdd(getParent().getPosition(), posZero),posNew));
		setPosition(posNew);
	}

}
