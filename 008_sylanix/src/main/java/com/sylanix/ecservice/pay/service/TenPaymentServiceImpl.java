/*
 * Builds signed redirect URLs for a payment gateway and checks the gateway's return and notify
 * callbacks against stored orders. getPaymentUrl puts the request fields in a key-sorted map,
 * signs them with tenSign using the server's MD5 key, and URL-encodes them into a gateway link
 * with getRequestURL. It also records a payment order, at most once per order number, and a
 * request row through DomainMapper. verifyPaymentReturn, which also handles notifications,
 * rebuilds a sorted map of the known response fields and checks the signature with isTenpaySign,
 * then the trade status and the amount against the stored order. It then marks the order
 * successful and inserts or updates one response row per out_trade_no, whose prefix, written at
 * URL time, is parsed back to find the order.
 */
package com.sylanix.ecservice.pay.service;

import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.ecservice.common.entity.ECConstant.ClientType;
import com.sylanix.ecservice.pay.constants.PaymentConstant.PayOrderStatus;
import com.sylanix.ecservice.pay.constants.PaymentConstant.PayResponseCode;
import com.sylanix.ecservice.pay.constants.PaymentConstant.PayType;
import com.sylanix.ecservice.pay.constants.PaymentConstant.PaymentException;
import com.sylanix.ecservice.pay.constants.PaymentConstant.PaymentType;
import com.sylanix.ecservice.pay.constants.PaymentConstant.Platform;
import com.sylanix.ecservice.pay.dao.DomainMapper;
import com.sylanix.ecservice.pay.enity.TPaymentOrder;
import com.sylanix.ecservice.pay.enity.TPaymentRequest;
import com.sylanix.ecservice.pay.enity.TPaymentResponse;
import com.sylanix.ecservice.pay.enity.TPaymentServer;
import com.sylanix.ecservice.pay.enity.request.PaymentRequest;
import com.sylanix.ecservice.pay.enity.request.RefundPaymentRequest;
import com.sylanix.ecservice.pay.utils.MD5Util;
import com.sylanix.ecservice.pay.utils.PaymentUtil;
import com.sylanix.ecservice.pay.utils.TenpayUtil;
import com.sylanix.ecservice.pay.utils.UtilDate;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("tenPaymentServiceImpl")
public class TenPaymentServiceImpl implements IPaymentService {

	/**
	 * The gateway base URL is read from system configuration on every call, so a config change
	 * takes effect on the next generated link.
	 */
	private static String tenPayGateWay() {
		return RDPUtil.getSysConfig("pay.tenpay.gateway");
	}
	
	private static final String tenPayNotifyGateWay   = "https://gw.tenpay.com/gateway/simpleverifynotifyid.xml";
	
	/**
	 * Together with clientType, this value fixes the out_trade_no prefix and the pay_platform
	 * lookup key, which verification must reproduce to find the same order.
	 */
	private static final Platform platform            = Platform.TEN;
	
	private static final ClientType clientType        = ClientType.WEB;
	
	@Autowired
	DomainMapper mapper;
	
	protected Logger log = Logger.getLogger(TenPaymentServiceImpl.class);
	
