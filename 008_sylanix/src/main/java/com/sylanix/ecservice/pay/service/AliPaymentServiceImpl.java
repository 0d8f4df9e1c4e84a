/*
 * Builds signed requests to the Alipay gateway for web payments, refunds and single-trade queries,
 * and checks the gateway's return and notify callbacks, recording each step through DomainMapper.
 * getPaymentUrl puts a prefix in front of the order number to form out_trade_no and stores a pay
 * order and a request record. The payment verify methods split that prefix back out to find the
 * same pay order, move it to SUCCESS and upsert a response record keyed by out_trade_no.
 * getRefundUrl looks up a paid order and stores a refund request; verifyRefundPaymentNotify marks
 * the order REFUND by gateway trade number and upserts a refund response keyed by batch number.
 * singleTradeQuery asks the gateway about one trade, stores the reply and can also move the order
 * to SUCCESS.
 */
package com.sylanix.ecservice.pay.service;

import com.alipay.util.httpClient.HttpProtocolHandler;
import com.alipay.util.httpClient.HttpRequest;
import com.alipay.util.httpClient.HttpResponse;
import com.alipay.util.httpClient.HttpResultType;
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
import com.sylanix.ecservice.pay.utils.AlipayNotify;
import com.sylanix.ecservice.pay.utils.PaymentUtil;
import com.sylanix.ecservice.pay.utils.UtilDate;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.JSONUtil;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.common.xml.XMLUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.xml.sax.SAXException;

/**
 * Spring bean named aliPaymentServiceImpl; its shared state is the injected mapper and the logger,
 * so calls affect each other only through the records the mapper stores.
 */
@Service("aliPaymentServiceImpl")
public class AliPaymentServiceImpl implements IPaymentService
{

    /**
     * Reads the gateway address from system config on every call instead of caching it, so the
     * next request sees a config change. Callers append query text straight onto this value, so
     * the configured value has to end where parameters can begin.
     */
    private static String AliPayGateWay() {
    	return RDPUtil.getSysConfig("pay.alipay.gateway");
    }
    /**
     * The fixed platform and client type feed PaymentUtil.getTrandNoPrefix, and the platform also
     * fills the pay_platform lookup key, so every order this class creates or finds is tagged ALI.
     */
    private static final PaymentConstant.Platform platform = PaymentConstant.Platform.ALI;
    private static final ECConstant.ClientType clientType = ECConstant.ClientType.WEB;
    /**
     * Data access for pay order, request, response, refund and query records; all persistence in
     * this class goes through it.
     */
    @Autowired
    DomainMapper                                  mapper; 
    protected Logger          log            = Logger.getLogger(AliPaymentServiceImpl.class); 

