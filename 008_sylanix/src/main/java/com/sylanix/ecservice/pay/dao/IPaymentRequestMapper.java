/*
 * Declares the insert of payment requests and one lookup whose parameter is a transaction number,
 * matching the payTransactionNo field of TPaymentRequest.
 */
package com.sylanix.ecservice.pay.dao;

import com.sylanix.ecservice.pay.enity.TPaymentRequest;

import org.springframework.stereotype.Repository;

@Repository("paymentRequestMapper")
public interface IPaymentRequestMapper {
  int insertPayRequest(TPaymentRequest paymentRequest);
  TPaymentRequest getPaymentRequestById(String payTransactionNo);
}
