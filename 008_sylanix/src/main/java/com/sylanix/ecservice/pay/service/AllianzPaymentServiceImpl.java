/*
 * Builds a signed POST form for the payment gateway set in system config under
 * "pay.allianz.gateway", and checks that gateway's return and notify callbacks. getPaymentUrl
 * signs the trimmed request fields, then finds or creates a TPaymentOrder keyed by platform,
 * DIRECT payment type and policyRef, and logs each outgoing request. Both verify methods rebuild
 * the signature from a fixed set of callback fields and look up the same order by the same key. On
 * a valid SUCCESS callback whose amount matches, they mark the order paid, then insert or update
 * one TPaymentResponse per policyRef. The refund and query methods return null.
 */
package com.sylanix.ecservice.pay.service;

import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.ecservice.pay.constants.PaymentConstant;
import com.sylanix.ecservice.pay.dao.DomainMapper;
import com.sylanix.ecservice.pay.enity.TPaymentOrder;
import com.sylanix.ecservice.pay.enity.TPaymentRequest;
import com.sylanix.ecservice.pay.enity.TPaymentResponse;
import com.sylanix.ecservice.pay.enity.TPaymentServer;
import com.sylanix.ecservice.pay.enity.request.PaymentRequest;
import com.sylanix.ecservice.pay.enity.request.RefundPaymentRequest;
import com.sylanix.ecservice.pay.utils.PaymentUtil;
import com.sylanix.ecservice.pay.utils.UtilDate;
import com.sylanix.rdp.common.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.sf.json.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(value = "allianzPaymentServiceImpl")
public class AllianzPaymentServiceImpl implements IPaymentService {

    //支付网关地址
    private static String AllianzPayGateWay() {
    	// Read on every call rather than stored in a field, so each form and formData uses
    	// whatever the config holds at that moment.
    	return RDPUtil.getSysConfig("pay.allianz.gateway");
    }

    //支付平台
    private static final PaymentConstant.Platform platform = PaymentConstant.Platform.ALLIANZ;

    /**
     * Only persistence path used here: orders, outgoing requests and callback responses all go
     * through this mapper.
     */
    @Autowired
    DomainMapper mapper;

    protected Logger log = Logger.getLogger(AllianzPaymentServiceImpl.class);

