/*
 * Loads navigation data for a FreeMarker template, registered as the shared directive "navigate".
 * process copies the directive parameters into a page-info map and adds a default page size when
 * Solr query parameters are present. It passes that map with the environment bean to
 * CMSBizService.getNavData. The result, merged with the parameters, is bound to the first loop
 * variable and to "var" before the nested body renders, so the body can read it. Errors are
 * logged, and their text is written after the body in develop mode.
 */
package com.sylanix.ecservice.cms.dirctive;

import com.sylanix.ecservice.cms.service.CMSBizService;
import com.sylanix.ecservice.common.ECContext;
import com.sylanix.ecservice.common.ECMap;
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
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 输出导航信息到模板中
 */
@Component
public class NavigateDirective extends BaseDirective  implements TemplateDirectiveModel {
    private static final Logger log = LoggerFactory.getLogger(NavigateDirective.class);
    @PostConstruct  
	public void init() {
		ECContext.getFtlCfg().setSharedVariable("navigate", new NavigateDirective());
    }
	@SuppressWarnings("unchecked")
    protected void process(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body)
			throws TemplateException, IOException {

		CMSBizService cmsBizService = (CMSBizService)ECContext.getContext().getBean("cmsBizService");
		String strVarName = getParam(params, "var");
		Map<String, String> mapPageInfo = new HashMap<String, String>();
		MapUtil.mergeMap(mapPageInfo, params);

		String nid = getParamValue(params, "id");//导航ID
		String facet = getParamValue(params, "facet");//Solr检索参数一
		String querystring = getParamValue(params, "querystring");//Solr检索参数二
		String fq = getParamValue(params, "fq");//Solr检索参数三
		String qstr = getParamValue(params, "qstr");//Solr检索参数四
		String pnum = getParamValue(params, "pnum");
		
		// E.g. fq="brand:x" without pnum sets pnum to "10", while pnum="20" is kept. With no Solr
		// parameter, pnum is left as copied from params.
		if ((StringUtil.isNotEmpty(facet) ||StringUtil.isNotEmpty(querystring)
				||StringUtil.isNotEmpty(fq)
				||StringUtil.isNotEmpty(qstr))
				&& StringUtil.isEmpty(pnum)) {
			mapPageInfo.put("pnum", "10");
		}
		// getNavData receives the navigation id under the key nid.
		mapPageInfo.put("nid", nid);

		String strOut = "";
		printSystemTime(getParamValue(params, "nopublish"), "beginNav" + nid);
		ECMap mapReturn = null;
		try {
			mapReturn = cmsBizService.getNavData(TemplateEnvBean.getEnvironmentBean(env), mapPageInfo);
            MapUtil.mergeMap(mapReturn, params);
			
			if (loopVars.length > 0) {
				loopVars[0] = ObjectWrapper.DEFAULT_WRAPPER.wrap(mapReturn);
			}
			
			if (StringUtil.isNotEmpty(strVarName)) {
                env.setVariable(strVarName, ObjectWrapper.DEFAULT_WRAPPER.wrap(mapReturn));
			}

		} catch (Exception e) {
			if (ECContext.isDevelop()) strOut = e.toString();
			log.error(e.getMessage());
		}
		printSystemTime(getParamValue(params, "nopublish"), "endNav" + nid);
		// The body renders even when getNavData failed, in which case the loop variable and var
		// may not have been set.
		if (body != null) {
			body.render(env.getOut());
		}
		if(StringUtil.isNotEmpty(strOut)) {
			env.getOut().write(strOut);
		}

	}
	

}
