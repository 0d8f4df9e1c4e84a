/*
 * Dispatches requests by the method parameter to CMSBizService, to CMSDataService, or for file
 * deletion straight to CMSDataMapper, and marks the returned map with RESULT 1. Beans are fetched
 * from ECContext at call time, and each call builds a TemplateEnvBean from an empty cookie value.
 */
package com.sylanix.ecservice.cms.service;

import com.sylanix.ecservice.cms.dao.CMSDataMapper;
import com.sylanix.ecservice.common.ECContext;
import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.ecservice.common.entity.TemplateEnvBean;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * CMS Provider Interface Service
 *
 * 功能：提供到ECMS的接口
 *
 */
@Service("CMSProviderService")
public class CMSProviderService extends ECBaseBean implements RDPBaseBizService {	
	@Autowired
	private CMSDataMapper cmsDataMapper;

	@Override
	public Map<String,Object> execute(Map<String,Object> params){
		Map<String,Object> mapReturn = new HashMap<String,Object>();
		CMSBizService cmsBizService = (CMSBizService) ECContext.getContext().getBean("cmsBizService");
		String method = (String) params.get("method");
		TemplateEnvBean templateEnvBean = TemplateEnvBean.createTemplateEnvBean("");

		if("getNavigate".equals(method)){
			String webId = (String) params.get("WEB_ID");
			String navId = (String) params.get("NAV_ID");
			// The navigation map returned here is the copy made by CMSDataService, so the RESULT
			// added below lands on that copy and not on the cached node.
			mapReturn = cmsBizService.getNavigateInfo(templateEnvBean, webId, navId);
		}else if("getRootNavigate".equals(method)){
			String webId = (String) params.get("WEB_ID");
			CMSDataService cmsDataService = (CMSDataService) ECContext.getContext().getBean("cmsDataService");
			Map<String,Object> rootNavigate = cmsDataService.getRootNavigateInfo(templateEnvBean, webId);
			// When no root node is found, only RESULT is returned.
			if(rootNavigate != null){
				mapReturn.putAll(rootNavigate);
			}
		}else if("getSyncNavigate".equals(method)){
			String webId = (String) params.get("WEB_ID");
			String webType = (String) params.get("WEB_TYPE");
			CMSDataService cmsDataService = (CMSDataService) ECContext.getContext().getBean("cmsDataService");
			mapReturn = cmsDataService.getSyncNavigate(templateEnvBean, webId,webType);
		}else if("getWebInfo".equals(method)){
			String webId = (String) params.get("WEB_ID");
			CMSDataService cmsDataService = (CMSDataService) ECContext.getContext().getBean("cmsDataService");
			mapReturn.putAll(cmsDataService.getWebInfo(templateEnvBean, webId));
		}else if("deleteFile".equals(method)){//删除文件的业务关联
			String fileid = (String) params.get("FILE_ID");
			if(StringUtil.isEmpty(fileid)){
				RDPUtil.exception("file id is not exist");
			}
			Map<String,String> mapBiz = cmsDataMapper.getFileUseBiz(fileid);
			if(mapBiz != null && StringUtil.isNotEmpty(mapBiz.get("BIZ_ID"))){
				delete("FILE_" +mapBiz.get("BIZ_ID"));
				saveCache("BIZDATA_UPDATETIME",StringUtil.getNowTime());
				cmsDataMapper.clearFileUseBiz(fileid);
			}
			mapBiz = cmsDataMapper.getFileBiz(fileid);
			if(mapBiz != null && StringUtil.isNotEmpty(mapBiz.get("BIZ_ID"))){
				delete("FILE_" +mapBiz.get("BIZ_ID"));
				
				saveCache("BIZDATA_UPDATETIME",StringUtil.getNowTime());
				
				cmsDataMapper.clearFileBiz(fileid);
			}
		}

		// A method name not matched above falls through to here and returns only RESULT.
		mapReturn.put("RESULT", "1");
		
		return mapReturn;
	}
}
