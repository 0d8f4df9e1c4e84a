/*
 * Feeds TPOrderProviderService user, order and line data as JSON text and checks either the RESULT
 * code or the saved rows. One test sets up a shop with two cargos and expects an order, its two
 * lines and one pay row. The other starts from a base input and changes one field per call to
 * reach each fault code.
 */
package com.sylanix.ecservice.order.service;

import static com.sylanix.ecservice.common.TestParams.params;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.sylanix.ecservice.common.TestDb;
import com.sylanix.rdp.common.service.RDPUtil;

/** A third-party order, its inputs as text as the front door passes them; each fault with its RESULT code. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class TPOrderProviderServiceTest {

	/**
	 * Uses the two-argument execBaseBizService with no method name; user and order are serialised
	 * as JSON objects and the lines as a JSON array.
	 */
	private static Map<String, Object> call(Object user, Object order, Object lines) {
		return RDPUtil.execBaseBizService("TPOrderProviderService", params("UserInfo", JSONObject.fromObject(user).toString(), "OrderInfo",
				JSONObject.fromObject(order).toString(), "OrderDetailsInfo", JSONArray.fromObject(lines).toString()));
	}

	/**
	 * Each fault is a triple: "u" puts its key and value into the user map, anything else into the
	 * order map, overriding the base values; for example {"o", "DEAL_ID", " "} blanks the deal id.
	 */
	private Object resultOf(String[]... faults) {
		Map<String, String> user = new HashMap<String, String>(), order = new HashMap<String, String>();
		user.put("PAY_TYPE", "ECR201");
		order.put("PAY_AMOUNT", "10");
		order.put("DEAL_ID", "D1");
		order.put("PAY_STATUS", "ECR802");
		for (String[] fault : faults) {
			("u".equals(fault[0]) ? user : order).put(fault[1], fault[2]);
		}
		// The single line names a cargo that does not exist, so even a call with no fault cannot
		// make an order.
		return call(user, order, Arrays.asList(params("CARGO_ID", "no-such-cargo", "QUANTITY", "1"))).get("RESULT");
	}

	@Test
	public void aValidOrderIsSavedWithBothLinesAndOnePayRow() {
		// Cleaned up in finally rather than in @After, since only this test writes rows; there is
		// no signIn, so customerId keeps the prefixed placeholder.
		OrderRows rows = new OrderRows();
		try {
			String cargo = rows.shop();
			TestDb.update("INSERT INTO E_GOODS_CARGO (CARGO_ID, GOODS_ID, CARGO_NO, CARGO_NAME, CARGO_WEIGHT, SHOP_PRICE) VALUES (?, ?, 'NO2', 'C2', 1, 30)",
					rows.id + "G2", rows.id + "G");
			TestDb.update("INSERT INTO E_SERVICE_AREA_STOCK (SERVICE_AREA_SAFE_STOCK_ID, SERVICE_AREA_ID, CARGO_ID, FACT_NUMBER) VALUES (?, 'ALL', ?, 3)",
					rows.id + "G2", rows.id + "G2");
			Map<String, String> user = new HashMap<String, String>(), order = new HashMap<String, String>();
			// The saved order gets an id of its own, so remove() finds it through this
			// CUSTOMER_ID.
			user.put("CUSTOMER_ID", rows.customerId);
			user.put("CustomerNickName", "nick");
			user.put("PAY_TYPE", "ECR201");
			user.put("DELIVERY_TYPE", "ECR302");
			// 2 pieces of the cargo at 50 plus 1 of the cargo at 30 give 130.
			order.put("PAY_AMOUNT", "130");
			order.put("DEAL_ID", rows.id + "D");
			order.put("PAY_STATUS", "ECR802");
			order.put("ORDER_PAY_TIME", "2026-12-17 10:00:00");
			Object lines = Arrays.asList(params("CARGO_ID", cargo, "QUANTITY", "2"), params("CARGO_ID", rows.id + "G2", "QUANTITY", "1"));
			String orderId = (String) call(user, order, lines).get("ORDER_ID");
			Map<String, String> saved = rows.row("E_ORDER_INFO", "ORDER_ID", orderId);
			assertEquals("ECR901", saved.get("ORDER_TYPE"));
			assertEquals(rows.customerId, saved.get("CUSTOMER_ID"));
			// Ordering by CARGO_ID puts the G1 line of 2 pieces before the G2 line.
			List<Map<String, String>> details = RDPUtil.queryData("SELECT * FROM E_ORDER_DETAIL WHERE ORDER_ID = ? ORDER BY CARGO_ID", orderId);
			assertEquals("2", details.get(0).get("QUANTITY"));
			assertEquals("1", details.get(1).get("QUANTITY"));
			List<Map<String, String>> pays = RDPUtil.queryData("SELECT * FROM E_ORDER_PAY WHERE ORDER_ID = ?", orderId);
			assertEquals(1, pays.size());
			assertEquals(rows.id + "D", pays.get(0).get("DEAL_ID"));
			assertEquals("ECR802", pays.get(0).get("PAY_STATUS"));
		} finally {
			rows.remove();
		}
	}

	@Test
	public void eachFaultHasItsCode() {
		// With OrderInfo and OrderDetailsInfo absent the result is -4; the int is boxed, so RESULT
		// must come back as an Integer to match.
		assertEquals(-4, RDPUtil.execBaseBizService("TPOrderProviderService", params("UserInfo", "{}")).get("RESULT"));
		// Each call below changes a single field of the base input.
		assertEquals(-18, resultOf(new String[] { "o", "DEAL_ID", " " }));
		assertEquals(-5, resultOf(new String[] { "u", "PAY_TYPE", "ECR299" }));
		assertEquals(-6, resultOf(new String[] { "u", "DELIVERY_TYPE", "X" }));
		assertEquals(-7, resultOf(new String[] { "u", "RECEIVE_DAYTYPE", "X" }));
		assertEquals(-8, resultOf(new String[] { "u", "INVOICE_TYPE", "X" }));
		assertEquals(-9, resultOf(new String[] { "u", "LOGISTICS_TYPE", "X" }));
		assertEquals(-11, resultOf(new String[] { "u", "CLIENT_TYPE", "X" }));
		assertEquals(-12, resultOf(new String[] { "o", "ORDER_STATUS", "X" }));
		assertEquals(-13, resultOf(new String[] { "o", "PAY_STATUS", "X" }));
		assertEquals(-17, resultOf(new String[] { "o", "PAY_SOURCE", "X" }));
		// every code known: the lines are looked up, and a cargo nobody sells gives no order
		assertEquals(-4, resultOf(new String[] { "u", "DELIVERY_TYPE", "ECR302" }, new String[] { "u", "RECEIVE_DAYTYPE", "ECR401" },
				new String[] { "u", "INVOICE_TYPE", "ECR502" }, new String[] { "u", "LOGISTICS_TYPE", "ECL301" },
				new String[] { "u", "CLIENT_TYPE", "ECI101" }, new String[] { "o", "ORDER_STATUS", "ECR101" },
				new String[] { "o", "PAY_SOURCE", "EPA101" }));
	}
}
