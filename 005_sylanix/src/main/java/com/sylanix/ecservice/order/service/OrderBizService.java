/*
 * Builds, prices and saves shop orders from a customer's cart through a two-step "confirm" then
 * "submit" flow chosen by the request's "method" value. Both steps call getOrders, which loads the
 * cart rows and marks the chosen ones, attaches service packages and runs Orders.calOrder. It then
 * adds logistics fees, applies cash vouchers, runs the rule service and recalculates. Confirm
 * returns the split orders with service-package totals and, for a single ECR301 order, pickup
 * stores. Submit stores the request in the customer's extended info, stamps identity and customer,
 * store and group-buy values on each order, saves them, and deletes the cart rows on success.
 */
package com.sylanix.ecservice.order.service;

import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.ecservice.common.base.ECCustomerBean;
import com.sylanix.ecservice.common.entity.CustomerInfo;
import com.sylanix.ecservice.drools.Cargo;
import com.sylanix.ecservice.drools.Order;
import com.sylanix.ecservice.drools.Orders;
import com.sylanix.ecservice.drools.Stock;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.drools.entity.BaseRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Needed because values taken from the untyped request, cart and service maps are cast to generic
 * maps and lists throughout.
 */
@SuppressWarnings("unchecked")
@Service("OrderBizService")
public class OrderBizService extends ECBaseBean implements RDPBaseBizService {
    private static final Logger LOG = Logger.getLogger(OrderBizService.class);

