package com.lorroza.badapples.game.objects;

import com.lorroza.badapples.game.BoardManager;
import com.lorroza.badapples.utils.DLog;
import com.lorroza.badapples.utils.Shaker;
import com.lorroza.badapples.utils.Utils;
import com.lorroza.badapples.utils.cocosplus.CCAnimationCache;

import org.cocos2d.actions.ease.CCEaseSineOut;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.instant.CCHide;
import org.cocos2d.actions.instant.CCShow;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCRotateTo;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;

/**
 * Cells are squares, where every fruit is situated
 */
public class Cell extends CCNode {

  //holds the actual image of the background cell
  private BASprite sprite;

  //the position of this cell in the matrix
  public int cx, cy;

  /**
   * the direction values for getCellByDirection
   */
  public static final int RIGHT = 0;
  public static final int DOWN = 1;
  public static final int LEFT = 2;
  public static final int UP = 3;
  public static final int LINK_NUM = 5;
  public static final int SPECIAL = 4;

  public static enum SwapResult {
    SWAP_FAILED, FLOPPED, SWAPPED
  }

  ;

  @Override
  public String toString() {
    return "Cell (" + cx + ", " + cy + ")";
  }

  /**
   * reference to a fruit to ensure that we can access who is inside a cell
   */
  public Fruit fruit;

  //is this cell an NEXT ROW indicator?
  public boolean isNextRow = false;

  /**
   * constructor, takes a rect for the cell texture and a CGPoint for position
   */
  public Cell(CGRect rect, CGPoint pos) {

    //create the cell sprite from the region spritesheet
    sprite = BASprite.sprite(BoardManager.regionSS, rect);

    //add the sprites to the UI layer for rendering
    BoardManager.regionSS.addChild(sprite, 0);

    isNextRow = false;

    //cell position in the grid
    cx = (int) pos.x;
    cy = (int) pos.y;

    //hide the cell for now, that way we can show it later in an animation
    setVisible(false);

    isActive = false;
    isLocked = false;
    isHidden = false;
  }

  /**
   * removes the fruit and every sprite of this cell and detaches the cell
   */
  public void cleanUp() {

    //if occupied, clean up the fruit
    if (fruit != null) {
      // The fruit is released first, then each sprite, and the node is detached from its parent
      // last.
      fruit.removeFromCell();
    }
    //flag for next game
    fruit = null;
    if (sprite != null) {
      sprite.removeFromParentAndCleanup(true);
    }
    sprite = null;
    if (dirtBack != null) {
      dirtBack.removeFromParentAndCleanup(true);
    }
    dirtBack = null;
    if (dirtFront != null) {
      dirtFront.removeFromParentAndCleanup(true);
    }
    dirtFront = null;
    if (dirtLip != null) {
      dirtLip.removeFromParentAndCleanup(true);
    }
    dirtLip = null;
    if (getParent() != null) {
      getParent().removeChild(this, true);
    }
  }

  /**
   * get the cell that is in a certain direction of the cell, directions take
   * static values
   */
  public Cell getCellByDirection(int direction) {
    Cell cell = null;
    switch (direction) {
    case RIGHT:
      cell = BoardManager.sharedBoardManager().getCellAt(cx + 1, cy, true);
      break;
    case DOWN:
      cell = BoardManager.sharedBoardManager().getCellAt(cx, cy - 1, false);
      break;
    case LEFT:
      cell = BoardManager.sharedBoardManager().getCellAt(cx - 1, cy, true);
      break;
    case UP:
      cell = BoardManager.sharedBoardManager().getCellAt(cx, cy + 1, false);
      break;
    case SPECIAL:
      //vertical neighbour looked up with the special flag when the normal lookup finds none
      if (getCellByDirection(Cell.UP) == null) {
        cell = BoardManager.sharedBoardManager().getCellAt(cx, cy + 1, true);
      }
      if (getCellByDirection(Cell.DOWN) == null) {
        cell = BoardManager.sharedBoardManager().getCellAt(cx, cy - 1, true);
      }
    }
    return cell;
  }

