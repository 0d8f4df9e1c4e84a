package com.sylanix.ecservice.order.service;

import static com.sylanix.ecservice.order.service.OrderRows.params;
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

import com.sylanix.rdp.common.exception.RDPRuntimeException;
import com.sylanix.rdp.common.service.RDPUtil;

/** Confirm and submit of cart lines through OrderBizService, with a store, goods and stock each test makes. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class OrderBizServiceTest {
	private final OrderRows rows = new OrderRows();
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

	private Map<String, Object> order(OrderRows customer, String method) {
		return RDPUtil.execBaseBizService("OrderBizService", method, params("COOKIE_VALUE", customer.cookie, "CARGO_IDS", store + ":" + cargo));
	}

	private void addToCart(OrderRows customer, String quantity) {
		RDPUtil.execBaseBizService("CartsBizService", "add", params("COOKIE_VALUE", customer.cookie, "CARGO_ID", store + ":" + cargo, "QUANTITY",
				quantity));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void confirmPricesTheStoreOrderAndSubmitSavesIt() {
		addToCart(rows, "2");
		Map<String, Object> confirm = order(rows, "confirm");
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
		assertEquals(1, RDPUtil.queryData("SELECT * FROM E_CUSTOMER_MSG WHERE CUSTOMER_ID = '" + store + "' AND NOTIFY_ID = 'ORDER_SUBMIT'").size());
		List<?> cart = (List<?>) RDPUtil.execBaseBizService("CartsBizService", "list", params("COOKIE_VALUE", rows.cookie)).get("list");
		assertEquals(0, cart.size());
	}

	@Test
	public void aLineThatOthersBoughtPastItsStockIsRefused() {
		addToCart(rows, "2");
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
			assertEquals(0, RDPUtil.queryData("SELECT * FROM E_ORDER_INFO WHERE CUSTOMER_ID = '" + rows.customerId + "'").size());
		} finally {
			other.remove();
		}
	}
}
