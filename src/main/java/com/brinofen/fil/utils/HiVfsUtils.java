/*
 * Helpers for a file-transfer module. They parse configuration strings and maps into monitor and
 * action config objects, and turn simple wildcard patterns with date placeholders into anchored
 * regular expressions that select files in a local directory. They also build the lower-cased
 * system/business channel directory layout and concatenate files into one output file. All methods
 * are static and share only the class logger, so no state carries over between calls. The wildcard
 * matchers call replaceByFilRegex first, so placeholders are expanded before the pattern is
 * escaped. The methods that touch the filesystem catch their exceptions instead of throwing; where
 * they return a value, failure shows up as an empty list, false, an empty string or -1.
 */
package com.brinofen.fil.utils;

import com.brinofen.encrypt.DES;
import com.brinofen.exception.HiException;
import com.brinofen.fil.HiFILConstants;
import com.brinofen.fil.HiFILMessageCode;
import com.brinofen.fil.entity.HiFilActCfg;
import com.brinofen.fil.entity.HiFilCtlPra;
import com.brinofen.fil.entity.HiFilMonCfg;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessageContext;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;

public class HiVfsUtils {
	/**
	 * Shared by the static helpers for scan and error logging; convertToMonCfgByMap logs through a
	 * logger taken from the current message instead.
	 */
	private static Logger logger = HiLog.getLogger("HiVfsUtils");

	/**
	 * 解析字符串参数
	 * strTmp:ftp;ss=ee;rr=we
	 * 目的：将每一个 key=value 放入 cfgParam
	 */
	public static void extraExtParam(final String paramStr,
			HashMap<String, String> cfgParam) {

		// Only the whole string is trimmed, not each key or value. For "ftp;ss=ee;rr=we" the
		// segments are "ftp", "ss=ee" and "rr=we", and only the last two end up in cfgParam.
		final String[] strBuffer = paramStr.trim().split(";");

		for (final String sParam : strBuffer) {
			final String[] sMap = sParam.split("=");

			// Segments without exactly one usable '=' are skipped. "ftp" splits into one part,
			// "a=b=c" into three, and "a=" into one because split drops the trailing empty string.
			// A repeated key keeps the value that comes last.
			if (sMap.length == 2) {
				cfgParam.put(sMap[0], sMap[1]);
			}
		}
		return;
	}
	
	public static void decryptDesAuth(HashMap<String,String> param) throws HiException{
		/**
		 * 对密码进行des解密的配置项
		 */
		try {
			DES des = new DES();
			// Only USR_PSWD is decrypted, in place in the caller's map; when the key is absent the
			// map is left unchanged.
			if(param.get("USR_PSWD") != null) {
				param.put("USR_PSWD", des.decrypt(param.get("USR_PSWD")));
			}
		} catch(Exception e) {
			// Any failure while building the cipher or decrypting is rethrown as a HiException
			// carrying the DES message code and the original cause.
			throw new HiException(HiFILMessageCode.FIL_DES_EXCEPTION,e.getMessage(),e);
		}
	}
	
	public static boolean isAbsolutePath(final String sPath) {
		// Backslashes are turned into '/' first, so Windows and Unix forms are checked by the same
		// pattern.
		final String pathstr = sPath.replaceAll("\\\\", "/")
				.trim();
		// Matches an optional drive letter, then '/' and at least one more character. "C:\dir"
		// becomes "C:/dir" and matches, while "dir/a" and a bare "/" do not.
		final Pattern p = Pattern.compile("(^[a-zA-Z]:)?/.+(/$)?");
		final Matcher m = p.matcher(pathstr);
		return m.matches();
	}
	
