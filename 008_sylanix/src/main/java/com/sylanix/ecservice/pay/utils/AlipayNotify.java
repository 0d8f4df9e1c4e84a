package com.sylanix.ecservice.pay.utils;

import com.sylanix.ecservice.pay.constants.PaymentConstant;
import com.sylanix.ecservice.pay.enity.TPaymentServer;
import com.sylanix.rdp.common.service.RDPUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;

/**
 * Checks an Alipay return or notify: the signature over the sorted parameters (MD5 with the
 * server's key, or RSA with the Alipay public key) and, when the message carries a notify_id, that
 * the gateway confirms it (service notify_verify answers "true").
 */
public class AlipayNotify {

	private static final Logger log = Logger.getLogger(AlipayNotify.class);

	/** Setting holding the Alipay gateway address; the public gateway when it is not set. */
	public static final String GATEWAY_SETTING = "pay.alipay.gateway";

	private static final String DEFAULT_GATEWAY = "https://mapi.alipay.com/gateway.do";

	public static boolean verify(Map<String, String> params, TPaymentServer paymentServer) {
		String content = PaymentUtil.createLinkString(PaymentUtil.paraFilter(params));
		String signType = params.get("sign_type");
		if (signType == null || "".equals(signType)) {
			signType = paymentServer.getKeyType();
		}
		if (!checkSign(content, params.get("sign"), signType, paymentServer.getKeyMd5())) {
			log.info("Alipay sign check failed");
			return false;
		}
		String notifyId = params.get("notify_id");
		if (notifyId == null || "".equals(notifyId)) {
			return true;
		}
		return verifyNotifyId(paymentServer.getPartnerId(), notifyId);
	}

	/**
	 * MD5: the lower-case hex md5 of content + key equals sign. RSA (or the WAP code "0001"):
	 * a SHA1withRSA signature in Base64, checked with PaymentConstant.ALI_PUBLIC_KEY.
	 */
	static boolean checkSign(String content, String sign, String signType, String md5Key) {
		if (sign == null || "".equals(sign)) {
			return false;
		}
		if (signType == null || "MD5".equalsIgnoreCase(signType)) {
			if (md5Key == null || "".equals(md5Key)) {
				return false;
			}
			String mysign = DigestUtils.md5Hex((content + md5Key).getBytes(StandardCharsets.UTF_8));
			return MessageDigest.isEqual(mysign.getBytes(StandardCharsets.UTF_8),
					sign.toLowerCase().getBytes(StandardCharsets.UTF_8));
		}
		if ("RSA".equalsIgnoreCase(signType) || "0001".equals(signType)) {
			try {
				PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
						new X509EncodedKeySpec(Base64.getDecoder().decode(PaymentConstant.ALI_PUBLIC_KEY)));
				Signature verifier = Signature.getInstance("SHA1withRSA");
				verifier.initVerify(key);
				verifier.update(content.getBytes(StandardCharsets.UTF_8));
				return verifier.verify(Base64.getMimeDecoder().decode(sign));
			} catch (Exception e) {
				log.error("Alipay RSA sign check failed: " + e.getMessage());
				return false;
			}
		}
		log.error("unsupported Alipay sign type " + signType);
		return false;
	}

	/** Asks the gateway whether it sent this notify_id; true only when it answers "true". */
	static boolean verifyNotifyId(String partner, String notifyId) {
		String gateway = RDPUtil.getSysConfig(GATEWAY_SETTING);
		if (gateway == null || "".equals(gateway.trim())) {
			gateway = DEFAULT_GATEWAY;
		}
		gateway = gateway.trim();
		if (gateway.endsWith("?")) {
			gateway = gateway.substring(0, gateway.length() - 1);
		}
		HttpURLConnection conn = null;
		try {
			String url = gateway + "?service=notify_verify&partner=" + URLEncoder.encode(partner, "UTF-8")
					+ "&notify_id=" + URLEncoder.encode(notifyId, "UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			String answer = new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
			if (!"true".equals(answer)) {
				log.info("Alipay notify_verify answered: " + answer);
			}
			return "true".equals(answer);
		} catch (Exception e) {
			log.error("Alipay notify_verify failed: " + e.getMessage());
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
