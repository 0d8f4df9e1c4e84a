/*
 * Renders the FreeMarker template named by the ftl parameter with the request parameters, then
 * parses the output as JSON into the returned map. Rendering goes through
 * BaseDataService.getTemplateWriter, with a TemplateEnvBean built from COOKIE_VALUE.
 */
package com.sylanix.ecservice.cms.service;

import com.alibaba.fastjson.JSONObject;
import com.sylanix.ecservice.common.entity.TemplateEnvBean;
import com.sylanix.ecservice.common.service.BaseDataService;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.JSONUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * CMS FTL
 *
 * 功能：将读取数据 放入到freemarter 中
 *
 */
@Service("CMSFTLService")
public class CMSFTLService extends BaseDataService implements RDPBaseBizService {
	@Override
	public Map<String,Object> execute(Map<String,Object> params){
		Map<String,Object> mapReturn = new HashMap<>();

		String ftl = (String) params.get("ftl");
		String cookieValue = (String) params.get("COOKIE_VALUE");
		if(StringUtil.isEmpty(ftl)){
			RDPUtil.exception("freemarker template no is empty");
		}
		TemplateEnvBean templateEnvBean = TemplateEnvBean.createTemplateEnvBean(cookieValue);
		StringWriter sw = new StringWriter();
		// The copy is taken before "request" is added, so the request map does not contain itself.
		// Templates can read the original parameters either at top level or under request.
		Map<String, Object> mapRequest = new HashMap<String, Object>();
		mapRequest.putAll(params);
		params.put("request", mapRequest);

		sw = getTemplateWriter(ftl,params,templateEnvBean);
		// Output that is not valid JSON yields RESULT -1 with the exception text and the raw
		// output made displayable as HTML: line breaks become <br/>, carriage returns are removed
		// and double quotes become &quot;.
		try {
			JSONObject jData = JSONUtil.getJSONObjectFromFastjson(sw.toString());
			mapReturn.putAll(jData);
			mapReturn.put("RESULT", "1");			
		} catch (Exception e) {
			mapReturn.put("RESULT", "-1");
			mapReturn.put("EXCEPTION", e.toString());
			String strErroJson = StringUtil.safeReplace(sw.toString(), "\n", "<br/>");
			strErroJson = StringUtil.safeReplace(strErroJson, "\r", "");
			strErroJson = StringUtil.safeReplace(strErroJson, "\"", "&quot;");
			mapReturn.put("ERROR_JSON", "<br/>" + strErroJson + "<br/>");
		}
		return mapReturn;
	}


}
