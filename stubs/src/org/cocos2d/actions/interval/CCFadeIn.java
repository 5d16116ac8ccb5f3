// Stand-in for the cocos2d-android engine (renders nothing): fades opacity from 0 to 255.
package org.cocos2d.actions.interval;

public class CCFadeIn extends CCFadeTo {
	public static CCFadeIn action(float d) { return new CCFadeIn(d); }

	protected CCFadeIn(float d) { super(d, 0, 255); }
}
