package com.sylanix.ecservice.order.dao;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * 订单基础信息Mapper
*/


@Repository
public interface OrderDataMapper{
	//获取订单主表信息
	public Map<String, String> getOrderInfo(String orderId);
	
	//获取订单主表信息
		public Map<String, String> getOrderInfoByNo(String orderNo);
	
	//获取订单附表信息
	public Map<String, String> getOrderExtInfo(String orderId);
	
	//获取下单商品信息列表
	public List<Map<String, String>> getOrderDetailList(Map<String,String> mOrderId);
	
	//获取联动订单列表
	public List<Map<String, String>> getLinkOrderList(String leadOrderId);
	
	//获取订单列表
	public List<Map<String, String>> queryOrderList(Map<String, String> params);
	
	//获取订单状态数量
	public Map<String,String> getOrderStatusNum(Map<String, String> params);
	
	//插入订单主表
	public int insertOrderInfo(Map<String,String> mOrderInsert);
	
	//更新订单主表
	public int updateOrderInfo(Map<String,String> mOrderInsert);
	
	//插入订单附表
	public int insertOrderExtInfo(Map<String,String> mOrderInsert);
	
	//插入下单商品信息
	public int insertOrderDetail(Map<String,String> mOrderInsert);
	
	//获取订单支付信息
	public Map<String,String> getOrderPayInfo(String out_trade_no);
	
	//获取订单支付列表
	public List<Map<String,String>> getOrderPayList(String orderId);
	
	//插入订单支付信息
	public int insertOrderPayInfo(Map<String,String> mOrderInsert);
	
	//更新订单支付信息
	public int updateOrderPayInfo(Map<String,String> mOrderInsert);
	
	//插入退货信息
	public int insertReturnOrder(Map<String,String> mOrderInsert);
	
	//更新退货信息
	public int updateReturnOrder(Map<String,String> mOrderInsert);
	
	//获取退货明细
	public List<Map<String,String>> getReturnOrderList(Map<String,String> returnOrder);
	
	//获取退货数量等信息
	public List<Map<String,String>> getReturnOrderGroupByOrderList(Map<String,String> returnOrder);
	
	//更新订单明细信息
	public int updateOrderDetail(Map<String, String> params);
	
	//物流单据物流状态信息
	public Map<String, String> getLogisticsDetail(String recieve_order_id);
	
	//更新现金券信息
	public int updateOrderCoupon(Map<String, String> params);
	
	//默认查询订单全部信息
	public Map<String, String> queryOrderById(String orderId);
	
	//获取门店信息
	public Map<String, String> getStoreInfoByOrder(Map<String, String> mOrderId);
	
	//插入用户现金券信息
	public int insertCustomerCashVoucheInfo(Map<String, String> params);

	//修改用户账户余额
	public int updateCustomerAccount(Map<String, Object> params);
	
	//插入团购订单信息
	public int insertOrderTg(Map<String, String> params);
	
	//获取团购订单信息
	public Map<String, String> getOrderTgInfo(String orderId);
	
	//获取商品销量
	public List<Map<String, String>> getCargoSaleNum(Map<String, String> mCargoId);
	
	//通过某条规则查询满足条件的订单信息
	public List<Map<String,String>> querySaleOrderList(Map<String, String> params);
}
