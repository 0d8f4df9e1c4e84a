package com.sylanix.ecservice.store;

import java.io.StringWriter;
import java.util.HashMap;

import com.sylanix.ecservice.common.ECContext;
import com.sylanix.ecservice.common.SignIn;
import com.sylanix.ecservice.common.TestDb;
import com.sylanix.ecservice.common.entity.TemplateEnvBean;

import freemarker.core.Environment;
import freemarker.template.Template;

/** Test rows for the stock, store, appraisal and cart tests. */
public class ShopRows {
	/** An order of the customer in the area with one line, added at the time given. */
	public static void order(String id, String serviceAreaId, String customerId, String cargoId, int quantity, String promotionId, String addTime) {
		TestDb.update("INSERT INTO E_ORDER_INFO (ORDER_ID, SERVICE_AREA_ID, CUSTOMER_ID, IS_DELETE) VALUES (?,?,?,'0')", id, serviceAreaId, customerId);
		TestDb.update("INSERT INTO E_ORDER_DETAIL (DETAIL_ID, ORDER_ID, CARGO_ID, QUANTITY, PROMOTION_ID, IS_DELETE, ADD_TIME) VALUES (?,?,?,?,?,'0',?)", id, id,
				cargoId, quantity, promotionId, addTime);
	}

	/** The cargo's stock row in the area. */
	public static void areaStock(String serviceAreaId, String cargoId, int fact, int virtual, int safe, String syncTime) {
		TestDb.update("INSERT INTO E_SERVICE_AREA_STOCK (SERVICE_AREA_SAFE_STOCK_ID, SERVICE_AREA_ID, CARGO_ID, FACT_NUMBER, VIRTUAL_NUMBER, SAFESTOCK_NUMBER,"
				+ " STOCK_SYNC_TIME, UPDATE_TIME) VALUES (?,?,?,?,?,?,?,'2026-01-01 00:00:00')", cargoId + serviceAreaId, serviceAreaId, cargoId, fact, virtual, safe,
				syncTime);
	}

	/** Removes every row of these tables whose key starts with the prefix, and the customers whose number does. */
	public static void remove(String prefix) {
		String[][] keys = { { "E_SERVICE_AREA_STOCK", "CARGO_ID" }, { "E_GOODS_INFO", "GOODS_ID" }, { "E_GOODS_CARGO", "CARGO_ID" },
				{ "E_GOODS_CARGO_COMPOSE", "CARGO_ID" }, { "E_PROMOTION_INFO", "PROMOTION_ID" }, { "E_PROMOTION_CARGO", "CARGO_ID" },
				{ "E_ORDER_INFO", "ORDER_ID" }, { "E_ORDER_DETAIL", "ORDER_ID" }, { "E_STORE_INFO", "STORE_ID" }, { "E_SERVICE_STORE", "SERVICE_STORE_ID" },
				{ "E_SERVICE_STORE_STOCK", "SERVICE_STORE_ID" }, { "E_ORDER_SERVICE", "ORDER_SERVICE_ID" }, { "E_ORDER_SERVICE_DETAIL", "ORDER_SERVICE_ID" },
				{ "E_APPRAISE_INFO", "CUSTOMER_ID" }, { "E_APPRAISE_INFO", "STORE_ID" } };
		for (String[] key : keys) {
			TestDb.update("DELETE FROM " + key[0] + " WHERE " + key[1] + " LIKE ?", prefix + "%");
		}
		SignIn.remove(prefix);
	}

	/** The template text rendered as a CMS page renders it, for the visitor of the cookie. */
	public static String render(String ftl, String cookieValue) throws Exception {
		Template template = new Template("t", ftl, ECContext.getFtlCfg());
		StringWriter out = new StringWriter();
		Environment env = template.createProcessingEnvironment(new HashMap<String, Object>(), out);
		TemplateEnvBean.setEnvironmentBean(env, TemplateEnvBean.createTemplateEnvBean(cookieValue));
		env.process();
		return out.toString();
	}
}
