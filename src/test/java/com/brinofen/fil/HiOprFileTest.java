/*
 * Runs GetFromServer and PutToServer against the embedded FTP, SFTP and HTTP servers, which share
 * one static remote folder, with a fresh local folder for each test. Connection details come
 * either from the call's own arguments or from the FILTURLCFG row that server() writes. When
 * MON_NO is given, the calls update that monitor's file rows, counts and OPR_FLAG, and the
 * FILTOPRJRN journal; states() reads all of these back as one string. Names with quotes check that
 * file names pass through unchanged.
 */
package com.brinofen.fil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import org.apache.ftpserver.FtpServer;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HiOprFileTest extends FilTestSupport {
	private static final String GET = "HiOprFile.GetFromServer", PUT = "HiOprFile.PutToServer";
	@TempDir
	static Path remote;
	@TempDir
	Path local;
	private static FtpServer ftpServer;
	private static SshServer sftpServer;
	private static HttpServer httpServer;
	/**
	 * These are base URLs built from the bound ports; http ends in / so that paths can be appended
	 * directly.
	 */
	private static String ftp, sftp, http;

	@BeforeAll
	static void startServers() throws Exception {
		// All three servers share remote, so a file written there is visible over every protocol.
		ftpServer = EmbeddedServers.ftp(remote);
		ftp = "ftp://127.0.0.1:" + EmbeddedServers.ftpPort(ftpServer);
		sftpServer = EmbeddedServers.sftp(remote);
		sftp = "sftp://127.0.0.1:" + sftpServer.getPort();
		httpServer = EmbeddedServers.http(remote);
		http = "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/";
	}

	@AfterAll
	static void stopServers() throws Exception {
		ftpServer.stop();
		sftpServer.stop();
		httpServer.stop(0);
	}

	private static void write(Path file, String text) throws Exception {
		Files.createDirectories(file.getParent());
		Files.write(file, text.getBytes());
	}

	private static String read(Path file) throws Exception {
		return new String(Files.readAllBytes(file));
	}

	/**
	 * Writes the server row for url with the test credentials, remote folder /srv and the local
	 * folder, and also returns the URL as a call argument.
	 */
	private String server(String url) throws Exception {
		serverRow(url, EmbeddedServers.USER, EmbeddedServers.PASSWORD, "/srv", local.toString());
		return "SVR_URL=" + url;
	}

	/**
	 * Returns, for example, "2,2 now=2 flag=2 jrn=2": each file row's CTL_PROC in name order, the
	 * monitor's FIL_NOW_CNT and OPR_FLAG, and the number of journal rows.
	 */
	private String states(String monNo) throws Exception {
		return value("SELECT LISTAGG(CTL_PROC,',') WITHIN GROUP (ORDER BY LCL_NM) FROM FILTCTLPRA WHERE MON_FNO=?", monNo)
				+ " now=" + value("SELECT FIL_NOW_CNT FROM FILTMONCFG WHERE MON_NO=?", monNo)
				+ " flag=" + value("SELECT OPR_FLAG FROM FILTMONCFG WHERE MON_NO=?", monNo)
				+ " jrn=" + value("SELECT COUNT(*) FROM FILTOPRJRN");
	}

	@Test
	void ftpGetFetchesNamedFilesAndKeepsAnExistingLocalOne() throws Exception {
		write(remote.resolve("in/it's.txt"), "A");
		write(remote.resolve("in/b.txt"), "B");
		// The existing local b.txt is kept as it is, yet it still counts as done: both rows reach
		// 2 and two journal rows are written.
		write(local.resolve("b.txt"), "old");
		String monNo = monitor("OPR_MTH=0", "SYS_CNL=ABC", "BUS_CNL=XYZ", "LCL_NM=it's.txt|b.txt");
		assertEquals(0, run(GET, "OPR_MTH=0", "SYS_CNL=ABC", "BUS_CNL=XYZ", server(ftp), "USR_NM=fil", "USR_PWD=secret",
				"OBJ_DIR=in", "FIL_NM=it's.txt|b.txt", "LCL_DIR=" + local, "MON_NO=" + monNo));
		assertEquals("A", read(local.resolve("it's.txt")));
		assertEquals("old", read(local.resolve("b.txt")));
		assertEquals("2,2 now=2 flag=2 jrn=2", states(monNo));
	}

	@Test
	void ftpGetFetchesTheFilesMatchingAPattern() throws Exception {
		// {D} in LCL_MATCH stands for today in yyyyMMdd form, so only the file named with today's
		// date is fetched.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		write(remote.resolve("pat/R" + today + ".txt"), "today");
		write(remote.resolve("pat/R20000101.txt"), "old");
		assertEquals(0, run(GET, "OPR_MTH=0", "SYS_CNL=ABC", "BUS_CNL=XYZ", server(ftp), "USR_NM=fil", "USR_PWD=secret",
				"OBJ_DIR=pat", "LCL_MATCH=R{D}.txt", "LCL_DIR=" + local));
		assertEquals("today", read(local.resolve("R" + today + ".txt")));
		assertFalse(Files.exists(local.resolve("R20000101.txt")));
	}

	@Test
	void ftpPutSendsTheLocalFilesToTheServerFolder() throws Exception {
		write(local.resolve("p1.txt"), "one");
		write(local.resolve("p2.txt"), "two");
		Files.createDirectories(remote.resolve("out"));
		assertEquals(0, run(PUT, "OPR_MTH=1", "SYS_CNL=ABC", "BUS_CNL=XYZ", server(ftp), "USR_NM=fil", "USR_PWD=secret",
				"OBJ_DIR=out", "LCL_NM=p1.txt|p2.txt", "LCL_DIR=" + local));
		assertEquals("one", read(remote.resolve("out/p1.txt")));
		assertEquals("two", read(remote.resolve("out/p2.txt")));
	}

	@Test
	void sftpGetFromTheServerRowFetchesAPatternIntoTheChannelFolder() throws Throwable {
		// Trusts the SFTP server's host key before connecting.
		EmbeddedServers.knownHosts(sftpServer, true);
		write(remote.resolve("srv/abc/xyz/recv/S1.dat"), "s1");
		write(remote.resolve("srv/abc/xyz/recv/S'2.dat"), "s2");
		write(remote.resolve("srv/abc/xyz/recv/T1.dat"), "t1");
		String monNo = monitor("OPR_MTH=0", "SYS_CNL=ABC", "BUS_CNL=XYZ", "LCL_MATCH=S*.dat");
		// No SVR_URL or credentials are passed, so the call takes them from this row and reads
		// from /srv plus the channel path abc/xyz/recv.
		server(sftp);
		String log = stderr(() -> assertEquals(0, run(GET, "OPR_MTH=0", "SYS_CNL=ABC", "BUS_CNL=XYZ", "LCL_MATCH=S*.dat",
				"LCL_DIR=" + local, "MON_NO=" + monNo)));
		// The password must not appear in anything the call logs.
		assertFalse(log.contains(EmbeddedServers.PASSWORD));
		assertEquals("s1", read(local.resolve("S1.dat")));
		assertEquals("s2", read(local.resolve("S'2.dat")));
		assertFalse(Files.exists(local.resolve("T1.dat")));
		assertEquals("2 now=2 flag=2 jrn=2", states(monNo));
		// A pattern monitor's total becomes the number of matches, 2, and LCL_FILLIST names them.
		assertEquals("2", value("SELECT FIL_ALL_CNT FROM FILTMONCFG"));
		assertEquals(Set.of("S1.dat", "S'2.dat"), Set.of(value("SELECT LCL_FILLIST FROM FILTCTLPRA").split("\\|")));
	}

	@Test
	void sftpPutSendsTheLocalFileToTheServerFolder() throws Exception {
		EmbeddedServers.knownHosts(sftpServer, true);
		write(local.resolve("up.txt"), "up");
		Files.createDirectories(remote.resolve("up"));
		assertEquals(0, run(PUT, "OPR_MTH=1", "SYS_CNL=ABC", "BUS_CNL=XYZ", server(sftp), "USR_NM=fil", "USR_PWD=secret",
				"OBJ_DIR=/up", "LCL_NM=up.txt", "LCL_DIR=" + local));
		assertEquals("up", read(remote.resolve("up/up.txt")));
	}

	@Test
	void httpGetSavesTheBodyAsTheLocalName() throws Exception {
		write(remote.resolve("web/o'report.csv"), "x,y");
		// An FTP server row exists, but the HTTP URL in the arguments decides the transfer.
		server(ftp);
		String monNo = monitor("OPR_MTH=2", "SYS_CNL=ABC", "BUS_CNL=XYZ", "LCL_NM=r.csv", "SVR_URL=" + http + "web/o'report.csv");
		assertEquals(0, run(GET, "OPR_MTH=2", "SYS_CNL=ABC", "BUS_CNL=XYZ", "SVR_URL=" + http + "web/o'report.csv",
				"FIL_NM=r.csv", "LCL_DIR=" + local, "MON_NO=" + monNo));
		assertEquals("x,y", read(local.resolve("r.csv")));
		// The body is saved under LCL_NM r.csv, not under the remote name. The file counts
		// (now=1), but no journal row is written.
		assertEquals("2 now=1 flag=2 jrn=0", states(monNo));
	}

	@Test
	void refusesWhatTheCodeNames() throws Exception {
		String[] getArgs = { "OPR_MTH=0", "SYS_CNL=ABC", "BUS_CNL=XYZ", "FIL_NM=a.txt", "LCL_DIR=" + local };
		// There is no server row yet, so the call gives FIL00101.
		refused("FIL00101", GET, getArgs);
		serverRow("gopher://127.0.0.1/", "fil", "secret", "/srv", local.toString());
		// An unknown scheme and a URL with no scheme both give FIL20000, a wrong password gives
		// FIL20001, an untrusted SFTP host key gives FIL20003, and an HTTP 404 gives FIL20010.
		refused("FIL20000", GET, getArgs);
		exec("UPDATE FILTURLCFG SET SVR_URL='127.0.0.1/files'");
		refused("FIL20000", GET, getArgs);
		exec("UPDATE FILTURLCFG SET SVR_URL=?, USR_PWD='wrong'", ftp);
		refused("FIL20001", GET, getArgs);
		exec("UPDATE FILTURLCFG SET SVR_URL=?, USR_PWD='secret'", sftp);
		EmbeddedServers.knownHosts(sftpServer, false);
		refused("FIL20003", GET, getArgs);
		refused("FIL20010", GET, "OPR_MTH=2", "SYS_CNL=ABC", "BUS_CNL=XYZ", "SVR_URL=" + http + "missing.txt",
				"FIL_NM=m.txt", "LCL_DIR=" + local);
	}

	@Test
	void putOfAMissingLocalFileReturns2AndFailsTheMonitorsFile() throws Exception {
		String monNo = monitor("OPR_MTH=1", "SYS_CNL=ABC", "BUS_CNL=XYZ", "LCL_NM=gone.txt");
		// The file row is marked running first, as a dispatched PUT would leave it.
		exec("UPDATE FILTCTLPRA SET CTL_PROC=1");
		assertEquals(2, run(PUT, "OPR_MTH=1", "SYS_CNL=ABC", "BUS_CNL=XYZ", server(ftp), "LCL_NM=gone.txt",
				"LCL_DIR=" + local, "MON_NO=" + monNo));
		// The missing local file makes the call return 2, fail the row once (CTL_PROC 3, CTL_FAILS
		// 1) and flag the monitor with 3.
		assertEquals("3 1 3", value("SELECT CTL_PROC||' '||CTL_FAILS FROM FILTCTLPRA") + " "
				+ value("SELECT OPR_FLAG FROM FILTMONCFG"));
	}
}
