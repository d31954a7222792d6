package com.brinofen.message;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the platform's message: head items and a body.
 */
public class HiMessage {
	private final Map<String, Object> head = new LinkedHashMap<String, Object>();
	private Object body;

	public HiMessage(String server, String type) {
		head.put("SDT", server);
		head.put("TYP", type);
	}

	public void setBody(Object body) {
		this.body = body;
	}

	public void setHeadItem(String name, Object value) {
		head.put(name, value);
	}

	public void setType(String type) {
		head.put("TYP", type);
	}

	@Override
	public String toString() {
		return "HiMessage [head=" + head + ", body=" + body + "]";
	}
}
