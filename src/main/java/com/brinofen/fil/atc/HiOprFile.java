/*
 * Moves files between a local directory and a remote server named by URL, driven by one call's
 * HiATLParam arguments. GetFromServer and PutToServer each read and default the arguments, then
 * pick the remote address and directory from one of two places: the database configuration keyed
 * by SYS_TYP, SYS_CNL, BUS_CNL and FIL_TYP, or the SVR_URL, USR_NM, USR_PWD and OBJ_DIR arguments.
 * They collect everything in one string map, and buildVfsParamFtp turns it into source and
 * destination URLs whose direction follows OPR_MTH. A HiFileSystem built from the URL's scheme is
 * initialized with that map and run, and its doAction result is returned. Each call builds its own
 * map and HiFileSystem, so no state is kept between calls.
 */
package com.brinofen.fil.atc;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.fil.HiFILConstants;
import com.brinofen.fil.HiFILMessageCode;
import com.brinofen.fil.utils.HiDbCfgUtils;
import com.brinofen.fil.utils.HiFileSystem;
import com.brinofen.fil.utils.HiVfsUtils;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.util.HiICSProperty;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * <p>
 * Description:OprFile class，文件操作类<br>
 * 根据提供的参数 HiATLParam，通过VFS方式，在服务器端与本地操作系统目录之间传送文件，对文件实现相应操作<br>
 * 主要方法为 GetFromServer 与 PutToServer<br>
 */
public class HiOprFile {

	/**
	 * Downloads from the server into LCL_DIR. The work goes in this order: default the arguments,
	 * choose where the address comes from, load the database config if needed, build OBJ_DIR,
	 * check the URL scheme, fill the map, then run HiFileSystem.
	 */
	public int GetFromServer(HiATLParam args, HiMessageContext ctx)
			throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(msg);
		if (log.isInfoEnabled()) {
			log.info("GetFromServer: " + msg.toString() + "currentTime= "
					+ System.currentTimeMillis());
		}
		// DYN_DIR only takes effect in the application-monitoring branch with database config,
		// where it replaces the whole computed OBJ_DIR.
		String dynDir = args.get("DYN_DIR");
		if (dynDir == null) {
			dynDir = "";
		}

		String strMonNo = args.get("MON_NO");
		if (strMonNo == null) {
			strMonNo = "";
		}
		/**
		 * Remote name match OPR Mark 0 normal, remote directory (default)
		 * remote name file name, <= FIL_NM,Support wildcard matching 1 match
		 */
		String strFilMatch = args.get("FIL_MATCH");
		// Absent or empty FIL_MATCH means "0". A non-empty LCL_MATCH later forces it to "1"
		// whatever was passed.
		if (StringUtils.isEmpty(strFilMatch)) {
			strFilMatch = "0";
		}
		String strOprMth = HiArgUtils.getStringNotNull(args, "OPR_MTH");
		// Any value other than SERVER_TYPE_APP, including null, falls back to SERVER_TYPE_FIL, so
		// only two system types reach the branches below.
		String strSysTyp = args.get("SYS_TYP");// 系统类型 0 (默认) :普通交易 1
												// :应用监控
		if (StringUtils.isEmpty(strSysTyp) || !strSysTyp.equals(HiFILConstants.SERVER_TYPE_APP))
			strSysTyp = HiFILConstants.SERVER_TYPE_FIL;

		// 操作类型为 2 时，系统类型固定为 0
		if (Integer.parseInt(strOprMth) == HiFILConstants.MON_OPR_HTTPGET) {
			// HTTP GET always goes down the SERVER_TYPE_FIL path, so it still needs a database
			// config row even though isUseLocalAddrPar is set for it below.
			strSysTyp = HiFILConstants.SERVER_TYPE_FIL;
		}

		// Channels are upper-cased before the database lookup and before they are used in the path
		// built by getPathNameByCnl. For example, "ab" and "AB" select the same config.
		String strSysCnl = HiArgUtils.getStringNotNull(args, "SYS_CNL");
		strSysCnl = strSysCnl.toUpperCase();// 系统渠道

		String strBusCnl = HiArgUtils.getStringNotNull(args, "BUS_CNL");
		strBusCnl = strBusCnl.toUpperCase();
		String strFilTyp = args.get("FIL_TYP");// 文件类型 0－（默认）（常规文件）
												// 1－（语音下载）2(文件列表下载)3(上载文件list)
		if (StringUtils.isEmpty(strFilTyp)) {
			strFilTyp = "0";
		}