	@Override
	public Map<String,String> getPaymentUrl(PaymentRequest paymentrequest,TPaymentServer paymentServer) throws Exception {
		// PaymentUtil.analysisTrandNoPrefix in verifyPaymentReturn splits this value back into
		// payment type and order number, so the two utility methods must stay in step.
		String out_trade_no  = PaymentUtil.getTrandNoPrefix(platform, PaymentType.DIRECT, clientType) + paymentrequest.getOrderNo();
		String order_price   = paymentrequest.getPayFee();
		// The fee string is scaled by 100 to fen, e.g. "19.99" becomes 1999 (0.001 added before the
		// cast, as for WeChat and Union). Payment verification repeats this exact conversion to compare amounts.
		double total_fee     = Double.valueOf(order_price)*100;
		int    fee           = (int)(total_fee+0.001);
		
		// The TreeMap keeps keys in ascending order, and tenSign concatenates in iteration order,
		// so a different ordering would change the digest the gateway recomputes.
		SortedMap<String,String> params = new TreeMap<String,String>();
		params.put("partner",            paymentServer.getPartnerId());
		params.put("out_trade_no",       out_trade_no);
		params.put("total_fee",          String.valueOf(fee));
		params.put("return_url",         paymentrequest.getReturnUrl());
		params.put("notify_url",         paymentrequest.getNotifyUrl());
		params.put("body",               paymentrequest.getOrderName());
		params.put("subject",            paymentrequest.getOrderName());
		params.put("bank_type",          "DEFAULT");
		params.put("spbill_create_ip",   paymentrequest.getClientIp());
		params.put("fee_type",           "1");
		params.put("sign_type",          "MD5");
		params.put("service_version",    "1.0");
		params.put("input_charset",      "UTF-8");
		params.put("sign_key_index",     "1");
		params.put("trade_mode",         "1");
		params.put("time_start",         TenpayUtil.getCurrTime());
		
		// The digest is computed before "sign" is added, and tenSign would skip a "sign" key in
		// any case.
		String sign = tenSign(params,paymentServer);
		params.put("sign",sign);
		
		String requestUrl =getRequestURL(params);
		
		//打印支付链接
		log.info("财付通支付链接："+requestUrl);
		
		Map<String, String> orderInfo = new HashMap<String, String>();
		orderInfo.put("pay_platform", platform.value);
		orderInfo.put("payment_type", PaymentType.DIRECT.value);
		orderInfo.put("order_no", paymentrequest.getOrderNo());
		
		// Orders are keyed by platform, payment type and order number, so a repeat call for the
		// same order reuses the existing row and leaves its stored fee and out_trade_no unchanged.
		TPaymentOrder paymentOrder    = mapper.getPayOrderByInfo(orderInfo);
		if (paymentOrder == null) {
			paymentOrder = new TPaymentOrder();
			
			// Ids are random UUIDs with the hyphens stripped, leaving 32 hex characters.
			paymentOrder.setPayOrderId(UUID.randomUUID().toString().replaceAll("[-]",""));
			paymentOrder.setPlatform(platform.value);
			paymentOrder.setPaymentType(PaymentType.DIRECT.value);
			paymentOrder.setOrderId(paymentrequest.getOrderId());
			paymentOrder.setOrderNo(paymentrequest.getOrderNo());
			paymentOrder.setPayOrderFee(paymentrequest.getPayFee());
			paymentOrder.setPayOrderType(paymentrequest.getPayOrderType().value);
			paymentOrder.setPayType(PayType.PAY.value);
			paymentOrder.setPayOrderStatus(PayOrderStatus.START.value);
			paymentOrder.setPayOrderCreateTime(UtilDate.getDateFormatter());
			paymentOrder.setOrderPayId(paymentrequest.getOrderPayId());
			paymentOrder.setOutTradeNo(out_trade_no);
			
			mapper.insertPayOrder(paymentOrder);
		}
		
		// A request row is added on every call, including repeats, with out_trade_no as its
		// transaction number and the signed parameters as JSON.
		TPaymentRequest paymentRequest = new TPaymentRequest();
		paymentRequest.setPayRequestId(UUID.randomUUID().toString().replaceAll("[-]",""));
		paymentRequest.setPayOrderFee(paymentrequest.getPayFee());
		paymentRequest.setPayTransactionNo(out_trade_no);
		paymentRequest.setPayRequestBody(JSONObject.fromObject(params).toString());
		paymentRequest.setPayRequestCreateTime(UtilDate.getDateFormatter());
		
		mapper.insertPayRequest(paymentRequest);
		
		// payConfig carries the same parameters as the URL, including sign, but unencoded and as
		// JSON.
		Map<String,String> returnMap = new HashMap<String,String>();
		returnMap.put("url", requestUrl);
		returnMap.put("payConfig", JSONObject.fromObject(params).toString());
		return returnMap;
	}

