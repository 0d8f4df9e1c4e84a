/*
 * Groups cart items into one order per store, recomputes each order's money totals from its items,
 * and rolls all orders up into flat maps for the caller. addCargo sends each item map to the Order
 * whose store id matches, creating and seeding that Order on first sight, and merges extra values
 * from orderParams keyed by cart id or store id. addOrderService sets a store's service fee, and
 * calOrder then rebuilds every order's sums and orderAmount, so the fee only counts if it is set
 * before calOrder runs. getOrdersMap and getLisOrderMap read the fields that calOrder fills in.
 */
package com.sylanix.ecservice.drools;

import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.drools.entity.BaseRule;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;

public class Orders extends ECBaseRule {
	/**
	 * Holds one Order per distinct store id, in the order the stores were first seen; addCargo
	 * never adds a second Order for a store id it already holds.
	 */
	private List<Order> lisOrder = new ArrayList<Order>();
	/**
	 * Lookup table with several kinds of key: cart ids (extra item values), store ids (extra order
	 * values and the COUPON_ID chosen for that store) and "ECR609" (extra entries copied into the
	 * summary map). It may be null, and every read checks for that.
	 */
	private Map<String, Object> orderParams = null;
	/**
	 * Passed unchanged to each Order created by addCargo.
	 */
	private Map<String, List<String>> mapPromotionChoose = null;
	/**
	 * Written as ORDER_TYPE into each new order's seed map.
	 */
	private String orderType = "ECR601";
	
	/**
	 * Leaves orderParams and mapPromotionChoose null, so no parameters are merged and new orders
	 * receive a null promotion choice map.
	 */
	public Orders() {
	}

	public Orders(String orderType,Map<String, Object> orderParams, Map<String, List<String>> mapPromotionChoose) {
		this.orderType = orderType;
		this.orderParams = orderParams;
		this.mapPromotionChoose = mapPromotionChoose;
	}

	public List<Order> getLisOrder() {
		return lisOrder;
	}

	/**
	 * Each order becomes its own toMap() entries, plus its item maps under "valueList" and its
	 * coupons under "couponList".
	 */
	public List<Map<String, Object>> getLisOrderMap() {
		List<Map<String, Object>> lisOrderMap = new ArrayList<Map<String, Object>>();
		for (Order order : this.lisOrder) {
			Map<String, Object>  mapOrder = new HashMap<String, Object>();
			List<Map<String, Object>> lisDetail = new ArrayList<Map<String, Object>>();
			for (BaseRule cargo : order.getLisCargo()) {
				Map<String, Object> mapCargo = cargo.toMap();
				lisDetail.add(mapCargo);
			}
			
			mapOrder.putAll(order.toMap());
			mapOrder.put("valueList", lisDetail);
			List<Map<String,String>> listCoupon = new ArrayList<Map<String,String>>();
			// A coupon is any entry in the order's map whose key starts with "COUPON_". The key
			// becomes COUPON_ID and the value becomes COUPON_NAME.
			Iterator<Map.Entry<String, String>> i = order.getMap().entrySet().iterator();
			while(i.hasNext()){
				Map.Entry<String, String> entry = i.next();
				if (entry.getKey().startsWith("COUPON_")){
					Map<String,String> mapCoupon = new HashMap<String,String>();
					mapCoupon.put("COUPON_ID", entry.getKey());
					mapCoupon.put("COUPON_NAME", entry.getValue());
					listCoupon.add(mapCoupon);
				}
			}
			mapOrder.put("couponList", listCoupon);
			lisOrderMap.add(mapOrder);
		}
		
		// Orders are sorted by STORE_TYPE, and a missing type counts as "", so those orders sort
		// first. Collections.sort is stable, so orders with the same type keep their insertion
		// order.
		Collections.sort(lisOrderMap,new Comparator<Map<String, Object>>(){

			@Override
			public int compare(Map<String, Object> arg0,
					Map<String, Object> arg1) {
				String storeType1 = (String) arg0.get("STORE_TYPE");
				String storeType2 = (String) arg1.get("STORE_TYPE");
				if (storeType1==null){
					storeType1 = "";
				}
				if (storeType2==null){
					storeType2 = "";
				}
				return storeType1.compareTo(storeType2);
			}
		});
		return lisOrderMap;
	}

