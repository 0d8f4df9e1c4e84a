/*
 * Tests the Alipay web gateway through pay and call: the pay link and its MD5 sign, notifies that
 * change the payment order only when signed with the server's key, the refund link and its signed
 * notify, a single query, and the server list. Callback messages are field maps signed with
 * PaymentUtil.buildRequestMysignMd5, with PAY_SERVER_ID added afterwards. Each test checks the
 * returned map and the rows left in the E_PAY_* tables, matched through code.
 */
package com.sylanix.ecservice.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.sylanix.ecservice.pay.enity.TPaymentServer;
import com.sylanix.ecservice.pay.service.PaymentDataService;
import com.sylanix.ecservice.pay.utils.AlipayNotify;
import com.sylanix.ecservice.pay.utils.PaymentUtil;
import com.sylanix.ecservice.common.TestDb;
import com.sylanix.rdp.common.service.RDPUtil;

/** Alipay (web, MD5): pay link, notify, refund and its notify, query, server list. */
public class AliPaymentTest extends PayTestSupport {

	/**
	 * The key-leak test searches the links, configs and stored request bodies for this exact text.
	 */
	private static final String KEY = "alikey0123456789";

	@Autowired
	private PaymentDataService paymentDataService;

	/**
	 * An Alipay server with platform EPA101, client type ECI1WEB, MD5 signing and KEY; the
	 * returned id is what pay and call take as PAY_SERVER_ID.
	 */
	private String aliServer() {
		return server("A", "EPA101", "ECI1WEB", "2088000000000001", "MD5", KEY, "");
	}

	/** The parameters of a link gateway?k=v&k=v (values as sent, not encoded). */
	static Map<String, String> linkParams(String url) {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return map;
	}

	/** A gateway message signed the gateway's way with the given key. */
	private Map<String, Object> signed(Map<String, String> fields, String key) {
		// The caller's map itself gains sign_type. The result is copied into an Object-valued map
		// so that entries outside the sign, such as PAY_SERVER_ID, can be added later.
		fields.put("sign_type", "MD5");
		return new HashMap<String, Object>(PaymentUtil.buildRequestMysignMd5(key, fields));
	}

	private Map<String, Object> notifyOf(String serverId, String key) {
		Map<String, String> fields = new HashMap<String, String>();
		// 1012010N<code> is the transaction number that pay recorded the request under (see the
		// count in the first test). T<code> becomes the gateway trade number that refund sends
		// back later.
		fields.put("out_trade_no", "1012010N" + code);
		fields.put("trade_no", "T" + code);
		fields.put("trade_status", "TRADE_SUCCESS");
		fields.put("notify_time", "2026-12-17 10:00:00");
		Map<String, Object> notify = signed(fields, key);
		// This is added after signing, so it is not covered by the sign. The server it names
		// supplies the key that the sign is checked with.
		notify.put("PAY_SERVER_ID", serverId);
		return notify;
	}

	@Test
	public void payGivesLinkSignedForTheGatewayAndRecordsTheOrder() throws Exception {
		String id = aliServer();
		Map<String, Object> result = pay(id, "19.99", null);

		String url = (String) result.get("url");
		// The url is also the assertion message, so a failure shows the whole link.
		assertTrue(url, url.startsWith(RDPUtil.getSysConfig("pay.alipay.gateway")));
		Map<String, String> link = linkParams(url);
		assertEquals("19.99", link.get("total_fee"));
		assertEquals(callbackUrl("A", "Notify"), link.get("notify_url"));
		assertEquals(callbackUrl("A", "Return"), link.get("return_url"));
		assertTrue(link.get("anti_phishing_key").startsWith("KEY"));
		TPaymentServer server = paymentDataService.getPaymentServer(id);
		// The link must pass the same check that notifies pass. Changing total_fee to 0.01 must
		// then fail, which shows that the amount is inside the signed fields.
		assertTrue(AlipayNotify.verify(link, server));
		link.put("total_fee", "0.01");
		assertTrue(!AlipayNotify.verify(link, server));
		assertEquals("EPA601", payOrderStatus());
		assertEquals(1, count("E_PAY_REQUEST", "PAY_TRANSACTION_NO = ?", "1012010N" + code));
	}

	@Test
	public void theKeyIsNeitherInThePayLinkNorInItsConfigNorInTheStoredRequest() {
		// web and WAP
		for (String id : new String[] { aliServer(), server("L", "EPA101", "ECI1WAP", "2088000000000002", "MD5", KEY, "") }) {
			Map<String, Object> result = pay(id, "19.99", null);
			assertTrue(!((String) result.get("url")).contains(KEY));
			assertTrue(!((String) result.get("payConfig")).contains(KEY));
		}
		// Stored request bodies of this test's transactions are matched by the N<code> suffix;
		// none may contain the key.
		assertEquals(0, count("E_PAY_REQUEST", "PAY_TRANSACTION_NO LIKE ? AND PAY_REQUEST_BODY LIKE ?", "%N" + code, "%" + KEY + "%"));
	}

