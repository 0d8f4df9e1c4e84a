/*
 * Renders a store or goods page to HTML for one web site. execute resolves the site by WEB_NO and
 * returns RESULT 2 if no site is found. It copies the paging and search parameters into a
 * page-info map and loads the store data, returning RESULT 3 if no data comes back. Otherwise it
 * picks the goods or store template, merges in the site fields and the request parameters, and
 * renders through storeBizService. That path returns RESULT 1, the HTML and optional cache hints.
 */
package com.sylanix.ecservice.store.service;

import com.sylanix.ecservice.common.ECMap;
import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.ecservice.common.entity.TemplateEnvBean;
import com.sylanix.rdp.common.context.RDPContext;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 查看店铺处理服务
 * 
 */
@Service("storeViewService")
public class StoreViewService extends ECBaseBean implements RDPBaseBizService {
	
	/**
	 * 执行方法
	 */
	public Map<String, Object> execute(Map<String, Object> params) {
		Map<String, Object> mapReturn = new HashMap<String, Object>();
		String cookieValue = (String) params.get("COOKIE_VALUE");
		// Removed so the cookie is not carried into the request map built from params later.
		params.remove("COOKIE_VALUE");
		TemplateEnvBean templateEnvBean = TemplateEnvBean.createTemplateEnvBean(cookieValue);
		StoreBizService storeBizService = (StoreBizService) RDPContext.getContext().getBean("StoreBizService");
		Map<String,String> mapWeb = storeBizService.getWebInfo(templateEnvBean, (String)params.get("WEB_NO"));
		if( mapWeb == null){
			mapReturn.put("RESULT", "2");
			return mapReturn;
		}
		// The site's WEB_ID overwrites any caller-supplied wid and is read back into the page-info
		// map just below.
		params.put("wid", mapWeb.get("WEB_ID"));
		//从参数中赋值
		Map<String, String> mapPageInfo = new HashMap<String, String>();
		mapPageInfo.put("wid", getParam(params, "wid"));
		mapPageInfo.put("nid", getParam(params, "nid"));
		mapPageInfo.put("cid", getParam(params, "cid"));
		mapPageInfo.put("cpno", getParam(params, "cpno"));
		mapPageInfo.put("pnum", getParam(params, "pnum"));
		mapPageInfo.put("qstr", getParam(params, "qstr"));
		mapPageInfo.put("biztype", getParam(params, "biztype"));
		mapPageInfo.put("facet", getParam(params, "facet"));
		mapPageInfo.put("fl", getParam(params, "fl"));
		mapPageInfo.put("fq", getParam(params, "fq"));
		mapPageInfo.put("sort", getParam(params, "sort"));
		mapPageInfo.put("nopublish", getParam(params, "nopublish"));
		//区域定位
		mapPageInfo.put("locationCode", getParam(params, "locationCode"));
		//服务区域
		mapPageInfo.put("serviceAreaId", getParam(params, "serviceAreaId"));
		ECMap mapData = null;
		try{
			// Any exception is only printed; if getStoreData threw or returned null, mapData stays
			// null and RESULT 3 is returned.
			mapData =  storeBizService.getStoreData(templateEnvBean,mapPageInfo);
			// A non-empty CARGO_ID selects the goods template, otherwise the store template is
			// used.
			if( StringUtil.isNotEmpty((String)mapData.get("CARGO_ID")) ){
				mapData.put("EC_VIEW_TEMPLATE_ID", mapData.get("GOODS_TEMPLATE_ID"));
			}else{
				mapData.put("EC_VIEW_TEMPLATE_ID", mapData.get("STORE_TEMPLATE_ID"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if( mapData == null ){
			mapReturn.put("RESULT", "3");
			return mapReturn;
		}
		// Site fields overwrite any store field with the same key.
		mapData.putAll(mapWeb);
		Map<String, Object> mapRequst = new HashMap<String, Object>();
		mapRequst.putAll(params);
		mapData.put("request",mapRequst);
		String strTemplateID = (String) mapData.get("EC_VIEW_TEMPLATE_ID");
		//如果子产品更新模板则转为模板处理
		if (params.get("refTemplateId") != null) {
			strTemplateID = "CHILD_SYNC_TEMPLATE";
			mapData.put("REFRESH_TEMPLATE_ID", params.get("refTemplateId"));
		}
		mapReturn.put("RESULT", "1");
        String html = storeBizService.getTemplateWriter(strTemplateID,mapData, templateEnvBean);
		//判断是否可以缓存页面
		if( templateEnvBean.canCache() ){
			mapReturn.put("PAGE_CAN_CACHE", "true");
			mapReturn.put("PAGE_CACHE_TIME", templateEnvBean.getCacheTime()+"");
		}
		mapReturn.put("HTML", html);
		// Flushed after rendering, once the template writer has finished using the environment.
		templateEnvBean.flush();
		templateEnvBean = null;
		return mapReturn;
	}
}
