package com.brinofen.message;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the platform's message data: a tree of named string nodes.
 */
public class HiETF {
	private final String value;
	private final Map<String, HiETF> children = new LinkedHashMap<String, HiETF>();

	HiETF(String value) {
		this.value = value;
	}

	public HiETF addNode(String name, String value) {
		HiETF node = new HiETF(value);
		children.put(name, node);
		return node;
	}

	public HiETF getChildNode(String name) {
		return children.get(name);
	}

	@Override
	public String toString() {
		return children.isEmpty() ? String.valueOf(value) : children.toString();
	}
}
