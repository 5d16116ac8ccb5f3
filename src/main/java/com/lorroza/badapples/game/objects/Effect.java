/*
 * Effect is a sprite for short-lived visual effects such as blasts, pops, worm deaths, falling and
 * jumping power-ups, fireballs, bolts, glows and overlays. Each static factory makes an Effect on
 * one of the BoardManager sprite sheets and tags it EFFECT_TAG. It then fetches a named
 * CCAnimation from the shared cache, or builds and caches it, runs move, scale, tint or fade
 * actions, and usually calls cleanUpIn to remove the node later. Several factories read frame
 * arrays that staticConfiguration fills, so that method has to run first. The static cleanUp
 * removes every tagged node from the five sheets at once.
 */
package com.lorroza.badapples.game.objects;

import com.badlogic.gdx.math.MathUtils;
import com.lorroza.badapples.game.BoardManager;
import com.lorroza.badapples.utils.DLog;
import com.lorroza.badapples.utils.Utils;
import com.lorroza.badapples.utils.cocosplus.CCAnimationCache;
import com.lorroza.badapples.utils.cocosplus.CCColorTo;
import com.lorroza.badapples.utils.sounds.SoundManager;

import java.util.ArrayList;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.ease.CCEaseExponentialIn;
import org.cocos2d.actions.ease.CCEaseExponentialOut;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.instant.CCShow;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCRepeat;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteSheet;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.ccColor3B;

/**
 * The factories start most effects with a zero rect, so nothing shows until an animation or
 * setTextureRect sets a real frame.
 */
public class Effect extends BASprite {
  /**
   * Tag set on every node the factories add, including Bouncers and overlays, so cleanSS can find
   * them among the other children of a shared sheet.
   */
  public static final int EFFECT_TAG = 667;
  /**
   * Frame counts that size the static rect arrays and bound the loops that fill them and add
   * frames to animations.
   */
  public static final int ROT_FRAME_NUM = 18;
  public static final int BOMB_FRAME_NUM = 17;
  public static final int SHINE_FRAME_NUM = 18;
  public static final int WORM_GHOST_FRAME_NUM = 13;
  public static final int WORM_DEATH_FRAME_NUM = 10;
  public static final int BOLT_FRAME_NUM = 2;
  public static final int SPLAT_FRAME_NUM = 6;

  /**
   * Static rect tables shared by every effect. They are filled once by staticConfiguration and are
   * null until then.
   */
  static CGRect[] bombFrames;
  static CGRect[] rotFrames;
  static CGRect[] shineFrames;
  static CGRect[] wormGhostFrames;
  static CGRect[] wormDeathFrames;
  static CGRect[] boltFrames;

  /**
   * A negative delay is clamped to 0. Unscheduling first means a second call replaces the pending
   * removal instead of adding another one.
   */
  public void cleanUpIn(float delay) {
    if (delay < 0)
      delay = 0;
    unschedule("cleanUp");
    schedule("cleanUp", delay);
  }

  /**
   * Scheduled callback. It unschedules itself so it runs once. The null check covers a node the
   * static sweep has already detached. Removing with cleanup true also stops the node's actions.
   */
  public void cleanUp(float dt) {
    unschedule("cleanUp");
    if (getParent() != null)
      getParent().removeChild(this, true);
  }

  public Effect(CCSpriteSheet spriteSheet, CGRect rect) {
    super(spriteSheet, rect);
  }

  public static Effect sprite(CCSpriteSheet spritesheet, CGRect r) {
    return new Effect(spritesheet, r);
  }

  /**
   * Frame names are built as prefix + Utils.getIntPath(i + 1) + ".png", so array index 0 holds the
   * frame numbered 1.
   */
  public static void staticConfiguration() {
    String label;

    bombFrames = new CGRect[BOMB_FRAME_NUM];
    boltFrames = new CGRect[BOLT_FRAME_NUM];
    shineFrames = new CGRect[SHINE_FRAME_NUM];
    rotFrames = new CGRect[ROT_FRAME_NUM];
    wormGhostFrames = new CGRect[WORM_GHOST_FRAME_NUM];
    wormDeathFrames = new CGRect[WORM_DEATH_FRAME_NUM];

    /* Bomb blast */
    for (int i = 0; i < BOMB_FRAME_NUM; i++) {
      label = "obj_pu_bomb" + Utils.getIntPath((i + 1));
      label += ".png";
      bombFrames[i] = Utils.getRectForFileName(label);
    }

    /* Rotten pops */
    for (int i = 0; i < ROT_FRAME_NUM; i++) {
      label = "fx_bad" + Utils.getIntPath((i + 1));
      label = label + ".png";
      rotFrames[i] = Utils.getRectForFileName(label);
    }

    /* Good pops */
    for (int i = 0; i < SHINE_FRAME_NUM; i++) {
      label = "fx_good" + Utils.getIntPath((i + 1));
      label = label + ".png";
      shineFrames[i] = Utils.getRectForFileName(label);
    }

    for (int i = 0; i < WORM_GHOST_FRAME_NUM; i++) {
      label = "wrm_gst" + Utils.getIntPath((i + 1));
      label = label + ".png";
      wormGhostFrames[i] = Utils.getRectForFileName(label);
    }

    for (int i = 0; i < WORM_DEATH_FRAME_NUM; i++) {
      label = "wrm_dth" + Utils.getIntPath((i + 1));
      label = label + ".png";
      wormDeathFrames[i] = Utils.getRectForFileName(label);
    }

    for (int i = 0; i < BOLT_FRAME_NUM; i++) {
      label = "obj_gld_sp_fx" + Utils.getIntPath((i + 1));
      label = label + ".png";
      boltFrames[i] = Utils.getRectForFileName(label);
    }


  }

