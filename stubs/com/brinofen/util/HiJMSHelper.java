package com.brinofen.util;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiMessageContext;

/**
 * Stand-in for the platform's queue: logs the queue and the message it would put on it.
 */
public class HiJMSHelper {
	private String factory;
	private String queue;

	public void initialize(String factory, String queue) throws HiException {
		this.factory = factory;
		this.queue = queue;
	}

	public void sendMessage(HiMessageContext ctx) throws HiException {
		System.err.println("HiJMSHelper.sendMessage [" + factory + "] [" + queue + "] " + ctx.getCurrentMsg());
	}
}
