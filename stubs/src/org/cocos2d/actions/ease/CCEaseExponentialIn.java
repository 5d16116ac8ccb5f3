// Stand-in for the cocos2d-android engine (renders nothing): exponential in easing.
package org.cocos2d.actions.ease;

import org.cocos2d.actions.interval.CCIntervalAction;

public class CCEaseExponentialIn extends CCEaseAction {
	public static CCEaseExponentialIn action(CCIntervalAction a) { return new CCEaseExponentialIn(a); }

	protected CCEaseExponentialIn(CCIntervalAction a) { super(a); }

	float ease(float t) { return (float) (t == 0 ? 0 : Math.pow(2, 10 * (t - 1))); }
}
