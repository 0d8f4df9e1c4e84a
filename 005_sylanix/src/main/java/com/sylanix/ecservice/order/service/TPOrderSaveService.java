/*
 * Saves a checkout's orders in one transaction. execute unpacks the Orders object and the user,
 * payment and detail maps from params, and createOrder writes, for each Order, an order row, an
 * extension row, detail rows for each cargo and its gifts and bundle components, and one payment
 * row. Non-empty values from userInfo and orderInfo overwrite the order's own fields. Non-empty
 * values from the detail-info map with the same CARGO_ID overwrite cargo fields. After each detail
 * insert, the sales-count cache keys for that cargo are deleted.
 */
package com.sylanix.ecservice.order.service;

import com.sylanix.ecservice.common.ECMap;
import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.ecservice.drools.Cargo;
import com.sylanix.ecservice.drools.Order;
import com.sylanix.ecservice.drools.Orders;
import com.sylanix.ecservice.order.dao.OrderDataMapper;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.MapUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 保存订单
 *
 */
@Service("TPOrderSaveService")
@Transactional(rollbackFor = Exception.class)
public class TPOrderSaveService extends ECBaseBean implements RDPBaseBizService{
	
	/**
	 * Every insert in this class goes through this mapper: order, extension, detail and payment
	 * rows.
	 */
	@Autowired
	private OrderDataMapper orderDataMapper;
	    
	/**
	 * RESULT is always "1" when this returns; a failure instead surfaces as an exception, and
	 * rollbackFor makes checked exceptions roll back the inserts too.
	 */
	@SuppressWarnings("unchecked")
	@Transactional(rollbackFor = Exception.class)
	public Map<String,Object> execute( Map<String,Object> params){
		Map<String,Object> mapReturn=new HashMap<String,Object>();
		mapReturn.put("RESULT","1");
		// The casts assume the caller put these exact types under these keys; anything else throws
		// ClassCastException before any row is written.
		Orders orders = (Orders) params.get("orders");
		
		Map<String, String> userInfo = (Map<String, String>) params.get("userInfo");
		/**
		 * 支付时状态
		 */
		Map<String, String> orderInfo = (Map<String, String>) params.get("orderInfo");

		List<Map<String, String>> orderDetailsInfo = (List<Map<String, String>>) params.get("orderDetailsInfo");
		
		String orderId=createOrder( orders,  userInfo,orderInfo,orderDetailsInfo);
		
		mapReturn.put("ORDER_ID", orderId);
		
		return mapReturn;
	}
	
