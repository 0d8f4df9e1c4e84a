/*
 * Handles Alipay WAP payments: it builds a pay link through a two-step gateway exchange, checks
 * synchronous returns and asynchronous notices, builds refund links, checks refund notices and
 * queries one trade. Every flow records its request, response or query body through the injected
 * DomainMapper, and a verified success moves the payment order status to SUCCESS or REFUND. Out
 * trade numbers are a prefix, built from platform, payment type and client type, followed by the
 * order number. The verify and query methods split that prefix back off to find the order. Gateway
 * addresses are read from system config each time they are used.
 */
package com.sylanix.ecservice.pay.service;

import com.alipay.util.httpClient.HttpProtocolHandler;
import com.alipay.util.httpClient.HttpRequest;
import com.alipay.util.httpClient.HttpResponse;
import com.alipay.util.httpClient.HttpResultType;
import com.sylanix.ecservice.common.entity.ECConstant.ClientType;
import com.sylanix.ecservice.pay.constants.PaymentConstant;
import com.sylanix.ecservice.pay.constants.PaymentConstant.PayOrderStatus;
import com.sylanix.ecservice.pay.constants.PaymentConstant.PayResponseCode;
import com.sylanix.ecservice.pay.constants.PaymentConstant.PaymentException;
import com.sylanix.ecservice.pay.constants.PaymentConstant.PaymentType;
import com.sylanix.ecservice.pay.constants.PaymentConstant.Platform;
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
import com.sylanix.ecservice.pay.utils.AlipayNotify;
import com.sylanix.ecservice.pay.utils.AlipayNotifyWap;
import com.sylanix.ecservice.pay.utils.PaymentUtil;
import com.sylanix.ecservice.pay.utils.UtilDate;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.JSONUtil;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.common.xml.XMLUtil;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 支付宝WAP H5支付方式实现类
 */
@Service("aliWapPaymentServiceImpl")
public class AliWapPaymentServiceImpl implements IPaymentService {
	
	/************************统一参数信息start****************************/

	/**支付宝H5请求URL*/
	private static String AliPayGateWay() {
		// Callers append query text straight onto this value, such as "_input_charset=utf-8" or a
		// link string, so the configured value must end where parameters can follow.
		return RDPUtil.getSysConfig("pay.alipay.wapgateway");
	}
	
	/**支付宝退款请求URL*/
	private static String AliPayRefundURL() {
		// The same address serves both the refund link built in getRefundUrl and the single trade
		// query.
		return RDPUtil.getSysConfig("pay.alipay.gateway");
	}
	
	/**支付平台*/
	private static final PaymentConstant.Platform platform = PaymentConstant.Platform.ALI;
	
	/************************统一参数信息end****************************/
	
	@Autowired
	DomainMapper mapper;
	
	protected Logger log=Logger.getLogger(AliWapPaymentServiceImpl.class);
	
