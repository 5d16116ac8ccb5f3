/*
 * Turns a parsed Zwoptex-style plist into a map from frame name to rectangle and answers lookups
 * by name. addRects(String) derives the texture path from the plist path, and the two-argument
 * form parses the file. The dictionary form then reads the metadata format and converts each frame
 * entry to a CGRect according to that format. A later addition under the same name overwrites the
 * earlier one, and the remove methods drop entries.
 */
package com.lorroza.badapples.utils.cocosplus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.cocos2d.config.ccMacros;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.utils.GeometryUtil;
import org.cocos2d.utils.PlistParser;

public class CGRectCache {
    HashMap<String, CGRect> rects = new HashMap<String, CGRect>();

    public CGRectCache() {
    }

    public Set<String> addRects(HashMap<String, Object> dictionary,
                                CCTexture2D texture) {

        HashMap<String, Object> metadataDict = (HashMap<String, Object>) dictionary
                .get("metadata");
        HashMap<String, Object> framesDict = (HashMap<String, Object>) dictionary
                .get("frames");
        // Without metadata the format stays 0. A metadata dictionary must hold an Integer under
        // "format", because the value is unboxed directly.
        int format = 0;

        // get the format
        if (metadataDict != null) {
            format = (Integer) metadataDict.get("format");
        }

        // check the format
        if (format < 0 || format > 3) {
            ccMacros.CCLOGERROR("CCRectCache",
                    "Unsupported Zwoptex plist file format.");
        }

        Iterator<Map.Entry<String, Object>> it = framesDict.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();

            HashMap<String, Object> frameDict = (HashMap<String, Object>) entry
                    .getValue();
            CGRect rect = null;
            // add real frame
            if (format == 0) {
                float x = ((Number) frameDict.get("x")).floatValue();
                float y = ((Number) frameDict.get("y")).floatValue();
                float w = ((Number) frameDict.get("width")).floatValue();
                float h = ((Number) frameDict.get("height")).floatValue();
                int ow = 0;
                int oh = 0;
                // check ow/oh
                try {
                    ow = ((Number) frameDict.get("originalWidth")).intValue();
                    oh = ((Number) frameDict.get("originalHeight")).intValue();
                } catch (Exception e) {
                    ccMacros.CCLOG("cocos2d",
                            "WARNING: originalWidth/Height not found on the CCRect. AnchorPoint won't work as expected. Regenerate the .plist");
                }

                // abs ow/oh
                ow = Math.abs(ow);
                oh = Math.abs(oh);
                // Only x, y, width and height feed the rect.
                rect = CGRect.make(x, y, w, h);

            } else if (format == 1 || format == 2) {
                rect = GeometryUtil.CGRectFromString((String) frameDict
                        .get("frame"));
            } else if (format == 3) {
                // get values
                CGSize spriteSize = GeometryUtil
                        .CGSizeFromString((String) frameDict.get("spriteSize"));
                CGRect textureRect = GeometryUtil
                        .CGRectFromString((String) frameDict.get("textureRect"));

                rect = CGRect.make(textureRect.origin.x,
                        textureRect.origin.y, spriteSize.width,
                        spriteSize.height);
            }
            rects.put(entry.getKey(), rect);
        }
        // The returned set is the key view of the frames dictionary, so it lists exactly the names
        // just added.
        return framesDict.keySet();
    }

    public Set<String> addRects(String plist) {

        String texturePath = null;

        // The extension is replaced only when the last dot is neither the first nor the final
        // character. "ui-leaves.plist" becomes "ui-leaves.png", while ".plist" or "name." leave
        // texturePath null.
        int indexOfPlist = plist.lastIndexOf('.');
        if (indexOfPlist > 0 && indexOfPlist <= plist.length() - 2) {
            texturePath = plist.substring(0, indexOfPlist) + ".png";
        }
        CCTexture2D texture = CCTextureCache.sharedTextureCache().addImage(
                texturePath);

        return addRects(plist, texture);
    }

    public Set<String> addRects(String plist, CCTexture2D texture) {
        HashMap<String, Object> dict = PlistParser.parse(plist);
        return addRects(dict, texture);
    }

    /**
     * Overwrites any rect already stored under the same name.
     */
    public void addRect(CGRect frame, String frameName) {
        rects.put(frameName, frame);
    }

    /**
     * Does the same as removeAllRects.
     */
    public void removeRects() {
        rects.clear();
    }

    public void removeAllRects() {
        rects.clear();
    }

    public void removeRect(String name) {
        rects.remove(name);
    }

    public CGRect getRect(String name) {
        return rects.get(name);
    }
}
