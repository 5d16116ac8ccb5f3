// Stand-in for the cocos2d-android engine (renders nothing): a layer filled with one colour; the
// colour's alpha is its opacity.
package org.cocos2d.layers;

import org.cocos2d.types.ccColor3B;
import org.cocos2d.types.ccColor4B;

public class CCColorLayer extends CCLayer {
	public static CCColorLayer node(ccColor4B color) {
		return new CCColorLayer(color);
	}

	public static CCColorLayer node(ccColor4B color, float w, float h) {
		CCColorLayer l = new CCColorLayer(color);
		l.setContentSize(w, h);
		return l;
	}

	protected CCColorLayer(ccColor4B color) {
		setColor(new ccColor3B(color.r, color.g, color.b));
		setOpacity(color.a);
	}
}
