/*
 * Handles the two browser legs of a third-party login. The first request redirects the user to the
 * provider's authorization page, and the provider later calls back to the second. The outgoing
 * redirect carries the session cookie value as the state parameter, tagged with "-true" when
 * auto-login is asked for. The callback strips that tag and hands the code, uid and cookie value
 * to SNSBizService through RDPUtil. It then redirects to the configured or requested return URL.
 * Provider settings come from SNSDataService, looked up by the snsId path segment.
 */
package com.sylanix.ecservice.sns.controller;

import com.sylanix.ecservice.common.controller.BaseViewController;
import com.sylanix.ecservice.sns.service.SNSDataService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 社交网络Controller
 */
@Controller
public class SNSController extends BaseViewController {
    @Autowired
    private SNSDataService sNSDataService;

    /**
     * 发起第三方登录（微信、微博、QQ）。
     * @param request 请求 
     * @param response 回应
     * @param snsId 第三方登录ID，SinaWebo或QQ，WeChat
     */
    @RequestMapping(value = "/**/{snsId}/SNS-Login")
    @ResponseBody
    public void snsLogin(HttpServletRequest request, HttpServletResponse response, @PathVariable String snsId) {
        // COOKIE_VALUE is read from a request attribute, so it must be set before this handler
        // runs; it becomes the state that travels through the provider and back.
        String cookieValue = (String)request.getAttribute("COOKIE_VALUE");
        Map<String, String> mapSns = sNSDataService.getSNSLoginInfo(snsId);
        // An snsId that matches no configured row by SNS_ID, SNS_NO or SNS_APPID ends the request
        // with no redirect and an empty response.
        if (mapSns == null || mapSns.isEmpty()) {
            return ;
        }
        
        String autoLogin = request.getParameter("autoLogin");
        String state = cookieValue;
        // Example: cookie value abc with autoLogin=true gives state abc-true; snsLoginReturn later
        // removes the 5-character suffix.
        if ("true".equals(autoLogin)) {
            state+="-true";
        }
        String authorizeURL = mapSns.get("authorizeURL");
        // The authorize URL built by SNSDataService holds the literal placeholder STATE, which is
        // replaced here by the per-request state.
        authorizeURL = authorizeURL.replaceAll("STATE", state);
        try {
            response.sendRedirect(authorizeURL);
        } catch (IOException e) {
        }
    }
    
    /**
     * 接收第三方登录（微信、微博、QQ）的回应。
     * @param request 请求 
     * @param response 回应
     * @param snsId 第三方登录ID，SinaWebo或QQ，WeChat
     */
    @RequestMapping(value = "/**/{snsId}/SNS-LoginReturn")
    @ResponseBody
    public void snsLoginReturn(HttpServletRequest request, HttpServletResponse response, @PathVariable String snsId) {
        Map<String, Object> params = this.getParameterMap(request);
        // SNS_ID tells SNSBizService.snsReturn which provider row and which login service to use.
        params.put("SNS_ID", snsId);

        String state = (String)params.get("state");
        // A missing state becomes empty so the endsWith check below can run; the cookie value
        // passed on is then empty.
        if (state==null) {
            state = "";
        }
        
        String alk = "";
        String cookieValue = state;
        // Example: state abc-true has length 8, so substring(0,3) gives abc, and alk becomes
        // __alk= followed by StringUtil.createValidKey(abc), which is added to the final redirect.
        if (state.endsWith("-true")) {
            cookieValue = state.substring(0,state.length()-5);
            alk = "__alk="+StringUtil.createValidKey(cookieValue);
        }
        params.put("COOKIE_VALUE", cookieValue);
        // snsReturn resolves or creates the customer and logs them in against the cookie value;
        // its result also carries the provider row, including SNS_RETURN_URL.
        Map<String, Object> mapReturn = RDPUtil.execBaseBizService("SNSBizService", "snsReturn", params);

        String returnURL;
        try {
            returnURL = (String)mapReturn.get("SNS_RETURN_URL");
            // A non-empty factUrl request parameter overrides the configured return URL.
            if (request.getParameter("factUrl") != null  && !"".equals(request.getParameter("factUrl"))) {
                returnURL = request.getParameter("factUrl");
            }
            // When neither source yields a URL, no redirect is sent.
            if (StringUtil.isNotEmpty(returnURL)) {
                if (StringUtil.isEmpty(alk)) {
                    response.sendRedirect(returnURL);
                } else {
                    // The check for an existing query string decides how __alk is joined:
                    // /home?x=1 becomes /home?x=1&__alk=..., and /home becomes /home?__alk=...
                    if (returnURL.indexOf("?")>0) {
                        response.sendRedirect(returnURL + "&" + alk);
                    } else {
                        response.sendRedirect(returnURL+"?"+alk);
                    }
                }
            }
        } catch (IOException e) {
        }
   }
}
