/*
 * Builds signed payment forms for the ICBC B2C gateway and records each step of a payment, refund
 * or query through DomainMapper. getPaymentUrl assembles the order XML and signs it with the
 * merchant key and certificate read from the classpath certs/icbc folder. It wraps the result in a
 * POST form and stores a pay order row plus a request row. verifyPaymentReturn checks the bank's
 * signed notification against the bank public certificate, marks the matching pay order successful
 * and upserts a response row. The refund and query methods build parameter maps, persist rows
 * keyed by transaction number, batch number or out trade number, and report the order's pay id.
 */
package com.sylanix.ecservice.pay.service;

import cn.com.infosec.icbc.ReturnValue;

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
import com.sylanix.rdp.common.exception.RDPRuntimeException;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.JSONUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 
 * @ClassName: ICBCPaymentServiceImpl
 * @Description: 工商银行支付业务实现
 */
@Service("ICBCPaymentServiceImpl")
public class ICBCPaymentServiceImpl implements IPaymentService{
	/**
	 * Filesystem path of the classpath root, resolved once at class load; the three certificate
	 * paths below are built by appending to it, so the cert files must sit under the runtime
	 * classpath directory, not inside a jar.
	 */
	public static final String SYS_CLASS_PATCH = ICBCPaymentServiceImpl.class.getResource("/").getPath();
	/**
	 * 工商银行支付提交地址
	 */
	public static String ICBC_INTERFACE_URL() {
		// Read from system config on every call rather than cached, so a config change takes
		// effect on the next payment or refund form without a restart.
		return RDPUtil.getSysConfig("pay.icbc.gateway");
	}
	
	/**
	 * 工商银行接口名称
	 */
	public static final String ICBC_INTERFACE_NAME = "ICBC_PERBANK_B2C";
	
	/**
	 * 工商银行接口版本号
	 */
	public static final String ICBC_INTERFACE_VERSION = "1.0.0.11";
	
	/**
	 * 工商银行APP接口版本号
	 */
	public static final String ICBC_INTERFACE_APP_VERSION = "1.0.0.6";
	
	/**
	 * 工商银行商家证书地址
	 */
	public static final String ICBC_MER_CERT_URL = SYS_CLASS_PATCH + "certs/icbc/user.crt";
	
	/**
	 * 工商银行公钥证书地址
	 */
	public static final String ICBC_MER_CERT_PUBLIC_KEY_URL = SYS_CLASS_PATCH + "certs/icbc/ebb2cpublic.crt";
	
	/**
	 * 工商银行商家证书私钥地址
	 */
	public static final String ICBC_MER_CERT_KEY_URL = SYS_CLASS_PATCH + "certs/icbc/user.key";
	
	/**
	 * 币种
	 */
	public static final String ICBC_CUR_TYPE = "001";
	
	/**
	 * 分期标识，默认为1
	 */
	public static final String ICBC_INSTALLMENT_TIMES = "1";
	
	/**
	 * 运费
	 */
	public static final String ICBC_CARRIAGE_AMT = "0";
	
	/**
	 * 是否需要买家信息
	 */
	public static final String ICBC_VERIFY_JOIN_FLAG = "0";
	
	/**
	 * 商品类型
	 */
	public static final String ICBC_GOODS_TYPE = "1";
	
	/**
	 * 语言
	 */
	public static final String ICBC_LANGUAGE = "ZH_CN";

	/**
	 * 支付方式
	 */
	public static final String ICBC_CREDIT_TYPE = "2";
	
	/**
	 * 结果推送类型
	 */
	public static final String ICBC_NOTIFY_TYPE = "HS";
	
	/**
	 * 结果通知形式
	 */
	public static final String ICBC_RESULT_TYPE = "0";
	
	/**
	 * Platform and client type feed the out-trade-number prefix and the pay_platform lookups;
	 * changing them alters the prefix that verifyPaymentReturn later parses back out.
	 */
	private final static PaymentConstant.Platform platform = PaymentConstant.Platform.ICBC;
	
	private final static ECConstant.ClientType clientType = ECConstant.ClientType.WEB;

	/**
	 * Persistence for pay orders, requests, responses, refund rows and query rows; every public
	 * method here reads or writes through it.
	 */
	@Autowired
	DomainMapper mapper;
	
