/*
 * Checks freight from the rules of a store's logistics companies in two ways. One goes through
 * OrderBizService confirm and submit for a cart of 2 cargos of 1500 g; the other through
 * LogisticsProviderService freightCharge with an ORDERLIST of stores. Before each test, shop
 * creates a store in city 110100 of province 110000, linked to companies <id>L1 and <id>L2, with
 * goods and stock; rule adds a rule row for any company, area and cold flag. The tests expect a
 * city rule to be taken before a province rule and the lowest freight among matching rules to win.
 * Cold goods should take the D00002 rules, and ec.logistics.promotion should discount the non-cold
 * freight of ECS501 stores.
 */
package com.sylanix.ecservice.logistics.service;

import static com.sylanix.ecservice.common.TestParams.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.sylanix.ecservice.common.TestDb;
import com.sylanix.ecservice.order.service.OrderRows;
import com.sylanix.rdp.common.service.RDPUtil;

/** Freight from the rules of the store's logistics companies, in the order confirm/submit and in freightCharge. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class LogisticsFreightTest {
	/**
	 * OrderRows supplies the id prefix, the signed-in customer's cookie and the cleanup of the
	 * order rows it makes.
	 */
	private final OrderRows rows = new OrderRows();
	private final String id = rows.id;

	@Before
	public void shop() {
		TestDb.update("INSERT INTO E_STORE_INFO (STORE_ID, STORE_NO, STORE_NAME, STORE_TYPE, STORE_STATUS, PROVINCE_CODE, CITY_CODE, LOGISTICS_IDS) VALUES"
				+ " (?, ?, 'Shop', 'ECS501', 'ECS411', '110000', '110100', ?)", id + "S", id + "S", id + "L1," + id + "L2");
		// ECL301 goods are not the cold ECL303 type, so the D00001 rules apply to them.
		TestDb.update("INSERT INTO E_GOODS_INFO (GOODS_ID, GOODS_NAME, STORE_ID, IS_ON_SALE, NOSTOCK_SALE, TRANSPORT_TYPE) VALUES (?, 'Goods', ?, 'D00002',"
				+ " 'D00001', 'ECL301')", id + "G", id + "S");
		// Each cargo weighs 1500 g and costs 50, so the cart's 2 make 3000 g and 100.
		TestDb.update("INSERT INTO E_GOODS_CARGO (CARGO_ID, GOODS_ID, CARGO_NO, CARGO_NAME, CARGO_WEIGHT, MARKET_PRICE, SHOP_PRICE) VALUES (?, ?, 'NO1',"
				+ " 'Cargo', 1500, 60, 50)", id + "G1", id + "G");
		// 9 in stock under area ALL, enough for the 2 put in the cart.
		TestDb.update("INSERT INTO E_SERVICE_AREA_STOCK (SERVICE_AREA_SAFE_STOCK_ID, SERVICE_AREA_ID, CARGO_ID, FACT_NUMBER) VALUES (?, 'ALL', ?, 9)",
				id + "G1", id + "G1");
	}

	@After
	public void removeRows() {
		rows.remove();
		// The discount factor is a system property; clearing it keeps one test's 0.5 from reaching
		// the next.
		System.clearProperty("ec.logistics.promotion");
		for (String t : new String[] { "E_STORE_INFO:STORE_ID", "E_GOODS_INFO:GOODS_ID", "E_GOODS_CARGO:CARGO_ID", "E_SERVICE_AREA_STOCK:CARGO_ID",
				"E_LOGISTICS_DETAIL:DETAIL_ID" }) {
			// Each entry is table:column, and its rows are deleted by the per-test id prefix.
			TestDb.update("DELETE FROM " + t.split(":")[0] + " WHERE " + t.split(":")[1] + " LIKE ?", id + "%");
		}
	}

	/** A rule: first weight 1000 g for first, each further 1000 g for more, capped at ceil (0: none). */
	private void rule(String no, String logistics, String area, String cold, int first, int more, int ceil) {
		TestDb.update("INSERT INTO E_LOGISTICS_DETAIL (DETAIL_ID, LOGISTICS_ID, AREA_CODE, IS_COLD, FIRST_WEIGHT, FIRST_PRICE, CONTINUTED_WEIGHT,"
				+ " CONTINUTED_PRICE, CONTINUTED_CEIL_PRICE) VALUES (?, ?, ?, ?, 1000, ?, 1000, ?, ?)", id + no, id + logistics, area, cold, first, more, ceil);
	}

	/** The customer signs in with a default address in Beijing taken by the delivery type, and puts 2 of the cargo in the cart. */
	private String signIn(String deliveryType) {
		rows.signIn("DELIVERY_TYPE", deliveryType, "PROVINCE_CODE", "110000", "CITY_CODE", "110100");
		// CARGO_ID is the store id and the cargo id joined by a colon.
		RDPUtil.execBaseBizService("CartsBizService", "add", params("COOKIE_VALUE", rows.cookie, "CARGO_ID", id + "S:" + id + "G1", "QUANTITY", "2"));
		return rows.cookie;
	}

	private Map<String, Object> order(String method) {
		return RDPUtil.execBaseBizService("OrderBizService", method, params("COOKIE_VALUE", rows.cookie, "CARGO_IDS", id + "S:" + id + "G1"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void confirmAndSubmitTakeTheLowestCityRule() {
		rule("R1", "L1", "110100", "D00001", 10, 5, 0); // 3000 g: 10 + 2 x 5
		rule("R2", "L2", "110100", "D00001", 12, 6, 0);
		rule("R3", "L1", "110000", "D00001", 1, 1, 0); // the province's rule is not looked at
		rule("R4", "L9", "110100", "D00001", 1, 1, 0); // nor another company's
		signIn("ECR302");
		Map<String, Object> confirm = order("confirm");
		assertEquals("20.00", ((List<Map<String, Object>>) confirm.get("list")).get(0).get("LOGISTICS_AMOUNT"));
		// 2 x 50 for the goods plus 20 freight.
		assertEquals("120.00", confirm.get("ORDER_AMOUNT"));

		String orderId = (String) order("submit").get("ORDER_ID");
		// submit stores the same 20 on the order's extra info row.
		assertEquals(20, Double.parseDouble(rows.row("E_ORDER_EXTINFO", "ORDER_ID", orderId).get("LOGISTICS_AMOUNT")), 0.001);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void confirmFallsBackToTheProvinceDiscountsAndFlagsNoRule() {
		System.setProperty("ec.logistics.promotion", "0.5");
		rule("R1", "L2", "110000", "D00001", 10, 5, 8); // 3000 g: 10 + min(10, 8), halved for the ECS501 store
		signIn("ECR302");
		Map<String, Object> confirm = order("confirm");
		// 18 x 0.5 = 9.00; with only a province rule for L2, the province rule is used.
		assertEquals("9.00", ((List<Map<String, Object>>) confirm.get("list")).get(0).get("LOGISTICS_AMOUNT"));

		// The rule now matches neither the city nor the province of the address.
		TestDb.update("UPDATE E_LOGISTICS_DETAIL SET AREA_CODE = '120000' WHERE DETAIL_ID = ?", id + "R1");
		confirm = order("confirm");
		assertEquals("1", confirm.get("NO_LOGISTICS"));
		// With no rule, confirm flags NO_LOGISTICS and charges 0.00.
		assertEquals("0.00", confirm.get("LOGISTICS_AMOUNT"));
	}

	@Test
	public void selfPickupHasNoFreight() {
		rule("R1", "L1", "110100", "D00001", 10, 5, 0);
		// ECR301 gives 0.00 even though a city rule exists.
		signIn("ECR301");
		assertEquals("0.00", order("confirm").get("LOGISTICS_AMOUNT"));
	}

	/** freightCharge with ORDERLIST as text, as the front door passes it: store "S" + i sells goods of transportTypes[i], 3000 g. */
	@SuppressWarnings("unchecked")
	private Map<String, Map<String, Object>> freightCharge(String storeType, String cityCode, String... transportTypes) {
		// Each store gets a map with the upper-case keys the service reads, and the whole list is
		// sent as one JSON string.
		JSONObject orderList = new JSONObject();
		for (int i = 0; i < transportTypes.length; i++) {
			orderList.put("S" + i, params("TRANSPORT_TYPE", transportTypes[i], "GOODSWEIGHT", "3000", "PROVINCECODE", "110000", "CITYCODE", cityCode,
					"STORETYPE", storeType, "SERVICEAREAID", "BJ01", "LOGISTICS_IDS", id + "L1"));
		}
		// The answer's ORDERLIST holds one result map per store key.
		return (Map<String, Map<String, Object>>) RDPUtil.execBaseBizService("LogisticsProviderService", "freightCharge",
				params("ORDERLIST", orderList.toString())).get("ORDERLIST");
	}

	@Test
	public void freightChargeOfTwoStores() {
		rule("R1", "L1", "110100", "D00001", 10, 5, 0);
		rule("R2", "L1", "110100", "D00002", 30, 10, 15); // cold: 30 + min(20, 15)
		Map<String, Map<String, Object>> stores = freightCharge("ECS501", "110100", "ECL301", "ECL303,ECL301");
		assertEquals("20.0", stores.get("S0").get("LOGISTICS_AMOUNT"));
		// S1's types include ECL303, so the cold rule R2 applies instead of R1.
		assertEquals("45.0", stores.get("S1").get("LOGISTICS_AMOUNT"));
		Map<String, Object> none = freightCharge("ECS501", "120100", "ECL301").get("S0");
		assertEquals("1", none.get("NO_LOGISTICS"));
		// freightCharge signals no rule with -1, where confirm shows 0.00.
		assertEquals("-1", none.get("LOGISTICS_AMOUNT"));
		try {
			// Without ORDERLIST the service fails with a NullPointerException.
			RDPUtil.execBaseBizService("LogisticsProviderService", "freightCharge", params());
			fail("no ORDERLIST");
		} catch (NullPointerException refused) {
		}
	}

	/** Of several rules of the area the lowest freight is taken, wherever it comes in the rules. */
	@Test
	public void freightChargeTakesTheLowestRule() {
		rule("R1", "L1", "110100", "D00001", 30, 10, 0); // 3000 g: 50
		rule("R2", "L1", "110100", "D00001", 10, 5, 0); // 20
		rule("R3", "L1", "110100", "D00001", 12, 6, 0); // 24
		// R2 wins even though it is neither first nor last of the three.
		assertEquals("20.0", freightCharge("ECS501", "110100", "ECL301").get("S0").get("LOGISTICS_AMOUNT"));
	}

	/** Cold goods (one ECL303 line is enough) take the cold rules and no discount; ECS504 stores get none either. */
	@Test
	public void freightChargeColdGoodsAndDiscount() {
		System.setProperty("ec.logistics.promotion", "0.5");
		rule("R1", "L1", "110000", "D00001", 10, 5, 0);
		rule("R2", "L1", "110000", "D00002", 30, 10, 15);
		// Only province rules exist, so the city 110100 falls back to them.
		Map<String, Map<String, Object>> stores = freightCharge("ECS501", "110100", "ECL303,ECL301", "ECL301");
		// S0 holds an ECL303 line, so the cold rule gives 45, and it is not halved.
		assertEquals("45.0", stores.get("S0").get("LOGISTICS_AMOUNT"));
		// S1: 10 + 2 x 5 = 20, halved to 10.
		assertEquals("10.0", stores.get("S1").get("LOGISTICS_AMOUNT"));
		// The same 20 for an ECS504 store stays whole.
		assertEquals("20.0", freightCharge("ECS504", "110100", "ECL301").get("S0").get("LOGISTICS_AMOUNT"));
	}
}
