package com.lorroza.badapples.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.lorroza.badapples.game.objects.SpeechBubble;
import com.lorroza.badapples.utils.cocosplus.CGRectCacheHandler;

import java.text.NumberFormat;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSpriteSheet;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

/**
 * A utility class containing a wide assortment of static methods and variables
 * for various tasks needed throughout the program such as file paths, sizing,
 * formatting, etc. This class consists completely of static elements and is
 * never instantiated.
 */
public class Utils {

	// Directory variables
	public static final String SCENES_PATH = "Image/Sheets/Scenes/";
	public static final String UI_PATH = "Image/Sheets/UI/";
	public static final String OF_GC_PATH = "Image/Sprites/OF_GC/";
	public static final String FONTS_PATH = "Font/";
	public static final String PREVIEW_PATH = "Image/Sprites/Preview/";
	public static final String BUTTONS_PATH = "Image/Sprites/Buttons/";
	public static final String BUTTON_LEVEL_PATH = "Image/Sprites/Buttons/Level Select/";
	public static final String TUTORIAL_PATH = "Image/Sheets/Tutorial/";
	public static final String TITLES_PATH = "Image/Sprites/Titles/";
	public static final String LEVELS_PATH = "Levels/";
	public static final String OTHER_PATH = "Image/Sprites/Other/";
	public static final String BACKGROUNDS_HIGHLAND_ACRES_PATH = "Image/Sprites/Backgrounds/Highland Acres/";
	public static final String BACKGROUNDS_TROPICALA_PATH = "Image/Sprites/Backgrounds/Tropicala/";
	public static final String BACKGROUNDS_BRIGHTBOUGH_PATH = "Image/Sprites/Backgrounds/Brightbough/";
	public static final String BACKGROUNDS_MENUS_PATH = "Image/Sprites/Backgrounds/Menus/";
	public static final String SOUND_UI_PATH = "Sound/UI/";
	public static final String SOUND_GAME_PATH = "Sound/Game/";
	public static final String SOUND_MUSIC_PATH = "Sound/Music/";

	// Device properties that change the size of the screen elements
	// according to the hardware in use
	public static boolean isTablet = false;
	public static boolean isHD = false;
	public static boolean supportsInAppBilling = false;
	public static int multHD;
	public static CGSize screenSize = null;
	private static NumberFormat formatter = NumberFormat
			.getIntegerInstance(Locale.US);

	/**
	 * Initializes properties of the device upon startup
	 */
	public static void init() {
		// Must run before any size, scale or file-name helper, since they all read screenSize and
		// it stays null until here. Any window at least 600 wide counts as a tablet.
		screenSize = CCDirector.sharedDirector().winSize();
		if (screenSize.width >= 600)
			isTablet = true;
		else
			isTablet = false;
	}

	/**
	 * Loads and stores certain device specifications for later retrieval
	 * 
	 * If values are already present, it utilizes those instead of redundantly
	 * getting the information more than once
	 */
	public static void setDeviceSpecifications() {
		// Sets them in order to prevent them from needing to be
		// parsed more than once
		int savedHD = SaveDataHandler.loadIntegerForKey("hd_graphics",
				-1);
		// -1 means no choice has been saved yet. Once 1 or 0 is stored under "hd_graphics", later
		// launches reuse it and skip the GL and model checks. Clearing that key forces a new
		// check.
		if (savedHD == -1) {
			// Calculates the max supported texture size
			int[] maxTextureSize = new int[1];
			// Fills maxTextureSize[0] from the GL driver, so a GL context must already be current.
			// This block also reads screenSize, so init() must have run first.
			CCDirector.gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
			ActivityManager activityManager = (ActivityManager) CCDirector.theApp
					.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memInfo);
			// The memory figures are only logged and play no part in the HD decision.
			DLog.e("Thershold: " + memInfo.threshold / 1000000);
			DLog.e("Max Heap: " + Runtime.getRuntime().maxMemory() / 1000);
			DLog.i("glinfo", "Max texture size = " + maxTextureSize[0]);
			// HD needs both a window at least 480 wide and a 2048 texture limit. For example, a
			// 480-wide window with a 1024 limit stays non-HD.
			if (screenSize.width >= 480 && maxTextureSize[0] >= 2048) // supports 2048
				isHD = true;
			else
				isHD = false;

			// The Milestone is never run in HD
			DLog.i("\n Device: " + Build.DEVICE);
			DLog.i("\n Model (and Product): " + Build.MODEL + " ("
					+ Build.PRODUCT + ")");
			// This model check runs after the size test and overrides it, and the value saved
			// below includes the override.
			if (Build.MODEL.equals("Milestone")) {
				DLog.i("Droid set isHD to false");
				isHD = false;
			}

			SaveDataHandler
					.saveIntegerForKey("hd_graphics", isHD ? 1 : 0);
		} else {
			// Only a stored 1 means HD, so any other stored value except -1 loads as non-HD.
			isHD = savedHD == 1 ? true : false;
		}

