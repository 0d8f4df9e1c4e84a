/*
 * Data access for cash vouchers, registered as the bean cashVoucheMapper. It reads a voucher, its
 * scope rows and a customer's vouchers, inserts a voucher issued to a customer and records a
 * voucher's use, with rows passed as column-name maps.
 */
package com.sylanix.ecservice.cashvouche.dao;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("cashVoucheMapper")
public interface CashVoucheMapper {

	// 代金券信息
	public Map<String, Object> getCashVoucheInfo(String promotionCashvoucheId);

	// 代金券适用范围
	public List<Map<String, Object>> getCashVoucheScopeList(String promotionCashvoucheId);

	// 用户当前可用的代金券（含适用范围）
	public List<Map<String, Object>> getUsableCustomerCashVoucheList(Map<String, Object> params);

	// 用户-代金券信息
	public Map<String, Object> getCustomerCashVouche(String customerCashvoucheId);

	// 发放代金券给用户
	public int insertCustomerCashVouche(Map<String, Object> params);

	// 记录代金券使用
	public int updateCashUseRecord(Map<String, Object> params);
}