    /**
     * Returns RESULT "1" by default; a "method" other than confirm or submit gets only that value
     * back, after the login check.
     */
    public Map<String, Object> execute(Map<String, Object> map) {
	Map<String, Object> mapReturn = new HashMap<String, Object>();
	mapReturn.put("RESULT", "1");
	String cookieValue = (String) map.get("COOKIE_VALUE"); // 用户cookie
							       // (session)

	String cargoIds = (String) map.get("CARGO_IDS"); // 购物车ID

	String orderType = (String) map.get("ORDER_TYPE"); // 订单类型

	String promotionId = (String) map.get("PROMOTION_ID"); // 选中的促销信息

	String tgMain_OrderId = (String) map.get("TGMAIN_ORDERID"); // 团购ID

	String wid = (String) map.get("wid"); // wid
	String cashVoucheIDS = (String) map.get("CASH_VOUCHE_IDS");

	// A missing ORDER_TYPE falls back to ECR601, and that value is also passed to the cart service
	// and stamped onto submitted orders.
	if (StringUtil.isEmpty(orderType)) { // 默认订单类型
	    orderType = "ECR601";
	}

	// Runs before either branch, so the customer cache lookups below rely on a logged-in cookie.
	checkLoginToException(cookieValue);

	Map<String, Object> orderParams = getMapParam(map, "ORDER_PARAMS"); // 订单参数

	String method = (String) map.get("method"); // 流程标志：confirm为确认订单流程，submit为提交订单流程
	// Confirm goes through getOrders without the on-sale and stock checks, which getOrders applies
	// only when method is "submit".
	if ("confirm".equals(method)) { // 确认订单
	    Orders orders = getOrders(wid, cookieValue, cargoIds, orderType,
		    orderParams, method, cashVoucheIDS, promotionId);

	    // 组装订单拆分后的信息
	    List<Map<String, Object>> lisOrder = orders.getLisOrderMap();
	    mapReturn.put("list", lisOrder);
	    // Top-level totals such as ORDER_AMOUNT come from the Orders map and may be overwritten
	    // below when service packages are chosen.
	    mapReturn.putAll(orders.getOrdersMap());
	    // 服务包
	    String orderServiceIds = (String) map.get("ORDER_SERVICE_IDS");
	    // Service package ids are comma-separated and each is looked up on its own; an empty or
	    // missing detail adds nothing and an unparsable amount counts as 0.
	    if (StringUtil.isNotEmpty(orderServiceIds)) {
		String ids[] = orderServiceIds.split(",");
		int orderServiceAmount = 0;
		for (String id : ids) {
		    // 根据id获取服务包详情
		    Map<String, Object> paramMap = new HashMap<String, Object>();
		    paramMap.put("method", "getOrderServiceDetailInfo");
		    paramMap.put("id", id);
		    Map<String, Object> orderServiceDetailMap = RDPUtil
			    .execBaseBizService("StoreProviderService",
				    paramMap);
		    Map<String, Object> serviceDetail = (Map<String, Object>) orderServiceDetailMap
			    .get("list");
		    if (serviceDetail != null && serviceDetail.size() > 0) {
			// 累加服务包总金额
			int amount = StringUtil.toInt(serviceDetail
				.get("ORDER_SERVICE_AMOUNT"), 0);
			orderServiceAmount += amount;
		    }
		}
		mapReturn.put("ORDER_SERVICE_AMOUNT", orderServiceAmount + "");
		// Example: ORDER_AMOUNT "100.5" with packages of 20 and 30 gives 150.5, stored back with
		// two decimals.
		double orderAmount = StringUtil.toDouble((String) mapReturn
			.get("ORDER_AMOUNT"), 0) + orderServiceAmount;
		mapReturn.put("ORDER_AMOUNT", StringUtil.toDoubleNoE(
			orderAmount, 2));
	    }

	    // 自提订单返回自提点信息
	    if ((orders.getLisOrder().size() == 1)) {
		// Any exception in the store lookup is caught and dropped, so confirm then returns without
		// selfDeliveryList.
		try {
		    String deliveryType = orders.getLisOrder().get(0)
			    .getDeliveryType();
		    if ("ECR301".equals(deliveryType)) {
			Map<String, Object> serviceStoreParam = new HashMap<String, Object>();
			CustomerInfo customerInfo = ECCustomerBean
				.getCustomerCache(cookieValue);
			String cityCode = orders.getLisOrder().get(0)
				.getCityCode();
			// A CITY_CODE in the customer's extended info takes precedence over the order's own
			// city code.
			if (customerInfo.getExtInfo() != null && StringUtil.isNotEmpty(customerInfo.getExtInfo().get("CITY_CODE"))){
			    cityCode = customerInfo.getExtInfo().get("CITY_CODE");
			}
			
			serviceStoreParam.put("CITY_CODE", cityCode);
			List<Map<String, Object>> orderCargos = new ArrayList<Map<String, Object>>();
			for (Cargo cargo : orders.getLisOrder().get(0)
				.getLisCargo()) {
			    // Cargos with IS_GIFTS "D00002" are not sent to the store lookup, so only bought
			    // items and their quantities are checked.
			    if ("D00002".equals(cargo.getValue("IS_GIFTS")))
				continue;
			    Map<String, Object> mapCargoQuantity = new HashMap<String, Object>();
			    mapCargoQuantity.put("CARGO_ID", cargo
				    .getValue("CARGO_ID"));
			    mapCargoQuantity.put("QUANTITY", cargo
				    .getValue("QUANTITY"));
			    orderCargos.add(mapCargoQuantity);
			}
			serviceStoreParam.put("ORDER_CARGOS", orderCargos);
			Map<String, Object> mapSelfDelivery = RDPUtil
				.execBaseBizService("StoreProviderService",
					"getDeliveryServiceStore",
					serviceStoreParam);
			mapReturn.put("selfDeliveryList", mapSelfDelivery
				.get("list"));
			// Returns early with the pickup list; the final return gives the same map when no
			// pickup lookup was done.
			return mapReturn;
		    }
		} catch (Exception e) {
		}
	    }

	} else if ("submit".equals(method)) { // 确认->提交订单
	    // Collects each new order id followed by a comma, e.g. "id1,id2,", and returns it as
	    // ORDER_IDS.
	    String strOrderIds = ""; // 生成的订单id列表
	    // 获取用户信息
	    CustomerInfo customerInfo = ECCustomerBean
		    .getCustomerCache(cookieValue);
	    // 将请求参数保存到用户扩展信息
	    Map<String, Object> mapCustomerExt = new HashMap<String, Object>();
	    // Extended info goes in first and the request second, so request values replace stored
	    // ones with the same key; "method" is then set last so the customer service sees
	    // updateCustomerExtInfo, not "submit".
	    mapCustomerExt.putAll(customerInfo.getExtInfo());
	    mapCustomerExt.putAll(map);
	    mapCustomerExt.put("method", "updateCustomerExtInfo");
	    RDPUtil.execBaseBizService("customerService", mapCustomerExt);
	    // 重新计算订单信息
	    Orders orders = getOrders(wid, cookieValue, cargoIds, orderType,
		    orderParams, method, cashVoucheIDS, promotionId);
	    // Recomputes the orders with method "submit", so on-sale and stock checks run again at
	    // this point; an empty result is reported through RDPUtil.exception.
	    if (orders == null || orders.getLisOrder() == null
		    || orders.getLisOrder().size() < 1) {
		RDPUtil.exception("order calculate fail");
	    }

	    // Every split order gets a fresh id and the resolved order type before saving.
	    for (Order order : orders.getLisOrder()) {
		order.setId(StringUtil.getUuid32());
		strOrderIds += order.getId() + ",";
		order.setOrderType(orderType);
		String customerName = customerInfo.getCustomerNickName();
		// A nickname equal to the text "null" is treated like an empty one.
		if (StringUtil.isNotEmpty(customerName)
			&& !("null".equals(customerName))) {
		    customerName = customerInfo.getCustomerNickName() + "-";
		} else {
		    customerName = "";
		}
		// Example: store "S", nickname "Tom" and date D give "S-Tom-D"; with no nickname it
		// becomes "S-D".
		String orderName = customerName + StringUtil.getNowDate();
		if (StringUtil.isNotEmpty(order.getStoreName())) {
		    orderName = order.getStoreName() + "-" + orderName;
		}
		order.getMap().put("ORDER_NAME", orderName);
		// 保存个人属性信息
		order.setValue("CUSTOMER_NICKNAME", customerInfo
			.getCustomerNickName());
		order.setValue("CUSTOMER_PROVINCE_CODE", customerInfo
			.getProvinceCode());
		order.setValue("CUSTOMER_CITY_CODE", customerInfo.getCityCode());
		order.setValue("CUSTOMER_TYPE", customerInfo.getCustomerType());
		order.setValue("CUSTOMER_LEVEL", customerInfo.getCustomerLevel());
		order.setValue("CLIENT_TYPE", customerInfo.getClientType());
		// 保存供应商属性信息
		order.setValue("STORE_PROVINCE_CODE", order.getStore()
			.getProvinceCode());
		order.setValue("STORE_CITY_CODE", order.getStore().getCityCode());
		order.setValue("STORE_LEVEL", order.getStore().getStoreLevel());
		order.setValue("STORE_TYPE", order.getStore().getStoreType());
		// 保存促销属性信息
		// 选中的促销信息
		order.setValue("PROMOTION_ID", promotionId);

		// 团购信息
		order.setValue("TGMAIN_ORDERID", tgMain_OrderId);

		// 团购默认状态
		order.setValue("TG_STATUS", "DV0101");

		// getSeqVal is called inside the loop, so when no group-buy id was passed each split order
		// gets its own new main group-buy id.
		if (StringUtil.isEmpty(tgMain_OrderId)) {
		    // 生成新的团购单
		    order.setValue("TGMAIN_ORDERID", RDPUtil
			    .getSeqVal("EC_PROMOTION_TG"));
		    order.setValue("TG_ISMAIN", "D00002");// 是主单 ,
		} else {
		    // 参与他人团购
		    order.setValue("TG_ISMAIN", "D00001");// 不是主单 ,
		}

	    }
	    // 保存订单
	    Map<String, Object> mapOrders = new HashMap<String, Object>();
	    mapOrders.put("orders", orders);
	    mapOrders.put("COOKIE_VALUE", cookieValue);
	    // The whole Orders object and the cookie are handed to OrderSaveService in one call.
	    Map<String, Object> mapSave = RDPUtil.execBaseBizService(
		    "OrderSaveService", mapOrders, true);
	    // The cart is cleared only when the save reports RESULT "1"; LINK_ORDER_ID repeats the
	    // ORDER_ID the save returned.
	    if ("1".equals(mapSave.get("RESULT"))) {
		mapReturn.putAll(mapSave);
		mapReturn.put("LINK_ORDER_ID", mapSave.get("ORDER_ID"));
		mapReturn.put("ORDER_IDS", strOrderIds);
		// 执行成功，删除购物车
		Map<String, Object> mapCarts = new HashMap<String, Object>();
		mapCarts.put("COOKIE_VALUE", cookieValue);
		// The same "storeId:cargoId" list used to build the orders selects which cart rows are
		// deleted.
		mapCarts.put("CARGO_ID", cargoIds);
		mapCarts.put("ORDER_TYPE", orderType);
		mapCarts.put("method", "delete");
		RDPUtil.execBaseBizService("CartsBizService", mapCarts);
	    }
	    return mapReturn;
	}

	return mapReturn;
    }

