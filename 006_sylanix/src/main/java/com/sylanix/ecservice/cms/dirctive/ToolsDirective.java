/*
 * Registers a FreeMarker directive, shared as "tools", that runs one small helper chosen by its id
 * parameter. The helpers are a dictionary lookup, a dump of a template variable, a system config
 * value, the develop flag, the login cookie value and a new 32-character UUID. Each helper sets
 * mapReturn and strOut. The result then goes into the variable named by var, or, when var is
 * absent, strOut is written to the page.
 */
package com.sylanix.ecservice.cms.dirctive;

import com.sylanix.ecservice.common.ECContext;
import com.sylanix.ecservice.common.directive.BaseDirective;
import com.sylanix.ecservice.common.entity.TemplateEnvBean;
import com.sylanix.rdp.common.service.RDPUtil;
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

@Component
public class ToolsDirective extends BaseDirective implements TemplateDirectiveModel {
	private final static Logger log = LoggerFactory.getLogger(ToolsDirective.class);

	@PostConstruct
	public void init() {
		ECContext.getFtlCfg().setSharedVariable("tools", new ToolsDirective());
	}

	@Override
	protected void process(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws TemplateException, IOException {
		String id = getParamValue(params, "id");
		String value = getParamValue(params, "value");
		String strVarName=getParamValue(params, "var");

		Object mapReturn=null;
		String strOut = "";
		// An unknown id leaves strOut empty and mapReturn null, so nothing is written to the page.
		if ("showDictName".equals(id)) {
			Map<String, Object> mapParam = new HashMap<String, Object>();
			mapParam.put("itemcode", value);
			try {
				mapReturn = RDPUtil.execBaseBizService("DictCommonService", mapParam);
				// Only itemvalue is written, but var receives the whole map returned by the
				// service; a missing itemvalue becomes an empty string.
				strOut = (String) ((Map<String, Object>)mapReturn).get("itemvalue");
				if (strOut == null) {
					strOut = "";
				}
			} catch (Exception e) {
				// A failing lookup is logged, and the page gets no text for it instead of the
				// template failing.
				log.error("showDictName failed for itemcode: " + value, e);
			}
		} else if ("showData".equals(id)) {// 显示指定的变量,用于在template写过程null.toString报错时，去看内容
			// The variable is looked up by the name given in value; if it is absent, nothing is
			// written.
			TemplateModel obj = env.getVariable(value);
			if (obj != null) {
				mapReturn = obj.toString();
				strOut = new StringBuilder("<pre>").append(obj.toString()).append("</pre>").toString();
			}
		} else if ("sysConfig".equals(id)) {
			strOut = RDPUtil.getSysConfig(getParamValue(params, "value"));
			mapReturn = strOut ;
		} else if ("isDevelop".equals(id)) {//是否开发环境
			String develop="false";
			if (ECContext.isDevelop()) {
				develop = "true";
			}
			strOut = develop ;
			mapReturn = strOut ;
		} else if ("getCookieValue".equals(id)) {//获取登录的cookie值
			strOut = TemplateEnvBean.getEnvironmentBean(env).getCookieValue() ;
			mapReturn = strOut ;
		} else if ("getUuid32".equals(id)) {
			strOut = StringUtil.getUuid32();
			mapReturn = strOut ;
		}
		// The two branches below never both act: setting var always suppresses page output.
		if (StringUtil.isNotEmpty(strVarName)) {
			env.setVariable(strVarName,ObjectWrapper.DEFAULT_WRAPPER.wrap(mapReturn));
		} 
		if (StringUtil.isNotEmpty(strOut) && StringUtil.isEmpty(strVarName)) {
			env.getOut().write(strOut);
		}
	}
}
