package com.sydator.connect.sdk.internal.utils;

import com.sydator.connect.sdk.LoggerLevel;

import java.util.Date;

/**
 * Logger class to facilitate logging outputs using a different logger levels
 * 
 */
public class Logger {

	/**
	 * Has no default value. setLevel must run before the first log call, or outPut dereferences
	 * null.
	 */
	private static LoggerLevel level;
    private static Boolean enabled = true;

    public static Boolean getEnabled() {
        return enabled;
    }

    public static void setEnabled(Boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void setLevel(LoggerLevel newLevel) {
        level = newLevel;
    }
	
	public static LoggerLevel getLevel(){
		return level;
	}
	
	public static void info(Object output) {
		outPut(LoggerLevel.INFO, "", output);
	}
	
	public static void info(String tag, Object output) {
		outPut(LoggerLevel.INFO, tag, output);
	}
	
	public static void debug(Object output) {
		outPut(LoggerLevel.DEBUG, "", output);
	}
	
	public static void debug(String tag, Object output) {
		outPut(LoggerLevel.DEBUG, tag, output);
	}
	
	public static void error(Object output) {
		outPut(LoggerLevel.ERROR, "", output);
	}
		
	public static void error(String tag, Object output) {
		outPut(LoggerLevel.ERROR, tag, output);
	}
		
	private static void outPut(LoggerLevel messageLevel, String tag, Object output) {
		// While enabled, a message prints when its level number is at or below the configured one.
		// Which levels pass depends on the numbers LoggerLevel assigns.
		if (enabled && messageLevel.getLevel() <= level.getLevel()) {
			// The output must be non-null, since toString is called on it.
			System.out.println("["+ new Date() +"]["+messageLevel+"] "+tag+" :" +output.toString());
		}
	}	
}
