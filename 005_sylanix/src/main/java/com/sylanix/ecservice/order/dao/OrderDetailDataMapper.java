/*
 * Declares three order-detail persistence operations: a map-driven modify, a delete keyed by order
 * id, and an EOrderDetail insert.
 */
package com.sylanix.ecservice.order.dao;

import com.sylanix.hbmxml.EOrderDetail;

import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public interface OrderDetailDataMapper {

	public void modifyOrderDetail(Map<String, String> map);
	
	public void deleteDetail(String orderId);

	public void insertDetail(EOrderDetail eOrderOlder);

}
