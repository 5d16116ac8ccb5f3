// Stand-in for the cocos2d-android engine (renders nothing): a sprite menu item built from three
// sprites.
package org.cocos2d.menus;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;

public class CCMenuItemImage extends CCMenuItemSprite {
	public CCMenuItemImage(CCSprite normal, CCSprite selected, CCSprite disabled, CCNode target, String selector) {
		super(normal, selected, disabled, target, selector);
	}
}
