// Stand-in for the cocos2d-android engine (renders nothing): an action that runs over a duration of game
// time, calling update(t) with t from 0 to 1.
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.nodes.CCNode;

public abstract class CCIntervalAction extends CCFiniteTimeAction {
	private float elapsed;

	protected CCIntervalAction(float d) { duration = d; }

	public void start(CCNode aTarget) {
		super.start(aTarget);
		elapsed = 0;
	}

	public void step(float dt) {
		elapsed += dt;
		update(duration <= 0 ? 1 : Math.min(1, elapsed / duration));
	}

	public boolean isDone() { return elapsed >= duration; }

	public CCIntervalAction copy() {
		CCIntervalAction c = (CCIntervalAction) super.copy();
		c.elapsed = 0;
		return c;
	}
}
