// Stand-in for the cocos2d-android engine (renders nothing): base of the elastic easings; period_ sets the
// wobble.
package org.cocos2d.actions.ease;

import org.cocos2d.actions.interval.CCIntervalAction;

public class CCEaseElastic extends CCEaseAction {
	public float period_;

	protected CCEaseElastic(CCIntervalAction a, float period) {
		super(a);
		period_ = period;
	}
}
