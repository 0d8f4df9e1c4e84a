/*
 * Checks that a group-buy promotion prices only the cargo it names, from the cart list through
 * order confirm and submit. The test builds a store, two cargos at 60 and 25 with stock 5 each,
 * and a TG promotion with value 50 on the first cargo that runs from a day before now to a day
 * after. It signs a customer in on the cookie first. call adds that cookie and ORDER_TYPE ECR602
 * to every request, and removeRows deletes the customer's orders and every row whose key starts
 * with k.
 */
package com.sylanix.ecservice.carts;

import static com.sylanix.ecservice.common.TestParams.params;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.sylanix.ecservice.common.SignIn;
import com.sylanix.ecservice.common.TestDb;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

/** A group-buy cart line at its promotion's price through CartsBizService list and OrderBizService confirm and submit. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class GroupBuyCartTest {
	/**
	 * k, the store id s and the cookie are fixed per test instance; customerId is set during the
	 * test and read by removeRows.
	 */
	private final String k = "T" + StringUtil.getUuid32().substring(0, 9), s = k + "S", cookie = k + "K";
	private String customerId;

	@After
	public void removeRows() {
		// Child order tables are cleared first, because their rows are found by a subquery on
		// E_ORDER_INFO, which is deleted only after them.
		for (String t : new String[] { "E_ORDER_DETAIL", "E_ORDER_EXTINFO", "E_ORDER_TG" }) {
			TestDb.update("DELETE FROM " + t + " WHERE ORDER_ID IN (SELECT ORDER_ID FROM E_ORDER_INFO WHERE CUSTOMER_ID = ?)", customerId);
		}
		TestDb.update("DELETE FROM E_ORDER_INFO WHERE CUSTOMER_ID = ?", customerId);
		// These E_CUSTOMER_MSG rows are matched by a CUSTOMER_ID equal to the store id s.
		TestDb.update("DELETE FROM E_CUSTOMER_MSG WHERE CUSTOMER_ID = ?", s);
		for (String t : new String[] { "E_STORE_INFO:STORE_ID", "E_GOODS_INFO:GOODS_ID", "E_GOODS_CARGO:CARGO_ID", "E_SERVICE_AREA_STOCK:CARGO_ID",
				"E_PROMOTION_INFO:PROMOTION_ID", "E_PROMOTION_CARGO:PROMOTION_ID" }) {
			TestDb.update("DELETE FROM " + t.split(":")[0] + " WHERE " + t.split(":")[1] + " LIKE ?", k + "%");
		}
		SignIn.remove(k);
	}

	private Map<String, Object> call(String bean, String method, String... keyValues) {
		Map<String, Object> params = params((Object[]) keyValues);
		params.put("COOKIE_VALUE", cookie);
		params.put("ORDER_TYPE", "ECR602");
		return RDPUtil.execBaseBizService(bean, method, params);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void theChosenGroupBuyPricesItsLineOnlyInTheCartConfirmAndSubmit() {
		TestDb.update("INSERT INTO E_STORE_INFO (STORE_ID, STORE_NO, STORE_NAME) VALUES (?, ?, 'Shop')", s, s);
		TestDb.update("INSERT INTO E_GOODS_INFO (GOODS_ID, GOODS_NAME, STORE_ID, IS_ON_SALE, NOSTOCK_SALE) VALUES (?, 'Tea', ?, 'D00002', 'D00001')", k + "G", s);
		TestDb.update("INSERT INTO E_GOODS_CARGO (CARGO_ID, GOODS_ID, CARGO_NAME, SHOP_PRICE) VALUES (?, ?, 'Group tea', 60), (?, ?, 'Plain tea', 25)",
				k + "C1", k + "G", k + "C2", k + "G");
		TestDb.update("INSERT INTO E_SERVICE_AREA_STOCK (SERVICE_AREA_SAFE_STOCK_ID, SERVICE_AREA_ID, CARGO_ID, FACT_NUMBER) VALUES (?, 'ALL', ?, 5), (?, 'ALL', ?, 5)",
				k + "C1", k + "C1", k + "C2", k + "C2");
		// The window is computed from NOW() and formatted as text, so the promotion is current
		// whenever the test runs.
		TestDb.update("INSERT INTO E_PROMOTION_INFO (PROMOTION_ID, PROMOTION_NAME, PROMOTION_TYPE, START_DATE, END_DATE, FAVORABLE_TYPE, FAVORABLE_VALUE)"
				+ " VALUES (?, 'Half', 'TG', DATE_FORMAT(NOW() - INTERVAL 1 DAY, '%Y-%m-%d %H:%i:%s'), DATE_FORMAT(NOW() + INTERVAL 1 DAY, '%Y-%m-%d %H:%i:%s'), 'ECP302', 50)", k + "P");
		TestDb.update("INSERT INTO E_PROMOTION_CARGO (PROMOTION_CARGO_ID, PROMOTION_ID, CARGO_ID) VALUES (?, ?, ?)", k + "PC", k + "P", k + "C1");
		customerId = SignIn.customer(cookie, k + "U", "BJ01");

		// Only c1 is added with PROMOTION_ID; c2 is added without one.
		call("CartsBizService", "add", "CARGO_ID", s + ":" + k + "C1", "PROMOTION_ID", k + "P");
		call("CartsBizService", "add", "CARGO_ID", s + ":" + k + "C2");
		List<Map<String, Object>> lines = (List<Map<String, Object>>) call("CartsBizService", "list").get("list");
		// c1 lists at 60 × 50 / 100 = 30.00 with the promotion's description, while c2 keeps its
		// shop price 25.00 and a null description.
		assertEquals("30.00 Half:50.0折 25.00 null", lines.get(0).get("FACT_AMOUNT") + " " + lines.get(0).get("PROMOTION_DESC") + " "
				+ lines.get(1).get("FACT_AMOUNT") + " " + lines.get(1).get("PROMOTION_DESC"));

		String both = s + ":" + k + "C1," + s + ":" + k + "C2";
		// Confirming both lines totals 30 + 25 = 55.00; the PROMOTION_ID on the request does not
		// carry the discount over to c2.
		assertEquals("55.00", call("OrderBizService", "confirm", "CARGO_IDS", both, "PROMOTION_ID", k + "P").get("ORDER_AMOUNT"));
		String orderId = (String) call("OrderBizService", "submit", "CARGO_IDS", both, "PROMOTION_ID", k + "P").get("ORDER_ID");
		// Sorted by CARGO_ID, the saved details show the promotion id and price 30.00 only on c1,
		// and an empty promotion id on c2.
		assertEquals("[{CARGO_ID=" + k + "C1, FACT_AMOUNT=30.00, PROMOTION_ID=" + k + "P}, {CARGO_ID=" + k + "C2, FACT_AMOUNT=25.00, PROMOTION_ID=}]",
				RDPUtil.queryData("SELECT CARGO_ID, FACT_AMOUNT, PROMOTION_ID FROM E_ORDER_DETAIL WHERE ORDER_ID = ? ORDER BY CARGO_ID", orderId).toString());
	}
}