	public static boolean isFileNameMatch(final String fileName, final String matchInfo) {
		boolean bRet = false;
		// Date placeholders are expanded before escaping, so the digits and separators they insert
		// are matched literally.
		String sFilter = replaceByFilRegex(matchInfo);
		// Each wildcard is first swapped for '#' and then expanded, so the ".*" and "." added
		// later are not escaped again. "A?C*.txt" becomes "A?C*\.txt", then "A?C.*\.txt", then
		// "A.C.*\.txt". A '#' already in matchInfo is handled like '.', and other regex characters
		// such as '+' or '(' keep their regex meaning.
		sFilter = sFilter.replace('.', '#');
		sFilter = sFilter.replaceAll("#", "\\\\.");
		sFilter = sFilter.replace('*', '#');
		sFilter = sFilter.replaceAll("#", ".*");
		sFilter = sFilter.replace('?', '#');
		sFilter = sFilter.replaceAll("#", ".");
		// The anchors force a whole-name match, so "*.txt" does not accept "a.txt.bak".
		sFilter = "^" + sFilter + "$";

		final Pattern ptn = Pattern.compile(sFilter);

		final Matcher fMatcher = ptn.matcher(fileName);
		if (fMatcher.matches()) {
			bRet = true;
		}

		return bRet;
	}
    /**
     *  替换过滤文件的关键字
     */
	public static String replaceByFilRegex(final String matchInfo){
		String sFilter = matchInfo;
		String sDate = "";
		// 取当前日期
		final Calendar calendar = Calendar.getInstance();

		// {D}, {-D} and {/D} each become today's date from the default calendar, as eight digits,
		// as year-month-day with dashes, or with slashes. Every occurrence of each placeholder is
		// replaced.
		if (matchInfo.indexOf("{D}") >= 0) {
			sDate = DateFormatUtils.format(calendar.getTime(), "yyyyMMdd");
			sFilter = sFilter.replace("{D}", sDate);
		}

		if (matchInfo.indexOf("{-D}") >= 0) {
			sDate = DateFormatUtils.format(calendar.getTime(), "yyyy-MM-dd");
			sFilter = sFilter.replace("{-D}", sDate);
		}

		if (matchInfo.indexOf("{/D}") >= 0) {
			sDate = DateFormatUtils.format(calendar.getTime(), "yyyy/MM/dd");
			sFilter = sFilter.replace("{/D}", sDate);
		}
		
		return sFilter;
	}
	
    /**
     * 根据URL获取远端地址:port
     * @param serverUrl --sftp://ip:port/xx  返回ip:port
     */
	public static String parseRemoteAddr(String serverUrl){
		String remoteAddr = "";
		String remotePort = "-1";
		// A URL without "://", or with it at position 0, yields an empty string rather than
		// "addr:port".
		int idx = serverUrl.indexOf("://");
		if (idx <= 0)
			return "";

		// From here on only the part after the scheme separator is examined: idx is the first ':'
		// and idx1 the first '/'.
		serverUrl = serverUrl.substring(idx + 3);
		idx = serverUrl.indexOf(":");
		int idx1 = serverUrl.indexOf("/");

		// With no path part, "host:22" gives "host:22" and "host" gives "host:-1". A string that
		// starts with ':' leaves the address empty, giving ":-1".
		if (idx1 < 0) { // no xxx/;
			if (idx > 0) {
				remoteAddr = serverUrl.substring(0, idx);
				remotePort = serverUrl.substring(idx + 1);
			} else {
				if (idx < 0) {
					remoteAddr = serverUrl;
				}
			}
		} else {
			if (idx1 > 0) {
				if (idx < 0) {
					remoteAddr = serverUrl.substring(0, idx1);
				} else {
					if (idx > 0 && idx < idx1) {
						remoteAddr = serverUrl.substring(0, idx);
						remotePort = serverUrl.substring(idx + 1, idx1);
					}
				}

			}
		}
		// The port defaults to "-1" when the URL carries none, so callers always get the
		// "addr:port" shape once a scheme is present.
		return remoteAddr + ":" + remotePort;

	}

