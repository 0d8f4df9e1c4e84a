/*
 * Registers a FreeMarker directive, shared as "wabacus", that renders a report by calling the
 * wabacusService business service and writing the HTML it returns. The call receives the directive
 * parameters, the request values, PAGEID and the current customer's id. Any failure is written
 * into the page as text rather than thrown.
 */
package com.sylanix.ecservice.cms.dirctive;

import com.sylanix.ecservice.cms.service.CMSDataService;
import com.sylanix.ecservice.common.ECContext;
import com.sylanix.ecservice.common.base.ECCustomerBean;
import com.sylanix.ecservice.common.directive.BaseDirective;
import com.sylanix.ecservice.common.entity.CustomerInfo;
import com.sylanix.ecservice.common.entity.TemplateEnvBean;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

import freemarker.core.Environment;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WabacusDirective extends BaseDirective implements TemplateDirectiveModel {
	private final static Logger log = LoggerFactory.getLogger(WabacusDirective.class);

	@PostConstruct
	public void init() {
		ECContext.getFtlCfg().setSharedVariable("wabacus", new WabacusDirective());
	}

	@Override
	protected void process(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws TemplateException, IOException {
		String strOut = "";

		CMSDataService cmsDataService=(CMSDataService)ECContext.getContext().getBean("cmsDataService");
		// Marks the template environment as not cacheable; the output below is built from the
		// visitor's cookie and customer id.
		TemplateEnvBean.setEnvCanCache(env, false);

		Map<String, Object> mapWabacus=new HashMap<String, Object>();
		mapWabacus.putAll(params);
		Map mapRequest=(Map)params.get("request");
		// Request values are added after the directive parameters, so a request key of the same
		// name overrides a parameter.
		mapWabacus.putAll(mapRequest);
		String strID=getParamValue(params, "id");
		mapWabacus.put("PAGEID", strID);
		Map<String, String> mapBusiness =null;
		if(StringUtil.isNotEmpty(strID)){
			try {
				// The customer is found through the login cookie value held by the template
				// environment.
				CustomerInfo customerInfo=ECCustomerBean.getCustomerCache(TemplateEnvBean.getEnvironmentBean(env).getCookieValue());
				mapWabacus.put("CUSTOMER_ID", customerInfo.getCustomerId());
				Map<String, Object> mapReturn=RDPUtil.execBaseBizService("wabacusService", mapWabacus);
				strOut=(String)mapReturn.get("WABACUS_HTML");
			} catch (Exception e) {
				// The exception text takes the place of the report HTML in the page.
				strOut=e.toString();
			}
		}else{
			strOut="未指定报表的PAGEID!";
		}
		if(StringUtil.isNotEmpty(strOut)){
			env.getOut().write(strOut);
		}
	}
}