    /**
     * Returns "url" holding the auto-submitting HTML form and "formData" holding the same fields
     * as JSON plus the gateway address under "action".
     */
    @Override
    public Map<String, String> getPaymentUrl(PaymentRequest paymentrequest, TPaymentServer paymentServer)
            throws Exception {
        Map<String, String> otherParms = paymentrequest.getParams();
        String agencyCode = otherParms.get("AGENCY_CODE"); //保险交易对方代码
        String policyRef = otherParms.get("POLICY_REF"); //保单参考号(保持唯一值)
        String totalPremium = paymentrequest.getPayFee();
        String paymentMethod = otherParms.get("PAYMENT_METHOD"); //支付类型
        String notifyUrl = paymentrequest.getNotifyUrl();
        String returnUrl = paymentrequest.getReturnUrl();
        // The signature is computed over a filtered copy of this map and then put back into it, so
        // the posted form carries every field plus sign.
        Map<String, String> sParaTemp = new HashMap<String, String>();
        sParaTemp.put("agencyCode", StringUtil.safeTrim(agencyCode));
        sParaTemp.put("policyRef", StringUtil.safeTrim(policyRef));
        sParaTemp.put("totalPremium", StringUtil.safeTrim(totalPremium));
        sParaTemp.put("paymentMethod", StringUtil.safeTrim(paymentMethod));
        sParaTemp.put("notifyUrl", StringUtil.safeTrim(notifyUrl));
        sParaTemp.put("returnUrl", StringUtil.safeTrim(returnUrl));
        //过滤空的参数
        Map<String, String> filterMap = PaymentUtil.paraFilter(sParaTemp);//除去数组中的空值和签名参数
        String filterStr = PaymentUtil.createLinkString(filterMap); // 待签名字符串
        // "UTF8" is a Java alias of UTF-8, so these bytes match those hashed in verify with
        // "UTF-8".
        String sign = sign(filterStr, paymentServer.getKeyMd5(), "UTF8");
        sParaTemp.put("sign", sign);// 签名值
        String html = "";
        // The overload with a target is used only when the request names a non-empty target.
        if (StringUtil.isNotEmpty(paymentrequest.getTarget())) {
            html = PaymentUtil.createHtml(AllianzPayGateWay(), sParaTemp, "POST", paymentrequest.getTarget());
        } else {
            html = PaymentUtil.createHtml(AllianzPayGateWay(), sParaTemp, "POST");
        }
        //1、保存、获取支付单信息	
        Map<String, String> orderInfo = new HashMap<String, String>();
        orderInfo.put("pay_platform", platform.value); //支付平台
        orderInfo.put("payment_type", PaymentConstant.PaymentType.DIRECT.value); //支付方式
        // policyRef is the lookup key, so a second call with the same policyRef reuses the
        // existing order as stored; its fee and status are not changed.
        orderInfo.put("order_no", policyRef); //订单单号(记录第三方唯一的单号)
        TPaymentOrder paymentOrder = mapper.getPayOrderByInfo(orderInfo);
        if (paymentOrder == null) {
            paymentOrder = new TPaymentOrder();
            // A random UUID with hyphens removed gives a 32-character hex ID.
            paymentOrder.setPayOrderId(UUID.randomUUID().toString().replaceAll("[-]", ""));
            paymentOrder.setPlatform(platform.value);
            paymentOrder.setPaymentType(PaymentConstant.PaymentType.DIRECT.value);
            paymentOrder.setOrderId(paymentrequest.getOrderId()); //内部订单ID
            paymentOrder.setOrderNo(policyRef); //订单单号
            paymentOrder.setPayOrderFee(paymentrequest.getPayFee());
            paymentOrder.setPayOrderType(paymentrequest.getPayOrderType().value); //支付单类型
            paymentOrder.setPayType(PaymentConstant.PayType.PAY.value); //支付类型(支付、退费)
            paymentOrder.setPayOrderStatus(PaymentConstant.PayOrderStatus.START.value); //初始状态
            paymentOrder.setPayOrderCreateTime(UtilDate.getDateFormatter());
            paymentOrder.setOrderPayId(paymentrequest.getOrderPayId());
            paymentOrder.setOutTradeNo(policyRef);
            mapper.insertPayOrder(paymentOrder);
        }

        //2、保存支付请求
        TPaymentRequest paymentRequest = new TPaymentRequest();
        paymentRequest.setPayRequestId(UUID.randomUUID().toString().replaceAll("[-]", ""));
        paymentRequest.setPayOrderFee(paymentrequest.getPayFee());
        paymentRequest.setPayTransactionNo(policyRef);
        // The stored body includes sign, because sign was added above, but not "action", which is
        // added only after this.
        paymentRequest.setPayRequestBody(JSONObject.fromObject(sParaTemp).toString());
        paymentRequest.setPayRequestCreateTime(UtilDate.getDateFormatter());
        mapper.insertPayRequest(paymentRequest);
        Map<String, String> returnMap = new HashMap<String, String>();
        returnMap.put("url", html);
        // action goes into formData alone, for a client that renders its own form instead of using
        // the HTML.
        sParaTemp.put("action", AllianzPayGateWay());
        returnMap.put("formData", JSONObject.fromObject(sParaTemp).toString());
        return returnMap;
    }

