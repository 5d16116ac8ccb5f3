// Stand-in for the cocos2d-android engine (renders nothing): a menu item that shows one of three
// images (normal, selected, disabled); the images are not children, the item shows them itself.
package org.cocos2d.menus;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class CCMenuItemSprite extends CCMenuItem {
	public CCNode normalImage_, selectedImage_, disabledImage_;

	protected CCMenuItemSprite(CCNode normal, CCNode selected, CCNode disabled, CCNode target, String selector) {
		super(target, selector);
		normalImage_ = normal;
		selectedImage_ = selected;
		disabledImage_ = disabled;
		for (CCNode n : new CCNode[] { normal, selected, disabled })
			if (n != null)
				n.setAnchorPoint(0, 0);
		CGSize s = normal.getContentSize();
		setContentSize(s.width, s.height);
	}

	@Override
	public void setOpacity(int o) {
		super.setOpacity(o);
		for (CCNode n : new CCNode[] { normalImage_, selectedImage_, disabledImage_ })
			if (n != null)
				n.setOpacity(o);
	}

	@Override
	public void setColor(ccColor3B c) {
		super.setColor(c);
		for (CCNode n : new CCNode[] { normalImage_, selectedImage_, disabledImage_ })
			if (n != null)
				n.setColor(c);
	}
}
