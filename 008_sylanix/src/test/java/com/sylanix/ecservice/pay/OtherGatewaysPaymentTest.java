/*
 * Covers the gateways other than Alipay web. Each pay request is checked against that gateway's
 * sign, which the test recomputes itself where it can: MD5 over the fields, ICBC's certificate
 * sign, AllInPay's fixed-order upper-case MD5 and Tenpay's lower-case MD5. Amounts are checked in
 * the unit each gateway takes, such as 1999 for 19.99. Callbacks go through tamperedThenSigned,
 * which sends a copy with one field changed and expects a throw with the order unchanged. It then
 * sends the signed original and expects the order paid.
 */
package com.sylanix.ecservice.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

import cn.com.infosec.icbc.ReturnValue;

import com.sylanix.ecservice.pay.service.ICBCPaymentServiceImpl;
import com.sylanix.ecservice.pay.utils.AllInPayUtil;
import com.sylanix.ecservice.pay.utils.PaymentUtil;
import com.sylanix.ecservice.common.TestDb;
import com.sylanix.rdp.common.util.JSONUtil;

/** Alipay WAP, ICBC, AllInPay, Tenpay and Allianz: the signed pay request, then a signed callback accepted and a tampered one refused. */
public class OtherGatewaysPaymentTest extends PayTestSupport {

	/**
	 * The MD5 gateways here are given this key, and md5Signed and tenSign sign with it.
	 */
	private static final String KEY = "md5key0123456789";

	/** Sends the callback tampered first (refused, order unchanged), then as signed (order paid). */
	private void tamperedThenSigned(String method, Map<String, Object> signed, String field, String tamperedValue) {
		// The change is made on a copy, so the signed map is intact for the second call.
		Map<String, Object> tampered = new HashMap<String, Object>(signed);
		tampered.put(field, tamperedValue);
		try {
			call(method, tampered);
			fail("a tampered callback was accepted");
		} catch (RuntimeException expected) {
		}
		// The tampered callback must go first: if the signed one were sent first, the order would
		// already be paid and this check would prove nothing.
		assertEquals("EPA601", payOrderStatus());
		assertEquals("P" + code, call(method, signed).get("ORDER_PAY_ID"));
		assertEquals("EPA602", payOrderStatus());
	}

