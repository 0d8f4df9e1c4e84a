/*
 * Builds the same per-area cargo stock Solr documents as the non-test service, but getUpdateData
 * ignores its argument and keeps its own start time in a cache under AREASTOCK_INDEX_UPDATE_TIME.
 * It reads that time, or getMinTime when the cache gives nothing, and queries from there. After
 * getAreaStockData fills the list, it saves the time it took before the query. Each document is
 * also stamped with biztype. The two static cache helpers fetch the ECCacheClient bean from the
 * RDP context on every call.
 */
package com.sylanix.ecservice.store.service;

import com.sylanix.ecservice.common.ECMap;
import com.sylanix.ecservice.common.entity.TemplateEnvBean;
import com.sylanix.ecservice.common.service.ECBaseSolrService;
import com.sylanix.rdp.common.context.RDPContext;
import com.sylanix.rdp.common.service.RDPBaseService;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.memcached.CacheClient;
import com.sylanix.rdp.solr.entity.SolrBaseBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("AreaStockSolrTestService")
public class AreaStockSolrTestService extends ECBaseSolrService implements RDPBaseService {

	@Autowired
	private StockDataService stockDataService;
	
	/**
	 * 全量初始化所有场景数据
	 */
	@Override
	public void initIndex() {
		biztype = "AREASTOCK";
		updateIndex();
	}

	
	/**
	 * Any exception during lookup or save is swallowed, so the caller cannot tell whether the new
	 * start time was stored.
	 */
	private static void saveCache(String cacheID,Object object){
		try {
			CacheClient cacheClient = (CacheClient) RDPContext.getContext().getBean("ECCacheClient");		
			cacheClient.save(cacheID, object);
		} catch (Exception e) {
		}

	}
	
	/**
	 * Returns null when the bean lookup or the read fails; the exception is only printed.
	 */
	private static Object getCache(String cacheID){
		Object object = null;
		try {
			CacheClient cacheClient = (CacheClient) RDPContext.getContext().getBean("ECCacheClient");		
			object = cacheClient.get(cacheID);
		} catch (Exception e ) {
			e.printStackTrace();
		}
		return object;
	}	
	
	/**
	 * 根据传进来的时间获取改时间之后的数据
	 * @Title getUpdateData
	 * @param updateTime
	 * @return List<SolrBaseBean>
	 */
	@Override
	protected List<SolrBaseBean> getUpdateData(String updateTime) {
		biztype = "AREASTOCK";
		
		// The updateTime argument is not read; the start point comes only from the cache.
		String updateTime_s =(String) getCache("AREASTOCK_INDEX_UPDATE_TIME");
		// A null or empty cached value falls back to getMinTime, so the first run, or a run after
		// a cache miss, starts from that earliest time.
		if(StringUtil.isEmpty(updateTime_s)){
			updateTime_s = getMinTime();
		}
		
		// Taken before the query runs, and saved only after the list is built.
		String nowTime = StringUtil.getNowTime();
		
		List<SolrBaseBean> lisSolrBaseBean = new ArrayList<SolrBaseBean>();
		
		Map<String,String> param = new HashMap<String,String>();
		param.put("UPDATE_TIME",updateTime_s);
		// Fills the list passed in rather than returning a new one.
		getAreaStockData(param,lisSolrBaseBean);
		
		
		// Reached only if getAreaStockData returns normally; if it throws, the cached time does
		// not advance and the next call repeats the same window.
		saveCache("AREASTOCK_INDEX_UPDATE_TIME",nowTime);
		return lisSolrBaseBean;
	}

