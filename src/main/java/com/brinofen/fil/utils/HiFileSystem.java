/*
 * Moves files between a local directory and a remote server over FTP, SFTP or HTTP, and records
 * each transfer step in database control, monitor-config and journal tables. A caller builds an
 * instance for one scheme code, calls initFileSysEnv with a parameter map, then doAction, which
 * runs get, put or download on the matching client and always releases it afterwards. Around a
 * transfer, updateFilOprState or updateHttpOprState writes start time, per-file success or
 * failure, counters and the final flag. Static helpers copy, move and delete local files or
 * folders and map a URL prefix to a scheme code.
 */
package com.brinofen.fil.utils;

import com.brinofen.exception.HiException;
import com.brinofen.fil.HiFILConstants;
import com.brinofen.fil.HiFILMessageCode;
import com.brinofen.fil.net.ftp.HiFtpClient;
import com.brinofen.fil.net.http.HiHttpClient;
import com.brinofen.fil.net.sftp.HiSftpClient;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessageContext;
import com.brinofen.util.HiDateUtils;
import com.brinofen.util.HiICSProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

public class HiFileSystem {
    /**
     * Static, yet each constructor replaces it with a logger for its message, so the static copy,
     * move and del methods log through whichever logger the most recent instance installed.
     */
    private static Logger                   logger = HiLog.getLogger("HiFileSystem");
    private final int                       _schema;

    private HiFtpClient ftpClient = null;
    private HiSftpClient sftpClient = null;
    private HiHttpClient httpClient = null;

    /**
     * Parameter map from initFileSysEnv; getParamMap reads every configuration key from here, and
     * the journal insert receives the whole map.
     */
    private HashMap<String, String> _fileParam;
    /**
     * Operation code from OPR_MTH; it picks the HTTP address handling in initFileSysEnv and get
     * versus put in doAction.
     */
    private int                             _operMth;
    private String                          _strMonNo;
    /**
     * Set only by the begin steps of updateFilOprState and passed to the journal insert at the
     * single-file end step, so a begin step should come first.
     */
    private String                          _strBeginTm;
    private String                          _svrAddr;
    /**
     * Stays -1 when SVR_URL does not split into exactly host and port, and HTTP never sets it.
     */
    private int                             _svrPort;   
    private String                          _soururl;
    private String                          _desturl;
    private String                          _username;
    private String                          _password;
    private String 							_localFile;
    private String 							_remoteFile;
    /**
     * Match mode from FIL_MATCH; equal to HiFileDefine.FIL_NAME_MATCH means a name pattern selects
     * several files instead of one fixed name.
     */
    private int                             _isFileMatch;
    /**
     * Lives only as long as this instance; it collects "name|" entries already counted in match
     * mode, so the same file is not counted twice.
     */
    private String 							_filMatchList;
    private int                             _timeout;
    private String                          _hostkeychecking;

    private String                          _charset = null;
    private String                          _isReplace = null;
    private HiMessageContext            _ctx = null;

    /**
     * Only sets defaults: GBK charset, host key checking "no", the constant action timeout. No
     * client exists until initFileSysEnv runs.
     */
    public HiFileSystem(int nSchema, HiMessageContext ctx, String monNo) {
        _ctx = ctx;
        logger = HiLog.getLogger(ctx.getCurrentMsg());
        _schema = nSchema;
        _fileParam = new HashMap<String, String>();
        _strMonNo = monNo;
        _operMth = -1;
        _isFileMatch = 0;
        _filMatchList = "";
        _svrAddr = null;
        _svrPort = -1;
        _soururl = null;
        _desturl = null;
        _username = null;
        _password = null;
        _timeout = HiFILConstants.ACT_RETRY_TIMEOUT;
        _hostkeychecking="no";
        _charset = "GBK";
    }

    public int getSchema() {
        return _schema;
    }

    public String getIsReplace() {
        return _isReplace;
    }

    public String getSourUrl() {
        return _soururl;
    }

    public void setSourUrl(String url) {
        _soururl = url;
    }

    public String getDestUrl() {
        return _desturl;
    }

    public void setDesturl(String url) {
        _desturl = url;
    }

    public String getUserName() {
        return _username;
    }

    public void setUserName(String name) {
        _username = name;
    }

    public String getPassword() {
        return _password;
    }

    public void setPassword(String password) {
        _password = password;
    }

    public int getTimeOut() {
        return _timeout;
    }

    public void setTimeOut(int timeout) {
        _timeout = timeout;
    }

    public String getHostKeyChecking() {
        return _hostkeychecking;
    }
    
    public void setHostKeyChecking(String keychecking) {
        _hostkeychecking = keychecking;
    }

    public String getCharSet() {
        return _charset;
    }

    public void setCharSet(String charset) {
        _charset = charset;
    }

