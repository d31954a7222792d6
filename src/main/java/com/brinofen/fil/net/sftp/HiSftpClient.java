/*
 * Moves files between a local directory and an SFTP server with JSch, one batch per call of get or
 * put. Callers set the server, credentials, directories and file names through the setters. get or
 * put then sets the direction flag and runs process, which logs in, changes into the remote
 * directory, picks files by name list or by pattern, and hands each file to handleInOutFile for
 * upload or download. Counters and the success and error name lists are reset in process and read
 * afterwards, and the optional HiFileSystem parent is told when each file starts and ends and how
 * the batch went. process always disconnects before it returns.
 */
package com.brinofen.fil.net.sftp;

import com.brinofen.exception.HiException;
import com.brinofen.fil.HiFILConstants;
import com.brinofen.fil.HiFILMessageCode;
import com.brinofen.fil.utils.HiFileSystem;
import com.brinofen.fil.utils.HiVfsUtils;
import com.brinofen.hilog4j.Logger;
import com.brinofen.util.HiICSProperty;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

public class HiSftpClient {
	private Logger logger ;
	// SFTP parameter
	private HiFileSystem _parent = null;
	private String server = null;
	private int port = -1;
	private String username = null;
	private String password = null;
	private Session sshSession = null;
	private ChannelSftp sftp = null;
	/**
	 * Time limit in milliseconds for a single file's transfer; the default 300000 is five minutes.
	 * Once any one transfer takes longer, the batch loop stops after that file.
	 */
	private int ctlTmOut = 300000;
	/**
	 * Direction flag: true uploads local files and false downloads; put and get set it before they
	 * call process.
	 */
	private boolean storeFile = false;
	/**
	 * Wildcard pattern for downloads. When it is non-empty, process lists the remote directory and
	 * takes every matching file instead of the names in remoteFile.
	 */
	private String matchInfo = "";
	private String remoteHome = null;
	private String remoteDir = null;
	/**
	 * May hold several names joined by HiFILConstants.FIL_SPLIT_CHAR; for downloads it is split
	 * into the names to fetch.
	 */
	private String remoteFile = null;
	private String localDir = null;
	/**
	 * May hold several names joined by HiFILConstants.FIL_SPLIT_CHAR; for uploads it is split into
	 * the files to send.
	 */
	private String localFile = null;
	/**
	 * Charset the caller's file names are written in; names bound for a UNIX server are encoded to
	 * bytes with it and re-read as encoding_unix.
	 */
	private String encoding = "GBK";
	/**
	 * ISO-8859-1 maps each byte to one char. A name re-read in it and sent with it as the
	 * channel's filename encoding therefore reaches the server with its bytes unchanged; for
	 * example, a character that GBK writes as two bytes becomes two chars and goes out as those
	 * same two bytes.
	 */
	private String encoding_unix = "iso-8859-1";
	/**
	 * loginSFtpSvr switches this to the Windows constant when the remote home path contains a
	 * backslash; only the UNIX case converts names.
	 */
	private String systemType = HiFILConstants.OPERATION_SYS_UNIX;

	// status info
	private int processCount = 0;
	private int procTimeOutNum = 0;      //--本次调用超时的文件个数

	// pram
	private int errCount = 0;
	/**
	 * Names recorded as transferred and as failed in the current run; process clears both, and the
	 * getters hand out these same lists.
	 */
	private ArrayList<String> arRightFiles = null;
	private ArrayList<String> arErrFiles = null;