	/**
	 * Sums every order's fields into strings and also builds ORDERS_CALPARAMS. That is a JSON
	 * object of low/high thresholds keyed by store id and by "storeId:cargoId". The method also
	 * writes the grand totals back onto each order.
	 */
	public Map<String, String> getOrdersMap() {
		Map<String, String> mapReturn = new HashMap<String, String>();
		mapReturn.put("ORDER_NUMBER", lisOrder.size()+"");
		double goodsWeight = 0;
		double purchaseAmount = 0;
		double marketAmount = 0;
		double shopAmount = 0;
		double shopAmount1 = 0;
		double shopAmount2 = 0;
		double shopAmount3 = 0;
		double goodsPoint = 0;
		double levelPoint = 0;
		double orderAmount1 = 0;
		double orderAmount2 = 0;
		double orderAmount3 = 0;
		int quantity = 0;
		double factAmount = 0;
		double favorableBase = 0;
		double favorableAmount = 0;
		double orderAmount = 0;
		double logisticsAmount = 0;
		double orderServiceAmount = 0;
		double orderParam11 = 0.0;
		double orderParam12 = 0.0;
		double orderParam13 = 0.0;
		double orderParam14 = 0.0;
		double orderParam15 = 0.0;
		
		JSONObject jClientCal = new JSONObject();

		for (Order order : this.lisOrder) {
			goodsWeight += order.getGoodsWeight();
			purchaseAmount += order.getPurchaseAmount();
			marketAmount += order.getMarketAmount();
			shopAmount += order.getShopAmount();
			shopAmount1 += toDouble(order.getShopAmount1()+0.0001);
			shopAmount2 += order.getShopAmount2();
			shopAmount3 += order.getShopAmount3();
			goodsPoint += order.getGoodsPoint();
			levelPoint += order.getLevelPoint();
			orderAmount1 += toDouble(order.getOrderAmount1()+0.0001);
			orderAmount2 += order.getOrderAmount2();
			orderAmount3 += order.getOrderAmount3();
			quantity += order.getQuantity();
			factAmount += order.getFactAmount();
			favorableBase += order.getFavorableBase();
			favorableAmount += order.getFavorableAmount();
			orderAmount += toDouble(order.getOrderAmount()+0.0001);
			logisticsAmount += order.getLogisticsAmount();
			orderServiceAmount += order.getOrderServiceAmount();
			// ORDER_PARAM11 to ORDER_PARAM15 are read as strings from each order's value map, with
			// 0.0 passed as the default.
			orderParam11 += StringUtil.toDouble(order.getValue("ORDER_PARAM11"), 0.0);
			orderParam12 += StringUtil.toDouble(order.getValue("ORDER_PARAM12"), 0.0);
			orderParam13 += StringUtil.toDouble(order.getValue("ORDER_PARAM13"), 0.0);
			orderParam14 += StringUtil.toDouble(order.getValue("ORDER_PARAM14"), 0.0);
			orderParam15 += StringUtil.toDouble(order.getValue("ORDER_PARAM15"), 0.0);
			JSONObject jOrder = new JSONObject();
			int nOrderLow = 0;
			// 999999999 marks an open upper bound.
			int nOrderHigh = 999999999;
			if (order.getPromotion()!=null && order.getPromotion() instanceof PromotionMJS){
				// Moves the full-reduction condition onto the order's whole favorable base.
				// Example: condition 100, order base 150 and promotion base 120 give low = 130.
				// The int cast drops any fraction.
				nOrderLow = (int)(((PromotionMJS)order.getPromotion()).getCondition() + order.getFavorableBase() - order.getFavorableBase(order.getPromotion()));
			}
			// The high bound comes from the recommended full-reduction promotion and is computed
			// the same way as the low bound.
			if (nOrderHigh==999999999 && order.getRecommPromotion()!=null && order.getRecommPromotion() instanceof PromotionMJS){
				nOrderHigh = (int)(((PromotionMJS)order.getRecommPromotion()).getCondition() + order.getFavorableBase() - order.getFavorableBase(order.getRecommPromotion()));
			}
			jOrder.put("low", nOrderLow);
			jOrder.put("high", nOrderHigh);
			// Keyed by store id, which is unique within lisOrder.
			jClientCal.put(order.getStoreId(), jOrder);
			for (Cargo cargo : order.getLisCargo()) {
				JSONObject jCargo = new JSONObject();
				int nCargoLow = 0;
				int nCargoHigh = 999999999;
				if (cargo.getPromotion()!=null && cargo.getPromotion() instanceof PromotionXSDZCargoCondition){
					String favorable = ((PromotionXSDZCargoCondition)cargo.getPromotion()).getFavorableType();
					// For ECP301 and ECP303, the bounds are pinned around the current quantity
					// (quantity 3 gives low 3, high 4). Any other type uses the promotion
					// condition as the low bound.
					if (favorable.equals("ECP301") || favorable.equals("ECP303")){
						nCargoLow = cargo.getQuantity();
						nCargoHigh = cargo.getQuantity() + 1;
					}else{
						nCargoLow = ((PromotionXSDZCargoCondition)cargo.getPromotion()).getPromotionCondition();
					}
				}
				// The high bound is taken from the recommended promotion only while it is still
				// the open-bound marker, so the pinned ECP301/ECP303 bounds are kept.
				if (nCargoHigh==999999999 && cargo.getRecommPromotion()!=null && cargo.getRecommPromotion() instanceof PromotionXSDZCargoCondition){	
					nCargoHigh = ((PromotionXSDZCargoCondition)cargo.getRecommPromotion()).getPromotionCondition();
				}
				jCargo.put("low", nCargoLow);
				jCargo.put("high", nCargoHigh);
				jClientCal.put(cargo.getStoreId()+":"+cargo.getId(), jCargo);
			}
		}
		
		// A second pass is needed because the grand orderAmount is only known once the first loop
		// has finished.
		for (Order order : this.lisOrder) {
			order.setValue("ALL_ORDER_AMOUNT", StringUtil.toDoubleNoE(orderAmount,2));
			order.setValue("ALL_GOODS_WEIGHT", goodsWeight+"");
		}

		mapReturn.put("GOODS_WEIGHT", goodsWeight+"");
		mapReturn.put("PURCHASE_AMOUNT", StringUtil.toDoubleNoE(purchaseAmount,2));
		mapReturn.put("MARKET_AMOUNT", StringUtil.toDoubleNoE(marketAmount,2));
		mapReturn.put("SHOP_AMOUNT", StringUtil.toDoubleNoE(shopAmount,2));
		mapReturn.put("SHOP_AMOUNT1", StringUtil.toDoubleNoE(shopAmount1,2));
		mapReturn.put("SHOP_AMOUNT2", StringUtil.toDoubleNoE(shopAmount2,2));
		mapReturn.put("SHOP_AMOUNT3", StringUtil.toDoubleNoE(shopAmount3,2));
		mapReturn.put("GOODS_POINT", StringUtil.toDoubleNoE(goodsPoint,2));
		mapReturn.put("LEVEL_POINT", StringUtil.toDoubleNoE(levelPoint,2));
		mapReturn.put("ORDER_AMOUNT1", StringUtil.toDoubleNoE(orderAmount1,2));
		mapReturn.put("ORDER_AMOUNT2",  StringUtil.toDoubleNoE(orderAmount2,2));
		mapReturn.put("ORDER_AMOUNT3",  StringUtil.toDoubleNoE(orderAmount3,2));
		mapReturn.put("ORDER_PARAM11",  StringUtil.toDoubleNoE(orderParam11,2));
		mapReturn.put("ORDER_PARAM12",  StringUtil.toDoubleNoE(orderParam12,2));
		mapReturn.put("ORDER_PARAM13",  StringUtil.toDoubleNoE(orderParam13,2));
		mapReturn.put("ORDER_PARAM14",  StringUtil.toDoubleNoE(orderParam14,2));
		mapReturn.put("ORDER_PARAM15",  StringUtil.toDoubleNoE(orderParam15,2));
		// ECR609 entries overwrite same-named keys written above. Keys written after this point,
		// such as QUANTITY and ORDER_AMOUNT, overwrite ECR609 values.
		if (orderParams != null && orderParams.get("ECR609")!=null) {
			Object objData = orderParams.get("ECR609");
			if (objData != null && objData instanceof Map){
				mapReturn.putAll((Map)objData);	
			}				
		}		

		mapReturn.put("QUANTITY", quantity+"");
		// Reads this object's own value map, not an order's, and falls back to "0" when the value
		// is empty.
		String noLogistics = getValue("NO_LOGISTICS");
		if (StringUtil.isEmpty(noLogistics)){
			noLogistics = "0";
		}
		mapReturn.put("NO_LOGISTICS", noLogistics);
		mapReturn.put("FACT_AMOUNT", StringUtil.toDoubleNoE(factAmount,2));
		mapReturn.put("FAVORABLE_BASE", StringUtil.toDoubleNoE(favorableBase,2));
		mapReturn.put("FAVORABLE_AMOUNT", String.valueOf(toDouble(favorableAmount)));
		mapReturn.put("LOGISTICS_AMOUNT", StringUtil.toDoubleNoE(logisticsAmount,2));
		mapReturn.put("ORDER_SERVICE_AMOUNT", StringUtil.toDoubleNoE(orderServiceAmount,2));
		mapReturn.put("ORDER_AMOUNT", StringUtil.toDoubleNoE(orderAmount,2));
		
		mapReturn.put("ORDERS_CALPARAMS", jClientCal.toString());

		return mapReturn;
	}

