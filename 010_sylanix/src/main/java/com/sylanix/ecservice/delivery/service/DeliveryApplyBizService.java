/*
 * Routes delivery-application requests by the "method" key of a parameter map to handlers that
 * read and write the delivery apply, detail and logistics tables through SQL strings built with
 * escapeSql and run by RDPUtil. createDeliveryApply matches submitted delivery rows to the order's
 * cargo lines, soft-deletes unapproved rows and inserts new apply headers, one per service store,
 * and their details through DeliveryDataService. tuijianDeliveryApply returns existing details or
 * proposes new ones, either from the customer's pickup address or from stock-based store
 * recommendations. createLogisticInfo gathers the approved apply data and totals and passes them
 * to DeliveryLogisticsBizService. Every update stamps the time from StringUtil.getNowTime, and
 * every removal is soft, setting IS_DELETE to '1'.
 */
package com.sylanix.ecservice.delivery.service;

import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.MapUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 配送服务类
 */
@Service("DeliveryApplyBizService")
public class DeliveryApplyBizService extends ECBaseBean implements RDPBaseBizService{
	/**
	 * Injected by Spring; reads an order's existing apply details and inserts new apply headers
	 * and details.
	 */
	@Autowired
	private DeliveryDataService deliveryDataService;
	/**
	 * Used only by createLogisticInfo, which hands it the collected logistics parameters.
	 */
	@Autowired
	private DeliveryLogisticsBizService deliveryLogisticsBizService;
    /**
     * 请求的业务处理
     * @param params 请求的参数
     */
	@SuppressWarnings("unchecked")
	public Map<String, Object> execute(Map<String, Object> params) {
		// 定义返回结果
		Map<String, Object> mapReturn = new HashMap<String, Object>();
		// RESULT is set to "1" here and never changed, so every branch that returns normally
		// reports it, including an unrecognised method value that matches no branch.
		mapReturn.put("RESULT", "1");
		
		// 定义临时变量
		String method = (String)params.get("method");
		// 获取当前时间
		String nowTime = StringUtil.getNowTime();
		
		// 创建配送申请
		if("createDeliveryApply".equals(method)){
			// The map built by createDeliveryApply, holding the new apply ids, is not copied into
			// mapReturn, so the caller receives only RESULT.
			createDeliveryApply(params);
			
		// 修改配送申请状态
		}else if("updateStateByOrderId".equals(method)){
			String orderId = (String)params.get("orderId");
			String state = (String)params.get("state");
			// Only the exact string "true" takes the approval path; any other value, including
			// null, takes the branch that soft-deletes the order's apply rows.
			this.updateStateByOrderId(orderId,state);
			
		// 推荐配送信息
		}else if("tuijianDeliveryApply".equals(method)){
			
			// 智能推荐货物对应的配送点
			List<Map<String, String>> valueList = this.tuijianDeliveryApply(params);
			// Either the order's stored details or freshly proposed rows, depending on whether any
			// live details exist.
			mapReturn.put("valueList", valueList);
			
		// 将订单标记为未确认，并追加确认失败信息
		}else if("updateOrderInfoToNotConfirm".equals(method)){
			String orderId = (String)params.get("ORDER_ID");
			String desc = (String)params.get("DESC");
			// Truncation happens before escaping; the doubled quotes and backslashes are read back
			// as single characters when the literal is parsed, so the stored text stays within 100
			// characters.
			if(StringUtil.isNotEmpty(desc)&&desc.length()>100){
				desc = desc.substring(0,100);
			}
			// 转义描述中的引号和反斜杠，避免破坏SQL语句
			if(desc != null){
				desc = desc.replace("\\", "\\\\").replace("'", "''");
			}
			// Clears the confirm time and appends the message plus ';' to any earlier failure
			// text, with IFNULL turning a null history into ''; e.g. an existing 'no stock;' and
			// desc 'bad address' give 'no stock;bad address;'.
			String updateStr = "UPDATE E_ORDER_INFO  D  SET D.UPDATE_TIME='"
					+ nowTime
					+ "',D.ORDER_CONFIRM_TIME=NULL,D.ORDER_CONFIRM_FAILMSG=CONCAT(IFNULL(D.ORDER_CONFIRM_FAILMSG,'')"
					+ ",'"
					+ desc
					+ ";') WHERE D.ORDER_ID='" + escapeSql(orderId) + "'";
			RDPUtil.updateData(updateStr);
		
		// 创建物流订单和物流订单明细
		} else if ("createLogisticInfo".equals(method)) {
			String orderId = (String) params.get("ORDER_ID");
			// The map returned by the logistics service is merged over mapReturn, so any key it
			// shares with mapReturn, such as RESULT, takes the logistics value.
			Map<String, Object> mapDeliveryLogistics = createLogisticInfo(orderId);
			mapReturn.putAll(mapDeliveryLogistics);
		} else if ("updateDeliveryApply".equals(method)) {
			// The four updates mark the whole delivery chain of the order: apply details, apply
			// headers, the logistics headers linked to the order, and logistics details, touching
			// only rows with IS_DELETE='0'.
			String orderId = (String) params.get("ORDER_ID");
			// 更改申请单明细的状态
			String updateStr = "UPDATE E_DELIVERY_APPLY_DETAIL  D  SET D.UPDATE_TIME='"
					+ nowTime
					+ "',D.DETAIL_STATUS='ECR704' WHERE D.ORDER_ID='"
					+ escapeSql(orderId) + "' AND D.IS_DELETE='0'";
			RDPUtil.updateData(updateStr);
			// 更改申请单的状态
			updateStr = "UPDATE E_DELIVERY_APPLY_INFO  D  SET D.UPDATE_TIME='"
					+ nowTime
					+ "',D.DELIVERY_APPLY_STATUS='ECD104' WHERE D.ORDER_ID='"
					+ escapeSql(orderId) + "' AND D.IS_DELETE='0'";
			RDPUtil.updateData(updateStr);
			// 更改物流单的状态
			updateStr = "UPDATE E_DELIVERY_LOGISTICS_INFO  D  SET D.UPDATE_TIME='"
					+ nowTime
					+ "',D.DELIVERY_LOGISTICS_STATUS='ECD104' WHERE D.DELIVERY_LOGISTICS_ID IN (SELECT DISTINCT A.DELIVERY_LOGISTICS_ID FROM E_DELIVERY_LOGISTICS_DETAIL A WHERE A.ORDER_ID='"
					+ escapeSql(orderId) + "' AND A.IS_DELETE='0') AND D.IS_DELETE='0'";
			RDPUtil.updateData(updateStr);
			// 更改物流单明细的状态
			updateStr = "UPDATE E_DELIVERY_LOGISTICS_DETAIL  D  SET D.UPDATE_TIME='"
					+ nowTime
					+ "',D.DETAIL_STATUS='ECR704' WHERE D.ORDER_ID='"
					+ escapeSql(orderId) + "' AND D.IS_DELETE='0'";
			RDPUtil.updateData(updateStr);
		}
		
		return mapReturn;
	}


