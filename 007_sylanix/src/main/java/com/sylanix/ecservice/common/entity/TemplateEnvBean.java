/*
 * Tracks per-render state for FreeMarker page generation as a tree of beans stored in the
 * Environment. Child beans link to a parent and share the root's data map through getMapData.
 * Lowering the cache time or disabling caching on a child propagates upward, so the root ends up
 * with the strictest settings. getEnvCache serves values from the shared map first and otherwise
 * loads them through getCache.
 */
package com.sylanix.ecservice.common.entity;

import com.sylanix.ecservice.common.ECMap;
import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.rdp.common.service.RDPUtil;

import freemarker.core.Environment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 模板解析过程中的环境配置信息
 */
public class TemplateEnvBean extends ECBaseBean{
	/**
	 * 存储页面静态化过程需要的数据
	 */
	private Map<String,Object> mapData=new HashMap<String, Object>();
	

	/**
	 * 获得对象在父对象上存储的数据
	 * @return
	 */
	public Map<String,Object> getMapData() {
		// Walks up to the root, so every bean in a tree reads and writes the same map. A child's
		// own mapData is not returned while it has a parent.
		if(parent!=null){
			return parent.getMapData();
		}else{
			return mapData;
		}		
	}


	/**
	 * 获得缓存时间
	 * @return
	 */
	public int getCacheTime() {
		return cacheTime;
	}


	/**
	 * 设置缓存时间（秒），只保留较小的值，并传递给父对象
	 * @param cacheTime
	 */
	public void setCacheTime(int cacheTime) {
		// Keeps the minimum seen. Starting at 60, a call with 30 gives 30 and a later call with
		// 120 leaves 30. The reduced value is passed up only for positive arguments, so 0 or a
		// negative number lowers this bean alone.
		if(cacheTime<this.cacheTime){
			this.cacheTime = cacheTime;
		}
		if(cacheTime>0&&parent!=null){
			parent.setCacheTime(this.cacheTime);
		}
	}


	/**
	 * Starts true and can only be set false; see setCanCache.
	 */
	private boolean canCache=true;
	
	private String cookieValue=null;

	private TemplateEnvBean parent=null;
	
	/**
	 * Defaults to 60 seconds, and setCacheTime only lowers it, so larger values never take effect.
	 */
	private int cacheTime=60;

	private List<TemplateEnvBean> lisChild =new ArrayList<TemplateEnvBean>();
		
	public static void setEnvironmentBean(Environment env,TemplateEnvBean templateEnvBean){
		try {
			// Exceptions are printed rather than thrown, so callers cannot tell whether storing
			// succeeded.
			env.__setitem__("__RDPEC_TEMPLATEENV", templateEnvBean);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	public static TemplateEnvBean getEnvironmentBean(Environment env){
		TemplateEnvBean templateEnvBean=null;
		try {
			// Returns null when nothing is stored, the lookup throws, or the stored item is not a
			// TemplateEnvBean.
			templateEnvBean=(TemplateEnvBean)env.__getitem__("__RDPEC_TEMPLATEENV");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return templateEnvBean;
	}
	
	/**
	 * Does nothing when the environment holds no bean.
	 */
	public static void setCacheTime(Environment env,int cacheTime){
		TemplateEnvBean templateEnvBean=getEnvironmentBean(env);
		if(templateEnvBean!=null){
			templateEnvBean.setCacheTime(cacheTime);
		}		
	}
	
	public static void setEnvCanCache(Environment env,boolean bCanCache){
		TemplateEnvBean templateEnvBean=getEnvironmentBean(env);
		if(templateEnvBean!=null){
			templateEnvBean.setCanCache(bCanCache);
		}		
	}
	
	public static TemplateEnvBean createTemplateEnvBean(String strCookieValue){
		// A null cookie becomes "", so getCookieValue on beans made here never returns null.
		if(strCookieValue==null){
			strCookieValue="";
		}
		TemplateEnvBean templateEnvBean=new TemplateEnvBean();
		templateEnvBean.setCookieValue(strCookieValue);		
		return templateEnvBean;
	}
	
	/**
	 * 根据环境变量创建当前环境变量
	 * @param env
	 * @return
	 */
	public static TemplateEnvBean createTemplateEnvBean(Environment env){
		TemplateEnvBean templateEnvBean=null;
		// The new bean becomes a child of the environment's current bean and copies its cookie. It
		// is not stored in the environment, so callers must use setEnvironmentBean for it to
		// become current.
		if(env==null){
			templateEnvBean=new TemplateEnvBean();
		}else{
			templateEnvBean=new TemplateEnvBean();
			TemplateEnvBean parentTemplateEnvBean=TemplateEnvBean.getEnvironmentBean(env);
			if(parentTemplateEnvBean!=null){
				parentTemplateEnvBean.addChild(templateEnvBean);
				templateEnvBean.setCookieValue(parentTemplateEnvBean.getCookieValue());
			}			
		}		
		return templateEnvBean;
	}

	/**
	 * @return the cookieValue
	 */
	public String getCookieValue() {
		return cookieValue;
	}
	
	public void setCookieValue(String strCookieValue){
		this.cookieValue=strCookieValue;
	}
	
	public void addChild(TemplateEnvBean templateEnvBean){
		// Sets the child's parent link, which redirects the child's getMapData, setCacheTime and
		// setCanCache to this bean.
		templateEnvBean.parent=this;
		lisChild.add(templateEnvBean);
	}
	
	public Object getEnvCache(String cacheId){
		
		Map<String,Object> theMapData=this.getMapData();
		Object objReturn=theMapData.get(cacheId);
		// On a miss the value comes from getCache. An ECMap result is passed through copy into a
		// fresh ECMap, and that fresh map is what is stored and returned. Null results are not
		// stored, so a miss repeats the getCache call next time.
		if(objReturn==null){
			objReturn=this.getCache(cacheId);
			if(objReturn instanceof ECMap){
				ECMap newECMap=new ECMap();
				newECMap.copy((ECMap)objReturn);
				objReturn=newECMap;
			}
			if(objReturn!=null){
				theMapData.put(cacheId, objReturn);
			}
		}
		
		return objReturn;
	}
	
	public void setCanCache(boolean bCanCache){
		// Calls with true do nothing; false is recorded here and on every ancestor up to the root.
		if(bCanCache==false){
			this.canCache=bCanCache;
		}
		if(bCanCache==false&&parent!=null){
			parent.setCanCache(bCanCache);
		}
	}
	
	public boolean canCache(){
		// Setting the system config "ec.page.cache" to "false" turns caching off regardless of
		// this bean's flag.
		if("false".equals(RDPUtil.getSysConfig("ec.page.cache"))){
			return false;
		}
		return canCache;
	}
	
	@Override
	public String toString(){
		return "";
	}


	public void flush() {
		// Clears only this bean's own map, which for a child with a parent is not the map
		// getMapData returns.
		mapData.clear();		
	}
}
