/*
 * Moves files between local directories and the working directory of one FTP server using Apache
 * Commons Net, and reports per-file and per-run status to an optional HiFileSystem parent. Callers
 * set connection and path fields through setters, then call get() or put(). Each of these sets the
 * direction flag and runs process(), which resets the counters, logs in, configures the session,
 * changes into the remote directory and then runs a pattern download, a name-list download or a
 * name-list upload. Every single transfer passes through handleInOutFile, which updates the
 * success and error lists and counters shared across the run. process() always ends by
 * disconnecting, which leaves _ftp null until loginFtpSvr builds a new client.
 */
package com.brinofen.fil.net.ftp;

import com.brinofen.exception.HiException;
import com.brinofen.fil.HiFILConstants;
import com.brinofen.fil.HiFILMessageCode;
import com.brinofen.fil.utils.HiFileSystem;
import com.brinofen.fil.utils.HiVfsUtils;
import com.brinofen.hilog4j.Logger;
import com.brinofen.util.HiICSProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class HiFtpClient {
	private Logger logger;
	/**
	 * Optional status sink; when null, no operation state is reported anywhere in this class.
	 */
	private HiFileSystem _parent = null;
	private String server = null;
    /**
     * -1 makes loginFtpSvr call connect(server) without a port, so the library's default port is
     * used.
     */
    private int port = -1;
    private String username = null;
    private String password = null;
    /**
     * When non-empty, sent verbatim as a SITE command after login.
     */
    private String _param = null;
    private boolean binaryTransfer = true;
    /**
     * Direction flag read throughout a run: true uploads, false downloads; get() and put()
     * overwrite it before each run.
     */
    private boolean storeFile = false;
    /**
     * When non-empty, a download run transfers every matching remote name and ignores _remoteFile.
     */
    private String matchInfo = ""; //文件名匹配
    private FTPClient _ftp = null;
    /**
     * Elapsed milliseconds allowed for one file; once a single file takes longer, the batch stops
     * and the run is marked with a timeout.
     */
    private int _ctlTmOut = 300000;	//5 minutes
    private String _remoteDir = null;
    private String _remoteFile = null;
    private String _localDir = null;
    private String _localFile = null;
    /**
     * Used as the control-connection encoding and, on a Unix host, as the charset that remote
     * names are turned into bytes with.
     */
    private String encoding = "GBK";
    private String encoding_unix = "iso-8859-1";
    /**
     * Derived from the local file separator in the constructor, not from the server's system type.
     */
    private String systemType = HiFILConstants.OPERATION_SYS_UNIX;
    /**
     * errCount, processCount and procTimeOutNum are reset at the start of each process() run and
     * read when it ends.
     */
    private int errCount = 0;
    private int processCount = 0;
    private int procTimeOutNum = 0;
    /**
     * Both lists are cleared after login in each run and returned by reference from their getters.
     */
    private ArrayList<String> arRightFiles = null;
    private ArrayList<String> arErrFiles = null;
    
    public HiFtpClient(HiFileSystem parent, Logger log){
    	// A null logger falls back to the class logger, so later calls never need a null check on
    	// it.
    	logger = (log != null) ? log : Logger.getLogger(HiFtpClient.class);
    	_parent = parent;
    	_ftp = new FTPClient();
    	arRightFiles = new ArrayList<String>();
    	arErrFiles = new ArrayList<String>();
    	// A backslash separator marks the local host as Windows; every other separator leaves the
    	// Unix default.
    	if ("\\".equalsIgnoreCase(SystemUtils.FILE_SEPARATOR))
    		systemType = HiFILConstants.OPERATION_SYS_WIN;
    }
    
    public String getServer() {
        return server;
    }
    
    public void setServer(String server) {
        this.server = server;
    }
    
    public int getPort(){
    	return port;
    }
    
    public void setPort(int port){
    	this.port = port;
    }
    
    public String getUsername() {
        return username;
    }
    
    public void setUsername(String username) {
        this.username = username;
    }
    
    public String getPassword() {
        return password;
    }
    
    public void setPassword(String password) {
        this.password = password;
    }

	public boolean isBinaryTransfer() {
		return binaryTransfer;
    }
    
    public void setBinaryTransfer(boolean binaryTransfer) {
        this.binaryTransfer = binaryTransfer;
    }
    
    public String getParam(){
    	return _param;
    }
    public void setParam(String param){
    	this._param = param;
    }
    
    public boolean isStoreFile() {
		return storeFile;
	}

	public void setStoreFile(boolean storeFile) {
		this.storeFile = storeFile;
	}
	
    public int getCtlTimeOut() {
        return _ctlTmOut;
    }
    
    public void setCtlTimeOut(int timeOut){
    	_ctlTmOut = timeOut;
    }

	public String getMatchInfo() {
		return matchInfo;
	}

	public void setMatchInfo(String matchInfo) {
		this.matchInfo = matchInfo;
	}
	
    public String getLocalFile(){
    	return _localFile;
    }
    
    public void setLocalFile(String localFile){
    	_localFile = localFile;
    }
    
    public String getLocalDir(){
    	return _localDir;
    }
    
    public void setLocalDir(String localDir){
    	_localDir = localDir;
    }
    
    public String getRemoteDir(){
    	return _remoteDir;
    }
    
    public void setRemoteDir(String dir){
    	_remoteDir  = dir;
    }
    
	public String getRemoteFile() {
		return _remoteFile;
	}

	public void setRemoteFile(String file) {
		_remoteFile = file;
	}
	
	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
	public int getProcessCount(){
		return processCount;
	}
	
	public int getErrorCount(){
		return errCount;
	}
	
	public ArrayList<String> getRightArFiles(){
		return arRightFiles;
	}
	
	public ArrayList<String> getErrArFiles(){
		return arErrFiles;
	}
    
	/**
	 * Returns 0 without reconnecting when already connected. Otherwise it either returns 0 or
	 * throws FIL20001, on a new FTPClient when disConnection has dropped the last one. The 60 s
	 * connect timeout is separate from _ctlTmOut.
	 */
	public int loginFtpSvr() throws HiException, IOException{
		int reply;
		
		if ((_ftp != null) && (_ftp.isConnected())){
	  		return 0;
		}
		if (_ftp == null)
			_ftp = new FTPClient();
		
		if(logger.isDebugEnabled()){
          	logger.debug("login Ftp server:  begin connect to " + server + " !");
		}
		
    	_ftp.setConnectTimeout(HiFILConstants.ACT_CONNECT_TIMEOUT);
    	if (port != -1) 
    		_ftp.connect(server, port);
    	else	
    		_ftp.connect(server);
    	
        reply = _ftp.getReplyCode();
        
        // Disconnects before throwing so that a refused connection does not keep the socket open.
        if(!FTPReply.isPositiveCompletion(reply)) {
        	_ftp.disconnect();
            if(logger.isDebugEnabled()){
              	logger.debug("login Ftp server: FTP server refused connection !");
            }
            throw new HiException(HiFILMessageCode.FIL_FTP_LOGIN, "FTP server refused connection.");
        }
		
		// On a bad login only logout() is called, and the connection stays open; process()'s
		// finally block later disconnects it.
		if(!_ftp.login(username, password)) {
			_ftp.logout();
            if(logger.isDebugEnabled()){
              	logger.debug("login Ftp server: user or password error !");
            }
			throw new HiException(HiFILMessageCode.FIL_FTP_LOGIN, "user or password error");
        }	
		
		return 0;
	}
	
    /**
     * Transfers one file in the direction given by storeFile and returns true only when that file
     * counts as done. It adds the processed name to arRightFiles on success. On failure it raises
     * errCount and records the other side's name in arErrFiles. Each call brackets its work with a
     * begin and an end state update on _parent, where the end update carries a count of 1. An
     * IOException is rethrown as FIL_NO_IOEXCEPT only after the finally block has counted the
     * error.
     */
    private boolean handleInOutFile(String localPath, String remotePath, String localFile, String remoteFile) throws HiException {
    	final int curProcState = 1;
        boolean bRet = false;
        InputStream input = null;
	OutputStream output = null;
        File file = null;
        int procState = 0;
	String recordFile = "";
	String processFile = "";
        try {
          	if (_parent != null)
           		_parent.updateFilOprState(HiFILConstants.OPR_SINGLE_BEGIN, "", HiFILConstants.STS_FIL_INITIAL, 0);

          	// The names are captured before any directory is joined, so both lists and the state
          	// updates hold bare names. For an upload the remote name is the one reported as
          	// processed; for a download it is the local name.
          	if(storeFile)
          	{
          		processFile = remoteFile;
          		recordFile = localFile;
          	}
          	else
          	{
          		processFile=localFile;
          		recordFile=remoteFile;
          	}
          	
		// Paths are joined with the local separator. Every caller in this class passes an empty
		// remotePath, so the remote name stays relative to the working directory set in process().
		if (!StringUtils.isEmpty(localPath)){
			if (localPath.endsWith(SystemUtils.FILE_SEPARATOR))
				localFile = localPath + localFile;
			else
				localFile = localPath + SystemUtils.FILE_SEPARATOR + localFile;
		}
		
		if (!StringUtils.isEmpty(remotePath)){
			if (remotePath.endsWith(SystemUtils.FILE_SEPARATOR))
				remoteFile = remotePath + remoteFile;
			else
				remoteFile = remotePath + SystemUtils.FILE_SEPARATOR + remoteFile;
		}
		
          	if(logger.isInfoEnabled()){
              	logger.info("ftp handleInOutFile begin : systemType(" + systemType 
              			+ ") remoteFile(" + remoteFile + ") localFile(" + localFile + ")");
          	}
          	
          	// On a Unix host the name's bytes in `encoding` are re-read as ISO-8859-1, one char
          	// per byte; on Windows the name is sent unchanged.
          	if (systemType.equalsIgnoreCase(HiFILConstants.OPERATION_SYS_UNIX)){
          		remoteFile = new String(remoteFile.getBytes(encoding), encoding_unix);
          	}
          
          if(storeFile){
        	  // A missing local file throws FileNotFoundException, which surfaces as
        	  // FIL_NO_IOEXCEPT after the finally block has counted the error.
        	  input = new FileInputStream(localFile);
        	  if(!_ftp.storeFile(remoteFile, input)){
               		input.close(); input = null;
                  	if(logger.isInfoEnabled()){
                     	logger.info("ftp put err : " + remoteFile + ":" + _ftp.getReplyCode() 
                     			+ ":" + _ftp.getReplyString());
                  	}
                  	
                  	return bRet;
                }
              	else{
              		input.close();
                    input = null;
                    
                	// Each successful upload is followed by a one-second pause before the next
                	// file starts.
                	Thread.sleep(1000);
              	}
          }
          else{     
        	  file = new File(localFile);        
        	  // An existing local file is not downloaded again. Control falls through to the
        	  // success path, so the file is still added to arRightFiles and counted as a success.
        	  if(file != null && file.exists())
        	  {
        		  file = null;
        		  output = null;			
        		  if(logger.isInfoEnabled()){
        			  logger.info("The File (" + localFile + ") to be downloaded has exist in directory");
        		  }
        	  }
        	  else
        	  {
        		  // The stream creates or truncates the local file. When the retrieve fails, the
        		  // partial file is deleted so that a later run does not skip it as already
        		  // present.
        		  output = new FileOutputStream(localFile);            	  
        		  if(!_ftp.retrieveFile(remoteFile, output)){
        			  if(logger.isInfoEnabled()){
        				  logger.info("ftp get err : " + remoteFile + ":" + _ftp.getReplyCode() + ":" + _ftp.getReplyString());
        			  }
        		  
        			  output.close();
        			  file.delete();
        			  file = null;
        			
        			  Thread.sleep(1000);        		  
        			  return bRet;
        		  }
        		  else{
        			  output.close();
        			  output = null;
        		  }
        	  }
          }
          
          arRightFiles.add(processFile);
          bRet = true;
        } catch (InterruptedException e) {
          	if(logger.isInfoEnabled()){
              	logger.info("ftp InterruptedException : ", e.getLocalizedMessage());
          	}
        } catch (IOException e) {
        	if(logger.isInfoEnabled()){
              	logger.info("ftp handleInOutFile IOException: ",e.getLocalizedMessage());   
          	}
          	
        	throw new HiException(HiFILMessageCode.FIL_NO_IOEXCEPT,e.getLocalizedMessage());
        } finally {
            // If a stream is still open here, an exception cut the transfer short. Closing it and
            // deleting the local file drops a half-written download.
            if(input != null) {
              try {
                  input.close();
              } catch(IOException e) {
              }
              input = null;
            }
            if(output != null){
              try {
                  output.close();
                  if(file != null && file.exists())
                  {
                  	file.delete();
                  }
              	}
              catch(IOException e){
              }
              output = null;
            }
          file = null;
          
          procState = (bRet) ? HiFILConstants.STS_FIL_SUCCESS : HiFILConstants.STS_FIL_FAIL;
          if (!bRet){
          	errCount++;
          	if (StringUtils.isNotEmpty(recordFile))
          		arErrFiles.add(recordFile);
      	  }
          
          // The end-of-file update is sent only when there is a recorded name.
          if (_parent != null && StringUtils.isNotEmpty(recordFile)){
          	_parent.updateFilOprState(HiFILConstants.OPR_SINGLE_END, recordFile, procState, curProcState);
      	  }
        }
        return bRet;
    }

    /**
     * Download-only pass over the current working directory, which process() has already set to
     * the remote directory. It skips ".", "..", names that fail the match pattern and names whose
     * local target would fall outside localPath. It returns the result of the last file handled,
     * so with three matches where only the first fails it returns true while errCount is 1. In
     * that case process() returns 0 but reports a failed state.
     */
    private boolean getMatchFilesFromSvr(String localPath, String remotePath, String matchInfo) throws HiException {
        boolean bRet = false;
        long beginTm, endTm;
        String[] nameList = null;
        FTPFile[] files = null;
        String fileName = "";

        try {
          if (storeFile)
          		return bRet;
          
          // The detailed listing is tried first. Only a null or empty result falls through to the
          // bare name list below, which uses the same filters.
          files = _ftp.listFiles();
          if (files != null && files.length > 0){
              for (FTPFile file : files) {
              	fileName = file.getName();
              	if(file.isFile()){
              		if (fileName.equals("..") || fileName.equals(".")
	              		|| !HiVfsUtils.isFileNameMatch(fileName, matchInfo)
	              		|| !isInsideDir(localPath, fileName))
	              			continue;
	
	              	processCount++;
	              	if(logger.isInfoEnabled()){
	              		logger.info("getMatchFilesFromSvr(2) begin get file  [" + processCount + "=" + 
	              				fileName + "] listTotal=" + files.length);
	              	}
	              	
                    bRet = false;
                    beginTm = (new java.util.Date()).getTime();
                    bRet = handleInOutFile(localPath, "", fileName, fileName);
                    endTm = (new java.util.Date()).getTime();
                    
                    if(logger.isInfoEnabled()){
                    	logger.info("getMatchFilesFromSvr(2) end get file [" + fileName + "] return [" + bRet + "] errCount [" + errCount + "]");
                    }
                    
                    // Example: with the default 300000 ms, a file that takes 301000 ms raises
                    // procTimeOutNum and ends the pass, and the remaining names are not handled.
                    if(endTm - beginTm > getCtlTimeOut()){
                		procTimeOutNum++;
                        return bRet;
                      }
                  }else if(file.isDirectory()){
                  	continue;
                  }                		
              }
              
              return bRet;
          }
          
          nameList = _ftp.listNames();
          if (nameList == null)
        	  return bRet;
      	
          for (int i = 0; i < nameList.length; i++)              
          {              
        	  fileName = nameList[i];
        	  
	          if (fileName.equals("..") || fileName.equals(".")
	        		  || !HiVfsUtils.isFileNameMatch(fileName, matchInfo)
	        		  || !isInsideDir(localPath, fileName))
	          			continue;
	
	          processCount++;
	          if(logger.isInfoEnabled()){
	          	logger.info("getMatchFilesFromSvr(1) begin get file  [" + processCount + "=" + 
	          			fileName + "] listTotal=" + nameList.length);
	          }
	          
              bRet = false;                
	          beginTm = (new java.util.Date()).getTime();              
	          bRet = handleInOutFile(localPath, "", fileName, fileName);
	          endTm = (new java.util.Date()).getTime();              
	          if(logger.isInfoEnabled()){              	
	        	  logger.info("getMatchFilesFromSvr(1) end get file [" + fileName + "] return [" + bRet + "] errCount [" + errCount + "]");              
	          }                           
	          if(endTm - beginTm > getCtlTimeOut()){
	          	procTimeOutNum++;
	              return bRet;
	          }              
          }
          
      } catch (IOException e) {
      	if(logger.isInfoEnabled()){
              logger.info("ftp getAllFilesFromSvr : " + e.getLocalizedMessage());
          }
      	
      	throw new HiException(HiFILMessageCode.FIL_NO_IOEXCEPT,e.getLocalizedMessage());
      }
      
      return bRet;
    }

    /**
     * Resolves both paths canonically, so any "." or ".." in the name is folded away before
     * comparing. Example: with dir "/data/in", "a.txt" gives "/data/in/a.txt" (true) and "../x"
     * gives "/data/x" (false). An empty dir means the process's current directory.
     */
    private static boolean isInsideDir(String dir, String name) throws IOException {
        File base = new File(StringUtils.isEmpty(dir) ? "." : dir).getCanonicalFile();
        String basePath = base.getPath();
        // The trailing separator keeps a sibling such as "/data/inbox" from passing as inside
        // "/data/in".
        if (!basePath.endsWith(File.separator))
            basePath += File.separator;
        String target = new File(base, name).getCanonicalPath();
        return target.startsWith(basePath);
    }

    /**
     * Uploads each name in _localFile, split on FIL_SPLIT_CHAR and read from _localDir. It returns
     * the last file's result and stops early after a file that exceeds the control timeout. An
     * empty _localFile yields no names and returns false without reporting any file.
     */
    private boolean putMultiFilesToSvr(String remoteFile) throws HiException {
        boolean bRet = false;
        long beginTm, endTm;
        int len, i;
        String[] fileList = null;
        String storeFile;
       
          fileList = StringUtils.split(_localFile, HiFILConstants.FIL_SPLIT_CHAR);
          if (fileList == null)
        	  return bRet;

          len = fileList.length;          
            for (i = 0; i < len; i++)
            {
          	  String fileName = fileList[i];
          	  // Only a single name is renamed on the server. For example, "a.txt" with remoteFile
          	  // "b.txt" is stored as b.txt, while two names are each stored under their own name
          	  // and remoteFile is ignored.
          	  storeFile = (len == 1) ? remoteFile : fileName;
          	  
          	  processCount++;
          	  if(logger.isInfoEnabled()){
          		  logger.info("putMultiFilesToSvr: begin put file  [" + processCount + "=" + fileName + "], Total=" + len);
          	  }

          	  bRet = false;
          	  beginTm = (new java.util.Date()).getTime();              
          	  bRet = handleInOutFile(_localDir, "", fileName, storeFile);
          	  endTm = (new java.util.Date()).getTime();              
          	  if(logger.isInfoEnabled()){              	
          		  logger.info("putMultiFilesToSvr: end put file [" + fileName + "], return [" + bRet + "], errCount [" + errCount + "]");              
          	  }                           
          	  if(endTm - beginTm > getCtlTimeOut()){
          		  procTimeOutNum++;
          		  return bRet;
          	  }              
            }
          
      return bRet;
    }
    
    /**
     * Mirror of putMultiFilesToSvr for downloads. It splits _remoteFile, saves files into
     * _localDir and returns the last file's result, stopping after a file over the timeout.
     */
    private boolean getMultiFilesFromSvr(String saveLclFile) throws HiException {
        boolean bRet = false;
        long beginTm, endTm;
        int len, i;
        String[] fileList = null;
        String storeFile;
       
          fileList = StringUtils.split(_remoteFile, HiFILConstants.FIL_SPLIT_CHAR);
          if (fileList == null)
        	  return bRet;

          len = fileList.length;          
            for (i = 0; i < len; i++)
            {
          	  String fileName = fileList[i];
          	  // A lone remote name is saved under saveLclFile. With several names, each is saved
          	  // under its own remote name.
          	  storeFile = (len == 1) ? saveLclFile : fileName;
          	  
          	  processCount++;
          	  if(logger.isInfoEnabled()){
          		  logger.info("getMultiFilesFromSvr begin get file  [" + processCount + "=" + fileName + "] Total=" + len);
          	  }

          	  bRet = false;
          	  beginTm = (new java.util.Date()).getTime();              
          	  bRet = handleInOutFile(_localDir, "", storeFile, fileName);
          	  endTm = (new java.util.Date()).getTime();              
          	  if(logger.isInfoEnabled()){              	
          		  logger.info("getMultiFilesFromSvr end get file [" + fileName + "] return [" + bRet + "] errCount [" + errCount + "]");              
          	  }                           
          	  if(endTm - beginTm > getCtlTimeOut()){
          		  procTimeOutNum++;
          		  return bRet;
          	  }              
            }
          
      return bRet;
    }
    

    /**
     * Needs a live session. After a run, _ftp is null, and the resulting exception is caught here,
     * so the method returns false. Any other exception also yields false and is logged only at
     * debug level.
     */
    public final boolean isFileExist(String remotePath, String remoteFile)
    {
      String fileName;
      String[] nameList;
      FTPFile[] files;
      boolean existFlag = false;

      try
      {
    	if (!StringUtils.isEmpty(remotePath)){
    		if (remotePath.endsWith(SystemUtils.FILE_SEPARATOR))
    			remoteFile = remotePath + remoteFile;
    		else
    			remoteFile = remotePath + SystemUtils.FILE_SEPARATOR + remoteFile;
    	}
    	  
        files = this._ftp.listFiles(remoteFile);
        // Exactly one listing entry counts as present. Otherwise the name list of the working
        // directory is scanned case-insensitively against the joined name, which can only match
        // when that list returns full paths.
        if(files.length == 1){
        	existFlag = true;
        }
        else{
        	nameList = this._ftp.listNames();
        	for(int i = 0; nameList != null && i < nameList.length; i++){
        		fileName = nameList[i];
        		if(fileName.equalsIgnoreCase(remoteFile))
        			existFlag = true;
        	}
        }
        
        if(logger.isDebugEnabled()) {
          logger.debug("The remote file {" + remoteFile + "} exist flag: " + existFlag);
        }
        if(!existFlag) {
        	logger.info("The remote file {" + remoteFile + "} doesn't exist !");
        }
      }
      catch(Exception e) {
        if(logger.isDebugEnabled()) {
          logger.debug("isFileExis : " + e.getLocalizedMessage());
        }
      }
      return(existFlag);
    }

    /**
     * Runs one complete session and returns 0 when the last file handled succeeded, or -1
     * otherwise. Login failures and directory errors are thrown as HiException, and I/O errors are
     * converted to FIL_FTP_EXCEPT. In every case the finally block disconnects and sends a final
     * state to _parent.
     */
    private int process() throws HiException {
      int ret = 0;
      int procState = 0;
      boolean bRet = false;
      boolean isConnected = false;
      
      try{
    	  procTimeOutNum = 0;
    	  processCount = 0;
    	  errCount = 0;
          
          // Returns at once if the client is already connected, so settings applied by the caller
          // to a live _ftp are kept.
          loginFtpSvr();
          
          if(logger.isDebugEnabled()){
          	logger.debug("ftp process : login successful ,begin setting parameters.");
          }
          
        // The lists are cleared only after a successful login. When login throws, the previous
        // run's entries remain.
        arRightFiles.clear();

        arErrFiles.clear();

          // Set after login, so the login exchange itself uses the client's default encoding.
          if (encoding != null)
              _ftp.setControlEncoding(encoding);

          // When binary transfer is off, the client's default file type is left in place.
          if(binaryTransfer){
              // use binary file type
        	  _ftp.setFileType(FTP.BINARY_FILE_TYPE);
          }
          
          _ftp.enterLocalPassiveMode();
          
          if(!StringUtils.isEmpty(_param)){      // send site command          
        	  _ftp.sendSiteCommand(_param);
          }
          
          if(logger.isInfoEnabled()){
        	  logger.info("ftp process : preparing file I/O !");
          }
        	  
          // Moves to the home directory, or to "/" if that is refused, so a relative _remoteDir
          // resolves against a known starting point.
          _ftp.changeWorkingDirectory("~");
          if (!FTPReply.isPositiveCompletion(_ftp.getReplyCode()))
        	  _ftp.changeWorkingDirectory("/");
          
          _ftp.changeWorkingDirectory(_remoteDir);
          if (!FTPReply.isPositiveCompletion(_ftp.getReplyCode())) {
        	  if(logger.isInfoEnabled()){
              	logger.info("ftp process error: change to working path  !");
          	  }
          	  throw new HiException(HiFILMessageCode.FIL_FTP_EXCEPT,"ftp process error: change to working path  !");
          }
          
          if(logger.isDebugEnabled()){
        	  logger.debug("ftp process : begin file I/O (" + storeFile +") !");
          }
          
          // A missing target name defaults to the source name in both directions.
          if(storeFile){
        	  if(StringUtils.isEmpty(_remoteFile)){
        		  _remoteFile = _localFile;
        	  }
        	  	            
        	  bRet = putMultiFilesToSvr(_remoteFile);
          }
          else{
        	  if(StringUtils.isEmpty(_localFile)){
        		  _localFile = _remoteFile;
        	  }
        	  
        	  if(!StringUtils.isEmpty(matchInfo))
        		  bRet = getMatchFilesFromSvr(_localDir, _remoteDir, matchInfo);
        	  else
        		  bRet = getMultiFilesFromSvr(_localFile);
          }
        }
        catch(IOException e) {
        	ret = -1;
        	if(logger.isInfoEnabled()){
        		logger.info("ftp process : " + e.getLocalizedMessage());
        	}
        	
        	throw new HiException(HiFILMessageCode.FIL_FTP_EXCEPT, e.getLocalizedMessage());
        }
        finally {
       	  // The connection state is captured before disConnection, because that call sets _ftp to
       	  // null.
       	  if (_ftp != null && _ftp.isConnected())          
       		  isConnected = true; 
          
        	this.disConnection();
	
	        if(isConnected && processCount <= 0){
	        	if(logger.isDebugEnabled())
	        		logger.debug("ftp process : no task to be addressed . !");
	        }
	        
	        // With a timeout, the state is TIMEOUT only if the last file succeeded, and FAIL
	        // otherwise. Without one, success needs at least one handled file and zero errors, so
	        // an empty run with processCount 0 reports FAIL.
	        if(procTimeOutNum > 0)
	        	procState = (bRet) ? HiFILConstants.STS_FIL_TIMEOUT : HiFILConstants.STS_FIL_FAIL;
	        else
	        	procState = (errCount <= 0 && processCount > 0) ? HiFILConstants.STS_FIL_SUCCESS : HiFILConstants.STS_FIL_FAIL;

	        if (_parent != null){
		        // A run that never reached a connected client reports OPR_CANNOT_START rather than
		        // OPR_ALL_END.
		        if (isConnected){
		        	_parent.updateFilOprState(HiFILConstants.OPR_ALL_END, "", procState, processCount);
		    	}
		        else{
		        	_parent.updateFilOprState(HiFILConstants.OPR_CANNOT_START, "", procState, processCount);
		    	}
	        }
        }
        
        ret = (bRet) ? 0 : -1;
        return ret;
    }
    
    /**
     * Recursively adds the path of every file under pathName to arRightFiles. Names are appended
     * directly, so pathName must end with "/". Each call changes the working directory, and a
     * relative path is resolved from where the previous call left it, so the recursion only
     * reaches the intended subdirectories when the path is absolute.
     */
    public void List(String pathName) throws IOException
    {
    	String fileName;
        String directory = pathName;
        FTPFile[] files = null;
        _ftp.changeWorkingDirectory(directory);
        files = _ftp.listFiles();
        for (FTPFile file : files)
        {
            if (file.isFile())
            {
                fileName = file.getName();
                arRightFiles.add(directory + fileName);
            }
            else if (file.isDirectory())
            {
                List(directory + file.getName() + "/");
            }
        }
    }
    
    /**
     * Non-recursive listing that adds bare file names ending with ext, or every name when ext is
     * empty, and ignores directories.
     */
    public void List(String pathName, String ext) throws IOException
    {
    	String fileName;
        FTPFile[] files = null;
        _ftp.changeWorkingDirectory(pathName);
        
        // The listing parser is chosen by class name, and this configuration stays on _ftp for any
        // later listing.
        FTPClientConfig conf = new FTPClientConfig("com.brinofen.fil.utils.HiFTPEntryParser");
        this._ftp.configure(conf);
        files = _ftp.listFiles();
        System.out.println("listfiles size = " + files.length);
        for (FTPFile file : files)
        {
            if (file.isFile())
            {
                fileName = file.getName();
                if(ext == "" ||
                		fileName.endsWith(ext))
                arRightFiles.add(fileName);
            }
            else if (file.isDirectory())
            {
            }
        }
    }

    
    /**
     * Any failure during logout is swallowed, so disConnection can always go on to close the
     * socket.
     */
    public void logout(){
        try 
        {
            if (_ftp != null) 
            {
                _ftp.logout();
            }
        } catch (Exception f) 
        {
        }				
    }

    /**
     * Sets _ftp to null whether or not it was connected. The next loginFtpSvr then builds a fresh
     * client, and settings applied directly to the old client are lost.
     */
    public void disConnection(){
    	try 
    	{
    		logout();
    		if (_ftp != null && _ftp.isConnected()) 
    		{
    			_ftp.disconnect();
    		}
    		_ftp = null;
    	} catch (Exception e) 
    	{
    		if(logger.isInfoEnabled()){
    			logger.info("ftp disConnection ," + e.getLocalizedMessage());
    		}
    	}
    }
    
    
    /**
     * Forces download mode, runs process() and logs a summary before returning its result.
     * Example: right files a and b, error file c, errCount 1 gives "a|b| [OK] c| [ERROR(1)!!!]". A
     * HiException from process() skips the summary.
     */
    public int get() throws HiException
    {
    	int ret = 0;
        String procFiles = "";
        
        storeFile = false;
        
        ret = process();
        
        for (int i = 0; i < arRightFiles.size(); i++)
        	procFiles += arRightFiles.get(i) + "|";
        
        procFiles += " [OK] ";
        if (arErrFiles.size() > 0){
	        for (int i = 0; i < arErrFiles.size(); i++)
	        	procFiles += arErrFiles.get(i) + "|";
	        procFiles += (" [ERROR(" + errCount + ")!!!]");
        }
        
        if(logger.isInfoEnabled()){
        	logger.info("ftp get process result: " + ret + "  files=" + procFiles);
        }
        return ret;
    }
    
    /**
     * Forces upload mode and otherwise behaves exactly like get(), including the summary format.
     */
    public int put() throws HiException
    {
        int ret = 0;
        String procFiles = "";
        storeFile=true;
        
        ret = process();
        
        for (int i = 0; i < arRightFiles.size(); i++)
        	procFiles += arRightFiles.get(i) + "|";
        procFiles += " [OK] ";
        if (arErrFiles.size() > 0){
	        for (int i = 0; i < arErrFiles.size(); i++)
	        	procFiles += arErrFiles.get(i) + "|";
	        procFiles += (" [ERROR(" + errCount + ")!!!]");
        }
        
        if(logger.isInfoEnabled()){
        	logger.info("ftp put process result: " + ret + "  files=" + procFiles);
        }
        
        return ret;
    }
    
    
    @Override
    public String toString() {
	    StringBuffer result = new StringBuffer();
	    
	    result.append(";server=");
	    result.append(this.server);
	    result.append(";username=");
	    result.append(this.username);
	    result.append(";password=");
	    // The password is printed only as a mask, or as "null" when unset. Port, SITE parameter
	    // and transfer type are not included.
	    result.append(this.password == null ? null : "******");
	    result.append(";storefile=");
	    result.append(this.storeFile);
	    result.append(";matchInfo=");
	    result.append(this.matchInfo);
	    result.append(";remoteDir=");
	    result.append(this._remoteDir);
	    result.append(";remoteFile=");
	    result.append(this._remoteFile);
	    result.append(";localDir=");
	    result.append(this._localDir);
	    result.append(";localFile=");
	    result.append(this._localFile);
	    result.append(";ctrlTimeOUt=");
	    result.append(this._ctlTmOut);
	    result.append(";encoding=");
	    result.append(this.encoding);
	    
	    return result.toString();
    }
   
	private String parseRemoteAddr(String serverUrl)
	{
		int idx, idx1;
		String remoteAddr = "";
		String remotePort = "-1";
		
		idx = serverUrl.indexOf("://");
		if (idx <= 0)
			return "";
		
		serverUrl = serverUrl.substring(idx + 3);
		idx = serverUrl.indexOf(":");
		idx1 = serverUrl.indexOf("/");
		
		if (idx1 < 0)
		{
			if (idx > 0)
			{
				remoteAddr = serverUrl.substring(0, idx);
				remotePort = serverUrl.substring(idx + 1);
			}
			else if (idx < 0)
		{
				remoteAddr = serverUrl;
			}
		}
		else if (idx1 > 0)
		{
			if (idx < 0)
		{
				remoteAddr = serverUrl.substring(0, idx1);
			}
			else if (idx > 0 && idx < idx1)
			{
				remoteAddr = serverUrl.substring(0, idx);
				remotePort = serverUrl.substring(idx + 1, idx1);
			}
		}
		
   	 	return remoteAddr + ":" + remotePort;
	}
	
	
    public static void main(String[] args) throws IOException
    {
    	HiFtpClient ftpClient = new HiFtpClient(null, null);
		// The parsed value is split on its colon. With no port in the URL the second part is "-1",
		// so the connection falls back to the library's default port.
		String[] serverInfo = StringUtils.split(
				ftpClient.parseRemoteAddr("ftp://203.0.113.10/"), ":");
        ftpClient.setServer(serverInfo[0]);
        ftpClient.setPort(Integer.parseInt(serverInfo[1]));
        ftpClient.setUsername("demo_user");
        ftpClient.setPassword("PASSWORD_PLACEHOLDER");
        ftpClient._ftp.setControlEncoding("GBK");
        ftpClient._ftp.enterLocalPassiveMode();
        ftpClient.setRemoteDir("app/lps/dat/recv");
        String strLclDir = "I:\\ftp\\local";
        // A relative local directory is placed under the configured work directory, and an
        // absolute one is used as given.
        if (!HiVfsUtils.isAbsolutePath(strLclDir)){
        	ftpClient.setLocalDir(HiICSProperty.getWorkDir() + SystemUtils.FILE_SEPARATOR + strLclDir);
        }
        else{
        	ftpClient.setLocalDir(strLclDir);
        }
        
        String _localFile = "2170000001REQ0020100722009008  \ufffd\u0439\ufffd1  z.log";
        // With matchInfo left empty, get() takes the name-list path, so "*" is requested as one
        // remote name and saved under the local name set above.
        String _remoteFile = "*";
        
        ftpClient.setLocalFile(_localFile);
        ftpClient.setRemoteFile(_remoteFile);
        
        try {
			ftpClient.get();
			System.out.println(ftpClient._ftp.printWorkingDirectory());
		} catch (HiException e) {
			System.out.println(e.getLocalizedMessage());
		}

        System.out.println("Ftp process completed !" + ftpClient.toString());
    }
}
