package com.sylanix.ecservice.order.service;

import static com.sylanix.ecservice.common.TestParams.params;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sylanix.ecservice.common.SignIn;
import com.sylanix.ecservice.common.TestDb;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

/** Order rows a test makes (ids start with its prefix) and removes again; a signed-in customer. */
public class OrderRows {
	public final String id = "T" + StringUtil.getUuid32().substring(0, 9);
	/** The customer of the orders: after signIn the one the program made (number id). */
	public String customerId = id + "C";
	public final String cookie = id + "K";

	/** Signs the test's customer in under its cookie (made the first time); ext: fields of a default address, key, value. */
	public String signIn(String... ext) {
		if (customerId.equals(id + "C")) {
			customerId = SignIn.customer(cookie, id, "BJ01");
		}
		if (ext.length > 0) {
			Map<String, Object> address = params((Object[]) ext);
			address.put("COOKIE_VALUE", cookie);
			Object addressId = RDPUtil.execBaseBizService("customerService", "insertCustomerAddress", address).get("ADDRESS_ID");
			RDPUtil.execBaseBizService("customerService", "setDefaultAddress", params("COOKIE_VALUE", cookie, "ADDRESS_ID", addressId));
		}
		return cookie;
	}

	/** An order (ORDER_ID = id + suffix, ORDER_NO = "N" + that) with an ext row; extra columns as "COL=value" pairs. */
	public String order(String suffix, String type, String payStatus, String amount, String... extra) {
		String orderId = id + suffix, now = StringUtil.getNowTime();
		StringBuilder cols = new StringBuilder();
		List<Object> args = new ArrayList<Object>();
		for (Object v : new Object[] { orderId, "N" + orderId, customerId, id + "S", type, payStatus, amount, now, now, now }) {
			args.add(v);
		}
		for (String e : extra) {
			int i = e.indexOf('=');
			cols.append(',').append(e, 0, i);
			args.add(e.substring(i + 1));
		}
		TestDb.update("INSERT INTO E_ORDER_INFO (ORDER_ID, ORDER_NO, ORDER_NAME, CUSTOMER_ID, STORE_ID, ORDER_TYPE, ORDER_STATUS, PAY_STATUS, ORDER_AMOUNT,"
				+ " ORDER_CREATE_TIME, ORDER_SUBMIT_TIME, IS_DELETE, ADD_TIME" + cols + ") VALUES (?, ?, 'order', ?, ?, ?, 'ECR101', ?, ?, ?, ?, '0', ?"
				+ cols.toString().replaceAll(",[^,]+", ",?") + ")", args.toArray());
		TestDb.update("INSERT INTO E_ORDER_EXTINFO (ORDER_ID, PAY_TYPE, DELIVERY_TYPE) VALUES (?, 'ECR201', 'ECR302')", orderId);
		return orderId;
	}

	/** A line of an order: DETAIL_ID = order id + suffix. */
	public String detail(String orderId, String suffix, String quantity, String price) {
		String detailId = orderId + suffix;
		double amount = StringUtil.toDouble(quantity, 0) * StringUtil.toDouble(price, 0);
		TestDb.update("INSERT INTO E_ORDER_DETAIL (DETAIL_ID, ORDER_ID, CARGO_ID, CARGO_NO, CARGO_NAME, GOODS_ID, SALE_TYPE, SHOP_PRICE, QUANTITY,"
				+ " FACT_AMOUNT, DETAIL_STATUS, IS_DELETE, ADD_TIME) VALUES (?, ?, ?, ?, ?, ?, 'ECG201', ?, ?, ?, 'ECR701', '0', ?)", detailId, orderId,
				id + "G" + suffix, "NO" + suffix, "cargo " + suffix, id + "G", price, quantity, String.valueOf(amount), StringUtil.getNowTime());
		return detailId;
	}

	/** A store (id + "S") selling one cargo (id + "G1", 50 a piece, 0.5 kg) with 3 in stock; returns the cargo id. */
	public String shop() {
		String store = id + "S", cargo = id + "G1";
		TestDb.update("INSERT INTO E_STORE_INFO (STORE_ID, STORE_NO, STORE_NAME, PROVINCE_CODE, CITY_CODE) VALUES (?, ?, 'Shop', '110000', '110100')",
				store, store);
		TestDb.update("INSERT INTO E_GOODS_INFO (GOODS_ID, GOODS_NAME, STORE_ID, IS_ON_SALE, NOSTOCK_SALE, TRANSPORT_TYPE) VALUES (?, 'Goods', ?,"
				+ " 'D00002', 'D00001', 'T1')", id + "G", store);
		TestDb.update("INSERT INTO E_GOODS_CARGO (CARGO_ID, GOODS_ID, CARGO_NO, CARGO_NAME, CARGO_WEIGHT, MARKET_PRICE, SHOP_PRICE) VALUES (?, ?, 'NO1',"
				+ " 'Cargo', 0.5, 60, 50)", cargo, id + "G");
		TestDb.update("INSERT INTO E_SERVICE_AREA_STOCK (SERVICE_AREA_SAFE_STOCK_ID, SERVICE_AREA_ID, CARGO_ID, FACT_NUMBER) VALUES (?, 'ALL', ?, 3)",
				cargo, cargo);
		return cargo;
	}

	/** The first row of the table whose key column has the value (empty: none). */
	public Map<String, String> row(String table, String key, String value) {
		List<Map<String, String>> rows = RDPUtil.queryData("SELECT * FROM " + table + " WHERE " + key + " = ?", value);
		return rows.isEmpty() ? new HashMap<String, String>() : rows.get(0);
	}

	public void remove() {
		// orders the customer submitted have ids of their own
		for (String table : new String[] { "E_ORDER_EXTINFO", "E_ORDER_DETAIL", "E_ORDER_PAY", "E_ORDER_TG", "E_ORDER_INFO" }) {
			TestDb.update("DELETE FROM " + table + " WHERE ORDER_ID IN (SELECT ORDER_ID FROM (SELECT ORDER_ID FROM E_ORDER_INFO WHERE CUSTOMER_ID = ?) O)",
					customerId);
		}
		for (String t : new String[] { "E_ORDER_INFO:ORDER_ID", "E_ORDER_EXTINFO:ORDER_ID", "E_ORDER_DETAIL:ORDER_ID", "E_ORDER_TG:ORDER_ID",
				"E_ORDER_PAY:ORDER_ID", "E_ORDER_RETURN:ORDER_NO", "E_POST_SALE_ORDER:ORDER_ID", "E_POST_SALE_DETAIL:ORDER_ID",
				"E_POST_SALE_TRACK:POST_SALE_ID", "E_CUSTOMER_MSG:CUSTOMER_ID", "E_STORE_INFO:STORE_ID", "E_GOODS_INFO:GOODS_ID",
				"E_GOODS_CARGO:CARGO_ID", "E_SERVICE_AREA_STOCK:CARGO_ID" }) {
			String[] tk = t.split(":");
			TestDb.update("DELETE FROM " + tk[0] + " WHERE " + tk[1] + " LIKE ?", "%" + id + "%");
		}
		for (String table : new String[] { "E_CUSTOMER_MSG", "E_CUSTOMER_ADDRESS", "E_CUSTOMER_ACCOUNT_DEAL", "E_CUSTOMER_ACCOUNT" }) {
			TestDb.update("DELETE FROM " + table + " WHERE CUSTOMER_ID = ?", customerId);
		}
		SignIn.remove(id);
	}
}
