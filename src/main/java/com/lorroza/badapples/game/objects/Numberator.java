/*
 * Draws an integer as a row of digit sprites cut from a shared sprite sheet, with a comma glyph
 * after every three digits. staticConfiguration must run first: it loads the frame rectangles and
 * scaled widths for both glyph sets and resets the list of falling numbers. The constructor adds
 * maxDigits child sprites to the sheet, and setValue picks a frame for each slot from the right
 * and records its offset. setPosition then places every used sprite by its offset plus an
 * alignment shift. startFall plays a popup cascade, registers the instance and schedules cleanUp
 * three seconds later, while cleanUpAll removes every registered instance at once.
 */
package com.lorroza.badapples.game.objects;

import com.lorroza.badapples.utils.Utils;

import java.util.ArrayList;

import org.cocos2d.actions.ease.CCEaseSineIn;
import org.cocos2d.actions.ease.CCEaseSineOut;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteSheet;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;

public class Numberator extends CCSprite {
	// config
	public enum NumberType {
		NUMBER_NORMAL,
		NUMBER_POPUP
	}
	
	public enum NumberAlign {
		ALIGN_RIGHT,
		ALIGN_LEFT,
		ALIGN_CENTER
	}
	
	/**
	 * Size of the sprite, offset and inUse arrays; maxDigits must not exceed it, and commas take
	 * slots just like digits.
	 */
	private static final int MAX_NUMBER_LENGTH 			= 13;
	/**
	 * Ten digit frames at indices 0 to 9, plus the comma at NMB_COMMA.
	 */
	private static final int NUMBERATOR_GLYPHS 			= 11;
	private static final int NUMBERATOR_TYPES 			= 2;
	
	private static final int NMB_COMMA 					= 10;
	//
	private NumberType type;
	private NumberAlign align;
	
	/**
	 * Slots are filled from maxDigits-1 downward, so the least significant digit sits at the
	 * highest index.
	 */
	private BASprite[] sprite;
	
	private boolean[] inUse;
	
	/**
	 * Each glyph's center relative to the node before alignment; x is negative, growing leftward
	 * from the rightmost glyph.
	 */
	private CGPoint[] offset;
	
	private int value;
	private int maxDigits;
	private int totalDigits;
	/**
	 * Kept negative: each placed glyph subtracts its full width.
	 */
	private int totalWidth;
	private float halfWidth;
	private float alignOffset;
	
	private static float[][] frameWidth;
	private static CGRect[][] frames;
	
	/**
	 * Instances started by startFall that are still waiting for their scheduled cleanUp.
	 */
	private static ArrayList<Numberator> allNumbers = null;
	/**
	 * Set while cleanUpAll drains the list, so each cleanUp skips removing itself from a list that
	 * is already being emptied.
	 */
	private static boolean removingAll = false;
	
	public static void staticConfiguration()
	{
		if(allNumbers != null)
			allNumbers.clear();
		// allocate a new array
		allNumbers 							= new ArrayList<Numberator>();
		removingAll 						= false;
		
		// retrieve frames and size
		frames 								= new CGRect[NUMBERATOR_TYPES][NUMBERATOR_GLYPHS];
		String frameLabel 					= null;
		int i;
		for(i = 0; i < 10; i++)
		{
			frameLabel 						= "ui_score" + Utils.getIntPath(i) + ".png";
			frames[NumberType.NUMBER_NORMAL.ordinal()][i] = Utils.getRectForFileName(frameLabel);
			frameLabel 						= "ui_good" + Utils.getIntPath(i) + ".png";
			frames[NumberType.NUMBER_POPUP.ordinal()][i] = Utils.getRectForFileName(frameLabel);
		}
		
		frames[NumberType.NUMBER_NORMAL.ordinal()][NMB_COMMA] = Utils.getRectForFileName("ui_score_comma.png");
		frames[NumberType.NUMBER_POPUP.ordinal()][NMB_COMMA] = Utils.getRectForFileName("ui_good_comma.png");
		frameWidth							= new float[NUMBERATOR_TYPES][NUMBERATOR_GLYPHS];
		for(i = 0; i < NUMBERATOR_GLYPHS; i++)
		{
			for(int j = 0; j < NUMBERATOR_TYPES; j++)
				frameWidth[j][i]			= frames[j][i].size.width * Utils.getScale();
		}
	}
	
