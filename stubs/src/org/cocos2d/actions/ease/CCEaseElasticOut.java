// Stand-in for the cocos2d-android engine (renders nothing): elastic out easing: overshoots 1 and settles.
package org.cocos2d.actions.ease;

import org.cocos2d.actions.interval.CCIntervalAction;

public class CCEaseElasticOut extends CCEaseElastic {
	public static CCEaseElasticOut action(CCIntervalAction a, float period) { return new CCEaseElasticOut(a, period); }

	protected CCEaseElasticOut(CCIntervalAction a, float period) { super(a, period); }

	float ease(float t) {
		if (t == 0 || t == 1)
			return t;
		return (float) (Math.pow(2, -10 * t) * Math.sin((t - period_ / 4) * 2 * Math.PI / period_) + 1);
	}
}
