/*
 * Implements the WAP payment flow for the AllInPay platform. It builds a signed gateway link for
 * an order and records the outgoing request, then checks the gateway's signed results from both
 * the browser return and the server notification. getPaymentUrl prefixes the order number with a
 * platform, payment-type and client-type code and stores a pay order under that number. The two
 * verify methods decode that prefix to find the same order, mark it paid and upsert a response
 * record. Signing uses the server's MD5 key and verification uses a certificate file from the
 * classpath; the refund and query methods return null.
 */
package com.sylanix.ecservice.pay.service;

import com.sylanix.rdp.common.service.RDPUtil;
import com.allinpay.ets.client.PaymentResult;
import com.sylanix.ecservice.common.entity.ECConstant;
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
import com.sylanix.ecservice.pay.utils.AllInPayUtil;
import com.sylanix.ecservice.pay.utils.PaymentUtil;
import com.sylanix.ecservice.pay.utils.UtilDate;

import java.io.File;
import java.math.BigDecimal;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 通联支付WAP端支付
 */
@Service("allInPaymentServiceImpl")
public class AllInPayWapPaymentServiceImpl implements IPaymentService {

	// 支付网关地址
	private static String AllInPayGateWay() {
		// The setting is read on every call rather than cached in a field.
		return RDPUtil.getSysConfig("pay.allinpay.gateway");
	}
	
	/**
	 * Certificate file name, resolved against the classpath root by getAllInPayCert. It is static
	 * and mutable: once a test gateway switches it to the test name, it keeps that name for the
	 * rest of the class's life, even if the gateway setting changes later.
	 */
	private static  String AllInPayCert = "TLCert.cer";
	
	// 测试网关使用测试证书
	public static  String getAllInPayCert() {
		// The gateway address comes from the setting pay.allinpay.gateway; a test gateway address selects the test certificate.
		if(AllInPayGateWay().contains("ceshi")){
			AllInPayCert = "TLCert-test.cer";
		}
		// The certificate must sit in the classpath root directory. The path is converted
		// through a URI, so URL-encoded characters such as spaces are decoded.
		String certFile = new File(new File(URI.create(AllInPayWapPaymentServiceImpl.class.getClassLoader().getResource("").toString())), AllInPayCert).getPath();
		return certFile;
	}

	/**
	 * Platform and client type feed the trade-number prefix and the pay_platform lookup key, and
	 * the verify methods use the same platform value to find orders created here.
	 */
	private final static Platform platform = Platform.ALLINPAY;

	private static final ECConstant.ClientType clientType = ClientType.WAP;

	/**
	 * Data access for pay orders, request records and response records. Spring injects it, so it
	 * is null if the class is created by hand.
	 */
	@Autowired
	DomainMapper mapper;

	protected Logger log = Logger.getLogger(AllInPayWapPaymentServiceImpl.class);

