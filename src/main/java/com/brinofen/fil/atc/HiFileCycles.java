/*
 * Runs four polling cycles over file-transfer monitors, and all state passes between them through
 * the FILTMONCFG (monitor) and FILTCTLPRA (control record) tables. The receive and send cycles
 * load GET or PUT monitors with their control records. A monitor with no records gets a final
 * MON_STS, and one with a record still in process is skipped. Otherwise a JMS message is sent and
 * the eligible records are marked in process. The file-action cycle looks in local receive
 * directories for each record's file, then records success or counts a failure, and the notify
 * cycle merges or moves files, notifies a configured server and sets NOTIFY_FLAG.
 */
package com.brinofen.fil.atc;

import com.brinofen.exception.HiException;
import com.brinofen.fil.HiFILConstants;
import com.brinofen.fil.entity.HiFilActCfg;
import com.brinofen.fil.entity.HiFilCtlPra;
import com.brinofen.fil.entity.HiFilMonCfg;
import com.brinofen.fil.utils.HiDbCfgUtils;
import com.brinofen.fil.utils.HiFileDefine;
import com.brinofen.fil.utils.HiFileSystem;
import com.brinofen.fil.utils.HiMakeETFMsg;
import com.brinofen.fil.utils.HiVfsUtils;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessageContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Has no fields; the instance is only the lock for the synchronized blocks in the receive, send
 * and merge steps, so those sections do not interleave when cycles share one object.
 */
public class HiFileCycles {
	/**
	 * 查询文件接收控制表中的已启动接收的监控配置和文件记录。
	 * 
	 * ctx JMS消息上下文
	 *
	 */

	public int CycleRecvFiles(HiATLParam args, HiMessageContext ctx)
			throws HiException {

		// The result is the last table update's return value, or 0 if none ran; an exception in
		// one monitor is logged and the loop moves on to the next.
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());

		int nRet = 0;
		String rootDir = HiDbCfgUtils.getFilSvrLocalPath(ctx);

		if (log.isDebugEnabled())
			log.debug("cycleRecvFiles rootDir: " + rootDir);

		String strMonCfgNo = "";
		// Passed unchanged as the trace argument of every JMS send in this cycle.
		String strTrace = "1";

		String fields = "";
		String sqlWhere = "";
		boolean isFileMatchType = false;

		HashMap<String, HiFilMonCfg> monFilCfgMap = null;
		Iterator<Map.Entry<String, HiFilMonCfg>> iter = null;