    // 取得订单信息
    private Orders getOrders(String wid, String cookieValue, String cargoIds,
	    String orderType, Map<String, Object> orderParams, String method,
	    String cashVoucheIDS, String promotionId) {
	// 获取用户信息
	CustomerInfo customerInfo = ECCustomerBean
		.getCustomerCache(cookieValue);
	// 获取当前时间
	String nowTime = StringUtil.getNowTime();

	// 获取购物车信息
	Map<String, Object> mapParam = new HashMap<String, Object>();
	// getOrders drives both flows: it lists the cart rows for the chosen cargo ids and order type,
	// builds Orders from them and prices them in several passes, with calOrder run after service
	// packages, after vouchers when some are chosen, and after the rule service.
	mapParam.put("method", "listSel");
	mapParam.put("CARGO_ID", cargoIds);
	mapParam.put("COOKIE_VALUE", cookieValue);
	mapParam.put("ORDER_TYPE", orderType);
	mapParam.put("wid", wid);
	Map<String, Object> mapCargoReturn = null;
	Map<String, List<String>> mapPromotionChoose = null;
	// If the cart listing succeeds but the promotion choice call fails, the error is only logged
	// and Orders is built with a null promotion choice; a failed cart listing is rethrown.
	try {
	    mapCargoReturn = RDPUtil.execBaseBizService("CartsBizService",
		    mapParam);
	    mapPromotionChoose = (Map<String, List<String>>) RDPUtil
		    .execBaseBizService("CartsBizService", "getPromotionChoose",
			    mapParam).get("promotionChoose");
	} catch (Exception e) {
	    LOG.error("load cart items fail", e);
	    if (mapCargoReturn == null) {
		throw new RuntimeException(e);
	    }
	}

	List<Map<String, String>> lisCargo = (List<Map<String, String>>) mapCargoReturn
		.get("list");
	if (lisCargo == null || lisCargo.size() < 1) {
	    RDPUtil.exception("There is no such item in the shopping cart"); // 在购物车中无此项
	}
	// 创建订单
	Orders orders = new Orders(orderType, orderParams, mapPromotionChoose);
	// Each row starts unchosen (IS_CHOSED D00001) and becomes D00002 when its STORE_ID and
	// CARGO_ID match an entry in cargoIds. Example: "s1:c1,s2:c2" chooses the row with s2 and c2.
	// An entry without a colon after its first character keeps the previous entry's store and
	// cargo ids. An empty cargoIds chooses every row.
	for (Map mapCargo : lisCargo) {
	    // 判断当前商品是否在cargoIds中被选中，默认为【未选中】
	    mapCargo.put("IS_CHOSED", "D00001");
	    if (!StringUtil.isEmpty(cargoIds)) {
		cargoIds = cargoIds.trim();
		String str[] = cargoIds.split(",");
		int nIndex = 0;
		String storeId = "";
		String cargoId = "";
		for (int i = 0; i < str.length; i++) {
		    nIndex = str[i].indexOf(":");
		    if (nIndex > 0) {
			storeId = str[i].substring(0, nIndex);
			cargoId = str[i].substring(nIndex + 1);
		    }
		    if (mapCargo.get("STORE_ID").equals(storeId)
			    && mapCargo.get("CARGO_ID").equals(cargoId)) {
			mapCargo.put("IS_CHOSED", "D00002");
		    }
		}
	    } else {
		mapCargo.put("IS_CHOSED", "D00002");
	    }

	    // All rows share one timestamp, so create and submit times are equal for this calculation.
	    mapCargo.put("ORDER_CREATE_TIME", nowTime);
	    mapCargo.put("ORDER_SUBMIT_TIME", nowTime);
	    mapCargo.put("SERVICE_AREA_ID", customerInfo.getServiceAreaId());

	    // On submit each row must have IS_ON_SALE "D00002" and a quantity the stock allows; a
	    // missing or bad QUANTITY is checked as 1.
	    if ("submit".equals(method)) {
		// 校验商品是否上架，以及购买数量是否超出库存可购买量
		Stock stock = (Stock) mapCargo.get("Stock");
		if (!"D00002".equals(mapCargo.get("IS_ON_SALE"))) {
		    RDPUtil.exception("not on the shelves of goods");
		}
		if (!stock.canBuy(StringUtil.toInt(mapCargo.get("QUANTITY"), 1))) {
		    RDPUtil.exception("Purchase more than the remaining number");
		}
	    }

	    orders.addCargo(mapCargo, customerInfo.getExtInfo());
	}

	// 增加服务包信息
	if (orderParams != null) {

	    // Only keys containing "orderService" are read, and the rest of the key is the store id,
	    // e.g. "orderService123" gives "123". Its ORDER_SERVICE_LPBZ value is itself a JSON string
	    // holding packingId and pCardId.
	    JSONObject orderArray = JSONObject.fromObject(orderParams);
	    Iterator it = orderArray.keys();
	    // Both containers are created once before the loop, so every addOrderService call receives
	    // this same map instance, rewritten per key, and the list keeps details from all earlier
	    // keys.
	    Map<String, Object> orderServiceMap = new HashMap<String, Object>();
	    List<Map<String, Object>> orderServiceList = new ArrayList<Map<String, Object>>();
	    while (it.hasNext()) {
		String key = (String) it.next();
		if (key.contains("orderService")) {
		    Map orderService = (Map) orderArray.get(key);
		    String storeId = key.replace("orderService", "").trim();
		    orderServiceMap.put("STORE_ID", storeId);
		    orderServiceMap.put("ORDER_SERVICE_DESC", orderService
			    .get("ORDER_SERVICE_LPBZ"));
		    String str = (String) orderService.get("ORDER_SERVICE_LPBZ");
		    JSONObject orderMap = JSONObject.fromObject(str);

		    List<String> orderServiceIdsList = new ArrayList<String>();
		    if (orderServiceMap != null && orderServiceMap.size() > 0) {
			// 根据id获取服务包详情
			Map<String, Object> paramMap = new HashMap<String, Object>();
			Map<String, Object> serviceDetail = new HashMap<String, Object>();
			// One parameter map serves both lookups; the id is replaced before the second call.
			paramMap.put("method", "getOrderServiceDetailInfo");
			String packingId = (String) orderMap.get("packingId");
			String pCardId = (String) orderMap.get("pCardId");
			if (StringUtil.isNotEmpty(packingId)) {
			    paramMap.put("id", packingId);
			    Map<String, Object> orderServiceDetailMap = RDPUtil
				    .execBaseBizService("StoreProviderService",
					    paramMap);
			    serviceDetail = (Map<String, Object>) orderServiceDetailMap
				    .get("list");
			    if (serviceDetail != null && serviceDetail.size() > 0) {
				serviceDetail.put("STORE_ID", storeId);
				orderServiceIdsList.add(packingId);
				orderServiceList.add(serviceDetail);
			    }
			}

			if (StringUtil.isNotEmpty(pCardId)) {

			    paramMap.put("id", pCardId);
			    Map<String, Object> orderServiceDetailMap = RDPUtil
				    .execBaseBizService("StoreProviderService",
					    paramMap);
			    serviceDetail = (Map<String, Object>) orderServiceDetailMap
				    .get("list");
			    if (serviceDetail != null && serviceDetail.size() > 0) {
				serviceDetail.put("STORE_ID", storeId);
				orderServiceIdsList.add(pCardId);
				orderServiceList.add(serviceDetail);
			    }
			}

			// The list's text form with brackets removed, e.g. [p1, c2] becomes "p1, c2".
			orderServiceMap.put("ORDER_SERVICE_IDS",
				(orderServiceIdsList.toString())
					.replace("[", "").replace("]", "")
					.trim());
			orderServiceMap.put("CHOSED_ORDERSERVICE_LIST",
				orderServiceList);

		    }
		    orders.addOrderService(orderServiceMap);
		}
	    }
	}
	orders.calOrder();

	String deliveryType = "";
	// Only the first order's delivery type decides whether logistics fees are computed for all
	// orders.
	if (orders.getLisOrder() != null
		&& orders.getLisOrder().get(0) != null) {
	    deliveryType = orders.getLisOrder().get(0).getDeliveryType();
	}

	// 物流费计算
	if (!"ECR301".equals(deliveryType)) {
	    try {
		Map<String, Object> logisticsParam = new HashMap<String, Object>();
		logisticsParam.put("ORDERS", orders);
		Map<String, Object> logisticsReturn = RDPUtil
			.execBaseBizService("LogisticsDataService",
				logisticsParam);
		orders = (Orders) logisticsReturn.get("ORDERS");
	    } catch (Exception e) {
		LOG.error("logistics fee calculate fail", e);
		throw new RuntimeException(e);
	    }
	}

	// Vouchers are applied after logistics fees, so the store-level cap compares against the
	// amount calculated after those fees.
	relativeCashVouche(orders, cashVoucheIDS);

	// 将订单商品和订单一起放入规则引擎的事实中执行
	Map<String, Object> mapRuleFact = new HashMap<String, Object>();
	List<BaseRule> lisBaseRule = new ArrayList<BaseRule>();

	// The chosen promotion id is set on each order, and all cargos followed by all orders become
	// the rule engine's facts, with the customer passed beside them.
	for (Order order : orders.getLisOrder()) {

	    // 当前选中的促销Id放入订单属性中
	    if (StringUtil.isNotEmpty(promotionId)) {
		order.setPromotionId(promotionId);
	    }

	    lisBaseRule.addAll(order.getLisCargo());
	}
	lisBaseRule.addAll(orders.getLisOrder());

	mapRuleFact.put("fact", lisBaseRule); // 绑定事实参数
	mapRuleFact.put("customer", customerInfo);
	RDPUtil.execBaseBizService("RDPRuleService", mapRuleFact);
	// Recalculates so the totals reflect what the rules changed.
	orders.calOrder();

	return orders;
    }

