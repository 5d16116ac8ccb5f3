package com.lorroza.badapples;

public class Config
{
	// Set to true to enable debug messages.
	public static final boolean DEBUG = false;
	
	// Set to true to enable the lite mode.
	public static boolean LITE_VERSION = true;
	/**
	 * Reset to false in every onCreate.
	 */
	public static boolean TITLE_INITIALIZED = false;
	
	// Set to true to unlock all levels.
	public static final boolean UNLOCK_ALL_LEVELS = false;
	
	// Set to true to enable power up testing mode.
	public static final boolean POWERUP_TESTING = false;
}
