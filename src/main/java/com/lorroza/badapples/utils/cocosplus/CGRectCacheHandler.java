/*
 * Keeps one process-wide registry that maps each loaded plist path to its own CGRectCache. It
 * answers rectangle lookups either across all loaded plists or within one named plist. The shared
 * instance is created lazily on the first request, and purgeSharedRectCache drops it so the next
 * request builds an empty one. The static rectByName helpers route through that shared instance.
 */
package com.lorroza.badapples.utils.cocosplus;

import com.lorroza.badapples.utils.DLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.cocos2d.types.CGRect;

public class CGRectCacheHandler {
    private static CGRectCacheHandler sharedRectCacheHandler_ = null;
    /**
     * Keyed by the exact plist path string passed to addRects.
     */
    HashMap<String, CGRectCache> rectCaches = new HashMap<String, CGRectCache>();

    public static CGRectCacheHandler sharedRectCacheHandler() {
        if (sharedRectCacheHandler_ == null) {
            sharedRectCacheHandler_ = new CGRectCacheHandler();
        }
        return sharedRectCacheHandler_;
    }

    protected CGRectCacheHandler() {
    }

    public static CGRect rectByName(String name) {
        return CGRectCacheHandler.sharedRectCacheHandler().getRect(name);
    }

    public static CGRect rectByName(String name, String plist) {
        return CGRectCacheHandler.sharedRectCacheHandler().getRect(name, plist);
    }

    public static void purgeSharedRectCache() {
        if (sharedRectCacheHandler_ != null) {
            sharedRectCacheHandler_.removeAllRects();
            sharedRectCacheHandler_ = null;
        }
    }


    /**
     * Each call builds a fresh cache, so reloading a plist replaces its previous rects instead of
     * merging with them.
     */
    public Set<String> addRects(String plist) {
        CGRectCache rectCache = new CGRectCache();

        Set<String> ret = rectCache.addRects(plist);
        rectCaches.put(plist, rectCache);

        return ret;
    }

    public boolean hasRects(String plist) {
        return rectCaches.containsKey(plist);
    }

    private void removeAllRects() {
        Iterator<CGRectCache> it = rectCaches.values().iterator();
        while (it.hasNext()) {
            CGRectCache value = it.next();
            value.removeAllRects();
        }
        rectCaches.clear();
    }

    /**
     * Returns the first match over the loaded plists. When several plists define the same name,
     * the winner follows HashMap iteration order, not load order. If no plist has the name, a
     * warning is logged and null is returned.
     */
    public CGRect getRect(String name) {
        HashMap<String, CGRect> searchResults = new HashMap<String, CGRect>();
        CGRect sprite = null;

        Iterator<String> it = rectCaches.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            CGRectCache rectCache = rectCaches.get(key);
            final CGRect result = rectCache.getRect(name);
            if (result != null) {
                sprite = CGRect.make(result);
                return sprite;
            }
        }

        if (searchResults.size() > 0) {
            if (searchResults.size() > 1) {
                DLog.w("File " + name
                        + " exists in following plists please specify correct one");
                it = searchResults.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    DLog.w(key);
                }
            }
            it = searchResults.keySet().iterator();
            if (it.hasNext()) {
                String key = it.next();
                sprite = searchResults.get(key);
            }
        }

        if (sprite == null) {
            DLog.w("Did not find sprite frame " + name);
        }

        return sprite;
    }

    /**
     * The plist must already be loaded through addRects, because its cache is looked up and used
     * without a null check. A missing name is logged and null is returned.
     */
    public CGRect getRect(String name, String plist) {
        CGRect retVal = null;
        CGRectCache rectCache = rectCaches.get(plist);

        retVal = rectCache.getRect(name);
        if (retVal == null) {
            DLog.w("Could not find " + name + " in " + plist);
        } else {
            retVal =  CGRect.make(retVal);
        }

        return retVal;
    }

    /**
     * Plist paths that were never loaded are ignored.
     */
    public void removeRects(String plist) {
        if (rectCaches.containsKey(plist)) {
            CGRectCache rectCache = rectCaches.get(plist);
            rectCache.removeAllRects();
            rectCaches.remove(plist);
        }
    }
}
