// Stand-in for the cocos2d-android engine (renders nothing): moves a node by an offset (via setPosition).
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;

public class CCMoveBy extends CCMoveTo {
	public static CCMoveBy action(float d, CGPoint p) { return new CCMoveBy(d, p); }

	protected CCMoveBy(float d, CGPoint p) { super(d, p); }

	public void start(CCNode aTarget) {
		super.start(aTarget);
		delta = CGPoint.make(end.x, end.y);
	}
}
