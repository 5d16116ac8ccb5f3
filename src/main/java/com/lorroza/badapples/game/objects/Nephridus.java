/*
 * Drives a board boss that rises in a random non-empty column, blinks, turns mad, then jumps up
 * the column eating fruit before sinking and moving to another column. The board calls update()
 * once per step; it returns 1 only when it has started an animated action. That action's closing
 * callback (riseComplete, jumpPostComplete or retreatComplete) reports back through bossComplete.
 * Hits and shakes run in two stages: the probe methods and damageFrom register the attack, then a
 * scheduled damage or shake call animates it and ends in damageComplete or stun, which report
 * through powerupComplete. staticConfiguration must run before any instance animates, because it
 * fills the shared animation cache and the static rects.
 */
package com.lorroza.badapples.game.objects;

import com.badlogic.gdx.math.MathUtils;
import com.lorroza.badapples.game.BoardManager;
import com.lorroza.badapples.game.BoardManager.RegionType;
import com.lorroza.badapples.game.objects.Fruit.GraphicType;
import com.lorroza.badapples.game.objects.Fruit.OverlayType;
import com.lorroza.badapples.game.records.RecordsManager;
import com.lorroza.badapples.utils.DLog;
import com.lorroza.badapples.utils.Shaker;
import com.lorroza.badapples.utils.Utils;
import com.lorroza.badapples.utils.cocosplus.CCAnimationCache;
import com.lorroza.badapples.utils.sounds.SoundManager;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

public class Nephridus extends CCNode {
	/**
	 * Keys into the shared animation cache; staticConfiguration builds each entry and instances
	 * look them up by these names.
	 */
	private static final String NEPH_ANIM_RISE = "NEPH_ANIM_RISE";
	private static final String NEPH_ANIM_HIT = "NEPH_ANIM_HIT";
	private static final String NEPH_ANIM_SINK = "NEPH_ANIM_SINK";
	private static final String NEPH_ANIM_MAD = "NEPH_ANIM_MAD";
	
	private static final String NEPH_ANIM_JUMP_PRE = "NEPH_ANIM_JUMP_PRE";
	private static final String NEPH_ANIM_JUMP = "NEPH_ANIM_JUMP";
	private static final String NEPH_ANIM_JUMP_POST = "NEPH_ANIM_JUMP_POST";
	
	private static final String NEPH_ANIM_STUN = "NEPH_ANIM_STUN";
	private static final String NEPH_ANIM_DEATH = "NEPH_ANIM_DEATH";
	
	/**
	 * The rects are read once by staticConfiguration; jumpTexHeight is set when a jump sprite is
	 * created and jumpCropY on every jumpStart, and jumpUpdate reads both.
	 */
	private static CGRect jumpRect;
	private static CGRect blinkRect;
	private static CGRect normRect;
	private static CGRect dirtTopRect;
	private static float jumpTexHeight;
	private static float jumpCropY;
	
	/**
	 * strength is how many wormAttacked calls one jump makes at its peak; count counts update
	 * calls since rising and is compared with spacing to time the mad face and the jump.
	 */
	int strength;
	public int hp;
	int count;
	int spacing;
	/**
	 * Stays -1 until the first placement picks a real column from 0 to 4.
	 */
	int thisColumn;
	boolean vulnerable;
	boolean isHit;
	boolean isStunned;
	boolean isShaking;
	boolean isUnderground;
	boolean active;
	/**
	 * stunCount is counted down by update while stunned, starting from stunDelay.
	 */
	int stunCount;
	int stunDelay;
	/**
	 * powerup() returns true on every powerupSpacing-th call, with powerupCount as the running
	 * counter.
	 */
	int powerupCount;
	int powerupSpacing;
	BASprite dirtTop;
	
	float shakeDelay;
	
	/**
	 * Recorded by damageFrom and consumed by damage after its delay; activeDamage is reset to 0
	 * once applied.
	 */
	Fruit.PowerupType damageType;
	Fruit.GraphicType attackerType;
	int activeDamage;
	
	/**
	 * sprite is the visible body on genSS; jump is a separate sprite that exists only between
	 * jumpStart and jumpComplete.
	 */
	BASprite sprite;
	BASprite jump;
	
