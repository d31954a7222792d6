/*
 * Gives the FIL result codes, transfer schemas, operation kinds and file states short aliases of
 * their HiFILConstants values, and adds a name-match flag and the names of the two control tables.
 */
package com.brinofen.fil.utils;

import com.brinofen.fil.HiFILConstants;

/**
 * Codes HiFileSystem and the transfer clients use, each equal to its HiFILConstants counterpart.
 */
public class HiFileDefine {
	// 返回值
	public static final int RET_SUC = HiFILConstants.FIL_RESULT_SUCC;
	public static final int RET_ERR = HiFILConstants.FIL_RESULT_FAIL;
	// 传输协议
	public static final int FILE_SCHEMA = HiFILConstants.SCHEMA_FILE_LOCAL;
	public static final int FTP_SCHEMA = HiFILConstants.SCHEMA_FILE_FTP;
	public static final int SFTP_SCHEMA = HiFILConstants.SCHEMA_FILE_SFTP;
	public static final int HTTP_SCHEMA = HiFILConstants.SCHEMA_FILE_HTTP;
	// 操作类别
	public static final int FIL_GET_MTH = HiFILConstants.MON_OPR_FTPGET;
	public static final int FIL_HTTP_RECV = HiFILConstants.MON_OPR_HTTPGET;
	// 文件处理状态
	public static final int FIL_TRX_PROC = HiFILConstants.STS_FIL_INPROC;
	public static final int FIL_TRX_SUCC = HiFILConstants.STS_FIL_SUCCESS;
	public static final int FIL_TRX_TIMEOUT = HiFILConstants.STS_FIL_TIMEOUT;
	// 文件名匹配方式
	public static final int FIL_NAME_MATCH = 1;
	// 控制表
	public static final String TBL_FILTCTL = "FILTCTLPRA";
	/**
	 * The tests key FILTCTLPRA rows, one per monitored file, on MON_FNO, and FILTMONCFG rows, one
	 * per monitor, on MON_NO.
	 */
	public static final String TBL_FILTMONCFG = "FILTMONCFG";
}
