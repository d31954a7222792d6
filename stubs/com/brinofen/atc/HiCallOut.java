package com.brinofen.atc;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessageContext;

/**
 * Stand-in for the platform's call of another service. The platform routes the current message
 * to the target; here the target and the message are logged and the call answers 0.
 */
public class HiCallOut {
	public static int CallLocal(HiATLParam args, HiMessageContext ctx) throws HiException {
		return call("CallLocal", args, ctx);
	}

	public static int CallThirdService(HiATLParam args, HiMessageContext ctx) throws HiException {
		return call("CallThirdService", args, ctx);
	}

	private static int call(String way, HiATLParam args, HiMessageContext ctx) {
		System.err.println("HiCallOut." + way + " " + args.toMap() + " " + ctx.getCurrentMsg());
		return 0;
	}
}
