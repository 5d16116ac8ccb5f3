/*
 * Runs the match-three board as one cocos2d layer: it loads the region sprite sheets, builds a 5
 * by 10 grid of Cell nodes backed by a pool of Fruit objects, and sets up story, boss, invasion,
 * rescue and tutorial levels. It also drives the score HUD, touches, shake input and the back key.
 * A turn is a chain of phases. Each *Start method adds the number of animations it launched to a
 * counter, each animation later calls the matching *Complete method, and the next phase starts
 * when that counter reaches zero. After a swap, drop, match and powerup repeat until nothing
 * matches; then the mode field picks the next step: the next row falls, worms jump, the boss acts,
 * roots grow and the round ends. Shared sprite sheets and the single instance live in static
 * fields, and invasion games snapshot the board into SaveState after growth so it can be stored
 * and rebuilt later.
 */
package com.lorroza.badapples.game;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lorroza.badapples.Config;
import com.lorroza.badapples.game.objects.ASprite;
import com.lorroza.badapples.game.objects.BASprite;
import com.lorroza.badapples.game.objects.BossEndScene;
import com.lorroza.badapples.game.objects.Cell;
import com.lorroza.badapples.game.objects.Effect;
import com.lorroza.badapples.game.objects.Fruit;
import com.lorroza.badapples.game.objects.Meter;
import com.lorroza.badapples.game.objects.Nephridus;
import com.lorroza.badapples.game.objects.NextRow;
import com.lorroza.badapples.game.objects.Numberator;
import com.lorroza.badapples.game.objects.Worm;
import com.lorroza.badapples.game.records.PlayerData;
import com.lorroza.badapples.game.records.RecordsManager;
import com.lorroza.badapples.game.ui.EndLayer;
import com.lorroza.badapples.game.ui.PauseLayer;
import com.lorroza.badapples.layers.InterstitialLayer;
import com.lorroza.badapples.ui.BAMenuItem;
import com.lorroza.badapples.ui.Background;
import com.lorroza.badapples.ui.SettingsMenu;
import com.lorroza.badapples.ui.ShadowText;
import com.lorroza.badapples.utils.AdMobHandler;
import android.util.Base64;
import com.lorroza.badapples.utils.DLog;
import com.lorroza.badapples.utils.SaveDataHandler;
import com.lorroza.badapples.utils.Shaker;
import com.lorroza.badapples.utils.Utils;
import com.lorroza.badapples.utils.XMLHandler;
import com.lorroza.badapples.utils.cocosplus.CCAnimationCache;
import com.lorroza.badapples.utils.cocosplus.CGRectCacheHandler;
import com.lorroza.badapples.utils.interfaces.BossEndSceneDelegate;
import com.lorroza.badapples.utils.interfaces.KeyHandler;
import com.lorroza.badapples.utils.sounds.SoundManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.microedition.khronos.opengles.GL10;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.cocos2d.actions.ease.CCEaseSineIn;
import org.cocos2d.actions.ease.CCEaseSineOut;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.actions.interval.CCSpawn;
import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSpriteSheet;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccBlendFunc;
import org.cocos2d.types.ccColor4B;
import org.json.JSONArray;
import org.json.JSONException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Singleton board layer: sharedBoardManager creates it and shutdownBoardManager releases it.
 * BossEndScene calls back through endOfGameRetreat and endSceneDone, and HandleKeyEvent receives
 * key events.
 */
public class BoardManager extends CCLayer implements BossEndSceneDelegate, KeyHandler {
	//Public Constants
	public static final int MAX_WIDTH = 5;
	public static final int MAX_HEIGHT = 10;
	/**
	 * Size of the fruits pool, which is larger than the 50 grid cells; spawnFruitAt returns null
	 * once all 60 slots are taken.
	 */
	public static final int MAX_FRUITS = 60;
	//Public Shared Data
	public static CCSpriteSheet genSS;
	/**
	 * These sheets are static so fruits, cells, effects and numbers can add sprites to them
	 * without holding a board reference. cleanup removes and nulls all of them, and
	 * loadSpriteSheetForRegion reuses regionSS, bigSS and addSS by swapping their textures.
	 */
	public static CCSpriteSheet regionSS;
	public static CCSpriteSheet bigSS;
	public static CCSpriteSheet addSS;	
	public static CCSpriteSheet hiFxSS;
	public static CCSpriteSheet loFxSS;
	public static CCSpriteSheet topSS;
	//Private Shared Data
	private static BoardManager sharedBoardManager;
	//Public Modes	
	public static enum PlayMode { STORY_MODE, BOSS_MODE, INVASION_MODE, RESCUE_MODE, TUTORIAL_MODE } 
	/**
	 * The phase the board is in. matchStart reads it when a cascade finds no match to decide which
	 * phase follows, touch and shake input act only in PLAYER_WAIT, and saving is skipped while it
	 * is UNINITIALIZED or GAME_OVER.
	 */
	public static enum BoardMode { UNINITIALIZED, DROP_INTRO, STAGE_CLEAR, GAME_OVER, PLAYER_WAIT, SWAP_WAIT, FALL_WAIT, 
								   WORM_WAIT, BOSS_WAIT,  ROOT_WAIT, FLOP_WAIT, NO_MOVE_WAIT }
	/**
	 * Set by dropStart, matchStart and powerupStart to record which consequence step is waiting on
	 * callbacks; reset to CSQ_UNINITIALIZED when the field is cleared.
	 */
	public static enum ConsequenceMode { CSQ_UNINITIALIZED, DROP_WAIT, MATCH_WAIT, POWERUP_WAIT }
	//Constants
	public static final int LEVELS_PER_REGION = 15;
	/**
	 * 15 levels in each of the three play regions, 45 in all.
	 */
	public static final int LEVELS_NUM = (LEVELS_PER_REGION*3);
	/**
	 * The depths from here to FLASH_DEPTH are z-orders of children of container, so the region
	 * sheet draws under the general sheet and the high effect sheet draws over the top indicators.
	 */
	public static final int CELL_DEPTH = 0;
	public static final int REGION_SS_DEPTH = 2;
	public static final int LO_FX_SS_DEPTH = 3;
	public static final int GEN_SS_DEPTH = 4;
	public static final int BIG_SS_DEPTH = 5;
	public static final int ADD_SS_DEPTH = 6;
	public static final int LO_TOP_SS_DEPTH = 7;
	public static final int HI_FX_SS_DEPTH = 8;
	public static final int HI_TOP_SS_DEPTH = 9;
	public static final int FLASH_DEPTH = 10;
	/**
	 * Derived from HI_TOP_SS_DEPTH (9): dim at 11, pause at 12, end screen at 13 and settings at
	 * 14, which stacks settings over the end and pause layers.
	 */
	public static final int ALL_DIM_DEPTH = HI_TOP_SS_DEPTH + 2;
	public static final int END_DEPTH = HI_TOP_SS_DEPTH + 4;
	public static final int PAUSE_DEPTH = HI_TOP_SS_DEPTH + 3;
	public static final int SETTINGS_DEPTH = HI_TOP_SS_DEPTH + 5;
	/**
	 * The depths from here down are z-orders within a single sprite sheet or layer, for example
	 * INTERFACE_DEPTH for the pause icon inside genSS and for the restart menu on this layer.
	 */
	public static final int METER_BOTTOM_DEPTH = 10;
	public static final int METER_GHOST_DEPTH = 20;
	public static final int METER_BAR_DEPTH = 25;
	public static final int METER_TOP_DEPTH = 30;
	public static final int OVERLAY_DEPTH = 50;
	public static final int WORM_DEPTH = 60;
	public static final int CREEP_DEPTH = 55;
	public static final int FRUIT_DEPTH = 40;
	public static final int CRUSHER_DEPTH = 70;
	public static final int JUMPING_WORM_DEPTH = 80;
	public static final int TOUCH_DEPTH = 90;
	public static final int TOUCH_OVERLAY_DEPTH = 95;
	public static final int TOUCH_WORM_DEPTH = 100;
	public static final int POWERUP_DEPTH = 110;
	public static final int JUICE_DEPTH = 120;
	public static final int EFFECT_DEPTH = 130;
	public static final int SCORE_DEPTH = 140;
	public static final int INTERFACE_DEPTH = 150;
	public static final int HELP_DEPTH = 200;
	/**
	 * Seconds of stagger. The intro and clear passes add DROP_DELAY_VARIATION per row, and
	 * FALL_DELAY_VARIATION and GROW_DELAY_VARIATION are passed to the fruit animations.
	 */
	public static final float DROP_DELAY_VARIATION = 0.25f;
	public static final float GROW_DELAY_VARIATION = 0.25f;
	public static final float FALL_DELAY_VARIATION = 0.25f;
	static int scorePlankOffsetY;
	/**
	 * Step given to incrementMultiplier after each matching pass in a chain, so goodMultiplier
	 * goes 1, 2, 4, 6, 8 and so on.
	 */
	public static final int SCORE_CHAIN_FACTOR = 2;
	public static final int SCORE_BONUS_FACTOR = 3;
	//Private Sub-Classes
	private static final class GrowData {
		/**
		 * Scripted contents for the next grow, one slot per column. fruitActive and wormActive say
		 * whether the arrays apply; growStart consumes them once and then calls resetGrowData.
		 */
		public boolean fruitActive;
		public Fruit.FruitType[] fruit;
		public boolean[] powerup;
		public boolean wormActive;
		public boolean[] worm;
		public GrowData() {
			fruitActive = false;
			fruit = new Fruit.FruitType[MAX_WIDTH];
			powerup = new boolean[MAX_WIDTH];
			wormActive = false;
			worm = new boolean[MAX_WIDTH];
		}
		
	}
	
	/**
	 * Worm spawning state. current counts worms alive on the board, limit caps that number, count
	 * counts grows since the last wave, spacing is how many grows separate waves, and waveSize is
	 * how many worms one wave tries to place. quota is the kills still needed in story mode and
	 * the kills made so far in invasion mode. powerupSize is the meter capacity set by
	 * configureWormsForKills.
	 */
	private static final class Worms {
		public int current;
		public int quota;
		public int count;
		public int limit;
		public int spacing;
		public int waveSize;
		public int powerupSize;
	}
	public static final int REGION_NUM = 3;
	/**
	 * The ordinals of REGION_1 to REGION_3 (0 to 2) feed level index arithmetic such as ordinal *
	 * LEVELS_PER_REGION + level. REGION_TUTORIAL has ordinal 4 and shares the third region's art.
	 */
	public static enum RegionType { REGION_1, REGION_2, REGION_3, REGION_NONE, REGION_TUTORIAL }
	public static final String TOP_SHEET_ID = "Image/Sheets/Top Sheet/sheet_top";
	public static final String FX_SHEET_ID = "Image/Sheets/Effects/sheet_fx";
	public static final String GEN_SHEET_ID = "Image/Sheets/General Game/sheet_gen";
	public static final String REGION_1_SHEET_ID = "Image/Sheets/Highland Acres/sheet_acr";
	public static final String REGION_2_SHEET_ID = "Image/Sheets/Tropicala/sheet_trp";
	public static final String REGION_3_SHEET_ID = "Image/Sheets/Brightbough/sheet_bri";
	public static final String BIG_1_SHEET_ID = "Image/Sheets/Highland Acres/sheet_acr_big";
	public static final String BIG_2_SHEET_ID = "Image/Sheets/Tropicala/sheet_trp_big";
	public static final String BIG_3_SHEET_ID = "Image/Sheets/Brightbough/sheet_bri_big";
	public static final String ADD_1_SHEET_ID = "Image/Sheets/Highland Acres/sheet_acr_glow";
	public static final String ADD_2_SHEET_ID = "Image/Sheets/Tropicala/sheet_trp_glow";
	public static final String ADD_3_SHEET_ID = "Image/Sheets/Brightbough/sheet_bri_glow";
	public static final String ADD_SHEET_ID = "sheet_add";
	/**
	 * Ids of the region sheets currently loaded, or null when none is loaded;
	 * loadSpriteSheetForRegion unloads them before it loads the next region.
	 */
	public static String regionId = null;
	public static String bigId = null;
	public static String addId = null;

	/**
	 * Layout values scaled to the screen by the constructor and shared statically with the rest of
	 * the class.
	 */
	static int topY;
	static int cellSpacing;  
	static int menuItemSize;
	static int dragSize;
	static int nextRowMargin;
	
	static int centerOffset;
	static int interfaceY;
	
	//Public instance variables
	public CCNode container;
	/**
	 * Edge length of one grid cell in scaled points (44 before scaling). It is the unit that
	 * converts board pixels to cell indices and back.
	 */
	public int cellSize;
	public float bottomY;
	public float bottomScoreY;
	public RegionType currRegion;
	public int currLevel;
	public int currOverallLevel;
	/**
	 * The score the game has earned. scoreCurrent trails behind it for the rolling display, and it
	 * is the value reported at the end of non-rescue levels.
	 */
	public int scoreActual;
	public Meter powerupMeter;
	public Meter bossMeter;
	public boolean allowShake;
	public boolean showGhost;
	/**
	 * Reset to 1 when a powerup pass finds nothing left to trigger.
	 */
	public int powerupMultiplier;
	public PlayMode playMode;
	public PauseLayer pauseLayer;
	//Instance variables
	boolean storingCharacters;
	String currentString;	
	String currRegionId;
	/**
	 * Accelerometer state: time of the last sample accepted and its three axis values, used to
	 * measure how fast the reading changes.
	 */
	private long lastUpdate;
	private float last_x;
	private float last_y;
	private float last_z;
	/**
	 * Set when a shake should drop the next row; dropFruit(float) clears it before it acts, so one
	 * shake produces one drop.
	 */
	private boolean dropShake;	
	boolean justLaunched;
	boolean fromUserDefaults;
	BoardMode mode;
	ConsequenceMode subMode;
	RegionType regionType;
	BASprite scorePlank;
	Background background;
	Numberator scoreDisplay;
	Numberator hpDisplay;
	Numberator wpDisplay;
	Numberator taken;
	Numberator allowed;
	ASprite pauseIcon;
	BASprite moves;
	BASprite slash;
	BASprite hpTimes;
	BASprite hpIcon;
	BASprite wpTimes;
	BASprite wpIcon;
	NextRow nextRow;
	EndLayer endLayer;
	CCMenu restartMenu;
	BAMenuItem restartItem;
	Nephridus nephridus;
	BossEndScene bossEndScene;	
	CCLayer flashLayer;
	/**
	 * Displayed score as a float so updateScore can move it by fractional steps toward
	 * scoreActual.
	 */
	float scoreCurrent;
	/**
	 * Touch gate of this class, separate from cocos2d's touch enabling, so the board can ignore
	 * input during animations and tips without unregistering touches.
	 */
	boolean myTouchEnabled;
	/**
	 * True only between onRestartTap and configureForRescueLevel, where it suppresses the level
	 * title on a restart.
	 */
	boolean isRestarting; 
	/**
	 * Compared against the scaled speed computed in ccAccelerometerChanged.
	 */
	private static final int SHAKE_THRESHOLD = 800;
	GrowData growData = new GrowData();
	Worms worms = new Worms();
	
	/**
	 * Snapshot of an invasion game. data holds one short per cell, indexed [x][y] like cells,
	 * where 1 marks an empty cell and other values come from Fruit.getSaveData.
	 */
	public static final class SaveState {	
		public int wormCount;
		public int heroMeter;
		public int rounds;
		public int heroNum;
		public RegionType region;
		public Fruit.FruitType heroNext;
		public boolean swapped;
		public boolean active;
		public int score;
		public int kills;
		public int hp;
		public short[][] data;
		
		public SaveState() {
        	data = new short[MAX_WIDTH][MAX_HEIGHT];
		}
	};

	/**
	 * active is true once a snapshot has been taken for the current game; reset() clears it.
	 */
	SaveState saveState = new SaveState();

	private static final int TOTAL_PUZZLE_NUM = 100;
	private static final int BACKGROUND_DEPTH = 0;
	public static final int BATCH_SIZE = 5;
	ShadowText line1;
	ShadowText line2;
	/**
	 * Outstanding callback counters, one per phase. Each must be zero before its phase can start
	 * again, so clearFieldAndStopMusic zeroes them all between levels.
	 */
	int powerupCount;
	int flopCount;
	int growCount;
	int fallCount;
	int swapCount;
	int clearCount;
	int wormCount;
	int dropCount;
	int matchCount;
	int bossCount;
	int rootCount;
	int movesAllowed;
	int movesTaken;
	/**
	 * Chain multiplier applied by scored; matchStart raises it after each pass that matched and
	 * resets it to 1 when a pass finds nothing.
	 */
	int goodMultiplier;
	int roundNum;
	/**
	 * Tutorial progress code, level * 10 + 1 at the start of a tutorial level and incremented by
	 * tutorialComplete; particular values trigger cell locks or the next tutorial level.
	 */
	int tutorialPosition;
	int opacity;
	/**
	 * Grid indexed [column][row], 5 by 10; row 0 is the hidden bottom row and row nextHeight is
	 * the hidden next row.
	 */
	Cell[][] cells;
	/**
	 * Decoded level text from loadXML, one char per cell; callers null it after use.
	 */
	String puzzleData;
	/**
	 * Screen rectangle that drops the next row when tapped; built in the constructor.
	 */
	CGRect dropTouchArea;
	/**
	 * Blocks dropping the next row by tap or shake; the tutorial lock helpers set and clear it.
	 */
	boolean dropLocked;
	/**
	 * Row bounds: startHeight (1) is the first playable row, playHeight (8) the last, nextHeight
	 * (9) the hidden next row, and playStart (5) is the starting value of the local cell counters.
	 */
	int startHeight;
	int playStart;
	int playHeight;
	int nextHeight;
	int cellWidth;
	CGRect boardArea;
	CGPoint boardPos;
	CGPoint drawPos;
	CGRect pauseTouchArea;
	/**
	 * Set when a touch began on the board so the end of that gesture is not also treated as a
	 * pause or drop tap.
	 */
	boolean boardTouched;
	boolean pauseTouched;
	boolean dropTouched;
	/**
	 * Win and loss flags raised during a turn and acted on by checkForLevelEndingStates once the
	 * board settles.
	 */
	boolean playerWillWin;
	boolean playerWillLose;
	/**
	 * True from level setup until the first roundEnd. While it is set, growComplete starts the
	 * worm phase, and roundEnd sets roundNum to 1 without reporting a round.
	 */
	boolean firstRound;
	int cellHeight;
	int introCount;
	int hp;
	/**
	 * Cell under the current drag, or (-1,-1) when there is none; the touch handlers bounds-check
	 * it before they index cells.
	 */
	CGPoint touchedCell;
	CGPoint touchStart;
	/**
	 * Column picked by updateStackData as one of the tallest stacks.
	 */
	int highestStack;
	Fruit[] fruits;
	/**
	 * Fruit count per column over the playable rows, refilled by updateStackData.
	 */
	int[] stackHeight = new int[MAX_WIDTH];
	static boolean staticInit = false;
	static int halfSize;

