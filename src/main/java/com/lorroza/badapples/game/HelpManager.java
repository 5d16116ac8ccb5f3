/*
 * Shows tutorial tips in speech bubbles inside a cocos2d node, with a character sprite that slides
 * in for most tips. Callers add tip names with queueTip, then call showTipsWithTarget. That shows
 * the oldest queued tip and stores an Invocation of the caller's target and selector. Each time a
 * bubble ends (doneSpeech) or the next button is tapped (onNextTap), the display is cleaned up and
 * the next queued tip appears. Once no tip is left, the stored invocation fires. tipDisplayed
 * marks each tip as shown so it appears only once, until one of the reset methods clears its flag.
 */
package com.lorroza.badapples.game;

import com.lorroza.badapples.game.objects.ASprite;
import com.lorroza.badapples.game.objects.SpeechBubble;
import com.lorroza.badapples.utils.DLog;
import com.lorroza.badapples.utils.Invocation;
import com.lorroza.badapples.utils.Utils;
import com.lorroza.badapples.utils.interfaces.SpeechBubbleDelegate;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.actions.interval.CCFadeIn;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSpriteSheet;
import org.cocos2d.types.CGPoint;

/**
 * Passes itself as the delegate to every bubble it creates, which is how doneSpeech is reached
 * when a bubble closes.
 */
public class HelpManager extends CCNode implements SpeechBubbleDelegate
{
    /**
     * showNextTip compares tip names with ==, by reference. Callers must pass these constants, not
     * equal strings built elsewhere, or no text branch matches.
     */
    public static final String TUTORIAL_INTRO = "tut_intro";
    public static final String TUTORIAL_MATCH3 = "tut_match3";
    public static final String TUTORIAL_CHAINS = "tut_chains";
    public static final String TUTORIAL_STRATEGY = "tut_strategy";
    public static final String TUTORIAL_FRUIT_FALL = "tut_fall";
    public static final String TUTORIAL_STRATEGY_2 = "tut_strategy2";
    public static final String TUTORIAL_SKIP_TURN = "tut_skip";
    public static final String TUTORIAL_WORMWIT = "tut_wormwit";
    public static final String TUTORIAL_WORMWIT_2 = "tut_wormwit2";
    public static final String TUTORIAL_ROTLINGS = "tut_rotlings";
    public static final String TUTORIAL_ROOTS = "tut_roots";
    public static final String TUTORIAL_ROOTS_2 = "tut_roots2";
    public static final String TUTORIAL_ROOTS_3 = "tut_roots3";
    public static final String TUTORIAL_ROOTS_4 = "tut_roots4";
    public static final String TUTORIAL_HERO = "tut_hero";
    public static final String TUTORIAL_HERO_2 = "tut_hero2";
    public static final String TUTORIAL_HERO_3 = "tut_hero3";
    public static final String TUTORIAL_TRAVEL = "tut_travel";
    public static final String TUTORIAL_BOSS = "tut_boss";
    public static final String TUTORIAL_BOSS_2 = "tut_boss2";
    public static final String TUTORIAL_INVASION = "tut_invasion";
    public static final String TUTORIAL_RECRUIT = "tut_recruit";

    /**
     * Gates both queueing and showing. It is false after construction until setIsActive(true) is
     * called.
     */
    public boolean isActive;

    /**
     * Used only as the starting capacity of the flag map and the queue; there are 22 tip
     * constants.
     */
    public static final int TIP_NUM = 22;
    CCSpriteSheet SS;
    ASprite baldwin;
    Invocation invocation;
    /**
     * True when the sprite should slide out after the current tip and slide back in before the
     * next one. A tip that sets it false keeps the sprite on screen for the tip that follows.
     */
    boolean baldwinDone;
    /**
     * Maps each tip name to whether it has been shown. It must hold every name, because queueTip
     * and showNextTip unbox the result of get, which throws NullPointerException for a name not in
     * the map.
     */
    HashMap<String, Boolean> tipDisplayed;
    /**
     * New names go in at index 0 and tips are taken from the end, so they show first-in,
     * first-out.
     */
    ArrayList<String> tipQueue;
    SpeechBubble bubble;

    public static final int TUTORIAL_BOSS_ROUND = 70;

