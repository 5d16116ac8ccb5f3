// Stand-in for the cocos2d-android engine (renders nothing): the scene-graph node with
// children, transform state, lifecycle, timers (scheduled by method name) and actions.
package org.cocos2d.nodes;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

/**
 * Keeps the scene graph, the transform state and per-node timers and actions in one class.
 * Children stay sorted by z, then by insertion. Adding to or removing from a running parent runs
 * onEnter or onExit down the subtree, and cleanup stops actions and timers. A running node with
 * timers or actions sits in the static ticking set. Each frame the director's tickAll walks that
 * set, firing timers before actions and dropping nodes left with neither.
 */
public class CCNode {
	// Running nodes that have timers or actions; the director ticks them each frame.
	static final LinkedHashSet<CCNode> ticking = new LinkedHashSet<CCNode>();

	private final ArrayList<CCNode> children = new ArrayList<CCNode>();
	private CCNode parent;
	private int tag = -1, zOrder;
	private boolean running;

	private final CGPoint position = new CGPoint(), anchorPoint = new CGPoint();
	private final CGSize contentSize = new CGSize();
	private float scaleX = 1, scaleY = 1, rotation;
	private boolean visible = true;
	private int opacity = 255;
	private ccColor3B color = new ccColor3B(255, 255, 255);

	private final ArrayList<CCAction> actions = new ArrayList<CCAction>();
	private final LinkedHashMap<String, Timer> timers = new LinkedHashMap<String, Timer>();

	private static class Timer {
		Method method;
		float interval, elapsed;
	}

	public static CCNode node() {
		return new CCNode();
	}

	public CCNode() {}

	// --- tree ---

	public CCNode addChild(CCNode child) {
		return addChild(child, child.zOrder, child.tag);
	}

	public CCNode addChild(CCNode child, int z) {
		return addChild(child, z, child.tag);
	}

	public CCNode addChild(CCNode child, int z, int tag) {
		if (child.parent != null)
			throw new IllegalStateException("child already added: " + child);
		child.tag = tag;
		child.parent = this;
		insertChild(child, z);
		if (running) {
			child.onEnter();
			child.onEnterTransitionDidFinish();
		}
		return this;
	}

	private void insertChild(CCNode child, int z) {
		child.zOrder = z;
		int i = children.size();
		// Only children with a higher z are stepped past, so equal z keeps insertion order: with z
		// values 0, 1, 1, a new z of 1 lands after the last 1.
		while (i > 0 && children.get(i - 1).zOrder > z)
			i--;
		children.add(i, child);
	}

	public void reorderChild(CCNode child, int z) {
		if (children.remove(child))
			insertChild(child, z);
	}

	public void removeChild(CCNode child, boolean cleanup) {
		if (child == null || !children.contains(child))
			return;
		if (running)
			child.onExit();
		if (cleanup)
			child.cleanup();
		children.remove(child);
		child.parent = null;
	}

	public void removeChildByTag(int tag, boolean cleanup) {
		removeChild(getChildByTag(tag), cleanup);
	}

	public void removeAllChildren(boolean cleanup) {
		for (CCNode c : new ArrayList<CCNode>(children))
			removeChild(c, cleanup);
	}

	public void removeFromParentAndCleanup(boolean cleanup) {
		if (parent != null)
			parent.removeChild(this, cleanup);
	}

	public CCNode getChildByTag(int tag) {
		for (CCNode c : children)
			if (c.tag == tag)
				return c;
		return null;
	}

	// The live list, ordered by z then insertion.
	public List<CCNode> getChildren() { return children; }
	public CCNode getParent() { return parent; }
	public int getTag() { return tag; }
	public void setTag(int tag) { this.tag = tag; }
	public int getZOrder() { return zOrder; }
	public boolean isRunning() { return running; }

	// --- lifecycle ---

	public void onEnter() {
		for (CCNode c : new ArrayList<CCNode>(children))
			c.onEnter();
		running = true;
		if (!actions.isEmpty() || !timers.isEmpty())
			ticking.add(this);
	}

	public void onEnterTransitionDidFinish() {
		for (CCNode c : new ArrayList<CCNode>(children))
			c.onEnterTransitionDidFinish();
	}

	public void onExit() {
		running = false;
		ticking.remove(this);
		for (CCNode c : new ArrayList<CCNode>(children))
			c.onExit();
	}

	public void cleanup() {
		stopAllActions();
		unscheduleAllSelectors();
		for (CCNode c : new ArrayList<CCNode>(children))
			c.cleanup();
	}

	// --- properties ---

	public CGPoint getPosition() { return new CGPoint(position.x, position.y); }
	public void setPosition(CGPoint p) { position.x = p.x; position.y = p.y; }
	public void setPosition(float x, float y) { setPosition(new CGPoint(x, y)); }
	public CGPoint getAnchorPoint() { return new CGPoint(anchorPoint.x, anchorPoint.y); }
	public void setAnchorPoint(CGPoint p) { anchorPoint.x = p.x; anchorPoint.y = p.y; }
	public void setAnchorPoint(float x, float y) { setAnchorPoint(new CGPoint(x, y)); }
	public CGSize getContentSize() { return new CGSize(contentSize.width, contentSize.height); }
	public void setContentSize(float w, float h) { contentSize.width = w; contentSize.height = h; }
	public float getScale() { return scaleX; }
	public void setScale(float s) { scaleX = scaleY = s; }
	public float getScaleX() { return scaleX; }
	public float getScaleY() { return scaleY; }
	public void setScaleX(float s) { scaleX = s; }
	public void setScaleY(float s) { scaleY = s; }
	public float getRotation() { return rotation; }
	public void setRotation(float r) { rotation = r; }
	public boolean getVisible() { return visible; }
	public void setVisible(boolean v) { visible = v; }
	public int getOpacity() { return opacity; }
	public void setOpacity(int o) { opacity = o; }
	public ccColor3B getColor() { return new ccColor3B(color.r, color.g, color.b); }
	public void setColor(ccColor3B c) { color = new ccColor3B(c.r, c.g, c.b); }

