/*
 * Holds one operation configuration record as a set of string fields. Every setter stores an empty
 * string in place of null, so a field reads back null only if its setter was never called.
 * getCnlKey builds a bracketed key from sysCnl and busCnl, and toString renders every field for
 * logging.
 */
package com.brinofen.fil.entity;

/**
 * 操作配置表实体类
 *
 */
public class HiFilActCfg {
	private String actCfgNo;
	private String sysCnl;
	private String busCnl;
	private String actNm;
	private String actTyp;
	private String srnNm;
	private String oIp;
	private String oPort;
	private String svrCode;
	private String txnCode;
	private String tmSmp;
	
	public String getActCfgNo() {
		return actCfgNo;
	}
	public void setActCfgNo(String actCfgNo) {
		// Each setter in this class uses the same rule: a null argument is stored as an empty
		// string.
		this.actCfgNo = (actCfgNo==null)?"":actCfgNo;
	}
	public String getSysCnl() {
		return sysCnl;
	}
	public void setSysCnl(String sysCnl) {
		this.sysCnl = (sysCnl==null)?"":sysCnl;
	}
	public String getBusCnl() {
		return busCnl;
	}
	public void setBusCnl(String busCnl) {
		this.busCnl = (busCnl==null)?"":busCnl;
	}
	public String getActNm() {
		return actNm;
	}
	public void setActNm(String actNm) {
		this.actNm = (actNm==null)?"":actNm;
	}
	public String getActTyp() {
		return actTyp;
	}
	public void setActTyp(String actTyp) {
		this.actTyp = (actTyp==null)?"":actTyp;
	}
	public String getSrnNm() {
		return srnNm;
	}
	public void setSrnNm(String srnNm) {
		this.srnNm = (srnNm==null)?"":srnNm;
	}
	public String getoIp() {
		return oIp;
	}
	public void setoIp(String oIp) {
		this.oIp = (oIp==null)?"":oIp;
	}
	public String getoPort() {
		return oPort;
	}
	public void setoPort(String oPort) {
		this.oPort = (oPort==null)?"":oPort;
	}
	public String getSvrCode() {
		return svrCode;
	}
	public void setSvrCode(String svrCode) {
		this.svrCode = (svrCode==null)?"":svrCode;
	}
	public String getTxnCode() {
		return txnCode;
	}
	public void setTxnCode(String txnCode) {
		this.txnCode = (txnCode==null)?"":txnCode;
	}
	public String getTmSmp() {
		return tmSmp;
	}
	/**
	 * toString labels this field updTm.
	 */
	public void setTmSmp(String tmSmp) {
		this.tmSmp = (tmSmp==null)?"":tmSmp;
	}
	
	/**
	 * Builds the key from the current values. For example, sysCnl "A" and busCnl "B" give
	 * "[SYS_CNL=A][BUS_CNL=B]". If either setter was never called, that part appears as the text
	 * "null", because string concatenation prints a null field that way.
	 */
	public String getCnlKey(){
		String actKey = "[SYS_CNL=" + sysCnl + "]"
				+ "[BUS_CNL=" + busCnl + "]";
		return actKey;
	}
	
	@Override
	public String toString() {
		// Covers all eleven fields, though not in the order they are declared.
		return "HiFilActCfg [actCfgNo=" + actCfgNo + ", actNm=" + actNm
				+ ", acttyp=" + actTyp + ", busCnl=" + busCnl + ", oIp=" + oIp
				+ ", oPort=" + oPort + ", srnNm=" + srnNm + ", svrCode="
				+ svrCode + ", sysCnl=" + sysCnl + ", txnCode=" + txnCode
				+ ", updTm=" + tmSmp + "]";
	}
	
	
}
