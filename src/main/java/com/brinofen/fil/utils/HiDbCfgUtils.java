/*
 * Static helpers read and write the file-transfer configuration tables through the database
 * utility carried by a HiMessageContext. They cover URL settings (FILTURLCFG), monitor records
 * (FILTMONCFG) with their per-file control parameters (FILTCTLPRA), action settings (FILTACTCFG,
 * FIL_ACT_CFG) and the operation journal (FILTOPRJRN). Writers bind every value as text through
 * toBindParams and report 0 for success or -1 for failure, while readers hand back row maps keyed
 * by column name. A monitor row and its control rows share one number, stored as MON_NO in
 * FILTMONCFG and MON_FNO in FILTCTLPRA, and getMonFileCtrlParam joins them back on it. Only
 * insertToJrn commits; it draws its journal number from getUniqueNo.
 */
package com.brinofen.fil.utils;

import com.brinofen.database.HiDataBaseUtil;
import com.brinofen.exception.HiException;
import com.brinofen.fil.HiFILConstants;
import com.brinofen.fil.HiFILMessageCode;
import com.brinofen.fil.entity.HiFilActCfg;
import com.brinofen.fil.entity.HiFilCtlPra;
import com.brinofen.fil.entity.HiFilMonCfg;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessageContext;
import com.brinofen.util.HiDateUtils;
import com.brinofen.util.HiICSProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

public class HiDbCfgUtils {


    /**
     * description: According to fil-cfg, query the url config information
     * @param ctx HiMessageContext
     * @param strSysTyp system type; "0" selects the server config (SYS_CNL 'FIL', BUS_CNL '*')
     * @param strSysCnl The parameter "strSysCnl" is used when "strSysTyp" is not "0".
     * @param strBusCnl The parameter "strBusCnl" is used when "strSysTyp" is not "0".
     * @param strFilTyp file type
     * @return HashMap<String, String>
     * @throws HiException
     */
	public static HashMap<String, String> getUrlCfgByCNL(HiMessageContext ctx,
			String strSysTyp, String strSysCnl, String strBusCnl,
			String strFilTyp) throws HiException {
		// The logger is bound to the context's current message, so log lines from these helpers
		// land with that message's log output.
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		HashMap<String, String> cfgInfo = null;
		String[] bindParams;

		String strSql = "SELECT URL_NO,SYS_TYP,SVR_URL,USR_NM,USR_PWD,PRA_EXT,"
				+ "SYS_CNL,BUS_CNL,FIL_TYP,OBJ_DIR,SND_DIR,RCV_DIR,LCL_DIR,LCL_BAK,RMK"
				+ " FROM FILTURLCFG WHERE ";
		// strSysTyp must not be null, since equals is called on it; the server-type branch fixes
		// SYS_CNL to 'FIL' and BUS_CNL to '*', so strSysCnl and strBusCnl are ignored and only two
		// values are bound.
		if (strSysTyp.equals(HiFILConstants.SERVER_TYPE_FIL)) {
			strSql += " SYS_TYP=? and SYS_CNL='FIL' and FIL_TYP=? and BUS_CNL='*'";
			bindParams = new String[] { strSysTyp, strFilTyp };
		} else {
			// The bind order SYS_TYP, SYS_CNL, FIL_TYP, BUS_CNL must match the placeholder order
			// in this clause, which is why strFilTyp sits before strBusCnl in the array.
			strSql += " SYS_TYP=? and SYS_CNL=? and FIL_TYP=? and BUS_CNL=? ";
			bindParams = new String[] { strSysTyp, strSysCnl, strFilTyp,
					strBusCnl };
		}
		if (log.isInfoEnabled()) {
			log.info("getUrlCfgByCNL :  " + strSql);
		}
		// Only the first returned row is used; the query has no ORDER BY, so if several rows
		// match, SQL does not fix which one comes first.
		List<?> list = dbUtil.execQueryBind(strSql, bindParams);
		if (list == null || list.size() == 0) {
			if (log.isInfoEnabled())
				log.info("getUrlCfgByCNL: [RECORD=0]");
		} else {
			cfgInfo = (HashMap<String, String>) list.get(0);
			// The row is copied before masking so that the map returned to the caller keeps the
			// real USR_PWD value.
			if (log.isInfoEnabled()) {
				// 日志中不输出密码
				HashMap<String, String> logCfg = new HashMap<String, String>(cfgInfo);
				logCfg.put("USR_PWD", "******");
				log.info("getUrlCfgByCNL result=  " + logCfg);
			}
		}
		// Null is returned when no row matches, so callers must check before reading keys.
		return cfgInfo;
	}

