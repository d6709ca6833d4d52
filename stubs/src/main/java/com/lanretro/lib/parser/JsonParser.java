// Stand-in for the collector framework's JSON parser, handed to Jackson.
package com.lanretro.lib.parser;

import com.lanretro.lib.util.Json;

import java.io.IOException;

public final class JsonParser {
	private JsonParser() {
	}

	/**
	 * Objects become maps, arrays lists.
	 */
	public static Object parse(byte[] bytes) throws IOException {
		return Json.MAPPER.readValue(bytes, Object.class);
	}
}