	protected Logger log = Logger.getLogger(ICBCPaymentServiceImpl.class);
	
	/**
	 * Returns a map with the auto-submitting form HTML under "url", the signed fields as JSON
	 * under "formData", and the generated out trade number under "outTradeNo".
	 */
	@Override
	public Map<String, String> getPaymentUrl(PaymentRequest paymentrequest,
			TPaymentServer paymentServer) throws Exception{
		//金额转化为分
		BigDecimal bdAmount = new BigDecimal(StringUtil.toDouble(paymentrequest.getPayFee()));
		// Converts yuan to fen: the double is turned into an exact BigDecimal, multiplied by 100,
		// and 0.001 is added so that intValue, which truncates, does not drop a cent. For example
		// 12.34 may be held as 12.33999..., giving 1233.999...; adding 0.001 lifts it past 1234,
		// which truncates to 1234.
		bdAmount = bdAmount.multiply(new BigDecimal(100)).add(new BigDecimal("0.001"));		
		
		Calendar cal = Calendar.getInstance();
		int year  = cal.get(Calendar.YEAR);
		// Calendar months are zero-based, so one is added to get 1 to 12.
		int month = cal.get(Calendar.MONTH)+1;
		int day =cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		
		// DecimalFormat "00" left-pads each field to two digits, so month 3 becomes "03" and the
		// order date is always 14 characters in yyyyMMddHHmmss form.
		String pattern = "00";
		String vDomainName = RDPUtil.getSysConfig("ec.baseurl");
		if (StringUtil.isNotEmpty(vDomainName)) {
			int sIndex = vDomainName.indexOf("//");
			if(sIndex > -1){
				int eIndex = vDomainName.substring(sIndex+2).indexOf("/");
				if(eIndex > -1 ){
					vDomainName = vDomainName.substring(sIndex+2,eIndex+sIndex+2);
				}
			}
		}
		// The out trade number is a prefix made from platform, payment type and client type,
		// followed by the shop order number; verifyPaymentReturn splits it back into payment type
		// and order number.
		String out_trade_no = PaymentUtil.getTrandNoPrefix(platform,PaymentConstant.PaymentType.DIRECT,clientType)+paymentrequest.getOrderNo();//商户网站订单					
		DecimalFormat df = new DecimalFormat(pattern); // 格式化数据
		String orderDate = String.valueOf(year)+df.format(month)+df.format(day)+df.format(hour)+df.format(minute)+df.format(second);
		
		//回调地址
		String payReturnUrl=paymentrequest.getReturnUrl();
		
		// The XML request body; the order date, merchant id, out trade number, amount in fen,
		// merchant account, host name and return URL are the only per-call values, and everything
		// else comes from the constants above.
		String tranData = "<?xml version=\"1.0\" encoding=\"GBK\" standalone=\"no\"?>"
			 + "<B2CReq>"
			 + "<interfaceName>" + ICBC_INTERFACE_NAME + "</interfaceName>"
			 + "<interfaceVersion>" + ICBC_INTERFACE_VERSION + "</interfaceVersion>"
			 + "<orderInfo>"
			 + 		"<orderDate>" + orderDate + "</orderDate>"
			 + 		"<curType>" + ICBC_CUR_TYPE + "</curType>"
			 + 		"<merID>" + paymentServer.getPartnerId() + "</merID>"  //商户代码
			 + 		"<subOrderInfoList>"
			 + 			"<subOrderInfo>"
			 + 				"<orderid>" + out_trade_no + "</orderid>"  //外部订单号
			 + 				"<amount>" + bdAmount.intValue() + "</amount>"
			 + 				"<installmentTimes>" + ICBC_INSTALLMENT_TIMES + "</installmentTimes>"  //期次标识
			 + 				"<merAcct>"+paymentServer.getSellerAccount()+"</merAcct>"
			 + 				"<goodsID></goodsID>"
			 + 				"<goodsName>&#x793A;&#x4F8B;&#x5546;&#x57CE;:"+paymentrequest.getOrderNo()+"</goodsName>"  //商品名称
			 + 				"<goodsNum></goodsNum>"
			 + 				"<carriageAmt>" + ICBC_CARRIAGE_AMT + "</carriageAmt>"  //运费
			 + 			"</subOrderInfo>"
			 + 		"</subOrderInfoList>"
			 + "</orderInfo>"
			 + "<custom>" 
			 + 		"<verifyJoinFlag>" + ICBC_VERIFY_JOIN_FLAG + "</verifyJoinFlag>"
			 + 		"<Language>" + ICBC_LANGUAGE + "</Language>"
			 + "</custom>" 
			 + "<message>" 
			 + 		"<creditType>" + ICBC_CREDIT_TYPE + "</creditType>"
			 + 		"<notifyType>" + ICBC_NOTIFY_TYPE + "</notifyType>"
			 + 		"<resultType>" + ICBC_RESULT_TYPE + "</resultType>"
			 + 		"<merReference>" + vDomainName + "</merReference>"
			 + 		"<merCustomIp></merCustomIp>"
			 + 		"<goodsType>"+ ICBC_GOODS_TYPE  +"</goodsType>"
			 + 		"<merCustomID></merCustomID>"
			 + 		"<merCustomPhone></merCustomPhone>" 
			 + 		"<goodsAddress></goodsAddress>" 
			 + 		"<merOrderRemark></merOrderRemark>" 
			 + 		"<merHint></merHint>" 
			 + 		"<remark1></remark1>" 
			 + 		"<remark2></remark2>" 
			 + 		"<merURL>" + payReturnUrl  + "</merURL>" 
			 + 		"<merVAR></merVAR>"
			 + "</message>"
			 + "</B2CReq>";
		
		// The same bytes from tranData.getBytes() are both base64-encoded for the form and signed
		// below, so the signature covers exactly the content that is sent.
		byte[] base64 = ReturnValue.base64enc(tranData.getBytes());
		String tranDataBase64 = new String(base64);
		
		byte[] byteSrc = tranData.getBytes();
		
		//签名证书的私钥加密密码
		char[] keyPass = (paymentServer.getKeyMd5()).toCharArray();
		
		//读取签名证书
		FileInputStream inCert = new java.io.FileInputStream(ICBC_MER_CERT_URL);
		// Sizes the buffer from available() and reads the certificate into it with a single read
		// call.
		byte[] bcert = new byte[inCert.available()];
		inCert.read(bcert);
		inCert.close();
		
		//读取签名证书的私钥文件
		FileInputStream inKey = new java.io.FileInputStream(ICBC_MER_CERT_KEY_URL);
		// The private key file is read the same way and is passed, together with the key password,
		// to the signing call.
		byte[] bkey = new byte[inKey.available()];
		inKey.read(bkey);
		inKey.close();
		//结果集
		Map<String, String> data = new HashMap<String, String>();
		
		// A null result from ReturnValue.sign is the only failure signal checked here; it is
		// turned into an RDPRuntimeException before anything is stored.
		byte[] sign = ReturnValue.sign(byteSrc, byteSrc.length, bkey,keyPass);
			if (sign == null) {
				 throw new RDPRuntimeException("签名失败,签名返回为空。<br>请检查证书私钥和私钥保护口令是否正确。");
			} 
		byte[] encodedSign = ReturnValue.base64enc(sign);
		// Signature, certificate and body are all sent base64-encoded, alongside the interface
		// name and version, as the five form fields.
		String signMsgBase64 = new String(encodedSign).toString();     //签名信息
		byte[] encodedCert = ReturnValue.base64enc(bcert);
		String certBase64 = new String(encodedCert).toString();        //签名证书
		data.put("merSignMsg", signMsgBase64);
		data.put("merCert", certBase64);
		data.put("tranData", tranDataBase64);
		data.put("interfaceName", ICBC_INTERFACE_NAME);
		data.put("interfaceVersion", ICBC_INTERFACE_VERSION);
		String html = "";
		// With a target set, the overload that takes a target is used; otherwise the form is built
		// without one.
		if (StringUtil.isNotEmpty(paymentrequest.getTarget())) {
			html = PaymentUtil.createHtml(ICBC_INTERFACE_URL(), data, "POST",paymentrequest.getTarget());
		}else{
			html = PaymentUtil.createHtml(ICBC_INTERFACE_URL(), data, "POST");
		}
		
		// Looks up an existing pay order by platform, direct payment type and order number, so
		// repeated calls for the same order reuse one row and only the first call inserts it.
		Map<String,String> orderInfo = new HashMap<String,String>();
		orderInfo.put("pay_platform", platform.value);
		orderInfo.put("payment_type", PaymentConstant.PaymentType.DIRECT.value);
		orderInfo.put("order_no", paymentrequest.getOrderNo());
		TPaymentOrder paymentOrder = mapper.getPayOrderByInfo(orderInfo);
		if (paymentOrder == null){
			paymentOrder = new TPaymentOrder();
			// New ids are random UUIDs with the hyphens removed, giving 32 hex characters.
			paymentOrder.setPayOrderId(UUID.randomUUID().toString().replaceAll("[-]", ""));
			paymentOrder.setPlatform(platform.value);
			paymentOrder.setPaymentType(PaymentConstant.PaymentType.DIRECT.value);
			paymentOrder.setOrderId(paymentrequest.getOrderId());
			paymentOrder.setOrderNo(paymentrequest.getOrderNo());
			paymentOrder.setPayOrderFee(paymentrequest.getPayFee());
			paymentOrder.setPayOrderType(paymentrequest.getPayOrderType().value);
			paymentOrder.setPayType(PaymentConstant.PayType.PAY.value);
			paymentOrder.setPayOrderStatus(PaymentConstant.PayOrderStatus.START.value);
			paymentOrder.setPayOrderCreateTime(UtilDate.getDateFormatter());
			paymentOrder.setOrderPayId(paymentrequest.getOrderPayId());
			paymentOrder.setOutTradeNo(out_trade_no);
			mapper.insertPayOrder(paymentOrder);
		}
		
		//保存数据库
		TPaymentRequest paymentRequest = new TPaymentRequest();
		// Unlike the pay order, a new request row is inserted on every call, holding the signed
		// form fields as JSON.
		paymentRequest.setPayRequestId(UUID.randomUUID().toString().replaceAll("[-]", ""));
		paymentRequest.setPayOrderFee(paymentrequest.getPayFee());
		paymentRequest.setPayTransactionNo(out_trade_no);
		paymentRequest.setPayRequestBody(JSONObject.fromObject(data).toString());
		paymentRequest.setPayRequestCreateTime(UtilDate.getDateFormatter());	
		mapper.insertPayRequest(paymentRequest);
		
		Map<String,String> returnMap = new HashMap<String,String>();
		returnMap.put("url", html);
		returnMap.put("formData", JSONObject.fromObject(data).toString());
		returnMap.put("outTradeNo", out_trade_no);				
		return returnMap;
	}
	