  /**
   * Works in two passes: first it collects the tagged children, then it removes them. Removing
   * inside the first loop would shift the child list under the index and skip nodes. A null sheet
   * is ignored.
   */
  public static void cleanSS(CCSpriteSheet ss) {
    if (ss != null) {
      int size = ss.getChildren().size();
      ArrayList<CCNode> nodes = new ArrayList<CCNode>(size);
      for (int i = 0; i < size; i++) {
        CCNode current = ss.getChildren().get(i);
        if (current.getTag() == EFFECT_TAG)
          nodes.add(current);
      }

      size = nodes.size();
      for (int i = 0; i < size; i++) {
        CCNode current = nodes.get(i);
        // Unscheduling cancels any pending cleanUp, so it cannot fire on a node that is already
        // detached.
        current.unscheduleAllSelectors();
        current.stopAllActions();
        ss.removeChild(current, true);
      }
    }

  }

  /**
   * Sweeps every board sheet. This static overload is separate from the instance cleanUp(float)
   * that the scheduler calls.
   */
  public static void cleanUp() {
    cleanSS(BoardManager.regionSS);
    cleanSS(BoardManager.genSS);
    cleanSS(BoardManager.addSS);
    cleanSS(BoardManager.loFxSS);
    cleanSS(BoardManager.hiFxSS);
  }


  /**
   * Starts on the first bomb frame so the sprite has a size before the animation's first tick. The
   * blast is 17 frames at 0.035 s, about 0.595 s, and removal at 0.6 s comes just after the last
   * frame.
   */
  public static void createNuclearBlastAt(CGPoint point) {
    DLog.i("Creating effect BLAST");
    Effect e = sprite(BoardManager.hiFxSS, bombFrames[0]);
    BoardManager.hiFxSS.addChild(e, 130, EFFECT_TAG);

    e.setPosition(point);
    CCAnimation boom;
    // Each animation is built once and stored under its name, and later calls reuse the cached
    // frames.
    boom = CCAnimationCache.sharedAnimationCache().animationByName("bombEffect");
    if (boom == null) {
      boom = CCAnimation.animation("bombEffect", 0.035f);
      for (int i = 0; i < BOMB_FRAME_NUM; i++)

        boom.addFrame(BoardManager.hiFxSS.getTexture(), bombFrames[i]);
      CCAnimationCache.sharedAnimationCache().addAnimation(boom, "bombEffect");
    }
    CCAnimate effectAnimation = CCAnimate.action(boom, false);
    e.runAction(effectAnimation);
    e.cleanUpIn(0.6f);
  }

  /**
   * Plays the rotten or the good pop animation at point, starting from an empty rect. A positive
   * delay hides the sprite until the delay ends.
   */
  public static void createPopAt(CGPoint point, boolean rotten, float delay) {
    DLog.i("Creating effect POP");
    Effect e = sprite(BoardManager.hiFxSS, CGRect.make(0, 0, 0, 0));
    BoardManager.hiFxSS.addChild(e, 130, EFFECT_TAG);
    e.setPosition(point);
    CCAnimation pop;
    if (rotten) {
      pop = CCAnimationCache.sharedAnimationCache().animationByName("rotPop");
      if (pop == null) {
        pop = CCAnimation.animation("rotPop", 0.035f);
        for (int i = 0; i < ROT_FRAME_NUM; i++)
          pop.addFrame(BoardManager.hiFxSS.getTexture(), rotFrames[i]);
      }
      CCAnimationCache.sharedAnimationCache().addAnimation(pop, "rotPop");
    } else {
      pop = CCAnimationCache.sharedAnimationCache().animationByName("goodPop");
      if (pop == null) {
        pop = CCAnimation.animation("goodPop", 0.035f);
        for (int i = 0; i < SHINE_FRAME_NUM; i++)
          pop.addFrame(BoardManager.hiFxSS.getTexture(), shineFrames[i]);
      }
      CCAnimationCache.sharedAnimationCache().addAnimation(pop, "goodPop");
    }
    CCAnimate effectAnimation = CCAnimate.action(pop, false);
    // 18 frames at 0.035 s take 0.63 s, so a base lifetime of 0.75 s outlives the animation. For
    // example, a delay of 0.05 gives a removal at 0.8 s.
    float lifetime = 0.50f + 0.25f;

    // The sprite is hidden first, and CCShow makes it visible only after the delay, just before
    // the animation starts. Without this the empty sprite would sit on the sheet during the wait.
    if (delay > 0) {
      lifetime += delay;
      CCShow show = CCShow.action();
      CCIntervalAction delayA = CCDelayTime.action(delay);
      CCIntervalAction seq = CCSequence.actions(delayA, show, effectAnimation);
      e.setVisible(false);
      e.runAction(seq);
    } else
      e.runAction(effectAnimation);
    e.cleanUpIn(lifetime);
  }

  /**
   * Good pop. It and createRotAt only pick the animation set.
   */
  public static void createShineAt(CGPoint point, float delay) {
    createPopAt(point, false, delay);
  }

  public static void createRotAt(CGPoint point, float delay) {
    createPopAt(point, true, delay);
  }

  /**
   * Runs on genSS with a centred anchor. 10 frames at 0.1 s take 1.0 s; the last frame is kept
   * because restoreOriginalFrame is false, and it stays up until removal at 1.4 s.
   */
  public static void createWormDeathAt(CGPoint point) {
    DLog.i("Creating effect WORM DEATH");
    Effect e = sprite(BoardManager.genSS, wormDeathFrames[0]);
    BoardManager.genSS.addChild(e, 130, EFFECT_TAG);

    e.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
    e.setPosition(point);
    CCAnimation anim;
    String animInsID = "wormDeath";
    anim = CCAnimationCache.sharedAnimationCache().animationByName(animInsID);
    if (anim == null) {
      anim = CCAnimation.animation(animInsID, 0.1f);
      for (int i = 0; i < WORM_DEATH_FRAME_NUM; i++) {
        DLog.i("Death Frame: " + wormDeathFrames[i].toString());
        anim.addFrame(BoardManager.genSS.getTexture(), wormDeathFrames[i]);
      }
      CCAnimationCache.sharedAnimationCache().addAnimation(anim, animInsID);
    }
    CCAnimate effectAnimation = CCAnimate.action(anim, false);
    e.runAction(effectAnimation);
    e.cleanUpIn(1.4f);
  }

