// Stand-in for the collector framework's streaming JSON parser, handed to Jackson.
package com.lanretro.lib.parser;

import com.lanretro.lib.util.Json;

import java.io.IOException;
import java.io.InputStream;

public final class JsonStreamParser {
	private JsonStreamParser() {
	}

	/**
	 * Objects become maps, arrays lists.
	 */
	public static Object parse(InputStream in) throws IOException {
		return Json.MAPPER.readValue(in, Object.class);
	}
}
