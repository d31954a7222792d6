package com.brinofen.fil.utils;

import org.apache.commons.net.ftp.parser.UnixFTPEntryParser;

/**
 * The listing parser HiFtpClient.List(path, ext) names: a UNIX listing parser.
 */
public class HiFTPEntryParser extends UnixFTPEntryParser {
}
