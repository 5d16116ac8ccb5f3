// Stand-in for the cocos2d-android engine (renders nothing): runs actions side by side; it lasts as long as
// the longest.
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.nodes.CCNode;

public class CCSpawn extends CCIntervalAction {
	private CCFiniteTimeAction[] actions;
	private boolean[] done;

	public static CCSpawn actions(CCFiniteTimeAction first, CCFiniteTimeAction... rest) {
		return new CCSpawn(join(first, rest));
	}

	protected CCSpawn(CCFiniteTimeAction[] a) {
		super(0);
		actions = a;
		for (CCFiniteTimeAction x : a)
			duration = Math.max(duration, x.getDuration());
	}

	public void start(CCNode aTarget) {
		super.start(aTarget);
		done = new boolean[actions.length];
		for (CCFiniteTimeAction a : actions)
			a.start(aTarget);
	}

	public void update(float t) {
		float now = t * duration;
		for (int i = 0; i < actions.length; i++) {
			if (done[i])
				continue;
			float d = actions[i].getDuration();
			if (t < 1 && now < d) {
				actions[i].update(now / d);
			} else {
				actions[i].update(1);
				if (!done[i]) {
					done[i] = true;
					actions[i].stop();
				}
			}
		}
	}

	public void stop() {
		for (int i = 0; done != null && i < actions.length; i++)
			if (!done[i]) {
				done[i] = true;
				actions[i].stop();
			}
	}

	public CCSpawn copy() {
		CCSpawn c = (CCSpawn) super.copy();
		c.actions = copyAll(actions);
		c.done = null;
		return c;
	}

	static CCFiniteTimeAction[] join(CCFiniteTimeAction first, CCFiniteTimeAction[] rest) {
		CCFiniteTimeAction[] a = new CCFiniteTimeAction[rest.length + 1];
		a[0] = first;
		System.arraycopy(rest, 0, a, 1, rest.length);
		return a;
	}

	static CCFiniteTimeAction[] copyAll(CCFiniteTimeAction[] src) {
		CCFiniteTimeAction[] a = new CCFiniteTimeAction[src.length];
		for (int i = 0; i < a.length; i++)
			a[i] = (CCFiniteTimeAction) src[i].copy();
		return a;
	}
}