	// 创建物流订单和物流订单明细
	private Map<String, Object> createLogisticInfo(String orderId) {
		// Collects the order's live apply detail ids, quantity and weight totals, and the approved
		// header's address fields into one map, then delegates creation to the logistics service.
		Map<String, Object> mapDeliveryLogistics = new HashMap<String, Object>();
		//物流订单Map
		Map<String, Object> logisticsParams = new HashMap<String, Object>();
		// 根据订单号获取对应的配送明细
		String strSQL = "";
		// DETAIL_IDS is a plain comma list handed on to the logistics service, while
		// DETAIL_IDEditS is the quoted form for the SQL IN clause; rows A and B give "A,B" and
		// "'A','B'".
		String DETAIL_IDS = "";
		String DETAIL_IDEditS = "";
		String QUANTITY = "";// 所有商品数量
		String GOODS_WEIGHT = "";//总重量
		
		String TRANSPORT_TYPE="";
		
		strSQL = "SELECT A.DETAIL_ID,A.TRANSPORT_TYPE FROM E_DELIVERY_APPLY_DETAIL A WHERE A.IS_DELETE='0' AND A.ORDER_ID='"
				+ escapeSql(orderId) + "'";
		List<Map<String, String>> detailIdList = RDPUtil.queryData(strSQL);
		if (detailIdList != null && detailIdList.size() > 0) {
			for (int i = 0; i < detailIdList.size(); i++) {

				Map<String, String> detailIdMap = detailIdList.get(i);
				if (i == 0) {
					DETAIL_IDS += detailIdMap.get("DETAIL_ID");
					DETAIL_IDEditS += "'" + detailIdMap.get("DETAIL_ID") + "'";
				} else {
					DETAIL_IDS += "," + detailIdMap.get("DETAIL_ID");
					DETAIL_IDEditS += ",'" + detailIdMap.get("DETAIL_ID") + "'";
				}
				// Keeps the first non-empty TRANSPORT_TYPE met in query order; later details do
				// not overwrite it.
				if (TRANSPORT_TYPE == null || "".equals(TRANSPORT_TYPE)) {
					TRANSPORT_TYPE = detailIdMap.get("TRANSPORT_TYPE");
				}
			}
		}
		logisticsParams.put("TRANSPORT_TYPE", TRANSPORT_TYPE);
		
		// 根据明细累加商品数量
		strSQL = "SELECT IFNULL(SUM(A.QUANTITY),0) AS QUANTITY,IFNULL(SUM(A.QUANTITY * C.CARGO_WEIGHT),0) AS GOODS_WEIGHT  FROM E_DELIVERY_APPLY_DETAIL A  LEFT JOIN E_GOODS_CARGO C ON A.CARGO_ID = C.CARGO_ID AND C.IS_DELETE='0' WHERE A.DETAIL_ID IN ("
				+ DETAIL_IDEditS + ")  AND A.IS_DELETE = '0' ";
		Map<String, String> rowData = RDPUtil.queryRowData(strSQL);
		if (rowData != null) {
			QUANTITY = rowData.get("QUANTITY");
			GOODS_WEIGHT = rowData.get("GOODS_WEIGHT");
		}
		logisticsParams.put("QUANTITY", QUANTITY);
		logisticsParams.put("GOODS_WEIGHT", GOODS_WEIGHT);	
		logisticsParams.put("DETAIL_IDS", DETAIL_IDS);
		
		// 获取配送的地址等信息
		strSQL = "SELECT A.SERVICE_STORE_ID,A.RECEIVE_CONSIGNER,A.RECEIVE_MOBILE,A.RECEIVE_DAYTYPE,A.PROVINCE_CODE,A.CITY_CODE,A.COUNTY_CODE,A.RECEIVE_ADDRESS,A.RECEIVE_ZIPCODE FROM E_DELIVERY_APPLY_INFO A WHERE A.IS_DELETE='0' AND A.ORDER_ID='"
				+ escapeSql(orderId) + "' AND A.DELIVERY_APPLY_CHECK='DV0102'";
		Map<String, String> mapData = RDPUtil.queryRowData(strSQL);
		// Adds the header's store, consignee and address columns to the same map as the totals.
		logisticsParams.putAll(mapData);

		// 创建物流订单
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// The logistics service receives the whole map under the single key
		// deliveryLogisticsParam.
		paramMap.put("deliveryLogisticsParam", logisticsParams);
		
		mapDeliveryLogistics = deliveryLogisticsBizService.createDeliveryLogistics(paramMap);

		return mapDeliveryLogistics;
	}