    /**
     * Loads every setting from the map, then builds or reuses the protocol client. MON_NO,
     * SOURURL, DESTURL, USERNAME, PASSWORD, ACT_TIMOUT and CHARSET may be absent. OPR_MTH,
     * FIL_MATCH and SVR_URL must be present, or getParamMap throws. A non-numeric OPR_MTH,
     * FIL_MATCH or ACT_TIMOUT raises NumberFormatException.
     */
    public void initFileSysEnv(HashMap<String, String> fileParam)
        throws HiException {
        String sTmOut = null;
        String[] serverInfo = null;

        _fileParam = fileParam;
        
        _strMonNo = getParamMap("MON_NO", true);
        // Must be read before SVR_URL below, because the operation code decides whether the
        // address is split into host and port.
        _operMth = Integer.parseInt(getParamMap("OPR_MTH", false));
                     
        _isFileMatch = Integer.parseInt(getParamMap("FIL_MATCH", false));

        _soururl = getParamMap("SOURURL", true);

        _desturl = getParamMap("DESTURL", true);

        _username = getParamMap("USERNAME", true);
        _password = getParamMap("PASSWORD", true);
        // Keeps the constructor's default timeout when the key is missing or mapped to null.
        sTmOut = getParamMap("ACT_TIMOUT", true);
        if (sTmOut != null) {
            _timeout = Integer.parseInt(sTmOut);
        }

        if (getParamMap("CHARSET", true) != null)
            _charset = getParamMap("CHARSET", true);

        if ((_operMth == HiFILConstants.MON_OPR_HTTPGET) || (_operMth == HiFILConstants.MON_OPR_HTTPPUT))
            _svrAddr = getParamMap("SVR_URL", false);
        else {
            serverInfo = StringUtils.split(HiVfsUtils.parseRemoteAddr(getParamMap("SVR_URL", false)),":");
            if (serverInfo.length == 2) {
                _svrAddr = serverInfo[0];
                _svrPort = Integer.parseInt(serverInfo[1]);
            }
        }

        // Runs last because it reads the address, credentials, timeout, charset and match mode set
        // above.
        buildOprHandler();
    }

