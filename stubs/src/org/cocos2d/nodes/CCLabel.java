// Stand-in for the cocos2d-android engine (renders nothing): a text label; keeps its string,
// font (an asset path), font size, dimensions (its content size) and alignment.
package org.cocos2d.nodes;

import org.cocos2d.types.CGSize;

public class CCLabel extends CCSprite {
	public enum TextAlignment { LEFT, CENTER, RIGHT }

	private String string, fontName;
	private float fontSize;
	private TextAlignment alignment;

	public static CCLabel makeLabel(String string, CGSize dimensions, TextAlignment alignment, String fontName, float fontSize) {
		return new CCLabel(string, dimensions, alignment, fontName, fontSize);
	}

	protected CCLabel(String string, CGSize dimensions, TextAlignment alignment, String fontName, float fontSize) {
		this.string = string;
		this.alignment = alignment;
		this.fontName = fontName;
		this.fontSize = fontSize;
		setContentSize(dimensions.width, dimensions.height);
	}

	public void setString(CharSequence s) { string = s == null ? null : s.toString(); }
	public String getString() { return string; }
}