	/**
	 * Zeroes each order's summed fields first, so calling this twice does not double-count.
	 * OrderAmount1 to OrderAmount3, the service amount and FavorableAmount are not reset here and
	 * are read as they stand.
	 */
	public void calOrder() {
		for (Order order : this.lisOrder) {
			order.setGoodsWeight(0);
			order.setPurchaseAmount(0);
			order.setMarketAmount(0);
			order.setShopAmount(0);
			order.setShopAmount1(0);
			order.setShopAmount2(0);
			order.setShopAmount3(0);
			order.setLogisticsAmount(0);
			order.setGoodsPoint(0);
			order.setLevelPoint(0);
			order.setFactAmount(0);
			order.setFavorableBase(0);
			order.setQuantity(0);
			for (Cargo cargo : order.getLisCargo()) {
				double goodsWeight = cargo.getGoodsWeight();
				double purchasePrice = cargo.getPurchasePrice();
				double marketPrice = cargo.getMarketPrice();
				double shopPrice = cargo.getShopPrice();
				double shopPrice1 = cargo.getShopPrice1();
				double shopPrice2 = cargo.getShopPrice2();
				double shopPrice3 = cargo.getShopPrice3();
				double goodsPoint = cargo.getGoodsPoint();
				double levelPoint = cargo.getLevelPoint();
				int quantity = cargo.getQuantity();
				double factAmount = cargo.getFactAmount();
				// Only items whose isChosed is "D00002" add to the favorable base.
				double favorableBase = 0.0;
				if ("D00002".equals(cargo.getIsChosed())){
					favorableBase = cargo.getFavorableBase();
				}				
				// Weight and prices are multiplied by quantity (shopPrice 9.5 with quantity 2 adds
				// 19.0). Points and factAmount are added without that multiplication.
				order.setGoodsWeight(order.getGoodsWeight() + goodsWeight * quantity);
				order.setPurchaseAmount(order.getPurchaseAmount() + purchasePrice * quantity);
				order.setMarketAmount(order.getMarketAmount() + marketPrice * quantity);
				order.setShopAmount(order.getShopAmount() + shopPrice * quantity);
				order.setShopAmount1(order.getShopAmount1() + shopPrice1 * quantity);
				order.setShopAmount2(order.getShopAmount2() + shopPrice2 * quantity);
				order.setShopAmount3(order.getShopAmount3() + shopPrice3 * quantity);
				order.setGoodsPoint(order.getGoodsPoint() + goodsPoint);
				order.setLevelPoint(order.getLevelPoint() + levelPoint);
				order.setFactAmount(order.getFactAmount() + factAmount);
				order.setFavorableBase(order.getFavorableBase() + favorableBase);
				order.setQuantity(order.getQuantity() + quantity);
			}
			// Logistics is re-read from the order map's LOGISTICS_AMOUNT string, with 0.0 as the
			// default.
			order.setLogisticsAmount(StringUtil.toDouble((String)order.getMap().get("LOGISTICS_AMOUNT"),0.0));
			// Example: fact 100, orderAmount1 5, logistics 10, service 3 and favorable 20 give an
			// orderAmount of 98.
			order.setOrderAmount(order.getFactAmount() + order.getOrderAmount1() + order.getOrderAmount2() + order.getOrderAmount3() + order.getLogisticsAmount() + order.getOrderServiceAmount() - order.getFavorableAmount());
			//处理优惠券抵用
			try{
				// COUPON_ID names a key in the order's own map. Its numeric value is subtracted
				// from orderAmount, and its text is appended to the favorable description after
				// "</br>". Any exception here is caught and ignored, which leaves the amount
				// computed above.
				if (orderParams!=null){
					@SuppressWarnings("unchecked")
					Map<String,String> maOrderParam = (Map<String,String>) orderParams.get(order.getStoreId());
					if (maOrderParam != null && order.getDoubleValue(maOrderParam.get("COUPON_ID"))>0){
						order.setOrderAmount(order.getOrderAmount() - order.getDoubleValue(maOrderParam.get("COUPON_ID")));
						if(StringUtil.isNotEmpty(order.getFavorableDesc())){
							order.setFavorableDesc(order.getFavorableDesc()+"</br>"+order.getValue(maOrderParam.get("COUPON_ID")));
						}else{
							order.setFavorableDesc(order.getValue(maOrderParam.get("COUPON_ID")));
						}
						order.setValue("ORDER_COUPON_ID", maOrderParam.get("COUPON_ID"));
					}
				}
			}catch(Exception e){}
		}
	}

