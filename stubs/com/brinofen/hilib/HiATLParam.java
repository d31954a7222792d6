package com.brinofen.hilib;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the platform's action arguments: names mapped to string values.
 */
public class HiATLParam {
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	public String get(String name) {
		return values.get(name);
	}

	/** 0 when the argument is absent or empty. */
	public int getInt(String name) {
		String value = values.get(name);
		return (value == null || value.isEmpty()) ? 0 : Integer.parseInt(value.trim());
	}

	public void put(String name, String value) {
		values.put(name, value);
	}

	public Map<String, String> toMap() {
		return values;
	}
}