	// contructor
	public Numberator(CCSpriteSheet ss, CCNode parent, NumberType nType, int maxDigits, int val) {
		// The node itself shows an empty rect; only the child sprites draw glyphs.
		super(ss, CGRect.make(0, 0, 0, 0));
		parent.addChild(this);
		sprite								= new BASprite[MAX_NUMBER_LENGTH];
		offset								= new CGPoint[MAX_NUMBER_LENGTH];
		inUse								= new boolean[MAX_NUMBER_LENGTH];
		
		for(int i = 0; i < MAX_NUMBER_LENGTH; i++)
		{
			sprite[i]						= null;
			offset[i]						= CGPoint.zero();
		}
		
		this.setType(nType);
		this.maxDigits						= maxDigits;
		this.align							= NumberAlign.ALIGN_CENTER;

		// create sprites
		if(type == NumberType.NUMBER_POPUP)
		{
			// Both branches build the same sprites at z 140; they differ only in the order the
			// sprites join the sheet.
			for(int i = maxDigits - 1; i > -1; i--)
			{
				sprite[i]					= BASprite.sprite(ss, CGRect.make(0, 0, 0, 0));
				sprite[i].setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
				ss.addChild(sprite[i], 140);
			}
		}
		else
		{
			for(int i = 0; i < maxDigits; i++)
			{
				sprite[i]					= BASprite.sprite(ss, CGRect.make(0, 0, 0, 0));
				sprite[i].setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
				ss.addChild(sprite[i], 140);
			}
		}
		
		// set the value, next creating all the subsprites and positioning them
		this.setValue(val);
	}
	
	// ==========================================================================
	// public overridden
	// ==========================================================================
	@Override
	public void setVisible(boolean val)
	{
		super.setVisible(val);
		int i;
		for(i = 0; i < maxDigits; i++)
		{
			// Unused slots stay hidden even when the number is shown.
			sprite[i].setVisible(inUse[i] && val);
		}
	}
	
	@Override
	public void setPosition(CGPoint point)
	{
		super.setPosition(point);
		// depending on our anchor position, calculate the align offset
		switch(align)
		{
		case ALIGN_RIGHT:
			// totalWidth is negative, so this shifts the row right by its full width. Example: two
			// 20-unit glyphs give totalWidth -40 and offsets -10 and -30, which end up at x
			// offsets 30 and 10 from the node.
			alignOffset 					= -totalWidth;
			break;
		case ALIGN_LEFT:
			alignOffset 					= 0;
			break;
		case ALIGN_CENTER:
			// With the same example, halfWidth is -20, so the offsets become 10 and -10, centered
			// on the node.
			alignOffset 					= -halfWidth;
			break;
		}
		
		int i;
		for(i = maxDigits - 1; i > -1; i--)
		{
			if(!inUse[i])
				continue;
			// The sprites belong to the sheet, not to this node, so their absolute positions must
			// be recomputed whenever the node moves.
			sprite[i].setPosition(CGPoint.ccpAdd(getPosition(), CGPoint.ccp(alignOffset+offset[i].x, offset[i].y)));
		}
	}
	
	@Override
	public void setOpacity(int opacity)
	{
		super.setOpacity(opacity);
		
		for(int i = 0; i < MAX_NUMBER_LENGTH; i++)
		{
			// Slots at or above maxDigits never hold a sprite, and cleanUp nulls the ones it
			// detaches.
			if(sprite[i] != null)
				sprite[i].setOpacity(opacity);
		}
	}
		
	// ==========================================================================
	// public
	// ==========================================================================
	public void setType(NumberType nType)
	{
		type = nType;
	}
	
	public void setAlign(NumberAlign align)
	{
		this.align = align;
		// The anchor follows the alignment; the setPosition call below then recomputes alignOffset
		// from the new alignment.
		switch(this.align)
		{
		case ALIGN_LEFT:
			setAnchorPoint(CGPoint.ccp(0.0f, 0.5f));
			break;
		case ALIGN_CENTER:
			setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
			break;
		case ALIGN_RIGHT:
			setAnchorPoint(CGPoint.ccp(1.0f, 0.5f));
			break;
		}
		setPosition(getPosition());
	}
	
	public void setValue(int val)
	{
		value								= val;
		
		int dig								= 0;
		// Only the magnitude is drawn; there is no minus glyph.
		int rest							= val<0?-val:val;
		int i								= maxDigits-1;
		int iComma							= 0;
		totalDigits							= 0;
		totalWidth							= 0;
		// Stops when the slots run out, so digits beyond the capacity are dropped from the most
		// significant end.
		while(i >= 0)
		{
			dig								= rest % 10;
			
			// show and configure sprite
			sprite[i].setTextureRect(CGRect.make(frames[type.ordinal()][dig]));
			inUse[i] = true;
			sprite[i].setScale(1.0f);
			// add digit width
			int width						= (int)frameWidth[type.ordinal()][dig];
			totalDigits++;
			// Half a width before recording the offset and half after, so each offset marks its
			// glyph's center.
			totalWidth						-= (width>>1);
			offset[i]						= CGPoint.ccp(totalWidth, 0);
			totalWidth						-= (width>>1);
			i--;
			
			rest							/= 10;
			// This check follows the first placement, so a value of 0 still shows one digit.
			if(i < 0 || rest < 1)
				break;
			iComma++;
			// A comma goes in after every third digit, and only when another digit follows.
			// Example: 12345 with maxDigits 7 fills slots 6 to 1 with 5, 4, 3, comma, 2, 1 and
			// hides slot 0.
			if(iComma==3)
			{
				dig						= NMB_COMMA;
				// eventually show the comma
				sprite[i].setTextureRect(CGRect.make(frames[type.ordinal()][dig]));
				inUse[i] = true;
				sprite[i].setScale(1.0f);
				// add digit width
				width					= (int)frameWidth[type.ordinal()][dig];
				totalDigits++;
				totalWidth				-= (width>>1);
				// The comma is drawn a scaled 2 units lower than the digits.
				offset[i]				= CGPoint.ccp(totalWidth, Utils.getScaledY(-2.0f));
				totalWidth				-= (width>>1);
				i--;
				iComma					= 0;
			}
		}
		
		// hide the remaining sprites
		for(; i > -1; i--)
		{
			inUse[i] = false;
			sprite[i].setTextureRect(CGRect.make(0, 0, 0, 0));
			sprite[i].setScale(1.0f);
			offset[i]						= CGPoint.zero();
		}
		
		halfWidth							= totalWidth * 0.5f;
		
		// update position and visibility
		setPosition(getPosition());
		setVisible(getVisible());
	}
	
