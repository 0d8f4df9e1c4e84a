package com.sylanix.ecservice.store.service;

import com.sylanix.ecservice.common.ECMap;
import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.ecservice.common.entity.TemplateEnvBean;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 商家服务接口
 */
@Service("StoreBizService")
public class StoreBizService extends ECBaseBean{
	@Autowired
	private StoreDataService storeDataService;
	@Autowired
	private StoreSolrService storeSolrService;
	/**
	 * 按店铺标识取得店铺信息
	 * @param templateEnvBean
	 * @param params
	 * 		<br>&nbsp;&nbsp;nid:店铺标识	<required/>
	 * @return
	 * @throws Exception
	 */
	public ECMap getStoreData(TemplateEnvBean templateEnvBean, Map<String,String> params)throws Exception{
		// map is the caller's params, so SOLR_SERVICE_NAME is added to it, and SolrParamService
		// runs on it before nid and cid are read.
		Map map=params;
		map.put("SOLR_SERVICE_NAME", "StoreBizService");
		RDPUtil.execBaseBizService("SolrParamService", map);
		String storeId=this.getParam(params,"nid");
		String brandId=this.getParam(params,"cid");
		// An empty nid fails before any lookup.
		if(StringUtil.isEmpty(storeId)){
			throw new Exception("必须指定店铺的标识！");
		}
		ECMap mapStore=null;
		if(StringUtil.isNotEmpty(storeId)){
			mapStore=storeDataService.getStoreInfo(templateEnvBean, storeId);
		}
		// getStoreInfo gives an empty ECMap for an unknown store, or null on an exception;
		// both mean the store was not found.
		if(mapStore==null||mapStore.isEmpty()){
			throw new Exception("指定的店铺ID或标识不存在！");
		}
		return mapStore;
	}
	
	/**
	 * 取得站点信息
	 * @param templateEnvBean
	 * @param webNo
	 * @return
	 */
	public Map<String,String> getWebInfo(TemplateEnvBean templateEnvBean,String webNo){
		return storeDataService.getWebInfo(templateEnvBean, webNo);
	}
	
	public String getTemplateWriter(String templateId,Map<String,Object> params,TemplateEnvBean templateEnvBean){
		return storeDataService.getTemplateWriter(templateId, params, templateEnvBean).toString();
	}
}
