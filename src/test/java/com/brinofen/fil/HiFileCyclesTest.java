/*
 * Tests the periodic FIL cycles. Receive and send dispatch log a message to the file action and
 * mark file rows as running; the scan records the local files it finds; and notify merges files,
 * moves them to bak and calls the configured target. Each test registers monitors through
 * MonitorFil, adjusts rows with SQL, runs one cycle with standard error captured, and then checks
 * the log and the FILTCTLPRA and FILTMONCFG columns. The local root is the temporary folder, and
 * each channel's folders sit under it as lower-cased sysCnl/busCnl, with recv, send and bak
 * inside.
 */
package com.brinofen.fil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinofen.fil.atc.HiNotify;
import com.brinofen.fil.entity.HiFilCtlPra;
import com.brinofen.fil.entity.HiFilMonCfg;
import com.brinofen.fil.utils.HiDbCfgUtils;
import com.brinofen.fil.utils.HiMakeETFMsg;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HiFileCyclesTest extends FilTestSupport {
	private static final String SERVER = "SVR_URL=ftp://127.0.0.1:21";
	@TempDir
	Path root;

	@BeforeEach
	void localRoot() throws Exception {
		// Points the FIL server row's local root at the temporary folder, so the channel folders
		// the cycles create land there.
		serverRow("ftp://127.0.0.1:21", "fil", "secret", "srv", root.toString());
	}

	/**
	 * Runs one cycle action, requires it to return 0, and returns what it wrote to standard error,
	 * where the dispatched messages appear.
	 */
	private String cycle(String method) throws Throwable {
		return stderr(() -> assertEquals(0, run("HiFileCycles." + method)));
	}

	/**
	 * Joins one column over a monitor's file rows in LCL_NM order; for example, CTL_PROC for a.txt
	 * and b.txt, both running, gives "1,1".
	 */
	private String column(String column, String monNo) throws Exception {
		return value("SELECT LISTAGG(" + column + ",',') WITHIN GROUP (ORDER BY LCL_NM) FROM FILTCTLPRA WHERE MON_FNO=?", monNo);
	}

	private String monitorColumns(String columns, String monNo) throws Exception {
		return value("SELECT " + columns + " FROM FILTMONCFG WHERE MON_NO=?", monNo);
	}

	/**
	 * Sorts a list separated by | so that file system order does not matter; "D2.txt|D1.txt"
	 * becomes "[D1.txt, D2.txt]".
	 */
	private static String names(String list) {
		String[] names = list.split("\\|");
		java.util.Arrays.sort(names);
		return java.util.Arrays.toString(names);
	}

	private void file(String path, String text) throws Exception {
		Files.createDirectories(root.resolve(path).getParent());
		Files.write(root.resolve(path), text.getBytes());
	}

	@Test
	void receiveDispatchSendsAGetMonitorToTheFileActionOnce() throws Throwable {
		String monNo = monitor("OPR_MTH=0", "SYS_CNL=ABC", "BUS_CNL=XYZ", "LCL_NM=a.txt|b.txt", SERVER, "USR_NM=fil", "USR_PWD=secret", "OBJ_DIR=in");
		String log = cycle("CycleRecvFiles");
		String recv = root.resolve("abc/xyz/recv").toString();
		// The receive dispatch sends to OFILACTN with STC 91000110. The test only checks that
		// these values appear.
		assertTrue(log.contains("SDT=OFILACTN") && log.contains("STC=91000110"), log);
		// SYS_TYP=1 and a LCL_DIR ending in abc/xyz/recv show that the channels are lower-cased
		// into the local path.
		assertTrue(log.contains("FIL_NM=a.txt|b.txt") && log.contains("SYS_TYP=1") && log.contains("LCL_DIR=" + recv), log);
		assertTrue(Files.isDirectory(root.resolve("abc/xyz/send")) && Files.isDirectory(root.resolve("abc/xyz/bak")));
		// Both file rows are now running (CTL_PROC 1) and carry the recv folder.
		assertEquals("1,1", column("CTL_PROC", monNo));
		assertEquals(recv + "," + recv, column("LCL_DIR", monNo));
		assertFalse(cycle("CycleRecvFiles").contains("91000110"), "a running monitor is not dispatched again");
		// CTL_ACTTM is a running row's start time. Zeroing it puts the row past its interval, so
		// the next cycle dispatches it again.
		exec("UPDATE FILTCTLPRA SET CTL_ACTTM=0");
		assertTrue(cycle("CycleRecvFiles").contains("91000110"), "a timed-out one is");
	}

	@Test
	void sendDispatchSendsAPutMonitorWithItsSendFolder() throws Throwable {
		String monNo = monitor("OPR_MTH=1", "SYS_CNL=ABC", "BUS_CNL=XYZ", "LCL_NM=s.txt", SERVER, "USR_NM=fil", "USR_PWD=secret", "OBJ_DIR=out");
		String log = cycle("CycleSendFiles");
		// A send is dispatched as MSG_TYP PUT with STC 91000111 and uses the channel's send folder
		// as LCL_DIR.
		assertTrue(log.contains("STC=91000111") && log.contains("MSG_TYP=PUT"), log);
		assertTrue(log.contains("LCL_DIR=" + root.resolve("abc/xyz/send")), log);
		assertEquals("1", column("CTL_PROC", monNo));
	}

	@Test
	void aMonitorWithNothingLeftGets2WhenAllIsDoneElse3() throws Throwable {
		String allNames = monitor("OPR_MTH=0", "SYS_CNL=A", "BUS_CNL=B", "LCL_NM=a.txt|b.txt");
		String someNames = monitor("OPR_MTH=0", "SYS_CNL=A", "BUS_CNL=B", "LCL_NM=c.txt|d.txt");
		String foundPattern = monitor("OPR_MTH=0", "SYS_CNL=A", "BUS_CNL=B", "LCL_MATCH=e*");
		String emptyPattern = monitor("OPR_MTH=0", "SYS_CNL=A", "BUS_CNL=B", "LCL_MATCH=f*");
		String failedSend = monitor("OPR_MTH=1", "SYS_CNL=A", "BUS_CNL=B", "LCL_NM=g.txt");
		// Every file row is first marked done (2), so no monitor has anything left to process and
		// the cycles must settle each MON_STS.
		exec("UPDATE FILTCTLPRA SET CTL_PROC=2");
		// The send monitor's only file is failed, with no retries left.
		exec("UPDATE FILTCTLPRA SET CTL_PROC=3, CTL_FAILS=CTL_MAX WHERE MON_FNO=?", failedSend);
		exec("UPDATE FILTMONCFG SET FIL_NOW_CNT=2 WHERE MON_NO IN (?,?)", allNames, foundPattern);
		// someNames now counts one of its two names as done, while foundPattern, a pattern
		// monitor, keeps a count of 1 with OPR_FLAG 2.
		exec("UPDATE FILTMONCFG SET FIL_NOW_CNT=1, OPR_FLAG=2 WHERE MON_NO IN (?,?)", someNames, foundPattern);
		cycle("CycleRecvFiles");
		cycle("CycleSendFiles");
		// Named monitors get 2 only when FIL_NOW_CNT reaches their name count: 2 of 2 gives 2, and
		// 1 of 2 gives 3. The found pattern gets 2 with a count of 1, the untouched pattern gets
		// 3, and the exhausted send gets 3.
		assertEquals("2 3 2 3 3", monitorColumns("MON_STS", allNames) + " " + monitorColumns("MON_STS", someNames) + " "
				+ monitorColumns("MON_STS", foundPattern) + " " + monitorColumns("MON_STS", emptyPattern) + " "
				+ monitorColumns("MON_STS", failedSend));
	}

	@Test
	void scanRecordsTheFilesFoundAndCountsAFailureWhenNoneIs() throws Throwable {
		// FIL_TDFLAG=1 is set on the pattern monitor only; the named one looks for a file that is
		// never written.
		String pattern = monitor("OPR_MTH=4", "SYS_CNL=ABC", "BUS_CNL=XYZ", "LCL_MATCH=D*.txt", "FIL_TDFLAG=1");
		String missing = monitor("OPR_MTH=4", "SYS_CNL=ABC", "BUS_CNL=XYZ", "LCL_NM=none.txt");
		file("abc/xyz/recv/D1.txt", "1");
		file("abc/xyz/recv/D2.txt", "2");
		file("abc/xyz/recv/D0.txt", "0");
		// D0.txt is dated three days back, and with FIL_TDFLAG=1 the scan leaves it out.
		Files.setLastModifiedTime(root.resolve("abc/xyz/recv/D0.txt"), FileTime.fromMillis(System.currentTimeMillis() - 3 * 86400000L));
		cycle("CycleFilActions");
		// The pattern row is done (2), both recent files are listed, and the monitor shows now=2,
		// all=2 and OPR_FLAG 2.
		assertEquals("2", column("CTL_PROC", pattern));
		assertEquals("[D1.txt, D2.txt]", names(column("LCL_FILLIST", pattern)));
		assertEquals("2 2 2", monitorColumns("FIL_NOW_CNT||' '||FIL_ALL_CNT||' '||OPR_FLAG", pattern));
		// The absent named file fails once (CTL_PROC 3, CTL_FAILS 1) and flags its monitor with 3.
		assertEquals("3 1", column("CTL_PROC", missing) + " " + column("CTL_FAILS", missing));
		assertEquals("3", monitorColumns("OPR_FLAG", missing));

		// The row is reset to pending so the scan runs again. LCL_TMPLIST then holds only the
		// newly found D3.txt, followed by |.
		exec("UPDATE FILTCTLPRA SET CTL_PROC=0 WHERE MON_FNO=?", pattern);
		file("abc/xyz/recv/D3.txt", "3");
		cycle("CycleFilActions");
		assertEquals("[D1.txt, D2.txt, D3.txt]", names(column("LCL_FILLIST", pattern)), "a file already listed is not added again");
		assertEquals("D3.txt|", column("LCL_TMPLIST", pattern));
	}

	@Test
	void notifyMergesMovesToBakAndCallsTheChannelsTarget() throws Throwable {
		// FIL_MERGE=1 with FIL_MERGENM makes notify join n1.txt and then n2.txt into bak/all.txt.
		String monNo = monitor("OPR_MTH=4", "SYS_CNL=DEF", "BUS_CNL=NMS", "LCL_NM=n1.txt|n2.txt", "FIL_MERGE=1", "FIL_MERGENM=all.txt");
		file("def/nms/recv/n1.txt", "one ");
		file("def/nms/recv/n2.txt", "two");
		// The row gives SRN_IP and SRN_PORT, so notify makes a third-party call to SRN2 instead of
		// the local call used in the next test.
		exec("INSERT INTO FILTACTCFG (ACT_NO,SYS_CNL,BUS_CNL,SRN_NM,SRN_IP,SRN_PORT,SVR_CD,TTXN_CD,TM_SMP)"
				+ " VALUES ('A1','DEF','','SRN2','127.0.0.1','7001','ODEFSVR','900002','1')");
		// Two scan cycles bring the monitor to MON_STS 2 with NOTIFY_FLAG still 0, the state
		// notify picks up.
		cycle("CycleFilActions");
		cycle("CycleFilActions");
		assertEquals("2 0", monitorColumns("MON_STS||' '||NOTIFY_FLAG", monNo));
		String log = cycle("CycleFilNotify");
		assertTrue(log.contains("CallThirdService {Srn=SRN2, ObjSvr=ODEFSVR, HTxnCd=900002}") && log.contains("OIP=127.0.0.1"), log);
		// The notified LCL_NM list ends in | because each found name is appended with a separator.
		assertTrue(log.contains("LCL_NM=n1.txt|n2.txt|") && log.contains("FIL_MERGENM=all.txt"), log);
		assertEquals("one two", new String(Files.readAllBytes(root.resolve("def/nms/bak/all.txt"))));
		// After notify, the source files are in bak and no longer in recv.
		assertTrue(Files.exists(root.resolve("def/nms/bak/n1.txt")) && !Files.exists(root.resolve("def/nms/recv/n1.txt")));
		assertEquals("1", monitorColumns("NOTIFY_FLAG", monNo));
	}

	@Test
	void notifyPrefersTheBusinessChannelsRowAndCallsLocallyWithoutAnAddress() throws Throwable {
		String monNo = monitor("OPR_MTH=0", "SYS_CNL=ABC", "BUS_CNL=XYZ", "LCL_NM=a.txt");
		// A finished monitor whose file row holds a.txt is set up directly, without running a
		// scan.
		exec("UPDATE FILTMONCFG SET MON_STS=2");
		exec("UPDATE FILTCTLPRA SET LCL_TMPLIST='a.txt'");
		// With no FILTACTCFG row, notify returns -1.
		assertEquals(-1, run("HiFileCycles.CycleFilNotify"), "no action configuration");
		exec("INSERT INTO FILTACTCFG (ACT_NO,SYS_CNL,SVR_CD,TTXN_CD,TM_SMP) VALUES ('A1','ABC','OCNLSVR','900001','1')");
		// A2 matches both channels and is chosen over A1, which matches only SYS_CNL. A2 has no
		// SRN_IP, so the call is local.
		exec("INSERT INTO FILTACTCFG (ACT_NO,SYS_CNL,BUS_CNL,SVR_CD,TTXN_CD,TM_SMP) VALUES ('A2','ABC','XYZ','OBUSSVR','900003','2')");
		String log = cycle("CycleFilNotify");
		assertTrue(log.contains("CallLocal {ObjSvr=OBUSSVR, TxnCod=900003}"), log);
		assertEquals("1", monitorColumns("NOTIFY_FLAG", monNo));
	}

	@Test
	void notifySvrCallsTheNoticeServiceWithTheData() throws Throwable {
		// notifySvr takes the target transaction from NTC_OUT and the server from NTC_SVR, and
		// sends the given data as the body.
		ctx.setPara("NTC_OUT", "800001");
		ctx.setPara("NTC_SVR", "ONTCSVR");
		HiETF data = HiETFFactory.createETF();
		data.addNode("MON_NO", "42");
		String log = stderr(() -> assertEquals(0, HiNotify.notifySvr(ctx, data)));
		assertTrue(log.contains("CallLocal {TxnCod=800001, ObjSvr=ONTCSVR}") && log.contains("body={MON_NO=42}"), log);
	}

	@Test
	void aRunningFileTimesOutOnlyPastItsInterval() {
		HiFilCtlPra pra = new HiFilCtlPra();
		pra.setCtlActTm(1000);
		pra.setCtlInterval(60);
		// The row times out only strictly after CTL_ACTTM + CTL_INTERVAL: 1000 + 60 = 1060 is
		// still in time, and 1061 is not.
		assertFalse(pra.getIsProcTimeOut(1060));
		assertTrue(pra.getIsProcTimeOut(1061));
	}

	@Test
	void eachSelectionGathersOneMonitorsFileRows() throws Exception {
		String get = monitor("OPR_MTH=0", "SYS_CNL=A", "BUS_CNL=B", "LCL_NM=a.txt|b.txt|c.txt");
		String put = monitor("OPR_MTH=1", "SYS_CNL=A", "BUS_CNL=B", "LCL_NM=p.txt");
		String fil = monitor("OPR_MTH=4", "SYS_CNL=A", "BUS_CNL=B", "LCL_NM=f.txt|g.txt");
		String done = monitor("OPR_MTH=0", "SYS_CNL=A", "BUS_CNL=B", "LCL_NM=z.txt");
		// c.txt has failed with no retries left, so the GET selection keeps only 2 of that
		// monitor's 3 rows.
		exec("UPDATE FILTCTLPRA SET CTL_PROC=3, CTL_FAILS=CTL_MAX WHERE LCL_NM='c.txt'");
		// The running g.txt is left out of the FIL selection, so only f.txt remains.
		exec("UPDATE FILTCTLPRA SET CTL_PROC=1 WHERE LCL_NM='g.txt'");
		exec("UPDATE FILTMONCFG SET MON_STS=2 WHERE MON_NO=?", done);
		HashMap<String, HiFilMonCfg> gets = HiDbCfgUtils.getMonFileCtrlParam(ctx, "GET");
		assertEquals(java.util.Set.of(get), gets.keySet());
		assertEquals(2, gets.get(get).getFilCtlPraList().size());
		assertEquals(java.util.Set.of(put), HiDbCfgUtils.getMonFileCtrlParam(ctx, "PUT").keySet());
		HashMap<String, HiFilMonCfg> fils = HiDbCfgUtils.getMonFileCtrlParam(ctx, "FIL");
		assertEquals("f.txt", fils.get(fil).getFilCtlPraList().get(0).getLclNm());
		assertEquals(1, fils.get(fil).getFilCtlPraList().size());
		// An empty type selects only the finished monitor (MON_STS 2), which is absent from every
		// typed selection above.
		assertEquals(java.util.Set.of(done), HiDbCfgUtils.getMonFileCtrlParam(ctx, "").keySet());
	}

	@Test
	void theGetMessageCarriesTheTransferAndTheNotificationTheResult() {
		HiFilMonCfg cfg = new HiFilMonCfg();
		cfg.setMonCfgNo("7");
		cfg.setMonType("GET");
		cfg.setFilAllCnt(2);
		cfg.setLclDir("/l/recv");
		cfg.setSvrUrl("ftp://h");
		for (String name : new String[] { "a.txt", "b.txt" }) {
			HiFilCtlPra pra = new HiFilCtlPra();
			pra.setLclNm(name);
			pra.setLclTmpList(name);
			pra.setLclExtCnt("x");
			cfg.getFilCtlPraList().add(pra);
		}
		String get = new HiMakeETFMsg(cfg, "GET").getMsgData().toString();
		// The GET message joins the names with | into both FIL_NM and LCL_NM, sets SYS_TYP 1 and
		// the local folder, carries SVR_URL, and has no total count.
		assertTrue(get.contains("FIL_NM=a.txt|b.txt, LCL_MATCH=, LCL_NM=a.txt|b.txt, SYS_TYP=1, LCL_DIR=/l/recv"), get);
		assertTrue(get.contains("SVR_URL=ftp://h") && !get.contains("FIL_ALL_CNT"), get);
		// An empty type builds the notification instead. Its names come from LCL_TMPLIST, each
		// followed by |, and it has SYS_TYP 0, the total count, the merge flag and LCL_EXTCNT
		// joined, but no LCL_DIR.
		String notice = new HiMakeETFMsg(cfg, "").getMsgData().toString();
		assertTrue(notice.contains("LCL_NM=a.txt|b.txt|, SYS_TYP=0, FIL_ALL_CNT=2, FIL_MERGE=0, LCL_EXTCNT=x|x"), notice);
		assertFalse(notice.contains("LCL_DIR"), notice);
	}
}
