// Stand-in for the cocos2d-android engine (renders nothing): a menu entry; activate() calls the
// target's public void m(Object sender) by name.
package org.cocos2d.menus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.cocos2d.nodes.CCNode;

/**
 * activate() reflects on the selector as a public one-Object method, passing this item; its
 * exceptions propagate unchecked.
 */
public class CCMenuItem extends CCNode {
	public boolean isEnabled_ = true;
	private final Object target;
	private final String selector;

	protected CCMenuItem(Object target, String selector) {
		this.target = target;
		this.selector = selector;
		setAnchorPoint(0.5f, 0.5f);
	}

	public void selected() {}
	public void unselected() {}
	public void setIsEnabled(boolean enabled) { isEnabled_ = enabled; }

	public void activate() {
		if (!isEnabled_ || target == null || selector == null)
			return;
		try {
			Method m = target.getClass().getMethod(selector, Object.class);
			m.invoke(target, this);
		} catch (InvocationTargetException e) {
			throw CCNode.rethrow(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("cannot call " + selector + "(Object) on " + target.getClass().getName(), e);
		}
	}
}