  /**
   * The anchor near the bottom edge places the ghost standing on point. 13 frames at 0.1 s take
   * 1.3 s, just under the 1.4 s removal.
   */
  public static void createWormGhostAt(CGPoint point) {
    DLog.i("Creating effect WORM GHOST");
    Effect e = sprite(BoardManager.genSS, wormGhostFrames[0]);
    BoardManager.genSS.addChild(e, 130, EFFECT_TAG);

    e.setAnchorPoint(CGPoint.ccp(0.5f, 0.1f));
    e.setPosition(point);
    CCAnimation anim;
    String animInsID = "wormGhost";
    anim = CCAnimationCache.sharedAnimationCache().animationByName(animInsID);
    if (anim == null) {
      anim = CCAnimation.animation(animInsID, 0.1f);
      for (int i = 0; i < WORM_GHOST_FRAME_NUM; i++) {
        DLog.i("Ghost Frame: " + wormGhostFrames[i].toString());
        anim.addFrame(BoardManager.genSS.getTexture(), wormGhostFrames[i]);
      }
      CCAnimationCache.sharedAnimationCache().addAnimation(anim, animInsID);
    }
    CCAnimate effectAnimation = CCAnimate.action(anim, false);
    e.runAction(effectAnimation);
    e.cleanUpIn(1.4f);
  }

  /**
   * The Bouncer is returned as an Effect and launched with a scaled speed of 250 at 90 degrees. No
   * removal is scheduled here, so only the tag sweep or other code removes it.
   */
  public static Effect createEggplantEffectAt(CGPoint point) {
    Bouncer e = Bouncer.bouncerOfType(Bouncer.BouncerType.BOUNCER_EGGPLANT);
    BoardManager.regionSS.addChild(e, 70, EFFECT_TAG);
    e.setPosition(point);
    e.launchWithVelocity(Utils.getScaledVal(250), 90);
    return e;
  }

  /**
   * Drops a power-up sprite from point straight down past y = 0 and returns it. No cleanUpIn is
   * scheduled, so the node stays until something else removes it or the tag sweep runs.
   */
  public static Effect createDropEffectAt(CGPoint point, Fruit.GraphicType g) {
    CCAnimation anim;
    DLog.i("Creating effect DROP");
    Effect e = sprite(BoardManager.regionSS, CGRect.make(0, 0, 0, 0));
    BoardManager.regionSS.addChild(e, 70, EFFECT_TAG);
    e.setPosition(point);
    String stringId = Fruit.getStringIdForGraphicType(g);
    int numFrames = 0;
    float delay = 0.035f;
    float fallSpeed = 480.0f;

    String id;
    id = stringId + "DropAnim";

    // Granny Smith loops a two-frame animation forever and falls at three quarters speed, 360 per
    // second. Every other graphic type shows one fixed rect and falls at 480.
    if (g == Fruit.GraphicType.FRUIT_GRANNY_SMITH) {
      fallSpeed = 480.0f * 0.75f;
      anim = CCAnimationCache.sharedAnimationCache().animationByName(id);
      if (anim == null) {
        anim = CCAnimation.animation(id, delay);
        numFrames = 2;
        for (int i = 0; i < numFrames; i++)
          anim.addFrame(BoardManager.regionSS.getTexture(), Utils.getRectForFileName("obj_grn_pu_fx" + Utils.getIntPath((i + 1)) + ".png"));
        CCAnimationCache.sharedAnimationCache().addAnimation(anim, id);
      }
      CCIntervalAction act = CCAnimate.action(anim, false);
      CCRepeatForever repeatAnimation = CCRepeatForever.action(act);
      e.runAction(repeatAnimation);
    } else e.setTextureRect(Utils.getRectForFileName("obj_ban_pu_ban.png"));

    // Target is scaled 88 below zero. Duration is distance over speed. For example, point.y 272 at
    // scale 1 gives a distance of 360, so the drop takes 1.0 s for Granny Smith and 0.75 s for the
    // others.
    float bottomHeight = -Utils.getScaledVal(88);
    float travelDistance = point.y - bottomHeight;
    float duration = travelDistance / fallSpeed;

    CGPoint finalDest = CGPoint.ccp(point.x, bottomHeight);
    CCIntervalAction down = CCMoveTo.action(duration, finalDest);
    e.runAction(down);
    return e;

  }

  /**
   * Invoked by name through CCCallFunc in createJumpEffectAt, so the name and the public static
   * no-argument signature must stay as they are.
   */
  public static void playCoconutSound() {

    SoundManager.playSoundEffect(SoundManager.SFX_PU_COCONUT, 0.01f);
  }

  public static void playSquashSound() {
    SoundManager.playSoundEffect(SoundManager.SFX_PU_SQUASH, 0.01f);
  }

