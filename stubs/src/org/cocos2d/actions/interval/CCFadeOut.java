// Stand-in for the cocos2d-android engine (renders nothing): fades opacity from 255 to 0.
package org.cocos2d.actions.interval;

public class CCFadeOut extends CCFadeTo {
	public static CCFadeOut action(float d) { return new CCFadeOut(d); }

	protected CCFadeOut(float d) { super(d, 255, 0); }
}
