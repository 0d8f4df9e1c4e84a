/*
 * Saves a new order: execute takes the Orders object from params under "orders", has
 * OrderDataService.createOrder store it, and returns RESULT "1", the new ORDER_ID and the caller's
 * COOKIE_VALUE unchanged, all inside a transaction rolled back on any exception.
 */
package com.sylanix.ecservice.order.service;

import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.ecservice.drools.Orders;
import com.sylanix.rdp.common.service.RDPBaseBizService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @desc 保存订单信息
*/
@Service("OrderSaveService")
@Transactional(rollbackFor = Exception.class)
public class OrderSaveService extends ECBaseBean implements RDPBaseBizService{

	@Autowired
	private OrderDataService orderDataService;
	
	
	/**
	 * 执行
	 * @param params
	 * orders orders
	 * COOKIE_VALUE   COOKIE_VALUE
	 * @return
	 * RESULT 1
	 * ORDER_ID 订单
	 * COOKIE_VALUE COOKIE_VALUE
	 */
	@Transactional(rollbackFor=Exception.class)//指定异常（Exception）发生时对事务进行回滚
	@Override
	public Map<String, Object> execute(Map<String, Object> params) {
		Map<String,Object> mapReturn = new HashMap<String, Object>();			//定义返回结果集	
		//设置订单信息
		mapReturn.put("RESULT", "1");
		Orders orders =  (Orders)params.get("orders");
		// RESULT is set before this call, but an exception from createOrder propagates, so in that
		// case the map is never returned.
		String orderId = orderDataService.createOrder(orders);
		//生成订单
		mapReturn.put("ORDER_ID", orderId);
		mapReturn.put("COOKIE_VALUE", params.get("COOKIE_VALUE"));
		return mapReturn;
	}

}