	/**
	 * Each animation is built only if the cache lacks it, so repeated calls reuse the cached
	 * entries instead of rebuilding them.
	 */
	public static void staticConfiguration() {
		String name;
		CCAnimation anim;
		int i;
		
		name = NEPH_ANIM_RISE;
		anim = CCAnimationCache.sharedAnimationCache().animationByName(name);
		if (anim == null) {
			// At 0.06 s per frame, the 10 frames make a 0.6 s rise.
			anim = CCAnimation.animation(name, 0.06f);
			
			for(i = 1; i <= 10; i++) {
				Utils.addFrameToAnim(anim, BoardManager.genSS, "nep_grw", i);
			}
			CCAnimationCache.sharedAnimationCache().addAnimation(anim, name);
		}
		
		name = NEPH_ANIM_HIT;
		anim = CCAnimationCache.sharedAnimationCache().animationByName(name);
		if (anim == null) {
			anim = CCAnimation.animation(name, 0.06f);
			
			for(i = 1; i <= 3; i++) {
				Utils.addFrameToAnim(anim, BoardManager.genSS, "nep_hit", i);
			}
			CCAnimationCache.sharedAnimationCache().addAnimation(anim, name);
		}
		
		// Sinking plays grow frames 10 to 8, then 11 to 13, then 3 down to 1, nine frames in all.
		name = NEPH_ANIM_SINK;
		anim = CCAnimationCache.sharedAnimationCache().animationByName(name);
		if (anim == null) {
			anim = CCAnimation.animation(name, 0.06f);
			
			for(i = 10; i >= 8; i--) {
				Utils.addFrameToAnim(anim, BoardManager.genSS, "nep_grw", i);
			}
			
			for(i = 11; i <= 13; i++) {
				Utils.addFrameToAnim(anim, BoardManager.genSS, "nep_grw", i);
			}
			
			for(i = 3; i >= 1; i--) {
				Utils.addFrameToAnim(anim, BoardManager.genSS, "nep_grw", i);
			}
			CCAnimationCache.sharedAnimationCache().addAnimation(anim, name);
		}
		
		name = NEPH_ANIM_MAD;
		anim = CCAnimationCache.sharedAnimationCache().animationByName(name);
		if (anim == null) {
			anim = CCAnimation.animation(name, 0.06f);
			// The mad face starts with the unnumbered nep_mad frame, followed by its two numbered
			// frames.
			anim.addFrame(BoardManager.genSS.getTexture(), Utils.getRectForFileName("nep_mad.png"));
			Utils.addFrameToAnim(anim, BoardManager.genSS, "nep_mad", 1);
			Utils.addFrameToAnim(anim, BoardManager.genSS, "nep_mad", 2);
			CCAnimationCache.sharedAnimationCache().addAnimation(anim, name);
		}
		
		/******JUMP********/
		
		name = NEPH_ANIM_JUMP_PRE;
		// The pre-jump animation shares its first six frames with sinking, then adds dirt frames 1
		// to 4; the post-jump animation plays those in reverse back to grow frame 1.
		anim = CCAnimationCache.sharedAnimationCache().animationByName(name);
		if (anim == null) {
			anim = CCAnimation.animation(name, 0.06f);
			
			for(i = 10; i >= 8; i--) {
				Utils.addFrameToAnim(anim, BoardManager.genSS, "nep_grw", i);
			}
			
			for(i = 11; i <= 13; i++) {
				Utils.addFrameToAnim(anim, BoardManager.genSS, "nep_grw", i);
			}
			
			for(i = 1; i <= 4; i++) {
				Utils.addFrameToAnim(anim, BoardManager.genSS, "nep_drt", i);
			}
			CCAnimationCache.sharedAnimationCache().addAnimation(anim, name);
		}
		
		name = NEPH_ANIM_JUMP;
		anim = CCAnimationCache.sharedAnimationCache().animationByName(name);
		if (anim == null) {
			// Four frames at about 0.067 s each; jumpStart loops this for as long as the jump
			// sprite lives.
			anim = CCAnimation.animation(name, 0.06667f);
			
			for(i = 1; i <= 4; i++) {
				Utils.addFrameToAnim(anim, BoardManager.genSS, "nep_jmp", i);
			}
			CCAnimationCache.sharedAnimationCache().addAnimation(anim, name);
		}
		
		name = NEPH_ANIM_JUMP_POST;
		anim = CCAnimationCache.sharedAnimationCache().animationByName(name);
		if (anim == null) {
			anim = CCAnimation.animation(name, 0.06f);
			
			for(i = 4; i >= 1; i--) {
				Utils.addFrameToAnim(anim, BoardManager.genSS, "nep_drt", i);
			}
			
			for(i = 3; i >= 1; i--) {
				Utils.addFrameToAnim(anim, BoardManager.genSS, "nep_grw", i);
			}
			CCAnimationCache.sharedAnimationCache().addAnimation(anim, name);
		}
		
		/******STUN*******/
		
		name = NEPH_ANIM_STUN;
		anim = CCAnimationCache.sharedAnimationCache().animationByName(name);
		if (anim == null) {
			// Slower frames at 0.12 s; stun repeats this until retreat stops the sprite's actions.
			anim = CCAnimation.animation(name, 0.12f);
			
			for(i = 1; i <= 6; i++) {
				Utils.addFrameToAnim(anim, BoardManager.genSS, "nep_stn", i);
			}
			CCAnimationCache.sharedAnimationCache().addAnimation(anim, name);
		}
		
		/********DEATH********/
		
		name = NEPH_ANIM_DEATH;
		anim = CCAnimationCache.sharedAnimationCache().animationByName(name);
		if (anim == null) {
			anim = CCAnimation.animation(name, 0.12f);
			
			for(i = 1; i <= 11; i++) {
				Utils.addFrameToAnim(anim, BoardManager.genSS, "nep_die", i);
			}
			CCAnimationCache.sharedAnimationCache().addAnimation(anim, name);
		}
		
		// normRect is the last rise frame and serves as the open-eyed resting texture, and
		// blinkRect is swapped in by closeEyes.
		jumpRect = Utils.getRectForFileName("nep_jmp01.png");
		blinkRect = Utils.getRectForFileName("nep_b.png");
		normRect = Utils.getRectForFileName("nep_grw10.png");
		dirtTopRect = Utils.getRectForFileName("nep_drt04a.png");
	}
	
