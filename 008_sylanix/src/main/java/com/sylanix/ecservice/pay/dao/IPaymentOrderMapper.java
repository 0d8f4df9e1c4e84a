/*
 * Declares lookups of payment orders by trade number, out trade number, order pay id or a map of
 * fields, plus an insert and a status update; DomainMapper forwards to each of them.
 */
package com.sylanix.ecservice.pay.dao;

import com.sylanix.ecservice.pay.enity.TPaymentOrder;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("paymentOrderMapper")
public interface IPaymentOrderMapper {
  /**
   * This interface fixes no map keys; they must match whatever the implementation reads.
   */
  TPaymentOrder getPayOrderByInfo(Map<String, String> map);
  TPaymentOrder getPayOrderByTradeNo(String trade_no);
  TPaymentOrder getPayOrderByOutTradeNo(String out_trade_no);
  /**
   * Returns a list, while the next method returns one order for the same kind of key.
   */
  List<TPaymentOrder> getPayOrderByOrderPayId(String orderPayId);
  TPaymentOrder getHavePayOrderByOrderPayId(String orderPayId);
  int insertPayOrder(TPaymentOrder paymentOrder);
  int updatePayOrderStatus(TPaymentOrder paymentOrder);
  
}
