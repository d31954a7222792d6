/*
 * Wraps a JSch SFTP session to upload one local file or download one or more remote files, with
 * connection settings and file names held in bean fields that are set before the call. put and get
 * set the direction flag and run process, which logs in, changes into the remote home and then the
 * remote directory, and then either hands one name pair to handleInOutFile or, when the remote
 * name holds * or ?, lists the current remote directory and hands over each matching non-directory
 * entry. handleInOutFile joins the local directory onto the local name, re-encodes the remote
 * name, calls upload or download, and records the bare name in arFiles when the transfer returns 0
 * or -1. The connection stays open after a run until disConnection is called.
 */
package com.brinofen.fil.net.sftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestSftpClient {
	private String      server =null ;
	/**
	 * Stays -1 until set and is passed straight to getSession, so it must be set before login.
	 */
	private int         port = -1;
	private String      username = null;
	private String      password = null;
	private Session     sshSession = null;		
	private ChannelSftp sftp = null ;
	/**
	 * True uploads and false downloads; put and get overwrite it before each run.
	 */
	private boolean     storeFile = false ;	
	/**
	 * Read at login; process changes here first so a relative remoteDir resolves from the home
	 * directory.
	 */
	private String		remoteHome = null ;	
	private String      remoteDir = null ;
	private String  remoteFile = null ;
	private String      localDir = null ;
	private String  localFile = null ;
	/**
	 * Names handled by the latest process run; process clears it and handleInOutFile appends to
	 * it, and the getter hands out this same list.
	 */
	private ArrayList<String> arFiles = null;
	/**
	 * Names are turned into bytes with encoding and those bytes are reread as encoding_unix, which
	 * is also the charset given to jsch; login sets both to UTF-8 for v3 to v5 servers, which
	 * makes the re-encoding a round trip that changes nothing.
	 */
	private String	encoding = "GBK";
	private String	encoding_unix = "iso-8859-1";	


	public TestSftpClient(){
		arFiles = new ArrayList<String>();
	}

	public String getServer() {
		return server;
	}
	public void setServer(String server) {
		this.server = server;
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

	public ArrayList<String> getArFiles() {
		return arFiles;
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

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Returns 1 at once when a channel is already connected; otherwise it builds a new session and
	 * channel, and any failure is printed and rethrown.
	 */
	public int loginSFtpSvr() throws Exception{

		try { 
			if(sftp!= null && sftp.isConnected()){
				return 1;
			}

			System.out.println("login SFtp server:  create session .");

			JSch jsch = new JSch(); 

			// The known_hosts file under the user's home is loaded only if it exists; with strict
			// host key checking on, JSch rejects a host whose key it does not already know.
			String knownHosts = System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts";
			if(new File(knownHosts).isFile()){
				jsch.setKnownHosts(knownHosts);
			}

			sshSession = jsch.getSession(username, server, port); 

			sshSession.setPassword(password); 

			Properties sshConfig = new Properties(); 

			sshConfig.put("StrictHostKeyChecking", "yes"); 

			sshSession.setConfig(sshConfig); 

			sshSession.connect(); 
												
			System.out.println("login SFtp server: Session connected(Opening Channel...) ! "); 
						
			Channel channel = sshSession.openChannel("sftp");	
		
			channel.connect(); 

			sftp = (ChannelSftp)channel; 
			// jsch names files in UTF-8 on SFTP v3-v5 servers and refuses any other encoding there
			if (sftp.getServerVersion() >= 3 && sftp.getServerVersion() <= 5)
				encoding = encoding_unix = "UTF-8";
		
			System.out.println("login SFtp server:  Connected to " + server + ".");
			
			// Cached so that process can return to this directory before every run.
			remoteHome = sftp.getHome() ;
			
		}catch (Exception e) { 
			e.printStackTrace(); 
			throw e;
		} 
		
		return 1 ;
	}

	
	/**
	 * Closes the channel before the session and nulls both so the next login builds new ones;
	 * exceptions are swallowed, so calling it twice is harmless.
	 */
	public void disConnection(){
		try{
			
			if(sftp != null && sftp.isConnected())
				sftp.disconnect();
			
			sftp = null ;
			
			if(sshSession != null && sshSession.isConnected())
				sshSession.disconnect();
			
			sshSession = null;
						
			System.out.println("disconnect with sftp server ok !");
		}catch(Exception e){
			
		}
	}

	/**
	 * Writes the local file under the given name in the channel's current remote directory;
	 * returns 0 on success and 1 on any exception, which is printed.
	 */
	public int uploadFile(String remotePath,String remoteFile,String localFile) throws Exception{
		FileInputStream fis = null ;
		
		try{
			
			System.out.println("begin upload File to sftp server !");
			 
			// With GBK and iso-8859-1, each GBK byte becomes one char, and jsch writes those chars
			// back as the same bytes, so the server receives the GBK bytes of the name.
			remoteFile = new String(remoteFile.getBytes(encoding),encoding_unix);
			sftp.setFilenameEncoding(encoding_unix);
			 
			File file=new File(localFile);
			fis = new FileInputStream(file);
			sftp.put(fis, remoteFile);
			
			// Closed and nulled inside the try so that the finally block only closes the stream
			// when put threw.
			fis.close();
			fis = null;
			file = null ;
			
			System.out.println("upload file sucessfully !");
			
		}catch (SftpException e) {
			System.out.println(e.toString());
			return 1 ;
		}catch (Exception e) {
			e.printStackTrace();
			return 1 ;
		}finally{
			if(fis != null){
				try { fis.close();}
				catch (IOException e) {}
			}
			fis = null ;
		}
		return 0 ;
	}

	
	/**
	 * Expects a remote name already re-encoded by handleInOutFile; any exception becomes 1 with
	 * only a short message.
	 */
	public int upload(String remotePath, String remoteFile,String localFile) throws Exception{
		
		FileInputStream fis = null ;

		try{

			System.out.println("begin upload File to sftp server !"); 
			
			File file=new File(localFile);
			fis = new FileInputStream(file);
		
			sftp.put(fis, remoteFile);
			
			fis.close();
			fis = null;
			file = null ;

			System.out.println("upload File ok !"); 
		}catch(Exception e){
			System.out.println("upload File exception !");
			return 1  ;
		}finally{
			if(fis != null){
				try { fis.close();}
				catch (IOException e) {}
			}
			fis = null ;
		}
		return 0  ;

	}

	
	/**
	 * Returns -1 without opening a stream when the local file exists, 0 on success, and 1 on
	 * SftpException or IOException; other exceptions propagate.
	 */
	public int download(String remotePath, String remoteFile,String localFile) throws Exception{
		FileOutputStream fos = null ;
		try{

			System.out.println("begin download File from sftp server !"); 

			File file = new File(localFile);
			if(file.exists()){
				file = null ;
				System.out.println( "The File (" + localFile + ") to be downloaded has exist in directory");
				return -1 ;
			}

			fos = new FileOutputStream(file);
			
			sftp.get(remoteFile, fos);

			// Nulling fos here means the finally block's close-and-delete runs only when get or
			// close failed, which removes the partly written local file.
			fos.close();
			fos = null;
			
			System.out.println("download File ok !"); 
		}catch(SftpException e){
			System.out.println("download File exception !" + e.getLocalizedMessage());
			return 1;
		}catch(IOException e){
			System.out.println("download File exception !" + e.getLocalizedMessage());
			return 1  ;
		}finally{
			if(fos != null){
				try { fos.close(); new File(localFile).delete();}
				catch (IOException e) {}
			}
			fos = null ;
		}
		return 0  ;
	}


	
	/**
	 * Leaves the channel in remotePath afterwards, which moves later relative transfers; errors
	 * are printed, not thrown.
	 */
	public void delete(String remotePath,String deleteFile){
	
		try {
						
			sftp.cd(remotePath);
									
			deleteFile = new String(deleteFile.getBytes(encoding),encoding_unix);
			sftp.setFilenameEncoding(encoding_unix);
			sftp.rm(deleteFile);
		    
		}catch (SftpException e) {
			System.out.println(e.toString());
		}catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Lists with encoding rather than encoding_unix, and the channel keeps that setting until the
	 * next setFilenameEncoding; the entries are jsch LsEntry objects.
	 */
	@SuppressWarnings("unchecked")
	public Vector<Object> listFiles(String directory) throws SftpException{
		
        sftp.setFilenameEncoding(encoding);
        
        return sftp.ls(directory);              
    }

	
	private boolean handleInOutFile(String localPath,String remotePath,
			String localFile,String remoteFile) throws Exception {

		try {

			// Takes the bare name before any path is joined, so arFiles holds the remote name for
			// an upload and the local name for a download, without directories.
			String processFile = "" ;
			if(storeFile){
				processFile = remoteFile ;
			}else{
				processFile = localFile ;
			}

			// A local path of I:\temp with name a.doc becomes I:\temp\a.doc on Windows; a path
			// that already ends in the separator gets no second one.
			if(localPath != null && !localPath.equals("")){
				if(localPath.endsWith(File.separator)){
					localFile = localPath + localFile ;
				}else{
					localFile = localPath + File.separator + localFile ;
				}
			}
			// Each call in this class passes the literal "", so this join is skipped and remote
			// names stay relative to the current remote directory.
			if(remotePath != "" ){
				if(remotePath.endsWith(File.separator)){
					remoteFile = remotePath + remoteFile ;
				}else{
					remoteFile = remotePath + File.separator + remoteFile ;
				}
			}
						
			System.out.println("sftp handleInOutFile begin : _systemType() remoteFile("+remoteFile +") localFile(" + localFile +")");
						
			// The remote name is re-encoded here once, so upload and download pass it on
			// unchanged.
			remoteFile = new String(remoteFile.getBytes(encoding),encoding_unix);
			sftp.setFilenameEncoding(encoding_unix);
			
			int ret = 0 ;

			if(storeFile){
				ret = upload(remotePath,remoteFile,localFile);
			}else{
				ret = download(remotePath, remoteFile, localFile) ;           
			}
			
			// 0 done, -1 an existing local file kept (counted as done, as HiSftpClient does), 1 failed
			if(ret <= 0){
				arFiles.add(processFile);
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (SftpException e) {
			e.printStackTrace();
		}

		// Returns true whatever the transfer gave; callers learn what worked from arFiles.
		return true ;
	}

	
	// Turns a wildcard pattern (* and ?) into a regular expression and matches the file name against it
	public boolean isFileNameMatch(String fileName,String matchInfo){
		boolean bRet = false ;

		String sFilter = matchInfo;

		// Traced for *.doc: the dot becomes \., the star becomes .*, and with the anchors added at
		// 389 the pattern ^.*\.doc$ matches a.doc but not a.docx.
		sFilter = sFilter.replace('.','#');
		sFilter = sFilter.replaceAll("#","\\\\.");

		sFilter = sFilter.replace('*','#');
		sFilter = sFilter.replaceAll("#",".*");

		sFilter = sFilter.replace('?','#');
		sFilter = sFilter.replaceAll("#",".");

		// The anchors together with matches() require the whole name to fit, not just part of it.
		sFilter = "^" + sFilter + "$" ;

		Pattern ptn = Pattern.compile(sFilter);
		Matcher fMatcher = ptn.matcher(fileName);
		if(fMatcher.matches()){
			bRet = true ;
		}

		return bRet ;
	}

	@SuppressWarnings("unchecked")
	private boolean getMatchFilesFromSvr(String localPath,String remotePath,String matchInfo) throws Exception{

		Vector<Object> vList = new Vector<Object>() ;

		try {
			if(matchInfo == "")
				matchInfo = "*";

			vList = listFiles(".");

			String fileList = "" ;

			for(int i=0;vList != null && i<vList.size();i++){
								
				ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) vList.get(i);
				
				SftpATTRS attr = entry.getAttrs();

				String fileName = entry.getFilename();
				
				if(!fileName.equals("..") && !fileName.equals(".")){
										
					if(isFileNameMatch(fileName,matchInfo)){
						
						// An entry without attributes is treated as a file; directories are
						// skipped, so there is no recursion.
						if(attr == null || (attr != null && !attr.isDir())){
						
							fileList += fileName + "|" ;
	
							handleInOutFile(localPath , "", fileName ,fileName) ;
						}
												
					}
				}
			}
		}catch (SftpException e) {
			e.printStackTrace();           
		} 

		return true ;
	}

	/**
	 * True when the name holds * or ?; process calls this with remoteFile, so a download needs a
	 * non-null remoteFile.
	 */
	private boolean isNeedMatchOpr(String fileName){
		if(fileName.indexOf("?") < 0 && fileName.indexOf("*") < 0 ) 
		 	return false ;
		else
			return true ;
	}
	
	/**
	 * Logs in (reusing an open channel), clears arFiles, then changes directories before any
	 * transfer; it returns 1 whatever happens, prints SftpException, and lets other exceptions
	 * propagate.
	 */
	public int process() throws Exception{
		
		try {
			
			loginSFtpSvr();
			
			System.out.println("sftp process : preparing file I/O !");
									
			arFiles.clear();
			
			if(remoteHome != ""){
				
				sftp.cd(remoteHome);
				
			}

			sftp.cd(remoteDir);
			
			System.out.println("sftp process : begin file I/O ("+storeFile +" !");

			if(storeFile){//上传

				// The default is written back into the field, so it carries over into later runs
				// on the same object.
				if(remoteFile == null || remoteFile.equals("")){
					remoteFile = localFile ;
				}
				
				handleInOutFile(localDir,"",localFile,remoteFile);
				
			}else{//下载

				// In the wildcard case localFile becomes the pattern itself, but the matched
				// downloads use the listed names instead.
				if(localFile == null || localFile.equals("")){
					localFile = remoteFile ;
				}

				if(isNeedMatchOpr(remoteFile)){
					getMatchFilesFromSvr(localDir,remoteDir,remoteFile);
				}else{
					handleInOutFile(localDir,"",localFile,remoteFile);
				}
			}

		}catch (SftpException e) {

			System.out.println("sftp process err : " + e.getLocalizedMessage());

		}
	
		return 1;
		
	}	

	/**
	 * Downloads by running process with the flag cleared.
	 */
	public int get() throws Exception{
		storeFile = false ;
		int ret = process(); 
		return ret ;
	}
	
	/**
	 * Uploads by running process with the flag set.
	 */
	public int put() throws Exception{
		storeFile = true ;
		int ret = process(); 
		return ret ;
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append(";server=");
		result.append(server);
		result.append(";username=");
		result.append(username);
		result.append(";password=");
		result.append(password == null ? null : "******");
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

	public static boolean isAbsolutePath(String sPath){
		
		// Backslashes become slashes, then an optional drive letter, a leading slash and at least
		// one more character are required: C:\data matches, while data/ and a lone / do not.
		String pathstr = sPath.replaceAll("\\\\", "/").trim();
		
		Pattern p = Pattern.compile("(^[a-zA-Z]:)?/.+(/$)?");
		Matcher m = p.matcher(pathstr);
		
		return m.matches() ;
	}
	
	/**
	 * Logs in, lists the remote directory, prints each non-directory entry that matches the filter
	 * with a running number from 1, then disconnects.
	 */
	public static void main(String [] args){
		
		TestSftpClient sf = new TestSftpClient();
		
		sf.setServer("10.9.10.18");
		sf.setPort(22);
		sf.setUsername("static");
		sf.setPassword("<password>");
		sf.setRemoteDir("data/");
		
		String strLclDir = "I:\\FTP\\local\\temp";
		sf.setLocalDir(strLclDir);
		
		String _localFile = "IGS-\ufffd\u013c\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd- REF (21).doc";
		String _remoteFile = "*";
		
		sf.setLocalFile(_localFile);
		sf.setRemoteFile(_remoteFile);
		 
		 
		try {
			sf.loginSFtpSvr();
			
			 Vector<Object> vList = new Vector<Object>() ;
			 
			 vList = sf.listFiles(sf.getRemoteDir());
			 
			 String fileName = "";
			 int idx = 1 ;
			 
				for(int i=0;vList != null && i<vList.size();i++){
									
					ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) vList.get(i);
					
					SftpATTRS attr = entry.getAttrs();

					fileName = entry.getFilename();
					
					if(!fileName.equals("..") && !fileName.equals(".")){
											
						// The pattern *.* becomes ^.*\..*$, so only names that contain a dot are
						// printed.
						if(sf.isFileNameMatch(fileName,"*.*")){
							
							if(attr == null || (attr != null && !attr.isDir())){
							
								System.out.println("" + idx++ + "  " + fileName + "  " + attr);

							}
													
						}
					}
				}
			
			
			sf.disConnection();
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		System.out.println("execute finished");
	}
	
}