	/**
	 * Stats scale with the region ordinal. Ordinal 0 gives hp 3, spacing 9, stunDelay 6 and
	 * powerupSpacing 2; ordinal 2 gives hp 5, spacing 5, stunDelay 4 and powerupSpacing 4.
	 */
	public void configureForRegion(RegionType region) {
		active = true;
		
		vulnerable = false;
		isHit = false;
		
		hp = region.ordinal() + 3;
		strength = 1;
		
		spacing = 9 - (region.ordinal() * 2);
		count = 0;
		
		thisColumn = -1;
		
		stunDelay = 6 - region.ordinal(); // 6, 5  4
		
		powerupSpacing = region.ordinal() + 2; //2, 3  4
		// Starting one below the spacing makes the first powerup() call return true.
		powerupCount = powerupSpacing - 1;
		
		DLog.i("Nephridus hp: " + hp + " strength: " + strength + " spacing: " + spacing + " powerup spacing: " + powerupSpacing);
		
		// The body sprite is created once at z 60 with an empty rect and reused across
		// configurations; animations supply its frames.
		if (sprite == null) {
			sprite = BASprite.sprite(BoardManager.genSS, CGRect.make(0.0f, 0.0f, 0.0f, 0.0f));
			BoardManager.genSS.addChild(sprite, 60);
		}
		sprite.flipX_ = false;
		sprite.setVisible(false);
	}
	
	/**
	 * With active false, update returns 0 and settleInNewColumn does nothing.
	 */
	public void disable() {
		active = false;
		sprite.setVisible(false);
	}
	
