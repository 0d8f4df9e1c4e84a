/*
 * Serves store records and order-service options (delivery or installation) from the mapper, with
 * caching. getStoreList queries stores, gives each one a link URL built from the default site's
 * settings, and caches every store under both its id and its number. getStoreInfo reads that cache
 * and calls getStoreList on a miss. Order-service lists are cached per store, while the detail
 * lookup goes straight to the mapper.
 */
package com.sylanix.ecservice.store.service;

import com.sylanix.ecservice.common.ECMap;
import com.sylanix.ecservice.common.entity.TemplateEnvBean;
import com.sylanix.ecservice.common.service.BaseDataService;
import com.sylanix.ecservice.store.dao.StoreDataMapper;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 商家视图服务接口 通用信息获取服务，同时提供系列其他方法
 */
@Service("StoreDataService")
public class StoreDataService extends BaseDataService{
	@Autowired
	private StoreDataMapper storeDataMapper;
	
	/**
	 * 取得指定的店铺列表	基于条件
	 * @param templateEnvBean
	 * @return
	 */
	public List<ECMap<String,String>> getStoreList(TemplateEnvBean templateEnvBean,Map<String,String> mapParam){
		List<ECMap<String,String>> lisStore=null;
		try{
			String cacheID="STORE_";
			lisStore=storeDataMapper.getStoreList(mapParam);
			// The system config key ec.defaultweb picks the site whose settings build each store's
			// link.
			Map<String,String> mapWeb=getWebInfo(templateEnvBean,RDPUtil.getSysConfig("ec.defaultweb"));
			for(ECMap<String,String> mapStore:lisStore){
				String strLinkURL=getLinkURL(mapWeb,"store",(String) mapStore.get("STORE_NO"),null);
				mapStore.setLinkURL(strLinkURL);
				// Each store is cached under STORE_ plus its id and STORE_ plus its number, so a
				// cache lookup by either identifier finds it.
				saveCache(cacheID+mapStore.get("STORE_ID"),mapStore);
				saveCache(cacheID+mapStore.get("STORE_NO"),mapStore);
			}
			return lisStore;
		}catch(Exception e){
			e.printStackTrace();
		}
		return lisStore;
	}

	/**
	 * 取得店铺的信息
	 * 提供 STORE_ID 和STORE_NO 的获取
	 * @param storeId
	 * @return
	 */
	public ECMap<String,String> getStoreInfo(TemplateEnvBean templateEnvBean,String storeId){
		ECMap<String,String> mapReturn=null;
		try{
			// A blank id returns a new empty map that is not cached.
			if(StringUtil.isEmpty(storeId)){
				return new ECMap<String,String>();
			}
			String cacheID="STORE_"+storeId;
			mapReturn=(ECMap<String, String>) templateEnvBean.getEnvCache(cacheID);
			if(mapReturn==null){
				//从数据库取商家相关的信息
				Map<String,String> param=new HashMap<String,String>();
				param.put("STORE_ID", storeId);
				// A miss is loaded through getStoreList, which also caches each row it finds, so
				// only the first row is taken here.
				List<ECMap<String,String>> lisStore=getStoreList(templateEnvBean,param);
				if(lisStore!=null&&lisStore.size()>0){
					mapReturn=lisStore.get(0);
				}
				// An unknown store is cached as an empty map so repeated requests for it skip the
				// query; callers read an empty map as not found.
				if(mapReturn==null){
					mapReturn=new ECMap<String,String>();
					saveCache(cacheID,mapReturn);
				}
			}
		}catch(Exception e){
			// The exception is swallowed and whatever mapReturn held is returned, possibly null.
			e.printStackTrace();
		}
		return mapReturn;
	}

	/**
	 * 取得配送店铺信息
	 */
	public List<Map<String,String>> getDeliveryServiceStore(Map<String,Object> mapParam){
		return storeDataMapper.getDeliveryServiceStore(mapParam);
	}
	
	/**
	 * 取得配送或者安装的信息<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;SERVICE_ID:指定ID的缓存<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;STORE_ID:店铺的信息<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;TYPE:配送的类型<br>
	 * 取回的信息结果：<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;必选项：<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;SERVICE_ID:缓存或明细的ID<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;SERVICE_NAME:缓存或明细的名称<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;NOTE:缓存或明细的描述说明<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;选填项：<br>
	 * @param param
	 * @return
	 */
	public List<Map<String,Object>> getOrderServiceInfo(Map<String,Object> param){
		List<Map<String,Object>> listReturn=null;
		String storeId=(String) param.get("STORE_ID");
		if(StringUtil.isEmpty(storeId)){
			return listReturn;
		}
		String cacheID="E_ORDER_SERVICE_"+storeId;
		// The list is cached only by store id, so later calls reuse it whatever other filters
		// param carries.
		listReturn=(List<Map<String,Object>>) getCache(cacheID);
		if(listReturn==null){
			//从数据库取商家相关的信息
			param.put("IS_DELETE", "0");
			param.put("IS_USED", "D00002");
			List<Map<String,Object>> orderServiceList=storeDataMapper.getOrderServiceInfo(param);
			listReturn=orderServiceList;
			saveCache(cacheID,orderServiceList);
		}
		return listReturn;
	}
	
	
	/**
	 * 取得配送或者安装的信息明细信息
	 * SERVICE_ID:配送或者安装ID<br>
	 * 取回的信息结果：<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;必选项：<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;SERVICE_ID:缓存或明细的ID<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;SERVICE_NAME:缓存或明细的名称<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;NOTE:缓存或明细的描述说明<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;选填项：<br>
	 * @param param
	 * @return
	 */
	public List<Map<String,Object>> getOrderServiceDetailInfo(Map<String,Object> param){
		// Runs the same query as getOrderServiceInfo, but with no cache and without the IS_DELETE
		// and IS_USED filters.
		return storeDataMapper.getOrderServiceInfo(param);
	}
}
