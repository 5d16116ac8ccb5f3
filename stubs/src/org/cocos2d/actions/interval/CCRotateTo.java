// Stand-in for the cocos2d-android engine (renders nothing): turns a node to an angle in degrees the short
// way round (via setRotation).
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;

public class CCRotateTo extends CCIntervalAction {
	private float dest, from, diff;

	public static CCRotateTo action(float d, float a) { return new CCRotateTo(d, a); }

	protected CCRotateTo(float d, float a) {
		super(d);
		dest = a;
	}

	public void start(CCNode aTarget) {
		super.start(aTarget);
		from = aTarget.getRotation() % 360;
		diff = dest - from;
		if (diff > 180)
			diff -= 360;
		if (diff < -180)
			diff += 360;
	}

	public void update(float t) {
		target.setRotation(from + diff * t);
	}
}
