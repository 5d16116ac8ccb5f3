// Stand-in for the cocos2d-android engine (renders nothing): runs actions one after another; each one is
// started, updated up to 1 and stopped in turn, even when one frame's time spans several.
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.nodes.CCNode;

public class CCSequence extends CCIntervalAction {
	private CCFiniteTimeAction[] actions;
	private int cur;
	private boolean started;
	private float begin;

	public static CCSequence actions(CCFiniteTimeAction first, CCFiniteTimeAction... rest) {
		return new CCSequence(CCSpawn.join(first, rest));
	}

	protected CCSequence(CCFiniteTimeAction[] a) {
		super(0);
		actions = a;
		for (CCFiniteTimeAction x : a)
			duration += x.getDuration();
	}

	public void start(CCNode aTarget) {
		super.start(aTarget);
		cur = 0;
		started = false;
		begin = 0;
	}

	public void update(float t) {
		float now = t * duration;
		while (cur < actions.length) {
			CCFiniteTimeAction a = actions[cur];
			if (!started) {
				started = true;
				a.start(target);
			}
			float d = a.getDuration();
			boolean last = t < 1 && now < begin + d;
			if (started)
				a.update(last ? (now - begin) / d : 1);
			// stopped by a call inside (e.g. a CCCallFunc that stops the node's actions)
			if (!started || last)
				return;
			started = false;
			a.stop();
			begin += d;
			cur++;
		}
	}

	public void stop() {
		if (started) {
			started = false;
			actions[cur].stop();
		}
	}

	public CCSequence copy() {
		CCSequence c = (CCSequence) super.copy();
		c.actions = CCSpawn.copyAll(actions);
		return c;
	}
}