		// Set on both paths, so multHD is always 2 for HD and 1 otherwise before
		// SpeechBubble.init() runs.
		multHD = isHD ? 2 : 1;
		SpeechBubble.init();
	}

	/**
	 * Get the retina/non-retina rectangle data, based off the given file name
	 * 
	 * @param fileName
	 *            The frame name within the loaded sprite sheets
	 * @return The CGRect if successful, otherwise null
	 */
	public static CGRect getRectForFileName(String fileName) {
		return getRectForFileName(fileName, null);
	}

	/**
	 * Get the retina/non-retina rectangle data, based off the given file name
	 * 
	 * @param fileName
	 *            The frame name within the sprite sheet
	 * @param sheetID
	 *            The root name of the sheet's plist, or null to search all
	 *            loaded sheets
	 * @return The CGRect if successful, otherwise null
	 */
	public static CGRect getRectForFileName(String fileName, String sheetID) {
		CGRect rect;
		if (sheetID == null) {
			rect = CGRectCacheHandler.rectByName(fileName);
		} else {
			// The sheet key gets the same "-hd" suffix that loadSpriteSheet uses, so it only
			// matches sheets loaded under the current isHD.
			String formattedSheetID = getFileName(sheetID, "plist");
			rect = CGRectCacheHandler.rectByName(fileName, formattedSheetID);
		}
		// Rects are halved unless in HD, so a rect of (100, 50, 64, 32) becomes (50, 25, 32, 16).
		// A new rect is built for this, and a null lookup result passes through as null.
		if (!Utils.isHD && rect != null) {
			rect = CGRect.make(rect.origin.x / 2, rect.origin.y / 2,
					rect.size.width / 2, rect.size.height / 2);
		}
		return rect;
	}

	/**
	 * Gets the retina/non-retina file name based off of the inputed root name
	 * and the specified file type
	 * 
	 * @param imageName The root name of the file not including file type
	 * @param type The file type of the file
	 * @return Returns the full file name with file type included
	 */
	public static String getFileName(String imageName, String type) {
		// For "Menu" and "plist" this gives "Menu-hd.plist" in HD and "Menu.plist" otherwise, so
		// isHD must be settled before any sheet is loaded.
		return isHD ? imageName + "-hd." + type : imageName + "." + type;
	}

	/**
	 * Gets the iPad retina/non-retina file name based off of the inputed root
	 * name and the specified file type
	 * 
	 * @param imageName The root name of the file not including file type
	 * @param type The file type of the file
	 * @return Returns the full file name with file type included
	 */
	public static String getHDFileName(String imageName, String type) {
		return isHD ? imageName + "@iPad." + type : imageName + "." + type;
	}

	/**
	 * Gets the scaling file name of the background image for the specific
	 * device, based off of the specified input
	 * 
	 * @param imageName The root name of the file name without file type
	 * @param type The file type of the specific file
	 * @return The properly formatted background file name
	 */
	public static String getBackgroundFileName(String imageName, String type) {
		// The image is picked by window width only. For example, a width of 720 picks "-300x512"
		// and 480 picks "-240x427".
		return screenSize.width >= 600 ? imageName + "-300x512." + type
				: screenSize.width >= 480 ? imageName + "-240x427." + type
						: imageName + "-160x240." + type;
	}

	/**
	 * Gets the necessary x scaling based off the displayed background used by
	 * `getBackgroundFileName`
	 */
	public static float getBackgroundScaleX() {
		// Divides by the width of the image chosen in getBackgroundFileName. For example, 720 /
		// 300 gives 2.4, and these thresholds must stay in step with that method.
		return screenSize.width >= 600 ? screenSize.width / 300 : screenSize.width >= 480 ? screenSize.width / 240
				: screenSize.width / 160;
	}

	/**
	 * Gets the necessary y scaling based off the displayed background used by
	 * `getBackgroundFileName`
	 */
	public static float getBackgroundScaleY(boolean fullscreen) {
		// The tier is chosen by width but height is what gets divided. In the 480-599 tier, a
		// fullscreen window shorter than 854 uses a fixed 2, so 480x800 gives 2 instead of 800 /
		// 427, about 1.87.
		return screenSize.width >= 600 ? screenSize.height / 512 : screenSize.width >= 480 ? screenSize.height < 854
				&& fullscreen ? 2 : screenSize.height / 427 : screenSize.height / 240;
	}

	/**
	 * Formats an integer value into a string with an extra 0 in front if is
	 * less than 10.
	 * 
	 * @param inputInt The value to format
	 * @return The value as a string of at least two characters
	 */
	public static String getIntPath(int inputInt) {
		return inputInt < 10 ? "0" + inputInt : "" + inputInt;
	}

	/**
	 * @return Gets the centered x coordinate location for the current screen
	 * size.
	 */
	public static int getCenterX() {
		// Truncates, so a width of 481 gives 240.
		return (int) (screenSize.width / 2);
	}

	/**
	 * @return Gets the Y centered coordinate location for the current screen
	 * size.
	 */
	public static int getCenterY() {
		return (int) (screenSize.height / 2);
	}

	/**
	 * @param inputVal
	 *            Used to input a value you want to scale
	 * @return Returns the value scaled by `getPositionScaleMin` as an
	 *         integer
	 */
	public static int getScaledVal(int inputVal) {
		// Uses the smaller axis scale and truncates toward zero, so 10 on a 480x720 window gives
		// 15.
		return (int) (inputVal * getPositionScaleMin());
	}

	/**
	 * @param x
	 *            The default x coordinate
	 * @param y
	 *            The default y coordinate
	 * @return Returns the closest scaled CGPoint based off the given x and y
	 *         values and is not an average of the two scales. This would give
	 *         the closest position when running at a non-standard screen size
	 *         (480x854 android device for example) but may not be good at
	 *         scaling sizes.
	 */
	public static CGPoint getScaledCGPoint(float x, float y) {
		return CGPoint.ccp(getPositionScaleX() * x, getPositionScaleY() * y);
	}

	/**
	 * 
	 * @return Creates the scale ratio for the x axis
	 */
	public static float getScaleX() {
		// HD art is laid out for 768x1024 and other art for 320x480.
		return isHD ? screenSize.width / 768f : screenSize.width / 320f;
	}

	/**
	 * 
	 * @return Creates the scale ratio for the y axis value
	 */
	public static float getScaleY() {
		return isHD ? screenSize.height / 1024f : screenSize.height / 480f;
	}

	/**
	 * @return Returns the lowest value created by either the x and y scale
	 *         values. This will return the lowest value between `getScaleX` and
	 *         `getScaleY`
	 */
	public static float getScaleMin() {
		float scaleX = getScaleX(), scaleY = getScaleY();
		return scaleX < scaleY ? scaleX : scaleY;
	}

	/**
	 * @return Creates and returns the new scale to use for the objects. This
	 *         will return the average of the values from both getScaleX() and
	 *         getScaleY(), adjusted for the device
	 */
	public static float getScale() {
		float scaleX = getScaleX(), scaleY = getScaleY();
		float val = (scaleX + scaleY) / 2;
		// Only the first matching branch applies. A non-HD 320x480 window averages to 1.0 and then
		// returns 0.96.
		if (screenSize.width >= 600 && isHD)
			val *= 1.028f;
		else if (screenSize.width >= 480 && isHD)
			val *= 1.025f;
		else if (screenSize.width == 480 && screenSize.height == 854 && !isHD)
			val *= .94f;
		else if (!isHD)
			val *= .96f;

		return val;
	}

	/**
	 * 
	 * @return Returns the lowest value created by either the x and y position
	 *         scale values. This will return the lowest value between
	 *         `getPositionScaleX` and `getPositionScaleY`
	 */
	public static float getPositionScaleMin() {
		float scaleX = getPositionScaleX(), scaleY = getPositionScaleY();
		return scaleX < scaleY ? scaleX : scaleY;
	}

	/**
	 * @return Creates and returns the new scale to use in positioning the
	 *         objects. This will return the average of the values from both
	 *         getPositionScaleX() and getPositionScaleY()
	 */
	public static float getPositionScale() {
		float scaleX = getPositionScaleX(), scaleY = getPositionScaleY();
		return (scaleX + scaleY) / 2;
	}

	/**
	 * 
	 * @return Creates the scale ratio for the x position axis
	 */
	public static float getPositionScaleX() {
		// Position scales ignore isHD and always map from a 320x480 layout. A 480x800 window gives
		// 1.5 on x and about 1.667 on y.
		return screenSize.width / 320.0f;
	}

	/**
	 * 
	 * @return Creates the scale ratio for the y position axis
	 */
	public static float getPositionScaleY() {
		return screenSize.height / 480.0f;
	}

	/**
	 * 
	 * @return Returns a version of the input size scaled by
	 *         `getPositionScale` on both axes
	 */
	public static CGSize getScaledSize(int x, int y) {
		// Both axes use the same averaged factor, so the input's aspect ratio is kept.
		return CGSize.make(x * getPositionScale(), y * getPositionScale());
	}

	/**
	 * @return Gets the width of the screen for the used device
	 */
	public static float getScaledWidth() {
		// Returns the raw window width with no factor applied.
		return screenSize.width;
	}

	/**
	 * @return Gets the height of the screen for the used device
	 */
	public static float getScaledHeight() {
		return screenSize.height;
	}

	/**
	 * @param x_coord
	 *            The input or default x coordinate location you want to scale.
	 * @return Returns the x value scaled by `getPositionScaleX`
	 */
	public static float getScaledX(float x_coord) {
		return getPositionScaleX() * x_coord;
	}

	/**
	 * @param y_coord
	 *            The input or default y coordinate location you want to scale.
	 * @return Returns the y value scaled by `getPositionScaleY`
	 */
	public static float getScaledY(float y_coord) {
		return getPositionScaleY() * y_coord;
	}

	/**
	 * Loads the rects of the specified sprite sheet from its plist file if
	 * they are not loaded yet
	 * 
	 * @param fileName the unique root name for the graphics files in use
	 */
	public static void loadSpriteSheet(String fileName) {
		String fName = getFileName(fileName, "plist");
		// Keyed by the resolution-specific plist name, so a second load of the same sheet is
		// skipped.
		if (!CGRectCacheHandler.sharedRectCacheHandler().hasRects(fName))
			CGRectCacheHandler.sharedRectCacheHandler().addRects(fName);
	}

	/**
	 * Removes a sprite sheet from memory stores in the specified file
	 * 
	 * @param fileName The unique root name for the graphics files in use
	 */
	public static void unloadSpriteSheet(String fileName) {
		// Drops every texture that is currently unused, not just this sheet's. The rect key must
		// be built under the same isHD as at load time.
		CCTextureCache.sharedTextureCache().removeUnusedTextures();
		String fName = getFileName(fileName, "plist");
		CGRectCacheHandler.sharedRectCacheHandler().removeRects(fName);
	}

	/**
	 * Creates a frame for the animation using the frame number provided
	 * 
	 * @param anim The CCAnimation to add the frame to
	 * @param spriteSheet The sprite sheet from which the animation is part of
	 * @param animName The name of the animation file not including the file type
	 * @param animNumber The frame number of the current frame
	 */
	public static void addFrameToAnim(CCAnimation anim,
			CCSpriteSheet spriteSheet, String animName, int animNumber) {
		// For "walk" and frame 3 this gives "walk03.png", looked up across all loaded sheets.
		String frameName = animName + getIntPath(animNumber) + ".png";
		anim.addFrame(spriteSheet.getTexture(),
				getRectForFileName(frameName));
	}

	/**
	 * Creates a frame for the animation in the specified sprite sheet using the
	 * frame name provided
	 * 
	 * @param anim The CCAnimation to add the frame to
	 * @param spriteSheet The sprite sheet from which the animation is part of
	 * @param fileName The name of the animation file including the file type
	 */
	public static void addFrameToAnim(CCAnimation anim,
			CCSpriteSheet spriteSheet, String fileName) {
		anim.addFrame(spriteSheet.getTexture(),
				getRectForFileName(fileName));
	}

	/**
	 * Centers the specified rect on its own middle and resizes it in place
	 * 
	 * @param rect The CGRect we want to center and resize
	 * @param newSize The new size that we want this CGRect to equal
	 * @return The same CGRect, with its new size and origin
	 */
	private static CGRect getSwatchFromRect(CGRect rect, float newSize) {
		// Changes the rect that is passed in, so callers that need the original must pass a copy.
		// For example, origin (10, 20) with size 7x5 and a new size of 1 moves to (13, 22).
		rect.origin.x += Math.floor(rect.size.width / 2)
				- Math.floor(newSize / 2);
		rect.origin.y += Math.floor(rect.size.height / 2)
				- Math.floor(newSize / 2);
		rect.size = CGSize.make(newSize, newSize);
		return rect;
	}

	/**
	 * Centers the specified rect on its own middle and resizes it in place
	 * to 1x1
	 * 
	 * @param rect The CGRect we want to center and resize to a 1x1
	 * pixel size
	 * @return The same CGRect, with its new size and origin
	 */
	public static CGRect getSwatchFromRect(CGRect rect) {
		return getSwatchFromRect(rect, 1);
	}

	/**
	 * @param number The number to be formatted to the proper US String value
	 * @return String containing the formatted number
	 */
	public static String makeNumberString(int number) {
		// Always uses US grouping regardless of device locale, so 1234567 becomes "1,234,567".
		return formatter.format(number);
	}

	/**
	 * Creates a string containing the time with all the numbers correctly
	 * formatted on either side of the colons. This does not include a period at
	 * the end.
	 * 
	 * @param seconds The number of seconds from which to generate the string
	 * from
	 * @return An hh:mm:ss formatted time string
	 */
	public static String makeTimeString(int seconds) {
		String hours;
		// For example, 3725 seconds splits into 1 h, 2 min and 5 s, giving "01:02:05". Hours of
		// 1000 or more get grouping commas, as in "1,000:00:00".
		int minutes = seconds / 60;
		int sec = seconds % 60;
		int mins = minutes % 60;
		int hr = minutes / 60;
		if (hr < 10)
			hours = Utils.getIntPath(hr);
		else
			hours = Utils.makeNumberString(hr);
		return hours + ":" + Utils.getIntPath(mins) + ":"
				+ Utils.getIntPath(sec);
	}
}
