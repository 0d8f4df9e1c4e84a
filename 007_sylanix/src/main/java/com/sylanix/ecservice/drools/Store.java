/*
 * Wraps a store record in the map inherited from ECBaseRule, and each accessor reads or writes one
 * upper-case key. A store built with an id holds nothing else until loadById fetches its data
 * through the StoreProviderService getStoreInfo call and hands the result to initData.
 */
package com.sylanix.ecservice.drools;

import com.sylanix.rdp.common.service.RDPUtil;

import java.util.HashMap;
import java.util.Map;

public class Store extends ECBaseRule {
	
	public Store(){
		
	}
		
	/**
	 * Sets only the inherited id; loadById must run before the getters return loaded values.
	 */
	public Store(String id){
		this.id = id;
	}

	/**
	 * Returns null when the key is absent. If a non-String value is stored under the key, for
	 * example by initData, the cast throws ClassCastException.
	 */
	public String getStoreName() {
		return (String)this.map.get("STORE_NAME");
	}

	public void setStoreName(String storeName) {
		this.map.put("STORE_NAME", storeName);
	}

	public String getStoreType() {
		return (String)this.map.get("STORE_TYPE");
	}

	public void setStoreType(String storeType) {
		this.map.put("STORE_TYPE", storeType);
	}

	public String getStoreLevel() {
		return (String)this.map.get("STORE_LEVEL");
	}

	public void setStoreLevel(String storeLevel) {
		this.map.put("STORE_LEVEL", storeLevel);
	}

	public String getProvinceCode() {
		return (String)this.map.get("PROVINCE_CODE");
	}

	public void setProvinceCode(String provinceCode) {
		this.map.put("PROVINCE_CODE", provinceCode);
	}
	
	public String getCityCode() {
		return (String)this.map.get("CITY_CODE");
	}

	public void setCityCode(String cityCode) {
		this.map.put("CITY_CODE", cityCode);
	}
	
	public String getCountyCode() {
		return (String)this.map.get("COUNTY_CODE");
	}

	public void setCountyCode(String countyCode) {
		this.map.put("COUNTY_CODE", countyCode);
	}
	
	public String getStoreAddress() {
		return (String)this.map.get("STORE_ADDRESS");
	}

	public void setStoreAddress(String storeAddress) {
		this.map.put("STORE_ADDRESS", storeAddress);
	}
	
	/**
	 * Loads this store by its id. Any exception from the lookup or initData is rethrown as an
	 * unchecked exception, so the caller is told that loading failed.
	 */
	public void loadById(){
		try{
			Map<String, Object> mapParam = new HashMap<String, Object>();
			// The method name travels inside the parameter map under "method", and the store id
			// goes under BIZ_ID.
			mapParam.put("method", "getStoreInfo");
			mapParam.put("BIZ_ID", getId());
			Map<String, Object> mapData = RDPUtil.execBaseBizService("StoreProviderService", mapParam);
			initData(mapData);
		}catch(Exception e){
			throw new RuntimeException("Failed to load store " + getId(), e);
		}
	}
	
}
