/*
 * Persists orders and their detail, gift, compose, group-buy and payment rows, and moves orders
 * through payment, completion and notification states. createOrder writes one order row per Order,
 * plus a parent row when there are several, and links the children to it through LINK_ORDER_ID.
 * updateOrderPayInfo sums an order's payment records into an order PAY_STATUS. orderPayOver and
 * updateOrderStatus pass each update through checkUpdateOrderOver, which may mark the order
 * complete. Each update that sends a notice hands sendNotify an old-order map and an update map,
 * and sendNotify picks the notice from the field that went from empty to set. Merged orders
 * (ECR609) pass every status change on to their child orders.
 */
package com.sylanix.ecservice.order.service;

import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.sylanix.ecservice.common.ECMap;
import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.ecservice.drools.Cargo;
import com.sylanix.ecservice.drools.Order;
import com.sylanix.ecservice.drools.Orders;
import com.sylanix.ecservice.order.dao.OrderDataMapper;
import com.sylanix.ecservice.order.dao.OrderDetailDataMapper;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.MapUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("OrderDataService")
public class OrderDataService extends ECBaseBean {
	@Autowired
	private OrderDataMapper orderDataMapper;
	@Autowired
	private OrderDetailDataMapper orderDetailDataMapper;
	/**
	 * Used only once a group-buy order (ECR602) has been fully paid in updateOrderPayInfo.
	 */
	@Autowired
	private TgOrderAutoCancelService tgOrderAutoCancelService;

	/** 转义SQL字符串中的单引号 */
	private static String escapeSql(String value) {
		// Doubles each single quote so the value can sit inside a quoted SQL literal, for example
		// O'Neil becomes O''Neil; null is returned as null and prints as the text null once
		// concatenated.
		return value == null ? null : value.replace("'", "''");
	}

	/** 校验订单是否完成 */
	private void checkUpdateOrderOver(Map<String, String> oldOrder, Map<String, String> params) {
		// The time is taken before any write, so a completion found below gets this call's start
		// time as its ORDER_OVER_TIME.
		String nowTime = StringUtil.getNowTime();

		// The caller's fields are written first, so the re-read below sees them, for example a
		// newly set appraise time.
		orderDataMapper.updateOrderInfo(params);
		// sendNotify compares the row as it was before this update with params, so it must get the
		// pre-update map and not the re-read one.
		sendNotify(oldOrder, params);
		String orderId = params.get("ORDER_ID");
		// A missing order ends the check after the update and notice have already run.
		Map<String, String> mapOrder = orderDataMapper.getOrderInfo(orderId);
		if (mapOrder == null || mapOrder.isEmpty()) {
			return;
		}
		String payStatus = mapOrder.get("PAY_STATUS");
		String orderPayTime = mapOrder.get("ORDER_PAY_TIME");
		String orderSendTime = mapOrder.get("ORDER_SEND_TIME");
		String orderReceiveTime = mapOrder.get("ORDER_RECEIPT_TIME");
		String orderAppraiseTime = mapOrder.get("ORDER_APPRAISE_TIME");
		String orderOverTime = mapOrder.get("ORDER_OVER_TIME");
		// An order that already has an over time is never completed twice.
		if (StringUtil.isEmpty(orderOverTime)) {
			// 所有时间都存在
			if (StringUtil.isNotEmpty(orderPayTime) && StringUtil.isNotEmpty(orderSendTime)
					&& StringUtil.isNotEmpty(orderReceiveTime) && StringUtil.isNotEmpty(orderAppraiseTime)) {
				// Completion needs all four milestone times and PAY_STATUS ECR802; an order
				// missing any one of them keeps its status.
				if ("ECR802".equals(payStatus)) {
					// 完成
					params.put("ORDER_STATUS", "ECR109");
					params.put("ORDER_OVER_TIME", nowTime);
					// The same params map is written again, so the caller's fields are re-applied
					// along with the completion fields, and the caller's map now also holds them.
					orderDataMapper.updateOrderInfo(params);
				}
			}
		}

	}

	/** 更新订单信息 */
	public void updateOrderInfo(Map<String, String> mapOrder) {
		// Stamps UPDATE_TIME into the caller's map before the write, so the caller sees the added
		// key.
		mapOrder.put("UPDATE_TIME", StringUtil.getNowTime());
		orderDataMapper.updateOrderInfo(mapOrder);
	}

	/** 插入订单信息 */
	private void insertOrderInfo(Map<String, String> mapOrder) {
		// Every order row inserted, both merged parent and child, starts with SEND_STATUS ECU101.
		mapOrder.put("SEND_STATUS", "ECU101");
		orderDataMapper.insertOrderInfo(mapOrder);
	}

	/** 插入订单促销信息 */
	private void insertOrderTg(Map<String, String> mapOrderTg) {
		orderDataMapper.insertOrderTg(mapOrderTg);
	}

	/**
	 * Receives the same map as the main order insert. createOrder calls it after gift, voucher and
	 * point fields have been added to that map.
	 */
	private void inserOrderExtInfo(Map<String, String> mapOrder) {
		orderDataMapper.insertOrderExtInfo(mapOrder);
	}

	/**
	 * 添加订单明细信息
	 *
	 * @param mapDetail
	 */
	public void insertOrderDetail(Map<String, String> mapDetail) {
		// Goes through orderDataMapper, while modifyOrderDetail below uses orderDetailDataMapper.
		orderDataMapper.insertOrderDetail(mapDetail);
	}

	/**
	 * 修改订单明细信息
	 *
	 * @param mapDetail
	 */
	public void modifyOrderDetail(Map<String, String> mapDetail) {
		mapDetail.put("UPDATE_TIME", StringUtil.getNowTime());
		orderDetailDataMapper.modifyOrderDetail(mapDetail);
	}

	/**
	 * 查询订单不同状态数量
	 *
	 * @param param
	 * @return
	 */
	public Map<String, String> getOrderStatusNum(Map<String, String> param) {
		return orderDataMapper.getOrderStatusNum(param);
	}

	/**
	 * 查询订单详情
	 *
	 * @param orderId
	 *            订单ID或订单号
	 * @return
	 */
	public Map<String, String> getOrderInfo(String orderId) {
		// Tries the value as an order ID first and, when nothing is found, as an order number.
		// Either lookup may still give null or an empty map.
		Map<String, String> mapOrderInfo = orderDataMapper.getOrderInfo(orderId);
		if (mapOrderInfo == null || mapOrderInfo.isEmpty()) {
			mapOrderInfo = orderDataMapper.getOrderInfoByNo(orderId);
		}
		return mapOrderInfo;
	}

	/**
	 * 查询订单扩展信息
	 *
	 * @param orderId
	 * @return
	 */
	public Map<String, String> getOrderExtInfo(String orderId) {
		return orderDataMapper.getOrderExtInfo(orderId);
	}

	/**
	 * 查询促销订单商品信息
	 *
	 * @param orderId
	 * @return
	 */
	public Map<String, String> getOrderTgInfo(String orderId) {
		return orderDataMapper.getOrderTgInfo(orderId);
	}

	/** 查询关联订单号 */
	public List<Map<String, String>> getLinkOrderList(String orderId) {
		return orderDataMapper.getLinkOrderList(orderId);
	}

	/**
	 * 根据订单号获得所有订单详情
	 *
	 * @param orderId
	 * @return
	 */
	public List<Map<String, String>> getOrderDetailAllList(String orderId) {
		// Returns every detail row flat, with compose children unattached, unlike
		// getOrderDetailList.
		Map<String, String> param = new HashMap<String, String>();
		param.put("ORDER_ID", orderId);
		return orderDataMapper.getOrderDetailList(param);
	}

