/*
 * Draws a resizable bubble from a tutorial sprite sheet, with a fill, four edges and four corners,
 * puts a text label inside it, and reports a tap on it to a delegate. The constructor builds the
 * pieces, sizes and places them through setWidth, and leaves the container scaled to zero.
 * showIntroWithDelay grows the container and schedules setTouchEnabled, which turns on touch and
 * shows the next icon. The touch handlers use touched and pressed to nudge the container down
 * while a finger is inside the bubble's rect, and releasing there calls doneSpeech, which turns
 * touch off and notifies the delegate. init() must run before any bubble is built, since the
 * static offsets stay 0 until then.
 */
package com.lorroza.badapples.game.objects;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.lorroza.badapples.ui.ShadowText;
import com.lorroza.badapples.utils.DLog;
import com.lorroza.badapples.utils.Utils;
import com.lorroza.badapples.utils.cocosplus.CCEaseElasticOutPlus;
import com.lorroza.badapples.utils.interfaces.SpeechBubbleDelegate;
import com.lorroza.badapples.utils.sounds.SoundManager;

import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteSheet;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class SpeechBubble extends CCLayer {
	// ###################
	// ## Private Vars ##
	// ###################

	private static int CORNER_DIM;
	/**
	 * This and the other static offsets are assigned only in init(), with the HD values double the
	 * others.
	 */
	private static int X_OFFSET_BOTTOM;
	private static int X_OFFSET_TOP;
	private static int Y_OFFSET_LEFT;
	private static int Y_OFFSET_RIGHT;
	private static int BOTTOM_LEFT_HEIGHT;
	/**
	 * True from press() until lift(). doneSpeech also sets it, so ccTouchesBegan ignores touches
	 * until the next lift() clears it.
	 */
	private boolean touched = false;
	// Whether a press has moved the container down, which lift() undoes.
	private boolean pressed = false;
	/**
	 * Its size comes from setWidth, and each touch handler recomputes its origin from the layer's
	 * current world position.
	 */
	private CGRect touchRect = CGRect.make(0, 0, 0, 0);
	/**
	 * Holds the sheet, text and next icon. Its scale is animated in and out, and its position
	 * shifts on press and on flipBubble.
	 */
	CCNode container = CCNode.node();
	int width;
	int height;
	CCSpriteSheet SS;
	CCSprite fill;
	CCSprite left;
	CCSprite right;
	CCSprite top;
	CCSprite bottom;
	CCSprite topLeft;
	CCSprite topRight;
	CCSprite bottomLeft;
	CCSprite bottomRight;
	ShadowText speech;
	ASprite nextIcon;

	// ################################
	// ## Transient Screen Variables ##
	// ################################
	public boolean isSpeech;
	SpeechBubbleDelegate delegate;

	/**
	 * Must be called before either factory, or every corner and offset computes as 0.
	 */
	public static void init() {
		CORNER_DIM = Utils.isHD ? 72 : 36;
		X_OFFSET_BOTTOM = Utils.isHD ? 18 : 9;
		X_OFFSET_TOP = Utils.isHD ? 14 : 7;
		Y_OFFSET_LEFT = Utils.isHD ? -38 : -19;
		Y_OFFSET_RIGHT = Utils.isHD ? -14 : -7;
		BOTTOM_LEFT_HEIGHT = Utils.isHD ? 96 : 48;
	}

	public static SpeechBubble speechBubbleWithDelegate(SpeechBubbleDelegate del, int width, int numLines, String text) {
		// A height of 0 makes the constructor derive the height from the line count.
		return new SpeechBubble(del, width, 0, numLines, text, true);
	}

	public static SpeechBubble bubbleWithDelegate(SpeechBubbleDelegate del, int width, int numLines, String text) {
		return new SpeechBubble(del, width, 0, numLines, text, false);
	}

	protected SpeechBubble(SpeechBubbleDelegate del, int w, int h, int lineNum, String text, boolean speechStyle) {
		super();
		addChild(container);
		isSpeech = speechStyle;
		delegate = del;
		width = w;
		height = h;
		// Set before the sheet is loaded so its texture uses ARGB_8888.
		CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.ARGB_8888);
		SS = CCSpriteSheet.spriteSheet(Utils.getFileName("Image/Sheets/Tutorial/ui-tutorial", "png"), 10);
		SS.setAnchorPoint(CGPoint.make(0, 0));
		SS.getTexture().setAliasTexParameters();
		container.addChild(SS, 1);
		SS.setPosition(CGPoint.make(0.f, 0.f));

		Utils.loadSpriteSheet("Image/Sheets/Tutorial/ui-tutorial");
		// the fill is basically just a scaled up version of an edge piece
		fill = CCSprite.sprite(SS, Utils.getSwatchFromRect(Utils
				.getRectForFileName("scn_txt_Top.png")));
		fill.setAnchorPoint(CGPoint.make(0, 0));
		SS.addChild(fill, 0);
		fill.setPosition(Utils.getScaledCGPoint(8.0f, 8.0f));
		// This scale is replaced when setWidth calls scale(fill, ...), which sets scaleX and
		// scaleY.
		fill.setScale(150.f);
		// borders
		left = CCSprite.sprite(SS, Utils.getRectForFileName("scn_txt_Top.png"));
		// The left and right edges reuse the top texture rotated by 90 degrees, so their local x
		// axis runs up the bubble.
		left.setRotation(-90);
		left.setScaleX(2);
		left.setAnchorPoint(CGPoint.make(0, 1));
		SS.addChild(left, 2);
		right = CCSprite.sprite(SS, Utils
				.getRectForFileName("scn_txt_Top.png"));
		right.setRotation(90);
		right.setScaleX(2);
		right.setAnchorPoint(CGPoint.make(1, 0));
		SS.addChild(right, 2);
		top = CCSprite.sprite(SS, Utils.getRectForFileName("scn_txt_Top.png"));
		top.setScaleX(2);
		top.setAnchorPoint(CGPoint.zero());
		SS.addChild(top, 1);
		bottom = CCSprite.sprite(SS, Utils
				.getRectForFileName("scn_txt_Top.png"));
		bottom.setRotation(180);
		bottom.setAnchorPoint(CGPoint.ccp(1, 1));
		SS.addChild(bottom, 1);
		// corners
		topLeft = CCSprite.sprite(SS, Utils
				.getRectForFileName("scn_txt_TopLeft.png"));
		topLeft.setAnchorPoint(CGPoint.zero());
		SS.addChild(topLeft, 3);
		topRight = CCSprite.sprite(SS, Utils
				.getRectForFileName("scn_txt_TopRight.png"));
		topRight.setAnchorPoint(CGPoint.zero());
		SS.addChild(topRight, 3);
		// differentiate between thought bubble and speech bubble
		if (isSpeech) {
			// this shape is the default
			bottomLeft = CCSprite.sprite(SS, Utils
					.getRectForFileName("scn_txt_BottomLeft.png"));
		} else {
			// this is the "thought bubble bottom left tail"
			bottomLeft = CCSprite.sprite(SS, Utils
					.getRectForFileName("scn_txt_BottomLeft2.png"));
		}
		bottomLeft.setAnchorPoint(CGPoint.zero());
		// The tail's content size is replaced with the scaled form of its own texture size.
		float tailHeight = Utils.getScaledY(bottomLeft.getContentSize().height);
		float tailWidth = Utils.getScaledX(bottomLeft.getContentSize().width);
		DLog.i("SCALING CODE HERE!");
		bottomLeft.setContentSize(tailWidth, tailHeight);
		SS.addChild(bottomLeft, 3);
		bottomRight = CCSprite.sprite(SS, Utils
				.getRectForFileName("scn_txt_BottomRight.png"));
		bottomRight.setAnchorPoint(CGPoint.zero());
		SS.addChild(bottomRight, 3);
		// For example, 3 lines give 3 * getScaledVal(22) + getScaledVal(45).
		if (height == 0)
			height = getHeightForLines(lineNum);
		// now the text
		speech = ShadowText.textCasualWithString(text, CGSize.make(width
				- Utils.getScaledVal(20), height - Utils.getScaledVal(25)),
				CCLabel.TextAlignment.LEFT, ccColor3B.ccWHITE, Utils.getScaledVal(20),
				CGPoint.zero());
		speech.setAnchorPoint(CGPoint.ccp(0.5f, 0));
		container.addChild(speech, 4);
		// scale everything to the correct width
		setWidth(width, height);
		// The bubble starts invisible until showIntroWithDelay scales it to 1.
		container.setScale(0.0f);
		// the "continue tutorial" button
		String nxtBtnPath = Utils.getFileName("Image/Sprites/Buttons/btn_nxt",
				"png");
		
		nextIcon = ASprite.createWithFile(nxtBtnPath);
		
		nextIcon.getTexture().setAliasTexParameters();
		// Places the icon near the bottom right corner, 25 and 20 scaled units in from the right
		// and bottom edges.
		nextIcon.setPosition(CGPoint.ccp(width - Utils.getScaledVal(25),
				Utils.getScaledVal(20)));
		nextIcon.setVisible(false);
		container.addChild(nextIcon, 9);

	}

	// ######################
	// ## Schedulable Junk ##
	// ######################

	public void setTouchEnabled(float dt) {
		// Unschedules itself, so the callback runs once for each intro.
		unschedule("setTouchEnabled");
		lift();
		DLog.i("ENABLE TOUCH");
		setIsTouchEnabled(true);
		nextIcon.setVisible(true);
	}

	public void showIntroWithDelay(float dt) {
		// Negative delays are clamped, so the animation starts at once.
		if (dt < 0) {
			dt = 0;
		}
		container.stopAllActions();
		unschedule("setTouchEnabled");
		lift();
		DLog.i("DISABLE TOUCH");
		setIsTouchEnabled(false);
		nextIcon.setVisible(false);
		CCIntervalAction scale = CCScaleTo.action(1.0f, 1.0f);
		CCIntervalAction delayAction = CCDelayTime.action(dt);
		CCSequence sequence = CCSequence.actions(delayAction, CCEaseElasticOutPlus
				.action(scale, 0.25f));

		container.runAction(sequence);
		// Touch turns on 0.2 s after the delay, while the elastic scale is still running. With dt
		// = 0.5, growth starts at 0.5 s and touch at 0.7 s.
		schedule("setTouchEnabled", 0.2f + dt);

	}

	/**
	 * Unlike the intro, nothing re-enables touch afterwards, and the container shrinks to 0 in 0.1
	 * s.
	 */
	public void showOutroWithDelay(float dt) {
		if (dt < 0) {
			dt = 0;
		}
		container.stopAllActions();
		unschedule("setTouchEnabled");
		lift();
		DLog.i("DISABLE TOUCH");
		setIsTouchEnabled(false);
		nextIcon.setVisible(false);
		CCIntervalAction scale = CCScaleTo.action(0.1f, 0.0f);
		CCIntervalAction delayAction = CCDelayTime.action(dt);
		CCSequence sequence = CCSequence.actions(delayAction, scale);
		container.runAction(sequence);

	}

	// ################
	// ## Methods ##
	// ################

	private void doneSpeech() {
		container.stopAllActions();
		unschedule("setTouchEnabled");
		// lift() runs before touched is set, so the container returns to its resting position
		// first.
		lift();
		setIsTouchEnabled(false);
		nextIcon.setVisible(false);
		touched = true;
		delegate.doneSpeech();
	}

	public void setText(String text) {
		speech.setString(text);
	}

	public void flipBubble() {
		// Mirroring the sheet about its origin moves its pieces to negative x. Shifting the
		// container by width brings them back.
		SS.setScaleX(-1.0f);
		// it needs to be offset by the width so
		// that the bubble is still in the same place
		container.setPosition(CGPoint.ccp(width, 0));
		// The text and icon are not mirrored, so they are moved back by width to cancel the
		// container shift.
		speech.setPosition(CGPoint.ccpAdd(speech.getPosition(), CGPoint.ccp(
				-width, 0)));
		nextIcon.setPosition(CGPoint.ccpAdd(nextIcon.getPosition(), CGPoint
				.ccp(-width, 0)));
	}

	private void scale(CCSprite piece, int w, int h) {
		// The factors are truncated to whole numbers. A target width of 100 over a texture width
		// of 30 gives scale 3, which covers 90, and a target smaller than the texture gives 0.
		int scaleW = (int) (w / piece.getTextureRect().size.width);
		int scaleH = (int) (h / piece.getTextureRect().size.height);
		piece.setScaleX(scaleW);
		piece.setScaleY(scaleH);
	}

	private int widthForTopPiece(int w) {
		// Leaves room for the top-left corner plus 10 more units.
		return w - CORNER_DIM - (10);
	}

	private int widthForBottomPiece(int w) {
		// Both corners are subtracted, and X_OFFSET_BOTTOM adds back the width the bottom piece is
		// shifted right by.
		return w - 2 * CORNER_DIM + X_OFFSET_BOTTOM;
	}

	private int widthForFill(int w) {
		return w - Utils.getScaledVal(20);
	}

	private int heightForFill(int h) {
		return h - Utils.getScaledVal(20);
	}

	private int heightForLeftPiece(int h) {
		return h - CORNER_DIM;
	}

	private int heightForRightPiece(int h) {
		return h - CORNER_DIM;
	}

	private void setWidth(int w, int h) {
		width = w;
		height = h;
		// Passing the texture's own height keeps scaleY at 1 for the edges.
		scale(top, widthForTopPiece(w), (int) top.getTextureRect().size.height);
		scale(bottom, widthForBottomPiece(w), (int) bottom.getTextureRect().size.height);
		// The left and right edges are rotated, so the bubble height goes in as their width
		// argument.
		scale(left, heightForLeftPiece(h), (int) left.getTextureRect().size.height);
		scale(right, heightForRightPiece(h), (int) right.getTextureRect().size.height);
		scale(fill, widthForFill(w), heightForFill(h));

		// and put the pieces where they belong
		top
				.setPosition(CGPoint.ccp( ((float) (CORNER_DIM - 3.5)),
						h - CORNER_DIM));
		topRight.setPosition(CGPoint.ccp(w - (CORNER_DIM - X_OFFSET_TOP + 0.5f),
				h - CORNER_DIM));
		right.setPosition(CGPoint.ccp(w + 1 - CORNER_DIM, CORNER_DIM
				+ Y_OFFSET_RIGHT));
		bottomRight.setPosition(CGPoint.ccp(w + 1 - CORNER_DIM,
				Y_OFFSET_RIGHT));
		bottom.setPosition(CGPoint.ccp(CORNER_DIM + X_OFFSET_BOTTOM, 0));
		bottomLeft.setPosition(CGPoint.ccp(0.f, Y_OFFSET_LEFT));
		// The left edge starts just above the bottom-left tail, whose height is
		// BOTTOM_LEFT_HEIGHT.
		left.setPosition(CGPoint.ccp(0.f, BOTTOM_LEFT_HEIGHT + Y_OFFSET_LEFT));
		topLeft.setPosition(CGPoint.ccp(0.25f, h - CORNER_DIM));
		// Only the size is set here. The origin is filled in later by the touch handlers.
		touchRect.size = CGSize.make(width, height);
		speech.setPosition(CGPoint.ccp(w / 2, h / 2));

	}

	private int getHeightForLines(int lines) {
		int lineHeight = Utils.getScaledVal(22);
		return lineHeight * lines + Utils.getScaledVal(45);
	}

	// ##########################
	// ## Touch Event Handling ##
	// ##########################

	private void press() {
		DLog.i("SpeechBubble press() touched: " + touched);

		// The sound and the 4-unit downward shift happen only on the first press, and pressed
		// records that the shift happened.
		if (!touched) {
			SoundManager.playSoundEffect(SoundManager.SFX_TAP, 0.01f);
			container.setPosition(CGPoint.ccpAdd(container.getPosition(),
					Utils.getScaledCGPoint(0, -4)));
			pressed = true;
		}
		touched = true;
	}

	private void lift() {
		DLog.i("SpeechBubble lift() touched: " + touched);

		// The upward shift is applied only when a press moved the container, so repeated lifts do
		// not make it drift.
		if (pressed)
			container.setPosition(CGPoint.ccpAdd(container.getPosition(),
					Utils.getScaledCGPoint(0, 4)));
		pressed = false;
		touched = false;
	}

	@Override
	public boolean ccTouchesBegan(MotionEvent event) {
		if (!touched) {
			// Raw screen coordinates are converted to GL space to match touchRect, which is placed
			// at the layer's world position.
			CGPoint loc = CCDirector.sharedDirector().convertToGL(
					CGPoint.ccp(event.getRawX(), event.getRawY()));
			this.touchRect.origin = this.getParent().convertToWorldSpace(this.getPosition().x,
					this.getPosition().y);
			if (CGRect.containsPoint(touchRect, loc)) {
				press();
			}
		}
		// Always returns true, whether or not the touch hits the bubble.
		return true;
	}

	@Override
	public boolean ccTouchesMoved(MotionEvent event) {
		CGPoint loc = CCDirector.sharedDirector().convertToGL(
				CGPoint.ccp(event.getRawX(), event.getRawY()));
		if (!touched) {
			this.touchRect.origin = this.getParent().convertToWorldSpace(this.getPosition().x,
					this.getPosition().y);
			if (CGRect.containsPoint(touchRect, loc)) {
				press();
			}
		} else {
			// Sliding out of the rect while pressed lifts the bubble, so a release outside it does
			// not count as a tap.
			if (!CGRect.containsPoint(touchRect, loc)) {
				lift();
			}
		}
		return true;
	}

	@Override
	public boolean ccTouchesEnded(MotionEvent event) {
		// Only a release that is still inside the rect reaches doneSpeech, because leaving the
		// rect already cleared touched.
		if (touched) {
			lift();
			doneSpeech();
		}
		return true;
	}
}
