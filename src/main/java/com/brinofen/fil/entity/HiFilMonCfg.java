/*
 * Holds one file-monitoring configuration together with the HiFilCtlPra control entries that
 * belong to it. Every setter stores its argument exactly as given, with no null mapping. Two key
 * builders format the channel fields in the same bracketed style as HiFilActCfg.getCnlKey, so keys
 * produced by both classes can be compared directly.
 */
package com.brinofen.fil.entity;

import java.util.ArrayList;

/**
 * 监文件控配置表实体类
 *
 */
public class HiFilMonCfg {
	private String monCfgNo;
	private String monType;
	private String monDesc;
	private String sysCnl;
	private String busCnl;
	private String filType;
	private String oprMth;
	/**
	 * The int fields default to 0 until their setters run.
	 */
	private int oprPriority;
	private int oprFlag;
	private int filAllCnt;
	private int filNowCnt;
	private int filMatch;
	private int filBak;
	private int filTmOut;
	private String lclDir;
	private int filMerge;
	private String filMergeNm;
	private int notifyFlag;
	private int monSts;
	private String monKey;
	private String svrUrl;
	private String usrNm;
	private String usrPwd;
	private String objDir;
	private String objExtDir;
	private String monRegTm;
	
	/**
	 * 系统日期
	 */
	private String sysDt;
	
	/**
	 * 监控控制参数信息
	 * 
	 */
	private ArrayList<HiFilCtlPra> filCtlPraList =new ArrayList<HiFilCtlPra>();

	/**
	 * Starts as an empty list, so this returns non-null unless setFilCtlPraList was given null. It
	 * returns the held list itself, so entries a caller adds or removes change this configuration.
	 */
	public ArrayList<HiFilCtlPra> getFilCtlPraList() {
		return filCtlPraList;
	}

	/**
	 * Replaces the list reference rather than copying the entries, so this object and the caller
	 * then share one list.
	 */
	public void setFilCtlPraList(ArrayList<HiFilCtlPra> filCtlPraList) {
		this.filCtlPraList = filCtlPraList;
	}

	public String getMonCfgNo() {
		return monCfgNo;
	}

	public void setMonCfgNo(String monCfgNo) {
		this.monCfgNo = monCfgNo;
	}

	public String getMonType() {
		return monType;
	}

	public void setMonType(String monType) {
		this.monType = monType;
	}

	public int getFilMatch() {
		return filMatch;
	}

	/**
	 * The parameter name differs from the field, but the value goes into filMatch.
	 */
	public void setFilMatch(int fileMatch) {
		this.filMatch = fileMatch;
	}

	public String getMonDesc() {
		return monDesc;
	}

	public void setMonDesc(String monDesc) {
		this.monDesc = monDesc;
	}

	public String getSysCnl() {
		return sysCnl;
	}

	public void setSysCnl(String sysCnl) {
		this.sysCnl = sysCnl;
	}

	public String getBusCnl() {
		return busCnl;
	}

	public void setBusCnl(String busCnl) {
		this.busCnl = busCnl;
	}

	public String getFilType() {
		return filType;
	}

	public void setFilType(String filType) {
		this.filType = filType;
	}

	public String getOprMth() {
		return oprMth;
	}

	public void setOprMth(String oprMth) {
		this.oprMth = oprMth;
	}

	public int getOprPriority() {
		return oprPriority;
	}

	public void setOprPriority(int oprPriority) {
		this.oprPriority = oprPriority;
	}

	public int getOprFlag() {
		return oprFlag;
	}

	public void setOprFlag(int oprFlag) {
		this.oprFlag = oprFlag;
	}

	public int getFilAllCnt() {
		return filAllCnt;
	}

	public void setFilAllCnt(int filAllCnt) {
		this.filAllCnt = filAllCnt;
	}

	public int getFilNowCnt() {
		return filNowCnt;
	}

	public void setFilNowCnt(int filNowCnt) {
		this.filNowCnt = filNowCnt;
	}

	public int getFilBak() {
		return filBak;
	}

	public void setFilBak(int filBak) {
		this.filBak = filBak;
	}

	public int getFilMerge() {
		return filMerge;
	}

	public void setFilMerge(int filMerge) {
		this.filMerge = filMerge;
	}

	public String getFilMergeNm() {
		return filMergeNm;
	}

	public void setFilMergeNm(String filMergeNm) {
		this.filMergeNm = filMergeNm;
	}