  /**
   * Hops the power-up up by jumpDistance and back down, then either lands 4 scaled units below
   * point or falls below the screen. It returns the total time and removes the sprite at that
   * time.
   */
  public static float createJumpEffectAt(CGPoint point, Fruit.GraphicType g, boolean shouldFall) {
    CCAnimation anim;
    DLog.i("Creating effect JUMP");
    Effect e = sprite(BoardManager.regionSS, CGRect.make(0, 0, 0, 0));
    BoardManager.regionSS.addChild(e, 70, EFFECT_TAG);
    e.setPosition(point);
    String stringId = Fruit.getStringIdForGraphicType(g);
    float fallSpeed = 300f;
    float jumpDistance = 26.0f;
    float animTime = 0.25f;
    float animDelay;

    // Non-coconut types play three numbered frames plus the plain _pu frame, each for 0.25 / 3 ≈
    // 0.083 s. The coconut shows only the plain frame.
    if (g != Fruit.GraphicType.FRUIT_COCONUT) {
      int numFrames = 3;
      animDelay = animTime / numFrames;
      String id = stringId + "JumpAnim";
      anim = CCAnimationCache.sharedAnimationCache().animationByName(id);
      if (anim == null) {
        anim = CCAnimation.animation(id, animDelay);
        for (int i = 0; i < numFrames; i++)
          anim.addFrame(BoardManager.regionSS.getTexture(), Utils.getRectForFileName("obj_" + stringId + "_pu" + Utils.getIntPath((i + 1)) + ".png"));
        anim.addFrame(BoardManager.regionSS.getTexture(), Utils.getRectForFileName("obj_" + stringId + "_pu.png"));
        CCAnimationCache.sharedAnimationCache().addAnimation(anim, id);
      }
      CCIntervalAction act = CCAnimate.action(anim, false);
      e.runAction(act);
    } else e.setTextureRect(Utils.getRectForFileName("obj_" + stringId + "_pu.png"));

    float pause = 0.175f;
    float jumpTime = pause;
    float fallTime = pause;
    float pauseTime = 0.0f;
    float landingDrop = Utils.getScaledVal(4);
    float bottomY;

    // Without a fall the landing is followed by a 0.2 s pause, which stretches the lifetime and
    // the returned duration.
    if (!shouldFall)
      pauseTime = 0.2f;
    bottomY = Utils.getScaledVal(88);
    float fallDistance = jumpDistance;
    // Falling adds the climb back down and the drop below zero. For example, point.y 200 at scale
    // 1 gives 200 + 26 + 88 = 314, so fallTime is 314 / 300 ≈ 1.047 s and the duration is about
    // 1.22 s. Without a fall the duration is 0.175 + 0.175 + 0.2 = 0.55 s.
    if (shouldFall)
      fallDistance = point.y + jumpDistance + bottomY;
    if (shouldFall)
      fallTime = fallDistance / fallSpeed;

    float duration = jumpTime + fallTime + pauseTime;
    CGPoint finalPos = CGPoint.ccp(point.x, (shouldFall) ? -bottomY : point.y - landingDrop);
    // The coconut sounds at the top of the hop and again on landing. The squash sounds once on
    // landing. The delays use the same jumpTime and fallTime as the movement, so the sounds line
    // up with it.
    if (g == Fruit.GraphicType.FRUIT_COCONUT) {
      CCIntervalAction delay1 = CCDelayTime.action(jumpTime);
      CCIntervalAction delay2 = CCDelayTime.action(fallTime);
      CCCallFunc sfx1 = CCCallFunc.action(Effect.class, "playCoconutSound");
      CCCallFunc sfx2 = CCCallFunc.action(Effect.class, "playCoconutSound");
      CCSequence seq = CCSequence.actions(delay1, sfx1, delay2, sfx2);
      e.runAction(seq);
    } else if (g == Fruit.GraphicType.FRUIT_SQUASH) {
      CCIntervalAction delay1 = CCDelayTime.action(jumpTime + fallTime);
      CCCallFunc sfx1 = CCCallFunc.action(Effect.class, "playSquashSound");
      CCSequence seq = CCSequence.actions(delay1, sfx1);
      e.runAction(seq);
    }

    // Eases out going up and eases in coming down, so the hop slows at the top and speeds into the
    // fall. The trailing delay only pads the sequence to the returned duration.
    CCIntervalAction up = CCMoveTo.action(jumpTime, CGPoint.ccpAdd(point, Utils.getScaledCGPoint(0, jumpDistance)));
    CCIntervalAction eup = CCEaseExponentialOut.action(up);

    CCIntervalAction down = CCMoveTo.action(fallTime, finalPos);
    CCIntervalAction edown = CCEaseExponentialIn.action(down);

    CCIntervalAction delay = CCDelayTime.action(pauseTime);
    CCIntervalAction seq = CCSequence.actions(eup, edown, delay);
    e.runAction(seq);
    e.cleanUpIn(duration);
    return duration;
  }

  public enum BallType {BALL_FIRE, BALL_PINE}

