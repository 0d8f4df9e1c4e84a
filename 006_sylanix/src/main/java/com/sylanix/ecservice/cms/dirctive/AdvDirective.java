/*
 * Renders an advertisement slot inside a FreeMarker template, registered as the shared directive
 * "adv". process reads the slot id from "id", asks CMSDataService.getAdvInfo for the slot data and
 * merges the directive parameters into it. When dataType is "html" it exposes that map through the
 * "var" variable; otherwise it renders the slot's own template through getTemplateWriter into the
 * output. The nested body is rendered after that, and any error text collected in develop mode is
 * written last, except in html mode.
 */
package com.sylanix.ecservice.cms.dirctive;

import com.sylanix.ecservice.cms.service.CMSDataService;
import com.sylanix.ecservice.common.ECContext;
import com.sylanix.ecservice.common.directive.BaseDirective;
import com.sylanix.ecservice.common.entity.TemplateEnvBean;
import com.sylanix.rdp.common.util.MapUtil;
import com.sylanix.rdp.common.util.StringUtil;

import freemarker.core.Environment;
import freemarker.template.ObjectWrapper;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 输出广告的地址
 */
@Component
public class AdvDirective extends BaseDirective  implements TemplateDirectiveModel {
    private static final Logger log = LoggerFactory.getLogger(AdvDirective.class);
	@PostConstruct 
	public void init() {
		ECContext.getFtlCfg().setSharedVariable("adv", new AdvDirective());       
    }
	protected void process(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws TemplateException, IOException {
												
		CMSDataService cmsDataService = (CMSDataService)ECContext.getContext().getBean("cmsDataService");
		String strVarName = getParamValue(params, "var");
		String webID = getParamValue(params, "wid");//网站编号		
		String advId = getParamValue(params, "id");//广告位编号		
		String dataType = getParamValue(params, "dataType");//为html时只把数据放入变量，否则按模板输出
		
		String strOut = "";
		TemplateEnvBean templateEnvBean = TemplateEnvBean.createTemplateEnvBean(env);		
		
		// Starts as an empty map, not null, so a missing id still passes the null check below.
		// With dataType "html" that empty merged map is then bound to var; otherwise nothing is
		// rendered for the slot.
		Map resultParam = new HashMap();
		if(StringUtil.isNotEmpty(advId)) {		
			resultParam = cmsDataService.getAdvInfo(templateEnvBean, webID, advId);
		} else {
			if (ECContext.isDevelop()) strOut = "未指定广告ID或标识！";
			log.error("未指定广告ID或标识！");
		}
		
		if (resultParam != null) {
			MapUtil.mergeMap(resultParam, params);
			if("html".equals(dataType)) {//输出为html格式数据
				if (StringUtil.isNotEmpty(strVarName)) {
					env.setVariable(strVarName, ObjectWrapper.DEFAULT_WRAPPER.wrap(resultParam));
				}
            }else if (StringUtil.isNotEmpty(advId)) {
				// TEMPLATE_ID from the slot data picks the template that getTemplateWriter fills
				// with the merged map.
				StringWriter writer = cmsDataService.getTemplateWriter(resultParam.get("TEMPLATE_ID").toString(),
						resultParam, templateEnvBean);				
				env.getOut().write(writer.toString());
            }	
			
		} else {
			if (ECContext.isDevelop()) strOut = "指定的"+advId+"广告不存在！";
			log.error("指定的"+advId+"广告不存在！");
		}	
		if (body != null) {
			body.render(env.getOut());
		}
		if (StringUtil.isNotEmpty(strOut)&&!"html".equals(dataType)) {
			env.getOut().write(strOut);
		}
	}
	
}