	public void addCargo(Map<String, String> mapCargo,Map<String, String> mapCustomer) {
		// A missing or empty STORE_ID becomes "", so all items without a store share one order.
		String storeId = mapCargo.get("STORE_ID");
		if (storeId == null || storeId.isEmpty()) {
			storeId = "";
		}
		Order theOrder = null;
		for (Order order : this.lisOrder) {
			if (storeId.equals(order.getStoreId())) {
				theOrder = order;
				break;
			}
		}
		if (theOrder != null) {
			//处理商品参数
			if (orderParams != null) {
				// Cart-level parameters are merged into the caller's item map before the item is
				// added.
				Object objData = orderParams.get(mapCargo.get("CARTS_ID"));
				if (objData != null && objData instanceof Map){
					Map objMap = (Map) objData;
					mapCargo.putAll(objMap);	
				}				
			}		
			theOrder.addCargo(mapCargo);
		} else {
			theOrder = new Order();
			// The seed map takes the item's values and then the customer's values, with customer
			// values winning on the same key. It is copied before the cart parameters are merged,
			// and item-level promotion and label keys are then stripped so they do not become
			// order attributes.
			Map mapOrder = new HashMap();
			mapOrder.putAll(mapCargo);
			mapOrder.putAll(mapCustomer);
			mapOrder.put("ORDER_TYPE", this.orderType);
			mapOrder.remove("RULE_IS_PROCESS");
			mapOrder.remove("LABEL_IDS");
			mapOrder.remove("promotion");
			mapOrder.remove("recommPromotion");
			mapOrder.remove("lisPromotion");
			mapOrder.remove("presentGiftsNum");
			mapOrder.remove("presentGiftsList");
			mapOrder.remove("presentList");
			//=========处理优惠====================================================================================================			
			mapOrder.remove("PROMOTION_ID");
			mapOrder.remove("PROMOTION_DESC");
			mapOrder.remove("SHOW_PROMOTION_LABEL_IDS");
			mapOrder.remove("PROMOTION_LABEL_IDS");

			theOrder.setGc_type(mapCargo.get("GC_TYPE"));
			//处理商品参数
			if (orderParams != null) {
				Object objCargoData = orderParams.get(mapCargo.get("CARTS_ID"));
				if (objCargoData != null && objCargoData instanceof Map){
					Map objCargoMap = (Map) objCargoData;
					mapCargo.putAll(objCargoMap);
				}
			}
			theOrder.addCargo(mapCargo);
			//order参数
			if (orderParams != null){
				// Store-level parameters are merged last, so they override both item and customer
				// values.
				Object objData = orderParams.get(storeId);
				if (objData != null && objData instanceof Map){
					Map objMap = (Map) objData;
					mapOrder.putAll(objMap);	
				}
			}	
			// The order is initialised only after its first item has been added.
			theOrder.initData(mapOrder);
			theOrder.setMapPromotionChoose(mapPromotionChoose);
			this.lisOrder.add(theOrder);
		}
	}
	
