/*
 * Resolves a delivery service-area id from province, city and county codes. The most specific
 * non-empty code drives the mapper query, and any coarser levels are set to "ALL". Results are
 * cached per level and code, and an unresolved code falls back to the next coarser level through
 * getServiceArea. The configured default code is returned when nothing is found.
 */
package com.sylanix.ecservice.common.service;

import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.ecservice.common.dao.ServiceAreaMapper;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 获得配送区域
 */
@Service("ServiceAreaDataService")
public class ServiceAreaDataService extends ECBaseBean {
	
	/**
	 * 配送区域DAO
	 */
	@Autowired
    protected ServiceAreaMapper serviceAreaMapper;
	
	
	/**
	 * Returns the cached or queried id for the finest code given. Failing that, it uses
	 * getServiceArea's result for a coarser level, and otherwise the "ec.location.defaultcode"
	 * system config.
	 */
	public String getServiceAreaId(String strProvinceCode,String strCityCode
			,String strCountyCode){
		String cacheId="";
		Map<String,String> params=new HashMap<String,String>();
		// With city "110000" and no county, the params are COUNTY_CODE=ALL and CITY_CODE=110000,
		// and the cache id is "CITY_CODE_110000". The county branch sets only COUNTY_CODE.
		if(StringUtil.isNotEmpty(strCountyCode)){
			params.put("COUNTY_CODE", strCountyCode);
			cacheId="COUNTY_CODE_"+strCountyCode;
		}else if(StringUtil.isNotEmpty(strCityCode)){
			params.put("COUNTY_CODE", "ALL");
			params.put("CITY_CODE", strCityCode);
			cacheId="CITY_CODE_"+strCityCode;
		}else if(StringUtil.isNotEmpty(strProvinceCode)){
			params.put("COUNTY_CODE", "ALL");
			params.put("CITY_CODE", "ALL");
			params.put("PROVINCE_CODE", strProvinceCode);
			cacheId="PROVINCE_CODE_"+strProvinceCode;
		}else{
			params.put("PROVINCE_CODE", "ALL");
			params.put("COUNTY_CODE", "ALL");
			params.put("CITY_CODE", "ALL");
			cacheId="SERVICE_AREA_ALL";
		}
		
		String serviceAreaId=(String)this.getCache(cacheId);
		if(StringUtil.isNotEmpty(serviceAreaId)){
			return serviceAreaId;
		}
		List<Map<String,String>> lisServiceArea=serviceAreaMapper.getServiceArea(params);
		if(lisServiceArea.size()>0){
			serviceAreaId=lisServiceArea.get(0).get("SERVICE_AREA_ID");
			// A first row of "ALL" gives way to the second row when one exists; otherwise "ALL" is
			// kept.
			if("ALL".equals(serviceAreaId)){
				if(lisServiceArea.size()>1){
					serviceAreaId=lisServiceArea.get(1).get("SERVICE_AREA_ID");
				}
			}
		}
		
		if(StringUtil.isEmpty(serviceAreaId)){
			// Drops the finest non-empty code. For example, a county lookup retries with
			// (province, city, ""). When no code is given at all, there is no retry.
			if(StringUtil.isNotEmpty(strCountyCode)){
				serviceAreaId=this.getServiceArea(strProvinceCode, strCityCode, "");
			}else if(StringUtil.isNotEmpty(strCityCode)){
				serviceAreaId=this.getServiceArea(strProvinceCode, "", "");
			}else if(StringUtil.isNotEmpty(strProvinceCode)){
				serviceAreaId=this.getServiceArea("", "", "");
			}
		}
		
		if(StringUtil.isNotEmpty(serviceAreaId)){
			// Any fallback result is cached under the original fine-grained id, so later calls for
			// that code skip both the query and the fallback.
			this.saveCache(cacheId, serviceAreaId);
			return serviceAreaId;
		}

		// The default is not cached, so unresolved codes query again on each call.
		return RDPUtil.getSysConfig("ec.location.defaultcode");
	}
	
}
