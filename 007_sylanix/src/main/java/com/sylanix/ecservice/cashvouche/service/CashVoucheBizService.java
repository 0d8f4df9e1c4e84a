/*
 * Dispatches on the params key "method" to voucher operations backed by CashVoucheMapper.
 * getCashVouches filters each order's usable customer vouchers by the spend threshold and, through
 * addCash, groups them under the store key or cargo key the voucher applies to. applyCashVouche
 * copies a voucher's limit, validity and value into a new customer voucher row. The remaining
 * methods pass an id or the params straight to the mapper and put the result under a fixed key.
 */
package com.sylanix.ecservice.cashvouche.service;

import com.sylanix.ecservice.cashvouche.dao.CashVoucheMapper;
import com.sylanix.ecservice.drools.Cargo;
import com.sylanix.ecservice.drools.Order;
import com.sylanix.ecservice.drools.Orders;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 代金券业务服务：订单可用代金券、代金券使用记录、代金券信息及范围、用户领取代金券
 */
@Service("cashVoucheBizService")
public class CashVoucheBizService implements RDPBaseBizService {

	@Autowired
	private CashVoucheMapper cashVoucheMapper;

	public Map<String, Object> execute(Map<String, Object> params) {
		Map<String, Object> mapReturn = new HashMap<String, Object>();
		// A missing or unknown method matches no branch and returns an empty map.
		String method = (String) params.get("method");

		if ("getCashVouches".equals(method)) {
			mapReturn.put("orders", getCashVouches((Orders) params.get("orders")));
		} else if ("updateCashUseRecord".equals(method)) {
			// NOW_TIME is added to the caller's own params map, and that whole map, including
			// "method", becomes the update's parameter.
			params.put("NOW_TIME", StringUtil.getNowTime());
			cashVoucheMapper.updateCashUseRecord(params);
		} else if ("getCashVoucheMapInfo".equals(method)) {
			mapReturn.put("cashVoucheMapInfo", cashVoucheMapper.getCashVoucheInfo((String) params.get("PROMOTION_CASHVOUCHE_ID")));
		} else if ("applyCashVouche".equals(method)) {
			// putAll lifts result, msg and CUSTOMER_CASHVOUCHE_ID to the top level of the reply.
			mapReturn.putAll(applyCashVouche(params));
		} else if ("getCashVoucheScopeInfo".equals(method)) {
			mapReturn.put("data", cashVoucheMapper.getCashVoucheScopeList((String) params.get("PROMOTION_CASHVOUCHE_ID")));
		} else if ("getCustomerCashVouche".equals(method)) {
			mapReturn.put("customerCashVouche", cashVoucheMapper.getCustomerCashVouche((String) params.get("CUSTOMER_CASHVOUCHE_ID")));
		}
		return mapReturn;
	}

	/**
	 * 每个订单放入用户可用的代金券 orderCashVoucheMap：键为商铺ID（订单级，含限定该商铺的）或商品ID（限定商品的），
	 * 值为 [{CUSTOMER_CASHVOUCHE_ID, CASHVOUCHE_VALUE}]；订单实付金额须达到代金券的满额条件
	 */
	private Orders getCashVouches(Orders orders) {
		for (Order order : orders.getLisOrder()) {
			// A LinkedHashMap keeps keys in the order of the first voucher added under each, so
			// the listing order follows the mapper's row order.
			Map<String, List<Map<String, Object>>> orderCashMap = new LinkedHashMap<String, List<Map<String, Object>>>();
			Map<String, Object> params = new HashMap<String, Object>();
			// Queried once per order with that order's customer and the current time, so several
			// orders of one customer repeat the same query.
			params.put("CUSTOMER_ID", order.getCustomerId());
			params.put("NOW_TIME", StringUtil.getNowTime());
			for (Map<String, Object> cash : cashVoucheMapper.getUsableCustomerCashVoucheList(params)) {
				// With SATISFY_LIMIT 100, an order whose fact amount is 99.5 skips the voucher and
				// one of exactly 100 keeps it. 0 is the fallback value passed in for the limit.
				if (StringUtil.toDouble(cash.get("SATISFY_LIMIT"), 0) > order.getFactAmount()) {
					continue;
				}
				String scopeType = (String) cash.get("SCOPE_TYPE");
				String bizId = (String) cash.get("BIZ_ID");
				// No scope type means the voucher covers the whole order and goes under the store
				// id. A STORE scope counts only for the order's own store, and a STORE scope for
				// another store adds nothing.
				if (scopeType == null || ("STORE".equals(scopeType) && bizId.equals(order.getStoreId()))) {
					addCash(orderCashMap, order.getStoreId(), cash);
				} else if ("CARGO".equals(scopeType)) {
					// One entry is added for each cargo line whose CARGO_ID equals BIZ_ID, so two
					// lines of the same cargo list the voucher twice under that cargo key.
					for (Cargo cargo : order.getLisCargo()) {
						if (bizId.equals(cargo.getValue("CARGO_ID"))) {
							addCash(orderCashMap, bizId, cash);
						}
					}
				}
			}
			// Written into each order's own map. The Orders returned is the same object that was
			// passed in.
			order.getMap().put("orderCashVoucheMap", orderCashMap);
		}
		return orders;
	}

