// Stand-in for the cocos2d-android engine (renders nothing): sine in out easing.
package org.cocos2d.actions.ease;

import org.cocos2d.actions.interval.CCIntervalAction;

public class CCEaseSineInOut extends CCEaseAction {
	public static CCEaseSineInOut action(CCIntervalAction a) { return new CCEaseSineInOut(a); }

	protected CCEaseSineInOut(CCIntervalAction a) { super(a); }

	float ease(float t) { return (float) (-0.5 * (Math.cos(Math.PI * t) - 1)); }
}