    private void relativeCashVouche(Orders orders, String cashVoucheIDS) {
	/**
	 * 用户选择了代金券时，先将订单下商品的实际金额置为-1，
	 * 再获取并设置代金券信息，然后重新计算订单
	 * */
	if (StringUtils.isNotEmpty(cashVoucheIDS)) {
	    // Only when vouchers were chosen is every cargo's fact amount set to -1 before the voucher
	    // data is fetched.
	    for (Order order : orders.getLisOrder()) {
		for (Cargo cargo : order.getLisCargo()) {
		    cargo.setFactAmount((double) -1);
		}
	    }
	}
	// The instance returned by the voucher service is the one that gets the vouchers set up and is
	// recalculated.
	orders = getCashInfoForOrders(orders, cashVoucheIDS);
	setUpCashInfoToOrders(orders, cashVoucheIDS); // 根据订单指定的代金券信息设置代金券
	if (StringUtils.isNotEmpty(cashVoucheIDS)) {
	    orders.calOrder();
	}
    }

    /**
     * Asks cashVoucheBizService for the vouchers each order can use; a failure is only logged when
     * the customer chose no vouchers and rethrown otherwise.
     */
    private Orders getCashInfoForOrders(Orders orders, String cashVoucheIDS) {
	try {
	    Map<String, Object> cashParamMap = new HashMap<String, Object>();
	    cashParamMap.put("orders", orders);
	    Map<String, Object> cashReturn = RDPUtil.execBaseBizService(
		    "cashVoucheBizService", "getCashVouches", cashParamMap);
	    orders = (Orders) cashReturn.get("orders");
	    showLog(orders);
	} catch (Exception e) {
	    LOG.error("get cash vouches fail", e);
	    if (StringUtils.isNotEmpty(cashVoucheIDS)) {
		throw new RuntimeException(e);
	    }
	}
	return orders;
    }

