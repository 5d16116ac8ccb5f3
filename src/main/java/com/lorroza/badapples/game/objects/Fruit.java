/*
 * Models one board piece as a cocos2d node: its color, its graphic for the current region, its
 * powerup, rotten and locked flags, and the worm, root, overlay, glow and ghost sprites attached
 * to it. The visible sprite sits in BoardManager.regionSS while the node joins that sheet's
 * parent, so setPosition, setVisible and setScale are overridden to push each change to the
 * separately parented pieces. Behaviour advances through FruitMode values: a method sets a mode
 * and schedules a named selector such as move, startFall, startRot or clearComplete, and that
 * selector reports back to a BoardManager callback. Static fields hold movement speeds scaled once
 * by staticConfiguration and enlarged sprites shown in place of whichever fruit is touchedFruit.
 * Matching walks neighbouring Cell objects, and getSaveData and formFromSaveData pack and unpack a
 * piece into one short.
 */
package com.lorroza.badapples.game.objects;

import com.badlogic.gdx.math.MathUtils;
import com.lorroza.badapples.game.BoardManager;
import com.lorroza.badapples.game.records.PlayerData;
import com.lorroza.badapples.game.records.RecordsManager;
import com.lorroza.badapples.utils.DLog;
import com.lorroza.badapples.utils.Utils;
import com.lorroza.badapples.utils.cocosplus.CCAnimationCache;
import com.lorroza.badapples.utils.sounds.SoundManager;

import org.cocos2d.actions.ease.CCEaseSineOut;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCRotateTo;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.ccColor4B;

/**
 * A CCNode whose own position acts as the reference point; the drawn sprite, overlay and worm live
 * in other sprite sheets and are moved by the overrides below.
 */
public class Fruit extends CCNode
{
	// Class static vars
	static final float BLINK_LENGTH = 0.1f;	// seconds to blink
	/**
	 * Used both as the upper bound of the random first blink delay in setBlinking and as the fixed
	 * gap between blinks scheduled by openEyes.
	 */
	static final int BLINK_RATE = 15;	// how often to blink, in seconds
	public static final int FRUIT_TYPES = 4;	// how many of each fruit in a region
	/**
	 * Shared by all fruits and created once by setupBiggie; only the fruit stored in touchedFruit
	 * moves, rotates and retextures it.
	 */
	public static BASprite bigSprite;	// sprite to be used in overlay
	public static BASprite bigWorm;
	/**
	 * At most one fruit at a time; setTouchHighlight sets and clears it, and cleanUp clears it so
	 * a removed fruit no longer drives the big sprites.
	 */
	public static Fruit touchedFruit;	// ptr to blown up fruit
	/**
	 * Set when a worm-drop powerup starts shaking the board and reset by wormDrop or shoutDrop, so
	 * a second worm-drop powerup fired meanwhile only plays its effect.
	 */
	public static boolean wormDropActive=false;
	/**
	 * Guards staticConfiguration so the scaled speeds are computed once.
	 */
	public static boolean staticInit=false;
	/**
	 * Speeds in scaled units per second and accelerations in units per second squared; they stay 0
	 * until staticConfiguration runs, and a zero moveMax makes move finish at once.
	 */
	public static int SWAP_SPEED=0, SWAP_ACCEL=0; 
	public static int DROP_SPEED=0, DROP_ACCEL=0; 
	public static int BOMB_JUMP_SPEED=0, BOMB_DROP_SPEED=0, BOMB_DROP_ACCEL=0; 
		
	// fruit graphic types
	public static enum GraphicType
	{
		/**
		 * setType picks one graphic per color for each region, and getStringIdForGraphicType turns
		 * it into the prefix of the sprite frame file names.
		 */
		FRUIT_TOMATO,
		FRUIT_EGGPLANT,
		FRUIT_SQUASH,
		FRUIT_PEPPER,
		FRUIT_PINEAPPLE,
		FRUIT_WATERMELON,
		FRUIT_COCONUT,
		FRUIT_BANANA,
		FRUIT_GRANNY_SMITH,
		FRUIT_RED_DELICIOUS,
		FRUIT_GOLDEN,
		FRUIT_CRABAPPLE,
		/**
		 * Left in place for an UNDEFINED type; getStringIdForGraphicType returns null for it and
		 * setupGraphics hides the node.
		 */
		FRUIT_UNDEFINED
	};
	
	// fruit types corresponding to jar colors
	public static enum FruitType
	{
		/**
		 * UNDEFINED marks a piece that is not a colored fruit; the bomb, worm and save code give
		 * it separate paths, such as bombBossInColumn in activeBombType.
		 */
		RED,
		BLUE,
		YELLOW,
		GREEN,
		UNDEFINED
	};

	// powerup types
	public static enum PowerupType
	{
		/**
		 * Chosen by setType together with the graphic; bossDamageFromPowerupType gives 2 for the
		 * two bomb shapes, 1 for the drop and 0 for the worm drop.
		 */
		POWERUP_BOMB_SQUARE,
		POWERUP_BOMB_CROSS,
		POWERUP_BOMB_DROP,
		POWERUP_WORM_DROP
	};
	
	// animation frame modes
	public static enum AnimationFrame
	{
		/**
		 * Each ordinal indexes the frame array, so the FRAME_NUM of 5 must match these five
		 * values.
		 */
		NORMAL_FRAME,
		BLINK_FRAME,
		SCARED_FRAME,
		GHOST_FRAME,
		GLOW_FRAME		
	};
	
	// overlay effect types for powerups
	public static enum OverlayType
	{
		/**
		 * The ordinal of each effect indexes bigOverlay and bigOverlayOffset; OVERLAY_NONE has
		 * ordinal 5, equal to OVERLAY_NUM, so it has no slot.
		 */
		OVERLAY_SPARK_WATERMELON,
		OVERLAY_SPARK_RED,
		OVERLAY_SPARK_TOMATO,
		OVERLAY_FLAME,
		OVERLAY_ELEC,
		OVERLAY_NONE
	};
	/**
	 * Counts the OverlayType values before OVERLAY_NONE; setupBiggie and setTouchHighlight loop
	 * over 0 to 4.
	 */
	private static final int OVERLAY_NUM=5;
	public static BASprite[] bigOverlay=new BASprite[OVERLAY_NUM];	
	/**
	 * Filled by setupBiggie with twice each overlay's own offset, and reset to zero by
	 * cleanUpBiggie.
	 */
	public static CGPoint[] bigOverlayOffset=new CGPoint[OVERLAY_NUM];	
	
	// fruit modes
	public static enum FruitMode
	{
		/**
		 * The mode decides what moveComplete and clearComplete report to the board, and which bomb
		 * calls a fruit accepts.
		 */
		NORMAL,
		INTRO,				// Harmless, as fruits move down the board
		DROP,				// Falling fruit at bottom
		FLOP,				// Swapped into new column incorrectly
		FLOP_FALL,			// Falling after a flop
		SWAP,				// Swapping columns
		FALL,				// Move into empty cells
		GROW,				// Grow into place
		CLEAR,				// Clear to be replaced
		MATCH,				// Cleared from matching
		WORM_ROT,			// Rot double/drop, here to avoid consuming twice
		POWERUP,			// Powering up
		CLEAR_DROP,			// Clear drop of powerup before worm jumps
		DROP_BOMB_WAIT,		// Marked for drop, but not activated
		EAT,				// Eaten by gravestone
		WAS_DROP_BOMBED		// A drop bomb hit
	};

	public FruitType type;		// color of fruit
	public GraphicType graphicType;	// ids fruit type when powerup
	public boolean isPowerup;		// is this a powerup?
	public boolean isRotten;		// is this fruit rotten?
	public boolean isLocked;		// is this fruit locked?
	/**
	 * Back link to the board cell; setToCell keeps cell.fruit pointing here, and removeFromCell
	 * unlinks both sides.
	 */
	public Cell cell;
	/**
	 * Set by growWithDelay and cleared by drop; match returns 0 while it is true.
	 */
	public boolean inNextRow;

	/**
	 * shake records whether the shake selector is currently scheduled, so setShake only starts or
	 * stops it on a change.
	 */
	private boolean isScared, shake;
	/**
	 * Set by the drop powerups and polled each frame by monitorEffectForDestruction until it
	 * passes below the board.
	 */
	Effect activeEffect;
	FruitMode mode;
	/**
	 * Set by activeBombType to the bombing fruit's graphic; startBomb checks it for the golden
	 * electric overlay.
	 */
	GraphicType attackerType;	// fruit type of bombing fruit
	private PowerupType powerupType;
	private OverlayType overlayType;
	
	/**
	 * Cached by setToCell; move uses it as the goal while the fruit has a cell.
	 */
	private CGPoint cellPos;
	/**
	 * wormTouchOffset places the big worm for the enlarged sprite, and wormOffset is half of it
	 * for the normal worm.
	 */
	private CGPoint wormOffset, wormTouchOffset;
	private CGPoint overlayOffset;
	/**
	 * Move state read each frame by move: moveSpeed ramps by moveAccel per second and is capped at
	 * moveMax.
	 */
	private float moveSpeed, moveMax, moveAccel;
	/**
	 * shakeCount is the sine phase, shakeAmplitude ramps up per frame, and lastShakeOffset is
	 * undone on the next frame.
	 */
	private float shakeAmplitude, shakeCount, lastShakeOffset;
	/**
	 * Short id from getStringIdForGraphicType, used to build frame file names such as "obj_" + id
	 * + "_b.png".
	 */
	private String fruitId;

	private final int FRAME_NUM=5;
	/**
	 * One rectangle per AnimationFrame; entries can be null, as the powerup blink frame is for
	 * tomato and watermelon.
	 */
	private CGRect[] frame=new CGRect[FRAME_NUM];
	private AnimationFrame animFrame;
	private boolean canBlink;
	private BASprite ghost;
	private BASprite overlay;
	/**
	 * horiMatched and vertMatched mark each axis as consumed so one run is scored once; isCleared
	 * is set by clear.
	 */
	private boolean isCleared, horiMatched, vertMatched;
	private boolean isMoving;
	boolean isGlowing;
	/**
	 * Set by powerup; okToClear lets a powerup be removed only once it has fired.
	 */
	private boolean isActivated;
	/**
	 * Set in setToCell next to cell but left alone by removeFromCell, so powerup still finds its
	 * center cell; cleanUp nulls it.
	 */
	private Cell powerupCell;
	public Worm worm;
	Root root;
	Effect glow;
	/**
	 * The visible fruit image, parented to BoardManager.regionSS; cleanUp sets it to null, which
	 * setupGhost, move and moveComplete check for.
	 */
	private BASprite sprite;
	
////////////////////////////////////////////////
// STATIC FUNCTIONS
	// Call once when the game starts
	public static void staticConfiguration()
	{
		// Later calls do nothing, so speeds are scaled once by Utils.getScaledVal.
		if (!staticInit) {
			staticInit=true;
			
			SWAP_SPEED=Utils.getScaledVal(600);
			SWAP_ACCEL=Utils.getScaledVal(1600);
			DROP_SPEED=Utils.getScaledVal(800);
			DROP_ACCEL=Utils.getScaledVal(1600);

			BOMB_JUMP_SPEED=Utils.getScaledVal(250);
			BOMB_DROP_SPEED=Utils.getScaledVal(800);
			BOMB_DROP_ACCEL=Utils.getScaledVal(2200);
		}
	}
	
	// Safe conversion of an int to an OverlayType
	public static OverlayType getOverlayForOrdinal(int i)
	{
		// Scans the values instead of indexing, so an out-of-range ordinal such as 7 or -1 gives
		// OVERLAY_NONE instead of throwing.
		OverlayType convertedType=OverlayType.OVERLAY_NONE;
		
		for (OverlayType ft: OverlayType.values()) {
			if (ft.ordinal()==i) {
				convertedType=ft;
				break;
			}
		}
		
		return convertedType;
	}
	
	// Safe conversion of an int to a FruitType
	public static FruitType getFruitForOrdinal(int i)
	{
		// Same scan as getOverlayForOrdinal: any int outside 0 to 4 falls back to UNDEFINED.
		FruitType convertedType=FruitType.UNDEFINED;
		
		for (FruitType ft: FruitType.values()) {
			if (ft.ordinal()==i) {
				convertedType=ft;
				break;
			}
		}
		
		return convertedType;
	}
	
	/**
	 * Detaches every shared big sprite from its parent with cleanup and nulls it, so setupBiggie
	 * can build fresh ones for a new board.
	 */
	public static void cleanUpBiggie()
	{
		if (bigSprite!=null) {
			bigSprite.getParent().removeChild(bigSprite, true);
			bigSprite = null;
		}
		if (bigWorm!=null) {
			bigWorm.getParent().removeChild(bigWorm, true);
			bigWorm = null;
		}
		for (int i=0; i<OVERLAY_NUM; i++) {
			if (bigOverlay[i]!=null) {
				bigOverlay[i].getParent().removeChild(bigOverlay[i], true);
				bigOverlay[i] = null;
			}
			// Offsets are zeroed even for empty slots, leaving no offset from an earlier board.
			bigOverlayOffset[i]=CGPoint.make(0,0);
		}
	}
	
