// Stand-in for the cocos2d-android engine (renders nothing): runs an interval action over and
// over until stopped.
package org.cocos2d.actions.base;

import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.nodes.CCNode;

public class CCRepeatForever extends CCAction {
	private CCIntervalAction other;
	private float elapsed;
	private boolean on;

	public static CCRepeatForever action(CCIntervalAction a) {
		CCRepeatForever r = new CCRepeatForever();
		r.other = a;
		return r;
	}

	public void start(CCNode aTarget) {
		super.start(aTarget);
		elapsed = 0;
		on = true;
		other.start(aTarget);
	}

	public void step(float dt) {
		float d = other.getDuration();
		elapsed += dt;
		// each finished round ends with update(1) and stop, then starts over; a call inside
		// may stop this action (on = false)
		while (on && elapsed >= d) {
			other.update(1);
			if (!on)
				return;
			other.stop();
			other.start(target);
			if (d <= 0)
				return;
			elapsed -= d;
		}
		if (on)
			other.update(elapsed / d);
	}

	public void stop() {
		if (on) {
			on = false;
			other.stop();
		}
	}

	public boolean isDone() { return false; }

	public CCRepeatForever copy() {
		CCRepeatForever c = (CCRepeatForever) super.copy();
		c.other = other.copy();
		return c;
	}
}