	/**
	 * Returns LCL_DIR of the server row (SYS_TYP '0', SYS_CNL 'FIL', BUS_CNL '*'), turning a
	 * relative path into one under the work directory; an empty string comes back when there is no
	 * row or the column is null.
	 */
	public static String getFilSvrLocalPath(HiMessageContext ctx)
			throws HiException {
		String strLclDir = "";
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		try {
			StringBuffer sqlCmd = new StringBuffer(
					"SELECT LCL_DIR from FILTURLCFG ");
			sqlCmd.append(" where SYS_TYP='0' and SYS_CNL='FIL'");
			sqlCmd.append(" and BUS_CNL='*'");

			// 执行查询语句
			List<?> list = dbUtil.execQueryBind(sqlCmd.toString(),
					new String[] {});
			if (list != null && list.size() > 0) {
				HashMap<String, String> cfgInfo = (HashMap<String, String>) list
						.get(0);
				// defaultString turns a null column into "", so the length check below cannot
				// throw.
				strLclDir = StringUtils.defaultString(cfgInfo.get("LCL_DIR"));
			}

			// An empty directory stays empty rather than becoming the bare work directory; for
			// example LCL_DIR "data/fil" with work directory "/app" becomes "/app" + separator +
			// "data/fil".
			if (strLclDir.length() > 0 && !HiVfsUtils.isAbsolutePath(strLclDir)) {// 相对路径
				strLclDir = HiICSProperty.getWorkDir() + SystemUtils.FILE_SEPARATOR
						+ strLclDir;
			}
			return strLclDir;
		} catch (Exception e) {
			if (log.isInfoEnabled()) {
				log.info("getFilSvrLocalPath error: " + e.getLocalizedMessage());
			}
			throw new HiException(HiFILMessageCode.FIL_DB_EXCEPTION, e.getMessage(), e);
		}
	}

	// number generation
	public static String getUniqueNo(HiMessageContext ctx) throws HiException {
		HiDataBaseUtil db = ctx.getDataBaseUtil();
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());

		// The next value of sequence PUBSIDN is read through dual; the alias ID is the key used to
		// pull it out of the returned row map.
		HashMap<String, String> map = db
				.readRecord("select PUBSIDN.NEXTVAL ID from dual");
		String strNo = map.get("ID");

