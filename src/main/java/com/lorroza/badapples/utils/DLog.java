/*
 * Gives the game a logging API with the same method shapes as android.util.Log: d, e, i, v and w,
 * with tag, message and throwable forms. Every method ignores its arguments and returns 1, so
 * calls such as DLog.i in the billing code print nothing.
 */
package com.lorroza.badapples.utils;

public final class DLog {
	/**
	 * These level constants and TAG are not read by any method here.
	 */
	public static final int NOT_DEBUG = 1;
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;
    
    private static final String TAG = "BadApples";
    
    /**
     * Callers still build their message strings before the call, even though the text is
     * discarded.
     */
    public static int d(String msg) {
    	return 1;
    }
    
    public static int d(String tag, String msg) {
    	return 1;
    }
    
    public static int d(String tag, String msg, Throwable tr) {
    	return 1;
    }
    
    public static int e(String msg) {
    	return 1;
    }
    
    public static int e(String tag, String msg) {
    	return 1;
    }
    
    public static int e(String tag, String msg, Throwable tr) {
    	return 1;
    }
    
    public static int i(String msg) {
    	return 1;
    }
    
    public static int i(String tag, String msg) {
    	return 1;
    }
    
    public static int i(String tag, String msg, Throwable tr) {
    	return 1;
    }
    
    public static int v(String msg) {
    	return 1;
    }
    
    public static int v(String tag, String msg) {
    	return 1;
    }
    
    public static int v(String tag, String msg, Throwable tr) {
    	return 1;
    }
     
    public static int w(String msg) {
    	return 1;
    }
     
    public static int w(String tag, String msg) {
    	return 1;
    }
     
    public static int w(String tag, Throwable tr) {
    	return 1;
    }
     
    public static int w(String tag, String msg, Throwable tr) {
    	return 1;
    }   
}