	/**
	 * 根据规则过滤目录下的文件名
	 * 
	 * @param sDir
	 *            目录名
	 * @param sFil
	 *            过滤规则表达式
	 * @return 过滤出来的文件
	 */
	public static ArrayList<String> findFilesByRegx(final String sDir, 
			final String sFil) {

		final ArrayList<String> arFiles = new ArrayList<String>();
		try {
			String sFilter = sFil;
			// The wildcard-to-regex conversion is the same as in isFileNameMatch, but compiled
			// once for the whole directory scan.
			sFilter = replaceByFilRegex(sFilter);
			sFilter = sFilter.replace('.', '#');
			sFilter = sFilter.replaceAll("#", "\\\\.");
			sFilter = sFilter.replace('*', '#');
			sFilter = sFilter.replaceAll("#", ".*");
			sFilter = sFilter.replace('?', '#');
			sFilter = sFilter.replaceAll("#", ".");
			sFilter = "^" + sFilter + "$";

			final Pattern ptn = Pattern.compile(sFilter);
			final File file = new File(sDir);
			// listFiles gives null for a missing or unreadable directory. The length check then
			// throws, and the catch below turns that into an empty result.
			final File[] fileList = file.listFiles();

			if (fileList.length > 0) {
				String fileName = "";
				Matcher fMatcher;

				for (int i = 0; i < fileList.length; ++i) {
					fileName = fileList[i].getName();
					fMatcher = ptn.matcher(fileName);

					if (fMatcher.matches()) {
						// Subdirectories whose names match are left out; only plain file names,
						// without their directory, are returned.
						if (fileList[i].isFile()) {
							arFiles.add(fileName);
						}
					}
				}
			}
		} catch (final Exception e) {
			// Scan errors are reported only at debug level, and whatever names were collected
			// before the error are still returned.
			if (logger.isDebugEnabled()) {
				logger.debug("findFilesByRegx Error  : " + e.getLocalizedMessage());
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("findFilesByRegx: : Scan [Dir=" + sDir + "] [File="
				+ sFil + "] [File Count=" + arFiles.size() + "]");
		}

		return arFiles;
	}

	/**
	 * 根据日期查找目录指定的符合的文件
	 * 
	 * @param sDir
	 *            目录名
	 * @param sRegx
	 *            过滤文件名的正则表达式
	 * @param sDate
	 *            修改日期, String(yyyyMMdd) or Date
	 * @return 过滤出来的文件列表
	 */
	public static ArrayList<String> findFilesByDate(final String sDir, 
			final String sRegx,	final Object sDate) {
		final ArrayList<String> arFiles = new ArrayList<String>();
		File[] fileList = null;
		try {
			String sFilter = sRegx;
			sFilter = replaceByFilRegex(sFilter);
			sFilter = sFilter.replace('.', '#');
			sFilter = sFilter.replaceAll("#", "\\\\.");
			sFilter = sFilter.replace('*', '#');
			sFilter = sFilter.replaceAll("#", ".*");
			sFilter = sFilter.replace('?', '#');
			sFilter = sFilter.replaceAll("#", ".");
			sFilter = "^" + sFilter + "$";

			final Pattern ptn = Pattern.compile(sFilter);

			final File file = new File(sDir);
			fileList = file.listFiles();
			// The date is parsed only when the directory has entries, so an empty directory
			// returns an empty list even if sDate is malformed.
			if (fileList != null && fileList.length > 0) {
				long tm = 0;
				String fileName = "";
				final SimpleDateFormat fmt = new SimpleDateFormat(
						"yyyyMMdd");
				String compareDate = "";
				// A String date is parsed as yyyyMMdd and formatted back, which normalises it
				// before comparison. A parse failure aborts the scan through the catch below.
				if (sDate instanceof String) { // 转换下
					compareDate = fmt.format(fmt.parse(sDate.toString()));
				} else {
					if (sDate != null) {
						compareDate = fmt.format(sDate);
					}
				}
				Matcher fMatcher;
				for (int i = 0; i < fileList.length; i++) {
					if (fileList[i].isFile()) {
						fileName = fileList[i].getName();
						if(logger.isInfoEnabled()) logger.info("findFilesByDate try match : " + fileName);
						fMatcher = ptn.matcher(fileName);

						// A null date turns off the date filter, so only the name pattern applies.
						if (sDate == null) {
							if (fMatcher.matches()) {
								arFiles.add(fileName);
							}
						} else {
							// The modification time is formatted in the default time zone, and
							// only files whose modification day equals compareDate are kept.
							tm = fileList[i].lastModified();
							final String fileDate = fmt.format(new Date(tm));
							if (compareDate.equalsIgnoreCase(fileDate)) {
								if (fMatcher.matches()) {
									arFiles.add(fileName);
								}
							}
						}
					}
				}
			}

		} catch (final Exception e) {
			// Errors, including a bad date string, are logged at info level and give back the
			// names collected so far.
			if(logger.isInfoEnabled()) logger.info("findFilesByDate scan error : " + e.getLocalizedMessage());
		}
		if (logger.isDebugEnabled()) {
			logger.debug("findFilesByDate : Scan [Dir=" + sDir + "] [File="
				+ sRegx + "] [File Count=" + arFiles.size() + "] " );
		}
		return arFiles;
	}
	
	/**
	 * convert config file map to monConfig.
	 * @param ctx -MessageContext
	 * @param monCfgMap -
	 * @return Object --- monConfig Object.
	 */
	public static HiFilMonCfg convertToMonCfgByMap(final HiMessageContext ctx,
			final HashMap<String,String> monCfgMap) {
		if(monCfgMap == null) return null;
		// A logger is taken from the current message of ctx, so ctx must not be null even though
		// it is used only for logging.
		final Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		
		int intVl = 0;
		long longVl = 0;
		final HiFilMonCfg filMonCfg = new HiFilMonCfg();
		filMonCfg.setMonCfgNo(monCfgMap.get("MON_NO"));
		filMonCfg.setMonType(monCfgMap.get("MON_TYP"));
		filMonCfg.setSysCnl(monCfgMap.get("SYS_CNL"));
		filMonCfg.setBusCnl(monCfgMap.get("BUS_CNL"));
		filMonCfg.setFilType(monCfgMap.get("FIL_TYP"));
		
		// Numeric fields that are absent default to 0. A present but non-numeric value throws
		// NumberFormatException, which is not caught here.
		intVl = monCfgMap.get("FIL_ALL_CNT")==null? 0:Integer.parseInt(monCfgMap.get("FIL_ALL_CNT"));
		filMonCfg.setFilAllCnt(intVl);
		
		intVl = monCfgMap.get("FIL_NOW_CNT")==null? 0:Integer.parseInt(monCfgMap.get("FIL_NOW_CNT"));
		filMonCfg.setFilNowCnt(intVl);
		
		intVl = monCfgMap.get("FIL_MERGE") == null? 0:Integer.parseInt(monCfgMap.get("FIL_MERGE"));
		filMonCfg.setFilMerge(intVl);
		
		filMonCfg.setFilMergeNm(monCfgMap.get("FIL_MERGENM"));
		
		intVl = monCfgMap.get("FIL_BAK")==null? 0:Integer.parseInt(monCfgMap.get("FIL_BAK"));
		filMonCfg.setFilBak(intVl);
		
		intVl = monCfgMap.get("FIL_MATCH")==null? 0:Integer.parseInt(monCfgMap.get("FIL_MATCH"));
		filMonCfg.setFilMatch(intVl);
		
		intVl = monCfgMap.get("FIL_TMOUT")==null? 0:Integer.parseInt(monCfgMap.get("FIL_TMOUT"));
		filMonCfg.setFilTmOut(intVl);
		
		intVl = monCfgMap.get("NOTIFY_FLAG")==null? 0:Integer.parseInt(monCfgMap.get("NOTIFY_FLAG"));
		filMonCfg.setNotifyFlag(intVl);
		
		intVl = monCfgMap.get("MON_STS")==null? 0:Integer.parseInt(monCfgMap.get("MON_STS"));
		filMonCfg.setMonSts(intVl);
		
		filMonCfg.setMonKey(monCfgMap.get("MON_KEY"));
		filMonCfg.setOprMth(monCfgMap.get("OPR_MTH"));
		
		intVl = monCfgMap.get("OPR_FLAG")==null? 0:Integer.parseInt(monCfgMap.get("OPR_FLAG"));
		filMonCfg.setOprFlag(intVl);
		
		intVl = monCfgMap.get("OPR_PRIORITY")==null? 0:Integer.parseInt(monCfgMap.get("OPR_PRIORITY"));
		filMonCfg.setOprPriority(intVl);
		
		filMonCfg.setSvrUrl(monCfgMap.get("SVR_URL"));
		filMonCfg.setUsrNm(monCfgMap.get("USR_NM"));
		
		filMonCfg.setUsrPwd(monCfgMap.get("USR_PWD"));
		filMonCfg.setObjDir(monCfgMap.get("OBJ_DIR"));
		filMonCfg.setObjExtDir(monCfgMap.get("OBJ_EXTDIR"));
		filMonCfg.setMonDesc(monCfgMap.get("MON_DESC"));
		filMonCfg.setMonRegTm(monCfgMap.get("MON_REGTM"));
		filMonCfg.setSysDt(monCfgMap.get("SYS_DT"));
		
		String[] fileList = null;
		String fileName = "";
		// With FIL_MATCH 0 and no LCL_NM, or with name matching and no LCL_MATCH, the config is
		// returned without any per-file control entries.
		if(filMonCfg.getFilMatch() == 0 && StringUtils.isEmpty(monCfgMap.get("LCL_NM"))){
			return filMonCfg;
		}
		if(filMonCfg.getFilMatch() == HiFileDefine.FIL_NAME_MATCH && StringUtils.isEmpty(monCfgMap.get("LCL_MATCH"))){
			return filMonCfg;
		}
		
		// FIL_MATCH 0 means a list of explicit names split on FIL_SPLIT_CHAR, one control entry
		// per name. Any other value yields a single entry built from LCL_MATCH.
		if(filMonCfg.getFilMatch() == 0){ 
			//非关键字
			fileList = StringUtils.split(monCfgMap.get("LCL_NM"), HiFILConstants.FIL_SPLIT_CHAR);
			if(log.isInfoEnabled()) log.info("file list size : " + (fileList== null?0:fileList.length));
		}
		else {
			fileList = new String[1];
			fileList[0] =monCfgMap.get("LCL_MATCH");
		}
		int len = fileList.length;
		HiFilCtlPra fileCtrlPra = null;
		ArrayList<HiFilCtlPra> filMonList = filMonCfg.getFilCtlPraList();
		// Every entry gets the same directory, counters and timing values from the map and differs
		// only in its name. Entries are appended to the list held by the config object.
		for(int i=0;i<len;i++){
			fileName = fileList[i];
			 fileCtrlPra = new HiFilCtlPra();
			// The entry's monitor number is taken from MON_FNO, not from MON_NO, which was used
			// for the config itself.
			fileCtrlPra.setMonCfgNo(monCfgMap.get("MON_FNO"));
			fileCtrlPra.setRegTm(monCfgMap.get("REG_TM"));
			fileCtrlPra.setSysDt(monCfgMap.get("SYS_DT"));
			
			fileCtrlPra.setLclDir(monCfgMap.get("LCL_DIR"));
			if(filMonCfg.getFilMatch() == 0){
				fileCtrlPra.setLclNm(fileName);
				fileCtrlPra.setLclMatch("");
			}else{
				fileCtrlPra.setLclNm(fileName);
				// In match mode the pattern is stored both as the local name and as the match
				// string.
				fileCtrlPra.setLclMatch(fileName);
			}
			fileCtrlPra.setLclTdFlag(monCfgMap.get("LCL_TDFLAG"));
			
			fileCtrlPra.setLclFilList(monCfgMap.get("LCL_FILLIST"));
			fileCtrlPra.setLclTmpList(monCfgMap.get("LCL_TMPLIST"));
			
			// CTL_ACTTM is read as a long, unlike the other counters, which are parsed as int.
			longVl = monCfgMap.get("CTL_ACTTM")==null? 0:Long.valueOf(monCfgMap.get("CTL_ACTTM"));
			fileCtrlPra.setCtlActTm(longVl);
			
			intVl = monCfgMap.get("CTL_INTERVAL")==null? 0:Integer.parseInt(monCfgMap.get("CTL_INTERVAL"));
			fileCtrlPra.setCtlInterval(intVl);
			
			intVl = monCfgMap.get("CTL_PROC")==null? 0:Integer.parseInt(monCfgMap.get("CTL_PROC"));
			fileCtrlPra.setCtlProc(intVl);
			
			intVl = monCfgMap.get("CTL_FAILS")==null? 0:Integer.parseInt(monCfgMap.get("CTL_FAILS"));
			fileCtrlPra.setCtlFails(intVl);
			
			intVl = monCfgMap.get("CTL_MAX")==null? 0:Integer.parseInt(monCfgMap.get("CTL_MAX"));
			fileCtrlPra.setCtlMax(intVl);
			fileCtrlPra.setLclExtCnt(monCfgMap.get("LCL_EXTCNT"));
			fileCtrlPra.setCtlDesc(monCfgMap.get("CTL_DESC"));
			if(log.isInfoEnabled()) log.info("fileCtrlPra : " + fileCtrlPra.toString());
			filMonList.add(fileCtrlPra);
		}
		return filMonCfg;
	}
	
	/**
	 * A field-by-field copy of the action map; a null map gives null, and absent keys leave the
	 * fields null.
	 */
	public static HiFilActCfg convertToActCfgByMap(final HashMap<String,String> inActCfgMap) throws HiException{
		if(inActCfgMap == null) return null;
		final HiFilActCfg actCfg = new HiFilActCfg();
		actCfg.setActCfgNo(inActCfgMap.get("ACT_NO"));
		actCfg.setSysCnl(inActCfgMap.get("SYS_CNL"));
		actCfg.setBusCnl(inActCfgMap.get("BUS_CNL"));
		actCfg.setActNm(inActCfgMap.get("ACT_NM"));
		actCfg.setActTyp(inActCfgMap.get("ACT_TYP"));
		actCfg.setSrnNm(inActCfgMap.get("SRN_NM"));
		// SRN_IP and SRN_PORT are stored as the object's IP and port, and TTXN_CD as its
		// transaction code.
		actCfg.setoIp(inActCfgMap.get("SRN_IP"));
		actCfg.setoPort(inActCfgMap.get("SRN_PORT"));
		actCfg.setSvrCode(inActCfgMap.get("SVR_CD"));
		actCfg.setTxnCode(inActCfgMap.get("TTXN_CD"));
		actCfg.setTmSmp(inActCfgMap.get("TM_SMP"));
		return actCfg;
	}
	
	public static String makingFilLclCnlDir(final String rootDir, final String sysCnl, final String busCnl){
		String cnlDir = "";
		try
		{
			String tmpRootDir = rootDir;
			// A separator is appended only when it is missing, so "/root" and "/root/" lead to the
			// same channel path.
			if(!tmpRootDir.endsWith(File.separator)) tmpRootDir += File.separator;
			cnlDir = tmpRootDir + sysCnl.toLowerCase();
			File dirHandler = new File(cnlDir);
			// mkdirs also creates the root when it is missing. The deeper levels use mkdir, which
			// relies on their parent now existing.
			if(!dirHandler.exists()) dirHandler.mkdirs();
			
			cnlDir = cnlDir + File.separator + busCnl.toLowerCase();
			dirHandler = new File(cnlDir);
			if(!dirHandler.exists()) dirHandler.mkdir();
			
			// The send, receive and backup subdirectories are created under the business channel
			// directory. The method returns that channel directory, not one of these
			// subdirectories.
			String tmpDir = cnlDir + File.separator + HiFILConstants.CNL_SEND_DIR;
			dirHandler = new File(tmpDir);
			if(!dirHandler.exists()) dirHandler.mkdir();
			
			tmpDir = cnlDir + File.separator + HiFILConstants.CNL_RECV_DIR;
			dirHandler = new File(tmpDir);
			if(!dirHandler.exists()) dirHandler.mkdir();
			
			tmpDir = cnlDir + File.separator + HiFILConstants.CNL_BAK_DIR;
			dirHandler = new File(tmpDir);
			if(!dirHandler.exists()) dirHandler.mkdir();
			
		}catch(final Exception e){
			// Any exception, such as a null channel name, is logged and gives an empty string
			// instead of a path.
			cnlDir = "";
			if(logger.isInfoEnabled()) logger.info("makingFilLclCnlDir  : " + e.getLocalizedMessage());
		}
		return cnlDir;
	}
	
	public static String getPathNameByCnl(final String rootDir, final String sysCnl, final String busCnl,
			final String extPath){
		String retPathName = "";
		// This builds the same lower-cased root/system/business path as makingFilLclCnlDir,
		// without touching the disk. With root "/data", "SYS", "BUS" and extPath "in" the result
		// is "/data/sys/bus/in" on Unix.
		if(!rootDir.endsWith(File.separator) && rootDir.length() > 0) {
			retPathName = rootDir + File.separator + sysCnl.toLowerCase() + 
			File.separator + busCnl.toLowerCase();
		}else{
			// An empty root gives the relative path "sys/bus", since no separator is inserted in
			// front of it.
			retPathName = rootDir + sysCnl.toLowerCase() + File.separator + busCnl.toLowerCase();
		}
		// An empty or null extPath adds nothing, so the channel directory itself is returned.
		if(!StringUtils.isEmpty(extPath))
			retPathName += (File.separator + extPath);
		return retPathName;
	}
	
	/**
	 * 验证文件是否存在
	 * @param localDir -- 关联的本地目录
	 * @param files-- 文件列表
	 */
	public static boolean checkFileIsExists(final String localDir, final String files){
		boolean bRet = false;
		try
		{
			String tmpRootDir = localDir;
			// This is an exists check only; a directory with the listed name also counts as
			// present.
			if(!tmpRootDir.endsWith(File.separator)) tmpRootDir += File.separator;
			
			String[] fileList = null;
			String filePathName = "";
			File localFile = null;
			fileList = StringUtils.split(files, HiFILConstants.FIL_SPLIT_CHAR);
			// An empty or null list gives false, and so does a list made only of separators, since
			// it splits into no names.
			if(fileList != null && fileList.length > 0){
				for(int i=0; i<fileList.length; i++){
					filePathName = tmpRootDir +fileList[i];
					localFile = new File(filePathName);
					// The check stops at the first missing name and returns false; true is reached
					// only when every listed name exists.
					if(!localFile.exists()) return bRet;
				}
				bRet = true;
			}
			localFile = null;
		}catch(final Exception e ){
			if(logger.isInfoEnabled()) logger.info("checkFileIsExists  : " + e.getLocalizedMessage());
		}
		return bRet;
		
	}
	
	/**
	 * 检查文件名是否在以 | 分隔的文件列表中 (newFile is given with its trailing "|")
	 */
	public static boolean checkInFileList(final String newFile, final String fileList){
		int idx = 0;
		int pos = 0;
		// The loop retries after each hit whose preceding character is not '|', so a suffix match
		// inside a longer name is rejected.
		while(idx >= 0){
			idx = fileList.indexOf(newFile, pos);
			if(idx < 0) return false;
			// For "ab.txt|b.txt|" and "b.txt|", the first hit at index 1 follows 'a' and is
			// skipped. The search resumes at 2, finds index 7 after '|', and returns true. A hit
			// at index 0 is accepted at once.
			if(idx == 0) return true;
			if(fileList.charAt(idx -1) == '|') return true;
			pos = idx+1;
		}
		
		return false;
	}
	
	/**
	 * 合并多个文件成一个文件
	 */
	public static int mergeMultiFilToOne(final String filDir, 
			final ArrayList<?> filCtlPraList, final String mergeFileName){
		int nRet = 0;
		// A null or empty list returns 0 without creating or truncating the output file.
		if(filCtlPraList == null || filCtlPraList.size() < 1) return nRet;
		String filePathName ="";
		// The merged file lives in the same directory as its inputs, and each input name is
		// resolved against filDir.
		final String mergePathName = filDir + File.separator + mergeFileName;
		File outHandler = new File(mergePathName);
		File inHandler = null;
		RandomAccessFile outt = null;
		RandomAccessFile inn = null;
		int c;
		try
		{
			outt = new RandomAccessFile(outHandler,"rw");
			// Any existing output is truncated first, so the result holds only the bytes copied in
			// this call.
			outt.setLength(0);
			for(int i=0; i<filCtlPraList.size(); i++){
				// A list element that is not a HiFilCtlPra throws ClassCastException, which the
				// catch below turns into -1.
				HiFilCtlPra  filCtlPra = (HiFilCtlPra)filCtlPraList.get(i);
				if(filCtlPra != null){
					inHandler = null;
					// Null entries, entries with no local name, and files that do not exist are
					// skipped silently, so a partial merge still returns 0.
					if(!StringUtils.isEmpty(filCtlPra.getLclNm())){
						filePathName = filDir + File.separator + filCtlPra.getLclNm();
						inHandler = new File(filePathName);
					}
					if(inHandler!= null && inHandler.exists()){
						inn = new RandomAccessFile(inHandler, "r");
						// Bytes are copied one at a time in list order, so the output is the plain
						// concatenation of the inputs.
						while((c=inn.read()) != -1){
							outt.write(c);
						}
						inn.close();
						inn =null;
					}
					inHandler = null;
				}
			}
			outt.close();
			outt = null;
			outHandler =null;
		}catch(final Exception e){
			// On any failure the partly written output is deleted and -1 is returned. On success
			// outHandler was already set to null, so nothing is deleted.
			nRet = -1;
			if(outHandler != null && outHandler.exists()) outHandler.delete();
		}finally{
			// The streams are closed again here in case an exception left them open; close errors
			// are ignored.
			if(outt != null){
				try {
					outt.close();
					outt = null;
				} catch (IOException e) {
				}
			}
			if(inn != null){
				try {
					inn.close();
					inn = null;
				} catch (IOException e) {
				}
			}
			inHandler = null;
			outHandler = null;
		}
		
		return nRet;
	}

	
	/**
	 * 将目录下以 XML 结尾的文件合并到该目录的 out.txt
	 */
     public static void mergePathFileByFilter(final String path, final String filter){
		String filePathName ="";
		final String mergePathName = path + File.separator + "out.txt";
		File outHandler = new File(mergePathName);
		File inHandler = null;
		RandomAccessFile outt = null;
		RandomAccessFile inn = null;
		int c;
		try
		{
			File inFile = new File(path);
			// Only names ending in upper-case "XML" are taken, and the order is whatever File.list
			// returns. The output name "out.txt" does not match, so the file being written is
			// never read back.
			String[] fileNames = inFile.list(new FilenameFilter(){

		    		public boolean accept(File dir, String name) {

		    			String fileName = new File(name).toString();

		    			return fileName.endsWith("XML");

		    		}

		    	});
			
			// The output is truncated first, as in mergeMultiFilToOne, so every call rebuilds
			// out.txt from scratch.
			outt = new RandomAccessFile(outHandler,"rw");
			outt.setLength(0);
			// When the directory cannot be listed, fileNames is null and this loop throws. The
			// catch then deletes the freshly opened output.
			for(int i=0; i<fileNames.length; i++){
					inHandler = null;
						filePathName = path + File.separator + fileNames[i];
						inHandler = new File(filePathName);
					if(inHandler!= null && inHandler.exists()){
						inn = new RandomAccessFile(inHandler, "r");
						while((c=inn.read()) != -1){
							outt.write(c);
						}
						inn.close();
						inn =null;
					}
					inHandler = null;
			}
			outt.close();
			outt = null;
			outHandler =null;
		}catch(final Exception e){
			// Errors are swallowed after removing the partial output, so callers get no signal
			// that the merge failed.
			if(outHandler != null && outHandler.exists()) outHandler.delete();
		}finally{
			if(outt != null){
				try {
					outt.close();
					outt = null;
				} catch (IOException e) {
				}
			}
			if(inn != null){
				try {
					inn.close();
					inn = null;
				} catch (IOException e) {
				}
			}
			inHandler = null;
			outHandler = null;
		}
	}
     
	public static void main(final String[] args) throws HiException {
	}

}