	/**
	 * Keeps only the voucher id and its value as text, creating the key's list on first use. All
	 * other columns of the row are dropped.
	 */
	private void addCash(Map<String, List<Map<String, Object>>> orderCashMap, String key, Map<String, Object> cash) {
		List<Map<String, Object>> list = orderCashMap.get(key);
		if (list == null) {
			list = new ArrayList<Map<String, Object>>();
			orderCashMap.put(key, list);
		}
		Map<String, Object> mapCash = new HashMap<String, Object>();
		mapCash.put("CUSTOMER_CASHVOUCHE_ID", cash.get("CUSTOMER_CASHVOUCHE_ID"));
		mapCash.put("CASHVOUCHE_VALUE", StringUtil.safeToString(cash.get("CASHVOUCHE_VALUE")));
		list.add(mapCash);
	}

	/**
	 * 用户领取代金券：result 为 "0" 时返回 CUSTOMER_CASHVOUCHE_ID，代金券不存在时 result 为 "1"
	 */
	private Map<String, Object> applyCashVouche(Map<String, Object> params) {
		Map<String, Object> mapReturn = new HashMap<String, Object>();
		// 红包申领（RedPacketExtensionService/2）以必填的 PROMOTION_ID 传入代金券
		String promotionCashvoucheId = (String) params.get("PROMOTION_CASHVOUCHE_ID");
		if (StringUtil.isEmpty(promotionCashvoucheId)) {
			promotionCashvoucheId = (String) params.get("PROMOTION_ID");
		}
		Map<String, Object> cashVouche = cashVoucheMapper.getCashVoucheInfo(promotionCashvoucheId);
		// Returns before any insert, so an unknown voucher issues nothing.
		if (cashVouche == null) {
			mapReturn.put("result", "1");
			mapReturn.put("msg", "代金券不存在。");
			return mapReturn;
		}
		Map<String, Object> mapCash = new HashMap<String, Object>();
		// A fresh random id for the issued voucher. It is also the id returned to the caller when
		// result is "0".
		mapCash.put("CUSTOMER_CASHVOUCHE_ID", StringUtil.getUuid32());
		mapCash.put("CUSTOMER_ID", params.get("CUSTOMER_ID"));
		mapCash.put("PROMOTION_CASHVOUCHE_ID", promotionCashvoucheId);
		Object value = params.get("CASHVOUCHE_VALUE");
		// A non-empty CASHVOUCHE_VALUE from the caller overrides the voucher's FIXED_VALUE. For
		// example, passing 5 issues a voucher worth 5 even if FIXED_VALUE is 10.
		mapCash.put("CASHVOUCHE_VALUE", StringUtil.safeToString(StringUtil.isEmpty(value) ? cashVouche.get("FIXED_VALUE") : value));
		mapCash.put("SATISFY_LIMIT", StringUtil.safeToString(cashVouche.get("SATISFY_LIMIT")));
		mapCash.put("ACHIEVE_TIME", StringUtil.getNowTime());
		mapCash.put("EFFECT_DAYS", StringUtil.safeToString(cashVouche.get("EFFECT_DAYS")));
		// Both the day count and the voucher's START_DATE and END_DATE are copied unchanged into
		// the customer row.
		mapCash.put("EFFECT_START_TIME", cashVouche.get("START_DATE"));
		mapCash.put("EFFECT_END_TIME", cashVouche.get("END_DATE"));
		// The insert's row count is not checked, so result becomes "0" whenever the call returns
		// without throwing.
		cashVoucheMapper.insertCustomerCashVouche(mapCash);
		mapReturn.put("result", "0");
		mapReturn.put("CUSTOMER_CASHVOUCHE_ID", mapCash.get("CUSTOMER_CASHVOUCHE_ID"));
		return mapReturn;
	}
}
