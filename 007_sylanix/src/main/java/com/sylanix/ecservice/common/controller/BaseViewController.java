/*
 * Turns an HTTP page request into a call to a named view business service and returns the rendered
 * HTML. execute gathers request parameters with getParameterMap, path parts with parseURI,
 * optional JSON from refData/reqParam, and the visitor's state from ECCustomerBean. It serves
 * cached HTML when the parameters match a stored page. Otherwise it runs the service, redirects
 * when the result is not a success, and caches the HTML when the service allows it.
 */
package com.sylanix.ecservice.common.controller;

import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.ecservice.common.base.ECCustomerBean;
import com.sylanix.ecservice.common.entity.CustomerInfo;
import com.sylanix.ecservice.common.entity.TemplateEnvBean;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.JSONUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.springframework.ui.ModelMap;

public class BaseViewController  extends ECBaseBean{

	
	/**
	 * Multi-valued parameters are joined with commas, e.g. a=1&a=2 gives "1,2". Names are
	 * HTML-encoded; values are left as they are.
	 */
	protected Map<String,Object> getParameterMap(HttpServletRequest request){
		Map properties = request.getParameterMap();
		String method = request.getMethod();
		Map<String, Object> returnMap = new HashMap<String, Object>();
		Iterator entries = properties.entrySet().iterator();
		String name = "";
		String value = "";
		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry) entries.next();
			name = (String) entry.getKey();
			Object valueObj = entry.getValue();
			if (valueObj == null) {
				value = "";
			} else if (valueObj instanceof String[]) {
				String[] values = request.getParameterValues(name);
				value = "";
				for (int i = 0; i < values.length; i++) {
					value += values[i] + ",";
				}
				if (value.length() > 0) {
					value = value.substring(0, value.length() - 1);
				}
			} else {
				value = request.getParameter(name);
			}
			name = StringUtil.htmlEncode(name);
			// For GET, the value's bytes are read as ISO-8859-1 and decoded again as UTF-8. If
			// that fails, the value is kept unchanged.
			if("GET".equals(method)){
				try {
					value = new String(value.getBytes("ISO8859-1"),"UTF-8");
				} catch (Exception e) {
					
				}
			}
			returnMap.put(name, value);
		}
		// The "__execflag" parameter is never passed on to callers.
		returnMap.remove("__execflag");
		return returnMap;
	}

	/**
	 * 分解URL,获取含id
	 */
	protected Map<String, String> parseURI(HttpServletRequest request,String webNo){
		// Example: context "/shop", webNo "w01" and URI "/shop/w01/product/list/12.htm" give model
		// "product", nid "list" and cid "12".
		Map<String, String> mapURI = new HashMap<String, String>();
		String urlParam = request.getRequestURI();
		String contextPath = request.getContextPath();
		mapURI.put("contextpath", contextPath);
		String nid = "";
		String cid = "";
		// URIs containing "View.htm" after position 0 take nid and cid from query parameters, and
		// model is "cms".
		if(urlParam.indexOf("View.htm")>0){
			nid = request.getParameter("nid");
			cid = request.getParameter("cid");
			mapURI.put("model","cms");
		}else{
			//去除contextPath
			urlParam = urlParam.substring(contextPath.length()+1);
			//去除.htm
			int nIndex = urlParam.indexOf(".htm");
			urlParam = urlParam.substring(0,nIndex);
			//去除WEBNO
			String webNoShow = webNo+"/";
			nIndex = urlParam.indexOf(webNoShow);
			urlParam = urlParam.substring(nIndex+webNoShow.length());
			//解析模块
			nIndex = urlParam.indexOf("/");
			// Needs a '/' after the model segment; otherwise the index is -1 and substring throws.
			String model = urlParam.substring(0,nIndex);
			mapURI.put("model",model);
			urlParam = urlParam.substring(nIndex+1);
			//获取nid,cid
			nid = urlParam;
			cid = "";
			int nEndIndex = urlParam.lastIndexOf("/");
			// With no further '/', the whole remainder is the nid. A cid is cleared when
			// StringUtil.toInt gives a negative value.
			if(nEndIndex>0){
				nid = urlParam.substring(0,nEndIndex);
				cid = urlParam.substring(nEndIndex+1);
				if(StringUtil.toInt(cid)<0){
					cid = "";
				}
			}
		}
		mapURI.put("nid",nid);
		if(StringUtil.isNotEmpty(cid)){
			mapURI.put("cid",cid);
		}
		return mapURI;
	}
    
	protected String execute(HttpServletRequest request,HttpServletResponse response, ModelMap model,String webNo,String serviceName) throws Exception{
        printSystemTime(request.getParameter("nopublish"),"receiveRequest");
        
        Map<String,String> mapURI = parseURI(request,webNo);
        Map<String, Object> param = new HashMap<String,Object>();
        Map<String, Object> mapRequest = getParameterMap(request);
        String cookieValue = (String)request.getAttribute("COOKIE_VALUE");
        
        //带有微信state和code时，通过code记录访问
        String wechatId = (String)mapRequest.get("state");
        // The WeChat visit is only recorded when both "state" and "code" are present.
        if(StringUtil.isNotEmpty(wechatId)){
            String code = (String)mapRequest.get("code");
            if(StringUtil.isNotEmpty(code)){
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("WECHAT_ID", wechatId);
                params.put("COOKIE_VALUE",cookieValue);
                params.put("code", code);
                RDPUtil.execBaseBizService("WeChatBizService", "visitByCode", params);
            }
        }
        
        Map<String,String> mapRequestDecode = new HashMap<String,String>();
        Iterator keys = mapRequest.keySet().iterator();
        while(keys.hasNext()){
            String key = (String)keys.next();
            Object value = mapRequest.get(key);
            if(value instanceof String){
                value = StringUtil.htmlDecode((String)value);
                mapRequestDecode.put(key, value.toString());
            }
        }
        
        // The order sets precedence: URI parts are added after the request parameters and override
        // any of the same name, while refData and reqParam JSON, added later still, override both.
        param.putAll(mapRequestDecode);
        param.remove("refData");
        param.remove("reqParam");
        param.put("WEB_NO",webNo);
        param.put("PAGE_VIEWSERVICE",serviceName);
        param.putAll(mapURI);
        
        String refData = mapRequestDecode.get("refData");
        JSONObject refParam = JSONUtil.getJSONObjectFromStr(refData);
        
        // reqParam is only read when refData parsed into a JSON object.
        if(refParam!=null){
            refParam.remove("refTemplateId");
            param.putAll(refParam);
            String reqParam = mapRequestDecode.get("reqParam");
            if(StringUtil.isNotEmpty(reqParam)){
                JSONObject jsonParam = JSONUtil.getJSONObjectFromStr(reqParam);
                param.putAll(jsonParam);
            }
        }
        //参数
        String loginStatus = "false";
        String locationCode = "";
        String serviceAreaId = "";
        CustomerInfo customerInfo = ECCustomerBean.getCustomerCache(cookieValue);
        if(customerInfo!=null){
            if(customerInfo.getLoginStatus()){
                loginStatus = "true";
            }
            locationCode = customerInfo.getLocationCode();
            serviceAreaId = customerInfo.getServiceAreaId();
        }
        String clientType = customerInfo!=null ? customerInfo.getClientType() : "";
        param.put("locationCode", locationCode);
        param.put("serviceAreaId", serviceAreaId);
        param.put("clientType", clientType);
        param.put("loginstatus", loginStatus);
        //返回URL
        String requestURL = request.getRequestURL().toString();
        if(StringUtil.isNotEmpty(request.getQueryString())){
            requestURL = requestURL + "?" + request.getQueryString();
        }
        param.put("requestURL", requestURL);
        
        
        //获取 缓存的html
        String pageCacheId = param.toString();
        TemplateEnvBean templateEnvBean = TemplateEnvBean.createTemplateEnvBean(cookieValue);
        String pageCacheHtml = getCacheHtml(templateEnvBean,pageCacheId);
        if(pageCacheHtml!=null){
            return pageCacheHtml;
        }
        param.put("COOKIE_VALUE",cookieValue);
        
        printSystemTime(request.getParameter("nopublish"),"begin"+serviceName);
        Map<String, Object> mapReturn = RDPUtil.execBaseBizService(serviceName, param);
        printSystemTime(request.getParameter("nopublish"),"end"+serviceName);
        String result = (String)mapReturn.get("RESULT");
        // A non-success result goes to the service's LOGIN_URL through a script when the result is
        // "no login" and a URL is given. Otherwise it redirects to "/index.htm" and returns empty
        // HTML.
        if(!result.equals(VIEWRETURN_SUC)){//需要重定向
            if(result.equals(VIEWRETURN_NOLOGIN)){//重定向到登录
                //登录的参数
                String loginURL = (String)mapReturn.get("LOGIN_URL");
                if(StringUtil.isNotEmpty(loginURL)){
                    String loginRedirectHtml = "";
                    loginRedirectHtml += "<script>\n";
                    loginRedirectHtml += "window.location.href='"+loginURL+"';\n";
                    loginRedirectHtml += "</script>";
                    return loginRedirectHtml;
                }
            }
            String rootURL = "/index.htm";
            
            response.sendRedirect(rootURL);
            return "";
        }
        // HTML is cached only when PAGE_CAN_CACHE is exactly "true", with PAGE_CACHE_TIME parsed
        // as an int.
        if("true".equals(mapReturn.get("PAGE_CAN_CACHE"))){//允许缓存 PAGE_CACHE_TIME
            int cacheTime = StringUtil.toInt(mapReturn.get("PAGE_CACHE_TIME"));
            saveCacheHtml(templateEnvBean,pageCacheId, (String)mapReturn.get("HTML"), cacheTime);
        }
        
        templateEnvBean.flush();
        templateEnvBean = null;
        
        printSystemTime(request.getParameter("nopublish"),"endResponse");
        return (String)mapReturn.get("HTML");
	}
}
