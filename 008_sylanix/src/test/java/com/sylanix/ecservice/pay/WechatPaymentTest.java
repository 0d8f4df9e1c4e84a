/*
 * Drives the WeChat path of PaymentBizService for NATIVE and JSAPI trades of order N<code>,
 * through the local gateway that PayTestSupport starts. The local sign helper recomputes WeChat's
 * MD5 signature. That lets the tests check what the service sent, read back from the E_PAY_REQUEST
 * or E_PAY_REFUND_REQUEST body, and also build notifies the service must accept. notifyOf signs
 * with a total of 1999 and can then swap the total to make a tampered message. Paid orders move
 * from EPA601 to EPA602, and refunds the gateway refuses must leave EPA602.
 */
package com.sylanix.ecservice.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

import com.sylanix.ecservice.pay.utils.PaymentUtil;
import com.sylanix.rdp.common.util.JSONUtil;
import com.sylanix.rdp.common.xml.XMLUtil;

/** WeChat Pay (native and JSAPI): unified order, signed notify, refund, order query. */
public class WechatPaymentTest extends PayTestSupport {

	/**
	 * The MD5 key stored on the server row, used both by the service and by the tests' own sign.
	 */
	private static final String KEY = "wxkey0123456789abcdef0123456789ab";

	private String wechatServer() {
		// the refund certificate of bin/paycerts opens with the merchant number 1900000109
		return server("W", "EPA103", "ECI1WEB", "wx0000000000000001", "MD5", KEY, "1900000109");
	}

	/** WeChat's MD5 sign: upper-case md5 of the sorted non-empty fields and "&key=". */
	private static String sign(Map<String, String> fields, String key) {
		// Empty fields and sign itself are left out, so a message's own signature can be checked
		// by recomputing it over the same map.
		Map<String, String> signed = PaymentUtil.paraFilterNull(fields);
		signed.remove("sign");
		return DigestUtils.md5Hex(PaymentUtil.createLinkString(signed) + "&key=" + key).toUpperCase();
	}

	private static Map<String, String> fields(String xml) {
		// Parses a stored XML request body back into a flat string map.
		return PaymentUtil.getParamMap(XMLUtil.xml2Map(xml));
	}

	private Map<String, Object> notifyOf(String key, String totalFee) {
		Map<String, String> fields = new TreeMap<String, String>();
		fields.put("return_code", "SUCCESS");
		fields.put("result_code", "SUCCESS");
		fields.put("appid", "wx0000000000000001");
		fields.put("mch_id", "1900000109");
		fields.put("out_trade_no", "1032010N" + code);
		fields.put("transaction_id", "4200" + code);
		fields.put("total_fee", "1999");
		// The sign covers total_fee 1999; a different totalFee replaces it afterwards, and 1 gives
		// a notify whose sign no longer matches.
		fields.put("sign", sign(fields, key));
		fields.put("total_fee", totalFee);
		Map<String, Object> notify = new HashMap<String, Object>();
		// This is the server number <code>W, not the row id S<code>W.
		notify.put("PAY_SERVER_ID", code + "W");
		notify.put("XML_RETURN", XMLUtil.map2XML(fields, "xml"));
		return notify;
	}

	@Test
	public void nativePaySendsASignedUnifiedOrderInFenAndGivesTheCodeUrl() {
		Map<String, Object> result = pay(wechatServer(), "19.99", "NATIVE");

		// The code URL is the one the local gateway returns.
		assertEquals("weixin://wxpay/bizpayurl?pr=standin", result.get("url"));
		assertTrue(JSONUtil.json2Map((String) result.get("payConfig")).get("paySign") != null);
		String xml = first("SELECT PAY_REQUEST_BODY FROM E_PAY_REQUEST WHERE PAY_TRANSACTION_NO = ?", "1032010N" + code);
		Map<String, String> sent = fields(xml);
		// 19.99 yuan is sent as 1999 fen.
		assertEquals("1999", sent.get("total_fee"));
		assertEquals(callbackUrl("W", "Notify"), sent.get("notify_url"));
		assertEquals("P" + code, sent.get("product_id"));
		// Recomputing the sign over what was sent must give the sign that was sent.
		assertEquals(sign(sent, KEY), sent.get("sign"));
		assertEquals("EPA601", payOrderStatus());
	}

	@Test
	public void jsapiPayNeedsAnOpenId() {
		String id = wechatServer();
		try {
			// With no OPEN_ID among the extras, pay has to throw.
			pay(id, "19.99", "JSAPI");
			fail("a JSAPI payment without open id and sign-in was made");
		} catch (RuntimeException expected) {
		}
		pay(id, "19.99", "JSAPI", "OPEN_ID", "openid" + code);
		String xml = first("SELECT PAY_REQUEST_BODY FROM E_PAY_REQUEST WHERE PAY_TRANSACTION_NO = ?", "1032010N" + code);
		assertEquals("openid" + code, fields(xml).get("openid"));
	}

