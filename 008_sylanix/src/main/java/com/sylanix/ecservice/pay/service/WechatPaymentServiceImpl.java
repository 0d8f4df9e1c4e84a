/*
 * Talks to the WeChat Pay gateway: it places unified orders and hands back client signing data,
 * checks and records asynchronous payment notices, sends certificate-authenticated refunds, and
 * queries trade state. Each outbound call follows one pattern: fill a parameter map, sign it with
 * the uppercase MD5 hex of the PaymentUtil link string plus "&key=" and the merchant key, wrap it
 * as an xml element and POST it to a URL read from system config. All records (pay orders,
 * requests, responses, refunds, queries) go through the injected DomainMapper. The refund path
 * reads back the notice body that verifyPaymentNotify stored under the same out_trade_no, so a
 * notice must be recorded before a refund can be built.
 */
package com.sylanix.ecservice.pay.service;

import com.sylanix.ecservice.common.entity.ECConstant;
import com.sylanix.ecservice.pay.constants.PaymentConstant;
import com.sylanix.ecservice.pay.dao.DomainMapper;
import com.sylanix.ecservice.pay.enity.TPaymentOrder;
import com.sylanix.ecservice.pay.enity.TPaymentQuery;
import com.sylanix.ecservice.pay.enity.TPaymentRefundRequest;
import com.sylanix.ecservice.pay.enity.TPaymentRefundResponse;
import com.sylanix.ecservice.pay.enity.TPaymentRequest;
import com.sylanix.ecservice.pay.enity.TPaymentResponse;
import com.sylanix.ecservice.pay.enity.TPaymentServer;
import com.sylanix.ecservice.pay.enity.request.PaymentRequest;
import com.sylanix.ecservice.pay.enity.request.RefundPaymentRequest;
import com.sylanix.ecservice.pay.utils.PaymentUtil;
import com.sylanix.ecservice.pay.utils.UtilDate;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.FileUtil;
import com.sylanix.rdp.common.util.HttpUtil;
import com.sylanix.rdp.common.util.JSONUtil;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.common.xml.XMLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import net.sf.json.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.ibatis.io.Resources;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered under a fixed bean name so callers can pick this IPaymentService implementation by
 * name.
 */
@Service("wechatPaymentServiceImpl")
public class WechatPaymentServiceImpl implements IPaymentService{
	
	/**
	 * 微信支付URL：统一下单网关
	 */
	private static String wechatPayGateWay() {
		// Read from system config on every call rather than cached, so a config change takes
		// effect on the next request.
		return RDPUtil.getSysConfig("pay.wechat.unifiedorder");
	}
	
	/**
	 * 微信支付URL：退款接口
	 */
	private static String wechatPayRefundURL() {
		return RDPUtil.getSysConfig("pay.wechat.refund");
	}
	
	/**
	 * 微信支付URL：支付订单查询
	 */
	private static String wechatPayQueryURL() {
		return RDPUtil.getSysConfig("pay.wechat.orderquery");
	}
	
	/**
	 * 日志
	 */
	protected Logger log = Logger.getLogger(WechatPaymentServiceImpl.class);
	
	/**
	 * 支付平台
	 */
	private static final PaymentConstant.Platform platform = PaymentConstant.Platform.WECHAT;
	
	/**
	 * 客户端类型
	 */
	private static final ECConstant.ClientType clientType = ECConstant.ClientType.WEB;
	
	/**
	 * Shared by every method; the order record looked up by platform, payment type and order
	 * number links ordering, notices, refunds and queries.
	 */
	@Autowired
	DomainMapper mapper;
	
