package com.sylanix.ecservice.order.service;

import java.util.HashMap;
import java.util.Map;

import org.springframework.test.util.ReflectionTestUtils;

import com.sylanix.ecservice.common.base.ECCustomerBean;
import com.sylanix.ecservice.common.entity.CustomerInfo;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

/** Order rows a test makes (ids start with its prefix) and removes again; a signed-in customer. */
public class OrderRows {
	public final String id = "T" + StringUtil.getUuid32().substring(0, 9);
	public final String customerId = id + "C";
	public final String cookie = id + "K";

	/** Signs the test's customer in under its cookie. */
	public String signIn() {
		CustomerInfo info = new CustomerInfo();
		ReflectionTestUtils.setField(info, "customerId", customerId);
		ReflectionTestUtils.setField(info, "customerNickName", "nick");
		ECCustomerBean.setCustomerInfo(cookie, info);
		return cookie;
	}

	/** An order (ORDER_ID = id + suffix, ORDER_NO = "N" + that) with an ext row; extra columns as "COL='v'" pairs. */
	public String order(String suffix, String type, String payStatus, String amount, String... extra) {
		String orderId = id + suffix;
		StringBuilder cols = new StringBuilder(), vals = new StringBuilder();
		for (String e : extra) {
			int i = e.indexOf('=');
			cols.append(',').append(e, 0, i);
			vals.append(',').append(e.substring(i + 1));
		}
		String now = StringUtil.getNowTime();
		RDPUtil.updateData("INSERT INTO E_ORDER_INFO (ORDER_ID, ORDER_NO, ORDER_NAME, CUSTOMER_ID, STORE_ID, ORDER_TYPE, ORDER_STATUS,"
				+ " PAY_STATUS, ORDER_AMOUNT, ORDER_CREATE_TIME, ORDER_SUBMIT_TIME, IS_DELETE, ADD_TIME" + cols + ") VALUES ('" + orderId
				+ "', 'N" + orderId + "', 'order', '" + customerId + "', '" + id + "S', '" + type + "', 'ECR101', '" + payStatus + "', '"
				+ amount + "', '" + now + "', '" + now + "', '0', '" + now + "'" + vals + ")");
		RDPUtil.updateData("INSERT INTO E_ORDER_EXTINFO (ORDER_ID, PAY_TYPE, DELIVERY_TYPE) VALUES ('" + orderId + "', 'ECR201', 'ECR302')");
		return orderId;
	}

	/** A line of an order: DETAIL_ID = order id + suffix. */
	public String detail(String orderId, String suffix, String quantity, String price) {
		String detailId = orderId + suffix;
		double amount = StringUtil.toDouble(quantity, 0) * StringUtil.toDouble(price, 0);
		RDPUtil.updateData("INSERT INTO E_ORDER_DETAIL (DETAIL_ID, ORDER_ID, CARGO_ID, CARGO_NO, CARGO_NAME, GOODS_ID, SALE_TYPE, SHOP_PRICE,"
				+ " QUANTITY, FACT_AMOUNT, DETAIL_STATUS, IS_DELETE, ADD_TIME) VALUES ('" + detailId + "', '" + orderId + "', '" + id
				+ "G" + suffix + "', 'NO" + suffix + "', 'cargo " + suffix + "', '" + id + "G', 'ECG201', '" + price + "', '" + quantity
				+ "', '" + amount + "', 'ECR701', '0', '" + StringUtil.getNowTime() + "')");
		return detailId;
	}

	public Map<String, String> row(String table, String key, String value) {
		return RDPUtil.queryRowData("SELECT * FROM " + table + " WHERE " + key + " = '" + value + "'");
	}

	public static Map<String, Object> params(Object... pairs) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	public void remove() {
		for (String t : new String[] { "E_ORDER_INFO:ORDER_ID", "E_ORDER_EXTINFO:ORDER_ID", "E_ORDER_DETAIL:ORDER_ID", "E_ORDER_TG:ORDER_ID",
				"E_ORDER_PAY:ORDER_ID", "E_ORDER_RETURN:ORDER_NO", "E_POST_SALE_ORDER:ORDER_ID", "E_POST_SALE_DETAIL:ORDER_ID",
				"E_POST_SALE_TRACK:POST_SALE_ID" }) {
			String[] tk = t.split(":");
			RDPUtil.updateData("DELETE FROM " + tk[0] + " WHERE " + tk[1] + " LIKE '%" + id + "%'");
		}
	}
}