  /**
   * Sends a looping fire or pine ball lenAr cells from point in direction dir. A non-positive
   * lenAr creates nothing. Fire goes on hiFxSS and pine on regionSS, and the frames come from that
   * sheet's texture.
   */
  private static void createBall(BallType type, CGPoint point, int dir, int lenAr) {
    if (lenAr > 0) {
      DLog.i("Creating effect FIREBALL");
      CCAnimation anim;
      CCSpriteSheet ss;
      String id;
      if (type == BallType.BALL_FIRE) {
        ss = BoardManager.hiFxSS;
        id = "effectFireball";
      } else {
        ss = BoardManager.regionSS;
        id = "effectPineball";
      }

      Effect e = sprite(ss, CGRect.make(0, 0, 0, 0));
      ss.addChild(e, 130, EFFECT_TAG);
      e.setPosition(point);
      anim = CCAnimationCache.sharedAnimationCache().animationByName(id);
      if (anim == null) {
        final float ANIM_S_PER_FRAME = 0.03333f;
        anim = CCAnimation.animation(id, ANIM_S_PER_FRAME);
        if (type == BallType.BALL_FIRE) {
          for (int i = 0; i < 5; i++) {
            String label = "obj_pep_pu_fb" + Utils.getIntPath((i + 1));
            label += ".png";
            anim.addFrame(ss.getTexture(), Utils
              .getRectForFileName(label));
          }
        } else {
          for (int i = 0; i < 6; i++) {
            String label = "obj_pin_pu_fx" + Utils.getIntPath(i + 1);
            label += ".png";
            anim.addFrame(ss.getTexture(), Utils.getRectForFileName(label));
          }
        }
        CCAnimationCache.sharedAnimationCache().addAnimation(anim, id);
      }
      CCRepeatForever animAction = CCRepeatForever.action(CCAnimate.action(anim));
      e.runAction(animAction);

      // At 0.25 s per cell, lenAr 3 with a cell size of 40 moves 120 units in 0.75 s, and the node
      // is removed on arrival.
      float secondsPerBlock = 0.25f;
      float blockDis = BoardManager.sharedBoardManager().cellSize;
      float fullDistance = lenAr * blockDis;
      float timeToFull = lenAr * secondsPerBlock;

      CGPoint dest;

      // dir 0 is right, 1 down, 2 left, and any other value up. The rotation turns the sprite to
      // face the travel direction, because cocos2d rotates clockwise.
      switch (dir) {
        case 0:
          dest = CGPoint.ccpAdd(point, CGPoint.ccp(fullDistance, 0));
          e.setRotation(0);
          break;
        case 1:
          dest = CGPoint.ccpAdd(point, CGPoint.ccp(0, -fullDistance));
          e.setRotation(90);
          break;
        case 2:
          dest = CGPoint.ccpAdd(point, CGPoint.ccp(-fullDistance, 0));
          e.setRotation(180);
          break;
        default:
          dest = CGPoint.ccpAdd(point, CGPoint.ccp(0, fullDistance));
          e.setRotation(270);
          break;
      }

      // Grows from half to full size over 0.75 s while moving. With lenAr 1 the ball is removed
      // after 0.25 s, before it reaches full size.
      e.setScale(0.5f);
      CCScaleTo scaleTo = CCScaleTo.action(0.75f, 1.0f);
      e.runAction(scaleTo);

      CCMoveTo moveTo = CCMoveTo.action(timeToFull, dest);
      e.runAction(moveTo);

      e.cleanUpIn(timeToFull);
    }
  }

  public static void createFireballAt(CGPoint point, int dir, int lenAr) {
    createBall(BallType.BALL_FIRE, point, dir, lenAr);
  }

  public static void createPineballAt(CGPoint point, int dir, int lenAr) {
    createBall(BallType.BALL_PINE, point, dir, lenAr);
  }

  /**
   * Stretches a looping two-frame bolt from point across lenAr cells in direction dir, then tints
   * it out. A non-positive lenAr creates nothing.
   */
  public static void createBoltAt(CGPoint point, int dir, int lenAr) {
    if (lenAr > 0) {
      CCAnimation anim;
      DLog.i("Creating effect BOLT");
      Effect e = sprite(BoardManager.hiFxSS,
        CGRect.make(0, 0, 0, 0));
      BoardManager.hiFxSS.addChild(e, 130, EFFECT_TAG);
      e.setPosition(point);

      anim = CCAnimationCache.sharedAnimationCache().animationByName("effectBolt");
      if (anim == null) {
        final float ANIM_S_PER_FRAME = 0.03333f;
        anim = CCAnimation.animation("effectBolt", ANIM_S_PER_FRAME);
        for (int i = 0; i < BOLT_FRAME_NUM; i++)
          anim.addFrame(BoardManager.hiFxSS.getTexture(), boltFrames[i]);
        CCAnimationCache.sharedAnimationCache().addAnimation(anim, "effectBolt");
      }
      CCRepeatForever animAction = CCRepeatForever.action(CCAnimate.action(anim));
      e.runAction(animAction);

      // The anchor at the left middle makes the X scale stretch the bolt outward from point along
      // its rotation, instead of growing about its centre.
      e.setAnchorPoint(CGPoint.ccp(0, 0.5f));

      switch (dir) {
        case 0:
          e.setRotation(0);
          break;
        case 1:
          e.setRotation(90);
          break;
        case 2:
          e.setRotation(180);
          break;
        default:
          e.setRotation(270);
          break;
      }

      float cellSize = BoardManager.sharedBoardManager().cellSize;
      float boltWidth = cellSize;
      // The X scale is cellSize over the frame width, times lenAr + 0.5 cells, times the global
      // scale. For example, a cell of 40, a frame width of 20 and lenAr 2 give 2 * 2.5 = 5 before
      // Utils.getScale.
      float width2Scale = boltWidth / boltFrames[0].size.width;
      float ratio = ((cellSize * lenAr) + (0.5f * cellSize)) / cellSize;

      float destScaleX = width2Scale * ratio;
      destScaleX *= Utils.getScale();
      e.setScaleX(destScaleX);

      // Holds for 0.2 s, then tints to black over 0.4 s and is removed at 0.6 s. This is the same
      // tint-to-black choice createOverlayAt makes for the fx and add sheets.
      CCIntervalAction delay = CCDelayTime.action(0.2f);
      CCIntervalAction fade = CCColorTo.action(0.4f, ccColor3B.ccc3(0, 0, 0));
      CCIntervalAction seq = CCSequence.actions(delay, fade);

      e.runAction(seq);
      e.cleanUpIn(0.6f);
    }
  }

