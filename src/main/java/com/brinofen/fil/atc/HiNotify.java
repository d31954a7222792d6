/*
 * Sends notification data to other services by three routes. notifyToServer puts the data in the
 * context's current message. It calls a third-party service when the action config has both an
 * outbound IP and port, and a local service otherwise. sendJmsMessage builds a new request message
 * with timing and trace head items and passes it to a shared static JMS helper, which is created
 * lazily from context parameters. notifySvr calls a local service named by context parameters.
 */
package com.brinofen.fil.atc;

import com.brinofen.atc.HiCallOut;
import com.brinofen.exception.HiException;
import com.brinofen.fil.HiFILMessageCode;
import com.brinofen.fil.entity.HiFilActCfg;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.util.HiJMSHelper;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class HiNotify {

	public static HiJMSHelper jmsHelper = null;

	/**
	 * 异步通知(利用交易引擎的通讯机制) 发送
	 * 
	 * @param ctx
	 * @param etfData
	 * @param actCfg
	 * @return
	 */
	public static int notifyToServer(HiMessageContext ctx, HiETF etfData, HiFilActCfg actCfg) {
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		// Stays -1 when a HiException is caught, because the callout result is then never
		// assigned.
		int nRet = -1;
		try {
			HiMessage message = ctx.getCurrentMsg();
			// Replaces the body of the caller's current message, so that message carries etfData
			// from here on.
			message.setBody(etfData);

			if (log.isDebugEnabled())
				log.debug("notifyToServer : " + etfData.toString());

			HiATLParam argsMap = new HiATLParam();

			boolean isOutMsg = false;
			// Both outbound fields must be non-empty; if only one is set, the call falls back to
			// the local route.
			if (!StringUtils.isEmpty(actCfg.getoIp())
					&& !StringUtils.isEmpty(actCfg.getoPort())) {

				message.setHeadItem("OIP", actCfg.getoIp());
				message.setHeadItem("OPT", actCfg.getoPort());
				String sRn = actCfg.getSrnNm();
				argsMap.put("Srn", sRn);
				isOutMsg = true;

			}

			argsMap.put("ObjSvr", actCfg.getSvrCode());
			log.info("notifyToServer: " + " " + message.toString());

			// The transaction code goes under a different key for each route: HTxnCd for
			// third-party calls and TxnCod for local ones.
			if (isOutMsg) {
				argsMap.put("HTxnCd", actCfg.getTxnCode());
				nRet = HiCallOut.CallThirdService(argsMap, ctx);
			} else {
				argsMap.put("TxnCod", actCfg.getTxnCode());
				nRet = HiCallOut.CallLocal(argsMap, ctx);
			}

			log.info("notifyToServer: ret = " + nRet + "  map: "
					+ argsMap.toMap().toString());

		} catch (HiException e) {
			if (log.isInfoEnabled())
				log.info("notifyToServer err : " + e);
		}

		return nRet;
	}

	// 发送jms协议数据信息
	public static synchronized int sendJmsMessage(HiMessageContext ctx, HiETF etfData,
			String objSvr, String strTxncod, int timeOut, String strTrace) {
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		// A separate context and message leave the caller's current message untouched; the
		// caller's context only supplies logging and queue parameters.
		HiMessageContext jmsCtx = new HiMessageContext();
		HiMessage message = new HiMessage(objSvr, "PLTIN0");
		jmsCtx.setCurrentMsg(message);

		int nRet = -1;
		try {
			message.setBody(etfData);

			String strTxnDataType = "text/etf";
			message.setHeadItem("SCH", "rq");
			message.setHeadItem("ECT", strTxnDataType);
			message.setHeadItem("STC", strTxncod);
			message.setHeadItem("STF", strTrace);
			long l = new Date().getTime();
			message.setHeadItem("STM", l);
			// Expiry is the send time plus timeOut, in milliseconds; for example, STM 1000 with
			// timeOut 30000 gives ETM 31000.
			message.setHeadItem("ETM", l + timeOut);
			message.setHeadItem("NTF", "1");
			message.setType("PLTIN0");
			if (StringUtils.isNotEmpty(objSvr)) {
				message.setHeadItem("SDT", objSvr);
			}
			if (log.isInfoEnabled())
				log.info("sendJmsMessage: EFTDATA (" + message.toString() + ")");

			// The helper is static and shared by all calls. It is kept only when both queue
			// parameters are non-empty and it initializes, and otherwise stays null so a later call
			// tries again.
			if (jmsHelper == null) {
				if (log.isInfoEnabled()) {
					log.info("sendJmsMessage : create jms handler !");
				}
				String factoryName = (String) ctx.getPara("_QUEUE_FACTORY");
				String queueName = (String) ctx.getPara("_QUEUE");

				if (StringUtils.isNotEmpty(factoryName)
						&& StringUtils.isNotEmpty(queueName)) {
					HiJMSHelper helper = new HiJMSHelper();
					helper.initialize(factoryName, queueName);
					jmsHelper = helper;
				}
			}
			if (jmsHelper != null) {
				jmsHelper.sendMessage(jmsCtx);
			} else {
				if (log.isInfoEnabled()) {
					log.info("sendJmsMessage : Jms Handler is null !");
				}
			}

			// Returns 0 even when no helper exists and nothing was sent.
			nRet = 0;
		} catch (HiException e) {
			if (log.isInfoEnabled())
				log.info("sendJmsMessage Error :" + e.getLocalizedMessage());
			log.info("stacktrace:" + e);
			e.printStackTrace();

			// Only the send-error code discards the helper, so the next call builds a new one.
			if (e.getCode().equals(HiFILMessageCode.FIL_JMS_SENDERR)) {
				jmsHelper = null;
			}
		}

		return nRet;
	}

	public static int notifySvr(HiMessageContext ctx, HiETF data)
			throws HiException {

		Logger log = HiLog.getLogger(ctx.getCurrentMsg());

		HiMessage msg = ctx.getCurrentMsg();
		msg.setBody(data);

		HiATLParam argsMap = new HiATLParam();
		String sNtcCode = (String) ctx.getPara("NTC_OUT");
		String sNtcSvr = (String) ctx.getPara("NTC_SVR");
		argsMap.put("TxnCod", sNtcCode);
		argsMap.put("ObjSvr", sNtcSvr);

		if (log.isDebugEnabled()) {
			log.debug("notifySvr: " + ctx.toString());
		}
		return HiCallOut.CallLocal(argsMap, ctx);

	}

}