	/**
	 * In REGION_3 after death, the sprite keeps the offset of 20 units sideways and 5 down that
	 * damage gives the death animation, mirrored when flipped; otherwise it follows the node
	 * exactly.
	 */
	@Override
	public void setPosition(CGPoint pos) {
		super.setPosition(pos);
		
		if ((hp == 0) && (BoardManager.sharedBoardManager().currRegion == RegionType.REGION_3))  {
			if (sprite.flipX_) {
				sprite.setPosition(CGPoint.ccpAdd(pos, CGPoint.ccp(20.0f, -5.0f)));
			}
			else {
				sprite.setPosition(CGPoint.ccpAdd(pos, CGPoint.ccp(-20.0f, -5.0f)));
			}
		}
		else {
			sprite.setPosition(pos);
		}
	}
	
	/**
	 * Resets every per-visit flag and hides the body, so the next update finds the sprite
	 * invisible and rises.
	 */
	private void forceInNewColumn(int column) {
		thisColumn = column;
		isUnderground = false;
		
		setPosition(BoardManager.sharedBoardManager().getBossPosForColumn(thisColumn));
		setVisible(false);
		count = 0;
		sprite.setVisible(false);
		vulnerable = false;
		
		isStunned = false;
		isShaking = false;
		isHit = false;
	}
	
	/**
	 * When update calls this with isUnderground set and all picks fail, the early return leaves
	 * isUnderground set, so update returns 0 and tries again on its next call.
	 */
	private void settleInNewColumn() {
		if (!active) return;
		int safety = 0;
		int lastColumn = thisColumn;
		
		do {
			// Random column from 0 to 4. A new pick is made while it equals the last column or
			// that column is empty, at most 41 picks.
			thisColumn = (int) (Math.random() * 5);
			
			if (safety++ > 40) return;
			
		} while ((thisColumn == lastColumn) || BoardManager.sharedBoardManager().isColumnEmpty(thisColumn));
		forceInNewColumn(thisColumn);
	}
	
	/**
	 * Column 4 is forced without the empty-column check; rise then ends in riseComplete and
	 * bossComplete.
	 */
	public void endOfGamePeek() {
		forceInNewColumn(4);
		rise();
	}
	
	public void intro() {
		settleInNewColumn();
	}
	
	/**
	 * True only while the boss is above ground and has been marked vulnerable by update.
	 */
	public boolean isInColumn(int col) {
		if (isUnderground || !vulnerable) return false;
		
		return col == thisColumn;
	}
	
	/**
	 * Plays the rumble and bursts dirt in a scaled 32-by-32 square centred on the node.
	 */
	private void rumbleDirt() {
		SoundManager.playSoundEffect(SoundManager.SFX_BOSS_RUMBLE, 0.05f);
		Effect.createDirtExplosionInRect(CGRect.make(getPosition().x - Utils.getScaledVal(16), getPosition().y - Utils.getScaledVal(16), Utils.getScaledVal(32), Utils.getScaledVal(32)), 12);
	}
	
	/**
	 * One step of the boss state machine; each path that returns 1 has started an action whose
	 * callback ends in bossComplete.
	 */
	public int update() {
		
		if (!active) {
			return 0;
		}
		
		// With stunDelay 6, the first six stunned calls count stunCount down to 0 and return 0,
		// and the seventh retreats.
		if (isStunned) {
			if (stunCount == 0) {
				isStunned = false;
				retreat();
				return 1;
			}
			stunCount--;
			
			return 0;
		}
		
		// A pending hit or shake sets isUnderground; a new column is tried here, and the boss
		// stays idle this step if none is found.
		if (isUnderground) {
			settleInNewColumn();
		}
		
		if (isUnderground) return 0;
		
		// Leaves a column once it has emptied, since there is nothing left to eat.
		if (BoardManager.sharedBoardManager().isColumnEmpty(thisColumn)) {
			count = 0;
			retreat();
			return 1;
		}
		
		count++;
		vulnerable = true;
		
		// The count incremented above is overwritten to 1, so counting restarts from the rise.
		if (!sprite.getVisible()) {
			count = 1;
			rise();
			return 1;
		}
		
		// With spacing 9, the calls after rising take count from 2 to 8: the mad face shows at 8
		// and the jump starts at 9.
		if (count == (spacing-1)) {
			setBlinking(false);
			
			sprite.stopAllActions();
			sprite.runAction(CCAnimate.action(CCAnimationCache.sharedAnimationCache().animationByName(NEPH_ANIM_MAD), false));
		}
		else if (count == spacing) {
			count = 0;
			jump();
			return 1;
		}
		
		return 0;
	}
	