	// ==========================================================================
	// public static
	// ==========================================================================
	public static void cleanUpAll()
	{
		removingAll = true;
		// Removes from the front each time until the list is empty.
		while(allNumbers.size() > 0)
		{
			Numberator num = allNumbers.remove(0);
			num.cleanUp();
		}
		removingAll = false;
	}
	
	// ==========================================================================
	// private static
	// ==========================================================================
	private static void removeReferenceFor(Numberator num)
	{
		allNumbers.remove(num);
	}
	private static void addReferenceFor(Numberator num)
	{
		allNumbers.add(num);
	}
	
	// ==========================================================================
	// public
	// ==========================================================================
	public void cleanUp()
	{	
		//remove all sprites
		for(int i = 0; i < maxDigits; i++)
		if(sprite[i] != null)
		{
			// Only sprites that still have a parent are detached and nulled.
			if(sprite[i].getParent()!=null)
			{
				sprite[i].getParent().removeChild(sprite[i], true);
				sprite[i] = null;
			}
		}
		
		// remove the container
		removeFromParentAndCleanup(true);
		if(!removingAll)
			removeReferenceFor(this);
	}
	
	public void cleanUp(float dt)
	{
		// Scheduled callback; unscheduling first makes it run only once.
		unschedule("cleanUp");
		cleanUp();
	}
	
	public void startFall()
	{
		// for each digit create falling animations
		float delay							= 0.0f;
		int i;
		for(i = maxDigits-1; i > -1; i--)
		{
			// Every slot, used or not, restarts at the node position, transparent and at scale 0.
			sprite[i].setPosition(getPosition());
			sprite[i].setOpacity(0);
			sprite[i].setScale(0);
			// animations
			delay							+= 0.040f;
			CCIntervalAction t1				= CCDelayTime.action(delay); // popup cascade
			CCIntervalAction t2				= CCDelayTime.action(delay);
			CCIntervalAction t3				= CCDelayTime.action(delay);
			CCIntervalAction t4				= CCDelayTime.action(0.250f); // stay on screen
			CCIntervalAction f1				= CCFadeTo.action(0.350f, 255); // fade in
			CCIntervalAction f2				= CCFadeTo.action(0.650f, 0); // fade out
			CCIntervalAction s				= CCScaleTo.action(0.450f, Utils.getScale()); // scale up
			// Targets use -halfWidth, so the popup is centered whatever the alignment.
			CCIntervalAction m1				= CCMoveTo.action(0.350f, CGPoint.ccpAdd(CGPoint.ccp(-halfWidth + offset[i].x, Utils.getScaledY( 32.0f) + offset[i].y), getPosition())); // move up
			CCIntervalAction m2				= CCMoveTo.action(0.750f, CGPoint.ccpAdd(CGPoint.ccp(-halfWidth + offset[i].x, Utils.getScaledY(-200.0f) + offset[i].y), getPosition())); // move down
			
			f1								= CCEaseSineOut.action(f1);
			f2								= CCEaseSineOut.action(f2);
			s								= CCEaseSineOut.action(s);
			m1								= CCEaseSineOut.action(m1);
			m2								= CCEaseSineIn.action(m2);
			
			// These three sequences run in parallel. The sprite rises 32 units and then falls 200
			// over 1.1 s. It fades in for 0.35 s, holds for 0.25 s and fades out over 0.65 s. It
			// also scales up to Utils.getScale over 0.45 s.
			CCSequence seq1					= CCSequence.actions(t1, m1, m2);
			CCSequence seq2					= CCSequence.actions(t2, f1, t4, f2);
			CCSequence seq3					= CCSequence.actions(t3, s);
			
			sprite[i].runAction(seq1);
			sprite[i].runAction(seq2);
			sprite[i].runAction(seq3);
		}
		
		// Registration lets cleanUpAll remove the number before the 3-second timer fires; 13 slots
		// end their actions by 0.52 + 1.25 s.
		addReferenceFor(this);
		cleanUpIn(3.0f);
	}
	
	// ==========================================================================
	// private
	// ==========================================================================
	private void cleanUpIn(float delay)
	{
		schedule("cleanUp", delay);
	}
}