	@Override
	public String verifyPaymentReturn(Map<String, Object> paymentResponse,TPaymentServer paymentServer) throws Exception {
		
		Map<String,String> paymentResponseMap = PaymentUtil.getParamMap(paymentResponse);
		
		// Only these named fields take part in the signature check; any other field in the
		// callback is ignored, and a field absent from the callback is put here as null.
		Map<String, String> contentMap = new HashMap<String, String>();
		contentMap.put("sign_type",paymentResponseMap.get("sign_type"));
		contentMap.put("service_version",paymentResponseMap.get("service_version"));
		contentMap.put("input_charset",paymentResponseMap.get("input_charset"));
		contentMap.put("sign",paymentResponseMap.get("sign"));
		contentMap.put("sign_key_index",paymentResponseMap.get("sign_key_index"));
		contentMap.put("trade_mode",paymentResponseMap.get("trade_mode"));
		contentMap.put("trade_state",paymentResponseMap.get("trade_state"));
		contentMap.put("pay_info",paymentResponseMap.get("pay_info"));
		contentMap.put("partner",paymentResponseMap.get("partner"));
		contentMap.put("bank_type",paymentResponseMap.get("bank_type"));
		contentMap.put("bank_billno",paymentResponseMap.get("bank_billno"));
		contentMap.put("total_fee",paymentResponseMap.get("total_fee"));
		contentMap.put("fee_type",paymentResponseMap.get("fee_type"));
		contentMap.put("notify_id",paymentResponseMap.get("notify_id"));
		contentMap.put("transaction_id",paymentResponseMap.get("transaction_id"));
		contentMap.put("out_trade_no",paymentResponseMap.get("out_trade_no"));
		contentMap.put("attach",paymentResponseMap.get("attach"));
		contentMap.put("time_end",paymentResponseMap.get("time_end"));
		contentMap.put("product_fee",paymentResponseMap.get("product_fee"));
		contentMap.put("transport_fee",paymentResponseMap.get("transport_fee"));
		contentMap.put("discount",paymentResponseMap.get("discount"));
		contentMap.put("buyer_alias",paymentResponseMap.get("buyer_alias"));
		
		contentMap = PaymentUtil.paraFilterNull(contentMap);
		
		// Copying into a TreeMap makes the verification string follow the same ascending key order
		// that tenSign uses.
		SortedMap<String, String> responseContentMap = new TreeMap<String, String>(contentMap);
		String out_trade_no       = responseContentMap.get("out_trade_no");
		String trade_no           = responseContentMap.get("transaction_id");
		String trade_state        = responseContentMap.get("trade_state");
		String trade_mode         = responseContentMap.get("trade_mode");
		
		Map<String, String> trandNoPrefixMap = PaymentUtil.analysisTrandNoPrefix(out_trade_no);
		PaymentType paymentType   = PaymentType.toObject(trandNoPrefixMap.get("paymentType"));
		String orderNo            = trandNoPrefixMap.get("orderNo");
		
		// netPass holds only if the recomputed digest over the non-empty fields plus the key
		// equals the received sign; a callback with no sign field throws instead of returning
		// false.
		boolean netPass    = isTenpaySign(responseContentMap,paymentServer);
		// trade_mode "1" matches the value sent in getPaymentUrl, and trade_state "0" is the only
		// state accepted as paid.
		boolean statusPass = ("1".equals(trade_mode) && "0".equals(trade_state));
		
		String outPayId = "";
		if (netPass && statusPass) {
			
			Map<String, String> orderInfo = new HashMap<String, String>();
			orderInfo.put("pay_platform", platform.value);
			orderInfo.put("payment_type", paymentType.value);
			orderInfo.put("order_no", orderNo);
			
			log.info("根据OrderNo："+orderNo+"查询TPaymentOrder");
			TPaymentOrder paymentOrder    = mapper.getPayOrderByInfo(orderInfo);
			String orderStatus            = paymentOrder.getPayOrderStatus();
			// The stored fee goes through the same scaling as at URL time, e.g. "19.99" becomes
			// "1999". It is then compared as text with total_fee, so "01999" would not match.
			double orderTotalFee          = Double.valueOf(paymentOrder.getPayOrderFee())*100;
			String orderFee               = String.valueOf((int)(orderTotalFee+0.001));
			
			// An amount mismatch clears statusPass, so the response is recorded as FAIL and the
			// method ends by throwing.
			if (!orderFee.equals(responseContentMap.get("total_fee"))) {
				log.info("OrderNo："+orderNo+"金额不一致");
				statusPass = false;
			} else {
				// Orders already in FAIL or REFUND keep that status, yet their order pay id is
				// still returned. Any other status becomes SUCCESS with the gateway transaction
				// id, so repeated callbacks rewrite the same values.
				if(!PayOrderStatus.FAIL.value.equals(orderStatus) && 
						!PayOrderStatus.REFUND.value.equals(orderStatus)){
					paymentOrder.setPayOrderStatus(PayOrderStatus.SUCCESS.value);
					paymentOrder.setTradeNo(trade_no);
					mapper.updatePayOrderStatus(paymentOrder);
				}
				outPayId = paymentOrder.getOrderPayId();
			}
		}
		
		// One response row is kept per out_trade_no: a later callback overwrites the earlier body
		// and code, and a fresh id is assigned before the update.
		TPaymentResponse response = mapper.getPaymentResponseByTansactionNo(out_trade_no);
		boolean haveReponse = response != null;
		if (!haveReponse) {
			response   = new TPaymentResponse();
		}
		
		response.setPayResponseId(UUID.randomUUID().toString().replaceAll("[-]",""));
		response.setPayTransactionNo(out_trade_no);
		response.setPayResponseBody(JSONObject.fromObject(responseContentMap).toString());
		response.setPayResponseCreateTime(UtilDate.getDateFormatter());
		if (netPass && statusPass) {
			response.setPayResponseCode(PayResponseCode.SUCCESS.value);
		}else{
			response.setPayResponseCode(PayResponseCode.FAIL.value);
		}
		
		if (!haveReponse) {
			mapper.insertPayResponse(response);
		}else{
			mapper.updatePayResponse(response);
		}
		
		// The response row is written before this point, so failed checks are still recorded
		// before the PER004 exception is thrown.
		if (netPass && statusPass) {
			return outPayId;
		}
		throw new Exception(PaymentException.PER004.value);
	}

