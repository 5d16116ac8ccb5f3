/*
 * A worm that lives inside a fruit: it pops out or hides back in, jumps up to the fruit above,
 * falls, and then either lands, damages the player or dies. Its sprite sits in the shared sprite
 * sheet, while this node carries the schedules and mirrors position, scale and visibility onto the
 * sprite. jump or fallBackWithDelay sets a destination and schedules jumpStart or fallBack. Those
 * start a per-frame move, which applies gravity until the target is reached. moveComplete then
 * chooses between jumpComplete, which keeps falling, and fallComplete, which links the worm to its
 * new fruit or kills it and reports to BoardManager. staticConfiguration must run before any worm
 * is built, since the frame arrays and speeds start empty or zero.
 */
package com.lorroza.badapples.game.objects;

import com.lorroza.badapples.game.BoardManager;
import com.lorroza.badapples.game.records.PlayerData;
import com.lorroza.badapples.utils.DLog;
import com.lorroza.badapples.utils.Shaker;
import com.lorroza.badapples.utils.Utils;
import com.lorroza.badapples.utils.sounds.SoundManager;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;

public class Worm extends CCNode
{

	/**
	 * Sizes flyFrames, so the jump loop has this many frames.
	 */
	public static int WORM_FLY_FRAME_NUM = 3;
	/**
	 * Sizes popFrames; the last index is the fully emerged frame used as normalFrame.
	 */
	public static int WORM_POP_FRAME_NUM = 10;
	public static CGRect[] flyFrames = new CGRect[WORM_FLY_FRAME_NUM];
	public static CGRect[] popFrames = new CGRect[WORM_POP_FRAME_NUM];
	public static boolean staticInit = false;
	/**
	 * The four speeds stay 0 until staticConfiguration scales them; move treats them as units per
	 * second.
	 */
	public static int JUMP_SPEED = 0;
	public static int JUMP_UP_SPEED = 0;
	public static int FALL_SPEED = 0;
	public static int FALL_ACCEL = 0;
	public static CGRect normalFrame;

	/**
	 * Looks up one atlas rect per numbered frame name, 1-based, so index i holds the file numbered
	 * i+1.
	 */
	public static void staticConfiguration()
	{
		JUMP_SPEED = Utils.getScaledVal(250);
		JUMP_UP_SPEED = Utils.getScaledVal(300);
		FALL_SPEED = Utils.getScaledVal(800);
		FALL_ACCEL = Utils.getScaledVal(1800);
		for (int i = 0; i < WORM_FLY_FRAME_NUM; i++)
		{
			String frameLabel = "wrm_jmp" + Utils.getIntPath((i + 1)) + ".png";
			flyFrames[i] = Utils.getRectForFileName(frameLabel);
		}
		for (int i = 0; i < WORM_POP_FRAME_NUM; i++)
		{
			String frameLabel = "wrm_grw" + Utils.getIntPath((i + 1)) + ".png";
			popFrames[i] = Utils.getRectForFileName(frameLabel);
		}
		normalFrame = popFrames[WORM_POP_FRAME_NUM - 1];
	}

	@Override
	public String toString()
	{
		if (fruit == null)
		{
			return "Worm in (null)";
		} else
		{
			return "Worm in " + fruit;
		}
	}

	CGRect getNormalFrame()
	{
		return normalFrame;
	}

	public static Worm wormWithFruit(Fruit pfru)
	{
		return new Worm(pfru);
	}