	/**
	 * 根据订单号获取订单详细列表
	 *
	 * @param orderId
	 * @return
	 */
	public List<Map<String, Object>> getOrderDetailList(String orderId) {
		// Builds a tree from the flat detail rows: rows with IS_GROUP D00003 and a LINK_DETAIL_ID
		// are attached to their parent's composeList, and all other rows are returned at top
		// level.
		Map<String, String> param = new HashMap<String, String>();
		param.put("ORDER_ID", orderId);
		List<Map<String, Object>> lisReturn = new ArrayList<Map<String, Object>>();
		List<Map<String, String>> lisOrderDetail = orderDataMapper.getOrderDetailList(param);

		// Holds top-level rows by DETAIL_ID. A child is attached only if its parent came earlier
		// in the mapper's order; a child seen first is not returned.
		Map<String, Object> mapAll = new HashMap<String, Object>();
		for (Map mapOrderDetail : lisOrderDetail) {
			String detailId = (String) mapOrderDetail.get("DETAIL_ID");

			// 归类组合子项=1.不是大礼包2.大礼包有链接的明细编号
			String isGroup = (String) mapOrderDetail.get("IS_GROUP");
			String linkDetailId = (String) mapOrderDetail.get("LINK_DETAIL_ID");

			// Example: rows P (DETAIL_ID A) and C (IS_GROUP D00003, LINK_DETAIL_ID A) give [P],
			// with P.composeList = [C].
			if ("D00003".equals(isGroup) && StringUtil.isNotEmpty(linkDetailId)) {
				Map parentDetail = (Map) mapAll.get(linkDetailId);

				if (parentDetail != null) {
					List<Map> lisCompose = (List) parentDetail.get("composeList");
					if (lisCompose == null) {
						lisCompose = new ArrayList<Map>();
						parentDetail.put("composeList", lisCompose);
					}

					lisCompose.add(mapOrderDetail);
				}
			} else {
				mapAll.put(detailId, mapOrderDetail);
				lisReturn.add(mapOrderDetail);
			}
		}

		return lisReturn;
	}

	/**
	 * 查询关联订单详情
	 *
	 * @param linkOrderId
	 * @return
	 */
	public Map<String, Object> getLinkOrderInfo(String linkOrderId) {
		// 根据订单类型来确定是否取关联订单信息
		Map mapOrder = this.getOrderInfo(linkOrderId);
		// Either way the result carries a "list" of orders, each with a "valueList" of detail
		// trees, so callers read both shapes the same way.
		if ("ECR609".equals(mapOrder.get("ORDER_TYPE"))) {
			// 如果是合并订单
			List lisOrder = getLinkOrderList(linkOrderId);
			// For a merged order the list holds the child orders, each filled with its own
			// details.
			mapOrder.put("list", lisOrder);
			for (Object theObject : lisOrder) {
				Map theOrder = (Map) theObject;
				String theOrderId = (String) theOrder.get("ORDER_ID");
				List lisOrderDetail = getOrderDetailList(theOrderId);
				theOrder.put("valueList", lisOrderDetail);
			}
		} else {
			// 非合并订单
			List lisOrderDetail = getOrderDetailList(linkOrderId);
			mapOrder.put("valueList", lisOrderDetail);

			List<Map> lisOrder = new ArrayList<Map>();
			lisOrder.add(mapOrder);
			// For a plain order the list holds the order map itself, so the map contains a
			// reference to itself.
			mapOrder.put("list", lisOrder);
		}

		return mapOrder;
	}

	/**
	 * 查询订单列表
	 *
	 * @param mapQuery
	 * @return
	 */
	public Map<String, Object> queryOrderList(Map<String, String> mapQuery) {
		Map<String, Object> mapReturn = new HashMap<String, Object>();
		int pnum = 0, cpno = 1;
		// Page size defaults to 10 and page number to 1 when the values are missing or not
		// numeric.
		pnum = StringUtil.toInt(mapQuery.get("pnum"), 10);
		cpno = StringUtil.toInt(mapQuery.get("cpno"), 1);
		// PageHelper pages only the next mapper query on this thread, so nothing may run between
		// this call and queryOrderList.
		PageHelper.startPage(cpno, pnum);

		List<Map<String, String>> lisOrder = orderDataMapper.queryOrderList(mapQuery);
		List<Map<String, String>> lisResult = new ArrayList<Map<String, String>>();
		lisResult.addAll(lisOrder);
		PageInfo page1 = new PageInfo(lisOrder);
		// A page past the end returns an empty list but keeps the real totals. Example: 25 rows at
		// pnum 10 make 3 pages, so cpno 5 gives an empty list with rnum 25.
		if (cpno > page1.getPages()) {
			lisResult.clear();
		}

		mapReturn.put("list", lisResult);
		// All counts go back as strings; "pnum" in the result is the page count, not the page size
		// that came in.
		mapReturn.put("rnum", page1.getTotal() + "");
		mapReturn.put("pnum", page1.getPages() + "");
		mapReturn.put("cpno", page1.getPageNum() + "");
		mapReturn.put("rnum", page1.getTotal() + "");

		return mapReturn;
	}

	/**
	 * 查询经销商销售出去的订单列表
	 *
	 * @param mapQuery
	 * @return
	 */
	public Map<String, Object> querySaleOrderList(Map<String, String> mapQuery) {
		Map<String, Object> mapReturn = new HashMap<String, Object>();
		int pnum = 0, cpno = 1;
		pnum = StringUtil.toInt(mapQuery.get("pnum"), 10);
		cpno = StringUtil.toInt(mapQuery.get("cpno"), 1);
		// Same paging rules as queryOrderList, applied to the sale-order query.
		PageHelper.startPage(cpno, pnum);

		List<Map<String, String>> lisOrder = orderDataMapper.querySaleOrderList(mapQuery);
		List<Map<String, String>> lisResult = new ArrayList<Map<String, String>>();
		lisResult.addAll(lisOrder);
		PageInfo page1 = new PageInfo(lisOrder);
		if (cpno > page1.getPages()) {
			lisResult.clear();
		}

		mapReturn.put("list", lisResult);
		mapReturn.put("rnum", page1.getTotal() + "");
		mapReturn.put("pnum", page1.getPages() + "");
		mapReturn.put("cpno", page1.getPageNum() + "");
		mapReturn.put("rnum", page1.getTotal() + "");

		return mapReturn;
	}

