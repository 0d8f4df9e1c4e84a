/*
 * Pushes per-product sales totals into the search index. getUpdateData collects the products whose
 * sales changed since the last run and turns each into a GOODS-type Solr bean keyed by CARGO_ID
 * that carries CARGO_SALE_QUANTITY_s. The time of the last run is kept in the ECCacheClient cache
 * under ORDER_INDEX_UPDATE_TIME, so it carries over between runs. initIndex sets biztype to ORDER
 * before calling the inherited updateIndex, and lookups by a single id return nothing.
 */
package com.sylanix.ecservice.order.service;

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

/**
 * 订单存量索引
 */
@Service("OrderSolrService")
public class OrderSolrService extends ECBaseSolrService implements RDPBaseService{
	
	@Autowired
	private OrderDataService orderDataService;
	
	/**
	 * 初始化索引
	 */
	@Override
    public void initIndex() {
		biztype = "ORDER";
		updateIndex();
	}
	
	/**
	 * 保存Cache
	 */
	private static void saveCache(String cacheID, Object object){
    	try {
			// Errors, a missing cache bean included, are ignored, so a failed save just leaves the
			// previous timestamp in place.
			CacheClient cacheClient = (CacheClient) RDPContext.getContext().getBean("ECCacheClient");
			cacheClient.save(cacheID, object);
		} catch (Exception e) {
		}
    }
	
	/**
	 * 获取Cache
	 */
	private static Object getCache(String cacheID){
		// Returns null on a cache miss or on any error; for an error it first prints the stack
		// trace.
		Object object = null;
    	try {
			CacheClient cacheClient = (CacheClient) RDPContext.getContext().getBean("ECCacheClient");
			object = cacheClient.get(cacheID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
    }
	
	/**
	 * 获取需要更新的对象
	 * @param updateTime
	 * @return
	 */
	@Override
	protected List<SolrBaseBean> getUpdateData(String updateTime) {
		String updateTime_s = (String)getCache("ORDER_INDEX_UPDATE_TIME");
		// With no stored time, including after a cache error, the query starts from getMinTime, so
		// every product's total is sent again.
		if(StringUtil.isEmpty(updateTime_s)){
			updateTime_s = getMinTime();
		}
		// Taken before the query, so changes made while it runs fall inside the next window
		// instead of being skipped.
		String nowTime = StringUtil.getNowTime();
		List<SolrBaseBean> lisSolrBaseBean = new ArrayList<SolrBaseBean>();
		getCargoSaleQuantity(updateTime_s, lisSolrBaseBean);
		// Not reached if getCargoSaleQuantity throws, so the same window is retried on the next
		// run.
		saveCache("ORDER_INDEX_UPDATE_TIME", nowTime);
		return lisSolrBaseBean;
	}
	
	/**
	 * 获取指定产品累计销量，id也是以商品为准
	 * @param updateTime_s
	 * @param lisSolrBaseBean
	 */
	private void getCargoSaleQuantity(String updateTime_s, List<SolrBaseBean> lisSolrBaseBean){
		try {
			Map<String, String> param = new HashMap<String, String>();
			param.put("UPDATE_TIME", updateTime_s);
			List<Map<String, String>> lisCargo = orderDataService.getCargoSaleNum(param);
			for(Map<String, String> cargoMap : lisCargo){
				//获取cargoid
				String cargoId = cargoMap.get("CARGO_ID");
				SolrBaseBean cargoSolrBean = new SolrBaseBean();
				// Keyed by product id with biztype GOODS, so the update targets the product's
				// document rather than an order document.
				cargoSolrBean.setId(cargoId);
				cargoSolrBean.setBiztype("GOODS");
				cargoSolrBean.setField("CARGO_SALE_QUANTITY_s", cargoMap.get("QUANTITY"));//此处需要和商品中保持一致
				lisSolrBaseBean.add(cargoSolrBean);
			}
		} catch (Exception e) {
			// Rethrown unchecked so getUpdateData stops before storing the new timestamp.
			throw new RuntimeException(e);
		}
	}

	/**
	 * 获取需要更新的对象
	 * @param id
	 * @return
	 */
	@Override
	protected List<SolrBaseBean> getUpdateDataByID(String id) {
		return new ArrayList<SolrBaseBean>();
	}

}
