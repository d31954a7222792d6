/*
 * Calls the FIL library classes directly. It covers the FTP and SFTP clients against embedded
 * servers over a static tree of pub/a.txt, pub/b.csv and pub/sub/c.txt, the action configuration
 * look-ups, and DES password decryption. Each client is set up through setters, logged in, and
 * disconnected by the test that uses it. The FTP List results build up in getRightArFiles until
 * that list is cleared.
 */
package com.brinofen.fil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brinofen.exception.HiException;
import com.brinofen.fil.entity.HiFilActCfg;
import com.brinofen.fil.entity.HiFilMonCfg;
import com.brinofen.fil.net.ftp.HiFtpClient;
import com.brinofen.fil.net.sftp.HiSftpClient;
import com.brinofen.fil.utils.HiDbCfgUtils;
import com.brinofen.fil.utils.HiVfsUtils;
import com.brinofen.hilog4j.HiLog;
import com.jcraft.jsch.ChannelSftp;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.ftpserver.FtpServer;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryCallsTest extends FilTestSupport {
	@TempDir
	static Path remote;
	private static FtpServer ftpServer;
	private static SshServer sftpServer;

	@BeforeAll
	static void startServers() throws Exception {
		for (String file : new String[] { "pub/a.txt", "pub/b.csv", "pub/sub/c.txt" }) {
			Files.createDirectories(remote.resolve(file).getParent());
			Files.write(remote.resolve(file), file.getBytes());
		}
		ftpServer = EmbeddedServers.ftp(remote);
		sftpServer = EmbeddedServers.sftp(remote);
	}

	@AfterAll
	static void stopServers() throws Exception {
		ftpServer.stop();
		sftpServer.stop(true);
	}

	private static HiFtpClient ftpClient() throws Exception {
		// Null constructor arguments suffice when the setters supply server, port and credentials
		// before loginFtpSvr, which returns 0 on success.
		HiFtpClient ftp = new HiFtpClient(null, null);
		ftp.setServer("127.0.0.1");
		ftp.setPort(EmbeddedServers.ftpPort(ftpServer));
		ftp.setUsername(EmbeddedServers.USER);
		ftp.setPassword(EmbeddedServers.PASSWORD);
		assertEquals(0, ftp.loginFtpSvr());
		return ftp;
	}

	@Test
	void ftpListGivesTheTreeOrOneFoldersNamesEndingInExt() throws Exception {
		HiFtpClient ftp = ftpClient();
		// With one argument, List walks the whole tree and gives full paths. With an extension, it
		// lists one folder and gives bare names ending in that extension.
		ftp.List("/pub/");
		assertEquals(List.of("/pub/a.txt", "/pub/b.csv", "/pub/sub/c.txt"), sorted(ftp.getRightArFiles()));
		ftp.disConnection();
		// Both listings fill the same list, so it is cleared before the second one.
		ftp.getRightArFiles().clear();
		assertEquals(0, ftp.loginFtpSvr());
		ftp.List("/pub", ".txt");
		assertEquals(List.of("a.txt"), ftp.getRightArFiles());
		ftp.disConnection();
	}

	@Test
	void sftpListsAFolderAndDeletesAFile() throws Exception {
		EmbeddedServers.knownHosts(sftpServer, true);
		Files.write(remote.resolve("pub/gone.txt"), new byte[] { 1 });
		HiSftpClient sftp = new HiSftpClient(null, null);
		sftp.setServer("127.0.0.1");
		sftp.setPort(sftpServer.getPort());
		sftp.setUsername(EmbeddedServers.USER);
		sftp.setPassword(EmbeddedServers.PASSWORD);
		assertEquals(0, sftp.loginSFtpSvr());
		ArrayList<String> names = new ArrayList<String>();
		for (Object entry : sftp.listFiles("/pub"))
			names.add(((ChannelSftp.LsEntry) entry).getFilename());
		// The raw SFTP listing includes . and .. and folders such as sub.
		assertEquals(List.of(".", "..", "a.txt", "b.csv", "gone.txt", "sub"), sorted(names));
		sftp.delete("/pub", "gone.txt");
		// Uploading into a folder that does not exist returns -1.
		assertEquals(-1, sftp.uploadFile("", "/no-such-folder/a.txt", remote.resolve("pub/a.txt").toString()));
		sftp.disConnection();
		assertFalse(Files.exists(remote.resolve("pub/gone.txt")));
	}

	@Test
	void actionLookUpsGiveTheChannelsRow() throws Exception {
		exec("INSERT INTO FILTACTCFG (ACT_NO,SYS_CNL,BUS_CNL,ACT_TYP,SRN_NM,SVR_CD,TTXN_CD) VALUES ('A1','ABC','OTHER','1','S1','OSVR1','9001')");
		exec("INSERT INTO FILTACTCFG (ACT_NO,SYS_CNL,BUS_CNL,ACT_TYP,SRN_NM,SVR_CD,TTXN_CD) VALUES ('A2','ABC','XYZ','2','S2','OSVR2','9002')");
		HiFilMonCfg mon = new HiFilMonCfg();
		mon.setSysCnl("ABC");
		mon.setBusCnl("XYZ");
		// A2 is chosen because it matches both SYS_CNL and BUS_CNL; A1's BUS_CNL differs.
		HiFilActCfg act = HiDbCfgUtils.getSpecialActCfgInfo(ctx.getDataBaseUtil(), mon, HiLog.getLogger("test"));
		assertEquals("A2 OSVR2 9002", act.getActCfgNo() + " " + act.getSvrCode() + " " + act.getTxnCode());
		// The look-up by SYS_CNL and ACT_TYP returns the row as a map, with ACT_NO under the key
		// ACT_CFG_NO.
		HashMap<String, String> row = HiDbCfgUtils.getActCfgByActType(ctx.getDataBaseUtil(), "ABC", "1", HiLog.getLogger("test"));
		assertEquals("A1 S1 OSVR1 9001", row.get("ACT_CFG_NO") + " " + row.get("SRN_NM") + " " + row.get("SVR_CD") + " " + row.get("TTXN_CD"));
	}

	@Test
	void decryptDesAuthReplacesThePasswordWithItsPlainText() throws Exception {
		// decryptDesAuth takes its key from the ics.des.key system property, which is cleared
		// afterwards so that other tests do not see it.
		System.setProperty("ics.des.key", "fil-test");
		try {
			// Encrypts with the same key under DES/ECB/PKCS5Padding and writes the result as
			// lower-case hex, the form USR_PSWD is read in.
			Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
			des.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("fil-test".getBytes())));
			StringBuilder hex = new StringBuilder();
			for (byte b : des.doFinal("s3cret".getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("USR_PSWD", hex.toString());
			HiVfsUtils.decryptDesAuth(param);
			assertEquals("s3cret", param.get("USR_PSWD"));
			param.put("USR_PSWD", "not hex");
			// Text that is not hex makes decryption fail with FIL30003.
			assertEquals("FIL30003", assertThrows(HiException.class, () -> HiVfsUtils.decryptDesAuth(param)).getCode());
		} finally {
			System.clearProperty("ics.des.key");
		}
	}
}