    /**
     * Writes database state for one stage of a transfer, chosen by curStep. It returns the result
     * of the last table update it ran, or 0 when none ran. A 0 from an update is treated as
     * success before a follow-up counter update runs. Every update is skipped when the monitor
     * number is empty, except the journal insert at the single-file end step.
     */
    public int updateFilOprState(int curStep, String procFile, int procState, int processNum) throws HiException {
        int nRet = 0;
        String fields = "";
        String sqlWhere = "";

        if (logger.isInfoEnabled()){
            logger.info("updateFilOprState: curStep=" + curStep + " ,mon_no=" + _strMonNo +
                        " , matchType=" + _isFileMatch + ", procFile=" + procFile +
                        " ,procState=" + procState + " ,_filMatchList="+ _filMatchList + 
                        " , processNum="+ processNum);
        }
        
        /*异步接收处理环境初始化*/
        if (curStep == HiFILConstants.OPR_CANNOT_START) {
            // For a run that could not start, control rows still marked in process are set to
            // failed, their fail count is raised, the action time is set to epoch milliseconds,
            // and procState becomes the monitor's OPR_FLAG.
            if (!StringUtils.isEmpty(_strMonNo)) {
                fields = " CTL_PROC='" + HiFILConstants.STS_FIL_FAIL + "',CTL_FAILS=CTL_FAILS+1 , CTL_ACTTM='"+ new Date().getTime() + "' ";
                sqlWhere = " MON_FNO='" + _strMonNo + "' and CTL_PROC='"+ HiFileDefine.FIL_TRX_PROC+"'"; 
                
                nRet = HiDbCfgUtils.updateTableData(_ctx, HiFileDefine.TBL_FILTCTL, fields, sqlWhere);

                fields = " OPR_FLAG='" + procState + "' ";
                sqlWhere = " MON_NO='" + _strMonNo + "' ";
                nRet = HiDbCfgUtils.updateTableData(_ctx, HiFileDefine.TBL_FILTMONCFG, fields, sqlWhere);
            }       
        } else if ((curStep == HiFILConstants.OPR_ALL_BEGIN) || (curStep == HiFILConstants.OPR_SINGLE_BEGIN)) {    

            /*文件处理环境初始化，记录开始时间,_strBeginTm*/   
            _strBeginTm = HiDateUtils.format(new Date(), "yyyyMMddHHmmss");

            if (!StringUtils.isEmpty(_strMonNo)) {
                // Only the action timestamp of the in-process control row is touched; the start
                // time kept above is used later for the journal.
                fields = " CTL_ACTTM='"+ new Date().getTime() + "' ";
                sqlWhere = " MON_FNO='" + _strMonNo + "' and CTL_PROC='"+ HiFileDefine.FIL_TRX_PROC+"'"; 
                
                nRet = HiDbCfgUtils.updateTableData(_ctx, HiFileDefine.TBL_FILTCTL, fields, sqlWhere);
            }           
                       
        } else if (curStep == HiFILConstants.OPR_SINGLE_END) {
            
            if(!StringUtils.isEmpty(_strMonNo)) {                
                /*普通单文件模式处理状态控制单*/
                if (_isFileMatch != HiFileDefine.FIL_NAME_MATCH) {
                    // Single-file mode: the control row is located by its local name, LCL_NM,
                    // equal to procFile.
                    if (procState == HiFileDefine.FIL_TRX_SUCC) { 
                        /* 传输成功 CTLPRA*/    
                        fields = " CTL_PROC='" + HiFileDefine.FIL_TRX_SUCC + "', LCL_FILLIST=?, LCL_TMPLIST=?";    
                        
                        sqlWhere = " MON_FNO='"+ _strMonNo + "' and LCL_NM=?"                              
                            + " and CTL_PROC!='"+HiFileDefine.FIL_TRX_SUCC+"'";  

                        // The three bind values fill LCL_FILLIST, LCL_TMPLIST and the LCL_NM
                        // condition, all with procFile. Rows already marked successful are
                        // excluded by the where clause.
                        nRet = HiDbCfgUtils.updateTableData(_ctx, HiFileDefine.TBL_FILTCTL, fields, sqlWhere, procFile, procFile, procFile);
                        /*成功需要增加已传送个数，更新表MONCFG*/
                        if(nRet == 0){
                            // The transferred-file counter rises only when the control update
                            // returned 0.
                            fields = " FIL_NOW_CNT=FIL_NOW_CNT+1 ";
                            sqlWhere = " MON_NO='" + _strMonNo + "'";                       
                            nRet = HiDbCfgUtils.updateTableData(_ctx, HiFileDefine.TBL_FILTMONCFG, fields, sqlWhere);
                        }
                        
                    }
                    else { /* 传输失败 CTLPRA*/
                        fields = " CTL_PROC='" + HiFILConstants.STS_FIL_FAIL + "',CTL_FAILS=CTL_FAILS+1 ";        
                        sqlWhere = " MON_FNO='" + _strMonNo + "' and LCL_NM=? ";                       
                        nRet = HiDbCfgUtils.updateTableData(_ctx, HiFileDefine.TBL_FILTCTL, fields, sqlWhere, procFile);
                    }         
                } else {/*匹配多文件模式，更新控制表，不需要更新监控表processNum*/
                    //如果是成功，没有在匹配列表中
                    if ((procState == HiFileDefine.FIL_TRX_SUCC) && !HiVfsUtils.checkInFileList((procFile + "|"),_filMatchList)) { 
                        // Match mode, success of a file not yet listed: "name|" is appended to
                        // both list columns of the monitor's unfinished control row. Failures in
                        // this mode change no table here.
                        fields = "LCL_FILLIST=concat(LCL_FILLIST ,?), LCL_TMPLIST=concat(LCL_TMPLIST, ?) ";    
                        sqlWhere = " MON_FNO='"+ _strMonNo + "' and CTL_PROC!='"+HiFileDefine.FIL_TRX_SUCC+"'";  
                        nRet = HiDbCfgUtils.updateTableData(_ctx, HiFileDefine.TBL_FILTCTL, fields, sqlWhere, procFile + "|", procFile + "|");

                        if(nRet == 0){
                            // Remembered only after the update returned 0. For example a list of
                            // "a.dat|" becomes "a.dat|b.dat|", so a second success report for
                            // b.dat skips both the append and the count.
                            _filMatchList = _filMatchList + procFile + "|";
                            fields = " FIL_NOW_CNT=FIL_NOW_CNT+1 ";
                            sqlWhere = " MON_NO='" + _strMonNo + "'";                       
                            nRet = HiDbCfgUtils.updateTableData(_ctx, HiFileDefine.TBL_FILTMONCFG, fields, sqlWhere);
                        }           
                    }
    
                }
            }
            
            //不管成功失败，均记录流水
            String sRet = String.valueOf(procState);
            // Runs for success and failure alike, with the start time from the begin step and
            // procState as text.
            String sJrnNo = HiDbCfgUtils.insertToJrn(_ctx, _fileParam,_strBeginTm, procFile, sRet);
         
            // insertToJrn signals failure by returning RET_ERR as a string; that case aborts the
            // step with an exception.
            if (sJrnNo.equals(String.valueOf(HiFileDefine.RET_ERR))) { 
                if (logger.isInfoEnabled())
                    logger.info("updateFilOprState: [INS_JRN=null]");        
                throw new HiException(HiFILMessageCode.FIL_ERR_INSJRN,sJrnNo);
            }         
        } else if ((curStep == HiFILConstants.OPR_ALL_END) && (!StringUtils.isEmpty(_strMonNo))) {/*文件操作环境退出处理*/   

            /*批量文件处理方式，根据处理结果更新控制表状态*/
            if ((_isFileMatch == HiFileDefine.FIL_NAME_MATCH) && (procState != HiFileDefine.FIL_TRX_TIMEOUT )) {
                // In match mode the final outcome goes to the control row once, at run end. A
                // timeout is left to the monitor update below.
                if (procState == HiFileDefine.FIL_TRX_SUCC) {
                    fields = "CTL_PROC='" + HiFileDefine.FIL_TRX_SUCC + "' ";                 
                } else {
                    fields = "CTL_PROC='" + HiFILConstants.STS_FIL_FAIL + "',CTL_FAILS=CTL_FAILS+1 ";                 
                }

                sqlWhere = " MON_FNO='"+ _strMonNo + "' ";             
                nRet = HiDbCfgUtils.updateTableData(_ctx, HiFileDefine.TBL_FILTCTL, fields, sqlWhere);    
            }

            // A timeout also resets MON_STS and NOTIFY_FLAG to '0'. A successful match run stores
            // processNum as FIL_ALL_CNT. Every other case stores only the flag.
            if (procState == HiFileDefine.FIL_TRX_TIMEOUT) {
                fields = " OPR_FLAG='" + procState + "' ,MON_STS='0',NOTIFY_FLAG='0'";        
            } else if ((_isFileMatch == HiFileDefine.FIL_NAME_MATCH) && (procState == HiFileDefine.FIL_TRX_SUCC)) {
                fields = " OPR_FLAG='" + procState + "' ,FIL_ALL_CNT='" + processNum + "' ";
            } else {
            	fields = " OPR_FLAG='" + procState + "' ";
            }

            sqlWhere = " MON_NO='" + _strMonNo + "' ";
            nRet = HiDbCfgUtils.updateTableData(_ctx, HiFileDefine.TBL_FILTMONCFG, fields, sqlWhere);
        }
        
        return nRet;    
    }
    
