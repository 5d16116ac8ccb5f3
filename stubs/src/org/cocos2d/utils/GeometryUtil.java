// Stand-in for the cocos2d-android engine (renders nothing): parses "{w,h}" and
// "{{x,y},{w,h}}" strings (as in sprite-sheet plists).
package org.cocos2d.utils;

import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

public class GeometryUtil {
	private static float[] numbers(String s) {
		String[] parts = s.replaceAll("[{}\\s]", "").split(",");
		float[] f = new float[parts.length];
		for (int i = 0; i < parts.length; i++)
			f[i] = Float.parseFloat(parts[i]);
		return f;
	}

	public static CGSize CGSizeFromString(String s) {
		float[] f = numbers(s);
		return CGSize.make(f[0], f[1]);
	}

	public static CGRect CGRectFromString(String s) {
		float[] f = numbers(s);
		return CGRect.make(f[0], f[1], f[2], f[3]);
	}
}
