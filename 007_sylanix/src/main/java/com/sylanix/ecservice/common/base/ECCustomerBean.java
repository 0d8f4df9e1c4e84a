/*
 * Keeps per-visitor state in the cache client bean "ECCacheClient", keyed by a cookie value
 * (cacheID) plus a suffix. Customer and session entries go through getCustomerId, which follows a
 * plain cacheID→customerId link when one is stored. Request, visit-time and client-type entries
 * always use the raw cacheID. setCustomerInfo is the login step: it merges the anonymous cookie
 * session into the customer's session, links the cookie to the customer, and resets the request
 * and visit-time entries. Every cache access goes through saveCache/getCache/deleteCache, which
 * catch their own exceptions, so a cache failure reads as a missing entry.
 */
package com.sylanix.ecservice.common.base;

import com.sylanix.ecservice.common.entity.CustomerInfo;
import com.sylanix.ecservice.common.entity.ECConstant;
import com.sylanix.rdp.common.context.RDPContext;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.memcached.CacheClient;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ECCustomerBean {
    
    private static final Logger log = LoggerFactory.getLogger(ECCustomerBean.class);
    
    /**
     * The key is resolved through getCustomerId, so every cookie linked to the same customer
     * shares one "_CUSTOMER" record.
     */
    private static void saveCustomerCache(String cacheID,CustomerInfo object){
        saveCache(getCustomerId(cacheID)+"_CUSTOMER",object);
    }
    
    public static void saveSessionCache(String cacheID,Map<String, Object> object){
        saveCache(getCustomerId(cacheID)+"_SESSION",object);
    }
    
    /**
     * Read-modify-write: loads the resolved session map, or starts an empty one, adds the key,
     * then writes the whole map back over the old entry.
     */
    public static void saveSessionCache(String cacheID,String key,Object object){
        Map<String, Object> mapSession = getSessionCache(cacheID);
        if(mapSession==null){
            mapSession = new HashMap<String, Object>();
        }
        mapSession.put(key, object);
        saveSessionCache(cacheID,mapSession);
    }
    
    /**
     * Keyed by the raw cacheID, not through the customer link, so each cookie keeps its own client
     * type.
     */
    public static void setClientType(String cacheID,String clientType){
        saveCache(cacheID+"_CLIENTTYPE",clientType);
    }
    
    /**
     * Falls back to the WEB client type when nothing is stored or the cache read failed.
     */
    public static String getClientType(String cacheID){
        String platform = (String)getCache(cacheID+"_CLIENTTYPE");
        if(platform==null){
            platform = ECConstant.ClientType.WEB.value;
        }
        return platform;
    }
    
    public static void saveRequestCache(String cacheID,Map<String, Object> object){
        saveCache(cacheID+"_REQUEST",object);
    }
    
    /**
     * Works like the session variant, but the map is keyed by the raw cacheID and is not shared
     * through a customer link.
     */
    public static void saveRequestCache(String cacheID,String key,Object object){
        Map<String, Object> mapRequest = getRequestCache(cacheID);
        if(mapRequest==null){
            mapRequest = new HashMap<String, Object>();
        }
        mapRequest.put(key, object);
        saveRequestCache(cacheID,mapRequest);
    }
    
    public static void saveVisitTimeCache(String cacheID,Long date){
		saveCache(cacheID+"_VISITTIME",date);
	}
	
    /**
     * Never returns null: an empty CustomerInfo stands in when nothing is cached. The cookie value
     * and client type are always overwritten from the given cacheID, so they describe the caller's
     * cookie, not what was stored.
     */
    public static CustomerInfo getCustomerCache(String cacheID){
		String customerId = getCustomerId(cacheID);
		CustomerInfo customerInfo = null;
		if(StringUtil.isNotEmpty(customerId)){
		    customerInfo = (CustomerInfo)getCache(customerId+"_CUSTOMER");
		}
        if(customerInfo==null){
            customerInfo = new CustomerInfo();
        }
        customerInfo.setCookieValue(cacheID);
        customerInfo.setClientType(getClientType(cacheID));
		return customerInfo;
	}
	
	public static Map<String, Object> getSessionCache(String cacheID){
        return (Map<String, Object>)getCache(getCustomerId(cacheID)+"_SESSION");
    }
	
	public static Map<String, Object> setSessionCache(String cacheID,Map<String, Object> sessionMap){
	    saveCache(getCustomerId(cacheID)+"_SESSION",sessionMap);
        return sessionMap;
    }
	
	public static Object getSessionCache(String cacheID,String key){
        Object obj = null;
        Map<String, Object> mapSession = getSessionCache(cacheID);
        if(mapSession!=null){
            obj = mapSession.get(key);
        }
        return obj;
    }
	
	public static Map<String, Object> getRequestCache(String cacheID){
        return (Map<String, Object>)getCache(cacheID+"_REQUEST");
    }
	
	public static Object getRequestCache(String cacheID,String key){
        Object obj = null;
        Map<String, Object> mapRequest = getRequestCache(cacheID);
        if(mapRequest!=null){
            obj = mapRequest.get(key);
        }
        return obj;
    }
	
	/**
	 * Returns the current time when no visit time is stored, so callers always get a value.
	 */
	public static Long getVisitTimeCache(String cacheID){
		Long time = (Long)getCache(cacheID+"_VISITTIME");
        if(time!=null){
            return time;
        }
        return new Date().getTime();
	}
	
	public static void deleteVisitTimeCache(String cacheID){
	    deleteCache(cacheID+"_VISITTIME");
    }
	
	/**
	 * Login step. The merge must come before the link is saved, while the anonymous session is
	 * still stored under the raw cookie key.
	 */
	public static void setCustomerInfo(String cacheID,CustomerInfo customerInfo){
	    
	    log.debug("begin set customerInfo"+cacheID+"-"+customerInfo.getCustomerId());
	    
	    long refreshTime = System.currentTimeMillis();
		customerInfo.setRefreshTime(refreshTime);

		CacheClient cacheClient = (CacheClient)RDPContext.getContext().getBean("ECCacheClient");
		
		//处理合并session
		try {
		    Map<String, Object> mapSession = null;
		    // The customer's stored session is read straight by customer id. The current,
		    // anonymous one is read by the raw cookie key, not through getCustomerId.
		    if(StringUtil.isNotEmpty(customerInfo.getCustomerId())){
		        mapSession = (Map<String, Object>)getCache(customerInfo.getCustomerId()+"_SESSION");
		    }
		    Map<String, Object> mapCurSession = (Map<String, Object>)getCache(cacheID+"_SESSION");
		    if(mapCurSession!=null){
		        if(mapSession!=null){
    		        Iterator keys = mapSession.keySet().iterator();
    		        while(keys.hasNext()){
    		            String key = (String)keys.next();
    		            Object value = mapSession.get(key);
    		            // Merge rules for each key in the customer's session: keys missing from
    		            // the current session are copied over; lists are unioned; "CARTS_" keys
    		            // are merged by a service; any other key keeps the current session's
    		            // value.
    		            if(mapCurSession.get(key)==null){
    		                mapCurSession.put(key, value);
    		                continue;
    		            }
    		            // Appends customer items missing from the current list, e.g. current [b,c]
    		            // and customer [a,b] give [b,c,a].
    		            if(value instanceof List){
    		                List lisValue = (List)value;
                            List existsLisValue = (List)mapCurSession.get(key);
                            for(Object objValue : lisValue){
                                if(existsLisValue.indexOf(objValue)<0){
                                    existsLisValue.add(objValue);
                                }
                            }
                            continue;
    		            }
    		            // Cart merging is handed to CartsBizService.mergeCarts, with the
    		            // customer's cart as source and the current cart as target.
    		            if(key.indexOf("CARTS_")==0){
    		                //购物车
    		                Object srcCarts = value;
                            Object targetCarts = mapCurSession.get(key);
                            Map<String, Object> params = new HashMap<String, Object>();
                            params.put("CARTS_SRC",srcCarts);
                            params.put("CARTS_TARGET",targetCarts);
                            RDPUtil.execBaseBizService("CartsBizService", "mergeCarts", params);
    		            }
    		        }
		        }
                // The merged map is stored under the customer, and the cookie-keyed entries are
                // deleted. This only runs when an anonymous session existed.
                setSessionCache(customerInfo.getCustomerId(), mapCurSession);
                
                cacheClient.delete(cacheID+"_CUSTOMER");
                cacheClient.delete(cacheID+"_SESSION");
                cacheClient.delete(cacheID+"_REQUEST");
                cacheClient.delete(cacheID+"_VISITTIME");
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }

		// The link has to be written before saveCustomerCache, which resolves its key through it;
		// without a link the record would land under the cookie key.
		if(customerInfo!=null && StringUtil.isNotEmpty(customerInfo.getCustomerId())){
            saveCache(cacheID,customerInfo.getCustomerId());
        }
		saveCustomerCache(cacheID,customerInfo);//保存本地
		saveRequestCache(cacheID,new HashMap<String, Object>());
		saveVisitTimeCache(cacheID,new Date().getTime());
		log.debug("end set customerInfo"+cacheID+"-"+customerInfo.getCustomerId());
	}
	
	/**
	 * Overwrites the cookie→customer link with an empty string, so getCustomerId falls back to the
	 * cookie itself. Entries stored under the customer id are left in place.
	 */
	public static void clearCache(String cacheID){
	    saveCache(cacheID, "");
	    saveRequestCache(cacheID, new HashMap<String, Object>());
	    deleteVisitTimeCache(cacheID);
	}
	
	
	
	/**
	 * Example: if "c1" is linked to "u9" this returns "u9", so session keys become "u9_SESSION".
	 * An unlinked "c1" returns "c1". A failed lookup also returns the input.
	 */
	public static String getCustomerId(String cookieValue){
	    String customerId = cookieValue;
        try {
            String theCustomerId = (String)getCache(cookieValue);
            if(StringUtil.isNotEmpty(theCustomerId)){
                customerId = theCustomerId;
            }
        } catch (Exception e) {
           
        }
        return customerId;
	}
	
	/**
	 * Links the cookie to whatever the token resolves to: the token's own linked customer, or the
	 * token itself.
	 */
	public static void linkToCustomer(String cookieValue,String userToken){
	    saveCache(cookieValue, getCustomerId(userToken));
	}
	
	/**
	 * The argument is used as a cache id and as COOKIE_VALUE. Each ACCOUNT_TYPE is mapped to its
	 * parsed ACCOUNT_AMOUNT (default 0), and the record is saved back. On any failure the error is
	 * logged and nothing is saved.
	 */
	public static void updateAccountAmount(String customerId){
	    CustomerInfo customerInfo = getCustomerCache(customerId);
        try {
            Map<String, Object> mapParams = new HashMap<String, Object>();
            mapParams.put("COOKIE_VALUE", customerId);
            Map<String, Object> mapReturn = RDPUtil.execBaseBizService("AccountBizService", "getAccountList", mapParams);
            List<Map<String, String>> lisAccountAmount = (List<Map<String, String>>)mapReturn.get("valueList");
            for(Map<String, String> mapAccountAmount : lisAccountAmount){
                double dAmount = StringUtil.toDouble(mapAccountAmount.get("ACCOUNT_AMOUNT"),0D);
                customerInfo.getAccountAmount().put(mapAccountAmount.get("ACCOUNT_TYPE"), dAmount);
            }
            saveCustomerCache(customerId,customerInfo);
        } catch (Exception e) {
            log.error("update account amount failed: "+customerId, e);
            return;
        }
	}
	
	
	
	/**
	 * Failures are logged and swallowed, so a caller cannot tell whether the write took effect.
	 */
	public static void saveCache(String cacheID,Object object){
        try {
            CacheClient cacheClient = (CacheClient)RDPContext.getContext().getBean("ECCacheClient");
            cacheClient.save(cacheID, object);
        } catch (Exception e) {
           log.error("save cache failed: "+cacheID, e);
           return;
        }
    }
    
    public static void deleteCache(String cacheID){
		try {
			CacheClient cacheClient = (CacheClient)RDPContext.getContext().getBean("ECCacheClient");
			cacheClient.delete(cacheID);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Returns null on a miss or on any exception.
     */
    public static Object getCache(String cacheID){
        Object object = null;
        try {
            CacheClient cacheClient = (CacheClient)RDPContext.getContext().getBean("ECCacheClient");
            object = cacheClient.get(cacheID);
        } catch (Exception e) {
			e.printStackTrace();
        }
        return object;
    }
}
