/*
 * Builds search-index documents for stores from rows returned by StoreDataService and turns search
 * hits back into row-style store maps. At startup the inherited biztype is set to STORE and the
 * inherited updateIndex is called. The two protected fetchers, one by update time and one by store
 * id, both go through getStoreData. getStoreData copies columns into "_s" fields, splits business
 * scope and authorized city codes into multi-valued fields, and sets a delete flag on inactive
 * stores. queryStore adds score fields to the field list, returns a cached list when one exists,
 * and otherwise runs the query, renames fields back to column names and caches the result.
 */
package com.sylanix.ecservice.store.service;

import com.sylanix.ecservice.common.ECMap;
import com.sylanix.ecservice.common.entity.TemplateEnvBean;
import com.sylanix.ecservice.common.service.ECBaseSolrService;
import com.sylanix.rdp.common.service.RDPBaseService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.solr.entity.SolrBaseBean;
import com.sylanix.rdp.solr.entity.SolrSearchBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 店铺Solr服务
 */
@Service("StoreSolrService")
public class StoreSolrService extends ECBaseSolrService implements RDPBaseService {


	@Autowired
	private StoreDataService storeDataService;
	
	/**
	 * 初始化索引
	 */
	@PostConstruct
	public void initIndex(){
		// Set before updateIndex is called; queryStore later copies this same value onto every
		// search bean it receives.
		biztype = "STORE";
		updateIndex();
	}
	
	/**
	 * 获取增量数据
	 */
	protected List<SolrBaseBean> getUpdateData(String updateTime) {
		// The only filter passed is UPDATE_TIME; how rows are compared against it is decided
		// inside storeDataService.getStoreList.
		Map<String,String> param = new HashMap<String,String>();
		param.put("UPDATE_TIME",updateTime);
		return getStoreData(param);
	}
	
	/**
	 * 通过ID获取数据
	 */
	protected List<SolrBaseBean> getUpdateDataByID(String id) {
		// The same mapping path is used with a single STORE_ID filter, so a one-store refresh
		// yields the same document layout as a bulk update.
		Map<String,String> param = new HashMap<String,String>();
		param.put("STORE_ID",id);
		return getStoreData(param);
	}

