/*
 * Serves province, city and county data from the R_BASE_* tables through a method-name dispatcher.
 * getSelectAddress returns three flat lists, narrowed by an optional province or city code through
 * a #condition# placeholder. getSelectAllAddress nests cities under provinces and counties under
 * cities, then serializes the tree to JSON and caches it.
 */
package com.sylanix.ecservice.common.service;

import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.rdp.common.context.RDPContext;
import com.sylanix.rdp.common.service.QueryDataService;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.JSONUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.springframework.stereotype.Service;

/**
 * 通用服务
 */
@Service("ECCommonService")
public class ECCommonService extends ECBaseBean implements RDPBaseBizService {

	public Map<String, Object> execute(Map<String, Object> params) {
		// Any other or missing method returns a map holding only RESULT; RESULT is always "1".
		String method = (String) params.get("method"); // 根据参数进行分支，决定调用那个方法  
		
		Map<String, Object> mapReturn = new HashMap<String, Object>();
		if("selectAddress".equals(method)){
			mapReturn = getSelectAddress(params);
		}else if("selectAllAddress".equals(method)){
			mapReturn = getSelectAllAddress();
		}
		mapReturn.put("RESULT", "1");
		return mapReturn;
	}
	
	/**
	 * 获取地址信息
	 * @param params
	 * 参数示例：{
	 * 		province：“100000”, //省份code
	 * 		city:		“110000”, //城市code
	 * 		method:"selectAddress" //调用的方法名
	 * 
	 }
	 */
	public Map<String, Object> getSelectAddress(Map<String, Object> params) {
	
		Map<String, Object> result = new HashMap<String, Object>();
		// Each template's #condition# is replaced by "" for the full list or by a WHERE clause for
		// a narrowed one.
		String sql1 = "SELECT PROVINCE_CODE id, PROVINCE_NAME name FROM R_BASE_PROVINCE #condition# ORDER BY PROVINCE_CODE";
		String sql2 = "SELECT PROVINCE_CODE pid,CITY_CODE id,CITY_NAME name ,CITY_LEVEL lv FROM R_BASE_CITY #condition# ORDER BY PROVINCE_CODE, CITY_CODE";
		String sql3 = "SELECT CITY_CODE pid,COUNTY_CODE id,COUNTY_NAME name,COUNTY_LEVEL lv,REMARK FROM R_BASE_COUNTY #condition# ORDER BY CITY_CODE, COUNTY_CODE";
		String province = "";
		String city = "";
		String condition = "";
		List<Map<String,String>> Lists = new ArrayList<Map<String, String>>();
		QueryDataService queryDataService = (QueryDataService) RDPContext.getContext().getBean("QueryDataService");
		//初始加载省市区
		Lists = queryDataService.queryDataBySql(sql1.replaceAll("#condition#", condition));
		result.put("province", Lists);
		Lists = queryDataService.queryDataBySql(sql2.replaceAll("#condition#", condition));
		result.put("city", Lists);
		Lists = queryDataService.queryDataBySql(sql3.replaceAll("#condition#", condition));
		result.put("county", Lists);
		
		
		// The casts to String throw ClassCastException if a non-String value is passed.
		if(StringUtil.isNotEmpty((String) params.get("province"))){
			province = params.get("province").toString();
		}
		if(StringUtil.isNotEmpty((String) params.get("city"))){
			city = params.get("city").toString();
		}
		
		// Province only: with province "100000", the province and city lists are narrowed by WHERE
		// PROVINCE_CODE = '100000', and the county list stays complete.
		if(!StringUtil.isEmpty(province) && StringUtil.isEmpty(city)){
			condition = "WHERE PROVINCE_CODE = '"+escapeSqlValue(province)+"'";
			
			Lists = queryDataService.queryDataBySql(sql1.replaceAll("#condition#", condition));
			result.put("province", Lists);
			Lists = queryDataService.queryDataBySql(sql2.replaceAll("#condition#", condition));
			result.put("city", Lists);
		}
		// Once a city is given, the province branch above is skipped, so the province list stays
		// complete. The city and county lists are narrowed on CITY_CODE.
		if(!StringUtil.isEmpty(city)){
			condition = "WHERE CITY_CODE = '"+escapeSqlValue(city)+"'";
			
			Lists = queryDataService.queryDataBySql(sql2.replaceAll("#condition#", condition));
			result.put("city", Lists);
			Lists = queryDataService.queryDataBySql(sql3.replaceAll("#condition#", condition));
			result.put("county", Lists);
		}
		
		return result;
	}

