// Stand-in for the cocos2d-android engine (renders nothing): the root of a node tree that the
// director runs; as big as the window.
package org.cocos2d.layers;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGSize;

public class CCScene extends CCNode {
	public static CCScene node() {
		return new CCScene();
	}

	public CCScene() {
		CGSize s = CCDirector.sharedDirector().winSize();
		setContentSize(s.width, s.height);
		setAnchorPoint(0.5f, 0.5f);
	}
}