	/**
	 * Stopping actions first keeps an earlier sink or stun sequence from firing its callback after
	 * the rise.
	 */
	private void rise() {
		sprite.setVisible(true);
		sprite.stopAllActions();
		CCCallFunc call = CCCallFunc.action(this, "riseComplete");
		CCIntervalAction anim = CCAnimate.action(CCAnimationCache.sharedAnimationCache().animationByName(NEPH_ANIM_RISE), false);
		CCIntervalAction seq = CCSequence.actions(anim, call);
		sprite.runAction(seq);
		
		rumbleDirt();
	}
	
	/**
	 * Runs once the rise animation ends: blinking starts and the board is told the boss step is
	 * done.
	 */
	public void riseComplete() {
		setBlinking(true);
		BoardManager.sharedBoardManager().bossComplete();
	}
	
	/**
	 * Plays the pre-jump animation on the body, then jumpStart launches the separate jump sprite.
	 */
	private void jump() {
		setBlinking(false);
		
		sprite.stopAllActions();
		CCCallFunc call = CCCallFunc.action(this, "jumpStart");
		CCIntervalAction anim = CCAnimate.action(CCAnimationCache.sharedAnimationCache().animationByName(NEPH_ANIM_JUMP_PRE), false);
		CCIntervalAction seq = CCSequence.actions(anim, call);
		sprite.runAction(seq);
		
		SoundManager.playSoundEffect(SoundManager.SFX_BOSS_ATTACK, 0.01f);
		
		rumbleDirt();
	}
	
	/**
	 * Scheduled every frame during a jump. It reveals the jump sprite as it rises past the crop
	 * line, then eats fruit at its top edge.
	 */
	public void jumpUpdate(float dt) {
		if (jump != null) {
			//crop y = 0 is bottom (fixed) and crop y = texture height is top
			
			//the sprite is anchored at the top, so the visible height grows with
			//the distance it has moved above the crop line
			
			CGRect rect = jump.getTextureRect();

			// Dividing by scaleY turns screen distance into texture rows; with scale 1 and the top
			// 30 units above the line, 30 rows show, clamped between 0 and the full texture
			// height.
			float cropY = (jump.getPosition().y - jumpCropY)/jump.getScaleY();
			
			if (cropY < 0 ) {
				cropY = 0;
			}
			else {
				if (cropY > jumpTexHeight) {
					cropY = jumpTexHeight;
				}
			}
			rect.size = CGSize.make(rect.size.width, cropY);
			jump.setTextureRect(rect);
			BoardManager.sharedBoardManager().eatFruitAtY(jump.getPosition().y, thisColumn);
		}
	}
	
	/**
	 * The jump sprite starts with its top on the crop line, half a cell below the node, so it
	 * begins fully cropped. It climbs 9.5 cells in 1 s, calls jumpTop, comes back down and calls
	 * jumpComplete.
	 */
	public void jumpStart() {
		
		DLog.i("jumpStart!");
		
		int cellSize = BoardManager.sharedBoardManager().cellSize;
		
		if (jump == null) {
			jump = BASprite.sprite(BoardManager.genSS, jumpRect);
			// dirtTop sits at z 130, above the jump sprite at 80, so the worm appears to emerge
			// from beneath it.
			BoardManager.genSS.addChild(jump, 80, Effect.EFFECT_TAG); // z order 80 is under the dirt top
			
			jump.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));
			jump.setPosition(CGPoint.ccpSub(getPosition(), CGPoint.ccp(0, cellSize*0.5f)));
			
