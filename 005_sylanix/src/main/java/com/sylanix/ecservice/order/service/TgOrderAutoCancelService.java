/*
 * Runs on a schedule to settle group-buy orders. execute finds paid, uncancelled group rows with
 * TG_ISMAIN 'D00002' still at TG_STATUS DV0101, and passes each one's promotion, cargo and main
 * order ID to processTgStatus. processTgStatus reads the group size and time window from
 * PromotionBizService and lists the group's paid orders by pay time. When enough orders were paid
 * within the window, it marks the group DV0102, marks payers past the size DV0103 and cancels
 * their orders. It then sends each customer one notice.
 */
package com.sylanix.ecservice.order.service;

import com.sylanix.rdp.common.service.RDPBaseService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * 定时任务 
 *
 */

@Service("tgOrderAutoCancelService")
public class TgOrderAutoCancelService implements RDPBaseService{

	private static final Logger log = Logger.getLogger(TgOrderAutoCancelService.class);

	/**
	 * Doubles each single quote, so O'Neil becomes O''Neil; String.valueOf turns a null into the
	 * text "null".
	 */
	private static String escapeLiteral(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * resultCode is never reassigned, so both branches return "". processTgStatus is not wrapped
	 * in a try, so an exception from one group stops the remaining groups.
	 */
	public String execute( String strParam) {
		log.debug("进入团购订单定时判断状态Job，入参："+strParam );
		String resultCode ="";
		//查询状态为待成团的团购订单
		String queryStr = "SELECT DISTINCT A.ORDER_ID,A.ORDER_PAY_TIME,C.TGMAIN_ORDERID,C.PROMOTION_ID,C.TG_CARAGO_ID,C.TG_CARAGO_NAME FROM E_ORDER_INFO A JOIN E_ORDER_TG C ON C.ORDER_ID=A.ORDER_ID AND C.IS_DELETE='0' " + 
				" WHERE C.TG_ISMAIN='D00002' AND A.ORDER_TYPE='ECR602' " +
				"AND  C.TG_STATUS='DV0101' AND A.ORDER_STATUS<>'ECR102' AND A.PAY_STATUS='ECR802' AND A.IS_DELETE='0'";
		List<Map<String, String>> queryDataList = RDPUtil.queryData(queryStr);
		if(queryDataList != null && queryDataList.size() > 0){
			for(Map<String,String> dataMap : queryDataList){
				processTgStatus(dataMap.get("PROMOTION_ID"),dataMap.get("TGMAIN_ORDERID"),
						dataMap.get("TG_CARAGO_ID"),dataMap.get("ORDER_ID"),dataMap.get("TG_CARAGO_NAME"));
			}
			return resultCode;
		}else{
			return resultCode;
		}
	}
	
	public void processTgStatus(String promotion_ID,String tgMain_OrderId,String tg_CARAGO_ID,String orderId,String carago_name){
		
		StringUtil.getNowTime();
		Map<String,Object> proReturn = null ;
		try{
			Map<String,Object> proParam = new HashMap<String,Object>();
			proParam.put("PROMOTION_ID", promotion_ID);
			proParam.put("CARGO_ID", tg_CARAGO_ID);
			proReturn = RDPUtil.execBaseBizService("PromotionBizService", "getTgCaraoPromoption", proParam);
		}catch(Exception e){
			log.error("团购活动查询失败, PROMOTION_ID=" + promotion_ID + ", CARGO_ID=" + tg_CARAGO_ID, e);
		}
		// The check is skipped when the promotion lookup fails (the error is logged), returns
		// null, or gives TG_PEOPLENUM -1.
		if(proReturn == null || StringUtil.toInt(proReturn.get("TG_PEOPLENUM")) == -1){
			return;
		}
		
		String queryStr = ""; 
		
		// Ascending pay time decides who falls within the group size: the earliest payers come
		// first.
		queryStr = "SELECT T.ORDER_ID,A.CUSTOMER_ID,A.ORDER_PAY_TIME FROM E_ORDER_TG T  JOIN E_ORDER_INFO A ON T.ORDER_ID=A.ORDER_ID WHERE A.PAY_STATUS = 'ECR802' AND A.ORDER_STATUS<>'ECR102' AND T.PROMOTION_ID = '"
				+ escapeLiteral(promotion_ID) + "' AND T.TG_CARAGO_ID = '" + escapeLiteral(tg_CARAGO_ID)
				+ "' AND T.TGMAIN_ORDERID = '" + escapeLiteral(tgMain_OrderId)
				+ "' AND T.TG_STATUS = 'DV0101' AND T.IS_DELETE = '0' ORDER BY A.ORDER_PAY_TIME ";
		
		String updateStr ="";
		
		int peopleLimit = StringUtil.toInt(proReturn.get("TG_PEOPLENUM"));
		List<Map<String, String>> orderLists = RDPUtil.queryData(queryStr);
		
		if(orderLists == null || orderLists.size() == 0){
			return;
		}
		
		// Too few payers so far: nothing changes, and the rows stay DV0101 for a later run.
		if(orderLists.size() < StringUtil.toInt(proReturn.get("TG_PEOPLENUM"))){
			return;
		}
		
		
		// TG0101 multiplies by 3,600,000 ms, TG0102 by 86,400,000 and TG0103 by 2,592,000,000; for
		// example, TG0102 with 2 gives 172,800,000. The 60L keeps the product in long. An unknown
		// unit leaves -1, which no gap between ascending pay times is below, so nothing is
		// updated.
		int timeValue = StringUtil.toInt(proReturn.get("TG_TIMEVALUE"));    // 团购有效时间
		long activeTime =-1;   //活动有效时间（毫秒）
		if("TG0101".equals(proReturn.get("TG_TIMEUNIT"))){
			activeTime = timeValue * 60L * 60 *1000;
		}else if("TG0102".equals(proReturn.get("TG_TIMEUNIT"))){
			activeTime = timeValue * 60L * 60 *1000 * 24;
		}else if("TG0103".equals(proReturn.get("TG_TIMEUNIT"))){
			activeTime = timeValue * 60L * 60 *1000 * 24 * 30;
		}
		// The gap from the first payer to the peopleLimit-th payer. With a limit of 3, a first
		// payment at 10:00 and a third at 11:30, the gap is 5,400,000 ms, which is within a
		// two-hour window of 7,200,000.
		long tgtime = StringUtil.strToDateLong(orderLists.get(peopleLimit-1).get("ORDER_PAY_TIME")).getTime() 
					- StringUtil.strToDateLong(orderLists.get(0).get("ORDER_PAY_TIME")).getTime();
		
		if(tgtime < activeTime ){
			// An exactly full group is settled with one group-wide update. With extra payers, the
			// loop below updates each order by ID instead, so the extras can get DV0103.
			if(orderLists.size() == peopleLimit){
				updateStr = "UPDATE E_ORDER_TG T SET T.TG_STATUS='DV0102' WHERE  T.PROMOTION_ID = '"
						+ escapeLiteral(promotion_ID) + "' AND T.TG_CARAGO_ID = '" + escapeLiteral(tg_CARAGO_ID)
						+ "' AND T.TGMAIN_ORDERID = '" + escapeLiteral(tgMain_OrderId)
						+ "' AND T.TG_STATUS = 'DV0101' AND T.IS_DELETE = '0' ";
			RDPUtil.updateData(updateStr);
			}
			
			
			// The same replaceParam map is reused for every notice; status is set before each
			// send, so a customer's notice reports the outcome of that customer's first order in
			// the list.
			Map<String,String> replaceParam = new HashMap<String,String>();
			replaceParam.put("carago_name", carago_name);
			replaceParam.put("busitime", StringUtil.getNowTime());
			List<String> custList = new ArrayList<String>();
			for(int i = 0 ; i < orderLists.size(); i++){
				Map<String, String> orderData = orderLists.get(i);
				// The earliest peopleLimit payers succeed. Later payers get DV0103 and are
				// cancelled, and a failed cancel is logged.
				if(i<=peopleLimit-1){
					replaceParam.put("status", "成功");
					if(orderLists.size() > peopleLimit){
						updateStr = "UPDATE E_ORDER_TG T SET T.TG_STATUS='DV0102' WHERE  T.ORDER_ID = '"
								+ escapeLiteral(orderData.get("ORDER_ID")) + "'";
						RDPUtil.updateData(updateStr);
					}
				}else{
					replaceParam.put("status", "失败");
					updateStr = "UPDATE E_ORDER_TG T SET T.TG_STATUS='DV0103' WHERE  T.ORDER_ID = '"
							+ escapeLiteral(orderData.get("ORDER_ID")) + "'";
					RDPUtil.updateData(updateStr);
					try{
						Map<String,Object> orderParams = new HashMap<String,Object>();
						orderParams.put("ORDER_ID", orderData.get("ORDER_ID"));
						RDPUtil.execBaseBizService("OrderStatusService", "orderCancel", orderParams);
					}catch(Exception e){
						log.error("团购失败订单取消失败, ORDER_ID=" + orderData.get("ORDER_ID"), e);
					}
					
				}
				// custList limits each customer to one notice even with several orders.
				// Notification failures are swallowed so they do not stop the remaining updates.
				if(!custList.contains(orderData.get("CUSTOMER_ID"))){
					custList.add(orderData.get("CUSTOMER_ID"));
					try{
						Map<String,Object> mapParam = new HashMap<String,Object>();
						mapParam.put("notify_id", "ORDERTG_CHECK");
						mapParam.put("customerId", orderData.get("CUSTOMER_ID"));
						mapParam.put("notifyStatus", "sendCustMsg");
						mapParam.put("replaceParam", replaceParam);
						mapParam.put("method", "sendNotifyToSingle");
						Map<String,String> notifyParam = new HashMap<String,String>();
						notifyParam.put("MSG_CLASS", "0");
						mapParam.put("notifyParam", notifyParam);
						mapParam.put("msgClassName", "系统通知");
						RDPUtil.execBaseBizService("NotifyService", mapParam, true);
					}catch(Exception e){
					}
				}
			}
			return;
		}else{
			return;
		}
	}
	
}
