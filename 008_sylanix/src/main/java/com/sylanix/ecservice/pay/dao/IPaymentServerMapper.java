/*
 * Declares reads of payment server entries: every entry for a client type, or one entry by id.
 */
package com.sylanix.ecservice.pay.dao;

import com.sylanix.ecservice.pay.enity.TPaymentServer;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository("paymentServerMapper")
public interface IPaymentServerMapper {
  List<TPaymentServer> getPayServerList(String clientType);
  TPaymentServer getPayServerById(String payServerId);
}