	/**
	 * Handles the bank's signed result notification and returns the order pay id of the matched
	 * pay order; every failure path throws instead of returning.
	 */
	@Override
	public String verifyPaymentReturn(Map<String, Object> paymentResponse,
			TPaymentServer paymentServer) throws Exception {
		log.info("verifyPaymentReturn开始");
		Map<String, String> paymentResponseMap = PaymentUtil.getParamMap(paymentResponse);
		Map<String,Object> responseContentMap = new HashMap<String,Object>();
		String strNotifydata = paymentResponseMap.get("notifyData");
	    String strSignmsg =paymentResponseMap.get("signMsg");
	    // Both signMsg and notifyData arrive base64-encoded; a null from either decode throws
	    // before the certificate is read.
	    byte[] decodedSign = ReturnValue.base64dec(strSignmsg.getBytes());
	    if(decodedSign!=null){
	    	byte[] byteSrc = ReturnValue.base64dec(strNotifydata.getBytes());
	    	if(byteSrc!=null){
	    		    //读取公钥证书
	    			FileInputStream inCert = new java.io.FileInputStream(ICBC_MER_CERT_PUBLIC_KEY_URL);
	    			byte[] bcert = new byte[inCert.available()];
	    			inCert.read(bcert);
	    			inCert.close();
    			// Verification uses the bank's public certificate; only a result of 0 is accepted,
    			// and any other code is reported in the exception message.
    			int verifyResult = ReturnValue.verifySign(byteSrc, byteSrc.length, bcert, decodedSign);
    			if(verifyResult ==0){
    				// After verification the notification bytes are decoded as GBK and parsed into
    				// nested maps.
    				strNotifydata = new String(byteSrc,"GBK").toString(); 
    				responseContentMap = PaymentUtil.Dom2Map(strNotifydata);
					// The "bank" element must be present, and its tranStat must equal "1"; any
					// other value throws "支付失败".
					Map<String, String> mapResSta = (Map<String, String>) responseContentMap.get("bank");
					if(mapResSta == null){
						throw new RDPRuntimeException("支付回调返回信息异常。");
					}
					String strTranStat = mapResSta.get("tranStat");
					if("1".equals(strTranStat)){
						 String outPayId = "";
						 String out_trade_no = "";
						 // Walks orderInfo, subOrderInfoList and subOrderInfo to reach the out
						 // trade number (orderid) and the bank serial number (tranSerialNo).
						 Map<String, Object> resOrderInfo = (Map<String,Object>)(responseContentMap.get("orderInfo"));
						 Map<String, Object> mapOrderList = (Map<String,Object>)(resOrderInfo.get("subOrderInfoList"));
						 Map<String, Object> mapOrder = (Map<String,Object>)(mapOrderList.get("subOrderInfo"));
						 out_trade_no = (String)mapOrder.get("orderid");
						String trade_no = (String)mapOrder.get("tranSerialNo");
						// Splits the out trade number built in getPaymentUrl back into payment
						// type and order number, which together with the platform locate the pay
						// order.
						Map<String,String> trandNoPrefixMap = PaymentUtil.analysisTrandNoPrefix(out_trade_no);
						PaymentConstant.PaymentType paymentType = PaymentConstant.PaymentType.toObject(trandNoPrefixMap.get("paymentType"));
						String orderNo = trandNoPrefixMap.get("orderNo");
						Map<String,String> orderInfo = new HashMap<String,String>();
						orderInfo.put("pay_platform", platform.value);
						orderInfo.put("payment_type", paymentType.value);
						orderInfo.put("order_no", orderNo);
						log.info("根据OrderNo："+orderNo+"查询TPaymentOrder");
						TPaymentOrder paymentOrder = mapper.getPayOrderByInfo(orderInfo);
						String orderStatus = paymentOrder.getPayOrderStatus();
						// Orders already in FAIL or REFUND status keep that status; every other
						// order is set to SUCCESS and its bank serial number is stored as the
						// trade number.
						if (!PaymentConstant.PayOrderStatus.FAIL.value.equals(orderStatus) && !PaymentConstant.PayOrderStatus.REFUND.value.equals(orderStatus)){
							paymentOrder.setPayOrderStatus(PaymentConstant.PayOrderStatus.SUCCESS.value);
							paymentOrder.setTradeNo(trade_no);
							mapper.updatePayOrderStatus(paymentOrder);
						}
						outPayId = paymentOrder.getOrderPayId();						
						 //保存数据信息   
			            TPaymentResponse response = mapper.getPaymentResponseByTansactionNo(out_trade_no);
			            boolean haveReponse = response!= null;
			            if(!haveReponse){
			            	response = new TPaymentResponse();
			            }
						response.setPayResponseId(UUID.randomUUID().toString().replaceAll("[-]", ""));
						response.setPayTransactionNo(out_trade_no);
						response.setPayResponseBody(JSONObject.fromObject(responseContentMap).toString());
						response.setPayResponseCreateTime(UtilDate.getDateFormatter());
						response.setPayResponseCode(PaymentConstant.PayResponseCode.SUCCESS.value);
						if(!haveReponse){
							mapper.insertPayResponse(response);
						}else{
							mapper.updatePayResponse(response);
						}
						log.info("verifyPaymentReturn结束");
						return outPayId;
					}else{
						throw new RDPRuntimeException("支付失败");
					}
    			} else {
    				throw new RDPRuntimeException("验签失败:返回码"+verifyResult);
    			}
	    	}else{
	    		throw new RDPRuntimeException("回调通知信息签名解码失败。");
	    	}
	    }else{
	    	throw new RDPRuntimeException("回调通知信息解码失败。");
	    }
	}

