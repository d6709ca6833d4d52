// Stand-in for the collector framework's settings; the host that loads the module provides the real one.
package com.lanretro.lib.msg;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

/**
 * The collector's settings: a map of values and the home folder.
 */
public class Settings {
	private final Map<String, Object> values;
	private final Path home;

	public Settings(Map<String, Object> values, Path home) {
		this.values = values;
		this.home = home;
	}

	public Map<String, Object> values() {
		return this.values;
	}

	public Optional<Path> home() {
		return Optional.ofNullable(this.home);
	}
}
