/*
 * Ties one service area to a province, city and county through a row of five String codes. It has
 * get/set pairs and constructors that take nothing, only the key, or every field. Codes are stored
 * as given; nothing checks that a city lies inside its province or a county inside its city.
 */
package com.sylanix.hbmxml;

public class  EServiceAreaDetail  implements java.io.Serializable{


	private String serviceAreaDetailId;//服务区域明细id，主键，唯
	/**
	 * Link to an area by id string only; several detail rows may hold the same value, and nothing
	 * here enforces one row per area.
	 */
	private String serviceAreaId;//服务区域id，关联区域
	private String provinceCode;//关联省份
	private String cityCode;//关联城市
	private String countyCode;//关联县区
	
	public EServiceAreaDetail() {}
	/**
	 * Key-only constructor: the area link and all three codes stay null.
	 */
	public EServiceAreaDetail(String serviceAreaDetailId) {
		super();
		this.serviceAreaDetailId = serviceAreaDetailId;
	}

	public EServiceAreaDetail(String serviceAreaDetailId,
			String serviceAreaId, String provinceCode, String cityCode,
			String countyCode) {
		super();
		this.serviceAreaDetailId = serviceAreaDetailId;
		this.serviceAreaId = serviceAreaId;
		this.provinceCode = provinceCode;
		this.cityCode = cityCode;
		this.countyCode = countyCode;
	}


	public String getServiceAreaDetailId() {
		return this.serviceAreaDetailId;
	}
	
	public void setServiceAreaDetailId(String serviceAreaDetailId) {
		this.serviceAreaDetailId = serviceAreaDetailId;
	}
	public String getServiceAreaId() {
		return this.serviceAreaId;
	}
	
	public void setServiceAreaId(String serviceAreaId) {
		this.serviceAreaId = serviceAreaId;
	}
	public String getProvinceCode() {
		return this.provinceCode;
	}
	
	public void setProvinceCode(String provinceCode) {
		this.provinceCode = provinceCode;
	}
	public String getCityCode() {
		return this.cityCode;
	}
	
	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}
	public String getCountyCode() {
		return this.countyCode;
	}
	
	public void setCountyCode(String countyCode) {
		this.countyCode = countyCode;
	}
}