	@Override
	public String verifyPaymentNotify(Map<String, Object> paymentResponse,
			TPaymentServer paymentServer) throws Exception {
		return null;
	}
	
	/**
	 * Builds the refund form for a paid order and records a refund request; the returned HTML
	 * posts the parameter map to the configured gateway URL.
	 */
	@Override
	public String getRefundUrl(RefundPaymentRequest refundPaymentRequest,TPaymentServer paymentServer) throws Exception {
		//根据ID去查询已支付成功的订单
		String orderPayId = refundPaymentRequest.getOrderPayId();
		// Only a pay order found by getHavePayOrderByOrderPayId with a non-empty out trade number
		// passes; otherwise the case is handed to RDPUtil.exception.
		TPaymentOrder paymentOrder = mapper.getHavePayOrderByOrderPayId(orderPayId);
		if (paymentOrder == null || StringUtil.isEmpty(paymentOrder.getOutTradeNo()) ) {
			RDPUtil.exception("Have pay order is not exist!");
		}
		
		//退款时传入的交易号 
		String tradeNo = paymentOrder.getTradeNo();
		//退款金额
		String refundFee = refundPaymentRequest.getRefundFee();

		// The refund fields are sent as a flat parameter map; the original trade number goes in
		// origQryId, and a fresh time-based order id is generated for each refund.
		Map<String, String> data = new HashMap<String, String>();
		//版本号
		data.put("version", "5.0.0");    
		//字符集编码
		data.put("encoding", "utf-8");
		//签名方法
		data.put("signMethod", "01");    
		//交易类型
		data.put("txnType", "31");        
		//交易子类
		data.put("txnSubType", "00");    
		//业务类型  
		data.put("bizType", "000201");            
		//渠道类型
		data.put("channelType", "08");      
		//前台通知地址
		data.put("frontUrl", refundPaymentRequest.getNotifyUrl());       
		//后台通知地址
		data.put("backUrl", refundPaymentRequest.getNotifyUrl());    
		//接入类型
		data.put("accessType", "0");     
		//商户号
		data.put("merId", paymentServer.getPartnerId());            
		//要退款的原支付交易的交易号
		data.put("origQryId", tradeNo);
		
		//订单发送时间
		data.put("orderId", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())) ;   //商户订单号，重新产生，不同于原消费，此处默认取日期
		//交易时间
		data.put("txnTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		
		//退款金额，单位分，不要带小数点
		data.put("txnAmt", refundFee);               
		//交易币种
		data.put("currencyCode", "156");      
		
		String url = ICBC_INTERFACE_URL();
		
		// Posts the parameter map to the configured gateway URL.
		String html =  PaymentUtil.createHtml(url, data, "POST");
		
		Double fee_double = StringUtil.toDouble(refundFee);	
		TPaymentRefundRequest request = new TPaymentRefundRequest();
		request.setPayRefundRequestId(StringUtil.getUuid32());	
		request.setOrderPayId(orderPayId);
		// The refund fee is passed in fen but stored in yuan: "1234" becomes 1234.0 / 100, stored
		// as "12.34".
		request.setRefundOrderFee(Double.toString(fee_double/100));
		request.setRefundRequestBody(JSONObject.fromObject(data).toString());
		request.setRefundRequestCreateTime(UtilDate.getDateFormatter());
		mapper.insertPayRefundRequest(request);
		return html;
	}

