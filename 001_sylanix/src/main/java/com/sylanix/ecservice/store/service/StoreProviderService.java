/*
 * Handles calls from other systems by dispatching on the method parameter to StoreDataService and
 * packing the result into a response map. The request's COOKIE_VALUE builds the TemplateEnvBean
 * that those calls use for caching. An unknown method returns only the RESULT flag.
 */
package com.sylanix.ecservice.store.service;

import com.sylanix.ecservice.common.entity.TemplateEnvBean;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.util.MapUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 店铺服务的提供服务。
 * 提供其他系统的CALL到本系统的店铺数据的获取及数据试图的提供。
 */
@Service("StoreProviderService")
public class StoreProviderService implements RDPBaseBizService {
	@Autowired
	private StoreDataService storeDataService;
	@Override
	public Map<String, Object> execute(Map<String, Object> params) {
		Map<String,Object> mapReturn=new HashMap<String,Object>();
		// RESULT is set to 1 before dispatch and no branch changes it, even when a lookup finds
		// nothing.
		mapReturn.put("RESULT", "1");
		
		String bizId=(String) params.get("BIZ_ID");
		String operate=(String) params.get("method");
		String cookieValue=(String) params.get("COOKIE_VALUE");
		TemplateEnvBean templateEnvBean=TemplateEnvBean.createTemplateEnvBean(cookieValue);
		if("getStoreList".equals(operate)){
			Map<String,String> mapParam=new HashMap<String,String>();
			// The request entries are merged into a new String-typed map, which is passed as the
			// query parameters instead of params itself.
			MapUtil.mergeMap(mapParam, params);
			mapReturn.put("list", storeDataService.getStoreList(templateEnvBean,mapParam));
		}else if("getStoreInfo".equals(operate)){//取得店铺详细的信息
			Map<String,String> mapStore=storeDataService.getStoreInfo(templateEnvBean,bizId);
			// Store fields are copied to the top level of the response beside RESULT; a null from
			// an exception adds nothing.
			if(mapStore!=null) mapReturn.putAll(mapStore);
		}else if("getDeliveryServiceStore".equals(operate)){//取得指定配送服务的门店
			List<Map<String,String>> lisDeliveryServiceStore = storeDataService.getDeliveryServiceStore(params);
			mapReturn.put("list", lisDeliveryServiceStore);
		}else if("getOrderServiceDetailInfo".equals(operate)){//取得指定的配送信息
			Map<String,Object> param=new HashMap<String,Object>();
			// The detail id arrives as id, and only the first matching row is returned, as a
			// single map under list.
			param.put("ORDER_SERVICE_DETAIL_ID", (String) params.get("id"));
			List<Map<String,Object>> orderServiceInfoList=storeDataService.getOrderServiceDetailInfo(param);
			if(CollectionUtils.isNotEmpty(orderServiceInfoList)){
				mapReturn.put("list", orderServiceInfoList.get(0));
			}
		}
		return mapReturn;
	}
}
