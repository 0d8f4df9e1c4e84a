/*
 * Runs the cart operation named by the method parameter against the cart store reached through the
 * CartsDataService bean, keyed by cookie value and order type. list, listSel and tpListSel fill
 * the list entry; the chain starting at getOrders then picks at most one more operation. getOrders
 * builds an Orders object from the whole cart and marks which lines are chosen. It calculates the
 * orders, passes the order objects to RDPRuleService, then calculates them again.
 */
package com.sylanix.ecservice.carts.service;

import com.sylanix.ecservice.carts.entity.ECCartsInfo;
import com.sylanix.ecservice.common.ECContext;
import com.sylanix.ecservice.common.base.ECCustomerBean;
import com.sylanix.ecservice.common.entity.CustomerInfo;
import com.sylanix.ecservice.common.service.BaseBusinessService;
import com.sylanix.ecservice.drools.Orders;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.drools.entity.BaseRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service("CartsBizService")
public class CartsBizService extends BaseBusinessService {
	@Override
	protected Map<String, Object> process(Map<String, Object> paramMap) {

		Map<String, Object> mapReturn = new HashMap<String, Object>();
		mapReturn.put("RESULT", "1");

		String   cookieValue    = (String) paramMap.get("COOKIE_VALUE");
		String	cargoId    = (String) paramMap.get("CARGO_ID");
		String	cargo_ids    = (String) paramMap.get("CARGO_IDS");
		String	promotionId    = (String) paramMap.get("PROMOTION_ID");
		String wid = (String)paramMap.get("wid");
		
		// 1 is passed as the fallback to StringUtil.toInt, and the add branches use this value for
		// tokens that carry no quantity of their own.
		int		quantity	= StringUtil.toInt((String) paramMap.get("QUANTITY"), 1);

		String		orderType	= (String) paramMap.get("ORDER_TYPE");

		// Calls without ORDER_TYPE all use ECR601, so they reach the same cart.
		if (StringUtil.isEmpty(orderType)) {
			orderType = "ECR601";
		} 

		CartsDataService cartsDataService = (CartsDataService) ECContext.getContext().getBean("CartsDataService");

		String		operate	= (String) paramMap.get("method");

		// These three checks are separate ifs, so they run independently of the else-if chain
		// below. For them the chain matches nothing, and the map holding list is returned at the
		// end.
		if ("list".equals(operate)) {
			List<Map<String, Object>>	lisCargo = cartsDataService.getCartsDataList(cookieValue, orderType,wid);

			mapReturn.put("list", lisCargo);
			executeRule(lisCargo, cookieValue,(String)paramMap.get("wid"));
		} 
		if ("listSel".equals(operate)) {
			List<Map<String, Object>>	lisCargo = cartsDataService.getCartsDataList(cookieValue, orderType, cargoId,wid);

			mapReturn.put("list", lisCargo);
			executeRule(lisCargo, cookieValue,(String)paramMap.get("wid"));
		} 
		// 第三方订单：按传入的商品明细（CARGO_ID、QUANTITY）取货品信息
		if ("tpListSel".equals(operate)) {
			List<Map<String, Object>>	lisCargo = cartsDataService.getCargosByCarts(cookieValue, (List<Map<String, Object>>) paramMap.get("TP_lisCargos"), wid);

			mapReturn.put("list", lisCargo);
		} 

		// The order list goes under list and the getOrdersMap fields are merged at the top level,
		// where any key of the same name, RESULT included, is overwritten.
		if ("getOrders".equals(operate)) {
			this.getMapParam(paramMap, "PROMOTION_PARAMS");

			Orders orders = getOrders(wid,cookieValue, orderType, cargo_ids);

			mapReturn.put("list", orders.getLisOrderMap());
			mapReturn.putAll(orders.getOrdersMap());
		} else if ("add".equals(operate)) {
			List<String> lisCargoIds = StringUtil.split(cargoId);
			String		purchaseSource	= (String) paramMap.get("PURCHASE_SOURCE");

			if (StringUtil.isEmpty(purchaseSource)) {
				purchaseSource = "CARGO_XQ";
			} 

			// A token may carry its own quantity after a hyphen: C1-3 adds C1 with quantity 3,
			// while C2 uses the shared quantity. Only the first two parts are read, and the second
			// is parsed by StringUtil.toInt with the shared quantity as fallback.
			for (String cargoIds : lisCargoIds) {
				int		nQuantity	= quantity;

				String[] strCargoIds = cargoIds.split("-");
				if (strCargoIds.length >= 2) {
					cargoIds = strCargoIds[0];
					nQuantity = StringUtil.toInt(strCargoIds[1], quantity);
				} 

				// 2. 执行业务逻辑				
				cartsDataService.add(cookieValue, orderType, cargoIds, nQuantity, promotionId,wid, purchaseSource);
			}

			return mapReturn;
		} else if ("addPurchase".equals(operate)) {
			// Uses the same token handling as add, with BIZ_ID passed along for every cargo.
			String bizId = (String) paramMap.get("BIZ_ID");			
			List<String> lisCargoIds = StringUtil.split(cargoId);
			String		purchaseSource	= (String) paramMap.get("PURCHASE_SOURCE");

			if (StringUtil.isEmpty(purchaseSource)) {
				purchaseSource = "CARGO_XQ";
			} 

			for (String cargoIds : lisCargoIds) {
				int		nQuantity	= quantity;

				String[] strCargoIds = cargoIds.split("-");
				if (strCargoIds.length >= 2) {
					cargoIds = strCargoIds[0];
					nQuantity = StringUtil.toInt(strCargoIds[1], quantity);
				} 

				// 2. 执行业务逻辑				
				cartsDataService.addPurchase(cookieValue, orderType, cargoIds, bizId, nQuantity, promotionId, wid,purchaseSource);
			}

			return mapReturn;
		} else if ("setQuantity".equals(operate)) {
			cartsDataService.setQuantity(cookieValue, orderType, cargoId, quantity);
		} else if ("setQuantitys".equals(operate)) {

			List<Map<String, String>>		lisQuantity	= this.getListParam(paramMap, "CARGO_QUANTITYS");

			// A missing or empty CARGO_QUANTITYS list is reported through RDPUtil.messageBox. Each
			// item then sets the quantity of its own CARGO_ID, with 1 as the fallback.
			if ((lisQuantity == null) || (lisQuantity.size() < 1)) {
				RDPUtil.messageBox("cargo quantitys is empty");
			} 

			// "CARGO_QUANTITYS": 
			//	    [{
			//		"CARGO_ID": null,
			//		"QUANTITY": null
			//	    }]

			for (Map<String, String> mapQuantity : lisQuantity) {
				int		theQuantity	= StringUtil.toInt(mapQuantity.get("QUANTITY"), 1);

				cartsDataService.setQuantity(cookieValue, orderType, mapQuantity.get("CARGO_ID"), theQuantity);
			}

			return mapReturn;
		}
		else if ("setPromotionChoose".equals(operate)) {
			String bizId = (String) paramMap.get("BIZ_ID");
			String childId = (String) paramMap.get("CHILD_ID");
			cartsDataService.setPromotionChoose(cookieValue, orderType, bizId, promotionId, childId);
		} else if ("getPromotionChoose".equals(operate)) {
			Map<String, List<String>>	mapPromotionChoose	= cartsDataService.getPromotionChoose(cookieValue, orderType);

			mapReturn.put("promotionChoose", mapPromotionChoose);
		} else if ("delete".equals(operate)) {
			// CARGO_ID may hold several ids, and each is deleted separately.
			List<String>	lisBizID = StringUtil.split(cargoId);

			for (String theBizID : lisBizID) {
				cartsDataService.delete(cookieValue, orderType, theBizID);
			}

			return mapReturn;
		} else if ("clear".equals(operate)) {

			cartsDataService.clear(cookieValue, orderType);
		} else if ("mergeCarts".equals(operate)) {  //合并购物车
			// Each source entry is added to the target under its own CARTS_ID, so a target entry
			// with the same id is replaced, store grouping applies and matching promotion choices
			// are cleared. If either cart is absent, nothing is merged.
			ECCartsInfo  srcCarts = (ECCartsInfo) paramMap.get("CARTS_SRC");
			ECCartsInfo  targetCarts = (ECCartsInfo) paramMap.get("CARTS_TARGET");

			if ((srcCarts == null) || (targetCarts == null)) {
				return mapReturn;
			}  
			List<Map<String,Object>>	lisCartsData = srcCarts.getCartsDataList();

			for (Map<String,Object> cartsData: lisCartsData) {
				targetCarts.add((String) cartsData.get("CARTS_ID"), cartsData);
			}

			return mapReturn;
		} 

		return mapReturn;
	}
	/**
	 * 执行规则（当前为空实现）
	 *
	 * @param lisCargo
	 * @param cookieValue
	 * @param wid
	 */
	private void executeRule(List<Map<String, Object>> lisCargo,String cookieValue, String wid) {

	}
	/**
	 * Builds orders from the full cart whatever cargoIds holds; cargoIds only decides which lines
	 * are marked chosen.
	 */
	private Orders getOrders(String wid, String cookieValue, String orderType, String cargoIds) {

		CustomerInfo customerInfo = ECCustomerBean.getCustomerCache(cookieValue);

		StringUtil.getNowTime();
		CartsDataService	cartsDataService	= (CartsDataService) ECContext.getContext().getBean("CartsDataService");
		List<Map<String, Object>> lisCargo = cartsDataService.getCartsDataList(cookieValue, orderType, wid);

		// An empty cart yields an Orders with no promotion choices and no lines, and the rule
		// service is skipped.
		if ((lisCargo == null) || (lisCargo.size() < 1)) {
			return new Orders(orderType, null, null);
		} 

		//执行规则
		executeRule(lisCargo, cookieValue, wid);

		// 获取客户选择的促销
		Map<String, List<String>> mapPromotionChoose = cartsDataService.getPromotionChoose(cookieValue, orderType);
		Orders orders = new Orders(orderType, null, mapPromotionChoose);
		
		// 设置是否选中商品
		for (Map mapCargo: lisCargo) {
			// Every line starts as D00001 and becomes D00002 when cargoIds names its store and
			// cargo as a comma-separated storeId:cargoId pair, or when cargoIds is empty. Example:
			// with S1:C1,S2:C9, a line with STORE_ID S1 and CARGO_ID C1 becomes D00002, and one
			// with S1 and C2 stays D00001. A token whose colon is missing or first keeps storeId
			// and cargoId from the token before it.
			mapCargo.put("IS_CHOSED", "D00001");
			if (!StringUtil.isEmpty(cargoIds)) {
				cargoIds = cargoIds.trim();
				String[] str = cargoIds.split(",");
				String storeId = "";
				String cargoId = "";
				for (int i = 0; i < str.length; i++) {
					int nIndex = str[i].indexOf(":");
					if (nIndex > 0) {
						storeId = str[i].substring(0, nIndex);
						cargoId = str[i].substring(nIndex + 1);
					}
					if (mapCargo.get("STORE_ID").equals(storeId) && mapCargo.get("CARGO_ID").equals(cargoId)) {
						mapCargo.put("IS_CHOSED", "D00002");
					}
				}
			} else {
				mapCargo.put("IS_CHOSED", "D00002");
			}

			// The customer's service area is copied onto each line, and addCargo also receives the
			// customer's extra info.
			mapCargo.put("SERVICE_AREA_ID", customerInfo.getServiceAreaId());
			orders.addCargo(mapCargo, customerInfo.getExtInfo());
		}

		// 计算规则
		orders.calOrder();

		// The rule service receives the calculated order objects as fact together with the
		// customer. calOrder then runs again so the returned orders are recalculated over the
		// facts as that service left them.
		Map<String, Object> mapRuleFact = new HashMap<String, Object>();
		List<BaseRule> lisBaseRule = new ArrayList<BaseRule>();
		lisBaseRule.addAll(orders.getLisOrder());
		mapRuleFact.put("fact", lisBaseRule);
		mapRuleFact.put("customer", customerInfo);
		RDPUtil.execBaseBizService("RDPRuleService", mapRuleFact);

		orders.calOrder();

		return orders;
	}
}
