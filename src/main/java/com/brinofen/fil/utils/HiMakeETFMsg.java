/*
 * Builds an HiETF message describing one file-monitor configuration, which callers read back
 * through getMsgData. The constructor does all the work: it copies the configuration's common
 * fields and joins its file control entries into pipe-separated lists. It then adds one group of
 * extra fields chosen by oprType. The private helpers at the end look keys up in mapInfo.
 */
package com.brinofen.fil.utils;

import com.brinofen.exception.HiException;
import com.brinofen.fil.HiFILConstants;
import com.brinofen.fil.HiFILMessageCode;
import com.brinofen.fil.entity.HiFilCtlPra;
import com.brinofen.fil.entity.HiFilMonCfg;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class HiMakeETFMsg {
	private  HashMap<String, String> mapInfo;
	private  HiETF data = null;
	
	/**
	 * oprType selects the message shape: empty means a notification whose source names come from
	 * each entry's match pattern or local name; GET or PUT adds transfer connection fields; the
	 * file type adds nothing more; anything else adds the file-server count and merge fields.
	 */
	public HiMakeETFMsg(HiFilMonCfg monFilCfg,String oprType)
	{
		data = HiETFFactory.createETF();
		data.addNode("MON_NO", monFilCfg.getMonCfgNo());//监控配置号
		data.addNode("MSG_TYP",monFilCfg.getMonType());//消息类型
		data.addNode("FIL_TYP",monFilCfg.getFilType());//文件类型
		data.addNode("MON_DESC",monFilCfg.getMonDesc());//配置描述
		data.addNode("SYS_CNL",monFilCfg.getSysCnl());//系统渠道
		data.addNode("BUS_CNL",monFilCfg.getBusCnl());//业务渠道
		data.addNode("MON_STS", String.valueOf(monFilCfg.getMonSts()));//配置状态
		data.addNode("OPR_MTH",monFilCfg.getOprMth());//操作方法
		
		//是否放在队列里面
		data.addNode("PUT_FLG", HiFILConstants.PUT_OUT_NO);
		data.addNode("FIL_MATCH", String.valueOf(monFilCfg.getFilMatch()));

		// Accumulators for the loop below; notifySrcFiles is filled only when oprType is empty and
		// keeps a trailing pipe, e.g. "a|b|".
		String strFiles = "";
		String temp = "";
		String notifySrcFiles = "";
		String strExtCnt = "";
		String tmpExt = "";
		String fileList = "";
		
		HiFilCtlPra filCtlPra = null;
		ArrayList<HiFilCtlPra> filCtlPraList = monFilCfg.getFilCtlPraList();
		// Null entries are skipped. After the first entry, a name is joined only if it is
		// non-empty, and its extension count is then joined even when empty: names "a","b" with
		// counts "1","" give "a|b" and "1|".
		for (int i = 0; i < filCtlPraList.size(); i++)
		{
			filCtlPra= filCtlPraList.get(i);
			if(filCtlPra!=null){
			    if(StringUtils.isEmpty(oprType)){
			        temp = filCtlPra.getLclTmpList();
			        if(monFilCfg.getFilMatch()==HiFileDefine.FIL_NAME_MATCH){
			            notifySrcFiles+=filCtlPra.getLclMatch()+"|";
			        }
			        else
			        {
			            notifySrcFiles+=filCtlPra.getLclNm()+"|";
			        }
			    }
			    else {
			        if(monFilCfg.getFilMatch()==HiFileDefine.FIL_NAME_MATCH){
    			        temp = filCtlPra.getLclMatch();
    			        // fileList is overwritten for each entry, so the last non-null entry's
    			        // list is the one sent.
    			        fileList = filCtlPra.getLclFilList();
    			    }
    			    else
    	            {
    	                temp = filCtlPra.getLclNm();
    	            }
			    }
				tmpExt = filCtlPra.getLclExtCnt();
				if(i == 0)
				{
					if(temp.length()>0)
						strFiles += temp;
					if(tmpExt.length()>0)
						strExtCnt += tmpExt;
				}
				else
				{
					if(temp.length() > 0)
					{
						strFiles+= ("|" + temp);
						strExtCnt += ("|" + tmpExt);						
					}

				}
			}
		}
		data.addNode("FIL_NM", strFiles);
		// Only one of LCL_NM and LCL_MATCH carries the list, picked by the match mode; the other
		// is set to empty.
		if(monFilCfg.getFilMatch() == HiFileDefine.FIL_NAME_MATCH)
		{
			data.addNode("LCL_NM", "");
			if(StringUtils.isEmpty(oprType)){
			    data.addNode("LCL_MATCH", notifySrcFiles);
			}
			else
				data.addNode("LCL_MATCH", strFiles);
		}
		else
		{
			data.addNode("LCL_MATCH", "");
			if(StringUtils.isEmpty(oprType)){
                data.addNode("LCL_NM", notifySrcFiles);
            }
			else
				data.addNode("LCL_NM", strFiles);
		}

		// GET and PUT compare ignoring case, while the file type compares exactly; a null or empty
		// oprType falls through to the file-server branch.
		if (HiFILConstants.MON_TYP_GET.equalsIgnoreCase(oprType) || HiFILConstants.MON_TYP_PUT.equalsIgnoreCase(oprType)) {
    		data.addNode("SYS_TYP",HiFILConstants.SERVER_TYPE_APP);
    		data.addNode("LCL_DIR", monFilCfg.getLclDir());//本地目录
    		data.addNode("LCL_FILLIST", fileList);
            data.addNode("IS_ENCRYPT", String.valueOf(HiFILConstants.DISABLE_AUTH_ENCRYPT));//是否加密
    		data.addNode("ACT_TIMOUT", String.valueOf(monFilCfg.getFilTmOut()));//超时时间	
    		data.addNode("SVR_URL",monFilCfg.getSvrUrl());//服务器地址
    		data.addNode("USR_NM",monFilCfg.getUsrNm());//用户名密码
    		data.addNode("USR_PWD",monFilCfg.getUsrPwd());
    		data.addNode("OBJ_DIR",monFilCfg.getObjDir());//对象目录
    		data.addNode("OBJ_EXTDIR", monFilCfg.getObjExtDir());//拓展对象目录
		}
		else if(HiFILConstants.MON_TYP_FIL.equals(oprType))
		{
			
		}
		else
		{
			data.addNode("SYS_TYP",HiFILConstants.SERVER_TYPE_FIL);
			data.addNode("FIL_ALL_CNT", String.valueOf(monFilCfg.getFilAllCnt()));//文件必须全到期望数量
			data.addNode("FIL_MERGE",String.valueOf(monFilCfg.getFilMerge()));//合并文件
			// The merge name is sent only when the merge flag is exactly 1.
			if(monFilCfg.getFilMerge()==1)
				data.addNode("FIL_MERGENM",monFilCfg.getFilMergeNm());//合并文件名
			data.addNode("LCL_EXTCNT",strExtCnt);//拓展依赖来源的拓展名
		}

	}
	
	public HiETF getMsgData(){
		return data;
	}
	//将Map的接口变换成ETF
	private void AddMsg(String sKey, boolean isNull) throws HiException {
		// Adds the looked-up value as a new node under the MSG_ROOT child of data.
		data.getChildNode("MSG_ROOT").addNode(sKey, getMapExt(sKey, isNull));
	}

	/**
	 * Returns the mapped value for a present key, null for an absent key when isNull is true, and
	 * otherwise throws HiException with FIL_INVALID_MSGDATA naming the key.
	 */
	private String getMapExt(String sKey, boolean isNull) throws HiException {
		if (mapInfo.containsKey(sKey)) {
			return mapInfo.get(sKey);
		} else if (isNull) {
			return null;
		} else {
			throw new HiException(HiFILMessageCode.FIL_INVALID_MSGDATA,sKey);
		}
	}
}