	/**
	 * A null logger falls back to one for this class, and a null parent turns off all progress
	 * reporting.
	 */
	public HiSftpClient(HiFileSystem parent, Logger log) {
		logger = (log!=null?log:Logger.getLogger(HiSftpClient.class));
		_parent = parent;
		arRightFiles = new ArrayList<String>();
		arErrFiles = new ArrayList<String>();
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public int getCtlTimeOut() { 
		return ctlTmOut;
	}

	public void setCtlTimeOut(int timeOut) {
			ctlTmOut = timeOut;
	}
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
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

	public boolean isStoreFile() {
		return storeFile;
	}

	public void setStoreFile(boolean storeFile) {
		this.storeFile = storeFile;
	}

	public String getMatchInfo() {
		return matchInfo;
	}

	public void setMatchInfo(String matchInfo) {
		this.matchInfo = matchInfo;
	}

	public String getRemoteDir() {
		return remoteDir;
	}

	public void setRemoteDir(String remoteDir) {
		this.remoteDir = remoteDir;
	}

	public String getRemoteFile() {
		return remoteFile;
	}

	public void setRemoteFile(String remoteFile) {
		this.remoteFile = remoteFile;
	}

	public String getLocalDir() {
		return localDir;
	}

	public void setLocalDir(String localDir) {
		this.localDir = localDir;
	}

	public String getLocalFile() {
		return localFile;
	}

	public void setLocalFile(String localFile) {
		this.localFile = localFile;
	}

	public String getRemoteHome() {
		return remoteHome;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public int getProcessCount() {
		return processCount;
	}

	public int getErrorCount() {
		return errCount;
	}

	public ArrayList<String> getRightArFiles() {
		return arRightFiles;
	}

	public ArrayList<String> getErrArFiles() {
		return arErrFiles;
	}

	/**
	 * Connects only when there is no channel or it has dropped, so a call on a live connection
	 * does nothing and returns 0. Host keys are checked against known_hosts under HOME. With no
	 * password the session authenticates with the id_rsa key there through MyUserInfo; otherwise
	 * it uses the password with the connect timeout from HiFILConstants. Any failure is logged and
	 * rethrown as a login HiException.
	 */
	public int loginSFtpSvr() throws HiException {
		try {
			if ((null == sftp) || (false == sftp.isConnected())) {
				if(logger.isInfoEnabled()) logger.info("login SFtp server: " + " create session .");

				JSch jsch = new JSch();
				jsch.setKnownHosts(System.getenv("HOME") + "/.ssh/known_hosts");
				sshSession = jsch.getSession(username, server,port);
				if(null == password || password.length() == 0) {
					// no password: authenticate with the user's private key
					String keyFile = System.getenv("HOME") + "/.ssh/id_rsa";
					jsch.addIdentity(keyFile);
					String passphrase = "<passphrase>";
					UserInfo ui = new MyUserInfo(passphrase);
					sshSession.setUserInfo(ui);	
					sshSession.connect();						
				}else {
					sshSession.setPassword(password);
					sshSession.setTimeout(HiFILConstants.ACT_CONNECT_TIMEOUT);
					sshSession.connect();
				}
				if(logger.isInfoEnabled()) logger.info("login SFtp server: " + " Session connected(Opening Channel...) ! ");

				// The channel is opened only after the session has connected, and the cast to
				// ChannelSftp relies on the "sftp" channel type.
				Channel channel = sshSession.openChannel("sftp");
				channel.connect();
				sftp = (ChannelSftp) channel;
				// jsch names files in UTF-8 on SFTP v3-v5 servers and refuses any other encoding there
				if (sftp.getServerVersion() >= 3 && sftp.getServerVersion() <= 5)
					encoding = encoding_unix = "UTF-8";

				if(logger.isInfoEnabled()) logger.info("login SFtp server: " + " Connected to " + server + ".");

				// The home path is kept so process can cd to it first. A backslash after the first
				// character marks a Windows server; a home such as C:\data gives index 2.
				remoteHome = sftp.getHome();
				if (remoteHome.indexOf("\\") > 0) {
					systemType = HiFILConstants.OPERATION_SYS_WIN;
				}
			}
		} catch (Exception e) {
			if(logger.isInfoEnabled()) logger.info("login SFtp server error :  ", e.getLocalizedMessage());
			throw new HiException(HiFILMessageCode.FIL_SFTP_LOGIN,
				"login sftp server exception !");
		}

		return 0;
	}
    
	/**
	 * Answers JSch's prompts during key login: the passphrase comes from getPassphrase, no
	 * password is offered, and every yes/no question is answered no.
	 */
	public static class MyUserInfo implements UserInfo{
		private String passphrase = null;
		public MyUserInfo(String passphrase){
			this.passphrase = passphrase;
		}
		public String getPassphrase(){
			return passphrase;
		}
		public String getPassword() {
			return null;
		}
		public boolean promptPassphrase(String message){
			return true;
		}
		public boolean promptPassword(String message){
			return true;
		}
		public boolean promptYesNo(String message){
			return false;
		}
		public void showMessage(String message){
			System.out.println(message);
		}
	}	
	

	/**
	 * Closes the channel and then the session. It nulls both even when they were already closed,
	 * so the next loginSFtpSvr builds a new connection. Errors are logged and not thrown.
	 */
	public void disConnection() {
		try {
			if ((null != sftp) && (true == sftp.isConnected()))
				sftp.disconnect();
			sftp = null;
			if ((null != sshSession) && (true == sshSession.isConnected()))
				sshSession.disconnect();
			sshSession = null;
			
			if(logger.isDebugEnabled()) logger.debug("disconnect with sftp server ok !");
		} catch (Exception e) {
			if(logger.isInfoEnabled()) logger.info("disconnect with sftp server err: ", e);
		}
	}
	
	/**
	 * Uploads localFile to remoteFile relative to the channel's current directory, converting the
	 * name first for a UNIX server. An SftpException is printed and returns -1; any other failure,
	 * such as a missing local file, becomes a HiException.
	 */
	public int uploadFile(String remotePath, String remoteFile, String localFile) throws HiException {
		FileInputStream inputStream = null;
		try {
			if(logger.isDebugEnabled()) logger.debug("begin upload File to sftp server !");
			
			if(systemType == HiFILConstants.OPERATION_SYS_UNIX) {
				remoteFile = new String(remoteFile.getBytes(encoding), encoding_unix);
				sftp.setFilenameEncoding(encoding_unix);
			}
		
		    File file = new File(localFile);
		    inputStream = new FileInputStream(file);
		    sftp.put(inputStream, remoteFile);
            // On success the stream is closed and nulled here, so the finally block does not close
            // it a second time.
            inputStream.close();
            inputStream = null;
            file = null;
            System.out.println("upload file sucessfully !");
            return 0;
		} catch(SftpException e) {
		    System.out.println(e.toString());
		    return -1;
    	} catch (Exception e) {
				throw new HiException(HiFILMessageCode.FIL_NO_IOEXCEPT, e.getLocalizedMessage());
		}finally {
			if(inputStream!=null)
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			inputStream = null;
		}
	}
 
	/**
	 * Uses the name as given, so callers such as handleInOutFile convert it beforehand. Every
	 * failure becomes a HiException. Each successful put is followed by a one-second pause, and an
	 * interruption of that pause is wrapped in the same way.
	 */
	public int upload(String remotePath, String remoteFile, String localFile) throws HiException {
		int iRet=-1;
		FileInputStream inputStream = null;
		File file= null;
		try {
			if(logger.isDebugEnabled()) logger.debug("begin upload File to sftp server !");

			file = new File(localFile);
			inputStream = new FileInputStream(file);
			sftp.put(inputStream,remoteFile);
			inputStream.close();
			inputStream = null;
			file= null;
			iRet = 0;
			if(logger.isDebugEnabled()) logger.debug("upload File ok !");
			Thread.sleep(1000);
		} catch (Exception e) {
			if(logger.isDebugEnabled()) logger.debug("upload File exception !");
			throw new HiException(HiFILMessageCode.FIL_NO_IOEXCEPT, e.getLocalizedMessage());
		}finally {
			if(inputStream!=null) {
				try { inputStream.close();
				}catch(IOException e){
				}
			}
			inputStream = null;
			file= null;
		}
		
		return iRet;
	}
	
	/**
	 * Returns 1 without contacting the server when the local file already exists, 0 after a
	 * complete transfer, and throws a HiException on an SFTP or I/O failure.
	 */
	public int download(String remotePath, String remoteFile, String localFile) throws HiException {
		int iRet=-1;
		FileOutputStream outStream = null; 
		File file = null;
		try {
			if(logger.isDebugEnabled()) logger.debug("begin download File from sftp server !");

			file = new File(localFile);			
			if(file !=null && file.exists() ) {
				file=null;
			    if(logger.isDebugEnabled()) 
				    logger.debug("The File (" + localFile+ ") to be downloaded has exist in directory");
			    return 1;
			}
			
			// outStream stays non-null only when get or close fails, so the cleanup in the finally
			// block runs only on the failure path.
			outStream = new FileOutputStream(file);
			sftp.get(remoteFile,outStream);
			outStream.close();
			outStream = null;
			iRet = 0;
			
			if(logger.isDebugEnabled()) logger.debug("download File ok !");
		} catch (SftpException e) {
			if(logger.isDebugEnabled()) logger.debug("download File exception !",e);
			throw new HiException(HiFILMessageCode.FIL_NO_IOEXCEPT, e.getLocalizedMessage(),e);
		}catch (IOException e) {
			if(logger.isDebugEnabled()) logger.debug("download File exception !",e);
			throw new HiException(HiFILMessageCode.FIL_NO_IOEXCEPT, e.getLocalizedMessage(),e);
		}finally {
			// On that failure path the partial local file is closed and deleted, and the method
			// waits one second before the HiException leaves.
			if(outStream!=null) {
				try {
					outStream.close();
					if(file !=null && file.exists() ) 
						file.delete();
					Thread.sleep(1000);					
				}catch(InterruptedException e) {
				}catch(IOException e) {
					if(logger.isInfoEnabled()) logger.info("sftp download : ", e);
				}
			}
			file = null;
			outStream = null;
		}

		return iRet;					
	}	
	
	/**
	 * Changes the channel's working directory to remotePath, which stays in effect for later
	 * relative calls. The file is then removed after the same byte-preserving name conversion,
	 * which runs here whatever the server type. Errors are printed and not thrown.
	 */
	public void delete(String remotePath, String deleteFile) {
		try {		     
			sftp.cd(remotePath);
		    deleteFile = new String(deleteFile.getBytes(encoding), encoding_unix);
		    sftp.setFilenameEncoding(encoding_unix);
		    sftp.rm(deleteFile);
		    
		} catch (SftpException e) {
		    System.out.println(e.toString());
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}

	/**
	 * Returns JSch's raw listing, one ChannelSftp.LsEntry per element including . and .., with
	 * names decoded in the caller's encoding.
	 */
	public Vector<Object> listFiles(String directory) throws SftpException {
		sftp.setFilenameEncoding(encoding);
		return sftp.ls(directory);
	}

	/**
	 * Transfers one file in the direction set by storeFile and reports its start and end to the
	 * parent. processFile, the name on the target side, goes to arRightFiles on success.
	 * recordFile, the name on the source side, goes to arErrFiles on failure and into the end
	 * report. A HiException from upload or download passes through after the finally block has
	 * counted the error, which ends the calling loop and the whole batch.
	 */
	private boolean handleInOutFile(String localPath, String remotePath, String localFile, String remoteFile) throws HiException {
		boolean bRet = false;
		String recordFile = "";
		int procState ;
		try {
			if(_parent != null ) _parent.updateFilOprState(HiFILConstants.OPR_SINGLE_BEGIN,"", HiFILConstants.STS_FIL_INITIAL,0);
			String processFile ="";
			
			if(storeFile) {
				processFile = remoteFile;
			    recordFile = localFile;
			}else {
				processFile = localFile;
				recordFile = remoteFile;
			}
			// Paths are joined with the local separator; for example, localPath /tmp/in and file
			// a.txt give /tmp/in/a.txt, and a path that already ends in the separator is not
			// doubled.
			if(StringUtils.isEmpty(localPath) == false) {
				if(localPath.endsWith(SystemUtils.FILE_SEPARATOR))
				    localFile =localPath + localFile;
				else
					localFile =localPath + SystemUtils.FILE_SEPARATOR + localFile;
			}
			if(StringUtils.isEmpty(remotePath) == false) {
				if(remotePath.endsWith(SystemUtils.FILE_SEPARATOR))
				    remoteFile =remotePath + remoteFile;
				else
					remoteFile =remotePath + SystemUtils.FILE_SEPARATOR + remoteFile;
			}
			
			if(logger.isInfoEnabled()) logger.info("sftp handleInOutFile begin : _systemType(" + systemType + ") remoteFile(" 
					+ remoteFile + ") localFile(" + localFile +")");
			// pass the name's bytes through unchanged to a UNIX server
			if(systemType == HiFILConstants.OPERATION_SYS_UNIX) {
				remoteFile = new String(remoteFile.getBytes(encoding), encoding_unix);
				sftp.setFilenameEncoding(encoding_unix);
			}

			// Success means upload or download returned without throwing. A download skipped
			// because the local file exists therefore also counts as transferred.
			int ret = 0;
			if(storeFile)
				ret = upload(remotePath, remoteFile, localFile);
			else
				ret = download(remotePath, remoteFile, localFile);

			arRightFiles.add(processFile);
			bRet = true;
		} catch (UnsupportedEncodingException e) {
			throw new HiException(HiFILMessageCode.FIL_FTP_ENCODERR, e.getLocalizedMessage());
		} catch (SftpException e) {
			throw new HiException(HiFILMessageCode.FIL_FTP_ENCODERR, e.getLocalizedMessage());
		} finally {
			// bRet is set only after the transfer, so any exception leaves it false and the file
			// counts as failed.
			procState = (bRet==true)?HiFILConstants.STS_FIL_SUCCESS:HiFILConstants.STS_FIL_FAIL;
			logger.info("handleInOutFile in procState = [ " + procState + "]");
			if(bRet == false) {
			    errCount++;
			    if(StringUtils.isNotEmpty(recordFile) ) 
			    	arErrFiles.add(recordFile);			    
			}
			if(_parent != null && StringUtils.isNotEmpty(recordFile) ) 
				_parent.updateFilOprState(HiFILConstants.OPR_SINGLE_END,recordFile, procState,1);
		}
		return bRet;
	}

	/**
	 * Lists the channel's current directory, which process has already changed to remoteDir. Each
	 * non-directory entry that matches matchInfo is downloaded under its own name into localPath,
	 * and entries without attributes are treated as files. The result is that of the last file
	 * handled, or false when nothing matched.
	 */
	private boolean getMatchFilesFromSvr(String localPath, String remotePath, String matchInfo) throws HiException {
		boolean bRet = false;
		Vector vList = new Vector();
		try {
			vList = listFiles(".");
			String fileName = "";
			SftpATTRS attr ;
			ChannelSftp.LsEntry entry ;
			long beginTm;
			long endTm;
			
			for (int i = 0; (vList != null) && (i < vList.size()); i++) {
				entry = (ChannelSftp.LsEntry) vList.get(i);
				attr = entry.getAttrs();
				fileName = entry.getFilename();
				if (fileName.equals("..") || (fileName.equals(".")))
					continue;

				if (HiVfsUtils.isFileNameMatch(fileName, matchInfo) == false)
					continue;
				
				if ((attr == null) || (attr != null && !attr.isDir())) {
					processCount++;
					if(logger.isInfoEnabled()) logger.info("getMatchFilesFromSvr begin get file " + " ["+ processCount + "=" +  fileName + "] listTotal="+ vList.size());
					bRet = false;
					beginTm = (new Date()).getTime();
					bRet = handleInOutFile(localPath, "", fileName, fileName);
					logger.info("handleInfOutFile return code= ["+bRet+"]");
					endTm = (new Date()).getTime();
					if(logger.isInfoEnabled()) logger.info("getMatchFilesFromSvr end get file [" + fileName + "] return [" + bRet + "] errCount [" + errCount +"]");
					
					// A transfer slower than ctlTmOut ends the loop after that file;
					// procTimeOutNum lets process report a timeout.
					if(endTm - beginTm > getCtlTimeOut() ) {
					    procTimeOutNum++;
					    break;  //本之不再连接sftp
					}
				}
			}

			return bRet;

		} catch (SftpException e) {
			if(logger.isInfoEnabled()) logger.info("getMatchFilesFromSvr err : ", e);
			throw new HiException(HiFILMessageCode.FIL_FTP_LISTERR, e.getLocalizedMessage());
		}
	}
		
	/**
	 * Splits the localFile field into names. A single name a.txt with remoteFile r.txt is stored
	 * as r.txt, while two names a.txt and b.txt keep their own names. A null field gives false;
	 * otherwise the result is that of the last file tried.
	 */
	private boolean putMultiFilesToSvr(String remoteFile) throws HiException {
		boolean bRet = false;
		String[] fileList = null;
		fileList = StringUtils.split(localFile, HiFILConstants.FIL_SPLIT_CHAR);
		if(fileList==null) {
			return bRet;
		}
		int len = fileList.length;
		long beginTm = 0;
		long endTm ;
		for(int i=0;i<len;i++) {
			String fileName =  fileList[i];
			String storeFile = (len==1?remoteFile:fileName);
			processCount++;
			if(logger.isInfoEnabled()) logger.info("putMultiFilesToSvr begin put file "+" ["+ processCount + "="+ fileName + "] Total="+len);
			bRet = false;
			beginTm = (new Date()).getTime();
			bRet = handleInOutFile(localDir, "", fileName, storeFile);
			endTm = (new Date()).getTime();
			if(logger.isInfoEnabled()) logger.info("putMultiFilesToSvr end put file [" + fileName + "] return [" + bRet + "] errCount [" + errCount +"]");
			if(endTm - beginTm > getCtlTimeOut() ) {
			    procTimeOutNum++;
			    break;  //本之不再连接sftp
			}
		}
		return bRet;
	}
	
	/**
	 * Splits the remoteFile field into names. A single name is saved locally as saveLclFile, and
	 * several names keep their own names. A null field gives false; otherwise the result is that
	 * of the last file tried.
	 */
	private boolean getMultiFilesFromSvr(String saveLclFile) throws HiException {
		boolean bRet = false;
		String[] fileList = null;
		fileList = StringUtils.split(remoteFile, HiFILConstants.FIL_SPLIT_CHAR);
		if(fileList==null) {
			return bRet;
		}
		
		int len = fileList.length;
		long beginTm = 0;
		long endTm;
		for(int i=0;i<len;i++) {
			String fileName  =  fileList[i];
			String storeFile = (len==1?saveLclFile:fileName);   //保留原文件名
			processCount++;
			if(logger.isInfoEnabled()) logger.info("getMultiFilesFromSvr begin get file "+" ["+ processCount + "="+ fileName + "] Total="+len);
			bRet = false;
			beginTm = (new Date()).getTime();
			bRet = handleInOutFile(localDir, "", storeFile, fileName);
			endTm = (new Date()).getTime();
			if(logger.isInfoEnabled()) logger.info("getMultiFilesFromSvr end get file [" + fileName + "] return [" + bRet + "] errCount [" + errCount +"]");

			if(endTm - beginTm > getCtlTimeOut() ) {
			    procTimeOutNum++;
			    break;  //本之不再连接sftp
			}
		}
		return bRet;
	}
	
	/**
	 * Runs one batch: it resets the counters, logs in, clears the result lists, changes to
	 * remoteHome and then to remoteDir, and dispatches by direction. Returns 0 when the last file
	 * handled succeeded and -1 otherwise.
	 */
	public int process() throws HiException {
		int procState = 0;
		boolean bRet=false;
		boolean isConnected = false;
		
		try {
			procTimeOutNum = 0;
			processCount = 0;
			errCount = 0;

			loginSFtpSvr();
			if(logger.isInfoEnabled()) logger.info("sftp process : preparing file I/O !");
			arRightFiles.clear();

			arErrFiles.clear();

			// remoteDir is resolved after remoteHome, so a relative remoteDir is taken from the
			// home directory.
			if (!StringUtils.isEmpty(remoteHome))
				sftp.cd(remoteHome);
			sftp.cd(remoteDir);
			if(logger.isInfoEnabled()) logger.info("sftp process : begin file I/O (" + storeFile + ") !");
			
			
			// An empty remoteFile defaults to the localFile list for uploads, and an empty
			// localFile defaults to remoteFile for downloads. Both defaults write the fields, so
			// they carry over into later calls.
			if (storeFile) {
			    if(StringUtils.isEmpty(remoteFile))
			    	remoteFile = localFile;
			    bRet = putMultiFilesToSvr(remoteFile);

			} else {
				if(StringUtils.isEmpty(localFile))
					localFile = remoteFile;
				// A non-empty matchInfo takes precedence over the remoteFile name list.
				if (!StringUtils.isEmpty(matchInfo)) {
					bRet = getMatchFilesFromSvr(localDir, remoteDir, matchInfo);
				} else {
					bRet = getMultiFilesFromSvr(localFile);
				}
			}
		} catch(SftpException e) {
			logger.error("sftp process err : " , e);
			throw new HiException(HiFILMessageCode.FIL_FTP_TOPATHERR,e.getLocalizedMessage());
		} finally {
			// Connection state is read before disConnection clears it. A live channel means work
			// was attempted and the parent gets OPR_ALL_END; otherwise it gets OPR_CANNOT_START.
			if ((null != sftp) && (true == sftp.isConnected()))
				isConnected = true;
			disConnection();
			
			// After a timeout the state is TIMEOUT if the last file still succeeded, else FAIL.
			// Without a timeout it is SUCCESS only when at least one file was processed and none
			// failed, so an empty match set reports FAIL.
			if(procTimeOutNum > 0) 
				procState = (bRet==true?HiFILConstants.STS_FIL_TIMEOUT:HiFILConstants.STS_FIL_FAIL);
			else
				procState = (errCount <= 0 && processCount>0?HiFILConstants.STS_FIL_SUCCESS:HiFILConstants.STS_FIL_FAIL);
			
			if(_parent != null ) {
				if(isConnected)
				    _parent.updateFilOprState(HiFILConstants.OPR_ALL_END,"", procState,processCount);
				else
					//not connected, no action info
				    _parent.updateFilOprState(HiFILConstants.OPR_CANNOT_START,"", procState,processCount);
			}
		}
		return (bRet==true?0:-1);
	}
		
	/**
	 * Downloads and logs a summary: transferred names each followed by |, then [OK], then any
	 * failed names and the error count, for example a|b| [OK] c| [ERROR(1)!!!].
	 */
	public int get() throws HiException {
		storeFile = false;
		int ret = process();
		String procFiles ="";
		for(int i=0;i<arRightFiles.size();i++) 
		{
			procFiles = procFiles + arRightFiles.get(i) + "|";
		}
		procFiles = procFiles + " [OK] ";
		if(arErrFiles.size()>0) {
			for(int i=0;i<arErrFiles.size();i++) 
			{
				procFiles = procFiles + arErrFiles.get(i) + "|";
			}
			procFiles = procFiles + " [ERROR(" + errCount + ")!!!]" ;
		}
		if(logger.isInfoEnabled()) logger.info("sftp get process result: " + ret +"  files="+procFiles) ;
		return ret;
	}

	/**
	 * Uploads and logs the same form of summary as get.
	 */
	public int put() throws HiException {
		storeFile = true;
		int ret = process();
		String procFiles ="";
		for(int i=0;i<arRightFiles.size();i++) 
		{
			procFiles = procFiles + arRightFiles.get(i) + "|";
		}
		procFiles = procFiles + " [OK] ";
		if(arErrFiles.size()>0) {
			for(int i=0;i<arErrFiles.size();i++) 
			{
				procFiles = procFiles + arErrFiles.get(i) + "|";
			}
			procFiles = procFiles + " [ERROR(" + errCount + ")!!!]" ;
		}
		if(logger.isInfoEnabled()) logger.info("sftp put process result: " + ret +"  files="+procFiles) ;
		
		return ret;
	}

	/**
	 * The password is masked, while a null password shows as null.
	 */
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append(";server=");
		result.append(server);
		result.append(";username=");
		result.append(username);
		result.append(";password=");
		result.append(password == null ? null : "******");
		result.append(";storefile=");
		result.append(storeFile);
		result.append(";match=");
		result.append(matchInfo);
		result.append(";remoteDir=");
		result.append(remoteDir);
		result.append(";remoteFile=");
		result.append(remoteFile);
		result.append(";localDir=");
		result.append(localDir);
		result.append(";localFile=");
		result.append(localFile);
		result.append(";encoding=");
		result.append(encoding);
		return result.toString();
	}
    

	/**
	 * Manual test driver: it sets up a download with the match pattern *, prints local files found
	 * by HiVfsUtils.findFilesByDate, runs get, and then lists remote entries that match a fixed
	 * pattern.
	 */
	public static void main(String[] args) {
		
		HiSftpClient sf = new HiSftpClient(null,null);
		sf.setServer("10.9.10.18");
		sf.setPort(22);
		sf.setUsername("demo_user");
		sf.setPassword("<password>");

        sf.setRemoteDir("data/");
		
		String strLclDir = "I:\\FTP\\local\\temp";
		// A relative local directory is placed under HiICSProperty's work directory.
		if( HiVfsUtils.isAbsolutePath(strLclDir)==false)
			sf.setLocalDir(HiICSProperty.getWorkDir() + SystemUtils.FILE_SEPARATOR + strLclDir);
		else
			sf.setLocalDir(strLclDir);
		String _localFile ="IGS-\ufffd\u013c\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd- REF (21).doc";
		String _remoteFile ="*";
		sf.setLocalFile(_localFile );
		sf.setRemoteFile(_remoteFile );

		sf.setMatchInfo("*");
		try {
			ArrayList<String>  arFiles = HiVfsUtils.findFilesByDate(strLclDir, "*", "20100902");
			for(int i=0;i<arFiles.size();i++) {
				System.out.println(arFiles.get(i));
			}
			sf.loginSFtpSvr();
			
			sf.get();
			for(int i=0;i<sf.getRightArFiles().size();i++) {
			}

			if (!StringUtils.isEmpty(sf.getRemoteHome()))
				sf.sftp.cd(sf.getRemoteHome());
			Vector vList = new Vector();
			
			vList = sf.listFiles(sf.getRemoteDir());
			String fileName = "";
			SftpATTRS attr ;
			ChannelSftp.LsEntry entry ;
			int idx = 1;
			for (int i = 0; (vList != null) && (i < vList.size()); i++) {
				entry = (ChannelSftp.LsEntry) vList.get(i);
				attr = entry.getAttrs();
				fileName = entry.getFilename();
				if (fileName.equals("..") || (fileName.equals(".")))
					continue;

				if (HiVfsUtils.isFileNameMatch(fileName, "*888001900010007_20090806_0000\\d[234].*") == false)
					continue;
				
				if ((attr == null) || (attr != null && !attr.isDir())) {
					System.out.println("" + idx++ + "  " + fileName + "  " + attr);
				}
			}
			
			sf.disConnection();

		}catch(Exception e) {
			e.printStackTrace();
		}

		System.out.println("execute finished");
	}
}
