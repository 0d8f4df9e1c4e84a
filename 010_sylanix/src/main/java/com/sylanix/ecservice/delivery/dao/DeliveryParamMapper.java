/*
 * Spring repository interface that counts an order's delivery applies and sets apply status from a
 * logistics bill.
 */
package com.sylanix.ecservice.delivery.dao;

import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("deliveryParamMapper")
public interface DeliveryParamMapper {

	// 订单有效的配送申请数
	public int countDeliveryApplyByOrderId(String orderId);

	// 配送申请状态随其明细所在物流单的状态
	public int updateApplyStatusByLogistics(Map<String, String> params);
}
