/*
 * Tests MonitorFil registration. A repeated request from the same channels within the same minute
 * updates the one monitor, a pattern gives a single match-mode file row, and invalid requests are
 * refused with nothing stored.
 */
package com.brinofen.fil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalTime;

import org.junit.jupiter.api.Test;

class HiFileMonitorTest extends FilTestSupport {
	private static final String MONITOR = "HiFileMonitor.MonitorFil";

	@Test
	void registersANewRequestAndUpdatesTheSameOneWithinTheMinute() throws Exception {
		// Waits past the minute boundary so both calls fall in the same minute, which is what
		// makes the second call an update instead of a new monitor.
		if (LocalTime.now().getSecond() > 55)
			Thread.sleep(6000);
		String monNo = monitor("OPR_MTH=0", "SYS_CNL=ABC", "BUS_CNL=XYZ", "LCL_NM=a.txt|b.txt", "MON_DESC=first");
		assertEquals("GET 2 0 0", value("SELECT MON_TYP||' '||FIL_ALL_CNT||' '||FIL_MATCH||' '||MON_STS FROM FILTMONCFG"));
		assertEquals("a.txt b.txt", value("SELECT LISTAGG(LCL_NM,' ') WITHIN GROUP (ORDER BY LCL_NM) FROM FILTCTLPRA WHERE MON_FNO=?", monNo));

		assertEquals(0, run(MONITOR, "OPR_MTH=0", "SYS_CNL=ABC", "BUS_CNL=XYZ", "LCL_NM=a.txt|b.txt", "MON_DESC=second", "ACT_TIMOUT=5"));
		assertEquals("1 second", value("SELECT COUNT(*)||' '||MAX(MON_DESC) FROM FILTMONCFG"));
		// ACT_TIMOUT=5 becomes a CTL_INTERVAL of 300000 on both file rows, that is 5 × 60 × 1000.
		assertEquals("2 300000", value("SELECT COUNT(*)||' '||MAX(CTL_INTERVAL) FROM FILTCTLPRA"));
	}

	@Test
	void aPatternGivesOneFileRowInMatchMode() throws Exception {
		String monNo = monitor("OPR_MTH=4", "SYS_CNL=ABC", "BUS_CNL=XYZ", "LCL_MATCH=R*{D}.txt");
		// A pattern monitor records FIL_ALL_CNT 0 and FIL_MATCH 1, because its file count is not
		// known in advance.
		assertEquals("FIL 0 1", value("SELECT MON_TYP||' '||FIL_ALL_CNT||' '||FIL_MATCH FROM FILTMONCFG"));
		assertEquals("1 R*{D}.txt", value("SELECT COUNT(*)||' '||MAX(LCL_MATCH) FROM FILTCTLPRA WHERE MON_FNO=?", monNo));
	}

	@Test
	void refusesTheRequestsTheCodeNames() throws Exception {
		// The refusals in order: no names or pattern, a pattern with several parts, a pattern on a
		// send, OPR_MTH 2 or 9 here, a merge on a GET, and a missing SYS_CNL.
		refused("FIL00101", MONITOR, "OPR_MTH=0", "SYS_CNL=A", "BUS_CNL=B");
		refused("FIL00102", MONITOR, "OPR_MTH=0", "SYS_CNL=A", "BUS_CNL=B", "LCL_MATCH=a*|b*");
		refused("FIL00101", MONITOR, "OPR_MTH=1", "SYS_CNL=A", "BUS_CNL=B", "LCL_MATCH=a*");
		refused("FIL00101", MONITOR, "OPR_MTH=2", "SYS_CNL=A", "BUS_CNL=B", "LCL_NM=a.txt");
		refused("FIL00101", MONITOR, "OPR_MTH=9", "SYS_CNL=A", "BUS_CNL=B", "LCL_NM=a.txt");
		refused("FIL00101", MONITOR, "OPR_MTH=0", "SYS_CNL=A", "BUS_CNL=B", "LCL_NM=a.txt", "FIL_MERGE=1");
		refused("FIL10001", MONITOR, "OPR_MTH=0", "BUS_CNL=B", "LCL_NM=a.txt");
		assertTrue(rows("SELECT * FROM FILTMONCFG").isEmpty());
	}
}