		// A missing ID raises FIL_ERR_GETUNIQUENO, so callers never receive a null number.
		if (null == strNo) {
			if (log.isInfoEnabled()) {
				log.info("getUniqueNo: [ID=" + strNo + "]");
			}
			throw new HiException(HiFILMessageCode.FIL_ERR_GETUNIQUENO, strNo);
		}
		return strNo;
	}

	/**
	 * Looks up a monitor by the MON_KEY entry of mapInfo and returns its MON_NO, or "" when none
	 * exists.
	 */
	public static String checkIsSameRequest(HiMessageContext ctx,
			HashMap<String, String> mapInfo) throws HiException {
		HiDataBaseUtil db = ctx.getDataBaseUtil();
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		String strMonKey = "";
		String strMonCfgNo = "";
		HashMap<String, String> cfgInfo = null;

		strMonKey = mapInfo.get("MON_KEY");
		StringBuffer sqlCmd = new StringBuffer("SELECT MON_NO from FILTMONCFG ");
		sqlCmd.append(" where MON_KEY=?");

		if (log.isInfoEnabled()) {
			log.info("checkIsSameRequest: execQueryBind {" + sqlCmd.toString()
					+ "}");
		}
		List<?> list = db.execQueryBind(sqlCmd.toString(),
				new String[] { strMonKey });

		if (list != null && list.size() > 0) {
			cfgInfo = (HashMap<String, String>) list.get(0);
			// If several monitors share the key, only the first returned row's number is reported.
			strMonCfgNo = cfgInfo.get("MON_NO");
		}
		if (log.isInfoEnabled())
			log.info("checkIsSameRequest: MON_NO=" + strMonCfgNo);
		return strMonCfgNo;
	}

	/**
	 * Inserts one FILTCTLPRA row for each non-null control parameter of the monitor, each keyed by
	 * the monitor number in MON_FNO; nothing is committed here.
	 */
	public static int insertFileCtrlParam(HiMessageContext ctx,
			HiFilMonCfg inMonCfg) throws HiException {
		HiDataBaseUtil db = ctx.getDataBaseUtil();
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());

		ArrayList<HiFilCtlPra> filCtlList = inMonCfg.getFilCtlPraList();
		HiFilCtlPra filCtlPra = null;
		int len = filCtlList.size();
		StringBuffer sqlCmd = null;
		int nRet = 0;

		// 具体监控文件的处理参数
		for (int i = 0; i < len; i++) {
			filCtlPra = filCtlList.get(i);
			if (filCtlPra == null)
				continue;
			sqlCmd = new StringBuffer("INSERT INTO FILTCTLPRA (");
			sqlCmd.append("MON_FNO,REG_TM,SYS_DT,LCL_NM,LCL_MATCH,LCL_TDFLAG,LCL_FILLIST,LCL_TMPLIST");
			sqlCmd.append(",CTL_ACTTM,CTL_INTERVAL,CTL_PROC,CTL_FAILS,CTL_MAX");
			sqlCmd.append(") VALUES");
			sqlCmd.append("(");
			sqlCmd.append("?,?,?,?,?,?,?,?,?,?,?,?,?");
			sqlCmd.append(")");
			// Thirteen values are bound in the same order as the thirteen columns listed above;
			// changing one list requires changing the other.
			String[] bindParams = toBindParams(inMonCfg.getMonCfgNo(),
					filCtlPra.getRegTm(), filCtlPra.getSysDt(),
					filCtlPra.getLclNm(), filCtlPra.getLclMatch(),
					filCtlPra.getLclTdFlag(), filCtlPra.getLclFilList(),
					filCtlPra.getLclTmpList(), filCtlPra.getCtlActTm(),
					filCtlPra.getCtlInterval(), filCtlPra.getCtlProc(),
					filCtlPra.getCtlFails(), filCtlPra.getCtlMax());

			if (log.isInfoEnabled())
				log.info("insertFileCtrlParam:   " + sqlCmd.toString());

			nRet = db.execUpdateBind(sqlCmd.toString(), bindParams);
			// The first insert that affects no row ends the loop with -1, and rows inserted before
			// it are neither removed nor rolled back by this method.
			if (nRet <= 0)
				return -1;
		}

		// An empty list, or one holding only nulls, leaves nRet at 0 and so yields -1, not
		// success.
		return ((nRet > 0) ? 0 : -1);
	}

	/**
	 * Inserts the monitor record itself; its 26 columns and 26 bound values are kept in matching
	 * order, and the result is 0 when a row was written, else -1.
	 */
	public static int insertMonCtrlParam(HiMessageContext ctx,
			HiFilMonCfg inMonCfg) throws HiException {
		HiDataBaseUtil db = ctx.getDataBaseUtil();
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		int nRet = 0;

		// monitor cfg table
		StringBuffer sqlCmd = new StringBuffer("INSERT INTO FILTMONCFG  (");
		sqlCmd.append("MON_NO,MON_TYP,MON_DESC,SYS_CNL,BUS_CNL,FIL_TYP,FIL_ALL_CNT,FIL_NOW_CNT,FIL_MERGE,FIL_MERGENM");
		sqlCmd.append(",FIL_BAK,FIL_MATCH,FIL_TMOUT,NOTIFY_FLAG,MON_STS,MON_KEY,OPR_MTH,OPR_FLAG,OPR_PRIORITY,MON_REGTM,SYS_DT");
		sqlCmd.append(",SVR_URL,USR_NM,USR_PWD,OBJ_DIR,OBJ_EXTDIR");
		sqlCmd.append(") VALUES");
		sqlCmd.append("(");
		sqlCmd.append("?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?");
		sqlCmd.append(")");
		String[] bindParams = toBindParams(inMonCfg.getMonCfgNo(),
				inMonCfg.getMonType(), inMonCfg.getMonDesc(),
				inMonCfg.getSysCnl(), inMonCfg.getBusCnl(),
				inMonCfg.getFilType(), inMonCfg.getFilAllCnt(),
				inMonCfg.getFilNowCnt(), inMonCfg.getFilMerge(),
				inMonCfg.getFilMergeNm(), inMonCfg.getFilBak(),
				inMonCfg.getFilMatch(), inMonCfg.getFilTmOut(),
				inMonCfg.getNotifyFlag(), inMonCfg.getMonSts(),
				inMonCfg.getMonKey(), inMonCfg.getOprMth(),
				inMonCfg.getOprFlag(), inMonCfg.getOprPriority(),
				inMonCfg.getMonRegTm(), inMonCfg.getSysDt(),
				inMonCfg.getSvrUrl(), inMonCfg.getUsrNm(),
				inMonCfg.getUsrPwd(), inMonCfg.getObjDir(),
				inMonCfg.getObjExtDir());
		if (log.isInfoEnabled())
			log.info("insertMonCtrlParam:   " + sqlCmd.toString());
		nRet = db.execUpdateBind(sqlCmd.toString(), bindParams);

		return ((nRet > 0) ? 0 : -1);
	}

	/**
	 * Updates the editable monitor fields, then the control settings taken from the first control
	 * parameter; nothing is committed here.
	 */
	public static int updateMonFileCtrlParam(HiMessageContext ctx,
			HiFilMonCfg inMonCfg) throws HiException {
		HiDataBaseUtil db = ctx.getDataBaseUtil();
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		int nRet = 0;

		// Monitor control
		StringBuffer sqlCmd = new StringBuffer("UPDATE FILTMONCFG SET ");
		sqlCmd.append("MON_DESC=?,");
		sqlCmd.append("FIL_MERGE=?,");
		sqlCmd.append("FIL_MERGENM=?,");
		sqlCmd.append("FIL_BAK=?,");
		sqlCmd.append("FIL_TMOUT=?,");
		sqlCmd.append("NOTIFY_FLAG=?,");
		sqlCmd.append("OPR_PRIORITY=?,");
		sqlCmd.append("SVR_URL=?, ");
		sqlCmd.append("USR_NM=?, ");
		sqlCmd.append("USR_PWD=?, ");
		sqlCmd.append("OBJ_DIR=?, ");
		sqlCmd.append("OBJ_EXTDIR=? ");
		sqlCmd.append("WHERE MON_NO=?");
		// The monitor number is bound last because it fills the placeholder in the WHERE clause.
		String[] monBindParams = toBindParams(inMonCfg.getMonDesc(),
				inMonCfg.getFilMerge(), inMonCfg.getFilMergeNm(),
				inMonCfg.getFilBak(), inMonCfg.getFilTmOut(),
				inMonCfg.getNotifyFlag(), inMonCfg.getOprPriority(),
				inMonCfg.getSvrUrl(), inMonCfg.getUsrNm(),
				inMonCfg.getUsrPwd(), inMonCfg.getObjDir(),
				inMonCfg.getObjExtDir(), inMonCfg.getMonCfgNo());

		if (log.isDebugEnabled())
			log.debug("UpdateMonFileCtrlParam SQL(Monitor control) = "
					+ sqlCmd.toString());
		nRet = db.execUpdateBind(sqlCmd.toString(), monBindParams);

		// refer to the first record
		ArrayList<HiFilCtlPra> filCtlList = inMonCfg.getFilCtlPraList();
		HiFilCtlPra filCtlPra = null;
		// The control update runs only when the monitor update hit a row and the list is
		// non-empty; nRet is reset to -1 so a null first element reports failure, while a null or
		// empty list leaves the result to the monitor update alone.
		if (nRet > 0 && filCtlList != null && filCtlList.size() > 0) {
			filCtlPra = filCtlList.get(0);
			nRet = -1;
			if (filCtlPra != null) {
				// File control parameters
				sqlCmd = new StringBuffer("UPDATE FILTCTLPRA SET ");
				sqlCmd.append("LCL_TDFLAG=?, ");
				sqlCmd.append("CTL_INTERVAL=?, ");
				sqlCmd.append("CTL_MAX=? ");
				// The WHERE clause matches every control row of the monitor, so the first
				// element's flag, interval and maximum are applied to all of them.
				sqlCmd.append("WHERE MON_FNO=?");
				String[] ctlBindParams = toBindParams(
						filCtlPra.getLclTdFlag(), filCtlPra.getCtlInterval(),
						filCtlPra.getCtlMax(), inMonCfg.getMonCfgNo());
				if (log.isDebugEnabled())
					log.debug("UpdateMonFileCtrlParam (File Control) SQL: "
							+ sqlCmd.toString());
				nRet = db.execUpdateBind(sqlCmd.toString(), ctlBindParams);
			}
		}

		return ((nRet > 0) ? 0 : -1);
	}

	/**
	 * Selects monitors by operation type and returns a map from monitor number to config; the map
	 * is never null, and a failure part-way leaves it partly filled.
	 */
	public static HashMap<String, HiFilMonCfg> getMonFileCtrlParam(
			HiMessageContext ctx, String oprType) {
		HiDataBaseUtil db = ctx.getDataBaseUtil();
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		StringBuffer sqlCmd = new StringBuffer("SELECT ");
		// The control-row filters sit inside the ON clause of a left join, so a monitor with no
		// qualifying control row still comes back, with null control columns; only the WHERE
		// clause filters monitors.
		sqlCmd.append("a.*,b.* from FILTMONCFG a left join FILTCTLPRA b on (a.MON_NO=b.MON_FNO ");
		// GET and PUT accept control states '0' and '1', or '3' while CTL_FAILS is below CTL_MAX;
		// FIL drops state '1'; any other type closes the ON clause bare and picks monitors whose
		// MON_STS is not '0' and whose NOTIFY_FLAG is '0'.
		if (HiFILConstants.MON_TYP_GET.equals(oprType)) {
			sqlCmd.append(" and  (b.CTL_PROC='0' or b.CTL_PROC='1' or  (b.CTL_PROC='3' and b.CTL_FAILS < b.CTL_MAX)  ) ) ");
			sqlCmd.append(" where a.MON_STS='0' and a.MON_TYP='GET' ");
		} else if (HiFILConstants.MON_TYP_PUT.equals(oprType)) {
			sqlCmd.append(" and  (b.CTL_PROC='0' or b.CTL_PROC='1' or  (b.CTL_PROC='3' and b.CTL_FAILS < b.CTL_MAX)  ) ) ");
			sqlCmd.append(" where a.MON_STS='0' and a.MON_TYP='PUT' ");
		} else if (HiFILConstants.MON_TYP_FIL.equals(oprType)) {
			sqlCmd.append(" and ( b.CTL_PROC='0' or (b.CTL_PROC='3' and b.CTL_FAILS < b.CTL_MAX) ))");
			sqlCmd.append(" where a.MON_STS='0' and a.MON_TYP='FIL' ");
		} else {
			sqlCmd.append(" ) where a.MON_STS!='0' and a.NOTIFY_FLAG='0' ");
		}

		if (log.isInfoEnabled()) {
			log.info("getMonFileCtrlParam: execQueryBind {" + sqlCmd.toString()
					+ "}");
		}

		String strMonCfgNo = "";
		HiFilMonCfg monFileCfg = null;
		HiFilMonCfg tmpMonFileCfg = null;
		HiFilCtlPra filCtlPra = null;
		HashMap<String, String> cfgInfo = null;
		ArrayList<HiFilCtlPra> filCtlPraList = null;
		ArrayList<HiFilCtlPra> tmpFilCtlPraList = null;
		HashMap<String, HiFilMonCfg> monFileCfgMap = new HashMap<String, HiFilMonCfg>();
		try {
			List<?> list = db.execQueryBind(sqlCmd.toString(),
					new String[] {});
			if (list != null && list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					cfgInfo = (HashMap<String, String>) list.get(i);
					monFileCfg = HiVfsUtils
							.convertToMonCfgByMap(ctx,cfgInfo);
					// Rows that cannot be turned into a monitor, or that lack a monitor number,
					// are skipped instead of stored under an empty key.
					if (monFileCfg == null
							|| StringUtils.isEmpty(monFileCfg.getMonCfgNo())) {
						if (log.isInfoEnabled())
							log.info("getMonFileCtrlParam: monFileCfg is Null");
						continue;
					}
					if (log.isDebugEnabled())
						log.debug("getMonFileCtrlParam: monFileCfg {"
								+ monFileCfg.toString() + "}");

					strMonCfgNo = monFileCfg.getMonCfgNo();
					filCtlPraList = monFileCfg.getFilCtlPraList();

					// The join yields one row per control parameter, so a repeated monitor number
					// has its control parameters appended to the config stored first; rows M1/C1
					// then M1/C2 give one M1 entry whose list gains C2.
					if (monFileCfgMap.containsKey(strMonCfgNo)) {
						tmpMonFileCfg = monFileCfgMap
								.get(strMonCfgNo);
						tmpFilCtlPraList = tmpMonFileCfg.getFilCtlPraList();
						for (int j = 0; j < filCtlPraList.size(); j++) {
							filCtlPra = filCtlPraList.get(j);
							tmpFilCtlPraList.add(filCtlPra);
						}
					} else {
						monFileCfgMap.put(strMonCfgNo, monFileCfg);
					}
				}
			}
		} catch (Exception e) {
			if (log.isInfoEnabled())
				log.info("getMonFileCtrlParam Error : " + e.getLocalizedMessage());
		}
		return monFileCfgMap;
	}


    /**
     * description query the special action config info
     * @param db HiDataBaseUtil
     * @param inMonCfg
     * @return HiFilActCfg
     * @throws HiException
     */
	public static HiFilActCfg getSpecialActCfgInfo(HiDataBaseUtil db,
			HiFilMonCfg inMonCfg, Logger logger) throws HiException {
		HiFilActCfg filActCfg = null;
		HashMap<String, String> cfgInfo = null;

		String sysCnl = inMonCfg.getSysCnl();
		String busCnl = inMonCfg.getBusCnl();

		StringBuffer sqlCmd = new StringBuffer("SELECT * from FILTACTCFG ");

		// set where condition
		sqlCmd.append("where 1=1 ");
		sqlCmd.append("and SYS_CNL=? ");
		sqlCmd.append("and (BUS_CNL=? or BUS_CNL='')");

		// 执行查询语句
		List<?> list = db.execQueryBind(sqlCmd.toString(), new String[] {
				sysCnl, busCnl });
		// Null is returned when no row matches either condition.
		if (list == null || list.size() == 0) {
			if (logger.isDebugEnabled()) {
				logger.debug("getActCfgInfo: [RECORD=0] SQL: "
						+ sqlCmd.toString());
			}
			return filActCfg;
		}

		int noBusCnlIdx = 0;
		for (int i = 0; i < list.size(); i++) { // specific transaction channel
												// config
			cfgInfo = (HashMap<String, String>) list.get(i);
			if (busCnl.equalsIgnoreCase(cfgInfo.get("BUS_CNL"))) {
				noBusCnlIdx = i;
				break;
			}
		}
		cfgInfo = (HashMap<String, String>) list.get(noBusCnlIdx);
		filActCfg = HiVfsUtils.convertToActCfgByMap(
				cfgInfo);

		return filActCfg;
	}


	/**
	 * Loads all action configs ordered by TM_SMP into one map keyed by action config number, plus
	 * a nested map stored under ACT_CODE_CNL keyed by channel key; null comes back when there are
	 * no rows or the query fails.
	 */
	public static HashMap<String, Object> getSysActCfgInfo(
			HiMessageContext ctx) {
		HiFilActCfg filActCfg = null;
		HashMap<String, String> cfgInfo = null;
		HashMap<String, Object> retActCfgMap = null;
		HashMap<String, Object> cnlActCfgMap = null;

		HiDataBaseUtil db = ctx.getDataBaseUtil();
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());

		try {
			StringBuffer sqlCmd = new StringBuffer(
					"SELECT * from FILTACTCFG order by TM_SMP ");

			// 执行查询语句
			List<?> list = db.execQueryBind(sqlCmd.toString(),
					new String[] {});
			if (list == null || list.size() == 0) {
				if (log.isInfoEnabled())
					log.info("getSysActCfgInfo: [RECORD=0] ");
			} else {
				retActCfgMap = new HashMap<String, Object>();
				cnlActCfgMap = new HashMap<String, Object>();
				for (int i = 0; i < list.size(); i++) { // specific transaction
														// channel config
					cfgInfo = (HashMap<String, String>) list.get(i);
					filActCfg = HiVfsUtils
							.convertToActCfgByMap(cfgInfo);
					if (filActCfg != null) {
						retActCfgMap.put(filActCfg.getActCfgNo(), filActCfg);
						// Rows arrive in TM_SMP order, so when two configs share a channel key the
						// later one overwrites the earlier.
						cnlActCfgMap.put(filActCfg.getCnlKey(), filActCfg);
					}
				}
				// The nested map shares the outer map with the configs, so values have mixed types
				// and callers must cast according to the key.
				retActCfgMap.put(HiFILConstants.ACT_CODE_CNL, cnlActCfgMap);
			}

		} catch (Exception e) {
			if (log.isInfoEnabled())
				log.info("getSysActCfgInfo Error : " + e.getLocalizedMessage());
		}

		return retActCfgMap;
	}

	/**
	 * Builds "UPDATE table SET fields where sqlWhere" from raw text and binds params to the
	 * placeholders in fields first, then in sqlWhere, in that order.
	 */
	public static int updateTableData(HiMessageContext ctx, String tableNm,
			String fields, String sqlWhere, String... params) {
		int nRet = 0;
		HiDataBaseUtil db = ctx.getDataBaseUtil();
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		try {
			// With empty fields or sqlWhere the method returns 0, the success code, without
			// running any statement.
			if (StringUtils.isEmpty(fields) || StringUtils.isEmpty(sqlWhere))
				return nRet;
			StringBuffer sqlCmd = new StringBuffer("UPDATE " + tableNm + " SET ");
			sqlCmd.append(" " + fields);
			sqlCmd.append(" where " + sqlWhere);
			if (log.isInfoEnabled()) {
				log.info("updateTableData: " + sqlCmd.toString());
			}
			nRet = db.execUpdateBind(sqlCmd.toString(), params);
		} catch (Exception e) {
			if (log.isInfoEnabled())
				log.info("updateTableData, Error : " + e.getLocalizedMessage());
		}

		// Zero affected rows and a swallowed exception both give -1.
		return ((nRet > 0) ? 0 : -1);
	}

	/**
	 * Returns the first FIL_ACT_CFG row for the channel and action type, holding the columns named
	 * in the select, or null when none matches.
	 */
	public static HashMap<String, String> getActCfgByActType(
			HiDataBaseUtil db, String sSysCnl, String sActType, Logger logger)
			throws HiException {

		HashMap<String, String> cfgInfo = null;

		String strSql = "SELECT ACT_CFG_NO,ACT_NM,ACT_TYP,SYS_CNL,SRN_NM,"
				+ "SVR_CD,TTXN_CD" + " FROM FIL_ACT_CFG"
				+ " WHERE SYS_CNL=? AND ACT_TYP=?";

		List<?> list = db.execQueryBind(strSql, new String[] { sSysCnl,
				sActType });

		if (list == null || list.size() == 0) {
			if (logger.isDebugEnabled())
				logger.debug("getActCfgByActType: [RECORD=0]");
			return cfgInfo;
		}

		cfgInfo = (HashMap<String, String>) list.get(0);

		return cfgInfo;
	}

	/**
	 * Writes an operation journal record for a processed file.
	 * @param param
	 *            HashMap<String, String>
	 * @param strBeginTm
	 *            String
	 * @param procFile
	 *            String
	 * @param flag
	 *            String
	 * @return String
	 */
	public static String insertToJrn(HiMessageContext ctx,
			HashMap<String, String> param, String strBeginTm, String procFile,
			String flag) throws HiException {
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		String[] sCol = { "SYS_CNL", "BUS_CNL", "FIL_TYP", "FIL_NM", "SVR_URL",
				"LCL_DIR", "LCL_NM", "OPR_MTH", "NOD_ID", "REG_ID" };
		// The journal number is drawn before anything is written; if the sequence yields nothing,
		// the exception leaves param unchanged and no row inserted.
		String strNo = getUniqueNo(ctx);
		// 获取节点号
		String strNodeID = HiICSProperty.getProperty(HiFILConstants.APP_SYS_NODE_ID);
		if (null == strNodeID)
			strNodeID = "";
		// NOD_ID and REG_ID are written into the caller's map, so both columns are always
		// journaled, as "" when the property is unset.
		param.put("NOD_ID", strNodeID);

		// 获取区域号
		String strRegionID = HiICSProperty.getProperty(HiFILConstants.APP_SYS_REGION_ID);
		if (null == strRegionID)
			strRegionID = "";
		param.put("REG_ID", strRegionID);

		// The end time has 14 digits down to seconds and SYS_DT has 8; each reads the clock
		// separately.
		String strEndTime = HiDateUtils.format(new Date(), "yyyyMMddHHmmss");
		String strSysDt = HiDateUtils.format(new Date(), "yyyyMMdd");

		// An empty begin time is set to the end time, so the journal shows no elapsed time.
		if (StringUtils.isEmpty(strBeginTm)) {
			strBeginTm = strEndTime;
		}
         //填写数据库
		StringBuffer sql = new StringBuffer("INSERT INTO FILTOPRJRN (");
		StringBuffer sqlParm = new StringBuffer("VALUES (");
		List<String> bindList = new ArrayList<String>();
		// These five columns are always present; the optional columns below are added only for
		// keys found in param, keeping the column and placeholder lists the same length.
		sql.append("JRN_NO,BEG_DTTM,END_DTTM,SYS_DT,OPR_STS");
		sqlParm.append("?"); // JRN_NO
		bindList.add(String.valueOf(strNo));
		sqlParm.append(",?"); // BEG_DTTM
		bindList.add(String.valueOf(strBeginTm));
		sqlParm.append(",?"); // END_DTTM
		bindList.add(String.valueOf(strEndTime));
		sqlParm.append(",?"); // SYS_DT
		bindList.add(String.valueOf(strSysDt));
		sqlParm.append(",?"); // OPR_STS
		bindList.add(String.valueOf(flag));
		if (log.isInfoEnabled()) {
			// 日志中不输出密码
			HashMap<String, String> logParam = new HashMap<String, String>(param);
			if (logParam.containsKey("USR_PWD"))
				logParam.put("USR_PWD", "******");
			if (logParam.containsKey("PASSWORD"))
				logParam.put("PASSWORD", "******");
			log.info(logParam.toString());
		}
		for (int i = 0; i < sCol.length; i++) {
			if (param.containsKey(sCol[i])) {
				sql.append("," + sCol[i]);
				sqlParm.append(",?");
				// procFile replaces LCL_NM only when param already holds LCL_NM and procFile is
				// non-empty; param LCL_NM "a.txt" with procFile "a.txt.001" binds "a.txt.001".
				if (StringUtils.isNotEmpty(procFile) && sCol[i].equals("LCL_NM")) {
					bindList.add(procFile);
				} else {
					// A key present with a null value is bound as the text "null" by
					// String.valueOf.
					bindList.add(String.valueOf(param.get(sCol[i])));
				}
			}
		}
		sql.append(") ");
		sqlParm.append(") ");
		// The result reads "INSERT INTO FILTOPRJRN (cols)  VALUES (?,...) ".
		String sqlcmd = sql.append(" ").append(sqlParm).toString();
		if (log.isInfoEnabled())
			log.info("insertToJrn: [" + sqlcmd + "]");

		int nRet = ctx.getDataBaseUtil().execUpdateBind(sqlcmd,
				bindList.toArray(new String[bindList.size()]));
		// The commit runs right after the insert, even when no row was affected.
		ctx.getDataBaseUtil().commit();

		// On success the journal number is returned; otherwise RET_ERR is returned as text, so
		// callers compare the string rather than test for null.
		return nRet > 0 ? strNo : String.valueOf(HiFileDefine.RET_ERR);
	}

	/**
	 * Converts each value with String.valueOf, so Integer 5 becomes "5" and a null field becomes
	 * the four-letter text "null", not a SQL NULL.
	 */
	private static String[] toBindParams(Object... values) {
		String[] params = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			params[i] = String.valueOf(values[i]);
		}
		return params;
	}

	public static void main(String[] args) throws HiException {
	}

}