		// 操作类型为 2 时，服务器URL无法获得，则抛出系统错误
		String strSvrUrl = args.get("SVR_URL");
		// OPR_MTH is parsed with Integer.parseInt several times in this method. A non-numeric
		// value throws NumberFormatException here, before any transfer starts.
		if (Integer.parseInt(strOprMth) == HiFILConstants.MON_OPR_HTTPGET
				&& StringUtils.isEmpty(strSvrUrl)) {
			throw new HiException(HiFILMessageCode.FIL_NO_CONFIG, strSysTyp, strSysCnl, strBusCnl,
					strFilTyp);
		}

		String strUsrNm = args.get("USR_NM");
		if (strUsrNm == null)
			strUsrNm = "";

		String strUsrPwd = args.get("USR_PWD");
		if (strUsrPwd == null)
			strUsrPwd = "";

		String strObjDir = args.get("OBJ_DIR");
		if (strObjDir == null)
			strObjDir = "";

		String strObjExtDir = args.get("OBJ_EXTDIR");
		if (strObjExtDir == null)
			strObjExtDir = "";
		/*
		 * 入参同时提供 SVR_URL、USR_NM、USR_PWD、OBJ_DIR，或操作类型为 2 时，
		 * 使用入参中的地址信息，而不参考 MON_CNL 的文件配置信息
		 */
		boolean isUseLocalAddrPar = false;
		// The caller's address is used only when all four values are non-empty. For example, if
		// USR_PWD is missing, the database address is used, unless the method is HTTP GET.
		if (StringUtils.isNotEmpty(strSvrUrl)
				&& StringUtils.isNotEmpty(strUsrNm)
				&& StringUtils.isNotEmpty(strUsrPwd)
				&& StringUtils.isNotEmpty(strObjDir)) {
			isUseLocalAddrPar = true;
		} else if (Integer.parseInt(strOprMth) == HiFILConstants.MON_OPR_HTTPGET) {
			isUseLocalAddrPar = true;
		}
		// 每次FTP服务的本地目录，开发人员自行指定
		String strLclDir = args.get("LCL_DIR");
		// For HTTP GET the local directory must come from the arguments. For other methods a null
		// LCL_DIR is left out of the map, and the database LCL_DIR then stays in effect.
		if (Integer.parseInt(strOprMth) == HiFILConstants.MON_OPR_HTTPGET
				&& StringUtils.isEmpty(strLclDir)) {
			throw new HiException(HiFILMessageCode.FIL_NO_CONFIG, strLclDir);
		}

		// 服务器的文件名称
		String strFilNam = args.get("FIL_NM");
		if (strFilNam == null) {
			strFilNam = "";
		}

		// 本地的文件名称（防止两边名称不一致的情况）
		String strLclNam = args.get("LCL_NM");
		// LCL_NM defaults to FIL_NM, so downloading "a.txt" without LCL_NM stores it locally as
		// "a.txt".
		if (strLclNam == null) {
			strLclNam = strFilNam;
		}

		String strLclFillList = args.get("LCL_FILLIST");
		if (strLclFillList == null) {
			strLclFillList = "";
		}

		// 用于匹配本地文件名
		String strLclMatchNm = args.get("LCL_MATCH");

		if (strLclMatchNm == null) {
			strLclMatchNm = "";
		}

		// At least one of FIL_NM and LCL_MATCH must name what to fetch.
		if (StringUtils.isEmpty(strFilNam) && StringUtils.isEmpty(strLclMatchNm)) {
			throw new HiException(HiFILMessageCode.FIL_NO_CONFIG,
					"\u0231\ufffd\ufffd\ufffd\u013c\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03e2 !");
		}

		if (StringUtils.isNotEmpty(strLclMatchNm)) {
			strFilMatch = "1";
		}
		// 是否为备份
		String strIsBak = args.get("IS_BAK");

		if (StringUtils.isEmpty(strIsBak))
			strIsBak = HiFILConstants.TYPE_BAK_NO;// 否

		// 解码方式(操作类型为 2 且外部未指定时，缺省utf-8)
		String strEncoding = args.get("ENCODING");
		// ENCODING is passed on as CHARSET. For non-HTTP methods with no ENCODING it stays null
		// and CHARSET is not added to the map.
		if (StringUtils.isEmpty(strEncoding)
				&& Integer.parseInt(strOprMth) == HiFILConstants.MON_OPR_HTTPGET) {
			strEncoding = "UTF-8";
		}
		// 是否加密
		int isEncrypt = args.getInt("IS_ENCRYPT");

		// 文件动作超时时间，单位minute
		String strActTimeOut = args.get("ACT_TIMOUT");
		// The timeout is given in minutes and stored in milliseconds. For example, "5" becomes
		// 5*60*1000 = 300000. Empty, "0" or negative values use ACT_RETRY_TIMEOUT unchanged.
		// Non-numeric text throws NumberFormatException.
		if (StringUtils.isEmpty(strActTimeOut)
				|| Integer.parseInt(strActTimeOut) < 1) {
			strActTimeOut = String.valueOf(HiFILConstants.ACT_RETRY_TIMEOUT);// 默认为10分钟
		} else {
			// 由分钟为单位转换为毫秒为单位
			strActTimeOut = String.valueOf(Integer.parseInt(strActTimeOut) * 60
					* 1000);
		}