	/**
	 * 添加增值服务费用
	 * @param orderServiceMap
	 */
	public void addOrderService(Map<String, Object> orderServiceMap) {
		// The store id is taken from the service map. If it is empty or matches no order, nothing
		// changes.
		Order theOrder = null;
		for (Order order : this.lisOrder) {
			String storeId = (String) orderServiceMap.get("STORE_ID");
			if (StringUtil.isNotEmpty(storeId) && storeId.equals(order.getStoreId())) {
				theOrder = order;
				break;
			}
		}
		if (theOrder != null) {
			double orderServiceAmount = 0.0;
			String orderServiceIds = (String)orderServiceMap.get("ORDER_SERVICE_IDS");
			// ORDER_SERVICE_DESC is stored as JSON text.
			String orderServiceDesc = JSONObject.fromObject(orderServiceMap.get("ORDER_SERVICE_DESC")).toString();
			List<Map<String,String>> chosed_orderservice_list = (List<Map<String,String>>)orderServiceMap.get("CHOSED_ORDERSERVICE_LIST");
			//计算增值服务商品费用
			if(CollectionUtils.isNotEmpty(chosed_orderservice_list)){
				// Only entries whose STORE_ID equals this order's store are summed. Each amount is
				// parsed through toString(), so a number or a numeric string both work.
				for(Map<String,String> map : chosed_orderservice_list){
					String id = map.get("STORE_ID");
					if(id.equals(theOrder.getStoreId())){
						Object obj = map.get("ORDER_SERVICE_AMOUNT");
						orderServiceAmount += Double.parseDouble(obj.toString()); 
					}
				}
			}
			//设置
			theOrder.setOrderServiceIds(orderServiceIds);
			theOrder.setOrderServiceDesc(orderServiceDesc);
			// Replaces any earlier fee rather than adding to it. orderAmount only reflects the new
			// fee after the next calOrder.
			theOrder.setOrderServiceAmount(orderServiceAmount);
		}

	}

	/**
	 * Floors a value to at most two decimals by formatting it and parsing the text back. Grouping
	 * size 0 keeps separators out of the text, so it parses cleanly. Examples: 7.899 gives 7.89,
	 * and -1.231 gives -1.24.
	 */
	public static double toDouble(double value) {
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setGroupingSize(0);
		df.setRoundingMode(RoundingMode.FLOOR);
		value = Double.parseDouble(df.format(value));
		return value;
	}
}
