/*
 * Builds the signature for a payment order request: it copies string entries from a map into a new
 * RequestOrder from the com.allinpay.ets.client library, converting the numeric ones, sets the
 * key, then logs the library's source string and returns its signature.
 */
package com.sylanix.ecservice.pay.utils;

import com.allinpay.ets.client.RequestOrder;

import java.util.Map;

import org.apache.log4j.Logger;

public class AllInPayUtil {
	
	/**
	 * Shared static log4j logger; both the source string and the signature are written at info
	 * level.
	 */
	public static Logger log = Logger.getLogger(AllInPayUtil.class);
	
	/**
	 * 生成签名
	 */
	public static String getSignMsg(Map<String, String> sParaTemp, String key) {
		RequestOrder requestOrder = new RequestOrder();
	    String inputCharset = sParaTemp.get("inputCharset");
	    String pickupUrl = sParaTemp.get("pickupUrl");
	    String receiveUrl = sParaTemp.get("receiveUrl");
	    String version = sParaTemp.get("version");
	    String language = sParaTemp.get("language");
	    String signType = sParaTemp.get("signType");
	    String merchantId = sParaTemp.get("merchantId");
	    String orderNo = sParaTemp.get("orderNo");
	    String orderAmount = sParaTemp.get("orderAmount");
	    String orderDatetime = sParaTemp.get("orderDatetime");
	    String payType = sParaTemp.get("payType");
	    String productName = sParaTemp.get("productName");
	    // Input charset defaults to 1 and is replaced only when the map holds a non-empty value,
	    // so "3" sets 3 while a missing or empty entry keeps 1.
	    requestOrder.setInputCharset(1);
	    if (inputCharset != null && !"".equals(inputCharset))
	    	requestOrder.setInputCharset(Integer.parseInt(inputCharset));
	    requestOrder.setPickupUrl(pickupUrl);
	    requestOrder.setReceiveUrl(receiveUrl);
	    requestOrder.setVersion(version);
	    if (language != null && !"".equals(language))
	    	requestOrder.setLanguage(Integer.parseInt(language));
	    // Unlike inputCharset and language, signType and payType are unguarded: a missing, empty
	    // or non-numeric entry throws NumberFormatException before any signing happens.
	    requestOrder.setSignType(Integer.parseInt(signType));
	    requestOrder.setPayType(Integer.parseInt(payType));
	    requestOrder.setMerchantId(merchantId);
	    requestOrder.setOrderNo(orderNo);
	    // The amount is parsed as a double and cast to long, which drops any fraction: "1999.99"
	    // becomes 1999.
	    requestOrder.setOrderAmount((long) Double.parseDouble(orderAmount));
	    requestOrder.setOrderDatetime(orderDatetime);
	    requestOrder.setProductName(productName);
	    requestOrder.setKey(key);
	    
	    String srcmsg = requestOrder.getSrc();
	    log.info("srcmsg>>" + srcmsg);
	    
	    // Runs only after every field and the key have been set; the value returned is the one
	    // from doSign, while srcmsg is only logged.
	    String signmsg = requestOrder.doSign();
	    log.info("signmsg>>" + signmsg);
	    
	    return signmsg;
	}
}
