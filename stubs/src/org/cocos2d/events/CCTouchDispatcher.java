// Stand-in for the cocos2d-android engine (renders nothing): hands the view's touch events to
// the running scene. A menu claims a touch that goes down on one of its visible enabled items
// (selects it, activates it on touch-up if still under the finger); otherwise every
// touch-enabled layer gets every event.
package org.cocos2d.events;

import android.view.MotionEvent;

import java.util.ArrayList;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class CCTouchDispatcher {
	private static CCTouchDispatcher shared;
	private boolean dispatchEvents = true;
	private CCMenu claimingMenu;
	private CCMenuItem selectedItem;

	public static CCTouchDispatcher sharedDispatcher() {
		if (shared == null)
			shared = new CCTouchDispatcher();
		return shared;
	}

	public boolean getDispatchEvents() { return dispatchEvents; }
	public void setDispatchEvents(boolean b) { dispatchEvents = b; }

	// Called by CCGLSurfaceView for each touch event.
	public void onTouchEvent(MotionEvent event) {
		CCScene scene = CCDirector.sharedDirector().getRunningScene();
		if (!dispatchEvents || scene == null)
			return;
		int action = event.getActionMasked();
		CGPoint p = CCDirector.sharedDirector().convertToGL(CGPoint.ccp(event.getRawX(), event.getRawY()));
		ArrayList<CCMenu> menus = new ArrayList<CCMenu>();
		ArrayList<CCLayer> layers = new ArrayList<CCLayer>();
		collect(scene, menus, layers);
		if (action == MotionEvent.ACTION_DOWN) {
			// A touch whose end was held back leaves nothing selected.
			if (selectedItem != null)
				selectedItem.unselected();
			claimingMenu = null;
			selectedItem = null;
			// The topmost menu (last drawn) first.
			for (int i = menus.size() - 1; i >= 0 && claimingMenu == null; i--) {
				CCMenuItem item = itemAt(menus.get(i), p);
				if (item != null) {
					claimingMenu = menus.get(i);
					selectedItem = item;
					item.selected();
				}
			}
		}
		if (claimingMenu != null) {
			menuTouch(action, p);
			return;
		}
		for (CCLayer l : layers) {
			if (!l.isRunning() || !l.isTouchEnabled())
				continue;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				l.ccTouchesBegan(event);
				break;
			case MotionEvent.ACTION_MOVE:
				l.ccTouchesMoved(event);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
				l.ccTouchesEnded(event);
				break;
			}
		}
	}

	private void menuTouch(int action, CGPoint p) {
		CCMenuItem item = claimingMenu.isRunning() ? itemAt(claimingMenu, p) : null;
		if (action == MotionEvent.ACTION_MOVE) {
			if (item != selectedItem) {
				if (selectedItem != null)
					selectedItem.unselected();
				selectedItem = item;
				if (item != null)
					item.selected();
			}
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			CCMenuItem sel = selectedItem;
			claimingMenu = null;
			selectedItem = null;
			if (sel != null) {
				sel.unselected();
				if (action == MotionEvent.ACTION_UP && sel == item)
					sel.activate();
			}
		}
	}

	// Menus and touch-enabled layers of the running tree, in drawing order (z, then insertion).
	private static void collect(CCNode n, ArrayList<CCMenu> menus, ArrayList<CCLayer> layers) {
		if (n instanceof CCMenu)
			menus.add((CCMenu) n);
		else if (n instanceof CCLayer && ((CCLayer) n).isTouchEnabled())
			layers.add((CCLayer) n);
		for (CCNode c : n.getChildren())
			collect(c, menus, layers);
	}

	// The first visible enabled item of the menu, in child order, under the point (in world space).
	private static CCMenuItem itemAt(CCMenu menu, CGPoint p) {
		for (CCNode n = menu; n != null; n = n.getParent())
			if (!n.getVisible())
				return null;
		for (CCNode c : menu.getChildren()) {
			if (!(c instanceof CCMenuItem) || !c.getVisible() || !((CCMenuItem) c).isEnabled_)
				continue;
			CGPoint local = c.convertToNodeSpace(p);
			CGSize s = c.getContentSize();
			if (local.x >= 0 && local.y >= 0 && local.x <= s.width && local.y <= s.height)
				return (CCMenuItem) c;
		}
		return null;
	}
}
