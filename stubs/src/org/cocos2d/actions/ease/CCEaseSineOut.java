// Stand-in for the cocos2d-android engine (renders nothing): sine out easing.
package org.cocos2d.actions.ease;

import org.cocos2d.actions.interval.CCIntervalAction;

public class CCEaseSineOut extends CCEaseAction {
	public static CCEaseSineOut action(CCIntervalAction a) { return new CCEaseSineOut(a); }

	protected CCEaseSineOut(CCIntervalAction a) { super(a); }

	float ease(float t) { return (float) (Math.sin(t * Math.PI / 2)); }
}
