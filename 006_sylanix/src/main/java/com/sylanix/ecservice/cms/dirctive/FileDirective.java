/*
 * Resolves file records for a FreeMarker template, registered as the shared directive "rfile".
 * process passes the "id" parameter and all directive parameters to CMSDataService.getFileInfo. It
 * then either binds the whole list to "var" or writes the link URL of the first record. Messages
 * for a missing id or missing data are always logged and are written to the page only in develop
 * mode.
 */
package com.sylanix.ecservice.cms.dirctive;

import com.sylanix.ecservice.cms.service.CMSDataService;
import com.sylanix.ecservice.common.ECContext;
import com.sylanix.ecservice.common.ECMap;
import com.sylanix.ecservice.common.directive.BaseDirective;
import com.sylanix.rdp.common.util.StringUtil;

import freemarker.core.Environment;
import freemarker.template.ObjectWrapper;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 输出文件的地址
 */
@Component
public class FileDirective extends BaseDirective  implements TemplateDirectiveModel {
    private static final Logger log = LoggerFactory.getLogger(FileDirective.class);
	@PostConstruct 
	public void init() {
		ECContext.getFtlCfg().setSharedVariable("rfile", new FileDirective());
    }
	@SuppressWarnings("unchecked")
    protected void process(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws TemplateException, IOException {
		
		String strOut = "";
		
		CMSDataService cmsDataService = (CMSDataService)ECContext.getContext().getBean("cmsDataService");
		
		String id = getParamValue(params, "id");
		String strVarName = getParamValue(params, "var");
		List<ECMap<String,String>> lisFileInfo = null;
		if(StringUtil.isNotEmpty(id)) {			
			lisFileInfo = cmsDataService.getFileInfo(id,params);	
		} else {
			if (ECContext.isDevelop()) strOut = "未指定文件的ID或标识!";
			log.error("未指定文件的ID或标识!");
		}
		// An empty id also lands here because the list stays null, so in develop mode this message
		// replaces the missing-id one.
		if (lisFileInfo == null) {
			if (ECContext.isDevelop()) strOut = "指定的自定义标签定义不存在!";
			log.error("指定的自定义标签定义不存在!");
		} else {
			try {
				if (StringUtil.isNotEmpty(strVarName)) {
					env.setVariable(strVarName, ObjectWrapper.DEFAULT_WRAPPER.wrap(lisFileInfo));
				} else {
					// An empty list writes nothing, and only the first record's link is output
					// even when several are returned.
					if(lisFileInfo.size()>0)
						env.getOut().write(lisFileInfo.get(0).getLinkURL());
				}
			} catch (Exception e) {
				if (ECContext.isDevelop()) strOut = e.toString();
				log.error(e.getMessage());
			}
		}
		if (StringUtil.isNotEmpty(strOut)) {
			env.getOut().write(strOut);
		}
	}

}
