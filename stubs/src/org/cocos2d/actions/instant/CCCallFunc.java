// Stand-in for the cocos2d-android engine (renders nothing): calls a public no-arg method by name on an
// object (or a public static one on a Class) when it runs. Exceptions from the call propagate.
package org.cocos2d.actions.instant;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.cocos2d.nodes.CCNode;

public class CCCallFunc extends CCInstantAction {
	private Object receiver;
	private String selector;

	public static CCCallFunc action(Object target, String selector) {
		CCCallFunc c = new CCCallFunc();
		c.receiver = target;
		c.selector = selector;
		return c;
	}

	public void start(CCNode aTarget) {
		super.start(aTarget);
		boolean isClass = receiver instanceof Class;
		try {
			Method m = (isClass ? (Class<?>) receiver : receiver.getClass()).getMethod(selector);
			m.setAccessible(true);
			m.invoke(isClass ? null : receiver);
		} catch (InvocationTargetException e) {
			throw CCNode.rethrow(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("CCCallFunc " + selector, e);
		}
	}
}