    // 设置代金券信息
    private void setUpCashInfoToOrders(Orders orders, String cashVoucheIDS) {
	// Earlier voucher ids are removed from every order first, even when no voucher was chosen this
	// time.
	for (Order order : orders.getLisOrder()) {
	    order.getMap().remove("CUSTOMER_CASHVOUCHE_IDS");// 清除此订单用的代金券ID信息
	}

	if (StringUtils.isEmpty(cashVoucheIDS)) {
	    return;
	}

	LOG.debug("确认或者结算流程，用户选择的代金券信息：" + cashVoucheIDS);
	// Each chosen voucher goes to the first order that accepts it, so one voucher is applied to at
	// most one order.
	for (String orderCashID : cashVoucheIDS.split(",")) { // 遍历用户选择的代金券，格式为 商铺ID或商品ID:用户-代金券主键
	    FOR_ORDER_LOOP: for (Order order : orders.getLisOrder()) {
		if (this.setUpCashInfoToOrder(order, orderCashID))
		    break FOR_ORDER_LOOP;
	    }
	}
    }

    // 根据可用优惠券设置订单信息
    private boolean setUpCashInfoToOrder(Order order, String orderCashID) {
	// Returns true once the voucher is applied; the order's orderCashVoucheMap, filled by the
	// voucher service, maps a store or cargo id to the vouchers usable there.
	Map<String, List<Map<String, Object>>> orderCashMap = (Map<String, List<Map<String, Object>>>) order
		.getMap().get("orderCashVoucheMap");
	if (orderCashMap == null || orderCashMap.isEmpty())
	    return false; // 此订单没有可用优惠券

	// Example: "store9:cv42" gives the key "store9" and the customer voucher id "cv42".
	String[] orderCashIDs = orderCashID.split(":");
	String selectedStoreOrCargoId = orderCashIDs[0]; // 商品ID/订单商户ID
	String selectedCashId = orderCashIDs[1]; // 用户-代金券主键

	if (!orderCashMap.containsKey(selectedStoreOrCargoId))
	    return false; // 此订单没有可用优惠券

	Map<String, Object> cashMap = getCashByKey(orderCashMap
		.get(selectedStoreOrCargoId), selectedCashId);

	if (cashMap == null)
	    return false;

	// A store-level voucher is capped so 0.01 stays payable. Example: favorable 5, fact 30, value
	// 50 gives 34.99; value 20 gives 25.
	if (order.getStoreId().equals(selectedStoreOrCargoId)) { // 商户优惠券
	    if (Double.parseDouble((String) cashMap.get("CASHVOUCHE_VALUE")) >= order
		    .getFactAmount()) {
		// 代金券金额不小于实付金额时，保留0.01元
		order.setFavorableAmount(order.getFavorableAmount()
			+ order.getFactAmount() - 0.01);
	    } else {
		order.setFavorableAmount(order.getFavorableAmount()
			+ Double.parseDouble((String) cashMap
				.get("CASHVOUCHE_VALUE")));
	    }
	    this.addCashVoucheUsedRecord(order, cashMap);
	    LOG.debug("确认或提交流程，当前订单使用代金券为【订单级别】，代金券信息：商铺ID：" + selectedStoreOrCargoId
		    + " ，用户-代金券主键：" + selectedCashId);
	    return true;
	}

	// 商品级别优惠券
	for (Cargo cargo : order.getLisCargo()) {
	    if (cargo.getValue("CARGO_ID").equals(selectedStoreOrCargoId)) {
		order.setFavorableAmount(order.getFavorableAmount()
			+ Double.parseDouble((String) cashMap
				.get("CASHVOUCHE_VALUE")));
		this.addCashVoucheUsedRecord(order, cashMap);
		LOG.debug("确认或提交流程，当前订单使用代金券为【商品级别】，代金券信息：商品ID："
			+ selectedStoreOrCargoId + " ，" + " 用户-代金券主键："
			+ selectedCashId);
		return true;
	    }
	}
	return false;
    }

