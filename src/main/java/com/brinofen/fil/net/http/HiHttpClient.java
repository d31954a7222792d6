/*
 * Downloads one URL over HTTP or HTTPS into a local file and reports the outcome to an optional
 * parent HiFileSystem. Callers set the URL, local directory, file name, encoding and timeouts
 * through the setters, then call downloadFile. That method checks the scheme, opens the
 * connection, requires status 200, keeps a truncated copy of the response headers and streams the
 * body through saveCntToFile. Its finally block sends the parent a success or failure state. The
 * logger is static, so every construction replaces the logger shared by all instances.
 */
package com.brinofen.fil.net.http;

import com.brinofen.exception.HiException;
import com.brinofen.fil.HiFILConstants;
import com.brinofen.fil.HiFILMessageCode;
import com.brinofen.fil.utils.HiFileSystem;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang.time.DateUtils;

/**
 * 通过HTTP协议访问的客户端
 * <p>/title 通过HTTP协议访问的客户端
 * 
 */

public class HiHttpClient {

	private HiFileSystem _parent = null;
	private String encoding ="UTF-8";
	/**
	 * Connect timeout in seconds, multiplied by 1000 for the connection; zero means no connect
	 * timeout, and a negative value makes setConnectTimeout throw an unchecked
	 * IllegalArgumentException.
	 */
	private int timeOut = 30;
	/**
	 * Read timeout in seconds, 300 by default, converted to milliseconds the same way.
	 */
	private int ctrlTmOut = 300;
	private boolean isHttps = false;
	private String urlAddr="";
	private boolean  storeFile = false;
	private String localDir = null;
	/**
	 * When empty at download time, this is replaced by a generated 14-digit timestamp name,
	 * without the directory, which is then reported to the parent.
	 */
	private String localFile = null;
	private static Logger logger;


	/**
	 * A null parent turns off all state reporting; a null log falls back to a logger named
	 * HiHttpClient.
	 */
	public HiHttpClient(HiFileSystem parent, Logger log){
		_parent = parent;
		logger = (log != null)? log : HiLog.getLogger("HiHttpClient");
	}

