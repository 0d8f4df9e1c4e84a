/*
 * ECBaseRule is a base for the rule facts here: constructors set the inherited id and service
 * name, and toMap hands back the inherited map unchanged. The cache helpers fetch the cacheClient
 * bean from the application context on each call, and any failure is printed and swallowed rather
 * than passed on.
 */
package com.sylanix.ecservice.drools;

import com.sylanix.rdp.common.context.RDPContext;
import com.sylanix.rdp.drools.entity.BaseRule;
import com.sylanix.rdp.memcached.CacheClient;

import java.util.Map;

public class ECBaseRule extends BaseRule {

	public ECBaseRule() {
	}

	public ECBaseRule(String id) {
		this.id = id;
	}

	public ECBaseRule(String serviceName, String id) {
		this.serviceName = serviceName;
		this.id = id;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void initData(Map mapData) {
		super.initData(mapData);
	}

	@Override
	public Map<String, String> toMap() {
		return map;
	}

	/**
	 * 保存缓存数据
	 * 
	 * @param cacheID
	 * @param object
	 */
	public void saveCache(String cacheID, Object object) {
		// Errors are printed and dropped, so a failed save is not reported to the caller.
		try {
			CacheClient cacheClient = (CacheClient) RDPContext.getContext().getBean("cacheClient");
			cacheClient.save(cacheID, object);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存缓存数据
	 * 
	 * @param cacheID
	 * @param object
	 * @param expireInSeconds
	 */
	public void saveCache(String cacheID, Object object, long expireInSeconds) {
		try {
			CacheClient cacheClient = (CacheClient) RDPContext.getContext().getBean("cacheClient");
			cacheClient.save(cacheID, object, expireInSeconds);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取缓存
	 * 
	 * @param cacheID
	 * @return
	 */
	public Object getCache(String cacheID) {
		// Stays null when the lookup fails, so a caller cannot tell a failure apart from a missing
		// entry.
		Object object = null;

		try {
			CacheClient cacheClient = (CacheClient) RDPContext.getContext().getBean("cacheClient");
			object = cacheClient.get(cacheID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}
}