	@Test
	public void notifySignedWithTheServerKeyMarksPaidAndATamperedOneChangesNothing() {
		pay(wechatServer(), "19.99", "NATIVE");
		try {
			call("payNotify", notifyOf(KEY, "1"));
			fail("a tampered notify was accepted");
		} catch (RuntimeException expected) {
		}
		assertEquals("EPA601", payOrderStatus());

		assertEquals("P" + code, call("payNotify", notifyOf(KEY, "1999")).get("ORDER_PAY_ID"));
		assertEquals("EPA602", payOrderStatus());
	}

	@Test
	public void refundRequestIsRecordedAndTheGatewaysRefusalLeavesThePayment() {
		refundOfAPaidOrder("19.99");
		// The refund body is stored as JSON, unlike the XML pay request.
		Map<String, String> sent = JSONUtil.json2Map(first("SELECT REFUND_REQUEST_BODY FROM E_PAY_REFUND_REQUEST WHERE ORDER_PAY_ID = ?", "P" + code));
		assertEquals("1999", sent.get("refund_fee"));
		// transaction_id is the one the pay notify carried, 4200<code>.
		assertEquals("4200" + code, sent.get("transaction_id"));
		assertEquals(sign(sent, KEY), sent.get("sign"));
		// The gateway refused, so the order stays paid.
		assertEquals("EPA602", payOrderStatus());
	}

	@Test
	public void aSignedNotifyOfAFailedPaymentLeavesTheOrderUnpaid() {
		pay(wechatServer(), "19.99", "NATIVE");
		Map<String, String> fields = new TreeMap<String, String>();
		fields.put("return_code", "SUCCESS");
		// The notify is correctly signed but has result_code FAIL, so the service must refuse it
		// rather than mark the order paid.
		fields.put("result_code", "FAIL");
		fields.put("out_trade_no", "1032010N" + code);
		fields.put("total_fee", "1999");
		fields.put("sign", sign(fields, KEY));
		Map<String, Object> notify = new HashMap<String, Object>();
		notify.put("PAY_SERVER_ID", code + "W");
		notify.put("XML_RETURN", XMLUtil.map2XML(fields, "xml"));
		try {
			call("payNotify", notify);
			fail("a failed payment was taken as paid");
		} catch (RuntimeException expected) {
		}
		assertEquals("EPA601", payOrderStatus());
	}

	@Test
	public void partialRefundRecordsTheRefundedAmountAndTheGatewaysAnswer() {
		refundOfAPaidOrder("5.00");
		// The refund fee is given in yuan here, so 5.00 is stored as 5.0.
		assertEquals(5.0, Double.parseDouble(first("SELECT REFUND_ORDER_FEE FROM E_PAY_REFUND_REQUEST WHERE ORDER_PAY_ID = ?", "P" + code)), 0.001);
		// The gateway's refusal text is kept in a response row, found by the order number in its
		// body.
		assertEquals(1, count("E_PAY_REFUND_RESPONSE", "REFUND_RESPONSE_BODY LIKE ? AND REFUND_RESPONSE_BODY LIKE '%nothing was paid here%'", "%N" + code + "%"));
	}

	/** Pays 19.99 with a signed notify, then asks the gateway to refund the fee, which the stand-in refuses. */
	private void refundOfAPaidOrder(String fee) {
		// The order is paid first, so the refund has a transaction id to name.
		String id = wechatServer();
		pay(id, "19.99", "NATIVE");
		call("payNotify", notifyOf(KEY, "1999"));
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("PAY_SERVER_ID", id);
		params.put("ORDER_PAY_ID", "P" + code);
		params.put("REFUND_FEE", fee);
		try {
			call("refund", params);
			fail("the stand-in refunds nothing");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void singleQueryAnsweredUnpaidIsRecorded() {
		String id = wechatServer();
		pay(id, "19.99", "NATIVE");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("PAY_SERVER_ID", id);
		params.put("OUT_TRADE_NO", "1032010N" + code);
		call("singleQuery", params);
		// The gateway answers NOTPAY; the answer is stored and the order keeps EPA601.
		assertEquals(1, count("E_PAY_QUERY", "OUT_TRADE_NO = ? AND PAY_QUERY_BODY LIKE '%NOTPAY%'", "1032010N" + code));
		assertEquals("EPA601", payOrderStatus());
	}
}
