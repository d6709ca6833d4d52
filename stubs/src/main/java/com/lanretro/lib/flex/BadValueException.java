// Stand-in for the collector framework's settings error.
package com.lanretro.lib.flex;

/**
 * A value that is missing, empty, of the wrong type or out of range.
 */
public class BadValueException extends RuntimeException {
	public BadValueException(String msg) {
		super(msg);
	}
}