	public int getNotifyFlag() {
		return notifyFlag;
	}

	public void setNotifyFlag(int notifyFlag) {
		this.notifyFlag = notifyFlag;
	}

	public int getMonSts() {
		return monSts;
	}

	public void setMonSts(int monSts) {
		this.monSts = monSts;
	}

	public String getMonKey() {
		return monKey;
	}

	public void setMonKey(String monKey) {
		this.monKey = monKey;
	}

	public String getSvrUrl() {
		return svrUrl;
	}

	public void setSvrUrl(String svrUrl) {
		this.svrUrl = svrUrl;
	}

	public String getUsrNm() {
		return usrNm;
	}

	public void setUsrNm(String usrNm) {
		this.usrNm = usrNm;
	}

	public String getUsrPwd() {
		return usrPwd;
	}

	public void setUsrPwd(String usrPwd) {
		this.usrPwd = usrPwd;
	}

	public String getObjDir() {
		return objDir;
	}

	public void setObjDir(String objDir) {
		this.objDir = objDir;
	}

	public String getObjExtDir() {
		return objExtDir;
	}

	public void setObjExtDir(String objExtDir) {
		this.objExtDir = objExtDir;
	}

	public String getMonRegTm() {
		return monRegTm;
	}

	public void setMonRegTm(String monRegTm) {
		this.monRegTm = monRegTm;
	}
	
	/**
	 * Uses the same format as HiFilActCfg.getCnlKey. For example, sysCnl "A" with busCnl "B" gives
	 * "[SYS_CNL=A][BUS_CNL=B]"; a null busCnl prints as "null".
	 */
	public String getSysBusCnlKey(){
		String actKey = "[SYS_CNL=" + sysCnl + "]"
				+ "[BUS_CNL=" + busCnl + "]";
		return actKey;
	}
	
	/**
	 * Always leaves the bus part empty: sysCnl "A" gives "[SYS_CNL=A][BUS_CNL=]". This equals
	 * HiFilActCfg.getCnlKey for an action configuration whose busCnl was set to null or to an
	 * empty string, because that setter stores null as an empty string.
	 */
	public String getSysCnlKey(){
		String actKey = "[SYS_CNL=" + sysCnl + "]"
				+ "[BUS_CNL=]";
		return actKey;
	}
	
	/**
	 * 文件处理超时间隔，单位为分钟。判断一个文件是否挂死
	 */
	public int getFilTmOut() {
		return filTmOut;
	}

	public void setFilTmOut(int filTmOut) {
		this.filTmOut = filTmOut;
	}

	/**
	 * 本地文件目录 特殊需要，用于存放某些间隔产生的文件。入rmt目录下可能存在多种间隔放的文件，设置本目录后，数据会先放本目录，再移入本地目录
	 */
	public String getLclDir() {
		return lclDir;
	}

	public void setLclDir(String lclDir) {
		this.lclDir = lclDir;
	}

	public String getSysDt() {
		return sysDt;
	}

	public void setSysDt(String sysDt) {
		this.sysDt = sysDt;
	}

	@Override
	public String toString() {
		// Renders filCtlPraList through ArrayList.toString, which calls HiFilCtlPra.toString for
		// each entry, so the output grows with the number of control entries.
		return "HiFilMonCfg [busCnl=" + busCnl + ", filAllCnt=" + filAllCnt
				+ ", filBak=" + filBak + ", filCtlPraList=" + filCtlPraList
				+ ", filMatch=" + filMatch + ", filMerge=" + filMerge
				+ ", filMergeNm=" + filMergeNm + ", filNowCnt=" + filNowCnt
				+ ", filTmOut=" + filTmOut + ", filType=" + filType
				+ ", lclDir=" + lclDir + ", monCfgNo=" + monCfgNo
				+ ", monDesc=" + monDesc + ", monKey=" + monKey
				+ ", monRegTm=" + monRegTm + ", monSts=" + monSts
				+ ", monType=" + monType + ", notifyFlag=" + notifyFlag
				+ ", objDir=" + objDir + ", objExtDir=" + objExtDir
				+ ", oprFlag=" + oprFlag + ", oprMth=" + oprMth
				+ ", oprPriority=" + oprPriority + ", svrUrl=" + svrUrl
				+ ", sysCnl=" + sysCnl + ", sysDt=" + sysDt + ", usrNm="
				+ usrNm + ", usrPwd=" + usrPwd + "]";
	}
	
}