    /**
     * HTTP counterpart of the single-file end step. The control row is selected by monitor number
     * alone, not by local name, and on success headInfo is saved in LCL_EXTCNT. The counter update
     * runs only when the control update returned 0, and nothing is written when the monitor number
     * is empty.
     */
    public int updateHttpOprState(String procFile, String headInfo, int procState) throws HiException {
        int nRet = 0;
        String fields = "";
        String sqlWhere = "";

        /*普通单文件模式处理状态控制单*/
        if (!StringUtils.isEmpty(_strMonNo)) {
            if (procState == HiFileDefine.FIL_TRX_SUCC) { 
                /* 传输成功 CTLPRA*/    
                fields = " CTL_PROC='" + HiFileDefine.FIL_TRX_SUCC + "', LCL_FILLIST=?, LCL_TMPLIST=?, LCL_EXTCNT=? ";    
                
                sqlWhere = " MON_FNO='"+ _strMonNo + "' and CTL_PROC!='"+HiFileDefine.FIL_TRX_SUCC+"'";  

                nRet = HiDbCfgUtils.updateTableData(_ctx, HiFileDefine.TBL_FILTCTL, fields, sqlWhere, procFile, procFile, headInfo);
                /*成功需要增加已传送个数，更新表MONCFG*/
                if(nRet == 0){
                    fields = " FIL_NOW_CNT=FIL_NOW_CNT+1 ";
                    sqlWhere = " MON_NO='" + _strMonNo + "'";                       
                    nRet = HiDbCfgUtils.updateTableData(_ctx, HiFileDefine.TBL_FILTMONCFG, fields, sqlWhere);
                }
                
            }
            else { /* 传输失败 CTLPRA*/
                fields = " CTL_PROC='" + HiFILConstants.STS_FIL_FAIL + "',CTL_FAILS=CTL_FAILS+1 ";        
                sqlWhere = " MON_FNO='" + _strMonNo + "' ";                       
                nRet = HiDbCfgUtils.updateTableData(_ctx, HiFileDefine.TBL_FILTCTL, fields, sqlWhere);
            }   
        }

        return nRet;
    }

    /*IP，端口，用户名，密码任意改变则需要重新new协议对象*/
    private boolean isNeedReConstructSvr(String server, int port, String user, String passwd) {
        // Returns false only when the client's host, port, user and password all equal the current
        // fields, ignoring case for the strings. Any difference forces a new client.
        boolean bRet = true;

        if (server.equalsIgnoreCase(_svrAddr) && (port == _svrPort) &&
            (user.equalsIgnoreCase(_username)) &&
            (passwd.equalsIgnoreCase(_password))) {
            bRet = false;
        }

        return bRet;
    }

