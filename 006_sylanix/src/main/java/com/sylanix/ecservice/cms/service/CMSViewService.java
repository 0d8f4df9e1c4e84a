/*
 * Builds a CMS page for one request: it finds the site by WEB_NO, loads the navigation data for
 * the page, checks whether a login is needed, picks a template and renders it to HTML. The params
 * map serves as page input and is also handed to the template under "request". The TemplateEnvBean
 * built from the cookie goes into every cmsBizService call and is flushed at the end. Early
 * returns carry only RESULT and, for a login redirect, LOGIN_URL.
 */
package com.sylanix.ecservice.cms.service;

import com.sylanix.ecservice.common.ECContext;
import com.sylanix.ecservice.common.ECMap;
import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.ecservice.common.base.ECCustomerBean;
import com.sylanix.ecservice.common.entity.CustomerInfo;
import com.sylanix.ecservice.common.entity.TemplateEnvBean;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.MapUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service("cmsViewService")
public class CMSViewService extends ECBaseBean implements RDPBaseBizService {
    public Map<String, Object> execute(Map<String, Object> params) {
        Map<String, Object> mapReturn = new HashMap<String, Object>();
        // The cookie value is taken out of params before params is copied into mapPageInfo and
        // into the template data, so templates never receive it. It is kept only for the
        // environment bean and the customer and session cache calls.
        String cookieValue = (String) params.get("COOKIE_VALUE");
        params.remove("COOKIE_VALUE");
        TemplateEnvBean templateEnvBean = TemplateEnvBean.createTemplateEnvBean(cookieValue);

        CMSBizService cmsBizService = (CMSBizService) ECContext.getContext().getBean("cmsBizService");
        Map<String, String> mapWeb = cmsBizService.getWebInfo(templateEnvBean, (String) params.get("WEB_NO"));
        if (mapWeb == null) {
            mapReturn.put("RESULT", VIEWRETURN_NOWEB);
            return mapReturn;
        }
        params.put("wid", mapWeb.get("WEB_ID"));
        // Page size is parsed with 10 passed as the default. It is written back as a string so
        // that mapPageInfo and the template see the same value.
        int pnum = StringUtil.toInt(getParam(params, "pnum"), 10);
        params.put("pnum", "" + pnum);
        Map<String, String> mapPageInfo = new HashMap<String, String>();
        MapUtil.mergeMap(mapPageInfo, params);
        CustomerInfo customerInfo = ECCustomerBean.getCustomerCache(cookieValue);
        boolean loggedIn = customerInfo != null && customerInfo.getCustomerId() != null;
        ECMap mapData = null;
        try {
            mapData = cmsBizService.getNavData(templateEnvBean, mapPageInfo);
            printSystemTime((String) params.get("nopublish"), "endNavData");
            String isLogin = (String) mapData.get("IS_LOGIN");
            // A navigation IS_LOGIN of D00002 with no cached customer id ends the request with
            // NOLOGIN before any rendering.
            if ("D00002".equals(isLogin) && !loggedIn) {
                mapReturn.put("RESULT", VIEWRETURN_NOLOGIN);
                String loginNavNo = mapWeb.get("LOGIN_NAV_NO");
                if (StringUtil.isNotEmpty(loginNavNo)) {
                    //需要登陆，查询登陆请求地址
                    ECMap<String, Object> navLogin = cmsBizService.getNavigateInfo(templateEnvBean, mapWeb.get("WEB_ID"), loginNavNo);
                    if (navLogin != null) {
                        mapReturn.put("LOGIN_URL", navLogin.getLinkURL());
                        String loginReturnURL = (String) params.get("requestURL");
                        // indexOf > 0 is true only when the marker sits after the first character.
                        // For "/p?refreshTemplate=1" it gives 3, so the return URL falls back to
                        // the navigation link URL.
                        if (StringUtil.isEmpty(loginReturnURL) || loginReturnURL.indexOf("refreshTemplate") > 0) {
                            loginReturnURL = mapData.getLinkURL();
                        }
                        ECCustomerBean.saveSessionCache(cookieValue, "LOGIN_RETURN_URL", loginReturnURL);
                    }
                }
                return mapReturn;
            }
            // The article template is used when an ARTICLE_ID is present; otherwise the navigation
            // template is used.
            if (StringUtil.isNotEmpty((String) mapData.get("ARTICLE_ID")))
                mapData.put("EC_VIEW_TEMPLATE_ID", mapData.get("ARTICLE_TEMPLATE_ID"));
            else
                mapData.put("EC_VIEW_TEMPLATE_ID", mapData.get("NAV_TEMPLATE_ID"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // mapData is null here only if getNavData threw before returning or returned null. An
        // exception thrown after the assignment still lets rendering continue.
        if (mapData == null) {
            mapReturn.put("RESULT", VIEWRETURN_NONAV);
            return mapReturn;
        }
        // Web info is copied in last, so any key present in both maps takes the web value.
        mapData.putAll(mapWeb);
        mapData.put("request", params);
        String strTemplateID = (String) mapData.get("EC_VIEW_TEMPLATE_ID");
        // A refTemplateId replaces the template with the fixed CHILD_SYNC_TEMPLATE and passes the
        // requested id along as REFRESH_TEMPLATE_ID.
        if (params.get("refTemplateId") != null) {
            strTemplateID = "CHILD_SYNC_TEMPLATE";
            mapData.put("REFRESH_TEMPLATE_ID", params.get("refTemplateId"));
        }
        mapReturn.put("RESULT", VIEWRETURN_SUC);
        printSystemTime((String) params.get("nopublish"), "beginCMSTemplate");
        String html = cmsBizService.getTemplateWriter(strTemplateID, mapData, templateEnvBean);
        // When the config key ec.ecstore.redirect is "true", the login rule is checked again after
        // rendering, against a fresh cache read. If it matches, the rendered HTML is dropped and
        // NOLOGIN is returned.
        if ("true".equals(RDPUtil.getSysConfig("ec.ecstore.redirect"))) {
            CustomerInfo customerInfoCache = ECCustomerBean.getCustomerCache(cookieValue);
            if (customerInfoCache.getCustomerId() == null) {
                try {
                    String isLogin = (String) mapData.get("IS_LOGIN");
                    if ("D00002".equals(isLogin)) {
                        mapReturn.put("RESULT", VIEWRETURN_NOLOGIN);
                        String loginNavNo = mapWeb.get("LOGIN_NAV_NO");
                        if (StringUtil.isNotEmpty(loginNavNo)) {
                            //需要登陆，查询登陆请求地址
                            ECMap<String, Object> navLogin = cmsBizService.getNavigateInfo(templateEnvBean, mapWeb.get("WEB_ID"), loginNavNo);
                            if (navLogin != null) {
                                mapReturn.put("LOGIN_URL", navLogin.getLinkURL());
                                String loginReturnURL = (String) params.get("requestURL");
                                if (StringUtil.isEmpty(loginReturnURL) || loginReturnURL.indexOf("refreshTemplate") > 0) {
                                    loginReturnURL = mapData.getLinkURL();
                                }
                                ECCustomerBean.saveSessionCache(cookieValue, "LOGIN_RETURN_URL", loginReturnURL);
                            }
                        }
                        return mapReturn;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        printSystemTime((String) params.get("nopublish"), "endCMSTemplate");
        // A page is marked cacheable only if the environment allows it and the HTML is longer than
        // 10 characters, so output of 8 characters is never marked.
        if (templateEnvBean.canCache() && html != null && html.length() > 10) {
            mapReturn.put("PAGE_CAN_CACHE", "true");
            mapReturn.put("PAGE_CACHE_TIME", templateEnvBean.getCacheTime() + "");
        }
        mapReturn.put("HTML", html);
        // The environment is flushed only after the HTML is placed in the result.
        templateEnvBean.flush();
        templateEnvBean = null;
        return mapReturn;
    }
}