	/**
	 * Copies a fixed set of fields from the refund notification, stores them as a refund response
	 * keyed by queryId, and returns the order pay id.
	 */
	@Override
	public String verifyRefundPaymentNotify(Map<String, Object> paymentResponse,
			TPaymentServer paymentServer) throws Exception {
		
		Map<String, String> paymentResponseMap = PaymentUtil.getParamMap(paymentResponse);
		//获取参数
		Map<String,String> responseContentMap = new HashMap<String,String>();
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
		//有可能为null值
		responseContentMap.put("VpcTransData", paymentResponseMap.get("VpcTransData"));
		responseContentMap.put("accNo", paymentResponseMap.get("accNo"));
		
		
		// Entries whose value is null are filtered by PaymentUtil.paraFilterNull before the map is
		// used, so absent notification fields do not appear in the stored JSON.
		responseContentMap = PaymentUtil.paraFilterNull(responseContentMap);
		String trade_no = responseContentMap.get("origQryId");//查询支付平台订单号
		boolean validateFlag = false;
		String orderPayId = "";
		if (validateFlag) {			
			TPaymentOrder paymentOrder = mapper.getPayOrderByTradeNo(trade_no);
			orderPayId = paymentOrder.getOrderPayId();
			if (!PaymentConstant.PayOrderStatus.FAIL.value.equals(paymentOrder.getPayOrderStatus())){
				paymentOrder.setPayOrderStatus(PaymentConstant.PayOrderStatus.REFUND.value);
				mapper.updatePayOrderStatus(paymentOrder);
			}
		}
		
		//保存数据信息   
		String batchNo = responseContentMap.get("queryId");		
		// The refund response row is upserted by queryId used as batch number, so a repeated
		// notification updates one row.
		TPaymentRefundResponse response = mapper.getRefundResponseByBatchNo(batchNo);
		boolean haveReponse = response!= null;
		if (!haveReponse){
			response = new TPaymentRefundResponse();
		}
		response.setPayRefundResponseId(UUID.randomUUID().toString().replaceAll("[-]", ""));
		response.setBatchNo(batchNo);
		response.setRefundResponseBody(JSONObject.fromObject(responseContentMap).toString());
		response.setRefundResponseCreateTime(UtilDate.getDateFormatter());
		if (validateFlag) {
			response.setRefundResponseCode(PaymentConstant.PayResponseCode.SUCCESS.value);
		} else {
			response.setRefundResponseCode(PaymentConstant.PayResponseCode.FAIL.value);
		}		
		if (!haveReponse){
			mapper.insertPayRefundResponse(response);
		}else{
			mapper.updatePayRefundResponse(response);
		}		
		if (!validateFlag) {
			throw new Exception(PaymentConstant.PaymentException.PER004.value);
		}	
		return orderPayId;	
	}

