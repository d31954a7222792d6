package com.brinofen.atc;

import com.brinofen.database.HiDataBaseUtil;
import com.brinofen.exception.HiException;
import com.brinofen.fil.HiFILConstants;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Stand-in for the platform's start of an action: {@code HiRunner <Class>.<method> NAME=VALUE ...}
 * calls com.brinofen.fil.atc.Class.method(args, ctx), commits when it returns, rolls back when it
 * throws, and prints the return value or the HiException. Settings (system properties): fil.db.url
 * (default: the H2 file database ./fildb in Oracle mode, which runs the schema on open),
 * _QUEUE_FACTORY, _QUEUE, NTC_OUT and NTC_SVR (the context parameters).
 */
public class HiRunner {
	public static final String SCHEMA = "RUNSCRIPT FROM 'classpath:/fil-schema.sql'";

	public static void main(String[] argv) throws Exception {
		HiATLParam args = new HiATLParam();
		for (int i = 1; i < argv.length; i++) {
			int eq = argv[i].indexOf('=');
			args.put(argv[i].substring(0, eq), argv[i].substring(eq + 1));
		}
		String url = System.getProperty("fil.db.url", "jdbc:h2:./fildb;MODE=Oracle;INIT=" + SCHEMA);
		try (Connection conn = DriverManager.getConnection(url)) {
			HiMessageContext ctx = newContext(new HiDataBaseUtil(conn));
			try {
				int ret = call(argv[0], args, ctx);
				ctx.getDataBaseUtil().commit();
				System.out.println("RET=" + ret);
			} catch (Exception e) {
				ctx.getDataBaseUtil().rollback();
				if (!(e instanceof HiException))
					throw e;
				System.out.println("HiException " + e.getMessage());
			}
		}
	}

	/** A call's context: a current message, the database and the context parameters. */
	public static HiMessageContext newContext(HiDataBaseUtil db) {
		HiMessageContext ctx = new HiMessageContext();
		ctx.setCurrentMsg(new HiMessage("FIL", "PLTIN0"));
		ctx.setDataBaseUtil(db);
		ctx.setPara("_QUEUE_FACTORY", System.getProperty("_QUEUE_FACTORY", HiFILConstants.ACT_JMS_FACTORY));
		ctx.setPara("_QUEUE", System.getProperty("_QUEUE", HiFILConstants.ACT_JMS_QUEUE));
		ctx.setPara("NTC_OUT", System.getProperty("NTC_OUT"));
		ctx.setPara("NTC_SVR", System.getProperty("NTC_SVR"));
		return ctx;
	}

	/** Calls the action, static or on a new instance, as the platform does. */
	public static int call(String action, HiATLParam args, HiMessageContext ctx) throws Exception {
		int dot = action.indexOf('.');
		Class<?> cls = Class.forName("com.brinofen.fil.atc." + action.substring(0, dot));
		Method method = cls.getMethod(action.substring(dot + 1), HiATLParam.class, HiMessageContext.class);
		Object target = Modifier.isStatic(method.getModifiers()) ? null : cls.getDeclaredConstructor().newInstance();
		try {
			return (Integer) method.invoke(target, args, ctx);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}
}
