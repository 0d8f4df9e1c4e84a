package com.sylanix.ecservice.logistics.dao;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public interface LogisticsDataMapper {
	
	/**
	 * 获取logistics配置信息
	 * @param params 查询条件
	 * @return  logistics信息List
	 */
	public List<Map<String, String>> getLogisticsDetail(Map<String, Object> params);

	/**
	 * 写入订单运费
	 * @param params 订单运费
	 */
	public int insertOrderLogistics(Map<String, Object> params);

}
