// Stand-in for the cocos2d-android engine (renders nothing): exponential out easing.
package org.cocos2d.actions.ease;

import org.cocos2d.actions.interval.CCIntervalAction;

public class CCEaseExponentialOut extends CCEaseAction {
	public static CCEaseExponentialOut action(CCIntervalAction a) { return new CCEaseExponentialOut(a); }

	protected CCEaseExponentialOut(CCIntervalAction a) { super(a); }

	float ease(float t) { return (float) (t == 1 ? 1 : 1 - Math.pow(2, -10 * t)); }
}