	/**
	 * 调用微信统一下单接口，返回支付链接和支付配置
	 */
	@Override
	public Map<String, String> getPaymentUrl(PaymentRequest paymentrequest,TPaymentServer paymentServer) throws Exception {
		// The merchant trade number is a prefix encoding platform, payment type and client type,
		// followed by the business order number; verifyPaymentNotify splits it again with
		// PaymentUtil.analysisTrandNoPrefix.
		String out_trade_no = PaymentUtil.getTrandNoPrefix(platform, PaymentConstant.PaymentType.DIRECT, clientType) + paymentrequest.getOrderNo();
		//订单支付金额
		Double payFee = StringUtil.toDouble(paymentrequest.getPayFee());
		// Converts yuan to fen, adding 0.001 before truncating so that binary rounding doesn't
		// lose a fen: 19.99 * 100 is 1998.9999999999998, plus 0.001 is 1999.0009, cast to 1999.
		int feeInt = (int)(payFee * 100+0.001);
		Map<String, String> sParaTemp = new HashMap<String, String>();
		String strTime = (new Date().getTime()) + "";
		// Keeps the digits after the first six of the millisecond clock, so a 13-digit value
		// yields a 7-digit stamp.
		String timeStamp = strTime.substring(6);
		// A leading zero is replaced by prefixing "9" and dropping the last digit, keeping the
		// length: "0123456" becomes "9012345".
		if(timeStamp.startsWith("0")){
			timeStamp = "9" + timeStamp; 
			timeStamp = timeStamp.substring(0,timeStamp.length()-1);
		}
		sParaTemp.put("timeStamp", timeStamp+"");
		//公众账号ID
		sParaTemp.put("appid", paymentServer.getPartnerId());
		//商户号
		sParaTemp.put("mch_id", paymentServer.getSellerAccount());
		// Any trade type other than "APP", including a null one, is sent with device_info "WEB".
		if(!"APP".equals(paymentrequest.getTradeType())){
			//设备号
			sParaTemp.put("device_info", "WEB");
		}else{
			sParaTemp.put("device_info", "APP-001");
		}
		//UUID随机数
		sParaTemp.put("nonce_str",  StringUtil.getUuid32());
		//订单描述
		String orderName = paymentrequest.getOrderNo();
		// Only the first 18 characters of the order number go into the body, which is then
		// prefixed with "订单:".
		if(orderName.length() > 18){
			orderName = orderName.substring(0, 18);
		}
		orderName = "订单:"+orderName;
		sParaTemp.put("body", orderName);
		//商户订单号
		sParaTemp.put("out_trade_no", out_trade_no);
		//订单总金额（分）
		sParaTemp.put("total_fee", Integer.toString(feeInt));
		//终端IP
		sParaTemp.put("spbill_create_ip", paymentrequest.getClientIp());
		//通知地址
		sParaTemp.put("notify_url", paymentrequest.getNotifyUrl());
		//交易类型
		sParaTemp.put("trade_type", paymentrequest.getTradeType());
		// product_id is only added for NATIVE (QR) payments, and openid only for JSAPI; other
		// trade types send neither.
		if("NATIVE".equals(paymentrequest.getTradeType())){
			//商品ID
			sParaTemp.put("product_id", paymentrequest.getOrderPayId());
		}
		if("JSAPI".equals(paymentrequest.getTradeType())){
			//用户标识
			sParaTemp.put("openid", paymentrequest.getOpenId());
		}
		//过滤请求参数中为空的参数
		sParaTemp = PaymentUtil.paraFilterNull(sParaTemp);
		//创建请求参数
		String paraStr = PaymentUtil.createLinkString(sParaTemp);
		//MD5密钥
		String md5Key = paymentServer.getKeyMd5();
		//拼接商户Key后做MD5签名
		paraStr += "&key="+md5Key;
		//签名结果
		String sign = DigestUtils.md5Hex(paraStr).toUpperCase();//微信默认使用摘要算法为MD5
		// sign is added after the link string is built, so it is never part of its own digest.
		sParaTemp.put("sign", sign);
		log.info("微信获取支付信息加密后参数信息："+sign);
		// Values are copied into an Object-valued map because that is the type XMLUtil.map2XML
		// accepts.
		Map<String,Object> xmlParam = valueStringToObject(sParaTemp);
		//将map数据格式的参数转XML并发送该xml到微信接口
		String xmlStr = XMLUtil.map2XML(xmlParam, "xml");
		System.out.println(xmlStr);
		Map<String,String> httpHeaders = new HashMap<String,String>();
		//POST用
		Map<String, String> httpParams = new HashMap<String, String>();
		// The XML document travels as the "body" form parameter of HttpUtil.postFormByHttpClient.
		httpParams.put("body", xmlStr);
		String returnXML = HttpUtil.postFormByHttpClient(wechatPayGateWay(), httpParams,httpHeaders);
		//转xml请求成功微信返回的参数数据
		Map<String,Object> prePayReturn = XMLUtil.xml2Map(returnXML);
		// return_code only reports that the gateway accepted the call; whether the order was
		// created is result_code, checked further down.
		if("SUCCESS".equals(prePayReturn.get("return_code"))){
			//记录订单表、订单消息通知表
			Map<String, String> orderInfo = new HashMap<String, String>();
			orderInfo.put("pay_platform", platform.value);
			orderInfo.put("payment_type", PaymentConstant.PaymentType.DIRECT.value);
			orderInfo.put("order_no", paymentrequest.getOrderNo());
			// An existing order for the same platform, DIRECT type and order number is reused, so
			// repeated payment attempts don't create duplicate orders; the request record below is
			// inserted on every accepted call.
			TPaymentOrder paymentOrder = mapper.getPayOrderByInfo(orderInfo);
			if(paymentOrder == null){
				paymentOrder = new TPaymentOrder();
				paymentOrder.setPayOrderId(UUID.randomUUID().toString().replaceAll("[-]", ""));
				paymentOrder.setPlatform(platform.value);
				paymentOrder.setPaymentType(PaymentConstant.PaymentType.DIRECT.value);
				paymentOrder.setOrderId(paymentrequest.getOrderId());
				paymentOrder.setOrderNo(paymentrequest.getOrderNo());
				paymentOrder.setPayOrderFee(paymentrequest.getPayFee());
				//支付订单业务类型
				paymentOrder.setPayOrderType(paymentrequest.getPayOrderType().value);
				paymentOrder.setPayType(PaymentConstant.PayType.PAY.value);
				paymentOrder.setPayOrderStatus(PaymentConstant.PayOrderStatus.START.value);
				paymentOrder.setPayOrderCreateTime(UtilDate.getDateFormatter());
				paymentOrder.setOrderPayId(paymentrequest.getOrderPayId());
				paymentOrder.setOutTradeNo(out_trade_no);
				mapper.insertPayOrder(paymentOrder);
			}
			
			TPaymentRequest paymentRequest = new TPaymentRequest();
			paymentRequest.setPayRequestId(UUID.randomUUID().toString().replaceAll("[-]", ""));
			paymentRequest.setPayOrderFee(paymentrequest.getPayFee());
			paymentRequest.setPayTransactionNo(out_trade_no);
			// The stored request body is the exact signed XML that was sent, including sign.
			paymentRequest.setPayRequestBody(xmlStr);
			paymentRequest.setPayRequestCreateTime(UtilDate.getDateFormatter());
			//存储map信息到数据库
			mapper.insertPayRequest(paymentRequest);
			
			Map<String,String> returnMap = new HashMap<String,String>();
			String return_code=(String)prePayReturn.get("return_code");
			String result_code=(String)prePayReturn.get("result_code");
			
			// Both codes must be SUCCESS before the prepay data is used.
			if("SUCCESS".equals(return_code) && "SUCCESS".equals(result_code)){
				//微信返回的code_url
				String codeUrl = (String)prePayReturn.get("code_url");
				// When the gateway returns no code_url, a bizpayurl link is built from the
				// returned appid, nonce, product id and sign plus the local timeStamp.
				if(StringUtil.isEmpty(codeUrl)){
					codeUrl = "weixin://wxpay/bizpayurl?appid=" + prePayReturn.get("appid")+
							"&mch_id=" + paymentServer.getSellerAccount()+
							"&nonce_str=" + prePayReturn.get("nonce_str")+
							"&product_id=" + prePayReturn.get("product_id")+ 
							"&time_stamp=" + timeStamp+
							"&sign=" + prePayReturn.get("sign");
				}
				//加密
				prePayReturn.put("timeStamp", timeStamp+"");
				
				// paySign covers the camel-case fields (appId, timeStamp, package, nonceStr,
				// signType) that a JSAPI client signs over.
				Map<String,String> paySignMap=new HashMap<String,String>();
				paySignMap.put("appId", paymentServer.getPartnerId());
				paySignMap.put("timeStamp", timeStamp+"");
				String packageStr="prepay_id="+prePayReturn.get("prepay_id");
				paySignMap.put("package", packageStr);
				String nonceStr=StringUtil.getUuid32();
				paySignMap.put("nonceStr", nonceStr);
				paySignMap.put("signType", "MD5"); 
				paraStr = PaymentUtil.createLinkString(paySignMap);
				paraStr += "&key=" + md5Key;
				String paySign = DigestUtils.md5Hex(paraStr).toUpperCase();

				//给nativeSign参数赋值
				Map<String,String> nativeSignMap=new HashMap<String,String>();
				//应用ID
				nativeSignMap.put("appid", paymentServer.getPartnerId());
				//随机字符串
				nativeSignMap.put("noncestr", nonceStr);
				//扩展字符串
				nativeSignMap.put("package", "Sign=WXPay");
				//商户号
				nativeSignMap.put("partnerid", paymentServer.getSellerAccount());
				//时间戳
				nativeSignMap.put("timestamp", timeStamp+"");
				//预支付码
				nativeSignMap.put("prepayid", prePayReturn.get("prepay_id") + "");	
				paraStr = PaymentUtil.createLinkString(nativeSignMap);
				paraStr += "&key=" + md5Key;
				String nativeSign = DigestUtils.md5Hex(paraStr).toUpperCase();
				
				// The gateway reply is enriched with both signatures, the URL and the server id,
				// then serialised whole as payConfig for the client.
				prePayReturn.put("partnerid", paymentServer.getSellerAccount());
				prePayReturn.put("package", packageStr);
				prePayReturn.put("nonceStr", nonceStr);
				prePayReturn.put("paySign", paySign); 
				prePayReturn.put("nativeSign", nativeSign);
				prePayReturn.put("url", codeUrl);
				prePayReturn.put("payServerId", paymentServer.getPayServerId());
				returnMap.put("url", codeUrl);
				returnMap.put("payConfig", JSONObject.fromObject(prePayReturn).toString());
			}else{				
				// Reports err_code_des through RDPUtil.exception; if that call returns normally,
				// the empty returnMap is returned.
				RDPUtil.exception((String)prePayReturn.get("err_code_des"));
			}
			return returnMap;
		}else{
			log.error((String)prePayReturn.get("return_msg"));
			// A rejected call leaves no order or request record, since both are written only in
			// the success branch.
			throw new Exception((String)prePayReturn.get("return_msg"));
		}
	}
	
