/*
 * Spring repository that records each handling step of an inspection order and reads those records
 * back for one post-sale order.
 */
package com.sylanix.ecservice.postsale.dao;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public interface PostSaleTrackDataMapper
{

	/**
	 * 新增质检单处理过程记录
	 * 
	 * @param mTrack
	 */
	void insertPostSaleTrack(Map<String, String> mTrack);

	/**
	 * 质检处理过程记录查询
	 * 
	 * @param params
	 * @return
	 */
	List<Map<String, String>> queryPostSaleTracksByPostSaleId(Map<String, String> params);
}