	/**
	 * Every row written by one call shares the single nowTime taken below, so all rows of a
	 * checkout carry identical add and update times.
	 */
	public String createOrder(Orders orders, Map<String, String> userInfo, Map<String, String> orderInfo, List<Map<String, String>> orderDetailsInfo) {
		String returnOrderId = ""; // 主订单
		String nowTime = StringUtil.getNowTime();
		String linkOrderId = ""; // 子订单关联的主订单,默认为空

		for (Order order : orders.getLisOrder()) {

			// Fields are layered in order: the Order's own map, then userInfo, then orderInfo, so
			// for a key present in both, orderInfo wins. Null or empty values never overwrite,
			// e.g. PAY_TYPE "" in orderInfo leaves userInfo's PAY_TYPE in place.
			Map<String, String> mapOrder = order.toMap();
			if (userInfo != null) {
				for (Map.Entry<String, String> entity : userInfo.entrySet()) {
					if (entity.getValue() != null && !"".equals(entity.getValue())) {
						mapOrder.put(entity.getKey(), entity.getValue());
					}
				}
			}
			if (orderInfo != null) {
				for (Map.Entry<String, String> entity : orderInfo.entrySet()) {
					if (entity.getValue() != null && !"".equals(entity.getValue())) {
						mapOrder.put(entity.getKey(), entity.getValue());
					}
				}
			}

			// Read after the merge, so an ORDER_ID supplied in userInfo or orderInfo replaces the
			// Order's own.
			String orderId = mapOrder.get("ORDER_ID");
			// Only the first ID that StringUtil.isEmpty accepts as non-empty is kept and returned;
			// later orders do not change it.
			if (StringUtil.isEmpty(returnOrderId)) { // 记录第一个订单,做返回值用
				returnOrderId = orderId;
			}
			String serviceAreaId = order.getServiceAreaId();
			String customerId = order.getCustomerId();
			// Each order draws its own number from the EC_ORDERNO sequence.
			mapOrder.put("ORDER_NO", RDPUtil.getSeqVal("EC_ORDERNO")); // 流水号
			mapOrder.put("ORDER_STATUS", "ECR101"); // 已创建
			mapOrder.put("LINK_ORDER_ID", linkOrderId); // 主订单,包含子订单时，为空
			mapOrder.put("ORDER_CREATE_TIME", nowTime);
			mapOrder.put("ORDER_SUBMIT_TIME", nowTime);
			mapOrder.put("NOW_TIME", nowTime);
			mapOrder.put("IS_DELETE", "0");
			mapOrder.put("ADD_TIME", nowTime);
			mapOrder.put("ADD_USER", order.getCustomerId());
			mapOrder.put("UPDATE_TIME", nowTime);
			mapOrder.put("UPDATE_USER", order.getCustomerId());

			// insertOrderInfo adds SEND_STATUS to mapOrder, so the extension insert that follows
			// receives the same map with that key already set.
			insertOrderInfo(mapOrder);
			inserOrderExtInfo(mapOrder);

			String carago_name = "";
			String carago_Id = "";

			for (Cargo cargo : order.getLisCargo()) {
				Map<String, String> mapDetail = cargo.toMap();
				String cargoId = mapDetail.get("CARGO_ID");

				// Only the first detail-info map with a matching CARGO_ID is merged; the break
				// ignores later duplicates. cargoId must be non-null for equals.
				for (int i = 0; i < orderDetailsInfo.size(); i++) {
					Map<String, String> map = orderDetailsInfo.get(i);
					if (cargoId.equals(map.get("CARGO_ID"))) {
						for (Map.Entry<String, String> entity : map.entrySet()) {
							if (entity.getValue() != null && !"".equals(entity.getValue())) {
								mapDetail.put(entity.getKey(), entity.getValue());
							}
						}
						break;
					}
				}

				// Generated before gifts and components are handled so bundle component rows can
				// point back to this row through LINK_DETAIL_ID.
				String detailId = StringUtil.getUuid32();
				String cargoName = mapDetail.get("CARGO_NAME");

				// Builds a comma list; cargo names A then B give "A,B".
				if ("".equals(carago_name)) {
					carago_name += cargoName;
				} else {
					carago_name += "," + cargoName;
				}

				mapDetail.put("DETAIL_ID", detailId);
				if ("".equals(carago_Id)) {
					carago_Id += cargoId;
				} else {
					carago_Id += "," + cargoId;
				}
			
				String promotionId = mapDetail.get("PROMOTION_ID");

				mapDetail.put("DETAIL_STATUS", "ECR701");
				mapDetail.put("ORDER_ID", order.getId());
				mapDetail.put("IS_DELETE", "0");
				mapDetail.put("ADD_TIME", nowTime);
				mapDetail.put("ADD_USER", order.getCustomerId());
				mapDetail.put("UPDATE_TIME", nowTime);
				mapDetail.put("UPDATE_USER", order.getCustomerId());
				/**
				 * 判断此次加入购物车中的商品 是否是有赠品 如有 ，在订单中增加
				 */
				List<Map<String, String>> present = cargo.getPresentList();
				
				// Only PRESENT_SELF and chosen PRESENT_GIFTS entries insert rows of their own;
				// voucher and points entries only add fields to mapDetail, which is why the cargo
				// row itself is inserted after this loop.
				if (present.size() > 0) {
					for (int i = 0; i < present.size(); i++) {
						Map<String, String> map = present.get(i);

						if (map.get("PRESENT_TYPE").equals("PRESENT_SELF")) { // 赠品活动
							Map<String, String> selMap = new HashMap<String, String>();
							// Copies mapDetail as it stands now, so voucher or point fields set by
							// earlier list entries carry into the gift row, while later ones do
							// not.
							MapUtil.mergeMap(selMap, mapDetail);

							selMap.put("DETAIL_ID", StringUtil.getUuid32());
							selMap.put("QUANTITY", map.get("QUANTITY") + ""); // 赠品数量
							selMap.put("FACT_AMOUNT", "0");
							selMap.put("DETAIL_STATUS", "ECR701"); // 订单状态
							selMap.put("IS_DELETE", "0");
							selMap.put("ADD_TIME", nowTime);
							selMap.put("ADD_USER", order.getCustomerId());
							selMap.put("UPDATE_TIME", nowTime);
							selMap.put("UPDATE_USER", order.getCustomerId());
							selMap.put("IS_GIFTS", "D00002"); // 是否赠品
							insertOrderDetail(selMap);
						}
						if (map.get("PRESENT_TYPE").equals("PRESENT_GIFTS") && map.get("CHOOSED").equals("1")) {// 加购活动
						     Map<String, String> detail=new HashMap<String,String>();
						     detail.put("DETAIL_ID", StringUtil.getUuid32());
						     detail.put("ORDER_ID", orderId);          // 主订单ID
						     // Cargo and price fields come from getPresentGiftsInfo; the
						     // timestamps and users put afterwards override any keys it returned.
						     detail.putAll(getPresentGiftsInfo(map));
						     detail.put("ADD_TIME", nowTime);
						     detail.put("ADD_USER", order.getCustomerId());
						     detail.put("UPDATE_TIME", nowTime);
						     detail.put("UPDATE_USER", order.getCustomerId());
						     insertOrderDetail(detail);
						}
						if (map.get("PRESENT_TYPE").equals("PRESENT_CASHVOUCHE")) {
							mapDetail.put("PRESENT_CASHVOUCHE_ID", map.get("BIZ_ID"));
							mapDetail.put("CASHVOUCHE_QUANTITY", map.get("QUANTITY"));
						}
						if (map.get("PRESENT_TYPE").equals("PRESENT_POINTS")) {
							mapDetail.put("PRESENT_POINT", map.get("PRESENT_POINTS"));
						}
					}
				}

				// Inserted last so PRESENT_CASHVOUCHE_ID, CASHVOUCHE_QUANTITY and PRESENT_POINT
				// from the loop above are saved with the row.
				insertOrderDetail(mapDetail);
				
				/*
				 * 购买成功后，清除销售统计中的缓存
				 */
				try {
					// 区域商品销售量
					String keyCS = "STOCK_CARGOSALE_" + serviceAreaId + "_" + cargoId;
					// Area A1 and cargo C9 give STOCK_CARGOSALE_A1_C9; a null promotionId becomes
					// the text "null" in the promotion keys. Any exception in this block is caught
					// and dropped, so a cache failure never rolls back the rows already inserted.
					delete(keyCS);
					// 商品的全网销售量
					keyCS = "STOCK_CARGOSALE_ALL_" + cargoId;
					delete(keyCS);
					// 区域活动商品的销售量
					keyCS = "STOCK_PROMOTIONSALE_" + promotionId + "_" + cargoId;
					delete(keyCS);
					// 区域活动商品在限购时间内某人的购买数量
					keyCS = "STOCK_PROMOTIONCUSTOMERSALE_" + promotionId + "_" + cargoId + "_" + customerId;
					delete(keyCS);
				} catch (Exception e) {

				}

				String isGroup = mapDetail.get("IS_GROUP");
				if ("D00002".equals(isGroup)) { // 是捆绑商品
					@SuppressWarnings("unchecked")
					List<ECMap> lisCompose = (List<ECMap>) cargo.getMap().get("composeList");
					// The bundle's own quantity, with 1 passed as the fallback, multiplies each
					// component's quantity and amount.
					int nQuantity = StringUtil.toInt(mapDetail.get("QUANTITY"), 1);
					if (lisCompose != null) {
						for (ECMap mapCompose : lisCompose) {
							Map<String, String> composeDetail = new HashMap<String, String>();
							MapUtil.mergeMap(composeDetail, mapCompose);
							composeDetail.put("DETAIL_ID", StringUtil.getUuid32());

							String composeCargoId = composeDetail.get("CARGO_ID"); // 组件
																				   // ID
							int composeQuantity = StringUtil.toInt(composeDetail.get("COMPOSE_QUANTITY"), 1);// 组件QUANTITY
							double dcomposePrice = StringUtil.toDouble(composeDetail.get("COMPOSE_PRICE"), 0.0);
							// Price 12.5, component quantity 2 and bundle quantity 3 give a
							// QUANTITY of 6 and a FACT_AMOUNT of 75 at two decimal places.
							String factAmount = StringUtil.toDoubleNoE(dcomposePrice * composeQuantity * nQuantity, 2);
							// 数量 = QUANTITY
							// * 组件的数量
							composeDetail.put("QUANTITY", "" + composeQuantity * nQuantity);
							composeDetail.put("FACT_AMOUNT", factAmount);
							composeDetail.put("DETAIL_STATUS", "ECR701"); // 订单状态
							composeDetail.put("ORDER_ID", order.getId());
							composeDetail.put("IS_DELETE", "0");
							composeDetail.put("ADD_TIME", nowTime);
							composeDetail.put("ADD_USER", order.getCustomerId());
							composeDetail.put("UPDATE_TIME", nowTime);
							composeDetail.put("UPDATE_USER", order.getCustomerId());
							composeDetail.put("IS_GROUP", "D00003"); // D00003
																	 // 捆绑商品关联
							composeDetail.put("LINK_DETAIL_ID", detailId); // 捆绑商品
																		   // ID
							composeDetail.put("LINK_DETAIL_NAME", cargoName); // 捆绑名称

							insertOrderDetail(composeDetail);

							/*
							 * 购买成功后，清除销售统计中的缓存
							 */
							try {
								// 区域商品销售量
								String keyCS = "STOCK_CARGOSALE_" + serviceAreaId + "_" + composeCargoId;
								// Only the area and all-network keys are cleared for components;
								// the promotion keys are cleared only for the bundle cargo itself.
								delete(keyCS);
								// 商品的全网销售量
								keyCS = "STOCK_CARGOSALE_ALL_" + composeCargoId;
								delete(keyCS);
							} catch (Exception e) {

							}

						}
					}
				}
			}
			
			 // One payment row per order. ORDER_NO and ORDER_NAME come from the merged order map,
			 // while customer and payment fields are read directly from userInfo and orderInfo.
			 Map<String, String> orderPayInfo=new HashMap<String,String>();
			 orderPayInfo.put("ORDER_PAY_ID", StringUtil.getUuid32());
             orderPayInfo.put("ORDER_ID", orderId);
             orderPayInfo.put("ORDER_NO", mapOrder.get("ORDER_NO"));
             orderPayInfo.put("ORDER_NAME", mapOrder.get("ORDER_NAME"));
             orderPayInfo.put("CUSTOMER_ID", userInfo.get("CUSTOMER_ID"));
             orderPayInfo.put("PAY_TIME", orderInfo.get("ORDER_PAY_TIME"));
             orderPayInfo.put("PAY_TYPE", userInfo.get("PAY_TYPE"));
             orderPayInfo.put("PAY_AMOUNT", orderInfo.get("PAY_AMOUNT"));
             orderPayInfo.put("PAY_BANKCODE", orderInfo.get("PAY_SOURCE"));
             orderPayInfo.put("DEAL_ID", orderInfo.get("DEAL_ID"));
             orderPayInfo.put("PAY_STATUS", orderInfo.get("PAY_STATUS"));
             orderPayInfo.put("IS_DELETE", "0");
             orderPayInfo.put("ADD_TIME", nowTime);
             orderPayInfo.put("ADD_USER", userInfo.get("CUSTOMER_ID"));
             orderPayInfo.put("UPDATE_TIME", nowTime);
             orderPayInfo.put("UPDATE_USER", userInfo.get("CUSTOMER_ID"));
             insertOrderPayInfo(orderPayInfo);

		}

		return returnOrderId;

	}
	
