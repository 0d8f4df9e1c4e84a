/*
 * Spring MVC controller under the path delivery with two endpoints. testDelivery turns each
 * eligible order listed in cy_temp into a delivery application plus detail rows, and recomputes
 * the application weight in SQL. It then calls createLogisticInfo, which collects the detail ids,
 * totals and receiver fields and hands them to createDeliveryLogistics. That method re-reads each
 * detail and inserts one logistics header and its detail rows. Each step re-queries rows the
 * previous step inserted, so the steps must run in this order. testUpdate runs updateDeliveryApply
 * for one fixed order id.
 */
package com.sylanix.ec.delivery.biz;

import com.sylanix.ecservice.delivery.dao.DeliveryApplyMapper;
import com.sylanix.ecservice.delivery.service.DeliveryDataService;
import com.sylanix.ecservice.delivery.service.DeliveryLogisticsBizService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.MapUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("delivery")
public class DeliveryController {

	@Autowired
	private DeliveryDataService deliveryDataService;
	@Autowired
	private DeliveryApplyMapper deliveryApplyMapper;
	@Autowired
	private DeliveryLogisticsBizService deliveryLogisticsBizService;
	
	/**
	 * Reports WEDelivery_RETURN_STA as 0 when updateDeliveryApply returns normally and 1 when it
	 * throws.
	 */
	@RequestMapping("testUpdate")
	@ResponseBody
	public Map<String, String> testUpdate(HttpServletRequest req,HttpServletResponse res) {
		Map<String,String> map = new HashMap<>();
		try{
			// The inner catch rethrows the exception unchanged, so the outer catch is the one that
			// sets status 1.
			try {
				Map<String, Object> deliveryMap = new HashMap<>();
				deliveryMap.put("ORDER_ID", "06a3293b5a7c46b39007697a9effbe4b");
				RDPUtil.execBaseBizService("DeliveryApplyBizService", "updateDeliveryApply", deliveryMap);//更新收件人信息
			} catch (Exception e) {
				throw e;
			}
			map.put("WEDelivery_RETURN_STA", "0");
		}catch (Exception e) {
			e.printStackTrace();
			map.put("WEDelivery_RETURN_STA", "1");
		}
		return map;
	}
	
