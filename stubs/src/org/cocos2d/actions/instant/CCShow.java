// Stand-in for the cocos2d-android engine (renders nothing): makes its node visible.
package org.cocos2d.actions.instant;

import org.cocos2d.nodes.CCNode;

public class CCShow extends CCInstantAction {
	public static CCShow action() { return new CCShow(); }

	public void start(CCNode aTarget) {
		super.start(aTarget);
		aTarget.setVisible(true);
	}
}