		// fileCfg stays an empty map only when the caller's address is used for application
		// monitoring. In every other case it is replaced by the database row.
		HashMap<String, String> fileCfg = new HashMap<String, String>();

		/*
		 * 普通交易，或者不使用入参传过来的文件路径信息时，直接去数据库取
		 */

		if (strSysTyp.equals(HiFILConstants.SERVER_TYPE_FIL) || !isUseLocalAddrPar) {
			// 获取参数
			fileCfg = HiDbCfgUtils.getUrlCfgByCNL(ctx, strSysTyp, strSysCnl,
					strBusCnl, strFilTyp);
			// 未取到配置则出错退出
			if (fileCfg == null || fileCfg.isEmpty()) {
				// A missing row and an empty row are treated the same way: the call fails with
				// FIL_NO_CONFIG and the lookup key.
				if (log.isDebugEnabled()) {
					log.debug("HiOprFile: " + "[SYS_TYPE=" + strSysTyp + "]"
							+ " [SYS_CNL=" + strSysCnl + "]" + " [BUS_CNL="
							+ strBusCnl + "]" + "[FIL_TYP=" + strFilTyp + "]"
							+ " [fileParam=null]");
				}
				throw new HiException(HiFILMessageCode.FIL_NO_CONFIG, strSysTyp, strSysCnl,
						strBusCnl, strFilTyp);
			}
		}
		/*
		 * 配置表中 OBJ_DIR 与下面的 营运渠道组成完整的服务器上的需要读取的文件目址 OBJ_DIR=指定从哪个目录下面取文件
		 */
		String objDir = "";
		// For ordinary transactions with database config, the remote directory is derived from the
		// configured OBJ_DIR plus the upper-cased channels, through getPathNameByCnl. The result
		// overwrites OBJ_DIR in the map.
		if (strSysTyp.equals(HiFILConstants.SERVER_TYPE_FIL) && !isUseLocalAddrPar) {
			objDir = fileCfg.get("OBJ_DIR");
			if (objDir == null)
				objDir = "";

			String rootDir = fileCfg.get("LCL_DIR");

			// The configured LCL_DIR must be non-empty on this path even when the caller supplies
			// LCL_DIR, because the check reads the database value only.
			if (StringUtils.isEmpty(rootDir)) {
				throw new HiException(HiFILMessageCode.FIL_NO_CONFIG, strSysTyp, strSysCnl,
						strBusCnl, strFilTyp);
			}
			// IS_BAK equal to TYPE_BAK_YES picks the backup subdirectory. Otherwise the choice is
			// recv when OBJ_EXTDIR is empty and send when it is given.
			if (strIsBak.equals(HiFILConstants.TYPE_BAK_YES))
				objDir = HiVfsUtils.getPathNameByCnl(objDir, strSysCnl,
						strBusCnl, HiFILConstants.CNL_BAK_DIR);
			else {
				// 未指定 OBJ_EXTDIR 时使用 recv 目录，否则使用 send 目录
				if (StringUtils.isEmpty(strObjExtDir))
					objDir = HiVfsUtils.getPathNameByCnl(objDir, strSysCnl,
							strBusCnl, HiFILConstants.CNL_RECV_DIR);
				else
					objDir = HiVfsUtils.getPathNameByCnl(objDir, strSysCnl,
							strBusCnl, HiFILConstants.CNL_SEND_DIR);
			}

			fileCfg.put("OBJ_DIR", objDir);
		}
		/*
		 * 非普通交易且使用数据库配置时：OBJ_DIR 后拼接 OBJ_EXTDIR 或 RCV_DIR
		 */
		else if (!isUseLocalAddrPar) {
			// For application monitoring with database config, the remote directory is OBJ_DIR
			// joined with a relative part: OBJ_EXTDIR if given, otherwise RCV_DIR. For example,
			// "in" and "x" give "in" + separator + "x".
			objDir = fileCfg.get("OBJ_DIR");
			if (objDir == null)
				objDir = "";
			objDir = objDir.trim();

			// A separator is added only to a non-empty directory, so an empty OBJ_DIR yields just
			// the relative part and not a leading separator.
			if (!objDir.endsWith(File.separator) && objDir.length() > 0)
				objDir += File.separator;

			if (StringUtils.isNotEmpty(strObjExtDir)) {
				objDir += strObjExtDir.trim();
			} else {
				if (!StringUtils.isEmpty(fileCfg.get("RCV_DIR")))
					objDir += fileCfg.get("RCV_DIR").trim();
			}

			// A non-empty DYN_DIR replaces the whole result, not just the relative part.
			if (!dynDir.equals(""))
				objDir = dynDir;// 动态目录

			fileCfg.put("OBJ_DIR", objDir);
		} else {
			// Arguments override any database address here. This branch also runs for
			// SERVER_TYPE_FIL with full address arguments or HTTP GET, after the config row was
			// loaded above.
			fileCfg.put("SVR_URL", strSvrUrl);
			fileCfg.put("USR_NM", strUsrNm);
			fileCfg.put("USR_PWD", strUsrPwd);
			objDir = strObjDir;
			// 将本地路径转换为正确的路径信息
			objDir = objDir.trim();

			if (!objDir.endsWith(File.separator) && objDir.length() > 0)
				objDir += File.separator;

			if (StringUtils.isNotEmpty(strObjExtDir)) {
				objDir += strObjExtDir.trim();
			}
			fileCfg.put("OBJ_DIR", objDir);
		}