	/**
	 * 实现接口方法
	 * @param paymentResponse
	 * @param paymentServer
	 * @return
	 * @throws Exception
	 */
	@Override
	public String verifyPaymentReturn(Map<String, Object> paymentResponse,TPaymentServer paymentServer) throws Exception {
		return null;
	}
	
	
	/**
	 * 实现接口方法
	 * @param paymentResponse
	 * @param paymentServer
	 * @return
	 * @throws Exception
	 */
	@Override
	public String verifyPaymentNotify(Map<String, Object> paymentResponse,TPaymentServer paymentServer) throws Exception {
		// The raw notice XML arrives under the XML_RETURN key of the caller's map.
		String xmlStr = (String) paymentResponse.get("XML_RETURN");
		Map<String,String> responseContentMap = PaymentUtil.getParamMap(XMLUtil.xml2Map(xmlStr));
		//交易是否成功结束，且签名与商户Key计算结果一致
		boolean validateFlag = "SUCCESS".equals(responseContentMap.get("return_code"))
				&& "SUCCESS".equals(responseContentMap.get("result_code"))
				&& verifyNotifySign(responseContentMap, paymentServer.getKeyMd5());
		String orderPayId = "";
		String out_trade_no="";
		if(validateFlag){
			out_trade_no = responseContentMap.get("out_trade_no");
			//微信的交易号
			String trade_no = responseContentMap.get("transaction_id");
			// The order is found again by decoding payment type and order number from the prefix
			// that getPaymentUrl put on out_trade_no.
			Map<String, String> trandNoPrefixMap = PaymentUtil.analysisTrandNoPrefix(out_trade_no);
			PaymentConstant.PaymentType paymentType = PaymentConstant.PaymentType.toObject(trandNoPrefixMap.get("paymentType"));
			String orderNo = trandNoPrefixMap.get("orderNo");
			Map<String, String> orderInfo = new HashMap<String, String>();
			orderInfo.put("pay_platform", platform.value);
			orderInfo.put("payment_type", paymentType.value);
			orderInfo.put("order_no", orderNo);
			log.info("根据OrderNo："+orderNo+"查询TPaymentOrder");
			TPaymentOrder paymentOrder = mapper.getPayOrderByInfo(orderInfo);
			String orderStatus = paymentOrder.getPayOrderStatus();
			//只有非退款和失败状态才修改为支付成功
			if(!PaymentConstant.PayOrderStatus.FAIL.value.equals(orderStatus) 
					&& !PaymentConstant.PayOrderStatus.REFUND.value.equals(orderStatus) ){
				paymentOrder.setPayOrderStatus(PaymentConstant.PayOrderStatus.SUCCESS.value);
				paymentOrder.setTradeNo(trade_no);
				mapper.updatePayOrderStatus(paymentOrder);
			}
			// orderPayId is returned even if the status update was skipped.
			orderPayId = paymentOrder.getOrderPayId();
		}
		//查询返回记录
		TPaymentResponse response = mapper.getPaymentResponseByTansactionNo(out_trade_no);
		boolean haveReponse = true;
		if(response == null){
			response = new TPaymentResponse();
			haveReponse = false;
		}
		// A new id is assigned even when an existing record is updated, so the id changes on each
		// repeat notice.
		response.setPayResponseId(UUID.randomUUID().toString().replaceAll("[-]", ""));
		response.setPayTransactionNo(out_trade_no);
		String response_json = JSONObject.fromObject(responseContentMap).toString();
		response.setPayResponseBody(response_json);
		response.setPayResponseCreateTime(UtilDate.getDateFormatter());
		if(validateFlag){
			response.setPayResponseCode(PaymentConstant.PayResponseCode.SUCCESS.value);
		}else{
			response.setPayResponseCode(PaymentConstant.PayResponseCode.FAIL.value);
		}
		//存储微信交易記录数据到数据库
		if(!haveReponse){
			mapper.insertPayResponse(response);
		}else{
			mapper.updatePayResponse(response);
		}
		if(validateFlag){
			return orderPayId;
		}else{
			// Throwing PER004 after saving signals the caller that the notice was not accepted.
			throw new Exception(PaymentConstant.PaymentException.PER004.value);
		}
	}
	
