/*
 * Declares data access for payment accounting. Every input and most results are untyped maps:
 * wechat and union info lists, pay bill temp rows, account and detail rows, pay diff details and
 * order status. Unlike the other mapper interfaces in this package, DomainMapper neither
 * implements it nor delegates to it.
 */
package com.sylanix.ecservice.pay.dao;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("paymentAccountMapper")
public interface IPaymentAccountMapper {
  List<Map<String, String>> getWechatInfoList(Map<String, Object> param);
  Map<String, String> getPayOrderByOutTradeNo(Map<String, Object> param);
  int savePayBillTempInfo(Map<String, String> param);
  int deletePayBillTempInfo(Map<String, String> param);
  int savePayBillInfoFromTemp(Map<String, String> param);
  List<Map<String, String>> getPayBillTempInfoList(Map<String, Object> param);
  int savePayAccountInfo(Map<String, String> param);
  int saveAccountDetailInfo(Map<String, String> param);
  int updatePayDiffDetail(Map<String, Object> param);
  int updateAccountInfo(Map<String, Object> param);
  Map<String, Object> statisticsHandleBySerialNo(Map<String, Object> param);
  List<Map<String, String>> getPayOrderList(Map<String, Object> param);
  int updatePayOrderStatus(Map<String, Object> param);
  List<Map<String, String>> getUnionInfoList(Map<String, Object> param);
  
}