    /**
     * Assembles the create_direct_pay_by_user parameters, signs them and returns the gateway URL
     * plus the parameter set as JSON under payConfig. A pay order is inserted only if none exists
     * for this platform, payment type and order number, but a request record is inserted on every
     * call, so retrying the same order reuses the order row and adds one request row per retry.
     */
    public Map<String, String> getPaymentUrl(PaymentRequest paymentrequest,TPaymentServer paymentServer) throws Exception
    {
        Map<String, String> sParaTemp = new HashMap<String, String>();
        sParaTemp.put("payment_type", "1");
        sParaTemp.put("_input_charset", "utf-8");
        sParaTemp.put("total_fee", paymentrequest.getPayFee());
        sParaTemp.put("subject", paymentrequest.getOrderName());
        sParaTemp.put("service", "create_direct_pay_by_user");
        sParaTemp.put("notify_url", paymentrequest.getNotifyUrl());
        sParaTemp.put("return_url", paymentrequest.getReturnUrl());
        String bankCode = paymentrequest.getBankCode();
        PaymentConstant.PaymentType paymentType = null;
        // A non-empty bank code switches to bank payment with that bank preselected; otherwise the
        // direct type is used. The choice also changes the out_trade_no prefix and the
        // payment_type used to look up the pay order.
        if(StringUtil.isNotEmpty(bankCode))
        {
            paymentType = PaymentConstant.PaymentType.BANK;
            sParaTemp.put("paymethod", "bankPay");
            sParaTemp.put("defaultbank", bankCode);
        }
        else
        {
            paymentType = PaymentConstant.PaymentType.DIRECT;
            sParaTemp.put("payment_type", "1");
        }

        // Example: with prefix P and order number 1001, out_trade_no is P1001; the verify methods
        // pass this value to analysisTrandNoPrefix to get back P's payment type and 1001.
        String out_trade_no = PaymentUtil.getTrandNoPrefix(platform, paymentType, clientType) + paymentrequest.getOrderNo(); //商户网站唯一订单号 支付宝TradeNo
        sParaTemp.put("out_trade_no", out_trade_no);

        String partner = paymentServer.getPartnerId();
        sParaTemp.put("sign_type", paymentServer.getKeyType());
        sParaTemp.put("partner", paymentServer.getPartnerId());
        // The seller is identified by email when the server record has one, otherwise by the
        // partner ID.
        if(StringUtil.isNotEmpty(paymentServer.getSellerAccount()))
        {
            sParaTemp.put("seller_email", paymentServer.getSellerAccount());
        }
        else
        {
            sParaTemp.put("seller_id", paymentServer.getPartnerId());
        }

        // The anti-phishing key is the gateway timestamp fetched live; any failure to fetch or
        // parse it aborts the whole call with PER003 before anything is stored.
        try
        {
            sParaTemp.put("anti_phishing_key", query_timestamp(partner, AliPayGateWay()));
        }
        catch (Exception e)
        {
            log.error("生成时间戳失败,错误信息:" + e.getMessage());
            throw new Exception(PaymentConstant.PaymentException.PER003.value);
        }

        // show_url is sent only when the request supplies one.
        if(paymentrequest.getShowUrl() != null)
        {
            sParaTemp.put("show_url", paymentrequest.getShowUrl());
        }

        // Only an MD5 key type passes the map through signing, and the returned map is used from
        // here on; sign_type is already in the map given to signing.
        if(paymentServer.getKeyType().equals("MD5"))
        {
            sParaTemp = PaymentUtil.buildRequestMysignMd5(paymentServer.getKeyMd5(), sParaTemp);
            log.info("加密后参数信息：" + sParaTemp.get("sign"));
        }
        // The URL is the gateway value followed by the linked parameter string; it is built before
        // payServerId is added below, so that value never appears in the URL.
        String paymentUrl = AliPayGateWay() + PaymentUtil.createLinkString(sParaTemp);
        log.info("支付宝支付链接：" + paymentUrl);

        // This key matches the one the verify methods rebuild from out_trade_no, which is how a
        // callback finds this order.
        Map<String,String> orderInfo = new HashMap<String, String>();
        orderInfo.put("pay_platform", platform.value);
        orderInfo.put("payment_type", paymentType.value);
        orderInfo.put("order_no", paymentrequest.getOrderNo());
        TPaymentOrder paymentOrder = mapper.getPayOrderByInfo(orderInfo);

        if(paymentOrder == null)
        {
            paymentOrder = new TPaymentOrder();
            // Dashes are stripped so the UUID becomes a 32-character hex string.
            paymentOrder.setPayOrderId(UUID.randomUUID().toString().replaceAll("[-]", ""));
            paymentOrder.setPlatform(platform.value);
            paymentOrder.setPaymentType(paymentType.value);
            paymentOrder.setOrderId(paymentrequest.getOrderId());
            paymentOrder.setOrderNo(paymentrequest.getOrderNo());
            paymentOrder.setPayOrderFee(paymentrequest.getPayFee());
            paymentOrder.setPayOrderType(paymentrequest.getPayOrderType().value);
            paymentOrder.setPayType(PaymentConstant.PayType.PAY.value);
            // New orders start in START; payment callbacks later move them to SUCCESS and refund
            // notifies move them to REFUND.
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
        // The stored request body is the signed map as sent, before payServerId is added.
        paymentRequest.setPayRequestBody(JSONObject.fromObject(sParaTemp).toString());
        paymentRequest.setPayRequestCreateTime(UtilDate.getDateFormatter());
        mapper.insertPayRequest(paymentRequest);

        Map<String, String> returnMap = new HashMap<String, String>();
        returnMap.put("url", paymentUrl);
        // payServerId goes only into the payConfig JSON returned to the caller, after the URL and
        // the request record were built from the map.
        sParaTemp.put("payServerId", paymentServer.getPayServerId());
        returnMap.put("payConfig", JSONObject.fromObject(sParaTemp).toString());
        return returnMap;
    }


    /**
     * Handles the browser return from a payment: copies a fixed set of fields, drops null entries,
     * checks the signature and that trade_status is TRADE_FINISHED or TRADE_SUCCESS. Only when
     * both pass does it mark the pay order SUCCESS and return its order pay ID. The response
     * record is written either way, and a failed check then throws PER004.
     */
    public String verifyPaymentReturn(Map<String, Object> paymentResponse,TPaymentServer paymentServer) throws Exception
    {
        Map<String, String> paymentResponseMap = PaymentUtil.getParamMap(paymentResponse);
        Map<String, String> responseContentMap = new HashMap<String, String>();
        String subject = paymentResponseMap.get("subject");
        responseContentMap.put("is_success", paymentResponseMap.get("is_success"));
        responseContentMap.put("sign_type", paymentResponseMap.get("sign_type"));
        responseContentMap.put("sign", paymentResponseMap.get("sign"));
        responseContentMap.put("out_trade_no", paymentResponseMap.get("out_trade_no"));
        responseContentMap.put("subject", subject);
        responseContentMap.put("body", paymentResponseMap.get("body"));
        responseContentMap.put("buyer_email", paymentResponseMap.get("buyer_email"));
        responseContentMap.put("buyer_id", paymentResponseMap.get("buyer_id"));
        responseContentMap.put("exterface", paymentResponseMap.get("exterface"));
        responseContentMap.put("payment_type", paymentResponseMap.get("payment_type"));
        responseContentMap.put("seller_email", paymentResponseMap.get("seller_email"));
        responseContentMap.put("seller_id", paymentResponseMap.get("seller_id"));
        responseContentMap.put("total_fee", paymentResponseMap.get("total_fee"));
        responseContentMap.put("trade_no", paymentResponseMap.get("trade_no"));
        responseContentMap.put("trade_status", paymentResponseMap.get("trade_status"));
        responseContentMap.put("notify_id", paymentResponseMap.get("notify_id"));
        responseContentMap.put("notify_time", paymentResponseMap.get("notify_time"));
        responseContentMap.put("notify_type", paymentResponseMap.get("notify_type"));
        responseContentMap.put("bank_seq_no",paymentResponseMap.get("bank_seq_no"));
        responseContentMap.put("extra_common_param",paymentResponseMap.get("extra_common_param"));
        // Null entries are removed, so absent fields are neither verified nor stored in the
        // response body.
        responseContentMap = PaymentUtil.paraFilterNull(responseContentMap);
        String out_trade_no = responseContentMap.get("out_trade_no");
        String trade_no = responseContentMap.get("trade_no");
        String trade_status = responseContentMap.get("trade_status");

        // Recovers the payment type and order number from the out_trade_no built in getPaymentUrl.
        Map<String, String> trandNoPrefixMap = PaymentUtil.analysisTrandNoPrefix(out_trade_no);
        PaymentConstant.PaymentType paymentType = PaymentConstant.PaymentType.toObject(trandNoPrefixMap.get("paymentType"));
        String orderNo = trandNoPrefixMap.get("orderNo");

        // The signature check uses the filtered map, so only the copied fields take part.
        boolean netPass = AlipayNotify.verify(responseContentMap,paymentServer);
        boolean statusPass = trade_status.equals("TRADE_FINISHED") || trade_status.equals("TRADE_SUCCESS");
        String outPayId = "";
        if(netPass && statusPass)
        {
            Map<String,String> orderInfo = new HashMap<String, String>();
            orderInfo.put("pay_platform", platform.value);
            orderInfo.put("payment_type", paymentType.value);
            orderInfo.put("order_no", orderNo);
            log.info("根据OrderNo："+orderNo+"查询TPaymentOrder");
            TPaymentOrder paymentOrder = mapper.getPayOrderByInfo(orderInfo);       //查询订单信息
            String orderStatus = paymentOrder.getPayOrderStatus();

            // Orders already in FAIL or REFUND keep their status and trade number, yet their order
            // pay ID is still returned, so a late success callback does not turn a refunded order
            // back to SUCCESS.
            if(!PaymentConstant.PayOrderStatus.FAIL.value.equals(orderStatus) && !PaymentConstant.PayOrderStatus.REFUND.value.equals(orderStatus))
            {
                paymentOrder.setPayOrderStatus(PaymentConstant.PayOrderStatus.SUCCESS.value);
                paymentOrder.setTradeNo(trade_no);
                mapper.updatePayOrderStatus(paymentOrder);   //更新支付订单状态                
            }
            outPayId = paymentOrder.getOrderPayId();
        }

        //添加支付返回信息
        TPaymentResponse response = mapper.getPaymentResponseByTansactionNo(out_trade_no);

        boolean haveReponse = (response != null);

        if(!haveReponse)
        {
            response = new TPaymentResponse();
        }

        // A new response ID is set on every call, even when an existing record found by
        // out_trade_no is being updated; body, time and code are overwritten with this callback's
        // values.
        response.setPayResponseId(UUID.randomUUID().toString().replaceAll("[-]", ""));
        response.setPayTransactionNo(out_trade_no);
        response.setPayResponseBody(JSONObject.fromObject(responseContentMap).toString());
        response.setPayResponseCreateTime(UtilDate.getDateFormatter());
        if(netPass && statusPass)
        {
            response.setPayResponseCode(PaymentConstant.PayResponseCode.SUCCESS.value);
        }
        else
        {
            response.setPayResponseCode(PaymentConstant.PayResponseCode.FAIL.value);
        }
        // Insert or update keeps one response record per out_trade_no, so a repeated return
        // overwrites the earlier result.
        if(!haveReponse)
            mapper.insertPayResponse(response);
        else
            mapper.updatePayResponse(response);
        // The response was saved above, so a failed check is recorded before this throw.
        if(netPass && statusPass)
        {
            return outPayId;
        }
        else
        {
            throw new Exception(PaymentConstant.PaymentException.PER004.value);
        }
    }

    /**
     * Handles the asynchronous payment notify with a wider set of copied fields and the same
     * verify, update and record steps as verifyPaymentReturn.
     */
    public String verifyPaymentNotify(Map<String, Object> paymentResponse,TPaymentServer paymentServer) throws Exception
    {
        Map<String, String> paymentResponseMap = PaymentUtil.getParamMap(paymentResponse);
        Map<String, String> responseContentMap = new HashMap<String, String>();
        responseContentMap.put("notify_time", paymentResponseMap.get("notify_time"));
        responseContentMap.put("notify_type", paymentResponseMap.get("notify_type"));
        responseContentMap.put("notify_id", paymentResponseMap.get("notify_id"));
        responseContentMap.put("sign_type", paymentResponseMap.get("sign_type"));
        responseContentMap.put("sign", paymentResponseMap.get("sign"));
        responseContentMap.put("out_trade_no", paymentResponseMap.get("out_trade_no"));
        responseContentMap.put("subject", paymentResponseMap.get("subject"));
        responseContentMap.put("payment_type", paymentResponseMap.get("payment_type"));
        responseContentMap.put("trade_no", paymentResponseMap.get("trade_no"));
        responseContentMap.put("trade_status", paymentResponseMap.get("trade_status"));
        responseContentMap.put("gmt_create", paymentResponseMap.get("gmt_create"));
        responseContentMap.put("gmt_payment", paymentResponseMap.get("gmt_payment"));
        responseContentMap.put("gmt_close", paymentResponseMap.get("gmt_close"));
        responseContentMap.put("refund_status",paymentResponseMap.get("refund_status"));
        responseContentMap.put("gmt_refund",paymentResponseMap.get("gmt_refund"));
        responseContentMap.put("seller_email", paymentResponseMap.get("seller_email"));
        responseContentMap.put("buyer_email", paymentResponseMap.get("buyer_email"));
        responseContentMap.put("seller_id", paymentResponseMap.get("seller_id"));
        responseContentMap.put("buyer_id", paymentResponseMap.get("buyer_id"));
        responseContentMap.put("price", paymentResponseMap.get("price"));
        responseContentMap.put("total_fee", paymentResponseMap.get("total_fee"));
        responseContentMap.put("quantity", paymentResponseMap.get("quantity"));
        responseContentMap.put("body", paymentResponseMap.get("body"));
        responseContentMap.put("discount", paymentResponseMap.get("discount"));
        responseContentMap.put("is_total_fee_adjust", paymentResponseMap.get("is_total_fee_adjust"));
        responseContentMap.put("use_coupon", paymentResponseMap.get("use_coupon"));
        responseContentMap.put("error_code", paymentResponseMap.get("error_code"));
        responseContentMap.put("bank_seq_no", paymentResponseMap.get("bank_seq_no"));
        responseContentMap.put("extra_common_param", paymentResponseMap.get("extra_common_param"));
        responseContentMap.put("out_channel_type", paymentResponseMap.get("out_channel_type"));
        responseContentMap.put("out_channel_amount", paymentResponseMap.get("out_channel_amount"));
        responseContentMap.put("out_channel_inst", paymentResponseMap.get("out_channel_inst"));
        responseContentMap.put("business_scene", paymentResponseMap.get("business_scene"));
        responseContentMap = PaymentUtil.paraFilterNull(responseContentMap);
        // 获取支付宝反馈信息
        String tradeStatus = paymentResponseMap.get("trade_status");
        // A notify whose raw trade_status is neither WAIT_SELLER_SEND_GOODS nor TRADE_SUCCESS
        // returns null at once, with no signature check and nothing stored. A
        // WAIT_SELLER_SEND_GOODS notify passes this gate but not the TRADE_FINISHED/TRADE_SUCCESS
        // check below, so it is recorded as FAIL and PER004 is thrown.
        if(!"WAIT_SELLER_SEND_GOODS".equals(tradeStatus) && !"TRADE_SUCCESS".equals(tradeStatus))
            return null;
        String out_trade_no = responseContentMap.get("out_trade_no");
        String trade_no = responseContentMap.get("trade_no");
        String trade_status = responseContentMap.get("trade_status");

        Map<String, String> trandNoPrefixMap = PaymentUtil.analysisTrandNoPrefix(out_trade_no);
        PaymentConstant.PaymentType paymentType = PaymentConstant.PaymentType.toObject(trandNoPrefixMap.get("paymentType"));
        String orderNo = trandNoPrefixMap.get("orderNo");

        // Signature check on the filtered map, as in verifyPaymentReturn.
        boolean netPass = AlipayNotify.verify(responseContentMap,paymentServer);
        boolean statusPass = trade_status.equals("TRADE_FINISHED") || trade_status.equals("TRADE_SUCCESS");
        String outPayId = "";
        if(netPass && statusPass)
        {
            Map<String,String> orderInfo = new HashMap<String, String>();
            orderInfo.put("pay_platform", platform.value);
            orderInfo.put("payment_type", paymentType.value);
            orderInfo.put("order_no", orderNo);
            log.info("根据OrderNo："+orderNo+"查询TPaymentOrder");
            TPaymentOrder paymentOrder = mapper.getPayOrderByInfo(orderInfo);       //查询订单信息
            String orderStatus = paymentOrder.getPayOrderStatus();

            // Same FAIL/REFUND guard as in verifyPaymentReturn: such orders keep their status, but
            // their order pay ID is still returned.
            if(!PaymentConstant.PayOrderStatus.FAIL.value.equals(orderStatus) && !PaymentConstant.PayOrderStatus.REFUND.value.equals(orderStatus))
            {
                paymentOrder.setPayOrderStatus(PaymentConstant.PayOrderStatus.SUCCESS.value);
                paymentOrder.setTradeNo(trade_no);
                mapper.updatePayOrderStatus(paymentOrder);   //更新支付订单状态                
            }
            outPayId = paymentOrder.getOrderPayId();
        }

        //添加支付返回信息
        TPaymentResponse response = mapper.getPaymentResponseByTansactionNo(out_trade_no);
        boolean haveReponse = (response != null);
        if(!haveReponse)
        {
            response = new TPaymentResponse();
        }
        response.setPayResponseId(UUID.randomUUID().toString().replaceAll("[-]", ""));
        response.setPayTransactionNo(out_trade_no);
        response.setPayResponseBody(JSONObject.fromObject(responseContentMap).toString());
        response.setPayResponseCreateTime(UtilDate.getDateFormatter());
        if(netPass && statusPass)
        {
            response.setPayResponseCode(PaymentConstant.PayResponseCode.SUCCESS.value);
        }
        else
        {
            response.setPayResponseCode(PaymentConstant.PayResponseCode.FAIL.value);
        }
        // One response record per out_trade_no; return and notify callbacks for the same trade
        // share and overwrite it.
        if(!haveReponse)
            mapper.insertPayResponse(response);
        else
            mapper.updatePayResponse(response);
        if(netPass && statusPass)
        {
            return outPayId;
        }
        else
        {
            throw new Exception(PaymentConstant.PaymentException.PER004.value);
        }
    }

    /**
     * Builds a signed refund_fastpay_by_platform_pwd URL for one paid order found by order pay ID
     * and stores a refund request record. The matching notify is handled by
     * verifyRefundPaymentNotify, which finds the order by the trade number placed in detail_data.
     */
    public String getRefundUrl(RefundPaymentRequest refundPaymentRequest, TPaymentServer paymentServer) throws Exception
    {
        String orderPayId = refundPaymentRequest.getOrderPayId();
        TPaymentOrder paymentOrder = mapper.getHavePayOrderByOrderPayId(orderPayId);
        // A paid order that has an out_trade_no is required; a missing one is reported through
        // RDPUtil.exception.
        if(paymentOrder == null || StringUtil.isEmpty(paymentOrder.getOutTradeNo()))
        {
            RDPUtil.exception("Have pay order is not exist!");
        }
        String orderNo = paymentOrder.getOrderNo();
        String tradeNo = paymentOrder.getTradeNo();
        String refundFee = refundPaymentRequest.getRefundFee();
        String notify_url = refundPaymentRequest.getNotifyUrl();

        // The partner ID is sent as seller_user_id.
        String seller_id = paymentServer.getPartnerId();
        String refund_date = UtilDate.getDateFormatter();

        // batch_no is the current date string followed by the order number, cut to its first 32
        // characters; for example, if the two parts total 40 characters, the last 8 characters of
        // the order number are dropped. The notify's batch_no is the key for the refund response
        // record.
        String batch_no = UtilDate.getDate() + orderNo;
        if(StringUtil.isNotEmpty(batch_no) && 32 < batch_no.length())
        {
            batch_no = batch_no.substring(0, 32);
        }
        // One refund per batch, matching the single record in detail_data.
        String batch_num = "1"; //总笔数
        String reason = "";
        if(StringUtil.isEmpty(reason))
            reason = "协商退款";
        // detail_data is trade number, refund fee and reason joined by ^; for example, trade
        // number T9 and fee 10.00 give T9^10.00^ followed by the fixed reason text. The trade
        // number is the gateway's, stored on the order by a successful payment callback.
        String detail_data = tradeNo + "^" + refundFee + "^" + reason;                    //退款详细数据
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
        // Only MD5 is supported: any other key type logs and throws PER002 before any request
        // record is stored.
        if(paymentServer.getKeyType().equals("MD5"))
        {
            sParaTemp = PaymentUtil.buildRequestMysignMd5(paymentServer.getKeyMd5(), sParaTemp);
            String refundUrl = AliPayGateWay() + PaymentUtil.createLinkString(sParaTemp);
            TPaymentRefundRequest request = new TPaymentRefundRequest();
            request.setPayRefundRequestId(StringUtil.getUuid32());
            request.setOrderPayId(orderPayId);
            request.setRefundOrderFee(refundFee);
            request.setRefundRequestBody(JSONObject.fromObject(sParaTemp).toString());
            request.setRefundRequestCreateTime(UtilDate.getDateFormatter());            
            // The refund request is stored before the URL is returned, tied to the order pay ID
            // and carrying the signed parameters.
            mapper.insertPayRefundRequest(request);
            return refundUrl;
        }
        else
        {
            log.error("系统不支持MD5以外的加密算法");
            throw new Exception(PaymentConstant.PaymentException.PER002.value);
        }
    }

    /**
     * Handles the refund notify: copies and filters the fields, takes the first entry parsed from
     * result_details and, when the signature verifies and its result_status is SUCCESS, marks the
     * order found by trade_no as REFUND and returns its order pay ID. Otherwise it records the
     * failure and throws PER004.
     */
    public String verifyRefundPaymentNotify(Map<String, Object> paymentResponse,TPaymentServer paymentServer) throws Exception
    {
        Map<String, String> paymentResponseMap = PaymentUtil.getParamMap(paymentResponse);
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
        //获取支付宝反馈信息
        String result_details = responseContentMap.get("result_details");
        List<Map<String, String>> refundInfoList = PaymentUtil.genRefundInfosByMsg(result_details);
        // Only the first entry is read, since getRefundUrl sends a single record per batch.
        Map<String, String> refundResult = refundInfoList.get(0);

        String trade_no = refundResult.get("trade_no");
        String result_status = refundResult.get("result_status");

        boolean netPass = AlipayNotify.verify(responseContentMap,paymentServer);
        boolean statusPass = result_status.equals("SUCCESS");
        String orderPayId = "";
        if(netPass && statusPass)
        {
            log.info("根据trade_no："+trade_no+"查询TPaymentOrder");
            TPaymentOrder paymentOrder = mapper.getPayOrderByTradeNo(trade_no);       //查询订单信息
            orderPayId = paymentOrder.getOrderPayId();
            // Orders in FAIL keep their status; any other status, START included, becomes REFUND.
            if(!PaymentConstant.PayOrderStatus.FAIL.value.equals(paymentOrder.getPayOrderStatus()))
            {
                paymentOrder.setPayOrderStatus(PaymentConstant.PayOrderStatus.REFUND.value);
                mapper.updatePayOrderStatus(paymentOrder);   //更新支付订单状态                
            }
        }

        // The refund response is upserted by batch number, so repeated notifies for one batch
        // overwrite a single record.
        String batchNo = responseContentMap.get("batch_no");
        //添加支付返回信息
        TPaymentRefundResponse response = mapper.getRefundResponseByBatchNo(batchNo);

        boolean haveReponse = (response != null);

        if(!haveReponse)
        {
            response = new TPaymentRefundResponse();
        }


        // A fresh ID is set on every call, including when an existing record is updated.
        response.setPayRefundResponseId(UUID.randomUUID().toString().replaceAll("[-]", ""));
        response.setBatchNo(batchNo);
        response.setRefundResponseBody(JSONObject.fromObject(responseContentMap).toString());
        response.setRefundResponseCreateTime(UtilDate.getDateFormatter());
        if(netPass && statusPass)
        {
            response.setRefundResponseCode(PaymentConstant.PayResponseCode.SUCCESS.value);
        }
        else
        {
            response.setRefundResponseCode(PaymentConstant.PayResponseCode.FAIL.value);
        }
        if(!haveReponse)
            mapper.insertPayRefundResponse(response);
        else
            mapper.updatePayRefundResponse(response);
        // The refund response was saved above, so a failed check is recorded before this throw.
        if(netPass && statusPass)
        {
            return orderPayId;
        }
        else
        {
            throw new Exception(PaymentConstant.PaymentException.PER004.value);
        }
    }

    /**
     * Calls the gateway's query_timestamp service and returns the concatenated text of the
     * children of response/timestamp when an is_success child of alipay reads T; otherwise it
     * returns an empty string. Network and XML errors propagate to the caller, where getPaymentUrl
     * turns them into PER003.
     */
    private static String query_timestamp(String partner, String gateway) throws MalformedURLException, DocumentException,
    IOException, SAXException
    {
        // Query text is appended directly to the gateway value.
        String strUrl = gateway + "service=query_timestamp&partner=" + partner + "&_input_charset=" + "utf-8";
        StringBuffer result = new StringBuffer();

        SAXReader reader = new SAXReader();
        // 禁止DOCTYPE，防止外部实体注入
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = reader.read(new URL(strUrl).openStream());

        // Each direct child of the alipay root is scanned; the timestamp nodes are appended once
        // per is_success node reading T, so a reply with a single such node yields the key once.
        List<Node> nodeList = doc.selectNodes("//alipay/*");

        for(Node node : nodeList)
        {
            if(node.getName().equals("is_success") && node.getText().equals("T"))
            {
                List<Node> timestampNodes = doc.selectNodes("//response/timestamp/*");
                for(Node timestampNode : timestampNodes)
                {
                    result.append(timestampNode.getText());
                }
            }
        }
        return result.toString();
    }

    /**
     * 单笔查询
     * @param paymentResponse 支付宝同步请求参数\异步通知参数
     * @param paymentServer 支付宝商户信息
     * @return 订单状态被更新为成功时返回订单支付ID，否则返回空串
     */
    public String singleTradeQuery(Map<String, Object> paymentResponse,TPaymentServer paymentServer) throws Exception
    {
        // Stays empty unless an order is updated; a null HTTP response returns it at once, with no
        // query record stored.
        String strReturn = "";
        Map<String, String> paymentResponseMap = PaymentUtil.getParamMap(paymentResponse);
        // The trade numbers are read under the upper-case keys TRADE_NO and OUT_TRADE_NO.
        String tradeNo = paymentResponseMap.get("TRADE_NO");
        String outTradeNo = paymentResponseMap.get("OUT_TRADE_NO");
        Map<String, String> sParaTemp = new HashMap<String, String>();
        sParaTemp.put("service", "single_trade_query");
        sParaTemp.put("partner", paymentServer.getPartnerId());
        sParaTemp.put("_input_charset", "utf-8");
        sParaTemp.put("trade_no", tradeNo);
        sParaTemp.put("out_trade_no", outTradeNo);
        // sign_type is put after buildRequestMysignMd5 returns, so the signing call never sees it;
        // this request is MD5-signed whatever key type the server record holds.
        sParaTemp = PaymentUtil.buildRequestMysignMd5(paymentServer.getKeyMd5(), sParaTemp);
        sParaTemp.put("sign_type", "MD5");

        HttpProtocolHandler httpProtocolHandler = HttpProtocolHandler.getInstance();
        // Raw bytes are requested and read back as a string; the charset rides on the URL while
        // the signed parameters go as name/value pairs.
        HttpRequest request = new HttpRequest(HttpResultType.BYTES);

        request.setCharset("utf-8");
        request.setParameters(PaymentUtil.generatNameValuePair(sParaTemp));
        request.setUrl(AliPayGateWay() + "_input_charset=utf-8");
        HttpResponse response = httpProtocolHandler.execute(request, "", "");
        if(response == null)
        {
            return strReturn;
        }

        String resultXmlStr = response.getStringResult(); //返回的是xml文档
        // The XML reply is turned into a Map and then into JSON; the Map also supplies
        // trade_status and trade_no below.
        Map<String, Object> resultMap = XMLUtil.xml2Map(resultXmlStr);    //将返回的xml解析为Map
        String returnJsonStr = JSONUtil.getJSONStrFromMap(resultMap);

        // One query record per out_trade_no: it is updated only when the reply JSON differs from
        // the stored body.
        TPaymentQuery paymentQuery = mapper.getPaymentQueryByOutTradeNo(outTradeNo);
        if(paymentQuery != null)
        {
            if(!returnJsonStr.equals(paymentQuery.getPayQueryBody()))
            {
                paymentQuery.setPayQueryBody(returnJsonStr);
                mapper.updatePayQuery(paymentQuery);
            }
        }
        else
        {
            paymentQuery = new TPaymentQuery();
            paymentQuery.setPayQueryId(StringUtil.getUuid32());
            paymentQuery.setOutTradeNo(outTradeNo);
            paymentQuery.setPayQueryBody(returnJsonStr);
            paymentQuery.setPayQueryCreateTime(UtilDate.getDateFormatter());
            mapper.insertPayQuery(paymentQuery);
        }

        // A missing trade_status is treated as empty, which fails the status check and leaves the
        // return value empty.
        String trade_status = (String)resultMap.get("trade_status");
        if(trade_status == null)
        {
            trade_status = "";
        }
        boolean statusPass = trade_status.equals("TRADE_FINISHED") || trade_status.equals("TRADE_SUCCESS");
        if(statusPass)
        {
            // The first lookup uses the trade number from the incoming parameters.
            TPaymentOrder paymentOrder = mapper.getPayOrderByTradeNo(tradeNo);
            if(paymentOrder == null && StringUtil.isNotEmpty(outTradeNo))
            {
                Map<String, String> trandNoPrefixMap = PaymentUtil.analysisTrandNoPrefix(outTradeNo);
                Map<String,String> orderInfo = new HashMap<String, String>();
                orderInfo.put("pay_platform", platform.value);
                orderInfo.put("payment_type", PaymentConstant.PaymentType.toObject(trandNoPrefixMap.get("paymentType")).value);
                orderInfo.put("order_no", trandNoPrefixMap.get("orderNo"));
                paymentOrder = mapper.getPayOrderByInfo(orderInfo);
                if(paymentOrder != null)
                {
                    paymentOrder.setTradeNo((String)resultMap.get("trade_no"));
                }
            }
            // Only a status other than SUCCESS is changed, so orderPayId is returned only on the
            // call that makes the transition. A repeat query for an already successful order
            // returns an empty string. The order is found by the gateway trade number, or by the
            // out trade number when no trade number is stored on it yet; the gateway's trade
            // number is then stored on it.
            if(paymentOrder != null && !PaymentConstant.PayOrderStatus.SUCCESS.value.equals(paymentOrder.getPayOrderStatus()))
            {
                paymentOrder.setPayOrderStatus(PaymentConstant.PayOrderStatus.SUCCESS.value);
                mapper.updatePayOrderStatus(paymentOrder);
                strReturn = paymentOrder.getOrderPayId();
            }
        }

        return strReturn;
    }

}
