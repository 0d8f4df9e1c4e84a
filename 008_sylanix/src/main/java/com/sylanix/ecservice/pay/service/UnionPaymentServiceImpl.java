/*
 * Handles UnionPay payments, payment callbacks, refund requests and order status queries through
 * the UnionPay ACP SDK. Every public method calls initSDKConfig before it signs or validates
 * anything, so the SDK's global configuration and certificate paths load once per JVM. Outgoing
 * messages are built as maps, stripped of blanks and signed by signData. They are then either
 * rendered as auto-posting HTML forms or posted directly by submitUrl. Incoming messages are
 * narrowed to known fields and checked for both signature and response code, and the outcome is
 * written to the order, response, refund and query tables through the shared DomainMapper, linked
 * by the prefixed out-trade number.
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
import com.sylanix.rdp.common.util.JSONUtil;
import com.sylanix.rdp.common.util.StringUtil;
import com.unionpay.acp.sdk.HttpClient;
import com.unionpay.acp.sdk.SDKConfig;
import com.unionpay.acp.sdk.SDKUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.io.Resources;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("unionPaymentServiceImpl")
public class UnionPaymentServiceImpl implements IPaymentService {

	/**
	 * The gateway address is looked up in system configuration on every call rather than cached in
	 * this class; getPaymentUrl uses it as the target of the HTML form.
	 */
	private static String unionPayGateWay() {
		return RDPUtil.getSysConfig("pay.union.front");
	}
	/**
	 * Endpoint used by getRefundUrl as the target of the refund form.
	 */
	private static String unionPayRefundURL() {
		return RDPUtil.getSysConfig("pay.union.back");
	}
	/**
	 * Endpoint that singleTradeQuery posts the signed query to.
	 */
	private static String unionPayQueryURL() {
		return RDPUtil.getSysConfig("pay.union.query");
	}

	/**
	 * Endpoint that getPaymentUrl posts the signed payment data to directly, in addition to
	 * building the browser form.
	 */
	private static String unionAppRequestURL() {
		return RDPUtil.getSysConfig("pay.union.app");
	}

	/**
	 * 支付平台信息
	 */
	private final static PaymentConstant.Platform platform = PaymentConstant.Platform.UNION;

	/**
	 * 来源客户端类型
	 */
	private final static ECConstant.ClientType clientType = ECConstant.ClientType.WEB;

	/**
	 * Single persistence gateway for orders, requests, responses, refunds and queries; every
	 * public method reads or writes through it.
	 */
	@Autowired
	DomainMapper mapper;

	/**
	 * Instance logger; submitUrl also logs the full outgoing data and the raw gateway reply here.
	 */
	protected Logger log = Logger.getLogger(UnionPaymentServiceImpl.class);

	/**
	 * 是否初始化
	 */
	private static boolean isInitSdk = false;

	/**
	 * 初始化SDKConfig
	 */
	private void initSDKConfig() {

		// Locks on the class because isInitSdk is static and SDKConfig is a process-wide
		// singleton. The flag is checked inside the lock, so two concurrent first calls cannot
		// both load the configuration.
		synchronized (UnionPaymentServiceImpl.class) {
		if (!isInitSdk) {
			try {
				// 从classpath读取配置
				SDKConfig.getConfig().loadPropertiesFromSrc();
			
				// 证书路径
				String certsPath = Resources.getResourceAsFile("certs")
						.getPath();
				
				// 路径中的%20替换为空格
				certsPath = StringUtil.safeReplace(certsPath, "%20", " ");
				
				// 证书文件夹
				SDKConfig.getConfig().setSignCertDir(certsPath);
				SDKConfig.getConfig().setValidateCertDir(certsPath);
				// 证书完整路径
				SDKConfig.getConfig().setSignCertPath(
						certsPath + "/unionpay_acp.pfx");
				// Signing uses the .pfx key store and verification uses the .cer certificate, both
				// expected under these fixed file names in the same certs directory.
				SDKConfig.getConfig().setValidateCertPath(
						certsPath + "/verify_sign_acp.cer");
				
				log.info("证书路径："+certsPath);

				// Set only after every step above has succeeded, so a failed attempt leaves the
				// flag false and the next call tries again.
				isInitSdk = true;
			} catch (Exception e) {
				log.error("银联SDK初始化失败", e);
				// Wrapped as an unchecked exception so that any payment, refund or query call
				// stops here instead of signing with an incomplete configuration.
				throw new IllegalStateException("银联SDK初始化失败", e);
			}

		}
		}
	}

	/**
	 * Builds and signs a consumption request, records the order and request, and returns the
	 * browser form together with the direct gateway reply. initSDKConfig must run first because
	 * signData depends on the loaded certificates.
	 */
	@Override
	public Map<String, String> getPaymentUrl(PaymentRequest paymentrequest,
			TPaymentServer paymentServer) throws Exception {
		initSDKConfig();
		// The out-trade number is a prefix encoding platform, DIRECT type and WEB client, followed
		// by the order number. The callback handlers split it back apart with
		// analysisTrandNoPrefix to find the order.
		String out_trade_no = PaymentUtil.getTrandNoPrefix(platform,
				PaymentConstant.PaymentType.DIRECT, clientType)
				+ paymentrequest.getOrderNo();

		Map<String, String> data = new HashMap<String, String>();

		data.put("version", "5.0.0"); //版本号
		data.put("encoding", "utf-8"); //字符集编码
		data.put("signMethod", "01"); //签名方法 01：RSA
		data.put("txnType", "01"); //交易类型 01：消费
		data.put("txnSubType", "01"); //交易子类型
		data.put("bizType", "000201"); //产品类型
		data.put("channelType", "08"); //渠道类型 07：PC,平板  08：手机
		/***商户接入参数***/
		data.put("frontUrl", paymentrequest.getReturnUrl()); //前台通知地址 
		data.put("backUrl", paymentrequest.getNotifyUrl()); //后台通知地址
		data.put("accessType", "0"); //接入类型 商户接入0
		data.put("merId", paymentServer.getPartnerId()); //商户号码
		data.put("orderId", out_trade_no); //商户订单号
		// singleTradeQuery later reads this exact txnTime back from the stored request body, so
		// the query carries the original send time.
		data.put("txnTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())); //订单发送时间 取系统时间
		Calendar nowTime = Calendar.getInstance();
		// The payment deadline is 29 minutes after now; for example, a request sent at 14:05:30
		// gets a timeout of 14:34:30 in the same yyyyMMddHHmmss form.
		nowTime.add(Calendar.MINUTE, 29);
		data.put("payTimeout", new SimpleDateFormat("yyyyMMddHHmmss").format(nowTime.getTime())); //支付超时时间
		Double payFee = StringUtil.toDouble(paymentrequest.getPayFee());
		// Converts yuan to whole fen. The added 0.001 compensates for binary rounding before
		// truncation: 0.29*100 is 28.999999999999996, which would truncate to 28, while adding
		// 0.001 gives 29.
		int feeInt = (int)(payFee*100+0.001d);
		data.put("txnAmt", Integer.toString(feeInt)); //总金额 以分为单位，不要带小数点
		data.put("currencyCode", "156"); //156 人民币 

		// signData drops blank values (for example an empty frontUrl) and adds certId and
		// signature, so the signed map can have fewer keys than data.
		Map<String, String> submitFromData = signData(data);// 报文中certId,signature的值是在signData方法中获取并自动赋值的，只要证书配置正确即可。
		
		String html = "";
		// A non-empty target is passed through to the form builder; otherwise the two-argument
		// form is used.
		if(StringUtil.isNotEmpty(paymentrequest.getTarget())){
			html = PaymentUtil.createHtml(unionPayGateWay(),
					submitFromData, "POST", paymentrequest.getTarget());
		}else{
			html = PaymentUtil.createHtml(unionPayGateWay(),
					submitFromData, "POST");
		}
		

		Map<String, String> orderInfo = new HashMap<String, String>();
		orderInfo.put("pay_platform", platform.value);
		orderInfo.put("payment_type", PaymentConstant.PaymentType.DIRECT.value);
		orderInfo.put("order_no", paymentrequest.getOrderNo());

		// Looks up an existing order by platform, payment type and order number, so repeated
		// payment attempts reuse one order row. A new row with status START is inserted only on
		// the first attempt.
		TPaymentOrder paymentOrder = mapper.getPayOrderByInfo(orderInfo);

		if (paymentOrder == null) {
			paymentOrder = new TPaymentOrder();
			// UUID with hyphens removed, giving a 32-character id; the same pattern is used for
			// response ids below.
			paymentOrder.setPayOrderId(UUID.randomUUID().toString()
					.replaceAll("[-]", ""));
			paymentOrder.setPlatform(platform.value);
			paymentOrder
					.setPaymentType(PaymentConstant.PaymentType.DIRECT.value);
			paymentOrder.setOrderId(paymentrequest.getOrderId());
			paymentOrder.setOrderNo(paymentrequest.getOrderNo());
			paymentOrder.setPayOrderFee(paymentrequest.getPayFee());
			paymentOrder.setPayOrderType(paymentrequest.getPayOrderType().value);
			paymentOrder.setPayType(PaymentConstant.PayType.PAY.value);
			paymentOrder
					.setPayOrderStatus(PaymentConstant.PayOrderStatus.START.value);
			paymentOrder.setPayOrderCreateTime(UtilDate.getDateFormatter());
			paymentOrder.setOrderPayId(paymentrequest.getOrderPayId());
			paymentOrder.setOutTradeNo(out_trade_no);

			mapper.insertPayOrder(paymentOrder);
		}

		// A request row is inserted on every call, even when the order already existed. Its
		// transaction number is out_trade_no and its body is the signed map as JSON.
		TPaymentRequest paymentRequest = new TPaymentRequest();
		paymentRequest.setPayRequestId(UUID.randomUUID().toString()
				.replaceAll("[-]", ""));
		paymentRequest.setPayOrderFee(paymentrequest.getPayFee());
		paymentRequest.setPayTransactionNo(out_trade_no);
		paymentRequest.setPayRequestBody(JSONObject.fromObject(
				submitFromData).toString());
		paymentRequest.setPayRequestCreateTime(UtilDate.getDateFormatter());

		mapper.insertPayRequest(paymentRequest);
		
		String requestAppUrl = unionAppRequestURL();
		// submitUrl returns an empty map when the post fails or the reply is empty, so payConfig
		// can hold only payServerId.
		Map<String, String> resmap = this.submitUrl(submitFromData,requestAppUrl);
		resmap.put("payServerId", paymentServer.getPayServerId());
		
		// The caller gets the auto-posting form under url, the direct gateway reply as JSON under
		// payConfig, the signed fields as JSON under formData, and the out-trade number.
		Map<String, String> returnMap = new HashMap<String, String>();
		
		returnMap.put("url", html);
		returnMap.put("payConfig", JSONObject.fromObject(resmap).toString());
		returnMap.put("formData", JSONObject.fromObject(submitFromData).toString());
		
		returnMap.put("outTradeNo", out_trade_no);

		return returnMap;
	}

	/**
	 * Handles the front-end return after payment. It verifies the message, marks the order paid,
	 * records the response, and returns the order pay id or throws PER004.
	 */
	@Override
	public String verifyPaymentReturn(Map<String, Object> paymentResponse,
			TPaymentServer paymentServer) throws Exception {
		
		
		log.info("verifyPaymentReturn开始");
		
		// 初始化配置
		initSDKConfig();
		
		Map<String, String> paymentResponseMap = PaymentUtil
				.getParamMap(paymentResponse);

		// Only the fields listed here reach SDKUtil.validate, so this list determines what the
		// signature check sees; any other request parameter is ignored.
		Map<String, String> responseContentMap = new HashMap<String, String>();
		responseContentMap.put("txnType", paymentResponseMap.get("txnType"));
		responseContentMap.put("respCode", paymentResponseMap.get("respCode"));
		responseContentMap.put("currencyCode", paymentResponseMap.get("currencyCode"));
		responseContentMap.put("merId", paymentResponseMap.get("merId"));
		responseContentMap.put("settleDate", paymentResponseMap.get("settleDate"));
		responseContentMap.put("txnSubType", paymentResponseMap.get("txnSubType"));
		responseContentMap.put("txnAmt", paymentResponseMap.get("txnAmt"));
		responseContentMap.put("version", paymentResponseMap.get("version"));
		responseContentMap.put("accNo", paymentResponseMap.get("accNo"));
		responseContentMap.put("signMethod", paymentResponseMap.get("signMethod"));
		responseContentMap.put("certId", paymentResponseMap.get("certId"));
		responseContentMap.put("settleAmt", paymentResponseMap.get("settleAmt"));
		responseContentMap.put("settleCurrencyCode", paymentResponseMap.get("settleCurrencyCode"));
		responseContentMap.put("traceTime", paymentResponseMap.get("traceTime"));
		responseContentMap.put("encoding", paymentResponseMap.get("encoding"));
		responseContentMap.put("bizType", paymentResponseMap.get("bizType"));
		responseContentMap.put("respMsg", paymentResponseMap.get("respMsg"));
		responseContentMap.put("traceNo", paymentResponseMap.get("traceNo"));
		responseContentMap.put("queryId", paymentResponseMap.get("queryId"));
		responseContentMap.put("signature", paymentResponseMap.get("signature"));
		responseContentMap.put("orderId", paymentResponseMap.get("orderId"));
		responseContentMap.put("accessType", paymentResponseMap.get("accessType"));
		responseContentMap.put("txnTime", paymentResponseMap.get("txnTime"));
		
		responseContentMap = PaymentUtil.paraFilterNull(responseContentMap);

		// 商户订单号
		String out_trade_no = responseContentMap.get("orderId");
		// 银联交易号
		String trade_no = responseContentMap.get("queryId");

		// Recovers the payment type and raw order number from the out-trade number built in
		// getPaymentUrl, mirroring getTrandNoPrefix.
		Map<String, String> trandNoPrefixMap = PaymentUtil
				.analysisTrandNoPrefix(out_trade_no);
		PaymentConstant.PaymentType paymentType = PaymentConstant.PaymentType
				.toObject(trandNoPrefixMap.get("paymentType"));
		// 订单号
		String orderNo = trandNoPrefixMap.get("orderNo");

		// 验证签名
		log.info("validate开始");
		// Both conditions are required: a valid signature and a success respCode.
		// isSuccessResponse runs only when the signature check passes.
		boolean validateFlag = SDKUtil.validate(responseContentMap, "utf-8")
				&& isSuccessResponse(responseContentMap);
		log.info("validate结束");
		
		String outPayId = "";
		if (validateFlag) {
			Map<String, String> orderInfo = new HashMap<String, String>();
			orderInfo.put("pay_platform", platform.value);
			orderInfo.put("payment_type", paymentType.value);
			orderInfo.put("order_no", orderNo);

			log.info("根据OrderNo：" + orderNo + "查询TPaymentOrder");

			// The order is expected to exist. Its status becomes SUCCESS unless it is already FAIL
			// or REFUND, so a late or repeated callback cannot undo a refund. A repeated success
			// simply rewrites the same status and trade number.
			TPaymentOrder paymentOrder = mapper.getPayOrderByInfo(orderInfo);
			String orderStatus = paymentOrder.getPayOrderStatus();
			if (!PaymentConstant.PayOrderStatus.FAIL.value.equals(orderStatus)
					&& !PaymentConstant.PayOrderStatus.REFUND.value
							.equals(orderStatus)) {
				paymentOrder
						.setPayOrderStatus(PaymentConstant.PayOrderStatus.SUCCESS.value);
				paymentOrder.setTradeNo(trade_no);
				mapper.updatePayOrderStatus(paymentOrder);
			}

			// The gateway's queryId is saved as the trade number above; getRefundUrl and
			// verifyRefundPaymentNotify later rely on it as origQryId.
			outPayId = paymentOrder.getOrderPayId();
		} 

		// There is one response row per out-trade number. A repeated callback updates that row
		// instead of adding one, although a fresh response id is still assigned on the update
		// path.
		TPaymentResponse response = mapper
				.getPaymentResponseByTansactionNo(out_trade_no);

		boolean haveReponse = response != null;

		if (!haveReponse) {
			response = new TPaymentResponse();
		}

		response.setPayResponseId(UUID.randomUUID().toString()
				.replaceAll("[-]", ""));
		response.setPayTransactionNo(out_trade_no);
		response.setPayResponseBody(JSONObject.fromObject(
				responseContentMap).toString());
		response.setPayResponseCreateTime(UtilDate.getDateFormatter());
		// The response is recorded even when validation fails, so rejected callbacks stay on
		// record before the exception below.
		if (validateFlag) {
			response.setPayResponseCode(PaymentConstant.PayResponseCode.SUCCESS.value);
		} else {
			response.setPayResponseCode(PaymentConstant.PayResponseCode.FAIL.value);
		}

		if (!haveReponse) {
			mapper.insertPayResponse(response);
		} else {
			mapper.updatePayResponse(response);
		}
		
		log.info("verifyPaymentReturn结束");
		
		 // The exception is raised only after persistence, so the stored response survives even
		 // though the caller sees a failure.
		 if(validateFlag) {
			 return outPayId;
		 }else {
			 throw new Exception(PaymentConstant.PaymentException.PER004.value);
		 }
	}

	/**
	 * Handles the asynchronous back-end notification. It follows the same steps as
	 * verifyPaymentReturn but accepts a wider field set, including reserved, card, exchange and
	 * binding fields.
	 */
	@Override
	public String verifyPaymentNotify(Map<String, Object> paymentResponse,
			TPaymentServer paymentServer) throws Exception {

		// 初始化配置
		initSDKConfig();

		Map<String, String> paymentResponseMap = PaymentUtil
				.getParamMap(paymentResponse);

		Map<String, String> responseContentMap = new HashMap<String, String>();
		responseContentMap.put("version", paymentResponseMap.get("version"));
		responseContentMap.put("encoding", paymentResponseMap.get("encoding"));
		responseContentMap.put("certId", paymentResponseMap.get("certId"));
		responseContentMap.put("signature", paymentResponseMap.get("signature"));
		responseContentMap.put("signMethod", paymentResponseMap.get("signMethod"));
		responseContentMap.put("txnType", paymentResponseMap.get("txnType"));
		responseContentMap.put("txnSubType", paymentResponseMap.get("txnSubType"));
		responseContentMap.put("bizType", paymentResponseMap.get("bizType"));
		responseContentMap.put("accessType", paymentResponseMap.get("accessType"));
		responseContentMap.put("merId", paymentResponseMap.get("merId"));
		responseContentMap.put("orderId", paymentResponseMap.get("orderId"));
		responseContentMap.put("txnTime", paymentResponseMap.get("txnTime"));
		responseContentMap.put("txnAmt", paymentResponseMap.get("txnAmt"));
		responseContentMap.put("currencyCode", paymentResponseMap.get("currencyCode"));
		
		// These optional fields must be carried over whenever the gateway sends them, because
		// signature validation runs over this reduced map only.
		responseContentMap.put("reqReserved", paymentResponseMap.get("reqReserved"));
		responseContentMap.put("reserved", paymentResponseMap.get("reserved"));
		responseContentMap.put("queryId", paymentResponseMap.get("queryId"));
		responseContentMap.put("respCode", paymentResponseMap.get("respCode"));
		responseContentMap.put("respMsg", paymentResponseMap.get("respMsg"));
		responseContentMap.put("settleAmt", paymentResponseMap.get("settleAmt"));
		responseContentMap.put("settleCurrencyCode", paymentResponseMap.get("settleCurrencyCode"));
		responseContentMap.put("settleDate", paymentResponseMap.get("settleDate"));
		responseContentMap.put("traceNo", paymentResponseMap.get("traceNo"));
		responseContentMap.put("traceTime", paymentResponseMap.get("traceTime"));
		responseContentMap.put("exchangeDate", paymentResponseMap.get("exchangeDate"));
		responseContentMap.put("exchangeRate", paymentResponseMap.get("exchangeRate"));
		responseContentMap.put("accNo", paymentResponseMap.get("accNo"));
		responseContentMap.put("payCardType", paymentResponseMap.get("payCardType"));
		responseContentMap.put("payType", paymentResponseMap.get("payType"));
		responseContentMap.put("payCardNo", paymentResponseMap.get("payCardNo"));
		responseContentMap.put("payCardIssueName", paymentResponseMap.get("payCardIssueName"));
		responseContentMap.put("bindId", paymentResponseMap.get("bindId"));
		responseContentMap.put("vpcTransData", paymentResponseMap.get("vpcTransData"));
		
		
		responseContentMap = PaymentUtil.paraFilterNull(responseContentMap);

		// 商户订单号
		String out_trade_no = responseContentMap.get("orderId");
		// 银联交易号
		String trade_no = responseContentMap.get("queryId");

		Map<String, String> trandNoPrefixMap = PaymentUtil
				.analysisTrandNoPrefix(out_trade_no);
		PaymentConstant.PaymentType paymentType = PaymentConstant.PaymentType.toObject(trandNoPrefixMap.get("paymentType"));
		// 订单号
		String orderNo = trandNoPrefixMap.get("orderNo");

		boolean validateFlag = SDKUtil.validate(responseContentMap, "utf-8")
				&& isSuccessResponse(responseContentMap);

		String outPayId = "";
		if (validateFlag) {
			Map<String, String> orderInfo = new HashMap<String, String>();
			orderInfo.put("pay_platform", platform.value);
			orderInfo.put("payment_type", paymentType.value);
			orderInfo.put("order_no", orderNo);
			

			log.info("根据OrderNo：" + orderNo + "查询TPaymentOrder");
			
			// The order must exist and the same FAIL/REFUND guard applies, so the front-end and
			// back-end callbacks can arrive in either order with the same result.
			TPaymentOrder paymentOrder = mapper.getPayOrderByInfo(orderInfo);
			String orderStatus = paymentOrder.getPayOrderStatus();
			if (!PaymentConstant.PayOrderStatus.FAIL.value.equals(orderStatus)
					&& !PaymentConstant.PayOrderStatus.REFUND.value
							.equals(orderStatus)) {
				paymentOrder.setPayOrderStatus(PaymentConstant.PayOrderStatus.SUCCESS.value);
				paymentOrder.setTradeNo(trade_no);
				
				mapper.updatePayOrderStatus(paymentOrder);
			}

			outPayId = paymentOrder.getOrderPayId();
		} 

		// Shares the response row keyed by out-trade number with verifyPaymentReturn, so whichever
		// callback arrives last overwrites the stored body and code.
		TPaymentResponse response = mapper
				.getPaymentResponseByTansactionNo(out_trade_no);
		
		boolean haveReponse = response != null;
		
		if (!haveReponse) {
			response = new TPaymentResponse();
		}
		
		response.setPayResponseId(UUID.randomUUID().toString()
				.replaceAll("[-]", ""));
		response.setPayTransactionNo(out_trade_no);
		response.setPayResponseBody(JSONObject.fromObject(
				responseContentMap).toString());
		response.setPayResponseCreateTime(UtilDate.getDateFormatter());
		if (validateFlag) {
			response.setPayResponseCode(PaymentConstant.PayResponseCode.SUCCESS.value);
		} else {
			response.setPayResponseCode(PaymentConstant.PayResponseCode.FAIL.value);
		}

		if (!haveReponse) {
			mapper.insertPayResponse(response);
		} else {
			mapper.updatePayResponse(response);
		}
		
		 if(validateFlag) {
			 return outPayId;
		 }else {
			 throw new Exception(PaymentConstant.PaymentException.PER004.value);
		 }

	}

	/**
	 * Builds a signed refund form for an already paid order and records the refund request; the
	 * refund itself is submitted when the returned form is posted.
	 */
	@Override
	public String getRefundUrl(RefundPaymentRequest refundPaymentRequest,
			TPaymentServer paymentServer) throws Exception {
		String orderPayId = refundPaymentRequest.getOrderPayId();
		
		// Loads the paid order by order pay id; a missing order or one without an out-trade number
		// is reported through RDPUtil.exception.
		TPaymentOrder paymentOrder = mapper
				.getHavePayOrderByOrderPayId(orderPayId);
		
		if(paymentOrder == null || StringUtil.isEmpty(paymentOrder.getOutTradeNo())){
			RDPUtil.exception("Have pay order is not exist!");
		}
		
		paymentOrder.getOrderNo();
		
		// The trade number saved by a successful payment callback or query; it is sent as
		// origQryId so the gateway can identify the original consumption.
		String tradeNo= paymentOrder.getTradeNo();
		
		String refundFee = refundPaymentRequest.getRefundFee();
		
		// 初始化配置
		initSDKConfig();
		
		Map<String, String> data = new HashMap<String, String>();

		data.put("version", "5.0.0"); //版本号
		data.put("encoding", "utf-8"); //字符集编码
		data.put("signMethod", "01"); //签名方法 01 RSA
		data.put("txnType", "31"); //交易类型 31-消费撤销
		data.put("txnSubType", "00"); //交易子类 默认00
		data.put("bizType", "000201"); //业务类型
		data.put("channelType", "08"); //渠道类型 07-PC，08-手机
		
		data.put("frontUrl", refundPaymentRequest.getNotifyUrl()); //前台通知地址
		data.put("backUrl", refundPaymentRequest.getNotifyUrl()); //后台通知地址 
		data.put("accessType", "0"); //接入类型，商户接入填0
		data.put("merId", paymentServer.getPartnerId()); //商户号码
		data.put("origQryId", tradeNo); //原消费的queryId
		// The refund gets its own orderId from the current second, not the original out-trade
		// number; the original payment is referenced only through origQryId.
		data.put("orderId", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())); //商户订单号，取系统时间
		data.put("txnTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())); //订单发送时间，取系统时间
		// refundFee is sent unchanged, so it must already be in fen; the stored record divides by
		// 100, for example "1999" becomes "19.99".
		data.put("txnAmt", refundFee); //交易金额
		data.put("currencyCode", "156"); //156 人民币

		Map<String, String> reqData = signData(data);// 报文中certId,signature的值是在signData方法中获取并自动赋值的，只要证书配置正确即可。
		
		String url = unionPayRefundURL();
		// Both frontUrl and backUrl are set to the notify URL, and the returned HTML posts the
		// signed fields to the refund endpoint.
		String html = PaymentUtil.createHtml(url, reqData, "POST");
		
		Double fee_double = StringUtil.toDouble(refundFee);
		
		TPaymentRefundRequest request = new TPaymentRefundRequest();
		request.setPayRefundRequestId(StringUtil.getUuid32());
		request.setOrderPayId(orderPayId);
		request.setRefundOrderFee(Double.toString(fee_double / 100));
		request.setRefundRequestBody(JSONObject.fromObject(reqData)
				.toString());
		request.setRefundRequestCreateTime(UtilDate.getDateFormatter());

		mapper.insertPayRefundRequest(request);
		
		return html;
	}

	/**
	 * Handles the refund result notification. It validates the message, marks the original order
	 * REFUND, records the refund response, and returns the order pay id or throws PER004.
	 */
	@Override
	public String verifyRefundPaymentNotify(Map<String, Object> paymentResponse,
			TPaymentServer paymentServer) throws Exception {
		// 初始化配置
		initSDKConfig();

		Map<String, String> paymentResponseMap = PaymentUtil
				.getParamMap(paymentResponse);

		Map<String, String> responseContentMap = new HashMap<String, String>();
		responseContentMap.put("version", paymentResponseMap.get("version"));
		responseContentMap.put("encoding", paymentResponseMap.get("encoding"));
		responseContentMap.put("certId", paymentResponseMap.get("certId"));
		responseContentMap.put("signature", paymentResponseMap.get("signature"));
		responseContentMap.put("signMethod", paymentResponseMap.get("signMethod"));
		responseContentMap.put("txnType", paymentResponseMap.get("txnType"));
		responseContentMap.put("txnSubType", paymentResponseMap.get("txnSubType"));
		responseContentMap.put("bizType", paymentResponseMap.get("bizType"));
		responseContentMap.put("accessType", paymentResponseMap.get("accessType"));
		responseContentMap.put("merId", paymentResponseMap.get("merId"));
		responseContentMap.put("orderId", paymentResponseMap.get("orderId"));
		responseContentMap.put("origQryId", paymentResponseMap.get("origQryId"));
		responseContentMap.put("txnTime", paymentResponseMap.get("txnTime"));
		responseContentMap.put("currencyCode", paymentResponseMap.get("currencyCode"));
		responseContentMap.put("txnAmt", paymentResponseMap.get("txnAmt"));
		responseContentMap.put("reqReserved", paymentResponseMap.get("reqReserved"));
		responseContentMap.put("reserved", paymentResponseMap.get("reserved"));
		responseContentMap.put("queryId", paymentResponseMap.get("queryId"));
		responseContentMap.put("respCode", paymentResponseMap.get("respCode"));
		responseContentMap.put("respMsg", paymentResponseMap.get("respMsg"));
		responseContentMap.put("settleAmt", paymentResponseMap.get("settleAmt"));
		responseContentMap.put("settleCurrencyCode", paymentResponseMap.get("settleCurrencyCode"));
		responseContentMap.put("settleDate", paymentResponseMap.get("settleDate"));
		responseContentMap.put("traceNo", paymentResponseMap.get("traceNo"));
		responseContentMap.put("traceTime", paymentResponseMap.get("traceTime"));
		responseContentMap.put("exchangeDate", paymentResponseMap.get("exchangeDate"));
		responseContentMap.put("exchangeRate", paymentResponseMap.get("exchangeRate"));
		responseContentMap.put("VpcTransData", paymentResponseMap.get("VpcTransData"));
		responseContentMap.put("accNo", paymentResponseMap.get("accNo"));
		
		responseContentMap = PaymentUtil.paraFilterNull(responseContentMap);

		// origQryId is the original payment's queryId, which matches the trade number stored on
		// the order during payment verification.
		String trade_no = responseContentMap.get("origQryId");

		boolean validateFlag = SDKUtil.validate(responseContentMap, "utf-8")
				&& isSuccessResponse(responseContentMap);

		String orderPayId = "";
		if (validateFlag) {
			// The order is expected to exist. orderPayId is taken even when the status is FAIL,
			// and any other status, SUCCESS included, is moved to REFUND.
			TPaymentOrder paymentOrder = mapper.getPayOrderByTradeNo(trade_no);
			orderPayId = paymentOrder.getOrderPayId();
			if (!PaymentConstant.PayOrderStatus.FAIL.value.equals(paymentOrder
					.getPayOrderStatus())) {
				paymentOrder.setPayOrderStatus(PaymentConstant.PayOrderStatus.REFUND.value);
				mapper.updatePayOrderStatus(paymentOrder);
			}
		}

		// The refund's own queryId serves as the batch number, so repeated notifications for one
		// refund update a single refund response row.
		String batchNo = responseContentMap.get("queryId");
		
		TPaymentRefundResponse response = mapper
				.getRefundResponseByBatchNo(batchNo);
		
		boolean haveReponse = response != null;
		
		if (!haveReponse) {
			response = new TPaymentRefundResponse();
		}
		
		response.setPayRefundResponseId(UUID.randomUUID()
				.toString().replaceAll("[-]", ""));
		response.setBatchNo(batchNo);
		response.setRefundResponseBody(JSONObject
				.fromObject(responseContentMap).toString());
		response.setRefundResponseCreateTime(UtilDate.getDateFormatter());
		if (validateFlag) {
			response.setRefundResponseCode(PaymentConstant.PayResponseCode.SUCCESS.value);
		} else {
			response.setRefundResponseCode(PaymentConstant.PayResponseCode.FAIL.value);
		}
		
		if (!haveReponse) {
			mapper.insertPayRefundResponse(response);
		} else {
			mapper.updatePayRefundResponse(response);
		}
		
		// The refund response is persisted before the failure is raised, as in the payment
		// callbacks.
		if(!validateFlag){
			throw new Exception(PaymentConstant.PaymentException.PER004.value);
		}

		return orderPayId;
	}

	/**
	 * 应答码是否为成功
	 */
	private boolean isSuccessResponse(Map<String, String> responseContentMap) {
		// The constant is the receiver of equals, so a missing or null respCode yields false
		// instead of an exception.
		return PaymentConstant.UnionPaySingleQueryCode.SUCCESS.value
				.equals(responseContentMap.get("respCode"));
	}

	/**
	 * 去掉空值后签名
	 * 
	 * @param contentData
	 *            待签名数据
	 * @return 签名后的数据
	 */
	private Map<String, String> signData(Map<String, ?> contentData) {
		// Copies each non-blank value, trimmed, into a new map, so the caller's map is never
		// changed; SDKUtil.sign then adds certId and signature to the copy. The cast assumes all
		// values are Strings.
		Map.Entry<String, String> obj = null;
		Map<String, String> submitFromData = new HashMap<String, String>();
		for (Iterator<?> it = contentData.entrySet().iterator(); it
				.hasNext();) {

			obj = (Map.Entry<String, String>) it.next();
			String value = obj.getValue();
			if (StringUtils.isNotBlank(value)) {

				submitFromData.put(obj.getKey(), value.trim());
			}
		}
		// 签名
		SDKUtil.sign(submitFromData, "utf-8");

		return submitFromData;
	}

	/**
	 * post请求URL
	 * 
	 * @param submitFromData
	 *            post数据
	 * @param requestUrl
	 *            请求URL
	 */
	private Map<String, String> submitUrl(Map<String, String> submitFromData, String requestUrl) {
		String resultString = "";
		log.info("requestUrl===="+requestUrl);
		log.info("submitFromData===="+submitFromData.toString());
		// Both numeric arguments are 30000 and are passed straight to the SDK's HttpClient.
		HttpClient hc = new HttpClient(requestUrl, 30000, 30000);
		try {
			int status = hc.send(submitFromData, "utf-8");
			// Any status other than 200 leaves resultString empty, which yields an empty map
			// below.
			if (200 == status) {
				resultString = hc.getResult();
			} 
			 
		} catch (Exception e) {
			// Exceptions are printed and swallowed, so callers receive an empty map instead of an
			// error and must check its contents.
			e.printStackTrace();

		}
		Map<String, String> resData = new HashMap<String, String>();
		if (null != resultString && !"".equals(resultString)) {
			resData = SDKUtil.convertResultStringToMap(resultString);
			// The signature result is only logged here; callers that act on the reply must
			// validate it themselves, as singleTradeQuery does.
			if (SDKUtil.validate(resData, "utf-8")) {
				log.info("银联支付验证签名成功");
			} else {
				log.info("银联支付验证签名失败");
			}
			log.info("银联支付打印返回报文："+resultString);
		}
		return resData;
	}

	/**
	 * Queries the gateway for one order's status, stores the reply, and marks the order paid when
	 * the original transaction succeeded. It returns the order pay id only when this call changed
	 * the status, and an empty string otherwise.
	 */
	@Override
	public String singleTradeQuery(Map<String, Object> paymentResponse,
			TPaymentServer paymentServer) throws Exception {
		initSDKConfig();
		String strReturn = "";
		Map<String, String> paymentResponseMap = PaymentUtil
				.getParamMap(paymentResponse);
		String outTradeNo = paymentResponseMap.get("OUT_TRADE_NO");
		// The request row is found by the out-trade number; its stored JSON body supplies the
		// original txnTime.
		TPaymentRequest request = mapper.getPaymentRequestById(outTradeNo);
		
		String txnTime = "";
		if(request != null){
			String bodyJson = request.getPayRequestBody();
			Map<String,String> bodyMap = JSONUtil.json2Map(bodyJson);
			txnTime = bodyMap.get("txnTime");
		}
	
		Map<String, String> data = new HashMap<String, String>();

		data.put("version", "5.0.0"); //版本号
		data.put("encoding", "UTF-8"); //字符集编码
		data.put("signMethod", "01"); //签名方法 01-RSA
		data.put("txnType", "00"); //交易类型 00-默认
		data.put("txnSubType", "00"); //交易子类型  默认00
		data.put("bizType", "000000"); //业务类型
		data.put("channelType", "08"); //渠道类型 07-PC，08-手机

		/***商户接入参数***/
		data.put("accessType", "0"); //接入类型，商户接入固定填0
		data.put("merId", paymentServer.getPartnerId()); //商户号
		data.put("orderId", outTradeNo); //商户订单号
		// If no stored request or txnTime is found, the current time is used as a fallback.
		if(StringUtil.isEmpty(txnTime)){
			data.put("txnTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())); //订单发送时间
		}else{
			data.put("txnTime", txnTime); //订单发送时间
		}

		Map<String, String> reqData = signData(data);// 报文中certId,signature的值是在signData方法中获取并自动赋值的，只要证书配置正确即可。

		// 请求银联
		Map<String, String> resmap = submitUrl(reqData, unionPayQueryURL());
		
		// One query row per out-trade number; it is rewritten only when the reply JSON differs
		// from what is stored.
		String returnJsonStr = JSONUtil.getJSONStrFromMap(resmap);
		TPaymentQuery paymentQuery = mapper.getPaymentQueryByOutTradeNo(outTradeNo);
		
		if(paymentQuery != null){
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
		
		// The order is expected to exist. Orders already in SUCCESS are left alone and yield an
		// empty return.
		TPaymentOrder paymentOrder = mapper.getPayOrderByOutTradeNo(outTradeNo);
		if(!PaymentConstant.PayOrderStatus.SUCCESS.value.equals(paymentOrder.getPayOrderStatus())){
			// Three conditions are required: origRespCode (the original payment) and respCode (the
			// query itself) must both equal the success code, and the reply signature must
			// validate. The containsKey checks keep equals from running on a missing value.
			if (resmap.containsKey("origRespCode")&&resmap.get("origRespCode").equals(PaymentConstant.UnionPaySingleQueryCode.SUCCESS.value)) {
				if (resmap.containsKey("respCode")&&resmap.get("respCode").equals(PaymentConstant.UnionPaySingleQueryCode.SUCCESS.value)
						&& SDKUtil.validate(resmap, "utf-8")) {
					paymentOrder.setPayOrderStatus(PaymentConstant.PayOrderStatus.SUCCESS.value);
					paymentOrder.setTradeNo(resmap.get("queryId"));
					mapper.updatePayOrderStatus(paymentOrder);
					strReturn = paymentOrder.getOrderPayId();
				}
			}
		}
		
		return strReturn;
	}

}
