/*
 * Brand is a rule fact whose attributes live in the inherited map under upper-case keys such as
 * BRAND_NAME and GC_TYPE, read and written through typed accessors. loadById fills the map by
 * asking the GoodsProviderService for the brand with the current id and handing the reply to
 * initData.
 */
package com.sylanix.ecservice.drools;

import com.sylanix.rdp.common.service.RDPUtil;

import java.util.HashMap;
import java.util.Map;

public class Brand extends ECBaseRule {

	public Brand() {

	}

	public Brand(String id) {
		this.id = id;
	}

	// 品牌名称
	public String getBrandName() {
		// The value is cast to String, so a non-String stored under this key fails here with a
		// ClassCastException.
		return (String) map.get("BRAND_NAME");
	}

	public void setBrandName(String brandName) {
		map.put("BRAND_NAME", brandName);
	}

	// 品牌类型
	public String getBrandType() {
		return (String) map.get("BRAND_TYPE");
	}

	public void setBrandType(String brandType) {
		map.put("BRAND_TYPE", brandType);
	}

	// 商品类型
	public String getGcType() {
		return (String) map.get("GC_TYPE");
	}

	public void setGcType(String gcType) {
		map.put("GC_TYPE", gcType);
	}

	// 品牌描述
	public String getBrandDesc() {
		return (String) map.get("BRAND_DESC");
	}

	public void setBrandDesc(String brandDesc) {
		map.put("BRAND_DESC", brandDesc);
	}

	/**
	 * 根据ID查询品牌详细信息
	 */
	public void loadById() {

		// Any exception from the service call or initData is rethrown unchecked, so a failed
		// lookup is reported to the caller.
		try {
			Map<String, Object> mapParam = new HashMap<String, Object>();
			// The method entry picks the service operation, and BIZ_ID carries this fact's id as
			// the brand to look up.
			mapParam.put("method", "getBrandInfo");
			mapParam.put("BIZ_ID", this.getId());
			Map<String, Object> mapData = RDPUtil.execBaseBizService("GoodsProviderService", mapParam);
			// The service reply is passed straight to initData.
			initData(mapData);
		} catch (Exception e) {
			throw new IllegalStateException("Failed to load brand " + this.getId(), e);
		}
	}

}