	private void insertOrderPayInfo(Map<String, String> orderPayInfo){
		orderDataMapper.insertOrderPayInfo(orderPayInfo);
	}
	
	/**
	 * Sets SEND_STATUS on the caller's map rather than on a copy, so the change is visible after
	 * the call.
	 */
	private void insertOrderInfo(Map<String, String> mapOrder){
		mapOrder.put("SEND_STATUS", "ECU101");
		orderDataMapper.insertOrderInfo(mapOrder);
	}
	
	private void inserOrderExtInfo(Map<String, String> mapOrder){
		orderDataMapper.insertOrderExtInfo(mapOrder);
	}
	
	/**
	 * CARGO_ID, CARGO_NO, CARGO_NAME and QUANTITY come from the present entry; goods, brand,
	 * picture, transport and prices come from the queried catalogue row. The row is marked as a
	 * zero-amount gift.
	 */
	public Map<String, String> getPresentGiftsInfo(Map<String, String> map) {
		String sql = "SELECT T1.CARGO_ID ,T1.CARGO_NO,T1.CARGO_NAME,T1.GOODS_ID,T2.BRAND_ID,T2.TRANSPORT_TYPE,T1.MARKET_PRICE,T1.SHOP_PRICE ,T3.PICTURE_ID "
				+ "FROM E_GOODS_CARGO T1  LEFT JOIN E_GOODS_INFO T2 " + "ON T1.GOODS_ID=T2.GOODS_ID " + " LEFT JOIN E_GOODS_PICTURE T3 " + "ON T1.GOODS_ID=T3.GOODS_ID";
		Map<String, String> detail = new HashMap<String, String>();
		String cargo_id = map.get("CARGO_ID");

		// 单引号转义，防止SQL注入
		Map<String, String> cargoMap = RDPUtil.queryRowData(sql + " WHERE T1.CARGO_ID ='" + String.valueOf(cargo_id).replace("'", "''") + "'");
		detail.put("CARGO_ID", map.get("CARGO_ID"));
		detail.put("CARGO_NO", map.get("CARGO_NO"));
		detail.put("CARGO_NAME", map.get("CARGO_NAME"));
		detail.put("GOODS_ID", cargoMap.get("GOODS_ID"));
		detail.put("BRAND_ID", cargoMap.get("BRAND_ID"));
		detail.put("PICTURE_ID", cargoMap.get("PICTURE_ID"));
		detail.put("TRANSPORT_TYPE", cargoMap.get("TRANSPORT_TYPE"));
		detail.put("MARKET_PRICE", cargoMap.get("MARKET_PRICE"));
		detail.put("SHOP_PRICE", cargoMap.get("SHOP_PRICE"));
		detail.put("SALE_TYPE", "ECG201");
		detail.put("QUANTITY", map.get("QUANTITY"));
		detail.put("FACT_AMOUNT", "0"); // 实际购买金额
		detail.put("DETAIL_STATUS", "ECR701");
		detail.put("IS_DELETE", "0");
		detail.put("IS_GIFTS", "D00002");
		return detail;
	}
	
	/**
	 * Every detail row passes through here: cargo rows, gift rows and bundle component rows.
	 */
	public void insertOrderDetail(Map<String, String> mapDetail) {
		orderDataMapper.insertOrderDetail(mapDetail);
	}
}