    // 填充当前订单用到的代金券信息
    private void addCashVoucheUsedRecord(Order order,
	    Map<String, Object> cashMap) {
	// The id list under CUSTOMER_CASHVOUCHE_IDS is created on first use and added to for each
	// further voucher.
	String id = (String) cashMap.get("CUSTOMER_CASHVOUCHE_ID");
	if (order.getMap().get("CUSTOMER_CASHVOUCHE_IDS") == null) {
	    List<String> list = new ArrayList<String>();
	    list.add(id);
	    order.getMap().put("CUSTOMER_CASHVOUCHE_IDS", list);
	} else {
	    ((List<String>) order.getMap().get("CUSTOMER_CASHVOUCHE_IDS"))
		    .add(id);
	}
    }

    // 根据key获取对应的cashMap
    private Map<String, Object> getCashByKey(
	    List<Map<String, Object>> orderCashList, String selectedCashId) {
	// Returns the first voucher with a matching customer voucher id, or null when there is none.
	for (Map<String, Object> map : orderCashList) {
	    if (map.get("CUSTOMER_CASHVOUCHE_ID").equals(selectedCashId)) {
		return map;
	    }
	}
	return null;
    }

    /**
     * Writes each order's store id and voucher maps to the debug log; it changes nothing.
     */
    private void showLog(Orders orders) {
	LOG.debug("订单服务：confirm或者submit流程，获取的订单促销信息展示----start");
	for (Order order : orders.getLisOrder()) {
	    LOG.debug("订单对应商铺ID：" + order.getStoreId() + " ， "
		    + "对应的代金券列表信息orderCashVoucheMap："
		    + order.getMap().get("orderCashVoucheMap"));
	    LOG.debug("订单根据代金券类型分类后的代金券列表信息："
		    + order.getMap().get("sortCashVoucheMap"));
	}
	LOG.debug("订单服务：confirm或者submit流程，获取的订单促销信息展示----end");
    }

}