	/**
	 * Puts the sprite into the shared sheet at z 60, offset (3, -10) from the fruit, and builds
	 * three animations at 35 ms per frame; the worm starts undefined and shows no animation until
	 * peekOut or peekIn.
	 */
	public Worm(Fruit pfru)
	{
		fruit = pfru;
		sprite = BASprite.sprite(BoardManager.genSS, popFrames[0]);
		BoardManager.genSS.addChild(sprite, 60, Effect.EFFECT_TAG);
		setPosition(CGPoint.ccpAdd(fruit.getPosition(), CGPoint.ccp(3.0f, -10.0f)));
		CCAnimation anim = CCAnimation.animation("wormPop", 35 * 0.001f);
		for (int i = 0; i < WORM_POP_FRAME_NUM; i++)
		{
			anim.addFrame(BoardManager.genSS.getTexture(), popFrames[i]);
		}
		isFinished = false;
		peekOutAnimation = CCAnimate.action(anim, false);
		anim = CCAnimation.animation("wormPopIn", 35 * 0.001f);
		// Plays the grow frames backwards and stops before index 0, so the hide animation has 9 of
		// the 10 frames.
		for (int i = WORM_POP_FRAME_NUM - 1; i > 0; i--)
		{
			anim.addFrame(BoardManager.genSS.getTexture(), popFrames[i]);
		}
		peekInAnimation = CCAnimate.action(anim, false);
		anim = CCAnimation.animation("wormJump", 35 * 0.001f);
		for (int i = 0; i < WORM_FLY_FRAME_NUM; i++)
		{
			anim.addFrame(BoardManager.genSS.getTexture(), flyFrames[i]);
		}
		// Loops until stopAllAnimations stops it, which jumpStart's callers rely on at each
		// landing.
		jumpAnimation = CCRepeatForever.action(CCAnimate.action(anim, false));
		willSkipJump = false;
		state = WormState.WORM_UNDEFINED;
		// Places the worm node beside the sheet so the node belongs to the same scene as its
		// sprite.
		BoardManager.genSS.getParent().addChild(this);
	}

	/**
	 * The fruit's back-reference is cleared only when it still points here, so a fruit already
	 * taken by another worm keeps that worm.
	 */
	public void cleanUp()
	{
		if (fruit != null)
		{
			if (fruit.worm == this)
			{
				fruit.worm = null;
			}
		}
		fruit = null;
		if (sprite != null)
		{
			sprite.removeFromParentAndCleanup(true);
		}
		sprite = null;
		removeFromParentAndCleanup(true);
	}

	/**
	 * Stops an animation only when the sprite is running it under its tag and it has not ended.
	 */
	public void stopAllAnimations()
	{
		if (sprite != null)
		{
			if (jumpAnimation != null
					&& sprite.getAction(jumpAnimation.getTag()) != null
					&& !jumpAnimation.isDone())
			{
				sprite.stopAction(jumpAnimation);
			}
			if (peekInAnimation != null
					&& sprite.getAction(peekInAnimation.getTag()) != null
					&& !peekInAnimation.isDone())
			{
				sprite.stopAction(peekInAnimation);
			}
			if (peekOutAnimation != null
					&& sprite.getAction(peekOutAnimation.getTag()) != null
					&& !peekOutAnimation.isDone())
			{
				sprite.stopAction(peekOutAnimation);
			}
		}
	}

	/**
	 * Returns early when already out, so repeated calls neither replay the animation nor spawn
	 * more dirt.
	 */
	public void peekOut()
	{
		if (state == WormState.WORM_OUT)
			return;
		if (fruit != null && fruit.cell != null)
		{
			fruit.cell.growDirtBack();
		}
		fruit.setPosition(fruit.getPosition());
		state = WormState.WORM_OUT;
		stopAllAnimations();
		if (fruit.type == Fruit.FruitType.UNDEFINED)
		{
			// Dirt burst in a 32-unit scaled square centred on the sprite.
			Effect.createDirtExplosionInRect(CGRect.make(
					sprite.getPosition().x - Utils.getScaledVal(16),
					sprite.getPosition().y - Utils.getScaledVal(16),
					Utils.getScaledVal(32), Utils.getScaledVal(32)), 12);
		}
		sprite.runAction(peekOutAnimation);
		this.sprite.getParent().reorderChild(sprite, 60);
	}

	public void peekIn()
	{
		if (state == WormState.WORM_IN)
			return;
		fruit.setPosition(fruit.getPosition());
		state = WormState.WORM_IN;
		stopAllAnimations();
		sprite.runAction(peekInAnimation);
		this.sprite.getParent().reorderChild(sprite, 60);
	}

	/**
	 * The state guard stops double counting. With showGhost the kill is recorded and the sprite
	 * hidden; without it the board registers an attack. Removal waits 0.2 s in finishDeath.
	 */
	public void die(boolean showGhost)
	{
		if (state == WormState.WORM_DIE)
			return;
		state = WormState.WORM_DIE;
		if (showGhost)
		{
			Effect.createWormDeathAt(sprite.getPosition());
			Effect.createWormGhostAt(sprite.getPosition());
			sprite.setVisible(false);
		}
		didDie = showGhost;
		if (didDie)
		{
			PlayerData.data().incrementGlobalStat(
					PlayerData.GlobalStatType.STAT_WORMS_KILLED);
			BoardManager.sharedBoardManager().wormDied();
		} else
		{
			BoardManager.sharedBoardManager().wormAttacked();
		}
		schedule("finishDeath", 0.2f);
	}

