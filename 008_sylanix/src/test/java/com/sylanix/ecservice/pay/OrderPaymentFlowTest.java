/*
 * Pays and refunds one order end to end: OrderPayService pay on an order made by OrderRows, then
 * the gateway notify and return posted through MockMvc to the Pay-*.htm paths, then
 * OrderRefundService refund and its signed notify. After each step the test checks the payment
 * order status and the PAY_STATUS of the E_ORDER_PAY and E_ORDER_INFO rows. The second test shows
 * that a checked notify whose order update fails ends in an exception rather than a SUCCESS reply.
 * In that case the payment order keeps its new status.
 */
package com.sylanix.ecservice.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.util.NestedServletException;

import com.sylanix.ecservice.order.service.OrderRows;
import com.sylanix.ecservice.pay.utils.PaymentUtil;
import com.sylanix.ecservice.common.TestDb;
import com.sylanix.rdp.common.service.RDPUtil;

/** An order paid and refunded through Alipay: OrderPayService pay, the gateway's callbacks at Pay-*.htm, OrderRefundService refund. */
@WebAppConfiguration
@ContextConfiguration("classpath:spring/dispatcher-servlet.xml")
public class OrderPaymentFlowTest extends PayTestSupport {

	/**
	 * The callback signs with this key, and server below is given the same key. The posted
	 * callbacks pass the check only because the two match.
	 */
	private static final String KEY = "alikey0123456789";

	@Autowired
	private WebApplicationContext context;

	/**
	 * Each test instance gets its own OrderRows. Its id prefixes the order ids, and cleanup
	 * matches on that prefix.
	 */
	private final OrderRows rows = new OrderRows();

	@After
	public void removeOrderRows() {
		String id = rows.id;
		// Refund requests are found through E_ORDER_PAY, so they are deleted before rows.remove()
		// runs.
		TestDb.update("DELETE FROM E_PAY_REFUND_REQUEST WHERE ORDER_PAY_ID IN (SELECT ORDER_PAY_ID FROM E_ORDER_PAY WHERE ORDER_ID LIKE ?)", id + "%");
		TestDb.update("DELETE FROM E_PAY_ORDER WHERE ORDER_ID LIKE ?", id + "%");
		// Pay requests, responses and refund responses carry no order id, so they are matched by
		// N<id> inside their transaction or batch number.
		TestDb.update("DELETE FROM E_PAY_REQUEST WHERE PAY_TRANSACTION_NO LIKE ?", "%N" + id + "%");
		TestDb.update("DELETE FROM E_PAY_RESPONSE WHERE PAY_TRANSACTION_NO LIKE ?", "%N" + id + "%");
		TestDb.update("DELETE FROM E_PAY_REFUND_RESPONSE WHERE BATCH_NO LIKE ?", "%N" + id + "%");
		rows.remove();
	}

	/** A signed gateway callback posted to a callback path. */
	private static MockHttpServletRequestBuilder callback(MockHttpServletRequestBuilder request, String... fields) {
		Map<String, String> data = new HashMap<String, String>();
		// fields alternate name and value; an odd count throws ArrayIndexOutOfBoundsException at
		// fields[i + 1].
		for (int i = 0; i < fields.length; i += 2) {
			data.put(fields[i], fields[i + 1]);
		}
		data.put("sign_type", "MD5");
		// Each entry of the signed map becomes a request parameter, which gives the controller a
		// complete signed form.
		for (Map.Entry<String, String> e : PaymentUtil.buildRequestMysignMd5(KEY, data).entrySet()) {
			request.param(e.getKey(), e.getValue());
		}
		return request;
	}

