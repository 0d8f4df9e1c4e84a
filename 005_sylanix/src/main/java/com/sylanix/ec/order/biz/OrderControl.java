/*
 * Handles order actions posted from a report page. executeServerAction reads the first submitted
 * row: a non-empty METHOD sends it to deliveryExecute, and anything else goes to execute. execute
 * rejects orders that are missing, confirmed, cancelled or already have live delivery
 * applications. It then either builds and refreshes a default delivery application before changing
 * status, or passes the action straight to the status service, and finally marks the order's task
 * row processed. deliveryExecute answers stock lookups and resets delivery data, which clears the
 * confirm time so execute accepts the order again. Every path returns JSON whose ret_status is 0
 * for success and -1 for failure.
 */
package com.sylanix.ec.order.biz;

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

/**
 * 订单业务控制
*/


public class OrderControl implements IServerAction {
	
	@Override
	public String executeSeverAction(ReportRequest rrequest, IComponentConfigBean ccbean, List<Map<String, String>> lstData, Map<String, String> mCustomizedData) {
		// The report-request entry point does nothing and returns null; all work comes through the
		// servlet variant below.
		return null;
	}
	
	@Override
	public String executeServerAction(HttpServletRequest request, HttpServletResponse response,
			List<Map<String, String>> lstData) {

		HttpSession session = request.getSession();
		
		// The user may be null when the session has no LoginUser; each later use in this class
		// checks for null first.
		LoginUser user = (LoginUser) session.getAttribute("LoginUser");
		
		// Only the first row of lstData is read, so at least one row must be posted.
		String orderId = lstData.get(0).get("ORDER_ID");
    	String orderControl = lstData.get(0).get("ORDER_CONTROL");
    	String method = lstData.get(0).get("METHOD");
    	
    	// A null or empty METHOD falls through to the confirm/status flow; any other value routes
    	// the row to deliveryExecute.
    	if(!(method == null || "".equals(method))) {
    		return deliveryExecute(method,lstData.get(0), user);
    	}
    	
    	return execute(orderId, orderControl, lstData, user);
	}
	
