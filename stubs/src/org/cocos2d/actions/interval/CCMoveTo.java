// Stand-in for the cocos2d-android engine (renders nothing): moves a node to a position (via setPosition).
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;

public class CCMoveTo extends CCIntervalAction {
	protected CGPoint end, from, delta;

	public static CCMoveTo action(float d, CGPoint p) { return new CCMoveTo(d, p); }

	protected CCMoveTo(float d, CGPoint p) {
		super(d);
		end = CGPoint.make(p.x, p.y);
	}

	public void start(CCNode aTarget) {
		super.start(aTarget);
		from = aTarget.getPosition();
		delta = CGPoint.ccpSub(end, from);
	}

	public void update(float t) {
		target.setPosition(CGPoint.make(from.x + delta.x * t, from.y + delta.y * t));
	}
}
