/*
 * Declares insert, update and an out-trade-number lookup for payment query records held in
 * TPaymentQuery.
 */
package com.sylanix.ecservice.pay.dao;

import com.sylanix.ecservice.pay.enity.TPaymentQuery;

import org.springframework.stereotype.Repository;

@Repository("paymentQueryMapper")
public interface IPaymentQueryMapper {
  int insertPayQuery(TPaymentQuery paymentQuery);
  TPaymentQuery getPaymentQueryByOutTradeNo(String outTradeNo);
  int updatePayQuery(TPaymentQuery paymentQuery);
}
