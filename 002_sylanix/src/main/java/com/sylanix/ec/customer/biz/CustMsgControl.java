/*
 * Handles a server action from a report page: it reads the logged-in user from the HTTP session,
 * takes the first row of submitted data and dispatches on its METHOD value. The only method
 * handled, sendCustMsg, sends the same text as a system notice to each customer id in a
 * comma-separated list through the NotifyService business service. It answers with a JSON object
 * holding ret_status and the echoed pageId.
 */
package com.sylanix.ec.customer.biz;

import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.JSONUtil;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.web.domain.system.LoginUser;
import com.wabacus.config.component.IComponentConfigBean;
import com.wabacus.system.ReportRequest;
import com.wabacus.system.serveraction.IServerAction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CustMsgControl implements IServerAction {

    /**
     * The ReportRequest form of the server action does nothing and returns null; requests are
     * served by executeServerAction below.
     */
    public String executeSeverAction(ReportRequest rrequest, IComponentConfigBean ccbean, List<Map<String, String>> lstData, Map<String, String> mCustomizedData) {
        return null;
    }

    /**
     * 执行自定义的服务器端功能
     *
     * @param request
     * @param response
     * @param lstData
     * @return
     */
    public String executeServerAction(HttpServletRequest request, HttpServletResponse response, List<Map<String, String>> lstData) {
        HttpSession session = request.getSession();

        LoginUser user = (LoginUser) session.getAttribute("LoginUser");

        // Only the first row of lstData is read; an empty list makes get(0) throw before any work
        // starts.
        String method = lstData.get(0).get("METHOD");

        return deliveryExecute(method, lstData.get(0), user);
       }

    
    /**
     * 进行任务流转
     * @param method
     * @param params
     * @param user
     * @return
     */
    public String deliveryExecute(String method, Map<String, String> params, LoginUser user) {
    	
        Map<String, String> mapReturn = new HashMap<String, String>();
        
        try {

        	String update_user = "";
        	
        	String nowTime = StringUtil.getNowTime();
        	
        	// With no LoginUser in the session the user is null and update_user stays empty.
        	if(user != null) {
        		update_user = user.getLoginUserId();
        	}
        	
            if("sendCustMsg".equals(method)) {
            	
            	String sendText = params.get("sendText");
            	String sendType = params.get("sendType");
            	String CUSTOMER_ID = params.get("CUSTOMER_ID");
            	String template_sendtype = "1";
            	
            	if(StringUtil.isNotEmpty(params.get("sendClass"))) {
        		    template_sendtype = params.get("sendClass");
            	}
            	
            	// For example "c1,c2" yields two notices, one per id; a missing CUSTOMER_ID makes
            	// split throw, which the outer catch turns into ret_status -1.
            	String split[] = CUSTOMER_ID.split(",");
            	
            	for(int i =0;i<split.length;i++) {
            		try {
		            	Map<String, Object> mapCustMsg = new HashMap<String, Object>();
		            	
		            	mapCustMsg.put("customerId", split[i]);
		            	mapCustMsg.put("MSG_CONTENT", sendText);
		            	mapCustMsg.put("SENDER_NO", "admin");
		            	mapCustMsg.put("SENDER_NAME", "系统通知");
		            	mapCustMsg.put("MSG_CLASS", "0");
		            	mapCustMsg.put("msgClassName", "系统通知");
		            	mapCustMsg.put("template_sendtype", template_sendtype);
		            	mapCustMsg.put("template_sendload", sendType);
		
		            	RDPUtil.execBaseBizService("NotifyService", "sendNotifyByContent", mapCustMsg);
            		}catch(Exception e) {
            			// A failed send for one customer is skipped, so the loop carries on and
            			// ret_status is still 0 when some sends failed.
            			continue;
            		}
            	}
            	
            	
	            // Any other METHOD value leaves ret_status unset, so the reply then carries only
	            // pageId.
	            mapReturn.put("ret_status", "0");
            }

        } catch (Exception e) {
        	mapReturn.put("ret_status", "-1");
        }
        
        mapReturn.put("pageId", params.get("pageId"));

        return JSONUtil.map2json(mapReturn);
    }
}
