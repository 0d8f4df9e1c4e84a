/*
 * Exposes the cart business service to FreeMarker templates as a directive named carts. On each
 * call it reads the cookie value from the template environment and forwards the template
 * parameters to CartsBizService through RDPUtil. It then publishes the result either as the first
 * loop variable or as a template variable named by the var parameter.
 */
package com.sylanix.ecservice.carts.directive;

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
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CartsDirective extends BaseDirective implements TemplateDirectiveModel {
	private static final Logger	log	= LoggerFactory.getLogger(CartsDirective.class);

	@PostConstruct
	public void init() {
		// Registers a new instance, not this bean itself, as the FreeMarker shared variable carts,
		// so templates invoke it by that name.
		ECContext.getFtlCfg().setSharedVariable("carts", new CartsDirective());
	}

	@Override
	protected void process(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws TemplateException, IOException {
		// The result below depends on the visitor's cookie value, so caching is switched off for
		// this environment with false.
		TemplateEnvBean.setEnvCanCache(env, false);

		String	cookieValue = TemplateEnvBean.getEnvironmentBean(env).getCookieValue();
		String strVarName = getParam(params, "var");

		// When no method is given, the list operation is used, which returns the cart rows under
		// the key list.
		String method = getParam(params, "method");
		if (StringUtil.isEmpty(method)) {
			method = "list";
		} 

		Map<String, Object> cartsParam = new HashMap<String, Object>();
		cartsParam.put("method", method);
		cartsParam.put("COOKIE_VALUE", cookieValue);
		cartsParam.put("ORDER_TYPE", getParam(params, "ORDER_TYPE"));
		cartsParam.put("CARGO_IDS", getParam(params, "CARGO_IDS"));
		// CARGO_ID receives the same CARGO_IDS template parameter as the key above, so service
		// branches reading either key see the same value.
		cartsParam.put("CARGO_ID", getParam(params, "CARGO_IDS"));
		cartsParam.put("wid", getParam(params, "wid"));

		Map<String, Object> mapReturn = RDPUtil.execBaseBizService("CartsBizService", cartsParam);

		// For getOrders the whole result map is exposed, because the service also puts order
		// fields at its top level. Other methods expose only the list entry, and nothing is set
		// when the result or its list is null.
		if ("getOrders".equals(method)) {

			if (loopVars.length > 0) {
				loopVars[0] = ObjectWrapper.DEFAULT_WRAPPER.wrap(mapReturn);
			} 

			if (StringUtil.isNotEmpty(strVarName)) {
				env.setVariable(strVarName, ObjectWrapper.DEFAULT_WRAPPER.wrap(mapReturn));
			} 
		} else if ((mapReturn != null) && (mapReturn.get("list") != null)) {

			List<Map<String, String>>	lisCartsData = (List<Map<String, String>>) mapReturn.get("list");

			if (loopVars.length > 0) {
				loopVars[0] = ObjectWrapper.DEFAULT_WRAPPER.wrap(lisCartsData);
			} 

			if (StringUtil.isNotEmpty(strVarName)) {
				env.setVariable(strVarName, ObjectWrapper.DEFAULT_WRAPPER.wrap(lisCartsData));
			} 
		} 
	} 
}
