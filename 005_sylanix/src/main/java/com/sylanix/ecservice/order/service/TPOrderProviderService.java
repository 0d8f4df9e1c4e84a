/*
 * Validates a third-party order request made of UserInfo, OrderInfo and OrderDetailsInfo, then
 * builds and saves a single order of type ECR901. Each failed check returns at once with a
 * negative RESULT code: -4 for missing input or no cargo found, -18 for a missing amount or deal
 * ID, and -5 through -17 for codes absent from their dictionaries. Splitting that yields several
 * orders returns -15, and splitting that yields none returns -16. Cargo rows come from
 * CartsBizService and are grouped into Orders, sent through LogisticsDataService unless delivery
 * is ECR301, and allocated by calOrder. Each order is then stamped with customer and store fields
 * and handed to TPOrderSaveService, whose result map is merged into the reply.
 */
package com.sylanix.ecservice.order.service;

import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.ecservice.drools.Order;
import com.sylanix.ecservice.drools.Orders;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service("TPOrderProviderService")
public class TPOrderProviderService extends ECBaseBean implements RDPBaseBizService
{

    /**
     * On success RESULT holds the String "1" unless the save result replaces it, while every
     * failure stores an Integer code, so callers reading RESULT must handle both types.
     */
    public Map<String, Object> execute(Map<String, Object> params)
    {
        String orderType = "ECR901";
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("RESULT", "1");
        Map<String, String> userInfo = getMapParam(params, "UserInfo");// 用户的一些信息
        Map<String, String> orderInfo = getMapParam(params, "OrderInfo");// 订单的一些信息
        List<Map<String, String>> orderDetailsInfo = getListParam(params,
                "OrderDetailsInfo");// 订单中商品的信息
        // 传入数据为空
        if (userInfo == null || orderInfo == null || orderDetailsInfo == null)
        {
            map.put("RESULT", -4);
            return map;
        }
        // 交易流水号和订单应付金额不存在
        if (!(orderInfo.get("PAY_AMOUNT") != null
                && !"".equals(orderInfo.get("PAY_AMOUNT").trim())
                && orderInfo.get("DEAL_ID") != null && !"".equals(orderInfo
                .get("DEAL_ID").trim())))
        {
            map.put("RESULT", -18);
            return map;
        }
        // 支付类型不为空，的情况,上述字典项中不包含此字典，异常
        if (userInfo.get("PAY_TYPE") != null
                && !"".equals(userInfo.get("PAY_TYPE").trim())
                && !validateType(userInfo.get("PAY_TYPE"), "ECR2"))
        {
            map.put("RESULT", -5);
            return map;
        }
        // 配送类型不为空，的情况,上述字典项中不包含此字典，异常
        if (userInfo.get("DELIVERY_TYPE") != null
                && !"".equals(userInfo.get("DELIVERY_TYPE").trim())
                && !validateType(userInfo.get("DELIVERY_TYPE"), "ECR3"))
        {
            map.put("RESULT", -6);
            return map;
        }
        // 收货天数类型不为空，的情况,上述字典项中不包含此字典，异常
        if (userInfo.get("RECEIVE_DAYTYPE") != null
                && !"".equals(userInfo.get("RECEIVE_DAYTYPE").trim())
                && !validateType(userInfo.get("RECEIVE_DAYTYPE"), "ECR4"))
        {
            map.put("RESULT", -7);
            return map;
        }
        // 发票类型不为空，的情况,上述字典项中不包含此字典，异常
        if (userInfo.get("INVOICE_TYPE") != null
                && !"".equals(userInfo.get("INVOICE_TYPE").trim())
                && !validateType(userInfo.get("INVOICE_TYPE"), "ECR5"))
        {
            map.put("RESULT", -8);
            return map;
        }
        // 物流类型不为空，的情况,上述字典项中不包含此字典，异常
        if (userInfo.get("LOGISTICS_TYPE") != null
                && !"".equals(userInfo.get("LOGISTICS_TYPE").trim())
                && !validateType(userInfo.get("LOGISTICS_TYPE"), "ECL3"))
        {
            map.put("RESULT", -9);
            return map;
        }
        // 客户端类型不为空，的情况,上述字典项中不包含此字典，异常
        if (userInfo.get("CLIENT_TYPE") != null
                && !"".equals(userInfo.get("CLIENT_TYPE").trim())
                && !validateType(userInfo.get("CLIENT_TYPE"), "ECI1"))
        {
            map.put("RESULT", -11);
            return map;
        }
        // 订单状态不为空，的情况,上述字典项中不包含此字典，异常
        if (orderInfo.get("ORDER_STATUS") != null
                && !"".equals(orderInfo.get("ORDER_STATUS").trim())
                && !validateType(orderInfo.get("ORDER_STATUS"), "ECR1"))
        {
            map.put("RESULT", -12);
            return map;
        }
        // 支付状态不为空，的情况,上述字典项中不包含此字典，异常
        if (orderInfo.get("PAY_STATUS") != null
                && !"".equals(orderInfo.get("PAY_STATUS").trim())
                && !validateType(orderInfo.get("PAY_STATUS"), "ECR8"))
        {
            map.put("RESULT", -13);
            return map;
        }
        // 支付渠道不为空，的情况,上述字典项中不包含此字典，异常
        if (orderInfo.get("PAY_SOURCE") != null
                && !"".equals(orderInfo.get("PAY_SOURCE").trim())
                && !validateType(orderInfo.get("PAY_SOURCE"), "EPA1"))
        {
            map.put("RESULT", -17);
            return map;
        }
        if (orderDetailsInfo != null)
        {
            // 商品信息传入参数集合
            Map<String, Object> mapParam = new HashMap<String, Object>();
            // Asks CartsBizService, through method tpListSel, to turn the requested detail rows
            // into full cargo maps. An empty or null "list" in the answer returns -4.
            mapParam.put("method", "tpListSel");
            mapParam.put("TP_lisCargos", orderDetailsInfo);
            Map<String, Object> mapCargoReturn = null;
            try
            {
                // 调用CartsBizService查询商品信息
                mapCargoReturn = RDPUtil.execBaseBizService("CartsBizService",
                        mapParam);
            } catch (Exception e)
            {
                throw new RuntimeException(e);
            }
            List<Map<String, String>> lisCargo = (List) mapCargoReturn
                    .get("list");
            if (lisCargo == null || lisCargo.size() < 1)
            {
                map.put("RESULT", -4);
                return map;
            }
            Orders orders = new Orders(orderType, null, null);
            for (Map mapCargo : lisCargo)
            {
                // Each cargo is marked chosen (D00002) before Orders.addCargo groups it together
                // with the user info.
                mapCargo.put("IS_CHOSED", "D00002");
                orders.addCargo(mapCargo, userInfo);
            }
            // 订单拆分
            // 根据物流类型，确定装车拆分规则
            String deliveryType = ""; // 配送类型
            // The delivery type of the first grouped order decides the loading rule for the whole
            // Orders object.
            if (orders.getLisOrder() != null
                    && orders.getLisOrder().get(0) != null)
            {
                deliveryType = orders.getLisOrder().get(0)
                        .getDeliveryType();
            }
            // Store delivery (ECR301) skips the logistics rule service. Any other type, including
            // the empty default, sends Orders through LogisticsDataService and continues with the
            // Orders it returns.
            if (!"ECR301".equals(deliveryType))
            {// 若不是店铺物流，则进行装车规则
                try
                {
                    Map<String, Object> logistics_param = new HashMap<String, Object>();
                    logistics_param.put("ORDERS", orders);
                    Map<String, Object> rule_return = RDPUtil
                            .execBaseBizService("LogisticsDataService",
                                    logistics_param);
                    orders = (Orders) rule_return.get("ORDERS");
                } catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            }
            // 订单优惠分摊
            orders.calOrder();
            // Allocation in calOrder runs before the count check. Exactly one order is required:
            // more than one gives -15, and a null or empty list gives -16.
            if (orders != null && orders.getLisOrder() != null
                    && orders.getLisOrder().size() >= 1)
            {
                // 当订单List 大于1时订单生成异常
                if (orders.getLisOrder().size() > 1)
                {
                    map.put("RESULT", -15);
                    return map;
                }
                for (Order order : orders.getLisOrder())
                {
                    // Each order gets a new 32-character UUID and the ECR901 type before it is
                    // saved.
                    order.setId(StringUtil.getUuid32());
                    order.setOrderType(orderType);
                    // Order name example: nickname N and store S give "S-N-" plus the current
                    // date. A nickname that is empty or the literal string "null" drops its part,
                    // giving "S-" plus the date.
                    String customerName = userInfo.get("CustomerNickName");
                    if (StringUtil.isNotEmpty(customerName)
                            && !"null".equals(customerName))
                    {
                        customerName = userInfo.get("CustomerNickName") + "-";
                    } else
                    {
                        customerName = "";
                    }
                    String orderName = customerName + StringUtil.getNowDate();
                    if (StringUtil.isNotEmpty(order.getStoreName()))
                    {
                        orderName = order.getStoreName() + "-" + orderName;
                    }
                    order.getMap().put("ORDER_NAME", orderName);
                    // Copies customer fields from UserInfo's camel-case keys, and store fields
                    // from the order's store, into upper-case order columns.
                    order.setValue("CUSTOMER_NICKNAME",
                            userInfo.get("CustomerNickName"));
                    order.setValue("CUSTOMER_PROVINCE_CODE",
                            userInfo.get("ProvinceCode"));
                    order.setValue("CUSTOMER_CITY_CODE",
                            userInfo.get("CityCode"));
                    order.setValue("CUSTOMER_TYPE",
                            userInfo.get("CustomerType"));
                    order.setValue("CUSTOMER_LEVEL",
                            userInfo.get("CustomerLevel"));
                    order.setValue("CLIENT_TYPE", userInfo.get("ClientType"));

                    order.setValue("STORE_PROVINCE_CODE", order.getStore()
                            .getProvinceCode());
                    order.setValue("STORE_CITY_CODE",
                            order.getStore().getCityCode());
                    order.setValue("STORE_LEVEL",
                            order.getStore().getStoreLevel());
                    order.setValue("STORE_TYPE",
                            order.getStore().getStoreType());
                }
                Map<String, Object> mapOrders = new HashMap<String, Object>();
                mapOrders.put("orders", orders);
                mapOrders.put("userInfo", userInfo);
                mapOrders.put("orderInfo", orderInfo);
                mapOrders.put("orderDetailsInfo", orderDetailsInfo);
                mapOrders.put("COOKIE_VALUE", null);
                // 保存订单
                Map<String, Object> mapSave = RDPUtil.execBaseBizService(
                        "TPOrderSaveService", mapOrders, true);
                // Keys in the save result overwrite the default RESULT and any other entries in
                // the reply.
                map.putAll(mapSave);
                return map;
            } else
            {
                map.put("RESULT", -16);
                return map;
            }
        }
        return map;
    }

    private boolean validateType(String type, String defCode)
    {
        // Returns true only when some dictionary item's "value" equals the code exactly. A blank
        // code, a null dictionary or no match returns false. The match uses the untrimmed code, so
        // a code with a leading space fails even when the bare code exists.
        List<Map<String, String>> lstDict = RDPUtil.getDict(defCode);
        if (lstDict != null)
        {
            for (int i = 0; i < lstDict.size(); i++)
            {
                Map<String, String> dictItem = lstDict.get(i);
                if ("".equals(type.trim()) || !type.equals(dictItem.get("value")))
                {
                    continue;
                } else
                {
                    return true;
                }
            }
            return false;
        } else
        {
            return false;
        }
    }
}