	@Test
	public void notifySignedWithTheServerKeyMarksPaidAndAWrongSignChangesNothing() {
		String id = aliServer();
		pay(id, "19.99", null);
		try {
			// The wrong key breaks the sign, so the call must throw and the status must stay at
			// what pay left (EPA601).
			call("payNotify", notifyOf(code + "A", "wrong-key"));
			fail("a wrong sign was accepted");
		} catch (RuntimeException expected) {
		}
		assertEquals("EPA601", payOrderStatus());

		// the callback names the server by its number
		Map<String, Object> result = call("payNotify", notifyOf(code + "A", KEY));
		assertEquals("P" + code, result.get("ORDER_PAY_ID"));
		assertEquals("EPA602", payOrderStatus());
		// The accepted notify is stored exactly once as a response with code EPA701.
		assertEquals(1, count("E_PAY_RESPONSE", "PAY_TRANSACTION_NO = ? AND PAY_RESPONSE_CODE = 'EPA701'", "1012010N" + code));
	}

	@Test
	public void refundLinkAndSignedRefundNotifyMarkRefunded() {
		String id = aliServer();
		pay(id, "19.99", null);
		// The payment must be accepted before a refund. Here the server is named by the id that
		// server returned, not by code+A.
		call("payNotify", notifyOf(id, KEY));

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("PAY_SERVER_ID", id);
		params.put("ORDER_PAY_ID", "P" + code);
		params.put("REFUND_FEE", "19.99");
		Map<String, String> link = linkParams((String) call("refund", params).get("url"));
		// detail_data is trade_no^amount^reason. It names the gateway trade number T<code> from
		// the notify, not out_trade_no, and it uses the fixed reason text.
		assertEquals("T" + code + "^19.99^协商退款", link.get("detail_data"));
		// The refund notify path sits directly under ec.baseurl, without the shop segment that the
		// pay callbacks use.
		assertEquals(RDPUtil.getSysConfig("ec.baseurl") + code + "A/Pay-RefundNotify.htm", link.get("notify_url"));
		assertEquals(1, count("E_PAY_REFUND_REQUEST", "ORDER_PAY_ID = ? AND REFUND_ORDER_FEE = '19.99'", "P" + code));

		Map<String, String> fields = new HashMap<String, String>();
		// batch_no is copied from the refund link, which ties this notify to the refund request
		// counted above.
		fields.put("batch_no", link.get("batch_no"));
		fields.put("success_num", "1");
		fields.put("result_details", "T" + code + "^19.99^SUCCESS");
		Map<String, Object> notify = signed(fields, KEY);
		notify.put("PAY_SERVER_ID", code + "A");
		assertEquals("P" + code, call("refundNotify", notify).get("ORDER_PAY_ID"));
		assertEquals("EPA604", payOrderStatus());
	}

	@Test
	public void singleQueryAnsweredUnpaidIsRecordedAndLeavesTheOrder() {
		String id = aliServer();
		pay(id, "19.99", null);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("PAY_SERVER_ID", id);
		params.put("OUT_TRADE_NO", "1012010N" + code);
		call("singleQuery", params);
		// The query answer is stored in E_PAY_QUERY with WAIT_BUYER_PAY in its body, and the
		// payment order keeps the pay status.
		assertEquals(1, count("E_PAY_QUERY", "OUT_TRADE_NO = ? AND PAY_QUERY_BODY LIKE '%WAIT_BUYER_PAY%'", "1012010N" + code));
		assertEquals("EPA601", payOrderStatus());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void payServerListGivesTheServersInUseOfTheClientType() {
		// The three servers share a client type unique to this test. C is switched to IS_USED
		// D00001 below, so only A and B come back.
		server("A", "EPA101", "T" + code, "p", "MD5", KEY, "");
		server("B", "EPA103", "T" + code, "p", "MD5", KEY, "");
		server("C", "EPA102", "T" + code, "p", "MD5", KEY, "");
		TestDb.update("UPDATE E_PAY_SERVER SET IS_USED = 'D00001' WHERE PAY_SERVER_ID = ?", "S" + code + "C");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("CLIENT_TYPE", "T" + code);
		List<TPaymentServer> servers = (List<TPaymentServer>) call("payServerList", params).get("valueList");
		assertEquals(2, servers.size());
		// The second entry must be server B, platform EPA103.
		assertEquals("EPA103", servers.get(1).getPlatform());
		assertEquals(null, servers.get(0).getKeyMd5()); // the list goes to the payer
	}
}
