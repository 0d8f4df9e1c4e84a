/*
 * Provides the FreeMarker directive registered as the shared variable customer, which looks up the
 * current visitor's CustomerInfo and session map by the request cookie and exposes that customer
 * to the template under the name given in its var parameter. Missing cache entries are replaced by
 * empty objects, so the exposed customer is never null.
 */
package com.sylanix.ecservice.customer.directive;

import com.sylanix.ecservice.common.ECContext;
import com.sylanix.ecservice.common.base.ECCustomerBean;
import com.sylanix.ecservice.common.directive.BaseDirective;
import com.sylanix.ecservice.common.entity.CustomerInfo;
import com.sylanix.ecservice.common.entity.TemplateEnvBean;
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
 * 客户模板标签
 *
 */
@Component
public class CustomerDirective extends BaseDirective implements TemplateDirectiveModel {

	private static final Logger log = LoggerFactory.getLogger(CustomerDirective.class);

	/**
	 * 初始化框架参数
	 */
	@PostConstruct
	public void init(){
		//向ftl取名customer
		ECContext.getFtlCfg().setSharedVariable("customer", new CustomerDirective());

	}

	@SuppressWarnings("rawtypes")
	protected void process(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws TemplateException, IOException{

		// The output depends on each visitor's cookie, so the environment is marked as not
		// cacheable.
		TemplateEnvBean.setEnvCanCache(env, false);
		
		//用Cookie登陆，取得客户
		String cookieValue = TemplateEnvBean.getEnvironmentBean(env).getCookieValue();

		CustomerInfo customerInfo = ECCustomerBean.getCustomerCache(cookieValue);
		
		if( customerInfo == null ) {
			customerInfo = new CustomerInfo();
		}
		
		Map<String,Object> sessionMap = ECCustomerBean.getSessionCache(cookieValue);
		if( sessionMap == null ) {
			sessionMap = new HashMap<String,Object>();
		}

		//保存用户信息，24小时更新一次
		long currentTime = System.currentTimeMillis();
		long customerRefreshTime = customerInfo.getRefreshTime();

		// When the stored refresh time is more than 24 hours (86,400,000 ms) old, the customer and
		// session map are written back to the cache under the cookie.
		if( (currentTime - customerRefreshTime) > 24*60*60*1000 ) {
			ECCustomerBean.setCustomerInfo(cookieValue, customerInfo);
			ECCustomerBean.setSessionCache(cookieValue, sessionMap);
		}
		
		customerInfo.setSession(sessionMap);
		
		String strVarName = getParam(params, "var");

		// Without a var parameter the directive sets nothing.
		if( StringUtil.isNotEmpty(strVarName) ) {
			env.setVariable(strVarName, ObjectWrapper.DEFAULT_WRAPPER.wrap(customerInfo));
		}
		
	}

}
