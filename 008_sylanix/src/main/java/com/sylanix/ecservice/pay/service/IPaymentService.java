package com.sylanix.ecservice.pay.service;

import com.sylanix.ecservice.pay.enity.TPaymentServer;
import com.sylanix.ecservice.pay.enity.request.PaymentRequest;
import com.sylanix.ecservice.pay.enity.request.RefundPaymentRequest;

import java.util.Map;

/**
 * 支付接口
 */
public interface IPaymentService {

    /**
     * 获取支付链接或form表单
     */
    public Map<String, String> getPaymentUrl(PaymentRequest paymentrequest, TPaymentServer paymentServer)
            throws Exception;

    /**
     * 验证完成后返回外部支付号
     */
    public String verifyPaymentReturn(Map<String, Object> paymentResponse, TPaymentServer paymentServer)
            throws Exception;

    /**
     * 验证后返回外部支付号
     */
    public String verifyPaymentNotify(Map<String, Object> paymentResponse, TPaymentServer paymentServer)
            throws Exception;

    /**
     * 退费
     */
    public String getRefundUrl(RefundPaymentRequest refundPaymentRequest, TPaymentServer paymentServer)
            throws Exception;

    /**
     * 退费通知
     */
    public String verifyRefundPaymentNotify(Map<String, Object> paymentResponse, TPaymentServer paymentServer)
            throws Exception;

    /**
     * 订单查询
     */
    public String singleTradeQuery(Map<String, Object> paymentResponse, TPaymentServer paymentServer)
            throws Exception;
}