	private List<SolrBaseBean> getStoreData(Map<String, String> param){
		List<SolrBaseBean> list = new ArrayList<SolrBaseBean>();
		// The environment is created with an empty cookie value and is flushed after all rows are
		// mapped.
		TemplateEnvBean templateEnvBean = TemplateEnvBean.createTemplateEnvBean("");
		List<ECMap<String, String>> lisStore = storeDataService.getStoreList(templateEnvBean,param);
		// The data update time is recorded only when at least one row came back, so an empty fetch
		// leaves it unchanged.
		if( lisStore.size() > 0){
			//记录更新时间
			storeDataService.setDataUpdateTime();
		}
		SolrBaseBean solrBaseBean;
		for( Map<String, String> mapStore : lisStore){
			solrBaseBean = new SolrBaseBean();
			// The four core fields come from fixed columns; every other column is copied unchanged
			// into a field with an "_s" suffix, and missing columns are passed on as null.
			solrBaseBean.setId(mapStore.get("STORE_ID"));
			solrBaseBean.setTitle(mapStore.get("STORE_NAME"));
			solrBaseBean.setContent(mapStore.get("STORE_DESC"));
			solrBaseBean.setUpdatetime(mapStore.get("UPDATE_TIME"));
			solrBaseBean.setField("STORE_NO_s", mapStore.get("STORE_NO"));
			solrBaseBean.setField("STORE_TYPE_s", mapStore.get("STORE_TYPE"));
			solrBaseBean.setField("STORE_LEVEL_s", mapStore.get("STORE_LEVEL"));
			solrBaseBean.setField("PROVINCE_CODE_s", mapStore.get("PROVINCE_CODE"));
			solrBaseBean.setField("CITY_CODE_s", mapStore.get("CITY_CODE"));
			solrBaseBean.setField("COUNTY_CODE_s", mapStore.get("COUNTY_CODE"));
			solrBaseBean.setField("STORE_ADDRESS_s", mapStore.get("STORE_ADDRESS"));
			solrBaseBean.setField("STORE_MAN_s", mapStore.get("STORE_MAN"));
			solrBaseBean.setField("STORE_TEL_s", mapStore.get("STORE_TEL"));
			solrBaseBean.setField("STORE_FAX_s", mapStore.get("STORE_FAX"));
			solrBaseBean.setField("SERVICE_NO_s", mapStore.get("SERVICE_NO"));
			solrBaseBean.setField("STORE_DESC_s", mapStore.get("STORE_DESC"));
			solrBaseBean.setField("LOCATION_CODE_s", mapStore.get("LOCATION_CODE"));
			solrBaseBean.setField("LOCATION_NAME_s", mapStore.get("LOCATION_NAME"));

			solrBaseBean.setField("BUSINESS_SCOPE_s", mapStore.get("BUSINESS_SCOPE"));
			solrBaseBean.setField("STORE_STATUS_s", mapStore.get("STORE_STATUS"));
			solrBaseBean.setField("STORE_PARAM1_s", mapStore.get("STORE_PARAM1"));
			solrBaseBean.setField("STORE_PARAM2_s", mapStore.get("STORE_PARAM2"));
			solrBaseBean.setField("STORE_PARAM3_s", mapStore.get("STORE_PARAM3"));	
			solrBaseBean.setField("STORE_PARAM4_s", mapStore.get("STORE_PARAM4"));
			solrBaseBean.setField("STORE_PARAM5_s", mapStore.get("STORE_PARAM5"));	
			solrBaseBean.setField("ADD_TIME_s", mapStore.get("ADD_TIME"));

			solrBaseBean.setField("PROVINCE_NAME_s", mapStore.get("PROVINCE_NAME"));
			solrBaseBean.setField("CITY_NAME_s", mapStore.get("CITY_NAME"));
			solrBaseBean.setField("COUNTY_NAME_s", mapStore.get("COUNTY_NAME"));
			solrBaseBean.setUrl(mapStore.get("linkURL"));
			String locationCode = mapStore.get("LOCATION_CODE");
			// store_p is set only when a comma appears after the first character, e.g. "A,B"
			// (indexOf 1) gets it, while ",B" (indexOf 0) or "A" (indexOf -1) do not.
			if( locationCode != null && locationCode.indexOf(",") > 0){
				solrBaseBean.setField("store_p", locationCode);
			}
			//产品经营范围
			String businessScope = mapStore.get("BUSINESS_SCOPE");
			// Cleared before values are appended, so the multi-valued field holds only what this
			// row produces.
			solrBaseBean.removeFields("BUSINESS_SCOPE_ss");
			if (StringUtil.isNotEmpty(businessScope)){
				// Each piece from StringUtil.split becomes one value, followed by ALL_CAN_SALE;
				// e.g. pieces X and Y give [X, Y, ALL_CAN_SALE, storeId], while an empty scope
				// gives [SUPER_STORE, storeId].
				List<String> lisBusinessScope = StringUtil.split(businessScope);
				for( String strBusinessScope : lisBusinessScope ){
					solrBaseBean.addField("BUSINESS_SCOPE_ss", strBusinessScope);
				}
				solrBaseBean.addField("BUSINESS_SCOPE_ss", "ALL_CAN_SALE");
			}else{
				solrBaseBean.addField("BUSINESS_SCOPE_ss", "SUPER_STORE");
			}
			// The store's own id is appended in both branches.
			solrBaseBean.addField("BUSINESS_SCOPE_ss", mapStore.get("STORE_ID"));
			//经营城市
			String authorizeCityCode = mapStore.get("AUTHORIZE_CITY_CODE");
			// When AUTHORIZE_CITY_CODE is empty, CITY_CODE_ss stays empty after this removal.
			solrBaseBean.removeFields("CITY_CODE_ss");
			if (StringUtil.isNotEmpty(authorizeCityCode)){
				List<String> lisAuthorizeCityCode = StringUtil.split(authorizeCityCode);
				for( String strAuthorizeCityCode : lisAuthorizeCityCode ){
					solrBaseBean.addField("CITY_CODE_ss", strAuthorizeCityCode);
				}
			}
			//店铺状态正常才放入搜索结果，其他状态的店铺做删除标记
			String storeStatus = mapStore.get("STORE_STATUS");
			String isDelete = mapStore.get("IS_DELETE");
			// Defaults to 0 and becomes 1 unless the status is exactly ECS411 and IS_DELETE is not
			// "1"; e.g. ECS411 with IS_DELETE "1" gives 1, and a null status also gives 1.
			solrBaseBean.setDeleteflag("0");
			if( !"ECS411".equals(storeStatus) || "1".equals(isDelete)){
				solrBaseBean.setDeleteflag("1");
			}
			
			list.add(solrBaseBean);
		}
		templateEnvBean.flush();
		templateEnvBean = null;
		return list;
	}
	/**
	 * 查询店铺
	 */
	public List<Map<String, String>> queryStore(SolrSearchBean solrSearchBean) {
		// Overwrites any bizType the caller set, so the query is scoped to the same type used when
		// indexing.
		solrSearchBean.setBizType(biztype);
		// The configured list wins when non-empty; the default computes STORE_APPRAISE_SCORE as
		// STORE_SCORE_i*100/BASE_GOODS_SCORE_i, e.g. 45 and 50 give 90.
		String storeScoreFl = RDPUtil.getSysConfig("ec.default.storescore");
		if(StringUtil.isEmpty(storeScoreFl)){
			storeScoreFl = "STORE_SCORE_i,BASE_GOODS_SCORE_i,STORE_APPRAISE_SCORE:div(product(STORE_SCORE_i,100),BASE_GOODS_SCORE_i)";
		}
		//增加店铺评分字段
		String fl = solrSearchBean.getFl();
		// A caller list "id,title" becomes "id,title," plus the score fields; a list already
		// ending in a comma is only trimmed.
		if( StringUtil.isNotEmpty(fl)){
			if(!fl.trim().endsWith(",")){
				fl = fl.trim() + ",";
			}
			fl = fl + storeScoreFl;
		}else{
			// With no field list, "*" keeps all stored fields and the score fields are added after
			// it.
			fl = "*," + storeScoreFl;
		}
		// Written back before the cache lookup and the query, so both receive the extended field
		// list.
		solrSearchBean.setFl(fl);
		List<Map<String, String>> lisStore = getSolrCache(solrSearchBean);
		// A non-null cached list is returned directly and no query is run.
		if( lisStore != null){
			return lisStore;
		}

		lisStore = new ArrayList<Map<String, String>>();
		SolrDocumentList solrDocumentList = query(solrSearchBean);
		for( SolrDocument solrDocument : solrDocumentList){
			Map<String, String> mapValue = new HashMap<String, String>();
			// Every returned field is first copied under its own name; an exception stops this
			// copy silently, but the named mappings below still run.
			try{
				for(String field : solrDocument.getFieldNames()){
					mapValue.put(field, getResultValue(solrDocument, field));
				}
			}catch(Exception e){}
			// These renames overwrite the raw copies with row-style column names; note that
			// LOCATION_CODE_s comes back as LOCATION_VALUE, not LOCATION_CODE.
			mapValue.put("STORE_ID", getResultValue(solrDocument, "id"));
			mapValue.put("STORE_NAME", getResultValue(solrDocument, "title"));
			mapValue.put("STORE_DESC", getResultValue(solrDocument, "content"));
			mapValue.put("UPDATE_TIME", getResultValue(solrDocument, "updatetime"));
			mapValue.put("STORE_NO", getResultValue(solrDocument, "STORE_NO_s"));
			mapValue.put("STORE_TYPE", getResultValue(solrDocument, "STORE_TYPE_s"));
			mapValue.put("STORE_LEVEL", getResultValue(solrDocument, "STORE_LEVEL_s"));
			mapValue.put("PROVINCE_CODE", getResultValue(solrDocument, "PROVINCE_CODE_s"));
			mapValue.put("CITY_CODE", getResultValue(solrDocument, "CITY_CODE_s"));
			mapValue.put("COUNTY_CODE", getResultValue(solrDocument, "COUNTY_CODE_s"));
			mapValue.put("CITY_CODE", getResultValue(solrDocument, "CITY_CODE_s"));
			mapValue.put("STORE_ADDRESS", getResultValue(solrDocument, "STORE_ADDRESS_s"));
			mapValue.put("STORE_MAN", getResultValue(solrDocument, "STORE_MAN_s"));
			mapValue.put("STORE_TEL", getResultValue(solrDocument, "STORE_TEL_s"));
			mapValue.put("STORE_FAX", getResultValue(solrDocument, "STORE_FAX_s"));
			mapValue.put("SERVICE_NO", getResultValue(solrDocument, "SERVICE_NO_s"));
			mapValue.put("STORE_DESC", getResultValue(solrDocument, "STORE_DESC_s"));

			mapValue.put("LOCATION_VALUE", getResultValue(solrDocument, "LOCATION_CODE_s"));

			mapValue.put("BUSINESS_SCOPE", getResultValue(solrDocument, "BUSINESS_SCOPE_s"));
			mapValue.put("STORE_STATUS", getResultValue(solrDocument, "STORE_STATUS_s"));
			mapValue.put("STORE_PARAM1", getResultValue(solrDocument, "STORE_PARAM1_s"));
			mapValue.put("STORE_PARAM2", getResultValue(solrDocument, "STORE_PARAM2_s"));
			mapValue.put("STORE_PARAM3", getResultValue(solrDocument, "STORE_PARAM3_s"));	
			mapValue.put("STORE_PARAM4", getResultValue(solrDocument, "STORE_PARAM4_s"));
			mapValue.put("STORE_PARAM5", getResultValue(solrDocument, "STORE_PARAM5_s"));	
			mapValue.put("PROVINCE_NAME", getResultValue(solrDocument, "PROVINCE_NAME_s"));
			mapValue.put("CITY_NAME", getResultValue(solrDocument, "CITY_NAME_s"));
			mapValue.put("COUNTY_NAME", getResultValue(solrDocument, "COUNTY_NAME_s"));
			//店铺得分
			mapValue.put("STORE_APPRAISE_SCORE", StringUtil.toInt(getResultValue(solrDocument, "STORE_APPRAISE_SCORE"),0)+"");
			//店铺链接
			mapValue.put("linkURL", StringUtil.safeToString(getResultValue(solrDocument, "url")));
			lisStore.add(mapValue);
		}
		// The built list is stored under the same search bean, so a repeat of this search is
		// served by getSolrCache.
		saveSolrCache(solrSearchBean, lisStore);
		return lisStore;
	}
}