  /**
   * Spawns numObjects dirt Bouncers at random spots inside rect, each launched at a speed of 100
   * to 175 and an angle of 60 to 120 degrees. Zero or fewer objects spawns nothing. No removal is
   * scheduled here.
   */
  public static void createDirtExplosionInRect(CGRect rect, int numObjects) {
    DLog.i("Creating effect DIRT");
    for (int i = 0; i < numObjects; i++) {
      Bouncer b = Bouncer.bouncerOfType(Bouncer.BouncerType.BOUNCER_DIRT);
      b.setPosition(CGPoint.ccp(rect.origin.x + MathUtils.random() * rect.size.width, (float) (rect.origin.y + Math.random() * rect.size.height)));
      BoardManager.genSS.addChild(b, 0x82, EFFECT_TAG);
      b.launchWithVelocity(100 + MathUtils.random() * 75, (60 + MathUtils.random() * 60));
    }

  }

  /**
   * Tints to white in 0.4 s, holds 0.1 s, tints to black in 0.4 s, holds 0.1 s, then calls pulse
   * again by name. It repeats every 1.0 s until the node's actions are stopped or it is removed,
   * and it must stay public for CCCallFunc.
   */
  public void pulse() {
    CCCallFunc ins = CCCallFunc.action(this, "pulse");
    CCIntervalAction fade1 = CCColorTo.action(0.4f, ccColor3B.ccc3(255, 255, 255));
    CCIntervalAction delay1 = CCDelayTime.action(0.1f);
    CCIntervalAction fade2 = CCColorTo.action(0.4f, ccColor3B.ccc3(0, 0, 0));
    CCIntervalAction delay2 = CCDelayTime.action(0.1f);
    CCIntervalAction seq = CCSequence.actions(fade1, delay1, fade2, delay2, ins);
    runAction(seq);
  }

  /**
   * Starts black so the first pulse fades in. Nothing schedules removal, so the caller keeps the
   * returned effect, or the tag sweep removes it.
   */
  public static Effect createGlowPulseAt(CGPoint point, CGRect rect) {
    Effect e = sprite(BoardManager.addSS, rect);
    BoardManager.addSS.addChild(e, 40, Effect.EFFECT_TAG);
    e.setPosition(point);
    e.setColor(ccColor3B.ccc3(0, 0, 0));
    e.pulse();
    return e;
  }

  /**
   * One flash: black to white in 0.1 s, a 0.2 s hold, and back to black in 0.2 s. This totals 0.5
   * s, which matches the removal time.
   */
  public static void createGlowAt(CGPoint point, CGRect rect) {
    Effect e = sprite(BoardManager.addSS, rect);
    BoardManager.addSS.addChild(e, 40, Effect.EFFECT_TAG);
    e.setPosition(point);
    e.setColor(ccColor3B.ccc3(0, 0, 0));
    CCIntervalAction fade1 = CCColorTo.action(0.1f, ccColor3B.ccc3(255, 255, 255));
    CCIntervalAction delay1 = CCDelayTime.action(0.2f);
    CCIntervalAction fade2 = CCColorTo.action(0.2f, ccColor3B.ccc3(0, 0, 0));
    CCIntervalAction seq = CCSequence.actions(fade1, delay1, fade2);
    e.runAction(seq);
    e.cleanUpIn(0.5f);
  }

  /**
   * Places a flash copy of rect over the source sprite and fades the source's opacity to zero over
   * 0.2 s after a 0.2 s wait. It also starts a pop 0.05 s later. The source sprite is faded but
   * not removed here.
   */
  public static void createMatchWithSource(CCSprite sprite, CGRect rect, boolean rotten) {
    Effect e = sprite(BoardManager.addSS, rect);
    BoardManager.addSS.addChild(e, 40, EFFECT_TAG);
    e.setPosition(sprite.getPosition());
    e.setColor(ccColor3B.ccc3(0, 0, 0));
    CCIntervalAction fade1e = CCColorTo.action(0.1f, ccColor3B.ccc3(255, 255, 255));
    CCIntervalAction delay1e = CCDelayTime.action(0.2f);
    CCIntervalAction fade2e = CCColorTo.action(0.2f, ccColor3B.ccc3(0, 0, 0));
    CCIntervalAction seqe = CCSequence.actions(fade1e, delay1e, fade2e);
    CCIntervalAction delay1s = CCDelayTime.action(0.2f);
    CCIntervalAction fade2s = CCFadeTo.action(0.2f, 0);
    CCIntervalAction seqs = CCSequence.actions(delay1s, fade2s);
    e.runAction(seqe);
    sprite.runAction(seqs);
    if (rotten)
      createRotAt(sprite.getPosition(), 0.05f);
    else createShineAt(sprite.getPosition(), 0.05f);
    e.cleanUpIn(0.75f);
  }

  /**
   * Plays frames 1 to 3 once, about 0.1 s, then loops frames 4 and 5 for up to 50 repeats, about
   * 3.3 s. Removal at 1.0 s ends it first, and the returned 1.0 lets the caller match that time.
   */
  public static float createShoutAt(CGPoint point) {
    Effect e = sprite(BoardManager.regionSS, CGRect.make(0, 0, 0, 0));
    BoardManager.regionSS.addChild(e, 40, Effect.EFFECT_TAG);
    e.setPosition(point);

    CCAnimation anim1 = CCAnimationCache.sharedAnimationCache().animationByName("effectShout1");
    CCAnimation anim2 = CCAnimationCache.sharedAnimationCache().animationByName("effectShout2");
    if (anim1 == null) {
      final float ANIM_S_PER_FRAME = 0.03333f;
      anim1 = CCAnimation.animation("effectShout1", ANIM_S_PER_FRAME);
      for (int i = 0; i < 3; i++)
        anim1.addFrame(BoardManager.regionSS.getTexture(), Utils.getRectForFileName("obj_bad_pu" + Utils.getIntPath((i + 1)) + ".png"));
      CCAnimationCache.sharedAnimationCache().addAnimation(anim1, "effectShout1");

    }
    if (anim2 == null) {
      final float ANIM_S_PER_FRAME = 0.03333f;
      anim2 = CCAnimation.animation("effectShout2", ANIM_S_PER_FRAME);
      for (int i = 3; i < 5; i++)
        anim2.addFrame(BoardManager.regionSS.getTexture(), Utils.getRectForFileName("obj_bad_pu" + Utils.getIntPath((i + 1)) + ".png"));
      CCAnimationCache.sharedAnimationCache().addAnimation(anim2, "effectShout2");

    }
    CCIntervalAction animAct1 = CCAnimate.action(anim1);
    CCIntervalAction animAct2 = CCRepeat.action(CCAnimate.action(anim2), 50);
    CCIntervalAction seq = CCSequence.actions(animAct1, animAct2);
    e.runAction(seq);
    e.cleanUpIn(1.0f);
    return 1.0f;
  }

