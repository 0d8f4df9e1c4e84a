/*
 * Spring repository for post-sale inspection orders, passed and returned as maps of column values:
 * orders are inserted, listed, updated and deleted, and their detail lines are queried in list and
 * by-id forms.
 */
package com.sylanix.ecservice.postsale.dao;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public interface PostSaleOrderDataMapper
{

	/**
	 * 插入售后质检信息
	 * 
	 * 
	 * 
	 * @param mPostSale
	 */
	void insertPostSaleOrder(Map<String, String> mPostSale);

	/**
	 * 售后质检信息列表查询
	 * 
	 * @return
	 */
	List<Map<String, String>> queryPostSaleOrderInfo(Map<String, String> mParam);

	/**
	 * 售后质检单信息修改
	 * 
	 * @param params
	 */
	void updatePostSaleOrder(Map<String, String> params);

	/**
	 * 售后质检单明细列表查询
	 * 
	 * @param params
	 */
	List<Map<String, String>> queryPostSaleOrderDetailInfo(Map<String, String> params);

	/**
	 * This query alone returns Object-valued maps, so callers must cast column values.
	 */
	List<Map<String, Object>> queryPostSaleOrderInfoById(Map<String, String> params);

	List<Map<String, String>> queryPostSaleOrderDetailInfoById(Map<String, String> params);

	void deletePostSaleOrder(Map<String, String> params);
}