	@Override
	public String verifyPaymentNotify(Map<String, Object> paymentResponse,TPaymentServer paymentServer)throws Exception {
		// Notifications run the same checks as the browser return, so whichever arrives second
		// updates the response row the first one created.
		return verifyPaymentReturn(paymentResponse,paymentServer);
	}

	@Override
	public String getRefundUrl(RefundPaymentRequest refundPaymentRequest,TPaymentServer paymentServer) throws Exception {
		return null;
	}

	@Override
	public String verifyRefundPaymentNotify(Map<String, Object> paymentResponse,TPaymentServer paymentServer) throws Exception {
		return null;
	}

	@Override
	public String singleTradeQuery(Map<String, Object> paymentResponse,TPaymentServer paymentServer) throws Exception {
		return null;
	}
	
	 /**
	  * Builds "k=v&" pairs in ascending key order, skipping null or empty values and the keys
	  * "sign" and "key", then appends "key=" and the merchant MD5 key. It hashes the result as
	  * UTF-8 and lowercases it. Example: {a=1, b="", c=3} becomes "a=1&c=3&key=K" before hashing.
	  */
	 private String tenSign(SortedMap<String, String> params,TPaymentServer paymentServer)
	  {
	    StringBuffer sb = new StringBuffer();

	    Set es = params.entrySet();
	    Iterator it = es.iterator();
	    while (it.hasNext()) {
	      Map.Entry entry = (Map.Entry)it.next();
	      String k = (String)entry.getKey();
	      String v = (String)entry.getValue();
	      if ((v != null) && (!"".equals(v)) && (!"sign".equals(k)) && (!"key".equals(k)))
	      {
	        sb.append(k + "=" + v + "&");
	      }

	    }

	    sb.append("key=" + paymentServer.getKeyMd5());

    String sign = MD5Util.MD5Encode(sb.toString(), "UTF-8").toLowerCase();

    return sign;
  }

  /**
   * Unlike the signature string, every entry is included here, with its value URL-encoded as
   * UTF-8. The trailing "&" is cut by taking everything before the last one. getPaymentUrl always
   * passes a non-empty map, so a "&" is present.
   */
  private String getRequestURL(SortedMap<String, String> params)
    throws UnsupportedEncodingException
  {
    StringBuffer sb = new StringBuffer();
    Set es = params.entrySet();
    Iterator it = es.iterator();
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry)it.next();
      String k = (String)entry.getKey();
      String v = (String)entry.getValue();

      sb.append(k + "=" + URLEncoder.encode(v, "UTF-8") + "&");
    }
    
    String reqPars = sb.substring(0, sb.lastIndexOf("&"));

    return tenPayGateWay() + "?" + reqPars;
  }
  
  
  /**
   * Rebuilds the string the same way as tenSign, except that a "key" parameter is not skipped.
   * Both digests are lowercased, so the comparison ignores hex case.
   */
  private boolean isTenpaySign(Map<String, String> parameters,TPaymentServer paymentServer)
  {
    StringBuffer sb = new StringBuffer();

    Set es = parameters.entrySet();
    Iterator it = es.iterator();
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry)it.next();
      String k = (String)entry.getKey();
      String v = (String)entry.getValue();
      if (("sign".equals(k)) || ((v == null) || ("".equals(v)))) continue;
      sb.append(k + "=" + v + "&");
    }

    sb.append("key=" + paymentServer.getKeyMd5());

    String sign = MD5Util.MD5Encode(sb.toString(), "UTF-8").toLowerCase();

    String tenpaySign = parameters.get("sign").toLowerCase();
    return tenpaySign.equals(sign);
  }
  
  private static Map<String, Object> valueStringToObject(Map<String, String> valueStringMap){
	    Map<String, Object> valueObjectMap = new HashMap<String, Object>();
	    List<String> keys = new ArrayList<String>(valueStringMap.keySet());
	    Collections.sort(keys);
	    for (int i=0; i<keys.size(); i++) {
	        String key = keys.get(i);
	        String value = valueStringMap.get(key);
	        valueObjectMap.put(key, value);
	    }
	    return valueObjectMap;
	}

}
