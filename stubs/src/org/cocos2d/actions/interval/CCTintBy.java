// Stand-in for the cocos2d-android engine (renders nothing): shifts a node's colour by an amount (via
// getColor/setColor), each channel kept within 0..255.
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.ccColor3B;

public class CCTintBy extends CCIntervalAction {
	private ccColor3B delta, from;

	public static CCTintBy action(float d, ccColor3B c) { return new CCTintBy(d, c); }

	protected CCTintBy(float d, ccColor3B c) {
		super(d);
		delta = new ccColor3B(c.r, c.g, c.b);
	}

	public void start(CCNode aTarget) {
		super.start(aTarget);
		ccColor3B c = aTarget.getColor();
		from = new ccColor3B(c.r, c.g, c.b);
	}

	public void update(float t) {
		target.setColor(new ccColor3B(ch(from.r, delta.r, t), ch(from.g, delta.g, t), ch(from.b, delta.b, t)));
	}

	private static int ch(int f, int d, float t) {
		return Math.max(0, Math.min(255, (int) (f + d * t)));
	}
}
