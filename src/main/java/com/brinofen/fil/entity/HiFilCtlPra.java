/*
 * Holds the control parameters for one monitored local file entry; monCfgNo ties it to the
 * HiFilMonCfg that carries it in its list. Only the lclDir, lclMatch, lclExtCnt and ctlDesc
 * setters map null to an empty string, and getLclFilList maps null when read, so the other string
 * fields can still hold null. getIsProcTimeOut compares the activation time plus the interval with
 * a time the caller supplies.
 */
package com.brinofen.fil.entity;

/**
 * 监控控制参数信息
 * 
 * 
 */
public class HiFilCtlPra {
	/**
	 * 监控配置编号
	 */
	private String monCfgNo;	//必须和HiFilMonCfg中监控配置编号一致
	/**
	 * 记录被注册时间
	 */
	private String regTm;
	/**
	 * 本地文件所在目录
	 */
	private String lclDir;
	/**
	 * 本地文件名称 *.*：所有文件
	 */
	private String lclNm;
	/**
	 * 本地文件匹配方式 0：完全匹配 1：模糊匹配 2：正则匹配
	 */
	private String lclMatch;
	/**
	 * 是否压缩标志 Y：是 N：否
	 */
	private String lclTdFlag;
	/**
	 * 本地文件列表 Y：记录列表文件 N：不记录列表文件
	 */
	private String lclFilList;
	/**
	 * 本地临时目录 无(NULL)：不需要记录临时目录 ：临时数据目录
	 */
	private String lclTmpList;
	/**
	 * 本地文件结束符
	 */
	private String lclExtCnt;
	/**
	 * 控制激活时间， 记录控制被激活时间
	 */
	private long ctlActTm;
	/**
	 * 控制间隔时间 用于判断从控制被激活到最新时间之间是否队列处理超时判断标准：最新时间>最新激活时间+控制间隔 则认为队列处理超时其他情况认为控制在队列可控范围内。如果超时，则可通过标准告诉监控，控制是否可重置
	 */
	private int ctlInterval;
	/**
	 * 控制处理标识 0：未设置 1：正在使用中 2：以使用已结束
	 */
	private int ctlProc;
	/**
	 * 控制失败数 该活动文件向上推送的最大允许失败文件数 也就是向上推送时设置的ACT_FAILS参数值 初始化默认为0
	 */
	private int ctlFails;
	/**
	 * 控制最大数 该活动文件向上推送的最大允许数量 也就是向上推送时设置的ACT_MAX参数值 初始化默认为0
	 */
	private int ctlMax;
	/**
	 * 控制描述
	 */
	private String ctlDesc;
	
	/**
	 * 系统日期
	 */
	private String sysDt;
	
	/**
	 * Leaves every numeric field at 0 and every string field at null until its setter runs.
	 */
	public HiFilCtlPra() {
	}

	public String getMonCfgNo() {
		return monCfgNo;
	}

	public void setMonCfgNo(String monCfgNo) {
		this.monCfgNo = monCfgNo;
	}

	public String getRegTm() {
		return regTm;
	}

	/**
	 * toString labels this field insTm.
	 */
	public void setRegTm(String regTm) {
		this.regTm = regTm;
	}

	public String getLclDir() {
		return lclDir;
	}

	public void setLclDir(String lclDir) {
		this.lclDir = (lclDir==null)?"":lclDir;
	}

	public String getLclNm() {
		return lclNm;
	}

	public void setLclNm(String lclNm) {
		// Unlike the lclDir setter, this stores null as given; the same holds for lclTdFlag,
		// lclFilList, lclTmpList, regTm, monCfgNo and sysDt.
		this.lclNm = lclNm;
	}

	public String getLclMatch() {
		return lclMatch;
	}

	public void setLclMatch(String lclMatch) {
		this.lclMatch = (lclMatch==null)?"":lclMatch;
	}

	public String getLclTdFlag() {
		return lclTdFlag;
	}

	public void setLclTdFlag(String lclTdFlag) {
		this.lclTdFlag = lclTdFlag;
	}

	public String getLclFilList() {
		// Maps null to an empty string when read, so callers can compare the value without a null
		// check even though the setter keeps null.
		return lclFilList==null?"":lclFilList;
	}

	public void setLclFilList(String lclFilList) {
		this.lclFilList = lclFilList;
	}

	public String getLclTmpList() {
		return lclTmpList;
	}

	public void setLclTmpList(String lclTmpList) {
		this.lclTmpList = lclTmpList;
	}

	public long getCtlActTm() {
		return ctlActTm;
	}

	public void setCtlActTm(long ctlActTm) {
		this.ctlActTm = ctlActTm;
	}

	public int getCtlInterval() {
		return ctlInterval;
	}

	public void setCtlInterval(int ctlInterval) {
		this.ctlInterval = ctlInterval;
	}

	public int getCtlProc() {
		return ctlProc;
	}

	public void setCtlProc(int ctlProc) {
		this.ctlProc = ctlProc;
	}

	public int getCtlFails() {
		return ctlFails;
	}

	public void setCtlFails(int ctlFails) {
		this.ctlFails = ctlFails;
	}

	public int getCtlMax() {
		return ctlMax;
	}

	public void setCtlMax(int ctlMax) {
		this.ctlMax = ctlMax;
	}
	
	/**
	 * 判断监控器状态是否超时
	 * @param curTime
	 * @return 超时true,未超时false
	 */
	public boolean getIsProcTimeOut(long curTime){
		boolean bRet = false;
		// The check is strict. With ctlActTm 1000 and ctlInterval 500, a curTime of 1500 returns
		// false and 1501 returns true. The int interval widens to long before the addition, and
		// curTime must use the same unit as ctlActTm.
		if(ctlActTm + ctlInterval < curTime ){
			bRet = true;
		}
		return bRet;
	}

	public String getLclExtCnt() {
		return lclExtCnt;
	}

	public void setLclExtCnt(String lclExtCnt) {
		this.lclExtCnt = (lclExtCnt==null)?"":lclExtCnt;
	}

	public String getCtlDesc() {
		return ctlDesc;
	}

	public void setCtlDesc(String ctlDesc) {
		this.ctlDesc = (ctlDesc==null)?"":ctlDesc;
	}

	public String getSysDt() {
		return sysDt;
	}

	public void setSysDt(String sysDt) {
		this.sysDt = sysDt;
	}

	@Override
	public String toString() {
		// Prints regTm under the label insTm and leaves out sysDt.
		return "HiFilCtlPra [ctlActTm=" + ctlActTm + ", ctlDesc=" + ctlDesc
				+ ", ctlFails=" + ctlFails + ", ctlInterval=" + ctlInterval
				+ ", ctlMax=" + ctlMax + ", ctlProc=" + ctlProc + ", insTm="
				+ regTm + ", lclDir=" + lclDir + ", lclExtCnt="
				+ lclExtCnt + ", lclFilList=" + lclFilList + ", lclMatch="
				+ lclMatch + ", lclNm=" + lclNm + ", lclTdFlag=" + lclTdFlag
				+ ", lclTmpList=" + lclTmpList + ", monCfgNo=" + monCfgNo + "]";
	}

	
}