	@Test
	public void orderPaidByTheSignedNotifyAndRefundedByTheSignedRefundNotify() throws Exception {
		String serverId = server("A", "EPA101", "ECI1WEB", "2088000000000001", "MD5", KEY, "");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("COOKIE_VALUE", rows.signIn());
		String orderId = rows.order("A", "ECR601", "ECR801", "19.99");
		params.put("ORDER_ID", orderId);
		params.put("WEB_NO", "shop");
		params.put("TRADE_TYPE", "NATIVE"); // OrderPayService's default, JSAPI, needs the customer's WeChat open id
		// PAY_LIST is a JSON array of payments; here a single payment on this server covers the
		// whole 19.99.
		params.put("PAY_LIST", "[{\"PAY_TYPE\":\"ECR201\",\"PAY_SERVER_ID\":\"" + serverId + "\",\"PAY_AMOUNT\":\"19.99\"}]");
		Map<String, Object> paid = RDPUtil.execBaseBizService("OrderPayService", "pay", params);
		String orderPayId = (String) paid.get("ORDER_PAY_ID");
		Map<String, String> link = AliPaymentTest.linkParams((String) paid.get("url"));
		assertEquals("19.99", link.get("total_fee"));
		// out_trade_no is made by OrderPayService and read from the link, because each callback
		// below must echo it.
		String outTradeNo = link.get("out_trade_no");

		MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).build();
		// The notify is posted under /shop/<code>A/, and the reply body must be exactly SUCCESS.
		mvc.perform(callback(post("/shop/" + code + "A/Pay-Notify.htm"), "out_trade_no", outTradeNo, "trade_no", "T" + code,
				"trade_status", "TRADE_SUCCESS")).andExpect(content().string("SUCCESS"));
		assertEquals("EPA602", first("SELECT PAY_ORDER_STATUS FROM E_PAY_ORDER WHERE OUT_TRADE_NO = ?", outTradeNo));
		// One accepted notify must move the payment order, the order payment row and the order
		// itself; both order rows go to ECR802.
		assertEquals("ECR802", rows.row("E_ORDER_PAY", "ORDER_PAY_ID", orderPayId).get("PAY_STATUS"));
		assertEquals("ECR802", rows.row("E_ORDER_INFO", "ORDER_ID", orderId).get("PAY_STATUS"));
		// The browser return is a GET with the same signed fields. It must redirect to
		// ec.pay.returnurl with the ORDER_PAY_ID appended.
		mvc.perform(callback(get("/shop/" + code + "A/Pay-Return.htm"), "out_trade_no", outTradeNo, "trade_no", "T" + code,
				"trade_status", "TRADE_SUCCESS")).andExpect(redirectedUrl(RDPUtil.getSysConfig("ec.pay.returnurl") + "?ORDER_PAY_ID=" + orderPayId));

		// params still holds the cookie and ORDER_ID, so the refund targets the same order.
		params.put("REFUND_REASON", "test");
		String refundUrl = (String) RDPUtil.execBaseBizService("OrderRefundService", "refund", params).get("url");
		Map<String, String> refund = AliPaymentTest.linkParams(refundUrl);
		// The detail must start with the gateway trade number and the full amount. The reason part
		// is not checked.
		assertTrue(refund.get("detail_data"), refund.get("detail_data").startsWith("T" + code + "^19.99^"));
		assertEquals(1, count("E_PAY_REFUND_REQUEST", "ORDER_PAY_ID = ?", orderPayId));
		// The refund notify path has no /shop prefix.
		mvc.perform(callback(post("/" + code + "A/Pay-RefundNotify.htm"), "batch_no", refund.get("batch_no"), "success_num", "1",
				"result_details", "T" + code + "^19.99^SUCCESS")).andExpect(content().string("SUCCESS"));
		assertEquals("EPA604", first("SELECT PAY_ORDER_STATUS FROM E_PAY_ORDER WHERE OUT_TRADE_NO = ?", outTradeNo));
		// After the accepted refund notify, the order payment row goes to ECR805.
		assertEquals("ECR805", rows.row("E_ORDER_PAY", "ORDER_PAY_ID", orderPayId).get("PAY_STATUS"));
	}

	@Test
	public void notifyWhoseOrderUpdateFailsIsNotAnsweredSuccess() throws Exception {
		// payment P<code> has no order payment row, so the order update after the checked notify fails
		String outTradeNo = AliPaymentTest.linkParams((String) pay(server("A", "EPA101", "ECI1WEB", "2088000000000001", "MD5", KEY, ""),
				"19.99", null).get("url")).get("out_trade_no");
		MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).build();
		try {
			// The sign is valid, so the failure happens after the check. MockMvc rethrows it
			// wrapped in NestedServletException, and no SUCCESS body is returned.
			mvc.perform(callback(post("/shop/" + code + "A/Pay-Notify.htm"), "out_trade_no", outTradeNo, "trade_no", "T" + code,
					"trade_status", "TRADE_SUCCESS"));
			fail("the failed order update was answered SUCCESS");
		} catch (NestedServletException expected) {
		}
		// The payment order had already moved to EPA602 before the order update failed, and it
		// stays there.
		assertEquals("EPA602", payOrderStatus());
	}
}
