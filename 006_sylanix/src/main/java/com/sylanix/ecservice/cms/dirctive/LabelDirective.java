/*
 * Outputs custom label links in a FreeMarker template, registered as the shared directive "label".
 * process splits the "id" parameter on commas and looks each id up in the label map that
 * CMSDataService.getAllLabel returns for the environment, collecting the labels found. With "var"
 * set, the list is bound to that variable; otherwise the concatenated links are written.
 * Exceptions during output are logged, and their text is written only in develop mode.
 */
package com.sylanix.ecservice.cms.dirctive;

import com.sylanix.ecservice.cms.service.CMSDataService;
import com.sylanix.ecservice.common.ECContext;
import com.sylanix.ecservice.common.ECMap;
import com.sylanix.ecservice.common.directive.BaseDirective;
import com.sylanix.ecservice.common.entity.TemplateEnvBean;
import com.sylanix.rdp.common.util.StringUtil;

import freemarker.core.Environment;
import freemarker.template.ObjectWrapper;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 自定义标签数据 
 */
@Component
public class LabelDirective extends BaseDirective  implements TemplateDirectiveModel {
    private static final Logger log = LoggerFactory.getLogger(LabelDirective.class);
	@PostConstruct 
	public void init() {
		ECContext.getFtlCfg().setSharedVariable("label", new LabelDirective());
    }
	protected void process(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body)
			throws TemplateException, IOException {
		
		String strOut = "";
		
		CMSDataService cmsDataService = (CMSDataService)ECContext.getContext().getBean("cmsDataService");
		
		String id = getParamValue(params, "id");
		
		String strReturn = "";
		List<ECMap> lisLabel = new ArrayList<ECMap>();
		if (id!=null && id.length()>0) {
			Map<String,Object> mapAllLabel = cmsDataService.getAllLabel(TemplateEnvBean.getEnvironmentBean(env));
			// Ids are not trimmed, so "a, b" looks up " b"; ids with no matching label are skipped
			// silently.
			String[] strLabelIDArr = id.split(",");
			for (int i=0;i<strLabelIDArr.length;i++) {
				ECMap mapLabel = (ECMap)mapAllLabel.get(strLabelIDArr[i]);
				// indexOf compares with equals, so a repeated id such as "a,a" adds the label and
				// its link only once.
				if (mapLabel != null && lisLabel.indexOf(mapLabel)<0) {
					lisLabel.add(mapLabel);
					// Every link, including the last, is followed by &nbsp;, e.g. "a,b" gives
					// "urlA&nbsp;urlB&nbsp;".
					strReturn += mapLabel.getLinkURL()+"&nbsp;";
				}
			}
		}
		
		String strVarName = getParamValue(params, "var");
		try {
			if (StringUtil.isNotEmpty(strVarName)) {
				env.setVariable(strVarName, ObjectWrapper.DEFAULT_WRAPPER.wrap(lisLabel));
			} else {
				// When no label matched, nothing is written.
				if (StringUtil.isNotEmpty(strReturn)) {
					env.getOut().write(strReturn);
				}
			}
		} catch (Exception e) {
			if (ECContext.isDevelop()) strOut = e.toString();
			log.error(e.getMessage());
		}
		if (StringUtil.isNotEmpty(strOut)) {
			env.getOut().write(strOut);
		}
	}
	
}
