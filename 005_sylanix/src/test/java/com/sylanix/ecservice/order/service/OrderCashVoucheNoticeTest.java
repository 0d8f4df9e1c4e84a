/*
 * Follows one voucher from issue to use. cashVoucheBizService issues it to a newly signed-in
 * customer, and OrderBizService confirm offers it on a 200 cart. Submit then deducts it, and
 * OrderPayService pay settles the rest from the customer's account. The test finally reads the
 * store's messages to check that both the submit notice and the pay notice name the order number.
 */
package com.sylanix.ecservice.order.service;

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

/** A customer's voucher through the order jobs (confirm, submit, pay) and the store's notices, on rows the test makes. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class OrderCashVoucheNoticeTest {
	/**
	 * The code is "V" plus 9 characters of a random UUID, and every id below is derived from it.
	 * This keeps this test's rows apart from those of other tests.
	 */
	private final String code = "V" + StringUtil.getUuid32().substring(0, 9);
	private final String cookie = code + "K";
	private final String storeId = code + "S";
	private String customerId;

	@After
	public void removeRows() {
		TestDb.update("DELETE FROM E_STORE_INFO WHERE STORE_ID = ?", storeId);
		TestDb.update("DELETE FROM E_GOODS_INFO WHERE GOODS_ID = ?", code + "G");
		TestDb.update("DELETE FROM E_GOODS_CARGO WHERE CARGO_ID = ?", code + "C");
		TestDb.update("DELETE FROM E_CASHVOUCHE_INFO WHERE PROMOTION_CASHVOUCHE_ID = ?", code + "P");
		TestDb.update("DELETE FROM E_CUSTOMER_MSG WHERE CUSTOMER_ID = ?", storeId);
		// Order child rows are deleted first, through a subquery on E_ORDER_INFO. If the order
		// rows went first, the subquery would match nothing and the child rows would stay.
		for (String table : new String[] { "E_ORDER_EXTINFO", "E_ORDER_DETAIL", "E_ORDER_PAY", "E_ORDER_TG" }) {
			TestDb.update("DELETE FROM " + table + " WHERE ORDER_ID IN (SELECT ORDER_ID FROM E_ORDER_INFO WHERE CUSTOMER_ID = ?)", customerId);
		}
		for (String table : new String[] { "E_ORDER_INFO", "E_CUSTOMER_CASHVOUCHE", "E_CUSTOMER_ACCOUNT_DEAL", "E_CUSTOMER_ACCOUNT" }) {
			TestDb.update("DELETE FROM " + table + " WHERE CUSTOMER_ID = ?", customerId);
		}
		SignIn.remove(code);
	}

	private Map<String, Object> call(String bean, String method, Object... keyValues) {
		Map<String, Object> params = params(keyValues);
		params.put("COOKIE_VALUE", cookie);
		return RDPUtil.execBaseBizService(bean, method, params);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void voucherOfferedDeductedAndUsedAndStoreNotified() {
		customerId = SignIn.customer(cookie, code, null);
		TestDb.update("INSERT INTO E_STORE_INFO (STORE_ID, STORE_NO, STORE_NAME, IS_DELETE) VALUES (?,?,'Store','0')", storeId, storeId);
		// The goods gets NOSTOCK_SALE D00002, and the test writes no stock row for its cargo.
		TestDb.update("INSERT INTO E_GOODS_INFO (GOODS_ID, GOODS_NAME, STORE_ID, IS_ON_SALE, NOSTOCK_SALE) VALUES (?,'Goods',?,'D00002','D00002')", code + "G", storeId);
		TestDb.update("INSERT INTO E_GOODS_CARGO (CARGO_ID, GOODS_ID, CARGO_NO, CARGO_NAME, SHOP_PRICE) VALUES (?,?,'NO','Cargo',100)", code + "C", code + "G");
		// The voucher is worth 15 and has a SATISFY_LIMIT of 50, which the 2 x 100 cart below
		// exceeds.
		TestDb.update("INSERT INTO E_CASHVOUCHE_INFO (PROMOTION_CASHVOUCHE_ID, CASHVOUCHE_NAME, FIXED_VALUE, SATISFY_LIMIT) VALUES (?,'Voucher',15,50)", code + "P");
		TestDb.update("INSERT INTO E_CUSTOMER_ACCOUNT (CUSTOMER_ACCOUNT_ID, CUSTOMER_ID, ACCOUNT_TYPE, ACCOUNT_AMOUNT) VALUES (?,?,'ECC601','500')", code + "A",
				customerId);
		// applyCashVouche returns the id of the customer's copy of the voucher, and the later
		// calls refer to that id.
		String cashId = (String) call("cashVoucheBizService", "applyCashVouche", "CUSTOMER_ID", customerId, "PROMOTION_CASHVOUCHE_ID", code + "P").get("CUSTOMER_CASHVOUCHE_ID");
		// Unlike in OrderBizServiceTest, the cargo id is passed alone here, with no store prefix.
		call("CartsBizService", "add", "CARGO_ID", code + "C", "QUANTITY", "2");

		List<Map<String, Object>> confirmed = (List<Map<String, Object>>) call("OrderBizService", "confirm", "CARGO_IDS", code + "C").get("list");
		Map<String, List<Map<String, Object>>> offered = (Map<String, List<Map<String, Object>>>) confirmed.get(0).get("orderCashVoucheMap");
		assertEquals(cashId, offered.get(storeId).get(0).get("CUSTOMER_CASHVOUCHE_ID"));
		// The offered value comes back formatted to two decimals.
		assertEquals("15.00", offered.get(storeId).get(0).get("CASHVOUCHE_VALUE"));

		String orderId = (String) call("OrderBizService", "submit", "CARGO_IDS", code + "C", "CASH_VOUCHE_IDS", storeId + ":" + cashId).get("ORDER_ID");
		Map<String, String> order = RDPUtil.queryData("SELECT ORDER_NO, ORDER_AMOUNT FROM E_ORDER_INFO WHERE ORDER_ID=?", orderId).get(0);
		// 200 less the 15 voucher gives 185.
		assertEquals(185, StringUtil.toDouble(order.get("ORDER_AMOUNT")), 0.001);
		Map<String, String> cash = RDPUtil.queryData("SELECT IS_USED, USE_ORDER_ID FROM E_CUSTOMER_CASHVOUCHE WHERE CUSTOMER_CASHVOUCHE_ID=?", cashId).get(0);
		assertEquals("1", cash.get("IS_USED"));
		assertEquals(orderId, cash.get("USE_ORDER_ID"));

		// Pays the full 185 with ECR203 out of the 500 account balance written above.
		call("OrderPayService", "pay", "ORDER_ID", orderId, "PAY_LIST", "[{\"PAY_TYPE\":\"ECR203\",\"PAY_AMOUNT\":\"185\"}]");
		List<Map<String, String>> msgs = RDPUtil.queryData("SELECT NOTIFY_ID, MSG_CONTENT FROM E_CUSTOMER_MSG WHERE CUSTOMER_ID=? ORDER BY NOTIFY_ID", storeId);
		assertEquals(2, msgs.size());
		// Ordered by NOTIFY_ID, ORDER_PAYSUCC sorts before ORDER_SUBMIT.
		assertEquals("ORDER_PAYSUCC", msgs.get(0).get("NOTIFY_ID"));
		assertEquals("ORDER_SUBMIT", msgs.get(1).get("NOTIFY_ID"));
		for (Map<String, String> msg : msgs) {
			// Both messages must begin with the same template text around the order's ORDER_NO.
			assertEquals(true, msg.get("MSG_CONTENT").startsWith("订单" + order.get("ORDER_NO") + "已于"));
		}
	}
}
