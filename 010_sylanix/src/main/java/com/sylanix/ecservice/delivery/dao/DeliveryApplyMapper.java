/*
 * Declares the delivery data-access calls: inserts and updates take a map of column values and
 * return an int, while reads return rows as maps keyed by column name, selected by order ID, sheet
 * ID or a filter map.
 */
package com.sylanix.ecservice.delivery.dao;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("deliveryApplyMapper")
public interface DeliveryApplyMapper {

	// 添加配送服务申请信息
	public int insertDeliveryApplyInfo(Map<String, String> mapParam);

	// 更新配送服务申请
	public int updateDeliveryApplyInfo(Map<String, String> mapParam);

	// 添加配送服务申请商品
	public int insertDeliveryApplyDetail(Map<String, String> mapParam);

	// 根据订单号获取配送申请
	public List<Map<String, String>> getDeliveryApplyListByOrderId(String orderId);

	// 获取配送申请详情
	public List<Map<String, String>> getDeliveryApplyDetailByOrderId(String orderId);

	/**
	 * Logistics sheet and sheet-detail calls follow the same map-in, int-out convention as the
	 * application calls above.
	 */
	public int insertDeliveryLogisticsInfo(Map<String, String> mapParam);
	
	public int insertDeliveryLogisticsDetail(Map<String, String> mapParam);
	
	public List<Map<String, String>> getDeliveryLogisticsInfoById(Map<String, String> paramsMap);
	
	public List<Map<String, String>> getDeliveryLogisticsDetailById(Map<String, String> paramsMap);

	public int updateDeliveryLogisticsInfo(Map<String, String> mapParam);
	
	//根据配送单号查询配送申请信息
	public List<Map<String, Object>> getDeliveryApplyInfoBySheetID(Map<String, Object> paramMap);
}