	public void finishDeath(float dt)
	{
		// Unscheduled first so the callback fires only once.
		unschedule("finishDeath");
		if (didDie)
		{
			SoundManager.playSoundEffect(SoundManager.SFX_WORM_DEATH, 0.05f);
		} else
		{
			SoundManager.playSoundEffect(SoundManager.SFX_WORM_ATTACK, 0.05f);
		}
		cleanUp();
	}

	public void die()
	{
		die(true);
	}

	/**
	 * Landing point worked out by fallFromCell or fallBack.
	 */
	CGPoint fallDest;
	/**
	 * Set for a fall that fallBack started, so fallComplete reports powerupComplete instead of
	 * wormComplete.
	 */
	boolean isFallingBack;
	boolean didDie;
	boolean isJumping;
	/**
	 * Set by fallBackWithDelay; it makes the next jump call a no-op and clears itself.
	 */
	boolean willSkipJump;
	CGPoint jumpDest;
	BASprite sprite;
	BASprite bigSprite;
	CCAnimate peekOutAnimation;
	CCAnimate peekInAnimation;
	CCRepeatForever jumpAnimation;
	public boolean isFinished;
	public Fruit fruit;
	/**
	 * Velocity in scaled units per second; only vy changes under gravity.
	 */
	float vx;
	float vy;
	WormState state;

	/**
	 * Scans from src itself along direction DOWN and stops at a next-row cell or one holding fruit.
	 * With no such cell, jumpDest must already be set.
	 */
	public void fallFromCell(Cell src)
	{
		DLog.i("      " + this + " falling from " + src);
		Cell dest = src;
		while (dest != null)
		{
			fallDest = dest.getPosition();

			if (dest.isNextRow || dest.fruit != null)
			{
				break;
			}
			dest = dest.getCellByDirection(Cell.DOWN);
		}
		// Reached only when every cell down the column is empty.
		if (dest == null)
		{
			DLog.i("        Falling off the board");
			// special case, fell off of board
			fallDest = CGPoint.ccp(jumpDest.x,
					BoardManager.sharedBoardManager().bottomY);
		} else
		{
			DLog.i("        Falling to " + dest);
			fallDest = dest.getPosition();
			// The worm takes the landing fruit now, but that fruit's worm link is set only in
			// fallComplete.
			fruit = dest.fruit;
		}
	}

	/**
	 * Returns 1 once the jump is planned. The cell above must hold a fruit whose worm, if any, is
	 * jumping. With no cell above, the SPECIAL neighbour is taken with no fruit check.
	 */
	private int jumpUp()
	{
		DLog.i("   Worm " + this + " is jumping");
		if (fruit != null && fruit.cell != null)
		{
			Cell src = fruit.cell;
			Cell dest = src.getCellByDirection(Cell.UP);
			if (dest == null)
			{
				dest = src.getCellByDirection(Cell.SPECIAL);
				if (dest == null)
				{
					DLog.w("     Can't jump - no place to jump to");
					return 0;
				}
			} else if (dest.fruit == null
					|| (dest.fruit.worm != null && !dest.fruit.worm.isJumping))
			{
				DLog.w("     Can't jump - destination has no fruit or already has non-jumping worm");
				return 0;
			}
			DLog.i("Jumping " + this);
			if (fruit.worm == this)
			{
				DLog.i("   removing fruit's worm reference");
				fruit.worm = null;
			}
			fruit = null;
			state = WormState.WORM_JUMP;
			vx = 0;
			// Straight up: vx stays 0, so move snaps x to the target column.
			vy = JUMP_UP_SPEED;
			jumpDest = dest.getPosition();
			isJumping = true;
			fallFromCell(dest);
		} else
		{
			DLog.w("     Can't jump - no fruit or fruit has no cell");
			return 0;
		}
		return 1;
	}

