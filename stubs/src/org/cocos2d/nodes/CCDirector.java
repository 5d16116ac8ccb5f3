// Stand-in for the cocos2d-android engine (renders nothing): the director runs the scenes and
// drives frames (timers, then actions) on the main looper every animation interval.
package org.cocos2d.nodes;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.layers.CCScene;
import org.cocos2d.transitions.CCTransitionScene;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class CCDirector {
	public static Activity theApp;
	public static GL10 gl;

	private static CCDirector shared;

	private CCScene runningScene, nextScene;
	private double interval = 1 / 60.0;
	private boolean paused, looping;
	private long lastTime;
	private Handler handler;
	private final Runnable frame = new Runnable() {
		public void run() {
			if (!looping)
				return;
			handler.postDelayed(this, intervalMillis());
			mainLoop();
		}
	};

	public static CCDirector sharedDirector() {
		if (shared == null)
			shared = new CCDirector();
		return shared;
	}

	public boolean attachInView(View view) {
		Context c = view.getContext();
		while (!(c instanceof Activity) && c instanceof ContextWrapper)
			c = ((ContextWrapper) c).getBaseContext();
		theApp = (Activity) c;
		// A GL10 that only answers the max texture size; every other call does nothing.
		gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, m, args) -> {
				if (m.getName().equals("glGetIntegerv") && (Integer) args[0] == GL10.GL_MAX_TEXTURE_SIZE)
					((int[]) args[1])[(Integer) args[2]] = 2048;
				if (m.getDeclaringClass() == Object.class)
					return m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode") ? System.identityHashCode(proxy) : "GL10 stand-in";
				return null;
			});
		return true;
	}

	// Nothing is drawn: the orientation changes nothing.
	public void setDeviceOrientation(int o) {}
	public void setAnimationInterval(double seconds) { interval = seconds; }

	private long intervalMillis() {
		return Math.max(1, Math.round(interval * 1000));
	}

	// The display's size in pixels.
	public CGSize winSize() {
		if (theApp == null)
			return CGSize.make(0, 0);
		DisplayMetrics dm = new DisplayMetrics();
		theApp.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return CGSize.make(dm.widthPixels, dm.heightPixels);
	}

	// View coordinates (origin top left) to the engine's (origin bottom left).
	public CGPoint convertToGL(CGPoint p) {
		return CGPoint.ccp(p.x, winSize().height - p.y);
	}

	public CCScene getRunningScene() { return runningScene; }

	public void runWithScene(CCScene scene) {
		setScene(scene);
		startAnimation();
	}

	// The swap happens at the start of the next frame.
	public void replaceScene(CCScene scene) {
		if (runningScene == null)
			runWithScene(scene);
		else
			nextScene = scene;
	}

	private void setScene(CCScene scene) {
		CCScene old = runningScene;
		runningScene = scene;
		// A transition keeps its outgoing scene running until it ends.
		boolean keepOld = scene instanceof CCTransitionScene && ((CCTransitionScene) scene).outScene == old;
		if (old != null && !keepOld) {
			old.onExit();
			old.cleanup();
		}
		if (!scene.isRunning())
			scene.onEnter();
		scene.onEnterTransitionDidFinish();
	}

	private void startAnimation() {
		if (handler != null)
			handler.removeCallbacks(frame);
		looping = true;
		handler = new Handler(Looper.getMainLooper());
		lastTime = SystemClock.uptimeMillis();
		handler.postDelayed(frame, intervalMillis());
	}

	private void mainLoop() {
		long now = SystemClock.uptimeMillis();
		float dt = (now - lastTime) / 1000f;
		lastTime = now;
		if (nextScene != null) {
			CCScene s = nextScene;
			nextScene = null;
			setScene(s);
		}
		if (!paused)
			CCNode.tickAll(dt);
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
		lastTime = SystemClock.uptimeMillis();
	}

	public void purgeCachedData() {
		CCTextureCache.sharedTextureCache().removeUnusedTextures();
	}

	// Stops the frames and takes the running scene down.
	public void end() {
		looping = false;
		if (handler != null)
			handler.removeCallbacks(frame);
		nextScene = null;
		paused = false;
		if (runningScene != null) {
			CCScene s = runningScene;
			runningScene = null;
			s.onExit();
			s.cleanup();
		}
	}
}