    public static final int TUTORIAL_ROUND_1 = 10;
    public static final int TUTORIAL_ROUND_2 = 20;
    public static final int TUTORIAL_ROUND_3 = 30;
    public static final int TUTORIAL_ROUND_4 = 40;
    public static final int TUTORIAL_ROUND_DONE = 60;

    /**
     * Created on first call to sharedHelpManager.
     */
    private static HelpManager sharedHelpManager = null;
    public static HelpManager sharedHelpManager()
    {
        if (sharedHelpManager == null)
        {
            sharedHelpManager = new HelpManager();
        }
        return sharedHelpManager;
    }

    /**
     * Only drops the reference. The next sharedHelpManager call builds a new node with every tip
     * flag false and the manager inactive.
     */
    public static void shutdownHelpManager()
    {
        sharedHelpManager = null;
    }

    protected HelpManager()
    {
        super();

        this.setAnchorPoint(CGPoint.zero());

        // tip flags
        tipDisplayed = new HashMap<String, Boolean>(TIP_NUM);
        // Every tip starts unshown. The full set has to be listed here, as described for the flag
        // map.
        tipDisplayed.put(TUTORIAL_INTRO, false);
        tipDisplayed.put(TUTORIAL_MATCH3, false);
        tipDisplayed.put(TUTORIAL_CHAINS, false);
        tipDisplayed.put(TUTORIAL_STRATEGY, false);
        tipDisplayed.put(TUTORIAL_FRUIT_FALL, false);
        tipDisplayed.put(TUTORIAL_STRATEGY_2, false);
        tipDisplayed.put(TUTORIAL_SKIP_TURN, false);
        tipDisplayed.put(TUTORIAL_WORMWIT, false);
        tipDisplayed.put(TUTORIAL_WORMWIT_2, false);
        tipDisplayed.put(TUTORIAL_ROTLINGS, false);
        tipDisplayed.put(TUTORIAL_ROOTS, false);
        tipDisplayed.put(TUTORIAL_ROOTS_2, false);
        tipDisplayed.put(TUTORIAL_ROOTS_3, false);
        tipDisplayed.put(TUTORIAL_ROOTS_4, false);
        tipDisplayed.put(TUTORIAL_HERO, false);
        tipDisplayed.put(TUTORIAL_HERO_2, false);
        tipDisplayed.put(TUTORIAL_HERO_3, false);
        tipDisplayed.put(TUTORIAL_TRAVEL, false);
        tipDisplayed.put(TUTORIAL_BOSS, false);
        tipDisplayed.put(TUTORIAL_BOSS_2, false);
        tipDisplayed.put(TUTORIAL_INVASION, false);
        tipDisplayed.put(TUTORIAL_RECRUIT, false);
        
        // queue
        tipQueue = new ArrayList<String>(TIP_NUM);

        // gfx
        SS = CCSpriteSheet.spriteSheet(Utils.getFileName("Image/Sheets/Scenes/sheet_scenes", "png"), 10);
        SS.setAnchorPoint(CGPoint.zero());
        this.addChild(SS, 3);
        SS.setPosition(CGPoint.zero());
        Utils.loadSpriteSheet("Image/Sheets/Scenes/sheet_scenes");
        baldwin = ASprite.createWithSheet(SS, Utils.getRectForFileName("scn_bld.png"));
        SS.addChild(baldwin, 1);
        // Starts the sprite hidden and off screen, with baldwinDone true so the first character
        // tip slides it in.
        resetBaldwin();
        this.setPosition(CGPoint.zero());

        // Starts inactive, so queueTip and showTipsWithTarget do nothing until a caller turns the
        // manager on.
        setIsActive(false);
    }

    /** Will activate or deactivate the help manager */
    public void setIsActive(boolean bActive)
    {
        isActive = bActive;
    }