	private Map<String, Object> md5Signed(String serverNo, String... fields) {
		Map<String, String> data = new HashMap<String, String>();
		// Name and value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fields.length; i += 2) {
			data.put(fields[i], fields[i + 1]);
		}
		// PAY_SERVER_ID is added after signing, so it is not among the signed fields.
		Map<String, Object> message = new HashMap<String, Object>(PaymentUtil.buildRequestMysignMd5(KEY, data));
		message.put("PAY_SERVER_ID", serverNo);
		return message;
	}

	@Test
	public void alipayWapPaysWithTheGatewaysTokenAndTakesTheSignedReturn() {
		String id = server("L", "EPA101", "ECI1WAP", "2088000000000002", "MD5", KEY, "");
		String url = (String) pay(id, "19.99", null).get("url");
		Map<String, String> link = AliPaymentTest.linkParams(url);
		assertEquals("19.99", link.get("total_fee"));
		// The WAP link carries req_data with the request_token for the trade.
		assertTrue(link.get("req_data").contains("<request_token>standin"));
		// Re-signing the link's own fields with KEY must give back its sign, so no field changed
		// after signing.
		assertEquals(PaymentUtil.buildRequestMysignMd5(KEY, link).get("sign"), link.get("sign"));

		// 1012014N<code> names this test's WAP payment. The tampered copy changes trade_no to X.
		tamperedThenSigned("payReturn", md5Signed(code + "L", "result", "success", "out_trade_no", "1012014N" + code,
				"trade_no", "T" + code, "request_token", "tok"), "trade_no", "X");
	}

	@Test
	public void icbcSignsTheOrderInFenAndTakesTheBanksSignedReturn() throws Exception {
		String id = server("I", "EPA111", "ECI1WEB", "0200EC20000001", "RSA", "icbc-local", "0200000000000000001");
		// ICBC is paid by a form post. formData is JSON with tranData, a base64 order XML, and
		// merSignMsg, its base64 sign.
		Map<String, String> form = JSONUtil.json2Map((String) pay(id, "19.99", null).get("formData"));
		byte[] tranData = ReturnValue.base64dec(form.get("tranData").getBytes());
		byte[] cert = Files.readAllBytes(Paths.get(ICBCPaymentServiceImpl.ICBC_MER_CERT_URL));
		// verifySign must return 0 against the merchant certificate at ICBC_MER_CERT_URL.
		assertEquals(0, ReturnValue.verifySign(tranData, tranData.length, cert, ReturnValue.base64dec(form.get("merSignMsg").getBytes())));
		// The order XML is GBK text and the amount is in fen, so 19.99 becomes 1999.
		assertTrue(new String(tranData, "GBK").contains("<amount>1999</amount>"));

		byte[] key = Files.readAllBytes(Paths.get(ICBCPaymentServiceImpl.ICBC_MER_CERT_KEY_URL));
		// The bank's return: GBK XML for order 1112010N<code> with amount 1999, base64-encoded and
		// signed with the merchant key file.
		byte[] xml = ("<?xml version=\"1.0\" encoding=\"GBK\"?><B2CRes><orderInfo><subOrderInfoList><subOrderInfo><orderid>1112010N" + code
				+ "</orderid><amount>1999</amount><tranSerialNo>S" + code + "</tranSerialNo></subOrderInfo></subOrderInfoList></orderInfo>"
				+ "<bank><tranStat>1</tranStat></bank></B2CRes>").getBytes("GBK");
		Map<String, Object> signed = new HashMap<String, Object>();
		signed.put("PAY_SERVER_ID", code + "I");
		signed.put("notifyData", new String(ReturnValue.base64enc(xml)));
		signed.put("signMsg", new String(ReturnValue.base64enc(ReturnValue.sign(xml, xml.length, key, "icbc-local".toCharArray()))));
		// The tampered copy turns every 1999 in the XML into 1, so the XML no longer matches
		// signMsg.
		tamperedThenSigned("payReturn", signed, "notifyData", new String(ReturnValue.base64enc(new String(xml, "GBK").replace("1999", "1").getBytes("GBK"))));
	}

	@Test
	public void icbcQueryAndAnUnsignedRefundNoticeLeaveThePaymentAsItIs() {
		String id = server("I", "EPA111", "ECI1WEB", "0200EC20000001", "RSA", "icbc-local", "0200000000000000001");
		pay(id, "19.99", null);
		Map<String, Object> query = new HashMap<String, Object>();
		query.put("PAY_SERVER_ID", id);
		query.put("OUT_TRADE_NO", "1112010N" + code);
		// The query must not change the payment order status.
		call("singleQuery", query);
		assertEquals("EPA601", payOrderStatus());

		// The order is forced to EPA602 with trade number S<code>, so the notice below names a
		// paid trade.
		TestDb.update("UPDATE E_PAY_ORDER SET PAY_ORDER_STATUS = 'EPA602', TRADE_NO = ? WHERE ORDER_NO LIKE ?", "S" + code, "%N" + code);
		Map<String, Object> notice = new HashMap<String, Object>();
		notice.put("PAY_SERVER_ID", code + "I");
		notice.put("origQryId", "S" + code);
		notice.put("queryId", "R" + code);
		notice.put("respCode", "00");
		// The notice has no sign field, so it must throw and leave EPA602 in place.
		try {
			call("refundNotify", notice);
			fail("an unsigned refund notice was accepted");
		} catch (RuntimeException expected) {
		}
		assertEquals("EPA602", payOrderStatus());
	}

	@Test
	public void allInPaySignsALargeAmountToTheFen() {
		String id = server("T", "EPA104", "ECI1WAP", "100020091218001", "MD5", KEY, "");
		Map<String, String> link = AliPaymentTest.linkParams((String) pay(id, "654321.99", null).get("url"));
		// 654321.99 must become 65432199: every digit is kept and nothing is rounded.
		assertEquals("65432199", link.get("orderAmount"));
		StringBuilder src = new StringBuilder();
		// The sign source is these fields in this fixed order, joined as name=value with '&',
		// followed by "&key=" and KEY. The sign is the upper-case MD5 hex of its UTF-8 bytes.
		for (String field : new String[] { "inputCharset", "pickupUrl", "receiveUrl", "version", "language", "signType", "merchantId", "orderNo",
				"orderAmount", "orderDatetime", "productName", "payType" }) {
			src.append(src.length() > 0 ? "&" : "").append(field).append('=').append(link.get(field));
		}
		assertEquals(DigestUtils.md5Hex((src + "&key=" + KEY).getBytes(StandardCharsets.UTF_8)).toUpperCase(), link.get("signMsg"));
		// The stored payment order fee is in fen as well.
		assertEquals("65432199", first("SELECT PAY_ORDER_FEE FROM E_PAY_ORDER WHERE ORDER_NO LIKE ?", "%N" + code));
	}

	@Test
	public void allInPaySignsTheOrderAndTakesTheGatewaysSignedReturn() throws Exception {
		String id = server("T", "EPA104", "ECI1WAP", "100020091218001", "MD5", KEY, "");
		Map<String, String> link = AliPaymentTest.linkParams((String) pay(id, "19.99", null).get("url"));
		assertEquals("1999", link.get("orderAmount"));
		assertEquals(callbackUrl("T", "Notify"), link.get("receiveUrl"));
		// AllInPayUtil.getSignMsg over the link must reproduce the link's signMsg.
		assertEquals(AllInPayUtil.getSignMsg(link, KEY), link.get("signMsg"));

		// The return fields are listed in the order the sign covers. The loop builds the sign
		// source and the message together.
		String[] fields = { "merchantId", "100020091218001", "version", "v1.0", "signType", "1", "payType", "10", "paymentOrderId", "G" + code,
				"orderNo", "1042014N" + code, "orderAmount", "1999", "payAmount", "1999", "payResult", "1" };
		StringBuilder src = new StringBuilder();
		Map<String, Object> signed = new HashMap<String, Object>();
		for (int i = 0; i < fields.length; i += 2) {
			src.append(i > 0 ? "&" : "").append(fields[i]).append('=').append(fields[i + 1]);
			signed.put(fields[i], fields[i + 1]);
		}
		// The return is signed SHA1withRSA with the PKCS#8 key in /certs/allinpay/TLCert.key and
		// sent base64 as signMsg. The tampered copy sets payAmount to 1.
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
				Files.readAllBytes(Paths.get(getClass().getResource("/certs/allinpay/TLCert.key").toURI())))));
		signer.update(src.toString().getBytes(StandardCharsets.UTF_8));
		signed.put("signMsg", Base64.getEncoder().encodeToString(signer.sign()));
		signed.put("PAY_SERVER_ID", code + "T");
		tamperedThenSigned("payReturn", signed, "payAmount", "1");
	}

	@Test
	public void tenpaySendsTheAmountInFenAndTakesTheSignedNotifyOfThatAmount() {
		String id = server("F", "EPA105", "ECI1WEB", "1900000113", "MD5", KEY, "");
		Map<String, String> link = AliPaymentTest.linkParams((String) pay(id, "19.99", null).get("url"));
		link.replaceAll((k, v) -> URLDecoder.decode(v, StandardCharsets.UTF_8)); // Tenpay's link is URL-encoded
		assertEquals("1999", link.get("total_fee"));
		// The decoded link must carry total_fee in fen, and its sign must match tenSign.
		assertEquals(tenSign(link), link.get("sign"));

		Map<String, String> notify = new HashMap<String, String>();
		notify.put("out_trade_no", "1052010N" + code);
		notify.put("transaction_id", "1900" + code);
		notify.put("trade_mode", "1");
		notify.put("trade_state", "0");
		notify.put("total_fee", "1999");
		notify.put("partner", "1900000113");
		// The sign is computed over the six fields above, before PAY_SERVER_ID is added. The
		// tampered copy sets total_fee to 1.
		notify.put("sign", tenSign(notify));
		Map<String, Object> signed = new HashMap<String, Object>(notify);
		signed.put("PAY_SERVER_ID", code + "F");
		tamperedThenSigned("payNotify", signed, "total_fee", "1");
	}

	/** Tenpay's sign: lower-case md5 of the sorted non-empty fields and "&key=". */
	private static String tenSign(Map<String, String> fields) {
		// Empty fields are dropped and sign is removed before the rest are joined. Unlike
		// AllInPay's sign, the hex stays lower case.
		Map<String, String> signed = PaymentUtil.paraFilterNull(fields);
		signed.remove("sign");
		return DigestUtils.md5Hex((PaymentUtil.createLinkString(signed) + "&key=" + KEY).getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void allianzSignsThePolicyPaymentAndTakesTheSignedNotify() {
		String id = server("Z", "EPA106", "ECI1WEB", "AZ01", "MD5", KEY, "");
		// Allianz takes the policy data as PARAMS JSON, passed through pay's extra name and value
		// pair.
		Map<String, String> form = JSONUtil.json2Map((String) pay(id, "19.99", null, "PARAMS",
				"{\"AGENCY_CODE\":\"AG1\",\"POLICY_REF\":\"N" + code + "\",\"PAYMENT_METHOD\":\"01\"}").get("formData"));
		assertEquals("19.99", form.get("totalPremium"));
		// action is left out before re-signing, since the form's sign does not cover it.
		form.remove("action");
		assertEquals(PaymentUtil.buildRequestMysignMd5(KEY, form).get("sign"), form.get("sign"));

		// totalPremium stays in yuan, 19.99, unlike the fen amounts above. The tampered copy sets
		// it to 0.01.
		tamperedThenSigned("payNotify", md5Signed(code + "Z", "agencyCode", "AG1", "policyRef", "N" + code, "totalPremium", "19.99",
				"paymentMethod", "01", "tradeStatus", "SUCCESS", "paymentGatewaySn", "G" + code), "totalPremium", "0.01");
	}
}