	/**
	 * 订单创建保存订单主表，并将订单编号返回
	 *
	 * @param orders
	 * @return 订单ID，多个订单时为合并订单ID
	 */
	public String createOrder(Orders orders) {
		// Returns the merged parent ID when several orders are created, otherwise the ID of the
		// single order.
		String returnOrderId = "";
		String nowTime = StringUtil.getNowTime();

		String linkOrderId = "";
		// With more than one order, a parent row with a fresh UUID is written first. Its fields
		// come from the first order, then are overridden by the orders-level map, then by the
		// fixed values below.
		if (orders.getLisOrder().size() > 1) {
			// 创建合单订单
			linkOrderId = StringUtil.getUuid32();

			returnOrderId = linkOrderId;
			Map<String, String> firstOrder = orders.getLisOrder().get(0).toMap();

			Map<String, String> mapOrder = new HashMap<String, String>();
			mapOrder.putAll(firstOrder);
			mapOrder.put("ORDER_ID", linkOrderId);

			mapOrder.putAll(orders.getOrdersMap());

			// The parent belongs to no store and gets its own sequence number, name, ECR101 status
			// and ECR609 type.
			mapOrder.put("STORE_ID", "");
			mapOrder.put("ORDER_NO", RDPUtil.getSeqVal("EC_ORDERNO"));
			mapOrder.put("ORDER_NAME", "合并支付订单");
			mapOrder.put("ORDER_STATUS", "ECR101");
			mapOrder.put("ORDER_TYPE", "ECR609");
			mapOrder.put("NOW_TIME", nowTime);
			mapOrder.put("ORDER_CREATE_TIME", nowTime);
			mapOrder.put("ORDER_SUBMIT_TIME", nowTime);
			mapOrder.put("IS_DELETE", "0");
			mapOrder.put("ADD_TIME", nowTime);
			mapOrder.put("ADD_USER", orders.getLisOrder().get(0).getCustomerId());
			mapOrder.put("UPDATE_TIME", nowTime);
			mapOrder.put("UPDATE_USER", orders.getLisOrder().get(0).getCustomerId());

			// 插入订单
			insertOrderInfo(mapOrder);

			// 插入订单扩展信息
			inserOrderExtInfo(mapOrder);
		}

		for (Order order : orders.getLisOrder()) {
			Map<String, String> mapOrder = order.toMap();

			String orderId = mapOrder.get("ORDER_ID");
			// Only set when no parent was made, so a single order returns its own ORDER_ID.
			if (StringUtil.isEmpty(returnOrderId)) {
				returnOrderId = orderId;
			}

			String serviceAreaId = order.getServiceAreaId();
			String customerId = order.getCustomerId();

			// Each child takes its own value from the EC_ORDERNO sequence, separate from the
			// parent's.
			mapOrder.put("ORDER_NO", RDPUtil.getSeqVal("EC_ORDERNO"));
			mapOrder.put("ORDER_STATUS", "ECR101");
			// 保存订单关联订单号
			mapOrder.put("LINK_ORDER_ID", linkOrderId);
			mapOrder.put("ORDER_CREATE_TIME", nowTime);
			mapOrder.put("ORDER_SUBMIT_TIME", nowTime);
			mapOrder.put("NOW_TIME", nowTime);
			mapOrder.put("IS_DELETE", "0");
			mapOrder.put("ADD_TIME", nowTime);
			mapOrder.put("ADD_USER", order.getCustomerId());
			mapOrder.put("UPDATE_TIME", nowTime);
			mapOrder.put("UPDATE_USER", order.getCustomerId());

			// 插入订单
			this.insertOrderInfo(mapOrder);

			// 更新代金券信息
			updateCashVouche(order, orderId);

			// 插入赠品
			List<Map<String, String>> presentList = order.getPresentList();
			// Every present entry must carry PRESENT_TYPE. CHOOSED is read only for PRESENT_GIFTS
			// entries, and only chosen ones ("1") become gift detail rows.
			if (presentList.size() > 0) {
				for (int i = 0; i < presentList.size(); i++) {
					Map<String, String> map = presentList.get(i);
					if (map.get("PRESENT_TYPE").equals("PRESENT_GIFTS") && map.get("CHOOSED").equals("1")) {
						Map<String, String> detail = new HashMap<String, String>();
						detail.put("DETAIL_ID", StringUtil.getUuid32());
						detail.put("ORDER_ID", orderId);
						detail.putAll(getPresentGiftsInfo(map));
						detail.put("ADD_TIME", nowTime);
						detail.put("ADD_USER", order.getCustomerId());
						detail.put("UPDATE_TIME", nowTime);
						detail.put("UPDATE_USER", order.getCustomerId());
						// 插入赠品信息
						insertOrderDetail(detail);
					}

					// Voucher and point presents are not rows. They are put on mapOrder after the
					// order row was already inserted, so they reach only the extension row written
					// next.
					if (map.get("PRESENT_TYPE").equals("PRESENT_CASHVOUCHE")) {
						mapOrder.put("PRESENT_CASHVOUCHE_ID", map.get("BIZ_ID"));
						mapOrder.put("CASHVOUCHE_QUANTITY", map.get("QUANTITY"));
					}

					if (map.get("PRESENT_TYPE").equals("PRESENT_POINTS")) {
						mapOrder.put("PRESENT_POINT", map.get("PRESENT_POINTS"));
					}
				}
			}

			// Written after the present loop so the voucher and point fields set there are
			// included.
			inserOrderExtInfo(mapOrder);

			// 保存订货明细及自选赠品
			String carago_name = "";
			String carago_Id = "";
			for (Cargo cargo : order.getLisCargo()) {

				Map<String, String> mapDetail = cargo.toMap();
				String detailId = StringUtil.getUuid32();
				String cargoName = mapDetail.get("CARGO_NAME");
				// 添加所有的商品
				if ("".equals(carago_name)) {
					carago_name += cargoName;
				} else {
					carago_name += "," + cargoName;
				}

				mapDetail.put("DETAIL_ID", detailId);
				String cargoId = mapDetail.get("CARGO_ID");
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

				// Cargo-level presents: self-paid items become a copy of the line with a new ID,
				// zero amount and IS_GIFTS D00002, and chosen gifts become gift rows. Voucher and
				// point presents go onto the line's own detail map.
				List<Map<String, String>> present = cargo.getPresentList();
				if (present.size() > 0) {
					for (int i = 0; i < present.size(); i++) {
						Map<String, String> map = present.get(i);
						if (map.get("PRESENT_TYPE").equals("PRESENT_SELF")) {
							// 自费赠品
							Map<String, String> selMap = new HashMap<String, String>();
							MapUtil.mergeMap(selMap, mapDetail);
							selMap.put("DETAIL_ID", StringUtil.getUuid32());
							selMap.put("QUANTITY", map.get("QUANTITY") + "");
							selMap.put("FACT_AMOUNT", "0");// 自费赠品价格为0
							selMap.put("DETAIL_STATUS", "ECR701");// 订单状态
							selMap.put("IS_DELETE", "0");
							selMap.put("ADD_TIME", nowTime);
							selMap.put("ADD_USER", order.getCustomerId());
							selMap.put("UPDATE_TIME", nowTime);
							selMap.put("UPDATE_USER", order.getCustomerId());
							selMap.put("IS_GIFTS", "D00002");
							insertOrderDetail(selMap);
						}

						if (map.get("PRESENT_TYPE").equals("PRESENT_GIFTS") && map.get("CHOOSED").equals("1")) {
							Map<String, String> detail = new HashMap<String, String>();
							detail.put("DETAIL_ID", StringUtil.getUuid32());
							detail.put("ORDER_ID", orderId);
							detail.putAll(getPresentGiftsInfo(map));
							detail.put("ADD_TIME", nowTime);
							detail.put("ADD_USER", order.getCustomerId());
							detail.put("UPDATE_TIME", nowTime);
							detail.put("UPDATE_USER", order.getCustomerId());
							// 插入赠品信息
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

				// 插入商品的订单明细
				this.insertOrderDetail(mapDetail);

				// 删除缓存信息 STOCK_CARGOSALE_填充服务商号_填充商品号 STOCK_CARGOSALE_填充商品号
				try {
					this.delete("STOCK_CARGOSALE_" + serviceAreaId + "_" + cargoId);
					this.delete("STOCK_CARGOSALE_ALL_" + cargoId);
					this.delete("STOCK_PROMOTIONSALE_" + promotionId + "_" + cargoId);
					this.delete("STOCK_PROMOTIONCUSTOMERSALE_" + promotionId + "_" + cargoId + "_" + customerId);
				} catch (Exception e) {
				}

				// 处理组合商品组合项
				String isGroup = mapDetail.get("IS_GROUP");
				// A D00002 line gets one D00003 child per compose item, linked through
				// LINK_DETAIL_ID, which getOrderDetailList uses to rebuild the tree.
				if ("D00002".equals(isGroup)) {
					List<ECMap> lisCompose = (List<ECMap>) cargo.getMap().get("composeList");
					int nQuantity = StringUtil.toInt(mapDetail.get("QUANTITY"), 1);
					if (lisCompose != null) {
						for (ECMap mapCompose : lisCompose) {
							Map<String, String> composeDetail = new HashMap<String, String>();
							MapUtil.mergeMap(composeDetail, mapCompose);
							composeDetail.put("DETAIL_ID", StringUtil.getUuid32());
							String composeCargoId = composeDetail.get("CARGO_ID");
							int composeQuantity = StringUtil.toInt(composeDetail.get("COMPOSE_QUANTITY"), 1);
							double dcomposePrice = StringUtil.toDouble(composeDetail.get("COMPOSE_PRICE"), 0);

							// Example: compose price 12.5, COMPOSE_QUANTITY 2 and line QUANTITY 3
							// give a child QUANTITY of 6 and a FACT_AMOUNT of 75 at two decimals.
							// A missing compose quantity counts as 1.
							String factAmount = StringUtil.toDoubleNoE(dcomposePrice * composeQuantity * nQuantity, 2);

							composeDetail.put("QUANTITY", composeQuantity * nQuantity + ""); // 商品数量
							composeDetail.put("FACT_AMOUNT", factAmount); // 实际成交金额
							composeDetail.put("DETAIL_STATUS", "ECR701"); // 明细状态
							composeDetail.put("ORDER_ID", order.getId());
							composeDetail.put("IS_DELETE", "0");
							composeDetail.put("ADD_TIME", nowTime);
							composeDetail.put("ADD_USER", order.getCustomerId());
							composeDetail.put("UPDATE_TIME", nowTime);
							composeDetail.put("UPDATE_USER", order.getCustomerId());
							composeDetail.put("IS_GROUP", "D00003");
							// 大礼包明细关联ID
							composeDetail.put("LINK_DETAIL_ID", detailId);
							composeDetail.put("LINK_DETAIL_NAME", cargoName);

							this.insertOrderDetail(composeDetail);

							// 删除缓存信息 STOCK_CARGOSALE_填充服务商号_填充商品号 STOCK_CARGOSALE_填充商品号
							try {
								this.delete("STOCK_CARGOSALE_" + serviceAreaId + "_" + composeCargoId);
								this.delete("STOCK_CARGOSALE_ALL_" + composeCargoId);
							} catch (Exception e) {
							}
						}
					}
				}
			}

			// 如果是团购，插入团购信息表

			if ("ECR602".equals(order.getOrderType())) {
				Map<String, String> mapOrderTg = new HashMap<String, String>();
				mapOrderTg.put("ORDER_TG_ID", StringUtil.getUuid32());
				mapOrderTg.put("ORDER_ID", order.getId());
				mapOrderTg.put("PROMOTION_ID", order.getValue("PROMOTION_ID"));
				mapOrderTg.put("TGMAIN_ORDERID", order.getValue("TGMAIN_ORDERID"));
				mapOrderTg.put("TG_ISMAIN", order.getValue("TG_ISMAIN"));
				mapOrderTg.put("TG_CARAGO_ID", carago_Id);
				mapOrderTg.put("TG_CARAGO_NAME", carago_name);
				mapOrderTg.put("TG_STATUS", order.getValue("TG_STATUS"));
				mapOrderTg.put("IS_DELETE", "0");
				mapOrderTg.put("ADD_TIME", nowTime);
				mapOrderTg.put("ADD_USER", order.getCustomerId());
				mapOrderTg.put("UPDATE_TIME", nowTime);
				mapOrderTg.put("UPDATE_USER", order.getCustomerId());

				insertOrderTg(mapOrderTg);
			}

			// The old map's submit time is blanked and the update carries the new one, so
			// sendNotify takes its submit branch and tells STORE_ID. Cash-on-delivery (ECR202)
			// orders get a second notice.
			Map<String, String> oldOrderMap = new HashMap<String, String>();
			oldOrderMap.putAll(mapOrder);
			oldOrderMap.put("ORDER_SUBMIT_TIME", null);

			Map<String, String> updateOrderMap = new HashMap<String, String>();
			updateOrderMap.put("ORDER_ID", mapOrder.get("ORDER_ID"));
			updateOrderMap.put("ORDER_SUBMIT_TIME", nowTime);

			// 推送
			this.sendNotify(oldOrderMap, updateOrderMap);
		}

		// 根据优惠券主键更新优惠券状态
		Map<String, String> param = new HashMap<String, String>();
		// One parameter map serves all orders, and every key is overwritten for each order that
		// has a coupon.
		for (Order order : orders.getLisOrder()) {
			String copid = order.getValue("ORDER_COUPON_ID");
			if (StringUtil.isNotEmpty(copid)) {
				int separatorIndex = copid.indexOf("_");
				// Keeps the text after the first underscore: "X_123" becomes "123" and "a_b_c"
				// becomes "b_c". With no underscore, indexOf gives -1 and the whole string is
				// kept.
				copid = copid.substring(separatorIndex + 1);
				param.put("ORDER_ID", order.getId());
				param.put("COUPON_ID", copid);
				param.put("UPDATE_USER", order.getCustomerId());
				orderDataMapper.updateOrderCoupon(param);
			}
		}

		return returnOrderId;
	}

	/**
	 * 获取赠品信息
	 *
	 * @param map
	 * @return
	 */
	public Map<String, String> getPresentGiftsInfo(Map<String, String> map) {
		// Joins cargo, goods and picture data for one cargo. The row supplies goods, brand,
		// picture, transport and prices, while ID, number and name come from the present entry.
		final String sql = "SELECT T1.CARGO_ID ,T1.CARGO_NO,T1.CARGO_NAME,T1.GOODS_ID,T2.BRAND_ID,T2.TRANSPORT_TYPE,T1.MARKET_PRICE,T1.SHOP_PRICE ,T3.PICTURE_ID FROM E_GOODS_CARGO T1  LEFT JOIN E_GOODS_INFO T2 ON T1.GOODS_ID=T2.GOODS_ID  LEFT JOIN E_GOODS_PICTURE T3 ON T1.GOODS_ID=T3.GOODS_ID";

		Map<String, String> detail = new HashMap<String, String>();

		String cargo_id = map.get("CARGO_ID");
		// The cargo ID is quoted into the WHERE clause after escapeSql doubles any single quotes.
		Map<String, String> cargoMap = RDPUtil.queryRowData(sql + " WHERE T1.CARGO_ID ='" + escapeSql(cargo_id) + "'");

		detail.put("CARGO_ID", map.get("CARGO_ID"));
		detail.put("CARGO_NO", map.get("CARGO_NO"));
		detail.put("CARGO_NAME", map.get("CARGO_NAME"));

		detail.put("GOODS_ID", cargoMap.get("GOODS_ID"));
		detail.put("BRAND_ID", cargoMap.get("BRAND_ID"));
		detail.put("PICTURE_ID", cargoMap.get("PICTURE_ID"));
		detail.put("TRANSPORT_TYPE", cargoMap.get("TRANSPORT_TYPE"));
		detail.put("MARKET_PRICE", cargoMap.get("MARKET_PRICE"));
		detail.put("SHOP_PRICE", cargoMap.get("SHOP_PRICE"));
		// Gift rows are zero-amount, sale type ECG201 and marked as gifts; the caller adds
		// DETAIL_ID, ORDER_ID and the audit fields.
		detail.put("SALE_TYPE", "ECG201");
		detail.put("QUANTITY", map.get("QUANTITY"));
		detail.put("FACT_AMOUNT", "0");
		detail.put("DETAIL_STATUS", "ECR701");
		detail.put("IS_DELETE", "0");
		detail.put("IS_GIFTS", "D00002");

		return detail;
	}

	/**
	 * 查询订单支付详情
	 *
	 * @param orderPayId
	 * @return
	 */
	public Map<String, String> getOrderPayInfo(String orderPayId) {
		return orderDataMapper.getOrderPayInfo(orderPayId);
	}

	/**
	 * 查询订单支付详情
	 *
	 * @param orderId
	 * @return
	 */
	public List<Map<String, String>> getOrderPayList(String orderId) {
		return orderDataMapper.getOrderPayList(orderId);
	}

	/**
	 * 添加订单支付信息
	 *
	 * @param mapOrderPay
	 * @return
	 */
	public String insertOrderPayInfo(Map<String, String> mapOrderPay) {
		// Fills in the ID, status ECR801 and audit fields on the caller's map and returns the new
		// ID.
		String nowTime = StringUtil.getNowTime();
		String orderPayId = StringUtil.getUuid32();
		mapOrderPay.put("ORDER_PAY_ID", orderPayId);

		mapOrderPay.put("PAY_STATUS", "ECR801");
		mapOrderPay.put("IS_DELETE", "0");
		mapOrderPay.put("ADD_TIME", nowTime);
		mapOrderPay.put("ADD_USER", "system");
		mapOrderPay.put("UPDATE_TIME", nowTime);
		mapOrderPay.put("UPDATE_USER", "system");

		orderDataMapper.insertOrderPayInfo(mapOrderPay);

		return orderPayId;
	}

	/** 根据付款单ID删除付款单 */
	public void deleteOrderPayinfo(String orderPayId) {
		// Marks the record deleted and stamps it; the order's PAY_STATUS is not worked out again
		// here.
		String nowTime = StringUtil.getNowTime();
		Map<String, String> mapOrderPay = new HashMap<String, String>();
		mapOrderPay.put("ORDER_PAY_ID", orderPayId);
		mapOrderPay.put("UPDATE_TIME", nowTime);
		mapOrderPay.put("IS_DELETE", "1");
		orderDataMapper.updateOrderPayInfo(mapOrderPay);
	}

	/**
	 * 更新订单支付信息
	 *
	 * @param mapOrderPay
	 */
	private void updateOrderPayInfo(Map<String, String> mapOrderPay) {
		// Shared by successOrderPay, refundOrderPay and refundSucOrderPay. It saves the record's
		// new status, then works out the order PAY_STATUS from all of the order's records.
		String nowTime = StringUtil.getNowTime();
		String orderPayId = mapOrderPay.get("ORDER_PAY_ID");
		if (StringUtil.isEmpty(orderPayId)) {
			// An empty ORDER_PAY_ID is reported through RDPUtil.exception.
			RDPUtil.exception("Order Pay id is empty!");
		}

		// Forces IS_DELETE to 0, so updating a record removed by deleteOrderPayinfo brings it
		// back.
		mapOrderPay.put("IS_DELETE", "0");
		mapOrderPay.put("UPDATE_TIME", nowTime);

		orderDataMapper.updateOrderPayInfo(mapOrderPay);

		// 根据订单是否支付完成判断是否更新支付时间、订单状态
		String orderId = mapOrderPay.get("ORDER_ID");

		Map<String, String> mapOrder = this.getOrderInfo(orderId);

		String orderType = mapOrder.get("ORDER_TYPE");
		double dOrderAmount = StringUtil.toDouble(mapOrder.get("ORDER_AMOUNT"), 0);
		String strKey = "";

		// Records with status ECR802 add to the paid total and ECR805 to the refunded total;
		// records in any other status count for neither. For ECR604 orders, ECR203 records are
		// skipped.
		List<Map<String, String>> lisOrderPay = orderDataMapper.getOrderPayList(orderId);

		double allAmount = 0;
		double returnAmount = 0;
		for (Map<String, String> orderPay : lisOrderPay) {
			String payType = orderPay.get("PAY_TYPE");
			if ("ECR604".equals(orderType)) {
				if (payType.equals("ECR203"))// 货返扣除不算
					continue;
				double payAmount = StringUtil.toDouble(orderPay.get("PAY_AMOUNT"), 0);
				if ("ECR802".equals(orderPay.get("PAY_STATUS"))) {
					allAmount += payAmount;
				}
				if ("ECR805".equals(orderPay.get("PAY_STATUS"))) {
					returnAmount += payAmount;
				}
			} else {
				double payAmount = StringUtil.toDouble(orderPay.get("PAY_AMOUNT"), 0);
				if ("ECR802".equals(orderPay.get("PAY_STATUS"))) {
					allAmount += payAmount;
				}
				// 退款成功
				if ("ECR805".equals(orderPay.get("PAY_STATUS"))) {
					returnAmount += payAmount;
				}
			}

		}

		// 订单金额为0，金额按1伪从
		if (dOrderAmount <= 0.001) {
			dOrderAmount = 1;
			allAmount = 1;
		}

		// 订单状态为未支付
		String orderPayStatus = "";
		// The 0.001 tolerance absorbs double rounding. Example with order 100: paid 0 gives
		// ECR801, paid 60 gives ECR803, and paid 99.9995 gives ECR802.
		if (allAmount < 0.001) {
			orderPayStatus = "ECR801";
		}
		// 已付款金额+误差金额>订单金额，已支付
		else if (allAmount + 0.001 > dOrderAmount) {
			orderPayStatus = "ECR802";
		}
		// 部分支付
		else {
			orderPayStatus = "ECR803";
		}

		// Any refund overrides the pay result: with order 100, refunded 100 gives ECR805 and
		// refunded 30 gives ECR806.
		if (returnAmount > 0) {
			// 退款成功金额+误差金额>订单金额,全额退款
			if (returnAmount + 0.001 > dOrderAmount) {
				orderPayStatus = "ECR805";
			}
			// 部分退款
			else {
				orderPayStatus = "ECR806";
			}
		}

		if (StringUtil.isNotEmpty(orderPayStatus)) {
			Map<String, String> updateOrderMap = new HashMap<String, String>();
			updateOrderMap.put("ORDER_PAY_TIME", nowTime);
			updateOrderMap.put("UPDATE_TIME", nowTime);
			updateOrderMap.put("ORDER_ID", orderId);
			updateOrderMap.put("PAY_STATUS", orderPayStatus);

			// 如果是已提交、部分支付、已付款状态 ，(取消，退货完成注了)
			if (!"ECR804".equals(orderPayStatus) && !"ECR805".equals(orderPayStatus)
					&& !"ECR806".equals(orderPayStatus)) {
				updateOrderMap.put("ORDER_STATUS", "ECR101");
			}

			orderDataMapper.updateOrderInfo(updateOrderMap);

			// 状态回退成功，退款成功，退回代金券，积分单独处理
			if ("ECR802".equals(orderPayStatus) || "ECR805".equals(orderPayStatus)) {
				Map<String, String> oldOrderMap = new HashMap<String, String>();
				oldOrderMap.putAll(mapOrder);

				Map<String, String> notifyOrderMap = new HashMap<String, String>();
				notifyOrderMap.put("ORDER_ID", mapOrder.get("ORDER_ID"));
				notifyOrderMap.put("ORDER_NO", mapOrder.get("ORDER_NO"));
				notifyOrderMap.put("ORDER_PAY_TIME", nowTime);
				notifyOrderMap.put("orderPayStatus", orderPayStatus);

				// 推送
				this.sendNotify(oldOrderMap, notifyOrderMap);
			}

			// 如果团购订单支付完成
			if ("ECR602".equals(orderType) && "ECR802".equals(orderPayStatus)) {
				Map<String, String> orderTgInfo = getOrderTgInfo(orderId);
				tgOrderAutoCancelService.processTgStatus(orderTgInfo.get("PROMOTION_ID"),
						orderTgInfo.get("TGMAIN_ORDERID"), orderTgInfo.get("TG_CARAGO_ID"), orderTgInfo.get("ORDER_ID"),
						orderTgInfo.get("TG_CARAGO_NAME"));
			}

			// 如果是合并订单，则将合并订单的子订单付款状态一起更新
			if ("ECR609".equals(mapOrder.get("ORDER_TYPE"))) {
				// 查询合单下面的相关订单
				List<Map<String, String>> lisOrderInfo = orderDataMapper.getLinkOrderList(orderId);

				// One update map is reused with each child's ORDER_ID in turn. Partial payment
				// ECR803 is written to children as ECR801, and each child is notified with its own
				// row as the old map.
				for (Map<String, String> theOrder : lisOrderInfo) {
					String theOrderId = theOrder.get("ORDER_ID");

					updateOrderMap.put("ORDER_ID", theOrderId);

					// 如果是已提交、部分支付、已付款状态 ，(取消，退货完成注了)
					if (!"ECR804".equals(orderPayStatus) && !"ECR805".equals(orderPayStatus)
							&& !"ECR806".equals(orderPayStatus)) {
						updateOrderMap.put("ORDER_STATUS", "ECR101");
					}

					if ("ECR803".equals(updateOrderMap.get("PAY_STATUS"))) {
						updateOrderMap.put("PAY_STATUS", "ECR801");
					}

					orderDataMapper.updateOrderInfo(updateOrderMap);

					// 状态回退成功，退款成功，退回代金券，积分单独处理
					if ("ECR802".equals(orderPayStatus) || "ECR805".equals(orderPayStatus)) {
						Map<String, String> oldOrderMap = new HashMap<String, String>();
						oldOrderMap.putAll(theOrder);

						Map<String, String> notifyOrderMap = new HashMap<String, String>();
						notifyOrderMap.put("ORDER_ID", theOrder.get("ORDER_ID"));
						notifyOrderMap.put("ORDER_NO", theOrder.get("ORDER_NO"));
						notifyOrderMap.put("ORDER_PAY_TIME", nowTime);
						notifyOrderMap.put("orderPayStatus", orderPayStatus);

						// 推送
						this.sendNotify(oldOrderMap, notifyOrderMap);
					}
				}
			}

		}
	}

	/** 发放订单赠送的代金券 */
	public void processCustomerCashVouche(String orderId) {
		// Issues one customer voucher for the order-level PRESENT_CASHVOUCHE_ID and one for each
		// detail row that carries one. Each voucher takes its settings from the promotion voucher
		// row and starts with IS_SEND 0. Any exception is passed on to the caller.
		Map<String, String> param = new HashMap<String, String>();
		param.put("ORDER_ID", orderId);
		Map<String, String> orderMap = orderDataMapper.getOrderInfo(orderId);
		Map<String, String> orderExtMap = orderDataMapper.getOrderExtInfo(orderId);
		List<Map<String, String>> orderDetailList = orderDataMapper.getOrderDetailList(param);

		String querySQL = "SELECT PROMOTION_CASHVOUCHE_ID, CASHVOUCHE_NO,CASHVOUCHE_NAME,"
				+ "LABEL_ID,START_DATE,END_DATE,VALUE_TYPE,FIXED_VALUE,FLOAT_MIN_VALUE,"
				+ "FLOAT_MAX_VALUE,EFFECT_DAYS,DAYS_USE_LIMIT,TYPE_USE_LIMIT,"
				+ "ACCOUNT_EXIST_LIMIT,SATISFY_LIMIT,IS_USED,"
				+ "IS_DELETE,CASHVOUCHE_TYPE  " + " FROM E_CASHVOUCHE_INFO "; // 代金券
		String nowTime = StringUtil.getNowTime();
		try {
			if (orderMap.size() > 0) {
				if (orderExtMap.size() > 0) {
					// 订单赠送代金券
					String promotion_cashvouche_id = orderMap.get("PRESENT_CASHVOUCHE_ID");
					if (promotion_cashvouche_id != null && !"".equals(promotion_cashvouche_id)) {
						Map<String, String> map = new HashMap<String, String>();
						Map<String, String> dataMap = RDPUtil.queryRowData(
								querySQL + " WHERE PROMOTION_CASHVOUCHE_ID='" + escapeSql(promotion_cashvouche_id) + "'");
						map.put("CUSTOMER_ID", orderMap.get("CUSTOMER_ID"));
						map.put("PROMOTION_CASHVOUCHE_ID", promotion_cashvouche_id);
						map.put("IS_USED", dataMap.get("IS_USED"));
						map.put("CASHVOUCHE_VALUE", dataMap.get("FIXED_VALUE"));
						map.put("SATISFY_LIMIT", dataMap.get("SATISFY_LIMIT"));
						// ACHIEVE_TIME copies the order's ORDER_PAY_TIME, which updateOrderPayInfo
						// writes.
						map.put("ACHIEVE_TIME", orderMap.get("ORDER_PAY_TIME"));
						map.put("EFFECT_DAYS", dataMap.get("EFFECT_DAYS"));
						map.put("EFFECT_START_TIME", dataMap.get("START_DATE"));
						map.put("EFFECT_END_TIME", dataMap.get("END_DATE"));
						map.put("ORDER_ID", orderId);
						map.put("IS_DELETE", "0");
						map.put("ADD_TIME", nowTime);
						map.put("ADD_USER", "sys");
						map.put("UPDATE_TIME", nowTime);
						map.put("UPDATE_USER", "sys");
						map.put("CUSTOMER_CASHVOUCHE_ID", StringUtil.getUuid32());
						map.put("IS_SEND", "0");
						orderDataMapper.insertCustomerCashVoucheInfo(map);
					}
				}
				if (orderDetailList.size() > 0) {
					// 订单明细赠送代金券
					for (Map<String, String> detailMap : orderDetailList) {
						String promotion_cashvouche_id = detailMap.get("PRESENT_CASHVOUCHE_ID");
						if (promotion_cashvouche_id != null && !"".equals(promotion_cashvouche_id)) {
							Map<String, String> map = new HashMap<String, String>();
							Map<String, String> dataMap = RDPUtil.queryRowData(
									querySQL + " WHERE PROMOTION_CASHVOUCHE_ID='" + escapeSql(promotion_cashvouche_id) + "'");
							map.put("CUSTOMER_ID", orderMap.get("CUSTOMER_ID"));
							map.put("PROMOTION_CASHVOUCHE_ID", promotion_cashvouche_id);
							map.put("IS_USED", dataMap.get("IS_USED"));
							map.put("CASHVOUCHE_VALUE", dataMap.get("FIXED_VALUE"));
							map.put("SATISFY_LIMIT", dataMap.get("SATISFY_LIMIT"));
							map.put("ACHIEVE_TIME", orderMap.get("ORDER_PAY_TIME"));
							map.put("EFFECT_DAYS", dataMap.get("EFFECT_DAYS"));
							map.put("EFFECT_START_TIME", dataMap.get("START_DATE"));
							map.put("EFFECT_END_TIME", dataMap.get("END_DATE"));
							map.put("ORDER_ID", orderId);
							map.put("IS_DELETE", "0");
							map.put("ADD_TIME", nowTime);
							map.put("ADD_USER", "sys");
							map.put("UPDATE_TIME", nowTime);
							map.put("UPDATE_USER", "sys");
							map.put("CUSTOMER_CASHVOUCHE_ID", StringUtil.getUuid32());
							map.put("IS_SEND", "0");
							orderDataMapper.insertCustomerCashVoucheInfo(map);
						}
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/** 发送积分 */
	public void processCustomerPoint(String orderId) {
		// Computes the points for an order and books them as one account deal for the order's
		// customer.
		Map<String, String> param = new HashMap<String, String>();
		param.put("ORDER_ID", orderId);
		Map<String, String> orderMap = orderDataMapper.getOrderInfo(orderId);
		Map<String, String> orderExtMap = orderDataMapper.getOrderExtInfo(orderId);
		List<Map<String, String>> orderDetailList = orderDataMapper.getOrderDetailList(param);

		try {
			if (orderMap != null && orderMap.size() > 0) {
				// 订单所属客户
				String customerId = orderMap.get("CUSTOMER_ID");

				double allPoint = 0; // 总积分

				// Example: a row with PRESENT_POINT 5 and QUANTITY 2 adds 10, and a row without
				// PRESENT_POINT but with FACT_AMOUNT 30 adds 30, for 40 in all.
				if (orderDetailList != null && orderDetailList.size() > 0) {
					// 订单中的赠送积分
					for (Map<String, String> map : orderDetailList) {
						String presentPoint = map.get("PRESENT_POINT");
						if (presentPoint != null) {
							allPoint += StringUtil.toDouble(presentPoint, 0) * StringUtil.toDouble(map.get("QUANTITY"), 1.0d);
						} else {
							allPoint += StringUtil.toDouble(map.get("FACT_AMOUNT"), 0);
						}

					}
				}

				if (orderExtMap != null && orderExtMap.size() > 0) {
					// 订单积分赠送比例
					String point = orderExtMap.get("PRESENT_POINT");
					// The extension row's PRESENT_POINT scales the sum and counts as 1 when
					// missing; with 0.5 the 40 above becomes 20.
					allPoint *= StringUtil.toDouble(point, 1.0d);
				}

				// A total of zero or less books nothing. The deal is type ECC701 on account type
				// ECC601, through AccountBizService.
				if (allPoint > 0) {
					// 存在积分发送,添加交易信息并更新账户
					// 调用账号出来业务类
					Map<String, String> mapCustomerDeal = new HashMap<String, String>();
					mapCustomerDeal.put("DEAL_TYPE", "ECC701");
					mapCustomerDeal.put("DEAL_AMOUNT", allPoint + "");
					mapCustomerDeal.put("DEAL_DESC", "订单号:" + orderMap.get("ORDER_NO") + "赠送积分");
					mapCustomerDeal.put("BIZ_TYPE", "订单赠送积分");
					mapCustomerDeal.put("BIZ_ID", orderId);

					// 完成帐号交易
					Map<String, Object> accountBizServiceParams = new HashMap<String, Object>();
					accountBizServiceParams.put("method", "insertAccountDeal");
					accountBizServiceParams.put("CUSTOMER_ID", customerId);
					accountBizServiceParams.put("ACCOUNT_TYPE", "ECC601");
					MapUtil.mergeMap(accountBizServiceParams, mapCustomerDeal);

					RDPUtil.execBaseBizService("AccountBizService", accountBizServiceParams);
				}

			}
		} catch (Exception e) {
		}
	}

	/** 订单支付成功 */
	public void successOrderPay(String orderPayId, String orderId) {
		// Marks the record ECR802, then recomputes the order through updateOrderPayInfo.
		Map<String, String> mapOrderPay = new HashMap<String, String>();
		mapOrderPay.put("ORDER_PAY_ID", orderPayId);
		mapOrderPay.put("ORDER_ID", orderId);
		mapOrderPay.put("PAY_STATUS", "ECR802");
		updateOrderPayInfo(mapOrderPay);
	}

	/** 订单退款申请成功 */
	public void refundOrderPay(String orderPayId, String orderId) {
		Map<String, String> mapOrderPay = new HashMap<String, String>();
		mapOrderPay.put("ORDER_PAY_ID", orderPayId);
		mapOrderPay.put("ORDER_ID", orderId);
		// ECR804 records count as neither paid nor refunded. Example: an order whose only paid
		// record of 100 moves to ECR804 recomputes to ECR801.
		mapOrderPay.put("PAY_STATUS", "ECR804");
		updateOrderPayInfo(mapOrderPay);
	}

	/** 订单退款完成 */
	public void refundSucOrderPay(String orderPayId, String orderId) {
		Map<String, String> mapOrderPay = new HashMap<String, String>();
		mapOrderPay.put("ORDER_PAY_ID", orderPayId);
		mapOrderPay.put("ORDER_ID", orderId);
		// Moves the record to ECR805, which counts toward the refunded total in
		// updateOrderPayInfo.
		mapOrderPay.put("PAY_STATUS", "ECR805");
		updateOrderPayInfo(mapOrderPay);
	}

	/** 订单完成 */
	public void orderPayOver(String orderId) {
		// An empty ID or a missing order does nothing.
		if (StringUtil.isEmpty(orderId))
			return;

		Map<String, String> mapOrder = orderDataMapper.getOrderInfo(orderId);

		if (mapOrder == null || mapOrder.isEmpty()) {
			return;
		}

		Map<String, String> updateParam = new HashMap<String, String>();
		String nowTime = StringUtil.getNowTime();
		updateParam.put("UPDATE_TIME", nowTime);
		// Writes PAY_TIME and UPDATE_TIME, then runs the completion check for each order
		// concerned.
		updateParam.put("PAY_TIME", nowTime);

		String orderType = mapOrder.get("ORDER_TYPE");

		if ("ECR609".equals(orderType)) {
			// 如果是合并订单
			List<Map<String, String>> lisOrderInfo = orderDataMapper.getLinkOrderList(orderId);

			for (Map<String, String> theOrder : lisOrderInfo) {
				String theOrderId = theOrder.get("ORDER_ID");

				updateParam.put("ORDER_ID", theOrderId);

				// Each child gets a copy because checkUpdateOrderOver adds completion fields to
				// its map; a shared map would carry one child's completion into the next.
				checkUpdateOrderOver(theOrder, new HashMap<String, String>(updateParam));
			}

		}

		updateParam.put("ORDER_ID", orderId);
		// The given order is handled after its children, with the original map.
		checkUpdateOrderOver(mapOrder, updateParam);
	}

	/**
	 * 修改订单状态
	 *
	 * @param params
	 */
	public void updateOrderStatus(Map<String, String> params) {
		String orderId = params.get("ORDER_ID");
		if (StringUtil.isEmpty(orderId))
			return;

		Map<String, String> mapOrder = orderDataMapper.getOrderInfo(orderId);

		if (mapOrder == null || mapOrder.isEmpty()) {
			return;
		}

		Map<String, String> updateParam = new HashMap<String, String>();
		String nowTime = StringUtil.getNowTime();
		// The caller's fields are copied, so the caller's map is not changed by the stamping and
		// completion fields added later.
		updateParam.putAll(params);
		updateParam.put("UPDATE_TIME", nowTime);

		String orderType = mapOrder.get("ORDER_TYPE");
		if ("ECR609".equals(orderType)) {
			// 如果是合并订单
			List<Map<String, String>> lisOrderInfo = orderDataMapper.getLinkOrderList(orderId);
			for (Map<String, String> theOrder : lisOrderInfo) {
				String theOrderId = theOrder.get("ORDER_ID");
				updateParam.put("ORDER_ID", theOrderId);
				// Children of a merged order get the same change through a copy each, as in
				// orderPayOver.
				checkUpdateOrderOver(theOrder, new HashMap<String, String>(updateParam));
			}
		}

		updateParam.put("ORDER_ID", orderId);
		checkUpdateOrderOver(mapOrder, updateParam);

		// Cache keys are cleared only for non-merged orders, one set per detail row as in
		// createOrder; cache errors are ignored.
		if (!"ECR609".equals(orderType)) {
			List<Map<String, String>> lisOrderDetail = this.getOrderDetailAllList(orderId);

			String serviceAreaId = mapOrder.get("SERVICE_AREA_ID");
			String customerId = mapOrder.get("CUSTOMER_ID");

			for (Map<String, String> mapDetail : lisOrderDetail) {
				String cargoId = mapDetail.get("CARGO_ID");
				String promotionId = mapDetail.get("PROMOTION_ID");
				try {
					// 删除缓存数据
					this.delete("STOCK_CARGOSALE_" + serviceAreaId + "_" + cargoId);
					this.delete("STOCK_CARGOSALE_ALL_" + cargoId);
					this.delete("STOCK_PROMOTIONSALE_" + promotionId + "_" + cargoId);

					this.delete("STOCK_PROMOTIONCUSTOMERSALE_" + promotionId + "_" + cargoId + "_" + customerId);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 根据订单状态，发送推送
	 *
	 * @param mapOrder
	 *            原订单信息
	 * @param updateParam
	 *            更新数据,要更新的状态
	 */
	public void sendNotify(Map<String, String> mapOrder, Map<String, String> updateParam) {
		// At most one status change is chosen, checked in this order: submit, confirm, payment
		// result, receipt, appraisal. A change counts when the old value is empty and the new one
		// is set.
		List<Map<String, String>> sendList = new ArrayList<Map<String, String>>();// 要推送用户列表
		Map<String, String> replaceParam = new HashMap<String, String>();
		Map<String, String> sendSingle;

		// 生成替换参数
		replaceParam.put("orderId", updateParam.get("ORDER_ID"));
		replaceParam.put("orderNo", mapOrder.get("ORDER_NO"));
		replaceParam.put("busitime", StringUtil.getNowTime());

		// Submit and cash-on-delivery notices go to STORE_ID. Only this branch can add two
		// notices.
		if ((mapOrder.get("ORDER_SUBMIT_TIME") == null || "".equals(mapOrder.get("ORDER_SUBMIT_TIME")))
				&& updateParam.get("ORDER_SUBMIT_TIME") != null && !"".equals(updateParam.get("ORDER_SUBMIT_TIME"))) {
			sendSingle = new HashMap<String, String>();
			sendSingle.put("notify_no", "ORDER_SUBMIT");
			sendSingle.put("customer_id", mapOrder.get("STORE_ID"));
			sendSingle.put("status_msg", "客户已提交订单");
			sendList.add(sendSingle);
			//货到付款提醒
			if ("ECR202".equals(mapOrder.get("PAY_TYPE"))) {
				Map<String, String> sendOther = new HashMap<String, String>();
				sendOther.put("notify_no", "ORDER_COD");
				sendOther.put("customer_id", mapOrder.get("STORE_ID"));
				sendOther.put("status_msg", "客户选择货到付款");
				sendList.add(sendOther);
			}
		} else if ((mapOrder.get("ORDER_CONFIRM_TIME") == null || "".equals(mapOrder.get("ORDER_CONFIRM_TIME")))
				&& updateParam.get("ORDER_CONFIRM_TIME") != null && !"".equals(updateParam.get("ORDER_CONFIRM_TIME"))) {
			sendSingle = new HashMap<String, String>();
			sendSingle.put("notify_no", "ORDER_CONFIRM");
			sendSingle.put("customer_id", mapOrder.get("CUSTOMER_ID"));
			sendSingle.put("status_msg", "经销商已确认订单");
			sendList.add(sendSingle);
		} else if (updateParam.get("orderPayStatus") != null && !"".equals(updateParam.get("orderPayStatus"))) {
			if ("ECR802".equals(updateParam.get("orderPayStatus"))) {
				if (!"ECR202".equals(mapOrder.get("PAY_TYPE"))) {
					sendSingle = new HashMap<String, String>();
					sendSingle.put("notify_no", "ORDER_PAYSUCC");
					sendSingle.put("customer_id", mapOrder.get("STORE_ID"));
					sendSingle.put("status_msg", "客户已付款成功");
					sendList.add(sendSingle);
				}

			} else if ("ECR805".equals(updateParam.get("orderPayStatus"))) {
				sendSingle = new HashMap<String, String>();
				sendSingle.put("notify_no", "ORDER_REFUNDSUCC");
				sendSingle.put("customer_id", mapOrder.get("CUSTOMER_ID"));
				sendSingle.put("status_msg", "经销商已退款成功");
				sendList.add(sendSingle);
			}

		} else if ((mapOrder.get("ORDER_RECEIPT_TIME") == null || "".equals(mapOrder.get("ORDER_RECEIPT_TIME")))
				&& updateParam.get("ORDER_RECEIPT_TIME") != null && !"".equals(updateParam.get("ORDER_RECEIPT_TIME"))) {
			sendSingle = new HashMap<String, String>();
			sendSingle.put("notify_no", "ORDER_RECEIPT");
			sendSingle.put("customer_id", mapOrder.get("STORE_ID"));
			sendSingle.put("status_msg", "客户已收货");
			sendList.add(sendSingle);

			// 更新物流状态在途为签收完成
			try {
				// On receipt, this order's logistics records in status ECD102 that have ECR702
				// detail rows are set to ECD103. The order ID is quoted after escapeSql, and a
				// failure is printed without stopping the notices.
				String updateStr = "UPDATE E_DELIVERY_LOGISTICS_INFO A SET A.DELIVERY_LOGISTICS_STATUS='ECD103' WHERE A.DELIVERY_LOGISTICS_ID IN( "
						+ "SELECT DISTINCT T.DELIVERY_LOGISTICS_ID FROM E_DELIVERY_LOGISTICS_DETAIL T WHERE T.IS_DELETE='0' AND T.ORDER_ID='"
						+ escapeSql(updateParam.get("ORDER_ID")) + "' AND T.DETAIL_STATUS='ECR702')"
						+ " AND A.IS_DELETE='0' AND A.DELIVERY_LOGISTICS_STATUS='ECD102'";
				RDPUtil.updateData(updateStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if ((mapOrder.get("ORDER_APPRAISE_TIME") == null || "".equals(mapOrder.get("ORDER_APPRAISE_TIME")))
				&& updateParam.get("ORDER_APPRAISE_TIME") != null && !"".equals(updateParam.get("ORDER_APPRAISE_TIME"))) {
			sendSingle = new HashMap<String, String>();
			sendSingle.put("notify_no", "ORDER_APPRAISE");
			sendSingle.put("customer_id", mapOrder.get("STORE_ID"));
			sendSingle.put("status_msg", "客户已评价");
			sendList.add(sendSingle);
		}

		// 通知开关
		String orderFlag = RDPUtil.getSysConfig("rdp.notify.order");// 确认订单是否发送推送
		boolean flag = false;
		if ("2".equals(orderFlag)) {
			flag = false;
		} else {
			flag = true;
		}

		try {
			if (flag && sendList != null && sendList.size() > 0) {
				for (Map<String, String> sendMap : sendList) {
					Map<String, Object> mapParam = new HashMap<String, Object>();
					mapParam.put("notify_id", sendMap.get("notify_no"));
					mapParam.put("customerId", sendMap.get("customer_id"));
					mapParam.put("notifyStatus", sendMap.get("status_msg"));
					// Every notice shares the same order ID, order number and current time as its
					// replacement values.
					mapParam.put("replaceParam", replaceParam);
					mapParam.put("method", "sendNotifyToSingle");
					Map<String, String> notifyParam = new HashMap<String, String>();
					notifyParam.put("MSG_CLASS", "0");
					mapParam.put("notifyParam", notifyParam);
					mapParam.put("msgClassName", "物流助手");

					RDPUtil.execBaseBizService("NotifyService", mapParam, true);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 根据id查询订单
	 *
	 * @param orderId
	 * @return
	 */
	public Map<String, String> getOrderInfoById(String orderId) {
		// Uses a separate mapper query and, unlike getOrderInfo, does not fall back to the order
		// number.
		return orderDataMapper.queryOrderById(orderId);
	}

	/**
	 * 根据storeId查询物流信息
	 *
	 * @param storeId
	 * @return
	 */
	public Map<String, String> getLogisticsDetail(String storeId) {
		return orderDataMapper.getLogisticsDetail(storeId);
	}

	/**
	 * Passes the caller's map straight to the mapper query.
	 */
	public Map<String, String> getStoreInfoByOrder(Map<String, String> param) {
		return orderDataMapper.getStoreInfoByOrder(param);
	}

	private void updateCashVouche(Order order, String orderId) {

		// Vouchers used by this order. An empty or missing list skips the call, and errors from
		// the biz service are passed on to the caller.
		List<String> customerCashvoucheIDS = (List) order.getMap().get("CUSTOMER_CASHVOUCHE_IDS");
		if (CollectionUtils.isEmpty(customerCashvoucheIDS)) {
			return;
		}

		try {
			Map<String, Object> updateParamMap = new HashMap<String, Object>();
			updateParamMap.put("customerID", order.getCustomerId());
			updateParamMap.put("CUSTOMER_CASHVOUCHE_IDS", customerCashvoucheIDS);
			updateParamMap.put("ORDER_ID", orderId);
			RDPUtil.execBaseBizService("cashVoucheBizService", "updateCashUseRecord", updateParamMap);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * 根据订单获取商品销售信息
	 *
	 * @param param
	 * @return
	 */
	public List<Map<String, String>> getCargoSaleNum(Map<String, String> param) {
		// Passes the caller's map straight to the mapper's sale-count query.
		return orderDataMapper.getCargoSaleNum(param);
	}
}