    /** Resets the intro tutorials, leaving them able to be called again */
    public void resetTutorial()
    {
        // Clears the flags of the story tips and the two boss tips. The invasion and recruit flags
        // and the queue are left as they are.
        resetBaldwin();
        tipDisplayed.put(TUTORIAL_INTRO, false);
        tipDisplayed.put(TUTORIAL_MATCH3, false);
        tipDisplayed.put(TUTORIAL_CHAINS, false);
        tipDisplayed.put(TUTORIAL_STRATEGY, false);
        tipDisplayed.put(TUTORIAL_FRUIT_FALL, false);
        tipDisplayed.put(TUTORIAL_STRATEGY_2, false);
        tipDisplayed.put(TUTORIAL_SKIP_TURN, false);
        tipDisplayed.put(TUTORIAL_WORMWIT, false);
        tipDisplayed.put(TUTORIAL_WORMWIT_2, false);
        tipDisplayed.put(TUTORIAL_ROTLINGS, false);
        tipDisplayed.put(TUTORIAL_ROOTS, false);
        tipDisplayed.put(TUTORIAL_ROOTS_2, false);
        tipDisplayed.put(TUTORIAL_ROOTS_3, false);
        tipDisplayed.put(TUTORIAL_ROOTS_4, false);
        tipDisplayed.put(TUTORIAL_HERO, false);
        tipDisplayed.put(TUTORIAL_HERO_2, false);
        tipDisplayed.put(TUTORIAL_HERO_3, false);
        tipDisplayed.put(TUTORIAL_TRAVEL, false);
        tipDisplayed.put(TUTORIAL_BOSS, false);
        tipDisplayed.put(TUTORIAL_BOSS_2, false);
    }

    public void resetPowerupReminder()
    {
        // Lets the HERO_2 reminder show again; the TRAVEL tip marks it as shown through
        // disablePowerupReminder.
        tipDisplayed.put(TUTORIAL_HERO_2, false);
    }

    private void disablePowerupReminder()
    {
        tipDisplayed.put(TUTORIAL_HERO_2, true);
    }

    /** Resets the recruit tutorial, making it possible to be called again */
    public void resetRecruit()
    {
        tipDisplayed.put(TUTORIAL_RECRUIT, false);
    }

    /** Resets the invasion tutorial, making it possible to be called again */
    public void resetInvasion()
    {
        tipDisplayed.put(TUTORIAL_INVASION, false);
    }

    /** Resets the boss tutorials, making them possible to be called again */
    public void resetBoss()
    {
        tipDisplayed.put(TUTORIAL_BOSS, false);
        tipDisplayed.put(TUTORIAL_BOSS_2, false);
    }

    /** Deactivates the intro tutorials immediately and clears the queue */
    private void deactivateTutorial()
    {
        // Marks every tip as shown except BOSS, BOSS_2, INVASION and RECRUIT, and empties the
        // queue. deactivateAll marks those four before calling this.
        resetBaldwin();
        tipDisplayed.put(TUTORIAL_INTRO, true);
        tipDisplayed.put(TUTORIAL_MATCH3, true);
        tipDisplayed.put(TUTORIAL_CHAINS, true);
        tipDisplayed.put(TUTORIAL_STRATEGY, true);
        tipDisplayed.put(TUTORIAL_FRUIT_FALL, true);
        tipDisplayed.put(TUTORIAL_STRATEGY_2, true);
        tipDisplayed.put(TUTORIAL_SKIP_TURN, true);
        tipDisplayed.put(TUTORIAL_WORMWIT, true);
        tipDisplayed.put(TUTORIAL_WORMWIT_2, true);
        tipDisplayed.put(TUTORIAL_ROTLINGS, true);
        tipDisplayed.put(TUTORIAL_ROOTS, true);
        tipDisplayed.put(TUTORIAL_ROOTS_2, true);
        tipDisplayed.put(TUTORIAL_ROOTS_3, true);
        tipDisplayed.put(TUTORIAL_ROOTS_4, true);
        tipDisplayed.put(TUTORIAL_HERO, true);
        tipDisplayed.put(TUTORIAL_HERO_2, true);
        tipDisplayed.put(TUTORIAL_HERO_3, true);
        tipDisplayed.put(TUTORIAL_TRAVEL, true);
        tipQueue.clear();
    }

    /* Deactivates all tips and tutorials immediately */
    public void deactivateAll()
    {
        tipDisplayed.put(TUTORIAL_BOSS, true);
        tipDisplayed.put(TUTORIAL_BOSS_2, true);
        tipDisplayed.put(TUTORIAL_INVASION, true);
        tipDisplayed.put(TUTORIAL_RECRUIT, true);
        deactivateTutorial();	
    }

    /** Moves Baldwin off the screen and makes him invisible */
    private void resetBaldwin()
    {
        // Start position for showBaldwin is x = -100 scaled. His +200 slide ends at x = 100, and
        // hideBaldwin's -200 brings him back to -100.
        // A hide still running would fade him out and move him off his place.
        baldwin.stopAllActions();
        baldwin.setPosition(Utils.getScaledCGPoint(-100.0F, 50.0F));
        baldwin.setOpacity(0);
        baldwinDone = true;
    }

