/*
 * Drives an on-screen fill gauge whose pieces live in the board's sprite sheets rather than under
 * this node, so the visibility, position and scale overrides forward each change to the
 * background, bar, ghost bar and, for the power-up kind, a fruit icon. Callers feed or drain it;
 * fillMeter clamps the target fill to capacity, banks any excess as carryover, snaps a fading
 * ghost bar to the new level and, after a short delay, starts a per-frame update that eases the
 * solid bar toward the target. setupForRegion must run before positioning, since it sets the
 * offsets that setPosition adds. Reaching capacity on the power-up meter queues the shown
 * power-up, and grow empties a full meter and picks a new one.
 */
package com.lorroza.badapples.game.objects;

import com.lorroza.badapples.game.BoardManager;
import com.lorroza.badapples.game.BoardManager.RegionType;
import com.lorroza.badapples.game.objects.Fruit.FruitType;
import com.lorroza.badapples.utils.Utils;

import org.cocos2d.actions.ease.CCEaseSineOut;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;

public class Meter extends CCNode {
	
	/**
	 * Unscaled point distances: hide parks the meter this far past the right screen edge, and
	 * highlight brings it this far inside that edge.
	 */
	public static final int HIDE_OFFSET = 64;
	public static final int HIGHLIGHT_OFFSET = 35;

	private MeterType type;
	
	public enum MeterType {
		POWERUP_METER,
		BOSS_METER,
	}
	
	/**
	 * The background sits in the region sheet; the bar and its ghost are in the general sheet,
	 * where the bar at z 25 draws over the ghost at z 20.
	 */
	BASprite background;
	BASprite bar;
	BASprite barGhost;
	Fruit powerupFruit;
	
	/**
	 * Full fill frame in the texture; both bars are cropped from it by level.
	 */
	CGRect barRect;
	
	/**
	 * displayFill is the animated, possibly fractional value shown by the solid bar; currentFill
	 * is the target, kept within 0..capacity by fillMeter.
	 */
	float displayFill;
	public int currentFill;
	int capacity;
	
	/**
	 * Fill that overflowed capacity; empty() re-applies it to the next fill and then clears it.
	 */
	int carryoverFill;
	boolean enabled;
	
	CGPoint offset;
	CGPoint barOffset;
	CGPoint powerupOffset;
	
	/**
	 * Sign of the last feed; it picks which way setJuiceTo clamps.
	 */
	boolean subtracting;
	
	/**
	 * Set once the power-up meter hits capacity, so the power-up is queued only once per fill
	 * until empty() clears the flag.
	 */
	boolean powerupThisFill;
	public FruitType powerupType;
	public FruitType queuedPowerupType;
	
	public Meter(MeterType meterType) {
		
		type = meterType;
		
		// Captured once; setPosition subtracts it so the background lands at the wanted point
		// despite the region sheet's own position.
		offset = BoardManager.regionSS.getPosition();
		
		powerupType = FruitType.UNDEFINED;
		queuedPowerupType = FruitType.UNDEFINED;
	
		String bName;
		String bFillName;
		
		if (type == MeterType.BOSS_METER) {
			bName = "ui_nep.png";
			bFillName = "ui_nep_fill.png";

		}
		else {
			bName = "ui_hero.png";
			bFillName = "ui_hero_fill.png";
		}
		
		// Pieces are added to shared sheets, not to this node, so cleanUp has to remove them
		// itself.
		background = BASprite.sprite(BoardManager.regionSS, Utils.getRectForFileName(bName));
		BoardManager.regionSS.addChild(background, 10);
		background.setAnchorPoint(CGPoint.ccp(.5f, 0.0f));
		
		barRect = Utils.getRectForFileName(bFillName);
		bar = BASprite.sprite(BoardManager.genSS, barRect);
		BoardManager.genSS.addChild(bar, 25);
		bar.setAnchorPoint(CGPoint.ccp(.5f, 0.0f));

		barGhost = BASprite.sprite(BoardManager.genSS, Utils.getRectForFileName(bFillName));
		BoardManager.genSS.addChild(barGhost, 20);
		barGhost.setAnchorPoint(CGPoint.ccp(.5f, 0.0f));
		
		// Starts full, then stays hidden until setupForRegion and introWithTransition.
		setBarLevel(1.0f);
		setBarGhostLevel(1.0f);
		
		if (type == MeterType.POWERUP_METER) {
			// Only the power-up kind gets a fruit icon; code that touches it checks the type or
			// checks for null.
			powerupFruit = new Fruit();
			powerupFruit.setAnchorPoint(CGPoint.ccp(.5f, 0.0f));
			powerupFruit.isPowerup = true;
		}
		setVisible(false);
	}