	//转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		// Doubling single quotes lets a value sit inside the quoted SQL literals built below, e.g.
		// O'1 becomes O''1.
		return value == null ? null : value.replace("'", "''");
	}
	
	public String execute(String orderId,String orderControl, List<Map<String, String>> lstData, LoginUser user) {

		Map<String, String> mapReturn = new HashMap<String, String>();
		
		try {
			
	    	//如果是确认时，并且没有生成配送单的话，自动生成默认配送单
    		String selectOrderCofirm = "SELECT ORDER_CONFIRM_TIME,ORDER_STATUS,(SELECT COUNT(1) FROM E_DELIVERY_APPLY_INFO B WHERE B.ORDER_ID = A.ORDER_ID AND B.IS_DELETE ='0') DELIVERY_NUM FROM E_ORDER_INFO A WHERE ORDER_ID='"+escapeSql(orderId)+"'";
    		// DELIVERY_NUM counts only applications with IS_DELETE='0', so soft-deleted ones do
    		// not block a new confirmation.
    		Map<String, String> mapOrderConfirm = RDPUtil.queryRowData(selectOrderCofirm);
    		//订单不存在、已确认、已取消或已有配送单时不再处理
    		if(mapOrderConfirm.isEmpty()||StringUtil.isNotEmpty(mapOrderConfirm.get("ORDER_CONFIRM_TIME"))||"ECR102".equals(mapOrderConfirm.get("ORDER_STATUS"))||StringUtil.toInt(mapOrderConfirm.get("DELIVERY_NUM"),0)>0){
    			// Example: DELIVERY_NUM "2" gives 2 > 0 and is rejected. An empty row for an
    			// unknown order is also rejected with this confirmed message, and only status
    			// ECR102 switches it to the cancelled message.
    			String msg = "订单己被确认";
    			if("ECR102".equals(mapOrderConfirm.get("ORDER_STATUS"))){
    				msg = "订单己被取消";
    			}
    			mapReturn.put("ret_status", "-1");
    			mapReturn.put("ret_msg", msg);
        		return JSONUtil.map2json(mapReturn);
    		}
    		// The same map goes to both the delivery service and the status service, so
    		// ORDER_CONFIRM_USER added below reaches both.
    		Map<String,Object> mapDelivery = new HashMap<String,Object>();
    		mapDelivery.put("ORDER_ID", orderId);
    		mapDelivery.put("lstData", lstData);
    		//并未发货，生成默认发货单信息
    		if("orderConfirm".equals(orderControl)){
    			try {
    				if(user!=null){
    					mapDelivery.put("ORDER_CONFIRM_USER", user.getLoginUserId());
    				}
    				try {
						RDPUtil.execBaseBizService("DeliveryApplyBizService","createDeliveryApply", mapDelivery);
					} catch (Exception e) {
						throw e;
					}
	    			//新增完配送单后更新配送单信息
	    			mapReturn.put("ret_status", "0");
	    			mapReturn.put("ret_msg", "成功");
	    			Map map = new HashMap();
	    			map.put("ORDER_ID", orderId);
	    			map.put("method", "modifyDeliveryApplyInfo");
	    			// The provisional 0 status is overwritten by this call's ret_status and
	    			// ret_msg. If the result has no ret_status, null is stored and the status
	    			// change below is skipped.
	    			Map<String, Object> orderReturn = RDPUtil.execBaseBizService("DeliveryParamService", map);
	    			mapReturn.put("ret_status", (String)orderReturn.get("ret_status"));
	    			mapReturn.put("ret_msg", (String)orderReturn.get("ret_msg"));
    			} catch (Exception e) {
    				// Any failure while creating or refreshing the application returns -1 before
    				// the status change and the task update.
    				mapReturn.put("ret_status", "-1");
    				mapReturn.put("ret_msg", "未知错误");
    				return JSONUtil.map2json(mapReturn);
    			}
    			//失败后，不继续。
				if("0".equals(mapReturn.get("ret_status"))){
					
					RDPUtil.execBaseBizService("OrderStatusService",orderControl, mapDelivery);
				}
    		}else{
    			// Any other orderControl value is used directly as the OrderStatusService method
    			// name, and no delivery application is created.
    			RDPUtil.execBaseBizService("OrderStatusService",orderControl, mapDelivery);
    		}
		} catch (Exception e) {
			// This also returns before the task update, so the task row is written only when no
			// exception occurred.
			mapReturn.put("ret_status", "-1");
    		mapReturn.put("ret_msg", "未知错误");
    		return JSONUtil.map2json(mapReturn);
		}
    	// This runs even when DeliveryParamService reported a failure status; replaceParam fills
    	// each {…} placeholder from the mapTask entry of the same key.
    	String updateTaskSQL = "UPDATE R_COM_TASK_LIST SET TASK_EXECUTE='{TASK_EXECUTE}',PROCESS_TIME='{NOW_TIME}',PROCESS_USER_ID='{EXEC_USER_ID}' WHERE BIZ_ID='{BIZ_ID}'";
		Map<String, String> mapTask = new HashMap<String, String>();
		// Without a session user, PROCESS_USER_ID is written as an empty string.
		mapTask.put("EXEC_USER_ID", user != null ? escapeSql(user.getLoginUserId()) : "");
		mapTask.put("NOW_TIME", StringUtil.getNowDate());
		mapTask.put("TASK_EXECUTE", "D02201");
		mapTask.put("BIZ_ID", escapeSql(orderId));
		updateTaskSQL = StringUtil.replaceParam(updateTaskSQL, mapTask);
		RDPUtil.updateData(updateTaskSQL);
		return JSONUtil.map2json(mapReturn);
	}
	
	public String deliveryExecute(String method, Map<String, String> params, LoginUser user) {
		
		Map<String, String> mapReturn = new HashMap<String, String>();
		
		try {
			String update_user = ""; 
			String nowTime = StringUtil.getNowTime();
			
			if (user != null) { update_user = user.getLoginUserId();}
			
			if("queryFactNumber".equals(method)) {				
				//查询实际可用库存
				Map<String, String> queryMap = RDPUtil.queryRowData("SELECT CASE WHEN A.FACT_NUMBER IS NULL THEN\t0 ELSE A.FACT_NUMBER END AS FACT_NUMBER " +
						"FROM E_SERVICE_STORE B LEFT JOIN E_SERVICE_STORE_STOCK A " +
						"ON A.SERVICE_STORE_ID = B.SERVICE_STORE_ID AND A.CARGO_ID = '"+escapeSql(params.get("CARGO_ID"))+"' " +
						"WHERE B.SERVICE_STORE_ID = '"+escapeSql(params.get("SERVICE_STORE_ID"))+"'");
				// The LEFT JOIN from the store keeps a row when the store has no stock record for
				// the cargo, and the CASE turns that missing FACT_NUMBER into 0; CURINDEX is
				// echoed back unchanged beside it.
				mapReturn.put("ret_status", "0");
				mapReturn.put("CURINDEX", params.get("CURINDEX"));
				mapReturn.putAll(queryMap);
			}else if("resetDeliveryInfo".equals(method)) {
				// This branch reads the lowercase order_id key, not the ORDER_ID key that execute
				// uses.
				String order_id = escapeSql(params.get("order_id"));
				String updateStr;
				
				//重置配送单信息
				if (update_user != null && !"".equals(update_user)) {
					String safeUser = escapeSql(update_user);
					updateStr = "UPDATE E_DELIVERY_APPLY_INFO  D  SET D.UPDATE_USER='"+safeUser+"',D.UPDATE_TIME='"+nowTime+"',D.IS_DELETE='1' WHERE D.ORDER_ID='"+order_id+"'";
					RDPUtil.updateData(updateStr);
					updateStr = "UPDATE E_DELIVERY_APPLY_DETAIL  D  SET D.UPDATE_USER='"+safeUser+"',D.UPDATE_TIME='"+nowTime+"',D.IS_DELETE='1' WHERE D.ORDER_ID='"+order_id+"'";
					RDPUtil.updateData(updateStr);
					updateStr = "UPDATE E_ORDER_INFO  D  SET D.UPDATE_USER='"+safeUser+"',D.UPDATE_TIME='"+nowTime+"',D.ORDER_CONFIRM_TIME=NULL WHERE D.ORDER_ID='"+order_id+"'";
					RDPUtil.updateData(updateStr);
				}else {
					updateStr = "UPDATE E_DELIVERY_APPLY_INFO  D  SET D.UPDATE_TIME='"+nowTime+"',D.IS_DELETE='1' WHERE D.ORDER_ID='"+order_id+"'";
					RDPUtil.updateData(updateStr);
					updateStr = "UPDATE E_DELIVERY_APPLY_DETAIL  D  SET D.UPDATE_TIME='"+nowTime+"',D.IS_DELETE='1' WHERE D.ORDER_ID='"+order_id+"'";
					RDPUtil.updateData(updateStr);
					updateStr = "UPDATE E_ORDER_INFO  D  SET D.UPDATE_TIME='"+nowTime+"',D.ORDER_CONFIRM_TIME=NULL WHERE D.ORDER_ID='"+order_id+"'";
					RDPUtil.updateData(updateStr);
				}
				mapReturn.put("ret_status", "0");
			}
		} catch (Exception e) {
			// A failure returns -1 with no ret_msg, and an unrecognised method returns an empty
			// JSON object.
			mapReturn.put("ret_status", "-1");
		}
    	
		return JSONUtil.map2json(mapReturn);
	}
	
}
