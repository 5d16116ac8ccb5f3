// Stand-in for the cocos2d-android engine (renders nothing): base of all actions. A node starts
// its actions, steps them with each frame's game time and stops them when done.
package org.cocos2d.actions.base;

import org.cocos2d.nodes.CCNode;

public abstract class CCAction implements Cloneable {
	public CCNode target;
	private int tag = -1;

	public int getTag() { return tag; }

	public void setTag(int t) { tag = t; }

	public void start(CCNode aTarget) { target = aTarget; }

	public void stop() {}

	public boolean isDone() { return true; }

	/** Advances by dt seconds of game time. */
	public void step(float dt) {}

	/** t goes from 0 to 1 over the action's run. */
	public void update(float t) {}

	/** A fresh, unstarted copy (subclasses copy their inner actions). */
	public CCAction copy() {
		try {
			CCAction c = (CCAction) clone();
			c.target = null;
			return c;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
