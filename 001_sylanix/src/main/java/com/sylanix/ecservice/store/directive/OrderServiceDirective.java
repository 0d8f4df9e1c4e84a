/*
 * FreeMarker directive, registered as the shared variable "orderService", that loads a store's
 * value-added services and splits them by ORDER_SERVICE_TYPE into goodsPackingList and
 * greetingCardList. The result map is exposed to the template through the first loop variable and,
 * when a var parameter is given, as a named variable; the body is then rendered. With no id the
 * map stays empty, so neither list key exists.
 */
package com.sylanix.ecservice.store.directive;

import com.sylanix.ecservice.common.ECContext;
import com.sylanix.ecservice.common.directive.BaseDirective;
import com.sylanix.ecservice.common.entity.TemplateEnvBean;
import com.sylanix.ecservice.store.service.StoreDataService;
import com.sylanix.rdp.common.util.StringUtil;

import freemarker.core.Environment;
import freemarker.template.ObjectWrapper;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OrderServiceDirective extends BaseDirective implements TemplateDirectiveModel {

	private static final Logger log = LoggerFactory.getLogger(OrderServiceDirective.class);
	@PostConstruct
	public void init() {
		// Registers a new instance as the template model rather than this Spring-managed bean.
		ECContext.getFtlCfg().setSharedVariable("orderService", new OrderServiceDirective());
	}
	
	@Override
	protected void process(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws TemplateException, IOException {
		/* 获得模板相关上下文  */ 
		TemplateEnvBean.getEnvironmentBean(env);
		String strVarName = getParam(params, "var");
		Map<String, Object> mapReturn = new HashMap<String, Object>();
		
		String id = getParamValue(params, "id");//传入参量：store_id
		getParamValue(params, "type");//增值服务类型：包装服务 OS0101,贺卡及服务  OS0102
		if(StringUtil.isNotEmpty(id)){
			Map<String,Object> param = new HashMap<String,Object>();
			param.put("STORE_ID", id);
			
			//根据店铺获取增值服务信息
			StoreDataService storeDataService = (StoreDataService) ECContext.getContext().getBean("StoreDataService");
			List<Map<String, Object>> valueList = storeDataService.getOrderServiceInfo(param);
			
			//分类包装服务和贺卡及服务
			List<Map<String, Object>> goodsPackingList = new ArrayList<>();
			List<Map<String, Object>> greetingCardList = new ArrayList<>();
			// A row whose type matches neither code is dropped, and each row lands in at most one
			// list; for example, rows typed OS0101, OS0102 and OS0103 give one entry in each list.
			for(Map<String, Object> map : valueList){
				String order_service_type = (String)map.get("ORDER_SERVICE_TYPE");
				if("OS0101".equals(order_service_type)){
					goodsPackingList.add(map);
				}
				if("OS0102".equals(order_service_type)){
					greetingCardList.add(map);
				}
			}
			mapReturn.put("goodsPackingList", goodsPackingList);
			mapReturn.put("greetingCardList", greetingCardList);
		}
		
		String strOut = "";
		try
		{
			// Both exposures wrap the same map, so the template can use either one.
			if(loopVars.length > 0) loopVars[0] = ObjectWrapper.DEFAULT_WRAPPER.wrap(mapReturn);
			if(StringUtil.isNotEmpty(strVarName)) env.setVariable(strVarName, ObjectWrapper.DEFAULT_WRAPPER.wrap(mapReturn));
		}
		catch (Exception e)
		{
			// The exception text is written to the output only in development mode, after the
			// body; otherwise it is just logged.
			if(ECContext.isDevelop()) strOut = e.toString();
			log.error(e.getMessage());
		}
		// The body renders even if wrapping failed, and it sees whatever variables were set before
		// the failure.
		if(body != null) body.render(env.getOut());
		if(StringUtil.isNotEmpty(strOut)) env.getOut().write(strOut);
	}
}
