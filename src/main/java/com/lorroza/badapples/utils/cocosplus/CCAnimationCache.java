package com.lorroza.badapples.utils.cocosplus;

import java.util.HashMap;

import org.cocos2d.nodes.CCAnimation;

/**
 * Keeps named animations in one process-wide map. Each name holds one animation.
 */
public class CCAnimationCache {

	private static CCAnimationCache sharedAnimationCache = null;
	private HashMap<String, CCAnimation> animations = new HashMap<String, CCAnimation>();

	/**
	 * Returns the animation with the specified name.
	 * @param animName the identifier of the animation to load
	 * @return the loaded animation with the specified identifier
	 */
	public CCAnimation animationByName(String animName)
	{
		// Returns null when the name was never added or was removed by a purge.
		if (animations.containsKey(animName)) {
			return animations.get(animName);
		} else {
			return null;
		}		
	}
	
	/**
	 * Adds an animation to the animation cache so that it can be retrieved with
	 * the specified name.
	 * @param anim the animation object to store in the cache
	 * @param animName key for the animation to store in the cache
	 */
	public void addAnimation(CCAnimation anim, String animName)
	{
		// A second add under the same name replaces the earlier animation.
		animations.put(animName, anim);
	}

	/**
	 * Retrieves the shared instance of the Animation Cache, and creates one if
	 * it doesn't already exist.
	 * @return an instance of the AnimationCache
	 */
	public static CCAnimationCache sharedAnimationCache()
	{
		// The cache is created lazily on the first call, and again after a purge.
		if (sharedAnimationCache == null) {
			sharedAnimationCache = new CCAnimationCache();
		}
		return sharedAnimationCache;
	}
	
	/**
	 * Destroys the AnimationCache.
	 */
	public static void purgeSharedAnimationCache()
	{		
		// The map is emptied as well as dropped, so the next shared call starts with an empty
		// cache.
		if (sharedAnimationCache != null) {
			sharedAnimationCache.animations.clear();
		}
		sharedAnimationCache = null;
	}

}