    /**
     Queues a Tip to be shown.
     Tip will be displayed when {@link #showTipsWithTarget(CCNode, String)} is called.
     @param tipName Name of the tip to show. See the constants in this class
     */
    public void queueTip(String tipName)
    {
        // abort if tutorial has been completed
        if (!isActive || tipDisplayed.get(tipName))
            return;
        // Returns without queueing when the manager is inactive or the tip has already been shown.
        tipQueue.add(0, tipName);
    }

    /** Shows the Baldwin tutorial sprite */
    private void showBaldwin()
    {
        // Resets first so each slide starts from the off-screen point and has no hide still
        // running, whatever state an earlier tip left.
        resetBaldwin();
        CCIntervalAction moveOver = CCMoveBy.action(0.5F, CGPoint.ccp(Utils.getScaledX(200.0F), 0.0F));
        CCIntervalAction fadeIn = CCFadeIn.action(0.1F);
        // Fades in over 0.1 s and then slides right over 0.5 s, 0.6 s in all. hideBaldwin runs the
        // reverse: it slides out, then fades.
        baldwin.runAction(CCSequence.actions(fadeIn, moveOver));
    }

    /** Hides the Baldwin tutorial sprite */
    private void hideBaldwin()
    {
        CCIntervalAction moveOver = CCMoveBy.action(0.5F, CGPoint.ccp(-Utils.getScaledX(200.0F), 0.0F));
        CCIntervalAction fadeOut = CCFadeOut.action(0.1F);
        baldwin.runAction(CCSequence.actions(moveOver, fadeOut));
    }

    private void cleanUpDisplay()
    {
        // The sprite slides out only if the tip just closed left baldwinDone true. Otherwise it
        // stays for the next tip. The bubble is always removed.
        if (baldwinDone)
        {
            hideBaldwin();
        }
        if (bubble != null)
            this.removeChild(bubble, true);
        bubble = null;
    }

    // SpeechBubbleDelegate
    @Override
    public void doneSpeech()
    {
        // When no further tip can be shown, the invocation stored by showTipsWithTarget fires.
        // This relies on that call having succeeded earlier, or invocation is null.
        cleanUpDisplay();
        if (!showNextTip())
        {
            invocation.invoke();	
        }
    }

    /**
     * Follows the same path as doneSpeech when the next button is tapped; the sender is not used.
     */
    public void onNextTap(Object sender)
    {
        cleanUpDisplay();
        if (!showNextTip())
        {
            invocation.invoke();	
        }
    }

