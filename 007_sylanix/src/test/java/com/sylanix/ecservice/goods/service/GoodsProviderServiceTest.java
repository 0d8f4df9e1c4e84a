/*
 * Checks cargo lookup, cart orders and promotion rules against the real Spring context and
 * database. Each test instance draws a 10-character code that every id it inserts contains, so
 * removeRows can clear each table in TABLES with a LIKE on its key column and remove the customers
 * numbered N{code}. cargo, promotion, promotionCargo and scope write the rows, with insert
 * building the SQL. getCargoInfo asks GoodsProviderService for one cargo's price and promotion,
 * and cartOrder fills a cart and reads the order that CartsBizService getOrders makes of it.
 */
package com.sylanix.ecservice.goods.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.sylanix.ecservice.common.ECMap;
import com.sylanix.ecservice.common.SignIn;
import com.sylanix.ecservice.common.TestDb;
import com.sylanix.ecservice.drools.Brand;
import com.sylanix.ecservice.drools.PromotionTGCargo;
import com.sylanix.ecservice.drools.PromotionXSDZCargo;
import com.sylanix.ecservice.drools.PromotionXSDZCargoCondition;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

/** Goods and promotions as the carts, orders and rule facts call them, on rows each test makes. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class GoodsProviderServiceTest {
	private final String code = StringUtil.getUuid32().substring(0, 10);
	/** The cookie of cartOrder's carts; null: a new one each time. */
	private String cookie;

	/**
	 * Each entry is table:key column. The match is %code% rather than a prefix, because the code
	 * sits inside ids such as GP{code}2 and P{code}11.
	 */
	private static final String[] TABLES = { "E_GOODS_BRAND:BRAND_ID", "E_GOODS_CLASS:GOODS_CLASS_ID", "E_GOODS_INFO:GOODS_ID",
			"E_GOODS_CARGO:CARGO_ID", "E_GOODS_CARGO_COMPOSE:COMPOSE_ID", "E_GOODS_PICTURE:GOODS_PICTURE_ID",
			"E_PROMOTION_INFO:PROMOTION_ID", "E_PROMOTION_CARGO:PROMOTION_ID", "E_PROMOTION_SCOPE:PROMOTION_ID", "E_SERVICE_AREA_STOCK:CARGO_ID" };

	@After
	public void removeRows() {
		for (String table : TABLES) {
			String[] names = table.split(":");
			TestDb.update("DELETE FROM " + names[0] + " WHERE " + names[1] + " LIKE ?", "%" + code + "%");
		}
		SignIn.remove("N" + code);
	}

	/** A cargo on sale with 9 in stock: goods G{code}{n}, cargo C{code}{n} of store S{code}, brand B{code}. */
	private String cargo(String n, String shopPrice) {
		// Every cargo shares class K{code}, which the goods-class test relies on until it moves
		// cargo 2 elsewhere.
		TestDb.update("INSERT INTO E_GOODS_INFO (GOODS_ID, GOODS_NAME, STORE_ID, BRAND_ID, GOODS_CLASS_ID, IS_ON_SALE, NOSTOCK_SALE, TRANSPORT_TYPE, GOODS_DESC)"
				+ " VALUES (?,?,?,?,?,'D00002','D00001','T1','<p>desc</p>')", "G" + code + n, "Goods" + n, "S" + code, "B" + code, "K" + code);
		TestDb.update("INSERT INTO E_GOODS_CARGO (CARGO_ID, GOODS_ID, CARGO_NO, CARGO_NAME, CARGO_WEIGHT, MARKET_PRICE, SHOP_PRICE) VALUES (?,?,?,?,1.5,120,?)",
				"C" + code + n, "G" + code + n, "NO" + n, "Cargo" + n, shopPrice);
		// Stock of 9 for service area ALL, with the stock row's id reused from the cargo id.
		TestDb.update("INSERT INTO E_SERVICE_AREA_STOCK (SERVICE_AREA_SAFE_STOCK_ID, SERVICE_AREA_ID, CARGO_ID, FACT_NUMBER) VALUES (?,'ALL',?,9)",
				"C" + code + n, "C" + code + n);
		return "C" + code + n;
	}

	/** A row of the table: the key columns' values, then more column, value pairs. */
	private static void insert(String table, String columns, Object[] values, Object... more) {
		// Each run of non-comma characters becomes one mark, so PROMOTION_ID,PROMOTION_NAME
		// becomes ?,? and the marks match the key columns one for one.
		StringBuilder cols = new StringBuilder(columns), marks = new StringBuilder(columns.replaceAll("[^,]+", "?"));
		List<Object> args = new ArrayList<Object>(Arrays.asList(values));
		// more alternates column and value: FAVORABLE_TYPE, ECP302, FAVORABLE_VALUE, 80 adds two
		// columns and two marks.
		for (int i = 0; i < more.length; i += 2) {
			cols.append(',').append(more[i]);
			marks.append(",?");
			args.add(more[i + 1]);
		}
		// Values travel as parameters, while table and column names go into the SQL text as given.
		TestDb.update("INSERT INTO " + table + " (" + cols + ") VALUES (" + marks + ")", args.toArray());
	}

	/** A promotion row running from yesterday to tomorrow; more: column, value pairs. */
	private String promotion(String n, String type, String promotionClass, Object... more) {
		// 86400000 ms is one day, so the promotion runs from a day before now to a day after and
		// is live whenever the test runs.
		long day = 86400000L, now = System.currentTimeMillis();
		insert("E_PROMOTION_INFO", "PROMOTION_ID,PROMOTION_NAME,PROMOTION_TYPE,PROMOTION_CLASS,LABEL_ID,START_DATE,END_DATE", new Object[] { "P" + code + n,
				"Promotion" + n, type, promotionClass, "L" + n, StringUtil.dateToStr(new Date(now - day)), StringUtil.dateToStr(new Date(now + day)) }, more);
		return "P" + code + n;
	}

	private void promotionCargo(String promotionId, String n, String cargoId, Object... more) {
		insert("E_PROMOTION_CARGO", "PROMOTION_CARGO_ID,PROMOTION_ID,CARGO_ID", new Object[] { promotionId + n, promotionId, cargoId }, more);
	}

	private void scope(String promotionId, String n, String scopeType, String bizId) {
		insert("E_PROMOTION_SCOPE", "SCOPE_ID,PROMOTION_ID,SCOPE_TYPE,BIZ_ID", new Object[] { promotionId + n, promotionId, scopeType, bizId });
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

	/** The store's order of a new cart holding the cargo (and one of each more cargo), as CartsBizService getOrders gives it (with the orders' ORDERS_CALPARAMS). */
	@SuppressWarnings("unchecked")
	private Map<String, Object> cartOrder(String cargoId, String quantity, String... moreCargoIds) {
		Map<String, Object> params = new HashMap<String, Object>();
		// Without a set cookie each call starts from a fresh, empty cart, so quantities from
		// earlier calls never add up. The customer-level test sets cookie so that the signed-in
		// visitor's cart is used.
		params.put("COOKIE_VALUE", cookie == null ? StringUtil.getUuid32() : cookie);
		// Cart cargo ids are the store id and the cargo id joined by a colon.
		params.put("CARGO_ID", "S" + code + ":" + cargoId);
		params.put("QUANTITY", quantity);
		RDPUtil.execBaseBizService("CartsBizService", "add", params);
		for (String moreCargoId : moreCargoIds) {
			// The same params map is reused, so each extra cargo overwrites CARGO_ID and QUANTITY,
			// and getOrders below receives the last ones still in it.
			params.put("CARGO_ID", "S" + code + ":" + moreCargoId);
			params.put("QUANTITY", "1");
			RDPUtil.execBaseBizService("CartsBizService", "add", params);
		}
		Map<String, Object> orders = RDPUtil.execBaseBizService("CartsBizService", "getOrders", params);
		// All cargo here belongs to store S{code}, so the first order is this store's.
		Map<String, Object> order = ((List<Map<String, Object>>) orders.get("list")).get(0);
		// ORDERS_CALPARAMS sits on the outer result, so it is copied onto the order for the
		// assertions.
		order.put("ORDERS_CALPARAMS", orders.get("ORDERS_CALPARAMS"));
		return order;
	}

	private static double amount(Map<String, Object> order, String key) {
		return StringUtil.toDouble(order.get(key), -1);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void cargoInfoAtListPriceThenWithDiscount() {
		String cargoId = cargo("1", "100");
		TestDb.update("INSERT INTO E_GOODS_BRAND (BRAND_ID, BRAND_NAME) VALUES (?,'Brand')", "B" + code);
		// Two pictures for goods 1; F1, inserted with 1 in the fourth column against F2's 2, is
		// the one expected as PICTURE_ID.
		TestDb.update("INSERT INTO E_GOODS_PICTURE VALUES (?,?,'F2',2,'0'),(?,?,'F1',1,'0')", "GP" + code + "2", "G" + code + "1", "GP" + code + "1", "G" + code + "1");
		cargo("2", "30");
		TestDb.update("UPDATE E_GOODS_CARGO SET IS_GROUP='D00002' WHERE CARGO_ID=?", cargoId);
		// Cargo 1 is flagged with IS_GROUP and made of 2 of cargo 2, which composeList is expected
		// to show.
		insert("E_GOODS_CARGO_COMPOSE", "COMPOSE_ID,CARGO_ID,COMPOSE_CARGO_ID,COMPOSE_QUANTITY,COMPOSE_PRICE", new Object[] { "M" + code, cargoId, "C" + code + "2", 2, 45 });

		Map<String, Object> mapCargo = getCargoInfo(cargoId, "2", null);
		assertEquals("Cargo1", mapCargo.get("CARGO_NAME"));
		assertEquals("100.00", mapCargo.get("SHOP_PRICE"));
		assertEquals("S" + code, mapCargo.get("STORE_ID"));
		assertEquals("D00002", mapCargo.get("IS_ON_SALE"));
		assertEquals("F1", mapCargo.get("PICTURE_ID"));
		assertEquals("Brand", mapCargo.get("BRAND_NAME"));
		// 2 units at 100 with no promotion yet give 200.00.
		assertEquals("200.00", mapCargo.get("FACT_AMOUNT"));
		assertNull(mapCargo.get("promotion"));
		List<ECMap> lisCompose = (List<ECMap>) mapCargo.get("composeList");
		assertEquals("C" + code + "2", lisCompose.get(0).get("CARGO_ID"));
		assertEquals("2", lisCompose.get(0).get("COMPOSE_QUANTITY"));
		Brand brand = new Brand("B" + code);
		brand.loadById();
		assertEquals("Brand", brand.getBrandName());

		// A discount of type ECP302, value 80, on the cargo row turns the same 200.00 into 160.00
		// below.
		String promotionId = promotion("1", "XSDZ", "ECP102", "FAVORABLE_TYPE", "ECP302", "FAVORABLE_VALUE", 80);
		promotionCargo(promotionId, "1", cargoId);
		mapCargo = getCargoInfo(cargoId, "2", null);
		assertTrue(mapCargo.get("promotion") instanceof PromotionXSDZCargo);
		assertEquals("160.00", mapCargo.get("FACT_AMOUNT"));
		assertTrue(((String) mapCargo.get("FAVORABLE_DESC")).endsWith("20.00"));
		assertEquals("L1", mapCargo.get("LABEL_IDS"));
	}

	@Test
	public void quantityConditionDatesAndScopeDecideTheCargoPromotion() {
		String cargoId = cargo("1", "100");
		String promotionId = promotion("1", "XSDZ", "ECP102");
		// Promotion 1 holds its terms on the cargo row: ECP301 value 30, needing a quantity of 3.
		promotionCargo(promotionId, "1", cargoId, "FAVORABLE_TYPE", "ECP301", "FAVORABLE_VALUE", 30, "PROMOTION_CONDITION", 3);
		String laterId = promotion("2", "XSDZ", "ECP102", "FAVORABLE_TYPE", "ECP302", "FAVORABLE_VALUE", 50);
		// Moves promotion 2's start an hour ahead (MySQL DATE_FORMAT and INTERVAL), so it must not
		// apply yet.
		TestDb.update("UPDATE E_PROMOTION_INFO SET START_DATE = DATE_FORMAT(NOW() + INTERVAL 1 HOUR,'%Y-%m-%d %H:%i:%s') WHERE PROMOTION_ID=?", laterId);
		promotionCargo(laterId, "1", cargoId);
		// Promotion 3 is scoped to brand X{code}, while the cargo's brand is B{code}, so it must
		// not apply either.
		scope(promotion("3", "XSDZ", "ECP102", "FAVORABLE_TYPE", "ECP302", "FAVORABLE_VALUE", 50), "1", "BRAND", "X" + code);

		// A quantity of 2 is short of 3: no promotion, promotion 1 only as recommPromotion, and 2
		// × 100 = 200.00.
		Map<String, Object> mapCargo = getCargoInfo(cargoId, "2", null);
		assertNull(mapCargo.get("promotion"));
		assertEquals(promotionId, ((PromotionXSDZCargoCondition) mapCargo.get("recommPromotion")).getId());
		assertEquals("200.00", mapCargo.get("FACT_AMOUNT"));

		// At 3 the condition holds: 3 × 100 = 300, less 30, gives 270.00.
		mapCargo = getCargoInfo(cargoId, "3", null);
		assertEquals(promotionId, ((PromotionXSDZCargoCondition) mapCargo.get("promotion")).getId());
		assertEquals("270.00", mapCargo.get("FACT_AMOUNT"));
	}

	@Test
	public void fullReductionOnTheStoreLowersTheOrderAndRecommendsTheNextStep() {
		String cargoId = cargo("1", "100");
		// Two steps on store S{code}, 20 off from 150 and 50 off from 300, plus a 90-off-from-100
		// step on another store that must never count.
		String promotionId = promotion("1", "MJS", null, "MJS_CONDITION", 150, "MJS_MINUS", 20);
		scope(promotionId, "1", "STORE", "S" + code);
		scope(promotion("2", "MJS", null, "MJS_CONDITION", 300, "MJS_MINUS", 50), "1", "STORE", "S" + code);
		scope(promotion("3", "MJS", null, "MJS_CONDITION", 100, "MJS_MINUS", 90), "1", "STORE", "X" + code);

		// 100 is below 150, so nothing is taken off and the next step offered is 0 to 150.
		Map<String, Object> order = cartOrder(cargoId, "1");
		assertEquals(0D, amount(order, "FAVORABLE_AMOUNT"), 0.001);
		assertEquals(100D, amount(order, "ORDER_AMOUNT"), 0.001);
		assertTrue((String) order.get("ORDERS_CALPARAMS"), order.get("ORDERS_CALPARAMS").toString().contains("{\"low\":0,\"high\":150}"));

		// 200 reaches 150 but not 300: 20 off gives 180, and the next step reads 150 to 300.
		order = cartOrder(cargoId, "2");
		assertEquals(promotionId, order.get("PROMOTION_ID"));
		assertEquals(20D, amount(order, "FAVORABLE_AMOUNT"), 0.001);
		assertEquals(180D, amount(order, "ORDER_AMOUNT"), 0.001);
		assertTrue((String) order.get("ORDERS_CALPARAMS"), order.get("ORDERS_CALPARAMS").toString().contains("{\"low\":150,\"high\":300}"));
	}

	@Test
	public void orderDiscountAppliesFromItsCondition() {
		String cargoId = cargo("1", "100");
		scope(promotion("1", "TJZK", null, "FAVORABLE_TYPE", "ECP302", "FAVORABLE_VALUE", 90, "TJZK_CONDITION", 150), "1", "STORE", "S" + code);

		// 1 × 100 falls short of 150, so nothing is taken off.
		assertEquals(0D, amount(cartOrder(cargoId, "1"), "FAVORABLE_AMOUNT"), 0.001);
		// 2 × 100 qualifies, and 90% of 200 leaves 180, which is 20 off.
		Map<String, Object> order = cartOrder(cargoId, "2");
		assertEquals(20D, amount(order, "FAVORABLE_AMOUNT"), 0.001);
		assertEquals(180D, amount(order, "ORDER_AMOUNT"), 0.001);
		assertTrue(((String) order.get("FAVORABLE_DESC")).endsWith("20.00"));
	}

	@Test
	public void orderDiscountTakesTheBetterOfBaseAndScopeDiscountBothOnTheFullAmount() {
		String cargoId = cargo("1", "100");
		String promotionId = promotion("1", "TJZK", null, "FAVORABLE_TYPE", "ECP301", "FAVORABLE_VALUE", 20, "TJZK_CONDITION", 150);
		insert("E_PROMOTION_SCOPE", "SCOPE_ID,PROMOTION_ID,SCOPE_TYPE,BIZ_ID,FAVORABLE_TYPE,FAVORABLE_VALUE", new Object[] { promotionId + "1", promotionId, "STORE", "S" + code, "ECP302", 85 });

		// 20 off or 85% of 200 (30 off): the 30 wins
		Map<String, Object> order = cartOrder(cargoId, "2");
		assertEquals(30D, amount(order, "FAVORABLE_AMOUNT"), 0.001);
		assertEquals(170D, amount(order, "ORDER_AMOUNT"), 0.001);

		// the same for a customer level scope
		TestDb.update("UPDATE E_PROMOTION_INFO SET IS_DELETE='1' WHERE PROMOTION_ID=?", promotionId);
		// With promotion 1 marked IS_DELETE, promotion 2 is the only order discount left, and its
		// scope row names customer level V{code} instead of the store.
		promotionId = promotion("2", "TJZK", null, "FAVORABLE_TYPE", "ECP301", "FAVORABLE_VALUE", 20, "TJZK_CONDITION", 150);
		insert("E_PROMOTION_SCOPE", "SCOPE_ID,PROMOTION_ID,SCOPE_TYPE,BIZ_ID,FAVORABLE_TYPE,FAVORABLE_VALUE", new Object[] { promotionId + "2", promotionId, "CUSTOMER_LEVEL", "V" + code, "ECP302", 85 });
		// From here cartOrder uses this cookie, so the cart belongs to the signed-in customer.
		cookie = "CK" + code;
		SignIn.customer(cookie, "N" + code, null);
		// The level is written straight into the table after sign-in, and the login that follows
		// runs with the updated row.
		TestDb.update("UPDATE E_CUSTOMER_INFO SET CUSTOMER_LEVEL=? WHERE CUSTOMER_NO=?", "V" + code, "N" + code);
		SignIn.login(cookie, "N" + code);
		assertEquals(30D, amount(cartOrder(cargoId, "2"), "FAVORABLE_AMOUNT"), 0.001);
	}

	@Test
	public void orderDiscountOnAGoodsClassCountsOnlyThatClassTowardsItsCondition() {
		// Both cargo start in class K{code}; the update below moves cargo 2 to class AK{code}.
		String inClass = cargo("1", "100"), otherClass = cargo("2", "100");
		TestDb.update("INSERT INTO E_GOODS_CLASS (GOODS_CLASS_ID, GOODS_CLASS_NAME, GOODS_CLASS_IDS) VALUES (?,'Tea',?),(?,'Cups',?)", "K" + code, "K" + code, "AK" + code, "AK" + code);
		TestDb.update("UPDATE E_GOODS_INFO SET GOODS_CLASS_ID=? WHERE GOODS_ID=?", "AK" + code, "G" + code + "2");
		scope(promotion("1", "TJZK", null, "FAVORABLE_TYPE", "ECP301", "FAVORABLE_VALUE", 20, "TJZK_CONDITION", 150), "1", "GOODS_CLASS", "K" + code);

		// only the 100 of class K counts, short of 150
		Map<String, Object> order = cartOrder(inClass, "1", otherClass);
		assertEquals(0D, amount(order, "FAVORABLE_AMOUNT"), 0.001);
		assertEquals(200D, amount(order, "ORDER_AMOUNT"), 0.001);
		// With 2 of cargo 1 the class K part is 200, enough for 20 off: 200 + 100 - 20 = 280.
		assertEquals(280D, amount(cartOrder(inClass, "2", otherClass), "ORDER_AMOUNT"), 0.001);
	}

	@Test
	public void groupBuyIsTheChosenPromotionAndGivesItsFigures() {
		String cargoId = cargo("1", "100");
		String promotionId = promotion("1", "TG", null, "TG_TIMEVALUE", 2, "TG_TIMEUNIT", "TG0102");
		promotionCargo(promotionId, "1", cargoId, "TG_PEOPLENUM", 3);

		// Without PROMOTION_ID the group buy is not chosen; passing its id selects it, at the
		// unchanged 100.00.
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
		// A cargo that the group buy does not cover gives TG_PEOPLENUM -1.
		assertEquals("-1", RDPUtil.execBaseBizService("PromotionBizService", "getTgCaraoPromoption", params).get("TG_PEOPLENUM"));
	}
}
