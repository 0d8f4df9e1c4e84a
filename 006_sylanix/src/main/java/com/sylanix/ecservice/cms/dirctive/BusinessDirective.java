/*
 * Calls a named business service from a FreeMarker template, registered as the shared directive
 * "business", and hands its result map to the template. process derives a cache period from
 * "cachetime" and looks for a cached result keyed by service id and parameters. On a miss it
 * builds a request map, runs RDPUtil.execBaseBizService, merges the directive parameters in and
 * stores the result. The map is bound to the first loop variable and to "var", and the nested body
 * is not rendered here. Errors are logged, and their text is written only in develop mode.
 */
package com.sylanix.ecservice.cms.dirctive;

import com.sylanix.ecservice.common.ECContext;
import com.sylanix.ecservice.common.directive.BaseDirective;
import com.sylanix.ecservice.common.entity.TemplateEnvBean;
import com.sylanix.rdp.common.service.RDPUtil;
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
 * 输出业务服务返回的数据到模板中，并按 cachetime 缓存返回值。
 */
@Component
public class BusinessDirective extends BaseDirective  implements TemplateDirectiveModel {
	private static final Logger log = LoggerFactory.getLogger(BusinessDirective.class);
    @PostConstruct 
	public void init() {
		ECContext.getFtlCfg().setSharedVariable("business", new BusinessDirective() );
    }

	@SuppressWarnings("unchecked")
    protected void process(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body)
			throws TemplateException, IOException {

		String strOut = "";
		String webID = getParamValue(params, "wid");
		String id = getParamValue(params,"id");
		
		String cacheTime = getParamValue(params,"cachetime");
		// Non-positive values switch caching off for the environment; e.g. cachetime="0" marks it
		// uncacheable and skips both the cache lookup and the save.
		int nCacheTime = StringUtil.toInt(cacheTime, 5);//默认为5
		if(nCacheTime>0){
			TemplateEnvBean.setEnvCanCache(env, true);
			TemplateEnvBean.setCacheTime(env, nCacheTime);
		}else{
			TemplateEnvBean.setEnvCanCache(env, false);
		}
		
		String strVarName = getParamValue(params, "var");
		printSystemTime(getParamValue(params, "nopublish"), "beginBusiness" + id);
		try {

			Map<String, Object> mapReturn = null;
			// Hashing params.toString() gives each parameter combination its own entry; e.g. the
			// same id with pnum 1 and pnum 2 yields two different keys.
			String cacheId = id+"_"+StringUtil.MD5(params.toString());
			if(nCacheTime>0&&!RDPUtil.isDevelop()){
				mapReturn = (Map<String, Object>) this.getBusinessCache(TemplateEnvBean.getEnvironmentBean(env), cacheId);
			} 
			if(mapReturn == null){
				// A request map passed in by the template is modified in place with pnum,
				// COOKIE_VALUE and wid.
				Map<String, Object> mapRequest = (Map<String, Object>) params.get("request");
				if (mapRequest == null) {
					mapRequest = new HashMap<String, Object>();
				}
	
				String pnum = getParamValue(params, "pnum");
				if (StringUtil.isNotEmpty(pnum) && mapRequest != null) {
					mapRequest.put("pnum", pnum);
				}
				mapRequest.put("COOKIE_VALUE", TemplateEnvBean.getEnvironmentBean(env).getCookieValue());
				mapRequest.put("wid", webID);//将站点的Id传入接口

	            mapReturn = RDPUtil.execBaseBizService(id, mapRequest);
	            MapUtil.mergeMap(mapReturn, params);
	            if(nCacheTime>0&&!RDPUtil.isDevelop()){ //缓存业务返回值
	            	// Runs after the merge, so the merged parameters are cached along with the
	            	// service result. A failed save is only logged, and the fresh result is still
	            	// used.
	            	try{this.saveBusinessCache(TemplateEnvBean.getEnvironmentBean(env), cacheId, mapReturn, nCacheTime);//将数据对象存入缓存池，只支持可序列化的对象
	            	}catch(Exception e){
	            		log.error("business return is non seriablizable object "+params.toString());
	            		e.printStackTrace();
	            	}
	            }
			}
			
			if (loopVars.length > 0){
				loopVars[0] = ObjectWrapper.DEFAULT_WRAPPER.wrap(mapReturn);
			}
			
			if (StringUtil.isNotEmpty(strVarName)) {
				env.setVariable(strVarName, ObjectWrapper.DEFAULT_WRAPPER.wrap(mapReturn));
			}

        } catch (Exception e) {
        	if (ECContext.isDevelop()) strOut = e.toString();
			log.error(e.getMessage());
        }
        printSystemTime(getParamValue(params, "nopublish"),"endBusiness" + id);
        if (StringUtil.isNotEmpty(strOut)) {
			env.getOut().write(strOut);
		}
	}

	

}
