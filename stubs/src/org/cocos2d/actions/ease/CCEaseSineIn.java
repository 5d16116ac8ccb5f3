// Stand-in for the cocos2d-android engine (renders nothing): sine in easing.
package org.cocos2d.actions.ease;

import org.cocos2d.actions.interval.CCIntervalAction;

public class CCEaseSineIn extends CCEaseAction {
	public static CCEaseSineIn action(CCIntervalAction a) { return new CCEaseSineIn(a); }

	protected CCEaseSineIn(CCIntervalAction a) { super(a); }

	float ease(float t) { return (float) (-Math.cos(t * Math.PI / 2) + 1); }
}