	/**
	 * 根据订单更新配送申请的审核状态.
	 * @param orderId 订单Id
	 * @param state 审核状态 
	 */
	private void updateStateByOrderId(String orderId,String state) {
		String updateStr = "";
		// Both branches filter on IS_DELETE='0', so repeating a rejection changes no further rows.
		String nowTime = StringUtil.getNowTime();
		// 如果状态通过，需要将配送明细及对应的申请单更新审核信息
		if ("true".equals(state)) {
			// On approval the details and then the header are set to DV0102; the detail rows also
			// get the message text '审核通过'.
			updateStr = "UPDATE E_DELIVERY_APPLY_DETAIL T  SET T.UPDATE_USER='system',T.UPDATE_TIME='"
					+ nowTime
					+ "',T.DETAIL_CHECK='DV0102',T.DETAIL_CHECK_MSG='审核通过' WHERE T.ORDER_ID='"
					+ escapeSql(orderId) + "' AND T.IS_DELETE='0'";
			RDPUtil.updateData(updateStr);
			updateStr = "UPDATE E_DELIVERY_APPLY_INFO T  SET T.UPDATE_USER='system',T.UPDATE_TIME='"
					+ nowTime
					+ "',T.DELIVERY_APPLY_CHECK='DV0102' WHERE T.ORDER_ID='"
					+ escapeSql(orderId) + "' AND T.IS_DELETE='0'";
			RDPUtil.updateData(updateStr);
		} else {
			// 审核未通过时，删除订单下所有配送明细和申请单
			updateStr = "UPDATE E_DELIVERY_APPLY_DETAIL T  SET T.UPDATE_USER='system',T.UPDATE_TIME='"
					+ nowTime + "',T.IS_DELETE='1' WHERE T.ORDER_ID='"
					+ escapeSql(orderId) + "' AND T.IS_DELETE='0'";
			RDPUtil.updateData(updateStr);

			updateStr = "UPDATE E_DELIVERY_APPLY_INFO T  SET T.UPDATE_USER='system',T.UPDATE_TIME='"
					+ nowTime
					+ "',T.IS_DELETE='1'  WHERE T.ORDER_ID='"
					+ escapeSql(orderId) + "' AND T.IS_DELETE='0'";
			RDPUtil.updateData(updateStr);
		}
	}
	

