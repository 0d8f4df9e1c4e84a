package com.sylanix.ecservice.appraise.dao;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public interface AppraiseDataMapper {
	/**
	 * 获取评论列表
	 * @param param
	 * @return
	 */
	List<Map<String, Object>> getAppraiseList(Map<String, Object> param);
	/**
	 * 获取门店评论评分
	 * @param param
	 * @return
	 */
	List<Map<String, String>> getStoreAppraiseScore(Map<String, String> param);
	/**
	 * 获取商品评论评分
	 * @param param
	 * @return
	 */
	List<Map<String, String>> getCargoAppraiseScore(Map<String, String> param);
	/**
	 * 添加评论信息
	 * @param param
	 */
	void insertAppraiseInfo(Map<String, String> param);
	/**
	 * 修改评论信息
	 * @param param
	 */
	void updateAppraiseInfo(Map<String, String> param);

}
