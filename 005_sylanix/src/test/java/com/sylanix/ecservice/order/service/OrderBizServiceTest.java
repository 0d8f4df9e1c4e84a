/*
 * Runs the shopper's order flow through RDPUtil.execBaseBizService. A cart line is added with
 * CartsBizService, then OrderBizService confirm prices it and lists pickup points and vouchers,
 * and submit writes the order rows. Before each test, a store id, a cargo from rows.shop and a
 * signed-in customer are set up. Tests that write their own point, stock or voucher rows delete
 * them in a finally block, besides rows.remove().
 */
package com.sylanix.ecservice.order.service;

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

import com.sylanix.ecservice.common.TestDb;
import com.sylanix.rdp.common.exception.RDPRuntimeException;
import com.sylanix.rdp.common.service.RDPUtil;

/** Confirm and submit of cart lines through OrderBizService, with a store, goods and stock each test makes. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class OrderBizServiceTest {
	private final OrderRows rows = new OrderRows();
	/**
	 * The store id is rows.id plus "S", and cargo is the id that rows.shop returns. Both are set
	 * fresh before each test.
	 */
	private String store, cargo;

	@Before
	public void shop() {
		store = rows.id + "S";
		cargo = rows.shop();
		rows.signIn();
	}

	@After
	public void removeRows() {
		rows.remove();
	}

	/**
	 * Calls an OrderBizService method as the given customer, always for the one store:cargo pair.
	 * The more argument adds extra key/value parameters such as ORDER_TYPE or CASH_VOUCHE_IDS.
	 */
	private Map<String, Object> order(OrderRows customer, String method, Object... more) {
		Map<String, Object> params = params(more);
		params.put("COOKIE_VALUE", customer.cookie);
		params.put("CARGO_IDS", store + ":" + cargo);
		return RDPUtil.execBaseBizService("OrderBizService", method, params);
	}

	private void addToCart(OrderRows customer, String quantity) {
		// The cart line uses the same store:cargo form as CARGO_IDS in order().
		RDPUtil.execBaseBizService("CartsBizService", "add", params("COOKIE_VALUE", customer.cookie, "CARGO_ID", store + ":" + cargo, "QUANTITY",
				quantity));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void confirmPricesTheStoreOrderAndSubmitSavesIt() {
		addToCart(rows, "2");
		Map<String, Object> confirm = order(rows, "confirm");
		// Two units come to 100.00, so the cargo costs 50 a unit. That price is what yields the 80
		// and 70 totals in the voucher tests.
		assertEquals("100.00", confirm.get("ORDER_AMOUNT"));
		assertEquals("1.0", confirm.get("GOODS_WEIGHT"));
		List<Map<String, Object>> orders = (List<Map<String, Object>>) confirm.get("list");
		assertEquals(1, orders.size());
		assertEquals(store, orders.get(0).get("STORE_ID"));

		String orderId = (String) order(rows, "submit").get("ORDER_ID");
		Map<String, String> saved = rows.row("E_ORDER_INFO", "ORDER_ID", orderId);
		assertEquals(rows.customerId, saved.get("CUSTOMER_ID"));
		assertEquals("ECR101", saved.get("ORDER_STATUS"));
		assertEquals("ECR801", saved.get("PAY_STATUS"));
		assertEquals(100, Double.parseDouble(saved.get("ORDER_AMOUNT")), 0.001);
		assertEquals("1.0", rows.row("E_ORDER_EXTINFO", "ORDER_ID", orderId).get("GOODS_WEIGHT"));
		Map<String, String> line = rows.row("E_ORDER_DETAIL", "ORDER_ID", orderId);
		assertEquals(cargo, line.get("CARGO_ID"));
		assertEquals("2", line.get("QUANTITY"));
		// The submit notice is stored with the store id as its CUSTOMER_ID.
		assertEquals(1, RDPUtil.queryData("SELECT * FROM E_CUSTOMER_MSG WHERE CUSTOMER_ID = ? AND NOTIFY_ID = 'ORDER_SUBMIT'", store).size());
		List<?> cart = (List<?>) RDPUtil.execBaseBizService("CartsBizService", "list", params("COOKIE_VALUE", rows.cookie)).get("list");
		// Submitting also empties the customer's cart.
		assertEquals(0, cart.size());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void selfPickupConfirmListsPickupPointsAndOffersVouchersThatSubmitUses() {
		// Signs in again with self pickup ECR301 in city 110100. The point written next is in the
		// same city with a stock of 5, so confirm can list it.
		rows.signIn("DELIVERY_TYPE", "ECR301", "CITY_CODE", "110100");
		String point = rows.id + "V", voucher = rows.id + "CV";
		TestDb.update("INSERT INTO E_SERVICE_STORE (SERVICE_STORE_ID, SERVICE_STORE_NAME, CITY_CODE, SERVICE_STORE_STATUS, IS_DELIVERY) VALUES"
				+ " (?, 'point', '110100', 'ECS902', 'D00002')", point);
		TestDb.update("INSERT INTO E_SERVICE_STORE_STOCK (SERVICE_STOCK_ID, SERVICE_STORE_ID, CARGO_ID, FACT_NUMBER) VALUES (?, ?, ?, 5)", point, point, cargo);
		TestDb.update("INSERT INTO E_CUSTOMER_CASHVOUCHE (CUSTOMER_CASHVOUCHE_ID, CUSTOMER_ID, PROMOTION_CASHVOUCHE_ID, CASHVOUCHE_VALUE) VALUES"
				+ " (?, ?, 'x', '20')", voucher, rows.customerId);
		try {
			addToCart(rows, "2");
			Map<String, Object> confirm = order(rows, "confirm");
			List<Map<String, Object>> points = (List<Map<String, Object>>) confirm.get("selfDeliveryList");
			assertEquals(point, points.get(0).get("SERVICE_STORE_ID"));
			Map<String, Object> offered = (Map<String, Object>) ((List<Map<String, Object>>) confirm.get("list")).get(0).get("orderCashVoucheMap");
			// Offered vouchers are grouped by store id inside each confirmed order.
			assertEquals(voucher, ((List<Map<String, Object>>) offered.get(store)).get(0).get("CUSTOMER_CASHVOUCHE_ID"));

			String orderId = (String) order(rows, "submit", "CASH_VOUCHE_IDS", store + ":" + voucher).get("ORDER_ID");
			// 100 less the 20 voucher leaves 80, and the voucher is marked used against this
			// order.
			assertEquals(80, Double.parseDouble(rows.row("E_ORDER_INFO", "ORDER_ID", orderId).get("ORDER_AMOUNT")), 0.001);
			Map<String, String> used = rows.row("E_CUSTOMER_CASHVOUCHE", "CUSTOMER_CASHVOUCHE_ID", voucher);
			assertEquals("1", used.get("IS_USED"));
			assertEquals(orderId, used.get("USE_ORDER_ID"));
		} finally {
			TestDb.update("DELETE FROM E_SERVICE_STORE WHERE SERVICE_STORE_ID = ?", point);
			TestDb.update("DELETE FROM E_SERVICE_STORE_STOCK WHERE SERVICE_STORE_ID = ?", point);
			TestDb.update("DELETE FROM E_CUSTOMER_CASHVOUCHE WHERE CUSTOMER_CASHVOUCHE_ID = ?", voucher);
		}
	}

	@Test
	public void aStoreVoucherAndAnItemVoucherBothComeOffTheOrder() {
		String storeVoucher = rows.id + "CV", itemVoucher = rows.id + "IV";
		// One insert writes two vouchers: one worth 20 with no scope, and one worth 10 whose
		// promotion has a CARGO scope row naming the cart's cargo.
		TestDb.update("INSERT INTO E_CUSTOMER_CASHVOUCHE (CUSTOMER_CASHVOUCHE_ID, CUSTOMER_ID, PROMOTION_CASHVOUCHE_ID, CASHVOUCHE_VALUE) VALUES"
				+ " (?, ?, 'x', '20'), (?, ?, ?, '10')", storeVoucher, rows.customerId, itemVoucher, rows.customerId, rows.id + "P");
		TestDb.update("INSERT INTO E_CASHVOUCHE_SCOPE (SCOPE_ID, PROMOTION_CASHVOUCHE_ID, SCOPE_TYPE, BIZ_ID) VALUES (?, ?, 'CARGO', ?)", rows.id + "P",
				rows.id + "P", cargo);
		try {
			addToCart(rows, "2");
			// CASH_VOUCHE_IDS is a comma list of key:voucher pairs, keyed by store id for the
			// store voucher and by cargo id for the item voucher. 100 - 20 - 10 gives 70.
			String orderId = (String) order(rows, "submit", "CASH_VOUCHE_IDS", store + ":" + storeVoucher + "," + cargo + ":" + itemVoucher)
					.get("ORDER_ID");
			assertEquals(70, Double.parseDouble(rows.row("E_ORDER_INFO", "ORDER_ID", orderId).get("ORDER_AMOUNT")), 0.001);
			assertEquals("1", rows.row("E_CUSTOMER_CASHVOUCHE", "CUSTOMER_CASHVOUCHE_ID", itemVoucher).get("IS_USED"));
		} finally {
			TestDb.update("DELETE FROM E_CASHVOUCHE_SCOPE WHERE SCOPE_ID = ?", rows.id + "P");
			// Deletes every voucher the customer holds, which covers both ids written above.
			TestDb.update("DELETE FROM E_CUSTOMER_CASHVOUCHE WHERE CUSTOMER_ID = ?", rows.customerId);
		}
	}

	@Test
	public void groupBuySubmitStartsAGroup() {
		RDPUtil.execBaseBizService("CartsBizService", "add", params("COOKIE_VALUE", rows.cookie, "CARGO_ID", store + ":" + cargo, "QUANTITY", "1",
				"ORDER_TYPE", "ECR602"));
		// ORDER_TYPE ECR602 goes to both the cart line and submit. The submit then writes an
		// E_ORDER_TG row with TG_ISMAIN D00002, TG_STATUS DV0101 and the cargo.
		String orderId = (String) order(rows, "submit", "ORDER_TYPE", "ECR602").get("ORDER_ID");
		Map<String, String> tg = rows.row("E_ORDER_TG", "ORDER_ID", orderId);
		assertEquals("D00002", tg.get("TG_ISMAIN"));
		assertEquals("DV0101", tg.get("TG_STATUS"));
		assertEquals(cargo, tg.get("TG_CARAGO_ID"));
		assertEquals("ECR602", rows.row("E_ORDER_INFO", "ORDER_ID", orderId).get("ORDER_TYPE"));
	}

	@Test
	public void aLineThatOthersBoughtPastItsStockIsRefused() {
		addToCart(rows, "2");
		// A second customer buys 2 first. The test expects the stock from rows.shop to cover that
		// line but not 2 more, so the first customer's submit fails and writes no order.
		OrderRows other = new OrderRows();
		other.signIn();
		try {
			addToCart(other, "2");
			order(other, "submit");
			try {
				order(rows, "submit");
				fail();
			} catch (RDPRuntimeException e) {
				assertEquals("Purchase more than the remaining number", e.getMessage());
			}
			assertEquals(0, RDPUtil.queryData("SELECT * FROM E_ORDER_INFO WHERE CUSTOMER_ID = ?", rows.customerId).size());
		} finally {
			// The other customer's rows belong to a separate OrderRows, so they are removed here.
			other.remove();
		}
	}
}