	/**
	 * External general and parameter entities and external DTD loading are turned off before
	 * reading, so only the given text is parsed. Malformed text throws, and the exception leaves
	 * verifyPaymentNotify before anything is stored.
	 */
	private static Document parseXmlText(String text) throws Exception {
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return reader.read(new StringReader(text));
	}
	
	
	/**
	 * The ampersand is replaced first so the entities added by the later replacements are not
	 * escaped twice, e.g. "a<b&c" becomes "a&lt;b&amp;c". Null passes through as null.
	 */
	private static String escapeXml(String value) {
		return value == null ? null : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * 字符拼接
	 * @param paymentrequest
	 * @return
	 */
	@Override
	public Map<String,String> getPaymentUrl(PaymentRequest paymentrequest, TPaymentServer paymentServer) throws Exception{
		
		// Step one asks the WAP gateway for a request token with service
		// alipay.wap.trade.create.direct. Step two builds a signed alipay.wap.auth.authAndExecute
		// link that carries that token. The method then makes sure a payment order row exists and
		// logs the request, and returns the link plus a JSON copy of the step-two parameters.
		Map<String, String> sParaTempToken = new HashMap<String, String>();
		// The payment type is fixed to DIRECT here; it goes into the out trade number prefix and
		// the order lookup, so later lookups must use the type that the prefix decodes to.
		PaymentType paymentType = PaymentType.DIRECT;
		
		/************传参数请求start****************/
		sParaTempToken.put("service", "alipay.wap.trade.create.direct");
		sParaTempToken.put("partner", paymentServer.getPartnerId());
		sParaTempToken.put("_input_charset", "utf-8");
		sParaTempToken.put("sec_id", paymentServer.getKeyType());
		sParaTempToken.put("format", "xml");
		sParaTempToken.put("v", "2.0");
		// Each call gets a fresh req_id from UtilDate.getOrderNum, even when the same order is
		// paid again.
		sParaTempToken.put("req_id", UtilDate.getOrderNum());
		
		String notify_url = paymentrequest.getNotifyUrl();
		String call_back_url = paymentrequest.getReturnUrl();
		String seller_email = paymentServer.getSellerAccount();
		ClientType clientType = ClientType.toObject(paymentServer.getClientType());
		// For an order number "123" the value is the prefix followed by "123";
		// analysisTrandNoPrefix in the verify methods depends on this layout to recover platform,
		// type and order number.
		String out_trade_no = PaymentUtil.getTrandNoPrefix(platform, paymentType, clientType) + paymentrequest.getOrderNo();
		
		//商户网站订单系统中唯一订单号，必填
		//订单名称
		String subject = paymentrequest.getOrderName();

		//付款金额
		String total_fee = paymentrequest.getPayFee();

		//请求业务参数详细
		String merchant_url = "";
		// The business XML is built by string joining, so each caller value is escaped;
		// merchant_url is the empty constant above and is added unescaped.
		String req_dataToken = "<direct_trade_create_req><notify_url>" + escapeXml(notify_url)
		+ "</notify_url><call_back_url>" + escapeXml(call_back_url)
		+ "</call_back_url><seller_account_name>" + escapeXml(seller_email)
		+ "</seller_account_name><out_trade_no>" + escapeXml(out_trade_no)
		+ "</out_trade_no>";
		req_dataToken+="<subject>" + escapeXml(subject)
		+ "</subject><total_fee>" + escapeXml(total_fee)
		+ "</total_fee><merchant_url>"+merchant_url+"</merchant_url></direct_trade_create_req>";
		
		//把参数添加到传递数组中
		sParaTempToken.put("req_data", req_dataToken);
		//建立请求
		if(paymentServer.getKeyType().equals("MD5")) {//判断服务器配置的加密算法
			// The signed map replaces the parameter map, and the sign entry is logged below. When
			// the key type is not MD5, no signing happens here and the parameters are sent as they
			// are.
			sParaTempToken = PaymentUtil.buildRequestMysignMd5(paymentServer.getKeyMd5(),sParaTempToken);
			log.info("加密后参数信息："+sParaTempToken.get("sign"));
		}
		
		// The token request is sent to the WAP gateway with the parameters as name/value pairs and
		// "_input_charset=utf-8" appended to the address; the two empty strings are the extra
		// arguments execute takes.
		HttpProtocolHandler httpProtocolHandler = HttpProtocolHandler.getInstance(); 
		HttpRequest request = new HttpRequest(HttpResultType.BYTES);
        request.setCharset("utf-8");
        request.setParameters(PaymentUtil.generatNameValuePair(sParaTempToken));
        request.setUrl(AliPayGateWay()+"_input_charset=utf-8");
        
        HttpResponse response = httpProtocolHandler.execute(request,"","");
        
        String strResult = response.getStringResult();
        
        //使用了UrlDecode方法
        strResult = URLDecoder.decode(strResult,"utf-8");
        
        // The result is URL-decoded before this call, and the key type is passed along so the
        // token can be read from the decoded gateway reply.
        String request_token = PaymentUtil.getRequestToken(strResult, paymentServer.getKeyType());
        
        // The token from step one is the only business field of the second request; it is inserted
        // as it stands, without escapeXml.
        String req_data = "<auth_and_execute_req><request_token>" + request_token 
       		 + "</request_token></auth_and_execute_req>";
        
        
        // The step-two set repeats the fee, subject and addresses as plain parameters next to
        // req_data, and is signed separately below because its contents differ from the token
        // request.
        Map<String, String> sParaTemp = new HashMap<String, String>();
        sParaTemp.put("service","alipay.wap.auth.authAndExecute");
		sParaTemp.put("total_fee",paymentrequest.getPayFee());
		sParaTemp.put("subject",paymentrequest.getOrderName());
        sParaTemp.put("partner", paymentServer.getPartnerId());
        // A configured seller account is sent as seller_email; without one, the partner id is sent
        // as seller_id instead.
        if (StringUtil.isNotEmpty(paymentServer.getSellerAccount())) {
        	sParaTemp.put("seller_email", paymentServer.getSellerAccount());
        } else {
        	sParaTemp.put("seller_id", paymentServer.getPartnerId());
        }
        
        sParaTemp.put("notify_url", paymentrequest.getNotifyUrl());
        sParaTemp.put("return_url", paymentrequest.getReturnUrl());
        
        
        sParaTemp.put("_input_charset", "utf-8");
        sParaTemp.put("sec_id", paymentServer.getKeyType());
        sParaTemp.put("format", "xml");
        sParaTemp.put("v", "2.0");
        sParaTemp.put("req_data", req_data);
        
        //建立请求
        if(paymentServer.getKeyType().equals("MD5")) {//判断服务器配置的加密算法
        	sParaTemp = PaymentUtil.buildRequestMysignMd5(paymentServer.getKeyMd5(),sParaTemp);
        	
        	log.info("加密后参数信息："+sParaTemp.get("sign"));
		}

        StringBuffer sbHtml = new StringBuffer();

        // The link is the WAP gateway address followed by the link string of the signed step-two
        // parameters; the client is sent here to pay.
        sbHtml.append(AliPayGateWay()+PaymentUtil.createLinkString(sParaTemp));
        String url = sbHtml.toString();
        log.info("支付宝wap url"+url);
		/************传参数请求end****************/
        
        //生成第（1）张表
        
        Map<String, String> orderInfo = new HashMap<String, String>();
        orderInfo.put("pay_platform", platform.value);
        orderInfo.put("payment_type", paymentType.value);
        orderInfo.put("order_no", paymentrequest.getOrderNo());
        
        // An existing order with the same platform, payment type and order number is reused, so
        // paying the same order again adds no second row. The existing row keeps its stored fee,
        // status and out trade number.
        TPaymentOrder paymentOrder = mapper.getPayOrderByInfo(orderInfo);
        if (paymentOrder == null) {
        	paymentOrder = new TPaymentOrder();
        	// The id is a random UUID with its hyphens removed, giving 32 hex characters; the same
        	// pattern is used for the request and response ids below.
        	paymentOrder.setPayOrderId(java.util.UUID.randomUUID().toString().replaceAll("[-]", ""));
        	paymentOrder.setPlatform(platform.value);
        	paymentOrder.setPaymentType(paymentType.value);
        	paymentOrder.setOrderId(paymentrequest.getOrderId());
        	paymentOrder.setOrderNo(paymentrequest.getOrderNo());
        	paymentOrder.setPayOrderFee(paymentrequest.getPayFee());
        	paymentOrder.setPayOrderType(paymentrequest.getPayOrderType().value);
        	paymentOrder.setPayType(PaymentConstant.PayType.PAY.value);
        	// New orders start as START; the return, notify and query flows later move them to
        	// SUCCESS and the refund notice moves them to REFUND.
        	paymentOrder.setPayOrderStatus(PaymentConstant.PayOrderStatus.START.value);
        	paymentOrder.setPayOrderCreateTime(UtilDate.getDateFormatter());
        	paymentOrder.setOrderPayId(paymentrequest.getOrderPayId());
        	paymentOrder.setOutTradeNo(out_trade_no);
        	 mapper.insertPayOrder(paymentOrder);
		}
       
        
        //生成第（2）张表
        TPaymentRequest paymentRequest = new TPaymentRequest();
        // A request row is inserted on every call, including when the order row already existed,
        // so one order can have several request rows.
        paymentRequest.setPayRequestId(java.util.UUID.randomUUID().toString().replaceAll("[-]", ""));
        paymentRequest.setPayOrderFee(paymentrequest.getPayFee());
        paymentRequest.setPayTransactionNo(out_trade_no);
        // out_trade_no is added only after signing. The stored body and the returned payConfig
        // carry it, but the signed link above does not.
        sParaTemp.put("out_trade_no", out_trade_no);
        paymentRequest.setPayRequestBody(JSONObject.fromObject(sParaTemp).toString());
        paymentRequest.setPayRequestCreateTime(UtilDate.getDateFormatter());
        mapper.insertPayRequest(paymentRequest);
        //生成支付宝设置参数
        Map<String, String> returnMap = new HashMap<String, String>();
        returnMap.put("url", url);
        // payServerId goes only into the returned payConfig; the request row was already written
        // without it.
        sParaTemp.put("payServerId", paymentServer.getPayServerId());
        returnMap.put("payConfig", JSONObject.fromObject(sParaTemp).toString());
		return returnMap;
	}

	/** (同步接口) 支付返回结果的验签,直接反回订单id
	 * @param paymentResponse
	 * @param paymentServer 
	 * @return
	 * @throws Exception
	 */
	@Override
	public String verifyPaymentReturn(Map<String, Object> paymentResponse, TPaymentServer paymentServer) throws Exception {
		
		// 从请求的对象映射类转为成map对象
		Map<String, String> paymentResponseMap = PaymentUtil.getParamMap(paymentResponse);
		// Only five fields of the return are kept, and the set passes through
		// PaymentUtil.paraFilterNull before it is used for signature checks and storage.
		Map<String, String> responseContentMap = new HashMap<String, String>();
		responseContentMap.put("sign", paymentResponseMap.get("sign"));
		responseContentMap.put("result", paymentResponseMap.get("result"));
		responseContentMap.put("out_trade_no", paymentResponseMap.get("out_trade_no"));
		responseContentMap.put("trade_no", paymentResponseMap.get("trade_no"));
		responseContentMap.put("request_token", paymentResponseMap.get("request_token"));
		responseContentMap = PaymentUtil.paraFilterNull(responseContentMap);
		String out_trade_no = responseContentMap.get("out_trade_no");
		String trade_no = responseContentMap.get("trade_no");
		// In the synchronous return the outcome comes from the "result" field, and only the exact
		// value "success" passes.
		String trade_status = responseContentMap.get("result");
		
		// The out trade number is split back into platform, payment type and order number; these
		// values locate the order row that getPaymentUrl created.
		Map<String, String> trandNoPrefixMap = PaymentUtil.analysisTrandNoPrefix(out_trade_no);
		
		Platform platform = Platform.toObject(trandNoPrefixMap.get("platform"));
		PaymentType paymentType = PaymentType.toObject(trandNoPrefixMap.get("paymentType"));
		String orderNo = trandNoPrefixMap.get("orderNo");
		
		//验签
		boolean netPass = AlipayNotifyWap.verifyReturn(responseContentMap,paymentServer);
		//订单状态判断
		boolean statusPass = trade_status.equals("success");//在同步返回中没有交易完成。
		// This stays empty unless both the signature check and the status check pass.
		String outPayId = "";
		if (netPass && statusPass) {
        	Map<String, String> orderInfo = new HashMap<String, String>();
        	orderInfo.put("pay_platform", platform.value);
        	orderInfo.put("payment_type", paymentType.value);
        	orderInfo.put("order_no", orderNo);
        	log.info("根据OrderNo："+orderNo+"查询TPaymentOrder");
        	TPaymentOrder paymentOrder = mapper.getPayOrderByInfo(orderInfo);
        	
        	String orderStatus = paymentOrder.getPayOrderStatus();
        	// An order already marked FAIL or REFUND keeps its status. Any other status, START or
        	// SUCCESS, is set to SUCCESS with the gateway trade number, so repeated returns write
        	// the same values again.
        	if(!PayOrderStatus.FAIL.value.equals(orderStatus)&&!PayOrderStatus.REFUND.value.equals(orderStatus)){
            	paymentOrder.setPayOrderStatus(PayOrderStatus.SUCCESS.value);;
            	paymentOrder.setTradeNo(trade_no);
        		mapper.updatePayOrderStatus(paymentOrder);
        	}
        	// The order pay id is returned even when the stored status was left as FAIL or REFUND.
        	outPayId = paymentOrder.getOrderPayId();
		}
    	//设置返回报文数据
    	TPaymentResponse response = mapper.getPaymentResponseByTansactionNo(out_trade_no); 
    	// One response row is kept per out trade number: an existing row is updated and otherwise
    	// a new row is inserted. A new id and time are set in both cases.
    	boolean haveReponse = response!=null;
		if (!haveReponse) {
    		response = new TPaymentResponse();
    	}
    	response.setPayResponseId(java.util.UUID.randomUUID().toString().replaceAll("[-]", ""));
    	response.setPayTransactionNo(out_trade_no);
    	response.setPayResponseBody(JSONObject.fromObject(responseContentMap).toString());
    	response.setPayResponseCreateTime(UtilDate.getDateFormatter());
    	// Failed checks are still stored, with the FAIL code, before the exception below is
    	// thrown.
    	if (netPass && statusPass) {
    		response.setPayResponseCode(PayResponseCode.SUCCESS.value);
		} else {
			response.setPayResponseCode(PayResponseCode.FAIL.value);
		}
    	if(!haveReponse){
    		mapper.insertPayResponse(response);
    	}else{
    		mapper.updatePayResponse(response);
    	}
	    if (netPass && statusPass) {
	    	return outPayId;
		}
		// PER004 is thrown when either check failed, after the response row has been written.
		throw new Exception(PaymentException.PER004.value);
	}
	
	/**
	 * (异步接口) 支付返回结果的验签,直接反回订单id
	 * @param paymentResponse
	 * @param paymentServer 
	 * @return
	 * @throws Exception
	 */
	@Override
	public String verifyPaymentNotify(Map<String, Object> paymentResponse, TPaymentServer paymentServer) throws Exception {
		
		// 从请求的对象映射类转为成map对象
		Map<String, String> paymentResponseMap = PaymentUtil.getParamMap(paymentResponse);
		// The notice fields are copied one by one, so only the listed names take part in signature
		// checking and in the stored body.
		Map<String, String> responseContentMap = new HashMap<String, String>();
		responseContentMap.put("service", paymentResponseMap.get("service"));
		responseContentMap.put("v", paymentResponseMap.get("v"));
		responseContentMap.put("sec_id", paymentResponseMap.get("sec_id"));
		responseContentMap.put("sign", paymentResponseMap.get("sign"));
		responseContentMap.put("notify_data", paymentResponseMap.get("notify_data"));
		responseContentMap.put("payment_type", paymentResponseMap.get("payment_type"));
		responseContentMap.put("subject", paymentResponseMap.get("subject"));
		responseContentMap.put("trade_no", paymentResponseMap.get("trade_no"));
		responseContentMap.put("buyer_email", paymentResponseMap.get("buyer_email"));
		responseContentMap.put("gmt_create", paymentResponseMap.get("gmt_create"));
		responseContentMap.put("notify_type", paymentResponseMap.get("notify_type"));
		responseContentMap.put("quantity", paymentResponseMap.get("quantity"));
		responseContentMap.put("out_trade_no", paymentResponseMap.get("out_trade_no"));
		responseContentMap.put("notify_time", paymentResponseMap.get("notify_time"));
		responseContentMap.put("seller_id", paymentResponseMap.get("seller_id"));
		responseContentMap.put("trade_status", paymentResponseMap.get("trade_status"));
		responseContentMap.put("is_total_fee_adjust", paymentResponseMap.get("is_total_fee_adjust"));
		responseContentMap.put("total_fee", paymentResponseMap.get("total_fee"));
		responseContentMap.put("gmt_payment", paymentResponseMap.get("gmt_payment"));
		responseContentMap.put("seller_email", paymentResponseMap.get("seller_email"));
		responseContentMap.put("gmt_close", paymentResponseMap.get("gmt_close"));
		responseContentMap.put("price", paymentResponseMap.get("price"));
		responseContentMap.put("buyer_id", paymentResponseMap.get("buyer_id"));
		responseContentMap.put("notify_id", paymentResponseMap.get("notify_id"));
		responseContentMap.put("use_coupon", paymentResponseMap.get("use_coupon"));
		responseContentMap.put("refund_status", paymentResponseMap.get("refund_status"));
		responseContentMap.put("gmt_refund", paymentResponseMap.get("gmt_refund"));
		
		responseContentMap = PaymentUtil.paraFilterNull(responseContentMap);
		
		//需要从notify_data中获取数据
		Document doc_notify_data = parseXmlText(responseContentMap.get("notify_data"));
		// The trade numbers and status are read from the notify_data XML rather than from the
		// top-level parameters.
		String out_trade_no = doc_notify_data.selectSingleNode("//notify/out_trade_no").getText();

		String trade_no = doc_notify_data.selectSingleNode("//notify/trade_no").getText();
		String trade_status = doc_notify_data.selectSingleNode("//notify/trade_status").getText();
		
		// The platform in the prefix is not read here; the lookup below uses the class constant
		// ALI instead.
		Map<String, String> trandNoPrefixMap = PaymentUtil.analysisTrandNoPrefix(out_trade_no);
		PaymentType paymentType = PaymentType.toObject(trandNoPrefixMap.get("paymentType"));
		String orderNo = trandNoPrefixMap.get("orderNo");
		
		//验签
		boolean netPass = AlipayNotifyWap.verifyNotify(responseContentMap,paymentServer);
		//订单状态判断
		boolean statusPass = trade_status.equals("TRADE_FINISHED")|| trade_status.equals("TRADE_SUCCESS");
		
		String outPayId = "";
		if (netPass && statusPass) {
        	Map<String, String> orderInfo = new HashMap<String, String>();
        	orderInfo.put("pay_platform", platform.value);
        	orderInfo.put("payment_type", paymentType.value);
        	orderInfo.put("order_no", orderNo);
        	log.info("根据OrderNo："+orderNo+"查询TPaymentOrder");
        	TPaymentOrder paymentOrder = mapper.getPayOrderByInfo(orderInfo);
        	// As in the synchronous return, a FAIL or REFUND status is kept.
        	if(!PayOrderStatus.FAIL.value.equals(paymentOrder.getPayOrderStatus())&&!PayOrderStatus.REFUND.value.equals(paymentOrder.getPayOrderStatus())){
        		paymentOrder.setPayOrderStatus(PayOrderStatus.SUCCESS.value);;
            	paymentOrder.setTradeNo(trade_no);
        		mapper.updatePayOrderStatus(paymentOrder);
        	}
        	outPayId = paymentOrder.getOrderPayId();
		}
		//设置返回报文数据
    	TPaymentResponse response = mapper.getPaymentResponseByTansactionNo(out_trade_no); 
    	// The response row is kept per out trade number, inserted or updated, exactly as in
    	// verifyPaymentReturn, so a return and a notice for one trade share a row.
    	boolean haveReponse = response!=null;
		if (!haveReponse) {
    		response = new TPaymentResponse();
    	}
    	response.setPayResponseId(java.util.UUID.randomUUID().toString().replaceAll("[-]", ""));
    	response.setPayTransactionNo(out_trade_no);
    	response.setPayResponseBody(JSONObject.fromObject(responseContentMap).toString());
    	response.setPayResponseCreateTime(UtilDate.getDateFormatter());
    	if (netPass && statusPass) {
    		response.setPayResponseCode(PayResponseCode.SUCCESS.value);
		} else {
			response.setPayResponseCode(PayResponseCode.FAIL.value);
		}
    	if(!haveReponse){
    		mapper.insertPayResponse(response);
    	}else{
    		mapper.updatePayResponse(response);
    	}
	    if (netPass && statusPass) {
	    	return outPayId;
		}
		throw new Exception(PaymentException.PER004.value);
	}

	/*
	 * (non-Javadoc)
	 * @see com.sylanix.ecservice.pay.service.IPaymentService#getRefundUrl(com.sylanix.ecservice.pay.enity.request.RefundPaymentRequest, com.sylanix.ecservice.pay.enity.TPaymentServer)
	 */
	@Override
	public String getRefundUrl(RefundPaymentRequest refundPaymentRequest, TPaymentServer paymentServer) throws Exception {
		
		// Only an order found through getHavePayOrderByOrderPayId is refunded, and it must have an
		// out trade number; otherwise RDPUtil.exception is called.
		String orderPayId = refundPaymentRequest.getOrderPayId();
		TPaymentOrder paymentOrder = mapper.getHavePayOrderByOrderPayId(orderPayId);
		if(paymentOrder==null || StringUtil.isEmpty(paymentOrder.getOutTradeNo())){
			RDPUtil.exception("Have pay order is not exist!");
		}
		String orderNo = paymentOrder.getOrderNo();
		// The trade number was stored by a verified return, notice or query; it identifies the
		// trade in detail_data.
		String tradeNo = paymentOrder.getTradeNo();
		String refundFee = refundPaymentRequest.getRefundFee();
		String notify_url = refundPaymentRequest.getNotifyUrl();
		String seller_id = paymentServer.getPartnerId();
		String refund_date = UtilDate.getDateFormatter();
		// The batch number is the current date followed by the order number; the refund notice
		// finds its response row by this value.
		String batch_no = UtilDate.getDate()+orderNo;
		
		// One batch entry is declared, matching the single detail_data record below.
		String batch_num = "1";
		
		String reason = "";
		// The reason starts empty, so this branch always sets the default text.
		if (StringUtil.isEmpty(reason)) {
			reason = "协商退款";
		}
		// One record in the form tradeNo^fee^reason, e.g. "T1^10.00^" followed by the reason text.
		String detail_data = tradeNo+"^"+refundFee+"^"+reason;
		
        //////////////////////////////////////////////////////////////////////////////////
        
        //把请求参数打包成数组
        Map<String, String> sParaTemp = new HashMap<String, String>();
        	sParaTemp.put("service", "refund_fastpay_by_platform_pwd");
        	sParaTemp.put("partner", paymentServer.getPartnerId());
        	sParaTemp.put("_input_charset", "utf-8");
		sParaTemp.put("notify_url", notify_url);
		sParaTemp.put("seller_user_id", seller_id);
		sParaTemp.put("refund_date", refund_date);
		sParaTemp.put("batch_no", batch_no);
		sParaTemp.put("batch_num", batch_num);
		sParaTemp.put("detail_data", detail_data);
		
		//建立请求
		if(paymentServer.getKeyType().equals("MD5")) {//判断服务器配置的加密算法
			// Refund links are only built for MD5 keys; any other key type logs an error and
			// throws PER002 without storing anything.
			sParaTemp = PaymentUtil.buildRequestMysignMd5(paymentServer.getKeyMd5(),sParaTemp);
		
			// The refund link is the refund gateway address followed by the link string of the
			// signed parameters.
			String refundUrl = AliPayRefundURL()+PaymentUtil.createLinkString(sParaTemp);
			
			//////////////////////////////////////////////////////////////////////////////////
			//保存数据到数据库
			TPaymentRefundRequest request = new TPaymentRefundRequest();
			// The refund request is stored only after signing, so the saved body includes the sign
			// entry.
			request.setPayRefundRequestId(StringUtil.getUuid32());
			request.setOrderPayId(orderPayId);
			request.setRefundOrderFee(refundFee);
			request.setRefundRequestBody(JSONObject.fromObject(sParaTemp).toString());
			request.setRefundRequestCreateTime(UtilDate.getDateFormatter());
			mapper.insertPayRefundRequest(request);
			return refundUrl;
		}else{
			log.error("系统不支持MD5以外的加密算法");
			throw new Exception(PaymentException.PER002.value);
		}	
	}

	/* (non-Javadoc)
	 * @see com.sylanix.ecservice.pay.service.IPaymentService#verifyRefundPaymentNotify(java.util.Map, com.sylanix.ecservice.pay.enity.TPaymentServer)
	 */
	@Override
	public String verifyRefundPaymentNotify(Map<String, Object> paymentResponse, TPaymentServer paymentServer) throws Exception {
		
		// 从请求的对象映射类转为成map对象
		Map<String, String> paymentResponseMap = PaymentUtil.getParamMap(paymentResponse);
		// Only these eight notice fields are kept for signature checking and storage.
		Map<String, String> responseContentMap = new HashMap<String, String>();
		
		responseContentMap.put("notify_time", paymentResponseMap.get("notify_time"));
		responseContentMap.put("notify_type", paymentResponseMap.get("notify_type"));
		responseContentMap.put("notify_id", paymentResponseMap.get("notify_id"));
		responseContentMap.put("sign_type", paymentResponseMap.get("sign_type"));
		responseContentMap.put("sign", paymentResponseMap.get("sign"));
		
		responseContentMap.put("batch_no", paymentResponseMap.get("batch_no"));
		responseContentMap.put("success_num", paymentResponseMap.get("success_num"));
		responseContentMap.put("result_details", paymentResponseMap.get("result_details"));
		
		responseContentMap = PaymentUtil.paraFilterNull(responseContentMap);
		
		//验签
		String result_details = responseContentMap.get("result_details");
		// Only the first parsed record is used, which matches the single-record batches that
		// getRefundUrl builds.
		List<Map<String, String>> refundInfoList = PaymentUtil.genRefundInfosByMsg(result_details);
		Map<String, String> refundResult = refundInfoList.get(0);
		
		String trade_no = refundResult.get("trade_no");
		String result_status = refundResult.get("result_status");
		
		// Refund notices are checked with AlipayNotify.verify, not the WAP verifier used for
		// payment returns and notices.
		boolean netPass = AlipayNotify.verify(responseContentMap,paymentServer);
		boolean statusPass = result_status.equals("SUCCESS");
		String orderPayId = "";
		if (netPass && statusPass) {
			log.info("根据trade_no："+trade_no+"查询TPaymentOrder");
        	// The order is found by the gateway trade number that a verified return, notice or
        	// query stored earlier.
        	TPaymentOrder paymentOrder = mapper.getPayOrderByTradeNo(trade_no);
        	orderPayId = paymentOrder.getOrderPayId();
        	// Any status other than FAIL, including START, becomes REFUND.
        	if(!PayOrderStatus.FAIL.value.equals(paymentOrder.getPayOrderStatus()))
        	{
	        		paymentOrder.setPayOrderStatus(PayOrderStatus.REFUND.value);;
	        		mapper.updatePayOrderStatus(paymentOrder);
        		}
		}
		
		//设置返回报文数据
		String batchNo = responseContentMap.get("batch_no");
    	// One refund response row is kept per batch number: an existing row is updated and
    	// otherwise a new row is inserted.
    	TPaymentRefundResponse response = mapper.getRefundResponseByBatchNo(batchNo); 
    	boolean haveReponse = response!=null;
		if (!haveReponse) {
    		response = new TPaymentRefundResponse();
    	}
		response.setPayRefundResponseId(java.util.UUID.randomUUID().toString().replaceAll("[-]", ""));
		response.setBatchNo(batchNo);
		response.setRefundResponseBody(JSONObject.fromObject(responseContentMap).toString());
		response.setRefundResponseCreateTime(UtilDate.getDateFormatter());
    	if (netPass && statusPass) {
    		response.setRefundResponseCode(PayResponseCode.SUCCESS.value);
		} else {
			response.setRefundResponseCode(PayResponseCode.FAIL.value);
		}
    	if(!haveReponse){
    		mapper.insertPayRefundResponse(response);
    	}else{
    		mapper.updatePayRefundResponse(response);
    	}
	    // The order pay id is returned only when both checks passed; otherwise the stored FAIL row
	    // is followed by PER004.
	    if (netPass && statusPass) {
	    	return orderPayId;
		}
		throw new Exception(PaymentException.PER004.value);
	}

	/**(non-Javadoc)
	 * @see com.sylanix.ecservice.pay.service.IPaymentService#singleTradeQuery(java.util.Map, com.sylanix.ecservice.pay.enity.TPaymentServer)
	 */
	@Override
	public String singleTradeQuery(Map<String, Object> paymentResponse, TPaymentServer paymentServer) throws Exception {
		// The empty string is returned unless this call moves an order to SUCCESS.
		String strReturn = "";
		
		Map<String, String> paymentResponseMap = PaymentUtil.getParamMap(paymentResponse);
		
		// The incoming keys are upper-case, TRADE_NO and OUT_TRADE_NO, unlike the lower-case keys
		// the gateway uses.
		String tradeNo = paymentResponseMap.get("TRADE_NO");
		String outTradeNo = paymentResponseMap.get("OUT_TRADE_NO");
		
		Map<String, String> sParaTemp = new HashMap<String, String>();
        sParaTemp.put("service", "single_trade_query");
        sParaTemp.put("partner", paymentServer.getPartnerId());
        sParaTemp.put("_input_charset", "utf-8");
        sParaTemp.put("trade_no", tradeNo);
        sParaTemp.put("out_trade_no", outTradeNo);
        
        // The query is always MD5-signed whatever the configured key type, and sign_type is added
        // after signing, so it is not part of the signed parameters.
        sParaTemp = PaymentUtil.buildRequestMysignMd5(paymentServer.getKeyMd5(),sParaTemp);
		sParaTemp.put("sign_type", "MD5");//单笔查询此处为必填项
                
		HttpProtocolHandler httpProtocolHandler = HttpProtocolHandler.getInstance(); 
		HttpRequest request = new HttpRequest(HttpResultType.BYTES);
        request.setCharset("utf-8");
        request.setParameters(PaymentUtil.generatNameValuePair(sParaTemp));
        request.setUrl(AliPayRefundURL()+"_input_charset=utf-8");
        
        HttpResponse response = httpProtocolHandler.execute(request,"","");
        // A missing HTTP response returns the empty string, and no query row is written.
        if (response == null) {
			return strReturn;
		}
        String resultXmlStr = response.getStringResult();
        // The XML reply is turned into a map and then into JSON; the JSON is stored and the map
        // supplies trade_status and trade_no.
        Map<String, Object> resultMap = XMLUtil.xml2Map(resultXmlStr);
        String returnJsonStr = JSONUtil.getJSONStrFromMap(resultMap);
        
        // One query row is kept per out trade number; an existing row is written again only when
        // the reply body changed.
        TPaymentQuery paymentQuery = mapper.getPaymentQueryByOutTradeNo(outTradeNo);
        if(paymentQuery != null) {
        	if (!returnJsonStr.equals(paymentQuery.getPayQueryBody())) {
        		paymentQuery.setPayQueryBody(returnJsonStr);
        		mapper.updatePayQuery(paymentQuery);
			}
        } else {
        	paymentQuery = new TPaymentQuery();
        	paymentQuery.setPayQueryId(StringUtil.getUuid32());
        	paymentQuery.setOutTradeNo(outTradeNo);
        	paymentQuery.setPayQueryBody(returnJsonStr);
        	paymentQuery.setPayQueryCreateTime(UtilDate.getDateFormatter());
    		mapper.insertPayQuery(paymentQuery);
        }
        
        // A reply without trade_status becomes the empty string, which fails the status check
        // instead of throwing.
        String trade_status = (String) resultMap.get("trade_status");
		if (trade_status == null) {
			trade_status = "";
		}
		
        boolean statusPass = trade_status.equals("TRADE_FINISHED")|| trade_status.equals("TRADE_SUCCESS");
		
        if (statusPass) {
        	TPaymentOrder paymentOrder = StringUtil.isEmpty(tradeNo) ? null : mapper.getPayOrderByTradeNo(tradeNo);
        	if (paymentOrder == null && StringUtil.isNotEmpty(outTradeNo)) {
        		Map<String, String> trandNoPrefixMap = PaymentUtil.analysisTrandNoPrefix(outTradeNo);
        		Map<String, String> orderInfo = new HashMap<String, String>();
        		orderInfo.put("pay_platform", platform.value);
        		// The payment type comes from the prefix of the out trade number, and the platform
        		// from the class constant ALI.
        		orderInfo.put("payment_type", PaymentType.toObject(trandNoPrefixMap.get("paymentType")).value);
        		orderInfo.put("order_no", trandNoPrefixMap.get("orderNo"));
        		paymentOrder = mapper.getPayOrderByInfo(orderInfo);
        		if (paymentOrder != null) {
        			// The gateway's trade number from the reply is set here and written by the
        			// status update below.
        			paymentOrder.setTradeNo((String) resultMap.get("trade_no"));
        		}
        	}
            // The order is found by trade number, or by out trade number when none is stored (the
            // gateway's trade number is then stored on it); an empty string is returned when the
            // trade is not paid, the order is not found, or it was already SUCCESS.
            if(paymentOrder != null && !PayOrderStatus.SUCCESS.value.equals(paymentOrder.getPayOrderStatus())){
            	paymentOrder.setPayOrderStatus(PayOrderStatus.SUCCESS.value);
        		mapper.updatePayOrderStatus(paymentOrder);
        		strReturn = paymentOrder.getOrderPayId();
        	}
		}
        
		// Returns the order pay id only when this query moved an order to SUCCESS.
		return strReturn;
	}
	

}