	// --- geometry: affine transform {a, b, c, d, tx, ty}: x' = a*x + c*y + tx, y' = b*x + d*y + ty ---

	private float[] nodeToParent() {
		// Rotation is in clockwise degrees, so it is negated before the counter-clockwise cos and
		// sin; the anchor offset (anchor times content size) is taken off after scale and
		// rotation.
		double r = -Math.toRadians(rotation);
		float cos = (float) Math.cos(r), sin = (float) Math.sin(r);
		float a = cos * scaleX, b = sin * scaleX, c = -sin * scaleY, d = cos * scaleY;
		float ax = anchorPoint.x * contentSize.width, ay = anchorPoint.y * contentSize.height;
		float tx = position.x - a * ax - c * ay, ty = position.y - b * ax - d * ay;
		// Layers and scenes place their origin at the position, whatever the anchor point.
		if (this instanceof CCLayer || this instanceof CCScene) {
			tx += ax;
			ty += ay;
		}
		return new float[] { a, b, c, d, tx, ty };
	}

	private float[] nodeToWorld() {
		float[] t = nodeToParent();
		for (CCNode p = parent; p != null; p = p.parent) {
			float[] m = p.nodeToParent();
			// Applies each parent's matrix to the product so far, from the node up to the root.
			t = new float[] { m[0] * t[0] + m[2] * t[1], m[1] * t[0] + m[3] * t[1],
				m[0] * t[2] + m[2] * t[3], m[1] * t[2] + m[3] * t[3],
				m[0] * t[4] + m[2] * t[5] + m[4], m[1] * t[4] + m[3] * t[5] + m[5] };
		}
		return t;
	}

	public CGPoint convertToWorldSpace(float x, float y) {
		float[] t = nodeToWorld();
		return new CGPoint(t[0] * x + t[2] * y + t[4], t[1] * x + t[3] * y + t[5]);
	}

	public CGPoint convertToNodeSpace(CGPoint p) {
		float[] t = nodeToWorld();
		float det = t[0] * t[3] - t[1] * t[2], x = p.x - t[4], y = p.y - t[5];
		if (det == 0)
			return new CGPoint(Float.NaN, Float.NaN);
		return new CGPoint((t[3] * x - t[2] * y) / det, (-t[1] * x + t[0] * y) / det);
	}

	// --- actions ---

	public CCAction runAction(CCAction action) {
		action.start(this);
		actions.add(action);
		if (running)
			ticking.add(this);
		return action;
	}

	public void stopAction(CCAction action) {
		if (actions.remove(action))
			action.stop();
	}

	public void stopAllActions() {
		for (CCAction a : new ArrayList<CCAction>(actions))
			stopAction(a);
	}

	public CCAction getAction(int tag) {
		for (CCAction a : actions)
			if (a.getTag() == tag)
				return a;
		return null;
	}

	// --- timers ---

	public void schedule(String selector) {
		schedule(selector, 0);
	}

	public void schedule(String selector, float interval) {
		Timer t = timers.get(selector);
		if (t == null) {
			t = new Timer();
			try {
				t.method = getClass().getMethod(selector, float.class);
			} catch (NoSuchMethodException e) {
				throw new RuntimeException("no public void " + selector + "(float) in " + getClass().getName(), e);
			}
			timers.put(selector, t);
		}
		t.interval = interval;
		if (running)
			ticking.add(this);
	}

	public void unschedule(String selector) {
		timers.remove(selector);
	}

	public void unscheduleAllSelectors() {
		timers.clear();
	}

	// --- per-frame work (called by the director) ---

	static void tickAll(float dt) {
		ArrayList<CCNode> nodes = new ArrayList<CCNode>(ticking);
		for (CCNode n : nodes)
			if (n.running)
				n.tickTimers(dt);
		for (CCNode n : nodes)
			if (n.running)
				n.tickActions(dt);
		for (CCNode n : nodes)
			if (n.actions.isEmpty() && n.timers.isEmpty())
				ticking.remove(n);
	}

	private void tickTimers(float dt) {
		for (String name : new ArrayList<String>(timers.keySet())) {
			Timer t = timers.get(name);
			if (t == null || !running)
				continue;
			t.elapsed += dt;
			if (t.elapsed < t.interval)
				continue;
			float elapsed = t.elapsed;
			t.elapsed = 0;
			try {
				t.method.invoke(this, elapsed);
			} catch (InvocationTargetException e) {
				throw rethrow(e.getCause());
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private void tickActions(float dt) {
		for (CCAction a : new ArrayList<CCAction>(actions)) {
			if (!actions.contains(a) || !running)
				continue;
			a.step(dt);
			if (a.isDone() && actions.remove(a))
				a.stop();
		}
	}

	// Rethrows what a reflected call threw, unchecked (also for CCCallFunc and menu items).
	public static RuntimeException rethrow(Throwable t) {
		if (t instanceof RuntimeException)
			throw (RuntimeException) t;
		if (t instanceof Error)
			throw (Error) t;
		throw new RuntimeException(t);
	}
}
