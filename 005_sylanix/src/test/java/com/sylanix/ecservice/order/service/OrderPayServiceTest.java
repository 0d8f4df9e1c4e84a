/*
 * Exercises pay and refund the way their callers reach them. Page calls carry the customer's
 * COOKIE_VALUE, gateway calls do not, and orderDataService writes or settles pay rows directly.
 * Each test writes an order through OrderRows, often with a pending ECR201 row from payRow. It
 * then pays, notifies, confirms or refunds, and checks E_ORDER_PAY, the order's PAY_STATUS and the
 * ECC601 balance. balance() and payLocally() use the customer in rows, so rows.signIn() must run
 * first.
 */
package com.sylanix.ecservice.order.service;

import static com.sylanix.ecservice.common.TestParams.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.sylanix.ecservice.common.SignIn;
import com.sylanix.rdp.common.exception.RDPRuntimeException;
import com.sylanix.rdp.common.service.RDPUtil;

/** OrderPayService and OrderRefundService as the pay callers call them, on orders each test writes. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class OrderPayServiceTest {
	private final OrderRows rows = new OrderRows();
	@Autowired
	private OrderDataService orderDataService;

	@After
	public void removeRows() {
		rows.remove();
	}

	private String balance() {
		// Reads the customer's ECC601 balance as a string such as 70.0.
		return (String) RDPUtil.execBaseBizService("AccountBizService", "getAccountAmount", params("COOKIE_VALUE", rows.cookie)).get("ECC601");
	}

	/** The signed-in customer pays the order from the local account (balance 100 first). */
	private void payLocally(String orderId) {
		// Credits 100 to the account first. After the 30 payment the balance reads 70.0, and a
		// full refund brings it back to 100.0.
		RDPUtil.execBaseBizService("AccountBizService", "insertAccountDeal", params("COOKIE_VALUE", rows.cookie, "ACCOUNT_TYPE", "ECC601",
				"DEAL_TYPE", "ECC701", "DEAL_AMOUNT", "100", "BIZ_ID", rows.id, "BIZ_TYPE", "充值"));
		RDPUtil.execBaseBizService("OrderPayService", "pay", params("COOKIE_VALUE", rows.cookie, "ORDER_ID", orderId, "PAY_LIST",
				"[{\"PAY_TYPE\":\"ECR203\",\"PAY_AMOUNT\":\"30\"}]"));
	}

	@Test
	public void localAccountPaysTheOrderAndARefundCreditsItBack() {
		rows.signIn();
		String orderId = rows.order("A", "ECR601", "ECR801", "30");
		payLocally(orderId);
		assertEquals("70.0", balance());
		assertEquals("ECR802", rows.row("E_ORDER_INFO", "ORDER_ID", orderId).get("PAY_STATUS"));
		RDPUtil.execBaseBizService("OrderRefundService", "refund", params("ORDER_ID", orderId, "REFUND_REASON", "changed mind"));
		assertEquals("100.0", balance());
		assertEquals("ECR805", rows.row("E_ORDER_INFO", "ORDER_ID", orderId).get("PAY_STATUS"));
	}

	private String payRow(String orderId, String payType, String amount) {
		Map<String, String> pay = new HashMap<String, String>();
		pay.put("ORDER_ID", orderId);
		pay.put("CUSTOMER_ID", rows.customerId);
		pay.put("PAY_TYPE", payType);
		pay.put("PAY_AMOUNT", amount);
		// Writes a pay row and returns its ORDER_PAY_ID. Its PAY_STATUS stays ECR801 until notify
		// or successOrderPay settles it.
		return orderDataService.insertOrderPayInfo(pay);
	}

	@Test
	public void gatewayNotifyMarksThePayRowAndTheOrderPaid() {
		String orderId = rows.order("A", "ECR601", "ECR801", "30");
		String payId = payRow(orderId, "ECR201", "30");
		// No COOKIE_VALUE is sent, just as from the gateway. The call marks the pay row and the
		// order ECR802, stamps ORDER_PAY_TIME and sends store rows.id + "S" a pay notice.
		Map<String, Object> notify = RDPUtil.execBaseBizService("OrderPayService", "notify", params("ORDER_PAY_ID", payId));
		assertEquals(payId, notify.get("ORDER_PAY_ID"));
		assertEquals("ECR802", rows.row("E_ORDER_PAY", "ORDER_PAY_ID", payId).get("PAY_STATUS"));
		Map<String, String> order = rows.row("E_ORDER_INFO", "ORDER_ID", orderId);
		assertEquals("ECR802", order.get("PAY_STATUS"));
		assertNotEquals("", order.get("ORDER_PAY_TIME"));
		assertEquals(1, RDPUtil.queryData("SELECT * FROM E_CUSTOMER_MSG WHERE CUSTOMER_ID = ? AND NOTIFY_ID = 'ORDER_PAYSUCC'", rows.id + "S").size());
		// The next three read calls report the same settled state, looked up by pay id or by order
		// id.
		assertEquals("ECR802", RDPUtil.execBaseBizService("OrderPayService", "getOrderPayStatus", params("ORDER_PAY_ID", payId)).get("PAY_STATUS"));
		Map<?, ?> info = (Map<?, ?>) RDPUtil.execBaseBizService("OrderPayService", "getOrderInfo", params("ORDER_PAY_ID", payId)).get("ORDERINFO");
		assertEquals(orderId, info.get("ORDER_ID"));
		assertEquals("ECR802", RDPUtil.execBaseBizService("OrderPayService", "singleQuery", params("ORDER_ID", orderId)).get("PAY_STATUS"));
		// A second notify for the same row returns no ORDER_PAY_ID.
		assertEquals(null, RDPUtil.execBaseBizService("OrderPayService", "notify", params("ORDER_PAY_ID", payId)).get("ORDER_PAY_ID"));
	}

	@Test
	public void aPageCallCannotNotifyAPayment() {
		String orderId = rows.order("A", "ECR601", "ECR801", "30");
		String payId = payRow(orderId, "ECR201", "30");
		try {
			// The cookie marks this as a page call, which notify rejects without changing either
			// row.
			RDPUtil.execBaseBizService("OrderPayService", "notify", params("COOKIE_VALUE", rows.cookie, "ORDER_PAY_ID", payId));
			fail();
		} catch (RDPRuntimeException e) {
			assertEquals("Order pay notify is not allowed!", e.getMessage());
		}
		assertEquals("ECR801", rows.row("E_ORDER_PAY", "ORDER_PAY_ID", payId).get("PAY_STATUS"));
		assertEquals("ECR801", rows.row("E_ORDER_INFO", "ORDER_ID", orderId).get("PAY_STATUS"));
	}

	@Test
	public void aStaleGatewayRowOfTheSameAmountGivesWayToALocalPayment() {
		rows.signIn();
		String orderId = rows.order("A", "ECR601", "ECR801", "30");
		String stale = payRow(orderId, "ECR201", "30");
		payLocally(orderId);
		assertEquals("70.0", balance());
		// The pending gateway row for the same 30 is marked deleted when the local payment settles
		// the order.
		assertEquals("1", rows.row("E_ORDER_PAY", "ORDER_PAY_ID", stale).get("IS_DELETE"));
		assertEquals("ECR802", rows.row("E_ORDER_INFO", "ORDER_ID", orderId).get("PAY_STATUS"));
	}

	@Test
	public void aLocalPayRefundedByItsIdBesideAPaidGatewayRowIsCreditedBack() {
		rows.signIn();
		// The order total is 50: payLocally pays 30 from the account and the gateway row pays 20.
		String orderId = rows.order("A", "ECR601", "ECR801", "50");
		payLocally(orderId);
		String gateway = payRow(orderId, "ECR201", "20");
		orderDataService.successOrderPay(gateway, orderId);
		String local = RDPUtil.queryData("SELECT ORDER_PAY_ID FROM E_ORDER_PAY WHERE ORDER_ID = ? AND PAY_TYPE = 'ECR203'", orderId).get(0)
				.get("ORDER_PAY_ID");
		// Refunding by the local row's id returns its 30, so the balance goes from 70 back to 100.
		// The gateway row is left at ECR802.
		RDPUtil.execBaseBizService("OrderRefundService", "refund", params("ORDER_ID", orderId, "ORDER_PAY_ID", local));
		assertEquals("100.0", balance());
		assertEquals("ECR802", rows.row("E_ORDER_PAY", "ORDER_PAY_ID", gateway).get("PAY_STATUS"));
	}

	@Test
	public void aPageCallCannotNotifyALocalPaymentsRefund() {
		rows.signIn();
		String orderId = rows.order("A", "ECR601", "ECR801", "30");
		payLocally(orderId);
		String local = RDPUtil.queryData("SELECT ORDER_PAY_ID FROM E_ORDER_PAY WHERE ORDER_ID = ?", orderId).get(0).get("ORDER_PAY_ID");
		try {
			// Refund notify from a page call is rejected, so the 30 stays paid and the balance
			// stays 70.0.
			RDPUtil.execBaseBizService("OrderRefundService", "notify", params("COOKIE_VALUE", rows.cookie, "ORDER_PAY_ID", local));
			fail();
		} catch (RDPRuntimeException e) {
			assertEquals("Order refund notify is not allowed!", e.getMessage());
		}
		assertEquals("70.0", balance());
		assertEquals("ECR802", rows.row("E_ORDER_PAY", "ORDER_PAY_ID", local).get("PAY_STATUS"));
	}

	@Test
	public void cashOnDeliveryConfirmPaysTheWholeOrder() {
		rows.signIn();
		String orderId = rows.order("A", "ECR601", "ECR801", "25");
		String stale = payRow(orderId, "ECR201", "25");
		// payConfirm marks the pending gateway row deleted and writes a new ECR202 row for the
		// whole 25.
		Map<String, Object> result = RDPUtil.execBaseBizService("OrderPayService", "payConfirm", params("ORDER_ID", orderId, "COOKIE_VALUE",
				rows.cookie));
		assertEquals("1", rows.row("E_ORDER_PAY", "ORDER_PAY_ID", stale).get("IS_DELETE"));
		Map<String, String> pay = rows.row("E_ORDER_PAY", "ORDER_PAY_ID", (String) result.get("ORDER_PAY_ID"));
		assertEquals("ECR202", pay.get("PAY_TYPE"));
		assertEquals("25", pay.get("PAY_AMOUNT"));
		assertEquals("ECR802", rows.row("E_ORDER_INFO", "ORDER_ID", orderId).get("PAY_STATUS"));
	}

	@Test
	public void anotherCustomerCanNeitherConfirmNorPayTheOrder() {
		rows.signIn();
		String orderId = rows.order("A", "ECR601", "ECR801", "30");
		RDPUtil.execBaseBizService("AccountBizService", "insertAccountDeal", params("COOKIE_VALUE", rows.cookie, "ACCOUNT_TYPE", "ECC601",
				"DEAL_TYPE", "ECC701", "DEAL_AMOUNT", "100", "BIZ_ID", rows.id, "BIZ_TYPE", "充值"));
		// Signs in a second customer under cookie rows.id + "XK". Both calls with that cookie must
		// fail as if the order did not exist, and the first customer's 100 must stay untouched.
		SignIn.customer(rows.id + "XK", rows.id + "X", null);
		for (String method : new String[] { "payConfirm", "pay" }) {
			try {
				RDPUtil.execBaseBizService("OrderPayService", method, params("COOKIE_VALUE", rows.id + "XK", "ORDER_ID", orderId, "PAY_LIST",
						"[{\"PAY_TYPE\":\"ECR203\",\"PAY_AMOUNT\":\"30\"}]"));
				fail(method);
			} catch (RDPRuntimeException e) {
				assertEquals("Order is not exist!", e.getMessage());
			}
		}
		assertEquals("100.0", balance());
		assertEquals("ECR801", rows.row("E_ORDER_INFO", "ORDER_ID", orderId).get("PAY_STATUS"));
	}

	@Test
	public void payStatusIsRecomputedFromAllPayRows() {
		// A merged ECR609 order of 100, with one child order of 100 linked to it by LINK_ORDER_ID.
		String link = rows.order("M", "ECR609", "ECR801", "100");
		String child = rows.order("A", "ECR601", "ECR801", "100", "LINK_ORDER_ID=" + link);
		String first = payRow(link, "ECR201", "60");
		orderDataService.successOrderPay(first, link);
		// With 60 of the 100 paid, the merged order gets ECR803 while the child stays ECR801.
		assertEquals("ECR803", rows.row("E_ORDER_INFO", "ORDER_ID", link).get("PAY_STATUS"));
		assertEquals("ECR801", rows.row("E_ORDER_INFO", "ORDER_ID", child).get("PAY_STATUS"));
		String second = payRow(link, "ECR201", "40");
		orderDataService.successOrderPay(second, link);
		// The second payment of 40 brings the paid total to 100, and the child moves to ECR802.
		assertEquals("ECR802", rows.row("E_ORDER_INFO", "ORDER_ID", child).get("PAY_STATUS"));
		orderDataService.refundSucOrderPay(first, link);
		// Refunding 60 of the 100 sets ECR806 on the merged order. Refunding the other 40 as well
		// then sets ECR805 on the child.
		assertEquals("ECR806", rows.row("E_ORDER_INFO", "ORDER_ID", link).get("PAY_STATUS"));
		orderDataService.refundSucOrderPay(second, link);
		assertEquals("ECR805", rows.row("E_ORDER_INFO", "ORDER_ID", child).get("PAY_STATUS"));
	}
}
