package com.brinofen.fil.net.ftp.parser;

import java.text.ParseException;
import java.util.Calendar;

/**
 * 时间格式解析类
 * 
 */
public interface FTPTimestampParser {
	/**
	 * 默认SimpleDateFormat字符串
	 */
    public static final String DEFAULT_SDF = "MMM d yyyy";
    /**
     * 最近SimpleDateFormat字符串
     */
    public static final String DEFAULT_RECENT_SDF = "MMM d HH:mm";
    
    /**
     * 解析时间
     * @param timestampStr 时间字符串
     * @return
     * @throws ParseException
     */
    Calendar parseTimestamp(String timestampStr) throws ParseException;
}
