/*
 * Runs one payment operation chosen by the "method" entry of params: pay, payReturn, payNotify,
 * refund, refundNotify, payServerList or singleQuery. Every branch except payServerList follows
 * the same steps. It loads a TPaymentServer through PaymentDataService, asks PaymentFactory for
 * the IPaymentService that matches that server's platform and client type, and hands the request
 * or callback parameters to it. The reply map starts with RESULT "1". Error paths write "-1" and
 * then throw an RDPRuntimeException, so a returned map always means the branch finished.
 */
package com.sylanix.ecservice.pay.service;

import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.ecservice.common.base.ECCustomerBean;
import com.sylanix.ecservice.common.entity.CustomerInfo;
import com.sylanix.ecservice.common.entity.ECConstant;
import com.sylanix.ecservice.pay.constants.PaymentConstant;
import com.sylanix.ecservice.pay.dao.DomainMapper;
import com.sylanix.ecservice.pay.enity.TPaymentServer;
import com.sylanix.ecservice.pay.enity.request.PaymentRequest;
import com.sylanix.ecservice.pay.enity.request.RefundPaymentRequest;
import com.sylanix.rdp.common.exception.RDPRuntimeException;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.JSONUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("PaymentBizService")
public class PaymentBizService extends ECBaseBean implements RDPBaseBizService {

    /**
     * Picks the platform-specific IPaymentService for a loaded server record; it returns null when
     * no implementation matches.
     */
    @Autowired
    PaymentFactory paymentFactory;

    /**
     * Source of server records; reads go through its cache before the database.
     */
    @Autowired
    private PaymentDataService paymentDataService;

