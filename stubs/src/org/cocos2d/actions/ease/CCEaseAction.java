// Stand-in for the cocos2d-android engine (renders nothing): runs an inner interval action with its
// progress t passed through an easing curve (ease()).
package org.cocos2d.actions.ease;

import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.nodes.CCNode;

public class CCEaseAction extends CCIntervalAction {
	public CCIntervalAction other;

	protected CCEaseAction(CCIntervalAction a) {
		super(a.getDuration());
		other = a;
	}

	public void start(CCNode aTarget) {
		super.start(aTarget);
		other.start(aTarget);
	}

	public void stop() { other.stop(); }

	public void update(float t) { other.update(ease(t)); }

	float ease(float t) { return t; }

	public CCIntervalAction copy() {
		CCEaseAction c = (CCEaseAction) super.copy();
		c.other = other.copy();
		return c;
	}
}
