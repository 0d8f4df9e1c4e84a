/*
 * Renders the "appraise" FreeMarker directive: it reads id, type and cachetime from the tag and
 * first looks for a cached result keyed by the id and a hash of the tag's parameters. On a miss it
 * asks AppraiseBizService for store, order or goods appraisals, then caches the map it gets back.
 * The result is exposed as the first loop variable and, when a var name is given, as an
 * environment variable before the tag body renders. An error while wrapping the result is written
 * out after the body instead of stopping the template.
 */
package com.sylanix.ecservice.appraise.directive;

import com.sylanix.ecservice.appraise.service.AppraiseBizService;
import com.sylanix.ecservice.common.ECContext;
import com.sylanix.ecservice.common.directive.BaseDirective;
import com.sylanix.ecservice.common.entity.TemplateEnvBean;
import com.sylanix.rdp.common.context.RDPContext;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

import freemarker.core.Environment;
import freemarker.template.ObjectWrapper;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import java.io.IOException;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * <p>Description: 评价指令 </p>
 * 
 */

@Component
public class AppraiseDirective extends BaseDirective implements TemplateDirectiveModel {
	/**
	 * Once the bean is initialised, a newly constructed instance, not this Spring bean, is
	 * registered under the shared name "appraise", so every template using this configuration can
	 * call it.
	 */
	@PostConstruct
	public void init() {
		//放入到共享内存变量中
		ECContext.getFtlCfg().setSharedVariable("appraise",new AppraiseDirective());
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void process(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws TemplateException, IOException {
		/******* 初始化环境 *********/
		TemplateEnvBean.getEnvironmentBean(env);

		/************* 获取参数值 ****************/
		//从请求和参数中获取到值
		String strVarName = getParam(params, "var");

		/********** 初始化变量 **********/
		Map<String, Object> mapReturn = null;
		String id = getParamValue(params, "id");
		String type = getParamValue(params, "type");
		//解析缓存开关
		String cacheTime  = getParamValue(params, "cachetime");
		// A missing or unparsable cachetime falls back to the 300 passed as the default; zero or a
		// negative value turns caching off for the environment.
		int nCacheTime = StringUtil.toInt(cacheTime, 300);
		if(nCacheTime > 0){
			TemplateEnvBean.setEnvCanCache(env, true);
			TemplateEnvBean.setCacheTime(env, nCacheTime);
		}else{
			TemplateEnvBean.setEnvCanCache(env, false);
		}
		// The key is built before IS_USED and the id keys are added to params below, so it depends
		// only on the tag's own attributes.
		String cacheId = id + "_"+ StringUtil.MD5(params.toString());
		
		/******** 先查询cache ****/
		//查询缓存
		if(nCacheTime > 0 && !RDPUtil.isDevelop()){
			mapReturn = (Map<String, Object>) getBusinessCache(TemplateEnvBean.getEnvironmentBean(env), cacheId);
		}
		//若cache没有，则执行业务服务
		if(mapReturn == null){
			//获取业务对象
			AppraiseBizService appraiseBizService = (AppraiseBizService)RDPContext.getContext().getBean("AppraiseBizService");
			//调用服务获取数据
			params.put("IS_USED", "D00002");
			// Only STORE, ORDER and GOODS are handled; any other type leaves mapReturn null.
			if("STORE".equals(type)){
				params.put("STORE_ID", id);
				mapReturn = appraiseBizService.getStoreAppraise(params);
			}else if("ORDER".equals(type)){
				params.put("ORDER_ID", id);
				mapReturn = appraiseBizService.getOrderAppraise(params);
			}else if("GOODS".equals(type)){
				params.put("GOODS_ID", id);
				mapReturn = appraiseBizService.getGoodsAppraise(params);
			}
		
			//设置缓存中的信息
			if(nCacheTime > 0 && !RDPUtil.isDevelop()){
				saveBusinessCache(TemplateEnvBean.getEnvironmentBean(env), cacheId, mapReturn, nCacheTime);
			}
		}
		
		/********* 设置变量,若有变量名，则加入到环境变量中 ******/
		String strOut = "";
		try {
			//设置为参数
			if(loopVars.length > 0){
				loopVars[0]=ObjectWrapper.DEFAULT_WRAPPER.wrap(mapReturn);
			}
			//若有变量名，将值放入到环境变量中
			if(StringUtil.isNotEmpty(strVarName)){
				env.setVariable(strVarName, ObjectWrapper.DEFAULT_WRAPPER.wrap(mapReturn));
			}
		} catch (Exception e) {
			e.printStackTrace();
			strOut = e.toString();
		}

		//执行标签体
		if(body != null){
			// The body renders after the variables are set so it can read them, and any error text
			// is written after the body.
			body.render(env.getOut());
		}
		//若有信息，输出
		if(StringUtil.isNotEmpty(strOut)){
			env.getOut().write(strOut);
		}
	}

}