    /**
     * Prepares the client for the instance's scheme from the loaded settings. FTP and SFTP clients
     * are rebuilt only when connection identity changed, but directories, file names, timeout and
     * encoding are applied on every call. Another scheme code gets no client here.
     */
    private void buildOprHandler()
        throws HiException {
        String strLclDir;
        boolean reNewServerObj = false;

        // Applies to every scheme, HTTP included.
        if (StringUtils.isEmpty(_svrAddr)) {
            if (logger.isDebugEnabled()) {
                logger.debug("buildOprHandler: [_svrAddr =null ]");
            }
            throw new HiException(HiFILMessageCode.FIL_NO_PARAMSET, "Server Addr");
        }
        
        if (_schema == HiFileDefine.FTP_SCHEMA) {
            //防止因账号密码改变后没有发现
            if (ftpClient == null || isNeedReConstructSvr(ftpClient.getServer(), ftpClient.getPort(), ftpClient.getUsername(), ftpClient.getPassword())) {
            	// A null client also arises after doAction, because release drops the client.
            	reNewServerObj = true;
            }
             
            if (reNewServerObj == true) {
                ftpClient = new HiFtpClient(this, logger);
                ftpClient.setServer(_svrAddr);
                ftpClient.setPort(_svrPort);           
                
                // A user name is required only when a new client is built; a reused client keeps
                // the one it has.
                if (StringUtils.isEmpty(_username)) {
                    if (logger.isDebugEnabled())
                        logger.debug("buildOprHandler: [USRNAM =null ]");
                    throw new HiException(HiFILMessageCode.FIL_NO_PARAMSET, "USRNAM");
                }
                ftpClient.setUsername(_username);
                ftpClient.setPassword(_password);
            }
            
            // Timeout and encoding are pushed even to a reused client, so a changed map takes
            // effect without reconnecting.
            ftpClient.setCtlTimeOut(_timeout);
            if (_charset != null) {
                ftpClient.setEncoding(_charset);
            }

            ftpClient.setRemoteDir(getParamMap("OBJ_DIR", false));
            strLclDir = getParamMap("LCL_DIR", false);
            // A relative LCL_DIR is resolved under the work directory. For example "data/in"
            // becomes the work directory, the platform separator, then "data/in".
            if (!HiVfsUtils.isAbsolutePath(strLclDir)) {
                ftpClient.setLocalDir(HiICSProperty.getWorkDir() + SystemUtils.FILE_SEPARATOR + strLclDir);         
            } else {
                ftpClient.setLocalDir(strLclDir);
            }
            
            // In match mode LCL_MATCH holds the name pattern, which also becomes the client's
            // match info. Otherwise LCL_NM is the single local name. In both cases the key must
            // exist.
            if (_isFileMatch == HiFileDefine.FIL_NAME_MATCH) {
                _localFile = getParamMap("LCL_MATCH", false);
            } else {
                _localFile = getParamMap("LCL_NM", false);
            }
            
            if (_isFileMatch == HiFileDefine.FIL_NAME_MATCH) {
                ftpClient.setMatchInfo(_localFile);
            }
            _remoteFile = getParamMap("FIL_NM", false);
            ftpClient.setLocalFile(_localFile);
            ftpClient.setRemoteFile(_remoteFile);
            // The FTP branch always sets binary transfer; the SFTP branch below has no such
            // setting.
            ftpClient.setBinaryTransfer(true);
            
            if (logger.isInfoEnabled()) {
                logger.info("ftp client info : " + ftpClient.toString());
            }
        } else if (_schema == HiFileDefine.SFTP_SCHEMA) {
            //防止因账号密码改变后没有发现
            if (sftpClient == null || isNeedReConstructSvr(sftpClient.getServer(), sftpClient.getPort(), sftpClient.getUsername(), sftpClient.getPassword())) {
            	// Same reuse test as FTP, against the SFTP client's stored connection values.
            	reNewServerObj = true;
            }
            
            if (reNewServerObj == true) {
            	sftpClient = new HiSftpClient(this, logger);
            	sftpClient.setServer(_svrAddr);
            	sftpClient.setPort(_svrPort);
            	
                if (StringUtils.isEmpty(_username)) {
                    if (logger.isDebugEnabled())
                        logger.debug("buildOprHandler: [USRNAM =null ]");
                    throw new HiException(HiFILMessageCode.FIL_NO_PARAMSET, "USRNAM");
                }            	
            	sftpClient.setUsername(_username);
            	sftpClient.setPassword(_password);
            }
            
            sftpClient.setCtlTimeOut(_timeout);
            if (_charset != null) {
            	sftpClient.setEncoding(_charset);
            }
            
            sftpClient.setRemoteDir(getParamMap("OBJ_DIR", false));
            strLclDir = getParamMap("LCL_DIR", false);
            if (!HiVfsUtils.isAbsolutePath(strLclDir)) {
            	sftpClient.setLocalDir(HiICSProperty.getWorkDir() + SystemUtils.FILE_SEPARATOR + strLclDir);         
            } else {
            	sftpClient.setLocalDir(strLclDir);
            }
            
            if (_isFileMatch == HiFileDefine.FIL_NAME_MATCH) {
                _localFile = getParamMap("LCL_MATCH", false);
            } else {
                _localFile = getParamMap("LCL_NM", false);
            }
            
            if (_isFileMatch == HiFileDefine.FIL_NAME_MATCH) {
            	sftpClient.setMatchInfo(_localFile);
            }
            _remoteFile = getParamMap("FIL_NM", false);
            sftpClient.setLocalFile(_localFile);
            sftpClient.setRemoteFile(_remoteFile);
            
            if (logger.isInfoEnabled()) {
                logger.info("sftp client info : " + sftpClient.toString());
            }
        }else if (_schema == HiFileDefine.HTTP_SCHEMA) {
            // Unlike FTP and SFTP, the HTTP client is reused without a credential check. The whole
            // SVR_URL is its address.
            if (httpClient == null) {
                httpClient = new HiHttpClient(this, logger);
            }
            
            httpClient.setCtrlTmOut(_timeout);
            httpClient.setUrlAddr(_svrAddr);
            if (_charset != null) {
                httpClient.setEncoding(_charset);
            }
            
            strLclDir = getParamMap("LCL_DIR", false);
            if (!HiVfsUtils.isAbsolutePath(strLclDir)) {
            	httpClient.setLocalDir(HiICSProperty.getWorkDir() + SystemUtils.FILE_SEPARATOR + strLclDir);         
            } else {
            	httpClient.setLocalDir(strLclDir);
            }
            
            _localFile = getParamMap("LCL_NM", false);
            httpClient.setLocalFile(_localFile);
        }
    }

