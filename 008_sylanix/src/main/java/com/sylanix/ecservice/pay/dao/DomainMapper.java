/*
 * Gathers seven payment mapper interfaces behind one Spring service, so callers need a single
 * injected bean for orders, requests, responses, servers, refunds and queries. Autowiring fills
 * each field with a bean of one interface. Each public method passes its argument unchanged to the
 * matching field and returns that call's result as is. The class keeps no state beyond these
 * references and adds no checks or transaction handling of its own, so null arguments, empty lists
 * and exceptions from a delegate reach the caller untouched.
 */
package com.sylanix.ecservice.pay.dao;

import com.sylanix.ecservice.pay.enity.TPaymentOrder;
import com.sylanix.ecservice.pay.enity.TPaymentQuery;
import com.sylanix.ecservice.pay.enity.TPaymentRefundRequest;
import com.sylanix.ecservice.pay.enity.TPaymentRefundResponse;
import com.sylanix.ecservice.pay.enity.TPaymentRequest;
import com.sylanix.ecservice.pay.enity.TPaymentResponse;
import com.sylanix.ecservice.pay.enity.TPaymentServer;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service that implements every interface it also injects, so any method of
 * those seven interfaces can be called on this one bean.
 */
@Service
public class DomainMapper implements IPaymentOrderMapper,IPaymentRequestMapper,IPaymentResponseMapper,IPaymentServerMapper,IPaymentRefundRequestMapper,IPaymentRefundResponseMapper,IPaymentQueryMapper {

  /**
   * The fields are filled by field injection after construction, so a call made before Spring has
   * wired the bean throws NullPointerException.
   */
  @Autowired
  private IPaymentServerMapper         paymentServerMapper;
  @Autowired
  private IPaymentOrderMapper          paymentOrderMapper;
  @Autowired
  private IPaymentRequestMapper        paymentRequestMapper;
  @Autowired
  private IPaymentResponseMapper       paymentResponseMapper;
  @Autowired
  private IPaymentRefundRequestMapper  paymentRefundRequestMapper;
  @Autowired
  private IPaymentRefundResponseMapper paymentRefundResponseMapper;
  @Autowired
  private IPaymentQueryMapper          paymentQueryMapper;
  
  /**
   * The int returned here, like every int in this class, comes straight from the delegate with no
   * check.
   */
  @Override
  public int insertPayRefundResponse(TPaymentRefundResponse refundResponse) {
    return paymentRefundResponseMapper.insertPayRefundResponse(refundResponse);
  }
  
  @Override
  public int insertPayRefundRequest(TPaymentRefundRequest refundRequest) {
    return paymentRefundRequestMapper.insertPayRefundRequest(refundRequest);
  }
  
  /**
   * Returns the delegate's list for the given client type without filtering or copying it.
   */
  @Override
  public List<TPaymentServer> getPayServerList(String clientType) {
    return paymentServerMapper.getPayServerList(clientType);
  }
  
  @Override
  public int insertPayResponse(TPaymentResponse paymentResponse) {
    return paymentResponseMapper.insertPayResponse(paymentResponse);
  }
  
  @Override
  public int updatePayResponse(TPaymentResponse paymentResponse) {
    return paymentResponseMapper.updatePayResponse(paymentResponse);
  }
  
  /**
   * Responses can be found by response id here or by transaction number below, which match the
   * payResponseId and payTransactionNo fields of TPaymentResponse.
   */
  @Override
  public TPaymentResponse getPaymentResponseById(String payResponseId) {
    return paymentResponseMapper.getPaymentResponseById(payResponseId);
  }
  
  @Override
  public TPaymentResponse getPaymentResponseByTansactionNo(String payTransactionNo) {
    return paymentResponseMapper.getPaymentResponseByTansactionNo(payTransactionNo);
  }
  
  @Override
  public int insertPayRequest(TPaymentRequest paymentRequest) {
    return paymentRequestMapper.insertPayRequest(paymentRequest);
  }
  
  /**
   * The map is passed through as is, so its keys must be the ones the delegate reads.
   */
  @Override
  public TPaymentOrder getPayOrderByInfo(Map<String, String> map) {
    return paymentOrderMapper.getPayOrderByInfo(map);
  }
  
  @Override
  public TPaymentOrder getPayOrderByTradeNo(String trade_no) {
    return paymentOrderMapper.getPayOrderByTradeNo(trade_no);
  }
  
  /**
   * Unlike getHavePayOrderByOrderPayId, this lookup returns a list for one order pay id, and that
   * list is returned as received.
   */
  @Override
  public List<TPaymentOrder> getPayOrderByOrderPayId(String orderPayId) {
    List<TPaymentOrder> paymentOrderList = paymentOrderMapper.getPayOrderByOrderPayId(orderPayId);
    return paymentOrderList;
  }
  
  @Override
  public TPaymentOrder getHavePayOrderByOrderPayId(
      String orderPayId) {
    return paymentOrderMapper.getHavePayOrderByOrderPayId(orderPayId);
  }
  
  @Override
  public int insertPayOrder(TPaymentOrder paymentOrder) {
    return paymentOrderMapper.insertPayOrder(paymentOrder);
  }
  
  @Override
  public int updatePayOrderStatus(TPaymentOrder paymentOrder) {
    return paymentOrderMapper.updatePayOrderStatus(paymentOrder);
  }
  
  @Override
  public TPaymentServer getPayServerById(String payServerId) {
    return paymentServerMapper.getPayServerById(payServerId);
  }
  
  @Override
  public int updatePayRefundResponse(
      TPaymentRefundResponse paymentRefundResponse) {
    return paymentRefundResponseMapper.updatePayRefundResponse(paymentRefundResponse);
  }
  
  /**
   * Looks up a refund response by the batchNo field of TPaymentRefundResponse.
   */
  @Override
  public TPaymentRefundResponse getRefundResponseByBatchNo(String batchNo) {
    return paymentRefundResponseMapper.getRefundResponseByBatchNo(batchNo);
  }
  
  @Override
  public int insertPayQuery(TPaymentQuery paymentQuery) {
    return paymentQueryMapper.insertPayQuery(paymentQuery);
  }
  
  @Override
  public TPaymentQuery getPaymentQueryByOutTradeNo(String outTradeNo) {
    return paymentQueryMapper.getPaymentQueryByOutTradeNo(outTradeNo);
  }
  
  @Override
  public int updatePayQuery(TPaymentQuery paymentQuery) {
    return paymentQueryMapper.updatePayQuery(paymentQuery);
  }
  
  /**
   * This is the third lookup that returns a single order, beside getPayOrderByTradeNo and
   * getPayOrderByInfo.
   */
  @Override
  public TPaymentOrder getPayOrderByOutTradeNo(String out_trade_no) {
    return paymentOrderMapper.getPayOrderByOutTradeNo(out_trade_no);
  }

  /**
   * Passes a transaction number, unchanged, to the delegate's id lookup.
   */
  @Override
  public TPaymentRequest getPaymentRequestById(String payTransactionNo) {
    return paymentRequestMapper.getPaymentRequestById(payTransactionNo);
  }
}
