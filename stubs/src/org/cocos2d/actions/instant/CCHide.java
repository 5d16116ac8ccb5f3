// Stand-in for the cocos2d-android engine (renders nothing): makes its node invisible.
package org.cocos2d.actions.instant;

import org.cocos2d.nodes.CCNode;

public class CCHide extends CCInstantAction {
	public static CCHide action() { return new CCHide(); }

	public void start(CCNode aTarget) {
		super.start(aTarget);
		aTarget.setVisible(false);
	}
}