    /**
     * Returns the mapped value whenever the key exists, even a null value. For a missing key it
     * returns null when isNull is true and otherwise throws FIL_NO_PARAMSET naming the key.
     */
    private final String getParamMap(String sKey, boolean isNull)
        throws HiException {
        if (_fileParam.containsKey(sKey))
            return _fileParam.get(sKey);

        if (isNull)
            return null;
        if (logger.isDebugEnabled())
            logger.debug("getParamMap: no key => " + sKey);

        throw new HiException(HiFILMessageCode.FIL_NO_PARAMSET, sKey);
    }

    /**
     * Maps the text before the first colon to a scheme code. "file", "ftp" and "sftp" must match
     * exactly and case-sensitively. Any scheme starting with "http" maps to HTTP_SCHEMA. No
     * scheme, or an unknown one, gives SCHEMA_FILE_INVALID.
     */
    public static final int extraUrl(String sUrl) {
        // defaultString turns a null scheme into "", so a URL such as "/tmp/a" falls through every
        // test.
        String sSchema = StringUtils.defaultString(extractScheme(sUrl));
        int nSchema = HiFILConstants.SCHEMA_FILE_INVALID;

        if (sSchema.equals("file")) {
            nSchema = HiFileDefine.FILE_SCHEMA;
        } else if (sSchema.equals("ftp")) {
            nSchema = HiFileDefine.FTP_SCHEMA;
        } else if (sSchema.equals("sftp")) {
            nSchema = HiFileDefine.SFTP_SCHEMA;
        } else if(sSchema.startsWith("http")) {
        	nSchema = HiFileDefine.HTTP_SCHEMA;
        } else if(sSchema.startsWith("https")) {
            nSchema = HiFileDefine.HTTP_SCHEMA;
        }
        
        return (nSchema);
    }

    /**
     * initFileSysEnv must run first, since the clients exist only after buildOprHandler. FTP and
     * SFTP run get for FIL_GET_MTH and put for any other code. HTTP runs a download only for
     * FIL_HTTP_RECV. Every other combination returns -1.
     */
    public final int doAction()
        throws HiException {
        int nRet = -1;

        try {
            if (_schema == HiFileDefine.FTP_SCHEMA) {
                if (_operMth == HiFileDefine.FIL_GET_MTH) {
                    nRet = ftpClient.get();
                } else {
                    nRet = ftpClient.put();
                }
            } else if (_schema == HiFileDefine.SFTP_SCHEMA) {
                if (_operMth == HiFileDefine.FIL_GET_MTH) {
                	nRet = sftpClient.get();
                } else {
                 	nRet = sftpClient.put();
                }
            }
            
            if (_schema == HiFileDefine.HTTP_SCHEMA) {
                if (_operMth == HiFileDefine.FIL_HTTP_RECV) {
                    nRet = httpClient.downloadFile(); 
                }
            }
        } finally {
            // The release in finally also runs on exceptions, so each call ends with the client
            // disconnected and dropped. A second doAction needs another initFileSysEnv.
            release();
            if (logger.isInfoEnabled()) {
                logger.info("doAction end ," + nRet);
            }
        }

        return nRet;
    }

    /**
     * Acts only on the client of this instance's scheme. FTP and SFTP are disconnected then
     * nulled, while HTTP is just dropped.
     */
    public void release() {
        if (_schema == HiFileDefine.FTP_SCHEMA) {
            if (ftpClient != null) {
                ftpClient.disConnection();
            }
            ftpClient = null;
        } else if (_schema == HiFileDefine.SFTP_SCHEMA) {
        	if (sftpClient != null) {
        		sftpClient.disConnection();
            }
        	sftpClient = null;
        }
        
        if (_schema == HiFileDefine.HTTP_SCHEMA) {
        	httpClient = null;
        }
    }