  /**
   * set the position of this cell and also the position of every component
   * sprite
   */
  public void setPosition(CGPoint point) {
    super.setPosition(point);
    sprite.setPosition(point);
    if (dirtBack != null) {
      dirtBack.setPosition(point);
    }
    // The front and lip use the same scaled 3 point downward offset as when they are created in
    // growDirtFront; the two places must stay in sync.
    if (dirtFront != null) {
      dirtFront.setPosition(CGPoint.ccpAdd(point,
          Utils.getScaledCGPoint(0.0f, -3.0f)));
    }
    if (dirtLip != null) {
      dirtLip.setPosition(CGPoint.ccpAdd(point,
          Utils.getScaledCGPoint(0.0f, -3.0f)));
    }
  }

  /**
   * set the rotation of this cell and also the rotation of every component
   * sprite
   */
  public void setRotation(float rotation) {
    super.setRotation(rotation);
    sprite.setRotation(rotation);
  }

  public void setScale(float scale) {
    super.setScale(scale);
    sprite.setScale(scale);
  }

  public void setScaleX(float x) {
    super.setScaleX(x);
    sprite.setScaleX(x);
  }

  public void setScaleY(float y) {
    super.setScaleY(y);
    sprite.setScaleY(y);
  }

  /**
   * set the visibility of this cell and also the visibility of every component
   * sprite
   */
  public void setVisible(boolean vis) {
    super.setVisible(vis);
    sprite.setVisible(vis);
    if (dirtBack != null) {
      dirtBack.setVisible(vis);
    }
    if (dirtFront != null) {
      dirtFront.setVisible(vis);
    }
    if (dirtLip != null) {
      dirtLip.setVisible(vis);
    }
  }

  /**
   * is this cell touched? then highlight it
   */
  public void setTouchHighlight(boolean isHighlight) {
    if (fruit != null) {
      fruit.setTouchHighlight(isHighlight);
    }
  }

  /**
   * this gets called by the board manager object during the board set up
   * animation
   */
  private boolean isActive;
  public boolean isHidden;

  public void introWithDelay(float delay) {
    // The intro runs at most once, and never for a cell that has been cleared, since
    // clearWithDelay sets isHidden.
    if (isActive || isHidden) {
      return;
    }
    isActive = true;
    isHidden = false;
    setRotation(45.0f + 90.0f);
    setScaleX(0);
    setScaleY(Utils.getBackgroundScaleY(true));
    sprite.setOpacity(127);

    CCIntervalAction seq1;
    CCIntervalAction seq2;

    //pause for a moment I guess?
    CCIntervalAction t1 = CCDelayTime.action(delay);

    //expand to final size and rotate back to zero
    CCIntervalAction scaleAct = CCScaleTo.action(0.25f, Utils.getScale());
    CCIntervalAction rotAct = CCRotateTo.action(0.25f, 0);

    //call sine ease on those actions
    CCIntervalAction action1 = CCEaseSineOut.action(scaleAct);
    CCIntervalAction action2 = CCEaseSineOut.action(rotAct);

    //unhide the sprite
    CCShow done = CCShow.action();

    //run the animations in sequence
    seq1 = CCSequence.actions(t1, done, action1);
    // Each sequence needs its own delay instance, because one action object cannot be run by two
    // sequences at once; the copy also keeps both sequences starting at the same moment.
    seq2 = CCSequence.actions(t1.copy(), action2);

    // The two sequences run in parallel: one shows the cell and scales it up, the other rotates it
    // from 135 degrees back to 0, both over 0.25 seconds after the same delay.
    this.runAction(seq1);
    this.runAction(seq2);
  }

  public void noIntro() {
    if (isHidden) {
      return;
    }
    isActive = true;
    isHidden = false;
    // Cancels an intro that may still be pending, then jumps straight to the final scale and
    // rotation.
    this.stopAllActions();
    this.setVisible(true);
    this.setScale(Utils.getScale());
    this.setRotation(0.0f);
    this.sprite.setOpacity(127);
  }

  /**
   * this will get called at the end of clearWithDelay's animation
   * hide the cell and then call clearComplete on the board manager
   */
  public void clearComplete() {
    //use the visibility subroutine calling method
    this.setVisible(false);

    //update the board board of the state of this cell
    BoardManager.sharedBoardManager().clearComplete(null);
  }