	/**
	 * Switches to the looping jump frames, lifts the sprite to z 80 above the fruits, and starts
	 * per-frame motion.
	 */
	public void jumpStart(float dt)
	{
		unschedule("jumpStart");
		state = WormState.WORM_JUMP;
		stopAllAnimations();
		sprite.runAction(jumpAnimation);
		this.sprite.getParent().reorderChild(sprite, 80);
		SoundManager.playSoundEffect(SoundManager.SFX_WORM_JUMP, 0.05f);
		DLog.i(" scheduling move");
		schedule("move");
	}

	/**
	 * Physics state is set right away by jumpUp, but visible motion starts after afterDelay.
	 */
	int jump(float afterDelay)
	{
		DLog.i("Worm jumping");
		if (isFinished)
			return 0;
		if (willSkipJump)
		{
			willSkipJump = false;
			return 0;
		}
		if (isJumping || state == WormState.WORM_JUMP || fruit == null
				|| fruit.cell == null)
		{
			return 0;
		}
		if (jumpUp() == 0)
			return 0;
		// Clears any pending start so only one jumpStart runs.
		unschedule("jumpStart");
		schedule("jumpStart", afterDelay);
		return 1;
	}

	/**
	 * A second call while already falling only ends the powerup; otherwise the scan starts one
	 * cell down, so the worm falls to the first next-row cell or fruit below its own.
	 */
	public void fallBack(float dt)
	{
		DLog.e("   Worm " + this + " falling back");
		unschedule("jumpStart");
		unschedule("fallBack");
		if (isFallingBack)
		{
			DLog.w("     Worm won't fall back because it is already falling back");
			BoardManager.sharedBoardManager().powerupComplete(fruit, false);
		} else
		{
			if (fruit == null || fruit.cell == null)
			{
				DLog.w("     Worm won't fall back because it has no fruit/ cell");
				return;
			}
			isFallingBack = true;
			if (fruit.worm == this)
			{
				DLog.i("     Removing fruit's worm reference");
				fruit.worm = null;
			}
			fruit.checkScared();
			if (fruit.type == Fruit.FruitType.UNDEFINED)
			{
				Shaker.shakerForTarget(this, 0.25f, CGPoint.ccp(3, 5));
			}
			// Unlike fallFromCell, the scan starts one cell along direction DOWN, not at the current
			// cell.
			Cell dest = fruit.cell.getCellByDirection(Cell.DOWN);
			while (dest != null)
			{
				if (dest.isNextRow || dest.fruit != null)
				{
					break;
				}
				dest = dest.getCellByDirection(Cell.DOWN);
			}
			if (dest == null)
			{
				// it fell off the screen
				DLog.i("          Fell off the screen");
				// Straight down its column: a worm restored from a save has never jumped, so it
				// has no jumpDest.
				fallDest = CGPoint.ccp(fruit.cell.getPosition().x,
						BoardManager.sharedBoardManager().bottomY);
				fruit = null;
			} else
			{
				DLog.i("Fell onto " + dest);
				fallDest = dest.getPosition();
				fruit = dest.fruit;
			}
			state = WormState.WORM_FALL;
			this.sprite.getParent().reorderChild(sprite, 80);
			SoundManager.playSoundEffect(SoundManager.SFX_WORM_JUMP, 0.05f);
			stopAllAnimations();

			schedule("move");
		}
	}

	int fallBackWithDelay(float afterDelay)
	{
		// Set even when the method returns 0 below, so one later jump is still skipped.
		willSkipJump = true;
		unschedule("fallBack");
		if (fruit.type == Fruit.FruitType.UNDEFINED)
			return 0;
		DLog.e("   Worm " + this + " will fall back in " + afterDelay);
		schedule("fallBack", afterDelay);
		return 1;
	}

	private void jumpComplete()
	{
		DLog.i("  --> jumpComplete");
		// The worm keeps moving in the same schedule, now towards fallDest.
		state = WormState.WORM_FALL;
		isJumping = false;

		schedule("move");
	}

