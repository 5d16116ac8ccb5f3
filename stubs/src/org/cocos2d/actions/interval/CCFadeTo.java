// Stand-in for the cocos2d-android engine (renders nothing): fades a node's opacity (via setOpacity) from its
// current value, or from a fixed one for CCFadeIn/CCFadeOut, to a given one.
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;

public class CCFadeTo extends CCIntervalAction {
	private int fromFixed, from, to;

	public static CCFadeTo action(float d, int opacity) { return new CCFadeTo(d, -1, opacity); }

	/** fromOpacity < 0 starts from the node's opacity */
	protected CCFadeTo(float d, int fromOpacity, int opacity) {
		super(d);
		fromFixed = fromOpacity;
		to = opacity;
	}

	public void start(CCNode aTarget) {
		super.start(aTarget);
		from = fromFixed < 0 ? aTarget.getOpacity() : fromFixed;
	}

	public void update(float t) {
		target.setOpacity((int) (from + (to - from) * t));
	}
}
