/*
 * Shared constant values for the file monitor: result and status codes, operation and monitor
 * types, timeouts, and the key names of the monitor configuration records. HiFileMonitor builds
 * its configuration map with literal keys whose text matches the FILDB_* values here. It maps each
 * MON_OPR_* code to a MON_TYP_* value, and reuses the "0"/"1" strings of TYPE_BAK_NO and
 * TYPE_BAK_YES as general no/yes flags. Every member is public static final, so the class holds no
 * changing state.
 */
package com.brinofen.fil;

public class HiFILConstants {
    // 指示操作系统类型
	public static final String OPERATION_SYS_WIN 			= "WIN";
    public static final String OPERATION_SYS_UNIX 			= "UNIX";
	// firemonitor服务码
	public static final String ACT_CODE_SVR					= "OFILACTN";
	public static final String ACT_CODE_GET 				= "91000110";
	public static final String ACT_CODE_PUT 				= "91000111";
	public static final String ACT_CODE_LCLSCAN 			= "91000112";
	public static final String ACT_CODE_NOTIFY 				= "";
	public static final String ACT_CODE_CNL 				= "ACT_CNL_0";
	// 定义动作调用JMS工厂
	public static final String ACT_JMS_FACTORY = "ibs/jms/QueueFactory";
	public static final String ACT_JMS_QUEUE = "ibs/jms/Queue";

	// 定功能调用返回值
	public static final int FIL_RESULT_SUCC 			= 0;
	public static final int FIL_RESULT_FAIL 			= -1;
	public static final int FIL_RESULT_HASOBJ 			= 1;
	public static final int FIL_RESULT_NOOBJ 			= 2;
	// 单个监视动作返回值
	public static final int OPR_CANNOT_START 	= 0;
	public static final int OPR_ALL_BEGIN 		= 1;
	public static final int OPR_SINGLE_BEGIN 	= 2;
	public static final int OPR_SINGLE_END 		= 3;
	public static final int OPR_ALL_END 		= 4;
	// 监视配置状态
	public static final int STS_MON_INITIAL 	= 0;
	public static final int STS_MON_INPROC 		= 1;
	public static final int STS_MON_SUCCESS 	= 2;
	public static final int STS_MON_FAIL 		= 3;
	// 文件队列状态
	public static final int STS_FIL_INITIAL 	= 0;
	public static final int STS_FIL_INPROC 		= 1;
	public static final int STS_FIL_SUCCESS 	= 2;
	public static final int STS_FIL_FAIL 		= 3;
	public static final int STS_FIL_TIMEOUT 	= 4;
	// 0为不需要做发送通知
	public static final int NOTIFY_INITIAL 		= 0;
	public static final int NOTIFY_SEND_OK 		= 1;
	// 本地文件存档目录
	public static final String CNL_SEND_DIR = "send";
	public static final String CNL_RECV_DIR = "recv";
	public static final String CNL_BAK_DIR = "bak";
    // 主配置表参数
    public static final String FILDB_MON_NO = "MON_NO";
    public static final String FILDB_OPR_MTH = "OPR_MTH";
    public static final String FILDB_MON_DESC = "MON_DESC";
    public static final String FILDB_SYS_TYP = "SYS_TYP";
    public static final String FILDB_SYS_CNL = "SYS_CNL";    	
    public static final String FILDB_BUS_CNL = "BUS_CNL";
    public static final String FILDB_FIL_TYP = "FIL_TYP";
    public static final String FILDB_FIL_MERGE = "FIL_MERGE";
    public static final String FILDB_FIL_MERGENM = "FIL_MERGENM";
    public static final String FILDB_FIL_TMOUT = "FIL_TMOUT";
    public static final String FILDB_MON_TYP = "MON_TYP";
    public static final String FILDB_MON_REGTM = "MON_REGTM";
    public static final String FILDB_FIL_ALL_CNT = "FIL_ALL_CNT";
    public static final String FILDB_FIL_NOW_CNT = "FIL_NOW_CNT";
    public static final String FILDB_FIL_MATCH = "FIL_MATCH";
    public static final String FILDB_LCL_TDFLAG = "LCL_TDFLAG";
    public static final String FILDB_FIL_BAK = "FIL_BAK";
    public static final String FILDB_NOTIFY_FLAG = "NOTIFY_FLAG";
    public static final String FILDB_MON_STS = "MON_STS";
    public static final String FILDB_MON_KEY = "MON_KEY";
    public static final String FILDB_OPR_FLAG = "OPR_FLAG";
    public static final String FILDB_OPR_PRIORITY = "OPR_PRIORITY";
    public static final String FILDB_SYS_DT      = "SYS_DT";
    public static final String FILDB_ENCRYPT         = "ENCRYPT";
    // 子配置表参数
    public static final String FILDB_SVR_URL         = "SVR_URL";
    public static final String FILDB_USR_NM         = "USR_NM";
    public static final String FILDB_USR_PWD         = "USR_PWD";
    public static final String FILDB_OBJ_DIR         = "OBJ_DIR";
    public static final String FILDB_OBJ_EXTDIR         = "OBJ_EXTDIR";
    public static final String FILDB_MON_FNO         = "MON_FNO";
    public static final String FILDB_LCL_DIR         = "LCL_DIR";
    public static final String FILDB_LCL_NM       = "LCL_NM";
    public static final String FILDB_REG_TM       = "REG_TM";
    public static final String FILDB_LCL_FILLIST = "LCL_FILLIST";
    public static final String FILDB_LCL_TMPLIST = "LCL_TMPLIST";
    public static final String FILDB_LCL_MATCH = "LCL_MATCH";
    public static final String FILDB_CTL_ACTTM = "CTL_ACTTM";
    public static final String FILDB_CTL_PROC = "CTL_PROC";
    public static final String FILDB_CTL_INTERVAL = "CTL_INTERVAL";
    public static final String FILDB_CTL_FAILS   = "CTL_FAILS";
    public static final String FILDB_CTL_MAX = "CTL_MAX";
    public static final String FILDB_LCL_EXTCNT   = "LCL_EXTCNT";
    public static final String FILDB_CTL_DESC   = "CTL_DESC";
    