	/**
	 * Requires BoardManager.bigSS, topSS and hiFxSS to exist; every sprite starts hidden until
	 * setTouchHighlight shows the ones for the touched fruit.
	 */
	public static void setupBiggie()
	{
		// Starts with an empty rect; setTouchHighlight sets the real texture rect for each touched
		// fruit.
		bigSprite = BASprite.sprite(BoardManager.bigSS, CGRect.make(0, 0, 0, 0));
		BoardManager.bigSS.addChild(bigSprite, 40);
		bigSprite.setVisible(false);

		bigWorm = BASprite.sprite(BoardManager.topSS, Utils.getRectForFileName("wrm_grw_big.png"));
		BoardManager.topSS.addChild(bigWorm);
		bigWorm.setVisible(false);

		for (int i=0; i<OVERLAY_NUM; i++) {
			// Effect.setupOverlay can return null, which the check below handles by leaving that
			// slot unused.
			bigOverlay[i]=Effect.setupOverlay(getOverlayForOrdinal(i), BoardManager.hiFxSS);
			
			if (bigOverlay[i]!=null) {
				// Normal overlays are drawn at scale 0.5 with their original position as offset,
				// so the full-size overlay uses twice that offset; a position of (10, 6) gives
				// (20, 12).
				bigOverlayOffset[i]=CGPoint.make(bigOverlay[i].getPosition().x*2, bigOverlay[i].getPosition().y*2);
				bigOverlay[i].setVisible(false);
			}
		}
	}
	
	/**
	 * Returns null for FRUIT_UNDEFINED or any unlisted value; setupGraphics skips building frames
	 * when the id is null.
	 */
	public static String getStringIdForGraphicType(GraphicType type)
	{
		String fruitId=null;
		switch (type) {
			case FRUIT_TOMATO: {
				fruitId="tom";
				break;
			} case FRUIT_EGGPLANT: {
				fruitId="egg";
				break;
			} case FRUIT_SQUASH: {
				fruitId="squ";
				break;
			} case FRUIT_PEPPER: {
				fruitId="pep";
				break;
			} case FRUIT_PINEAPPLE: {
				fruitId="pin";
				break;
			} case FRUIT_WATERMELON: {
				fruitId="wat";
				break;
			} case FRUIT_COCONUT: {
				fruitId="coc";
				break;
			} case FRUIT_BANANA: {
				fruitId="ban";
				break;
			} case FRUIT_GRANNY_SMITH: {
				fruitId="grn";
				break;
			} case FRUIT_RED_DELICIOUS: {
				fruitId="red";
				break;
			} case FRUIT_GOLDEN: {
				fruitId="gld";
				break;
			} case FRUIT_CRABAPPLE: {
				fruitId="bad";
				break;
			} default: {
				break;
			}
		}	
		
		return fruitId;
	}
	
	// based on the graphic type,  produce the corresponding powerup type
	public static PowerupType powerupTypeFromGraphicType(GraphicType graphic)
	{
		// Gives the same graphic-to-powerup pairing that setType assigns per region; eggplant,
		// banana, granny smith and undefined all land on the default BOMB_DROP.
		PowerupType powerup;
		switch (graphic)
		{
		case FRUIT_TOMATO:
		case FRUIT_WATERMELON:
		case FRUIT_RED_DELICIOUS:
			powerup=PowerupType.POWERUP_BOMB_SQUARE;
			break;
		case FRUIT_SQUASH:
		case FRUIT_COCONUT:
		case FRUIT_CRABAPPLE:
			powerup=PowerupType.POWERUP_WORM_DROP;
			break;
		case FRUIT_PEPPER:
		case FRUIT_PINEAPPLE:
		case FRUIT_GOLDEN:
			powerup=PowerupType.POWERUP_BOMB_CROSS;
			break;
		default:
			powerup=PowerupType.POWERUP_BOMB_DROP;
			break;
		}
		
		return powerup;
	}
	
	/** Return how much a powerup should damage a boss instance */
	public static int bossDamageFromPowerupType(PowerupType powerup)
	{
		// POWERUP_WORM_DROP hits the default branch and returns 0.
		int damage=0;
		switch (powerup)
		{
			case POWERUP_BOMB_SQUARE:
				damage=2;
				break;
			case POWERUP_BOMB_CROSS:
				damage=2;
				break;
			case POWERUP_BOMB_DROP:
				damage=1;
				break;
			default:
				break;
		}
		
		return damage;
	}
// STATIC FUNCTIONS
////////////////////////////////////////////////
	
	public Fruit()
	{
		// Requires BoardManager.regionSS and its parent to exist, since the empty sprite and this
		// node are attached to them here.
		type=FruitType.UNDEFINED;
		wormOffset=Utils.getScaledCGPoint(3,-10);
		graphicType=GraphicType.FRUIT_UNDEFINED;
		attackerType=GraphicType.FRUIT_UNDEFINED;
		overlayType=OverlayType.OVERLAY_NONE;
		isPowerup=false;
		isCleared=false;
		isRotten=false;
		horiMatched=false;
		vertMatched=false;
		isMoving=false;
		isActivated=false;
		mode = FruitMode.NORMAL;
		
		isGlowing = false;
		// The root is a real child of this node, while the sprite is parented to the sprite sheet
		// instead.
		root = new Root(this);
		addChild(root);

		// Start with an empty sprite
		sprite = BASprite.sprite(BoardManager.regionSS, CGRect.make(0, 0, 0, 0));
		BoardManager.regionSS.addChild(sprite, 40);
		
		// Add this to the super root so we can use functions like setPosition properly
		BoardManager.regionSS.getParent().addChild(this);
	}
	
	/**
	 * Used only by toString, which feeds the debug log lines in this class.
	 */
	private String fruitName()
	{
		String name;
		
		switch (type)
		{
		case RED:
			name=isPowerup ? "Red Powerup" : "Red";
			break;
		case BLUE:
			name=isPowerup ? "Blue Powerup" : "Blue";
			break;
		case YELLOW:
			name=isPowerup ? "Yellow Powerup" : "Yellow";
			break;
		case GREEN:
			name=isPowerup ? "Green Powerup" : "Green";
			break;
		default:
			name="Undefined";
			break;
		}
		
		return name;
	}
	
	@Override
	public String toString()
	{
		String s;
		
		if (cell==null) {
			s=new String(fruitName()+" at (null)");
		} else {
			s=new String(fruitName()+" at "+cell);
		}
		
		return s;
	}

	/**
	 * Must run after setType has set graphicType, and again whenever isPowerup or isRotten change,
	 * as startRot does; it rebuilds the worm offsets, frames and overlay and resets the scared
	 * frame.
	 */
	public void setupGraphics() 
	{
		fruitId = getStringIdForGraphicType(graphicType);
		
		// Only some powerups get an overlay; non-powerup fruits keep this at NONE
		overlayType=OverlayType.OVERLAY_NONE;		
		// Reset on every call so a fruit that stops being a tomato or watermelon powerup, such as
		// after rotting, blinks again.
		canBlink=true;

		// This sets up positioning of the worm, blinking eyes, and any overlay effects
		switch (graphicType) {
			case FRUIT_TOMATO: {
				if (isPowerup) {
					wormOffset=CGPoint.make(32,48);
				} else if (isRotten) {
					wormOffset=CGPoint.make(44,44);
				} else {
					wormOffset=CGPoint.make(32,48);
				}
				
				if (isPowerup) {
					overlayType=OverlayType.OVERLAY_SPARK_TOMATO;
					canBlink=false;
				}
				break;
			} case FRUIT_EGGPLANT: {
				if (isPowerup) {
					wormOffset=CGPoint.make(24,68);
				} else if (isRotten) {
					wormOffset=CGPoint.make(16,46);
				} else {
					wormOffset=CGPoint.make(6,72);
				}
				break;
			} case FRUIT_SQUASH: {
				if (isPowerup) {
					wormOffset=CGPoint.make(20,88);
				} else if (isRotten) {
					wormOffset=CGPoint.make(24,88);
				} else {
					wormOffset=CGPoint.make(24,88);
				}
				break;
			} case FRUIT_PEPPER: {
				if (isPowerup) {
					wormOffset=CGPoint.make(-16,50);
				} else if (isRotten) {
					wormOffset=CGPoint.make(-14,64);
				} else {
					wormOffset=CGPoint.make(2,68);
				}
				
				if (isPowerup) {
					overlayType=OverlayType.OVERLAY_FLAME;
				}
				break;
			} case FRUIT_PINEAPPLE: {
				if (isPowerup) {
					wormOffset=CGPoint.make(44,28);
				} else if (isRotten) {
					wormOffset=CGPoint.make(38,52);
				} else {
					wormOffset=CGPoint.make(32,56);
				}
				break;
			} case FRUIT_WATERMELON: {
				if (isPowerup) {
					wormOffset=CGPoint.make(40,28);
				} else if (isRotten) {
					wormOffset=CGPoint.make(34,72);
				} else {
					wormOffset=CGPoint.make(44,82);
				}

				if (isPowerup) {
					overlayType=OverlayType.OVERLAY_SPARK_WATERMELON;
					canBlink=false;
				}
				break;
			} case FRUIT_COCONUT: {
				if (isPowerup) {
					wormOffset=CGPoint.make(38,36);
				} else if (isRotten) {
					wormOffset=CGPoint.make(22,58);
				} else {
					wormOffset=CGPoint.make(16,70);
				}
				break;
			} case FRUIT_BANANA: {
				if (isPowerup) {
					wormOffset=CGPoint.make(6,76);
				} else if (isRotten) {
					wormOffset=CGPoint.make(32,77);
				} else {
					wormOffset=CGPoint.make(32,72);
				}
				break;
			} case FRUIT_GRANNY_SMITH: {
				if (isPowerup) {
					wormOffset=CGPoint.make(40,40);
				} else if (isRotten) {
					wormOffset=CGPoint.make(28,36);
				} else {
					wormOffset=CGPoint.make(48,42);
				}
				break;
			} case FRUIT_RED_DELICIOUS: {
				if (isPowerup) {
					wormOffset=CGPoint.make(42,78);
				} else if (isRotten) {
					wormOffset=CGPoint.make(48,68);
				} else {
					wormOffset=CGPoint.make(44,62);
				}
				
				if (isPowerup) {
					overlayType=OverlayType.OVERLAY_SPARK_RED;
				}
				break;
			} case FRUIT_GOLDEN: {
				if (isPowerup) {
					wormOffset=CGPoint.make(44,50);
				} else if (isRotten) {
					wormOffset=CGPoint.make(28,58);
				} else {
					wormOffset=CGPoint.make(44,58);
				}
				
				if (isPowerup) {
					overlayType=OverlayType.OVERLAY_ELEC;
				}
				break;
			} case FRUIT_CRABAPPLE: {
				if (isPowerup) {
					wormOffset=CGPoint.make(40,54);
				} else if (isRotten) {
					wormOffset=CGPoint.make(40,54);
				} else {
					wormOffset=CGPoint.make(40,54);
				}
				break;
			} default: {
				// An undefined graphic hides the node and returns before frames, overlay and draw
				// order are touched, so the frame array keeps whatever it held before.
				setVisible(false);
				wormOffset=Utils.getScaledCGPoint(3,-10);
				canBlink=false;
				return;
			}
		}
		
		// Offsets above are in unscaled units: tomato's (32,48) gives wormTouchOffset as the
		// scaled value of (16,24), and wormOffset halves that again to (8,12) in scaled units.
		wormTouchOffset=Utils.getScaledCGPoint(wormOffset.x*0.5f, wormOffset.y*0.5f);
		wormOffset=CGPoint.make(wormTouchOffset.x*0.5f, wormTouchOffset.y*0.5f);
		
		// This defines the frames for all the possible fruit types and symbols
		if (fruitId!=null) {
			// Rotten takes priority over powerup; startRot also clears isPowerup before calling
			// here.
			if (isRotten) {
				frame[AnimationFrame.NORMAL_FRAME.ordinal()]=
					Utils.getRectForFileName("obj_"+fruitId+"_rot.png", BoardManager.regionId);
				frame[AnimationFrame.BLINK_FRAME.ordinal()]=
					Utils.getRectForFileName("obj_"+fruitId+"_rot_b.png", BoardManager.regionId);
				frame[AnimationFrame.SCARED_FRAME.ordinal()]=
					Utils.getRectForFileName("obj_"+fruitId+"_rot.png", BoardManager.regionId);
				frame[AnimationFrame.GHOST_FRAME.ordinal()]=
					frame[AnimationFrame.NORMAL_FRAME.ordinal()];	// no such frame
				// The glow frame comes from the addId sheet while the others come from regionId.
				frame[AnimationFrame.GLOW_FRAME.ordinal()]=
				 	Utils.getRectForFileName("obj_"+fruitId+"_rot_g.png", BoardManager.addId);
			} else if (isPowerup) {
				frame[AnimationFrame.NORMAL_FRAME.ordinal()]=
					Utils.getRectForFileName("obj_"+fruitId+"_pu.png", BoardManager.regionId);
				
				// These two powerups have no blink frame, matching canBlink being set false for
				// them above.
				if (graphicType==GraphicType.FRUIT_TOMATO || graphicType==GraphicType.FRUIT_WATERMELON) {
					frame[AnimationFrame.BLINK_FRAME.ordinal()]=null;
				} else {
					frame[AnimationFrame.BLINK_FRAME.ordinal()]=
						Utils.getRectForFileName("obj_"+fruitId+"_pu_b.png", BoardManager.regionId);
				}
				
				frame[AnimationFrame.SCARED_FRAME.ordinal()]=
					Utils.getRectForFileName("obj_"+fruitId+"_pu.png", BoardManager.regionId);
				frame[AnimationFrame.GHOST_FRAME.ordinal()]=
					Utils.getRectForFileName("obj_"+fruitId+"_pu_g.png", BoardManager.regionId);
				frame[AnimationFrame.GLOW_FRAME.ordinal()]=
					Utils.getRectForFileName("obj_"+fruitId+"_pu_g.png", BoardManager.addId);
				
				// If the ghost image is bad, use the regular one
				if (frame[AnimationFrame.GHOST_FRAME.ordinal()]==null ||
					(frame[AnimationFrame.GHOST_FRAME.ordinal()].size.width==0 &&
					 frame[AnimationFrame.GHOST_FRAME.ordinal()].size.height==0))
				{
					frame[AnimationFrame.GHOST_FRAME.ordinal()]=
						frame[AnimationFrame.NORMAL_FRAME.ordinal()];
				}
			} else {
				frame[AnimationFrame.NORMAL_FRAME.ordinal()]=
					Utils.getRectForFileName("obj_"+fruitId+".png", BoardManager.regionId);
				frame[AnimationFrame.BLINK_FRAME.ordinal()]=
					Utils.getRectForFileName("obj_"+fruitId+"_b.png", BoardManager.regionId);
				frame[AnimationFrame.SCARED_FRAME.ordinal()]=
					Utils.getRectForFileName("obj_"+fruitId+"_n.png", BoardManager.regionId);
				frame[AnimationFrame.GHOST_FRAME.ordinal()]=
					frame[AnimationFrame.NORMAL_FRAME.ordinal()];
				frame[AnimationFrame.GLOW_FRAME.ordinal()]=
					Utils.getRectForFileName("obj_"+fruitId+"_g.png", BoardManager.addId);
			}
		}
		
		// setupOverlay uses the overlayType chosen above, and checkScared picks the scared or
		// normal frame from whether a worm is present.
		setupOverlay();
		checkScared();
		
		// Make sure we're drawn in the right order
		sprite.getParent().reorderChild(sprite, 40);
		
		// make sure if we have lingering opacity, it clears
		sprite.setOpacity(255);
	}	
	