	/**
	 * 创建支付通信服务
	 */
	@Override
	public Map<String, String> getPaymentUrl( PaymentRequest paymentrequest, TPaymentServer paymentServer) throws Exception {
		// Only direct payments are produced here; the type is encoded into the trade-number prefix
		// and recorded on the order.
		PaymentType paymentType = PaymentType.DIRECT;
		// 1.生成交易号
		String out_trade_no = PaymentUtil.getTrandNoPrefix(platform, paymentType, clientType) + paymentrequest.getOrderNo();

		// The request object is changed in place, so every later getOrderNo call, here and in the
		// caller, returns the prefixed trade number rather than the plain order number.
		paymentrequest.setOrderNo(out_trade_no);
			 
		
		
		Map<String, String> sParaTemp =  new HashMap<String, String>();
		// This map is signed, sent to the gateway and also saved as the request body, so adding a
		// key here changes all three.
		sParaTemp.put("inputCharset", "1");        //字符集编码
		sParaTemp.put("pickupUrl", paymentrequest.getReturnUrl());        //取货URL
		sParaTemp.put("receiveUrl", paymentrequest.getNotifyUrl());        //通知URL
		sParaTemp.put("version", "v1.0");          //版本号
		sParaTemp.put("language", "1");            //语言种类
		sParaTemp.put("signType", "1");            //签名类型
		sParaTemp.put("merchantId", paymentServer.getPartnerId());     //  商户号
		sParaTemp.put("orderNo", paymentrequest.getOrderNo());          //  商户订单号
		sParaTemp.put("productName",paymentrequest.getOrderName() );        //商品标题
		// The fee string is converted to cents and any fraction is dropped, e.g. "12.345" becomes
		// 1234.5 and then 1234; a non-numeric fee throws NumberFormatException before anything is
		// stored.
		sParaTemp.put("orderAmount", new BigDecimal(paymentrequest.getPayFee()).multiply(new BigDecimal(100)).longValue() + ""); 
		// One Date feeds both the gateway's orderDatetime and the stored creation time, so the two
		// always agree to the second.
		Date date = new Date();
		String dateStr = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
		String sqldateStr= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
		sParaTemp.put("orderDatetime", dateStr);  
		sParaTemp.put("payType", "10");  
	
		String Key = paymentServer.getKeyMd5();
		// Signing runs before signMsg is put into the map, so the signature covers every other
		// parameter but not itself.
		String signMsg = AllInPayUtil.getSignMsg(sParaTemp, Key);
		sParaTemp.put("signMsg", signMsg);
		// Nothing is inserted between the configured gateway and the parameter string, so the
		// gateway setting must already end with whatever separator the query needs.
		String paymentUrl = AllInPayGateWay() + PaymentUtil.createLinkString(sParaTemp);
		
		log.info("通联支付链接："+paymentUrl);
		
	
		
		
		Map<String, String> orderInfo = new HashMap<String, String>();
		orderInfo.put("pay_platform", platform.value);
		orderInfo.put("payment_type", PaymentType.DIRECT.value);
		orderInfo.put("order_no",paymentrequest.getOrderNo());
		// The key is platform, DIRECT and the prefixed number, which is the same key the verify
		// methods rebuild from the callback's orderNo, so they find the order stored here.
		TPaymentOrder paymentOrder = mapper.getPayOrderByInfo(orderInfo);
		
		// A new order is created only when none exists for this trade number. Repeated link
		// requests for the same order therefore reuse the first record and keep its original fee
		// and creation time.
		if(paymentOrder == null){
			paymentOrder = new TPaymentOrder();
			paymentOrder.setPayOrderId(UUID.randomUUID().toString().replaceAll("[-]", ""));
			paymentOrder.setPlatform(platform.value);
			paymentOrder.setPaymentType(PaymentType.DIRECT.value);
			paymentOrder.setOrderId(paymentrequest.getOrderId());
			paymentOrder.setOrderNo(paymentrequest.getOrderNo());
			paymentOrder.setPayOrderFee(new BigDecimal(paymentrequest.getPayFee()).multiply(new BigDecimal(100)).longValue() + "");
			paymentOrder.setPayOrderType(paymentrequest.getPayOrderType().value);
			paymentOrder.setPayType(PayType.PAY.value);
			paymentOrder.setPayOrderStatus(PayOrderStatus.START.value);
			paymentOrder.setPayOrderCreateTime(sqldateStr);
			paymentOrder.setOrderPayId(paymentrequest.getOrderPayId());
			paymentOrder.setOutTradeNo(out_trade_no);
			mapper.insertPayOrder(paymentOrder);
		}
		// A request record is inserted on every call, even when the order already existed, giving
		// one row per generated link.
		TPaymentRequest paymentRequest = new TPaymentRequest();
		paymentRequest.setPayRequestId(UUID.randomUUID().toString().replaceAll("[-]", ""));
		paymentRequest.setPayOrderFee(new BigDecimal(paymentrequest.getPayFee()).multiply(new BigDecimal(100)).longValue() + "");
		paymentRequest.setPayTransactionNo(out_trade_no);
		paymentRequest.setPayRequestBody(net.sf.json.JSONObject.fromObject(sParaTemp).toString());
		paymentRequest.setPayRequestCreateTime(UtilDate.getDateFormatter());
		mapper.insertPayRequest(paymentRequest);
		
		Map<String, String> returnMap = new HashMap<String, String>();
		returnMap.put("url", paymentUrl);
		// payServerId is added after the URL, signature and stored body are built, so it appears
		// only in the returned payConfig.
		sParaTemp.put("payServerId", paymentServer.getPayServerId());
		returnMap.put("payConfig", net.sf.json.JSONObject.fromObject(sParaTemp).toString());
		return returnMap;

	}