	/**
	 * 创建配送申请.
	 * @param params
	 * @return Map<String,Object>
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> createDeliveryApply(Map<String, Object> params){
		// Expects params to carry ORDER_ID and lstData, the submitted delivery rows; the same
		// params are passed to OrderProviderService.getOrderAllInfo to load the order and its
		// cargo lines.
		Map<String, Object> mapReturn = new HashMap<String, Object>();
		// 获取当前时间
		String nowTime = StringUtil.getNowTime();		
		// 获取当前订单id
		String orderId = (String)params.get("ORDER_ID");
		
		// An empty order id is reported through RDPUtil.exception before any lookup.
		if(StringUtil.isEmpty(orderId)){
			RDPUtil.exception("Order Id is not exist!");
		}
		
		// 获取订单基本信息
		Map<String, Object> mapOrder = RDPUtil
		.execBaseBizService("OrderProviderService",
				"getOrderAllInfo", params);
		// The order counts as found only when the lookup returns a non-empty ORDER_NO.
		if(StringUtil.isEmpty((String)mapOrder.get("ORDER_NO"))){
			RDPUtil.exception("Order is not exist!");
		}
		// 历史记录的配送数据
		List<Map<String, String>> lstData =(List<Map<String, String>>)params.get("lstData");
		// 获取订单商品列表
		List<Map<String, String>> lisCargo = (List<Map<String, String>>)mapOrder.get("valueList");
		
		// 存放最终的配送明细
		List<Map<String, String>> lisDeliveryDetail = new ArrayList<Map<String, String>>();
		// 获取订单的配送方式
		String deliveryType = (String)mapOrder.get("DELIVERY_TYPE");
		String storeType = (String)mapOrder.get("STORE_TYPE");
		// 已经产生的配送点ID
		List<String> serviceStoreList = new ArrayList<String>();
		// 删除的申请ID
		List<String> delDeliveryTempList = new ArrayList<String>();
		// 配送点与DELIVERY_APPLY_ID的对应
		Map<String,String> stroeDeliveryMap = new HashMap<String,String>();
		
			// 将界面提交的配送数据与订单商品匹配，生成配送明细
			for(Map<String,String> serviceStore: lstData){
				String ORDER_ID = serviceStore.get("ORDER_ID"); // 订单Id
				String DETAIL_ID = serviceStore.get("DETAIL_ID"); // 订单商品
				String SERVICE_STORE_ID = serviceStore.get("SERVICE_STORE_ID"); // 配送点Id
				String DELIVERY_QUANTITY = serviceStore.get("DELIVERY_QUANTITY");// 配送数量
				
				for(Map<String, String> mapCargo:lisCargo){
					String detailId = mapCargo.get("DETAIL_ID"); // 订单商品明细Id
					String order_Id = mapCargo.get("ORDER_ID"); // 订单Id
					String isGroup = mapCargo.get("IS_GROUP");
					String isReal = mapCargo.get("IS_REAL");
					String detailStatus = mapCargo.get("DETAIL_STATUS");
					
					// Bundle parents, IS_REAL D00001 lines and lines in status ECR704 never
					// produce delivery rows, even when the submitted data names them.
					if ("D00002".equals(isGroup) || "D00001".equals(isReal)
							|| "ECR704".equals(detailStatus))
						continue;

					// A submitted row matches a cargo line only when both order id and order
					// detail id agree; the break stops at the first match.
					if (ORDER_ID.equals(order_Id) && DETAIL_ID.equals(detailId)) {
						Map<String, String> mapDeliveryDetail = new HashMap<String, String>();
						mapDeliveryDetail.putAll(mapCargo);
						mapDeliveryDetail.put("SERVICE_STORE_ID", SERVICE_STORE_ID);//配送点
						mapDeliveryDetail.put("DELIVERY_QUANTITY",
								DELIVERY_QUANTITY); // 配送数量
						mapDeliveryDetail.put("CARGO_NAME",
								serviceStore.get("CARGO_NAME")); // 配送名称

						// Three cases: no apply id creates a new detail; an approved DV0102 row
						// keeps its header for its store and adds no new detail; any other stored
						// row marks its header as a deletion candidate and is re-created as a new
						// detail.
						if (serviceStore.get("DELIVERY_APPLY_ID") != null
								&& !"".equals(serviceStore
										.get("DELIVERY_APPLY_ID"))) {
							String delivery_apply_id = serviceStore
									.get("DELIVERY_APPLY_ID");
							if ("DV0102".equals(serviceStore.get("DETAIL_CHECK"))) {
								serviceStoreList.add(SERVICE_STORE_ID);
								stroeDeliveryMap.put(SERVICE_STORE_ID,
										delivery_apply_id);
							} else {
								if (!delDeliveryTempList.contains(delivery_apply_id))
									delDeliveryTempList.add(delivery_apply_id);
								lisDeliveryDetail.add(mapDeliveryDetail);
							}
						} else {
							lisDeliveryDetail.add(mapDeliveryDetail);
						}
						break;
					}
				}
			}
		// 筛选需要删除的申请单
		List<String> delDeliveryInfoList = new ArrayList<String>();
		// A candidate header is deleted only if no approved row still maps to it; e.g. header H
		// with one approved and one unapproved row survives, and the unapproved row's replacement
		// is later attached to H.
		for(String delDelivery:delDeliveryTempList){
			if(!stroeDeliveryMap.values().contains(delDelivery)){
				delDeliveryInfoList.add(delDelivery);
			}
		}
		
		String updateSQL = "";
		
		for(String delDeliveryInfo:delDeliveryInfoList){
			updateSQL = "UPDATE E_DELIVERY_APPLY_INFO A SET  A.UPDATE_USER='system',A.UPDATE_TIME='"+nowTime+"',A.IS_DELETE='1' WHERE A.DELIVERY_APPLY_ID ='"+escapeSql(delDeliveryInfo)+"' AND A.IS_DELETE='0'";
			RDPUtil.updateData(updateSQL);			
		}
		
		// 删除未审核通过的明细
		updateSQL = "UPDATE E_DELIVERY_APPLY_DETAIL B SET B.UPDATE_USER='system',B.UPDATE_TIME='"
				+ nowTime
				+ "',B.IS_DELETE='1' WHERE B.ORDER_ID ='"
				+ escapeSql(orderId) + "'  AND B.IS_DELETE='0' AND B.DETAIL_CHECK!='DV0102'";
		RDPUtil.updateData(updateSQL);
		
		// 待插入的配送申请
		List<Map<String, String>> lisDeliveryApplyInfo = new ArrayList<Map<String, String>>();
		String deliveryApplyId = "";
		List<String> lisDeliveryApplyId = new ArrayList<String>();
		// One new header is made per store not yet seen; e.g. new details for stores S1, S1 and S2
		// with no approved rows yield two headers, and the second S1 detail reuses the first one's
		// id.
		for(Map<String,String> mapDeliveryDetail:lisDeliveryDetail){
			String serviceStoreId = mapDeliveryDetail.get("SERVICE_STORE_ID");
			if(!serviceStoreList.contains(serviceStoreId)){
				Map<String,String> mapDeilveryApplyInfo = new HashMap<String,String>();
				// The header map is built from the order fields and the first detail routed to
				// that store.
				MapUtil.mergeMap(mapDeilveryApplyInfo,mapOrder);
				MapUtil.mergeMap(mapDeilveryApplyInfo,mapDeliveryDetail);
				mapDeilveryApplyInfo.put("SERVICE_STORE_ID", serviceStoreId);
				
				deliveryApplyId = StringUtil.getUuid32();
				lisDeliveryApplyId.add(deliveryApplyId);
				mapDeilveryApplyInfo.put("DELIVERY_APPLY_ID", deliveryApplyId);
				serviceStoreList.add(serviceStoreId);
				stroeDeliveryMap.put(serviceStoreId, deliveryApplyId);
				
				// 配送申请的审核结果为“待审核”
				mapDeilveryApplyInfo.put("DELIVERY_APPLY_CHECK", "DV0101");
				
				lisDeliveryApplyInfo.add(mapDeilveryApplyInfo);
			}
			
			String detailId = StringUtil.getUuid32();
			// The cargo line's id is kept as ORDER_DETAIL_ID before DETAIL_ID is overwritten with
			// a fresh UUID, so these two lines must stay in this order.
			mapDeliveryDetail.put("ORDER_DETAIL_ID", mapDeliveryDetail.get("DETAIL_ID"));
			mapDeliveryDetail.put("DETAIL_ID", detailId);
			// QUANTITY is replaced by the split delivery quantity, so the stored detail holds only
			// the amount sent from this store.
			mapDeliveryDetail.put("QUANTITY", mapDeliveryDetail.get("DELIVERY_QUANTITY"));
			mapDeliveryDetail.put("DELIVERY_APPLY_ID", stroeDeliveryMap.get(serviceStoreId));		
			mapDeliveryDetail.put("DETAIL_CHECK", "DV0101");
			
			// 添加订单Id
			mapDeliveryDetail.put("ORDER_ID", orderId);
		}
		
		
		for (Map<String, String> mapDeilveryApplyInfo : lisDeliveryApplyInfo) {
			// Looks up the store type for each new header; when the store is missing or deleted,
			// SERVICE_STORE_TYPE is left unset.
			String strSQL = "SELECT T.SERVICE_STORE_TYPE FROM E_SERVICE_STORE T WHERE T.SERVICE_STORE_ID='"
					+ escapeSql(mapDeilveryApplyInfo.get("SERVICE_STORE_ID"))
					+ "' AND T.IS_DELETE='0'";
			List<Map<String, String>> queryData = RDPUtil.queryData(strSQL);
			if (queryData != null && queryData.size() > 0) {
				mapDeilveryApplyInfo.put("SERVICE_STORE_TYPE",
						queryData.get(0).get("SERVICE_STORE_TYPE"));
			}
			
			// Headers are inserted before the details that reference them through
			// DELIVERY_APPLY_ID.
			deliveryDataService.insertDeliveryApply(mapDeilveryApplyInfo);
		}
		for(Map<String,String> mapDeliveryDetail:lisDeliveryDetail){
			deliveryDataService.insertDeliveryDetail(mapDeliveryDetail);
		}
		
		// 更新申请单的商品重量
		if("ECR301".equals(deliveryType)){
			// Recomputes weight for all live headers of the order, including reused approved ones,
			// from E_GOODS_INFO.GOODS_WEIGHT, whereas createLogisticInfo uses
			// E_GOODS_CARGO.CARGO_WEIGHT.
			String strSQL = "UPDATE E_DELIVERY_APPLY_INFO A SET A.GOODS_WEIGHT = (SELECT IFNULL(SUM(B.QUANTITY* C.GOODS_WEIGHT),0) FROM E_DELIVERY_APPLY_DETAIL B,E_GOODS_INFO C WHERE B.DELIVERY_APPLY_ID = A.DELIVERY_APPLY_ID AND B.GOODS_ID= C.GOODS_ID AND B.IS_DELETE='0') WHERE A.ORDER_ID = '"+escapeSql(orderId)+"' AND A.IS_DELETE='0'";
			RDPUtil.updateData(strSQL);
			
		}
		
		
		// Lists only headers created in this call; reused approved headers are not included.
		mapReturn.put("list", lisDeliveryApplyId);
		
		return mapReturn;
	}
	
	/**
	 * 生成配送明细。首先判断配送明细是否存在，如果存在，则直接获取，否则生成.
	 * @param params
	 * @return List<Map<String,String>>
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, String>> tuijianDeliveryApply(
			Map<String, Object> params) {
		List<Map<String, String>> lisDeliveryDetail = null;
		// 获取当前订单id
		String orderId = (String)params.get("ORDER_ID");
		
		if(StringUtil.isEmpty(orderId)){
			RDPUtil.exception("Order Id is not exist!");
		}
		
		// 获取订单基本信息
		Map<String, Object> mapOrder = RDPUtil
		.execBaseBizService("OrderProviderService",
				"getOrderAllInfo", params);
		if(StringUtil.isEmpty((String)mapOrder.get("ORDER_NO"))){
			RDPUtil.exception("Order is not exist!");
		}
		
		// 判断配送明细是否存在
		lisDeliveryDetail = deliveryDataService.getDeliveryApplyDetailByOrderId(orderId);
		if(lisDeliveryDetail!=null&&lisDeliveryDetail.size()>0){
			return lisDeliveryDetail;
		}else{
			String deliveryType = (String)mapOrder.get("DELIVERY_TYPE");
			String storeType = (String)mapOrder.get("STORE_TYPE");
			// 配送方式为自提时不可编辑、不可拆分
			if ("ECR301".equals(deliveryType)){
				// The flags are put on the order map so that the builder copies them onto every
				// row.
				mapOrder.put("editFlag", "false");
				mapOrder.put("spiltFlag", "false");
				lisDeliveryDetail = orderToDelivery(mapOrder);
			}else{
				mapOrder.put("editFlag", "true");
				mapOrder.put("spiltFlag", "true");
				
				// 智能推荐
				lisDeliveryDetail = orderTuijianToDelivery(mapOrder);
			}
		}

		return lisDeliveryDetail;
	}
	
	/**
	 *  订单到配送明细
	 * @return 配送明细List<Map<String, String>>
	 * 		详见表结构
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, String>> orderToDelivery(Map<String, Object> mapOrder) {
		// Sends every non-bundle cargo line to one store, the BIZ_ID of the order's address
		// record, with the full purchased quantity.
		List<Map<String, String>> lisDeliveryDetail = new ArrayList<Map<String, String>>();
		
		String provinceCode = (String)mapOrder.get("PROVINCE_CODE"); // 省编码
		String cityCode = (String)mapOrder.get("CITY_CODE"); // 城市编码
		String strSQL = "";
		// 查询自提点信息
		strSQL = "SELECT D.BIZ_ID FROM E_CUSTOMER_ADDRESS D WHERE D.ADDRESS_ID='"+escapeSql((String)mapOrder.get("ADDRESS_ID"))+"' AND D.IS_DELETE='0'";
		// When no address row is found, serviceStoreId stays empty and the store query below
		// filters on an empty id.
		Map<String,String> storeZt = RDPUtil.queryRowData(strSQL);
		
		String serviceStoreId = "";
		if(storeZt != null)
			serviceStoreId = storeZt.get("BIZ_ID");

		String storeName = (String)mapOrder.get("STORE_NAME"); // 经销商门店名称
		
		String service_area = (String)mapOrder.get("SERVICE_AREA_ID");//服务范围
		String editFlag = (String)mapOrder.get("editFlag"); // 是否可编辑
		String spiltFlag = (String)mapOrder.get("spiltFlag"); // 是否可拆分
		List<Map<String, String>> lisCargo = (List<Map<String, String>>)mapOrder.get("valueList"); // 商品列表
		for(Map<String, String> mapCargo:lisCargo){
			String isGroup = mapCargo.get("IS_GROUP");
			if("D00002".equals(isGroup)){ // 如果是捆绑商品，则不是配送明细，以最有一级明细为准
				continue;
			}
			
			String cargoId = mapCargo.get("CARGO_ID"); // 商品Id
			Map<String,String> mapDeliveryDetail = new HashMap<String,String>();
			mapDeliveryDetail.putAll(mapCargo);
			
			// 处理颜色版本尺码等信息
			String linkDetailName = mapCargo.get("LINK_DETAIL_NAME");
			if(linkDetailName != null && !"".equals(linkDetailName)){
				// Appends the variant text in brackets, e.g. CARGO_NAME "Shirt" with
				// LINK_DETAIL_NAME "Red,XL" becomes "Shirt(Red,XL)".
				mapDeliveryDetail.put("CARGO_NAME", mapCargo.get("CARGO_NAME")+"("+mapCargo.get("LINK_DETAIL_NAME")+")");
			}
			
			mapDeliveryDetail.put("SHOP_PRICE", mapCargo.get("SHOP_PRICE"));
			mapDeliveryDetail.put("FAVORABLE_SCALE", mapCargo.get("FAVORABLE_SCALE"));
			mapDeliveryDetail.put("FAVORABLE_AMOUNT", mapCargo.get("FAVORABLE_AMOUNT"));
			mapDeliveryDetail.put("QUANTITY", mapCargo.get("QUANTITY"));
			mapDeliveryDetail.put("FACT_AMOUNT", mapCargo.get("FACT_AMOUNT"));
			mapDeliveryDetail.put("editFlag", editFlag); // 是否可编辑
			mapDeliveryDetail.put("spiltFlag", spiltFlag); // 是否可拆分
			mapDeliveryDetail.put("DETAIL_CHECK", "DV0101"); // 审核结果
			mapDeliveryDetail.put("STORE_ID", (String)mapOrder.get("STORE_ID"));//经销商门店ID
			mapDeliveryDetail.put("SERVICE_AREA_ID",service_area);
			mapDeliveryDetail.put("STORE_NAME", storeName); // 经销商门店名称
			mapDeliveryDetail.put("SERVICE_STORE_ID", serviceStoreId);
			
			// 根据商品Id获取门店Id及Name,以及门店库存
			strSQL = "SELECT B.SERVICE_STORE_ID,B.SERVICE_STORE_NAME ,CASE WHEN A.FACT_NUMBER IS NULL THEN 0 ELSE A.FACT_NUMBER END AS FACT_NUMBER  FROM E_SERVICE_STORE B LEFT JOIN	E_SERVICE_STORE_STOCK A ON A.SERVICE_STORE_ID = B.SERVICE_STORE_ID AND A.CARGO_ID ='"
					+ escapeSql(cargoId) + "'"
					+ " WHERE  B.SERVICE_STORE_STATUS = 'ECS902' AND B.IS_DELIVERY='D00002' AND B.IS_DELETE ='0' "
							 +"  AND B.SERVICE_STORE_ID='"+escapeSql(serviceStoreId)+"'";
									
			Map<String, String> storeInfo = RDPUtil.queryRowData(strSQL);
			// Adds SERVICE_STORE_ID, SERVICE_STORE_NAME and FACT_NUMBER from the store row over
			// the cargo fields.
			mapDeliveryDetail.putAll(storeInfo);
			mapDeliveryDetail.put("FACT_NUMBER", storeInfo.get("FACT_NUMBER"));
			
			mapDeliveryDetail.put("SERVICE_STORE_TYPE", "ECS809");// 配送点类型为自营
			// 默认配送数量为购买数量
			mapDeliveryDetail.put("DELIVERY_QUANTITY", mapCargo.get("QUANTITY"));
			lisDeliveryDetail.add(mapDeliveryDetail);
			
		}
		
		return lisDeliveryDetail;
		
	}
	
	/**
	 * 智能推荐到配送明细
	 * @return 配送明细List<Map<String, String>>
	 * 		详见表结构
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, String>> orderTuijianToDelivery(Map<String, Object> mapOrder) {
		// Works in two passes: the first builds one recommendation entry per cargo line that is
		// not IS_REAL D00001, and the second turns each non-bundle line into a row and attaches
		// the matching entry's first store.
		List<Map<String, String>> lisDeliveryDetail = new ArrayList<Map<String, String>>();
		
		List<Map<String, String>> lisCargo = (List<Map<String, String>>)mapOrder.get("valueList"); // 商品列表
		String storeId= (String)mapOrder.get("STORE_ID"); // 显示的经销商Id
		String storeName = (String)mapOrder.get("STORE_NAME"); // 显示的经销商门店名称
		String service_area = (String)mapOrder.get("SERVICE_AREA_ID");//服务范围
		String editFlag = (String)mapOrder.get("editFlag"); // 是否可编辑
		String spiltFlag = (String)mapOrder.get("spiltFlag"); // 是否可拆分

		boolean curStoreExist = false;
		List<Map<String, Object>> lisAllStore = new ArrayList<Map<String, Object>>(); // 智能推荐门店列表
		String strSQL="";
		// 为不在物理门店的商品查询推荐门店
		for(int i=0;i<lisCargo.size();i++){
			Map<String, Object> singleStore = new HashMap<String, Object>();
			// 商品
			Map<String, String> mapCargo = lisCargo.get(i);
			// 如果在物理门店，则不用重新计算配送方式		
			if("D00001".equals(mapCargo.get("IS_REAL")))
				continue;	

			String cargoId = mapCargo.get("CARGO_ID");
			String cargoName = mapCargo.get("CARGO_NAME");
			// A missing or unparseable quantity falls back to 1 through StringUtil.toInt.
			int quantity =StringUtil.toInt(mapCargo.get("QUANTITY"),1);
					
			// 根据商品Id，购买数量智能推荐门店
			List<Map<String,String>> lisStores = this.getStoresListByCargo(cargoId,quantity,service_area,cargoName);
			
			// 遍历推荐门店判断是否推荐了自己
			for(Map<String,String> storeTmp:lisStores){
				if(storeTmp.get("SERVICE_STORE_ID").equals(storeId)){
					curStoreExist = true;
					break;
				}				
			}
			
			// 如果没有库存足够的门店，则去掉库存数量条件，查询所有的门店
			if(lisStores==null||lisStores.size()<1){
				strSQL = "SELECT B.SERVICE_STORE_ID,B.SERVICE_STORE_NAME ,CASE WHEN A.FACT_NUMBER IS NULL THEN 0 ELSE A.FACT_NUMBER END AS FACT_NUMBER  FROM E_SERVICE_STORE B , E_SERVICE_STORE_STOCK A WHERE A.SERVICE_STORE_ID = B.SERVICE_STORE_ID AND A.CARGO_ID ='"
						+ escapeSql(cargoId)
						+ "'"
						+ " AND  B.SERVICE_STORE_STATUS = 'ECS902' AND B.IS_DELIVERY='D00002' AND B.IS_DELETE ='0'  AND A.IS_DELETE ='0' "
						+"  AND (B.SERVICE_AREA_ID='"+escapeSql(service_area)+"' OR B.SERVICE_AREA_ID='ALL') ORDER BY FACT_NUMBER ";
				lisStores = RDPUtil.queryData(strSQL);
			}
			
			// Each entry pairs the cargo id with its candidate store list for the second pass.
			singleStore.put("tjStoreList", lisStores);
			singleStore.put("cargoId", cargoId);
			
			lisAllStore.add(singleStore);
		}

		
		// Every non-bundle line gets a row, including IS_REAL D00001 lines, which have no entry
		// and so keep DELIVERY_QUANTITY equal to QUANTITY and no recommended store.
		for(int i=0;i<lisCargo.size();i++){
			Map<String, String> mapCargo = lisCargo.get(i);
			String isGroup = mapCargo.get("IS_GROUP");
			if("D00002".equals(isGroup)){ // 如果是捆绑商品，则不是配送明细，以最有一级明细为准
				continue;
			}
			
			Map<String,String> mapDeliveryDetail = new HashMap<String,String>();
			lisDeliveryDetail.add(mapDeliveryDetail);
			
			mapDeliveryDetail.putAll(mapCargo);
			
			// 处理颜色版本尺码等信息
			String linkDetailName = mapCargo.get("LINK_DETAIL_NAME");
			if(linkDetailName != null && !"".equals(linkDetailName)){
				mapDeliveryDetail.put("CARGO_NAME", mapCargo.get("CARGO_NAME")+"("+mapCargo.get("LINK_DETAIL_NAME")+")");
			}
			
			mapDeliveryDetail.put("SHOP_PRICE", mapCargo.get("SHOP_PRICE"));
			mapDeliveryDetail.put("FAVORABLE_SCALE", mapCargo.get("FAVORABLE_SCALE"));
			mapDeliveryDetail.put("FAVORABLE_AMOUNT", mapCargo.get("FAVORABLE_AMOUNT"));
			mapDeliveryDetail.put("QUANTITY", mapCargo.get("QUANTITY"));
			mapDeliveryDetail.put("FACT_AMOUNT", mapCargo.get("FACT_AMOUNT"));
			mapDeliveryDetail.put("editFlag", editFlag); // 是否可编辑
			mapDeliveryDetail.put("spiltFlag", spiltFlag); // 是否可拆分
			mapDeliveryDetail.put("DETAIL_CHECK", "DV0101"); // 审核结果
			mapDeliveryDetail.put("STORE_ID", storeId );//经销商门店ID
			mapDeliveryDetail.put("STORE_NAME", storeName); // 经销商门店名称
			mapDeliveryDetail.put("SERVICE_AREA_ID",service_area);
			
			// 默认情况下，配送数量即为购买数量，方便一键智能分配
			mapDeliveryDetail.put("DELIVERY_QUANTITY", mapDeliveryDetail.get("QUANTITY"));
			
			// Entries are matched by cargo id and removed once used, so two lines with the same
			// CARGO_ID take the first and second entries in turn.
			for(int j=0;j<lisAllStore.size();j++){
				Map<String, Object> mapStore = lisAllStore.get(j);
				if(mapStore.get("cargoId").equals(mapCargo.get("CARGO_ID"))){ // 判断推荐列表中对应的cargoId与当前商品的cargoId一致
				
					List<Map<String, String>> tjStoreList =(List<Map<String, String>>)mapStore.get("tjStoreList");
					
					if(tjStoreList!=null&&tjStoreList.size()>0){
						// 如果只有一家推荐的门店，则不可拆分
						if(tjStoreList.size() == 1){
							mapDeliveryDetail.put("spiltFlag", "false");
						}
						// 默认第一家为推荐门店
						Map<String, String> tjStore = tjStoreList.get(0);
						mapDeliveryDetail.putAll(tjStore);
						mapDeliveryDetail.put("FACT_NUMBER", tjStore.get("FACT_NUMBER"));
					}else{
						mapDeliveryDetail.put("spiltFlag", "false");
					}
					
					// Set whether or not a store was found.
					mapDeliveryDetail.put("SERVICE_STORE_TYPE", "ECS701");// 推荐的都为配送点，
								
					// 配送数量取购买数量与库存数量中的较小值
					int FACT_NUMBER =StringUtil.toInt(mapDeliveryDetail.get("FACT_NUMBER"),0); 
					int QUANTITY =StringUtil.toInt(mapDeliveryDetail.get("QUANTITY"),0);
					
					mapDeliveryDetail.put("DELIVERY_QUANTITY", ""+(FACT_NUMBER>QUANTITY?QUANTITY:FACT_NUMBER));
					
					// Removing the used entry keeps a later line with the same cargo id from
					// reusing it.
					lisAllStore.remove(j);
					
				
					break;
				}
			}			
		}
		
		return lisDeliveryDetail;
		
	}
	
	/**
	 * 根据商品Id、商品数量及服务范围获取库存足够的配送点列表，按库存量升序排列
	 * @param cargoId 商品Id
	 * @param quantity 订单中的商品数量
	 * @param service_area 服务范围
	 * @param cargoName 商品名称
	 * @return 配送点列表(SERVICE_STORE_ID, SERVICE_STORE_NAME, FACT_NUMBER)
	 */
	private List<Map<String, String>> getStoresListByCargo(String cargoId,int quantity,String service_area,String cargoName) {
		// Returns stores in the order's service area or area 'ALL' whose live stock is at least
		// the quantity, lowest stock first; e.g. quantity 4 with stocks 2, 5 and 9 returns the
		// stores with 5 and 9 in that order.
		List<Map<String, String>> lisStore = new ArrayList<Map<String, String>>();
		
		String strSQL = "SELECT B.SERVICE_STORE_ID,B.SERVICE_STORE_NAME ,CASE WHEN A.FACT_NUMBER IS NULL THEN 0 ELSE A.FACT_NUMBER END AS FACT_NUMBER  FROM E_SERVICE_STORE_STOCK A,E_SERVICE_STORE B  WHERE A.SERVICE_STORE_ID = B.SERVICE_STORE_ID AND B.SERVICE_STORE_STATUS = 'ECS902' AND B.IS_DELIVERY='D00002' AND B.IS_DELETE ='0' AND A.IS_DELETE ='0' "+
						" AND A.CARGO_ID = '"+escapeSql(cargoId)+"' AND A.FACT_NUMBER>="+quantity+
						  " AND (B.SERVICE_AREA_ID='"+escapeSql(service_area)+"' OR B.SERVICE_AREA_ID='ALL') ORDER BY FACT_NUMBER ";
		
		lisStore = RDPUtil.queryData(strSQL);

		return lisStore;
	}

	/**
	 * 转义字符串中的引号和反斜杠，用于SQL字符串常量
	 * @param value 原始值
	 * @return 转义后的值
	 */
	private static String escapeSql(String value) {
		// A null value passes through as null.
		if (value == null) {
			return null;
		}
		// Doubles backslashes and single quotes, e.g. O'Neil becomes O''Neil, so the value stays
		// inside its quoted SQL literal.
		return value.replace("\\", "\\\\").replace("'", "''");
	}
}