  /**
   * this will get called by the board manager during the full clear animation
   */
  public int clearWithDelay(float delay, boolean getsFruit) {
    // The dirt is taken away even when the cell is inactive, before the guard below returns.
    this.hideDirtBack();
    this.hideDirtFront();

    if (!isActive) {
      return 0;
    }

    isHidden = true;
    isActive = false;
    CCIntervalAction t1 = CCDelayTime.action(delay);
    CCIntervalAction scaleAct = CCScaleTo.action(0.5f, 0.0f);

    //call sine ease on the scale action
    CCIntervalAction action1 = CCEaseSineOut.action(scaleAct);

    //if the cell gets no fruits, just hide the sprite 
    CCHide done = CCHide.action();

    //or, if otherwise, it gets a fruit , call clearComplete
    CCCallFunc completeAct = CCCallFunc.action(this, "clearComplete");

    //ok so whats the next action
    CCSequence t2 = CCSequence.actions(t1, action1, getsFruit ? completeAct
        : done);
    this.runAction(t2);

    // Returns 1 only when a clear animation was started, so callers can add up how many cells are
    // clearing.
    return 1;
  }

  /**
   * check by the absolute factors, if this cell is touchable at this moment
   */
  public boolean touchable() {
    DLog.i("Visible: " + this.getVisible() + " Fruit: " + fruit);
    if (this.getVisible() == false) {
      return false;
    }
    // Touchable only when the cell is visible, not locked and holds a fruit.
    return isLocked ? false : fruit != null;
  }

  /**
   * check whether it is swappable
   */
  public boolean swappable() {
    return !isLocked;
  }

  /**
   * check if the fruits in this cell could be swapped in that direction and do
   * so if possible
   */
  public Cell.SwapResult swapInDirection(int direction) {
    Cell cell = getCellByDirection(direction);
    Cell.SwapResult result;
    if (cell != null && cell.swappable()) {
      // Both fruits are held in locals before either one moves, so the second move still uses the
      // fruit that was in the neighbour before the first move.
      Fruit tempThis = fruit;
      Fruit tempThat = cell.fruit;

      int fruitsInvolved = 0;

      boolean isFlop = false;
      // Moving a fruit upward into an empty cell counts as a flop instead of a swap.
      if (tempThat == null && direction == UP) {
        isFlop = true;
      }

      //the swap fails if either of the two fruits is locked
      if ((tempThis != null && tempThis.isLocked)
          || (tempThat != null && tempThat.isLocked)) {

        result = Cell.SwapResult.SWAP_FAILED;
      } else {
        if (tempThis != null) {
          tempThis.setToCell(cell, false, true);
          tempThis.swap(isFlop);
          fruitsInvolved++;
        }
        if (tempThat != null) {
          tempThat.setToCell(this, false, false);
          tempThat.swap(false);
          fruitsInvolved++;
        }

        if (isFlop) {
          BoardManager.sharedBoardManager().flopStart();
          result = Cell.SwapResult.FLOPPED;
        } else {
          // fruitsInvolved is 1 when one of the two cells was empty and 2 when both held a fruit.
          BoardManager.sharedBoardManager().swapStart(fruitsInvolved);
          result = Cell.SwapResult.SWAPPED;
        }
      }
    } else {
      result = Cell.SwapResult.SWAP_FAILED;
    }
    return result;
  }

  /**
   * in any case , we will need a lockable cell, for that purpose we would need
   * a lock state
   */
  private boolean isLocked;

  /**
   * setter for the lock state, so that we can toggle the state of the cell
   * anytime we want
   */
  public void setLock(boolean lockState) {
    isLocked = lockState;
  }

  /////////////above are for boardmanager//////////////////////
  /////////////dirt back for fruit/////////////////////////////
  private BASprite dirtBack;

  public void cleanUpDirtBack() {
    if (dirtBack != null) {
      dirtBack.removeFromParentAndCleanup(true);
    }
    dirtBack = null;
  }