	/**
	 * Protected so instances come from sharedBoardManager. It clears cached animations and frame
	 * rects, computes the scaled layout, creates the four shared sheets that do not depend on the
	 * region, loads the shake and ghost settings and builds the HUD. Region sheets are loaded
	 * later, when a level is configured.
	 */
	protected BoardManager() {
		super();
		DLog.i("INITIALIZING BOARDMANGER");

		//Flush the sprites so we get a clean slate
		CCAnimationCache.purgeSharedAnimationCache();
		CGRectCacheHandler.purgeSharedRectCache();
		CCDirector.sharedDirector().purgeCachedData();
		
		//Create the container for the gameplay layer
		container = CCNode.node();
		container.setAnchorPoint(CGPoint.zero());
		addChild(container, 1);
		
		// Fade in game by default
		opacity = 255;
		// Every BASprite reads this global opacity; 255 makes the board start fully visible.
		BASprite.setGlobalOpacity(opacity);
		
		topY = (int)Utils.getScaledY(480.0f);
		cellSpacing = Utils.getScaledVal(2);
		menuItemSize = Utils.getScaledVal(38);
		dragSize = Utils.getScaledVal(22);
		nextRowMargin = 0;
		
		interfaceY = Utils.getScaledVal(1);
		
		scorePlankOffsetY = (int)Utils.getScaledY(-6.0f);
		
		cellSize = Utils.getScaledVal(44);
		// Half a cell, e.g. 44 >> 1 = 22 before scaling. It offsets drawPos and caps the sampling
		// step in dropFruit.
		halfSize = cellSize >> 1;
		cellWidth = 5;
		playHeight = 8;
		nextHeight = playHeight + 1;
		playStart = cellWidth;
		startHeight = 1;
		cellHeight = nextHeight + 1;
		// Grid is 5 wide and 10 high. Row 0 is a hidden bottom row that holds worms and roots,
		// rows 1 to 8 are playable, and row 9 (nextHeight) is the hidden next row. It matches
		// MAX_WIDTH by MAX_HEIGHT, which SaveState and several loops rely on.
		cells = new Cell[cellWidth][cellHeight];
		boardPos = Utils.getScaledCGPoint(20, 20);
		// Board origin shifted by half a cell; formField places every sprite sheet here, and
		// createInterface subtracts it to place HUD sprites that live inside genSS.
		drawPos = CGPoint.ccp(boardPos.x + halfSize, boardPos.y + halfSize);

		// Horizontal distance from drawPos to the screen centre.
		centerOffset = (int) (Utils.getCenterX() - drawPos.x); 

		// Centred strip one cell high at the next row's height. Unscaled, with centre x 160, it
		// runs from x 50 to 270 and from y 20 + 9 * 44 = 416 to 460.
		dropTouchArea = CGRect.make(Utils.getCenterX() - cellWidth * cellSize * 0.5f, boardPos.y + nextHeight * cellSize, cellWidth*cellSize, cellSize);

		
		int bWidth = cellWidth*cellSize;
		int bHeight = cellHeight*cellSize;

		// Unscaled this is -20 - 66 = -86, a cell and a half below the board origin.
		bottomY = -boardPos.y - cellSize*1.5f;
		bottomScoreY = -boardPos.y;
		boardArea = CGRect.make(boardPos.x, boardPos.y, bWidth, bHeight);
		
		Utils.loadSpriteSheet(GEN_SHEET_ID);
		Utils.loadSpriteSheet(FX_SHEET_ID);
		Utils.loadSpriteSheet(TOP_SHEET_ID);
		
		//	Create the general game sheet
        CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.ARGB_8888);
		// 20 is the sprite sheet's initial capacity.
		genSS = CCSpriteSheet.spriteSheet(Utils.getFileName(GEN_SHEET_ID,"png"), 20);
		container.addChild(genSS, GEN_SS_DEPTH); 	      
				
