package com.lorroza.badapples.game.objects;

import com.lorroza.badapples.game.BoardManager;
import com.lorroza.badapples.utils.Utils;
import com.lorroza.badapples.utils.sounds.SoundManager;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;

/**
 * Root of a fruit with growth 0..MAX_ROOT_GROWTH, drawn as frame 2*growth and stepped one frame
 * every ROOT_ANIM_SPEED seconds, about 1/15 s.
 */
public class Root extends CCNode {
	public static final int MAX_ROOT_GROWTH 			= 5;
	public static final float ROOT_ANIM_SPEED 			= 0.06667f;
	
	public int growth;
	int currFrame;
	int destFrame;
	
	BASprite sprite;
	
	Fruit fruit;
	Cell cell;
	
	// ==========================================================================
	// protected
	// ==========================================================================
	protected Root(Fruit fruitObj)
	{
		fruit = fruitObj;
		
		cell = fruit.cell;
		growth = 0;
		currFrame = destFrame = 0;
	}
	
	public void cleanUp()
	{
		if(sprite != null)
			sprite.removeFromParentAndCleanup(true);
		sprite = null;
		removeFromParentAndCleanup(true);
		fruit = null;
		cell = null;
	}
	
	// ==========================================================================
	// public overridden
	// ==========================================================================
	@Override
	public void setPosition(CGPoint point)
	{
		super.setPosition(point);
		if(sprite != null)
			sprite.setPosition(point);
	}
	
	@Override
	public void setVisible(boolean val)
	{
		super.setVisible(val);
		if(sprite != null)
			sprite.setVisible(val);
	}
	
	// ==========================================================================
	// public
	// ==========================================================================
	public void animate(float dt)
	{
		// update
		if(currFrame > destFrame)
			currFrame--;
		else if(currFrame < destFrame)
			currFrame++;
		//
		if(currFrame == destFrame)
		{
			unschedule("animate");
			if(currFrame == 0)
			{
				// hide dirt
				if(cell.cy == 0)
					cell.hideDirtFront();
				else if(cell.cy == 1)
				{
					// Expects the cell in direction SPECIAL to hold a fruit with a root.
					Cell dcell =  cell.getCellByDirection(Cell.SPECIAL);
					Root root = dcell.fruit.root;
					if(root.growth != 0)
						root.setGrowth(0, true, 0);
				}
			}
			
			// Re-reads the cell, since the fruit may have moved while animating.
			cell = fruit.cell;
			BoardManager.sharedBoardManager().rootComplete();
		}
		
		if(currFrame == 0)
		{
			sprite.setVisible(false);
		}
		else
		{
			sprite.setVisible(true);
			// set frame
			sprite.setTextureRect(Utils.getRectForFileName("root" + Utils.getIntPath(currFrame) + ".png"));
		}
		
	}
	void shakeWithPower(int power, float delay)
	{
		if(power == 0 || growth == 0 )
			return;
		// A grown root in direction UP absorbs the shake.
		if(fruit.cell.getCellByDirection(Cell.UP) != null &&
		fruit.cell.getCellByDirection(Cell.UP).fruit != null &&
		fruit.cell.getCellByDirection(Cell.UP).fruit.root != null &&
		fruit.cell.getCellByDirection(Cell.UP).fruit.root.growth != 0)
		return;

		// compute new damage
		// using local damage because we pass the remaining power to the next shaken root
		int newGrowth = (growth - power);
		int newDamage = 0;
		float nDelay = 0.0f;
		// Example: growth 2, power 5 gives growth 0 and 3 left over, handed to the root in
		// direction DOWN about 3*0.0667 = 0.2 s later.
		if(newGrowth < 0)
		{
			newDamage = -newGrowth;
			nDelay = newDamage*ROOT_ANIM_SPEED;
			newGrowth = 0;
		}
		// set growth and animation
		setGrowth(newGrowth, true, delay);
		// shake other
		if(newDamage > 0)
		{
			// pass the remaining power to the back root, if there is one
			if(fruit.cell.getCellByDirection(Cell.DOWN) != null &&
			fruit.cell.getCellByDirection(Cell.DOWN).fruit != null &&
			fruit.cell.getCellByDirection(Cell.DOWN).fruit.root != null)
				fruit.cell.getCellByDirection(Cell.DOWN).fruit.root.shakeWithPower(newDamage, delay + nDelay);
		}
	}
	
	public void delayedGrow(float dt)
	{
		unschedule("delayedGrow");
		if(cell != null && cell.cy == 1)
		{
			Cell dcell = cell.getCellByDirection(Cell.SPECIAL);
			Root root = dcell.fruit.root;
			if(currFrame > destFrame && root.growth != 0)
			{
				;
			}
			else
				BoardManager.sharedBoardManager().rootComplete();
		}
			
		// The root in direction SPECIAL grows to full with this one.
		if(fruit.cell.cy == 1)
		{
			Cell dcell = fruit.cell.getCellByDirection(Cell.SPECIAL);
			Root root = dcell.fruit.root;
			if(currFrame == destFrame)
			{
				root.setGrowth(MAX_ROOT_GROWTH, true, 0);
				BoardManager.sharedBoardManager().rootComplete();
			}
			else
			if( currFrame < destFrame && root.growth != MAX_ROOT_GROWTH)
			{
				dcell.growDirtBack();
				dcell.growDirtFront();
				// Waits for the frames that root still needs, e.g. growth 2 leaves 10-4 = 6
				// frames, about 0.4 s; this must run before its growth is set to max below.
				schedule("delayedGrow", ROOT_ANIM_SPEED*((MAX_ROOT_GROWTH<<1)-(root.growth<<1)));
				root.setGrowth(MAX_ROOT_GROWTH, true, 0);
				return;
			}
			else
				BoardManager.sharedBoardManager().rootComplete();
		}
		// The sprite is created lazily, on genSS at z 55, only once there is growth, and before
		// animate draws on it.
		if(sprite == null && growth > 0)
		{
			sprite = BASprite.sprite(BoardManager.genSS, CGRect.make(0, 0, 0, 0));
			BoardManager.genSS.addChild(sprite, 55);
			sprite.setPosition(getPosition());
		}
		
		if(destFrame == currFrame)
		{
			animate(0);
			unschedule("animate");
		}
		else
			schedule("animate", ROOT_ANIM_SPEED);
		
		if(growth == MAX_ROOT_GROWTH)
		{
			fruit.setIsLocked(true);
			// play sound
			SoundManager.playSoundEffect(SoundManager.SFX_ROOT_LOCK, 0.05f);
		}
		else
			fruit.setIsLocked(false);
	}
	
	public int setGrowth(int target, boolean willAnimate, float delay)
	{
		// Checked before clamping, so growth 5 with target 7 still reschedules.
		if(growth == target)
			return 0;
		growth = target<0?0:target>MAX_ROOT_GROWTH?MAX_ROOT_GROWTH:target;
		// Two frames per growth step: growth 5 ends on frame 10.
		destFrame = growth<<1;
		if(!willAnimate)
			currFrame = destFrame;
		
		// Without an interval it fires next frame; delayedGrow unschedules itself so it runs once.
		if(delay == 0)
			schedule("delayedGrow");
		else
			schedule("delayedGrow", delay);
		// One for this root plus one for each cy == 1 check that delayedGrow also makes before
		// calling rootComplete.
		int numberOfRootGrown = 0;
		if(cell != null)
		if(cell.cy == 1)
			numberOfRootGrown++;
		numberOfRootGrown++;
		if(fruit != null)
		if(fruit.cell.cy == 1)
			numberOfRootGrown++;
		return numberOfRootGrown;
	}
}