	@Override
	public String getRefundUrl(RefundPaymentRequest refundPaymentRequest,TPaymentServer paymentServer) throws Exception{
		String orderPayId = refundPaymentRequest.getOrderPayId();
		// The refund starts from an order already marked paid; its out_trade_no is needed to find
		// the stored notice.
		TPaymentOrder paymentOrderInfo = mapper.getHavePayOrderByOrderPayId(orderPayId);
		if(paymentOrderInfo == null || StringUtil.isEmpty(paymentOrderInfo.getOutTradeNo())){
			RDPUtil.exception("Have pay order is not exist!");
		}
		TPaymentResponse paymentResponse = mapper.getPaymentResponseByTansactionNo(paymentOrderInfo.getOutTradeNo());
		String payResponseBody = paymentResponse.getPayResponseBody();
		// The refund request reuses appid, mch_id, device_info, transaction id and total fee from
		// the saved notice JSON rather than from local config.
		Map<String,String> responseContentMap = (Map<String,String>) JSONUtil.jsonToBean(payResponseBody, Map.class);
		String appid = responseContentMap.get("appid");
		String mch_id = responseContentMap.get("mch_id");
		String device_info = responseContentMap.get("device_info");
		String transaction_id = responseContentMap.get("transaction_id");
		String out_trade_no = responseContentMap.get("out_trade_no");
		String total_fee = responseContentMap.get("total_fee");
		String refun_fee = refundPaymentRequest.getRefundFee();
		// A given refund fee in yuan becomes fen with the same +0.001 truncation: "12.5" gives
		// 1250.001, then 1250. An empty one stays as given.
		if(StringUtil.isNotEmpty(refun_fee)){
			double refun_feeD = StringUtil.toDouble(refun_fee);
			refun_feeD = refun_feeD * 100 + 0.001;
			int refun_feeI = (int)refun_feeD;
			refun_fee = Integer.toString(refun_feeI);
		}
		Map<String, String> data = new HashMap<String, String>();
		//公众账号ID
		data.put("appid", appid);
		//商户号
		data.put("mch_id", mch_id);
		//设备号
		data.put("device_info", device_info);
		//随机字符串
		data.put("nonce_str", StringUtil.getUuid32());
		// Both transaction_id and out_trade_no identify the original payment.
		data.put("transaction_id", transaction_id);
		//商户订单号
		data.put("out_trade_no", out_trade_no);
		//商户退款单号
		data.put("out_refund_no", StringUtil.getUuid32());
		//总金额
		data.put("total_fee", total_fee);
		//退款金额
		data.put("refund_fee", refun_fee);
		//操作员
		data.put("op_user_id", mch_id);
		// The refund is signed the same way as the unified order: link string, "&key=" plus the
		// MD5 key, uppercase hex.
		data = PaymentUtil.paraFilterNull(data);
		String paraStr = PaymentUtil.createLinkString(data);
		String md5Key = paymentServer.getKeyMd5();
		paraStr += "&key=" + md5Key;
		String sign = DigestUtils.md5Hex(paraStr).toUpperCase();	
		data.put("sign", sign);
		log.info("微信退款加密后参数sign："+sign);
		//请求
		Map<String,Object> xmlParam = valueStringToObject(data);
		String xmlStr = XMLUtil.map2XML(xmlParam, "xml");

		/**java向微信退款，微信API提供证书：**/
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		//证书存放位置 
		String certsPath = Resources.getResourceAsFile("certs").getPath();
		// The resource path comes back URL-encoded, so "%20" is turned back into a space before
		// the file is opened.
		certsPath = StringUtil.safeReplace(certsPath,"%20"," ");
		log.info("证书路径："+certsPath);
		FileInputStream instream=null;
		// A certificate named after the pay server number is preferred, with apiclient_cert.p12 as
		// the shared fallback.
		if(FileUtil.isFileExist(certsPath+"/"+paymentServer.getPayServerNo()+".p12")){
			instream = new FileInputStream(new File(certsPath+"/"+paymentServer.getPayServerNo()+".p12"));
		}else{
			instream = new FileInputStream(new File(certsPath+"/apiclient_cert.p12"));
		}
		try {//商户Id
		    // The merchant number is used as the PKCS12 store password here and as the key
		    // password below; the stream is closed even if loading fails.
		    keyStore.load(instream, paymentServer.getSellerAccount().toCharArray());
		} finally {
		    instream.close();
		}
		
		// 加载商户证书作为客户端证书
		SSLContext sslcontext = SSLContexts.custom()
		
		.loadKeyMaterial(keyStore, paymentServer.getSellerAccount().toCharArray())
		.build();
		// Allow TLSv1.2 protocol only
		SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
		sslcontext,
		new String[] { "TLSv1.2" },
		null,
		SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		// This client presents the merchant certificate as its TLS client credential and is
		// limited to TLSv1.2.
		CloseableHttpClient httpclient = HttpClients.custom()
		.setSSLSocketFactory(sslsf)
		.build();
		
		HttpPost httpPost = new HttpPost(wechatPayRefundURL());
		StringEntity myEntity = new StringEntity(xmlStr,"UTF-8");
               
		
		String returnXML="";
		try {
		httpPost.addHeader("Content-Type", "text/xml");
		httpPost.setEntity(myEntity);
		System.out.println("executing request " + httpPost.getURI());
		CloseableHttpResponse response = httpclient.execute(httpPost);
		// The response is closed in its own finally, and the client in the outer one, so both are
		// released on error; the exception is rethrown after printing.
		try {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				returnXML = EntityUtils.toString(entity, "UTF-8");
			}
		} finally {
		    response.close();
		}
		} catch (Exception e) {
		e.printStackTrace();
		throw e;
		} finally {
			try {
				httpclient.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		log.debug("-------- Refund response start --------");
		log.debug(returnXML);
		log.debug("-------- Refund response end --------");
		// The refund reply is parsed before the request record is written, and that record is
		// written whatever the outcome.
		Map<String,Object> refundReturn = XMLUtil.xml2Map(returnXML);
		// Both refun_fee and total_fee are in fen here, so dividing by 100 stores yuan: 1250 fen
		// is saved as "12.5".
		Double fee_double=StringUtil.toDouble(StringUtil.isNotEmpty(refun_fee) ? refun_fee : total_fee);
		TPaymentRefundRequest request=new TPaymentRefundRequest();
		request.setPayRefundRequestId(StringUtil.getUuid32());
		request.setOrderPayId(orderPayId);
		//金额转换分为元
		request.setRefundOrderFee(Double.toString(fee_double/100));
		request.setRefundRequestBody(JSONObject.fromObject(data).toString());
		request.setRefundRequestCreateTime(UtilDate.getDateFormatter());
		//保存退款消息
		mapper.insertPayRefundRequest(request);
		
		boolean validateFlag = "SUCCESS".equals(refundReturn.get("return_code"))
				&& "SUCCESS".equals(refundReturn.get("result_code"));
		String batchNo = "";
		if(validateFlag){
			//微信的交易号
			String trade_no = (String) refundReturn.get("transaction_id");
			batchNo = (String) refundReturn.get("refund_id");
			// The order is found by the transaction id in the refund reply and set to REFUND
			// unless it is FAIL.
			TPaymentOrder paymentOrder = mapper.getPayOrderByTradeNo(trade_no);
			if(!PaymentConstant.PayOrderStatus.FAIL.value.equals(paymentOrder.getPayOrderStatus())){
				paymentOrder.setPayOrderStatus(PaymentConstant.PayOrderStatus.REFUND.value);
				mapper.updatePayOrderStatus(paymentOrder);
			}
		}
		//查询返回记录
		TPaymentRefundResponse response = mapper.getRefundResponseByBatchNo(batchNo);
		boolean haveReponse = true;
		if(response == null){
			response = new TPaymentRefundResponse();
			haveReponse = false;
		}
		response.setPayRefundResponseId(UUID.randomUUID().toString().replaceAll("[-]", ""));
		response.setBatchNo(batchNo);
		String response_json = JSONObject.fromObject(refundReturn).toString();
		response.setRefundResponseBody(response_json);
		response.setRefundResponseCreateTime(UtilDate.getDateFormatter());
		if(validateFlag){
			response.setRefundResponseCode(PaymentConstant.PayResponseCode.SUCCESS.value);
		}else{
			response.setRefundResponseCode(PaymentConstant.PayResponseCode.FAIL.value);
		}
		//存储微信交易記录数据到数据库
		if(!haveReponse){
			mapper.insertPayRefundResponse(response);
		}else{
			mapper.updatePayRefundResponse(response);
		}
		if(validateFlag){
			try {
				Map<String,Object> mapReturn=new HashMap<>();
				mapReturn.put("ORDER_PAY_ID", orderPayId);
				// The order-refund notification runs only after a successful refund; its
				// exceptions are swallowed so the refund result still stands.
				RDPUtil.execBaseBizService("OrderRefundService", "notify", mapReturn, true);
			} catch (Exception e) {
				//通知失败不影响退款结果
			}
			// On success this returns the gateway's return_code, which the check above fixes as
			// "SUCCESS".
			return (String) refundReturn.get("return_code");
		}else{
			throw new Exception(PaymentConstant.PaymentException.PER004.value);
		}
	}
        
	@Override
	public String verifyRefundPaymentNotify(Map<String, Object> paymentResponse,TPaymentServer paymentServer) throws Exception {
		return null;
	}

	/**
	 * 校验微信通知的MD5签名
	 */
	private static boolean verifyNotifySign(Map<String, String> params, String md5Key) {
		// A missing signature or an empty merchant key fails the check without hashing.
		String sign = params.get("sign");
		if (StringUtil.isEmpty(sign) || StringUtil.isEmpty(md5Key)) {
			return false;
		}
		// Works on a copy, so removing sign doesn't change the caller's map, which is later saved
		// as the notice body.
		Map<String, String> signParams = new HashMap<String, String>(params);
		signParams.remove("sign");
		signParams = PaymentUtil.paraFilterNull(signParams);
		String paraStr = PaymentUtil.createLinkString(signParams) + "&key=" + md5Key;
		String expected = DigestUtils.md5Hex(paraStr).toUpperCase();
		// The comparison is done with MessageDigest.isEqual over bytes, and the received sign is
		// uppercased so lowercase hex from the gateway still matches.
		return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
				sign.toUpperCase().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * map的值string类型转成map的值Object类型
	 * 
	 * @param param
	 * @return
	 */
	private static Map<String, Object> valueStringToObject(
			Map<String, String> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		List<String> keys = new ArrayList<String>(param.keySet());
		Collections.sort(keys);//排序
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			String value = param.get(key);
			result.put(key, value);
		}
		return result;
	}
	
	/**
	 * 查询订单的状态
	 */
	@Override
	public String singleTradeQuery(Map<String, Object> paymentResponse,TPaymentServer paymentServer) throws Exception {
		// Expects the trade identifiers under the upper-case keys TRADE_NO and OUT_TRADE_NO.
		Map<String,String> paymentResponseMap = PaymentUtil.getParamMap(paymentResponse);
		String tradeNo = paymentResponseMap.get("TRADE_NO");
		String outTradeNo = paymentResponseMap.get("OUT_TRADE_NO");
		Map<String,String> sParaTemp = new HashMap<String,String>();
		//微信id
		sParaTemp.put("appid", paymentServer.getPartnerId());
		//商户号
		sParaTemp.put("mch_id", paymentServer.getSellerAccount());
		//微信订单号
		sParaTemp.put("transaction_id", tradeNo);		
		// Either identifier may be empty; PaymentUtil.paraFilterNull runs before signing.
		sParaTemp.put("out_trade_no", outTradeNo);	
		//UUID随机数
		sParaTemp.put("nonce_str", StringUtil.getUuid32());
		sParaTemp = PaymentUtil.paraFilterNull(sParaTemp);	//除去数组中的空值和签名参数	sParaTemp	 待签名请求参数数组
		String paraStr = PaymentUtil.createLinkString(sParaTemp);	//把数组所有元素，按照“参数=参数值”的模式用“&”字符拼接成字符串
		String md5Key = paymentServer.getKeyMd5();
		//拼接商户Key后做MD5签名
		paraStr += "&key="+md5Key;		
		//签名结果
		String sign = DigestUtils.md5Hex(paraStr).toUpperCase();
		sParaTemp.put("sign", sign);
		log.info("微信获取支付信息加密后参数信息："+sign);
		Map<String,Object> xmlParam = valueStringToObject(sParaTemp);
		//将map数据格式的参数转XML并发送该xml到微信接口
		String xmlStr = XMLUtil.map2XML(xmlParam, "xml");
		Map<String,String> httpHeaders = new HashMap<String,String>();
		Map<String, String> httpParams = new HashMap<String, String>();
		httpParams.put("body", xmlStr);
		String returnXML = HttpUtil.postFormByHttpClient(wechatPayQueryURL(), httpParams,httpHeaders);
		//返回结果解析
		Map<String,Object> resultMap = XMLUtil.xml2Map(returnXML);
		// The reply is stored as JSON so it can be compared with the saved body.
		String returnJsonStr = JSONUtil.getJSONStrFromMap(resultMap);
		//查询返回记录
		TPaymentQuery paymentQuery = mapper.getPaymentQueryByOutTradeNo(outTradeNo);
		if(paymentQuery != null){
			// An existing query record is rewritten only when the reply text differs, so repeated
			// identical polls cause no update.
			if(!returnJsonStr.equals(paymentQuery.getPayQueryBody())){
				paymentQuery.setPayQueryBody(returnJsonStr);
				mapper.updatePayQuery(paymentQuery);
			}
		}else{
			paymentQuery = new TPaymentQuery();
			paymentQuery.setPayQueryId(StringUtil.getUuid32());
			paymentQuery.setOutTradeNo(outTradeNo);
			paymentQuery.setPayQueryBody(returnJsonStr);
			paymentQuery.setPayQueryCreateTime(UtilDate.getDateFormatter());
			mapper.insertPayQuery(paymentQuery);
		}
		//支付成功且本地未标记成功时返回订单支付ID，否则返回空串
		if("SUCCESS".equals(resultMap.get("trade_state"))){
			TPaymentOrder paymentOrder = mapper.getPayOrderByOutTradeNo(outTradeNo);
			if(!PaymentConstant.PayOrderStatus.SUCCESS.value.equals(paymentOrder.getPayOrderStatus())){
				paymentOrder.setPayOrderStatus(PaymentConstant.PayOrderStatus.SUCCESS.value);
				paymentOrder.setTradeNo((String) resultMap.get("transaction_id"));
				mapper.updatePayOrderStatus(paymentOrder);
				return paymentOrder.getOrderPayId();
			}
		}
		// Unpaid trades and orders already marked SUCCESS both return "", so callers act on a
		// payment only the first time it is seen.
		return "";
	}
}