  public void hideDirtBack() {
    if (dirtBack != null) {
      // Stops a grow animation that may still be running before the reversed frames start.
      dirtBack.stopAllActions();
      //determine the images by firstImageNameFormat and then frameAmount
      //loop through the frames and pull the frames as the demanded images 
      //from filspritesheet
      String animName = "cellDirtBackHide";

      //load the cached animation with the cell dirt back frames
      CCAnimation anim = CCAnimationCache.sharedAnimationCache().animationByName(
          animName);
      if (anim == null) {
        //set the cached animation with with a frame delay of 0.06 seconds
        anim = CCAnimation.animation(animName, 0.06f);

        //loop through the frames, from 1 to 4 in reversed order
        for (int i = 4; i >= 1; i--) {
          //add the frame to the anim
          Utils.addFrameToAnim(anim, BoardManager.genSS, "nep_grw", i);
        }

        //cache the built animation to keep from further building
        CCAnimationCache.sharedAnimationCache().addAnimation(anim, animName);
      }

      CCIntervalAction an = CCAnimate.action(anim, false);

      //at the end of the aniimation we demand, cleanUpDirtBack
      CCCallFunc call = CCCallFunc.action(this, "cleanUpDirtBack");

      //create an action sequence consisting of animation and cleanup function
      CCSequence seq = CCSequence.actions(an, call);

      //and finally run this sequence
      dirtBack.runAction(seq);
    }
  }

  //add dirt back to the cell
  public void growDirtBack() {
    // Dirt only ever grows on the bottom row.
    if (cy == 0) {
      if (dirtBack == null) { // init spritesheet if there is none
        // Starts with an empty rect; the frames come from the animation run below.
        dirtBack = BASprite.sprite(BoardManager.genSS,
            CGRect.make(0.0f, 0.0f, 0.0f, 0.0f));
        dirtBack.setPosition(this.getPosition());
        BoardManager.genSS.addChild(dirtBack, 40);
      }
      dirtBack.stopAllActions();
      //determine the images by firstImageNameFormat and then frameAmount
      //loop through the frames and pull the frames as the demanded images 
      //from filspritesheet
      String animName = "cellDirtBack";

      //load the cached animation with the cell dirt back frames
      CCAnimation anim = CCAnimationCache.sharedAnimationCache().animationByName(
          animName);
      if (anim == null) {
        //set the cached animation with with a frame delay of 0.06 seconds
        anim = CCAnimation.animation(animName, 0.06f);

        //loop through the frames, from 1 to 4
        for (int i = 1; i <= 4; i++) {
          //add the frame to the anim
          Utils.addFrameToAnim(anim, BoardManager.genSS, "nep_grw", i);
        }

        //cache the built animation to keep from further building
        CCAnimationCache.sharedAnimationCache().addAnimation(anim, animName);
      }

      //finally run the animation on the dirt back
      dirtBack.runAction(CCAnimate.action(anim, false));
    }
  }

  /////////////dirt back for fruit/////////////////////////////

  /////////////dirt front for fruit////////////////////////////
  private BASprite dirtFront;
  private BASprite dirtLip;

  public void cleanUpDirtFront() {
    if (dirtFront != null) {
      dirtFront.removeFromParentAndCleanup(true);
    }
    dirtFront = null;
  }

  public void hideDirtFront() {
    if (dirtFront != null) {
      // The lip has no hide animation and is removed at once, while the front plays its grow
      // frames in reverse before cleanUpDirtFront removes it.
      if (dirtLip != null) {
        dirtLip.removeFromParentAndCleanup(true);
      }
      dirtLip = null;
      dirtFront.stopAllActions();
      //determine the images by firstImageNameFormat and then frameAmount
      //loop through the frames and pull the frames as the demanded images 
      //from filspritesheet
      String animName = "cellDirtFrontHide";

      //load the cached animation with the cell dirt front frames
      CCAnimation anim = CCAnimationCache.sharedAnimationCache().animationByName(
          animName);
      if (anim == null) {
        //set the cached animation with with a frame delay of 0.06 seconds
        anim = CCAnimation.animation(animName, 0.06f);

        //loop through the frames, from 1 to 4 in reversed order
        for (int i = 4; i >= 1; i--) {
          //add the frame to the anim
          Utils.addFrameToAnim(anim, BoardManager.genSS, "nep_drt", i);
        }

        //cache the built animation to keep from further building
        CCAnimationCache.sharedAnimationCache().addAnimation(anim, animName);
      }

      CCIntervalAction an = CCAnimate.action(anim, false);

      //at the end of the aniimation we demand, cleanUpDirtFront
      CCCallFunc call = CCCallFunc.action(this, "cleanUpDirtFront");

      //create an action sequence consisting of animation and cleanup function
      CCSequence seq = CCSequence.actions(an, call);

      //and finally run this sequence
      dirtFront.runAction(seq);
    }
  }

