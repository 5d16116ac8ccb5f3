// Stand-in for the cocos2d-android engine (renders nothing): runs an action a number of times in a row.
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.nodes.CCNode;

public class CCRepeat extends CCIntervalAction {
	private CCFiniteTimeAction other;
	private int times, count;
	private boolean started;

	public static CCRepeat action(CCFiniteTimeAction a, int times) { return new CCRepeat(a, times); }

	protected CCRepeat(CCFiniteTimeAction a, int n) {
		super(a.getDuration() * n);
		other = a;
		times = n;
	}

	public void start(CCNode aTarget) {
		super.start(aTarget);
		count = 0;
		started = false;
	}

	public void update(float t) {
		float now = t * times;
		while (count < times) {
			if (!started) {
				started = true;
				other.start(target);
			}
			boolean last = t < 1 && now < count + 1;
			if (started)
				other.update(last ? now - count : 1);
			if (!started || last)
				return;
			started = false;
			other.stop();
			count++;
		}
	}

	public void stop() {
		if (started) {
			started = false;
			other.stop();
		}
	}

	public CCRepeat copy() {
		CCRepeat c = (CCRepeat) super.copy();
		c.other = (CCFiniteTimeAction) other.copy();
		return c;
	}
}
