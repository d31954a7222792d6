package com.brinofen.fil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brinofen.atc.HiRunner;
import com.brinofen.database.HiDataBaseUtil;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessageContext;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.function.Executable;

/** A fresh schema database and call context for each test, and the calls the tests share. */
public abstract class FilTestSupport {
	private static int databases;
	private Connection conn;
	protected HiMessageContext ctx;

	@BeforeEach
	void openDatabase() throws Exception {
		conn = DriverManager.getConnection("jdbc:h2:mem:fil" + (++databases) + ";MODE=Oracle;INIT=" + HiRunner.SCHEMA);
		ctx = HiRunner.newContext(new HiDataBaseUtil(conn));
	}

	@AfterEach
	void closeDatabase() throws Exception {
		conn.close();
	}

	protected static HiATLParam args(String... pairs) {
		HiATLParam args = new HiATLParam();
		for (String pair : pairs)
			args.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		return args;
	}

	/** Calls the action as the runner does and commits. */
	protected int run(String action, String... pairs) throws Exception {
		int ret = HiRunner.call(action, args(pairs), ctx);
		ctx.getDataBaseUtil().commit();
		return ret;
	}

	protected void refused(String code, String action, String... pairs) {
		HiException e = assertThrows(HiException.class, () -> run(action, pairs));
		assertEquals(code, e.getCode(), e.getMessage());
	}

	protected List<HashMap<String, String>> rows(String sql, String... params) throws HiException {
		return ctx.getDataBaseUtil().execQueryBind(sql, params);
	}

	protected String value(String sql, String... params) throws HiException {
		return rows(sql, params).get(0).values().iterator().next();
	}

	protected void exec(String sql, String... params) throws HiException {
		ctx.getDataBaseUtil().execUpdateBind(sql, params);
		ctx.getDataBaseUtil().commit();
	}

	/** The names in order, for listings whose order the file system decides. */
	protected static List<String> sorted(List<String> names) {
		Collections.sort(names);
		return names;
	}

	/** What the call wrote to standard error, where the stand-ins log the calls FIL makes. */
	protected static String stderr(Executable call) throws Throwable {
		PrintStream old = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			call.execute();
		} finally {
			System.setErr(old);
		}
		return out.toString();
	}

	/** The FIL server row that SYS_TYP 0 reads: server, user, remote root and local root. */
	protected void serverRow(String url, String user, String pwd, String objDir, String lclDir) throws HiException {
		exec("INSERT INTO FILTURLCFG (URL_NO,SYS_TYP,SVR_URL,USR_NM,USR_PWD,SYS_CNL,BUS_CNL,FIL_TYP,OBJ_DIR,LCL_DIR)"
				+ " VALUES ('1','0',?,?,?,'FIL','*','0',?,?)", url, user, pwd, objDir, lclDir);
	}

	/** Registers a monitor through MonitorFil and gives its MON_NO. */
	protected String monitor(String... pairs) throws Exception {
		assertEquals(0, run("HiFileMonitor.MonitorFil", pairs));
		return value("SELECT MAX(MON_NO) FROM FILTMONCFG");
	}
}
