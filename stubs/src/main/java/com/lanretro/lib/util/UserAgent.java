// Stand-in for the collector framework's user agent.
package com.lanretro.lib.util;

public final class UserAgent {
	private UserAgent() {
	}

	public static String get() {
		return "collector (Java " + System.getProperty("java.version") + ')';
	}
}
