/*
 * Read access to goods data for GoodsProviderService: one cargo row, the component rows of a group
 * cargo and one brand row, each as column-name maps.
 */
package com.sylanix.ecservice.goods.dao;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public interface GoodsDataMapper {
	/**
	 * 货品信息（含商品、品牌、分类及首张图片）
	 */
	public Map<String, Object> getCargoInfo(String cargoId);

	/**
	 * 组合商品的组件
	 */
	public List<Map<String, Object>> getComposeList(String cargoId);

	/**
	 * 品牌信息
	 */
	public Map<String, Object> getBrandInfo(String brandId);
}
