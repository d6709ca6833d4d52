// Stand-in for the collector framework's message; the host that loads the module provides the real one.
package com.lanretro.lib.msg;

import java.util.Map;

/**
 * One map of fields.
 */
public class Message {
	private final Map<String, Object> fields;

	public Message(Map<String, Object> fields) {
		this.fields = fields;
	}

	public Map<String, Object> fields() {
		return this.fields;
	}
}