    /**
     * Returns the order's OrderPayId only for a correctly signed SUCCESS callback whose amount
     * matches the order; in every other case it records a FAIL response and throws.
     */
    @Override
    public String verifyPaymentReturn(Map<String, Object> paymentResponse, TPaymentServer paymentServer)
            throws Exception {
        // Flattens the callback parameters into a string map before the known fields are copied
        // out.
        Map<String, String> paymentResponseMap = PaymentUtil.getParamMap(paymentResponse); // 获取支付返回结果请求参数
        // Only these eleven keys are copied, so any other callback parameter is left out of the
        // signature check and the stored body.
        Map<String, String> responseContentMap = new HashMap<String, String>();
        responseContentMap.put("agencyCode", paymentResponseMap.get("agencyCode"));
        responseContentMap.put("policyRef", paymentResponseMap.get("policyRef"));
        responseContentMap.put("totalPremium", paymentResponseMap.get("totalPremium"));
        responseContentMap.put("paymentMethod", paymentResponseMap.get("paymentMethod"));
        responseContentMap.put("returnUrl", paymentResponseMap.get("returnUrl"));
        responseContentMap.put("notifyUrl", paymentResponseMap.get("notifyUrl"));
        responseContentMap.put("paymentGatewaySn", paymentResponseMap.get("paymentGatewaySn"));
        responseContentMap.put("payTime", paymentResponseMap.get("payTime"));
        responseContentMap.put("tradeStatus", paymentResponseMap.get("tradeStatus"));
        responseContentMap.put("msg", paymentResponseMap.get("msg"));
        responseContentMap.put("sign", paymentResponseMap.get("sign"));
        responseContentMap = PaymentUtil.paraFilterNull(responseContentMap);

        // 过滤空的参数
        Map<String, String> filterMap = PaymentUtil.paraFilter(responseContentMap); // 除去数组中的空值和签名参数
        String filterStr = PaymentUtil.createLinkString(filterMap); // 待签名字符串
        // Checked against the sign value taken from the callback itself, with the key from the
        // payment server record.
        boolean result = verify(filterStr, responseContentMap.get("sign"), paymentServer.getKeyMd5(), "UTF-8");
        String policyRef = responseContentMap.get("policyRef");
        String outPayId = "";
        if (result) {
            // A signed callback with any other tradeStatus leaves the order untouched but is still
            // stored as FAIL below.
            if ("SUCCESS".equals(responseContentMap.get("tradeStatus"))) {
                //1、修改订单状态，修改某些信息
                Map<String, String> orderInfo = new HashMap<String, String>();
                orderInfo.put("pay_platform", platform.value); //支付平台
                orderInfo.put("payment_type", PaymentConstant.PaymentType.DIRECT.value); //支付方式
                orderInfo.put("order_no", policyRef); //订单单号(记录第三方唯一的单号)
                log.info("根据OrderNo：" + policyRef + "查询TPaymentOrder");
                // Expects the order that getPaymentUrl created under the same platform, DIRECT
                // type and policyRef.
                TPaymentOrder paymentOrder = mapper.getPayOrderByInfo(orderInfo);

                // Compares amounts as numbers, so "100" and "100.00" match; a mismatch sets result
                // to false, which makes the response FAIL and ends in the exception below.
                if (!sameAmount(responseContentMap.get("totalPremium"), paymentOrder.getPayOrderFee())) {
                    log.info("OrderNo：" + policyRef + "支付金额与支付单金额不一致");
                    result = false;
                } else {
                    //订单状态不是失败或已退款时改为支付成功
                    String orderStatus = paymentOrder.getPayOrderStatus();
                    // An order already at FAIL or REFUND keeps its status, yet its OrderPayId is
                    // still returned; a repeated SUCCESS callback writes the same status and
                    // gateway serial again.
                    if (!(PaymentConstant.PayOrderStatus.FAIL.value.equals(orderStatus)
                            || PaymentConstant.PayOrderStatus.REFUND.value.equals(orderStatus))) {//为已退款的不用修改
                        paymentOrder.setPayOrderStatus(PaymentConstant.PayOrderStatus.SUCCESS.value);
                        paymentOrder.setTradeNo(responseContentMap.get("paymentGatewaySn"));
                        mapper.updatePayOrderStatus(paymentOrder);
                    }
                    outPayId = paymentOrder.getOrderPayId();
                }
            }

        }

        //2、更新、保存支付返回
        TPaymentResponse response = mapper.getPaymentResponseByTansactionNo(policyRef);
        boolean haveReponse = response != null;
        if (!haveReponse) {
            response = new TPaymentResponse();

        }
        response.setPayResponseId(UUID.randomUUID().toString().replaceAll("[-]", ""));
        response.setPayTransactionNo(policyRef);
        response.setPayResponseBody(JSONObject.fromObject(responseContentMap).toString());
        response.setPayResponseCreateTime(UtilDate.getDateFormatter());
        // Same test as the final return, so the stored code always agrees with whether the caller
        // gets an ID or an exception.
        if (result
                && "SUCCESS".equals(responseContentMap.get("tradeStatus"))) {
            response.setPayResponseCode(PaymentConstant.PayResponseCode.SUCCESS.value);
        } else {
            response.setPayResponseCode(PaymentConstant.PayResponseCode.FAIL.value);
        }
        if (!haveReponse) {
            mapper.insertPayResponse(response);
        } else {
            mapper.updatePayResponse(response);
        }
        if (result
                && "SUCCESS".equals(responseContentMap.get("tradeStatus"))) {
            return outPayId;
        } else {
            // Bad signature, non-SUCCESS status and amount mismatch all end here with the same
            // PER004 message.
            throw new Exception(PaymentConstant.PaymentException.PER004.value);
        }
    }

