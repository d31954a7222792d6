package com.brinofen.message;

import com.brinofen.database.HiDataBaseUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's call context: the current message, the database and the context
 * parameters, which the runner sets.
 */
public class HiMessageContext {
	private HiMessage currentMsg;
	private HiDataBaseUtil dataBaseUtil;
	private final Map<String, Object> paras = new HashMap<String, Object>();

	public HiMessage getCurrentMsg() {
		return currentMsg;
	}

	public void setCurrentMsg(HiMessage msg) {
		currentMsg = msg;
	}

	public HiDataBaseUtil getDataBaseUtil() {
		return dataBaseUtil;
	}

	public void setDataBaseUtil(HiDataBaseUtil db) {
		dataBaseUtil = db;
	}

	public Object getPara(String name) {
		return paras.get(name);
	}

	public void setPara(String name, Object value) {
		paras.put(name, value);
	}

	@Override
	public String toString() {
		return "HiMessageContext [paras=" + paras + ", currentMsg=" + currentMsg + "]";
	}
}