    /**
     * @param lock: true to lock the source file while copying it (used by the move method)
     */
    public static int copy(String srcPath, String srcFile, String desPath,
        String desFile, Boolean lock) throws HiException {
        // Copies one file, or a folder tree, from srcPath/srcFile to desPath/desFile. It returns
        // FIL_RESULT_NOOBJ when the source is missing, RET_ERR when lock is set and the lock is
        // held elsewhere, and RET_SUC otherwise. Any exception becomes FIL_NO_IOEXCEPT.
        String srcFilePathName = "";
        String desFilePathName = "";

        FileInputStream ins = null;
        FileOutputStream outs = null;

        RandomAccessFile raf = null;
        FileLock fl = null;

        File srcHandler = null;
        File desHandler = null;

        try {
            // The separator is added only when the path lacks a trailing one. For example "/a" and
            // "b" give "/a/b", and "/a/" and "b" also give "/a/b".
            if (srcPath.endsWith(SystemUtils.FILE_SEPARATOR)) {
                srcFilePathName = srcPath + srcFile;
            } else {
                srcFilePathName = srcPath + SystemUtils.FILE_SEPARATOR + srcFile;
            }

            if (desPath.endsWith(SystemUtils.FILE_SEPARATOR)) {
                desFilePathName = desPath + desFile;
            } else {
                desFilePathName = desPath + SystemUtils.FILE_SEPARATOR + desFile;
            }

            srcHandler = new File(srcFilePathName);

            if (!srcHandler.exists()) {
                return HiFILConstants.FIL_RESULT_NOOBJ;
            }

            // The destination directory, not the target file, is created when missing.
            desHandler = new File(desPath);

            if (!desHandler.exists()) {
                desHandler.mkdirs();
            }

            if (srcHandler.isFile()) {
                File objFile = new File(desFilePathName);
                ins = new FileInputStream(srcHandler);

                // The content moves in 512 KiB chunks, so large files are never held whole in
                // memory.
                byte[] buffer = new byte[512 * 1024];
                int length;

                // With lock set, the plain input stream is closed and the data is read through a
                // "rw" RandomAccessFile instead, so the exclusive channel lock covers the bytes
                // being copied.
                if (lock) {
                    if (ins != null) {
                        ins.close();
                    }

                    // tryLock returns null without waiting when another process holds the lock.
                    // The early return then happens before the destination file is opened, and
                    // finally closes the RandomAccessFile.
                    raf = new RandomAccessFile(srcHandler, "rw");
                    fl = raf.getChannel().tryLock();

                    // held by another process: the destination is left as it is
                    if (fl == null) {
                        return HiFileDefine.RET_ERR;
                    }
                    outs = new FileOutputStream(objFile);
                    while ((length = raf.read(buffer)) != -1) {
                        outs.write(buffer, 0, length);
                    }

                    fl.release();
                    raf.close();
                } else {
                    outs = new FileOutputStream(objFile);
                    while ((length = ins.read(buffer)) != -1) {
                        outs.write(buffer, 0, length);
                    }
                }

                ins.close();
                outs.flush();
                outs.close();
            } else {
                // sourceFile is a folder
                String objFolder = desHandler.getPath() + File.separator +
                    srcFile;
                // A folder is recreated under desPath with the source folder's own name, so
                // desFile is not used for folders.
                File _objFolderFile = new File(objFolder);

                if (!_objFolderFile.exists()) {
                    _objFolderFile.mkdirs();
                }

                // Each child, file or folder, is copied under the same name with the same lock
                // setting. The return values of these nested copies are not checked.
                for (File sf : srcHandler.listFiles()) {
                    copy(srcFilePathName, sf.getName(), objFolder,
                        sf.getName(), lock);
                }
            }
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("copy file (" + srcFilePathName + " -> " +
                    desFilePathName + ") exception !");
            }

            throw new HiException(HiFILMessageCode.FIL_NO_IOEXCEPT, "copy file exception !");
        } finally {
            // Each handle is closed if still open, whichever return or exception left the try.
            // Errors while closing are swallowed so the original outcome stands.
            try {
                if (ins != null) {
                    ins.close();
                }

                ins = null;

                if (outs != null) {
                    outs.close();
                }

                outs = null;

                if (raf != null) {
                    raf.close();
                }

                raf = null;

                if (fl != null) {
                    fl.release();
                }

                fl = null;

                srcHandler = null;
                desHandler = null;
            } catch (Exception e) {
            }
        }