  //add dirt front to the cell
  public void growDirtFront() {
    if (cy == 0) {
      if (dirtFront == null) { // init spritesheet if there is none
        dirtFront = BASprite.sprite(BoardManager.genSS,
            CGRect.make(0.0f, 0.0f, 0.0f, 0.0f));
        dirtFront.setPosition(CGPoint.ccpAdd(getPosition(),
            Utils.getScaledCGPoint(0.0f, -3.0f)));
        // Draw order in the general spritesheet: dirt back at 40, dirt front at 50, dirt lip at 70
        // above both.
        BoardManager.genSS.addChild(dirtFront, 50);
      }
      if (dirtLip == null) { // init spritesheet if there is none
        dirtLip = BASprite.sprite(BoardManager.genSS,
            Utils.getRectForFileName("nep_drt04a.png"));
        dirtLip.setPosition(CGPoint.ccpAdd(getPosition(),
            Utils.getScaledCGPoint(0.0f, -3.0f)));
        BoardManager.genSS.addChild(dirtLip, 70);
      }
      dirtFront.stopAllActions();
      //determine the images by firstImageNameFormat and then frameAmount
      //loop through the frames and pull the frames as the demanded images 
      //from filspritesheet
      String animName = "cellDirtFront";

      //load the cached animation with the cell dirt front frames
      CCAnimation anim = CCAnimationCache.sharedAnimationCache().animationByName(
          animName);
      if (anim == null) {
        //set the cached animation with with a frame delay of 0.06 seconds
        anim = CCAnimation.animation(animName, 0.06f);

        //loop through the frames, from 1 to 4
        for (int i = 1; i <= 4; i++) {
          //add the frame to the anim
          Utils.addFrameToAnim(anim, BoardManager.genSS, "nep_drt", i);
        }

        //cache the built animation to keep from further building
        CCAnimationCache.sharedAnimationCache().addAnimation(anim, animName);
      }

      //finally run the animation on the dirt front
      dirtFront.runAction(CCAnimate.action(anim, false));
    }
  }

  /////////////dirt front for fruit////////////////////////////

  /////////////for shaking/////////////////////////////////////
  private boolean isShaking;
  private float shakeDelay;
  private boolean startedShaking;

  public void shakeComplete(float dt) {
    this.unschedule("shakeComplete");
    isShaking = false;
    shakeDelay = 0.0f;
    BoardManager.sharedBoardManager().powerupComplete(null, false);
  }

  public void shake(float dt) {
    unschedule("shake");
    Shaker.shakerForTarget(this, 0.25f, CGPoint.ccp(5.0f, 5.0f));
    if (fruit != null) {
      Shaker.shakerForTarget(fruit, 0.25f, CGPoint.ccp(5.0f, 5.0f));
    }
    unschedule("shakeComplete");
    // 0.25 seconds matches the shaker duration above, so the board is told the shake is over when
    // the shaker ends; any earlier pending completion is dropped first.
    schedule("shakeComplete", 0.25f);
  }

  public int probeShakeWithDelay(float delay) {
    boolean showShake;

    //a cell that is not shaking yet always takes the shake
    showShake = !isShaking;

    // Reset on every probe so that the following startShake pass visits this cell again and
    // schedules it with the possibly shorter delay.
    startedShaking = false;

    //we're alreadying shaking, and you want to shake again, 
    //but this delay will be quicker than the previous one			
    if (isShaking && delay < shakeDelay) {
      showShake = true;
    }

    //if all's good, we shake
    if (showShake) {
      int count = 0;
      // A cell adds itself to the count only the first time it starts shaking, so re-probing it
      // with a shorter delay does not count it twice.
      if (!isShaking) {
        count = count + 1;
      }
      //count the bosses in this column that shake as well
      count += BoardManager.sharedBoardManager().probeShakeBossInColumn(cx, delay);

      isShaking = true;
      shakeDelay = delay;

      //it's a normal cell, loop through the cells' directions 
      //and spread the shake to them. guess we're a wave?
      float nextDelay = (shakeDelay + 0.15f);

      //go through every direction and you could choose cumulate the number 
      //value or just get one value at the search's end	
      for (int i = 0; i < 4; i++) {
        if (getCellByDirection(i) != null) {
          count += getCellByDirection(i).probeShakeWithDelay(nextDelay);
        } else if (i == Cell.DOWN && getCellByDirection(Cell.SPECIAL) != null) {
          count += getCellByDirection(Cell.SPECIAL).probeShakeWithDelay(
              nextDelay);
        }
      }

      //you're done, and use this value however you feel like
      return count;
    } else {
      //nothing new to shake here
      return 0;
    }
  }

