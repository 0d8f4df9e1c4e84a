// Stand-in for the AllinPay SDK class com.allinpay.ets.client.RequestOrder, written from its callers in this tree.
package com.allinpay.ets.client;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * An AllinPay payment request and its MD5 signature. The signed text lists the set, non-empty
 * fields as "k=v" joined with "&" in the order inputCharset, pickupUrl, receiveUrl, version,
 * language, signType, merchantId, orderNo, orderAmount, orderDatetime, productName, payType,
 * followed by "&key=" and the merchant key; signMsg is its MD5 in upper-case hex, in the charset
 * named by inputCharset (1 UTF-8, 2 GBK, 3 GB2312).
 */
public class RequestOrder {

	private Integer inputCharset;
	private String pickupUrl;
	private String receiveUrl;
	private String version;
	private Integer language;
	private Integer signType;
	private String merchantId;
	private String orderNo;
	private Long orderAmount;
	private String orderDatetime;
	private String productName;
	private Integer payType;
	private String key;

	public void setInputCharset(int inputCharset) {
		this.inputCharset = inputCharset;
	}

	public void setPickupUrl(String pickupUrl) {
		this.pickupUrl = pickupUrl;
	}

	public void setReceiveUrl(String receiveUrl) {
		this.receiveUrl = receiveUrl;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setLanguage(int language) {
		this.language = language;
	}

	public void setSignType(int signType) {
		this.signType = signType;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public void setOrderAmount(long orderAmount) {
		this.orderAmount = orderAmount;
	}

	public void setOrderDatetime(String orderDatetime) {
		this.orderDatetime = orderDatetime;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setPayType(int payType) {
		this.payType = payType;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/** The signed text without the key. */
	public String getSrc() {
		StringBuilder sb = new StringBuilder();
		append(sb, "inputCharset", inputCharset);
		append(sb, "pickupUrl", pickupUrl);
		append(sb, "receiveUrl", receiveUrl);
		append(sb, "version", version);
		append(sb, "language", language);
		append(sb, "signType", signType);
		append(sb, "merchantId", merchantId);
		append(sb, "orderNo", orderNo);
		append(sb, "orderAmount", orderAmount);
		append(sb, "orderDatetime", orderDatetime);
		append(sb, "productName", productName);
		append(sb, "payType", payType);
		return sb.toString();
	}

	/** The signMsg: MD5 of getSrc() + "&key=" + key, upper-case hex. */
	public String doSign() {
		String text = getSrc() + "&key=" + (key == null ? "" : key);
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(charsetName()));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private String charsetName() {
		if (inputCharset != null && inputCharset == 2) {
			return "GBK";
		}
		if (inputCharset != null && inputCharset == 3) {
			return "GB2312";
		}
		return "UTF-8";
	}

	static void append(StringBuilder sb, String name, Object value) {
		if (value == null || "".equals(value.toString())) {
			return;
		}
		if (sb.length() > 0) {
			sb.append('&');
		}
		sb.append(name).append('=').append(value);
	}
}
