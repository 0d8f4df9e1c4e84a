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

	/** Signs the test's customer in under its cookie; ext: more of the customer's ext info, key, value. */
	public String signIn(String... ext) {
		CustomerInfo info = new CustomerInfo();
		ReflectionTestUtils.setField(info, "customerId", customerId);
		ReflectionTestUtils.setField(info, "customerNickName", "nick");
		info.setServiceAreaId("BJ01");
		info.getExtInfo().put("CUSTOMER_ID", customerId);
		for (int i = 0; i < ext.length; i += 2) {
			info.getExtInfo().put(ext[i], ext[i + 1]);
		}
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

	/** A store (id + "S") selling one cargo (id + "G1", 50 a piece, 0.5 kg) with 3 in stock; returns the cargo id. */
	public String shop() {
		String store = id + "S", cargo = id + "G1";
		RDPUtil.updateData("INSERT INTO E_STORE_INFO (STORE_ID, STORE_NO, STORE_NAME, PROVINCE_CODE, CITY_CODE) VALUES ('" + store + "', '"
				+ store + "', 'Shop', '110000', '110100')");
		RDPUtil.updateData("INSERT INTO E_GOODS_INFO (GOODS_ID, GOODS_NAME, STORE_ID, IS_ON_SALE, NOSTOCK_SALE, TRANSPORT_TYPE) VALUES ('" + id
				+ "G', 'Goods', '" + store + "', 'D00002', 'D00001', 'T1')");
		RDPUtil.updateData("INSERT INTO E_GOODS_CARGO (CARGO_ID, GOODS_ID, CARGO_NO, CARGO_NAME, CARGO_WEIGHT, MARKET_PRICE, SHOP_PRICE) VALUES ('"
				+ cargo + "', '" + id + "G', 'NO1', 'Cargo', 0.5, 60, 50)");
		RDPUtil.updateData("INSERT INTO E_SERVICE_AREA_STOCK (SERVICE_AREA_SAFE_STOCK_ID, SERVICE_AREA_ID, CARGO_ID, FACT_NUMBER) VALUES ('" + cargo
				+ "', 'ALL', '" + cargo + "', 3)");
		return cargo;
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
		// orders the customer submitted have ids of their own
		for (String table : new String[] { "E_ORDER_EXTINFO", "E_ORDER_DETAIL", "E_ORDER_PAY", "E_ORDER_TG", "E_ORDER_INFO" }) {
			RDPUtil.updateData("DELETE FROM " + table + " WHERE ORDER_ID IN (SELECT ORDER_ID FROM (SELECT ORDER_ID FROM E_ORDER_INFO WHERE CUSTOMER_ID = '"
					+ customerId + "') O)");
		}
		for (String t : new String[] { "E_ORDER_INFO:ORDER_ID", "E_ORDER_EXTINFO:ORDER_ID", "E_ORDER_DETAIL:ORDER_ID", "E_ORDER_TG:ORDER_ID",
				"E_ORDER_PAY:ORDER_ID", "E_ORDER_RETURN:ORDER_NO", "E_POST_SALE_ORDER:ORDER_ID", "E_POST_SALE_DETAIL:ORDER_ID",
				"E_POST_SALE_TRACK:POST_SALE_ID", "E_CUSTOMER_MSG:CUSTOMER_ID", "E_STORE_INFO:STORE_ID", "E_GOODS_INFO:GOODS_ID",
				"E_GOODS_CARGO:CARGO_ID", "E_SERVICE_AREA_STOCK:CARGO_ID" }) {
			String[] tk = t.split(":");
			RDPUtil.updateData("DELETE FROM " + tk[0] + " WHERE " + tk[1] + " LIKE '%" + id + "%'");
		}
	}
}