    /** Chooses one of the queued tips {@link #queueTip(String)} and displays it */
    private boolean showNextTip()
    {
        // When inactive, the queue is emptied so old tips do not appear after reactivation. The
        // false result makes doneSpeech and onNextTap fire the invocation.
        if (!isActive)
        {
            // empty list before returning false
            while (tipQueue.size() > 0)
                tipQueue.remove(0);
            return false;
        }

        String tutorial = null;
        // A tip queued twice, or marked shown while it waited, is dropped so the rest can show.
        while (tipQueue.size() > 0 && tipDisplayed.get(tipQueue.get(tipQueue.size() - 1)))
            tipQueue.remove(tipQueue.size() - 1);
        if (tipQueue.size() > 0)
            tutorial = tipQueue.get(tipQueue.size() - 1);
        if (tutorial == null || tipDisplayed.get(tutorial))
        {
            DLog.i("showNextTip failed, nil tip");
            return false;
        }

        // From here on the tip at the end of the queue has not been shown yet.
        DLog.i("showTutorial, tutorial = %", tutorial);
        String text = null;
        int numLines = 0;
        // Records whether the sprite is about to slide in fresh; the bubble delay below depends on
        // it.
        boolean prevBaldwinDone = baldwinDone;

        // auto show baldwin
        if (tutorial != TUTORIAL_BOSS &&
            tutorial != TUTORIAL_BOSS_2 &&
            tutorial != TUTORIAL_RECRUIT &&
            tutorial != TUTORIAL_INVASION &&
            baldwinDone)
        {
            // Boss, recruit and invasion tips never bring in the sprite. Other tips slide it in
            // only if the previous tip sent it away.
            showBaldwin();
        }

        // tutorial strings
        if (tutorial == TUTORIAL_INTRO)
        {
            // Each branch sets the text, a line count passed to SpeechBubble, and baldwinDone. For
            // example, INTRO sets false, so the sprite stays in place when MATCH3 follows, and
            // MATCH3 sets true, so it leaves afterwards.
            text = "Quickly, my boy! I have much to teach you, and we’re running out of " +
                "time for you to escape.";
            numLines = 5;
            baldwinDone = false;
        }
        else if (tutorial == TUTORIAL_MATCH3)
        {
            text = "When you match three or more Citizens of the same type, they will disappear. " +
                "Drag the Citizen toward an adjacent Citizen, and the two will swap places.";
            numLines = 8;
            baldwinDone = true;
        }
        else if (tutorial == TUTORIAL_CHAINS)
        {
            text = "Fine work, Squire Mac! Don’t forget that combinations and chains of 4 " +
                "or more Citizens will give you many more points.";
            numLines = 6;
            baldwinDone = true;
        }
        else if (tutorial == TUTORIAL_STRATEGY)
        {
            text = "You don’t have to make a match every turn, you know. Sometimes strategy and " +
                "planning ahead are key to victory.";
            numLines = 6;
            baldwinDone = false;
        }
        else if (tutorial == TUTORIAL_FRUIT_FALL)
        {
            text = "More Citizens arrive after each turn. See here - you can move an apple " +
                "now to create a match when the next batch falls down. Try it now.";
            numLines = 7;
            baldwinDone = true;
        }
        else if (tutorial == TUTORIAL_STRATEGY_2)
        {
            text = "Sometimes it’s better to skip a match this turn to create a better match " +
                "next turn. Plan ahead, and use the arriving Citizens to your advantage.";
            numLines = 7;
            baldwinDone = true;
        }
        else if (tutorial == TUTORIAL_SKIP_TURN)
        {
            text = "Egads! It’s a Wormwit! They’ve spread faster than I thought possible. " +
                "Let’s wait and see what it does. To skip a turn, either tap " +
                "on the row of Citizens about to arrive, or give a good shake to jog them loose.";
            numLines = 10;
            baldwinDone = true;
        }
        else if (tutorial == TUTORIAL_WORMWIT)
        {
            text = "It looks like it’s moving straight up one Citizen each turn. If you can " +
                "match the Citizen the Wormwit is on, you’ll destroy the evil pest. You can’t " +
                "this turn, but maybe if you plan ahead for next turn...";
            numLines = 10;
            baldwinDone = true;
        }
        else if (tutorial == TUTORIAL_WORMWIT_2)
        {
            text = "Now that we know our enemy’s strategy, we can use it against them!";
            numLines = 3;
            baldwinDone = false;
        }
        else if (tutorial == TUTORIAL_ROTLINGS)
        {
            text = "That vile pest is corrupting our Citizens, turning them into Rotlings! " +
                "Rotlings can still be used in matches, but they will give you no points. " +
                "Now, destroy that worm before it can create more!";
            numLines = 10;
            baldwinDone = true;
        }
        else if (tutorial == TUTORIAL_ROOTS)
        {
            text = "Now to clean up the mess the Wormwit left in its wake. See how the Rotling " +
                "has roots starting to grow around it?";
            numLines = 6;
            baldwinDone = false;
        }
        else if (tutorial == TUTORIAL_ROOTS_2)
        {
            text = "If it remains there for 3 turns, the roots will take over the square and " +
                "you’ll be unable to move or match the fruit there.";
            numLines = 6;
            baldwinDone = false;
        }
        else if (tutorial == TUTORIAL_ROOTS_3)
        {
            text = "Even worse, it provides a fast path for Wormwits to reach healthy fruit!";
            numLines = 4;
            baldwinDone = true;
        }
        else if (tutorial == TUTORIAL_ROOTS_4)
        {
            text = "Use the Rotling in a match to destroy it before the roots spread too far.";
            numLines = 4;
            baldwinDone = true;
        }
        else if (tutorial == TUTORIAL_HERO)
        {
            text = "Squire Mac, look there! Your skill has impressed the local heroes, " +
                "and one has come to help you. Use him in a match to release his special powers!";
            numLines = 8;
            baldwinDone = true;
        }
        else if (tutorial == TUTORIAL_HERO_2)
        {
            text = "Remember, use the hero in a match to release his powers.";
            numLines = 3;
            baldwinDone = true;
        }
        else if (tutorial == TUTORIAL_HERO_3)
        {
            text = "Four types of heroes exist in each realm. Use their powers to aid you in " +
                "delivering the land from the clutches of Nephridus and his minions!";
            numLines = 7;
            baldwinDone = false;
        }
        else if (tutorial == TUTORIAL_TRAVEL)
        {
            text = "Run, Squire Mac! I will continue the fight here. The Wormwits' power is " +
                "weaker the further from the tree they travel. You must go to Highland Acres and " +
                "reclaim our lands!";
            numLines = 8;
            baldwinDone = true;

            // TRAVEL also marks the HERO_2 reminder as shown, so it stays hidden until
            // resetPowerupReminder is called.
            disablePowerupReminder();
        }
        else if (tutorial == TUTORIAL_BOSS)
        {
            text = "Its Nephridus! The heroes of the land have been called, and will appear " +
                "automatically throughout the level. Use them to hurt Nephridus and send him back " +
                "underground.";
            numLines = 8;
            baldwinDone = true;
        }
        else if (tutorial == TUTORIAL_BOSS_2)
        {
            text = "Nephridus’ health is shown on the right. If he attacks, he’ll rid an entire " +
                "column of its Citizens! Good luck, dear boy!";
            numLines = 7;
            baldwinDone = true;
        }
        else if (tutorial == TUTORIAL_RECRUIT)
        {
            text = "We must rally the Citizens to our cause. Clear the board in the specified " +
                "number of moves to gain their support!";
            numLines = 7;
            baldwinDone = true;
        }
        else if (tutorial == TUTORIAL_INVASION)
        {
            text = "Squire! The Wormwits are invading! Hold them off for as long as you can!";
            numLines = 7;
            baldwinDone = true;
        }

        // spawn bubble
        if (tutorial == TUTORIAL_BOSS ||
            tutorial == TUTORIAL_BOSS_2 ||
            tutorial == TUTORIAL_RECRUIT ||
            tutorial == TUTORIAL_INVASION)
        {
            // The same four tips that skip the sprite use bubbleWithDelegate. Every other tip uses
            // speechBubbleWithDelegate. Both are positioned 250 scaled units wide with this
            // manager as delegate.
            bubble = SpeechBubble.bubbleWithDelegate(
                this, Utils.getScaledVal(250), numLines, text);
        }
        else
        {
            bubble = SpeechBubble.speechBubbleWithDelegate(
                this, Utils.getScaledVal(250), numLines, text);
        }
        addChild(bubble);
        bubble.setPosition(Utils.getScaledCGPoint(35.0F, 110.0F));
        bubble.setAnchorPoint(CGPoint.ccp(0.5F, 0.0F));
        // The longer 1.0 s delay applies only when the sprite has just started its 0.6 s fade and
        // slide and the bubble reports isSpeech. Otherwise the bubble appears after 0.5 s.
        if (prevBaldwinDone && bubble.isSpeech)
        {
            bubble.showIntroWithDelay(1.0F);
        }
        else
        {
            bubble.showIntroWithDelay(0.5F);
        }

        // flag as done and remove from queue
        tipDisplayed.put(tutorial, true);
        // The flag is set and the entry removed only once a bubble exists. The entry removed is
        // the tip just shown, which the skip loop left at the end of the queue.
        tipQueue.remove(tipQueue.size() - 1);

        return true;
    }

    /** Attempts to show a tip
     @param target Object that will receive a call to the {@code selector} selector after the tip is closed
     @param selector Name of the selector string
     @returns True if tutorial was shown to screen
     */
    public boolean showTipsWithTarget(CCNode target, String selector)
    {
        // Returns false before touching the queue or replacing the stored invocation. The caller
        // then carries on itself rather than waiting for its selector.
        if (!isActive)
        {
            return false;
        }
        
        if (showNextTip())
        {
            DLog.i("showNextTip successful, preparing invocation");
            // Replaces any earlier invocation. The new target and selector are called once, when
            // doneSpeech or onNextTap finds the queue empty.
            invocation = null;
            invocation = new Invocation(target, selector);
            return true;
        }
        return false;
    }
}
