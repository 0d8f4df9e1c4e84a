package com.sylanix.ecservice.pay.utils;

import com.sylanix.ecservice.pay.enity.TPaymentServer;

import java.io.StringReader;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Checks the Alipay WAP (H5) callbacks. The signature is over the sorted parameters without sign
 * and sign_type (sec_id is signed, as on the WAP requests); the sign type is sec_id when the
 * message has one, else the server's key type. The notify also needs the gateway to confirm the
 * notify_id found in notify_data.
 */
public class AlipayNotifyWap {

	private static final Logger log = Logger.getLogger(AlipayNotifyWap.class);

	/** The browser return (call_back_url): signature only. */
	public static boolean verifyReturn(Map<String, String> params, TPaymentServer paymentServer) {
		return checkSign(params, paymentServer);
	}

	/** The asynchronous notify: signature, then the notify_id of notify_data with the gateway. */
	public static boolean verifyNotify(Map<String, String> params, TPaymentServer paymentServer) {
		if (!checkSign(params, paymentServer)) {
			return false;
		}
		String notifyId = params.get("notify_id");
		String notifyData = params.get("notify_data");
		if ((notifyId == null || "".equals(notifyId)) && notifyData != null) {
			try {
				SAXReader reader = new SAXReader();
				reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Element id = reader.read(new StringReader(notifyData)).getRootElement().element("notify_id");
				notifyId = id == null ? null : id.getTextTrim();
			} catch (Exception e) {
				log.error("cannot read notify_data: " + e.getMessage());
				return false;
			}
		}
		if (notifyId == null || "".equals(notifyId)) {
			log.info("Alipay WAP notify without notify_id");
			return false;
		}
		return AlipayNotify.verifyNotifyId(paymentServer.getPartnerId(), notifyId);
	}

	private static boolean checkSign(Map<String, String> params, TPaymentServer paymentServer) {
		String signType = params.get("sec_id");
		if (signType == null || "".equals(signType)) {
			signType = paymentServer.getKeyType();
		}
		boolean ok = AlipayNotify.checkSign(PaymentUtil.createLinkString(PaymentUtil.paraFilter(params)), params.get("sign"), signType,
				paymentServer.getKeyMd5());
		if (!ok) {
			log.info("Alipay WAP sign check failed");
		}
		return ok;
	}
}
