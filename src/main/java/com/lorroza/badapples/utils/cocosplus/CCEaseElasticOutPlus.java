/*
 * Wraps an interval action and reshapes its progress with a fast-decaying elastic curve before
 * passing it to the wrapped action.
 */
package com.lorroza.badapples.utils.cocosplus;

import com.badlogic.gdx.math.MathUtils;

import org.cocos2d.actions.ease.CCEaseElasticOut;
import org.cocos2d.actions.interval.CCIntervalAction;

public class CCEaseElasticOutPlus extends CCEaseElasticOut
{
	public static CCEaseElasticOutPlus action(CCIntervalAction action, float period)
	{
		return new CCEaseElasticOutPlus(action, period);
	}

	protected CCEaseElasticOutPlus(CCIntervalAction action, float period) 
	{
		super(action, period);
	}

	/**
	 * Passes dt of 0 and 1 through unchanged, otherwise applies the elastic out curve.
	 */
	public void update(float dt)	
	{
		if ((dt == 0) || (dt == 1))
		{			
		
		}
		else
		{
			float newT;
	        float s = period_ / 4;
	        
	        // The amplitude halves every 1/18 of the duration, so the curve settles near 1
	        // quickly: with period 0.3 and dt 0.5 the factor is 2^-9, about 0.002, so newT lands
	        // within about 0.001 of 1.
	        newT = (float) (Math.pow(2,-18 * dt) * Math.sin( (dt - s) * MathUtils.PI2 / period_) + 1);
	        dt = newT;
		}

		this.other.update(dt);
	}
}
