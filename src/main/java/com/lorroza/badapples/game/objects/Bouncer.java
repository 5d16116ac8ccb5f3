/*
 * A short-lived Effect sprite is thrown at an angle and moved each frame by updatePhysics, which
 * launchWithVelocity schedules. bouncerOfType picks the frame and sheet, the constructor sets a
 * floor height from the board's cell size, and the launch sets the starting velocity. Dirt spins,
 * bounces off the floor losing speed, fades after 0.75 s and is cleaned up at 1.25 s. The eggplant
 * plays a short hop animation and only falls under gravity.
 */
package com.lorroza.badapples.game.objects;

import com.badlogic.gdx.math.MathUtils;
import com.lorroza.badapples.game.BoardManager;
import com.lorroza.badapples.utils.Utils;
import com.lorroza.badapples.utils.cocosplus.CCAnimationCache;

import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCSpriteSheet;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;

public class Bouncer extends Effect {
	public enum BouncerType {
		BOUNCER_DIRT, BOUNCER_EGGPLANT
	}

	private final static float FRICTION = 0.65f;
	private final static float BOUNCINESS = 0.8f;
	private final static int GRAVITY = 2500;
	private final static int TERMINAL_VELOCITY = -800;

	private float floorY;

	BouncerType type;
	CGPoint velocity;

	public static Bouncer bouncerOfType(BouncerType type) {
		CGRect r;
		CCSpriteSheet SS;
		switch (type) {
		default:
		case BOUNCER_DIRT:
			// The cast turns Math.random()*2+1 into 1 or 2, choosing between two dirt frames.
			r = Utils.getRectForFileName("dirt" + Utils.getIntPath((int) (Math.random() * 2 + 1)) + ".png",
					"Image/Sheets/General Game/sheet_gen");
			SS = BoardManager.genSS;
			break;
		case BOUNCER_EGGPLANT:
			r = Utils.getRectForFileName("obj_egg_pu.png");
			SS = BoardManager.regionSS;
			break;
		}
		return new Bouncer(SS, r, type);
	}

	protected Bouncer(CCSpriteSheet spriteSheet, CGRect rect, BouncerType ptype) {
		super(spriteSheet, rect);
		type = ptype;

		switch (type) {
		case BOUNCER_DIRT:
		default:
			// Example: a cellSize of 40 puts the dirt floor at y -20.
			floorY = -BoardManager.safeBoardManager().cellSize * .5f;
			break;
		case BOUNCER_EGGPLANT:
			floorY = -BoardManager.safeBoardManager().cellSize;
			break;
		}

	}

	public void launchWithVelocity(float linearVel, float angle) {
		// The angle is in degrees, so 500 at 90 gives a velocity of about (0, 500).
		float rads = MathUtils.degreesToRadians * angle;
		velocity = CGPoint.zero();
		velocity.x = MathUtils.cos(rads) * linearVel;
		velocity.y = MathUtils.sin(rads) * linearVel;
		// schedule finds the step method by this name, so it must match updatePhysics.
		schedule("updatePhysics");

		if (type == BouncerType.BOUNCER_DIRT) {
			setRotation(MathUtils.random() * 360);

			CCIntervalAction delay, fade, seq;
			delay = CCDelayTime.action(0.75f);
			fade = CCFadeTo.action(0.5f, 0);
			seq = CCSequence.actions(delay, fade);
			runAction(seq);

			// The 1.25 s matches the 0.75 s delay plus the 0.5 s fade.
			cleanUpIn(1.25f);
		} else {
			// set the animation
			final int animFrames = 3;
			// Three frames share 0.25 s, about 0.083 s each.
			final float animDelay = 0.25f / animFrames;
			final String animName = "eggJumpAnim";
			CCAnimationCache mgr = CCAnimationCache.sharedAnimationCache();
			CCAnimation anim = mgr.animationByName(animName);
			// If missing load it
			if (anim == null) {
				anim = CCAnimation.animation(animName, animDelay);
				for (int i = 0; i < animFrames; i++) {
					Utils.addFrameToAnim(anim, BoardManager.regionSS, "obj_egg_pu", i + 1);
				}
				Utils.addFrameToAnim(anim, BoardManager.regionSS, "obj_egg_pu.png");
				mgr.addAnimation(anim, animName);
			}
			CCAnimate spriteAnim = CCAnimate.action(anim, false);
			runAction(spriteAnim);
		}
	}

	public void updatePhysics(float dt) {
		// Position moves with the velocity from before this frame's gravity is applied.
		CGPoint newPos = CGPoint.ccpAdd(getPosition(), CGPoint.ccp(velocity.x * dt, velocity.y * dt));

		if ((type == BouncerType.BOUNCER_DIRT) && (newPos.y < floorY)) {
			// Reflects the overshoot. For example, floor -20 and new y -30 give -20 + 10*0.8 =
			// -12. A y velocity of -400 then becomes 320, and x keeps 65%.
			newPos.y = floorY + (floorY - newPos.y) * BOUNCINESS;
			if (velocity.x > 0) {
				setRotation(getRotation() + MathUtils.random() * 60);
			} else {
				setRotation(getRotation() - MathUtils.random() * 60);
			}

			velocity.x *= FRICTION;
			velocity.y *= -BOUNCINESS;
		}
		// Apply gravity
		velocity.y -= GRAVITY * dt;
		if (velocity.y < TERMINAL_VELOCITY) {
			velocity.y = TERMINAL_VELOCITY;
		}
		setPosition(newPos);
	}
}