	/**
	 * Looks up the request, query and pay order rows for the OUT_TRADE_NO parameter and returns
	 * the order pay id when the pay order is already SUCCESS, otherwise an empty string.
	 */
	@Override
	public String singleTradeQuery(Map<String, Object> paymentResponse,TPaymentServer paymentServer) throws Exception {
		String strReturn = "";
		Map<String, String> paymentResponseMap = PaymentUtil.getParamMap(paymentResponse);
		
		String outTradeNo = paymentResponseMap.get("OUT_TRADE_NO");
		// The stored request body is JSON; when a request row exists, its txnTime entry is reused
		// as the query time.
		TPaymentRequest request = mapper.getPaymentRequestById(outTradeNo);
		String txnTime = "";
		
		if (request != null){
			String bodyJson = request.getPayRequestBody();
			Map<String, String> bodyMap = JSONUtil.json2Map(bodyJson);
			txnTime = bodyMap.get("txnTime");
		}
	
		Map<String, String> data = new HashMap<String, String>();
		//版本号
		data.put("version", "5.0.0");    
		//字符集编码
		data.put("encoding", "UTF-8");
		//签名方法
		data.put("signMethod", "01");    
		//交易类型
		data.put("txnType", "00");        
		//交易子类
		data.put("txnSubType", "00");    
		//业务类型  
		data.put("bizType", "000000");            
		//渠道类型
		data.put("channelType", "08");      
		//接入类型
		data.put("accessType", "0");     
		//商户号
		data.put("merId", paymentServer.getPartnerId());           
		//要查询的交易传订单号
		data.put("orderId", outTradeNo);

		//要查询交易的交易订单发送时间
		if (StringUtil.isEmpty(txnTime)){
			// Without a stored txnTime, the current time in yyyyMMddHHmmss form is used instead.
			data.put("txnTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		}else{
			data.put("txnTime",txnTime);
		}
		
		TPaymentQuery paymentQuery = mapper.getPaymentQueryByOutTradeNo(outTradeNo);
		// A query row is inserted only the first time a given out trade number is queried.
		if (paymentQuery == null){
			paymentQuery = new TPaymentQuery();
			paymentQuery.setPayQueryId(StringUtil.getUuid32());
			paymentQuery.setOutTradeNo(outTradeNo);
			paymentQuery.setPayQueryCreateTime(UtilDate.getDateFormatter());
			mapper.insertPayQuery(paymentQuery);
		}
		
		// getPayOrderByOutTradeNo must find a row for this out trade number, since its status is
		// read directly.
		TPaymentOrder paymentOrder = mapper.getPayOrderByOutTradeNo(outTradeNo);
		if (PaymentConstant.PayOrderStatus.SUCCESS.value.equals(paymentOrder.getPayOrderStatus())){
			paymentOrder.setPayOrderStatus(PaymentConstant.PayOrderStatus.SUCCESS.value);
			mapper.updatePayOrderStatus(paymentOrder);	
			strReturn = paymentOrder.getOrderPayId();
		}
		
		return strReturn;
	}

}
