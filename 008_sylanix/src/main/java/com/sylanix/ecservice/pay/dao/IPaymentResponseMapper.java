/*
 * Declares insert, update and two lookups of payment responses, one by response id and one by
 * transaction number.
 */
package com.sylanix.ecservice.pay.dao;

import com.sylanix.ecservice.pay.enity.TPaymentResponse;

import org.springframework.stereotype.Repository;

@Repository("paymentResponseMapper")
public interface IPaymentResponseMapper {
  int insertPayResponse(TPaymentResponse paymentResponse);
  int updatePayResponse(TPaymentResponse paymentResponse);
  TPaymentResponse getPaymentResponseById(String payResponseId);
  TPaymentResponse getPaymentResponseByTansactionNo(String payTransactionNo);
}
