// Stand-in for the cocos2d-android engine (renders nothing): exponential in out easing.
package org.cocos2d.actions.ease;

import org.cocos2d.actions.interval.CCIntervalAction;

public class CCEaseExponentialInOut extends CCEaseAction {
	public static CCEaseExponentialInOut action(CCIntervalAction a) { return new CCEaseExponentialInOut(a); }

	protected CCEaseExponentialInOut(CCIntervalAction a) { super(a); }

	float ease(float t) { return (float) (t == 0 || t == 1 ? t : t < 0.5f ? 0.5 * Math.pow(2, 10 * (2 * t - 1)) : 1 - 0.5 * Math.pow(2, -10 * (2 * t - 1))); }
}
