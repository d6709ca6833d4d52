// Stand-in for the collector framework's exception helper.
package com.lanretro.lib.util;

public final class Exceptions {
	private Exceptions() {
	}

	/**
	 * The exception's kind and message, for a person to read.
	 */
	public static String friendlyMessage(Exception e) {
		final String kind = e.getClass().getSimpleName();
		return null == e.getMessage() ? kind : kind + ": " + e.getMessage();
	}
}
