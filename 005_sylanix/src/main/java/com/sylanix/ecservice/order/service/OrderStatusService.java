/*
 * Applies one order lifecycle step, chosen by the "method" parameter, to the order named by
 * ORDER_ID. Most steps put a time, status or flag into a map and pass it to
 * OrderDataService.updateOrderStatus. Some steps read the order first: delayReceive checks a
 * configured extension limit, and the two delete steps check payment state. orderCancel also
 * cancels the delivery application and refunds local-account payments through services called by
 * RDPUtil.execBaseBizService. orderSend works out the automatic receive date from the store's
 * receive days using the two private helpers, and each call runs in one Spring transaction that
 * rolls back on any Exception.
 */
package com.sylanix.ecservice.order.service;

import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 订单状态服务类 根据方法名，进行各种小的投递过程
 *
 */
@Service("OrderStatusService")
@Transactional(rollbackFor = Exception.class)
public class OrderStatusService extends ECBaseBean implements RDPBaseBizService {
    private static final Logger LOG = Logger.getLogger(OrderStatusService.class);

    /**
     * Used by every branch below to read and update order, payment and store records.
     */
    @Autowired
    private OrderDataService orderDataService;

    /**
     * Returns RESULT "1" unless the order ID is blank or the delay limit is reached; those two
     * cases set RESULT "-1" with an EXCEPTION message. A method value that matches no branch
     * changes nothing and still returns "1". Other failures inside a branch propagate as
     * exceptions rather than as result codes.
     */
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> execute(Map<String, Object> params) {
        Map<String, Object> mapReturn = new HashMap<String, Object>();
        mapReturn.put("RESULT", "1");

        String orderId = (String) params.get("ORDER_ID");
        String method = (String) params.get("method");

        if (StringUtil.isEmpty(orderId)) {
            mapReturn.put("RESULT", "-1");
            mapReturn.put("EXCEPTION", "Order No is not exist!");
            return mapReturn;
        }
        // Every branch builds on this map, so ORDER_ID is always the key of the update and each
        // branch adds only the columns it changes.
        Map<String, String> orderParams = new HashMap<String, String>();
        orderParams.put("ORDER_ID", orderId);

        // 订单提交
        if ("orderSubmit".equals(method)) { // 添加订单
            orderParams.put("ORDER_SUBMIT_TIME", StringUtil.getNowTime());
            orderDataService.updateOrderStatus(orderParams);
        }
        // 订单配货
        else if ("orderConfirm".equals(method)) { // 订单配货
            orderParams.put("ORDER_CONFIRM_USER", (String) params.get("ORDER_CONFIRM_USER"));
            orderParams.put("ORDER_CONFIRM_TIME", StringUtil.getNowTime());
            orderDataService.updateOrderStatus(orderParams);
        }
        // 订单发运
        else if ("orderSend".equals(method)) { // 订单发运
            orderParams.put("ORDER_SEND_TIME", StringUtil.getNowTime());
            orderParams.put("SEND_STATUS", (String) params.get("SEND_STATUS"));
            // Must come after ORDER_ID is put into the map, because the store lookup in
            // qryStoreReceiveDays is made with this same map.
            orderParams.put("ORDER_AUTO_RECEIVE_DATE", calcuteDefaultReceiveDays(orderParams));
            orderDataService.updateOrderStatus(orderParams);
        }
        // 延长收货
        else if ("delayReceive".equals(method)) { // 延长收货
            // 可延长次数
            String delayTimeLimit = RDPUtil.getSysConfig("ec.order.receive.delay.times");
            // 获取订单信息
            Map<String, String> orderInfoMap = orderDataService.getOrderInfo(orderId);
            LOG.debug(new StringBuilder("延长收货分支流程：根据订单ID查询订单信息，参数ORDER_ID：").append(orderId).append(" ， 返回：").append(orderInfoMap).toString());
            // A missing or empty extension count is treated as zero extensions used.
            String usedDelayTime = orderInfoMap.get("ORDER_AUTO_RECEIVE_TIMES");
            if (StringUtils.isEmpty(usedDelayTime)) {
                usedDelayTime = "0";
            }
            // Rejects when the configured limit is not above the count already used. With limit
            // "3", used "0" passes and is stored as 1, while used "3" returns RESULT -1. A missing
            // or non-numeric config value makes parseInt throw.
            if (Integer.parseInt(delayTimeLimit) <= Integer.parseInt(usedDelayTime)) { // 延长次数已超限
                LOG.debug(new StringBuilder("延长收货分支流程：延长次数已超限，这里直接返回。可使用次数：").append(delayTimeLimit).append(" ， 已使用次数：").append(usedDelayTime).toString());
                mapReturn.put("RESULT", "-1");
                mapReturn.put("EXCEPTION", "订单延长次数已超限。");
                return mapReturn;
            } else {
                LOG.debug(new StringBuilder("延长收货分支流程：延长次数未超限。可使用次数：").append(delayTimeLimit).append(" ， 已使用次数：").append(usedDelayTime).toString());
                // 延长的天数，存在配置表里
                String delayDay = RDPUtil.getSysConfig("ec.order.receive.delay.day");
                // 转为时间
                Date currentReceiveDate = StringUtil.getTime(orderInfoMap.get("ORDER_AUTO_RECEIVE_DATE"));
                // The new date comes from the stored auto-receive date rather than from today, so
                // repeated extensions build on the previous deadline.
                Date delayReceiveDate = StringUtil.getDate(currentReceiveDate, delayDay);
                // 设置到更新参数MAP
                orderParams.put("ORDER_AUTO_RECEIVE_DATE", StringUtil.getTime(delayReceiveDate));
                // 更新次数 ，加1
                Integer newDelayTime = Integer.parseInt(usedDelayTime) + 1;
                // 设置到更新参数MAP
                orderParams.put("ORDER_AUTO_RECEIVE_TIMES", newDelayTime + "");
                // 调用更新
                orderDataService.updateOrderStatus(orderParams);
            }
        }
        // 收货确认
        else if ("orderReceipt".equals(method)) { // 收货确认
            orderParams.put("ORDER_RECEIPT_TIME", StringUtil.getNowTime());
            orderDataService.updateOrderStatus(orderParams);
        }
        // 评论
        else if ("orderAppraise".equals(method)) { // 评论
            orderParams.put("ORDER_APPRAISE_TIME", StringUtil.getNowTime());
            orderDataService.updateOrderStatus(orderParams);
        }
        // 订单异常
        else if ("orderException".equals(method)) { // 订单异常
            // Only the status code changes in this step; no timestamp is recorded.
            orderParams.put("ORDER_STATUS", "ECR105");
            orderDataService.updateOrderStatus(orderParams);
        }
        // 订单取消，本地帐号退还，发货单取消
        else if ("orderCancel".equals(method)) { // 订单取消
            // The delivery application is cancelled before any refund, and a checked exception
            // from the call is wrapped so that it propagates as unchecked.
            try {
                // 发货申请单取消
                Map<String, Object> deliveryMap = new HashMap<String, Object>();
                deliveryMap.put("ORDER_ID", orderId);
                RDPUtil.execBaseBizService("DeliveryApplyBizService", "updateDeliveryApply", deliveryMap);

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // 如果是 已经支付，需要账户退款,本地帐号退还
            orderParams.put("ORDER_STATUS", "ECR102");
            // Only rows with PAY_STATUS ECR802 and PAY_TYPE ECR203 are refunded and other rows are
            // skipped; a null or empty list goes straight to the status update.
            List<Map<String, String>> orderPayList = orderDataService.getOrderPayList(orderId);
            if (orderPayList != null && orderPayList.size() > 0) {
                for (Map<String, String> orderPay : orderPayList) {
                    if ("ECR802".equals(orderPay.get("PAY_STATUS")) && "ECR203".equals(orderPay.get("PAY_TYPE"))) {
                        // 用户账户类型
                        String accountType = orderPay.get("ACCOUNT_TYPE");
                        // 开始退款
                        Map<String, Object> mapLocalPay = new HashMap<String, Object>();
                        // Copies every payment column into the refund request, then overrides
                        // BIZ_TYPE, BIZ_ID and the amount and description fields.
                        mapLocalPay.putAll(orderPay);
                        mapLocalPay.put("BIZ_TYPE", "订单支付");
                        mapLocalPay.put("BIZ_ID", orderPay.get("ORDER_PAY_ID")); // 支付流水号
                        if (StringUtil.isEmpty(accountType)) {
                            // A blank account type falls back to ECC601, so the per-type ratio key
                            // below can still be built.
                            accountType = "ECC601";
                        }
                        String accoutPer = RDPUtil.getSysConfig("ec.accountper." + accountType);
                        // A missing or unparsable ratio defaults to 1.0, which refunds the full
                        // paid amount. An absent PAY_AMOUNT becomes the string "null" and so
                        // defaults to 0.0.
                        double dAccountPer = StringUtil.toDouble(accoutPer, 1.0);
                        double dPayAmount = StringUtil.toDouble(
                                "" + orderPay.get("PAY_AMOUNT"), 0.0);
                        double dAccountAmount = dAccountPer * dPayAmount;
                        // The 0.001 is added before two-decimal formatting, so a floating-point
                        // result such as 9.98999… reaches 9.99099… and comes out as 9.99.
                        String strAccountAmount = StringUtil.toDoubleNoE(
                                dAccountAmount + 0.001, 2);
                        mapLocalPay.put("DEAL_AMOUNT", strAccountAmount);
                        mapLocalPay.put("DEAL_DESC", new StringBuilder("订单号：")
                                .append(orderPay.get("ORDER_NO"))
                                .append("本地帐号退还").toString());
                        mapLocalPay.put("CUSTOMER_ID", orderPay.get("CUSTOMER_ID"));
                        RDPUtil.execBaseBizService("AccountPayService",
                                "refund", mapLocalPay);

                    }
                }
            }

            // ECR102 is written only after the delivery cancel and all refunds have run, so an
            // exception in any of them leaves this update unmade.
            orderDataService.updateOrderStatus(orderParams);
        }
        // 删除
        else if ("userDelete".equals(method)) { // 删除订单
            // 如果是用户，判断订单是否已经支付,是否已经签收
            Map<String, String> orderInfoMap = orderDataService.getOrderInfo(orderId);
            // If the order is not found, the check is skipped and the delete flag is still
            // written.
            if (orderInfoMap != null && orderInfoMap.size() > 0) {
                String payStatus = orderInfoMap.get("PAY_STATUS");
                String order_receipt_time = orderInfoMap.get("ORDER_RECEIPT_TIME");
                // Soft delete (ECRE02) is refused only for an order that is paid (ECR802) but has
                // no receipt time. Unpaid orders and received orders both pass.
                if (("ECR802".equals(payStatus)) && (StringUtil.isEmpty(order_receipt_time))) {
                    RDPUtil.exception("order has been paid and do not receive order !");
                }
            }
            orderParams.put("USER_DELETE", "ECRE02");
            orderDataService.updateOrderStatus(orderParams);
        }
        // 永久删除
        else if ("userDeleteForever".equals(method)) { // 永久删除订单
            // 如果是用户，判断订单是否已经支付
            Map<String, String> orderInfoMap = orderDataService.getOrderInfo(orderId);
            if (orderInfoMap != null && orderInfoMap.size() > 0) {
                String payStatus = orderInfoMap.get("PAY_STATUS");
                // Permanent delete (ECRE03) is refused for any paid order, received or not, which
                // is stricter than the soft delete above.
                if ("ECR802".equals(payStatus)) {
                    RDPUtil.exception("order has been paid !");
                }
            }
            orderParams.put("USER_DELETE", "ECRE03");
            orderDataService.updateOrderStatus(orderParams);
        } else if ("inPostSale".equals(method)) { // 订单售后开始
            orderParams.put("POSTSAlE_STATUS", "PS0301");
            orderDataService.updateOrderStatus(orderParams);
        } else if ("outPostSale".equals(method)) { // 订单售后结束
            orderParams.put("POSTSAlE_STATUS", "PS0302");
            orderDataService.updateOrderStatus(orderParams);
        } else if ("modifyOrderDetail".equals(method)) { // 修改订单明细和新建订单明细
            // Both lists are optional. Existing detail rows are modified before new ones are
            // inserted, and this branch makes no order status update.
            List<Map<String, String>> modifyOrderList = (List<Map<String, String>>) params
                    .get("modifyOrderList");// 修改订单明细参数
            List<Map<String, String>> createOrderList = (List<Map<String, String>>) params
                    .get("createOrderList");// 新建订单明细参数
            if (modifyOrderList != null && modifyOrderList.size() > 0) {
                for (Map<String, String> modifyOrder : modifyOrderList) {
                    orderDataService.modifyOrderDetail(modifyOrder);// 修改订单明细
                }
            }
            if (createOrderList != null && createOrderList.size() > 0) {
                for (Map<String, String> createOrder : createOrderList) {
                    orderDataService.insertOrderDetail(createOrder);// 新建订单明细
                }
            }
        }
        return mapReturn;
    }


    /**
     * 计算默认收货日期
     *
     * @param orderParams
     * @return
     */
    private String calcuteDefaultReceiveDays(Map<String, String> orderParams) {
        // Passes the current date and the store's day count to StringUtil.getDate. With
        // AUTO_RECEIVE_DAY "10", the result is built from now and "10", then returned as a
        // date-time string that orderSend stores as ORDER_AUTO_RECEIVE_DATE.
        String defaultReceiveDay = qryStoreReceiveDays(orderParams);
        Date defaultReceiveDate = StringUtil.getDate(new Date(), defaultReceiveDay);
        return StringUtil.dateTimeToStr(defaultReceiveDate);
    }

    /**
     * 获取 店铺收货天数，默认7天
     *
     * @param orderParams
     * @return
     */
    private String qryStoreReceiveDays(Map<String, String> orderParams) {
        LOG.debug(new StringBuilder("根据订单ID查询店铺默认收货天数，入参：").append(orderParams).toString());
        Map<String, String> storeInfoMap = orderDataService.getStoreInfoByOrder(orderParams);
        LOG.debug(new StringBuilder("根据订单ID查询店铺默认收货天数，入参：").append(orderParams).append("，店铺信息：").append(storeInfoMap).toString());
        // Returns "7" both when no store is found for the order and when its AUTO_RECEIVE_DAY is
        // empty. Any non-empty value is returned without further checks.
        if (storeInfoMap == null) {
            return "7";
        }
        if (StringUtils.isEmpty( storeInfoMap.get("AUTO_RECEIVE_DAY"))) {
            return "7";
        }
        return storeInfoMap.get("AUTO_RECEIVE_DAY");
    }
    
}
