// Stand-in for the cocos2d-android engine (renders nothing): scales a node to a size (via setScale when x
// and y are equal, else setScaleX/setScaleY).
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;

public class CCScaleTo extends CCIntervalAction {
	private float endX, endY, fromX, fromY;

	public static CCScaleTo action(float d, float s) { return new CCScaleTo(d, s, s); }

	public static CCScaleTo action(float d, float sx, float sy) { return new CCScaleTo(d, sx, sy); }

	protected CCScaleTo(float d, float sx, float sy) {
		super(d);
		endX = sx;
		endY = sy;
	}

	public void start(CCNode aTarget) {
		super.start(aTarget);
		fromX = aTarget.getScaleX();
		fromY = aTarget.getScaleY();
	}

	public void update(float t) {
		float x = fromX + (endX - fromX) * t, y = fromY + (endY - fromY) * t;
		if (x == y) {
			target.setScale(x);
		} else {
			target.setScaleX(x);
			target.setScaleY(y);
		}
	}
}
