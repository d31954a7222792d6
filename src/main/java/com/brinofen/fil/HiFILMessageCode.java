/*
 * Message codes passed to HiException to classify failures. They are grouped by prefix: FIL1 for
 * system errors, FIL001 for business errors, FIL2 for transfer-service errors and FIL3 for
 * encryption errors. FIL_JMS_SENDERR is the one code without the FIL prefix. HiFileMonitor raises
 * FIL_NO_CONFIG, FIL_NOT_SUPPORT, FIL_CONVERT_ERR and FIL_DB_EXCEPTION.
 */
package com.brinofen.fil;

public class HiFILMessageCode {
	//	系统级错误
	public static final String FIL_SUCC = "FIL00000";
	public static final String FIL_NO_PARAMSET = "FIL10001"; //	参数不全
	public static final String FIL_NO_FILEOBJ = "FIL10002";
	public static final String FIL_NO_IOEXCEPT = "FIL10003";
	public static final String FIL_COMP_EXCEPT = "FIL10004";
	//	业务级错误
	public static final String FIL_NO_CONFIG         = "FIL00101";
	public static final String FIL_NOT_SUPPORT       = "FIL00102";
	public static final String FIL_CONVERT_ERR       = "FIL00103";
	public static final String FIL_DB_NODATA         = "FIL00104";
	/**
	 * MonitorFil raises this code after rolling back a failed insert of a new monitor.
	 */
	public static final String FIL_DB_EXCEPTION     = "FIL00105";
	public static final String FIL_ERR_GETUNIQUENO   = "FIL00107";
	public static final String FIL_ERR_INSJRN        = "FIL00108";	
	public static final String FIL_ERR_UPDJRN        = "FIL00109";
	//	与HIFTS服务相关
	public static final String FIL_INVALID_SCHEMA    = "FIL20000";	//	无效的传输协议(FTP/FTPS/SFTP)
	public static final String FIL_FTP_LOGIN         = "FIL20001";	//	FTP登录失败
	public static final String FIL_FTP_EXCEPT        = "FIL20002";	//	与FTP交易异常
	public static final String FIL_SFTP_LOGIN        = "FIL20003";	//	FTPS/SFTP登录失败
	public static final String FIL_SFTP_EXCEPT       = "FIL20004";	//	与FTPS/SFTP交易异常
	public static final String FIL_FTP_TOPATHERR     = "FIL20005";	//	切换FTP路径异常
	public static final String FIL_FTP_ENCODERR      = "FIL20006";
	public static final String FIL_FTP_LISTERR       = "FIL20007";
	public static final String FIL_HTTP_NOSSL        = "FIL20008";
	public static final String FIL_HTTP_ADDRERR      = "FIL20009";
	public static final String FIL_HTTP_IOEXCEPT     = "FIL20010";
	//	与服务相关
	public static final String FIL_JMS_SENDERR       = "212006";
	//	加/解密异常
	public static final String FIL_NO_RULES          = "FIL30001";	//	未配置规则
	public static final String FIL_INVALID_MSGDATA   = "FIL30002";	//	无效完整性指纹
	public static final String FIL_DES_EXCEPTION     = "FIL30003";
}
