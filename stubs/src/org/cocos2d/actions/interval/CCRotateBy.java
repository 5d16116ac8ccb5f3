// Stand-in for the cocos2d-android engine (renders nothing): turns a node by an angle in degrees (via
// setRotation).
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;

public class CCRotateBy extends CCIntervalAction {
	protected float angle, from;

	public static CCRotateBy action(float d, float a) { return new CCRotateBy(d, a); }

	protected CCRotateBy(float d, float a) {
		super(d);
		angle = a;
	}

	public void start(CCNode aTarget) {
		super.start(aTarget);
		from = aTarget.getRotation();
	}

	public void update(float t) {
		target.setRotation(from + angle * t);
	}
}