    /**
     * 支付通知验证
     */
    @Override
    public String verifyPaymentNotify(Map<String, Object> paymentResponse, TPaymentServer paymentServer)
            throws Exception {
        // Same steps as verifyPaymentReturn, line for line; a change to one should be made in both
        // so return and notify callbacks are judged alike.
        Map<String, String> paymentResponseMap = PaymentUtil.getParamMap(paymentResponse); //获取支付返回结果请求参数
        Map<String, String> responseContentMap = new HashMap<String, String>();
        responseContentMap.put("agencyCode", paymentResponseMap.get("agencyCode"));
        responseContentMap.put("policyRef", paymentResponseMap.get("policyRef"));
        responseContentMap.put("totalPremium", paymentResponseMap.get("totalPremium"));
        responseContentMap.put("paymentMethod", paymentResponseMap.get("paymentMethod"));
        responseContentMap.put("returnUrl", paymentResponseMap.get("returnUrl"));
        responseContentMap.put("notifyUrl", paymentResponseMap.get("notifyUrl"));
        responseContentMap.put("paymentGatewaySn", paymentResponseMap.get("paymentGatewaySn"));
        responseContentMap.put("payTime", paymentResponseMap.get("payTime"));
        responseContentMap.put("tradeStatus", paymentResponseMap.get("tradeStatus"));
        responseContentMap.put("msg", paymentResponseMap.get("msg"));
        responseContentMap.put("sign", paymentResponseMap.get("sign"));
        responseContentMap = PaymentUtil.paraFilterNull(responseContentMap);
        Map<String, String> filterMap = PaymentUtil.paraFilter(responseContentMap); // 除去数组中的空值和签名参数
        String filterStr = PaymentUtil.createLinkString(filterMap); // 待签名字符串
        boolean result = verify(filterStr, responseContentMap.get("sign"), paymentServer.getKeyMd5(), "UTF-8");
        String policyRef = responseContentMap.get("policyRef");
        String outPayId = "";
        if (result) {
            if ("SUCCESS".equals(responseContentMap.get("tradeStatus"))) {
                //1、修改订单状态，修改某些信息
                Map<String, String> orderInfo = new HashMap<String, String>();
                orderInfo.put("pay_platform", platform.value); //支付平台
                orderInfo.put("payment_type", PaymentConstant.PaymentType.DIRECT.value); //支付方式
                orderInfo.put("order_no", policyRef); //订单单号(记录第三方唯一的单号)
                log.info("根据OrderNo：" + policyRef + "查询TPaymentOrder");
                TPaymentOrder paymentOrder = mapper.getPayOrderByInfo(orderInfo);

                // A mismatch only flips result; the response is still saved as FAIL before the
                // exception.
                if (!sameAmount(responseContentMap.get("totalPremium"), paymentOrder.getPayOrderFee())) {
                    log.info("OrderNo：" + policyRef + "支付金额与支付单金额不一致");
                    result = false;
                } else {
                    //订单状态不是失败或已退款时改为支付成功
                    String orderStatus = paymentOrder.getPayOrderStatus();
                    // FAIL and REFUND orders are not moved to SUCCESS by a late notify.
                    if (!(PaymentConstant.PayOrderStatus.FAIL.value.equals(orderStatus)
                            || PaymentConstant.PayOrderStatus.REFUND.value.equals(orderStatus))) {
                        paymentOrder.setPayOrderStatus(PaymentConstant.PayOrderStatus.SUCCESS.value);
                        paymentOrder.setTradeNo(responseContentMap.get("paymentGatewaySn"));
                        mapper.updatePayOrderStatus(paymentOrder);
                    }
                    outPayId = paymentOrder.getOrderPayId();
                }
            }
        }

        //2、更新、保存支付返回
        TPaymentResponse response = mapper.getPaymentResponseByTansactionNo(policyRef);
        boolean haveReponse = response != null;
        if (!haveReponse) {
            response = new TPaymentResponse();

        }
        response.setPayResponseId(UUID.randomUUID().toString().replaceAll("[-]", ""));
        response.setPayTransactionNo(policyRef);
        response.setPayResponseBody(JSONObject.fromObject(responseContentMap).toString());
        response.setPayResponseCreateTime(UtilDate.getDateFormatter());
        if (result
                && "SUCCESS".equals(responseContentMap.get("tradeStatus"))) {
            response.setPayResponseCode(PaymentConstant.PayResponseCode.SUCCESS.value);
        } else {
            response.setPayResponseCode(PaymentConstant.PayResponseCode.FAIL.value);
        }
        if (!haveReponse) {
            mapper.insertPayResponse(response);
        } else {
            mapper.updatePayResponse(response);
        }
        if (result
                && "SUCCESS".equals(responseContentMap.get("tradeStatus"))) {
            return outPayId;
        } else {
            throw new Exception(PaymentConstant.PaymentException.PER004.value);
        }
    }