		HiFilMonCfg monFilCfg = null;
		ArrayList<HiFilCtlPra> filCtlPraList = null;
		HiFilCtlPra filCtlPra = null;
		// 文件接收只查 RECV 数据
		int runningTaskCount = 0;
		// runningTaskCount is declared outside the loop, so it adds up running tasks across the
		// monitors of one call, and the whole scan holds the instance lock.
		synchronized (this) {
			// Monitors of type GET, keyed by monitor number, each carrying its control-record
			// list.
			monFilCfgMap = HiDbCfgUtils.getMonFileCtrlParam(ctx, HiFILConstants.MON_TYP_GET);
			if (log.isInfoEnabled())
				log.info(" Monitor and File Recv processes : count ="
						+ monFilCfgMap.size());
			log.info(" Monitor and File Recv Processes Info:" + monFilCfgMap);

			iter = monFilCfgMap.entrySet().iterator();

			while (iter.hasNext()) {
				try {
					Map.Entry<String, HiFilMonCfg> entry = iter.next();
					strMonCfgNo = entry.getKey();
					monFilCfg = entry.getValue();

					filCtlPraList = monFilCfg.getFilCtlPraList();

					isFileMatchType = monFilCfg.getFilMatch() == HiFileDefine.FIL_NAME_MATCH;

					/* 对流水文件进行判断 */
					/* 每次循环 确认本次监控是否还有处理任务 */
					boolean hasProcessTask = false;/* 该监控是有处理任务 */
					boolean hasRunningTask = false;/* 该监控是否有 正在进行的任务 */

					// Current millis shifted back by ACT_RETRY_EXT_TIME; this shifted value is
					// what getIsProcTimeOut receives.
					long curTime = new Date().getTime() - HiFILConstants.ACT_RETRY_EXT_TIME;

					if ((filCtlPraList != null) && (filCtlPraList.size() > 0)) {
						hasProcessTask = true;

						/* 检索是否有执行中的任务 */
						for (int i = 0; i < filCtlPraList.size(); i++) {
							filCtlPra = filCtlPraList.get(i);
							if (filCtlPra == null) {
								// Drops a null entry and steps the index back so the element that
								// shifts into slot i is checked next: for [null, r], i goes 0 to
								// -1 to 0 and r is examined.
								filCtlPraList.remove(i--);
							} else {
								// The loop stops at the first in-process record that is not timed
								// out, so each monitor adds at most one to runningTaskCount.
								if ((filCtlPra.getCtlProc() == HiFILConstants.STS_FIL_INPROC)
										&& (!filCtlPra
												.getIsProcTimeOut(curTime))) {// PROC = 1 处理中且未超时
									runningTaskCount++;
									hasRunningTask = true;
									break;
								}
							}
						}

						if (log.isInfoEnabled()) {
							log.info(" Files to be processed : size ="
									+ filCtlPraList.size()
									+ " ;  hasRunningTask=" + hasRunningTask
									+ "  ; current running tasks="
									+ runningTaskCount);
						}
					} else {
						if (log.isInfoEnabled())
							log.info(" filCtlPraList size ="
									+ (filCtlPraList == null ? 0
											: filCtlPraList.size()));
					}

					fields = "";
					sqlWhere = "";
					// A monitor with no control records is closed; for name matching, e.g.
					// FilNowCnt 2 with OprFlag success gives success, while FilNowCnt 0 gives
					// fail.
					if (hasProcessTask == false) {/* 监控记录无执行任务,则更新任务完成状态 */
						if (isFileMatchType) {
							// 文件名匹配时 当没有执行任务产生时，判断是否已实际处理过文件，
							// 是：则认为成功，标记为STS=2
							// 否：则是没有文件或文件条件不匹配，标志为STS=3
							if ((monFilCfg.getFilNowCnt() > 0)
									&& (monFilCfg.getOprFlag() == HiFILConstants.STS_FIL_SUCCESS))// 已处理过文件且已操作则认为成功
								fields = "MON_STS='" + HiFILConstants.STS_MON_SUCCESS + "'";
							else {
								fields = "MON_STS='" + HiFILConstants.STS_MON_FAIL + "'";
							}
						} else {// 不是文件名匹配时，当没有执行任务产生时，进行成功和错误的判断。
								// 当前有实际执行的文件数及预期应该执行的文件数
								// 各自相等时认为没有后续文件，标志为STS=2
								// 当前有实际执行的文件数未达到预期应该执行的文件数时认为
								// 执行任务出错，标志为STS=3
							if (monFilCfg.getFilNowCnt() >= monFilCfg
									.getFilAllCnt()) {
								// Count-based example: now 3 of all 3, or more, gives success; now
								// 2 of all 3 gives fail.
								fields = "MON_STS='" + HiFILConstants.STS_MON_SUCCESS + "'";
							} else {
								fields = "MON_STS='" + HiFILConstants.STS_MON_FAIL + "'";
							}
						}

						sqlWhere = "MON_NO='" + strMonCfgNo + "' ";
						nRet = HiDbCfgUtils.updateTableData(ctx, "FILTMONCFG",
								fields, sqlWhere);

						if (log.isInfoEnabled())
							log.info("UPDATE FILTMONCFG,MON_NO " + strMonCfgNo
									+ " RET = " + nRet);

						// Closed monitors are never dispatched.
						continue;
					}

					// 如果hasRunningTask为true,
					// 则表示有正在运行的任务,于是进行下一条监控记录项的处理（跳过）
					if (hasRunningTask == true)
						continue;

					// hasRunningTask =false：没有执行中的任务处理
					if (runningTaskCount > HiFILConstants.FIL_CONCURRENT_MAX) {
						if (log.isInfoEnabled())
							log.info("RUNNING TASK COUNT > FIL_CONCURRENT_MAX");
						// Returns at once, so the monitors after this one are not visited in this
						// call.
						return nRet;
					}

					String cnlDir = HiVfsUtils.makingFilLclCnlDir(rootDir,
							monFilCfg.getSysCnl(), monFilCfg.getBusCnl()); // 获得本地渠道目录

					// FilBak 1 selects the backup subdirectory, any other value the receive one;
					// storing it on monFilCfg lets the message and the LCL_DIR update below use
					// the same path.
					if (monFilCfg.getFilBak() == 1)
						monFilCfg.setLclDir(cnlDir + File.separator + HiFILConstants.CNL_BAK_DIR);
					else
						monFilCfg.setLclDir(cnlDir + File.separator + HiFILConstants.CNL_RECV_DIR);

					HiMakeETFMsg newMsg = new HiMakeETFMsg(monFilCfg,
							monFilCfg.getMonType());

					if (log.isInfoEnabled())
						log.info("START TO SEND MSG TO JMS ctx=" + ctx + "MSG="
								+ newMsg.getMsgData());

					// If this send throws, the catch skips the FILTCTLPRA update, so the records
					// keep their earlier state.
					HiNotify.sendJmsMessage(ctx, newMsg.getMsgData(),
							HiFILConstants.ACT_CODE_SVR, HiFILConstants.ACT_CODE_GET, HiFILConstants.ACT_JMS_TIMEOUT, strTrace);

					/* 对避免重新唤起此任务的记录项，进行处理标志为 执行中 */
					sqlWhere = " MON_FNO='"
							+ strMonCfgNo
							+ "' and ( "
							+ "CTL_PROC='"
							+ HiFILConstants.STS_FIL_INITIAL
							+ "' or CTL_PROC='"
							+ HiFILConstants.STS_FIL_INPROC
							+ "' or "
							+ " (CTL_PROC='"
							+ HiFILConstants.STS_FIL_FAIL
							+ "' and CTL_FAILS < CTL_MAX) "
							+ " )";

					// The where clause picks initial, in-process, and failed records with
					// CTL_FAILS < CTL_MAX; any in-process record reaching here failed the running
					// check above. Stamping INPROC with the current millis makes later cycles skip
					// this monitor until getIsProcTimeOut reports it.
					fields = "LCL_DIR='" + monFilCfg.getLclDir() + "', "
							+ "CTL_PROC='" + HiFILConstants.STS_FIL_INPROC + "',"
							+ "CTL_ACTTM='" + new Date().getTime() + "' ";

					nRet = HiDbCfgUtils.updateTableData(ctx, "FILTCTLPRA",
							fields, sqlWhere);

					if (log.isInfoEnabled())
						log.info("UPDATE FILTCTLPRA,MON_FNO " + strMonCfgNo
								+ "RET = " + nRet);

				} catch (Exception e) {
					// Errors are logged only when info logging is on, and the next monitor is
					// still processed.
					if (log.isInfoEnabled())
						log.info("cycleRecvFiles " + new Date() + " Error:" + e);
				}

				// Clears the control list taken from this monitor and drops the references before
				// the next entry.
				if (filCtlPraList != null) {
					filCtlPraList.clear();
				}
				filCtlPra = null;
				filCtlPraList = null;
				monFilCfg = null;
			}

			monFilCfgMap.clear();
			monFilCfgMap = null;

			return nRet;
		}
	}

	/**
	 * 查询文件发送控制表中的已启动发送的监控配置和文件记录。
	 * 
	 * ctx JMS消息上下文
	 *
	 * 
	 */

	public int CycleSendFiles(HiATLParam args, HiMessageContext ctx)
			throws HiException {

		// Same shape as the receive cycle, but with PUT monitors, ACT_CODE_PUT and the send
		// directory; the running and concurrency checks sit in the else branch.
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());

		String rootDir = HiDbCfgUtils.getFilSvrLocalPath(ctx);

		if (log.isDebugEnabled())
			log.debug("cycleSendFiles rootDir: " + rootDir);

		String strMonCfgNo = "";
		String strTrace = "1";

		String fields = "";
		String sqlWhere = "";
		boolean isFileMatchType = false;

		int nRet = 0;

		HashMap<String, HiFilMonCfg> monFilCfgMap = null;
		Iterator<Map.Entry<String, HiFilMonCfg>> iter = null;

		HiFilMonCfg monFilCfg = null;
		ArrayList<HiFilCtlPra> filCtlPraList = null;
		HiFilCtlPra filCtlPra = null;

		int runningTaskCount = 0;
		synchronized (this) {
			monFilCfgMap = HiDbCfgUtils.getMonFileCtrlParam(ctx, HiFILConstants.MON_TYP_PUT);

			iter = monFilCfgMap.entrySet().iterator();
			// The count log sits inside the loop, so it is written once per monitor.
			while ((iter != null) && (iter.hasNext())) {
				if (log.isInfoEnabled())
					log.info(" Monitor and File Send processes : count ="
							+ monFilCfgMap.size());

				try {
					Map.Entry<String, HiFilMonCfg> entry = iter.next();

					strMonCfgNo = entry.getKey();
					monFilCfg = entry.getValue();

					filCtlPraList = monFilCfg.getFilCtlPraList();

					isFileMatchType = monFilCfg.getFilMatch() == HiFileDefine.FIL_NAME_MATCH;

					/* 提取 本监控配置项对应的 可以被处理的 文件记录项 */
					boolean hasProcessTask = false;
					boolean hasRunningTask = false;

					long curTime = new Date().getTime()
							- HiFILConstants.ACT_RETRY_EXT_TIME;

					if ((filCtlPraList != null) && (filCtlPraList.size() > 0)) {
						hasProcessTask = true;

						/* 检索是否有执行中的任务 */
						for (int i = 0; i < filCtlPraList.size(); i++) {
							filCtlPra = filCtlPraList.get(i);
							if (filCtlPra == null) {
								filCtlPraList.remove(i--);
							} else {
								if ((filCtlPra.getCtlProc() == HiFILConstants.STS_FIL_INPROC)
										&& (!filCtlPra
												.getIsProcTimeOut(curTime))) {
									runningTaskCount++;
									hasRunningTask = true;
									break;
								}
							}
						}

						if (log.isInfoEnabled())
							log.info(" Files to be processed : size ="
									+ filCtlPraList.size()
									+ " ;  hasRunningTask=" + hasRunningTask
									+ "  ; current running tasks="
									+ runningTaskCount);
					} else {
						if (log.isInfoEnabled())
							log.info(" filCtlPraList size ="
									+ (filCtlPraList == null ? 0
											: filCtlPraList.size()));
					}

					fields = "";
					sqlWhere = "";
					// Same closing rules as the receive cycle; no continue is needed because
					// dispatch lives only in the else branch.
					if (!hasProcessTask) {
						if (isFileMatchType) {

							if ((monFilCfg.getFilNowCnt() > 0)
									&& (monFilCfg.getOprFlag() == HiFILConstants.STS_FIL_SUCCESS))
								fields = "MON_STS='" + HiFILConstants.STS_MON_SUCCESS + "'";
							else {
								fields = "MON_STS='" + HiFILConstants.STS_MON_FAIL + "'";
							}
						} else {
							if (monFilCfg.getFilNowCnt() >= monFilCfg
									.getFilAllCnt()) {
								fields = "MON_STS='" + HiFILConstants.STS_MON_SUCCESS + "'";
							} else {
								fields = "MON_STS='" + HiFILConstants.STS_MON_FAIL + "'";
							}
						}

						sqlWhere = "MON_NO='" + strMonCfgNo + "' ";
						nRet = HiDbCfgUtils.updateTableData(ctx, "FILTMONCFG",
								fields, sqlWhere);
					} else {
						if (hasRunningTask) {
							continue;
						}
						if (runningTaskCount > HiFILConstants.FIL_CONCURRENT_MAX) {
							// Returns early, leaving the later monitors for a later call.
							return nRet;
						}
						/* 获取 本地发送目录 */
						String cnlDir = HiVfsUtils.makingFilLclCnlDir(rootDir,
								monFilCfg.getSysCnl(), monFilCfg.getBusCnl());

						// Sends always use the channel send subdirectory; there is no backup
						// choice here.
						monFilCfg
								.setLclDir(cnlDir + File.separator + HiFILConstants.CNL_SEND_DIR);

						if (log.isInfoEnabled())
							log.info(" CycleSendFiles localDir ="
									+ monFilCfg.getLclDir());
						HiMakeETFMsg newMsg = new HiMakeETFMsg(monFilCfg,
								monFilCfg.getMonType());

						// A throw here skips the marking update below, leaving the records
						// undispatched in the table.
						HiNotify.sendJmsMessage(ctx, newMsg.getMsgData(),
								HiFILConstants.ACT_CODE_SVR, HiFILConstants.ACT_CODE_PUT, HiFILConstants.ACT_JMS_TIMEOUT, strTrace);

						sqlWhere = " MON_FNO='"
								+ strMonCfgNo
								+ "' and ( "
								+ "CTL_PROC='"
								+ HiFILConstants.STS_FIL_INITIAL
								+ "' or CTL_PROC='"
								+ HiFILConstants.STS_FIL_INPROC
								+ "' or "
								+ " (CTL_PROC='"
								+ HiFILConstants.STS_FIL_FAIL
								+ "' and CTL_FAILS < CTL_MAX) "
								+ " )";

						// Same marking as in the receive cycle: INPROC plus the activation time
						// blocks redispatch until timeout.
						fields = "LCL_DIR='" + monFilCfg.getLclDir() + "', "
								+ "CTL_PROC='" + HiFILConstants.STS_FIL_INPROC
								+ "',CTL_ACTTM='" + new Date().getTime() + "' ";

						nRet = HiDbCfgUtils.updateTableData(ctx,
								"FILTCTLPRA", fields, sqlWhere);
					}
				} catch (Exception e) {
					if (log.isInfoEnabled())
						log.info("cycleSendFiles " + new Date() + " Error:" + e);
				}

				if (filCtlPraList != null) {
					filCtlPraList.clear();
				}
				filCtlPra = null;
				filCtlPraList = null;
				monFilCfg = null;
			}

			monFilCfgMap.clear();
			monFilCfgMap = null;

			// The result of the last update, or 0.
			return nRet;
		}
	}

	/**
	 * 查询文件状态控制表中待进行传输操作的监控配置和文件记录。
	 * 
	 * ctx JMS消息上下文
	 *
	 */

	public int CycleFilActions(HiATLParam args, HiMessageContext ctx)
			throws HiException {

		// Not synchronized, and it sends no JMS; it checks the local disk against each control
		// record of the FIL monitors.
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());

		String rootDir = HiDbCfgUtils.getFilSvrLocalPath(ctx);

		if (log.isDebugEnabled())
			log.debug("CycleFilActions rootDir: " + rootDir);

		String strLclDir = "";
		String findFile = "";

		String strMonCfgNo = "";

		String fields = "";
		String tmpFields = "";
		String sqlWhere = "";
		String strFileList = "";
		String strTmpFileList = "";

		boolean isFileMatchType = false;

		ArrayList<String> fileList = null;

		int nRet = 0;
		HiFilMonCfg monFilCfg = null;
		ArrayList<HiFilCtlPra> filCtlPraList = null;
		HiFilCtlPra filCtlPra = null;

		// Monitors of type FIL with their control records.
		HashMap<String, HiFilMonCfg> monFilCfgMap = HiDbCfgUtils
				.getMonFileCtrlParam(ctx, HiFILConstants.MON_TYP_FIL);
		Iterator<Map.Entry<String, HiFilMonCfg>> iter = monFilCfgMap.entrySet().iterator();

		if (log.isDebugEnabled())
			log.debug(" Monitor and File Scan Processes : size ="
					+ monFilCfgMap.size() + " MAP=" + monFilCfgMap.toString());
		while (iter.hasNext()) {
			try {
				Map.Entry<String, HiFilMonCfg> entry = iter.next();

				strMonCfgNo = entry.getKey();

				monFilCfg = entry.getValue();

				filCtlPraList = monFilCfg.getFilCtlPraList();

				isFileMatchType = monFilCfg.getFilMatch() == HiFileDefine.FIL_NAME_MATCH;

				fields = "";
				sqlWhere = "";
				if ((filCtlPraList != null) && (filCtlPraList.size() > 0)) {
					if (log.isInfoEnabled())
						log.info(" filCtlPraList size =" + filCtlPraList.size());
					// Each record is handled on its own; a null entry is skipped here, not removed
					// as in the other cycles.
					for (int i = 0; i < filCtlPraList.size(); i++) {
						filCtlPra = filCtlPraList.get(i);
						if (filCtlPra == null)
							continue;

						strLclDir = filCtlPra.getLclDir();

						if (log.isInfoEnabled()) {
							log.info(" filCtlPra Info ="
									+ filCtlPra.toString());
						}
						if (filCtlPra != null) {
							String cnlDir = HiVfsUtils.makingFilLclCnlDir(
									rootDir, monFilCfg.getSysCnl(),
									monFilCfg.getBusCnl());

							// The directory scanned is always the channel receive subdirectory,
							// not the record's own LCL_DIR.
							monFilCfg
									.setLclDir(cnlDir + File.separator + HiFILConstants.CNL_RECV_DIR);
							strLclDir = monFilCfg.getLclDir();

							// Integer.parseInt throws on a null or non-numeric flag, and the catch
							// then abandons the rest of this monitor's records.
							int isTdFlag = Integer.parseInt(filCtlPra
									.getLclTdFlag());
							// A name-match monitor scans with the record's pattern; otherwise it
							// uses the record's exact file name.
							findFile = isFileMatchType ? filCtlPra
									.getLclMatch() : filCtlPra.getLclNm();

							if (log.isInfoEnabled())
								log.info("scan file : [dir=" + strLclDir
										+ "] [file=" + findFile + "]");
							// Flag 1 passes today's date to findFilesByDate; other values pass
							// null.
							if (isTdFlag == 1) {
								fileList = HiVfsUtils.findFilesByDate(
										strLclDir,
										findFile,
										new Date());
							} else {
								fileList = HiVfsUtils.findFilesByDate(
										strLclDir,
										findFile,
										null);
							}

							strTmpFileList = "";
							int newTotal = 0;

							// The update targets every record of this monitor that shares the same
							// pattern or name.
							if (isFileMatchType) {
								sqlWhere = " MON_FNO='"
										+ filCtlPra.getMonCfgNo()
										+ "' and LCL_MATCH='"
										+ filCtlPra.getLclMatch() + "' ";
							} else {
								sqlWhere = " MON_FNO='"
										+ filCtlPra.getMonCfgNo()
										+ "' and LCL_NM='"
										+ filCtlPra.getLclNm() + "' ";
							}

							if ((fileList != null) && (fileList.size() > 0)) {
								if (isFileMatchType) {
									// Only files not already listed are added: with list "a.txt|"
									// and found [a.txt, b.txt], the list becomes "a.txt|b.txt|",
									// the new-file list "b.txt|", and newTotal 1.
									strFileList = filCtlPra.getLclFilList();

									for (int j = 0; j < fileList.size(); j++) {
										findFile = fileList.get(j);
										if (!HiVfsUtils.checkInFileList(
												new StringBuilder()
														.append(findFile)
														.append("|").toString(),
												strFileList)) {
											strFileList += (findFile + "|");
											strTmpFileList += (findFile + "|");
											newTotal++;
										}
									}

									// Both lists go through escapeLiteral because file names may
									// contain quotes.
									fields = new StringBuilder()
											.append("LCL_DIR='")
											.append(strLclDir)
											.append("', ").append("CTL_PROC='")
											.append(HiFILConstants.STS_FIL_SUCCESS)
											.append("', ")
											.append("LCL_FILLIST='")
											.append(escapeLiteral(strFileList))
											.append("', ")
											.append("LCL_TMPLIST='")
											.append(escapeLiteral(strTmpFileList)).append("' ")
											.toString();

									// FIL_NOW_CNT and FIL_ALL_CNT are both set to this record's
									// newTotal, so with several records on one monitor the last
									// found record decides them.
									tmpFields = new StringBuilder()
											.append("FIL_NOW_CNT='")
											.append(newTotal)
											.append("' ,FIL_ALL_CNT='")
											.append(newTotal)
											.append("',OPR_FLAG='")
											.append(HiFILConstants.STS_FIL_SUCCESS)
											.append("' ").toString();
								} else {
									// Name mode copies LCL_NM into both lists and raises
									// FIL_NOW_CNT by one for each record whose file was found.
									fields = new StringBuilder()
											.append("LCL_DIR='")
											.append(strLclDir)
											.append("', ")
											.append("CTL_PROC='")
											.append(HiFILConstants.STS_FIL_SUCCESS)
											.append("', ")
											.append("LCL_FILLIST=LCL_NM, ")
											.append("LCL_TMPLIST=LCL_NM ")
											.toString();

									tmpFields = new StringBuilder()
											.append("FIL_NOW_CNT=FIL_NOW_CNT+1,")
											.append("OPR_FLAG='")
											.append(HiFILConstants.STS_FIL_SUCCESS)
											.append("' ").toString();
								}

								nRet = HiDbCfgUtils.updateTableData(ctx,
										"FILTCTLPRA", fields, sqlWhere);

								sqlWhere = " MON_NO='" + filCtlPra.getMonCfgNo() + "' ";

								// nRet keeps only this monitor-table result; the record update's
								// result is overwritten.
								nRet = HiDbCfgUtils.updateTableData(ctx,
										"FILTMONCFG", tmpFields, sqlWhere);

								fileList.clear();
							} else {
								// File not found: CTL_FAILS grows and the status becomes fail; the
								// receive cycle selects such records again while CTL_FAILS <
								// CTL_MAX.
								fields = new StringBuilder()
										.append("LCL_DIR='").append(strLclDir)
										.append("', ")
										.append("CTL_FAILS=CTL_FAILS+1, ")
										.append("CTL_PROC='")
										.append(HiFILConstants.STS_FIL_FAIL)
										.append("'").toString();

								nRet = HiDbCfgUtils.updateTableData(ctx,
										"FILTCTLPRA", fields, sqlWhere);

								tmpFields = " OPR_FLAG='"
										+ HiFILConstants.STS_FIL_FAIL + "' ";

								sqlWhere = " MON_NO='" + filCtlPra.getMonCfgNo() + "' ";

								// The monitor's OPR_FLAG is marked failed.
								nRet = HiDbCfgUtils.updateTableData(ctx,
										"FILTMONCFG", tmpFields, sqlWhere);
							}
						}

					}

					// This cleanup runs only in the branch that had records.
					if (filCtlPraList != null) {
						filCtlPraList.clear();
					}
					filCtlPra = null;
					filCtlPraList = null;
					monFilCfg = null;
				} else {
					// No records left: name-match monitors close as success when FilNowCnt > 0,
					// with no OprFlag check, unlike the receive and send cycles.
					sqlWhere = "MON_NO='" + strMonCfgNo + "' ";
					if (isFileMatchType) {
						if (monFilCfg.getFilNowCnt() <= 0) {
							fields = "MON_STS='" + HiFILConstants.STS_MON_FAIL + "'";

							nRet = HiDbCfgUtils.updateTableData(ctx,
									"FILTMONCFG", fields, sqlWhere);

							continue;
						}
						fields = "MON_STS='" + HiFILConstants.STS_MON_SUCCESS + "'";

						nRet = HiDbCfgUtils.updateTableData(ctx, "FILTMONCFG",
								fields, sqlWhere);
						continue;
					}

					// Count-based monitors use the same now-versus-all rule as the other cycles.
					if (monFilCfg.getFilNowCnt() >= monFilCfg.getFilAllCnt()) {
						fields = "MON_STS='" + HiFILConstants.STS_MON_SUCCESS + "'";
					} else {
						fields = "MON_STS='" + HiFILConstants.STS_MON_FAIL + "'";
					}

					nRet = HiDbCfgUtils.updateTableData(ctx, "FILTMONCFG",
							fields, sqlWhere);
				}
			} catch (Exception e) {
				// Logs the error and moves on to the next monitor.
				if (log.isInfoEnabled())
					log.info("CycleFilActions " + new Date() + " Error:" + e);
			}
		}

		monFilCfgMap.clear();
		monFilCfgMap = null;

		return nRet;
	}

	/**
	 * 查询文件状态控制表中待通知的监控配置和文件记录。
	 * 
	 * ctx JMS消息上下文
	 *
	 */

	public int CycleFilNotify(HiATLParam args, HiMessageContext ctx)
			throws HiException {

		// Returns 0 when there are no monitors or after the loop, and -1 when channel action
		// settings are missing; per-monitor results never reach the caller.
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());

		String rootDir = HiDbCfgUtils.getFilSvrLocalPath(ctx);

		if (log.isDebugEnabled())
			log.debug("cycleFilNotify rootDir: " + rootDir);

		String fields = "";
		String sqlWhere = "";

		int nRet = 0;

		String strMonCfgNo = "";

		// An empty type string is passed, not GET, PUT, or FIL.
		HashMap<String, HiFilMonCfg> monFilCfgMap = HiDbCfgUtils.getMonFileCtrlParam(ctx, "");
		HiFilMonCfg monFileCfg = null;
		HashMap<String, Object> cnlActCfgMap = null;
		HashMap<String, Object> sysActMap = null;

		if (monFilCfgMap.size() <= 0) {
			return 0;
		}
		Iterator<Map.Entry<String, HiFilMonCfg>> iter;
		
		// The ACT_CODE_CNL entry must hold channel action settings keyed by channel key; the entry
		// is then removed from sysActMap, while cnlActCfgMap keeps its own reference.
		sysActMap = HiDbCfgUtils.getSysActCfgInfo(ctx);
		if (sysActMap != null)
			cnlActCfgMap = (HashMap<String, Object>) sysActMap.get(HiFILConstants.ACT_CODE_CNL);
		if ((sysActMap == null) || (cnlActCfgMap == null)
				|| (sysActMap.size() <= 0) || (cnlActCfgMap.size() <= 0)) {
			if (log.isInfoEnabled())
				log.info("cycleFilNotify: [SYS_ACT=null]");
			return -1;
		}
		sysActMap.remove(HiFILConstants.ACT_CODE_CNL);

		iter = monFilCfgMap.entrySet().iterator();

		HiFilActCfg filActCfg = null;

		while (iter.hasNext()) {
			try {
				Map.Entry<String, HiFilMonCfg> entry = iter.next();

				strMonCfgNo = entry.getKey();

				monFileCfg = entry.getValue();

				/* 首先处理文件合并动作 */
				if ((monFileCfg.getFilMerge() == 1)
						&& (monFileCfg.getMonSts() == HiFILConstants.STS_MON_SUCCESS)) {
					String mergePathName = HiVfsUtils.getPathNameByCnl(rootDir,
							monFileCfg.getSysCnl(), monFileCfg.getBusCnl(),
							HiFILConstants.CNL_RECV_DIR);

					// The lock covers only the merge; a nonzero result skips the notify and leaves
					// NOTIFY_FLAG unchanged.
					synchronized (this) {
						nRet = HiVfsUtils.mergeMultiFilToOne(mergePathName,
								monFileCfg.getFilCtlPraList(),
								monFileCfg.getFilMergeNm());
						if (nRet != 0) {
							continue;
						}
					}
				}

				if ((monFileCfg.getOprMth().equals(String.valueOf(HiFILConstants.MON_OPR_LOCALFIND)))
						&& (monFileCfg.getMonSts() != HiFILConstants.STS_MON_FAIL)) {
					ArrayList<HiFilCtlPra> filCtlPraList = monFileCfg
							.getFilCtlPraList();
					// Uses the first control record's directory and pattern; an empty list makes
					// get(0) throw, and the catch skips this monitor.
					HiFilCtlPra filCtrlPra = filCtlPraList.get(0);
					String srcPath = filCtrlPra.getLclDir();
					String sRegx = filCtrlPra.getLclMatch();
					nRet = HiFileSystem.move(srcPath, sRegx);
					if (nRet != 0) {
						continue;
					}
				}
				// Looks up settings by system-plus-business channel key first, then falls back to
				// the system channel key.
				filActCfg = (HiFilActCfg) cnlActCfgMap
						.get(monFileCfg.getSysBusCnlKey());
				if (filActCfg == null) {
					filActCfg = (HiFilActCfg) cnlActCfgMap.get(monFileCfg
							.getSysCnlKey());
				}

				// A server code and a transaction code are both required before notifying.
				if ((filActCfg == null)
						|| (StringUtils.isEmpty(filActCfg.getSvrCode()))
						|| (StringUtils.isEmpty(filActCfg.getTxnCode()))) {
					if (log.isInfoEnabled()) {
						log.info("cycleFilNotify: no action info for "
								+ monFileCfg.getSysBusCnlKey() + " | "
								+ monFileCfg.getSysCnlKey());
					}
					continue;
				}
				if (monFileCfg.getMonSts() == HiFILConstants.STS_MON_FAIL) {
					// Failed monitors send nothing but still count as 0, so their NOTIFY_FLAG is
					// set too.
					nRet = 0;
				} else {
					HiMakeETFMsg newMsg = new HiMakeETFMsg(monFileCfg, "");

					// The result from notifyToServer decides whether the flags below are written.
					nRet = HiNotify.notifyToServer(ctx, newMsg.getMsgData(),
							filActCfg);
				}

				if (nRet == 0) {
					// For name-match FIL monitors, empties the new-file list written by
					// CycleFilActions and stamps CTL_ACTTM before the flag is set.
					if ((monFileCfg.getFilMatch() == HiFileDefine.FIL_NAME_MATCH)
							&& (monFileCfg.getMonType()
									.equalsIgnoreCase(HiFILConstants.MON_TYP_FIL))) {
						fields = "LCL_TMPLIST=''," + "CTL_ACTTM='"
								+ new Date().getTime() + "' ";
						sqlWhere = " MON_FNO='" + monFileCfg.getMonCfgNo()
								+ "'";

						nRet = HiDbCfgUtils.updateTableData(ctx, "FILTCTLPRA",
								fields, sqlWhere);

						fields = "NOTIFY_FLAG='"
								+ HiFILConstants.NOTIFY_SEND_OK + "' ";
					} else {
						fields = "NOTIFY_FLAG='"
								+ HiFILConstants.NOTIFY_SEND_OK + "'";
					}

					sqlWhere = " MON_NO='" + monFileCfg.getMonCfgNo() + "'";

					nRet = HiDbCfgUtils.updateTableData(ctx, "FILTMONCFG",
							fields, sqlWhere);
				}
			} catch (Exception e) {
				if (log.isInfoEnabled())
					log.info("CycleFilNotify " + new Date() + " Error:" + e);
			}
		}

		// Clears the maps built for this call.
		if (cnlActCfgMap != null)
			cnlActCfgMap.clear();
		cnlActCfgMap = null;

		if (sysActMap != null)
			sysActMap.clear();
		sysActMap = null;

		if (monFilCfgMap != null) {
			monFilCfgMap.clear();
		}
		monFilCfgMap = null;

		return 0;
	}

	/**
	 * Doubles single quotes for use inside SQL string literals, e.g. "a'b|" becomes "a''b|";
	 * StringUtils.replace returns null for null input.
	 */
	private static String escapeLiteral(String value) {
		return StringUtils.replace(value, "'", "''");
	}

}
