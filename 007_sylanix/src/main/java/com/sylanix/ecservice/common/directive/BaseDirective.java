/*
 * Gives FreeMarker directives a shared entry point that prepares the parameter map before handing
 * control to the subclass's process method. execute turns parameter values into strings and copies
 * the template's "request" hash into a plain map. Request keys carrying the directive's "var"
 * prefix override parameters, and a few request values are copied onto the parameters.
 * getParamValue later reads that stored request map, so it depends on execute having run first.
 */
package com.sylanix.ecservice.common.directive;

import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.rdp.common.util.MapUtil;
import com.sylanix.rdp.common.util.StringUtil;

import freemarker.core.Environment;
import freemarker.template.SimpleHash;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class BaseDirective extends ECBaseBean {
	public void execute(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body)
			throws TemplateException, IOException {
		try {
			// The "var" value names the prefix under which request entries can override this
			// directive's parameters.
			String strVarName=getParam(params, "var");
			
			// String copies are collected in a separate map and merged after the loop, because
			// putting into params while iterating its key set could throw
			// ConcurrentModificationException. Null-valued entries keep their original value.
			Map  varParam=new HashMap();
			Iterator paramIt=params.keySet().iterator();
			while(paramIt.hasNext()){
				String key=(String)paramIt.next();
				Object value=params.get(key);
				if(value!=null){
					varParam.put(key, value.toString());
				}
			}
			params.putAll(varParam);
			

			TemplateModel requestTM=env.getVariable("request");
			// Request handling runs only when the environment's "request" variable is a
			// SimpleHash; otherwise params holds only the stringified directive parameters.
			if(requestTM instanceof SimpleHash){
				Map  request=new HashMap();
				SimpleHash simpRequest=(SimpleHash)requestTM;
				request.putAll(simpRequest.toMap());
				
				// Prefix stripping: with var="list" and request key "list_pageSize"="20", params
				// receives "pageSize"="20", overriding any directive parameter of that name.
				if(StringUtil.isNotEmpty(strVarName)){
					Iterator requestIt=request.keySet().iterator();
					String strVarLeft=strVarName+"_";
					while (requestIt.hasNext()){
						String key=(String)requestIt.next();
						if(key!=null&&key.startsWith(strVarLeft)){
							Object value=request.get(key);
							if(value!=null){
								params.put(key.substring(strVarLeft.length()), value.toString());
							}
						}						
					}
				}
				
				MapUtil.mergeMap(request, params);
				// getParamValue reads this copied request map back out of params.
				params.put("request", request);
				
				// wid, contextpath, locationCode and serviceAreaId are always put, even when null.
				// nopublish and loginstatus are put only when the request has them.
				params.put("wid", request.get("wid"));
				if(request.get("nopublish")!=null){
					params.put("nopublish", request.get("nopublish"));
				}
				if(request.get("loginstatus")!=null){
					params.put("loginstatus", request.get("loginstatus"));
				}
				params.put("contextpath",request.get("contextpath"));
				params.put("locationCode",request.get("locationCode"));
				params.put("serviceAreaId",request.get("serviceAreaId"));
			}
		} catch (Exception e) {
		}
		// Any exception during preparation is caught and ignored, so process still runs with
		// params in whatever state it had reached.
		process(env,params,loopVars,body);
	}

	protected abstract void process(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body)
			throws TemplateException, IOException;

	/**
	 * 从params中获取参数值
	 * 
	 * @param params
	 * @param key
	 * @return
	 */
	protected String getParamValue(Map params, String key) {
		// Looks up "<var>_<key>" in the stored request map first and falls back to the plain
		// parameter. For example, with var="list" and key="size", a request entry "list_size"
		// takes precedence over the parameter "size".
		String strReturn = "";
    
    	String strVarName=getParam(params, "var");
    	String reqKey=strVarName+"_"+key;
    	Map  request=(Map)params.get("request");
    	if(request!=null&&request.get(reqKey)!=null){
    		strReturn=request.get(reqKey).toString();
    	}else{
    		strReturn=getParam(params,key);
    	}

		return strReturn;
	}

	/**
	 * 从env中取得参数
	 * 
	 * @param env
	 * @param key
	 * @return
	 */
	protected String getEnvVariable(Environment env, String key) {
		// Returns "" when the variable is absent or the lookup throws; otherwise returns the
		// model's toString().
		String strReturn = "";
		try {
			TemplateModel model = env.getVariable(key);
			if (model != null) strReturn = model.toString();
		} catch (TemplateModelException e) {
			e.printStackTrace();
		}
		return strReturn;
	}
}
