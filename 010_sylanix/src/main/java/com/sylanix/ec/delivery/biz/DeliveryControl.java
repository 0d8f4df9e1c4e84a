/*
 * Handles a server action posted from a Wabacus page. Only the first row of the submitted data is
 * used: it holds the METHOD name and the parameters. When the session has a LoginUser, that user's
 * id is written into the row as UPDATE_USER. execute then picks a DeliveryLogisticsBizService call
 * through RDPUtil based on METHOD and returns a JSON map whose ret_status is 0 on success or -1 on
 * failure.
 */
package com.sylanix.ec.delivery.biz;

import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.JSONUtil;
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

/**
 * 送货控制动作.
 */
public class DeliveryControl implements IServerAction {

    /**
     * This report-request variant does nothing and returns null; the business logic runs only
     * through the servlet variant below.
     */
    @Override
    public String executeSeverAction(ReportRequest rrequest, IComponentConfigBean ccbean, List<Map<String, String>> lstData, Map<String, String> mCustomizedData) {
        return null;
    }

    @Override
    public String executeServerAction(HttpServletRequest request, HttpServletResponse response, List<Map<String, String>> lstData) {
        // Only row 0 of lstData is read, and UPDATE_USER is written into that same map before
        // dispatch.
        String method = lstData.get(0).get("METHOD");
        HttpSession session = request.getSession();
        LoginUser user = (LoginUser) session.getAttribute("LoginUser");
        if (user != null) {
            lstData.get(0).put("UPDATE_USER", user.getLoginUserId());
        }
        return execute(method, lstData.get(0));
    }

    /**
     * 
     *@Title: execute 
     *@Description: 处理入口
     */
    public String execute(String method, Map<String, String> params) {
        // A METHOD matching neither branch produces an empty JSON object with no ret_status.
        Map<String,String> mapReturn = new HashMap<>();
        try {
            // 生成物流单/手工生成物流单
            if ("createDeliveryLogistics".equals(method)) {
                // 1.获取前台数据
                // 2.生成物流信息
                Map<String, Object> paramMap = new HashMap<>();
                // The whole parameter map is nested under the key deliveryLogisticsParam, the same
                // shape DeliveryController.createDeliveryLogistics reads.
                paramMap.put("deliveryLogisticsParam", params);
                RDPUtil.execBaseBizService("DeliveryLogisticsBizService", "createDeliveryLogistics", paramMap);
                mapReturn.put("ret_status", "0");
            } else if("confrimDeliveryLogistics".equals(method)){
                //判断物流单是否被确认
                String deliveryLogisticsId = params.get("DELIVERY_LOGISTICS_ID");
                // 转义反斜杠和引号，防止SQL注入
                String safeLogisticsId = deliveryLogisticsId == null ? null
                        : deliveryLogisticsId.replace("\\", "\\\\").replace("'", "''");
                String selectCheck = "SELECT DELIVERY_LOGISTICS_STATUS FROM E_DELIVERY_LOGISTICS_INFO WHERE DELIVERY_LOGISTICS_ID = '"+safeLogisticsId+"'";
                Map<String, String> mapCheck = RDPUtil.queryRowData(selectCheck);
                // Confirmation continues only when a row exists and its status is ECD101. A
                // missing row and any other status both return -1 with the already-confirmed
                // message, so a second confirm is rejected.
                if(mapCheck.isEmpty() || !"ECD101".equals(mapCheck.get("DELIVERY_LOGISTICS_STATUS"))){
                    String msg = "物流单己被确认";
                    mapReturn.put("ret_status", "-1");
                    mapReturn.put("ret_msg", msg);
                    return JSONUtil.map2json(mapReturn);
                }
                //确认物流单
                Map<String, Object> paramMap = new HashMap<>();
                // Unlike the create branch, the parameters here are passed flat rather than
                // nested.
                paramMap.putAll(params);
                RDPUtil.execBaseBizService("DeliveryLogisticsBizService", "confrimDeliveryLogistics", paramMap);
                mapReturn.put("ret_status", "0");
            }
        } catch (Exception e) {
            // Any exception from the query or the service becomes ret_status -1 with no message,
            // and the exception itself is dropped.
            mapReturn.put("ret_status", "-1");
        }
        return JSONUtil.map2json(mapReturn);
    }
}
