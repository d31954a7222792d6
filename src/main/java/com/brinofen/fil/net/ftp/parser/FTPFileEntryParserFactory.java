package com.brinofen.fil.net.ftp.parser;

import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFileEntryParser;
import org.apache.commons.net.ftp.parser.ParserInitializationException;

/**
 * 解析FTP返回信息工厂类
 * 
 */
public interface FTPFileEntryParserFactory {
	/**
	 * 根据解析类名创建解析类
	 * @param key
	 * @return
	 * @throws ParserInitializationException
	 */
    FTPFileEntryParser createFileEntryParser(String key) throws ParserInitializationException;
    
    /**
     * 根据FTPClientConfig参数创建解析类
     * @param config
     * @return
     * @throws ParserInitializationException
     */
    FTPFileEntryParser createFileEntryParser(FTPClientConfig config) throws ParserInitializationException;
}