	/**
	 * Four outcomes. With no fruit, the worm fell off, scores and dies. On a locked fruit with a
	 * free fruit above, it stays unfinished so it can jump again. On an ordinary fruit it settles
	 * and peeks out. On the next row it damages the player.
	 */
	private void fallComplete()
	{
		DLog.i("   fallComplete " + this);
		boolean wasFalling = isFallingBack;
		isJumping = false;
		isFallingBack = false;
		// Reset to false only in the locked-fruit branch.
		isFinished = true;
		if (fruit == null)
		{
			DLog.i("    XX Worm will die");
			// worm died
			BoardManager.sharedBoardManager().scored(1, Fruit.FruitType.RED, 1,
					CGPoint.ccp(sprite.getPosition().x,
							BoardManager.sharedBoardManager().bottomScoreY));
			die(true);
			if (wasFalling)
			{
				BoardManager.sharedBoardManager().powerupComplete(fruit, false);
			} else
			{
				BoardManager.sharedBoardManager().wormComplete(fruit);
			}
		} else if (!wasFalling
				&& fruit.isLocked
				&& fruit.cell.getCellByDirection(Cell.UP) != null
				&& fruit.cell.getCellByDirection(Cell.UP).fruit != null
				&& fruit.cell.getCellByDirection(Cell.UP).fruit.worm == null)
		{
			// jumped to locked fruit
			isFinished = false;
			fruit.worm = this;
			peekOut();
			BoardManager.sharedBoardManager().wormComplete(fruit);
		} else if (fruit != null && !fruit.cell.isNextRow)
		{
			// landed on fruit
			DLog.i("    XX Worm is done");
			fruit.worm = this;
			fruit.checkScared();
			peekOut();
			if (wasFalling)
			{
				BoardManager.sharedBoardManager().powerupComplete(fruit, false);
			} else
			{
				BoardManager.sharedBoardManager().wormComplete(fruit);
			}
		} else
		{
			DLog.i("    XX Worm DAMAGE");
			// landed on next row
			die(false);
			if (wasFalling)
			{
				BoardManager.sharedBoardManager().powerupComplete(fruit, false);
			} else
			{
				BoardManager.sharedBoardManager().wormComplete(fruit);
			}
		}
	}

	private void moveComplete()
	{
		DLog.i(" Worm:moveComplete");
		unschedule("move");
		switch (state)
		{
		case WORM_JUMP:
			// Equal heights mean the fall scan stopped at the jump target itself, so there is no
			// fall phase.
			if (jumpDest.y == fallDest.y)
			{
				fallComplete();
			} else
			{
				jumpComplete();
			}
			break;
		case WORM_FALL:
			fallComplete();
			break;
		default:
			break;
		}

	}

	/**
	 * Example before scaling: vy starts at 300 and loses 1800 per second, so it turns negative
	 * after about 0.17 s at a rise of 25. If the target is still above, the first descending tick
	 * snaps y up to it. The fall speed is capped at 800.
	 */
	public void move(float dt)
	{
		boolean isComplete = true;
		CGPoint pos = getPosition();
		CGPoint target;
		switch (state)
		{
		case WORM_JUMP:
			target = jumpDest;
			break;
		case WORM_FALL:
			target = fallDest;
			break;
		default:
			// Other states have no target and finish as soon as vy is negative and y is at or
			// below 0.
			target = CGPoint.zero();
		}
		vy -= FALL_ACCEL * dt;
		if (vy < -FALL_SPEED)
		{
			this.vy = -FALL_SPEED;
		}
		pos.x += vx * dt;
		pos.y += vy * dt;
		// with no horizontal speed the worm snaps to the target column
		if (vx != 0
				&& !((vx < 0 && pos.x <= target.x)
						|| (vx > 0 && pos.x >= target.x)))
		{
			isComplete = false;
		} else
		{
			pos.x = target.x;
			vx = 0;
		}
		// Arrival needs a downward velocity, so a worm still rising never completes.
		if (vy < 0 && pos.y <= target.y)
		{
			pos.y = target.y;
		} else
		{
			isComplete = false;
		}
		this.setPosition(pos);
		if (isComplete)
		{
			moveComplete();
		}
	}

	/**
	 * The sprite lives in the sheet, not under this node, so each override forwards the change to
	 * it.
	 */
	@Override
	public void setVisible(boolean pvisible)
	{
		this.sprite.setVisible(pvisible);
		super.setVisible(pvisible);
	}

	@Override
	public void setPosition(CGPoint pnt)
	{
		this.sprite.setPosition(pnt);
		super.setPosition(pnt);
	}

	@Override
	public void setScale(float scale)
	{
		super.setScale(scale);
		this.sprite.setScale(scale);
	}

}