		// The scheme is read from whichever SVR_URL the branch above left in the map. It is
		// checked before any HiFileSystem is created, so an unusable URL fails without side
		// effects from this class.
		int scheme = HiFileSystem.extraUrl(fileCfg.get("SVR_URL"));
		// 提取文件传输协议，如果是其他错误退出
		if (scheme == HiFILConstants.SCHEMA_FILE_INVALID) {
			if (log.isDebugEnabled())
				log.debug("HiOprFile: " + "[SVR_URL="
						+ fileCfg.get("SVR_URL") + "]" + " [INVALID]");
			throw new HiException(HiFILMessageCode.FIL_INVALID_SCHEMA, fileCfg.get("SVR_URL"));
		}

		// These keys are written after the directory step and overwrite any same-named database
		// columns, so the call's arguments win in the map passed to buildVfsParamFtp.
		fileCfg.put("SYS_CNL", strSysCnl);
		fileCfg.put("BUS_CNL", strBusCnl);
		fileCfg.put("FIL_TYP", strFilTyp);
		fileCfg.put("MON_NO", strMonNo);
		fileCfg.put("OPR_MTH", strOprMth);
		fileCfg.put("FIL_MATCH", strFilMatch);
		fileCfg.put("LCL_MATCH", strLclMatchNm);
		fileCfg.put("LCL_FILLIST", strLclFillList);
		fileCfg.put("ACT_TIMOUT", strActTimeOut);// 超时时间

		if (strLclNam != null) {
			fileCfg.put("LCL_NM", strLclNam);
		}
		if (strLclDir != null) {
			fileCfg.put("LCL_DIR", strLclDir);
		}
		if (strFilNam != null) {
			fileCfg.put("FIL_NM", strFilNam);
		}
		if (strEncoding != null) {
			fileCfg.put("CHARSET", strEncoding);
		}

		fileCfg.put("DYN_DIR", dynDir);
		fileCfg.put("IS_ENCRYPT", String.valueOf(isEncrypt));

		if (log.isInfoEnabled()) {
			// 日志中不输出密码
			HashMap<String, String> logCfg = new HashMap<String, String>(fileCfg);
			if (logCfg.containsKey("USR_PWD"))
				logCfg.put("USR_PWD", "******");
			log.info("GetFromServer: " + logCfg.toString());
		}

		int nRet = -1;
		HiFileSystem filSystem;

		// buildVfsParamFtp adds its keys to fileCfg itself and returns that same map, so fileParam
		// and fileCfg are one object.
		HashMap<String, String> fileParam = buildVfsParamFtp(fileCfg,
				Integer.parseInt(strOprMth));

		// 创建一个VFS专用操作句柄，并初始化相应的参数，开始操作
		filSystem = new HiFileSystem(scheme, ctx, strMonNo);

		// 初始化filSysm环境变量，以便进行后续操作
		filSystem.initFileSysEnv(fileParam);

		if (log.isInfoEnabled())
			log.info("GetFromServer\ufffd\ufffd\u02bc\ufffd\ufffd\u0536\ufffd\u0332\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd: [PROCESS=initFileSysEnv] [PARAM="
					+ filSystem.toString() + "] ");

		// 执行相应操作

		nRet = filSystem.doAction();

		// nRet is the doAction status as returned. This method does not interpret or translate it.
		if (log.isInfoEnabled())

			log.info("\u0221\ufffd\u013c\ufffd\ufffd\ufffd\ufffd\ufffd: [PROCESS=doAction], RET = " + nRet);