	/**
	 * Only a fruit with a cell and a colored type touches the cell: unlocking unhides it and runs
	 * its intro at once, locking clears it at once.
	 */
	public void setIsLocked(boolean locked)
	{
		isLocked=locked;
		
		if (cell!=null && type!=FruitType.UNDEFINED) {
			if (isLocked==false) {
				cell.isHidden=false;
				cell.introWithDelay(0);
			} else {
				cell.clearWithDelay(0,false);
			}
		}
	}
	
	/**
	 * Only sets type, graphicType and powerupType; call setupGraphics afterwards to redraw.
	 * UNDEFINED leaves powerupType unchanged, and a region not listed leaves both graphic and
	 * powerup types unchanged.
	 */
	public void setType(FruitType newType) 
	{
		type=newType;

		// The graphic and powerup types depend on the current region
		switch (BoardManager.sharedBoardManager().currRegion)
		{
		case REGION_1:
			switch (type)
			{
			case RED:
				graphicType=GraphicType.FRUIT_TOMATO;
				powerupType=PowerupType.POWERUP_BOMB_SQUARE;
				break;
			case BLUE:
				graphicType=GraphicType.FRUIT_EGGPLANT;
				powerupType=PowerupType.POWERUP_BOMB_DROP;
				break;
			case YELLOW:
				graphicType=GraphicType.FRUIT_SQUASH;
				powerupType=PowerupType.POWERUP_WORM_DROP;
				break;
			case GREEN:
				graphicType=GraphicType.FRUIT_PEPPER;
				powerupType=PowerupType.POWERUP_BOMB_CROSS;
				break;
			default:
				graphicType=GraphicType.FRUIT_UNDEFINED;
				break;
			}
			break;
		case REGION_2:
			switch (type)
			{
			case RED:
				graphicType=GraphicType.FRUIT_PINEAPPLE;
				powerupType=PowerupType.POWERUP_BOMB_CROSS;
				break;
			case BLUE:
				graphicType=GraphicType.FRUIT_COCONUT;
				powerupType=PowerupType.POWERUP_WORM_DROP;
				break;
			case YELLOW:
				graphicType=GraphicType.FRUIT_BANANA;
				powerupType=PowerupType.POWERUP_BOMB_DROP;	// dropping banana
				break;
			case GREEN:
				graphicType=GraphicType.FRUIT_WATERMELON;
				powerupType=PowerupType.POWERUP_BOMB_SQUARE; 
				break;
			default:
				graphicType=GraphicType.FRUIT_UNDEFINED;
				break;
			}
			break;
		case REGION_3:
		// The tutorial uses the same fruits as REGION_3.
		case REGION_TUTORIAL:
			switch (type)
			{
			case RED:
				graphicType=GraphicType.FRUIT_RED_DELICIOUS;
				powerupType=PowerupType.POWERUP_BOMB_SQUARE;
				break;
			case BLUE:
				graphicType=GraphicType.FRUIT_CRABAPPLE;
				powerupType=PowerupType.POWERUP_WORM_DROP;
				break;
			case YELLOW:
				graphicType=GraphicType.FRUIT_GOLDEN;
				powerupType=PowerupType.POWERUP_BOMB_CROSS;
				break;
			case GREEN:
				graphicType=GraphicType.FRUIT_GRANNY_SMITH;
				powerupType=PowerupType.POWERUP_BOMB_DROP;
				break;
			default:
				graphicType=GraphicType.FRUIT_UNDEFINED;
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Indexes frame by ordinal, so the matching entry must have been built by setupGraphics first.
	 */
	public void setFrame(AnimationFrame newFrame) 
	{
		animFrame = newFrame;
		sprite.setTextureRect(frame[animFrame.ordinal()]);
	}
	
	@Override
	public void setVisible(boolean newVisible)
	{
		// sprite, overlay and worm are parented elsewhere, so node visibility does not reach them
		// and each is set directly below.
		super.setVisible(newVisible);
		
		if (sprite!=null) {
			sprite.setVisible(newVisible);		
		}
		
		if (overlay!=null) {
			overlay.setVisible(newVisible);
		}
		
		if (worm!=null) {
			worm.setVisible(newVisible);
		}
		
		if (root!=null) {
			root.setVisible(newVisible);
		}
	}

	@Override
	public void setScale(float newScale)
	{
		// Forwards the scale in the same way as setVisible, for the pieces parented outside this
		// node.
		super.setScale(newScale);
		
		if (sprite!=null) {
			sprite.setScale(newScale);
		}
		
		if (overlay!=null) {
			overlay.setScale(newScale);
		}
		
		if (worm!=null) {
			worm.setScale(newScale);
		}
		
		if (root!=null) {
			root.setScale(newScale);
		}
	}
	
	@Override
	public void setRotation(float newAngle)
	{		
		// The node's own rotation is set last; the enlarged sprite follows only while this fruit
		// is touchedFruit, so shaking rotates the big image too.
		if (sprite!=null) {
			sprite.setRotation(newAngle);
		}
		
		if (this==touchedFruit && bigSprite!=null) {
			bigSprite.setRotation(newAngle);
		}
		
		super.setRotation(newAngle);
	}

	// Combine fruit pos with worm, roots, and overlay offsets when
	// their pos is changed
	@Override
	public void setPosition(CGPoint newPos)
	{		
		// Root follows only in NORMAL mode, so during intro, swap or fall it stays at the old cell
		// until moveComplete or rootUpdate moves it.
		sprite.setPosition(newPos);

		if (mode==FruitMode.NORMAL) {
			root.setPosition(CGPoint.ccpAdd(newPos, Utils.getScaledCGPoint(0,2)));
		}
		
		if (overlay!=null && overlayOffset!=null) {
			overlay.setPosition(CGPoint.ccpAdd(sprite.getPosition(),overlayOffset));
		}

		// Worm and overlay positions are sprite position plus their offsets, so they stay attached
		// while the fruit moves or shakes.
		if (worm!=null && wormOffset!=null) {
			worm.setPosition(CGPoint.ccpAdd(sprite.getPosition(), wormOffset));
		}
		
		// While touched, the shared big sprite, big worm and matching big overlay track this fruit
		// too.
		if (this==touchedFruit) {
			bigSprite.setPosition(newPos);
			bigWorm.setPosition(CGPoint.ccpAdd(newPos, wormTouchOffset));
			
			if (overlayType!=OverlayType.OVERLAY_NONE) {
				bigOverlay[overlayType.ordinal()].setPosition(CGPoint.ccpAdd(newPos, 
					bigOverlayOffset[overlayType.ordinal()]));
			}
		}
		
		// The node's own position is set last, after the sprite and attached pieces have been
		// moved.
		super.setPosition(newPos);
	}
	
	/**
	 * Returns how much root growth was started. A locked fruit forces full growth and also grows
	 * the fruit in direction UP.
	 */
	public int rootGrowWithDelay(float delay)
	{
		// A locked fruit forces full root growth without animation and adds whatever the fruit
		// above returns, recursing up the column; its own growth adds 0. A rotten, unlocked fruit
		// grows one step and returns the result of root.setGrowth.
		int rootNum=0;
		
		if (root!=null) {
			root.setPosition(getPosition());
		}
		
		if (isLocked) {
			root.setGrowth(Root.MAX_ROOT_GROWTH, false, 0);
			rootNum += (cell.getCellByDirection(Cell.UP)!=null && cell.getCellByDirection(Cell.UP).fruit!=null
					? cell.getCellByDirection(Cell.UP).fruit.rootGrowWithDelay(0) 
					: 0);
		} else if (isRotten) {
			rootNum+= (root!=null ? root.setGrowth(root.growth+1,true,delay) : 0);
		}
		
		return rootNum;
	}

	/**
	 * Reapplies the current growth with animation once the fruit lands, since the root stayed put
	 * while the fruit moved.
	 */
	private void rootUpdate()
	{
		root.setPosition(getPosition());
		
		if (isLocked) {
			root.setGrowth(Root.MAX_ROOT_GROWTH, true, 0);
		} else if (isRotten) {
			root.setGrowth(root.growth,true,0);
		}
	}
	
	/**
	 * Returns how much of degree the root could not absorb: if growth can only fall from 2 to 0
	 * when degree is 3, the result is 3 - (2 - 0) = 1.
	 */
	public int rootShake(int degree,float delay)
	{
		int org = root.growth;
		
		root.setGrowth(root.growth-degree,true,delay);
		return degree-(org-root.growth);
	}
	
	public void setupWorm()
	{
		// An undefined piece keeps the placeholder offset, since setupGraphics returns early for
		// it without setting one.
		if (type==FruitType.UNDEFINED) {
			wormOffset=Utils.getScaledCGPoint(3,-10);
		}
		
		worm=Worm.wormWithFruit(this);
	}
	
	/**
	 * Returns 0 if no worm jumped, 2 when a colored fruit starts rotting 0.1 s later, and 1 for an
	 * undefined piece; the worm reference is dropped once it has jumped.
	 */
	public int wormJump(float delay)
	{
		int activation=0;

		if (worm!=null) {
			activation=worm.jump(delay);
			
			if (activation!=0) {
				worm=null;
				if (type!=FruitType.UNDEFINED) {
					mode=FruitMode.WORM_ROT;
					schedule("startRot", 0.1f);
					activation=2;
				} else {
					activation=1;
				}
			}
		}
		
		return activation;
	}
	
	public void setupOverlay()
	{
		// Any old overlay is removed first, so repeated setupGraphics calls do not stack overlays.
		cleanUpOverlay();
		
		if (overlayType!=OverlayType.OVERLAY_NONE) {
			overlay=Effect.setupOverlay(overlayType, BoardManager.loFxSS);
			Effect.runOverlayAnimation(overlayType, overlay);
			// The overlay's starting position from Effect.setupOverlay is kept as its offset from
			// the fruit, then the overlay is drawn at half scale.
			overlayOffset=overlay.getPosition();
			overlay.setScale(0.5f);
			overlay.setPosition(CGPoint.ccpAdd(sprite.getPosition(),overlayOffset));
		}
	}
	
	public void cleanUpOverlay()
	{
		// Hides, stops and detaches the overlay, then nulls it so setPosition and setVisible skip
		// it.
		if (overlay!=null) {
			overlay.setVisible(false);
			overlay.stopAllActions();
			overlay.removeFromParentAndCleanup(true);
			overlay=null;
		}
	}
		
	/** Displays the bottom-most position the fruit could land */
	public void setupGhost(boolean animate)
	{
		// Only shown when the fruit could fall at least one cell in direction DOWN.
		cleanUpGhost();

		// A fruit already cleaned up has no sprite and shows no ghost.
		if (sprite==null || sprite.getParent()==null) {
			return;
		}
		
		Cell targetCell = cell;
		// Walks down through empty cells to the lowest one; if the cell below is occupied at once,
		// targetCell stays equal to cell and no ghost appears.
		while (targetCell!=null && targetCell.getCellByDirection(Cell.DOWN)!=null &&
			   targetCell.getCellByDirection(Cell.DOWN).fruit==null )
		{
			targetCell=targetCell.getCellByDirection(Cell.DOWN);
		}
		
		if (targetCell!=null && targetCell!=cell && frame[AnimationFrame.GHOST_FRAME.ordinal()]!=null) {
			ghost=BASprite.sprite(BoardManager.regionSS,frame[AnimationFrame.GHOST_FRAME.ordinal()]);
			BoardManager.regionSS.addChild(ghost, 40);
			ghost.setVisible(true);
			ghost.setPosition(targetCell.getPosition());
			
			// Animated ghosts fade from 0 to opacity 100 over 0.75 s; otherwise they appear at 100
			// at once.
			if (animate) {
				ghost.setOpacity(0);
				CCIntervalAction fadeTo = CCFadeTo.action(0.75f, 100);
				CCIntervalAction fadeIn = CCEaseSineOut.action(fadeTo);
				ghost.runAction(fadeIn);
			} else {
				ghost.setOpacity(100);
			}
		}
	}
	
	public void setupShrink()
	{
		// Scale and fade both run on the sprite at the same time over 0.5 s, ending at scale 0 and
		// opacity 0.
		CCIntervalAction scaleTo = CCScaleTo.action(0.5f, 0);
		CCIntervalAction scaleIn = CCEaseSineOut.action(scaleTo);

		CCIntervalAction fadeTo = CCFadeTo.action(0.5f, 0);
		CCIntervalAction fadeIn = CCEaseSineOut.action(fadeTo);
		
		sprite.runAction(scaleIn);
		sprite.runAction(fadeIn);
	}
	
	private void setupGlow()
	{
		// A one-shot glow at the sprite; setGlow instead keeps a pulsing glow in the glow field.
		if (frame[AnimationFrame.GLOW_FRAME.ordinal()]!=null) {
			Effect.createGlowAt(sprite.getPosition(),frame[AnimationFrame.GLOW_FRAME.ordinal()]);
		}
	}
	
	private void setupRotExplode()
	{
		// Use the glow frame
		if (frame[AnimationFrame.GLOW_FRAME.ordinal()]!=null) {
			// Same call as setupExplode but with true as the last argument.
			Effect.createMatchWithSource(sprite, frame[AnimationFrame.GLOW_FRAME.ordinal()], true);
		}
	}
	
	public void setupExplode()
	{
		// Use the glow frame
		if (frame[AnimationFrame.GLOW_FRAME.ordinal()]!=null) {
			Effect.createMatchWithSource(sprite,frame[AnimationFrame.GLOW_FRAME.ordinal()],false);
		}	
	}
	
	public void cleanUpGhost()
	{
		// The ghost field is nulled even when the sprite had no parent.
		if (ghost!=null && ghost.getParent()!=null) {
			ghost.getParent().removeChild(ghost,true);
		}
		
		ghost=null;
	}
	
	public void cleanUpWorm()
	{
		// Worm.cleanUp is called before the reference is dropped.
		if (worm!=null) {
			worm.cleanUp();
		}
		
		worm=null;
	}
	
	public void cleanUp()
	{
		// Remove the sprite, root and all effects tied to this fruit
		if (sprite!=null && sprite.getParent()!=null) {
			// Once sprite is null, setupGhost, move and moveComplete treat the fruit as cleaned
			// up.
			sprite.getParent().removeChild(sprite, true);
		}
		sprite=null;
		if (root!=null) {
			root.cleanUp();
		}		
		root=null;
		
		cleanUpGhost();
		cleanUpOverlay();
		cleanUpWorm();
		cleanUpGlow();
		// removeFromCell clears cell.fruit only if it still points here, then drops this fruit's
		// cell link.
		removeFromCell();
		
		if (getParent()!=null) {
			getParent().removeChild(this, true);
		}
		
		powerupCell=null;
		fruitId=null;
		
		if (touchedFruit==this) {
			touchedFruit=null;
		}
	}
	
	public void setBlinking(boolean blink)
	{
		// The first blink comes after a random 0 to 15 s, so fruits do not blink in step; a roll
		// of 0.4 gives 6 s. Any pending openEyes is dropped.
		if (blink && canBlink) {
			float rand=MathUtils.random()*BLINK_RATE;
			unschedule("closeEyes");
			schedule("closeEyes",rand);
			unschedule("openEyes");
		} else {
			unschedule("closeEyes");
			unschedule("openEyes");
		}
	}

	public void setScared(boolean scared)
	{
		// Ignored for undefined pieces and for fruits already cleaned up.
		if (sprite!=null && type!=FruitType.UNDEFINED) {
			isScared=scared;		
			// Rotten fruits skip the scared look even with a worm and go back to blinking.
			if (isScared && !isRotten) {
				setBlinking(false);
				setShake(true);
				setFrame(AnimationFrame.SCARED_FRAME);
			} else {
				setBlinking(true);
				setShake(false);
				setFrame(AnimationFrame.NORMAL_FRAME);
			}
		}
	}

	public void checkScared()
	{
		// A fruit counts as scared exactly when it carries a worm.
		setScared(worm!=null);
	}

	public void setTouchHighlight(boolean newTouchState) 
	{
		// If this fruit is locked don't allow it to highlight
		if (isLocked) {
			// Locked fruits are forced to the off state, which also releases touchedFruit if it
			// was this fruit.
			newTouchState=false;
		}
		
		// Coordinate global touched fruit pointer
		if (newTouchState) {
			touchedFruit=this;
		} else if (touchedFruit==this) {
			touchedFruit=null;
		}
		
		if (worm!=null) {
			// The normal worm hides while the big worm shows at wormTouchOffset from the fruit.
			worm.setVisible(!newTouchState);
			bigWorm.setVisible(newTouchState);
			if (newTouchState) {
				bigWorm.setPosition(CGPoint.ccpAdd(getPosition(),wormTouchOffset));
			}			
			// Peppers raise the topSS sheet to z 9; other fruits use 7.
			if (graphicType==GraphicType.FRUIT_PEPPER) {
				BoardManager.topSS.getParent().reorderChild(BoardManager.topSS, 9);
			} else {
				BoardManager.topSS.getParent().reorderChild(BoardManager.topSS, 7);
			}			
		} else {
			if (newTouchState) {
				// With no worm of its own, the shared big worm is hidden so the last touched
				// fruit's worm does not stay visible.
				bigWorm.setVisible(false);
			}
		}

		sprite.setVisible(!newTouchState);
		
		if (overlay!=null) {
			overlay.setVisible(!newTouchState);
		}
		
		if (bigSprite!=null) {
			bigSprite.setVisible(newTouchState);
		}
		
		// Only the big overlay matching this fruit's overlayType is shown and animated; every
		// other slot is hidden and stopped. OVERLAY_NONE has ordinal 5, so no slot matches and all
		// are hidden.
		for (int i=0; i<OVERLAY_NUM; i++) {
			if (i==overlayType.ordinal() && newTouchState==true) {
				if (bigOverlay[i]!=null) {
					bigOverlay[i].setVisible(true);
					bigOverlay[i].setPosition(CGPoint.ccpAdd(sprite.getPosition(),bigOverlayOffset[i]));
					Effect.runOverlayAnimation(overlayType, bigOverlay[i]);
				}				
			} else {
				if (bigOverlay[i]!=null) {
					bigOverlay[i].setVisible(false);
					bigOverlay[i].stopAllActions();
				}
			}
		}
		
		// If the scared state changed during this transition, reset it
		checkScared();
		
		// Disable glow while highlighted and restore it afterwards
		if (newTouchState) {
			// setGlow(false) clears isGlowing through cleanUpGlow, so the flag is saved and
			// restored here; releasing the touch then turns the glow back on.
			boolean wasGlowing=isGlowing;
			setGlow(false);
			isGlowing=wasGlowing;
			bigSprite.setPosition(getPosition());
			CGRect newRect=null;
			// The big frame name follows the priority rotten, powerup, scared, normal; a tomato
			// powerup uses "obj_tom_pu_big.png".
			if (fruitId==null) {
				newRect=CGRect.make(0,0,0,0);
			} else {
				if (isRotten) {
					newRect=Utils.getRectForFileName("obj_"+fruitId+"_rot_big.png");
				} else if (isPowerup) {
					newRect=Utils.getRectForFileName("obj_"+fruitId+"_pu_big.png");
				} else if (isScared) {
					newRect=Utils.getRectForFileName("obj_"+fruitId+"_n_big.png");
				} else {
					newRect=Utils.getRectForFileName("obj_"+fruitId+"_big.png");
				}
			}
			
			bigSprite.setTextureRect(newRect);
		} else {
			setGlow(isGlowing);
		}
	}

	public void closeEyes(float dt)
	{
		// Both selectors are dropped before one is rescheduled, so only one blink timer runs at a
		// time.
		unschedule("closeEyes");
		unschedule("openEyes");
		// Yellow fruits keep their eyes shut for 0.2 s instead of 0.1 s.
		if (type == FruitType.YELLOW) {
			schedule("openEyes", BLINK_LENGTH*2);
		} else {
			schedule("openEyes", BLINK_LENGTH);
		}
		setFrame(AnimationFrame.BLINK_FRAME);			
	}
	
	public void openEyes(float dt)
	{
		unschedule("closeEyes");
		unschedule("openEyes");
		// After the first random delay from setBlinking, blinks repeat every 15 s.
		schedule("closeEyes", BLINK_RATE);
		setFrame(AnimationFrame.NORMAL_FRAME);
	}

	// wsss tttt
	//   w: 1 if a worm is present
	//   s: 0 for default, 1 for powerup, 2+growth (growth 0-5) for rot
	//   t: 2 for undefined, 3 for blue, 4 for red, 5 for yellow, 6 for green
	public short getSaveData()
	{
		// A rotten red fruit with root growth 3 and a worm packs as type 4, state 2+3 = 5,
		// (5<<4)|4 = 84, then 84|0x80 = 212.
		short val;

		DLog.i("Saving "+this);
		
		// type
		switch (type)
		{
		case RED:
			val=4;
			break;
		case BLUE:
			val=3;
			break;
		case YELLOW:
			val=5;
			break;
		case GREEN:
			val=6;
			break;
		default:
			val=2;
			break;
		}
		
		// state
		int state;
		if (isPowerup) {
			state=1;
		} else if (isRotten) {
			// Growth is clamped to 0..5 so the state fits in three bits, 2 to 7.
			if (root.growth<0) {
				state=2;
			} else if (root.growth>5) {
				state=2+5;
			} else {
				state=2+root.growth;
			}
		} else {
			state=0;
		}
		// The state goes in bits 4 to 6 and the type in bits 0 to 3.
		val=(short)((state<<4) | val);
		
		// worm
		if (worm!=null) {
			val|=0x80;
		}
		
		DLog.i("   Final val "+val);
		
		return val;
	}
	
	/**
	 * Unpacks getSaveData: 212 is over 127, so a worm is made and 212 % 128 = 84 remains; 84 / 16
	 * = 5 marks rotten with growth 3, and 84 % 16 = 4 gives RED. cell must already be set in case
	 * growth reaches MAX_ROOT_GROWTH.
	 */
	public void formFromSaveData(short data)
	{
		short val;
		boolean createWorm=false;
		
		// worm
		if (data>127) {
			// The worm is created at the end, after setType, so setupWorm sees the final type.
			createWorm=true;
			data=(short)(data%128);
		}
		
		// state
		if (data>15) {
			int state=data/16;
			if (state!=0) {
				if (state==1) {
					isPowerup=true;
				} else {
					isRotten=true;
					root.setGrowth(state-2,true,0);
					if (root.growth==Root.MAX_ROOT_GROWTH) {
						cell.isHidden=true;
					}
				}
			}
			val=(short)(data%16);
		} else {
			val=data;
		}
		
		// type
		switch (val)
		{
		case 2:
			setType(FruitType.UNDEFINED);
			break;
		case 3:
			setType(FruitType.BLUE);
			break;
		case 4:
			setType(FruitType.RED);
			break;
		case 5:
			setType(FruitType.YELLOW);
			break;
		case 6:
			setType(FruitType.GREEN);
			break;
		default:
			// A bad code sets UNDEFINED directly without setType, so graphicType and powerupType
			// keep their previous values.
			type=FruitType.UNDEFINED;
			DLog.i("  ! Bad save data: "+val);
			break;
		}
		
		if (createWorm) {
			setupWorm();
		}
	}
	
	public void formFromMapData(short data)
	{
		// Map codes differ from save codes: 1 blue, 2 red, 3 yellow, 4 green. Any other value logs
		// and leaves the type unchanged; the local type shadows the field.
		int type=data;
		
		// type
		switch (type)
		{
		case 1:
			setType(FruitType.BLUE);
			break;
		case 2:
			setType(FruitType.RED);
			break;
		case 3:
			setType(FruitType.YELLOW);
			break;
		case 4:
			setType(FruitType.GREEN);
			break;
		default:
			DLog.i("  ! Bad map data: "+data);
			break;
		}
	}
	
	public void formAs(FruitType newType)
	{
		// Only sets the type; the caller still runs setupGraphics.
		setType(newType);
	}
	
	/**
	 * fate is in 0 to 99, so each color gets 25 of the 100 values; fate 60, for example, gives
	 * YELLOW.
	 */
	public void formRandom() 
	{
		// Get a random # between 0 and 99...
		int fate= (int)(Math.random()*100);
		
		// ...and use the percentage chance to determine the type
		if (fate<25) {
			setType(FruitType.RED);
		} else if (fate<50) {
			setType(FruitType.BLUE);
		} else if (fate<75) {
			setType(FruitType.YELLOW);
		} else {
			setType(FruitType.GREEN);
		}
	}

	void removeFromCell()
	{
		// The occupant is cleared only if it is still this fruit, so a fruit that has already
		// moved into this cell is not unlinked.
		if (cell!=null) {			
			if (cell.fruit!=null && cell.fruit==this) {
				cell.fruit=null;
			}
			cell=null;
		}		
	}
	
	public void setToCell(Cell newCell, boolean moveToCell, boolean removeOld)
	{
		// The current occupant rechecks its scared state before being replaced.
		if (newCell!=null && newCell.fruit!=null) {
			newCell.fruit.checkScared();
		}
		
		// With removeOld false the old cell still points here; drop and startClearDrop rely on the
		// true path or on removeFromCell.
		if (removeOld) {
			removeFromCell();
		}
		cell = newCell;
		// powerupCell follows cell here but survives removeFromCell, so a powerup keeps its
		// center.
		powerupCell = newCell;
		cellPos=newCell.getPosition();
		
		if (cell!=null) {
			cell.fruit = this;
			checkScared();
			// Without moveToCell only cellPos changes, and move later animates the sprite there.
			if (moveToCell) {
				setPosition(cellPos);				
			}
		}
	}
	
	/**
	 * Counts the run through this fruit along one axis, stopping at any cell that is empty,
	 * another color, locked or already matched on that axis. Three or more count. With
	 * clearOnMatch the run is scored, then the result drops fruits already cleared by the other
	 * axis: an L of three across and three down returns 3 then 2, total 5.
	 */
	private int handleMatch(MatchType matchType, boolean clearOnMatch)
	{
		// Make sure we only run a match once per row and column
		if ((matchType==MatchType.HORIZONTAL && horiMatched) || (matchType==MatchType.VERTICAL && vertMatched)) {
			return 0;
		}
		
		// Locked fruits do not trigger matches
		if (isLocked) {
			return 0;
		}
		
		// Collects the run members so each can be flagged after scoring.
		Fruit[] line=new Fruit[10];
		Cell curr;
		int num=0,boostFactor=1,ptX=0,ptY=0;
		int negative=Cell.RIGHT;
		// Horizontal runs walk directions RIGHT and LEFT, and vertical runs walk DOWN and UP.
		int positive=Cell.LEFT;
		MatchType passType=MatchType.HORIZONTAL;
		
		// Convert generic directions to specific values
		if (matchType==MatchType.VERTICAL) {
			negative=Cell.DOWN;
			positive=Cell.UP;
			passType=MatchType.VERTICAL;
		}
		
		// A fruit with no cell has no neighbours and matches nothing.
		if (cell==null) {
			return 0;
		}
		
		// Check only if we don't have a match in this direction yet
		if (!isMatchedType(passType)) {
			line[num]=this;
			num++;	// increment + assign (1)
			
			// Each powerup or wormed fruit in the run raises the boost through incrementMultiplier
			// with step 3, starting from this fruit.
			if (isPowerup) {
				boostFactor=BoardManager.incrementMultiplier(boostFactor,3);
			}
			if (worm!=null) {
				boostFactor=BoardManager.incrementMultiplier(boostFactor,3);
			}

			// Positions are summed as ints for the score popup: x values 100, 140 and 180 give an
			// average of 140.
			ptX+=getPosition().x;
			ptY+=getPosition().y;

			// Search here forward...
			curr=cell;
			while (true) {
				curr=curr.getCellByDirection(positive);
				// Loop until we hit a bad match
				if (curr==null || curr.fruit==null || curr.fruit.type!=type ||
					curr.fruit.isMatchedType(passType) || curr.fruit.isLocked ) 
				{
					break;
				}
				
				if (curr.fruit.isPowerup) {
					boostFactor=BoardManager.incrementMultiplier(boostFactor,3);
				}
				if (curr.fruit.worm!=null) {
					boostFactor=BoardManager.incrementMultiplier(boostFactor,3);
				}

				line[num]=curr.fruit;
				num++;	// increment + assign (2-?)
				ptX+=curr.fruit.getPosition().x;
				ptY+=curr.fruit.getPosition().y;
			}
			
			// ...and then backward
			curr=cell;
			while (true) {
				curr=curr.getCellByDirection(negative);
				// Loop until we hit a bad match
				if (curr==null || curr.fruit==null || curr.fruit.type!=type ||
					curr.fruit.isMatchedType(passType) || curr.fruit.isLocked ) 
				{
					break;
				}
				
				if (curr.fruit.isPowerup) {
					boostFactor=BoardManager.incrementMultiplier(boostFactor,3);
				}
				if (curr.fruit.worm!=null) {
					boostFactor=BoardManager.incrementMultiplier(boostFactor,3);
				}

				line[num]=curr.fruit;
				num++;	// increment ++
				ptX+=curr.fruit.getPosition().x;
				ptY+=curr.fruit.getPosition().y;
			}
			
			// If there are enough members in the group, clear all the matching fruits
			if (num>2) {
				if (clearOnMatch) {
					// Scoring uses the full run length, including fruits already cleared by the
					// other axis; only the return value is corrected.
					CGPoint scorePoint=CGPoint.ccp(ptX/num, ptY/num);
					
					PlayerData.data().incrementGlobalStat(PlayerData.GlobalStatType.STAT_MATCHES_MADE);
					BoardManager.sharedBoardManager().scored(num,type,boostFactor,scorePoint);

					// Don't count fruits that were already cleared by the other direction
					int correction = 0;	// how much to correct num by
					Fruit tempFruit = null;
					for (int ii=0; ii<num; ii++) {
						tempFruit = line[ii];
						if (tempFruit!=null && !tempFruit.flagAsMatched(matchType)) {
							correction++;
						}
					}
					num -= correction;
				}
				return num;
			}
		}
		
		return 0;
	}
	
	// Return false if we're already cleared
	private boolean flagAsMatched(MatchType type)
	{
		// The first axis flagged on a fruit counts the stat, sets MATCH mode and clears it; a
		// second axis only sets its flag and returns false.
		boolean newlyCleared=false;
		
		if (!horiMatched && !vertMatched) {
			if (isRotten) {
				PlayerData.data().incrementGlobalStat(PlayerData.GlobalStatType.STAT_ROTLINGS_MATCHED);
			} else {
				PlayerData.data().incrementGlobalStat(PlayerData.GlobalStatType.STAT_FRUITS_MATCHED);
			}
			mode=FruitMode.MATCH;
			clear();
			newlyCleared=true;
		}
		
		if (type==MatchType.HORIZONTAL) {
			horiMatched=true;
		} else {
			vertMatched=true;
		}
		
		return newlyCleared;
	}
	
	public int match(boolean clearOnMatch) 
	{
		// Fruits in the next row and locked fruits never match; horizontal and vertical results
		// are added.
		if (!inNextRow && !isLocked) {
			return handleMatch(MatchType.HORIZONTAL,clearOnMatch)+handleMatch(MatchType.VERTICAL,clearOnMatch);
		} else {
			return 0;
		}
	}

	public boolean isMatched()
	{
		// With clearOnMatch false handleMatch neither scores nor flags, so this only tests for a
		// run of three or more.
		return match(false)>0;
	}

	private boolean isMatchedType(MatchType type)
	{
		return ((type==MatchType.HORIZONTAL && horiMatched) || (type==MatchType.VERTICAL && vertMatched));
	}
	
	public void noIntro()
	{		
		// Places the fruit on its cell at once, skipping the drop animation used by
		// dropIntroWithDelay.
		setVisible(true);
		setPosition(CGPoint.ccp(cellPos.x,cellPos.y));
		
		if (worm!=null) {
			worm.peekOut();
		}
		mode=FruitMode.NORMAL;
		
		// Let the neighbouring fruit update its scared state
		if (cell!=null && cell.getCellByDirection(Cell.DOWN)!=null
			&& cell.getCellByDirection(Cell.DOWN).fruit!=null) 
		{
			// The fruit in direction DOWN rechecks its scared state.
			cell.getCellByDirection(Cell.DOWN).fruit.checkScared();
		}
		// The sprite check skips fruits already cleaned up.
		if (sprite!=null) {
			checkScared();
		}		
	}
	
	public void dropIntroWithDelay(float fixedDelay, float delayVar)
	{
		// The delay is fixedDelay plus a random share of delayVar: 0.2 and 0.5 give 0.2 to 0.7 s.
		float actualDelay=fixedDelay;
		
		if (delayVar!=0) {
			actualDelay+= Math.random()*(delayVar*1000)/1000;
		}
		
		setVisible(true);
		mode=FruitMode.INTRO;
		// Starts one scaled screen height above its cell; startIntroDrop then moves it down to
		// cellPos.
		setPosition(CGPoint.ccp(cellPos.x,cellPos.y + Utils.getScaledHeight()));
		schedule("startIntroDrop",actualDelay);
	}
	
	public void setGlow(boolean isOn)
	{
		if (isOn) {
			// Any earlier pulse is removed first so only one glow exists.
			cleanUpGlow();

			// powerups should glow
			if (frame[AnimationFrame.GLOW_FRAME.ordinal()]!=null) {
				glow=Effect.createGlowPulseAt(getPosition(),frame[AnimationFrame.GLOW_FRAME.ordinal()]);
			}
		} else {
			cleanUpGlow();
		}
		
		// Set after cleanUpGlow, which resets the flag to false.
		isGlowing=isOn;
	}
	
	private void cleanUpGlow()
	{
		if (glow!=null) {
			glow.cleanUp(0);
			glow=null;
		}
		
		isGlowing=false;
	}
	
	public void setShake(boolean isEnabled)
	{
		// A moving fruit is not allowed to shake; moveAtSpeed also calls setScared(false) before a
		// move.
		if (isMoving) {
			isEnabled=false;
		}
		
		if (isEnabled && !shake) {
			// The start phase is random in 0 to 3.14 so scared fruits do not shake in step;
			// amplitude starts at 0 and ramps up.
			shakeCount=MathUtils.random()*314/100;
			shakeAmplitude=0;
			lastShakeOffset=0;
			schedule("shake");
		} else if (shake && !isEnabled) {
			unschedule("shake");
			setRotation(0);
			// Undoes the last lateral shake offset, putting the fruit back where it was before
			// shaking began.
			setPosition(CGPoint.ccpAdd(getPosition(),CGPoint.make(-lastShakeOffset,0)));
			lastShakeOffset=0;
		}
		
		shake=isEnabled;
	}
	
	public void shake(float dt)
	{
		// Moves by the change from the last offset, so the fruit swings around its original x
		// instead of drifting.
		float offset=MathUtils.sin(shakeCount)*shakeAmplitude;
		setPosition(CGPoint.ccpAdd(getPosition(),CGPoint.make(-lastShakeOffset+offset,0)));
		
		// Rotation is 3.5 degrees per unit of offset, so at full amplitude 0.75 the tilt peaks at
		// 2.625 degrees.
		setRotation(3.5f*offset);
		lastShakeOffset=offset;
		
		// Amplitude grows by 0.125 per frame, reaching 0.75 after six frames; the phase advances
		// 40 radians per second.
		if (shakeAmplitude<0.75f) {
			shakeAmplitude+=0.125f;
		}
		shakeCount+=40*dt;
	}

	public void rotComplete(float dt)
	{
		unschedule("rotComplete");
		// Tells the board the worm's rot step on this fruit has finished.
		BoardManager.sharedBoardManager().wormComplete(this);
	}
	
	public void startRot(float dt)
	{
		unschedule("startRot");
		// A fruit already rotten only reports completion, without counting stats or redrawing.
		if (isRotten==true) {	// protection for being rotted more than once
			rotComplete(0);
		} else {
			if (isPowerup) {
				PlayerData.data().incrementGlobalStat(PlayerData.GlobalStatType.STAT_HEROES_LOST);
			}
			PlayerData.data().incrementGlobalStat(PlayerData.GlobalStatType.STAT_ROTLINGS_CREATED);
			PlayerData.data().incrementGameStat(PlayerData.GameStatType.STAT_GAME_ROTLINGS);

			// Rotting removes powerup status, then setupGraphics rebuilds the rotten frames and
			// offsets; the board is told 0.35 s later.
			isRotten=true;
			isPowerup=false;

			setupGraphics();
			SoundManager.playSoundEffect(SoundManager.SFX_ROT,0.05f);
			Effect.createRotAt(cellPos,0);
			schedule("rotComplete",0.35f);			
		}
	}
	
	/**
	 * Rots the column upward with a 0.2 s stagger. The fruit in direction UP rots at delay+0.2, the
	 * next at delay+0.4, and so on.
	 */
	public void bossRotWithDelay(float delay)
	{
		schedule("startRot",delay);
		// The chain stops at the first cell above without a fruit.
		if (cell.getCellByDirection(Cell.UP)!=null && cell.getCellByDirection(Cell.UP).fruit!=null) {
			cell.getCellByDirection(Cell.UP).fruit.bossRotWithDelay(0.2f+delay);
		}
	}

	public void potatoBombComplete(float dt)
	{
		unschedule("potatoBombComplete");
		// Reports with false, unlike powerupComplete, which reports true.
		BoardManager.sharedBoardManager().powerupComplete(this,false);
	}

	public void potatoPowerupComplete()
	{
		// Only an undefined piece goes back to NORMAL here.
		if (type==FruitType.UNDEFINED) {		
			mode=FruitMode.NORMAL;
		}
	}
	
	public void dropBomb(float dt)
	{
		unschedule("dropBomb");
		
		// Only undefined pieces score, kill their worm and report to the board 0.5 s later;
		// colored fruits do nothing here.
		if (type==FruitType.UNDEFINED) {
			schedule("potatoBombComplete",0.5f);
			destroyedScoring();
			if (worm!=null) {
				worm.die();
			}
		}
	}

	public void startBomb(float dt)
	{
		unschedule("startBomb");
		
		// An undefined piece leaves POWERUP mode and takes the dropBomb path at once.
		if (type==FruitType.UNDEFINED) {
			mode=FruitMode.NORMAL;
			dropBomb(0);
		} else {
			// A bomb from a golden fruit adds an electric overlay at the hit fruit.
			if (attackerType == GraphicType.FRUIT_GOLDEN) {
				Effect.createOverlayAt(sprite.getPosition(),
					OverlayType.OVERLAY_ELEC, BoardManager.hiFxSS);
			}
			
			mode=FruitMode.POWERUP;
			destroyedScoring();
			clear();
		}
	}
	
	public int probeDropBomb()
	{
		// Eligible unless already in a bomb state, and either not cleared or an undefined piece
		// carrying a worm; eligible fruits are marked DROP_BOMB_WAIT. Returns 1 or 0 so callers
		// can sum the hits.
		boolean canDrop=mode!=FruitMode.POWERUP && 
						mode!=FruitMode.WAS_DROP_BOMBED && 
						mode!=FruitMode.DROP_BOMB_WAIT &&
						((type==FruitType.UNDEFINED && worm!=null) || !isCleared);
		
		if (canDrop) {
			mode=FruitMode.DROP_BOMB_WAIT;
		}
		
		return canDrop ? 1:0;
	}
	
	public void eat()
	{
		// Only an uncleared colored fruit is eaten; it loses powerup status first, so clear gives
		// it the explode effect instead of the powerup glow.
		if (type!=FruitType.UNDEFINED && !isCleared) {
			isPowerup=false;
			mode=FruitMode.EAT;
			clear();
		}
	}
	
	private int activeBombType(GraphicType graphic,float delay)
	{
		FruitMode wasMode;
		int count=0;
		
		// Mode is set to POWERUP before scheduling, so bombType rejects a second hit on the same
		// fruit; the old mode still decides between dropBomb and startBomb.
		wasMode=mode;
		mode=FruitMode.POWERUP;
		attackerType=graphic;
		if (type==FruitType.UNDEFINED) {
			// Hitting an undefined piece also bombs the boss in its column and adds that count
			// plus one.
			count += BoardManager.sharedBoardManager().bombBossInColumn(cell.cx,graphic,delay);
			count++;
			DLog.i("Hit undefined with count "+count);
			if (wasMode==FruitMode.DROP_BOMB_WAIT) {
				schedule("dropBomb",delay);				
			} else {
				schedule("startBomb",delay);
			}
		} else if (!isCleared) {
			count++;
			DLog.i("Hit uncleared with count "+count);
			schedule("startBomb",delay);
		} else {
			// An already cleared colored fruit is still switched to POWERUP but adds nothing to
			// the count.
			DLog.i("Right mode, but already cleared");
		}
		
		return count;
	}

	/** Only bombs this fruit if it was marked with DROP_BOMB_WAIT */
	public int dropBombType(GraphicType graphic, float delay)
	{
		// Mode is set to NORMAL for the call so bombType's guard lets it through, which also sends
		// undefined pieces to startBomb; afterwards WAS_DROP_BOMBED replaces POWERUP so later
		// bombs skip this fruit.
		int count=0;
		
		if (mode==FruitMode.DROP_BOMB_WAIT) {
			DLog.i("   DROP BOMB "+this);
			mode=FruitMode.NORMAL;
			count=bombType(graphic,delay);
			mode=FruitMode.WAS_DROP_BOMBED;
		}
		
		return count;
	}
	
	public int bombType(GraphicType graphic,float delay)
	{
		int count=0;
		
		// Fruits already in a bomb state are skipped and count 0.
		if (mode==FruitMode.POWERUP || mode==FruitMode.DROP_BOMB_WAIT ||
			mode==FruitMode.WAS_DROP_BOMBED) 
		{
			DLog.i("Wrong mode");
		} else {
			count=activeBombType(graphic, delay);
		}

		return count;
	}

	public void dropTeeth()
	{
		// Called by CCCallFunc at the end of the granny smith animation; the drop effect is then
		// polled every frame.
		setupExplode();
		activeEffect = Effect.createDropEffectAt(getPosition(),graphicType);
		schedule("monitorEffectForDestruction");
	}
	
	public void dropBanana()
	{
		DLog.i("dropBanana");
		// Called by CCCallFunc after the first banana animation; fadeBanana follows after the
		// second.
		activeEffect = Effect.createDropEffectAt(getPosition(),graphicType);
		schedule("monitorEffectForDestruction");
	}
	
	public void eggplantSound(float dt)
	{
		// Runs once, 0.15 s after eggplantDrop.
		unschedule("eggplantSound");
		SoundManager.playSoundEffect(SoundManager.SFX_PU_EGGPLANT, 0.01f);		
	}

	public void eggplantDrop(float dt)
	{
		unschedule("eggplantDrop");
		// The eggplant hides its own sprite and is replaced by the falling effect.
		setVisible(false);
		activeEffect = Effect.createEggplantEffectAt(getPosition());
		schedule("eggplantSound", 0.15f);
		schedule("monitorEffectForDestruction");
	}
	
	/**
	 * Each frame, once the effect is below this fruit, the board is asked to drop fruits between
	 * the two heights in this column. When the effect passes 1.5 cell sizes below zero, such as
	 * -120 for a cell size of 80, it is removed and the powerup reports completion.
	 */
	public void monitorEffectForDestruction(float dt)
	{
		// Once the drop effect passes this fruit, let the board drop the fruits it hits
		if (activeEffect.getPosition().y < getPosition().y) {		
			DLog.i("Checking drop effect at "+activeEffect.getPosition().y+" vs "+getPosition().y+" in column "+cell.cx);
			BoardManager.sharedBoardManager().dropFruit(this,getPosition().y, activeEffect.getPosition().y, cell.cx);
		}
		
		if (activeEffect==null || 
			activeEffect.getPosition().y < -(BoardManager.sharedBoardManager().cellSize*1.5f)) 
		{
			DLog.i("Stopping active effect "+activeEffect);
			if (activeEffect!=null) {
				activeEffect.cleanUp(0);
			}
			activeEffect=null;
			powerupComplete(0);	// mark us as ready to clear
			unschedule("monitorEffectForDestruction");
		}
	}
	
	public void fadeBanana()
	{
		DLog.i("fadeBanana");
		// Uses the first banana powerup glow frame as the fade source.
		Effect.createMatchWithSource(sprite, Utils.getRectForFileName("obj_ban_pu1_g.png"), false);
	}
	
	public boolean isDestructivePowerup()
	{
		// True for the three bomb types; only POWERUP_WORM_DROP gives false.
		return powerupType==PowerupType.POWERUP_BOMB_SQUARE || 
			   powerupType==PowerupType.POWERUP_BOMB_CROSS || 
			   powerupType==PowerupType.POWERUP_BOMB_DROP;
	}
	
	public void playGrannySound()
	{
		SoundManager.playSoundEffect(SoundManager.SFX_PU_GRANNY, 0.01f);
	}
	
	public void playBananaSound()
	{
		DLog.i("playBananaSound");
		SoundManager.playSoundEffect(SoundManager.SFX_PU_BANANA, 0.01f);
	}
	
	/** Mark a cleared powerup as ready to power up */ 
	public void prePowerup()
	{
		// Only a cleared powerup still holding a center cell is switched to POWERUP mode; powerup
		// requires that mode.
		if (isPowerup && isCleared && powerupCell != null) {
	        mode = FruitMode.POWERUP;
		}
	}
	
	/**
	 * Fires a cleared powerup. The count starts at 1 for this fruit and adds what each bombed
	 * fruit or probed cell returns; 0 means nothing fired. Each branch schedules its own
	 * completion timing.
	 */
	public int powerup()
	{
		int readyCount;
		
		if (isPowerup && isCleared && powerupCell != null && mode==FruitMode.POWERUP) {	// start powerup clear
			isActivated=true;
			readyCount=1;
			// Set up helpers
			int i=0,j=0,longest=-1;
			float startDelayX=0.0f,stepDelayX=0.0f,finishDelayX=0.0f;
			String animName;
			CCIntervalAction animAct,sfx;
			CCCallFunc animCall;
			CCSequence animSeq,sfxSeq;

			DLog.i("Fruit "+this+" powering up!");
			
			// If this fruit wasn't matched this turn, add explicit points and up the powerup multiplier
			if (!vertMatched && !horiMatched) {
				// unlock the powerup award
				if (PlayerData.data().statsActive) {
					// The award is unlocked through RecordsManager only while player stats are
					// active.
					RecordsManager.sharedRecordsManager().unlockAward("899352");
				}
				
				BoardManager.sharedBoardManager().scored(1,FruitType.RED,
					BoardManager.sharedBoardManager().powerupMultiplier,getPosition());
				BoardManager.sharedBoardManager().powerupMultiplier=
					BoardManager.incrementMultiplier(BoardManager.sharedBoardManager().powerupMultiplier,2);
			}
			
			PlayerData.data().incrementGlobalStat(PlayerData.GlobalStatType.STAT_HEROES_USED);
			PlayerData.data().incrementGameStat(PlayerData.GameStatType.STAT_GAME_HEROES);
			
			switch (type)
			{
			case RED:
				PlayerData.data().incrementRoundStat(PlayerData.RoundStatType.STAT_ROUND_HERO_RED);
				break;
			case BLUE:
				PlayerData.data().incrementRoundStat(PlayerData.RoundStatType.STAT_ROUND_HERO_BLUE);
				break;
			case YELLOW:
				PlayerData.data().incrementRoundStat(PlayerData.RoundStatType.STAT_ROUND_HERO_YELLOW);
				break;
			case GREEN:
				PlayerData.data().incrementRoundStat(PlayerData.RoundStatType.STAT_ROUND_HERO_GREEN);
				break;
			case UNDEFINED:
				// ignore this
				break;
			}			

			// play sfx by powerup
			switch (graphicType) {
			case FRUIT_TOMATO:
			case FRUIT_WATERMELON:
			case FRUIT_RED_DELICIOUS:
				SoundManager.playSoundEffect(SoundManager.SFX_PU_BOMB,0.1f);
				break;
			case FRUIT_PEPPER:
				SoundManager.playSoundEffect(SoundManager.SFX_PU_PEPPER,0.1f);
				break;
			case FRUIT_PINEAPPLE:
				SoundManager.playSoundEffect(SoundManager.SFX_PU_PINEAPPLE,0.1f);
				break;
			case FRUIT_GOLDEN:
				SoundManager.playSoundEffect(SoundManager.SFX_PU_GOLDEN,0.1f);
				break;
			case FRUIT_CRABAPPLE:
				SoundManager.playSoundEffect(SoundManager.SFX_PU_CRABAPPLE,0.1f);
				break;
			default:
				break;
			}
			
			switch (powerupType)
			{
			case POWERUP_BOMB_SQUARE:
				// Bombs the square around powerupCell: the cells in directions RIGHT and LEFT with their
				// UP and DOWN neighbours, and the cells in directions UP and DOWN.
				startDelayX=0.1f;
				// The square bomb finishes 0.35 s later no matter how many fruits it hits; each
				// hit fruit starts its own bomb after 0.1 s.
				Effect.createNuclearBlastAt(cellPos);
				schedule("powerupComplete",0.35f);
				if (powerupCell.getCellByDirection(Cell.RIGHT)!=null) {
					if (powerupCell.getCellByDirection(Cell.RIGHT).fruit!=null) {
						readyCount+=powerupCell.getCellByDirection(Cell.RIGHT).fruit.bombType(graphicType,startDelayX);
					}
					// Diagonals are reached by stepping RIGHT, then UP or DOWN.
					if (powerupCell.getCellByDirection(Cell.RIGHT).getCellByDirection(Cell.UP)!=null &&
						powerupCell.getCellByDirection(Cell.RIGHT).getCellByDirection(Cell.UP).fruit!=null)
					{
						readyCount+=powerupCell.getCellByDirection(Cell.RIGHT).getCellByDirection(Cell.UP).fruit.bombType(graphicType,startDelayX);
					}
					if (powerupCell.getCellByDirection(Cell.RIGHT).getCellByDirection(Cell.DOWN)!=null &&
						powerupCell.getCellByDirection(Cell.RIGHT).getCellByDirection(Cell.DOWN).fruit!=null)
					{
						readyCount+=powerupCell.getCellByDirection(Cell.RIGHT).getCellByDirection(Cell.DOWN).fruit.bombType(graphicType,startDelayX);
					}
				}
				if (powerupCell.getCellByDirection(Cell.LEFT)!=null) {
					if (powerupCell.getCellByDirection(Cell.LEFT).fruit!=null) {
						readyCount+=powerupCell.getCellByDirection(Cell.LEFT).fruit.bombType(graphicType,startDelayX);
					}
					if (powerupCell.getCellByDirection(Cell.LEFT).getCellByDirection(Cell.UP)!=null &&
						powerupCell.getCellByDirection(Cell.LEFT).getCellByDirection(Cell.UP).fruit!=null)
					{
						readyCount+=powerupCell.getCellByDirection(Cell.LEFT).getCellByDirection(Cell.UP).fruit.bombType(graphicType,startDelayX);
					}
					if (powerupCell.getCellByDirection(Cell.LEFT).getCellByDirection(Cell.DOWN)!=null &&
						powerupCell.getCellByDirection(Cell.LEFT).getCellByDirection(Cell.DOWN).fruit!=null)
					{
						readyCount+=powerupCell.getCellByDirection(Cell.LEFT).getCellByDirection(Cell.DOWN).fruit.bombType(graphicType,startDelayX);
					}
				}
				if (powerupCell.getCellByDirection(Cell.UP) != null && powerupCell.getCellByDirection(Cell.UP).fruit != null) {
					readyCount+=powerupCell.getCellByDirection(Cell.UP).fruit.bombType(graphicType,startDelayX);
				}
				// With no fruit in direction DOWN, the row reached through direction SPECIAL is bombed
				// instead, including its LEFT and RIGHT neighbours.
				if (powerupCell.getCellByDirection(Cell.DOWN) != null && powerupCell.getCellByDirection(Cell.DOWN).fruit != null) {
					readyCount+=powerupCell.getCellByDirection(Cell.DOWN).fruit.bombType(graphicType,startDelayX);
				}
				else if (powerupCell.getCellByDirection(Cell.SPECIAL) != null) {
					if (powerupCell.getCellByDirection(Cell.SPECIAL).fruit != null) {
						readyCount+=powerupCell.getCellByDirection(Cell.SPECIAL).fruit.bombType(graphicType,startDelayX);
					}
					if (powerupCell.getCellByDirection(Cell.SPECIAL).getCellByDirection(Cell.LEFT) != null &&
						powerupCell.getCellByDirection(Cell.SPECIAL).getCellByDirection(Cell.LEFT).fruit != null)
					{
						readyCount+=powerupCell.getCellByDirection(Cell.SPECIAL).getCellByDirection(Cell.LEFT).fruit.bombType(graphicType,startDelayX);
					}
					if (powerupCell.getCellByDirection(Cell.SPECIAL).getCellByDirection(Cell.RIGHT) != null &&
						powerupCell.getCellByDirection(Cell.SPECIAL).getCellByDirection(Cell.RIGHT).fruit != null)
					{
						readyCount+=powerupCell.getCellByDirection(Cell.SPECIAL).getCellByDirection(Cell.RIGHT).fruit.bombType(graphicType,startDelayX);
					}
				}
				break;
			case POWERUP_BOMB_CROSS:
				// Golden has no delays, a fixed finish time and a flash
				if (graphicType==GraphicType.FRUIT_GOLDEN) {
					startDelayX=0;
					stepDelayX=0;
					finishDelayX=0.75f;
					BoardManager.sharedBoardManager().startFlash(ccColor4B.ccc4(255,255,255,255));
				} else {
					startDelayX=0.15f;
					stepDelayX=0.15f;
				}
				
				// Count the line before we destroy it
				for (i=0; i<4; i++) 
				{					
					// Directions 0 to 3 are used as Cell direction values; when there is no cell
					// DOWN, a SPECIAL cell still starts the downward effect.
					boolean startFrom=false;
					if (powerupCell.getCellByDirection(i)!=null) {
						startFrom=true;
						// j is the probed length of the line in this direction and sets how far
						// the effect reaches; longest drives the finish time.
						j=powerupCell.getCellByDirection(i).probeCrossInDirection(i, 2);
						if (j>longest) {
							longest=j;
						}
					} else if (i==Cell.DOWN && powerupCell.getCellByDirection(Cell.SPECIAL)!=null) {
						startFrom=true;
					}
					
					if (startFrom==true) {
						if (graphicType==GraphicType.FRUIT_PEPPER) {
							Effect.createFireballAt(getPosition(),i,j);
						} else if (graphicType==GraphicType.FRUIT_PINEAPPLE) {
							Effect.createPineballAt(getPosition(),i,j);
						} else {
							Effect.createBoltAt(getPosition(),i,j);
						}
					}
				}
				
				// Destroy the line
				for (i=0; i<4; i++) 
				{					
					// The downward line starts from the SPECIAL cell but still passes SPECIAL as
					// its direction.
					if (powerupCell.getCellByDirection(i)!=null) {
						readyCount+=powerupCell.getCellByDirection(i).crossBombInDirection(i,graphicType,2,startDelayX,stepDelayX);
					} else if (i==Cell.DOWN && powerupCell.getCellByDirection(Cell.SPECIAL)!=null) {
						readyCount+=powerupCell.getCellByDirection(Cell.SPECIAL).crossBombInDirection(Cell.SPECIAL,graphicType,2,startDelayX,stepDelayX);
					}
				}

				// Non-golden cross bombs finish after the slowest line: a longest of 5 gives 0.15
				// + 5 × 0.15 = 0.9 s.
				if (finishDelayX==0) {
					finishDelayX=startDelayX+(longest*stepDelayX);
				}				
				schedule("powerupComplete",finishDelayX);
				break;
			case POWERUP_BOMB_DROP:
				// probe the cells hit by the drop
				if (powerupCell.getCellByDirection(Cell.DOWN)!=null) {
					// Counts the fruits the drop will hit. SPECIAL stands in when there is no
					// cell in direction DOWN.
					readyCount+=powerupCell.getCellByDirection(Cell.DOWN).probeDrop();
				} else if (powerupCell.getCellByDirection(Cell.SPECIAL)!=null) {
					// Takes effect only when there is no cell DOWN.
					readyCount+=powerupCell.getCellByDirection(Cell.SPECIAL).probeDrop();
				}
				
				if (graphicType==GraphicType.FRUIT_GRANNY_SMITH) {
					animName = "grannyPowerup";
					
					// The animation is built once from frames obj_grn_pu1 to 3 at 0.035 s each and
					// cached by name for later fruits.
					CCAnimation anim = CCAnimationCache.sharedAnimationCache().animationByName(animName);
					
					if (anim==null) {
						anim = CCAnimation.animation(animName, 0.035f);
						for (int ii = 0; ii<3; ii++) {
							Utils.addFrameToAnim(anim, BoardManager.regionSS, "obj_grn_pu", ii+1);
						}
						
						CCAnimationCache.sharedAnimationCache().addAnimation(anim, animName);
					}
				
					// Run the animation, then drop the teeth...
					animAct = CCAnimate.action(anim, false);
					animCall = CCCallFunc.action(this, "dropTeeth");
					animSeq = CCSequence.actions(animAct, animCall);

					// ...and add one for the waiting sfx
					animCall = CCCallFunc.action(this, "playGrannySound");
					// The sound is delayed 0.0525 s, one and a half frames into the animation.
					sfx = CCDelayTime.action(0.0525f);
					sfxSeq = CCSequence.actions(sfx,animCall);
					
					sprite.runAction(sfxSeq);
					sprite.runAction(animSeq);
				} else if (graphicType==GraphicType.FRUIT_BANANA) {
					// Add all three...
					animName = "bananaPowerup1";					
					CCAnimation anim = CCAnimationCache.sharedAnimationCache().animationByName(animName);
					if (anim==null) {
						anim = CCAnimation.animation(animName, 0.035f);
						for (int ii = 0; ii<5; ii++) {
							Utils.addFrameToAnim(anim, BoardManager.regionSS, "obj_ban_pu", ii+1);
						}
						
						CCAnimationCache.sharedAnimationCache().addAnimation(anim, animName);
					}
				
					CCAnimation anim2;
					animName = "bananaPowerup2";
					anim2 = CCAnimationCache.sharedAnimationCache().animationByName(animName);
					if (anim2==null) {
						anim2 = CCAnimation.animation(animName, 0.035f);
						for (int ii = 5; ii<8; ii++) {
							Utils.addFrameToAnim(anim2, BoardManager.regionSS, "obj_ban_pu", ii+1);
						}
						
						CCAnimationCache.sharedAnimationCache().addAnimation(anim2, animName);
					}
					
					animAct = CCAnimate.action(anim, false);
					animCall = CCCallFunc.action(this, "dropBanana");					
					CCIntervalAction animAct2 = CCAnimate.action(anim2, false);
					CCCallFunc animCall2 = CCCallFunc.action(this, "fadeBanana");
					animSeq = CCSequence.actions(animAct, animCall, animAct2, animCall2);
					
					// ...and add one for the waiting sfx
					animCall = CCCallFunc.action(this, "playBananaSound");
					// The sound is delayed 0.0875 s, two and a half frames into the first
					// animation.
					sfx = CCDelayTime.action(0.0875f);
					sfxSeq = CCSequence.actions(sfx,animCall);
					
					sprite.runAction(animSeq);					
					sprite.runAction(sfxSeq);
				} else {
					// Any other drop graphic, such as eggplant, uses eggplantDrop after 0.1 s.
					schedule("eggplantDrop",0.1f);
				}							
				break;
			case POWERUP_WORM_DROP:
				// The fruit hides while the jump or shout effect plays; startDelayX is the delay
				// the effect returns, and a crabapple's drop step comes at a quarter of it.
				setVisible(false);
				if (graphicType==GraphicType.FRUIT_CRABAPPLE) {
					startDelayX = Effect.createShoutAt(getPosition());
					stepDelayX=startDelayX*0.25f;
				} else {
					startDelayX=Effect.createJumpEffectAt(getPosition(),graphicType,false);
				}
				// Reset to 1, discarding the earlier count.
				readyCount=1;
				
				// If no other worms are dropping, drop this one!
				if (!wormDropActive) {
					// Only the first active worm drop shakes the board and holds the flag until
					// wormDrop or shoutDrop releases it; others just play their effect and
					// complete.
					wormDropActive=true;
					readyCount+=cell.probeShakeWithDelay(startDelayX);
					readyCount+=cell.startShake();
		
					if (graphicType==GraphicType.FRUIT_CRABAPPLE) {
						schedule("shoutCleanUp",startDelayX);					
						schedule("shoutDrop",stepDelayX);					
					} else {
						schedule("wormDrop",startDelayX);					
					}
				} else {
					if (graphicType==GraphicType.FRUIT_CRABAPPLE) {
						schedule("shoutCleanUp",startDelayX);					
						schedule("shoutNoDrop",stepDelayX);					
					} else {
						schedule("wormNoDrop",startDelayX);
					}
				}
				break;
			}			
		} else {
			readyCount=0;
		}
		
		return readyCount;
	}

	public void powerupComplete(float dt)
	{
		unschedule("powerupComplete");
		DLog.i("Fruit "+type+" powerup complete, in mode "+mode);
		// Reports with true, where potatoBombComplete reports false.
		BoardManager.sharedBoardManager().powerupComplete(this,true);
	}

	public void shoutCleanUp(float dt)
	{		
		unschedule("shoutCleanUp");
		
		// The crabapple reappears, plays its explode effect and reports completion.
		setVisible(true);
		setupExplode();
		powerupComplete(0);
	}

	public void shoutNoDrop(float dt)
	{		
		unschedule("shoutNoDrop");
		
		// Four voice effects go out at 45, 135, 225 and 315 degrees.
		float angle=45.0f;
		for (int i=0; i<4; i++, angle+=90) {
			Effect.createVoiceAt(getPosition(),angle);
		}
	}

	public void shoutDrop(float dt)
	{		
		unschedule("shoutDrop");			
		// Releases the single worm-drop slot before playing the shout.
		wormDropActive=false;
		shoutNoDrop(0);
	}

	public void wormNoDrop(float dt)
	{		
		unschedule("wormNoDrop");
		
		// Brings the fruit back, explodes it, shouts and reports completion.
		setVisible(true);
		setupExplode();
		shoutNoDrop(0);
		powerupComplete(0);
	}

	public void wormDrop(float dt)
	{		
		unschedule("wormDrop");			
		// Releases the single worm-drop slot, then finishes as wormNoDrop.
		wormDropActive=false;
		wormNoDrop(0);
	}

	public void rootKill(float dt)
	{
		// Roots drop to 0 at once without animation.
		root.setGrowth(0,false,0);
		
		if (isLocked) {
			// Unlocking runs from the fruit in direction UP downward before this fruit unlocks.
			if (cell!=null && cell.getCellByDirection(Cell.UP)!=null &&
				cell.getCellByDirection(Cell.UP).fruit!=null) 
			{
				// The fruit above unlocks first, recursively, then this one; setIsLocked(false)
				// reruns each cell's intro.
				cell.getCellByDirection(Cell.UP).fruit.rootKill(0);
			}
			setIsLocked(false);
		}
	}
	
	private void destroyedScoring()
	{
		// A rotten fruit scores 1, boosted by step 3 for a powerup and again for a worm; a clean
		// fruit with a worm scores 1 at boost 1, and a plain fruit reports 0.
		int scoreNum=0;
		
		int boost=1;
		if (isRotten) {
			scoreNum=1;			
			if (isPowerup) {
				boost=BoardManager.incrementMultiplier(boost,3);
			}
			
			if (worm!=null) {
				boost=BoardManager.incrementMultiplier(boost,3);
			}
		} else if (worm!=null) {
			scoreNum++;
		}
		
		BoardManager.sharedBoardManager().scored(scoreNum,FruitType.RED,boost,getPosition());
	}
	
	public void removeSelf(float dt)
	{
		// The board removes this fruit once its eat effect has played.
		unschedule("removeSelf");
		BoardManager.sharedBoardManager().removeFruit(this);
	}

	private void clear() 
	{
		// Kills the worm and roots, and for a locked fruit unlocks the chain above.
		isCleared = true;
		setBlinking(false);
		if (worm!=null) {
			worm.die();
		}
		// Clearing also kills the roots, and for a locked fruit that unlocks it and the chain in
		// direction UP.
		rootKill(0);
		
		switch(mode) {
		case EAT:	// eaten fruits also remove themselves, then fall through
			setupRotExplode();
			schedule("clearComplete", 0.5f);
			schedule("removeSelf", 0.5f);
		case MATCH:
		case POWERUP:
			// The round fruit count skips rescue mode.
			if (BoardManager.sharedBoardManager().playMode!=BoardManager.PlayMode.RESCUE_MODE) {
				PlayerData.data().incrementRoundStat(PlayerData.RoundStatType.STAT_ROUND_FRUITS);
			}			
			// Powerups glow instead of exploding, since they survive the clear until they fire.
			if (isPowerup) {
				setupGlow();
			} else {
				setupExplode();
			}
			schedule("clearComplete", 0.5f);
			break;
		default:
			break;
		}

		// Powerups are displayed over other fruits
		if (isPowerup) {
			// Powerups are raised to z 110 above other fruits; setupGraphics resets this to 40.
			sprite.getParent().reorderChild(sprite, 110);
		}
	}

	public boolean okToClear()
	{
		// A powerup stays on the board until powerup has activated it; other fruits can always go.
		return !isPowerup || isActivated; 			
	}
	
	public void clearComplete(float dt)
	{
		unschedule("clearComplete");
		
		boolean willDie=okToClear();
		
		DLog.i("  Fruit "+type+" clear complete, in mode "+mode);
		
		switch(mode) {
		case MATCH:
			// Only plain, non-rotten fruits feed the powerup meter, and not in boss mode.
			if (BoardManager.sharedBoardManager().powerupMeter!=null &&
				!isRotten && 
				!isPowerup && 
				BoardManager.sharedBoardManager().playMode!=BoardManager.PlayMode.BOSS_MODE) 
			{
				BoardManager.sharedBoardManager().powerupMeter.feed(1,type);			
			}
			
			BoardManager.sharedBoardManager().matchComplete(this,willDie);
			break;			
		case POWERUP:
			BoardManager.sharedBoardManager().powerupComplete(this,willDie);
			break;
		default:
			break;
		}
	}
	
	public void swap(boolean isFlop)
	{
		// The glow is removed even when the fruit is locked and the swap is refused.
		cleanUpGlow();
		DLog.i("=========== Swapping "+this);
		
		// Locked fruits cannot swap
		if (isLocked) {
			return;
		}
		
		if (isFlop) {
			mode = FruitMode.FLOP;
		} else {
			// A correct swap resets the roots; a flop keeps them.
			mode = FruitMode.SWAP;
			root.setGrowth(0, true, 0);
		}
		
		// Starts at a quarter of swap speed and accelerates, so with SWAP_SPEED scaled to 600 the
		// move starts at 150.
		moveAtSpeed(SWAP_SPEED, SWAP_SPEED*0.25f, SWAP_ACCEL, false);
	}
	
	public void startIntroGrow(float dt)
	{		
		unschedule("startIntroGrow");
		mode = FruitMode.GROW;
		
		// Overshoots to scale 1.136 in 0.5 s, settles to the game scale in 0.25 s, and straightens
		// from 45 degrees over 0.75 s; growComplete fires at that 0.75 s mark.
		CCIntervalAction scaleTo = CCScaleTo.action(0.5f,1.136f);
		CCIntervalAction scaleIn = CCEaseSineOut.action(scaleTo);
		scaleTo = CCScaleTo.action(0.25f,Utils.getScale());
		CCIntervalAction scaleIn2 = CCEaseSineOut.action(scaleTo);
		
		CCIntervalAction rotateTo = CCRotateTo.action(0.75f, 0);
		
		CCSequence popInSequence = CCSequence.actions(scaleIn,scaleIn2);
		setVisible(true);
		sprite.runAction(popInSequence);
		sprite.runAction(rotateTo);
		if (isPowerup) {
			Effect.createShineAt(cellPos,0.35f);
		}
		schedule("growComplete", 0.75f);	// delay for effects to complete

		// Give the fruit eyes
		setBlinking(false);
		// The fruit appears with eyes shut when it can blink; growComplete opens them.
		if (canBlink) {
			setFrame(AnimationFrame.BLINK_FRAME);			
		} else {
			setFrame(AnimationFrame.NORMAL_FRAME);
		}
	}
	
	public void growWithDelay(float delayVar)
	{
		float actualDelay=0;
		if (delayVar!=0) {	
			// The random delay is in 0 to delayVar seconds.
			actualDelay= MathUtils.random()*(delayVar*1000)/1000;
		}
		mode = FruitMode.GROW;
		// inNextRow stays true until drop moves the fruit, and match ignores the fruit until then.
		inNextRow = true;
		// Hidden at scale 0 and rotated 45 degrees, the start pose startIntroGrow animates from.
		sprite.setVisible(false);
		sprite.setScale(0);
		sprite.setRotation(45);
		if (worm!=null) {
			worm.setVisible(false);
		}
		if (overlay!=null) {
			overlay.setVisible(false);
		}
		schedule("startIntroGrow", actualDelay);
	}

	public void growComplete(float dt)
	{
		unschedule("growComplete");
		if (worm!=null) {
			worm.setVisible(true);
			// Worm and overlay, hidden during growth, are shown again.
			worm.peekOut();
		}
		if (overlay!=null) {
			overlay.setVisible(true);
		}

		setBlinking(true);
		setFrame(AnimationFrame.NORMAL_FRAME);
		BoardManager.sharedBoardManager().growComplete(this);
	}
	
	public int drop() 
	{
		int dropVal;

		// A fruit with no cell does not drop and reports 0.
		if (cell==null) {
			return 0;
		}
		
		Cell targetCell = cell;
		// Finds the lowest empty cell below in the same way as setupGhost.
		while (targetCell!=null && targetCell.getCellByDirection(Cell.DOWN)!=null &&
			   targetCell.getCellByDirection(Cell.DOWN).fruit==null )
		{
			targetCell=targetCell.getCellByDirection(Cell.DOWN);
		}
		
		if (targetCell!=cell && targetCell!=null) {
			// The cell link moves at once while the sprite stays put; move then animates it to the
			// new cellPos.
			setToCell(targetCell, false, true);
			// A fruit from the next row drops its ghost and enters FALL, so fallComplete is
			// reported; others use DROP and dropComplete.
			if (inNextRow) {
				cleanUpGhost();
				mode = FruitMode.FALL;
				inNextRow = false;
			} else {
				mode = FruitMode.DROP;
			}
			
			moveAtSpeed(DROP_SPEED, 0, DROP_ACCEL, true);
			dropVal=1;
		} else {
			// Returns 0 when nothing below is empty, so the caller reports completion itself.
			checkScared();
			if (worm!=null) {
				worm.peekOut();
			}
			dropVal=0;
		}
		
		return dropVal;
	}

	public void fallWithDelay(float delayVar) 
	{
		float actualDelay=0;
		if (delayVar!=0) {	
			// The random delay is in 0 to delayVar seconds.
			actualDelay= MathUtils.random()*(delayVar*1000)/1000;
		}
		mode = FruitMode.FALL;
		setGlow(false);
		schedule("startFall", actualDelay);
	}

	/**
	 * Drop away as if it was cleared
	 */
	public int dropAwayWithDelay(float fixedDelay, float delayVar)
	{
		// Always returns 1, so the board can count each fruit sent away.
		float actualDelay=fixedDelay;
		
		if (delayVar!=0) {	
			actualDelay += MathUtils.random()*(delayVar*1000)/1000;
		}
		
		mode = FruitMode.CLEAR_DROP;
		schedule("startClearDrop", actualDelay);
		
		return 1;
	}
	
	public void startFall(float dt)
	{
		unschedule("startFall");
		// With no move started, moveComplete will not run, so the board is told here.
		if (drop() == 0) {			// 0 means we didn't need to move
			BoardManager.sharedBoardManager().fallComplete(this);
		} else {
			SoundManager.playSoundEffect(SoundManager.SFX_FALL,0.1f);
		}
	}

	public void startClearDrop(float dt)
	{
		unschedule("startClearDrop");
		mode = FruitMode.CLEAR_DROP;
		// With no cell, move targets BoardManager.bottomY at the current x.
		removeFromCell();
		// The negative start speed makes the fruit hop upward first: starting at half DROP_SPEED
		// against DROP_ACCEL, with unscaled 800 and 1600 it rises for 0.25 s before falling.
		moveAtSpeed(DROP_SPEED, -0.5f*DROP_SPEED, DROP_ACCEL, true);
	}
	
	public void startIntroDrop(float dt)
	{
		unschedule("startIntroDrop");
		mode = FruitMode.INTRO;
		
		// Shows the worm and overlay along with the fruit as the drop begins.
		if (worm!=null) {
			worm.setVisible(true);
			worm.peekOut();
		}
		if (overlay!=null) {
			overlay.setVisible(true);
		}
		
		moveAtSpeed(DROP_SPEED, 0, DROP_ACCEL, true);
		setVisible(true);
		sprite.setOpacity(255);
	}
	
	private void moveAtSpeed(float speed,float startSpeed,float accel, boolean doesBlink) {
		
		// A moving fruit drops any touch highlight, pulls its worm in and stops looking scared.
		setTouchHighlight(false);
		
		if (worm!=null) {
			worm.peekIn();
		}
		
		setScared(false);
		
		// With doesBlink set, a fruit that can blink shows the blink frame while it moves.
		if (doesBlink && canBlink) {
			setBlinking(false);
			setFrame(AnimationFrame.BLINK_FRAME);			
		}
		
		// The speeds are read each frame by the move selector scheduled below.
		moveSpeed = startSpeed;
		moveAccel = accel;
		moveMax = speed;
		isMoving=true;
		
		schedule("move");
	}
	
	private void moveComplete()
	{
		// moveComplete stops the per-frame move and then acts on the mode it finished in.
		unschedule("move");
		isMoving=false;
	
		switch(mode) {
			case INTRO:
				if (worm!=null) {
					worm.peekOut();
				}
				// The root takes the new cell only once the intro drop lands, then rootUpdate
				// regrows it there.
				root.cell=cell;
				mode = FruitMode.NORMAL;
				SoundManager.playSoundEffect(SoundManager.SFX_LAND,0.075f);
				rootUpdate();
				BoardManager.sharedBoardManager().introComplete(this);
				break;
			case DROP:
				if (worm!=null) {
					worm.peekOut();
				}
				mode = FruitMode.NORMAL;
				SoundManager.playSoundEffect(SoundManager.SFX_LAND,0.075f);
				BoardManager.sharedBoardManager().dropComplete(this);
				break;
			case FLOP:
				// drop sets DROP or FALL, which is overwritten with FLOP_FALL so the next landing
				// reports flopComplete.
				drop();
				mode = FruitMode.FLOP_FALL;
				setTouchHighlight(false);
				break;
			case FLOP_FALL:
				if (worm!=null) {
					worm.peekOut();
				}
				mode = FruitMode.NORMAL;
				SoundManager.playSoundEffect(SoundManager.SFX_LAND,0.075f);
				BoardManager.sharedBoardManager().flopComplete(this);
				break;
			case SWAP:
				mode = FruitMode.NORMAL;
				setTouchHighlight(false);
				BoardManager.sharedBoardManager().swapComplete(this);
				break;
			case FALL:
				if (worm!=null) {
					worm.peekOut();
				}
				mode = FruitMode.NORMAL;
				SoundManager.playSoundEffect(SoundManager.SFX_LAND,0.075f);
				BoardManager.sharedBoardManager().fallComplete(this);
				break;
			case POWERUP:
				powerupComplete(0);
				break;
			case CLEAR_DROP:
				if (worm!=null) {
					worm.cleanUp();
					worm=null;
				}
				SoundManager.playSoundEffect(SoundManager.SFX_LAND,0.075f);
				// The fruit is dropped away, but still need to finish lifecycle, so we send it to clearComplete
				BoardManager.sharedBoardManager().clearComplete(this);
				break;
			default:
				break;		
		}
		
		// A board callback above may have cleaned up this fruit, which leaves sprite null.
		if (sprite!=null) {	// otherwise we've been cleaned up
			checkScared();			
		}		
	}

	public enum MatchType {
		HORIZONTAL,
		VERTICAL		
	}

	// Updates frame of animation
	public void move(float dt)
	{		
		// Nothing to do if no time has passed
		if (dt==0) {
			// A frame with no elapsed time leaves position and speed unchanged.
			return;
		}
		
		// If nothing else is initialized, finish the move and do nothing else
		if (sprite==null || ((moveAccel==0 && moveSpeed==0) || moveMax==0)) {
			// Zero speed and acceleration, or a zero cap, ends the move at once; that happens when
			// staticConfiguration has not run and the speeds are still 0.
			moveComplete();
			return;
		}
		
		// We know we're active, so grab our position and target position
		float pX = sprite.getPosition().x;
		float pY = sprite.getPosition().y; 
		float maxStep;
		float accelTotal = moveAccel*dt;

		float goalX,goalY;
		if (cell!=null) {
			goalX = cellPos.x;
			goalY = cellPos.y;
		} else { 
			goalX = pX;
			goalY = BoardManager.sharedBoardManager().bottomY;
		}
		
		// increase speed if accelerating
		if (moveAccel != 0) {
			// clamp the speed
			moveSpeed = (moveSpeed+accelTotal) > moveMax ? moveMax : moveSpeed+accelTotal;
		}
		maxStep = moveSpeed*dt;
		
		// use the speed and position info above to alter pX and pY before we update 
		if (pX<goalX) {
			// Overshooting steps snap to the goal, so the exact equality check below ends the
			// move.
			if (pX+maxStep>goalX) {
				pX = goalX;
			} else {
				pX += maxStep;
			}
		} else if (pX>goalX) {
			if (pX-maxStep<goalX) {
				pX = goalX;
			} else {
				pX -= maxStep;
			}
		} else if (pY<goalY) {
			if (pY+maxStep>goalY) {
				pY = goalY;
			} else {
				pY += maxStep;
			}
		} else if (pY>goalY) {
			if (pY-maxStep<goalY) {
				pY = goalY;
			} else {
				pY -= maxStep;
			}
		} 
		
		// check for completion
		setPosition(CGPoint.ccp(pX,pY));
		// moveComplete runs only when both axes have reached the goal.
		if (pX==goalX && pY==goalY) {
			moveComplete();
		}
	}
}
