// Stand-in for the AllinPay SDK class com.allinpay.ets.client.PaymentResult, written from its callers in this tree.
package com.allinpay.ets.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import org.apache.log4j.Logger;

/**
 * An AllinPay payment result (return or notify) and the check of its signature. The gateway signs
 * the non-empty fields as "k=v" joined with "&" in the order merchantId, version, language,
 * signType, payType, issuerId, paymentOrderId, orderNo, orderDatetime, orderAmount, payDatetime,
 * payAmount, ext1, ext2, payResult, errorCode, returnDatetime with SHA1withRSA; signMsg is that
 * signature in Base64, checked with the public key of the certificate at certPath.
 */
public class PaymentResult {

	private static final Logger log = Logger.getLogger(PaymentResult.class);

	private String merchantId;
	private String version;
	private String language;
	private String signType;
	private String payType;
	private String issuerId;
	private String paymentOrderId;
	private String orderNo;
	private String orderDatetime;
	private String orderAmount;
	private String payDatetime;
	private String payAmount;
	private String ext1;
	private String ext2;
	private String payResult;
	private String errorCode;
	private String returnDatetime;
	private String signMsg;
	private String certPath;

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setSignType(String signType) {
		this.signType = signType;
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}

	public void setIssuerId(String issuerId) {
		this.issuerId = issuerId;
	}

	public void setPaymentOrderId(String paymentOrderId) {
		this.paymentOrderId = paymentOrderId;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public void setOrderDatetime(String orderDatetime) {
		this.orderDatetime = orderDatetime;
	}

	public void setOrderAmount(String orderAmount) {
		this.orderAmount = orderAmount;
	}

	public void setPayDatetime(String payDatetime) {
		this.payDatetime = payDatetime;
	}

	public void setPayAmount(String payAmount) {
		this.payAmount = payAmount;
	}

	public void setExt1(String ext1) {
		this.ext1 = ext1;
	}

	public void setExt2(String ext2) {
		this.ext2 = ext2;
	}

	public void setPayResult(String payResult) {
		this.payResult = payResult;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public void setReturnDatetime(String returnDatetime) {
		this.returnDatetime = returnDatetime;
	}

	public void setSignMsg(String signMsg) {
		this.signMsg = signMsg;
	}

	/** The gateway certificate file; an URL-encoded path (e.g. "%20") is decoded when needed. */
	public void setCertPath(String certPath) {
		this.certPath = certPath;
	}

	/** True when signMsg is the gateway's signature of these fields; any failure gives false. */
	public boolean verify() {
		if (signMsg == null || "".equals(signMsg) || certPath == null) {
			return false;
		}
		StringBuilder src = new StringBuilder();
		RequestOrder.append(src, "merchantId", merchantId);
		RequestOrder.append(src, "version", version);
		RequestOrder.append(src, "language", language);
		RequestOrder.append(src, "signType", signType);
		RequestOrder.append(src, "payType", payType);
		RequestOrder.append(src, "issuerId", issuerId);
		RequestOrder.append(src, "paymentOrderId", paymentOrderId);
		RequestOrder.append(src, "orderNo", orderNo);
		RequestOrder.append(src, "orderDatetime", orderDatetime);
		RequestOrder.append(src, "orderAmount", orderAmount);
		RequestOrder.append(src, "payDatetime", payDatetime);
		RequestOrder.append(src, "payAmount", payAmount);
		RequestOrder.append(src, "ext1", ext1);
		RequestOrder.append(src, "ext2", ext2);
		RequestOrder.append(src, "payResult", payResult);
		RequestOrder.append(src, "errorCode", errorCode);
		RequestOrder.append(src, "returnDatetime", returnDatetime);
		try {
			File file = new File(certPath);
			if (!file.isFile()) {
				file = new File(URLDecoder.decode(certPath, "UTF-8"));
			}
			Certificate cert;
			try (InputStream in = new FileInputStream(file)) {
				cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
			}
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(cert.getPublicKey());
			verifier.update(src.toString().getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.getMimeDecoder().decode(signMsg));
		} catch (Exception e) {
			log.error("AllinPay result check failed: " + e.getMessage());
			return false;
		}
	}
}