	/**
	 * Handles the browser return from the gateway. Each field is read as a String, with a missing
	 * key turned into an empty string, and the signature is checked against the platform
	 * certificate. The response record is saved whether or not the payment succeeded. On success
	 * the order's orderPayId is returned; otherwise an exception carrying PER004 is thrown after
	 * saving.
	 */
	@Override
	public String verifyPaymentReturn(Map<String, Object> paymentResponse,	TPaymentServer paymentServer) throws Exception {
		// A present value that is not a String fails the cast with a ClassCastException.
		String merchantId = paymentResponse.get("merchantId")==null?"":(String)paymentResponse.get("merchantId");
		String version = paymentResponse.get("version")==null?"":(String)paymentResponse.get("version");
		String language = paymentResponse.get("language")==null?"":(String)paymentResponse.get("language");
		String signType = paymentResponse.get("signType")==null?"":(String)paymentResponse.get("signType");
		String payType = paymentResponse.get("payType")==null?"":(String)paymentResponse.get("payType");
		String issuerId = paymentResponse.get("issuerId")==null?"":(String)paymentResponse.get("issuerId");
		String paymentOrderId = paymentResponse.get("paymentOrderId")==null?"":(String)paymentResponse.get("paymentOrderId");
		String orderNo = paymentResponse.get("orderNo")==null?"":(String)paymentResponse.get("orderNo");
		String orderDatetime = paymentResponse.get("orderDatetime")==null?"":(String)paymentResponse.get("orderDatetime");
		String orderAmount = paymentResponse.get("orderAmount")==null?"":(String)paymentResponse.get("orderAmount");
		String payDatetime = paymentResponse.get("payDatetime")==null?"":(String)paymentResponse.get("payDatetime");
		String payAmount = paymentResponse.get("payAmount")==null?"":(String)paymentResponse.get("payAmount");
		String ext1 = paymentResponse.get("ext1")==null?"":(String)paymentResponse.get("ext1");
		String ext2 = paymentResponse.get("ext2")==null?"":(String)paymentResponse.get("ext2");
		String payResult = paymentResponse.get("payResult")==null?"":(String)paymentResponse.get("payResult");
		String errorCode = paymentResponse.get("errorCode")==null?"":(String)paymentResponse.get("errorCode");
		String returnDatetime = paymentResponse.get("returnDatetime")==null?"":(String)paymentResponse.get("returnDatetime");
		String signMsg = paymentResponse.get("signMsg")==null?"":(String)paymentResponse.get("signMsg");

		PaymentResult paymentResult = new PaymentResult();

		paymentResult.setMerchantId(merchantId);
		paymentResult.setVersion(version);
		paymentResult.setLanguage(language);
		paymentResult.setSignType(signType);
		paymentResult.setPayType(payType);
		paymentResult.setIssuerId(issuerId);
		paymentResult.setPaymentOrderId(paymentOrderId);
		paymentResult.setOrderNo(orderNo);
		paymentResult.setOrderDatetime(orderDatetime);
		paymentResult.setOrderAmount(orderAmount);
		paymentResult.setPayDatetime(payDatetime);
		paymentResult.setPayAmount(payAmount);
		paymentResult.setExt1(ext1);
		paymentResult.setExt2(ext2);
		paymentResult.setPayResult(payResult);
		paymentResult.setErrorCode(errorCode);
		paymentResult.setReturnDatetime(returnDatetime);
		paymentResult.setSignMsg(signMsg);
		// The certificate path is recomputed on each verification, so the test-gateway check runs
		// every time.
		paymentResult.setCertPath(getAllInPayCert());
		boolean verifyResult = paymentResult.verify();
	
		
		// The payment type is decoded from the prefix that getPaymentUrl put on the order number,
		// and together with the platform it rebuilds the lookup key used when the order was
		// stored.
		Map<String, String> trandNoPrefixMap = PaymentUtil.analysisTrandNoPrefix(orderNo);
		PaymentType paymentType = PaymentType.toObject(trandNoPrefixMap.get("paymentType"));
		
		// payResult cannot be null here because missing fields became empty strings; for example,
		// a verified message with payResult "0" gives false.
		boolean paySuccess = verifyResult && payResult.equals("1");
		
		String outPayId = "";
		if(paySuccess){
			log.info(orderNo +","+ orderAmount + "同步支付成功");
			Map<String, String> orderInfo = new HashMap<String, String>();
			orderInfo.put("pay_platform", platform.value);
			orderInfo.put("payment_type", paymentType.value);
			orderInfo.put("order_no",orderNo);

			log.info("根据OrderNo："+orderNo+"查询TPaymentOrder");
			TPaymentOrder paymentOrder = mapper.getPayOrderByInfo(orderInfo);

			String orderStatus = paymentOrder.getPayOrderStatus();
			// Orders already marked FAIL or REFUND keep their status. Any other status, including
			// SUCCESS, is set to SUCCESS again, so a repeated callback rewrites the same values.
			if(!PayOrderStatus.FAIL.value.equals(orderStatus) && !PayOrderStatus.REFUND.value.equals(orderStatus)){
				paymentOrder.setPayOrderStatus(PayOrderStatus.SUCCESS.value);
				paymentOrder.setTradeNo(orderNo);
				mapper.updatePayOrderStatus(paymentOrder);
			}
			// orderPayId is returned even when the status was left unchanged.
			outPayId = paymentOrder.getOrderPayId();
		}
		//查询是否有之前的支付响应记录
		TPaymentResponse response = mapper.getPaymentResponseByTansactionNo(orderNo);
		// An existing response for this transaction number is overwritten with the latest body and
		// code; otherwise a new row is inserted.
		boolean haveReponse = response != null;
		if(!haveReponse){
			response = new TPaymentResponse();
		}
		// A fresh id is generated even when an existing row will be updated.
		response.setPayResponseId(UUID.randomUUID().toString().replaceAll("[-]", ""));
		response.setPayTransactionNo(orderNo);
		// The whole raw callback map is stored, including signMsg and any extra keys.
		response.setPayResponseBody(net.sf.json.JSONObject.fromObject(paymentResponse).toString());
		response.setPayResponseCreateTime(UtilDate.getDateFormatter());
		if(paySuccess){
			response.setPayResponseCode(PayResponseCode.SUCCESS.value);
		}else{
			response.setPayResponseCode(PayResponseCode.FAIL.value);
		}


		if(!haveReponse){
			mapper.insertPayResponse(response);
		}else{
			mapper.updatePayResponse(response);
		}

		if(paySuccess){
			return outPayId;
		}
			
		// Reached for a bad signature or a non-success payResult; by this point the response has
		// already been persisted with the FAIL code.
		throw new Exception(PaymentException.PER004.value);
	}