			jumpTexHeight = jump.getTextureRect().size.height;
		}
		
		if (dirtTop == null) {
			dirtTop = BASprite.sprite(BoardManager.genSS, dirtTopRect);
			BoardManager.genSS.addChild(dirtTop, 130, Effect.EFFECT_TAG);
			dirtTop.setPosition(getPosition());
		}
		
		jumpCropY = getPosition().y - cellSize * 0.5f;
		
		CCIntervalAction anim = CCAnimate.action(CCAnimationCache.sharedAnimationCache().animationByName(NEPH_ANIM_JUMP), false);
		CCRepeatForever repeat = CCRepeatForever.action(anim);
		jump.runAction(repeat);
		
		CCCallFunc call = CCCallFunc.action(this, "jumpTop");
		CCCallFunc call2 = CCCallFunc.action(this, "jumpComplete");
		CCIntervalAction up = CCMoveBy.action(1.0f, CGPoint.ccp(0.0f, cellSize * 9.5f));
		CCIntervalAction down = CCMoveBy.action(1.0f, CGPoint.ccp(0.0f, cellSize * -9.5f));
		
		CCIntervalAction seq = CCSequence.actions(up, call, down, call2);
		jump.runAction(seq);
		
		// Clearing all selectors also stops the blink timers before jumpDirt, every 0.15 s, and
		// jumpUpdate, every frame, start.
		unscheduleAllSelectors();
		schedule("jumpDirt", 0.15f);
		schedule("jumpUpdate");
	}
	
	public void jumpDirt(float dt) {
		Effect.createDirtExplosionInRect(CGRect.make(getPosition().x - Utils.getScaledVal(16), getPosition().y - Utils.getScaledVal(16), Utils.getScaledVal(32), Utils.getScaledVal(32)), 1);
	}
	
	/**
	 * Fires at the peak of the jump, once for each point of strength.
	 */
	public void jumpTop() {
		for (int i = 0; i < strength; i++) {
			BoardManager.sharedBoardManager().wormAttacked();
		}
	}
	
	/**
	 * Runs after the post-jump animation: hides the body, moves to a new column and reports the
	 * step done.
	 */
	public void jumpPostComplete() {
		sprite.setVisible(false);
		settleInNewColumn();
		
		BoardManager.sharedBoardManager().bossComplete();
	}
	
	/**
	 * Clears jumpDirt and jumpUpdate, then removes both jump sprites so the next jumpStart
	 * recreates them at the new column's position.
	 */
	public void jumpComplete() {
		unscheduleAllSelectors();
		CCCallFunc call = CCCallFunc.action(this, "jumpPostComplete");
		CCIntervalAction anim = CCAnimate.action(CCAnimationCache.sharedAnimationCache().animationByName(NEPH_ANIM_JUMP_POST), false);
		CCIntervalAction seq = CCSequence.actions(anim, call);
		sprite.runAction(seq);
		
		if (jump != null) {
			BoardManager.genSS.removeChild(jump, true);
			jump = null;
		}
		
		if (dirtTop != null) {
			BoardManager.genSS.removeChild(dirtTop, true);
			dirtTop = null;
		}
	}
	
	/**
	 * Hides the sunk body, picks a new column and ends the step through bossComplete.
	 */
	public void retreatComplete() {
		unschedule("retreatComplete");
		sprite.setVisible(false);
		settleInNewColumn();
		
		BoardManager.sharedBoardManager().bossComplete();
	}
	
	/**
	 * Plays the sink animation with dirt and sound; retreatComplete follows once it ends.
	 */
	public void retreat() {
		setBlinking(false);
		
		sprite.stopAllActions();
		
		rumbleDirt();
		
		CCCallFunc call = CCCallFunc.action(this, "retreatComplete");
		CCIntervalAction anim = CCAnimate.action(CCAnimationCache.sharedAnimationCache().animationByName(NEPH_ANIM_SINK), false);
		CCIntervalAction seq = CCSequence.actions(anim, call);
		sprite.runAction(seq);
	}
	
	/**
	 * A latch: only the first call after isHit was last cleared returns true.
	 */
	public boolean probeHit() {
		if (isHit) return false;
		isHit = true;
		return true;
	}
	
	/**
	 * The first exposed call claims the shake and returns true; later calls return false but keep
	 * the smallest delay, so delays of 0.4 then 0.2 leave shakeDelay at 0.2.
	 */
	public boolean probeShakeWithDelay(float delay) {
		if (!vulnerable || isUnderground) return false;
		
		if (!isShaking) {
			isShaking = true;
			shakeDelay = delay;
			return true;
		}
		
		if (delay < shakeDelay) {
			shakeDelay = delay;
		}
		
		return false;
	}
	
	/**
	 * Marking the boss underground makes isInColumn false and keeps update idle until shake fires
	 * after shakeDelay.
	 */
	public void startShake() {
		if (isShaking) {
			isUnderground = true;
			
			setBlinking(false);
			stopAllActions();
			unscheduleAllSelectors();
			schedule("shake", shakeDelay);
		}
	}
	
	/**
	 * update counts stunCount down before retreating; the stun loop runs until retreat stops the
	 * sprite's actions.
	 */
	public void stun() {
		stunCount = stunDelay;
		
		isShaking = false;
		isUnderground = false;
		isStunned = true;
		
		RecordsManager.sharedRecordsManager().unlockAward("906942");
		
		stopAllActions();
		setBlinking(false);
	
		CCIntervalAction anim = CCAnimate.action(CCAnimationCache.sharedAnimationCache().animationByName(NEPH_ANIM_STUN), false);
		CCRepeatForever repeat = CCRepeatForever.action(anim);
		
		sprite.runAction(repeat);
		
		BoardManager.sharedBoardManager().powerupComplete(null, false);
	}
	
	/**
	 * Shakes the node for 0.5 s and calls stun through a delay of the same length on the sprite.
	 */
	public void shake(float dt) {
		unschedule("shake");
		setBlinking(false);
		
		sprite.stopAllActions();
		Shaker.shakerForTarget(this, 0.5f, CGPoint.ccp(5, 5));
		CCCallFunc call = CCCallFunc.action(this, "stun");
		
		CCIntervalAction delay = CCDelayTime.action(0.5f);
		CCIntervalAction seq = CCSequence.actions(delay, call);
		sprite.runAction(seq);
	}
	
	/**
	 * Accepted only while the boss is exposed; because isUnderground is then set, further calls
	 * return false until damage has run.
	 */
	public boolean damageFrom(GraphicType attacker, float delay) {
		if (!vulnerable || isUnderground) return false;
		damageType = Fruit.powerupTypeFromGraphicType(attacker);
		attackerType = attacker;
		int damage = Fruit.bossDamageFromPowerupType(damageType);
		activeDamage = damage > activeDamage ? damage : activeDamage;
		
		isUnderground = true;
		unscheduleAllSelectors();
		schedule("damage", delay);
		return true;
	}
	
	/**
	 * At 0 hp the boss is disabled, but in REGION_3 its sprite is shown again so the final death
	 * frame stays on screen; otherwise it moves columns. Either way the board's powerup step ends
	 * here.
	 */
	public void damageComplete() {
		unschedule("damageComplete");
		
		sprite.setVisible(false);
		
		DLog.i("damage complete with hp " + hp);
		
		if (hp == 0) {
			disable();
			
			if (BoardManager.sharedBoardManager().currRegion == RegionType.REGION_3) {
				sprite.setVisible(true);
			}
			
			BoardManager.sharedBoardManager().willWin();
		}
		else {
			settleInNewColumn();
		}
		
		BoardManager.sharedBoardManager().powerupComplete(null, false);
	}
	
	/**
	 * Applies the registered hit after its delay, unlocks an award by bomb type, drains the boss
	 * meter and plays the hit or death animation.
	 */
	public void damage(float dt) {
		unschedule("damage");
		
		if (hp == 0) return;
		
		isUnderground = true;
		
		if (attackerType == GraphicType.FRUIT_GOLDEN) {
			Effect.createOverlayAt(getPosition(), OverlayType.OVERLAY_ELEC, BoardManager.hiFxSS);
		}
		
		switch (damageType) {
		case POWERUP_BOMB_SQUARE:
			RecordsManager.sharedRecordsManager().unlockAward("906912");
			break;
			
		case POWERUP_BOMB_CROSS:
			RecordsManager.sharedRecordsManager().unlockAward("906932");
			break;
			
		case POWERUP_BOMB_DROP:
			RecordsManager.sharedRecordsManager().unlockAward("906922");
			break;
			
		default:
			break;
		}
		
		// Damage is clamped to the remaining hp: hp 3 and activeDamage 5 give damage 3 and hp 0.
		int damage = activeDamage > hp ? hp : activeDamage;
		hp -= damage;
		BoardManager.sharedBoardManager().bossMeter.drain(damage);
		
		DLog.i("Neph hit for " + damage + " damage (" + activeDamage + " base) hp now " + hp);
		activeDamage = 0;
		
		// On the last hit point, spacing drops by one, so the mad face and the jump come one
		// update sooner.
		if (hp == 1) {
			spacing--;
		}
		
		setBlinking(false);
		sprite.stopAllActions();
		
		if (hp == 0) {
			SoundManager.stopBGM();
		}
		
		if ((hp == 0) && (BoardManager.sharedBoardManager().currRegion == RegionType.REGION_3)) {
			CCCallFunc call = CCCallFunc.action(this, "damageComplete");
			CCIntervalAction anim = CCAnimate.action(CCAnimationCache.sharedAnimationCache().animationByName(NEPH_ANIM_DEATH), false);
			CCIntervalAction seq = CCSequence.actions(anim, call);
			sprite.runAction(seq);
			
			// In column 0 the death animation is mirrored and offset to the right instead of the
			// left.
			if (thisColumn == 0) {
				sprite.flipX_ = true;
				sprite.setPosition(CGPoint.ccpAdd(getPosition(), Utils.getScaledCGPoint(20.0f, -5.0f)));
			}
			else {
				sprite.setPosition(CGPoint.ccpAdd(getPosition(), Utils.getScaledCGPoint(-20.0f, -5.0f)));
			}
		}
		else {
			CCCallFunc call = CCCallFunc.action(this, "damageComplete");
			CCIntervalAction anim = CCAnimate.action(CCAnimationCache.sharedAnimationCache().animationByName(NEPH_ANIM_HIT), false);
			CCIntervalAction anim2 = CCAnimate.action(CCAnimationCache.sharedAnimationCache().animationByName(NEPH_ANIM_SINK), false);
			CCIntervalAction seq = CCSequence.actions(anim, anim2, call);
			sprite.runAction(seq);
		}
		
		SoundManager.playSoundEffect(SoundManager.SFX_BOSS_HIT, 0.01f);
		
		rumbleDirt();
	}
	
	/**
	 * With powerupSpacing 3 and the counter at 2, calls return true, false, false, true, and so
	 * on.
	 */
	public boolean powerup() {
		powerupCount++;
		
		if (powerupCount == powerupSpacing) {
			powerupCount = 0;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Sets the counter so the very next powerup() call returns true again.
	 */
	public void powerupFailed() {
		powerupCount = powerupSpacing - 1;
	}
	
	/**
	 * Turning it on closes the eyes after a random 0 to 4.95 s; turning it off restores the open
	 * texture and cancels both timers.
	 */
	private void setBlinking(boolean onOrOff) {
		if (onOrOff) {
			float rand = MathUtils.random() * 4.9500003f;
			
			unschedule("closeEyes");
			schedule("closeEyes", rand);
			
			unschedule("openEyes");
		}
		else {
			sprite.setTextureRect(normRect);
			
			unschedule("closeEyes");
			unschedule("openEyes");
		}
	}
	
	/**
	 * The eyes stay closed for 0.1 s; openEyes then schedules the next close 4.95 s later, so the
	 * cycle repeats until blinking is turned off.
	 */
	public void closeEyes(float dt) {
		unschedule("closeEyes");
		unschedule("openEyes");
		
		sprite.setTextureRect(blinkRect);
		schedule("openEyes", 0.1f);
	}
	
	public void openEyes(float dt) {
		unschedule("closeEyes");
		unschedule("openEyes");
		
		sprite.setTextureRect(normRect);
		schedule("closeEyes", 4.9500003f);
	}
}