	@RequestMapping("testDelivery")
	@ResponseBody
	public Map<String, String> testDelivery(HttpServletRequest req,HttpServletResponse res) {
		Map<String,String> map = new HashMap<>();
		try{
            // Picks orders with no send time and no send status, not deleted, not of type ECR609,
            // not in status ECR102, and whose id appears in column col2 of cy_temp.
            String orderQueryStr = "select d.ORDER_ID from e_order_info d where d.ORDER_SEND_TIME is null "
                    + " and d.SEND_STATUS is null and d.is_delete='0'  and d.ORDER_TYPE<>'ECR609' and d.ORDER_STATUS <>'ECR102' "
                    + "and d.order_id  in (select col2 from cy_temp) ";
            List<Map<String, String>> queryListData = RDPUtil.queryData(orderQueryStr);
            for (Map<String, String> queryData : queryListData) {
                // Each order has its own try block. A failing order sets status 1 and the loop
                // moves on to the next order; rows already inserted for the failed order are not
                // removed here.
                try{
                    String orderId = queryData.get("ORDER_ID");
                    Map<String, Object> params = new HashMap<>();
                    params.put("ORDER_ID", orderId);
                    Map<String, Object> mapOrder = RDPUtil.execBaseBizService("OrderProviderService", "getOrderAllInfo", params);
                    // The valueList from getOrderAllInfo holds the order's cargo rows. These same
                    // map objects are modified below and inserted as delivery details.
                    List<Map<String, String>> lisCargo= (List<Map<String, String>>) mapOrder.get("valueList");
                    //查询门店对应的服务商店
                    String queryStr = "select h.SERVICE_STORE_ID,h.SERVICE_STORE_TYPE from e_service_store h where h.STORE_ID='"+mapOrder.get("STORE_ID")+"'";
                    Map<String, String> queryRowData = RDPUtil.queryRowData(queryStr);
                    Map<String, String> mapDeilveryApplyInfo  = new HashMap<>();
                    // Order fields are merged into the application map first, and then the
                    // service-store fields, a new id and check value DV0102 are set on top of
                    // them.
                    MapUtil.mergeMap(mapDeilveryApplyInfo, mapOrder);
                    mapDeilveryApplyInfo.put("SERVICE_STORE_ID",queryRowData.get("SERVICE_STORE_ID"));
                    mapDeilveryApplyInfo.put("SERVICE_STORE_TYPE",queryRowData.get("SERVICE_STORE_TYPE"));
                    String deliveryApplyId = StringUtil.getUuid32();
                    mapDeilveryApplyInfo.put("DELIVERY_APPLY_ID",deliveryApplyId);
                    mapDeilveryApplyInfo.put("DELIVERY_APPLY_CHECK","DV0102");
                    
                      //送货明细 --批量
                    for (Map<String, String> mapDeliveryDetail : lisCargo)
                    {
                        String detailId = StringUtil.getUuid32();
                        // The order line's DETAIL_ID is copied to ORDER_DETAIL_ID before it is
                        // replaced with a new id, so each delivery detail still points back to its
                        // order line.
                        mapDeliveryDetail.put("ORDER_DETAIL_ID",mapDeliveryDetail.get("DETAIL_ID"));
                        mapDeliveryDetail.put("DETAIL_ID",detailId);
                        mapDeliveryDetail.put("DELIVERY_APPLY_ID", deliveryApplyId);
                        mapDeliveryDetail.put("DETAIL_CHECK","DV0102");
                        mapDeliveryDetail.put("DETAIL_CHECK_MSG","审核通过");
                        mapDeliveryDetail.put("ORDER_ID", orderId);
                    }
                   // The application is inserted before its details. The details get DETAIL_STATUS
                   // ECR702 only at the moment they are inserted.
                   deliveryDataService.insertDeliveryApply(mapDeilveryApplyInfo);
                   for (Map<String, String> mapDeliveryDetail : lisCargo)
                    {
                           mapDeliveryDetail.put("DETAIL_STATUS", "ECR702");
                           deliveryDataService.insertDeliveryDetail(mapDeliveryDetail);
                    }
                   //更新送货申请单的重量
                  String strSQL = "UPDATE E_DELIVERY_APPLY_INFO A SET A.GOODS_WEIGHT = (SELECT IFNULL(SUM(B.QUANTITY* C.CARGO_WEIGHT),0) FROM E_DELIVERY_APPLY_DETAIL B,E_GOODS_CARGO C "
                          + "WHERE B.DELIVERY_APPLY_ID = A.DELIVERY_APPLY_ID AND B.CARGO_ID= C.CARGO_ID AND B.IS_DELETE='0') "
                          + "WHERE A.ORDER_ID = '"+orderId+"' AND A.IS_DELETE='0'";
                  RDPUtil.updateData(strSQL);
                  // createLogisticInfo reads back the rows inserted above, so it must run after
                  // the inserts and the weight update.
                  createLogisticInfo(orderId);
                }catch (Exception e) {
                    e.printStackTrace();
                    map.put("WEDelivery_RETURN_STA", "1");
                }
            }
			
			// putIfAbsent keeps a 1 written by any failed order. Status 0 is reported only when
			// every order succeeded or no order matched.
			map.putIfAbsent("WEDelivery_RETURN_STA", "0");
		}catch (Exception e) {
			e.printStackTrace();
			map.put("WEDelivery_RETURN_STA", "1");
		}
		return map;
	}
	
