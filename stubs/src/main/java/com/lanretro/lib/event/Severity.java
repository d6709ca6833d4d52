// Stand-in for the collector framework's event severities.
package com.lanretro.lib.event;

public enum Severity {
	Unknown(0), Info(1), Warning(2), Major(4), Critical(5);

	public final int value;

	Severity(int value) {
		this.value = value;
	}
}