  /**
   * angle is measured counterclockwise for cos and sin, while cocos2d rotates clockwise, so 360 -
   * angle points the sprite along its travel. For example, angle 90 moves it 1.5 cells straight up
   * with a rotation of 270.
   */
  public static void createVoiceAt(CGPoint point, float angle) {
    Effect e = sprite(BoardManager.hiFxSS, CGRect.make(0, 0, 0, 0));
    BoardManager.hiFxSS.addChild(e, 40, Effect.EFFECT_TAG);
    e.setPosition(point);
    e.setRotation(360 - angle);
    e.setScale(0.2f);

    // degrees to radians
    float cRads = MathUtils.degreesToRadians * angle;
    float cellSize = BoardManager.sharedBoardManager().cellSize;
    float radius = cellSize * 1.5f;

    CGPoint dest = CGPoint.ccp((radius * MathUtils.cos(cRads)), (radius * MathUtils.sin(cRads)));
    CCAnimation bubs;
    bubs = CCAnimationCache.sharedAnimationCache().animationByName("effectVoice");
    if (bubs == null) {

      bubs = CCAnimation.animation("effectVoice", 0.083333f);
      for (int i = 0; i < 6; i++) {
        String label = ("obj_bad_pu_fx" + (Utils.getIntPath((i + 1))));
        label += ".png";
        bubs.addFrame(BoardManager.hiFxSS.getTexture(), Utils.getRectForFileName(label));
      }
      CCAnimationCache.sharedAnimationCache().addAnimation(bubs, "effectVoice");
    }
    // Six frames at 0.083 s take 0.5 s, and the 0.15 s tint to black ends at 0.65 s, the same time
    // as the move and the removal.
    CCIntervalAction animAction = CCAnimate.action(bubs, false);
    CCIntervalAction fade = CCColorTo.action(0.15f, ccColor3B.ccc3(0, 0, 0));

    CCIntervalAction seq = CCSequence.actions(animAction, fade);
    CCIntervalAction grow = CCScaleTo.action(0.15f, 1);
    CCIntervalAction rise = CCMoveBy.action(0.65f, dest);

    e.runAction(seq);

    e.runAction(grow);

    e.runAction(rise);

    e.cleanUpIn(0.65f);
  }

  /**
   * Shows an overlay at point for 1.0 s. It holds 0.5 s, then fades over 0.5 s.
   */
  public static void createOverlayAt(CGPoint point, Fruit.OverlayType ptype, CCSpriteSheet ss) {
    Effect e = setupOverlay(ptype, ss);
    // setupOverlay adds the sprite untagged, so setting the tag here is what lets Effect.cleanUp()
    // find overlays.
    e.setTag(EFFECT_TAG);
    // setupOverlay may already have set a per-type offset, so this adds point to it instead of
    // replacing it.
    e.setPosition(CGPoint.ccpAdd(point, e.getPosition()));
    e.setScale(0.5f);
    runOverlayAnimation(ptype, e);
    CCIntervalAction fade;
    // On the fx and add sheets the overlay is tinted to black; on any other sheet its opacity is
    // faded instead.
    if (ss == BoardManager.loFxSS || ss == BoardManager.hiFxSS || ss == BoardManager.addSS)
      fade = CCColorTo.action(0.5f, ccColor3B.ccc3(0, 0, 0));
    else
      fade = CCFadeTo.action(0.5f, 0);
    CCIntervalAction delay = CCDelayTime.action(0.5f);
    CCIntervalAction seq = CCSequence.actions(delay, fade);
    e.runAction(seq);
    e.cleanUpIn(1.0f);

  }

  /**
   * Adds an untagged sprite with an empty rect to ss at z 50. Spark types get a scaled offset:
   * watermelon (-5, 2), red (15, -3), tomato (0, 20). Flame and elec stay at the origin. Other
   * overlay types add nothing and return null.
   */
  public static Effect setupOverlay(Fruit.OverlayType ptype, CCSpriteSheet ss) {

    Effect e = null;
    switch (ptype) {

      case OVERLAY_SPARK_WATERMELON: {
        e = sprite(ss, CGRect.make(0, 0, 0, 0));
        if (ptype == Fruit.OverlayType.OVERLAY_SPARK_WATERMELON)
          e.setPosition(Utils.getScaledCGPoint(-5, 2));
        else if (ptype == Fruit.OverlayType.OVERLAY_SPARK_RED)
          e.setPosition(Utils.getScaledCGPoint(15, -3));
        else
          e.setPosition(Utils.getScaledCGPoint(0, 20));
        e.verbose = true;
        ss.addChild(e, 50);
      }
      break;

      case OVERLAY_SPARK_RED:
      case OVERLAY_SPARK_TOMATO: {
        e = sprite(ss, CGRect.make(0, 0, 0, 0));
        if (ptype == Fruit.OverlayType.OVERLAY_SPARK_WATERMELON)
          e.setPosition(Utils.getScaledCGPoint(-5, 2));
        else if (ptype == Fruit.OverlayType.OVERLAY_SPARK_RED)
          e.setPosition(Utils.getScaledCGPoint(15, -3));
        else
          e.setPosition(Utils.getScaledCGPoint(0, 20));
        ss.addChild(e, 50);
      }
      break;

      case OVERLAY_FLAME:
        e = sprite(ss, CGRect.make(0, 0, 0, 0));
        ss.addChild(e, 50);
        break;

      case OVERLAY_ELEC:
        e = sprite(ss, CGRect.make(0, 0, 0, 0));
        ss.addChild(e, 50);
        break;

      default:
        break;
    }
    return e;
  }

