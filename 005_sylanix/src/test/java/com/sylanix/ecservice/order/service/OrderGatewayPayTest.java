package com.sylanix.ecservice.order.service;

import static com.sylanix.ecservice.order.service.OrderRows.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import com.sylanix.ecservice.pay.PayTestSupport;
import com.sylanix.ecservice.pay.utils.PaymentUtil;
import com.sylanix.rdp.common.service.RDPUtil;

/** An order paid and refunded through the gateway (Alipay, web): OrderPayService/OrderRefundService with PaymentBizService. */
public class OrderGatewayPayTest extends PayTestSupport {
	private static final String KEY = "alikey0123456789";
	private final OrderRows rows = new OrderRows();
	private String server;

	@After
	public void removeOrderRows() {
		for (String table : new String[] { "E_PAY_ORDER", "E_PAY_REFUND_REQUEST" }) {
			RDPUtil.updateData("DELETE FROM " + table + " WHERE ORDER_PAY_ID IN (SELECT ORDER_PAY_ID FROM E_ORDER_PAY WHERE ORDER_ID LIKE '"
					+ rows.id + "%')");
		}
		for (String table : new String[] { "E_PAY_REQUEST", "E_PAY_RESPONSE" }) {
			RDPUtil.updateData("DELETE FROM " + table + " WHERE PAY_TRANSACTION_NO LIKE '%" + rows.id + "%'");
		}
		rows.remove();
	}

	/** What the gateway sends, signed with the server's key. */
	private Map<String, Object> signed(Map<String, String> fields) {
		fields.put("sign_type", "MD5");
		Map<String, Object> message = new HashMap<String, Object>(PaymentUtil.buildRequestMysignMd5(KEY, fields));
		message.put("PAY_SERVER_ID", server);
		return message;
	}

	private static String linkParam(String url, String name) {
		for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return null;
	}

	@Test
	public void gatewayPaymentAndRefundMoveTheOrderToPaidThenRefunded() {
		server = server("A", "EPA101", "ECI1WEB", "2088000000000001", "MD5", KEY, "");
		String orderId = rows.order("A", "ECR601", "ECR801", "30");
		Map<String, Object> pay = RDPUtil.execBaseBizService("OrderPayService", "pay", params("COOKIE_VALUE", rows.signIn(), "ORDER_ID", orderId,
				"WEB_NO", "shop", "TRADE_TYPE", "NATIVE", "PAY_LIST", "[{\"PAY_TYPE\":\"ECR201\",\"PAY_SERVER_ID\":\"" + server
						+ "\",\"PAY_AMOUNT\":\"30\"}]"));
		assertTrue((String) pay.get("url"), linkParam((String) pay.get("url"), "total_fee").startsWith("30"));
		Map<String, String> payRow = rows.row("E_ORDER_PAY", "ORDER_ID", orderId);
		assertEquals("ECR801", payRow.get("PAY_STATUS"));

		Map<String, String> fields = new HashMap<String, String>();
		fields.put("out_trade_no", rows.row("E_PAY_ORDER", "ORDER_PAY_ID", payRow.get("ORDER_PAY_ID")).get("OUT_TRADE_NO"));
		fields.put("trade_no", rows.id + "T");
		fields.put("trade_status", "TRADE_SUCCESS");
		fields.put("notify_time", "2026-12-17 10:00:00");
		Map<String, Object> paid = RDPUtil.execBaseBizService("PaymentBizService", "payNotify", signed(fields));
		RDPUtil.execBaseBizService("OrderPayService", "notify", paid);
		assertEquals("ECR802", rows.row("E_ORDER_INFO", "ORDER_ID", orderId).get("PAY_STATUS"));

		String url = (String) RDPUtil.execBaseBizService("OrderRefundService", "refund", params("ORDER_ID", orderId)).get("url");
		fields.clear();
		fields.put("batch_no", linkParam(url, "batch_no"));
		fields.put("success_num", "1");
		fields.put("result_details", rows.id + "T^30.00^SUCCESS");
		Map<String, Object> refunded = RDPUtil.execBaseBizService("PaymentBizService", "refundNotify", signed(fields));
		RDPUtil.execBaseBizService("OrderRefundService", "notify", refunded);
		assertEquals("ECR805", rows.row("E_ORDER_INFO", "ORDER_ID", orderId).get("PAY_STATUS"));
	}
}
