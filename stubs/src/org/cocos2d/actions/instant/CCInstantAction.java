// Stand-in for the cocos2d-android engine (renders nothing): an action that does its work in start() and is
// done at once.
package org.cocos2d.actions.instant;

import org.cocos2d.actions.base.CCFiniteTimeAction;

public class CCInstantAction extends CCFiniteTimeAction {
	protected CCInstantAction() {}

	public void step(float dt) { update(1); }
}
