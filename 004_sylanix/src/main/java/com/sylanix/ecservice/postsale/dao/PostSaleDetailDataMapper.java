/*
 * Spring repository for inspection-detail rows, passed as string maps: details are inserted as a
 * batch list, queried for one post-sale order, and deleted one map at a time.
 */
package com.sylanix.ecservice.postsale.dao;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public interface PostSaleDetailDataMapper
{

	/**
	 * 插入质检成功明细
	 * 
	 * 
	 * 
	 * @param lstData
	 */
	void insertPostSaleDetails(List<Map<String, String>> lstData);

	/**
	 * 查询质检成功明细
	 * 
	 * @param params
	 * @return
	 */
	List<Map<String, String>> queryPostSaleDetailsByPostSaleId(Map<String, String> params);

	/**
	 * 删除质检单明细
	 * 
	 * @param mDetail
	 */
	void deletePostSaleOrderDetail(Map<String, String> mDetail);
}