		//	Create the low effect sheet
		CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.RGB_565);
		// The effect sheets use RGB_565 with GL_ONE, GL_ONE blending, so their colour is added to
		// what lies under them and no alpha channel is needed.
		loFxSS = CCSpriteSheet.spriteSheet(Utils.getFileName(FX_SHEET_ID,"png"), 20);
		container.addChild(loFxSS, LO_FX_SS_DEPTH);
		loFxSS.getTexture().setPixelFormat(Bitmap.Config.RGB_565);
		loFxSS.setBlendFunc(new ccBlendFunc(GL10.GL_ONE, GL10.GL_ONE));
		
		//	Create the High effect sheet
		hiFxSS = CCSpriteSheet.spriteSheet(Utils.getFileName(FX_SHEET_ID,"png"), 20);
		// hiFxSS uses the same texture and blending as loFxSS but sits above the general and top
		// sheets.
		container.addChild(hiFxSS, HI_FX_SS_DEPTH);
		hiFxSS.getTexture().setPixelFormat(Bitmap.Config.RGB_565);
		hiFxSS.setBlendFunc(new ccBlendFunc(GL10.GL_ONE, GL10.GL_ONE));
		
		//	Create the top indicator sheet
		CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.ARGB_8888);
		topSS = CCSpriteSheet.spriteSheet(Utils.getFileName(TOP_SHEET_ID,"png"), 20);
		container.addChild(topSS, LO_TOP_SS_DEPTH); 

		setIsTouchEnabled(true);
		myTouchEnabled = true;
		touchedCell = CGPoint.ccp(-1,-1);
		touchStart  = CGPoint.zero();
		mode = BoardMode.UNINITIALIZED;
		fruits = new Fruit[MAX_FRUITS];
		
		// allowShake starts false, so loading true here changes it and turns the accelerometer on
		// through setShaking.
		setShaking(SaveDataHandler.loadBooleanForKey("allow_shake", true));
		setGhosting(SaveDataHandler.loadBooleanForKey("show_ghosts", true));
		
		currOverallLevel = 0;
		currLevel = 0;
		currRegion = BoardManager.RegionType.REGION_1;
		dropShake = false;
		
		if(allowShake) {
			setIsAccelerometerEnabled(true);
		}
		
		// A cocos2d node can only have one parent, so the shared records manager is detached from
		// any previous layer before it is added here.
		if(RecordsManager.sharedRecordsManager().getParent() != null) {
			RecordsManager.sharedRecordsManager().getParent().removeChild(RecordsManager.sharedRecordsManager(),true);
		}
		addChild(RecordsManager.sharedRecordsManager());
		
        // Runs before createInterface, which builds Numberator displays and sprites from these
        // classes.
        staticConfiguration();
        createInterface();

        // Started here and stopped in cleanup.
        PlayerData.data().startClock(); 
	}
	
	/**
	 * Cleans up and detaches the current instance, then drops it so the next sharedBoardManager
	 * call builds a fresh board; does nothing but clear the field when no board exists.
	 */
	public static void shutdownBoardManager() {
		if(sharedBoardManager != null) {
			sharedBoardManager.cleanup();
			sharedBoardManager.removeAllChildren(true);
		}
		
		sharedBoardManager = null;
	}
	
	/**
	 * Returns the current instance without creating one, so it can be null.
	 */
	public static BoardManager safeBoardManager() {
		return sharedBoardManager;
	}
	
	/**
	 * Lazily creates the single instance; the constructor does the full scene setup.
	 */
	public static BoardManager sharedBoardManager() {
		//	Create the singleton if it is not present
		if(sharedBoardManager == null) {
			sharedBoardManager = new BoardManager();
		}

		return sharedBoardManager;
	}

	/**
	 * Also used to build the folder of rescue level files, so these strings must match the asset
	 * folder names.
	 */
	public static String getRegionLabel(RegionType type) {
		String label;
		
		switch (type) {
			case REGION_1:
				label = "Highland Acres";
				break;
				
			case REGION_2:
				label = "Tropicala";
				break;
				
			case REGION_3:
				label = "Brightbough";
				break;
				
			case REGION_TUTORIAL:
				label = "Tutorial";
				break;
			
			default:
				label = "Error";
				break;
		}
		
		return label;
	}
	
	/**
	 * Stops schedules, actions, the play clock, touch and accelerometer, saves pending data, tears
	 * down the end and pause layers, and unloads the region sheets by passing REGION_NONE. It then
	 * removes and nulls the static sheets so a new instance starts without them; super.cleanup
	 * runs last.
	 */
	@Override
	public void cleanup() {
		this.stopAllActions();
		this.unscheduleAllSelectors();
		PlayerData.data().stopClock();
		SaveDataHandler.synchronize();
		setIsTouchEnabled(false);
		setIsAccelerometerEnabled(false);
		cleanUpFlash();
		cleanUpBackground();
		currentString = null;
		
        lastUpdate = 0;
        if(endLayer != null) {
        	endLayer.cleanUp();
        }
        endLayer = null;
        if(pauseLayer != null) {
        	pauseLayer.cleanUp();
        }
        pauseLayer = null;
        
        loadSpriteSheetForRegion(RegionType.REGION_NONE);
        createBackgroundForRegion(RegionType.REGION_NONE);
        
		if(genSS != null) {
			genSS.removeFromParentAndCleanup(true);
		}
	    genSS = null; 
	    if(loFxSS != null) {
	    	loFxSS.removeFromParentAndCleanup(true);
	    }
        loFxSS = null;
	    if(hiFxSS != null) {
	    	hiFxSS.removeFromParentAndCleanup(true);
	    }
        hiFxSS = null;
	    if(topSS != null) {
	    	topSS.removeFromParentAndCleanup(true);
	    }
        topSS = null;

        puzzleData = null;
		super.cleanup();
	}
	
	/**
	 * Lets each object class set up its static data, and creates the settings menu singleton.
	 */
	public void staticConfiguration() {
        Effect.staticConfiguration();
        Numberator.staticConfiguration();
        Fruit.staticConfiguration();
        Worm.staticConfiguration();
        Nephridus.staticConfiguration();
        
        SettingsMenu.sharedSettingsMenu();
	}
	
    /**
     * Switches the region-specific sheets. Previous frame data is unloaded first, the new ids are
     * chosen, and existing sheet nodes get a new texture instead of being rebuilt. REGION_NONE
     * removes the three region sheets and returns without loading anything.
     */
    private void loadSpriteSheetForRegion(RegionType region) {

    	// The big-fruit frames belong to the region sheets, so they are torn down before the
    	// switch and set up again with Fruit.setupBiggie at the end.
    	Fruit.cleanUpBiggie();

    	if(regionId != null) {
        	//	Unload the previous region sheet
            Utils.unloadSpriteSheet(regionId);
            regionId = null;
        }
    	
		if(bigId != null) {
	    	//	Unload the previous big sheet
			Utils.unloadSpriteSheet(bigId);
			bigId = null;
		}

		if(addId != null) { 
    		//	Unload the previous add sheet
			Utils.unloadSpriteSheet(addId);
    		addId = null;
		}

    	switch(region) {
    		case REGION_1:
    			regionId = BoardManager.REGION_1_SHEET_ID;
    			bigId = BoardManager.BIG_1_SHEET_ID;
    			addId = BoardManager.ADD_1_SHEET_ID;
        		break;
        		
    		case REGION_2:
    			regionId = BoardManager.REGION_2_SHEET_ID;
    			bigId = BoardManager.BIG_2_SHEET_ID;
    			addId = BoardManager.ADD_2_SHEET_ID;
        		break;
        		
    		case REGION_3:
    		// The tutorial uses the third region's art.
    		case REGION_TUTORIAL:
    			regionId = BoardManager.REGION_3_SHEET_ID;
    			bigId = BoardManager.BIG_3_SHEET_ID;
    			addId = BoardManager.ADD_3_SHEET_ID;
        		break;
        		
    		// Reached for REGION_NONE, as cleanup passes. The sheet nodes are removed from their
    		// parents and nulled so the next region creates them again.
    		default: {
    			regionId = null;
    			bigId = null;
    			addId = null;
	            if(regionSS != null) {
	                regionSS.getParent().removeChild(regionSS, true);
	            }
	            regionSS = null;	            
	            if(bigSS != null) {
	                bigSS.getParent().removeChild(bigSS, true);
	            }
	            bigSS = null;	            
	            if(addSS != null) {
	                addSS.getParent().removeChild(addSS, true);
	            }
	            addSS = null;	            
    			return;
    		}
    	}
    	
        //	Load the region sheet into memory
    	Utils.loadSpriteSheet(regionId);
        Utils.loadSpriteSheet(bigId);
        Utils.loadSpriteSheet(addId);

        //	Create the standard tile sheet 
        String fileName = Utils.getFileName(regionId,"png");
        // Frees textures no longer in use, such as the previous region's, before the next one is
        // added, so two regions' textures are not held at once.
        CCTextureCache.sharedTextureCache().removeUnusedTextures();
        // First use creates the sheet; later switches keep the node and its children and only
        // replace the texture.
        if(regionSS == null) {
            CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.ARGB_8888);
            // Capacities differ by use: 300 for the many region tiles, 1 for the big sheet, 10 for
            // the glow sheet.
            regionSS = CCSpriteSheet.spriteSheet(fileName, 300);
            container.addChild(regionSS, REGION_SS_DEPTH); 
        } else {        	
            regionSS.setTexture(CCTextureCache.sharedTextureCache().addImage(fileName));
        }
        
        //	Create the tile sheet for the big blocks
        fileName = Utils.getFileName(bigId,"png");
        CCTextureCache.sharedTextureCache().removeUnusedTextures();
        if(bigSS == null) {
            bigSS = CCSpriteSheet.spriteSheet(fileName, 1);
            container.addChild(bigSS, BIG_SS_DEPTH); 
        } else {        	
            bigSS.setTexture(CCTextureCache.sharedTextureCache().addImage(fileName));
        }
        
        //	Create the tile sheet for additive blocks.
        fileName = Utils.getFileName(addId,"png");
        CCTextureCache.sharedTextureCache().removeUnusedTextures();
        if(addSS == null) {
            // The glow sheet is additive like the effect sheets, so it is made in RGB_565.
            CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.RGB_565);
            addSS = CCSpriteSheet.spriteSheet(fileName, 10);
            container.addChild(addSS, BIG_SS_DEPTH); 
	        addSS.getTexture().setPixelFormat(Bitmap.Config.RGB_565);
        } else {        	
            addSS.setTexture(CCTextureCache.sharedTextureCache().addImage(fileName));
        }
        // Set after both branches so a reused sheet keeps additive blending too.
        addSS.setBlendFunc(new ccBlendFunc(GL10.GL_ONE, GL10.GL_ONE));
        
        //	Start with a clean slate.
        CCTextureCache.sharedTextureCache().removeUnusedTextures();
        
        //	Setup the biggie sprite frames
        Fruit.setupBiggie();
        
    }
    
    /**
     * Changes the accelerometer registration only when the setting actually changes.
     */
    public void setShaking(boolean shake) {
    	if(allowShake != shake) {
    		allowShake = shake;
            setIsAccelerometerEnabled(allowShake);
    	}
    }
    
    /**
     * Ghosts change at once only while the player is choosing a move; in other modes the new
     * setting takes effect at the next setupGhosts call.
     */
    public void setGhosting(boolean ghost) {
    	if(showGhost != ghost) {    		
    		showGhost = ghost;
    		if(mode == BoardMode.PLAYER_WAIT) {
    			if(showGhost) {
    				setupGhosts(false);
    			} else {
    				clearGhosts();
    			}
    		}
    	}
    }

    /**
     * Also the target of the CCCallFunc that ends the flash fade, so it can run after the layer is
     * gone; the null check makes a second call harmless.
     */
    public void cleanUpFlash() {
    	if(flashLayer != null) {
    		flashLayer.getParent().removeChild(flashLayer,true);
    		flashLayer = null;
    	}
    }
    
    /**
     * Replaces any running flash with a full-screen colour layer that overhangs the screen by 16
     * scaled points on each side and fades to clear over 0.5 s before it removes itself.
     */
    public void startFlash(ccColor4B color) {
    	cleanUpFlash();
        flashLayer = CCColorLayer.node(color, Utils.getScaledWidth() + Utils.getScaledX(32), Utils.getScaledHeight() + Utils.getScaledY(32));
        container.addChild(flashLayer, FLASH_DEPTH);
        flashLayer.setAnchorPoint(CGPoint.zero());
        flashLayer.setPosition(Utils.getScaledCGPoint(-16,-16));
    	CCCallFunc call = CCCallFunc.action(this, "cleanUpFlash");
    	CCIntervalAction fade = CCFadeTo.action(0.5f, 0);
    	CCIntervalAction eFade = CCEaseSineOut.action(fade);
    	CCIntervalAction seq = CCSequence.actions(eFade, call);
    	flashLayer.runAction(seq);
    }

    /**
     * Scheduled every frame by gameVisible. It adds 512 opacity per second, e.g. (int)(512 * 1/60)
     * = 8 a frame, so 0 to 255 takes about half a second. Reaching 255 stops the schedule, shows
     * the title lines and reactivates the board.
     */
    public void fadeIn(float dt) {
    	int change = (int) (512.0f * dt); 
    	// Clamps at 255 before the addition can pass it.
    	opacity = opacity > 255 - change ? 255 : opacity + change;
    	
    	BASprite.setGlobalOpacity(opacity);
    	
    	if(opacity == 255) {
    		unschedule("fadeIn");
    		if(line1 != null) {
    			line1.setVisible(true);
    		} 
    		if(line2 != null) {
    			line2.setVisible(true);
    		}
    		activate();
    	}
    }
    
    /**
     * Mirror of fadeIn that clamps at 0 and then stops; it does not reactivate anything.
     */
    public void fadeOut(float dt) {
    	int change = (int) (512.0f * dt);
    	opacity = opacity < change ? 0 : opacity - change;    	
    	BASprite.setGlobalOpacity(opacity);
    	if(opacity == 0) {
    		unschedule("fadeOut");
    	}
    }
    
    /**
     * Cancels whichever fade is running and deactivates the board. Showing fades the board in (and
     * the ad on screens at least 480 wide) and lets fadeIn reactivate it. Hiding hides the title
     * lines and fades out. The restart button follows either way.
     */
    public void gameVisible(boolean enable) {
    	
    	unschedule("fadeIn");
    	unschedule("fadeOut");
    	deactivate();
    	if(enable) {
           	if (Utils.screenSize.width >= 480.0f) {
           		AdMobHandler.fadeInAd();           	            
           	}
    		schedule("fadeIn");    		
    	} else {
    		if(line1 != null) {
    			line1.setVisible(false);
    		} 
    		if(line2 != null) {
    			line2.setVisible(false);
    		}
    		schedule("fadeOut");
    	}
    	
    	if(restartItem != null) {
	    	if(enable) {
	    		restartItem.fadeIntroWithDelay(0.0f);
	    	} else {
	    		restartItem.fadeOutroWithDelay(0.0f);
	    	}
    	}
    }

    /**
     * onExit on the container pauses the schedules and actions of its children, freezing the
     * board; hiding the pause icon and clearing myTouchEnabled blocks input as well.
     */
    public void deactivate() {
    	if(container.isRunning()) {
    		container.onExit();
    	}  
    	pauseIcon.setVisible(false);
    	myTouchEnabled = false;
    }
    
    /**
     * Reverses deactivate; the running check keeps onEnter from being sent twice.
     */
    public void activate() {
    	if(!container.isRunning()) {
    		container.onEnter();
    	}
    	pauseIcon.setVisible(true);
    	myTouchEnabled = true;
    }
   
    /**
     * The three quit paths save invasion progress, silence tips, clear the board and stop music,
     * then switch to the interstitial scene for their destination.
     */
    public void quitToOverworld() {
    	saveToUserDefaults();
    	HelpManager.sharedHelpManager().deactivateAll();
    	clearFieldAndStopMusic(true);
    	CCDirector.sharedDirector().replaceScene(InterstitialLayer.sceneForQuitFrom(playMode, currRegion));
    }
    
    public void quitToUpgrade() {
    	saveToUserDefaults();
    	HelpManager.sharedHelpManager().deactivateAll();
    	clearFieldAndStopMusic(true);
    	CCDirector.sharedDirector().replaceScene(InterstitialLayer.sceneForTitleUpgrade(true, currRegion));
    }
   
    private void quitToVictory() {
    	saveToUserDefaults();
    	HelpManager.sharedHelpManager().deactivateAll();
    	clearFieldAndStopMusic(true);
    	CCDirector.sharedDirector().replaceScene(InterstitialLayer.sceneForVictoryFrom(playMode, currRegion));
    }
    
     /**
      * Shows the hit frame on the life icon for 0.7 s; the unschedule first restarts the timer if
      * a hit comes while the frame is already showing.
      */
     private void hpAnimationStart() {
    	unschedule("hpAnimationStop");
    	hpIcon.setTextureRect(Utils.getRectForFileName("ui_lfe_hit.png"));
    	schedule("hpAnimationStop",0.7f);
    }

    /**
     * Also called with 0 to set the normal life frame when the board is built or cleared.
     */
    public void hpAnimationStop(float dt) {
    	unschedule("hpAnimationStop");
    	hpIcon.setTextureRect(Utils.getRectForFileName("ui_lfe.png"));
    }

    
    /**
     * Same pattern as the life icon for the worm counter icon, with a 0.2 s jump frame.
     */
    private void wpAnimationStart() {
    	unschedule("wpAnimationStop");
    	wpIcon.setTextureRect(Utils.getRectForFileName("wrm_jmp03.png"));
    	schedule("wpAnimationStop",0.2f);
    }

    public void wpAnimationStop(float dt) {
    	unschedule("wpAnimationStop");
    	wpIcon.setTextureRect(Utils.getRectForFileName("wrm_jmp02.png"));
    }

    /**
     * Builds the end and pause layers, the next-row indicator, the pause icon and the HUD numbers
     * and icons, all inside genSS, then hides the HUD until a level starts. The pause icon is
     * parked off screen at (-800,-800) until the intro moves it.
     */
    private void createInterface() {
    	endLayer = new EndLayer();
    	pauseLayer = new PauseLayer();
    	//Next Row  	
    	nextRow = NextRow.initWithSpriteSheet(genSS, CGRect.make(0, 0, 0, 0));
    	nextRow.configureForWidth(cellWidth, cellSize);
    	
    	pauseIcon = ASprite.createWithSheet(genSS, Utils.getRectForFileName("btn_ps.png"));
    	genSS.addChild(pauseIcon, INTERFACE_DEPTH);
        pauseIcon.setPosition(CGPoint.ccp(-800,-800));

    	// genSS sits at drawPos, so adding -drawPos converts a screen position into genSS-local
    	// coordinates.
    	CGPoint interfaceOffset = CGPoint.ccpMult(drawPos, -1);
    	
        //Scoreboard
        scoreDisplay = new Numberator(genSS, genSS, Numberator.NumberType.NUMBER_NORMAL,13,0);
        // Moves the score display to interface depth inside whatever parent the Numberator
        // attached it to.
        scoreDisplay.getParent().reorderChild(scoreDisplay, INTERFACE_DEPTH);
        scoreDisplay.setPosition(CGPoint.ccp(-drawPos.x + (boardPos.x + cellSize * cellWidth * 0.5f), -drawPos.y + (Utils.getScaledY(16))));
        
        CGPoint iconOffset = Utils.getScaledCGPoint(-30,0.0f);
        CGPoint timesOffset = Utils.getScaledCGPoint(-10,0.0f);
        CGPoint displayOffset = Utils.getScaledCGPoint(15,-1);
        CGPoint itemPos = CGPoint.ccpAdd(Utils.getScaledCGPoint(285,405), interfaceOffset);
        hpIcon = BASprite.sprite(genSS,CGRect.make(0,0,0,0));
        genSS.addChild(hpIcon);
        hpIcon.setPosition(CGPoint.ccpAdd(itemPos, iconOffset));
        hpIcon.setAnchorPoint(CGPoint.ccp(0.5f,0.5f));
        // Sets the normal life frame; the icon was created with an empty rect.
        hpAnimationStop(0.0f);
		
        hpTimes = BASprite.sprite(genSS,Utils.getRectForFileName("ui_score_times.png"));
        genSS.addChild(hpTimes);
        hpTimes.setPosition(CGPoint.ccpAdd(itemPos, timesOffset));

        hpDisplay = new Numberator(genSS, genSS, Numberator.NumberType.NUMBER_NORMAL,3,0);
        hpDisplay.setAlign(Numberator.NumberAlign.ALIGN_LEFT);
        hpDisplay.setPosition(CGPoint.ccpAdd(itemPos,displayOffset));

		itemPos = CGPoint.ccpAdd(Utils.getScaledCGPoint(280,32), interfaceOffset);
        wpIcon = BASprite.sprite(genSS,Utils.getRectForFileName("wrm_jmp01.png"));
        genSS.addChild(wpIcon);
        wpIcon.setPosition(CGPoint.ccpAdd(itemPos, iconOffset));
        wpIcon.setAnchorPoint(CGPoint.ccp(0.5f,0.5f));
        wpAnimationStop(0.0f);
		
		wpTimes = BASprite.sprite(genSS,Utils.getRectForFileName("ui_score_times.png"));
        genSS.addChild(wpTimes);
        wpTimes.setPosition(CGPoint.ccpAdd(itemPos, timesOffset));
       
		wpDisplay = new Numberator(genSS, genSS, Numberator.NumberType.NUMBER_NORMAL,3,0);
        wpDisplay.setAlign(Numberator.NumberAlign.ALIGN_LEFT);
        wpDisplay.setPosition(CGPoint.ccpAdd(itemPos,displayOffset));

		//Moves Display
		taken = new Numberator(genSS, genSS, Numberator.NumberType.NUMBER_NORMAL,1,0);
		allowed = new Numberator(genSS, genSS, Numberator.NumberType.NUMBER_NORMAL,1,0);
		slash = BASprite.sprite(genSS,Utils.getRectForFileName("ui_score_slash.png"));
		genSS.addChild(slash);
		moves = BASprite.sprite(genSS,Utils.getRectForFileName("ui_score_moves.png"));
		moves.setAnchorPoint(CGPoint.ccp(0.0f, 0.5f));
		genSS.addChild(moves);
		
        // Horizontal centre of the board at scaled y 32, the base for the rescue moves row:
        // "moves" label, taken count, slash, allowed count.
        itemPos = CGPoint.ccpAdd(CGPoint.ccp((boardPos.x + cellSize * cellWidth * 0.5f),Utils.getScaledVal(32)), interfaceOffset);
		moves.setPosition(CGPoint.ccpAdd(itemPos,Utils.getScaledCGPoint(-70,0.0f)));
        taken.setPosition(CGPoint.ccpAdd(itemPos, Utils.getScaledCGPoint(24,5)));
        slash.setPosition(CGPoint.ccpAdd(itemPos, Utils.getScaledCGPoint(44,0)));
        allowed.setPosition(CGPoint.ccpAdd(itemPos, Utils.getScaledCGPoint(66,5)));
		
		
		// Hidden until introScore shows the parts that suit the play mode.
		setInterfaceVisible(false);
	}
	
	/**
	 * Scheduled every frame outside rescue mode. The shown score closes on scoreActual at (gap +
	 * 1000) points per second and is clamped so it does not overshoot. Example: actual 500, shown
	 * 0, dt 0.1 gives 150, then 150 + 1350 * 0.1 = 285. In rescue mode it shows the moves taken
	 * instead.
	 */
	public void updateScore(float dt) {
		int scoreWas = (int) scoreCurrent;
		
		if (playMode == PlayMode.RESCUE_MODE) {
			taken.setValue(movesTaken);
		} else {

			if(scoreActual > scoreCurrent) {
				
				scoreCurrent += (scoreActual-scoreCurrent+1000)*dt;		
				if(scoreCurrent > scoreActual) {
					scoreCurrent = scoreActual;
				}
			} else if(scoreActual < scoreCurrent) {
				scoreCurrent -= (scoreCurrent-scoreActual+1000)*dt;		
				if(scoreCurrent < scoreActual) {
					scoreCurrent = scoreActual;
				}
			}

			// Compares with the truncated old value so the display is only redrawn when the whole
			// number changes.
			if(scoreCurrent != scoreWas) {
				scoreDisplay.setValue((int)scoreCurrent);
			}
		}
	}
	
	/**
	 * With dt 0 the score does not move, so this only refreshes the rescue moves count.
	 */
	public void updateScore() {
		updateScore(0.0f);
	}
	
	/**
	 * Score and lives show outside rescue and tutorial, the worm counter only in story and
	 * invasion, and the moves counter only in rescue.
	 */
	private void setInterfaceVisible(boolean vis) {
		if(vis) {
			scoreDisplay.setVisible(playMode != PlayMode.RESCUE_MODE && playMode != PlayMode.TUTORIAL_MODE);
			hpIcon.setVisible(playMode != PlayMode.RESCUE_MODE && playMode != PlayMode.TUTORIAL_MODE);
			hpTimes.setVisible(playMode != PlayMode.RESCUE_MODE && playMode != PlayMode.TUTORIAL_MODE);
			hpDisplay.setVisible(playMode != PlayMode.RESCUE_MODE && playMode != PlayMode.TUTORIAL_MODE);
			wpIcon.setVisible(playMode == PlayMode.STORY_MODE || playMode == PlayMode.INVASION_MODE);
			wpTimes.setVisible(playMode == PlayMode.STORY_MODE || playMode == PlayMode.INVASION_MODE);
			wpDisplay.setVisible(playMode == PlayMode.STORY_MODE || playMode == PlayMode.INVASION_MODE);
			taken.setVisible(playMode == PlayMode.RESCUE_MODE);
			allowed.setVisible(playMode == PlayMode.RESCUE_MODE);
			slash.setVisible(playMode == PlayMode.RESCUE_MODE);
			moves.setVisible(playMode == PlayMode.RESCUE_MODE);
		} else {
			
			scoreDisplay.setVisible(false);
			hpIcon.setVisible(false);
			hpTimes.setVisible(false);
			hpDisplay.setVisible(false);
			wpIcon.setVisible(false);
			wpTimes.setVisible(false);
			wpDisplay.setVisible(false);
			taken.setVisible(false);
			allowed.setVisible(false);
			slash.setVisible(false);
			moves.setVisible(false);
			
		}
	}
	
	/**
	 * Rescue mode shows moves instead of a rolling score, so the per-frame score update is only
	 * scheduled for the other modes.
	 */
	private void introScore() {
		
		setInterfaceVisible(true);
		
		if (playMode == PlayMode.RESCUE_MODE) {
			taken.setValue(0);
			allowed.setValue(movesAllowed);
		} else {
			schedule("updateScore");
		}
	}
	
	/**
	 * Points are matchedCount * 25 * extraBonus * goodMultiplier, e.g. 3 fruit, bonus 1,
	 * multiplier 2 gives 150. They pop up at point, count toward round stats and are added to
	 * scoreActual for the rolling display; rescue mode scores nothing.
	 */
	public void scored(int matchedCount, Fruit.FruitType type, int extraBonus, CGPoint point) {
	
		if (playMode != PlayMode.RESCUE_MODE) {

			int thisScore = matchedCount * 25 * extraBonus;
			
			if (thisScore != 0) {
				thisScore *= goodMultiplier;
				PlayerData.data().incrementRoundStat(PlayerData.RoundStatType.STAT_ROUND_POINTS, thisScore);
				
		        Numberator number = new Numberator(topSS, topSS, Numberator.NumberType.NUMBER_POPUP, 12, thisScore);
		        number.setPosition(point);
		        number.startFall();
		        
		        scoreActual += thisScore;
			} 
		}
		
	}
	
	/**
	 * Removes the restart button from this layer and forgets both references.
	 */
	private void clearRestartMenu() {
		if(restartMenu != null) {
			restartMenu.getParent().removeChild(restartMenu, true);
			restartItem = null;
			restartMenu = null;
		}
	}
	
	private void fadeRestartMenu() {
		if(restartItem != null) {
			restartItem.fadeOutroWithDelay(0.0f);
		}
	}
	
	/**
	 * Rebuilds the rescue restart button centred over the board, lower in the lite build, and
	 * fades it in after delay seconds.
	 */
	@SuppressWarnings("unchecked")
	private void createRestartMenu(float delay) {
		clearRestartMenu();
    	restartItem = BAMenuItem.itemWithText("Restart", 22, BAMenuItem.ButtonType.NORMAL_BUTTON, this, "onRestartTap");
        restartMenu = CCMenu.menu(restartItem); 
        
	    float ry;
		if (Config.LITE_VERSION) {
			ry = topY-Utils.getScaledY(80);
		} else {
			ry = topY-Utils.getScaledY(31);
		}
		
		restartMenu.setPosition(CGPoint.make(boardPos.x + cellSize * cellWidth * 0.5f, ry));
	    this.addChild(restartMenu,INTERFACE_DEPTH);
	    
		restartItem.fadeIntroWithDelay(delay);
	}
	
	/**
	 * Restarts the current rescue level in place. isRestarting suppresses the title, showIntro
	 * false keeps the loaded sheets and skips the drop intro, and the pending end screen is
	 * cancelled.
	 */
	public void onRestartTap(Object obj) {
		isRestarting = true;
        clearCount = 0;
        unschedule("endShow");
        clearFieldAndStopMusic(false);        
        configureForRescueLevel(currLevel, currRegion, false);
    	CCTextureCache.sharedTextureCache().removeUnusedTextures();
		
	}
	
	/**
	 * Tears a level down to an empty field: it resumes the container, resets the icon frames and
	 * stats, frees fruits, meters, numbers, cells, labels and effects, and zeroes every phase
	 * counter and flag. The zeroing matters because each phase refuses to start while its counter
	 * is nonzero. The mode returns to UNINITIALIZED, which also stops saving.
	 */
	private void clearFieldAndStopMusic(boolean stopMusic) {	
		container.onEnter();
		
		unschedule("hpAnimationStop");
		hpAnimationStop(0.0f);
		
		unschedule("wpAnimationStop");
		wpAnimationStop(0.0f);
		
		PlayerData.data().resetGameStats();
		PlayerData.data().resetRoundStats();	
		clearAllFruits();
		
		if(bossMeter != null) {
			bossMeter.cleanUp();
			container.removeChild(bossMeter,true);
		}
		bossMeter = null;
		if(powerupMeter != null) {
			powerupMeter.cleanUp();
			removeChild(powerupMeter,true);
		}
		powerupMeter = null;
		
		Numberator.cleanUpAll();
		
		// Cells are rebuilt by formField for the next level.
		for(int iy = 0; iy < cellHeight; iy++) {
			for(int ix = 0; ix < cellWidth; ix++) {
				if(cells[ix][iy] != null) {
					cells[ix][iy].cleanUp();
				}
				cells[ix][iy] = null;
			}
		}
		
		clearRestartMenu();
        clearLabels();
        if(stopMusic) {        	
        	SoundManager.stopBGM();
        }
        myTouchEnabled = false;
        pauseIcon.setPosition(CGPoint.ccp(-800,-800));

        unschedule("updateTimer");
        unschedule("updateScore");
        Effect.cleanUp();
        endLayer.cleanUp();
        pauseLayer.cleanUp();
        movesTaken = 0;
        movesAllowed = 0;
        playerWillWin = false;
        playerWillLose = false;
        introCount = 0;
        clearCount = 0;
        growCount = 0;
        fallCount = 0;
        flopCount = 0;
        swapCount = 0;
        dropCount = 0;
        matchCount = 0;
        powerupCount = 0;
        wormCount = 0;
        bossCount = 0;
        rootCount = 0;
        firstRound = false;
        fromUserDefaults = false;
        mode = BoardMode.UNINITIALIZED;
        subMode = ConsequenceMode.CSQ_UNINITIALIZED;
        PlayerData.data().statsActive = true;
	}
	
	/**
	 * Per-level score reset shared by every configure method; clearing saveState.active forces a
	 * fresh snapshot for a new invasion game.
	 */
	private void reset() {
		goodMultiplier = 1;
		taken.setValue(0);
		allowed.setValue(0);
		scoreCurrent = 0.0f;
		scoreActual = 0;
		scoreDisplay.setValue(0);	
		saveState.active = false;
	}
	
	/**
	 * Moves every sprite sheet to drawPos and creates one Cell for each grid slot. Cells sit at
	 * (cellSize * x, cellSize * y) inside container. Row 0 and the next row are invisible, and
	 * next-row cells are flagged isNextRow.
	 */
	private void formField() {
		
		regionSS.setPosition(drawPos);
		bigSS.setPosition(drawPos);
		genSS.setPosition(drawPos);
		hiFxSS.setPosition(drawPos);
		loFxSS.setPosition(drawPos);
		addSS.setPosition(drawPos);
		topSS.setPosition(drawPos);
	
		// The black square frame is inset by one pixel on every side before it is used as the cell
		// background.
		CGRect cellRect = Utils.getRectForFileName("blacksquare.png");
		cellRect.origin.x += 1;
		cellRect.origin.y += 1;
		cellRect.size.width -= 2;
		cellRect.size.height -= 2;
		
		for(int iy = 0; iy < cellHeight; iy++) {
			for(int ix = 0; ix < cellWidth; ix++) {
				cells[ix][iy] = new Cell(cellRect, CGPoint.ccp(ix,iy));
				if(iy == nextHeight) {
					cells[ix][iy].setVisible(false);
					cells[ix][iy].isNextRow = true;
					cells[ix][iy].setPosition(CGPoint.ccp(cellSize*ix,cellSize*iy+nextRowMargin));
				} else {
					if(iy < startHeight) {
						cells[ix][iy].setVisible(false);
					}
					cells[ix][iy].setPosition(CGPoint.ccp(cellSize*ix,cellSize*iy));
				}
				container.addChild(cells[ix][iy]);
			}
		}
		
	}
	
	/**
	 * Finds the fruit by identity, cleans it up and frees its slot; unknown or null fruit are
	 * ignored.
	 */
	public void removeFruit(Fruit fruit) {
	    if(fruit != null) {
            for(int ix = 0; ix < MAX_FRUITS; ix++) {
                if(fruits[ix] == fruit) {
                	fruits[ix].cleanUp();
                    fruits[ix] = null;
                    return;
                }
            }
	    }
	}
	
    /**
     * Frees every fruit in the pool that reports okToClear.
     */
    public void sweepClearedFruits(Fruit fruit) {
        for(int ix = 0; ix < MAX_FRUITS; ix++) {
            if(fruits[ix] != null && fruits[ix].okToClear()) {
                fruits[ix].cleanUp();
                fruits[ix] = null;
            }
        }
    }

    	
    /**
     * Takes the first free pool slot and binds a new fruit to cell. Returns null when all
     * MAX_FRUITS slots are in use.
     */
    public Fruit spawnFruitAt(Cell cell) {
        for(int ix = 0; ix < MAX_FRUITS; ix++) {
            if(fruits[ix] == null) {
            	fruits[ix] = new Fruit();
                fruits[ix].setToCell(cell, true, true);
                return fruits[ix];
            }
        }
        //	No free fruit slot left
    	return null;
    }
    
    /**
     * Cleans up every pooled fruit and empties the pool.
     */
    public void clearAllFruits() {
        for(int ix = 0; ix < MAX_FRUITS; ix++) {
            if(fruits[ix] != null) {
            	fruits[ix].cleanUp();
                fruits[ix] = null;
            }
        }
    }
	
	/**
	 * Also the CCCallFunc target that ends fadeLabels, so it checks each label for null first.
	 */
	public void clearLabels() {
		if(line1 != null) {
			line1.stopAllActions();
			line1.removeFromParentAndCleanup(true);
			line1 = null;
		}
		if(line2 != null) {
			line2.stopAllActions();
			line2.removeFromParentAndCleanup(true);
			line2 = null;
		}
	}
	
	/**
	 * An action instance runs on one node at a time in cocos2d, so line2 gets a copy of the fade;
	 * only line2's sequence calls clearLabels.
	 */
	public void fadeLabels() {
		line1.stopAllActions();
		line2.stopAllActions();
    	CCCallFunc call = CCCallFunc.action(this, "clearLabels");
    	CCIntervalAction fadeOut = CCFadeTo.action(0.75f, 0);
    	CCIntervalAction easeOut = CCEaseSineIn.action(fadeOut);
    	line1.runAction(easeOut);
    	line2.runAction(CCSequence.actions(easeOut.copy(),call));
	}
	
	/**
	 * Shows a two-line title. line1 starts 40 scaled points left of center and eases right while
	 * it fades in over 1 s. line2 starts 40 points right, waits 0.5 s, then fades in and eases
	 * left. After clearDelay more seconds it calls fadeLabels. Both lines end horizontally on
	 * center.x.
	 */
	private void createLabelWithText(String text1, String text2, float clearDelay, CGPoint center) {
		clearLabels();
        line1 = ShadowText.textCasualWithString(text1, Utils.getScaledSize(320,100), CCLabel.TextAlignment.CENTER, BAMenuItem.getColor(BAMenuItem.ColorType.STANDARD_COLOR), Utils.getScaledVal(40),  Utils.getScaledCGPoint(center.x - 40, center.y));
        line1.setOpacity(0);
        container.addChild(line1, HI_TOP_SS_DEPTH+12);
        line2 = ShadowText.textCasualWithString(text2, Utils.getScaledSize(320,100), CCLabel.TextAlignment.CENTER, BAMenuItem.getColor(BAMenuItem.ColorType.STANDARD_COLOR), Utils.getScaledVal(60),  Utils.getScaledCGPoint(center.x + 40, center.y-40));
        line2.setOpacity(0);
        container.addChild(line2, HI_TOP_SS_DEPTH+12);

    	CCCallFunc call = CCCallFunc.action(this, "fadeLabels");

    	CCIntervalAction moveLeft = CCMoveBy.action(1.0f,Utils.getScaledCGPoint(-40, 0));
    	CCIntervalAction easeLeft = CCEaseSineIn.action(moveLeft);

    	CCIntervalAction moveRight = CCMoveBy.action(1.0f, Utils.getScaledCGPoint(40, 0));
    	CCIntervalAction easeRight = CCEaseSineIn.action(moveRight);

    	CCIntervalAction fadeIn = CCFadeTo.action(1.00f, 255);
    	CCIntervalAction easeIn = CCEaseSineIn.action(fadeIn);
    	
    	CCIntervalAction lineDelay = CCDelayTime.action(0.5f);
    	CCIntervalAction delay = CCDelayTime.action(clearDelay);
    	
   	
    	// seq1 and seq2 run in parallel on line2, one fading and one moving, so each needs its own
    	// copy of the delay and fade.
    	CCSequence seq1 = CCSequence.actions(lineDelay, easeIn.copy());
    	CCSequence seq2 = CCSequence.actions(lineDelay.copy(), easeLeft, delay, call);
    	
    	line1.runAction(CCSpawn.actions(easeIn,easeRight));
        line2.runAction(CCSpawn.actions(seq1,seq2));
        
	}
	
	/**
	 * Advances after a win. In story and boss modes the last level of a region goes to the
	 * overworld, or to the victory scene after the third region, with storyLast pointing at the
	 * next region. Rescue does the same, but also returns to the overworld when the next level is
	 * beyond the best reached.
	 */
	public void nextLevel() {
		
		if (playMode == PlayMode.STORY_MODE || playMode == PlayMode.BOSS_MODE) {
			clearFieldAndStopMusic(true);		
			
			if(currLevel == LEVELS_PER_REGION-1) {
				if(currRegion.ordinal() < RegionType.REGION_3.ordinal()) {
                    SaveDataHandler.saveIntegerForKey("storyLast",(currRegion.ordinal()+1));
					quitToOverworld();  
				} else {
					quitToVictory();
				}
			} else {
				configureForStoryLevel(currLevel+1,currRegion);
			}
			
		} else if (playMode == PlayMode.RESCUE_MODE) {
			clearFieldAndStopMusic(false);		
			
			// Zero-based overall index of the level after this one, e.g. region 2 (ordinal 1),
			// level 3 gives 15 + 3 + 1 = 19.
			int nextLevel = currRegion.ordinal()*LEVELS_PER_REGION+currLevel+1;
			
			if(currLevel == LEVELS_PER_REGION-1) {
				if(currRegion.ordinal() < RegionType.REGION_3.ordinal()) {
                    SaveDataHandler.saveIntegerForKey("rescueLast",(currRegion.ordinal()+1));
					quitToOverworld();
				} else {
					quitToVictory();
				}
			} else if (nextLevel > PlayerData.data().getBestLevel(PlayerData.SaveMode.SAVE_RESCUE)){
				quitToOverworld();
			} else {
				configureForRescueLevel(currLevel+1,currRegion, true);
			}
		}
	}
	
	/**
	 * Rebuilds the current level for each mode; any other mode is the tutorial, which restarts at
	 * tutorial level 1. Music keeps playing because stopMusic is false.
	 */
	public void retryLevel() {
		
		if (playMode == PlayMode.STORY_MODE || playMode == PlayMode.BOSS_MODE) {
			clearBossEndScene();
			clearFieldAndStopMusic(false);		
			configureForStoryLevel(currLevel,currRegion);
			CCTextureCache.sharedTextureCache().removeUnusedTextures();

		} else if (playMode == PlayMode.RESCUE_MODE) {
			clearFieldAndStopMusic(false);		
			configureForRescueLevel(currLevel,currRegion);
			CCTextureCache.sharedTextureCache().removeUnusedTextures();
		} else if (playMode == PlayMode.INVASION_MODE) {
			clearFieldAndStopMusic(false);		
			configureForInvasionInRegion(currRegion);			
			CCTextureCache.sharedTextureCache().removeUnusedTextures();
		} else {
			clearFieldAndStopMusic(false);		
			HelpManager.sharedHelpManager().deactivateAll();
			configureForTutorial(1);			
			CCTextureCache.sharedTextureCache().removeUnusedTextures();
		}
	}
	
    /**
     * -1 maps to the tutorial. Other values are matched against enum ordinals, including 4 for
     * REGION_TUTORIAL, and unknown values give REGION_NONE.
     */
    public static RegionType getRegionForOrdinal(int ordinal) {
    	if (ordinal != -1) {
	    	for(RegionType region : RegionType.values()) {
	    		if(region.ordinal() == ordinal) {
	    			return region;
	    		}
	    	}
	    	return RegionType.REGION_NONE;
    	} else {
    		return RegionType.REGION_TUTORIAL;
    	}
    }
	
	/**
	 * Removes the current background node, if any.
	 */
	public void cleanUpBackground() {
        if(background != null) {
            background.removeFromParentAndCleanup(true);
        }
        background = null;
	}
	
	/**
	 * Keeps the existing game background and only re-enters it when its region matches; otherwise
	 * it builds a game background from currRegion.
	 */
	public void createBackgroundForRegion(RegionType region) {
	    if(background == null || background.region != region || !background.isGame) {
	        cleanUpBackground();
	    	background = Background.backgroundForRegion(currRegion, true);
	    	background.setAnchorPoint(CGPoint.zero());
	        addChild(background, BACKGROUND_DEPTH);
	    } else {
	        background.onEnter();
	    }
	}

	/**
	 * Fills row 0 with plain fruit and rows 1 to 4 with random fruit, all hidden until the intro.
	 * Each fruit is rerolled until it forms no match, so the board never starts with a ready-made
	 * set. The next-row indicator is then placed over the hidden row.
	 */
	public void generateStartingFruit() {

		for(int iy = 0; iy < 1; iy++) {
			for(int ix = 0; ix < cellWidth; ix++) {
                spawnFruitAt(cells[ix][iy]);
			}
		}		
	
		introCount = 0;

		// cellHeight / 2 is 5, so rows 1 to 4 are filled.
		for(int iy = 1; iy < cellHeight/2; iy++) {
			for(int ix = 0; ix < cellWidth; ix++) {
                Fruit fruit = spawnFruitAt(cells[ix][iy]);
				if(fruit != null) {
					do {
						fruit.formRandom();
					} while(fruit.isMatched());
					fruit.setVisible(false);
					
					
				}
			}
		}		
	
		// Row 0 is skipped, so its placeholder fruit get no graphics here.
		for(int iy = 1; iy < cellHeight; iy++) {
			for(int ix = 0; ix < cellWidth; ix++) {
               Fruit fruit = cells[ix][iy].fruit;
				if(fruit != null) {
					fruit.setupGraphics();
				}
			}
		}	
		
		// Centres the indicator on the middle column: 5 * 44 * 0.5 - 22 = 88 = 2 * 44 before
		// scaling.
		nextRow.setPosition(CGPoint.ccp((cellWidth * cellSize * 0.5f) - halfSize, nextHeight*cellSize + nextRowMargin));
		nextRow.setVisible(false);
		
	}
	
	
	/**
	 * Sets up a story level, or the boss fight when level is 14, the last of its region. It loads
	 * the region art, rebuilds cells, sets worm rules, meters and lives, shows the title, grows
	 * the starting fruit and schedules the drop intro 0.3 s later.
	 */
	public void configureForStoryLevel(int level, RegionType region) {
		reset();
		currLevel = level;
		currRegion = region;
        SaveDataHandler.saveIntegerForKey("storyLast",currRegion.ordinal());
		loadSpriteSheetForRegion(currRegion);
		createBackgroundForRegion(currRegion);
		currOverallLevel = currRegion.ordinal()*LEVELS_PER_REGION+currLevel;
		formField();
		
        firstRound = true;

        // One-based overall level that drives the difficulty formulas below.
        int diffLevel = currOverallLevel+1;
		if(currLevel == LEVELS_PER_REGION-1) {
			playMode = PlayMode.BOSS_MODE;
			
			if(nephridus == null) {
				nephridus = new Nephridus();
				container.addChild(nephridus);
			}
			nephridus.configureForRegion(currRegion);
			// Boss levels spawn no worms; growWorms does not act in BOSS_MODE, and the worm
			// counter shows 0.
			worms.spacing = -1;
			worms.count = 0;
			worms.waveSize = 0;
	    	worms.quota = 0;
	    	worms.limit = 0;
	    	worms.current = 0;
	    	wpDisplay.setValue(0);

			if(bossMeter == null) {
				bossMeter = new Meter(Meter.MeterType.BOSS_METER);
				container.addChild(bossMeter, 0);
			}
			bossMeter.setupForRegion(currRegion);
			// The boss meter is sized to the boss's hit points and starts full.
			bossMeter.setCapacity(nephridus.hp);
			bossMeter.feed(nephridus.hp,Fruit.FruitType.RED);
			
			if(powerupMeter != null) {
				powerupMeter.disable();
			}
			if(currRegion == RegionType.REGION_1) {

                HelpManager.sharedHelpManager().setIsActive(true);
		    	HelpManager.sharedHelpManager().deactivateAll();
		    	HelpManager.sharedHelpManager().resetBoss();
				HelpManager.sharedHelpManager().queueTip("tut_boss");
                HelpManager.sharedHelpManager().queueTip("tut_boss2");
				
			}
		} else {
			playMode = PlayMode.STORY_MODE;
			if(powerupMeter == null) {
				powerupMeter = new Meter(Meter.MeterType.POWERUP_METER);
				addChild(powerupMeter, 0);
			}
			if(nephridus != null) {
				nephridus.disable();
			}
			// Earlier regions wait more grows between waves: 3 in the first, 2 in the second, 1 in
			// the third.
			worms.spacing = (3-currRegion.ordinal());
	    	worms.count = worms.spacing;
	    	// One worm per wave up to overall level 25 and two from level 26 on (overall index 26
	    	// and above).
	    	worms.waveSize = 1+currOverallLevel/26;
	    	worms.current = 0;
	    	
	    	int killQuota;
	    	int powerupSize;
	    	int wormLimit;
	    	// Kill quota and meter size grow with diffLevel. Example: region 2, level 5 gives
	    	// diffLevel 21, quota (int)(1.1 + 12.39) = 13 and meter (int)(4.41 + 6.74) = 11.
	    	// Region 1, level 0 gives quota 1 and meter 6. Levels 12 and 13 of regions 2 and 3
	    	// need one more kill.
	    	switch(currRegion) {
	    		case REGION_2: {
	    			killQuota = (int) (1.1f + diffLevel*0.59f);
	    			if(currLevel == 12 || currLevel == 13) {
	    				killQuota++;
	    			}
	    			powerupSize = (int) (diffLevel*0.21f + 6.74f);
	    			wormLimit = 5;
	    		} break;
	    		
	    		case REGION_3: {
	    			killQuota = (int) (2.0f + diffLevel*0.6f);
	    			if(currLevel == 12 || currLevel == 13) {
	    				killQuota++;
	    			}
	    			powerupSize = (int) (diffLevel*0.205f + 6.74f);
	    			wormLimit = 10;
	    		} break;
	    		
	    		default: {
	    			killQuota = (int) (1.0f + diffLevel*0.59f);
	    			powerupSize = (int) (diffLevel*0.22f + 6.74f);
	    			wormLimit = 3;
	    		} break;
	    	}
	    	worms.limit = wormLimit;
	    	worms.quota = killQuota;
	    	
			powerupMeter.setupForRegion(currRegion);	
			powerupMeter.setCapacity(powerupSize);
	    	wpDisplay.setValue(worms.quota);
			if(bossMeter != null) {
				bossMeter.disable();
			}
		}
		
		// Lives per region, with a bonus on the boss level: 3 or 5, 5 or 10, 10 or 15.
		switch(currRegion) {
			case REGION_1: {
				hp = currLevel == LEVELS_PER_REGION-1 ? (3+2) : (3);
			} break;
			
			case REGION_2: {
				hp = currLevel == LEVELS_PER_REGION-1 ? (5+5) : (5);
			} break;
			
			case REGION_3: {
				hp = currLevel == LEVELS_PER_REGION-1 ? (10+5) : (10);
			} break;
			
			default:
				break;
		}
		
		hpDisplay.setValue(hp);
		
		CCTextureCache.sharedTextureCache().removeUnusedTextures();
		if(currLevel == LEVELS_PER_REGION-1) {
			createLabelWithText(getRegionLabel(currRegion), "Nephridus", 1.5f, CGPoint.ccp(160,355));
		} else {
			createLabelWithText(getRegionLabel(currRegion), "Level "+(currLevel + 1), 1.5f, CGPoint.ccp(160,355));
		}
		
		generateStartingFruit();
		
        // DROP_INTRO holds input off until introStart runs the drop-in, 0.3 s later.
        mode = BoardMode.DROP_INTRO;
        introScore();
		activate();
        schedule("introStart",0.3f);
	}
	
	/**
	 * Invasion difficulty as a step function of kills. Example for region 1 with 60 kills: limit
	 * 10, spacing 2, meter 6, wave size 2. Other regions start harder and cap at larger waves. The
	 * powerup meter capacity is updated to match.
	 */
	private void configureWormsForKills(int kills) {
		switch(currRegion) {
			case REGION_3: {
				worms.limit = (kills < 100) ? 10 : 15;
				worms.spacing = (kills < 10) ? 2 : 1;
				worms.powerupSize = (kills < 125) ? 18 : 25;
				worms.waveSize = (kills < 25) ? 2 : ((kills < 100) ? 3 : ((kills < 200) ? 4 : 5));
			} break;
			case REGION_2: {
				worms.limit = (kills < 10) ? 5 : 10;
				worms.spacing = (kills < 25) ? 2 : 1;
				worms.powerupSize = (kills < 125) ? 12 : 15;
				worms.waveSize = (kills < 10) ? 1 : ((kills < 75) ? 2 : ((kills < 175) ? 3 : 4));
			} break;
			default: {
				worms.limit = (kills < 10) ? 3 : ((kills < 50) ? 5 : 10);
				worms.spacing = (kills < 10) ? 3 : ((kills < 100) ? 2 : 1);
				worms.powerupSize = (kills < 125) ? 6 : 10;
				worms.waveSize = (kills < 50) ? 1 : ((kills < 150) ? 2 : 3);
			} break;
		}
		powerupMeter.setCapacity(worms.powerupSize);
    }
	
	/**
	 * Starts a fresh invasion game with 5 lives, no boss, zero kills and the rules for 0 kills.
	 * The opening board is snapshotted at once so a save exists from the start.
	 */
	public void configureForInvasionInRegion(RegionType region) {
		reset();
		playMode = PlayMode.INVASION_MODE;
		currLevel = 0;
		currOverallLevel = 0;
		currRegion = region;		
        SaveDataHandler.saveIntegerForKey("invasionLast",currRegion.ordinal());
		loadSpriteSheetForRegion(currRegion);
		createBackgroundForRegion(currRegion);
		formField();
		
        firstRound = true;

		hp = 5;
		hpDisplay.setValue(hp);
		
    	if(nephridus != null) {
    		nephridus.disable();
    	}

		wpDisplay.setValue(0);

		
		if(powerupMeter == null) {
			powerupMeter = new Meter(Meter.MeterType.POWERUP_METER);
			addChild(powerupMeter, 0);
		}

		powerupMeter.setupForRegion(currRegion);
    		
		
		if(bossMeter != null) {
			bossMeter.disable();
		}
		
		configureWormsForKills(0);		
		// count starts at spacing; growWorms also resets it to spacing while no worm is alive, so
		// the first grow spawns a wave.
		worms.count = worms.spacing;
		worms.quota = 0;
    	worms.current = 0;

		createLabelWithText(getRegionLabel(currRegion), "Invasion", 1.5f, CGPoint.ccp(160,355));
		
		generateStartingFruit();
        storeCurrentBoardState();
		
        mode = BoardMode.DROP_INTRO;
		
        // The invasion tips are queued once; the saved flag keeps them from showing again.
        if(SaveDataHandler.loadBooleanForKey("first_play_invasion",true)) {	   	
        	HelpManager.sharedHelpManager().setIsActive(true);
        	HelpManager.sharedHelpManager().deactivateAll();
        	HelpManager.sharedHelpManager().resetInvasion();
    		HelpManager.sharedHelpManager().queueTip("tut_invasion");
        	SaveDataHandler.saveBooleanForKey("first_play_invasion",false);
        }


        introScore();
		activate();
        schedule("introStart",0.3f);

	}

	/**
	 * Sets up a rescue puzzle: the board comes from a level file, the player has a fixed number of
	 * moves and wins by removing every fruit. showIntro false is used by restarts, which keep the
	 * loaded sheets and skip the drop animation.
	 */
	public void configureForRescueLevel(int level, RegionType region, boolean showIntro) {
		reset();
		playMode = PlayMode.RESCUE_MODE;
		CCTextureCache.sharedTextureCache().removeUnusedTextures();
		// Levels at or above 100 are clamped to 99.
		currLevel = level >= 100 ? 99 : level;
		currRegion = region;		
        SaveDataHandler.saveIntegerForKey("rescueLast",currRegion.ordinal());
 
        if (showIntro) {
        	loadSpriteSheetForRegion(currRegion);
        }
        
 		createBackgroundForRegion(currRegion);
		currOverallLevel = currRegion.ordinal() * LEVELS_PER_REGION + currLevel;
		formField();
		
		movesTaken = 0;

		if (!isRestarting) {
			createLabelWithText("Recruit", "Level "+(currLevel + 1), 1.5f, CGPoint.ccp(160,355));
		}
		
		isRestarting = false;
		
		if (showIntro) {
			createRestartMenu(1.25f);
		} else {
			createRestartMenu(0.0f);
		}
		

        // Example: region 2 (ordinal 1), level 3 gives overall 18, so the file is level19.xml in
        // that region's folder.
        loadXML("Levels/"+getRegionLabel(currRegion)+"/level"+(currOverallLevel+1)+".xml");

        if(puzzleData != null) {
	        String load = puzzleData;
	        int index = 0;
	        // The text covers rows 8 down to 0 in 45 chars. The hidden next row is not stored.
	        int cellX = MAX_WIDTH;
	        int cellY = MAX_HEIGHT - 1;
	        int cTotal = cellX * cellY;
	    
	        for(int i = 0; i < cTotal; i++) {
	            int ix = i % cellX;
	            // Chars run left to right across each row from the top down, e.g. i = 7 gives
	            // column 2, row 8 - 1 = 7; the last five chars fill row 0.
	            int iy = cellY - 1 - i / cellX;
	            if(load.length() <= index) 
	                break;
	            
	            // A char value of 0 means an empty cell; any other value is passed to the fruit as
	            // its map code.
	            short type = (short) load.charAt(index);
	            
	            if(type != 0) {
	                Fruit fruit = spawnFruitAt(cells[ix][iy]);
	                fruit.formFromMapData(type);
	                fruit.setupGraphics();
	                
	                fruit.setVisible(false);
	            }
	            index++;
	        }
	    
	        puzzleData = null;
	    }


		if(powerupMeter != null) {
			powerupMeter.disable();
		}
		if(bossMeter != null) {
			bossMeter.disable();
		}
		nextRow.setVisible(false);
		
        mode = BoardMode.DROP_INTRO;
		
		// The first rescue level queues its introductory tips.
		if(currRegion == RegionType.REGION_1 && currLevel == 0) {
			
        	HelpManager.sharedHelpManager().setIsActive(true);
		    	HelpManager.sharedHelpManager().deactivateAll();
		    	HelpManager.sharedHelpManager().resetRecruit();
				HelpManager.sharedHelpManager().queueTip("tut_recruit");
			
		}
		

        introScore();
		activate();

		// With an intro the fruit drop in after 0.3 s; otherwise they appear at once and play
		// starts immediately.
		if (showIntro) {
	        schedule("introStart",0.3f);
		} else {
			introStartWithTransition(false);
		}
	}
	
	/**
	 * Rescue setup with the full intro.
	 */
	private void configureForRescueLevel(int level, RegionType region) {
		configureForRescueLevel(level, region, true);
	}
	
	/**
	 * Sets up a tutorial stage from a level file. Each stage fixes which cells are usable and what
	 * the next row grows, and queues its first tips. tutorialPosition starts at level * 10 + 1,
	 * e.g. 21 for level 2, and tutorialComplete steps it as tips finish.
	 */
	public void configureForTutorial(int level) {
		reset();
		playMode = PlayMode.TUTORIAL_MODE;
		currLevel = level;
		currRegion = RegionType.REGION_TUTORIAL;
		PlayerData.data().statsActive = false;
        SaveDataHandler.saveIntegerForKey("storyLast",currRegion.ordinal());
        
        tutorialPosition = (currLevel*10)+1;
 
        loadSpriteSheetForRegion(currRegion);
 		createBackgroundForRegion(currRegion);
		currOverallLevel = -1;
		formField();
		
		movesTaken = 0;
		isRestarting = false;

		currentString = "";
		storingCharacters = false;
		
		int levelBoard = currLevel;
		// Tutorial level 4 replays the board of level 1.
		if (currLevel == 4) {
			levelBoard = 1;
		}
		loadXML("Levels/Tutorial/tut"+(levelBoard)+".xml");
		
		DLog.i("TUTORIAL: "+puzzleData);
		
		if(puzzleData != null) {
	        String load = puzzleData;
	        int index = 0;
	        int cellX = MAX_WIDTH;
	        int cellY = MAX_HEIGHT - 1;
	        int cTotal = cellX * cellY;
	    
	        for(int i = 0; i < cTotal; i++) {
	            int ix = i % cellX;
	            int iy = cellY - 1 - i / cellX;
	            if(load.length() <= index) 
	                break;
	            
	            short type = (short) load.charAt(index);
	            
	            if(type != 0) {
	                Fruit fruit = spawnFruitAt(cells[ix][iy]);
	            	fruit.formFromMapData(type);
	                fruit.setupGraphics();
	                
	            	fruit.setVisible(false);
	            }
	            index++;
	        }
	    
	        puzzleData = null;
	    }


        // Row 0 gets plain placeholder fruit, as in generateStartingFruit, so worms and roots have
        // fruit to attach to.
        for(int ix = 0; ix < MAX_WIDTH; ix++) {
            spawnFruitAt(cells[ix][0]);
        }
        
        currentString = null;
		if(bossMeter != null) {
			bossMeter.disable();
		}

		nextRow.setVisible(false);
		
        mode = BoardMode.DROP_INTRO;

        introScore();
		activate();
		

    	HelpManager.sharedHelpManager().setIsActive(true);
    	HelpManager.sharedHelpManager().resetTutorial();
		if (currLevel == 1) {
			
			if(powerupMeter != null) {
				powerupMeter.disable();
			}

			// Off-grid indices lock every cell, so the player cannot move until the tips unlock a
			// pair.
			lockAllButCell(CGPoint.ccp(-1,-1),CGPoint.ccp(-2,-2));
			
			HelpManager.sharedHelpManager().queueTip("tut_intro");
			HelpManager.sharedHelpManager().queueTip("tut_match3");

		} else if (currLevel == 2) {
			
			if(powerupMeter != null) {
				powerupMeter.disable();
			}

			lockAllButCell(CGPoint.ccp(-1,-1),CGPoint.ccp(-2,-2));
	    	HelpManager.sharedHelpManager().queueTip("tut_strategy");
			HelpManager.sharedHelpManager().queueTip("tut_fall");
			
			// Scripts the next grow to put a green fruit in column 2.
			setGrowFruit(Fruit.FruitType.GREEN, false, 2);		
			
		} else if (currLevel == 3) {

			if(powerupMeter != null) {
				powerupMeter.disable();
			}

			lockAllButCell(CGPoint.ccp(-1,-1),CGPoint.ccp(-2,-2));
	    	HelpManager.sharedHelpManager().queueTip("tut_skip");
			
			//	Set the wormIn column to 3
			setGrowWormInColumn(3);
			
		} else if (currLevel == 4) {

			if(powerupMeter != null) {
				powerupMeter.disable();
			}
			unlockAll();

			// The scripted row for level 4 includes a yellow powerup in column 2 to teach heroes.
			setGrowFruit(Fruit.FruitType.GREEN, false, 0);
			setGrowFruit(Fruit.FruitType.RED, false, 1);
			setGrowFruit(Fruit.FruitType.YELLOW, true, 2);
			setGrowFruit(Fruit.FruitType.BLUE, false, 3);

			HelpManager.sharedHelpManager().queueTip("tut_hero");
			
		}

        schedule("introStart",0.3f);

	}
	
	/**
	 * Reads a level asset with SAX. It takes the allowed move count and the cell text; the cell
	 * text is Base64-decoded, zlib-inflated and stored as UTF-8 text in puzzleData.
	 */
	private void loadXML(String filePath) {
	    InputStream xmlStream = null;
	    try {

	    	xmlStream = CCDirector.theApp.getAssets().open(filePath);
	    	
	    	//get our factory
	    	SAXParserFactory spf = SAXParserFactory.newInstance();
	    	// XMLHandler matches on local names, which SAX reports only with namespace processing on.
	    	spf.setNamespaceAware(true);
            
	    	//get a new SAXParser from the factory
	    	SAXParser sp = spf.newSAXParser();

            //get the XMLReader of the SAXParser we created
	    	XMLReader xr = sp.getXMLReader();

	    	//do not resolve external entities
	    	try {
	    		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	} catch (SAXException e) {
	    		// A reader lacking either feature only logs here, and parsing goes on.
	    		e.printStackTrace();
	    	}

	    	//create a new handler and apply it to the XMLReader
	    	XMLHandler xmlHandler = new XMLHandler();
	    	xr.setContentHandler(xmlHandler);

	    	//create the proper InputStream and parse the xml-data
	    	InputSource inStream = new InputSource(xmlStream);
	    	xr.parse(inStream);

	    	//get the parsed data set from the handler
	    	XMLHandler.ParsedXMLDataSet parsedDataSet = xmlHandler.getParsedData();

	    	// Fills movesAllowed directly; this is the rescue move limit.
	    	movesAllowed = parsedDataSet.getExtractedInteger("move");
	    	
	    	String data = parsedDataSet.getExtractedString("cells");
	    	DLog.i("XML CELL DATA: " + data);
	    	
	    	// NO_WRAP decoding expects the cell text on one line.
	    	byte[] cellData = Base64.decode(data.getBytes(),Base64.NO_WRAP);
	    	
			// Set compressed data into a Inflater for decompression
			Inflater decompressor = new Inflater();
			decompressor.setInput(cellData, 0, cellData.length);
			
	    	// At most 1024 inflated bytes are read; the loaders use the first 45 chars.
	    	byte[] result = new byte[1024];

	        int resultLength = decompressor.inflate(result);
            decompressor.end();

            puzzleData = new String(result,0,resultLength, "UTF-8");
	       	
	    } catch (IOException e) {
	        // Each failure is only logged. puzzleData keeps its earlier value, which callers null
	        // after use, so a failed load leaves the board without puzzle fruit.
	        e.printStackTrace();
	    } catch (SAXException e) {
	        e.printStackTrace();
	    } catch (ParserConfigurationException e) {
	        e.printStackTrace();
	    } catch (DataFormatException e) {
            e.printStackTrace();
        } catch (java.lang.AssertionError e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            // android.util.Base64 rejects bad cell text this way.
            e.printStackTrace();
        } finally {
            // The asset is closed on success and on failure alike.
            if (xmlStream != null) {
                try {
                    xmlStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
	}
	

	/**
	 * Copies the invasion game into saveState: score, lives, kills, meter fill, next hero type,
	 * worm wave count, rounds, heroes made and one code per cell. Empty or missing cells store 1.
	 * Other modes store nothing.
	 */
	private void storeCurrentBoardState() {

		if(playMode == PlayMode.INVASION_MODE) {

			saveState.active = true;
			saveState.region = currRegion;
			saveState.score = scoreActual;
			saveState.hp = hp;
			saveState.kills = worms.quota;
			saveState.heroMeter = powerupMeter.currentFill;
			saveState.heroNext = powerupMeter.powerupType;
			saveState.wormCount = worms.count;
	        saveState.rounds = roundNum;
			saveState.heroNum = PlayerData.data().getGameStat(PlayerData.GameStatType.STAT_GAME_HEROES);
			
			for(int iy = 0; iy < cellHeight; iy++) {
				for(int ix = 0; ix < cellWidth; ix++) {
					if(cells[ix][iy] == null || cells[ix][iy].fruit == null) { 
						saveState.data[ix][iy] = 1;
					} else {
						saveState.data[ix][iy] = cells[ix][iy].fruit.getSaveData() ;
					}
				}
			}
		}
	}

	/**
	 * @return boolean - true if data was saved, false if not
	 */
	public boolean saveToUserDefaults() {
		// Persists the invasion snapshot when there is a live invasion board. If no snapshot was
		// taken yet it takes one now. Other modes, an uninitialized board and a game being ended
		// are skipped and return false.
		boolean returnValue = false;	
		
		if(playMode != PlayMode.INVASION_MODE) {
			DLog.i("Skipping data save, only invasion mode is saved.");
			returnValue = false; 
		} else if(mode == BoardMode.UNINITIALIZED) {
			DLog.i("Skipping data save, board is not initialized.");
			returnValue = false;
		} else if(mode == BoardMode.GAME_OVER) {
			DLog.i("Skipping data save, game over in progress.");
			returnValue = false;
		} else {
			if(!saveState.active) {
				storeCurrentBoardState();			
			}
			
			GameSaveManager.sharedSaveManager().saveToUserDefaults(saveState);
			returnValue = true;
		} 
		
		return returnValue;
	}
	
	/**
	 * @return boolean - true if board was started, false if not
	 */
	public boolean configureForInvasionFromUserDefaults() {		
		// Rebuilds a saved invasion game. It configures a new invasion in the saved region,
		// discards the random fruit it grew and refills cells row by row from the saved codes. It
		// then restores kills, wave count, lives, meter and rounds and re-snapshots the board.
		// Returns false without touching the board when nothing is saved.
		boolean returnValue = false;
        if(GameSaveManager.sharedSaveManager().hasUserDefaults()) {
	        short cellValue = 0;
			// A missing region key falls back to the first region.
			configureForInvasionInRegion(getRegionForOrdinal(SaveDataHandler.loadIntegerForKey("resume_region",RegionType.REGION_1.ordinal())));
			scoreCurrent = scoreActual = SaveDataHandler.loadIntegerForKey("resume_score",0);
			scoreDisplay.setValue(scoreActual);
			// Removes the random opening fruit that configureForInvasionInRegion just placed.
			clearAllFruits();
	        
	        firstRound = false;
			fromUserDefaults = true;
	        introCount = 0;

	        JSONArray data = SaveDataHandler.loadJSONArrayForKey("resume_data",null);
	        int cellCount = 0;
	        
	        // Cell codes are read in the same order storeCurrentBoardState writes them: row by row
	        // from row 0, left to right.
	        for(int iy = 0; iy < cellHeight; iy++) {
	        	for(int ix = 0; ix <  cellWidth; ix++) {
	        		if(cellCount < data.length()) {
	        			try {
							cellValue = new Short(data.getString(cellCount));
						} catch (JSONException e) {
							e.printStackTrace();
						}
	        		} 
	        		if(cellCount < data.length()) {
	        			// Codes of 1 or less mark empty cells, so no fruit is spawned for them.
	        			if(cells[ix][iy] != null && cellValue > 1) {
					            Fruit fruit = spawnFruitAt(cells[ix][iy]);
		        				fruit.formFromSaveData(cellValue);
		        		        fruit.setupGraphics();
		        		        fruit.setVisible(false);
		        		        // Fruit restored into row nextHeight are flagged as waiting in the
		        		        // next row.
		        		        fruit.inNextRow = (iy == nextHeight);
		        		        if(fruit.worm != null) {
		        		        	// Restored worms count toward the alive total so the spawn
		        		        	// limit stays right.
		        		        	worms.current++;
		        		        }
		        			
	        			}  
	        		} else {
	        			break; 
	        		}
					cellCount++;
	        	}
	        }
	        
	        worms.quota = SaveDataHandler.loadIntegerForKey("resume_kills",0);
	        worms.count = SaveDataHandler.loadIntegerForKey("resume_worm_count",0);
			// Reapplies the difficulty step for the saved kill count, including the meter
			// capacity.
			configureWormsForKills(worms.quota);														
	    	wpDisplay.setValue(worms.quota);
	    	hp = SaveDataHandler.loadIntegerForKey("resume_hp",hp);
			hpDisplay.setValue(hp);
			powerupMeter.setToLevel(SaveDataHandler.loadIntegerForKey("resume_hero_meter",0));
			powerupMeter.setPowerupType(Fruit.getFruitForOrdinal(SaveDataHandler.loadIntegerForKey("resume_hero_next",Fruit.FruitType.UNDEFINED.ordinal())));
			PlayerData.data().setGameStat(PlayerData.GameStatType.STAT_GAME_HEROES,SaveDataHandler.loadIntegerForKey("resume_hero_num",0));
	        roundNum = SaveDataHandler.loadIntegerForKey("resume_rounds",0);
	        
	        storeCurrentBoardState();
	        
	        returnValue = true;
        } else {        	
			DLog.i("Skipping user default load, no active data was found.");
	        returnValue = false;
        }
        return returnValue;
	}
	
	/**
	 * Ends a level, won or lost. It clears the board with animations, hides the HUD and meters,
	 * slides the pause icon away and records the result. Then it opens the end layer, or for a
	 * boss win plays the boss end scene 0.5 s later.
	 */
	private void playEnd() {
		clearStart();
		setInterfaceVisible(false);
		
		if(bossMeter != null) {
			bossMeter.hide();
		}
		
		if(powerupMeter != null) {
			powerupMeter.hide();
		}
		
		myTouchEnabled = false;
		
		CCMoveBy move = CCMoveBy.action(0.75f, CGPoint.ccp(0.0f, -Utils.getScaledVal(512)));
		CCEaseSineIn eMove = CCEaseSineIn.action(move);
		pauseIcon.runAction(eMove);
		fadeRestartMenu();

		int thisScore = 0;
	
		// Rescue results are reported as moves taken; every other mode reports the score.
		if (playMode == PlayMode.RESCUE_MODE) {
			thisScore = movesTaken;
		} else {				
			thisScore = scoreActual;
		}
		
        switch(mode) {
            case STAGE_CLEAR: {
				PlayerData.data().onEndOfLevel(currLevel, currRegion, playMode, thisScore, worms.quota, true);
                break;
            }
                
            case GAME_OVER: {
           	    PlayerData.data().onEndOfLevel(currLevel, currRegion, playMode, thisScore, worms.quota, false);  

                break;
            }
            
            default: {
            	//	This should never happen
            	DLog.i("playEnd in erroneous mode "+mode);
            	break;
            }
        }

		PlayerData.data().resetRoundStats();
		PlayerData.data().resetGameStats();
		SaveDataHandler.synchronize();
		
		// A boss win cancels the end screen that the clear animation would schedule and plays the
		// boss end scene instead.
		if(mode == BoardMode.STAGE_CLEAR && playMode == PlayMode.BOSS_MODE) {
			schedule("endOfBossBattleScene", 0.5f);
			unschedule("endShow");
		} else {		
			endLayer.showForGameMode(mode,playMode);
		}
	}
	
    /**
     * The mode must be set before playEnd, which reports and shows the end layer by it.
     */
    private void stageClear() {
        mode = BoardMode.STAGE_CLEAR;
        playEnd();
    }
    
    private void gameOver() {
        mode = BoardMode.GAME_OVER;
        playEnd();
    }

    /**
     * Fires after the clear animation finishes; it freezes the board and shows the end layer.
     */
    public void endShow(float dt) {
    	unschedule("endShow");
        DLog.i("BoardManager.endShow() ");
        deactivate();
        endLayer.show();
    }
    
    /**
     * Plays the boss ending: after regions 1 and 2 the boss peeks and the normal scene runs, after
     * the third region the final scene runs.
     */
    public void endOfBossBattleScene(float dt) {
    	unschedule("endOfBossBattleScene");
		bossEndScene = BossEndScene.endSceneWithDelegate(this, currRegion.ordinal());
		bossEndScene.setAnchorPoint(CGPoint.zero());
		addChild(bossEndScene);
		if(currRegion.ordinal() < RegionType.REGION_3.ordinal()) {
			nephridus.endOfGamePeek();
			bossEndScene.runScene();
		} else {
			bossEndScene.runFinalScene();
		}
    }
    
    /**
     * Called by the end scene; the board must be active again for the boss retreat to animate.
     */
    public void endOfGameRetreat() {
    	activate();
    	nephridus.retreat();
    }
    
    /**
     * Called by the end scene when it finishes; it shows the end layer and runs endShow after 0.7
     * s.
     */
    public void endSceneDone() {
    	endLayer.showForGameMode(mode,playMode);
    	schedule("endShow",0.7f);
    }
    
	private void clearBossEndScene() {
		if(bossEndScene != null) {
			bossEndScene.clearAll();
		}
	}
   

	/**
	 * Ignored in rescue mode, and once a loss is pending, so a loss in the same turn wins out.
	 */
	public void willWin() {
		if (playMode != PlayMode.RESCUE_MODE && !playerWillLose) {
            playerWillWin = true;
		}
	}
    
    /**
     * Returns true after it has ended the level. Rescue wins when the fruit pool is empty and
     * loses when moves run out; the empty-pool test comes first, so clearing the board on the last
     * move still wins. Other modes act on the pending win or loss flags.
     */
    private boolean checkForLevelEndingStates() {
    	if (playMode == PlayMode.RESCUE_MODE) {
    		// end game when all fruit removed or out of moves
    		boolean isWon = true;
    		for (int i=0; i < MAX_FRUITS; ++i) {
    			if (fruits[i] != null) {
    				isWon = false;
    				break;
    			}
    		}
    		
    		if (isWon) {
    			stageClear();
    			return true;
    		}

    		if (movesTaken >= movesAllowed) {
    			playerWillWin = false;
    			gameOver();
    			return true;
    		}

    	} else {
	        if(playerWillWin) {
	            stageClear();
	            return true;
	        } else if(playerWillLose) {
	            gameOver();
	            return true;
	        } 
    	}
        return false;
    }
    
	/**
	 * True when the player has no possible move: no unlocked fruit, or fewer than two cells that
	 * are open or hold movable fruit. Rescue mode always reports false.
	 */
	private boolean checkForNoMoves() {
		
      	if(playMode == PlayMode.RESCUE_MODE) {
			return false;
		}
      	
        int openCount = 0;
        int moveCount = 0;

        // Only the playable rows: the hidden bottom row's placeholders and the next row can't be moved.
        for(int iy = startHeight; iy < nextHeight; iy++) {
            for(int ix = 0; ix < cellWidth; ix++) {
            	if(cells[ix][iy] != null) {
	            	if(cells[ix][iy].fruit == null) {
	            		openCount++;
	            	} else if(!cells[ix][iy].fruit.isLocked) {
	            		moveCount++;
	            		openCount++;
	            	}
                }
            	// Stops at the first point where a movable fruit and a second usable cell have
            	// both been seen, e.g. one unlocked fruit plus one empty cell.
            	if(moveCount > 0 && openCount > 1) {
                    return false;
            	}
            }
        }
        
        return true;
	}
	
	/**
	 * True when every column has a fruit in the top playable row (playHeight).
	 */
	private boolean boardFull() {
        boolean hasFruit = true;
        for(int x = 0; x < MAX_WIDTH; x++) {
        	
        	if(cells[x][playHeight] == null || cells[x][playHeight].fruit == null) {
        		hasFruit = false;
        	}
        }
        
        return hasFruit;
	}
	
    private void setupGhosts() {
    	setupGhosts(true);
    }
    
    /**
     * Shows ghosts on every fruit when the setting is on, outside rescue mode; showEffect is
     * passed through to each fruit.
     */
    private void setupGhosts(boolean showEffect) {
    	if(playMode != PlayMode.RESCUE_MODE && showGhost) {
	    	
	        for(int iy = 0; iy < cellHeight; iy++) {
	            for(int ix = 0; ix < cellWidth; ix++) {
					if(cells[ix][iy] != null && cells[ix][iy].fruit != null) {
						cells[ix][iy].fruit.setupGhost(showEffect);
					}
	            }
	        }    
    	}    	
    }
    
    /**
     * Removes ghosts from every fruit on the grid.
     */
    private void clearGhosts() {
        for(int iy = 0; iy < cellHeight; iy++) {
            for(int ix = 0; ix < cellWidth; ix++) {
				if(cells[ix][iy] != null && cells[ix][iy].fruit != null) {
					cells[ix][iy].fruit.cleanUpGhost();
				}
            }
        }    
    }
    
    /**
     * Closes a round after roots grow. The first round only sets roundNum to 1; later rounds
     * report to PlayerData and count up. A tutorial board whose top row still has room grows its
     * next row here, and all other cases go to playStart.
     */
    private void roundEnd() {
        if(firstRound) {
            roundNum = 1;
            firstRound = false;
            PlayerData.data().resetRoundStats();
        } else {
        	
       	    PlayerData.data().onEndOfRound(roundNum, playMode, scoreActual);  
                
            PlayerData.data().resetRoundStats();
			
            roundNum++;
        }
		
		// True only in tutorial mode with a top row that is not full.
		if( (playMode == PlayMode.TUTORIAL_MODE)  &&  (playMode != PlayMode.TUTORIAL_MODE || !boardFull())) {
			growStart();
			storeCurrentBoardState();
		} else {
           playStart();
		}
    }
    
    /**
     * Gives control to the player unless the level just ended. With no possible move it schedules
     * the next row to fall after 0.5 s. Outside rescue and tutorial it grows the next row and
     * snapshots the board, except right after a restore, where the restored next row is kept. It
     * then shows ghosts and any queued tips, and deactivates the board while tips are on screen.
     */
    private void playStart() {
    	
    	DLog.i("playStart");
    
		if(!checkForLevelEndingStates()) {
			if(checkForNoMoves()) {
	            mode = BoardMode.NO_MOVE_WAIT;
	            storeCurrentBoardState();
                schedule("fallStart", 0.5f);
			} 
			
	        myTouchEnabled = true;
	        mode = BoardMode.PLAYER_WAIT;

	        if(playMode == PlayMode.RESCUE_MODE || playMode == PlayMode.TUTORIAL_MODE) {
				
	        	if(playMode == PlayMode.TUTORIAL_MODE ) {
					setupGhosts();
	        		if (currLevel == 4 && movesTaken > 0 && movesTaken % 5 == 0) {
	        			HelpManager.sharedHelpManager().resetPowerupReminder();
			        	HelpManager.sharedHelpManager().queueTip("tut_hero2");
	        			
	        		}
		        	if(HelpManager.sharedHelpManager().showTipsWithTarget(this, "tutorialComplete")) {
	                    deactivate();	                
	        		}
	        	
					// Position 36 is reached once tutorial level 3's five lock steps are done, and
					// moves on to tutorial level 4.
					if(tutorialPosition == 36) {
	                    unschedule("endStart");
	                    clearFieldAndStopMusic(false);
	        			configureForTutorial(4);        		
						CCTextureCache.sharedTextureCache().removeUnusedTextures();
					}
				} else {
					if(HelpManager.sharedHelpManager().showTipsWithTarget(this, "startTipsComplete")) {
	                    deactivate();	                
	        		}
				}
			} else {
				// A board restored from a save already has its next row.
				if(!fromUserDefaults) {	
					growStart();
					storeCurrentBoardState();
				}
	            setupGhosts();
	        	if(HelpManager.sharedHelpManager().showTipsWithTarget(this, "startTipsComplete")) {
	                deactivate();	                
	        	}
			}

			fromUserDefaults = false; 
		}
    }
    
    /**
     * Ends the player's move: counts it in rescue and tutorial, clears the drag highlight and
     * state, and hides ghosts. Ghosts stay up while a flop animation is running.
     */
    private void playStop() {
    	if(playMode == PlayMode.RESCUE_MODE || playMode == PlayMode.TUTORIAL_MODE) {
    		movesTaken++;
    		updateScore();
    	}
    	
    	if(touchedCell.x != -1 && touchedCell.y != -1) {
    		if(touchedCell.x > -1 && touchedCell.x < cellWidth && touchedCell.y > -1 && touchedCell.y < cellHeight && cells[(int)touchedCell.x][(int)touchedCell.y] != null) {
    			cells[(int)touchedCell.x][(int)touchedCell.y].setTouchHighlight(false);
    		}
    		touchStart = CGPoint.ccp(0,0);
    		touchedCell = CGPoint.ccp(-1,-1);
    	}

        if(mode != BoardMode.FLOP_WAIT) {
            clearGhosts();
        }
    }
    
    /**
     * Tip callback that resumes the board and hands control to the player.
     */
    public void introTipsComplete() {
    	activate();
        playStart();
    }
    
    /**
     * Tip callback after start-of-turn tips. In boss mode it also advances tutorialPosition, which
     * counts boss tips there.
     */
    public void startTipsComplete() {    	
        if(playMode == PlayMode.BOSS_MODE ) {
			tutorialPosition++;
    	}    
        
        activate();
        
    }
    
    /**
     * Tip callback that advances the scripted tutorial. Each tutorialPosition value sets the lock
     * or queues the tips for the next step, and the position then goes up by one. 12 and 22 load
     * the next tutorial level and return early, because configureForTutorial resets the position
     * itself. 60 is set once the hero step is done; it records the tutorial as complete, unlocks
     * an award and returns to the overworld.
     */
    public void tutorialComplete() {
    	DLog.i("tutorialComplete - tutorialPosition: "+tutorialPosition);
        activate();
        
    	//Swap loc restriction
    	if (tutorialPosition == 11) {
    		// Only the cells at (2,1) and (2,2) can be swapped in this step.
    		lockAllButCell(CGPoint.ccp(2,1),CGPoint.ccp(2,2));
        	HelpManager.sharedHelpManager().queueTip("tut_chains");
        	
    	} else if (tutorialPosition == 12) {
                
                unschedule("endShow");
                clearFieldAndStopMusic(false);
    			configureForTutorial(2);        		
				CCTextureCache.sharedTextureCache().removeUnusedTextures();
				return;
    	} else if (tutorialPosition == 21) {
    		lockAllButCell(CGPoint.ccp(2,4),CGPoint.ccp(3,4));
        	HelpManager.sharedHelpManager().queueTip("tut_strategy2");
        	
    	} else if (tutorialPosition == 22) {
                
                unschedule("endStart");
                clearFieldAndStopMusic(false);
    			configureForTutorial(3);        		
				CCTextureCache.sharedTextureCache().removeUnusedTextures();
				return;
    	} else if (tutorialPosition == 31) {
    		lockAllButDrop();
        	HelpManager.sharedHelpManager().queueTip("tut_wormwit");
    	} else if (tutorialPosition == 32) {
        	HelpManager.sharedHelpManager().queueTip("tut_wormwit2");
        	HelpManager.sharedHelpManager().queueTip("tut_rotlings");
    		lockAllButCell(CGPoint.ccp(1,1),CGPoint.ccp(2,1));
    	} else if (tutorialPosition == 33) {
        	HelpManager.sharedHelpManager().queueTip("tut_roots");
        	HelpManager.sharedHelpManager().queueTip("tut_roots2");
        	HelpManager.sharedHelpManager().queueTip("tut_roots3");
    		lockAllButCell(CGPoint.ccp(1,1),CGPoint.ccp(1,2));
    	} else if (tutorialPosition == 34) {
        	HelpManager.sharedHelpManager().queueTip("tut_roots4");
    		lockAllButCell(CGPoint.ccp(2,2),CGPoint.ccp(3,2));
    	} else if (tutorialPosition == 35) {
    		lockAllButCell(CGPoint.ccp(3,3),CGPoint.ccp(4,3));
    	} else if (tutorialPosition == 60) {

            // Turns tips off, stores the tutorial result as level -1 and points story mode at the
            // first region.
            HelpManager.sharedHelpManager().setIsActive(false);
            PlayerData.data().storeResult(PlayerData.SaveMode.SAVE_STORY, -1, RegionType.REGION_1, 0, false);

            RecordsManager.sharedRecordsManager().unlockAward("899612");
            SaveDataHandler.saveIntegerForKey("storyLast", RegionType.REGION_1.ordinal());
			
			quitToOverworld();     		
    	}
    	
    	tutorialPosition++;
        
    }
    
    /**
     * Puts the pause icon and its touch area in place, then shows the level. With showEffect,
     * fruit in rows 1 to 8 drop in row by row and are counted in introCount, the next row and
     * meter animate in, and the region or mode music resumes. Without it, everything appears at
     * once and play starts immediately.
     */
    private void introStartWithTransition(boolean showEffect) {
		DLog.i("introStartWithTransition");
		

		float currDelay = 0;
		introCount = 0;
	  
		// The pause icon lives inside genSS, so screen point (288, 80) is shifted by -drawPos; the
		// touch area adds drawPos back to get screen space.
		pauseIcon.setPosition(CGPoint.ccpSub(Utils.getScaledCGPoint(288,80), drawPos));
		pauseTouchArea = CGRect.make(0,0,0,0);
		pauseTouchArea.origin = CGPoint.ccpAdd(CGPoint.ccpSub(pauseIcon.getPosition(), CGPoint.ccp(menuItemSize/2,menuItemSize/2)), drawPos);
		pauseTouchArea.size = CGSize.make(menuItemSize, menuItemSize);
		

		int iy;
		int ix;
		for(iy = 0; iy < cellHeight; iy++) {		
			for(ix = 0; ix < cellWidth; ix++) {				
				if(cells[ix][iy] != null && cells[ix][iy].fruit != null) {						
					if(showEffect) {
						if(iy > 0 && iy < nextHeight) {	
							cells[ix][iy].fruit.dropIntroWithDelay(currDelay, DROP_DELAY_VARIATION);
							introCount++;
						}
					} else if(iy != 0) {
						cells[ix][iy].fruit.noIntro();
					}
				}			
			}
			// Each row above row 0 starts 0.25 s after the one below it.
			if(iy != 0) {
				currDelay += DROP_DELAY_VARIATION;
			}
		}	
		
		// Rescue mode has no next row and no meters to introduce.
		if (playMode != PlayMode.RESCUE_MODE) { 

			if(showEffect) {
				nextRow.introWithDelay(0.5f);
			} else {
				nextRow.noIntro();
			}
		
			if (playMode == PlayMode.STORY_MODE || playMode == PlayMode.INVASION_MODE || playMode == PlayMode.TUTORIAL_MODE) {
				if (powerupMeter != null) {
					powerupMeter.introWithTransition(showEffect);
				}
			} else {
				bossMeter.introWithTransition(showEffect);
			}
			
		}

		introCells(showEffect);

		// Play also starts at once if no fruit were counted, because introComplete would never be
		// called.
		if(!showEffect || introCount == 0) {
			playStart();
		}
		
		if(showEffect) {

			if (playMode == PlayMode.BOSS_MODE) { 
				SoundManager.resumeBGM(SoundManager.BGM_BOS);
			} else if (playMode == PlayMode.INVASION_MODE) { 
				SoundManager.resumeBGM(SoundManager.BGM_INV);
			} else { 
				
				switch(currRegion) {
					
				    case REGION_TUTORIAL:	
				 	case REGION_3: SoundManager.resumeBGM(SoundManager.BGM_BRI); break;
				 	case REGION_2: SoundManager.resumeBGM(SoundManager.BGM_TRP); break;
				 	default: SoundManager.resumeBGM(SoundManager.BGM_ACR); break;
				}
			}
		
		}
    }

    /**
     * Scheduled 0.3 s after level setup; it runs once and starts the animated intro.
     */
    public void introStart(float dt) {
    	unschedule("introStart");
		DLog.i("introStart");
		introStartWithTransition(true);
    }
    
    /**
     * Called by each fruit when its intro drop lands. When the last one lands, rescue starts play,
     * and other modes grow the next row and snapshot the board; growComplete then continues the
     * first round.
     */
    public void introComplete(Fruit reporter) {
        if(introCount == 0) {
            DLog.i("  Intro Callback Error: Count is already zero!");
        } else {
            if(--introCount == 0) {
                DLog.i("  Intro Complete");
                
                if (playMode == PlayMode.RESCUE_MODE) {
                    playStart();
                } else {
                	growStart();
                    storeCurrentBoardState();
                }

            }
            
        }
    }
	
	/**
	 * Fades in the visible playable cells in one of six random wave patterns, delay = 0.15 s times
	 * a pattern value. Example for pattern 0 at column 2, row 3: (2 + 3) * 0.5 = 2.5, so 0.375 s.
	 * Patterns 2 to 5 measure distance from the diagonals where x + y or (4 - x) + y equals 6.
	 */
	private void introCells(boolean showEffect) {
		int introType = (int) (Math.random()*6);

		int cWidth = cellWidth-1;
		float delay = 0;
		for(int iy = startHeight; iy < nextHeight; iy++) {
			for(int ix = 0; ix < cellWidth; ix++) {
				if(showEffect && !cells[ix][iy].isHidden) {
					switch(introType) {
						case 0: {
							delay = (float)(ix+iy)*0.5f;
						} break;
						
						case 1: {
							delay = (float)(cWidth-ix+iy)*0.5f;
						} break;
						
						case 2: {
							delay = Math.abs((cWidth+2)-(ix+iy));
						} break;
						
						case 3: {
							delay = Math.abs((cWidth+2)-(cWidth-ix+iy));
						} break;
						
						case 4: {
							delay = (Math.abs((cWidth+2)-(ix+iy))*0.5f)+Math.abs((cWidth+2)-(cWidth-ix+iy));
						} break;
						
						case 5: {
							delay = Math.abs((cWidth+2)-(ix+iy))+(Math.abs((cWidth+2)-(cWidth-ix+iy))*0.5f);
						} break;
					}

					// Negative values become 0; with these formulas they do not occur, but the
					// clamp keeps delays valid.
					if(delay < 0) {
						delay = 0.0f;
					} else {
						delay = 0.15f * delay;
					}
					cells[ix][iy].introWithDelay(delay);
				} else {
					cells[ix][iy].noIntro();
				} 
				
	
			}
		}
	}
	
	/**
	 * Converts a board-local pixel point to a cell by dividing by cellSize, accepting any row
	 * including the hidden ones.
	 */
	private Cell getCellAtBoardCGPoint(CGPoint point) {
		float x = point.x/cellSize;
		float y = point.y/cellSize;
		
		return getCellAt(x,y,true);
	}
	
	/**
	 * With special set, any cell of the 5 by 10 grid is accepted; otherwise only playable rows 1
	 * to 8. Out-of-range indices return null.
	 */
	public Cell getCellAt(int x, int y, boolean special) {
		// x, y is CELL not pixel, must truncate first
		if(special) {
			if(x < 0 || x >= MAX_WIDTH || y < 0 || y >= MAX_HEIGHT) {
				return null;
			}
		} else {
			if(x < 0 || x >= MAX_WIDTH || y < startHeight || y >= (MAX_HEIGHT-1)) {
				return null;
			}
		}
		
	    return cells[x][y];
	}
	
	/**
	 * The cast truncates toward zero, so a point slightly below the board, e.g. -10 / 44 = -0.23,
	 * maps to row 0 rather than being rejected.
	 */
	public Cell getCellAt(float fx, float fy, boolean special) {
		
		int x = (int) fx;
		int y = (int) fy;
		
		return getCellAt(x, y, special);
	}
	
	/**
	 * Clears every cell in one of five random outro patterns plus a random jitter, and returns how
	 * many cell animations will report back.
	 */
	private int clearCells() {
		int cellCount = 0;
		int callbackCount = 0;
		
		int outroType = (int) (Math.random()*5);
		int cWidth = cellWidth-1;
		float delay = 0;
		

		for(int iy = 0; iy < cellHeight; iy++) {
			for(int ix = 0; ix < cellWidth; ix++) {
				
               if(cells[ix][iy] != null) {
                    switch(outroType) {
                        case 0: {
                            delay = (float)(ix+iy)*0.5f;
                        } break;
                        
                        case 1: {
                            delay = (float)(cWidth-ix+iy)*0.5f;
                        } break;
                        
                        case 2: {
                            delay = cWidth + 2 - Math.abs((cWidth+2)-(ix+iy));
                        } break;
                        
                        case 3: {
                            delay = cWidth + 2 - Math.abs((cWidth+2)-(cWidth-ix+iy));
                        } break;
                        
                        case 4: {
                            delay = (int) (Math.random()*5);
                        } break;
                    }

                    // Adds -1, 0 or +1 before scaling, so cells in the same pattern band do not
                    // clear at the same moment; the 0.1 factor turns units into seconds.
                    delay = -1 + delay + (int) (Math.random()*3);
                    
					if(delay < 0) {
						delay = 0.0f;
					} else {
						delay = 0.1f * delay;
					}

	           		callbackCount += cells[ix][iy].clearWithDelay(delay,true);
                }
				cellCount++;
			}
		}
		
		return callbackCount;
	}
	
	/**
	 * Starts the end-of-level clear. Fruit drop away row by row and cells clear in a pattern, and
	 * both counts go into clearCount for clearComplete. If nothing needs to animate, endShow is
	 * scheduled directly after 0.7 s.
	 */
	private void clearStart() {
        int currDelay = 0;
        clearCount = 0;
        DLog.i("clearStart() clearCount = " + clearCount);
        for(int iy = 0; iy < cellHeight; iy++) {
            for(int ix = 0; ix < cellWidth; ix++) {
				if(cells[ix][iy] != null && cells[ix][iy].fruit != null) {
					clearCount += cells[ix][iy].fruit.dropAwayWithDelay(currDelay, FALL_DELAY_VARIATION);		
				}			

			}
            currDelay += DROP_DELAY_VARIATION;
              
        }
        DLog.i("clearStart() after calling dropAwayWithDelay clearCount = " + clearCount);
        clearCount += clearCells();		
        DLog.i("clearStart() after adding clearCells() clearCount = " + clearCount);
        nextRow.clearWithDelay(0.5f);
        if(clearCount == 0) {
        	schedule("endShow",0.7f);
        }
    }
    
    /**
     * Frees each reporting fruit and schedules endShow 0.15 s after the last callback.
     */
    public void clearComplete(Fruit reporter) {
        DLog.i("clearComplete: at " + clearCount);
        if(reporter != null) {
        	DLog.i("reporter: "+reporter.type);
        	removeFruit(reporter);
        }
        if(clearCount == 0) {
            DLog.i("  Clear Callback Error: Count is already zero!");
        } else {
            if(--clearCount == 0) {
                DLog.i("  Clear Complete!");
                
                schedule("endShow", 0.15f);
                
            }
        }
    }
	
    /**
     * Scheduler entry used by playStart's no-move case; it runs once.
     */
    public void fallStart(float dt) {
    	unschedule("fallStart");
    	fallStart();
    }

    /**
     * Drops the fruit waiting in the next row. The level-end check comes first except in rescue
     * mode. If no next-row fruit exists, it goes straight to matching.
     */
    public void fallStart() {
        if(playMode == PlayMode.RESCUE_MODE || !checkForLevelEndingStates()) {
            mode = BoardMode.FALL_WAIT;
            fallCount = 0;

            for(int ix = 0; ix < cellWidth; ix++) {
                if(cells[ix][nextHeight] != null && cells[ix][nextHeight].fruit != null) {
                    cells[ix][nextHeight].fruit.fallWithDelay(FALL_DELAY_VARIATION);
                    fallCount++;
                }
            }
            
            DLog.i("Fall Count = " + fallCount);
            if(fallCount == 0) {
                matchStart();
            }
        }
    }
    
    /**
     * Called by each falling fruit; the last one starts matching, which runs in FALL_WAIT.
     */
    public void fallComplete(Fruit reporter) {
        if(fallCount == 0) {
            DLog.i("  Fall Callback Error: Count is already zero!");
        } else {
            if(--fallCount == 0) {
                matchStart();
            }
        }
    }
    
    /**
     * Scripts the fruit type and powerup flag for one column of the next grow; an out-of-range
     * column still turns scripted growth on.
     */
    private void setGrowFruit(Fruit.FruitType type, boolean powerup, int column) {
        growData.fruitActive = true;
        if(column > -1 && column < MAX_WIDTH) {
            growData.fruit[column] = type;
            growData.powerup[column] = powerup;
        }
    }
    
    /**
     * Scripts a worm to emerge in one column at the next grow; as with setGrowFruit, a bad column
     * still sets the flag.
     */
    private void setGrowWormInColumn(int column) {
        growData.wormActive = true;
        if(column > -1 && column < MAX_WIDTH) {
            growData.worm[column] = true;
        }
    }
    
    /**
     * Clears scripted growth after one use so later grows are random again.
     */
    private void resetGrowData() {
    	growData.fruitActive = false;
    	growData.wormActive = false;
    	for(int i = 0; i < MAX_WIDTH; i ++) {
    		growData.worm[i] = false;
            	growData.fruit[i] =  Fruit.FruitType.UNDEFINED;
            growData.powerup[i] = false;
    	}
	
    }
    
    /**
     * Makes one fruit of the new next row a powerup of type. Eligible fruit are not already
     * powerups and, in boss mode, are not in the boss's column. A random fruit of the same type is
     * preferred; otherwise a random other fruit is changed to type. Returns false when no fruit is
     * eligible.
     */
    private boolean applyPowerup(final Fruit.FruitType type, Fruit[] creche) {
    	int primeCount = 0;
    	int secondCount = 0;
    	int[] primeCandidates = new int[MAX_WIDTH];
    	int[] secondCandidates = new int[MAX_WIDTH];
    	
    	for(int ix = 0; ix < cellWidth; ix++) {

    		if(creche[ix] != null) {
                DLog.i("Next at "+ix+" "+type+" vs "+creche[ix].type);
    		}

    		if(creche[ix] != null && !creche[ix].isPowerup && !(playMode == PlayMode.BOSS_MODE && nephridus.isInColumn(ix))) {
	    		if(creche[ix].type == type) {
	    			primeCandidates[primeCount] = ix;
	    			primeCount++;
	    		} else {
	    			secondCandidates[secondCount] = ix;
	    			secondCount++;		    			
	    		}

    		}
    	}
    	
    	//	Prioritize primary fits first
    	if(primeCount > 0) {
            DLog.i("Picking randomly from "+primeCount+" primary candidates");
    		int index =  (int) (Math.random() * primeCount);
    		int picked = primeCandidates[index];
            DLog.i("Picked "+index+": "+picked);
    		creche[picked].isPowerup = true;
    		return true;
    	} else if(secondCount > 0){
            DLog.i("Picking randomly from "+secondCount+" secondary candidates");
    		int index = (int) (Math.random() * secondCount);
    		int picked = secondCandidates[index];
            DLog.i("Picked "+index+": "+picked);
    		// A secondary pick changes the fruit's colour to the powerup type.
    		creche[picked].setType(type);
    		creche[picked].isPowerup = true;
    		return true;
    	} else {
            DLog.i("Failed to find a powerup candidate");
    		return false;
    	}
    }
    
    /**
     * Brings worms up from row 0 at the start of a grow. The tutorial uses scripted columns. Story
     * mode lowers the alive limit to the kills still needed. A restored invasion game only shows
     * the worms it already had. Otherwise a wave of waveSize worms spawns every spacing grows in
     * random row-0 columns that have no worm. Boss and rescue modes spawn nothing here.
     */
    public void growWorms() {
    	
    	if(playMode == PlayMode.STORY_MODE || playMode == PlayMode.INVASION_MODE || playMode == PlayMode.TUTORIAL_MODE) {
	    	if(growData.wormActive) {
	    		for(int i = 0; i < cellWidth; i++) {
				    	if(growData.worm[i]) { 
				            if(cells[i][0] != null) {

					            cells[i][0].fruit.setupWorm();
						      	SoundManager.playSoundEffect(SoundManager.SFX_WORM_JUMP,0.05f);
					            cells[i][0].fruit.worm.peekOut();
			                    worms.current++;
				            }
				    	}		    		
	    		}
			} else if(playMode != PlayMode.TUTORIAL_MODE) {
		    	if(playMode == PlayMode.STORY_MODE) {
		        	// No more worms are allowed alive than kills remain, e.g. quota 2 with limit 5
		        	// makes the limit 2.
		        	if(worms.quota < worms.limit) {
		        		worms.limit = worms.quota;
		        	}
		    	} else if(playMode == PlayMode.INVASION_MODE && fromUserDefaults) {
		    		for(int i = 0; i < cellWidth; i++) {
				    	if(cells[i][0] != null && cells[i][0].fruit != null && cells[i][0].fruit.worm != null) {
			    			cells[i][0].fruit.worm.setVisible(true);
							cells[i][0].fruit.worm.peekOut();			        	    			
				    	}		    		
		    		}
		    		return;
		    	} 
		    	
		        // Counts this grow toward the next wave. With no worm alive the count jumps to
		        // spacing, so an empty board gets a wave at once. Example with spacing 2 and one
		        // worm alive: count 0 goes to 1, no wave; the next grow reaches 2, spawns a wave
		        // and resets to 0.
		        worms.count++;
		        if(worms.current < worms.limit) {
		        	if(worms.current == 0) {
			        	worms.count = worms.spacing;
		        	}
			        if(worms.count >= worms.spacing) {
			            worms.count = 0;
	
			            int WormToSpawn = worms.waveSize;
			            int safety = 50;
			            // Random columns are tried until the wave is placed. The loop stops at the
			            // alive limit, or after more than 50 misses in a row when every row-0
			            // fruit already holds a worm.
			            while(WormToSpawn > 0) {
			                int index = (int) (Math.random() * cellWidth);
                            DLog.i("worm index: "+index);
			                if(cells[index][0] != null && cells[index][0].fruit != null && cells[index][0].fruit.worm == null) {
	
	                            cells[index][0].fruit.setupWorm();
                            	SoundManager.playSoundEffect(SoundManager.SFX_WORM_JUMP,0.05f);
	                            cells[index][0].fruit.worm.peekOut();
	                            WormToSpawn--;
			                    safety = 50;
			                    if(++worms.current == worms.limit) {
					            	return;

			                    }
			                }
			                //	Give up after too many failed attempts
			                if(safety-- < 0) {
			                	break;
			                }
			            }
			        } 
		        }
			}
	    }    	
    }
    
    /**
     * Refills the hidden next row. Empty columns get a new fruit, which is scripted or random and
     * rerolled so it does not match at once. Hidden fruit already there are regrown, and visible
     * ones are left alone. Unless growth is scripted, a queued meter powerup or a random boss
     * powerup is placed on one new fruit. New and regrown fruit are counted in growCount for
     * growComplete.
     */
    public void growStart() {
        if(growCount == 0) {
            updateStackData();
                    
            if(powerupMeter != null) {
            	powerupMeter.grow();
            }
            boolean crecheEmpty = true;
            boolean grown[] = new boolean[MAX_WIDTH];
            boolean passGrow[] = new boolean[MAX_WIDTH];
            Fruit creche[] = new Fruit[MAX_WIDTH];
            
            // Worms are placed before the row is filled, so this runs on the row-0 fruit as they
            // stood after the last round.
            growWorms();

            growCount = 0;

            for(int i = 0; i < cellWidth; i++) {
		    	// Three cases per column: no fruit spawns a new one, a hidden fruit regrows, and a
		    	// visible fruit is already grown and skipped.
		    	if(cells[i][nextHeight].fruit == null) {
		            creche[i] = spawnFruitAt(cells[i][nextHeight]);
	                crecheEmpty = false;
		            growCount++;

		    	} else if(!cells[i][nextHeight].fruit.getVisible()) {			    	
					grown[i] = true;
	                crecheEmpty = false;	        
					growCount++;
					cells[i][nextHeight].fruit.growWithDelay(GROW_DELAY_VARIATION);
		            
		    	} else {
			  		grown[i] = true;
			  		passGrow[i] = true;
		    	}
            }
            
            if(!crecheEmpty) {

                for(int i = 0; i < cellWidth; i++) {
                    if(creche[i] != null && !grown[i]) {
                        if(growData.fruitActive && growData.fruit[i] != null && growData.fruit[i] != Fruit.FruitType.UNDEFINED){
                                creche[i].setType(growData.fruit[i]);
                            // The assignment inside the test copies the scripted powerup flag, and
                            // the sound plays only when it is set.
                            if(creche[i].isPowerup = growData.powerup[i]) {
                                SoundManager.playSoundEffect(SoundManager.SFX_POWERUP);
                            }
                        } else {
                            do {
                                creche[i].formRandom();
                            } while(creche[i].isMatched());
                        }
                    
                        grown[i] = true;
                    }
                }
                
                // Scripted growth replaces the powerup step for this grow and is then cleared.
                if(growData.wormActive || growData.fruitActive) {
	                resetGrowData();
	            } else {
	                Fruit.FruitType spawnType = Fruit.FruitType.UNDEFINED;
	                
	                if(playMode == PlayMode.STORY_MODE || playMode == PlayMode.INVASION_MODE) {
	                	// Story and invasion take the type queued by the powerup meter; it is
	                	// cleared only when a fruit accepts it, so a failed placement stays queued
	                	// for the next grow.
	                	spawnType = powerupMeter.queuedPowerupType;
	                } else if(playMode == PlayMode.BOSS_MODE){
		            	// When the boss grants a powerup, a random type is taken from ordinals 0
		            	// to 3.
		            	if(nephridus.powerup()) {
		            		spawnType = Fruit.getFruitForOrdinal((int)(Math.random()*4.0));
		            	}
	                }
	                
	                if(spawnType != Fruit.FruitType.UNDEFINED) {
	                    if(applyPowerup(spawnType, creche)) {
		                    SoundManager.playSoundEffect(SoundManager.SFX_POWERUP);
		                    if(powerupMeter != null) {
		                    	powerupMeter.queuedPowerupType = Fruit.FruitType.UNDEFINED;
		                    }
	                    } else if(playMode == PlayMode.BOSS_MODE) {
	                    	// Only the boss's own powerup is retried; a queued one stays queued.
	                    	nephridus.powerupFailed();
	                    }
	                	
	                }
	            }

                // Only new fruit get graphics and the grow animation here; regrown ones were
                // started above.
                for(int i = 0; i < cellWidth; i++) {
                    if(creche[i] != null && !passGrow[i]) {
                        creche[i].setupGraphics();
                        creche[i].growWithDelay(GROW_DELAY_VARIATION);
                    }
                }
                
            } 
        } else {
            DLog.e("Grow Start Error: Count is not zero!");
        }
    }
    
    /**
     * Called by each growing fruit. On the first round the last callback brings in the boss, if
     * any, and starts the worm phase; after a restore or in the tutorial it starts play. Other
     * grows finish while the player is already in PLAYER_WAIT.
     */
    public void growComplete(Fruit reporter) {
        if(growCount == 0) {
            DLog.i("  Grow Callback Error: Count is already zero!");
        } else {
            if(--growCount == 0) {
                DLog.i("  Grow Complete");
                if(firstRound) {
	            	if(nephridus != null) {
	            		nephridus.intro();
	            	}
	            	wormStart();
                } else if(fromUserDefaults || playMode == PlayMode.TUTORIAL_MODE) {
					playStart();
					fromUserDefaults = false;
                }

            }
        }
    }
   
    /**
     * Tip callback that resumes the board and runs matching.
     */
    public void growTipsComplete() {
        container.onEnter();
        matchStart();
    }
    
    /**
     * A flop has one pending callback and puts the board in FLOP_WAIT until it reports.
     */
    public void flopStart() {
        if(flopCount != 0) {
            DLog.i("Flop Start Error: Count is not zero!");
        } else {
            flopCount = 1;
            mode = BoardMode.FLOP_WAIT ;
        }       
    }
    
    /**
     * Returns the board to the player once the flop reports.
     */
    public void flopComplete(Fruit reporter) {
        if(flopCount == 0) {
            DLog.i("Flop Callback Error: Count is already zero!");
        } else {
            if(--flopCount == 0) {
                DLog.i("Flop Complete");
                mode = BoardMode.PLAYER_WAIT;
            }
        }
    }

    /**
     * Records how many fruit are animating in a swap; the last to report starts the drop phase.
     */
    public void swapStart(int fruitsInvolved) {
        if(swapCount != 0) {
            DLog.i("Swap Start Error: Count is not zero!");
        } else {
            DLog.i("Swap Start " + fruitsInvolved);
            swapCount = fruitsInvolved;
            mode = BoardMode.SWAP_WAIT;
        }
    }
    
    /**
     * When the last swapped fruit reports, dropStart settles the board.
     */
    public void swapComplete(Fruit reporter) {
        if(swapCount == 0) {
            DLog.i("Swap Callback Error: Count is already zero!");
        } else {
            if(--swapCount == 0) {
                DLog.i("Swap Complete");
                dropStart();
            }
        }
    }
    

    /**
     * Lets every fruit in the playable rows fall into gaps below it, summing the fruit that will
     * report through dropComplete. If nothing moves, matching starts immediately.
     */
    public void dropStart() {
    	
        if(dropCount == 0) {
            DLog.i("Drop Start");
            int cellCount = playStart;
            dropCount = 0;
    		
            for(int iy = startHeight; iy < nextHeight; iy++) {
                for(int ix = 0; ix < cellWidth; ix++) {
                    if(cells[ix][iy] != null && cells[ix][iy].fruit != null) {
                        dropCount += cells[ix][iy].fruit.drop();
                    }
                    cellCount++;
                }
            }
            
            
            if(dropCount == 0) {
                matchStart();
            } else {
	    		subMode = ConsequenceMode.DROP_WAIT;
	    	}

    	} else {
    		DLog.i("Drop Start Error: Count is not zero!");
    	}

    }

    /**
     * Called by each dropping fruit; the last one starts matching.
     */
    public void dropComplete(Fruit reporter) {
        if(dropCount == 0) {
            DLog.i("Drop Callback Error: Count is already zero!");
        } else {
            if(--dropCount == 0) {
                matchStart();
            }
        }
    }
    
    /**
     * Checks every playable fruit for matches and counts the fruit that will report through
     * matchComplete. With no matches the chain multiplier resets and the current mode picks what
     * follows. With matches a sound plays, pitched up by the chain, and goodMultiplier steps up
     * for the next pass.
     */
    private void matchStart() {
        if(matchCount == 0) {
            DLog.i("Match Start");
            int cellCount = playStart;
            int matchedSets = 0;
            boolean playGood = false;
            matchCount = 0;
            
            for(int iy = startHeight; iy < nextHeight; iy++) {
                for(int ix = 0; ix < cellWidth; ix++) {
                 		if(cells[ix][iy] != null && cells[ix][iy].fruit != null) {
        					int thisMatch = cells[ix][iy].fruit.match(true);
					    	if(thisMatch > 0) {
					    		matchCount += thisMatch;
					    		playGood = true;
					    		matchedSets++;
                            }
                        
	                    }
                    cellCount++;
                }
            }
            
            DLog.i("Match Count: " + matchCount + " in mode " + mode);
            if(matchCount == 0) {
           	 
        	     goodMultiplier = 1;

        		// Each mode names the phase that led here: after a swap the next row falls, after
        		// the fall worms jump, after worms the boss acts, after the boss roots grow. Other
        		// modes fall through to the powerup pass.
        		switch(mode) {
        	    	case WORM_WAIT: {
		                 bossStart();
        	    	} break;
            	
        	    	case BOSS_WAIT: {
            	   		rootStart();
            		} break;
            	
            		case SWAP_WAIT: {
                    	fallStart();
                    } break;
			 	
            	   case FALL_WAIT: {
                    	wormStart();
                    } break;  
               	 
				   default: {
					   DLog.i("!! matchStart problem, wrong mode: "+mode);
                        powerupStart();
				   } break;
            	}
               
            } else {
	    		subMode = ConsequenceMode.MATCH_WAIT;
	    		if(playGood) {   			
	    			// Example: multiplier 4 plays the chain sound at pitch 1 + 0.08 = 1.08.
	    			if(goodMultiplier > 1) {
	    	    		SoundManager.playSoundEffect(SoundManager.SFX_CHAIN, 0.0f, 1.0f + (0.02f*goodMultiplier));
	    			} else {
	    	    		SoundManager.playSoundEffect(SoundManager.SFX_MATCH);
	    			}
		            goodMultiplier = incrementMultiplier(goodMultiplier, SCORE_CHAIN_FACTOR);
	    		}
	    	}
        } else {
            DLog.i("Match Start Error: Count is not zero!");
        }
    }
    
    /**
     * 1 jumps straight to factor, and anything else adds factor, e.g. 1, 2, 4, 6 for factor 2.
     */
    public static int incrementMultiplier(int multiplier, int factor) {
    	return multiplier == 1 ? factor : multiplier + factor;
    }
    
    /**
     * Frees fruit that died in the match. In rescue mode a pending loss ends the game at once;
     * otherwise the last callback starts the powerup pass.
     */
    public void matchComplete(Fruit reporter, boolean dead) {
        if(dead) {
        	removeFruit(reporter);
        }
        
		if(playMode == PlayMode.RESCUE_MODE  && playerWillLose)
		    gameOver();
		else {
			
	        if(matchCount == 0) {
	            DLog.i("  Match Callback Error: Count is already zero!");
	        } else {
	            if(--matchCount == 0) {
	            	powerupStart();
	
	            }
	        }
		}
    }

	/**
	 * Triggers every pending powerup in the fruit pool and counts the fruit that will report
	 * through powerupComplete. All fruit are prepared first, then destructive powerups fire before
	 * the others. With nothing to trigger it resets powerupMultiplier and drops the board.
	 */
	private void powerupStart() {
		if(powerupCount == 0) {
            DLog.i("  Powerup Start");
            
			powerupCount = 0;
            
            int i;
            for(i = 0; i < MAX_FRUITS; i++) {
                if(fruits[i] != null) {
                    fruits[i].prePowerup();
                }
            }
            
            for(i = 0; i < MAX_FRUITS; i++) {
                if(fruits[i] != null && fruits[i].isDestructivePowerup()) {
                	powerupCount += fruits[i].powerup();
                }
            }
			
            for(i = 0; i < MAX_FRUITS; i++) {
                if(fruits[i] != null && !fruits[i].isDestructivePowerup()) {
                	powerupCount += fruits[i].powerup();
                }
            }
			
            DLog.i("Powerup Count: " + powerupCount);
			
            if(powerupCount == 0) {
            	powerupMultiplier = 1;
            	dropStart();
			} else {
	    		subMode = ConsequenceMode.POWERUP_WAIT;
	    	}
		} else {
            DLog.i("  Powerup Start Error: Count is not zero!");
		}
    }
    
    /**
     * Frees dead fruit. When the last callback arrives it notifies the row-0 fruit and starts
     * another powerup pass, so powerups set off by this pass also fire. In the tutorial it queues
     * the closing tips and sets position 60.
     */
    public void powerupComplete(Fruit reporter, boolean dead) {
        DLog.i("Powerup Complete: " + powerupCount);
        if(dead) {
        	removeFruit(reporter);
        }
        
        if(powerupCount == 0) {
            DLog.i("  Powerup Callback Error: Count is already zero!");
        } else {
            if(--powerupCount == 0) {
                DLog.i("  Powerup is Complete");
               
				 // A row-0 cell may have no fruit, for example where a rescue level leaves one
				 // empty.
				 for(int i=0;i<cellWidth;i++) {
					 if(cells[i][0].fruit != null)
						 cells[i][0].fruit.potatoPowerupComplete();
				 }
	
            	powerupStart();
            
		        if(playMode == PlayMode.TUTORIAL_MODE)
		        {
					HelpManager.sharedHelpManager().queueTip("tut_hero3");
					HelpManager.sharedHelpManager().queueTip("tut_travel");
		            tutorialPosition=60;
		        }
			}
        }
    }
    
    /**
     * Lets each fruit's worm jump, top row first. The sum of jumps is waited on in WORM_WAIT, and
     * wormComplete calls this again, so worms keep moving in passes. When a pass reports no jump,
     * the finished flags are cleared for the next round and the boss phase starts.
     */
    public void wormStart() {
        if(wormCount == 0) {
            DLog.e("  Worm Start");

            wormCount = 0;
        	float delay = 0;
        	for(int iy = nextHeight-1; iy >= 0; iy--) {
               for(int ix = 0; ix < cellWidth; ix++) {
                    if(cells[ix][iy] != null && cells[ix][iy].fruit != null) {
                        wormCount += cells[ix][iy].fruit.wormJump(delay);
                    }
                }
            }
            
            DLog.i("Worm Count: " + wormCount);
            
            if(wormCount == 0) {

        		//	Reset the finished flag on all worms and continue
            	for(int iy = nextHeight-1; iy >= 0; iy--) {
                   for(int ix = 0; ix < cellWidth; ix++) {
                	   if(cells[ix][iy] != null && cells[ix][iy].fruit != null && cells[ix][iy].fruit.worm != null) {
                		   cells[ix][iy].fruit.worm.isFinished = false;
                	   }
                   }
            	}
            	
            	
                bossStart();                
            } else {
                mode = BoardMode.WORM_WAIT;
            }
        } else {
            DLog.i("  Worm Start Error: Count is not zero!");
        }
    }

    /**
     * Called when a worm is killed. Story counts down the kill quota and flags a win at zero.
     * Invasion counts kills up, gives a life on every 15th kill while lives remain, and retunes
     * difficulty. Either way one fewer worm is alive.
     */
    public void wormDied() {
    	if(playMode == PlayMode.STORY_MODE) {  
            worms.quota = worms.quota > 0 ? worms.quota-1 : 0;
            if(worms.quota == 0) {
            	playerWillWin = true;
            }
    	} else if(playMode == PlayMode.INVASION_MODE) {
            worms.quota++;
          	// Example: the 15th, 30th and 45th kills each add a life.
          	if((worms.quota)%15 ==0 && hp!=0) 
          	   { 
          	    	hp++; 
        
        	    	hpDisplay.setValue(hp);	
          	   }	
            configureWormsForKills(worms.quota); 
            

    	}
        worms.current--;
    	wpDisplay.setValue(worms.quota);	
		wpAnimationStart();
    }

    /**
     * Called when a worm hurts the player: a life is lost with a shake, a red flash and the hit
     * icon, and reaching zero flags a loss. One fewer worm is alive.
     */
    public void wormAttacked() {
		if(hp > 0) {
			hp--;
			Shaker.shakerForTarget(this, 0.5f, CGPoint.ccp(7,7));
			BoardManager.sharedBoardManager().startFlash(ccColor4B.ccc4(255,0,0,255));
			hpAnimationStart();
		}

    	hpDisplay.setValue(hp);	
		if(hp == 0) {
			playerWillLose = true;
		}
        worms.current--;
        
    }
    
    public void wormComplete(Fruit reporter) {
        DLog.i("Worm Complete: " + wormCount);
        if(wormCount == 0) {
            DLog.i("Worm Callback Error: Count is already zero!");
        } else {
            if(--wormCount == 0) {
                DLog.e("  Worm phase is complete");
                wormStart();
            }
        }        
    }   
     
    /**
     * Row-0 cell position raised 2 points, or the origin when the cell is missing.
     */
    public CGPoint getBossPosForColumn(int cx) {
		if(cells[cx][0] != null) {
			return CGPoint.ccpAdd(cells[cx][0].getPosition(), CGPoint.ccp(0,2));
		} else {
			return CGPoint.zero();
		}

    }
    
	/**
	 * Returns 1 or 0 rather than a boolean; hits count only in boss mode with the boss in column
	 * cx.
	 */
	public int probeBossInColumn(int cx) {	
		return (playMode == PlayMode.BOSS_MODE && nephridus.isInColumn(cx) && nephridus.probeHit() ? 1 : 0);
	}
    
	public int probeShakeBossInColumn(int cx, float delay) {	
		return (playMode == PlayMode.BOSS_MODE && nephridus.isInColumn(cx) && nephridus.probeShakeWithDelay(delay) ? 1 : 0);
	}

	public void startShakeBossInColumn(int cx) {		
		if(playMode == PlayMode.BOSS_MODE && nephridus.isInColumn(cx)) {
			nephridus.startShake();
		}
	}
	
	/**
	 * Applies damage of type to the boss when it is in column cx. Returns 1 on a hit; a miss or an
	 * invulnerable boss returns 0.
	 */
	public int bombBossInColumn(int cx, Fruit.GraphicType type, float delay) {
		
		if(playMode != PlayMode.BOSS_MODE) { 
			//	Stop here, boss is inactive
			return 0;
		}
		
		if(nephridus.isInColumn(cx)) {
			if(nephridus.damageFrom(type, delay)) {
				DLog.i("Nephridus attack in column "+cx+" hit! Neph now has "+nephridus.hp+" HP");
				return 1;
			} else {			
				DLog.i("Nephridus attack in column "+cx+" failed. Neph is invulnerable");
			} 
		} else {
			DLog.i("Nephridus attack in column "+cx+" missed");
		}
		
		return 0;
	}
	
	/**
	 * Bombs every other fruit that a falling fruit passes in column between two board heights. The
	 * span is sampled in steps of at most half a cell, so no cell is skipped. Example with
	 * halfSize 22, from 0 to 176: step 175 halves to 87, 43 and 21, sampling 0, 21 and so on to
	 * 168.
	 */
	public void dropFruit(Fruit src, float y1, float y2, int column) {

		int ty = (int) y1;
		int by = (int) y2;
		
		if(y2 > y1) {
			ty = (int) y2;
			by = (int) y1;
		}
		
			
		int step = ty-by-1;
		
		while(step > halfSize) {
			step = step/2;
		}
		
		// A span of one pixel or less still advances by 1, so the loop ends.
		if(step < 1) {
			step = 1;
		}
			
		for(int i = by; i < ty; i+=step) {
			CGPoint point = CGPoint.ccp(cellSize*column,i);
			Cell cell = getCellAtBoardCGPoint(point);
	
			if(cell != null && cell.fruit != null && cell.fruit != src) {
				cell.fruit.dropBombType(src.graphicType, 0.0f);
			}
		}

	}
	
	/**
	 * Lets a fruit be eaten at a board height in column, if a fruit is there.
	 */
	public void eatFruitAtY(float y,int column) {

		CGPoint point = CGPoint.ccp(cellSize*column,y);
		Cell cell = getCellAtBoardCGPoint(point);

		if(cell != null && cell.fruit != null) {
			cell.fruit.eat();
		}

	}
	
	/**
	 * A column counts as empty when its lowest playable cell has no fruit; a bad column returns
	 * false.
	 */
	public boolean isColumnEmpty(int cx) {
		Cell cell = getCellAt(cx,startHeight,false);
		
		if(cell != null) {
			return cell.fruit == null;
		} else {
			return false;
		}
	}
		
    /**
     * Lets the boss act and waits in BOSS_WAIT on the count it returns. Without a boss, or when it
     * does nothing, roots grow next.
     */
    private void bossStart() {
    	if(bossCount != 0) {
            DLog.i("  Boss Start Error: Count is not zero!");
        } else {
    		DLog.i("  Boss Start");
    		if(nephridus != null) {
    			bossCount = nephridus.update();
    		} else {
    			bossCount = 0;
    		}
    		
            DLog.i("Boss Count: " + bossCount);
            if(bossCount == 0) {
            	rootStart();
            } else {
                mode = BoardMode.BOSS_WAIT;
            }
        }
    }
    
   	/**
   	 * When the boss's last action reports, the board drops and is rematched, and matching in
   	 * BOSS_WAIT then moves on to roots.
   	 */
   	public void bossComplete() {
        DLog.i("Boss Complete: " + bossCount);
        if(bossCount == 0) {
            DLog.i("Boss Callback Error: Count is already zero!");
        } else {
            if(--bossCount == 0) {
                DLog.i(" Boss is complete");
                dropStart();
            }
        }
    }
    
    /**
     * Grows roots from the fruit in row 1 and waits in ROOT_WAIT on their count; with none the
     * round ends at once.
     */
    private void rootStart() {
        if(rootCount == 0) {
            DLog.i("  Root Start");
            int cellCount = playStart;
            
            rootCount = 0;
    		
            for(int ix = 0; ix < cellWidth; ix++) {
                if(cells[ix][1] != null && cells[ix][1].fruit != null) {
                    rootCount += cells[ix][1].fruit.rootGrowWithDelay(0.0f);
                }
                cellCount++;
            }
            
            
    		DLog.i("Root Count: " + rootCount);
            if(rootCount == 0) {
                roundEnd();
            } else {
                mode = BoardMode.ROOT_WAIT;
            }
        } else {
            DLog.i("Root Start Error: Count is not zero!");
        }
    }
    
    /**
     * Extra callbacks after the count reaches zero are ignored. The last root to report ends the
     * round.
     */
    public void rootComplete() {
        DLog.i("Root Complete: " + rootCount);
        if(rootCount != 0) {
            if(--rootCount == 0) {
                DLog.i("  Root is complete");
                roundEnd();
            }
        }
    }

    /**
     * Dropping the next row by hand is allowed when the player's turn is idle: not locked, no grow
     * running, not rescue mode, in PLAYER_WAIT and no cell being dragged.
     */
    private boolean dropTouchOK() {
    	return !dropLocked && growCount == 0 && (playMode != PlayMode.RESCUE_MODE) &&  (mode == BoardMode.PLAYER_WAIT) && (touchedCell.x == -1) && (touchedCell.y == -1);
    }
    
    /**
     * Tutorial lock. Every cell is locked and its fruit dimmed except the two given indices, which
     * stay usable and glow. Dropping is blocked. Passing off-grid points locks everything.
     */
    public void lockAllButCell(CGPoint index1, CGPoint index2) {
    	dropLocked = true;
    	for(int y=0; y<MAX_HEIGHT; y++) {
        	for(int x=0; x<MAX_WIDTH;x++) {
        		CGPoint index = CGPoint.ccp(x,y); 
        		if(CGPoint.equalToPoint(index1,index) || CGPoint.equalToPoint(index2,index)) {
        			cells[x][y].setLock(false);
        			if(cells[x][y].fruit != null) {
        				cells[x][y].fruit.setGlow(true);
        			}
        		} else {
        			cells[x][y].setLock(true);
        			if(cells[x][y].fruit != null) {
            			cells[x][y].fruit.setGlow(false);
        			}
        		}
        	} 
    	}
    }
    
    /**
     * Locks every cell but allows dropping, and makes the next-row fruit glow to point at it.
     */
    private void lockAllButDrop() {
    	lockAllButCell(CGPoint.ccp(-1,-1),CGPoint.ccp(-2,-2));
    	dropLocked = false;

    	for(int x=0; x<MAX_WIDTH;x++) {
    		if(cells[x][nextHeight].fruit != null) {
        		cells[x][nextHeight].fruit.setGlow(true);
    		}
    	} 
    }

    /**
     * Unlocks every cell, removes all glows and allows dropping again.
     */
    private void unlockAll() {
    	dropLocked = false;
    	for(int y=0; y<MAX_HEIGHT; y++) {
        	for(int x=0; x<MAX_WIDTH;x++) {
    			cells[x][y].setLock(false);
    			if(cells[x][y].fruit != null) {
        			cells[x][y].fruit.setGlow(false);
    			}
        	} 
    	}
    }

    /**
     * Starts a gesture. The pause button is checked first, then, during the player's turn, the
     * drop strip, then a board cell to drag from. A touch outside any cell or on an untouchable
     * cell clears the drag state. In invasion mode touches outside PLAYER_WAIT are ignored, the
     * pause button included.
     */
    public boolean ccTouchesBegan(MotionEvent event) {

    	if(!myTouchEnabled) {
    		return false;
    	}
		
        
    	// Raw screen coordinates are converted to GL space, where y grows upward like the board.
    	CGPoint location = CCDirector.sharedDirector().convertToGL(CGPoint.ccp(event.getRawX(), event.getRawY()));

       	if(playMode == PlayMode.INVASION_MODE && (mode != BoardMode.PLAYER_WAIT)) {
        	return false;        	
        }
        
    	if(pauseTouchArea != null && (pauseTouched = CGRect.containsPoint(pauseTouchArea,location))) {
    		
    		BAMenuItem.playRandomClick();
    		pauseIcon.setTextureRect(Utils.getRectForFileName("btn_ps_big.png"));

    		return true;
    	}    	

    	if(mode != BoardMode.PLAYER_WAIT) {
    		//	Nothing possible in this mode
    		return false;
    	}
 
    	
       	// The drop strip overlaps the board's top row, so it is tested before the board.
       	if(dropTouchOK() && (dropTouched = CGRect.containsPoint(dropTouchArea,location))) {
    		BAMenuItem.playRandomClick();
    		return true;
    	}
    	

    	if(CGRect.containsPoint(boardArea,location)) {
	    	boardTouched = true;

	    	if(touchedCell.x > -1 && touchedCell.x < cellWidth && touchedCell.y > -1 && touchedCell.y < cellHeight && cells[(int)touchedCell.x][(int)touchedCell.y] != null) {
		    	cells[(int)touchedCell.x][(int)touchedCell.y].setTouchHighlight(false);
	    	}
	    	
			touchStart = location;
			// Board-local point divided by cell size. Example unscaled: a touch at (130, 75)
			// becomes (110, 55), which is cell (2, 1).
			location = CGPoint.ccp(location.x - boardPos.x, location.y - boardPos.y);
			int cx = (int) (location.x / cellSize);
			int cy = (int) (location.y / cellSize);
			touchedCell = CGPoint.ccp(cx,cy);
		
	        //	Bad touch situation
	    	if(touchedCell.x < 0 || touchedCell.x >= cellWidth || touchedCell.y < 0 || touchedCell.y >= cellHeight || 			
	           cells[(int)touchedCell.x][(int)touchedCell.y] == null || !cells[(int)touchedCell.x][(int)touchedCell.y].touchable()) {				

	    		DLog.i("Bad cell value or cell is missing or not touchable");
				touchStart = CGPoint.zero(); 
	    		touchedCell = CGPoint.ccp(-1,-1);
	    	} else {
	    		cells[(int)touchedCell.x][(int)touchedCell.y].setTouchHighlight(true);
	    	}
		}
		
    	return true;
    }
 
    /**
     * Tracks a drag. Leaving PLAYER_WAIT cancels it, and the pause button and drop strip keep
     * their pressed state while the finger is over them. A board drag past dragSize swaps the
     * touched cell in that direction, and a completed swap ends the move. Any result other than
     * failure clears the drag, so one gesture makes at most one swap.
     */
    public boolean ccTouchesMoved(MotionEvent event) {
    	if(!myTouchEnabled) {
    		return false;
    	}

    	CGPoint location = CCDirector.sharedDirector().convertToGL(CGPoint.ccp(event.getRawX(), event.getRawY()));

       	if(playMode == PlayMode.INVASION_MODE && (mode != BoardMode.PLAYER_WAIT)) {
        	return false;
        }
 
    	if(mode != BoardMode.PLAYER_WAIT) {
	    	if(touchedCell.x > -1 && touchedCell.x < cellWidth && touchedCell.y > -1 && touchedCell.y < cellHeight && cells[(int)touchedCell.x][(int)touchedCell.y] != null) {
		    	cells[(int)touchedCell.x][(int)touchedCell.y].setTouchHighlight(false);
	    	}
	    	
    		touchStart = CGPoint.zero();
    		touchedCell = CGPoint.ccp(-1, -1);
    	}
    	
    	if((touchedCell.x == -1 || touchedCell.y == -1) && (pauseTouchArea != null && CGRect.containsPoint(pauseTouchArea,location))) {	
    		if(!pauseTouched) {
	    		BAMenuItem.playRandomClick();
	    		pauseTouched = true;
	    		pauseIcon.setTextureRect(Utils.getRectForFileName("btn_ps_big.png"));
    		}
    		return true;
    	} else {
    		pauseTouched = false;
    		pauseIcon.setTextureRect(Utils.getRectForFileName("btn_ps.png"));
    	}
    	
    	if(dropTouchOK() && CGRect.containsPoint(dropTouchArea,location)) { 			
    		if(!dropTouched) {
    			dropTouched = true;
    		}
    		return true;
    	} else {
    		dropTouched = false;
    	}

		if(touchedCell.x == -1 || touchedCell.y == -1) {
			return false;
		} 

		// Measured from where the drag began, so the threshold is dragSize (22 scaled points, half
		// a cell).
		int dx = (int) (location.x - touchStart.x);
		int dy = (int) (location.y - touchStart.y);
		
		Cell.SwapResult result = Cell.SwapResult.SWAP_FAILED;

		// Horizontal movement is tested first, so a diagonal drag past both thresholds swaps
		// sideways.
		if(dx > dragSize) {					
			result = cells[(int)touchedCell.x][(int)touchedCell.y].swapInDirection(Cell.RIGHT);
		} else if(dx < -dragSize) {					
			result = cells[(int)touchedCell.x][(int)touchedCell.y].swapInDirection(Cell.LEFT);
		} else if(dy > dragSize) {					
			result = cells[(int)touchedCell.x][(int)touchedCell.y].swapInDirection(Cell.UP);
		} else if(dy < -dragSize) {					
			result = cells[(int)touchedCell.x][(int)touchedCell.y].swapInDirection(Cell.DOWN);
		} 
		
		
        if(result == Cell.SwapResult.SWAPPED){
        	playStop();
		}

		if(result != Cell.SwapResult.SWAP_FAILED) {
			SoundManager.playSoundEffect(SoundManager.SFX_SWAP, 0.05f);
			touchStart = CGPoint.zero();
	    	touchedCell = CGPoint.ccp(-1,-1); 
		}
    	return true;
    }

    /**
     * Finishes a gesture. The pause and drop states are recomputed from the release point, the
     * drag highlight is cleared, and a tap that did not begin on the board either pauses or drops
     * the next row. The pause layer appears 0.8 s after the fade-out starts.
     */
    public boolean ccTouchesEnded(MotionEvent event) { 
    	
       	if(!myTouchEnabled) {
    		return false;
    	}

    	CGPoint location = CCDirector.sharedDirector().convertToGL(CGPoint.ccp(event.getRawX(), event.getRawY()));

       	if(playMode == PlayMode.INVASION_MODE && (mode != BoardMode.PLAYER_WAIT)) {
       		pauseTouched = false;
       		dropTouched = false;
        } else {
        	// Pause and drop count only when no cell is being dragged; pause takes precedence over
        	// drop.
        	if(pauseTouchArea != null && (touchedCell.x == -1 || touchedCell.y == -1)) {
	        	pauseTouched = CGRect.containsPoint(pauseTouchArea,location);
	        	if(!pauseTouched && dropTouchOK()) {
	        		dropTouched = CGRect.containsPoint(dropTouchArea,location);
	        	} else {
	        		dropTouched = false;
	        	}
        	} else {
        		pauseTouched = false;
        		dropTouched = false;
        	}
        }
    	
    	if(touchedCell.x > -1 && touchedCell.x < cellWidth && touchedCell.y > -1 && touchedCell.y < cellHeight && cells[(int)touchedCell.x][(int)touchedCell.y] != null) {
	    	
    		cells[(int)touchedCell.x][(int)touchedCell.y].setTouchHighlight(false);
    	}
    	
    	touchStart = CGPoint.ccp(0,0);
    	touchedCell = CGPoint.ccp(-1,-1);

  	
    	// A gesture that began on the board does not also trigger pause or drop.
    	if(!boardTouched) { 		
    		if(pauseTouched) {
				gameVisible(false);
		        schedule("showPauseLayer",0.8f);
    		} else if(dropTouched) { 			
    			if(playMode != PlayMode.RESCUE_MODE && (mode == BoardMode.PLAYER_WAIT)) {
    				playStop();
    				fallStart();
    			}
    		}
    	}

    	boardTouched = false;
    	dropTouched = false;
    	pauseTouched = false;
		pauseIcon.setTextureRect(Utils.getRectForFileName("btn_ps.png"));
    	return true;
    }
    
    /**
     * Treats a strong shake as a drop. Samples are taken at most every 100 ms, and speed is the
     * change in the summed axes per millisecond times 10000. Example: a change of 8.5 over 100 ms
     * gives 850, above the 800 threshold; a change of 1.0 gives 100. The first sample compares
     * against lastUpdate 0, so its huge interval gives a tiny speed.
     */
    public void ccAccelerometerChanged(float x, float y, float z) {
    	if(dropTouchOK()) { 
    		
		    long curTime = System.currentTimeMillis();
		    
		    // only allow one update every 100ms.
		    if ((curTime - lastUpdate) > 100) {
		      long diffTime = (curTime - lastUpdate);
		      lastUpdate = curTime;
		
		      float speed = Math.abs(x+y+z - last_x - last_y - last_z) / diffTime * 10000;
		
		      if (speed > SHAKE_THRESHOLD) {
		    	  if(!dropLocked && (mode == BoardMode.PLAYER_WAIT)) {
		    		  dropShake = true;
		    		  // The drop runs from a scheduled selector rather than inside the sensor
		    		  // callback.
		    		  schedule("dropFruit");
		    	  }
		      }
		      last_x = x;
		      last_y = y;
		      last_z = z;
		    }
    	}
    }
    
    /**
     * Performs the shake drop once: the flag is cleared, the move ends and the next row falls.
     */
    public void dropFruit(float dt) {
 		unschedule("dropFruit");
    	if(dropShake) {
    		dropShake = false;
    		playStop();
            fallStart();
    	}
    }
    
    /**
     * Fires 0.8 s after a pause request, once the board has faded out.
     */
    public void showPauseLayer(float dt) {
    	unschedule("showPauseLayer");
   		pauseLayer.showForPlayMode(playMode);
    }
    
    /**
     * Counts fruit per column over the playable rows and sets highestStack to a tallest column,
     * picked at random on ties. Example: heights 2, 4, 4, 1, 0 pick column 1 or 2.
     */
    public void updateStackData() {
    	for(int ix = 0; ix < cellWidth; ix++) {
    		stackHeight[ix] = 0;
    	}
    	int highestValue = -1;
    	int[] highestStacks = new int[MAX_WIDTH];
    	int highStackNum = 0;
		highestStack = (int) (Math.random() * cellWidth);
    	
        for(int iy = startHeight; iy < nextHeight; iy++) {
            for(int ix = 0; ix < cellWidth; ix++) {
                if(cells[ix][iy] != null && cells[ix][iy].fruit != null) { 
                    stackHeight[ix]++;
                }
            }
        }

    	// highestValue starts at -1, so the first column always becomes a candidate and the list
    	// is never empty.
    	for(int ix = 0; ix < cellWidth; ix++) {
    		if(stackHeight[ix] > highestValue) {
    			highestValue = stackHeight[ix];
    			highStackNum = 0;
    			highestStacks[highStackNum++] = ix;
    		} else if(stackHeight[ix] == highestValue) {
    			highestStacks[highStackNum++] = ix;    			
    		}
    	}
		if(highStackNum > 1) {
			highestStack = highestStacks[(int) (Math.random() * highStackNum)];
		} else {
			highestStack = highestStacks[0];
		}
    }

	/**
	 * Gives child key handlers the first chance. The back key on a running board pauses it (in
	 * invasion only during the player's turn) and is always consumed. On a stopped board it closes
	 * the pause menu or the settings menu. Other keys return false.
	 */
	@Override
	public boolean HandleKeyEvent(KeyEvent event) {
		DLog.i("BoardManager HandleKeyEvent");
		for(CCNode c : getChildren())
		{
			if(c instanceof KeyHandler)
			{
				if(((KeyHandler) c).HandleKeyEvent(event))
					return true;
			}
		}
		if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			// The container runs only while the board is active, so a stopped container means a
			// pause or other overlay is up.
			if(container.isRunning()) // Not pause screen
			{
				
		        if ((playMode != PlayMode.INVASION_MODE) || (mode == BoardMode.PLAYER_WAIT))
		        {
					gameVisible(false);
			        schedule("showPauseLayer",0.8f);
		        }
		        return true;
			}
			else
			{
				//Back button press at pause screen: resume game or leave settings. Anything else
				// that stops the board, such as a level's start tip, keeps it.
				if (pauseLayer.getParent() == null)
				{
					return true;
				}
				if (pauseLayer.pauseMode == PauseLayer.PauseMode.PAUSE_MENU)
				{
					pauseLayer.onUnpauseTap(null);
				}
				else
				{
					SettingsMenu.sharedSettingsMenu().onBackTap(null);
				}
				return true;
			}
		}
		return false;
	}

}