	/**
	 * 转义SQL字符串字面量中的值，结果用作replaceAll的替换串
	 */
	private static String escapeSqlValue(String value){
		// Single quotes are doubled for the SQL literal, so O'B becomes O''B, and backslashes are
		// doubled too. quoteReplacement then protects backslashes and '$' from replaceAll, which
		// would otherwise treat them as group references or escapes.
		return Matcher.quoteReplacement(value.replace("\\", "\\\\").replace("'", "''"));
	}

	
	/**
	 * 
	 * getSelectAllAddress:(获得全国所有地址). 
	 *
	 */
	public Map<String, Object> getSelectAllAddress(){
		
		String allAreaJSON = (String) getCache("allAreaJSON");
		
		// A non-empty cached JSON string skips all three queries.
		if(null!=allAreaJSON&&allAreaJSON.length()>=1){
			Map<String, Object> returnMap = new HashMap<String, Object>();
			returnMap.put("allAreaJSON", allAreaJSON);
			return returnMap;
		}
		
		List lisProvince = RDPUtil.queryData("SELECT PROVINCE_CODE,PROVINCE_NAME FROM R_BASE_PROVINCE ORDER BY PROVINCE_CODE");
		List lisCity= RDPUtil.queryData("SELECT PROVINCE_CODE,CITY_CODE,CITY_NAME FROM R_BASE_CITY ORDER BY CITY_CODE");
		List lisCounty= RDPUtil.queryData("SELECT CITY_CODE,COUNTY_CODE,COUNTY_NAME,REMARK FROM R_BASE_COUNTY ORDER BY COUNTY_CODE");
		
		// Provinces and cities are kept in separate maps keyed by code, so a city code equal to a
		// province code does not replace the province entry.
		Map<String, Map> mapAllArea = new HashMap<String, Map>();
		Map<String, Map> mapAllCityArea = new HashMap<String, Map>();
		
		// Each province gets an empty CITYS list before any city is attached, so provinces without
		// cities still serialize with an empty list.
		for(int i=0;i<lisProvince.size();i++){
			Map mapProvince = (Map) lisProvince.get(i);
			mapAllArea.put((String) mapProvince.get("PROVINCE_CODE"),mapProvince);
			List lisProvinceCity = new ArrayList();
			mapProvince.put("CITYS", lisProvinceCity);
		}
		for(int i=0;i<lisCity.size();i++){
			Map mapCity = (Map) lisCity.get(i);
			String provinceCode = (String) mapCity.get("PROVINCE_CODE");
			if(StringUtil.isNotEmpty(provinceCode)){
				if(mapAllArea.get(provinceCode)!= null){
					Map mapProvince = (Map) mapAllArea.get(provinceCode);
					if(mapProvince.get("CITYS")!=null){
						List lisProvinceCity = (List) mapProvince.get("CITYS");
						lisProvinceCity.add(mapCity);
					}
					
				}
			}
			// Every city is indexed for county lookup, including one whose province code is
			// unknown. That city never appears in the JSON, since only provinces are serialized.
			mapAllCityArea.put((String) mapCity.get("CITY_CODE"),mapCity);
			List lisCityCounty = new ArrayList();
			mapCity.put("COUNTYS", lisCityCounty);
		}
		// Counties whose city code is empty or unknown are dropped. Within each COUNTYS list the
		// order follows COUNTY_CODE, as the query sorts.
		for(int i=0;i<lisCounty.size();i++){
			Map mapCounty = (Map) lisCounty.get(i);
			String cityCode = (String) mapCounty.get("CITY_CODE");
			if(StringUtil.isNotEmpty(cityCode)){
				if(mapAllCityArea.get(cityCode)!=null){
					Map mapCity = (Map) mapAllCityArea.get(cityCode);
					if(mapCity.get("COUNTYS")!=null){
						List lisCityCounty = (List) mapCity.get("COUNTYS");
						lisCityCounty.add(mapCounty);
					}
				}
			}
		}
		
		// Cities and counties reach the JSON only through the nested CITYS and COUNTYS lists.
		String areaJSON=JSONUtil.list2json(lisProvince);
		
		saveCache("allAreaJSON", areaJSON);
		
		Map<String, Object> returnMap = new HashMap<String, Object>();
		returnMap.put("allAreaJSON", areaJSON);
		
		return returnMap;
	}
}
