// Stand-in for the cocos2d-android engine (renders nothing): a layer holding menu items; it
// claims the touches that go down on its visible enabled items (see CCTouchDispatcher).
package org.cocos2d.menus;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGSize;

public class CCMenu extends CCLayer {
	public static CCMenu menu() {
		return new CCMenu(new CCMenuItem[0]);
	}

	public static CCMenu menu(CCMenuItem... items) {
		return new CCMenu(items);
	}

	protected CCMenu(CCMenuItem[] items) {
		CGSize s = CCDirector.sharedDirector().winSize();
		setPosition(s.width / 2, s.height / 2);
		for (CCMenuItem item : items)
			addChild(item, 0);
	}

	// Stacks the items top to bottom around the menu's origin.
	public void alignItemsVertically(float padding) {
		float height = -padding;
		for (CCNode c : getChildren())
			height += c.getContentSize().height * c.getScaleY() + padding;
		float y = height / 2;
		for (CCNode c : getChildren()) {
			float h = c.getContentSize().height * c.getScaleY();
			c.setPosition(0, y - h / 2);
			y -= h + padding;
		}
	}

	// Lines the items up left to right around the menu's origin.
	public void alignItemsHorizontally(float padding) {
		float width = -padding;
		for (CCNode c : getChildren())
			width += c.getContentSize().width * c.getScaleX() + padding;
		float x = -width / 2;
		for (CCNode c : getChildren()) {
			float w = c.getContentSize().width * c.getScaleX();
			c.setPosition(x + w / 2, 0);
			x += w + padding;
		}
	}
}
