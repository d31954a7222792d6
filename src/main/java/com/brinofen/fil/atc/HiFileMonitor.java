/*
 * Registers a file-monitor configuration from action arguments. MonitorFil reads each argument,
 * fills in defaults and checks combinations, then stores everything as strings in one map keyed by
 * column name. It adds timestamps, initial status values and a text key built by getMonExtKey. The
 * map is then checked against stored configurations: a match goes to updateMonFileCtrlParam under
 * the existing number. Otherwise a new unique number is drawn and the monitor and file control
 * rows are inserted, with a rollback and exception if either insert fails.
 */
package com.brinofen.fil.atc;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.fil.HiFILConstants;
import com.brinofen.fil.HiFILMessageCode;
import com.brinofen.fil.entity.HiFilMonCfg;
import com.brinofen.fil.utils.HiDbCfgUtils;
import com.brinofen.fil.utils.HiVfsUtils;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessageContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class HiFileMonitor {
	/**
	 * Returns FIL_RESULT_SUCC on a successful insert, FIL_RESULT_FAIL when conversion yields null,
	 * or the update result for a repeated request; invalid combinations raise HiException, and
	 * non-numeric OPR_MTH, ACT_TIMOUT or ACT_TRY values raise NumberFormatException.
	 */
	public static int MonitorFil(HiATLParam args, HiMessageContext ctx) throws HiException {
		int nRet = HiFILConstants.FIL_RESULT_SUCC;
		HashMap<String, String> monCfg = new HashMap<String, String>();
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		String strOprMth = HiArgUtils.getStringNotNull(args, "OPR_MTH");
		String strMonDesc = args.get("MON_DESC");
		if (strMonDesc == null)
			strMonDesc = "";
		monCfg.put("OPR_MTH", strOprMth);
		monCfg.put("MON_DESC", strMonDesc);
		// SYS_TYPE表示集群或非集群
		String strSysTyp = args.get("SYS_TYP");
		if (StringUtils.isEmpty(strSysTyp)) {
			//	默认为非集群环境
			strSysTyp = HiFILConstants.SERVER_TYPE_FIL;
		}
		String strSysCnl = HiArgUtils.getStringNotNull(args, "SYS_CNL");
		String strBusCnl = HiArgUtils.getStringNotNull(args, "BUS_CNL");
		String strFilTyp = args.get("FIL_TYP");
		if (StringUtils.isEmpty(strFilTyp))
			strFilTyp = HiFILConstants.SERVER_TYPE_FIL;
		monCfg.put("SYS_TYP", strSysTyp);
		monCfg.put("SYS_CNL", strSysCnl);
		monCfg.put("BUS_CNL", strBusCnl);
		monCfg.put("FIL_TYP", strFilTyp);
		String strLclDir = args.get("LCL_DIR");
		if (strLclDir == null)
			strLclDir = "";		
		// LCL_NM和LCL_MATCH与本地目录一起构成完全匹配
		String strLclNam = args.get("LCL_NM");
		strLclNam = strLclNam == null ? "" : strLclNam.trim();
		String strFilMatch = args.get("LCL_MATCH");// 针对本地目录的文件匹配
		strFilMatch = strFilMatch == null ? "" : strFilMatch.trim();
		// At least one of LCL_NM and LCL_MATCH must be non-blank after trimming, so values made
		// only of spaces count as missing.
		if (StringUtils.isEmpty(strLclNam) && StringUtils.isEmpty(strFilMatch)) {
			throw new HiException(HiFILMessageCode.FIL_NO_CONFIG,
					"\u0231\ufffd\ufffd\ufffd\u013c\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03e2 !");			
		}
		// A match pattern overrides LCL_NM and is a single entry, so it must not contain the "|"
		// list separator, or FIL_NOT_SUPPORT is raised.
		if (StringUtils.isNotEmpty(strFilMatch)) {
			strLclNam = strFilMatch;// 以规则代替文件名
			if (strFilMatch.indexOf(HiFILConstants.FIL_SPLIT_CHAR) >= 0) {
				throw new HiException(HiFILMessageCode.FIL_NOT_SUPPORT,
					"\ufffd\ufffd\u05a7\ufffd\u05b5\u0139\ufffd\ufffd\u0732\ufffd\ufffd\ufffd !");			
			}
		}
		String strTdFlag = args.get("FIL_TDFLAG"); // 创建日期方式
		if (StringUtils.isEmpty(strTdFlag))
			strTdFlag = HiFILConstants.TYPE_CUR_NODATE;
		String strIsBak = args.get("IS_BAK");// 是否需要备份文件
		if (StringUtils.isEmpty(strIsBak))
			strIsBak = HiFILConstants.TYPE_BAK_NO;
		monCfg.put("LCL_DIR", strLclDir);
		monCfg.put("LCL_NM", strLclNam);
		monCfg.put("LCL_MATCH", strFilMatch);
		monCfg.put("LCL_TDFLAG", strTdFlag);
		monCfg.put("FIL_BAK", strIsBak);
		String strFilMerge = args.get("FIL_MERGE");
		if (StringUtils.isEmpty(strFilMerge))
			strFilMerge = HiFILConstants.TYPE_BAK_NO;
		String strFilMergeNm = args.get("FIL_MERGENM");
		if (strFilMergeNm == null)
			strFilMergeNm = "";
		// Only FIL_MERGE "1" requires a merge file name; any other value is stored without that
		// check.
		if (HiFILConstants.TYPE_BAK_YES.equals(strFilMerge) && StringUtils.isEmpty(strFilMergeNm)) {
			throw new HiException(HiFILMessageCode.FIL_NO_CONFIG,
					"\u0231\ufffd\u067a\u03f2\ufffd\ufffd\u013c\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03e2 !");			
		}
		monCfg.put("FIL_MERGE", strFilMerge);
		monCfg.put("FIL_MERGENM", strFilMergeNm);
		// ACT_TIMOUT为超时时间，单位为分钟
		// ACT_TRY为重试次数
		String strActTimeOut = args.get("ACT_TIMOUT");
		// ACT_TIMOUT is given in minutes and stored in milliseconds: "5" becomes 5 * 60 * 1000 =
		// 300000. An empty value or one below 1 uses ACT_RETRY_TIMEOUT, 600000. The same value
		// goes into both CTL_INTERVAL and FIL_TMOUT.
		if (StringUtils.isEmpty(strActTimeOut) || Integer.parseInt(strActTimeOut) < 1)
			strActTimeOut = String.valueOf(HiFILConstants.ACT_RETRY_TIMEOUT);
		else
			strActTimeOut = String.valueOf(Integer.parseInt(strActTimeOut) * 60 * 1000);
		String strActTry = args.get("ACT_TRY");
		// ACT_TRY keeps its given text when it parses to 1 or more; otherwise ACT_RETRY_DEFNUM (5)
		// is stored in CTL_MAX.
		if (StringUtils.isEmpty(strActTry) || Integer.parseInt(strActTry) < 1)
			strActTry = String.valueOf(HiFILConstants.ACT_RETRY_DEFNUM);
		int nEncrypt = args.getInt("ENCRYPT");
		monCfg.put("CTL_INTERVAL", strActTimeOut);
		monCfg.put("FIL_TMOUT", strActTimeOut);
		monCfg.put("CTL_MAX", strActTry);
		monCfg.put("ENCRYPT", String.valueOf(nEncrypt));
		// 如果是PUT就是为目标服务器地址，
		// 如果是GET就是为源服务器地址
		// 如果是FILE就是为源目录
		String strSvrUrl = args.get("SVR_URL");
		if (strSvrUrl == null)
			strSvrUrl = "";
		// HTTP GET (method 2) needs a server URL; here the exception carries SYS_TYP, SYS_CNL,
		// BUS_CNL and FIL_TYP as its parameters instead of a message.
		if (Integer.valueOf(strOprMth) == HiFILConstants.MON_OPR_HTTPGET && StringUtils.isEmpty(strSvrUrl)) {
            throw new HiException(HiFILMessageCode.FIL_NO_CONFIG, strSysTyp, strSysCnl, strBusCnl, strFilTyp);
		}
		String strUsrName = args.get("USR_NM");
		if (strUsrName == null)
			strUsrName = "";
		String strUsrPwd = args.get("USR_PWD");
		if (strUsrPwd == null)
			strUsrPwd = "";
		String strObjDir = args.get("OBJ_DIR");
		if (strObjDir == null)
			strObjDir = "";
		//附加目录为预留功能
		String strObjExtDir = args.get("OBJ_EXTDIR");
		if (strObjExtDir == null)
			strObjExtDir = "";
		monCfg.put("SVR_URL", strSvrUrl);
		monCfg.put("USR_NM", strUsrName);
		monCfg.put("USR_PWD", strUsrPwd);
		monCfg.put("OBJ_DIR", strObjDir);
		monCfg.put("OBJ_EXTDIR", strObjExtDir);
		// This first log line leaves the password out entirely, and the full map dump below masks
		// it.
		if (log.isInfoEnabled()) {
			log.info("HiOprFile: [OPR_MTH=" + strOprMth + "] [SYS_TYPE=" + strSysTyp + "] [SYS_CNL=" + strSysCnl
					+ "] [BUS_CNL=" + strBusCnl + "] [FIL_TYP=" + strFilTyp + "] " + " [LCL_NM=" + strLclNam
					+ "] [LCL_MATCH=" + strFilMatch + "] [IS_BAK=" + strIsBak + "] [FIL_MERGE=" + strFilMerge
					+ "] [FIL_TDFLAG=" + strTdFlag + "] [ACT_TIMOUT=" + strActTimeOut + "] [ACT_TRY=" + strActTry
					+ "] [OBJ_EXTDIR=" + strObjExtDir + "] [SVR_URL=" + strSvrUrl + "]");
		}
		// 动作优先级
		monCfg.put("OPR_PRIORITY", "1");
		// Priority starts at "1" (FTP put, local find). The switch raises it to "2" for FTP get
		// and HTTP put, and to "3" for HTTP get.
		int oprMth = Integer.valueOf(strOprMth);
		switch (oprMth) {
		case HiFILConstants.MON_OPR_FTPGET: // FTP 下传
			monCfg.put("MON_TYP", HiFILConstants.MON_TYP_GET);
			monCfg.put("OPR_PRIORITY", "2");
			break;
		case HiFILConstants.MON_OPR_HTTPGET: // HTTP 上传
			monCfg.put("MON_TYP", HiFILConstants.MON_TYP_GET);
			monCfg.put("OPR_PRIORITY", "3");// 优先级最高
			if (StringUtils.isEmpty(strSvrUrl) || StringUtils.isEmpty(strLclNam)) {
		            throw new HiException(HiFILMessageCode.FIL_NO_CONFIG,
		            		"\u0231\ufffd\ufffd\ufffd\ufffd\ufffd\u00f2\ufffd\ufffd\ufffd\ufffd\ufffd\u03e2 !");
				}
			break;
		case HiFILConstants.MON_OPR_FTPPUT: // FTP 上传
			monCfg.put("MON_TYP", HiFILConstants.MON_TYP_PUT);
			break;
		case HiFILConstants.MON_OPR_HTTPPUT: // HTTP 下传
			monCfg.put("MON_TYP", HiFILConstants.MON_TYP_PUT);
			monCfg.put("OPR_PRIORITY", "2");
			break;
		case HiFILConstants.MON_OPR_LOCALFIND: // 本地
			monCfg.put("MON_TYP", HiFILConstants.MON_TYP_FIL);
			break;
		default:
		        throw new HiException(HiFILMessageCode.FIL_NO_CONFIG,
		        		"\ufffd\u01f7\ufffd\ufffd\u0132\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd !");
		}
		// Pattern matching is refused for PUT monitors, so only GET and FIL monitors can select
		// files by LCL_MATCH.
		if ( StringUtils.isNotEmpty(strFilMatch)){
			if (monCfg.get("MON_TYP").equalsIgnoreCase(HiFILConstants.MON_TYP_PUT)){
				throw new HiException(HiFILMessageCode.FIL_NO_CONFIG,
						"\ufffd\ufffd\u05a7\ufffd\ufffd\u01a5\ufffd\ufffd\u02bd\ufffd\u03f4\ufffd\u0123\u02bd !");
			}
		}
		// One Date is formatted three ways, so MON_REGTM (to the minute), REG_TM (to the second)
		// and SYS_DT (to the day) all describe the same instant.
		Date curDate = new Date();
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmm");
		String strDate = fmt.format(curDate);
		monCfg.put("MON_REGTM", strDate);
		// OPR_FLAG表示操作状态
		monCfg.put("OPR_FLAG", String.valueOf(HiFILConstants.OPR_CANNOT_START));
		// With explicit names, FIL_ALL_CNT counts the "|"-separated entries. "a.txt|b.txt" gives
		// 2, and StringUtils.split drops empty pieces, so "a||b" also gives 2. With a pattern the
		// total is set to 0, and FIL_MATCH records which mode applies.
		if (StringUtils.isEmpty(strFilMatch)) {
			String[] files = StringUtils.split(strLclNam, HiFILConstants.FIL_SPLIT_CHAR);
			monCfg.put("FIL_ALL_CNT", String.valueOf(files.length));
			monCfg.put("FIL_NOW_CNT", "0");
			monCfg.put("FIL_MATCH", HiFILConstants.TYPE_BAK_NO);
		} else {
			monCfg.put("FIL_ALL_CNT", "0");
			monCfg.put("FIL_NOW_CNT", "0");
			monCfg.put("FIL_MATCH", HiFILConstants.TYPE_BAK_YES);
		}
		// The key is built only after OPR_FLAG and MON_REGTM are in the map, because getMonExtKey
		// reads both; NOTIFY_FLAG and MON_STS are not part of it.
		String strMonKey = getMonExtKey(monCfg);
		monCfg.put("NOTIFY_FLAG", String.valueOf(HiFILConstants.NOTIFY_INITIAL));
		monCfg.put("MON_STS", String.valueOf(HiFILConstants.STS_MON_INITIAL));
		monCfg.put("MON_KEY", strMonKey);
		
		fmt = new SimpleDateFormat("yyyyMMddHHmmss");
		strDate = fmt.format(curDate);
		monCfg.put("REG_TM", strDate);
		
		fmt = new SimpleDateFormat("yyyyMMdd");
		strDate = fmt.format(curDate);
		monCfg.put("SYS_DT", strDate);
		monCfg.put("LCL_FILLIST", "");
		monCfg.put("LCL_TMPLIST", "");
		monCfg.put("CTL_ACTTM", "0");
		monCfg.put("CTL_PROC", String.valueOf(HiFILConstants.STS_FIL_INITIAL));
		monCfg.put("CTL_FAILS", "0");

		// Dumps every map entry at info level with USR_PWD masked; HashMap iteration order is
		// unspecified, so the field order in this line can vary between runs.
		if (log.isInfoEnabled()) {
			String showInfo = "MonitorFil: ";
			Iterator<Map.Entry<String, String>> iter;
			Map.Entry<String, String> entry;
			String key = "";
			String value = "";
			iter = monCfg.entrySet().iterator();
			while (iter.hasNext()) {
				entry = iter.next();
				key = entry.getKey();
				value = entry.getValue();
				// 不在日志中输出密码
				if ("USR_PWD".equals(key))
					value = "******";
				showInfo += "[" + key + "=" + value + "] ";
			}
			if (log.isInfoEnabled())
				log.info(showInfo);
		}
		// 检查是否相同配置
		HiFilMonCfg inMonCfg = null;
		// A non-empty result is used as the existing configuration number, and it takes the place
		// of a newly drawn one for both MON_NO and MON_FNO.
		String strMonCfgNo = HiDbCfgUtils.checkIsSameRequest(ctx, monCfg);
		if (!StringUtils.isEmpty(strMonCfgNo)) {// 已有相同监控
			monCfg.put("MON_NO", strMonCfgNo);
			monCfg.put("MON_FNO", strMonCfgNo);
			inMonCfg = HiVfsUtils.convertToMonCfgByMap(ctx, monCfg);
			// nRet comes straight from the update call and is returned unchanged.
			nRet = HiDbCfgUtils.updateMonFileCtrlParam(ctx, inMonCfg);
		} else {
			// 首先取流水号做为键值
			strMonCfgNo = HiDbCfgUtils.getUniqueNo(ctx);
			monCfg.put("MON_NO", strMonCfgNo);
			monCfg.put("MON_FNO", strMonCfgNo);
			inMonCfg = HiVfsUtils.convertToMonCfgByMap(ctx, monCfg);
			if (inMonCfg == null)
				return HiFILConstants.FIL_RESULT_FAIL;
			// An empty file control list after conversion is treated as a conversion error, and
			// nothing is inserted.
			if (inMonCfg.getFilCtlPraList().size() <= 0){
				throw new HiException(HiFILMessageCode.FIL_CONVERT_ERR,
						"Converting map to object error !");				
			}
			// The file control rows are inserted only after the main record succeeds; if either
			// step fails, the context's database utility rolls back before FIL_DB_EXCEPTION is
			// raised.
			nRet = HiDbCfgUtils.insertMonCtrlParam(ctx, inMonCfg);
			if (nRet == HiFILConstants.FIL_RESULT_SUCC){
				nRet = HiDbCfgUtils.insertFileCtrlParam(ctx, inMonCfg);
			}
			if (nRet != HiFILConstants.FIL_RESULT_SUCC){
                ctx.getDataBaseUtil().rollback();
				throw new HiException(HiFILMessageCode.FIL_DB_EXCEPTION,
						"Database operation exception !");				
			}
		}
		return nRet;
	}

	/**
	 * Joins channel, file type, method, flag, registration minute, name and pattern into one text
	 * key. Two monitors with identical values registered in the same minute get the same key, and
	 * a missing entry appears as "null" inside its brackets.
	 */
	private static String getMonExtKey(HashMap<String, String> monCfg) {
		String strMonKey = "SYS_CNL=[" + monCfg.get("SYS_CNL") + "] " + "BUS_CNL=[" + monCfg.get("BUS_CNL") + "] "
				+ "FIL_TYP=[" + monCfg.get("FIL_TYP") + "] " + "OPR_MTH=[" + monCfg.get("OPR_MTH") + "] "
				+ "OPR_FLAG=[" + monCfg.get("OPR_FLAG") + "] " + "REG_TM =[" + monCfg.get("MON_REGTM") + "] "
				+ "LCL_NM=[" + monCfg.get("LCL_NM") + "] " + "LCL_MATCH=[" + monCfg.get("LCL_MATCH") + "] ";
		return strMonKey;
	}
}
