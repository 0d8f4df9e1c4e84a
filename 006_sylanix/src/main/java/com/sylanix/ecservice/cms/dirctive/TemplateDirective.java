/*
 * Registers a FreeMarker directive, shared as "template", that embeds a child template in the page
 * being rendered. In sync mode it renders the child template at once through CMSDataService. It
 * reuses or stores cached HTML keyed by the directive's parameters, and hands the parent
 * template's variables down. In any other mode it writes only a placeholder div that carries the
 * request data and the template id. The init mode also adds a script that calls
 * refreshChildTemplate for that div once the page is ready.
 */
package com.sylanix.ecservice.cms.dirctive;

import com.sylanix.ecservice.cms.service.CMSDataService;
import com.sylanix.ecservice.common.ECContext;
import com.sylanix.ecservice.common.directive.BaseDirective;
import com.sylanix.ecservice.common.entity.TemplateEnvBean;
import com.sylanix.rdp.common.util.JSONUtil;
import com.sylanix.rdp.common.util.StringUtil;

import freemarker.core.Environment;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component
public class TemplateDirective extends BaseDirective implements TemplateDirectiveModel {

	@PostConstruct
	public void init() {
		// Runs once after the bean is built; templates then reach the directive through the shared
		// configuration under the name template.
		ECContext.getFtlCfg().setSharedVariable("template", new TemplateDirective());
	}

	@Override
	protected void process(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws TemplateException, IOException {
		CMSDataService cmsDataService=(CMSDataService)ECContext.getContext().getBean("cmsDataService");

		TemplateEnvBean templateEnvBean=TemplateEnvBean.createTemplateEnvBean(env);

		String id = getParamValue(params, "id");
		String var = getParamValue(params, "var");
		String cache = getParamValue(params, "cache");
		// cache="false" turns caching off for this environment, so the sync branch below never
		// saves the rendered HTML.
		if ("false".equals(cache)) {
			templateEnvBean.setCanCache(false);
		}
		String loadtype = getParamValue(params, "loadtype");
		
		// A placeholder div cannot be named without var, so a missing var or loadtype falls back
		// to sync rendering.
		if (StringUtil.isEmpty(var) || StringUtil.isEmpty(loadtype)) {
			loadtype = "sync";
		}
		String strChildHtmlBegin = "";
		String strChildHtmlEnd = "";
		String strOut = "";
		if (!"sync".equals(loadtype)) {// 异步加载
			Map<String, Object> mapPage = (Map<String, Object>) params.get("request");
			Map<String, Object> mapHold = new HashMap<String, Object>();
			mapHold.putAll(mapPage);
			// Page-level keys are dropped so that refData carries only the remaining request
			// values.
			mapHold.remove("clientType");
			mapHold.remove("loginstatus");
			mapHold.remove("locationCode");
			mapHold.remove("serviceAreaId");
			mapHold.remove("contextpath");
			mapHold.remove("DISTRIBUTED_SERVICE_NAME");
			mapHold.remove("DISTRIBUTED_ALLOW_SYNC");
			String refData = JSONUtil.map2json(mapHold);
			// The attribute values are quoted with single quotes, so quotes inside the JSON become
			// &#39; to keep the attribute intact.
			refData = StringUtil.safeReplace(refData, "'", "&#39;");
			// For var=box and id=T1 this gives <div id='box' style='display:inline;'
			// refData='{...}' refTemplateId='T1'>. A loadtype other than sync or init leaves
			// strOut empty, so only the empty div is written.
			strChildHtmlBegin = new StringBuilder("<div id='").append(var).append("' style='display:inline;' refData='").append(refData).append("' refTemplateId='").append(id).append("'>").toString();
			strChildHtmlEnd = "</div>";
		}
		if ("init".equals(loadtype)) {
			strChildHtmlEnd = strChildHtmlEnd + "<script>$(function(){refreshChildTemplate('" + var + "');});</script>";
		}
		if ("sync".equals(loadtype)) {// 同步加载
			String strPublish = getParamValue(params, "nopublish");// 取出nopublish参数,打印加载时间
			printSystemTime(strPublish, new StringBuilder("beginChildTemplate").append(id).toString());// 打印测试时间

			// The cache key is taken before the parent variables are merged into params below, so
			// it depends only on the directive's own parameters.
			String cacheID = params.toString();
			strOut = getCacheHtml(templateEnvBean, cacheID);// 取缓存的
			if (strOut != null) {// 有缓存
				env.getOut().write(new StringBuilder(strChildHtmlBegin).append(strOut).append(strChildHtmlEnd).toString());
				return;
			}
			//把父模板中参数的值传给子模板使用
			//传到这里的参数，是freemarker解析后的值
			Set knownKeys = env.getKnownVariableNames();
			Iterator iterator = knownKeys.iterator();  
			while(iterator.hasNext()) {  
				String key = (String)iterator.next();
				// Parameters given on the directive win; a parent variable is copied only when no
				// parameter of that name exists.
				if (params.get(key) == null) {
					Object obj = env.getVariable(key);
					params.put(key, obj);
				}
			}

			StringWriter out = cmsDataService.getTemplateWriter(id, params, templateEnvBean);

			strOut = out.toString();

			// Output of ten characters or fewer is never cached.
			if(templateEnvBean.canCache() && strOut!=null && strOut.length()>10){//有内容且需要缓存
				saveCacheHtml(templateEnvBean, cacheID, out.toString(), templateEnvBean.getCacheTime());
			}
			
			printSystemTime(strPublish, new StringBuilder("endChildTemplate").append(id).toString());// 打印测试加载时间
		}
		// In sync mode the begin and end strings stay empty, so only the rendered HTML is written.
		env.getOut().write(new StringBuilder(strChildHtmlBegin).append(strOut).append(strChildHtmlEnd).toString());
	}

}