    /**
     * Zero is kept for an invalid schema; the other values name the transfer protocols.
     */
    public static final int SCHEMA_FILE_INVALID         = 0;
    public static final int SCHEMA_FILE_LOCAL         = 1;
    public static final int SCHEMA_FILE_FTP         = 2;
    public static final int SCHEMA_FILE_SFTP         = 3;
    public static final int SCHEMA_FILE_HTTP         = 4;

    // 文件都不加密(不支持证书加密)
    public static final int DISABLE_AUTH_ENCRYPT = 0;
    public static final String SYS_CNL_FILSVR = "FIL";
    /**
     * Separator for a list of file names in LCL_NM: "a.txt|b.txt" counts as 2 files, and an
     * LCL_MATCH pattern containing it is rejected.
     */
    public static final String FIL_SPLIT_CHAR = "|";
    // 动作超时时间单位是毫秒
    public static final int ACT_CONNECT_TIMEOUT = 60 * 1000;
    //1分钟
    public static final int ACT_RETRY_TIMEOUT = 60 * 10 * 1000;
    //10分钟
    public static final int ACT_JMS_TIMEOUT = 60 * 2 * 1000;
    //2分钟
    public static final int ACT_RETRY_EXT_TIME = 30 * 1000;
    //30秒钟
    public static final int ACT_RETRY_DEFNUM = 5;
    //最大重试次数
    public static final int FIL_CONCURRENT_MAX = 50;

    public static final String APP_SYS_NODE_ID = "ics.sys.nodeid";
    public static final String APP_SYS_REGION_ID = "ics.sys.regionid";

    // 操作类别
    public static final int MON_OPR_FTPGET  = 0;
    public static final int MON_OPR_FTPPUT  = 1;
    public static final int MON_OPR_HTTPGET = 2;
    public static final int MON_OPR_HTTPPUT = 3;
    public static final int MON_OPR_LOCALFIND = 4;

    // 本地文件监控的文件类型
    public static final String TYPE_DATA_FILE = "0";
    public static final String TYPE_DATA_BAK = "1";
    public static final String TYPE_CUR_NODATE = "0";
    public static final String TYPE_CUR_DATE = "1";
    // 备份
    public static final String TYPE_BAK_NO = "0";
    public static final String TYPE_BAK_YES = "1";
    // 文件收发的类型
    public static final String SERVER_TYPE_FIL = "0";
    public static final String SERVER_TYPE_APP = "1";
    // 文件生成控制类型
    public static final String MON_TYP_JRN = "JRN";
    public static final String MON_TYP_GET = "GET";
    public static final String MON_TYP_PUT = "PUT";
    public static final String MON_TYP_FIL = "FIL";
    // 发送出站
    public static final String PUT_OUT_NO = "0";
    public static final String PUT_OUT_YES = "1";
    
    public static final int HTTP_HEAD_LEN = 1024;

    // 登记日志打印标志
    public static final String MON_JNL_BEFORE = "0";
    public static final String MON_JNL_ALREADY = "1";
    public static final String MON_JNL_NONEED = "2";
}
