/*
 * Drives the UnionPay path of PaymentBizService against the local gateway that PayTestSupport
 * starts. Each test adds a server numbered <code>U, pays order N<code> for 19.99, and then sends
 * notifies, a refund or a query through call. Gateway messages come from signed, which signs the
 * fields with SDKUtil before any test changes one, so a field altered afterwards must fail the
 * check. Results are read back from the order status and from rows keyed by the trade number
 * 1022010N<code>.
 */
package com.sylanix.ecservice.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.JSONUtil;
import com.unionpay.acp.sdk.SDKUtil;

/** UnionPay: signed pay form and app request, signed notify, refund form and notify, query. */
public class UnionPaymentTest extends PayTestSupport {

	private String unionServer() {
		// The row has an empty key and seller. It returns the id S<code>U, while notifies name the
		// server by its number <code>U as PAY_SERVER_ID.
		return server("U", "EPA102", "ECI1WEB", "777290058110097", "RSA", "", "");
	}

	/** A gateway message signed with the local UnionPay key (bin/paycerts). */
	private Map<String, Object> signed(String serverNo, String... fields) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("version", "5.0.0");
		data.put("encoding", "utf-8");
		data.put("signMethod", "01");
		data.put("merId", "777290058110097");
		data.put("respCode", "00");
		// Fields come in name, value pairs and may replace the defaults above; an odd count
		// throws.
		for (int i = 0; i < fields.length; i += 2) {
			data.put(fields[i], fields[i + 1]);
		}
		SDKUtil.sign(data, "utf-8");
		Map<String, Object> message = new HashMap<String, Object>(data);
		// This is added after signing, so PAY_SERVER_ID is not among the signed fields.
		message.put("PAY_SERVER_ID", serverNo);
		return message;
	}

	private Map<String, Object> payNotify(String amount) {
		// queryId Q<code> is the value the refund form later has to carry.
		return signed(code + "U", "txnType", "01", "orderId", "1022010N" + code, "queryId", "Q" + code, "txnAmt", amount);
	}

	@Test
	public void payGivesAFormSignedForTheGatewayInFen() {
		Map<String, Object> result = pay(unionServer(), "19.99", null);

		Map<String, String> form = JSONUtil.json2Map((String) result.get("formData"));
		// 19.99 yuan goes to the gateway as 1999 fen.
		assertEquals("1999", form.get("txnAmt"));
		assertEquals(callbackUrl("U", "Notify"), form.get("backUrl"));
		assertTrue(SDKUtil.validate(form, "utf-8"));
		form.put("txnAmt", "1");
		assertTrue(!SDKUtil.validate(form, "utf-8"));
		assertTrue(((String) result.get("url")).contains(RDPUtil.getSysConfig("pay.union.front")));
		assertTrue(((String) result.get("payConfig")).contains("\"tn\":\"standin"));
		assertEquals("EPA601", payOrderStatus());
		assertEquals(1, count("E_PAY_REQUEST", "PAY_TRANSACTION_NO = ?", "1022010N" + code));
	}

	@Test
	public void notifySignedByTheGatewayMarksPaidAndATamperedOneChangesNothing() {
		pay(unionServer(), "19.99", null);
		// The notify is signed for 1999, then lowered to 1, so the service has to throw and keep
		// status EPA601.
		Map<String, Object> tampered = payNotify("1999");
		tampered.put("txnAmt", "1");
		try {
			call("payNotify", tampered);
			fail("a tampered notify was accepted");
		} catch (RuntimeException expected) {
		}
		assertEquals("EPA601", payOrderStatus());

		assertEquals("P" + code, call("payNotify", payNotify("1999")).get("ORDER_PAY_ID"));
		assertEquals("EPA602", payOrderStatus());
	}

	@Test
	public void refundFormAndSignedRefundNotifyMarkRefunded() {
		String id = unionServer();
		pay(id, "19.99", null);
		call("payNotify", payNotify("1999"));
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("PAY_SERVER_ID", id);
		params.put("ORDER_PAY_ID", "P" + code);
		// The fee is given in fen here: 1999 is stored as 19.99 in the refund request row.
		params.put("REFUND_FEE", "1999");
		String html = (String) call("refund", params).get("url");
		assertTrue(html, html.contains(RDPUtil.getSysConfig("pay.union.back")) && html.contains("value=\"Q" + code + "\""));
		assertEquals(1, count("E_PAY_REFUND_REQUEST", "ORDER_PAY_ID = ? AND REFUND_ORDER_FEE = '19.99'", "P" + code));

		// origQryId ties the refund to the pay notify's queryId.
		Map<String, Object> refundNotify = signed(code + "U", "txnType", "31", "orderId", "R" + code, "origQryId", "Q" + code, "queryId", "RQ" + code, "txnAmt", "1999");
		assertEquals("P" + code, call("refundNotify", refundNotify).get("ORDER_PAY_ID"));
		assertEquals("EPA604", payOrderStatus());
	}

	@Test
	public void singleQueryAnsweredUnpaidIsRecordedAndLeavesTheOrder() {
		String id = unionServer();
		pay(id, "19.99", null);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("PAY_SERVER_ID", id);
		params.put("OUT_TRADE_NO", "1022010N" + code);
		call("singleQuery", params);
		// The gateway answers respCode 34; the answer is kept, but the order stays EPA601.
		assertEquals(1, count("E_PAY_QUERY", "OUT_TRADE_NO = ? AND PAY_QUERY_BODY LIKE '%\"respCode\":\"34\"%'", "1022010N" + code));
		assertEquals("EPA601", payOrderStatus());
	}
}
