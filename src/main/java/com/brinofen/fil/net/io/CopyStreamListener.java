/*
 * Receives copy progress either as a CopyStreamEvent or as the running total, last chunk size and
 * whole stream size.
 */
package com.brinofen.fil.net.io;

import java.util.EventListener;

import org.apache.commons.net.io.CopyStreamEvent;

/**
 * 数据流复制监听器
 * 
 */
public interface CopyStreamListener extends EventListener {
	/**
	 * Event得到数据流复制信息
	 * @param event
	 */
	void bytesTransferred(CopyStreamEvent event);

	void bytesTransferred(long entireReadSize, int readSize,
                          long entireStreamSize);
}