    /**
     * Refunds are not built for this gateway; callers get null.
     */
    @Override
    public String getRefundUrl(RefundPaymentRequest refundPaymentRequest,
                               TPaymentServer paymentServer) throws Exception {
        return null;
    }

    /**
     * Refund notifications are not checked here; callers get null.
     */
    @Override
    public String verifyRefundPaymentNotify(Map<String, Object> paymentResponse,
                                            TPaymentServer paymentServer) throws Exception {
        return null;
    }

    /**
     * No trade query is made to this gateway; callers get null.
     */
    @Override
    public String singleTradeQuery(Map<String, Object> paymentResponse, TPaymentServer paymentServer) throws Exception {
        return null;
    }

    /**签名字符串 
     * @param text 需要签名的字符串 
     * @param key 密钥 
     * @param input_charset 编码格式 
     * @return 签名结果 
     */
    private static String sign(String text, String key, String input_charset) {
        // The key is appended with no separator: text "X" with key "K" hashes "XK".
        text = text + key;
        // md5Hex yields 32 lowercase hex characters.
        return DigestUtils.md5Hex(getContentBytes(text, input_charset));
    }

    /**
     * 按指定编码获取字节，未指定编码时使用默认编码
     */
    private static byte[] getContentBytes(String content, String charset) {
        // A null or empty charset falls back to the platform default encoding.
        if (charset == null || "".equals(charset)) {
            return content.getBytes();
        }
        try {
            return content.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            // Wrapped as an unchecked exception so sign and verify need not declare it.
            throw new RuntimeException("获取字节,指定的编码集不对,您目前指定的编码集是:" + charset);
        }
    }

    /**验证签名 
     * @param text 待签名的字符串 
     * @param sign 签名结果 
     * @param key 密钥 
     * @param input_charset 编码格式 
     * @return 签名是否一致 
     */
    private static boolean verify(String text, String sign, String key, String input_charset) {
        // Rebuilds the signature exactly as sign does, so both sides must use the same filtered
        // string and key.
        text = text + key;
        String mysign = DigestUtils.md5Hex(getContentBytes(text, input_charset));
        // MessageDigest.isEqual compares the byte arrays, so case matters: an uppercase hex sign
        // from the gateway would not match. A null sign gives false.
        if (sign != null && MessageDigest.isEqual(mysign.getBytes(StandardCharsets.UTF_8),
                sign.getBytes(StandardCharsets.UTF_8))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 比较支付金额与支付单金额是否一致
     */
    private static boolean sameAmount(String paid, String expected) {
        // A missing amount on either side counts as a mismatch.
        if (paid == null || expected == null) {
            return false;
        }
        try {
            // compareTo ignores scale, so "10.0" against "10.00" gives 0 and matches, where
            // BigDecimal.equals would not.
            return new BigDecimal(paid.trim()).compareTo(new BigDecimal(expected.trim())) == 0;
        } catch (NumberFormatException e) {
            // If either value is not a number, the trimmed strings must be equal, so "abc" matches
            // " abc ".
            return paid.trim().equals(expected.trim());
        }
    }

}
