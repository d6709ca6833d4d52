// Stand-in for the collector framework's JSON writer, handed to Jackson.
package com.lanretro.lib.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanretro.lib.flex.FlexMap;

import java.io.UncheckedIOException;

public final class Json {
	public static final ObjectMapper MAPPER = new ObjectMapper();

	private Json() {
	}

	public static byte[] toBytes(Object value) {
		try {
			return MAPPER.writeValueAsBytes(value);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The map's raw values, indented.
	 */
	public static String format(FlexMap map) {
		try {
			return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(map.raw());
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}
}