	/**
	 * Detaches every piece and nulls it; the overrides below dereference these sprites, so the
	 * meter cannot be shown or moved afterwards.
	 */
	public void cleanUp() {
		if (powerupFruit != null) {
			powerupFruit.cleanUp();
			if (powerupFruit.getParent() != null) {
				powerupFruit.getParent().removeChild(powerupFruit, true);
			}
			powerupFruit = null;
		}
		
		if (bar != null)
			bar.removeFromParentAndCleanup(true);
		bar = null;
		if (barGhost != null)
			barGhost.removeFromParentAndCleanup(true);
		barGhost = null;
		if (background != null)
			background.removeFromParentAndCleanup(true);
		background = null;
		queuedPowerupType = FruitType.UNDEFINED;
		powerupType = FruitType.UNDEFINED;
	}
	
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		
		bar.setVisible(visible);
		barGhost.setVisible(visible);
		background.setVisible(visible);
		if (type == MeterType.POWERUP_METER)
			powerupFruit.setVisible(visible && powerupType != FruitType.UNDEFINED);
	}

	@Override
	public void setPosition(CGPoint pos) {
		super.setPosition(pos);
	
		// Example: pos (300,120) with a sheet offset of (10,0) puts the background at (290,120)
		// and the bars at that point plus barOffset.
		CGPoint backPos = CGPoint.ccpSub(pos, offset);
		
		background.setPosition(backPos);
		bar.setPosition(CGPoint.ccpAdd(backPos, barOffset));
		barGhost.setPosition(CGPoint.ccpAdd(backPos, barOffset));
		if (powerupFruit != null && type == MeterType.POWERUP_METER) {
			powerupFruit.setPosition(CGPoint.ccpAdd(backPos, powerupOffset));
		}		
	}
	
	@Override
	public void setScale(float s) {
		super.setScale(s);
	
		background.setScale(s);
		bar.setScale(s);
		barGhost.setScale(s);
		if (powerupFruit != null) {
			powerupFruit.setScale(s);
		}		
	}
	
	/**
	 * Slides off past the right edge over 1.25 s with sine easing, and schedules setMeterInvisible
	 * for when the slide ends.
	 */
	public void hide() {
		float widthVal = Utils.getScaledWidth() + Utils.getScaledVal(HIDE_OFFSET);
		float offDir = 1.0f;
		float creep = Utils.getScaledVal(2);
		CGPoint mPos = CGPoint.ccp(widthVal + (offDir * creep), Utils.getScaledX(31) - Utils.getScaledVal(9));
		CCIntervalAction moveTo = CCMoveTo.action(1.25f, mPos);
		CCIntervalAction moveEase = CCEaseSineOut.action(moveTo);
		runAction(moveEase);

		schedule("setMeterInvisible", 1.25f);
		
	}

	public void setMeterInvisible(float dt) {
		// Unscheduling first makes this timer fire only once.
		unschedule("setMeterInvisible");
		setVisible(false);
		
	}

	/**
	 * Slides to a point HIGHLIGHT_OFFSET inside the right edge plus a small creep, at the same y
	 * that hide uses.
	 */
	public void highlight() {
		float offDir = Utils.getScaledVal(1);
		float creep = Utils.getScaledVal(2);
		float externalVal = Utils.getScaledWidth() - Utils.getScaledVal(HIGHLIGHT_OFFSET);
		CGPoint mPos = CGPoint.ccp(externalVal + (offDir * creep), Utils.getScaledX(31) - Utils.getScaledVal(9));
		CCIntervalAction moveTo = CCMoveTo.action(1.25f, mPos);
		CCIntervalAction moveEase = CCEaseSineOut.action(moveTo);
		runAction(moveEase);
	}

	public void disable() {
		// A running update sees this flag and unschedules itself.
		enabled = false;
		setVisible(false);
	}

	private void setBarLevel(float level) {
		// Keeps the bottom part of the frame: with a frame 200 high and level 0.25, the rect is 50
		// high and starts 150 down, and the bottom anchor keeps the bar rising from its base.
		float height = level * barRect.size.height;
		CGRect fillRect = CGRect.make(barRect.origin.x, barRect.origin.y + barRect.size.height - height, barRect.size.width, height);
		bar.setTextureRect(fillRect);
	}

	/**
	 * Same crop as setBarLevel, applied to the ghost bar.
	 */
	private void setBarGhostLevel(float level) {
		float height = level * barRect.size.height;
		CGRect fillRect = CGRect.make(barRect.origin.x, barRect.origin.y + barRect.size.height - height, barRect.size.width, height);
		barGhost.setTextureRect(fillRect);
	}

	
	/**
	 * Resets both bars and the power-up state, then re-applies any overflow from the last fill so
	 * it counts toward the new one.
	 */
	public void empty() {
		currentFill = 0;
		displayFill = 0;
		setBarLevel(0);
		setBarGhostLevel(0);
		barGhost.setOpacity(0);
		powerupThisFill = false;
		powerupType = FruitType.UNDEFINED;
		if (carryoverFill > 0) {
			fillMeter(carryoverFill);
		}
		carryoverFill = 0;
	}
	
	/**
	 * Updates the icon graphics to match and shows the icon only if the meter itself is visible.
	 */
	public void setPowerupType(FruitType fType) {
		powerupType = fType;
		if (powerupFruit != null) {
			powerupFruit.setType(fType);
			powerupFruit.setupGraphics();
			powerupFruit.setVisible(this.getVisible());
		}

	}
	

	/**
	 * Starts a new fill: a full meter is emptied first, and the power-up meter picks one of
	 * ordinals 0 to 3 at random when no power-up is set.
	 */
	public void grow() {
		if (currentFill >= capacity) {
			empty();
		}
		if (type == MeterType.POWERUP_METER) {
			if (powerupType == FruitType.UNDEFINED) {
				setPowerupType(Fruit.getFruitForOrdinal((int)(Math.random() * 4)));
			}
		}
		
	}

	private void resetPowerupData() {
		setPowerupType(FruitType.UNDEFINED);
	}
	
	/**
	 * Resets state, hides the meter and sets per-region offsets; barOffset and powerupOffset are
	 * assigned before setPosition, which adds them. REGION_TUTORIAL shares REGION_3's layout, and
	 * other regions use REGION_1's.
	 */
	public void setupForRegion(RegionType region) {
		enabled = true;
		carryoverFill = 0;
		resetPowerupData();
		empty();
		setVisible(false);
		
		switch (region) {
			case REGION_2:
				if (type == MeterType.POWERUP_METER) {
					barOffset = Utils.getScaledCGPoint(-7, 20);
					powerupOffset = Utils.getScaledCGPoint(-7, 217);
					setPosition(Utils.getScaledCGPoint(298, 125));
				}
				else {
					barOffset = Utils.getScaledCGPoint(-1, 10);
					setPosition(Utils.getScaledCGPoint(293, 118));
				}
				break;

			case REGION_3:
			case REGION_TUTORIAL:
				if (type == MeterType.POWERUP_METER) {
					barOffset = Utils.getScaledCGPoint(-2, 18);
					powerupOffset = Utils.getScaledCGPoint(-3, 215);
					setPosition(Utils.getScaledCGPoint(291, 125));
				}
				else {
					barOffset = Utils.getScaledCGPoint(2, 3);
					setPosition(Utils.getScaledCGPoint(288, 118));
				}
				break;
				
			case REGION_1:
			default:
				if (type == MeterType.POWERUP_METER) {
					barOffset = Utils.getScaledCGPoint(3, 14);
					powerupOffset = Utils.getScaledCGPoint(2, 212);
					setPosition(Utils.getScaledCGPoint(286, 125));
				}
				else {
					barOffset = Utils.getScaledCGPoint(0, 7);
					setPosition(Utils.getScaledCGPoint(290, 118));
				}
				break;
			
	
		}
			
	}

	/**
	 * Recomputes both bars for the new capacity at once, without animation; all fill ratios divide
	 * by capacity, so a capacity is needed before the meter is fed.
	 */
	public void setCapacity(int fillCapacity) {
		capacity = fillCapacity;
		float barFill =  (float)currentFill / capacity;
		setBarLevel(displayFill / capacity);
		setBarGhostLevel(barFill);
	}

	/**
	 * Shows the meter only while it is enabled.
	 */
	public void introWithTransition(boolean slide) {
		if (enabled) {
			setVisible(true);
		}

	}
	
	/**
	 * Feeds a negative amount, which marks the meter as subtracting.
	 */
	public void drain(int quantity) {
		feed(-quantity, FruitType.RED);
	}
	
	public void feed(int quantity, FruitType fType) {
		// A disabled meter ignores feeds, and drains too.
		if (!enabled) {
			return;
		}		

		subtracting = quantity < 0;
		fillMeter(quantity);
		
		if (type == MeterType.POWERUP_METER) {
			// The first time the power-up meter reaches capacity in a fill, the shown power-up
			// moves to queuedPowerupType and the icon is cleared.
			if (currentFill >= capacity && !powerupThisFill) {
				powerupThisFill = true;
				queuedPowerupType = powerupType;
				resetPowerupData();
			}
		}

		
	}

	/**
	 * Clamps to 0..capacity and banks any excess as carryover: with capacity 10, current 8 and
	 * count 5, current becomes 10 and carryover grows by 3.
	 */
	public void fillMeter(int count) {
		currentFill += count;
		if (currentFill > capacity) {
			carryoverFill += currentFill - capacity;
			currentFill = capacity;
		}
		else if (currentFill < 0) {
			currentFill = 0;
		}
		
		float barFill =  (float)currentFill / capacity;
		
		// The ghost jumps straight to the target at half opacity and fades out over 1.5 s; the
		// solid bar starts following after 0.5 s.
		setBarGhostLevel(barFill);
		// Stopping any earlier fade lets repeated feeds restart the fade.
		barGhost.stopAllActions();
		barGhost.setOpacity(255/2);
		barGhost.runAction(CCEaseSineOut.action(CCFadeTo.action(1.5f, 0)));
		schedule("startUpdate", .5f);
	}
	
	/**
	 * Clamps the shown fill so it never passes currentFill in the direction of the last feed,
	 * which lets the exact equality check in update end the animation. The clamp follows the
	 * subtracting flag, so movement the other way snaps straight to currentFill.
	 */
	private void setJuiceTo(float level) {
		if (enabled) {
			displayFill = level;
			if (subtracting ) {
				if (displayFill < currentFill) {
					displayFill = currentFill;
				}
			}
			else {
				if (displayFill > currentFill) {
					displayFill = currentFill;
				}
			}
			
			setBarLevel(displayFill / capacity);
		}
	}

	/**
	 * Jumps both values to fill at once, without animation and without touching the ghost bar.
	 */
	public void setToLevel(int fill) {
		if (enabled) {
			currentFill = fill;
			setJuiceTo(fill);
		}
	}


	/**
	 * Fill units per second that the solid bar moves.
	 */
	private static final float juiceRate = 8.0f;
	
	/**
	 * One-shot delay timer that hands over to the per-frame update while the meter is enabled.
	 */
	public void startUpdate(float dt) {
		unschedule("startUpdate");
		if (enabled) {
			schedule("update");
		}
	}
	
	/**
	 * Moves displayFill toward currentFill by juiceRate times dt: at 60 fps a step is about 0.13
	 * units, so a change of 4 takes about half a second.
	 */
	public void update(float dt) {
		
		
		if (!enabled) {
			unschedule("update");
			return;
		}
		
		if (displayFill < currentFill) {
			setJuiceTo(displayFill + (juiceRate * dt));
		}
		else if (displayFill > currentFill){
			setJuiceTo(displayFill - (juiceRate * dt));
		}
		
		
		if (displayFill == currentFill) {
			unschedule("update");
		}
		
		
	}

	
}
