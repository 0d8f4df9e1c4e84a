package com.sylanix.ecservice.goods.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.sylanix.ecservice.common.ECMap;
import com.sylanix.ecservice.common.entity.CustomerInfo;
import com.sylanix.ecservice.drools.Brand;
import com.sylanix.ecservice.drools.Order;
import com.sylanix.ecservice.drools.Orders;
import com.sylanix.ecservice.drools.PromotionTGCargo;
import com.sylanix.ecservice.drools.PromotionXSDZCargo;
import com.sylanix.ecservice.drools.PromotionXSDZCargoCondition;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.drools.entity.BaseRule;

/** Goods and promotions as the carts, orders and rule facts call them, on rows each test makes. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class GoodsProviderServiceTest {
	private final String code = StringUtil.getUuid32().substring(0, 10);

	private static final String[] TABLES = { "E_GOODS_BRAND:BRAND_ID", "E_GOODS_CLASS:GOODS_CLASS_ID", "E_GOODS_INFO:GOODS_ID",
			"E_GOODS_CARGO:CARGO_ID", "E_GOODS_CARGO_COMPOSE:COMPOSE_ID", "E_GOODS_PICTURE:GOODS_PICTURE_ID",
			"E_PROMOTION_INFO:PROMOTION_ID", "E_PROMOTION_CARGO:PROMOTION_ID", "E_PROMOTION_SCOPE:PROMOTION_ID" };

	@After
	public void removeRows() {
		for (String table : TABLES) {
			String[] names = table.split(":");
			RDPUtil.updateData("DELETE FROM " + names[0] + " WHERE " + names[1] + " LIKE '%" + code + "%'");
		}
	}

	/** A cargo on sale: goods G{code}{n}, cargo C{code}{n} of store S{code}, brand B{code}. */
	private String cargo(String n, String shopPrice) {
		RDPUtil.updateData("INSERT INTO E_GOODS_INFO (GOODS_ID, GOODS_NAME, STORE_ID, BRAND_ID, GOODS_CLASS_ID, IS_ON_SALE, NOSTOCK_SALE, TRANSPORT_TYPE, GOODS_DESC) VALUES ('G"
				+ code + n + "','Goods" + n + "','S" + code + "','B" + code + "','K" + code + "','D00002','D00001','T1','<p>desc</p>')");
		RDPUtil.updateData("INSERT INTO E_GOODS_CARGO (CARGO_ID, GOODS_ID, CARGO_NO, CARGO_NAME, CARGO_WEIGHT, MARKET_PRICE, SHOP_PRICE) VALUES ('C" + code + n + "','G" + code + n
				+ "','NO" + n + "','Cargo" + n + "',1.5,120," + shopPrice + ")");
		return "C" + code + n;
	}

	/** A promotion row running from yesterday to tomorrow (or from startDays on). */
	private String promotion(String n, String type, String promotionClass, String columns, String values) {
		RDPUtil.updateData("INSERT INTO E_PROMOTION_INFO (PROMOTION_ID, PROMOTION_NAME, PROMOTION_TYPE, PROMOTION_CLASS, LABEL_ID, START_DATE, END_DATE" + columns + ") VALUES ('P"
				+ code + n + "','Promotion" + n + "','" + type + "'," + (promotionClass == null ? "NULL" : "'" + promotionClass + "'") + ",'L" + n + "',DATE_FORMAT(NOW() - INTERVAL 1 DAY,'%Y-%m-%d %H:%i:%s'),"
				+ "DATE_FORMAT(NOW() + INTERVAL 1 DAY,'%Y-%m-%d %H:%i:%s')" + values + ")");
		return "P" + code + n;
	}

	private void promotionCargo(String promotionId, String n, String cargoId, String columns, String values) {
		RDPUtil.updateData("INSERT INTO E_PROMOTION_CARGO (PROMOTION_CARGO_ID, PROMOTION_ID, CARGO_ID" + columns + ") VALUES ('" + promotionId + n + "','" + promotionId + "','" + cargoId + "'" + values + ")");
	}

	private void scope(String promotionId, String n, String scopeType, String bizId) {
		RDPUtil.updateData("INSERT INTO E_PROMOTION_SCOPE (SCOPE_ID, PROMOTION_ID, SCOPE_TYPE, BIZ_ID) VALUES ('" + promotionId + n + "','" + promotionId + "','" + scopeType + "','" + bizId + "')");
	}

	private Map<String, Object> getCargoInfo(String cargoId, String quantity, String promotionId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("method", "getCargoInfo");
		params.put("BIZ_ID", cargoId);
		params.put("QUANTITY", quantity);
		params.put("PROMOTION_ID", promotionId);
		params.put("COOKIE_VALUE", "K" + code);
		return RDPUtil.execBaseBizService("GoodsProviderService", params);
	}

	/** The carts' order of the given cargo lines, run through the rules the way the carts and orders do. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Order order(CustomerInfo customerInfo, Map... lisCargo) {
		Orders orders = new Orders("ECR601", null, null);
		for (Map mapCargo : lisCargo) {
			mapCargo.put("IS_CHOSED", "D00002");
			orders.addCargo(mapCargo, customerInfo.getExtInfo());
		}
		orders.calOrder();
		Map<String, Object> mapRuleFact = new HashMap<String, Object>();
		List<BaseRule> lisBaseRule = new ArrayList<BaseRule>();
		lisBaseRule.addAll(orders.getLisOrder());
		mapRuleFact.put("fact", lisBaseRule);
		mapRuleFact.put("customer", customerInfo);
		RDPUtil.execBaseBizService("RDPRuleService", mapRuleFact);
		orders.calOrder();
		return orders.getLisOrder().get(0);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void cargoInfoAtListPriceThenWithDiscount() {
		String cargoId = cargo("1", "100");
		RDPUtil.updateData("INSERT INTO E_GOODS_BRAND (BRAND_ID, BRAND_NAME) VALUES ('B" + code + "','Brand')");
		RDPUtil.updateData("INSERT INTO E_GOODS_PICTURE VALUES ('GP" + code + "2','G" + code + "1','F2',2,'0'),('GP" + code + "1','G" + code + "1','F1',1,'0')");
		cargo("2", "30");
		RDPUtil.updateData("UPDATE E_GOODS_CARGO SET IS_GROUP='D00002' WHERE CARGO_ID='" + cargoId + "'");
		RDPUtil.updateData("INSERT INTO E_GOODS_CARGO_COMPOSE (COMPOSE_ID, CARGO_ID, COMPOSE_CARGO_ID, COMPOSE_QUANTITY, COMPOSE_PRICE) VALUES ('M" + code + "','" + cargoId + "','C" + code + "2',2,45)");

		Map<String, Object> mapCargo = getCargoInfo(cargoId, "2", null);
		assertEquals("Cargo1", mapCargo.get("CARGO_NAME"));
		assertEquals("100.00", mapCargo.get("SHOP_PRICE"));
		assertEquals("S" + code, mapCargo.get("STORE_ID"));
		assertEquals("D00002", mapCargo.get("IS_ON_SALE"));
		assertEquals("F1", mapCargo.get("PICTURE_ID"));
		assertEquals("Brand", mapCargo.get("BRAND_NAME"));
		assertEquals("200.00", mapCargo.get("FACT_AMOUNT"));
		assertNull(mapCargo.get("promotion"));
		List<ECMap> lisCompose = (List<ECMap>) mapCargo.get("composeList");
		assertEquals("C" + code + "2", lisCompose.get(0).get("CARGO_ID"));
		assertEquals("2", lisCompose.get(0).get("COMPOSE_QUANTITY"));
		Brand brand = new Brand("B" + code);
		brand.loadById();
		assertEquals("Brand", brand.getBrandName());

		String promotionId = promotion("1", "XSDZ", "ECP102", ", FAVORABLE_TYPE, FAVORABLE_VALUE", ",'ECP302',80");
		promotionCargo(promotionId, "1", cargoId, "", "");
		mapCargo = getCargoInfo(cargoId, "2", null);
		assertTrue(mapCargo.get("promotion") instanceof PromotionXSDZCargo);
		assertEquals("160.00", mapCargo.get("FACT_AMOUNT"));
		assertTrue(((String) mapCargo.get("FAVORABLE_DESC")).endsWith("20.00"));
		assertEquals("L1", mapCargo.get("LABEL_IDS"));
	}

	@Test
	public void quantityConditionDatesAndScopeDecideTheCargoPromotion() {
		String cargoId = cargo("1", "100");
		String promotionId = promotion("1", "XSDZ", "ECP102", "", "");
		promotionCargo(promotionId, "1", cargoId, ", FAVORABLE_TYPE, FAVORABLE_VALUE, PROMOTION_CONDITION", ",'ECP301',30,3");
		String laterId = promotion("2", "XSDZ", "ECP102", ", FAVORABLE_TYPE, FAVORABLE_VALUE", ",'ECP302',50");
		RDPUtil.updateData("UPDATE E_PROMOTION_INFO SET START_DATE = DATE_FORMAT(NOW() + INTERVAL 1 HOUR,'%Y-%m-%d %H:%i:%s') WHERE PROMOTION_ID='" + laterId + "'");
		promotionCargo(laterId, "1", cargoId, "", "");
		scope(promotion("3", "XSDZ", "ECP102", ", FAVORABLE_TYPE, FAVORABLE_VALUE", ",'ECP302',50"), "1", "BRAND", "X" + code);

		Map<String, Object> mapCargo = getCargoInfo(cargoId, "2", null);
		assertNull(mapCargo.get("promotion"));
		assertEquals(promotionId, ((PromotionXSDZCargoCondition) mapCargo.get("recommPromotion")).getId());
		assertEquals("200.00", mapCargo.get("FACT_AMOUNT"));

		mapCargo = getCargoInfo(cargoId, "3", null);
		assertEquals(promotionId, ((PromotionXSDZCargoCondition) mapCargo.get("promotion")).getId());
		assertEquals("270.00", mapCargo.get("FACT_AMOUNT"));
	}

	@Test
	public void fullReductionOnTheStoreLowersTheOrderAndRecommendsTheNextStep() {
		String cargoId = cargo("1", "100");
		String promotionId = promotion("1", "MJS", null, ", MJS_CONDITION, MJS_MINUS", ",150,20");
		scope(promotionId, "1", "STORE", "S" + code);
		scope(promotion("2", "MJS", null, ", MJS_CONDITION, MJS_MINUS", ",300,50"), "1", "STORE", "S" + code);
		scope(promotion("3", "MJS", null, ", MJS_CONDITION, MJS_MINUS", ",100,90"), "1", "STORE", "X" + code);

		Order order = order(new CustomerInfo(), getCargoInfo(cargoId, "1", null));
		assertEquals(0D, order.getFavorableAmount(), 0.001);
		assertEquals(100D, order.getOrderAmount(), 0.001);
		assertEquals("订单满150元, 减20元;", order.getRecommPromotion().getPromotionDesc());

		order = order(new CustomerInfo(), getCargoInfo(cargoId, "2", null));
		assertEquals(promotionId, order.getPromotion().getId());
		assertEquals(20D, order.getFavorableAmount(), 0.001);
		assertEquals(180D, order.getOrderAmount(), 0.001);
		assertEquals("订单满300元, 减50元;", order.getRecommPromotion().getPromotionDesc());
		assertEquals(promotionId, order.toMap().get("PROMOTION_ID"));
	}

	@Test
	public void orderDiscountAppliesFromItsCondition() {
		String cargoId = cargo("1", "100");
		scope(promotion("1", "TJZK", null, ", FAVORABLE_TYPE, FAVORABLE_VALUE, TJZK_CONDITION", ",'ECP302',90,150"), "1", "STORE", "S" + code);

		assertEquals(0D, order(new CustomerInfo(), getCargoInfo(cargoId, "1", null)).getFavorableAmount(), 0.001);
		Order order = order(new CustomerInfo(), getCargoInfo(cargoId, "2", null));
		assertEquals(20D, order.getFavorableAmount(), 0.001);
		assertEquals(180D, order.getOrderAmount(), 0.001);
		assertTrue(order.getFavorableDesc().endsWith("20.00"));
	}

	@Test
	public void groupBuyIsTheChosenPromotionAndGivesItsFigures() {
		String cargoId = cargo("1", "100");
		String promotionId = promotion("1", "TG", null, ", TG_TIMEVALUE, TG_TIMEUNIT", ",2,'TG0102'");
		promotionCargo(promotionId, "1", cargoId, ", TG_PEOPLENUM", ",3");

		assertNull(getCargoInfo(cargoId, "1", null).get("promotion"));
		Map<String, Object> mapCargo = getCargoInfo(cargoId, "1", promotionId);
		assertEquals(3, ((PromotionTGCargo) mapCargo.get("promotion")).getTgPeopleNum());
		assertEquals("100.00", mapCargo.get("FACT_AMOUNT"));

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("PROMOTION_ID", promotionId);
		params.put("CARGO_ID", cargoId);
		Map<String, Object> tg = RDPUtil.execBaseBizService("PromotionBizService", "getTgCaraoPromoption", params);
		assertEquals("3", tg.get("TG_PEOPLENUM"));
		assertEquals("2", tg.get("TG_TIMEVALUE"));
		assertEquals("TG0102", tg.get("TG_TIMEUNIT"));
		params.put("CARGO_ID", "X" + code);
		assertEquals("-1", RDPUtil.execBaseBizService("PromotionBizService", "getTgCaraoPromoption", params).get("TG_PEOPLENUM"));
	}
}