		// 操作结束，释放引用，返回状态
		filSystem = null;
		return nRet;
	}

	/**
	 * <pre>
	 * 按FTP服务器信息，将本地操作系统指定目录下的文件传送到服务器
	 * 入参 SVR_URL,USR_NM,USR_PWD,OBJ_DIR 均提供时，直接使用入参的"FTP地址,目标录,用户名,密码"；
	 * 否则使用从数据库配置中取到的"FTP地址,目标录,用户名,密码"
	 * 本地文件不存在时返回 2
	 * </pre>
	 */

	public int PutToServer(HiATLParam args, HiMessageContext ctx)
			throws HiException {

		// Uploads from the local directory to the server. It differs from GetFromServer in four
		// ways: it rejects matching, chooses the send, backup or recv directory through PUT_FLG
		// and IS_BAK, uses SND_DIR instead of RCV_DIR, and checks that the local file exists
		// before transferring.
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(msg);
		if (log.isInfoEnabled())
			log.info("PutToServer: " + msg.toString());

		// 检测入参合法性
		// 取MON_NO，运营渠道信息，主动监控FLAG标记，文件上传指定目录和本地目录等信息
		String strMonNo = args.get("MON_NO");

		if (strMonNo == null)
			strMonNo = "";

		/**
		 * 远程文件名称匹配 动作标记 0 普通,远程目录(默认) 远程的文件名称,<=FIL_NM,支持通配符匹配 1 匹配
		 */
		String strFilMatch = args.get("FIL_MATCH");

		// Only "1" is rejected. Every other value, null included, becomes "0", so uploads always
		// name a single file.
		if (strFilMatch != null && strFilMatch.equals("1")) {
			throw new HiException(HiFILMessageCode.FIL_NO_CONFIG, "does not support match type !");
		} else {
			strFilMatch = "0";
		}

		// 操作类型
		String strOprMth = HiArgUtils.getStringNotNull(args, "OPR_MTH");

		// 系统类型 0 (默认) :普通交易 1 :应用监控
		String strSysTyp = args.get("SYS_TYP");
		// strSysTyp内部传变量，默认为0
		if (StringUtils.isEmpty(strSysTyp) || !strSysTyp.equals(HiFILConstants.SERVER_TYPE_APP))
			strSysTyp = HiFILConstants.SERVER_TYPE_FIL;

		// 系统渠道
		String strSysCnl = HiArgUtils.getStringNotNull(args, "SYS_CNL");
		strSysCnl = strSysCnl.toUpperCase();

		String strBusCnl = HiArgUtils.getStringNotNull(args, "BUS_CNL");
		strBusCnl = strBusCnl.toUpperCase();

		// 文件类型 0－（默认）（常规文件） 1－（语音下载） 2(文件列表下载)
		// 3(上载文件list)
		String strFilTyp = args.get("FIL_TYP");
		if (StringUtils.isEmpty(strFilTyp))
			strFilTyp = "0";

		// FTP REQ,如果指定了 本地目录,则用指定的即可
		String strLclDir = args.get("LCL_DIR");

		// 本地文件名称
		String strLclNam = HiArgUtils.getStringNotNull(args, "LCL_NM");
		String strLclMatchNm = args.get("LCL_MATCH");

		if (strLclMatchNm == null)
			strLclMatchNm = "";

		// 远程目录上的文件名称，未指定时与本地文件名称相同
		String strFilNam = args.get("FIL_NM");

		// FIL_NM defaults to LCL_NM, so the remote name matches the local one unless given.
		if (strFilNam == null)
			strFilNam = strLclNam;

		// 文件列表,一次提交多个请求
		String strLclFillList = args.get("LCL_FILLIST");

		if (strLclFillList == null)
			strLclFillList = "";

		// 解码方式
		String strEncoding = args.get("ENCODING");

		String strSvrUrl = args.get("SVR_URL");
		String strUsrNm = args.get("USR_NM");
		if (strUsrNm == null)
			strUsrNm = "";
		String strUsrPwd = args.get("USR_PWD");
		if (strUsrPwd == null)
			strUsrPwd = "";
		String strObjDir = args.get("OBJ_DIR");
		if (strObjDir == null)
			strObjDir = "";

		String strObjExtDir = args.get("OBJ_EXTDIR");
		if (strObjExtDir == null)
			strObjExtDir = "";

		/*
		 * 入参同时提供 SVR_URL、USR_NM、USR_PWD、OBJ_DIR 时，使用入参中的地址信息
		 */
		boolean isUseLocalAddrPar = false;
		// Unlike GetFromServer, no operation method forces the argument address. All four values
		// must be present.
		if (StringUtils.isNotEmpty(strSvrUrl)
				&& StringUtils.isNotEmpty(strUsrNm)
				&& StringUtils.isNotEmpty(strUsrPwd)
				&& StringUtils.isNotEmpty(strObjDir)) {
			isUseLocalAddrPar = true;
		}
		// 发送标记，非0时使用 send 目录
		String strPutFlg = args.get("PUT_FLG");
		// PUT_FLG is normalized to exactly two values: null or PUT_OUT_NO stays PUT_OUT_NO, and
		// any other text becomes PUT_OUT_YES.
		if (strPutFlg == null) {
			strPutFlg = HiFILConstants.PUT_OUT_NO;
		} else {
			strPutFlg = strPutFlg.equals(HiFILConstants.PUT_OUT_NO) ? HiFILConstants.PUT_OUT_NO : HiFILConstants.PUT_OUT_YES;
		}
		// 是否为备份,为1时存放至bak路径,否则存放至recv路径
		String strIsBak = args.get("IS_BAK");
		if (StringUtils.isEmpty(strIsBak))
			strIsBak = HiFILConstants.TYPE_BAK_NO;

		// 是否加密
		int isEncrypt = args.getInt("IS_ENCRYPT");
		// 文件动作超时设置，单位minute
		String strActTimeOut = args.get("ACT_TIMOUT");
		// The timeout is converted the same way as in GetFromServer. For example, "2" becomes
		// 120000 milliseconds, and empty or below 1 falls back to ACT_RETRY_TIMEOUT.
		if (StringUtils.isEmpty(strActTimeOut)
				|| Integer.parseInt(strActTimeOut) < 1) {
			strActTimeOut = String.valueOf(HiFILConstants.ACT_RETRY_TIMEOUT);// 默认为10分钟
		} else {
			// 由分钟为单位转换为毫秒为单位
			strActTimeOut = String.valueOf(Integer.parseInt(strActTimeOut) * 60
					* 1000);
		}

		// ----------------- DB:cfg --------------------------------//

		// 参数数据库中取
		HashMap<String, String> fileCfg = new HashMap<String, String>();
		/*
		 * 普通交易，或者不使用入参传过来的文件路径信息时，直接去数据库取
		 */

		if (strSysTyp.equals(HiFILConstants.SERVER_TYPE_FIL) || !isUseLocalAddrPar) {
			// The lookup uses the same key and failure rule as the download path. Here the failure
			// is logged at info level rather than debug.
			fileCfg = HiDbCfgUtils.getUrlCfgByCNL(ctx, strSysTyp, strSysCnl,
					strBusCnl, strFilTyp);
			if (fileCfg == null || fileCfg.isEmpty()) {

				if (log.isInfoEnabled()) {

					log.info("HiOprFile: " + "[SYS_TYPE=" + strSysTyp + "]"
							+ " [SYS_CNL=" + strSysCnl + "]" + " [BUS_CNL="
							+ strBusCnl + "]" + "[FIL_TYP=" + strFilTyp + "]"
							+ " [fileParam=null]");
				}

				throw new HiException(HiFILMessageCode.FIL_NO_CONFIG, strSysTyp, strSysCnl,
						strBusCnl, strFilTyp);
			}
		}
		// -------------拼凑服务器子目录
		// ----------------------------------------------------
		// 只针对普通系统渠道的文件，在远程服务器上，要根据此渠道拼凑子目录

		String nonGenDir = "";

		if (strSysTyp.equals(HiFILConstants.SERVER_TYPE_FIL) && !isUseLocalAddrPar) {
			nonGenDir = fileCfg.get("OBJ_DIR");
			if (nonGenDir == null)
				nonGenDir = "";

			String rootDir = fileCfg.get("LCL_DIR");
			if (StringUtils.isEmpty(rootDir)) {
				throw new HiException(HiFILMessageCode.FIL_NO_CONFIG, strSysTyp, strSysCnl,
						strBusCnl, strFilTyp);
			}
			// PUT_FLG takes priority over IS_BAK. If PUT_FLG is set, the send directory is chosen
			// and IS_BAK is not read.
			if (strPutFlg.equals(HiFILConstants.PUT_OUT_YES))
				nonGenDir = HiVfsUtils.getPathNameByCnl(nonGenDir, strSysCnl,
						strBusCnl, HiFILConstants.CNL_SEND_DIR);
			else {
				if (strIsBak.equals(HiFILConstants.TYPE_BAK_YES))
					nonGenDir = HiVfsUtils.getPathNameByCnl(nonGenDir,
							strSysCnl, strBusCnl, HiFILConstants.CNL_BAK_DIR);
				else
					nonGenDir = HiVfsUtils.getPathNameByCnl(nonGenDir,
							strSysCnl, strBusCnl, HiFILConstants.CNL_RECV_DIR);

			}

			// 将生成的服务器子目录，重新放入
			fileCfg.put("OBJ_DIR", nonGenDir);

		} else if (!isUseLocalAddrPar) {
			// 其他类型时，远程目录为 OBJ_DIR 附加上 OBJ_EXTDIR 或 SND_DIR 的相对路径
			nonGenDir = fileCfg.get("OBJ_DIR");
			// This path builds the directory the same way as the download's, except that the
			// fallback relative directory is SND_DIR, and DYN_DIR is not applied.
			if (nonGenDir == null)
				nonGenDir = "";
			nonGenDir = nonGenDir.trim();

			if (!nonGenDir.endsWith(File.separator) && nonGenDir.length() > 0) {
				nonGenDir += File.separator;
			}
			// 对相对路径的判断
			if (StringUtils.isNotEmpty(strObjExtDir)) {
				nonGenDir += strObjExtDir.trim();
			} else {
				if (!StringUtils.isEmpty(fileCfg.get("SND_DIR"))) {
					nonGenDir += fileCfg.get("SND_DIR").trim();
				}
			}
			fileCfg.put("OBJ_DIR", nonGenDir);

		}

		/*
		 * 使用入参中的地址信息
		 */
		else {
			// The argument address fully replaces SVR_URL, USR_NM and USR_PWD. OBJ_DIR gets
			// OBJ_EXTDIR appended after a separator when it is given.
			fileCfg.put("SVR_URL", strSvrUrl);
			fileCfg.put("USR_NM", strUsrNm);
			fileCfg.put("USR_PWD", strUsrPwd);

			nonGenDir = strObjDir;

			nonGenDir = nonGenDir.trim();

			if (!nonGenDir.endsWith(File.separator) && nonGenDir.length() > 0) {
				nonGenDir += File.separator;
			}

			if (StringUtils.isNotEmpty(strObjExtDir))
				nonGenDir += strObjExtDir.trim();

			fileCfg.put("OBJ_DIR", nonGenDir);
		}

		// 提取文件传输协议，如果是其他错误退出
		int scheme = HiFileSystem.extraUrl(fileCfg.get("SVR_URL"));
		// If the scheme is invalid, the call throws before the existence check, so an upload to a
		// bad URL never records an operation state.
		if (scheme == HiFILConstants.SCHEMA_FILE_INVALID) {
			if (log.isDebugEnabled())
				log.debug("HiOprFile: " + "[SVR_URL="
						+ fileCfg.get("SVR_URL") + "]" + " [INVALID]");
			throw new HiException(HiFILMessageCode.FIL_INVALID_SCHEMA, fileCfg.get("SVR_URL"));
		}

		HiFileSystem filSystem = new HiFileSystem(scheme, ctx, strMonNo);
		boolean isFileExist = false;
		// The caller's LCL_DIR takes precedence, and only the database LCL_DIR is used as a
		// fallback.
		if (strLclDir != null)
			isFileExist = HiVfsUtils.checkFileIsExists(strLclDir, strLclNam);
		else
			isFileExist = HiVfsUtils.checkFileIsExists(
					fileCfg.get("LCL_DIR"), strLclNam);

		// A missing local file is not an exception: the operation is marked OPR_CANNOT_START with
		// STS_FIL_FAIL, and FIL_RESULT_NOOBJ is returned without calling initFileSysEnv or
		// doAction.
		if (!isFileExist) {
			filSystem.updateFilOprState(HiFILConstants.OPR_CANNOT_START, "", HiFILConstants.STS_FIL_FAIL, 0);
			filSystem = null;

			if (log.isInfoEnabled())
				log.info("PutToServer Error: not find " + " file ["
						+ strLclNam + "]");
			return HiFILConstants.FIL_RESULT_NOOBJ;
		}

		// The map is filled only after the existence check, because the early return above does
		// not need it.
		fileCfg.put("SYS_CNL", strSysCnl);
		fileCfg.put("BUS_CNL", strBusCnl);
		fileCfg.put("FIL_TYP", strFilTyp);
		fileCfg.put("MON_NO", strMonNo);
		fileCfg.put("OPR_MTH", strOprMth);
		fileCfg.put("FIL_MATCH", strFilMatch);
		fileCfg.put("LCL_MATCH", strLclMatchNm);
		fileCfg.put("LCL_FILLIST", strLclFillList);
		fileCfg.put("ACT_TIMOUT", strActTimeOut);// 超时时间

		// 本地名称
		fileCfg.put("LCL_NM", strLclNam);

		if (strLclDir != null)
			fileCfg.put("LCL_DIR", strLclDir);

		if (strFilNam != null)
			fileCfg.put("FIL_NM", strFilNam);

		if (strEncoding != null)
			fileCfg.put("CHARSET", strEncoding);
		// 加密参数设置
		fileCfg.put("IS_ENCRYPT", String.valueOf(isEncrypt));

		// 日志中不输出密码
		HashMap<String, String> logCfg = new HashMap<String, String>(fileCfg);
		// The password is masked only in the logged copy, and fileCfg still carries it into
		// buildVfsParamFtp.
		if (logCfg.containsKey("USR_PWD"))
			logCfg.put("USR_PWD", "******");
		log.info("PutToServer: " + logCfg.toString());

		int nRet = -1;
		// The same HiFileSystem that may have recorded state above is reused. The parameters are
		// built only now, just before initialization.
		HashMap<String, String> fileParam = buildVfsParamFtp(fileCfg,
				Integer.parseInt(strOprMth));

		if (log.isInfoEnabled())
			log.info("putToServer: [PROCESS=filSystem.initFileSysEnv] [PARAM="
					+ filSystem.toString() + "]");

		// doAction runs only after initFileSysEnv, because that is the only place fileParam is
		// handed to the file system.
		filSystem.initFileSysEnv(fileParam);

		nRet = filSystem.doAction();

		if (log.isInfoEnabled())
			log.info("putToServer: [PROCESS=filSystem.doAction] RET = " + nRet);

		// 销毁FILE_SYSTEM
		filSystem = null;

		return nRet;
	}

	private final HashMap<String, String> buildVfsParamFtp(
			HashMap<String, String> cfgParam, int oprMth) throws HiException {
		// No copy is made: every key added below also lands in cfgParam.
		HashMap<String, String> fileParam = cfgParam;
		StringBuffer sUrl = new StringBuffer();
		sUrl.append(cfgParam.get("SVR_URL"));// 地址

		// Separators are added only where missing. For example, with "/" as separator, SVR_URL
		// "U", OBJ_DIR "in/" and FIL_NM "a.txt" give "U/in/a.txt".
		if (!sUrl.toString().endsWith(SystemUtils.FILE_SEPARATOR)) {
			sUrl.append(SystemUtils.FILE_SEPARATOR);
		}
		sUrl.append(cfgParam.get("OBJ_DIR"));// 服务器上的目录
		if (!sUrl.toString().endsWith(SystemUtils.FILE_SEPARATOR)) {
			sUrl.append(SystemUtils.FILE_SEPARATOR);
		}

		// A FIL_NM of "*" leaves the URL ending at the directory, for example "U/in/". That means
		// the whole directory rather than one file.
		if (!cfgParam.get("FIL_NM").equals("*"))
			sUrl.append(cfgParam.get("FIL_NM"));// 服务器上的文件名称

		// A download reads from the server, so the remote URL is the source. An upload writes to
		// it, so the same URL becomes the destination.
		if (oprMth == HiFILConstants.MON_OPR_FTPGET || oprMth == HiFILConstants.MON_OPR_HTTPGET) {
			fileParam.put("SOURURL", sUrl.toString());
		} else {
			fileParam.put("DESTURL", sUrl.toString());
		}

		sUrl = new StringBuffer();// 重置

		sUrl.append("file://");
		if (!HiVfsUtils.isAbsolutePath(cfgParam.get("LCL_DIR"))) {
			sUrl.append(HiICSProperty.getWorkDir()).append(
					SystemUtils.FILE_SEPARATOR);
		}
		sUrl.append(cfgParam.get("LCL_DIR"));
		if (!cfgParam.get("LCL_DIR").endsWith(SystemUtils.FILE_SEPARATOR)) {
			sUrl.append(SystemUtils.FILE_SEPARATOR);
		}

		// The same "*" test on FIL_NM, not LCL_NM, decides whether the local name is appended, so
		// both URLs stay on directories together.
		if (!cfgParam.get("FIL_NM").equals("*"))
			sUrl.append(cfgParam.get("LCL_NM"));// 本地文件名称

		if (oprMth == HiFILConstants.MON_OPR_FTPGET || oprMth == HiFILConstants.MON_OPR_HTTPGET) {
			fileParam.put("DESTURL", sUrl.toString());
		} else {
			fileParam.put("SOURURL", sUrl.toString());// 本地文件
		}

		// 取用户名、密码
		if (cfgParam.get("USR_NM") != null) {
			// The credentials are copied under the key names the file system reads. Absent ones
			// are left out and not set to empty.
			fileParam.put("USERNAME", cfgParam.get("USR_NM"));
		}

		if (cfgParam.get("USR_PWD") != null) {
			fileParam.put("PASSWORD", cfgParam.get("USR_PWD"));
		}

		// 收集扩展信息，放到fileParam作为执行ACTION时的环境变量
		String sExt = cfgParam.get("PRA_EXT");
		// PRA_EXT from the database row carries extra settings that HiVfsUtils.extraExtParam adds
		// into the same map, for use when the action runs.
		if (sExt != null) {
			HiVfsUtils.extraExtParam(sExt, fileParam);
		}
		return fileParam;
	}
}