	public String getEncoding() {
		return encoding;
	}
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	public int getTimeOut() {
		return timeOut;
	}
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}
	public int getCtrlTmOut() {
		return ctrlTmOut;
	}
	public void setCtrlTmOut(int ctrlTmOut) {
		this.ctrlTmOut = ctrlTmOut;
	}
	public String getUrlAddr() {
		return urlAddr;
	}
	public void setUrlAddr(String urlAddr) {
		this.urlAddr = urlAddr;
	}
	public boolean isStoreFile() {
		return storeFile;
	}
	public void setStoreFile(boolean storeFile) {
		this.storeFile = storeFile;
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

	/**
	 * 下载文件
	 * @throws HiException
	 */
	public int downloadFile() throws HiException{
		InputStream inStrm = null;
		// Stays false unless every step completes, and the finally block maps it to
		// STS_FIL_SUCCESS or STS_FIL_FAIL for the parent.
		boolean bRet = false;
		// Stays empty if the request fails before headers are read, and the parent still receives
		// it.
		String httpHeadInfo = "";

		if(logger.isDebugEnabled()){
			logger.debug("send http request for downloading file !");
		}

		SSLContext context = null;
		HttpURLConnection connection  = null;
		try{
			if(logger.isDebugEnabled()){
				logger.debug("download Info: "+
						" [URL="+urlAddr+"]"+
						" [LOCAL DIR="+localDir+"]"+
						" [FILE="+localFile+"]"+
						" [ENCODING="+encoding+"]");
			}

			int idx = urlAddr.indexOf("http://");
			if(idx == 0){
				isHttps = false;
			} else if(urlAddr.indexOf("https://") == 0){
				isHttps = true;
			}else{
				throw new HiException(HiFILMessageCode.FIL_HTTP_ADDRERR,"Http Address Error !");
			}

			if(_parent != null){
				// This begin update uses count 0; the closing update in finally uses OPR_ALL_END
				// with count 1.
				_parent.updateFilOprState(HiFILConstants.OPR_SINGLE_BEGIN,"",HiFILConstants.STS_FIL_INITIAL, 0);
				if(logger.isInfoEnabled()){logger.info("updatefilOprState,OPR_SINGLE_BEGIN!");}
			}

			if(isHttps){
				// Uses the platform's default trust managers for certificate validation
				context = SSLContext.getInstance("SSL");
				context.init(null, null, new SecureRandom());
			}

			URL tmpUrl = new URL(urlAddr);
			connection  = (HttpURLConnection) tmpUrl.openConnection();

			// With the defaults this gives 30000 ms to connect and 300000 ms for each read.
			connection.setConnectTimeout(timeOut*1000);
			connection.setReadTimeout(ctrlTmOut*1000);
			connection.setUseCaches(false);
			// Only a request header; the response bytes are saved exactly as received, whatever
			// the encoding.
			connection.setRequestProperty("Accept-Charset", encoding);

			// Only https URLs reach this cast, and for them the connection is an
			// HttpsURLConnection.
			if(isHttps){
				((HttpsURLConnection)connection).setSSLSocketFactory(context.getSocketFactory());
			}

			if(logger.isDebugEnabled())logger.debug("http beging connecting ...  ");

			connection.setDoInput(true);
			connection.setDoOutput(true);

			connection.connect();
			
			// Any status other than 200 fails, including 206 partial content.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				String errInfo = "response code:["+connection.getResponseCode()+"]";
				if(logger.isInfoEnabled())logger.info("http check: "+errInfo);
				throw new HiException(HiFILMessageCode.FIL_HTTP_IOEXCEPT,"HttpStatus !=  SC_OK");
			}
			
			Map<String,List<String>>headers = connection.getHeaderFields();
			if(headers != null)httpHeadInfo = headers.toString();
			// If the header map's text were 600 characters and HTTP_HEAD_LEN were 512, only the
			// first 512 characters would be logged and sent to the parent.
			httpHeadInfo = (httpHeadInfo.length() > HiFILConstants.HTTP_HEAD_LEN)?(httpHeadInfo.substring(0, HiFILConstants.HTTP_HEAD_LEN)):(httpHeadInfo);
			if(logger.isDebugEnabled()){logger.debug(httpHeadInfo);}
			inStrm  = connection.getInputStream();
			// Failures while writing arrive as HiException from saveCntToFile and are not remapped
			// by the catches below.
			saveCntToFile(localDir, localFile, inStrm);
			inStrm.close();inStrm = null;

			if(logger.isDebugEnabled()){logger.debug("download file Finished !");}

			bRet = true;
		}catch(NoSuchAlgorithmException e){
			if(logger.isInfoEnabled())logger.info("NoSuchAlgorithmException : ",e);
			// Both SSL setup exceptions map to FIL_HTTP_NOSSL.
			throw new HiException(HiFILMessageCode.FIL_HTTP_NOSSL,"NoSuchAlgorithmException !");
		}catch(KeyManagementException e){
			if(logger.isInfoEnabled())logger.info("KeyManagementException : ",e);
			throw new HiException(HiFILMessageCode.FIL_HTTP_NOSSL,"KeyManagementException !");
		}catch(IOException e){
			// MalformedURLException is an IOException, so a bad URL after the scheme check also
			// ends here as FIL_HTTP_IOEXCEPT.
			if(logger.isInfoEnabled())logger.info("httpDownloadFile IOException : ",e);
			throw new HiException(HiFILMessageCode.FIL_HTTP_IOEXCEPT, "httpDownloadFile IOException !");
		}finally{
			if(inStrm != null){ try{inStrm.close();}catch(IOException e){} }inStrm = null;
			if(connection  != null)connection.disconnect();connection  =null;

			if(_parent != null){
				int procState = bRet? HiFILConstants.STS_FIL_SUCCESS : HiFILConstants.STS_FIL_FAIL;
				// getLocalFile returns the bare name, since the joined path exists only inside
				// saveCntToFile.
				_parent.updateHttpOprState(getLocalFile(), httpHeadInfo, procState);
				if(logger.isInfoEnabled()){logger.info("updateHttpOprState,"+procState);}

				_parent.updateFilOprState(HiFILConstants.OPR_ALL_END, "", procState, 1);
				if(logger.isInfoEnabled()){logger.info("updatefilOprState,"+procState);}
			}
		}
		return bRet?0:-1;
	}

	/**
	 * The localFile parameter shadows the field, so joining the directory changes only this local
	 * copy.
	 */
	private void saveCntToFile(String localPath, String localFile, InputStream inStrm) throws HiException{
		FileOutputStream outStream = null;

		try{
			if(logger.isDebugEnabled()){logger.debug("begin to save content to file !");}

			if(StringUtils.isEmpty(localFile)){
				// With the one-second pause, two generated names in sequence on the same thread
				// always differ.
				Thread.sleep(1*1000);
				Calendar calendar = Calendar.getInstance();
				localFile = DateFormatUtils.format(calendar.getTime(), "yyyyMMddHHmmss");
				setLocalFile(localFile);
			}

			// With "/data" and "a.pdf" the result is "/data/a.pdf"; "/data/" is not doubled; an
			// empty directory leaves the name relative to the working directory.
			if(!StringUtils.isEmpty(localPath)){
				if(localPath.endsWith(SystemUtils.FILE_SEPARATOR)){
					localFile = localPath + localFile;
				}else{
					localFile = localPath + SystemUtils.FILE_SEPARATOR+localFile;
				}
			}
		
			File file = new File(localFile);
			// An existing file is truncated, and a missing directory raises FileNotFoundException,
			// reported as FIL_NO_IOEXCEPT.
			outStream = new FileOutputStream(file);
			
			byte[] buf = new byte[128 * 1024];
			int len = 0;
			// Copies until read returns -1.
			while((len = inStrm.read(buf)) >= 0){
				outStream.write(buf, 0, len);
			}

			outStream.close();outStream = null;
			file = null;
			if(logger.isDebugEnabled()){logger.debug("write content to file successfully !");}
		}catch(Exception e){
			if(logger.isInfoEnabled())logger.info("Http download (writefile) err : "+e.toString());
			throw new HiException(HiFILMessageCode.FIL_NO_IOEXCEPT,e.getLocalizedMessage());
		}finally{
			if(outStream != null){try{outStream.close();}catch(IOException e){}}
			outStream = null;
		}
	}
	
	public static void main(String[] args) throws InterruptedException {

		// Both times are truncated to whole seconds, so the printed difference is 5000, or 6000 if
		// the sleep crosses an extra second boundary.
		Date currentDate = DateUtils.truncate(new Date(), Calendar.SECOND);
		long l1 = currentDate.getTime();

		Thread.sleep(5*1000);
		currentDate = DateUtils.truncate(new Date(), Calendar.SECOND);
		long l2 = currentDate.getTime();

		System.out.println( " "+l1+"   "+l2+"   "+(l2-l1));
		
		// Sample run with no parent, so no state updates, and with the default logger.
		HiHttpClient _http = new HiHttpClient(null, null);
		
		_http.setUrlAddr("http://bdonline.sqe.com/documents/testplans.pdf");
		_http.setLocalDir("I:\\FTP\\local");
		_http.setLocalFile("testplans.pdf");
		
		try {
			_http.downloadFile();
		} catch (HiException e) {
			e.printStackTrace();
		}
		System.out.println(" download finished by http protocol! ");
	}

}
