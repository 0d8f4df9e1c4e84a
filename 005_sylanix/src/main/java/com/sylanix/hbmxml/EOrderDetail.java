package com.sylanix.hbmxml;

/**
 * 订单明细（E_ORDER_DETAIL）：OrderDetailDataMapper 与 OrderDetailDataService 的参数类型。
 */
public class EOrderDetail {
}