        return HiFileDefine.RET_SUC;
    }

    /**
     * Copies without locking, then deletes the source only when the copy reported RET_SUC.
     * Otherwise the copy's code, such as FIL_RESULT_NOOBJ, is returned and the source stays.
     */
    public int move(String srcPath, String srcFile, String desPath, String desFile)
        throws HiException {
        int ret = copy(srcPath, srcFile, desPath, desFile, false);

        if (ret == HiFileDefine.RET_SUC) {
            ret = del(srcPath, srcFile);
        }

        System.out.println("move operation : " + ret);

        return ret;
    }

    /**
     * Moves the files in srcPath matching sRegx to the directory obtained by replacing "/recv" with "/bak".
     */
    public static int move(String srcPath, String sRegx) throws HiException {
        // The pattern is cut at dots and then given a trailing "*". "CU*REQ*{D}*.FLG" has two
        // parts and becomes "CU*REQ*{D}**". "a.b.c" has three parts and becomes "a.b.c*".
        String[] Regx = sRegx.split("\\.");
        if (Regx.length == 2) {
            sRegx = Regx[0];
            sRegx = sRegx + "*";
        } else {
            sRegx =sRegx + "*";
        }
        
        // The wildcard pattern goes to HiVfsUtils.findFilesByDate with a null third argument, and
        // each name it returns is moved below.
        ArrayList<String> fileList = HiVfsUtils.findFilesByDate(srcPath, sRegx, null); 

        // Every "/recv" in the path is replaced. For example ".../OFILMONN/recv" becomes
        // ".../OFILMONN/bak". A path without "/recv" leaves the target equal to the source.
        String desPath = srcPath.replace("/recv", "/bak");
        String srcFile = null;
        int copFlag = 0, delFlag = 0;
        for (int i = 0; i < fileList.size(); i++) {
            srcFile = fileList.get(i);
            try {
                // Locked copy first, delete second. The first failed copy or delete returns
                // RET_ERR at once, and files moved before it stay moved.
                copFlag = copy(srcPath, srcFile, desPath, srcFile, true);                
                if (copFlag == HiFileDefine.RET_SUC) {
                    delFlag = del(srcPath, srcFile);
                    if (delFlag != HiFileDefine.RET_SUC) {
                        return HiFileDefine.RET_ERR;
                    }
                } else {
                    return HiFileDefine.RET_ERR;     
                }
            } catch (HiException e) {
                if  (logger.isDebugEnabled()) {
                    logger.debug("move file exception !");
                }
                throw new HiException(HiFILMessageCode.FIL_NO_IOEXCEPT, "move file exception !");
            }        
        }

        return HiFileDefine.RET_SUC;
    }

    /**
     * Deletes a file, or a folder together with its direct children. It returns FIL_RESULT_NOOBJ
     * when nothing exists, and RET_SUC or RET_ERR depending on whether the path still exists
     * afterwards.
     */
    public static int del(String path, String fileName)
        throws HiException {
        String filePathName = "";

        try {
            if (path.endsWith(SystemUtils.FILE_SEPARATOR)) {
                filePathName = path + fileName;
            } else {
                filePathName = path + SystemUtils.FILE_SEPARATOR + fileName;
            }

            File file = new File(filePathName);

            if (!file.exists()) {
                return HiFILConstants.FIL_RESULT_NOOBJ;
            }

            if (file.isFile()) {
                file.delete();
            } else {
                // Children are deleted one level deep. A subfolder that still holds files is not
                // removed, so the folder delete fails and RET_ERR results.
                for (File f : file.listFiles()) {
                    f.delete();
                }

                file.delete();
            }

            return file.exists() ? HiFileDefine.RET_ERR : HiFileDefine.RET_SUC;
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("del file (" + filePathName + ") exception !");
            }

            throw new HiException(HiFILMessageCode.FIL_NO_IOEXCEPT, "del file exception !");
        }
    }

    @Override
    public final String toString() {
        // Gives a one-line summary of the connection settings for logging.
        StringBuffer result = new StringBuffer();
        result.append("SCHEMA=" + _schema + ";");
        result.append("SOURURL=" + _soururl + ";");
        result.append("DESTURL=" + _desturl + ";");
        result.append("USERNAME=" + _username + ";");
        // A set password shows as "******"; an unset one prints as "null".
        result.append("PASSWORD=" + (_password == null ? null : "******") + ";");
        result.append("TIMEOUT=" + _timeout + ";");
        result.append("CHARSET=" + _charset);

        return result.toString();
    }

    //文件是否存在：
    @SuppressWarnings("unused")
    private boolean isLocalFileExist(String filePathName)
        throws HiException {
        // Any exception from the existence check is wrapped in FIL_NO_FILEOBJ with the cause kept.
        try {
            File file = new File(filePathName);

            return file.exists();
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug(e.getMessage());
            }

            throw new HiException(HiFILMessageCode.FIL_NO_FILEOBJ, e.getMessage(), e);
        }
    }

    /**
     * Extract the scheme from a URI (if any).
     *
     * @param uri The "file:/absolute/path/name" URI to parse.
     *
     * @return the scheme or null
     */
    public static String extractScheme(String uri) {
        // Convenience form that does not report the rest of the URI.
        return extractScheme(uri, null);
    }

    /**
     * Extract the scheme from a URI (if any).
     *
     * @param uri The "file:/absolute/path/name" URI to parse.
     * @param buffer When buffer is not <I>null</I>, it will be set to the portion of <I>uri</I>
     * after scheme extraction.
     *
     * @return the scheme or null
     */
    public static String extractScheme(String uri, StringBuffer buffer) {
        // The buffer starts as the whole URI and keeps it when no scheme is found.
        if (buffer != null) {
            buffer.setLength(0);
            buffer.append(uri);
        }

        // Locate colon or return null
        int maxPos = uri.length();

        // A scheme is a letter followed by letters, digits, '+', '-' or '.', ending at the first
        // colon. Any other character ends the scan with null. An empty string returns null.
        for (int pos = 0; pos < maxPos; pos++) {
            char ch = uri.charAt(pos);

            // Done if colon, return scheme
            if (ch == ':') {
                String scheme = uri.substring(0, pos);

                // Buffer should now contain the rest of the URI
                if (buffer != null) {
                    buffer.delete(0, pos + 1);
                }
                // Return scheme

                return scheme.intern();
            }
            // Continue if character in legal scheme name

            if (((ch >= 'a') && (ch <= 'z')) ||
                    ((ch >= 'A') && (ch <= 'Z'))) {
                continue;
            }
            // Continue if character in extended scheme name

            if ((pos > 0) &&
                    (((ch >= '0') && (ch <= '9')) || (ch == '+') || (ch == '-') ||
                    (ch == '.'))) {
                // Digits and "+-." are accepted only after the first character, so "1ftp:x"
                // returns null.
                continue;
            }
            // Not a legal scheme name, return null

            break;
        }

        // No scheme found in URI
        return null;
    }
    
    /**
     * Manual test entry point that runs the static pattern move on a fixed directory and prints
     * the returned code.
     */
    public static void main(String[] args) {
    	
    	try {
            String srcPath = "F:/\ufffd\u06b2\ufffd\ufffd\ufffd\ufffd\ufffd/\ufffd\u013c\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd/fil/etc/OFILMONN/recv";
            String sRegx1 = "CU*REQ*{D}*.FLG";
            String sRegx2 = "BANKGY07\\d\\d{D}REQ00\\d.DAT";
            // sRegx2 has two dot-separated parts, so move searches for "BANKGY07\d\d{D}REQ00\d*".
            int result = move(srcPath, sRegx2);
            System.out.println(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
