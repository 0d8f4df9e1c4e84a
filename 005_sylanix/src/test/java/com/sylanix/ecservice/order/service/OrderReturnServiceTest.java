/*
 * Drives OrderReturnService end to end against the database: a signed-in customer opens a return
 * bill on one line of an order the test inserted. That bill is then handled under the store's
 * cookie or the customer's, and the test reads back detail, bill, account and message rows. Each
 * test gets its own OrderRows, whose prefixed ids keep its rows apart. askBack is the shared
 * opening of the two handling tests.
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

/** Return bills through OrderReturnService, on orders each test writes. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class OrderReturnServiceTest {
	/**
	 * JUnit builds a new instance for each test method, so every test gets a fresh id prefix and
	 * cookie.
	 */
	private final OrderRows rows = new OrderRows();

	/**
	 * Runs even when a test fails, so rows from a failed run do not stay behind for later ones.
	 */
	@After
	public void removeRows() {
		rows.remove();
	}

	private Map<String, Object> call(String method, Object... pairs) {
		Map<String, Object> params = params(pairs);
		// Put after the pairs, so the test customer's cookie replaces any COOKIE_VALUE passed in
		// them.
		params.put("COOKIE_VALUE", rows.cookie);
		return RDPUtil.execBaseBizService("OrderReturnService", method, params);
	}

	/** The store's user (a customer of the program) signs in and becomes the bill's store; its cookie. */
	private String storeSignsIn(Map<String, String> bill) {
		// The cookie doubles as the new customer's sign-in id; the id SignIn returns becomes the
		// bill's STORE_ID, so handleReturn under this cookie acts for the bill's store.
		String storeCookie = rows.id + "J";
		TestDb.update("UPDATE E_ORDER_RETURN SET STORE_ID = ? WHERE RETURN_ID = ?", SignIn.customer(storeCookie, rows.id + "J", null), bill.get("RETURN_ID"));
		return storeCookie;
	}

	/** handleReturn of the bill under the cookie. */
	private void handle(String cookie, Map<String, String> bill, Object... pairs) {
		Map<String, Object> params = params(pairs);
		// RETURN_ID and COOKIE_VALUE go in after the pairs, so the pairs cannot change which bill
		// or which signer is used.
		params.put("RETURN_ID", bill.get("RETURN_ID"));
		params.put("COOKIE_VALUE", cookie);
		RDPUtil.execBaseBizService("OrderReturnService", "handleReturn", params);
	}

	/** The customer's messages of that notice. */
	private int notices(String notifyId) {
		// Counts messages addressed to the signed-in customer, which is why customerId must
		// already hold the id signIn returned.
		return RDPUtil.queryData("SELECT * FROM E_CUSTOMER_MSG WHERE CUSTOMER_ID = ? AND NOTIFY_ID = ?", rows.customerId, notifyId).size();
	}

	@SuppressWarnings("unchecked")
	/** The customer asks back 1 of a paid order's line of 3 (10 each), the store is told; the bill, with ORDER_ID and ORDER_D_ID. */
	private Map<String, String> askBack() {
		// Must come before order(), which copies customerId at insert time; signing in swaps the
		// placeholder id for the program's one, so the order belongs to the caller of
		// createReturn.
		rows.signIn();
		String orderId = rows.order("A", "ECR601", "ECR802", "30");
		// Three pieces at 10 give FACT_AMOUNT 30, matching the order amount above.
		String detailId = rows.detail(orderId, "1", "3", "10");
		call("createReturn", "ORDER_ID", orderId, "DETAIL_ID", detailId, "RETURN_QUANTITY", "1", "RETURN_AMOUNT", "10", "RETURN_TYPE",
				"ECRA01", "RETURN_REASON", "too big");
		// Opening the return moves the line from ECR701 to ECR705.
		assertEquals("ECR705", rows.row("E_ORDER_DETAIL", "DETAIL_ID", detailId).get("DETAIL_STATUS"));
		// The order's STORE_ID is the prefix plus S, so this counts the one notice sent to the
		// store.
		assertEquals(1, RDPUtil.queryData("SELECT * FROM E_CUSTOMER_MSG WHERE CUSTOMER_ID = ? AND NOTIFY_ID = 'ORDER_REFUND'", rows.id + "S").size());
		List<Map<String, String>> bills = (List<Map<String, String>>) call("getReturnOrder", "ORDER_ID", orderId).get("valueList");
		// Exactly one bill is expected for the order; the map carries ORDER_ID and ORDER_D_ID,
		// which the tests read back.
		assertEquals(1, bills.size());
		return bills.get(0);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void customerAsksBackALineAndTheStoreRefuses() {
		Map<String, String> bill = askBack();
		String orderId = bill.get("ORDER_ID"), detailId = bill.get("ORDER_D_ID");
		assertEquals("ECR901", bill.get("BILL_STATUS"));
		assertEquals(rows.customerId, bill.get("RETURN_PERSON"));
		List<Map<String, String>> byOrder = (List<Map<String, String>>) call("getReturnOrderGroupByOrder").get("valueList");
		assertEquals("1", byOrder.get(0).get("RETURN_NUM"));

		// Handled under the customer's own cookie, an agree leaves the bill at ECR901.
		handle(rows.cookie, bill, "HANDLE_RESULT", "ECRB01", "FACT_RETURN_AMOUNT", "10", "RETURN_AMOUNT", "10");
		assertEquals("ECR901", rows.row("E_ORDER_RETURN", "RETURN_ID", bill.get("RETURN_ID")).get("BILL_STATUS"));
		// The store's refusal puts the line back to ECR701 with its quantity of 3 untouched,
		// closes the bill as ECR902 with the reason, and sends one disagree notice.
		handle(storeSignsIn(bill), bill, "HANDLE_RESULT", "ECRB02", "HANDLE_REASON", "worn");
		assertEquals("ECR701", rows.row("E_ORDER_DETAIL", "DETAIL_ID", detailId).get("DETAIL_STATUS"));
		assertEquals("3", rows.row("E_ORDER_DETAIL", "DETAIL_ID", detailId).get("QUANTITY"));
		Map<String, String> handled = rows.row("E_ORDER_RETURN", "RETURN_ID", bill.get("RETURN_ID"));
		assertEquals("ECR902", handled.get("BILL_STATUS"));
		assertEquals("worn", handled.get("HANDLE_REASON"));
		assertEquals(1, notices("ORDER_REFUND_DISAGREE"));
	}

	@Test
	public void anotherCustomerCannotAskBackTheOrdersLine() {
		rows.signIn();
		String orderId = rows.order("A", "ECR601", "ECR802", "30");
		String detailId = rows.detail(orderId, "1", "3", "10");
		// A second customer who does not own the order; createReturn under its cookie must be
		// rejected without leaving any bill.
		String otherCookie = rows.id + "XK";
		SignIn.customer(otherCookie, rows.id + "X", null);
		RDPUtil.execBaseBizService("OrderReturnService", "createReturn", params("COOKIE_VALUE", otherCookie, "ORDER_ID", orderId, "DETAIL_ID",
				detailId, "RETURN_QUANTITY", "1", "RETURN_AMOUNT", "10", "RETURN_TYPE", "ECRA01", "RETURN_REASON", "too big"));
		// The line stays ECR701 and no bill exists under the order number, N plus the order id.
		assertEquals("ECR701", rows.row("E_ORDER_DETAIL", "DETAIL_ID", detailId).get("DETAIL_STATUS"));
		assertEquals(0, RDPUtil.queryData("SELECT * FROM E_ORDER_RETURN WHERE ORDER_NO = ?", "N" + orderId).size());
	}

	@Test
	public void storeAgreesSplittingTheReturnedPieceOffAndTakingBackPoints() {
		Map<String, String> bill = askBack();
		String orderId = bill.get("ORDER_ID"), detailId = bill.get("ORDER_D_ID");
		// Credits 50 to each of the two account types, so the refund can take points back from
		// both.
		for (String type : new String[] { "ECC601", "ECC602" }) {
			RDPUtil.execBaseBizService("AccountBizService", "insertAccountDeal", params("COOKIE_VALUE", rows.cookie, "ACCOUNT_TYPE", type,
					"DEAL_TYPE", "ECC701", "DEAL_AMOUNT", "50", "BIZ_ID", rows.id, "BIZ_TYPE", "earned"));
		}

		String store = storeSignsIn(bill);
		// The store agrees twice; the second call is a repeat, and the asserts below show it
		// changes nothing further.
		handle(store, bill, "HANDLE_RESULT", "ECRB01", "FACT_RETURN_AMOUNT", "10", "RETURN_AMOUNT", "10");
		handle(store, bill, "HANDLE_RESULT", "ECRB01", "FACT_RETURN_AMOUNT", "10", "RETURN_AMOUNT", "10");
		Map<String, String> kept = rows.row("E_ORDER_DETAIL", "DETAIL_ID", detailId);
		assertEquals("ECR701", kept.get("DETAIL_STATUS"));
		// 3 pieces less 1 returned leave 2, and 30 less 10 leaves FACT_AMOUNT 20.
		assertEquals(2, Double.parseDouble(kept.get("QUANTITY")), 0.001);
		assertEquals(20, Double.parseDouble(kept.get("FACT_AMOUNT")), 0.001);
		// The returned piece is split off into a line of its own with status ECR703.
		List<Map<String, String>> returned = RDPUtil.queryData("SELECT * FROM E_ORDER_DETAIL WHERE ORDER_ID = ? AND DETAIL_STATUS = 'ECR703'",
				orderId);
		assertEquals("1", returned.get(0).get("QUANTITY"));
		Map<String, Object> amounts = RDPUtil.execBaseBizService("AccountBizService", "getAccountAmount", params("COOKIE_VALUE", rows.cookie));
		// 50 credited and 40 left: 10 was taken from each type once, not twice, despite the
		// repeated agree.
		assertEquals("40.0", amounts.get("ECC601"));
		assertEquals("40.0", amounts.get("ECC602"));
		assertEquals("ECR902", rows.row("E_ORDER_RETURN", "RETURN_ID", bill.get("RETURN_ID")).get("BILL_STATUS"));
		// Likewise only one agree notice reaches the customer.
		assertEquals(1, notices("ORDER_REFUND_AGREE"));
	}
}
