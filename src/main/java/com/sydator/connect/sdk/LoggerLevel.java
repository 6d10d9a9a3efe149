package com.sydator.connect.sdk;

/**
 * Logging enum for setting level of logging.
 *
 */
public enum LoggerLevel {

	/**
	 * No logging
	 */
	NONE(0, "NONE"),

	/**
	 * Information level
	 */
	INFO(1, "INFO"),

	/**
	 * Debug level
	 */
	DEBUG(2, "DEBUG"),

	/**
	 * Error level
	 */
	ERROR(3, "ERROR");

	/**
	 * The numbers run NONE 0, INFO 1, DEBUG 2, ERROR 3, so they equal the declaration order.
	 */
	private final Integer level;

	/**
	 * String representation of the Enum
	 */
	private final String string;

	/**
	 * Initiates the enum
	 * @param level to show/log
	 * @param string representing the logging level
	 */
	private LoggerLevel(Integer level, String string) {
		this.level = level;
		this.string = string;
	}

	/**
	 * Getting the level of the logging
	 * @return the fixed integer value of the logging level
	 */
	public Integer getLevel() {
		return this.level;
	}
	@Override
	public String toString() {
		return string;
	}
}
