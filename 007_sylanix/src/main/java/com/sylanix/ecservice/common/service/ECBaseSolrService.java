/*
 * Caches Solr search results in the "cacheClient" bean, keyed by the MD5 of the search bean's
 * toString. saveSolrCache writes results and getSolrCache reads them back into the bean's data
 * map. Both do nothing in develop mode. The two update-data hooks return null here.
 */
package com.sylanix.ecservice.common.service;

import com.sylanix.ecservice.common.ECContext;
import com.sylanix.rdp.common.context.RDPContext;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.memcached.CacheClient;
import com.sylanix.rdp.solr.entity.SolrBaseBean;
import com.sylanix.rdp.solr.entity.SolrSearchBean;
import com.sylanix.solr.service.SolrBaseService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ECBaseSolrService extends SolrBaseService{
	/**
	 * 根据更新时间取得需要更新的实体列表
	 * @param updateTime
	 * @return
	 */
	protected List<SolrBaseBean> getUpdateData(String updateTime) {
		return null;
	}
	
	/**
	 * 根据ID获得该实体信息
	 * @param id
	 * @return
	 */
	protected List<SolrBaseBean> getUpdateDataByID(String id){
		return null;
	}
	
	/**
	 * 保存缓存的查询对象到服务器CacheClient
	 * @param solrSearchBean
	 * @param lisSolr
	 */
	public void saveSolrCache(SolrSearchBean solrSearchBean,List<Map<String,String>> lisSolr){
		try {
			if (ECContext.isDevelop()) return ;
			// Null or empty result lists are not cached, so the same search misses on the next
			// getSolrCache.
			if(lisSolr==null||lisSolr.size()<1){
				return;
			}
			
			// The key is computed before setQueryMap changes the bean, so it reflects the bean as
			// passed in. That is the state getSolrCache hashes.
			String cacheId=StringUtil.MD5(solrSearchBean.toString());
			CacheClient cacheClient=(CacheClient) RDPContext.getContext().getBean("cacheClient");
			Map<String,Object> mapSolrCache=new HashMap<String,Object>();
			mapSolrCache.put("list", lisSolr);
			solrSearchBean.setQueryMap(mapSolrCache);
			cacheClient.save(cacheId, mapSolrCache, 10L);
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	protected List<Map<String,String>> getSolrCache(SolrSearchBean solrSearchBean){
		List<Map<String,String>> lisSolr=null;
		try {
			// Returns null in develop mode, on a cache miss, when the entry has no "list", or when
			// any step throws.
			if (ECContext.isDevelop()) return null;
			String cacheId=StringUtil.MD5(solrSearchBean.toString());
			CacheClient cacheClient=(CacheClient) RDPContext.getContext().getBean("cacheClient");
			Map<String,Object> mapSolrCache=(Map<String, Object>)cacheClient.get(cacheId);
			if(mapSolrCache!=null&&mapSolrCache.get("list")!=null){
				lisSolr=(List<Map<String,String>>)(mapSolrCache.get("list"));
				// On a hit, every entry of the cached map, not only "list", is merged into the
				// bean's data map.
				solrSearchBean.getDataMap().putAll(mapSolrCache);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lisSolr;	
		
	}
}
