/*
 * Gives beans shared helpers for reading request parameters sent as objects or as JSON text, for
 * caching through the cacheClient bean, and for login checks against the customer cache keyed by
 * the cookie value. Business and page cache keys hash in a data update time, so a new time sends
 * reads to fresh keys. The cacheClient helpers look up the client on each call and print and
 * swallow any exception, so readers get null instead of an exception.
 */
package com.sylanix.ecservice.common.base;

import com.sylanix.ecservice.common.ECContext;
import com.sylanix.ecservice.common.entity.CustomerInfo;
import com.sylanix.ecservice.common.entity.TemplateEnvBean;
import com.sylanix.ecservice.common.service.ServiceAreaDataService;
import com.sylanix.rdp.common.context.RDPContext;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.JSONUtil;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.common.util.ZipUtil;
import com.sylanix.rdp.memcached.CacheClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public abstract class ECBaseBean  {
	public final static String VIEWRETURN_SUC = "1";
	public final static String VIEWRETURN_NOWEB = "2";
	public final static String VIEWRETURN_NONAV = "3";
	public final static String VIEWRETURN_NOLOGIN = "4";
	/**
	 * Never returns null: a missing value, or one whose text is empty, gives "".
	 */
	protected String getParam(Map params,String key){
		Object value = params.get(key);
		if(value==null || StringUtils.isEmpty(value.toString()))
			value = "";
		return value.toString();
	}
	/**
	 * A string is parsed as a JSON object and its entries are copied into a new HashMap, and a Map
	 * is returned as is. Text the parser returns null for, other types and a missing key all give
	 * null.
	 */
	protected Map getMapParam(Map params,String key){
		Map mapReturn = null;
		Object value = params.get(key);
		if(value!=null){
			if(value instanceof String){
				JSONObject jObject = JSONUtil.getJSONObjectFromStr((String)value);
				if(jObject!=null){
					mapReturn = new HashMap();
					mapReturn.putAll(jObject);
				}
			}else if(value instanceof Map){
				mapReturn = (Map)value;
			}
		}
		return mapReturn;
	}
	/**
	 * Works like getMapParam for arrays: each JSON object element becomes a HashMap and other
	 * elements are added unchanged, e.g. [{"a":1},2] gives a map and 2. A List is returned as is,
	 * and anything else gives null.
	 */
	@SuppressWarnings("unchecked")
	protected List getListParam(Map params,String key){
		List lisReturn = null;
		Object value = params.get(key);
		if(value!=null){
			if(value instanceof String){
				JSONArray jArray = JSONUtil.getJSONArrayFromStr((String)value);
				if(jArray!=null){
					lisReturn = new ArrayList();
					for(int i=0;i<jArray.size();i++){
						Object object = jArray.get(i);
						if(object instanceof JSONObject){
							Map mapData = new HashMap();
							mapData.putAll((JSONObject)object);
							lisReturn.add(mapData);
						}else{
							lisReturn.add(object);
						}
					}
					return lisReturn;
				}
			}else if(value instanceof List){
				lisReturn = (List)value;
			}
		}
		return lisReturn;
	}
	public void saveCache(String cacheID,Object object){
		try {
			CacheClient cacheClient =  (CacheClient) RDPContext.getContext().getBean("cacheClient");
			cacheClient.save(cacheID, object);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	public void saveCache(String cacheID,Object object,long expireInSeconds){
		try {
			CacheClient cacheClient =  (CacheClient) RDPContext.getContext().getBean("cacheClient");
			cacheClient.save(cacheID, object,expireInSeconds);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	public List getCaches(List<String> listCacheId){
		List lisReturn = null;
		try {
			CacheClient cacheClient =  (CacheClient) RDPContext.getContext().getBean("cacheClient");
			lisReturn = cacheClient.gets(listCacheId);
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return lisReturn;
	}
	public Object getCache(String cacheID){
		Object object = null;
		try {
			CacheClient cacheClient =  (CacheClient) RDPContext.getContext().getBean("cacheClient");
			object = cacheClient.get(cacheID);
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return object;
	}
	
	public void delete(String cacheID){
		Object object = null;
		try {
			CacheClient cacheClient =  (CacheClient) RDPContext.getContext().getBean("cacheClient");
			cacheClient.delete(cacheID);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Falls back to a fixed early time when the environment has none, so keys built from it stay
	 * the same from call to call.
	 */
	public String getDataUpdateTime(TemplateEnvBean templateEnvBean){
		String strReturn = (String) templateEnvBean.getEnvCache("BIZDATA_UPDATETIME");
		if(StringUtil.isEmpty(strReturn)){
			strReturn = "1930-01-01 00:00:00";
		}
		return strReturn;
	}
	public void setDataUpdateTime(){
		saveCache("BIZDATA_UPDATETIME",StringUtil.getNowTime());
	}

	/**
	 * The key is the MD5 of the update time, "_" and the ID. getBusinessCache builds it the same
	 * way, so the two must keep the same format.
	 */
	public void saveBusinessCache(TemplateEnvBean templateEnvBean,String cacheID,Object object,long expireInSeconds){
		try {
			CacheClient cacheClient =  (CacheClient) RDPContext.getContext().getBean("cacheClient");
			String key = StringUtil.MD5(getDataUpdateTime(templateEnvBean)+"_"+cacheID);
			cacheClient.save(key, object,expireInSeconds);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	public Object getBusinessCache(TemplateEnvBean templateEnvBean,String cacheID){
		Object object = null;
		try {
			String key = StringUtil.MD5(getDataUpdateTime(templateEnvBean)+"_"+cacheID);
			CacheClient cacheClient =  (CacheClient) RDPContext.getContext().getBean("cacheClient");
			object = cacheClient.get(key);
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return object;
	}

	/**
	 * In development mode no page is read, so every page renders fresh. The key is "PAGE_" plus
	 * the MD5 of the update time and page ID joined with no separator, matching saveCacheHtml, and
	 * the stored bytes are compressed HTML.
	 */
	protected String getCacheHtml(TemplateEnvBean templateEnvBean,String strPageCacheId){
		String pageHtml = null;
		if(ECContext.isDevelop()){
			return null;
		}
		try {
			String cacheId = "PAGE_"+StringUtil.MD5(getDataUpdateTime(templateEnvBean)+strPageCacheId);
			byte[] zipHtml = (byte[]) this.getCache(cacheId);
			if(zipHtml!=null){
				pageHtml = ZipUtil.uncompress(zipHtml);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return pageHtml;
	}
	
	/**
	 * cacheTime is in minutes, e.g. 5 is saved for 300 seconds. Empty HTML or a cacheTime of zero
	 * or less stores nothing, and a compression failure is ignored.
	 */
	protected void saveCacheHtml(TemplateEnvBean templateEnvBean,String strPageCacheId,String strPageHtml,int cacheTime){
		if(ECContext.isDevelop()){
			return ;
		}
		if(StringUtil.isNotEmpty(strPageHtml) && cacheTime>0){
			try {
				String cacheId = "PAGE_"+StringUtil.MD5(getDataUpdateTime(templateEnvBean)+strPageCacheId);
				byte[] zipHtml = ZipUtil.compress(strPageHtml);
				this.saveCache(cacheId,zipHtml , cacheTime*60);
			} catch (IOException e) {}
		}
	}
	/**
	 * Prints epoch milliseconds only when nopublish is exactly "true".
	 */
	protected void printSystemTime(String nopublish,String logType){
		if("true".equals(nopublish))
			System.out.println(logType+":"+(new Date()).getTime());
	}
	/**
	 * Logged in means the customer cache holds an entry for this cookie value with a non-empty
	 * customer ID; an empty cookie value is never logged in.
	 */
	protected boolean checkLogin(String cookieValue){
		boolean isLogin = false;
		if(StringUtil.isEmpty(cookieValue))
			return false;
		CustomerInfo customerInfo = ECCustomerBean.getCustomerCache(cookieValue);
		if(customerInfo!=null && StringUtil.isNotEmpty(customerInfo.getCustomerId())){
			isLogin = true;
		}
		return isLogin;
	}
	/**
	 * Reads the cookie value under "COOKIE_VALUE", the name the session filter uses for its
	 * request attribute; a null map counts as not logged in.
	 */
	protected boolean checkLogin(Map params){
		if(params==null)
			return false;
		return checkLogin((String) params.get("COOKIE_VALUE"));
	}
	
	/**
	 * Reports "customer not login" through RDPUtil.messageBox when the check fails, and returns
	 * true once that call returns.
	 */
	protected boolean checkLoginToException(Map params){
		if(!checkLogin(params)){
			RDPUtil.messageBox("customer not login");
		}
		return true;
	}
	protected boolean checkLoginToException(String cookieValue){
		if(!checkLogin(cookieValue)){
			RDPUtil.messageBox("customer not login");
		}
		return true;
	}
	/**
	 * Looks up the service area bean on each call and passes the three codes to it.
	 */
	public static String getServiceArea(String provinceCode,String cityCode,String countyCode){
		ServiceAreaDataService serviceAreaDataService = (ServiceAreaDataService) RDPContext.getContext().getBean("ServiceAreaDataService"); 
		return serviceAreaDataService.getServiceAreaId(provinceCode, cityCode, countyCode);
	}
}
