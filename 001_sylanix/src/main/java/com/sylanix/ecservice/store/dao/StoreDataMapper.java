/*
 * Mapper interface for store queries. The store list takes string parameters, while the delivery
 * range and value-added service lookups take maps with Object values.
 */
package com.sylanix.ecservice.store.dao;

import com.sylanix.ecservice.common.ECMap;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public interface StoreDataMapper {

	//查询机构列表
	List<ECMap<String,String>> getStoreList(Map<String,String> params);
	
	//查询机构配送范围
	List<Map<String,String>> getDeliveryServiceStore(Map<String, Object> valueData);
	
	//查询机构增值服务
	List<Map<String,Object>> getOrderServiceInfo(Map<String, Object> valueData);
	
}