	/**
	 * 根据ID获取需要的数据
	 * @Title getUpdateDataByID
	 * @param id
	 * @return List<SolrBaseBean>
	 */
	@Override
	protected List<SolrBaseBean> getUpdateDataByID(String id) {
		biztype = "AREASTOCK";
		return new ArrayList<SolrBaseBean>();
	}

	
	/**
	 * Appends one document per stock row to the given list. It uses one env bean for the main
	 * query and for the group-cargo lookups, and flushes it after the loop.
	 */
	private void getAreaStockData(Map<String,String> param,List<SolrBaseBean> list) {

		TemplateEnvBean templateEnvBean = TemplateEnvBean.createTemplateEnvBean("");
		List<ECMap<String,String>> lisAreaStock = stockDataService.getServiceAreaStock(templateEnvBean, param);
		if(lisAreaStock.size()>0){
			stockDataService.setDataUpdateTime();
		}

		for(Map<String,String> mapAreaStock : lisAreaStock){
			
			SolrBaseBean solrBaseBean = new SolrBaseBean();
			
			String serviceAreaId = mapAreaStock.get("SERVICE_AREA_ID");
			String cargoId = mapAreaStock.get("CARGO_ID");
			
			// The id joins area and cargo, so the same cargo in several areas keeps one area-stock
			// document per area.
			solrBaseBean.setId(serviceAreaId + "-" + cargoId);
			// Takes the biztype set just before this call, which is AREASTOCK.
			solrBaseBean.setBiztype(biztype);
			solrBaseBean.setTitle("");
			solrBaseBean.setContent("");
			solrBaseBean.setUpdatetime(mapAreaStock.get("UPDATE_TIME"));

			solrBaseBean.setField("SERVICE_AREA_ID_s", mapAreaStock.get("SERVICE_AREA_ID"));
			solrBaseBean.setField("CARGO_ID_s", mapAreaStock.get("CARGO_ID"));
			
			int nFactNumber = StringUtil.toInt(mapAreaStock.get("FACT_NUMBER"),0);
			int nVirtualNumber = StringUtil.toInt(mapAreaStock.get("VIRTUAL_NUMBER"),0);
			int nSafeStockNumber = StringUtil.toInt(mapAreaStock.get("SAFESTOCK_NUMBER"),0);
			int nSaleQuantity = StringUtil.toInt(mapAreaStock.get("SALE_QUANTITY"),0);
			
			// The available count can go negative when sales exceed fact plus virtual stock, e.g.
			// 4 + 0 - 6 = -2.
			int nCargoNumber = (nFactNumber + nVirtualNumber) - nSaleQuantity;
			
			String inStockAreaId = "NONE";
			String safeStockAreaId = "NONE";
			if(nCargoNumber>0){
				inStockAreaId = mapAreaStock.get("SERVICE_AREA_ID");
			}			
			
			String noStockSale = mapAreaStock.get("NOSTOCK_SALE");
			String isGroup = mapAreaStock.get("IS_GROUP");
			
			if("D00002".equals(noStockSale)){ //设置无库存可售
				inStockAreaId = mapAreaStock.get("SERVICE_AREA_ID");
			}			
			
			if("D00002".equals(isGroup)){ //判断组合商品的库存
				// For group cargo, a positive FACT_NUMBER from this separate lookup marks the area
				// both in-stock and safe-stock.
				Map<String,String> composeMap = stockDataService.getCargoAreaStock(templateEnvBean, serviceAreaId, cargoId);
				if(composeMap!=null && composeMap.size()>0){
					int fact_number = StringUtil.toInt(composeMap.get("FACT_NUMBER"));
					if(fact_number > 0){
						inStockAreaId = mapAreaStock.get("SERVICE_AREA_ID");
						safeStockAreaId = mapAreaStock.get("SERVICE_AREA_ID");						
					}
				}
			}			
			
			solrBaseBean.setField("INSTOCK_SERVICE_AREA_ID_s", inStockAreaId);
			
			// Strictly greater than the safe-stock number: available 5 with safe 5 leaves
			// safe-stock as NONE unless an earlier branch set it.
			if(nCargoNumber > 0){
				if(nCargoNumber > nSafeStockNumber){
					safeStockAreaId = mapAreaStock.get("SERVICE_AREA_ID");
				}
			}
			
			if("D00002".equals(noStockSale)){ //设置无库存可售
				safeStockAreaId = mapAreaStock.get("SERVICE_AREA_ID");
			}
			solrBaseBean.setField("SAFESTOCK_SERVICE_AREA_ID_s", safeStockAreaId);
			
			solrBaseBean.setField("FACT_NUMBER_i", nFactNumber);
			solrBaseBean.setField("VIRTUAL_NUMBER_i", nVirtualNumber);
			solrBaseBean.setField("SAFESTOCK_NUMBER_i", nSafeStockNumber);
			solrBaseBean.setField("SALE_QUANTITY_i", nSaleQuantity);
			solrBaseBean.setField("CARGO_NUMBER_i", nCargoNumber);
			
			String isDelete = mapAreaStock.get("IS_DELETE");
			// Only "1" marks deletion; the document still goes into the list.
			if("1".equals(isDelete)){
				solrBaseBean.setDeleteflag("1");
			}
			
			list.add(solrBaseBean);
		}
		
		templateEnvBean.flush();
		templateEnvBean = null;

	}	

	

}
