/*
 * Runs a business service named in the request on behalf of a CMS site and wraps the outcome in a
 * status map. WEB_NO is resolved to a site, whose id is added to params as wid before the service
 * named by BUSINESS_NO is called. The reply always holds REQUEST and RESULT, plus DATA on success
 * or EXCEPTION on failure.
 */
package com.sylanix.ecservice.cms.service;

import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.ecservice.common.entity.TemplateEnvBean;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.service.RDPUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("BusinessExecService")
public class BusinessExecService  extends ECBaseBean implements RDPBaseBizService {
	@Autowired
	private CMSDataService cmsDataService ;
	
	@Override
	public Map<String, Object> execute(Map<String, Object> params) {
		Map<String, Object> mapRetrun = new HashMap<String, Object>();
		// REQUEST is the same map object as params, so the wid added below also appears in it.
		mapRetrun.put("REQUEST", params);
		String webNo = (String) params.get("WEB_NO");
		String businessNo = (String) params.get("BUSINESS_NO");

		TemplateEnvBean templateEnvBean=TemplateEnvBean.createTemplateEnvBean("");

		Map<String, String> mapWeb =cmsDataService.getWebInfo(templateEnvBean, webNo);
		if (mapWeb == null) {
			mapRetrun.put("RESULT", "2");//2：站点号无效
			return mapRetrun;
		}
		params.put("wid",mapWeb.get("WEB_ID"));
		try {
			// RESULT is set to 1 before the call and overwritten with 1001 if the call throws.
			mapRetrun.put("RESULT", "1");//1：正常返回
			Map<String, Object> mapResult=RDPUtil.execBaseBizService(businessNo, params, true);
			Iterator keys=mapResult.keySet().iterator();
			while(keys.hasNext()){
				String key=(String)keys.next();
				Object value=mapResult.get(key);
				// Null values in the service result are replaced by empty strings before it is
				// returned as DATA.
				if(value==null){
					mapResult.put(key, "");
				}
			}
			mapRetrun.put("DATA", mapResult);
		} catch (Exception e) {
			mapRetrun.put("RESULT", "1001");//1001：业务执行异常
			String errorInfo=e.getMessage();
			// The message is used when present; otherwise the exception's toString, so EXCEPTION
			// is never null.
			if(errorInfo==null){
				errorInfo=e.toString();
			}
			mapRetrun.put("EXCEPTION", errorInfo);
		}
		templateEnvBean.flush();
		templateEnvBean=null;
		return mapRetrun;
	}
}