  /**
   * Starts a looping animation on sprite for the overlay type. It takes frames from hiFxSS's
   * texture whatever sheet the sprite is on. The loops never end, so the caller has to remove the
   * sprite, as createOverlayAt does with cleanUpIn.
   */
  public static void runOverlayAnimation(Fruit.OverlayType ptype, CCSprite sprite) {
    CCAnimation anim;
    // Scratch rect array sized for the largest set used here, which is eight frames.
    CGRect[] frames = new CGRect[10];
    String animName = null;
    int numFrames = 0;
    switch (ptype) {
      case OVERLAY_SPARK_WATERMELON: {
        animName = "OverlayWatermelonSpark";
        anim = CCAnimationCache.sharedAnimationCache().animationByName(animName);
        if (anim == null) {
          final float ANIM_S_PER_FRAME = 0.03333f;
          anim = CCAnimation.animation(animName, ANIM_S_PER_FRAME);
          numFrames = 3;
          for (int i = 0; i < numFrames; i++) {
            frames[i] = Utils.getRectForFileName("obj_pu_fuse" + Utils.getIntPath((i + 1)) + "_r.png");
          }
          // The spark plays frames 1, 2, 3, 2 so the loop swings back and forth instead of jumping
          // from the last frame to the first.
          anim.addFrame(BoardManager.hiFxSS.getTexture(), frames[0]);
          anim.addFrame(BoardManager.hiFxSS.getTexture(), frames[1]);
          anim.addFrame(BoardManager.hiFxSS.getTexture(), frames[2]);
          anim.addFrame(BoardManager.hiFxSS.getTexture(), frames[1]);
          CCAnimationCache.sharedAnimationCache().addAnimation(anim, animName);
        }
        CCRepeatForever effectAnimation = CCRepeatForever.action(CCAnimate.action(anim, false));
        sprite.runAction(effectAnimation);
      }
      break;

      case OVERLAY_SPARK_RED:
      case OVERLAY_SPARK_TOMATO: {
        animName = "OverlaySpark";
        anim = CCAnimationCache.sharedAnimationCache().animationByName(animName);
        if (anim == null) {
          final float ANIM_S_PER_FRAME = 0.03333f;
          anim = CCAnimation.animation(animName, ANIM_S_PER_FRAME);
          numFrames = 3;
          for (int i = 0; i < numFrames; i++)
            frames[i] = Utils.getRectForFileName("obj_pu_fuse" + Utils.getIntPath((i + 1)) + ".png");
          anim.addFrame(BoardManager.hiFxSS.getTexture(), frames[0]);
          anim.addFrame(BoardManager.hiFxSS.getTexture(), frames[1]);
          anim.addFrame(BoardManager.hiFxSS.getTexture(), frames[2]);
          anim.addFrame(BoardManager.hiFxSS.getTexture(), frames[1]);
          CCAnimationCache.sharedAnimationCache().addAnimation(anim, animName);
        }
        CCRepeatForever effectAnimation = CCRepeatForever.action(CCAnimate.action(anim, false));
        sprite.runAction(effectAnimation);
      }
      break;


      case OVERLAY_FLAME: {
        animName = "OverlayFlame";
        anim = CCAnimationCache.sharedAnimationCache().animationByName(animName);
        if (anim == null) {
          // The flame runs at about 15 frames per second, half the rate of the other overlays.
          final float ANIM_S_PER_FRAME = 0.06667f;
          anim = CCAnimation.animation(animName, ANIM_S_PER_FRAME);
          numFrames = 5;
          for (int i = 0; i < numFrames; i++) {
            frames[i] = Utils.getRectForFileName("obj_pep_pu_fx" + Utils.getIntPath((i + 1)) + ".png");
            anim.addFrame(BoardManager.hiFxSS.getTexture(), frames[i]);
          }
          CCAnimationCache.sharedAnimationCache().addAnimation(anim, animName);
        }
        CCRepeatForever effectAnimation = CCRepeatForever.action(CCAnimate.action(anim, false));
        sprite.runAction(effectAnimation);
      }
      break;
      case OVERLAY_ELEC: {
        animName = "OverlayElec";
        anim = CCAnimationCache.sharedAnimationCache().animationByName(animName);
        if (anim == null) {
          final float ANIM_S_PER_FRAME = 0.03333f;
          anim = CCAnimation.animation(animName, ANIM_S_PER_FRAME);
          numFrames = 8;
          for (int i = 0; i < numFrames; i++) {
            frames[i] = Utils.getRectForFileName("obj_gld_pu_fx" + Utils.getIntPath((i + 1)) + ".png");
            anim.addFrame(BoardManager.hiFxSS.getTexture(), frames[i]);
          }
          CCAnimationCache.sharedAnimationCache().addAnimation(anim, animName);
        }
        CCRepeatForever effectAnimation = CCRepeatForever.action(CCAnimate.action(anim, false));
        sprite.runAction(effectAnimation);
      }
      break;
      default:
        break;
    }
  }

}
