// Stand-in for the cocos2d-android engine (renders nothing): a scene that runs while the
// incoming scene (inScene) replaces the outgoing one (outScene); subclasses animate them over
// duration and call finish().
package org.cocos2d.transitions;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;

public class CCTransitionScene extends CCScene {
	public CCScene inScene, outScene;
	public float duration;

	public static CCTransitionScene transition(float t, CCScene s) {
		return new CCTransitionScene(t, s);
	}

	public CCTransitionScene(float t, CCScene s) {
		duration = t;
		inScene = s;
		outScene = CCDirector.sharedDirector().getRunningScene();
	}

	// Both scenes run during the transition: the outgoing one is still running, the incoming one
	// enters now. Touches are held until the transition ends.
	@Override
	public void onEnter() {
		super.onEnter();
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
		inScene.onEnter();
	}

	@Override
	public void onExit() {
		super.onExit();
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
		if (outScene != null && outScene.isRunning())
			outScene.onExit();
		// Unless it became the running scene (finish), the incoming scene leaves too.
		if (inScene.isRunning() && CCDirector.sharedDirector().getRunningScene() != inScene)
			inScene.onExit();
	}

	@Override
	public void cleanup() {
		super.cleanup();
		if (outScene != null)
			outScene.cleanup();
		if (CCDirector.sharedDirector().getRunningScene() != inScene)
			inScene.cleanup();
	}

	// Called by name from the game's transitions.
	public void hideOutShowIn() {
		inScene.setVisible(true);
		if (outScene != null)
			outScene.setVisible(false);
	}

	// Makes the incoming scene the running one (from the next frame).
	public void finish() {
		inScene.setVisible(true);
		inScene.setPosition(0, 0);
		if (CCDirector.sharedDirector().getRunningScene() == this)
			CCDirector.sharedDirector().replaceScene(inScene);
	}
}