	/**
	 * 创建物流单
	 */
	private Map<String, Object> createLogisticInfo(String orderId) {
	    // Gathers, for one order, the data that createDeliveryLogistics needs, all of it read back
	    // from the database.
	    Map<String, Object> mapDeliveryLogistics = new HashMap<>();
        Map<String, Object> logisticsParams = new HashMap<>();
	    //获取同一个订单下的物流明细
        String DETAIL_IDS = "";
        String DETAIL_IDEditS = "";
        String QUANTITY = "";
        String GOODS_WEIGHT = "";
        String TRANSPORT_TYPE = "";//订单送货表已经设置物流类型
        String sqlStr = "SELECT A.DETAIL_ID,A.TRANSPORT_TYPE FROM E_DELIVERY_APPLY_DETAIL A " + "WHERE A.IS_DELETE='0' AND A.ORDER_ID='"+orderId+"'";
        List<Map<String, String>> detailIdList = RDPUtil.queryData(sqlStr);
        if (detailIdList != null && detailIdList.size() > 0) {
            for(int i = 0; i < detailIdList.size(); i++){
                Map<String, String> detailIdMap = detailIdList.get(i);
                if(i == 0){
                    DETAIL_IDS += detailIdMap.get("DETAIL_ID");
                    DETAIL_IDEditS += "'"+detailIdMap.get("DETAIL_ID")+"'";
                }else{
                    DETAIL_IDS += ","+detailIdMap.get("DETAIL_ID");
                    DETAIL_IDEditS += ",'"+detailIdMap.get("DETAIL_ID")+"'";
                }
                // TRANSPORT_TYPE is taken from the first detail that has a non-empty value; the
                // types of later details are not compared.
                if(TRANSPORT_TYPE == null || "".equals(TRANSPORT_TYPE)){
                    //物流类型必须统一
                    TRANSPORT_TYPE = detailIdMap.get("TRANSPORT_TYPE");
                }
            }
        }
        logisticsParams.put("TRANSPORT_TYPE", TRANSPORT_TYPE);
        // 获取货物重量、配送总数量
        sqlStr = "SELECT " + "IFNULL(SUM(A.QUANTITY),0) AS QUANTITY,"
                + "IFNULL(SUM(A.QUANTITY * C.CARGO_WEIGHT),0) AS GOODS_WEIGHT " + " FROM E_DELIVERY_APPLY_DETAIL A "
                + " LEFT JOIN E_GOODS_CARGO C ON A.CARGO_ID = C.CARGO_ID AND C.IS_DELETE='0'" + " WHERE A.DETAIL_ID IN ("
                + DETAIL_IDEditS + ") " + " AND A.IS_DELETE = '0' ";
        Map<String, String> rowData = RDPUtil.queryRowData(sqlStr);
        if (rowData != null) {
            QUANTITY = rowData.get("QUANTITY");
            GOODS_WEIGHT = rowData.get("GOODS_WEIGHT");
        }
        logisticsParams.put("QUANTITY", QUANTITY);
        logisticsParams.put("GOODS_WEIGHT", GOODS_WEIGHT);
        logisticsParams.put("DETAIL_IDS", DETAIL_IDS);
        
        // 查询收件人信息
        sqlStr = "SELECT A.SERVICE_STORE_ID,A.RECEIVE_CONSIGNER,A.RECEIVE_MOBILE,A.RECEIVE_DAYTYPE,A.PROVINCE_CODE,A.CITY_CODE,A.COUNTY_CODE,A.RECEIVE_ADDRESS,A.RECEIVE_ZIPCODE FROM E_DELIVERY_APPLY_INFO A " + "WHERE A.IS_DELETE='0' AND A.ORDER_ID='"+orderId+"' AND A.DELIVERY_APPLY_CHECK='DV0102'" ;
        // 查询送货单所能提供的信息
        Map<String, String> mapData = RDPUtil.queryRowData(sqlStr);
        logisticsParams.putAll(mapData);

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("deliveryLogisticsParam", logisticsParams);
        // The returned map holds only the new DELIVERY_LOGISTICS_ID.
        mapDeliveryLogistics = createDeliveryLogistics(paramMap);
        return mapDeliveryLogistics;
	}
	
	
	/**
	 * 
	 *@Title: createDeliveryLogistics 
	 *@Description: 构建物流信息
	 */
	public Map<String, Object> createDeliveryLogistics(Map<String, Object> params){
		// Builds one logistics record from the comma-separated DETAIL_IDS carried inside the
		// deliveryLogisticsParam entry.
		Map<String, Object> mapReturn = new HashMap<>();
		Map<String, String> mapDeliveryLogistics = (Map<String, String>) params.get("deliveryLogisticsParam");
		String detail_ids = mapDeliveryLogistics.get("DETAIL_IDS");
		// The new id goes both into the returned map and into the caller's parameter map, which is
		// modified in place and later inserted as the header.
		String DELIVERY_LOGISTICS_ID = StringUtil.getUuid32();
		mapReturn.put("DELIVERY_LOGISTICS_ID", DELIVERY_LOGISTICS_ID);
		mapDeliveryLogistics.put("DELIVERY_LOGISTICS_ID", DELIVERY_LOGISTICS_ID);
		String[] detailList = detail_ids.split(",");
		String paramDetailTemp = "";
		// The #replaceData# placeholder is replaced with one id per pass, so each detail is
		// fetched by its own query joined to its application and its order.
		String sqlStr = "SELECT B.DELIVERY_TYPE,B.SERVICE_STORE_TYPE,B.CUSTOMER_ID,B.ADDRESS_ID,B.RECEIVE_TEL,B.RECEIVE_EMAIL,B.INVOICE_TITLE,B.INVOICE_TYPE,B.INVOICE_REMARK," +
				"A.CARGO_ID,A.GOODS_ID,A.CARGO_NO,A.TRANSPORT_TYPE,A.CARGO_NAME,A.PICTURE_ID,A.QUANTITY,A.LABEL_IDS,A.PROMOTION_ID,A.DETAIL_STATUS,A.DETAIL_DESC," +
				"A.DETAIL_ID AS DELIVERY_APPLY_DETAIL_ID,A.ORDER_ID,C.ORDER_NO,A.ORDER_DETAIL_ID " +
				"FROM E_DELIVERY_APPLY_DETAIL A " +
				" LEFT JOIN E_DELIVERY_APPLY_INFO B ON A.DELIVERY_APPLY_ID=B.DELIVERY_APPLY_ID " +
				"LEFT JOIN E_ORDER_INFO C ON A.ORDER_ID=C.ORDER_ID " +
				" WHERE A.DETAIL_ID='#replaceData#'";
		List<Map<String, String>> mapDeliveryDetailList = new ArrayList<>();
		String DELIVERY_LOGISTICS_ORDERNOS = "";
		for(int i = 0;i < detailList.length;i++){
			Map<String, String> mapDeliveryDetail = new HashMap<>();
			paramDetailTemp = detailList[i];
			String replaceStr = sqlStr.replaceAll("#replaceData#", paramDetailTemp);
			// Ids that return no row are skipped and do not count toward the order numbers.
			mapDeliveryDetail = RDPUtil.queryRowData(replaceStr);
			if (mapDeliveryDetail == null)
            {
                continue;
            }
			// Each logistics detail gets a new DETAIL_ID, while the source detail id stays
			// available through the DELIVERY_APPLY_DETAIL_ID alias.
			mapDeliveryDetail.put("DETAIL_ID",StringUtil.getUuid32());
			mapDeliveryDetail.put("DELIVERY_LOGISTICS_ID",DELIVERY_LOGISTICS_ID);
			mapDeliveryDetailList.add(mapDeliveryDetail);
			// Order numbers are joined with commas, and a number is skipped when the text built so
			// far already contains it. For example, A1, A1, B2 gives "A1,B2".
			if(i==0){
				DELIVERY_LOGISTICS_ORDERNOS += mapDeliveryDetail.get("ORDER_NO");
			}else if(!DELIVERY_LOGISTICS_ORDERNOS.contains(mapDeliveryDetail.get("ORDER_NO"))){
				DELIVERY_LOGISTICS_ORDERNOS += ","+mapDeliveryDetail.get("ORDER_NO");
			}
		}
		
		if(mapDeliveryDetailList != null && mapDeliveryDetailList.size() > 0){
			// The header's delivery, customer, address and contact fields are copied from the
			// first detail found only.
			mapDeliveryLogistics.put("DELIVERY_TYPE", mapDeliveryDetailList.get(0).get("DELIVERY_TYPE"));
			mapDeliveryLogistics.put("SERVICE_STORE_TYPE", mapDeliveryDetailList.get(0).get("SERVICE_STORE_TYPE"));
			mapDeliveryLogistics.put("CUSTOMER_ID", mapDeliveryDetailList.get(0).get("CUSTOMER_ID"));
			mapDeliveryLogistics.put("ADDRESS_ID", mapDeliveryDetailList.get(0).get("ADDRESS_ID"));
			mapDeliveryLogistics.put("RECEIVE_TEL", mapDeliveryDetailList.get(0).get("RECEIVE_TEL"));
			mapDeliveryLogistics.put("RECEIVE_EMAIL", mapDeliveryDetailList.get(0).get("RECEIVE_EMAIL"));
			mapDeliveryLogistics.put("DELIVERY_LOGISTICS_ORDERNOS", DELIVERY_LOGISTICS_ORDERNOS);
			String nowTime = StringUtil.getNowTime();
			mapDeliveryLogistics.put("DELIVERY_LOGISTICS_STATUS", "ECD102");//物流状态待送货
			mapDeliveryLogistics.put("IS_DELETE", "0");
			// The add and update audit fields are both set to admin and the same current time.
			mapDeliveryLogistics.put("ADD_TIME",nowTime);
			mapDeliveryLogistics.put("ADD_USER", "admin");
			mapDeliveryLogistics.put("UPDATE_TIME", nowTime);
			mapDeliveryLogistics.put("UPDATE_USER", "admin");
			//INSERT
			deliveryApplyMapper.insertDeliveryLogisticsInfo(mapDeliveryLogistics);
			// The header is inserted before its details, and each detail is stamped with
			// DETAIL_STATUS ECR702 as it is inserted.
			for (Map<String, String> deliveryDetail : mapDeliveryDetailList)
			{
			    deliveryDetail.put("DETAIL_STATUS", "ECR702");
			    deliveryDataService.insertDeliveryLogisticsDetail(deliveryDetail);
            }	
		} else {
			// When no detail row is found, nothing is inserted, but the generated logistics id is
			// still returned.
			return mapReturn;
		}
		return mapReturn;
	}
	
	
	
}