    /**
     * Used directly only by the payServerList branch; every other branch reads servers through
     * paymentDataService.
     */
    @Autowired
    private DomainMapper mapper;

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public Map<String, Object> execute(Map<String, Object> params) {

        IPaymentService paymentService = null;

        String operate = (String) params.get("method");

        Map<String, Object> mapReturn = new HashMap<String, Object>();

        // Success is the default; only error paths replace it, and they do so just before
        // throwing.
        mapReturn.put("RESULT", "1");

        if ("pay".equals(operate)) {//支付

            String orderPayId = (String) params.get("ORDER_PAY_ID");

            String orderId = (String) params.get("ORDER_ID");

            String orderNo = (String) params.get("ORDER_NO");

            String bankCode = (String) params.get("PAY_BANKCODE");

            String payServerId = (String) params.get("PAY_SERVER_ID");

            String clientIp = (String) params.get("CLIENT_IP");

            String tradeType = (String) params.get("TRADE_TYPE");

            String target = (String) params.get("TARGET");

            String otherParamsStr = (String)params.get("PARAMS");

            // PARAMS arrives as a JSON string and goes to the provider unchanged, as a string map,
            // through setParams.
            Map<String, String> otherParams = JSONUtil.json2Map(otherParamsStr);

            // Only the exact value "_blank" is kept; null, empty or any other value such as "_top"
            // becomes "_self".
            if(StringUtil.isNotEmpty(target) && "_blank".equals(target)){
                target = "_blank";
            } else {
                target = "_self";
            }

            String openId = "";

            // A JSAPI trade needs the payer's openId. It comes from OPEN_ID if present, otherwise
            // from the customer token in the session cache keyed by COOKIE_VALUE.
            if ("JSAPI".equals(StringUtil.safeTrim(tradeType))) {

                openId = (String) params.get("OPEN_ID");

                if (StringUtil.isEmpty(openId)) {

                    String cookieValue = (String) params.get("COOKIE_VALUE");

                    CustomerInfo customerInfo = ECCustomerBean.getCustomerCache(cookieValue);

                    if (customerInfo == null || StringUtil.isEmpty(customerInfo.getCustomerId())) {
                        RDPUtil.exception("customer is not login");//用户未登陆
                    }

                    openId = customerInfo.getCustomerToken();

                }

                // Still needed after the cache lookup, because a logged-in customer whose token is
                // empty also ends up with an empty openId.
                if (StringUtil.isEmpty(openId)) {
                    RDPUtil.exception("customer openid is empty");//用户openid为空
                }

            }

            TPaymentServer paymentServer = null;//支付方式

            // Any lookup exception is replaced by a fixed message, so the underlying cause is not
            // passed on.
            try {
                paymentServer = paymentDataService.getPaymentServer(payServerId);
            } catch (Exception e1) {
                RDPUtil.exception("Pay Server not exist!");//支付设定不存在
            }

            // Example: with ec.baseurl "/shop", web_No "w1" and server number "P1", the slash is
            // added and the URLs become /shop/w1/P1/Pay-Notify.htm and /shop/w1/P1/Pay-Return.htm.
            String baseURL = RDPUtil.getSysConfig("ec.baseurl");

            String webNo = (String) params.get("web_No");

            if (!baseURL.endsWith("/")) {
                baseURL += "/";
            }

            baseURL += webNo;

            baseURL += "/";

            String notify_url = baseURL + paymentServer.getPayServerNo()
                    + "/Pay-Notify.htm";

            String return_url = baseURL + paymentServer.getPayServerNo()
                    + "/Pay-Return.htm";

            // PAY_AMOUNT may be a number or a string; concatenating with "" turns either into
            // text, and a missing amount becomes the text "null".
            String payfee = params.get("PAY_AMOUNT") + "";

            String ordername = (String) params.get("ORDER_NAME");

            // These checks run after the server lookup and URL building, so an empty payServerId
            // first reaches getPaymentServer.
            if (StringUtil.isEmpty(orderId)) {
                RDPUtil.exception("Order Id not exist!");//订单id不存在
            }

            if (StringUtil.isEmpty(payServerId)) {
                RDPUtil.exception("Pay Server Id not exist!");//支付方式id不存在
            }

            // An amount that parses to zero or below, or that falls back to the default 0, is
            // rejected; "0.00" fails and "0.01" passes.
            if (StringUtil.toDouble(payfee, 0) <= 0) {
                RDPUtil.exception("pay fee is not correct!");//支付金额金额不正确
            }

            // The same server record decides which implementation builds the request; an
            // unsupported platform and client type pair yields null.
            paymentService = paymentFactory.getPaymentService(paymentServer.getPlatform(), paymentServer.getClientType());

            if (paymentService == null) {
                mapReturn.put("RESULT", "-1");
                throw new RDPRuntimeException("Can't find match Payment Service");//未找到合适的支付类
            }

            Map<String, String> payInfo = new HashMap<String, String>();

            PaymentRequest paymentrequest = new PaymentRequest();

            paymentrequest.setOrderId(orderId);

            paymentrequest.setOrderNo(orderNo);

            paymentrequest.setOrderName(ordername);

            paymentrequest.setPayFee(payfee);

            // Every order paid through this branch gets the EPA401 pay order type.
            paymentrequest.setPayOrderType(PaymentConstant.PayOrderType.toObject("EPA401"));

            paymentrequest.setReturnUrl(return_url);

            paymentrequest.setNotifyUrl(notify_url);

            paymentrequest.setBankCode(bankCode);

            paymentrequest.setOrderPayId(orderPayId);

            paymentrequest.setTradeType(tradeType);

            paymentrequest.setTradeType(tradeType);

            paymentrequest.setClientIp(clientIp);

            paymentrequest.setOpenId(openId);

            paymentrequest.setTarget(target);

            paymentrequest.setParams(otherParams);

            // Provider exceptions are rewrapped with only their message, which drops the original
            // type and stack.
            try {
                payInfo = paymentService.getPaymentUrl(paymentrequest, paymentServer);
            } catch (Exception e) {
                mapReturn.put("RESULT", "-1");
                throw new RDPRuntimeException(e.getMessage());
            }

            // url and payConfig are always written, even when the provider left them null;
            // formData is copied only when present.
            mapReturn.put("url", payInfo.get("url"));

            mapReturn.put("ORDER_ID", orderId);

            mapReturn.put("ORDER_PAY_ID", orderPayId);

            mapReturn.put("PAY_PLATFORM", paymentServer.getPlatform());

            mapReturn.put("payConfig", payInfo.get("payConfig"));

            if (payInfo.get("formData") != null) {
                mapReturn.put("formData", payInfo.get("formData"));
            }

        } else if ("payReturn".equals(operate)) {//支付返回

            // Handles the provider's browser return. verifyPaymentReturn checks the returned
            // fields and yields the order payment id, and reaching PAY_RESULT SUCCESS means no
            // check threw.
            String payServerId = (String) params.get("PAY_SERVER_ID");

            TPaymentServer paymentServer = null;

            try {
                paymentServer = paymentDataService.getPaymentServer(payServerId);
            } catch (Exception e1) {
                mapReturn.put("RESULT", "-1");
                throw new RDPRuntimeException(e1.getMessage());
            }

            paymentService = paymentFactory.getPaymentService(paymentServer.getPlatform(), paymentServer.getClientType());

            if (paymentService == null) {
                mapReturn.put("RESULT", "-1");
                throw new RDPRuntimeException("Can't find match Payment Service");
            }

            String orderPayId = "";

            try {
                orderPayId = paymentService.verifyPaymentReturn(params, paymentServer);
                mapReturn.put("ORDER_PAY_ID", orderPayId);
            } catch (Exception e) {
                mapReturn.put("RESULT", "-1");
                throw new RDPRuntimeException(e.getMessage());
            }

            mapReturn.put("PAY_RESULT", "SUCCESS");

        } else if ("payNotify".equals(operate)) {//支付完成


            // Same shape as payReturn but for the server-to-server notification, checked by
            // verifyPaymentNotify instead.
            String payServerId = (String) params.get("PAY_SERVER_ID");

            TPaymentServer paymentServer = null;

            try {
                paymentServer = paymentDataService.getPaymentServer(payServerId);
            } catch (Exception e1) {
                mapReturn.put("RESULT", "-1");
                throw new RDPRuntimeException(e1.getMessage());
            }

            paymentService = paymentFactory.getPaymentService(paymentServer.getPlatform(), paymentServer.getClientType());

            if (paymentService == null) {
                mapReturn.put("RESULT", "-1");
                throw new RDPRuntimeException("Can't find match Payment Service");
            }

            String orderPayId = "";

            try {
                orderPayId = paymentService.verifyPaymentNotify(params, paymentServer);
                mapReturn.put("ORDER_PAY_ID", orderPayId);
            } catch (Exception e) {
                mapReturn.put("RESULT", "-1");
                throw new RDPRuntimeException(e.getMessage());
            }

            mapReturn.put("PAY_RESULT", "SUCCESS");

        } else if ("refund".equals(operate)) {//退款


            String url = "";

            String payServerId = (String) params.get("PAY_SERVER_ID");

            String orderPayId = (String) params.get("ORDER_PAY_ID");

            String refundReason = (String) params.get("REFUND_REASON");

            String refundFee = (String) params.get("REFUND_FEE");

            // Unlike pay, the refund branch validates its inputs before looking up the server.
            if (StringUtil.isEmpty(orderPayId)) {
                RDPUtil.exception("Order Pay Id not exist!");//订单支付id不存在
            }

            if (StringUtil.isEmpty(payServerId)) {
                RDPUtil.exception("Pay Server Id not exist!");//支付方式id不存在
            }

            // REFUND_FEE must be a string here; it is cast directly, and a value that parses to
            // zero or below is rejected.
            if (StringUtil.toDouble(refundFee, 0) <= 0) {
                RDPUtil.exception("Refund fee is not correct!");//退款金额金额不正确
            }

            TPaymentServer paymentServer = null;

            try {

                paymentServer = paymentDataService.getPaymentServer(payServerId);

                // For platform EPA101, the first active, undeleted ECI1WEB server from
                // E_PAY_SERVER replaces the requested one, so its server number and settings drive
                // the refund. If the query gives no id, the original record stays.
                if ("EPA101".equals(paymentServer.getPlatform())) {

                    String queryPayAli = "SELECT PAY_SERVER_ID FROM E_PAY_SERVER WHERE PAY_PLATFORM='EPA101' AND CLIENT_TYPE='ECI1WEB' AND IS_DELETE='0' AND IS_USED='D00002'";

                    String refundPayServerId = (String) RDPUtil.queryRowData(queryPayAli).get("PAY_SERVER_ID");

                    if (StringUtil.isNotEmpty(refundPayServerId)) {
                        paymentServer = paymentDataService.getPaymentServer(refundPayServerId);
                    }

                }

            } catch (Exception e1) {
                RDPUtil.exception("Pay Server not exist!");//支付方式设定不存在
            }

            // Unlike the pay URLs, the refund notify URL has no web_No segment: "/shop" and "P1"
            // give /shop/P1/Pay-RefundNotify.htm.
            String baseURL = RDPUtil.getSysConfig("ec.baseurl");

            if (!baseURL.endsWith("/")) {
                baseURL += "/";
            }

            String notify_url = baseURL + paymentServer.getPayServerNo()
                    + "/Pay-RefundNotify.htm";

            paymentService = paymentFactory.getPaymentService(paymentServer.getPlatform(), paymentServer.getClientType());

            if (paymentService == null) {
                mapReturn.put("RESULT", "-1");
                throw new RDPRuntimeException("Can't find match Payment Service");//未找到合适的支付类
            }

            RefundPaymentRequest refundPaymentRequest = new RefundPaymentRequest();

            refundPaymentRequest.setNotifyUrl(notify_url);

            refundPaymentRequest.setOrderPayId(orderPayId);

            refundPaymentRequest.setRefundReason(refundReason);

            refundPaymentRequest.setRefundFee(refundFee);

            try {
                // The provider returns a single URL string here, not the map that getPaymentUrl
                // returns.
                url = paymentService.getRefundUrl(refundPaymentRequest, paymentServer);
            } catch (Exception e) {
                mapReturn.put("RESULT", "-1");
                throw new RDPRuntimeException(e.getMessage());
            }

            mapReturn.put("url", url);

        } else if ("refundNotify".equals(operate)) {//支付退款完成

            // Repeats the EPA101 substitution from the refund branch, so the notification is
            // checked against the same server record that was used to start the refund.
            String payServerId = (String) params.get("PAY_SERVER_ID");

            TPaymentServer paymentServer = null;

            try {

                paymentServer = paymentDataService.getPaymentServer(payServerId);

                if ("EPA101".equals(paymentServer.getPlatform())) {

                    String queryPayAli = "SELECT PAY_SERVER_ID FROM E_PAY_SERVER WHERE PAY_PLATFORM='EPA101' AND CLIENT_TYPE='ECI1WEB' AND IS_DELETE='0' AND IS_USED='D00002'";

                    String refundPayServerId = (String) RDPUtil.queryRowData(queryPayAli).get("PAY_SERVER_ID");

                    if (StringUtil.isNotEmpty(refundPayServerId)) {
                        paymentServer = paymentDataService.getPaymentServer(refundPayServerId);
                    }

                }


            } catch (Exception e1) {
                mapReturn.put("RESULT", "-1");
                throw new RDPRuntimeException(e1.getMessage());
            }

            paymentService = paymentFactory.getPaymentService(paymentServer.getPlatform(), paymentServer.getClientType());

            if (paymentService == null) {
                mapReturn.put("RESULT", "-1");
                throw new RDPRuntimeException("Can't find match Payment Service");
            }

            // On success this branch adds only ORDER_PAY_ID and no PAY_RESULT.
            String orderPayId = "";

            try {
                orderPayId = paymentService.verifyRefundPaymentNotify(params, paymentServer);
                mapReturn.put("ORDER_PAY_ID", orderPayId);
            } catch (Exception e) {
                mapReturn.put("RESULT", "-1");
                throw new RDPRuntimeException(e.getMessage());
            }

        } else if ("payServerList".equals(operate)) {//取得支付方式列表

            String clientType = (String) params.get("CLIENT_TYPE");

            // When no client type is given, the list falls back to the WEB client type.
            if (StringUtil.isEmpty(clientType)) {
                clientType = ECConstant.ClientType.WEB.value;
            }

            List<TPaymentServer> paymentServers = mapper.getPayServerList(clientType);

            mapReturn.put("valueList", paymentServers);

        } else if ("singleQuery".equals(operate)) {//查询单笔订单

            // Looks up one trade with the provider and, when it reports an order payment id, marks
            // the order paid through OrderPayService.
            String payServerId = (String) params.get("PAY_SERVER_ID");

            TPaymentServer paymentServer = null;//支付服务

            try {
                paymentServer = paymentDataService.getPaymentServer(payServerId);
            } catch (Exception e1) {
                mapReturn.put("RESULT", "-1");
                throw new RDPRuntimeException(e1.getMessage());
            }

            paymentService = paymentFactory.getPaymentService(paymentServer.getPlatform(), paymentServer.getClientType());

            if (paymentService == null) {
                mapReturn.put("RESULT", "-1");
                throw new RDPRuntimeException("Can't find match Payment Service");
            }

            String resultJson = "";

            try {

                // A non-empty order payment id from the query triggers the OrderPayService
                // "notify" operation. Errors from that call make the query itself
                // fail.
                String orderPayId = paymentService.singleTradeQuery(params, paymentServer);

                if (StringUtil.isNotEmpty(orderPayId)) {
                    try {

                        Map<String, Object> mapNotify = new HashMap<String, Object>();
                        mapNotify.put("ORDER_PAY_ID", orderPayId);

                        RDPUtil.execBaseBizService("OrderPayService", "notify", mapNotify);

                    } catch (Exception e) {
                        // failures of the order notify are passed on
                        throw new RDPRuntimeException(e.getMessage());
                    }

                }

            } catch (Exception e) {
                mapReturn.put("RESULT", "-1");
                throw new RDPRuntimeException(e.getMessage());
            }

            mapReturn.put("RESULT_JSON", resultJson);

        }
        return mapReturn;
    }

}
