/*
 * Mapper interface for stock and sales lookups; each method takes a string-keyed parameter map,
 * single-value lookups return one map and list lookups return lists of rows.
 */
package com.sylanix.ecservice.store.dao;

import com.sylanix.ecservice.common.ECMap;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public interface StockDataMapper {
	
	//查询库区信息
	List<ECMap<String,String>> getServiceAreaStock(Map<String,String> params);

	//查询商品库区库存
	Map<String,String> getCargoAreaStock(Map<String,String> param);
	
	//商品成分信息
	List<Map<String,String>> getCargoComposeList(Map<String,String> param);
	
	//商品销售数量
	Map<String,String> getCargoSaleQuantity(Map<String,String> param);
	
	//商品优惠销售数量
	Map<String,String> getCargoPromotionSaleQuantity(Map<String,String> param);
	
	//商品优惠会员销售数量
	Map<String,String> getCargoCustomerPromotionSaleQuantity(Map<String,String> param);
}
