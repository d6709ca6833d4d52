// Stand-in for the collector framework's typed view over a map; the host provides the real one.
package com.lanretro.lib.flex;

import com.lanretro.lib.msg.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A typed view over a raw map. Every getter reads through rawGet, and each error names the scope
 * and the key.
 */
public class FlexMap {
	private final Map<String, Object> raw;
	private final String scope;

	protected FlexMap(Map<String, Object> raw, String scope) {
		this.raw = raw;
		this.scope = scope;
	}

	public static FlexMap over(Settings settings) {
		return new FlexMap(settings.values(), "settings");
	}

	/**
	 * A parsed JSON value, which must be an object.
	 */
	public static FlexMap over(Object parsed) {
		return of(parsed, "json");
	}

	@SuppressWarnings("unchecked")
	private static FlexMap of(Object value, String scope) {
		if (value instanceof Map) {
			return new FlexMap((Map<String, Object>) value, scope);
		}
		throw new BadValueException(scope + " is not an object");
	}

	public Map<String, Object> raw() {
		return this.raw;
	}

	public String scope() {
		return this.scope;
	}

	protected Object rawGet(String key) {
		return this.raw.get(key);
	}

	public Object get(String key) {
		return rawGet(key);
	}

	private BadValueException bad(String key, String problem) {
		return new BadValueException(this.scope + ": " + key + ' ' + problem);
	}

	private <T> T typed(String key, Class<T> type, T absent) {
		final Object value = rawGet(key);
		if (null == value) {
			return absent;
		}
		if (!type.isInstance(value)) {
			throw bad(key, "must be a " + type.getSimpleName());
		}
		return type.cast(value);
	}

	public String getString(String key) {
		return typed(key, String.class, null);
	}

	public String getRequiredString(String key) {
		final String value = getString(key);
		if (null == value) {
			throw bad(key, "is required");
		}
		return value;
	}

	public String getRequiredStringNonEmpty(String key) {
		final String value = getRequiredString(key);
		if (value.isEmpty()) {
			throw bad(key, "must not be empty");
		}
		return value;
	}

	public int getPositiveInteger(String key, int defaultValue) {
		final Object value = typed(key, Object.class, defaultValue);
		if (!(value instanceof Integer) || (Integer) value <= 0) {
			throw bad(key, "must be a positive integer");
		}
		return (Integer) value;
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return typed(key, Boolean.class, defaultValue);
	}

	/**
	 * An absent list is empty.
	 */
	public <T> List<T> getListOf(String key, Class<T> type) {
		final List<T> result = new ArrayList<>();
		for (Object item : typed(key, List.class, List.of())) {
			if (!type.isInstance(item)) {
				throw bad(key, "must hold only " + type.getSimpleName() + " values");
			}
			result.add(type.cast(item));
		}
		return result;
	}

	/**
	 * Null when absent.
	 */
	public List<FlexMap> getFlexMaps(String key) {
		final List<?> list = typed(key, List.class, null);
		if (null == list) {
			return null;
		}
		final List<FlexMap> result = new ArrayList<>();
		for (Object item : list) {
			result.add(of(item, this.scope + '.' + key + '[' + result.size() + ']'));
		}
		return result;
	}
}
