/*
 * Drives the cart service through add, list, quantity changes, delete and clear, add-purchase
 * lines, promotion choices, order grouping and the joining of an anonymous cart at sign-in. Before
 * each test, goods() creates a store and one goods item with two cargos priced 10 and 20, each
 * with stock 10 in area ALL. After each test, ShopRows.remove and a direct delete clear the rows
 * by prefix k. Every call passes through carts, which adds COOKIE_VALUE, so the cookie decides
 * whose cart is used.
 */
package com.sylanix.ecservice.carts;

import static com.sylanix.ecservice.common.TestParams.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.sylanix.ecservice.common.SignIn;
import com.sylanix.ecservice.common.TestDb;
import com.sylanix.ecservice.store.ShopRows;
import com.sylanix.rdp.common.exception.RDPRuntimeException;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

/** Carts through CartsBizService and the carts directive, with goods, stock and store rows each test makes. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class CartsBizServiceTest {
	/**
	 * k is "T" plus 9 uuid characters; store, cargo and cookie ids are k plus a fixed suffix, so
	 * parallel runs stay apart.
	 */
	private final String k = "T" + StringUtil.getUuid32().substring(0, 9);
	private final String cookie = k + "CK";
	private final String s = k + "S";
	private final String c1 = k + "C1";
	private final String c2 = k + "C2";

	@Before
	public void goods() {
		TestDb.update("INSERT INTO E_STORE_INFO (STORE_ID, STORE_NO, STORE_NAME, STORE_STATUS) VALUES (?,?,'Store','ECS411')", s, s);
		TestDb.update("INSERT INTO E_GOODS_INFO (GOODS_ID, GOODS_NAME, STORE_ID, IS_ON_SALE) VALUES (?,'Tea',?,'D00002')", k + "G", s);
		// c1 has market price 12 and shop price 10, and c2 has 25 and 20; the tests check the shop
		// prices, e.g. 2 × 10 = 20 as the favorable base.
		TestDb.update("INSERT INTO E_GOODS_CARGO (CARGO_ID, GOODS_ID, CARGO_NO, CARGO_NAME, MARKET_PRICE, SHOP_PRICE) VALUES (?,?,?,'Green tea',12,10),"
				+ "(?,?,?,'Black tea',25,20)", c1, k + "G", c1, c2, k + "G", c2);
		// The stock of 10 per cargo is the limit that quantities of 11 must cross in refused().
		ShopRows.areaStock("ALL", c1, 10, 0, 0, null);
		ShopRows.areaStock("ALL", c2, 10, 0, 0, null);
	}

	@After
	public void removeRows() {
		ShopRows.remove(k);
		TestDb.update("DELETE FROM E_PROMOTION_ADDPURCHASE WHERE PURCHASE_EXTRAGIFTS_ID LIKE ?", k + "%");
	}

	private Map<String, Object> carts(String method, String cookieValue, String... keyValues) {
		// Casting to Object[] hands over the array itself as the varargs array, not as a single
		// element; params then pairs the alternating keys and values.
		Map<String, Object> params = params((Object[]) keyValues);
		params.put("COOKIE_VALUE", cookieValue);
		return RDPUtil.execBaseBizService("CartsBizService", method, params);
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> list(String method, String cookieValue, String... keyValues) {
		return (List<Map<String, Object>>) carts(method, cookieValue, keyValues).get("list");
	}

	/**
	 * Runs the method on the test's own cookie and requires the stock message; a normal return
	 * fails the test.
	 */
	private void refused(String method, String... keyValues) {
		try {
			carts(method, cookie, keyValues);
			fail(method + " went past the stock");
		} catch (RDPRuntimeException e) {
			assertEquals("Purchase more than the remaining number", e.getMessage());
		}
	}

	@Test
	public void addListChangeAndEmptyTheCart() {
		// CARGO_ID comes in two forms: store:cargo with a separate QUANTITY, or cargo-quantity
		// with the count after a dash, as c2-3 adds 3.
		carts("add", cookie, "CARGO_ID", s + ":" + c1, "QUANTITY", "2");
		carts("add", cookie, "CARGO_ID", c2 + "-3");
		List<Map<String, Object>> lines = list("list", cookie);
		assertEquals(2, lines.size());
		assertEquals("Green tea", lines.get(0).get("CARGO_NAME"));
		assertEquals("3", lines.get(1).get("QUANTITY"));
		// listSel narrows the cart to the given store:cargo ids, here only the c1 line.
		assertEquals(1, list("listSel", cookie, "CARGO_ID", s + ":" + c1).size());

		carts("setQuantity", cookie, "CARGO_ID", s + ":" + c1, "QUANTITY", "5");
		// setQuantitys takes a JSON array of cargo and quantity pairs; here it addresses c2 by its
		// plain cargo id, without the store.
		carts("setQuantitys", cookie, "CARGO_QUANTITYS", "[{\"CARGO_ID\":\"" + c2 + "\",\"QUANTITY\":\"4\"}]");
		lines = list("list", cookie);
		assertEquals("5", lines.get(0).get("QUANTITY"));
		assertEquals("4", lines.get(1).get("QUANTITY"));
		// Both 11 via setQuantity and an add of 11 for c1 exceed the stock of 10 and must be
		// refused.
		refused("setQuantity", "CARGO_ID", c2, "QUANTITY", "11");
		refused("add", "CARGO_ID", c1 + "-11");

		carts("delete", cookie, "CARGO_ID", c2);
		assertEquals(1, list("list", cookie).size());
		carts("clear", cookie);
		assertEquals(0, list("list", cookie).size());
	}

	@Test
	public void addPurchaseKeepsTheAddPurchaseIdAndItsPrice() {
		// The add-purchase row for c2 has PURCHASE_CONDITION 5; adding with BIZ_ID set marks the
		// line and prices it at 5 instead of the shop price 20.
		TestDb.update("INSERT INTO E_PROMOTION_ADDPURCHASE (PURCHASE_EXTRAGIFTS_ID, PROMOTION_ID, CARGO_ID, PURCHASE_CONDITION) VALUES (?,?,?,5)", k + "AP",
				k + "P", c2);
		carts("addPurchase", cookie, "CARGO_ID", s + ":" + c2, "BIZ_ID", k + "AP");
		List<Map<String, Object>> lines = list("list", cookie);
		assertEquals("D00002", lines.get(0).get("IS_ADDPURCHASE"));
		assertEquals(5.0, StringUtil.toDouble(lines.get(0).get("FACT_AMOUNT"), 0), 0.001);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void ordersOfTheChosenLinesAndPromotionChoices() {
		// The cookie is bound to a signed-in customer before any line is added.
		SignIn.customer(cookie, k + "CU", "BJ01");
		carts("add", cookie, "CARGO_ID", s + ":" + c1, "QUANTITY", "2");
		carts("add", cookie, "CARGO_ID", s + ":" + c2, "QUANTITY", "1");
		// An empty CHILD_ID is kept: the choice stored for store s reads back as the promotion id
		// and the empty child joined by an underscore.
		carts("setPromotionChoose", cookie, "BIZ_ID", s, "PROMOTION_ID", k + "P", "CHILD_ID", "");
		assertEquals("[" + k + "P_]", ((Map<String, List<String>>) carts("getPromotionChoose", cookie).get("promotionChoose")).get(s).toString());

		// Only c1 is chosen, yet both of the store's lines come back in the single order group,
		// and IS_CHOSED tells c1 (D00002) from c2 (D00001).
		Map<String, Object> orders = carts("getOrders", cookie, "CARGO_IDS", s + ":" + c1);
		assertEquals("1", orders.get("ORDER_NUMBER"));
		List<Map<String, Object>> lines = (List<Map<String, Object>>) ((List<Map<String, Object>>) orders.get("list")).get(0).get("valueList");
		assertEquals(2, lines.size());
		for (Map<String, Object> line : lines) {
			assertEquals(c1.equals(line.get("CARGO_ID")) ? "D00002" : "D00001", line.get("IS_CHOSED"));
		}
		// Only the chosen line counts: 2 × shop price 10 = 20, not the 40 that adding c2's 1 × 20
		// would give.
		assertEquals(20.0, StringUtil.toDouble(orders.get("FAVORABLE_BASE"), 0), 0.001);
	}

	@Test
	public void anAnonymousCartJoinsTheCustomersOnSignIn() throws Exception {
		// The customer first gets c2 on cookie k+CK2 and an anonymous cart on cookie holds c1;
		// logging cookie in as the same user shows both lines, 2 in all.
		SignIn.customer(k + "CK2", k + "CU", "BJ01");
		carts("add", k + "CK2", "CARGO_ID", c2);
		carts("add", cookie, "CARGO_ID", c1);
		SignIn.login(cookie, k + "CU");
		assertEquals(2, list("list", cookie).size());

		// Through the template, the carts directive runs listSel for c2 on the joined cookie and
		// prints count and name, 1:Black tea.
		assertEquals("1:Black tea", ShopRows.render("<@carts method='listSel' CARGO_IDS='" + c2 + "' var='c'/>${c?size}:${c[0].CARGO_NAME}", cookie));
	}
}
