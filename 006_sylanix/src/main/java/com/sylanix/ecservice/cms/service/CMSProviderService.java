package com.sylanix.ecservice.cms.service;

import com.sylanix.ecservice.common.ECContext;
import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.ecservice.common.entity.TemplateEnvBean;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * CMS Provider Interface Service
 *
 * 功能：提供到ECMS的接口
 *
 */
@Service("CMSProviderService")
public class CMSProviderService extends ECBaseBean implements RDPBaseBizService {	
	@Override
	public Map<String,Object> execute(Map<String,Object> params){
		Map<String,Object> mapReturn = new HashMap<String,Object>();
		CMSBizService cmsBizService = (CMSBizService) ECContext.getContext().getBean("cmsBizService");
		String method = (String) params.get("method");
		TemplateEnvBean templateEnvBean = TemplateEnvBean.createTemplateEnvBean("");

		if("getNavigate".equals(method)){
			String webId = (String) params.get("WEB_ID");
			String navId = (String) params.get("NAV_ID");
			mapReturn = cmsBizService.getNavigateInfo(templateEnvBean, webId, navId);
		}else if("getRootNavigate".equals(method)){
			String webId = (String) params.get("WEB_ID");
			CMSDataService cmsDataService = (CMSDataService) ECContext.getContext().getBean("cmsDataService");
			Map<String,Object> rootNavigate = cmsDataService.getRootNavigateInfo(templateEnvBean, webId);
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
			// 转义单引号，防止SQL注入
			String safeFileId = fileid == null ? null : fileid.replace("'", "''");
			String queryFileBiz = "SELECT BIZ_ID FROM R_COM_FILEUSE_INFO WHERE FILE_USE_ID = '" +safeFileId+ "'";
			Map<String,String> mapBiz = RDPUtil.queryRowData(queryFileBiz);
			if(mapBiz != null && StringUtil.isNotEmpty(mapBiz.get("BIZ_ID"))){
				delete("FILE_" +mapBiz.get("BIZ_ID"));
				saveCache("BIZDATA_UPDATETIME",StringUtil.getNowTime());
				String updateFileSQL = "UPDATE R_COM_FILEUSE_INFO SET BIZ_ID ='' WHERE FILE_USE_ID = '" +safeFileId+ "'";
				RDPUtil.updateData(updateFileSQL);
			}
			queryFileBiz = "SELECT BIZ_ID FROM R_COM_FILE_INFO WHERE FILE_ID = '" +safeFileId+ "'";
			mapBiz = RDPUtil.queryRowData(queryFileBiz);
			if(mapBiz != null && StringUtil.isNotEmpty(mapBiz.get("BIZ_ID"))){
				delete("FILE_" +mapBiz.get("BIZ_ID"));
				
				saveCache("BIZDATA_UPDATETIME",StringUtil.getNowTime());
				
				String updateFileSQL = "UPDATE R_COM_FILE_INFO SET BIZ_ID = '' WHERE FILE_ID = '" +safeFileId+ "'";
				RDPUtil.updateData(updateFileSQL);
			}
		}

		mapReturn.put("RESULT", "1");
		
		return mapReturn;
	}
}