  //serach the cells with a wavelike process and get one shaking at a time
  public int startShake() {
    int count = 0;
    // startedShaking stops the recursion from bouncing back and forth between neighbours; each
    // shaking cell is scheduled once per pass.
    if (isShaking && !startedShaking) {
      startedShaking = true;

      //again this method cannot be set with instant shake, we'll need to wait
      unschedule("shake");
      schedule("shake", shakeDelay);

      //now for the root stuff			
      if (fruit != null && fruit.mode != Fruit.FruitMode.POWERUP
          && fruit.mode != Fruit.FruitMode.DROP_BOMB_WAIT) {
        //the worm falls back with the shake
        if (fruit.worm != null) {
          count += fruit.worm.fallBackWithDelay(shakeDelay);
        }
        //we would need to shake the root to be in accord with the fruit falling back
        if (fruit.root != null) {
          fruit.root.shakeWithPower(5, shakeDelay);
        }
      }
      for (int i = 0; i < 4; i++) {
        if (getCellByDirection(i) != null) {
          count += getCellByDirection(i).startShake();
        } else if (i == Cell.DOWN && getCellByDirection(Cell.SPECIAL) != null) {
          count += getCellByDirection(Cell.SPECIAL).startShake();
          // Bosses in the column are started only when the wave continues below through the
          // special lookup.
          BoardManager.sharedBoardManager().startShakeBossInColumn(cx);
        }
      }
      return count;

    } else {
      return count;
    }
  }

  /////////////for shaking/////////////////////////////////////
  //serach for cells, see if there is information about the cells in the certain
  //direction result impacts directly onto the amount of possible explosion values
  public int probeCrossInDirection(int direction, int length) {
    // Counts this cell plus the cells found along the direction, up to length. Example: length 3
    // with two cells free beyond this one gives 3; at the board edge it gives 1. Length 0 or less
    // still returns 1.
    if (length > 1) {
      if (getCellByDirection(direction) != null) {
        return 1 + getCellByDirection(direction).probeCrossInDirection(
            direction, length - 1);
      } else if (direction == Cell.DOWN
          && getCellByDirection(Cell.SPECIAL) != null) {
        return 1 + getCellByDirection(Cell.SPECIAL).probeCrossInDirection(
            direction, length - 1);
      }
    }
    return 1;
  }

  //at click events, we need to do the explsion animation for every fruit
  public int crossBombInDirection(int direction, Fruit.GraphicType type,
      int length, float delay, float interval) {
    int count = 0;
    if (fruit != null) {
      count = fruit.bombType(type, delay);
    }

    //if one fruit needs to explode, it will require the surrounding one to be exploded as well
    if (length > 1) {
      if (getCellByDirection(direction) != null) {
        // Each step further out goes off one interval later: delay 0.1 and interval 0.05 give 0.1,
        // 0.15 and 0.2 for the first three cells.
        count += getCellByDirection(direction).crossBombInDirection(direction,
            type, length - 1, delay + interval, interval);
      } else if (direction == Cell.DOWN
          && getCellByDirection(Cell.SPECIAL) != null) {
        count += getCellByDirection(Cell.SPECIAL).crossBombInDirection(
            direction, type, length - 1, delay + interval, interval);
      }
    }
    return count;
  }

  //check whether the cell needs to be droped with fruits
  public int probeDrop() {
    int count = 0;
    if (fruit != null) {
      count = fruit.probeDropBomb();
    }
    // Bosses are probed only once per column, at the bottom row.
    if (cy == 0) {
      count += BoardManager.sharedBoardManager().probeBossInColumn(cx);
    }
    // Walks the column downward, taking the special lookup where no normal cell lies below.
    if (getCellByDirection(DOWN) != null) {
      count += getCellByDirection(DOWN).probeDrop();
    } else if (getCellByDirection(Cell.SPECIAL) != null) {
      count += getCellByDirection(Cell.SPECIAL).probeDrop();
    }
    return count;
  }
}