	/**
	 * Handles the gateway's server-to-server notification with the same steps as
	 * verifyPaymentReturn: field reading, signature check, order update, response upsert and a
	 * PER004 exception on failure. A change made to one copy is not picked up by the other.
	 */
	@Override
	public String verifyPaymentNotify(Map<String, Object> paymentResponse, TPaymentServer paymentServer) throws Exception {
		String merchantId = paymentResponse.get("merchantId")==null?"":(String)paymentResponse.get("merchantId");
		String version = paymentResponse.get("version")==null?"":(String)paymentResponse.get("version");
		String language = paymentResponse.get("language")==null?"":(String)paymentResponse.get("language");
		String signType = paymentResponse.get("signType")==null?"":(String)paymentResponse.get("signType");
		String payType = paymentResponse.get("payType")==null?"":(String)paymentResponse.get("payType");
		String issuerId = paymentResponse.get("issuerId")==null?"":(String)paymentResponse.get("issuerId");
		String paymentOrderId = paymentResponse.get("paymentOrderId")==null?"":(String)paymentResponse.get("paymentOrderId");
		String orderNo = paymentResponse.get("orderNo")==null?"":(String)paymentResponse.get("orderNo");
		String orderDatetime = paymentResponse.get("orderDatetime")==null?"":(String)paymentResponse.get("orderDatetime");
		String orderAmount = paymentResponse.get("orderAmount")==null?"":(String)paymentResponse.get("orderAmount");
		String payDatetime = paymentResponse.get("payDatetime")==null?"":(String)paymentResponse.get("payDatetime");
		String payAmount = paymentResponse.get("payAmount")==null?"":(String)paymentResponse.get("payAmount");
		String ext1 = paymentResponse.get("ext1")==null?"":(String)paymentResponse.get("ext1");
		String ext2 = paymentResponse.get("ext2")==null?"":(String)paymentResponse.get("ext2");
		String payResult = paymentResponse.get("payResult")==null?"":(String)paymentResponse.get("payResult");
		String errorCode = paymentResponse.get("errorCode")==null?"":(String)paymentResponse.get("errorCode");
		String returnDatetime = paymentResponse.get("returnDatetime")==null?"":(String)paymentResponse.get("returnDatetime");
		String signMsg = paymentResponse.get("signMsg")==null?"":(String)paymentResponse.get("signMsg");

		PaymentResult paymentResult = new PaymentResult();

		paymentResult.setMerchantId(merchantId);
		paymentResult.setVersion(version);
		paymentResult.setLanguage(language);
		paymentResult.setSignType(signType);
		paymentResult.setPayType(payType);
		paymentResult.setIssuerId(issuerId);
		paymentResult.setPaymentOrderId(paymentOrderId);
		paymentResult.setOrderNo(orderNo);
		paymentResult.setOrderDatetime(orderDatetime);
		paymentResult.setOrderAmount(orderAmount);
		paymentResult.setPayDatetime(payDatetime);
		paymentResult.setPayAmount(payAmount);
		paymentResult.setExt1(ext1);
		paymentResult.setExt2(ext2);
		paymentResult.setPayResult(payResult);
		paymentResult.setErrorCode(errorCode);
		paymentResult.setReturnDatetime(returnDatetime);
		paymentResult.setSignMsg(signMsg);
		paymentResult.setCertPath(getAllInPayCert());
		boolean verifyResult = paymentResult.verify();
	
		
		Map<String, String> trandNoPrefixMap = PaymentUtil.analysisTrandNoPrefix(orderNo);
		PaymentType paymentType = PaymentType.toObject(trandNoPrefixMap.get("paymentType"));
		
		// Whichever of the return and the notification arrives second finds the order and response
		// rows already written by the first.
		boolean paySuccess = verifyResult && payResult.equals("1");
		
		String outPayId = "";
		if(paySuccess){
			log.info(orderNo +","+ orderAmount + "同步支付成功");
			Map<String, String> orderInfo = new HashMap<String, String>();
			orderInfo.put("pay_platform", platform.value);
			orderInfo.put("payment_type", paymentType.value);
			orderInfo.put("order_no",orderNo);

			log.info("根据OrderNo："+orderNo+"查询TPaymentOrder");
			TPaymentOrder paymentOrder = mapper.getPayOrderByInfo(orderInfo);

			String orderStatus = paymentOrder.getPayOrderStatus();
			if(!PayOrderStatus.FAIL.value.equals(orderStatus) && !PayOrderStatus.REFUND.value.equals(orderStatus)){
				paymentOrder.setPayOrderStatus(PayOrderStatus.SUCCESS.value);
				paymentOrder.setTradeNo(orderNo);
				mapper.updatePayOrderStatus(paymentOrder);
			}
			outPayId = paymentOrder.getOrderPayId();
		}
		//查询是否有之前的支付响应记录
		TPaymentResponse response = mapper.getPaymentResponseByTansactionNo(orderNo);
		boolean haveReponse = response != null;
		if(!haveReponse){
			response = new TPaymentResponse();
		}
		response.setPayResponseId(UUID.randomUUID().toString().replaceAll("[-]", ""));
		response.setPayTransactionNo(orderNo);
		response.setPayResponseBody(net.sf.json.JSONObject.fromObject(paymentResponse).toString());
		response.setPayResponseCreateTime(UtilDate.getDateFormatter());
		if(paySuccess){
			response.setPayResponseCode(PayResponseCode.SUCCESS.value);
		}else{
			response.setPayResponseCode(PayResponseCode.FAIL.value);
		}


		if(!haveReponse){
			mapper.insertPayResponse(response);
		}else{
			mapper.updatePayResponse(response);
		}

		if(paySuccess){
			return outPayId;
		}
			
		// The caller sees the failure as an exception, but the response row has already been
		// saved.
		throw new Exception(PaymentException.PER004.value);
	}

	/**
	 * Returns null without using its arguments; no refund link is built for this platform here.
	 */
	@Override
	public String getRefundUrl(RefundPaymentRequest refundPaymentRequest, TPaymentServer paymentServer) throws Exception {
		return null;
	}

	/**
	 * Returns null; refund notifications are neither verified nor recorded here.
	 */
	@Override
	public String verifyRefundPaymentNotify(Map<String, Object> paymentResponse, TPaymentServer paymentServer) throws Exception {
		return null;
	}

	/**
	 * Returns null; no query is sent to the gateway.
	 */
	@Override
	public String singleTradeQuery(Map<String, Object> paymentResponse, TPaymentServer paymentServer) throws Exception {
		return null;
	}

}
