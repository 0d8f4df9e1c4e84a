package com.sylanix.ecservice.store;

import java.io.StringWriter;
import java.util.HashMap;

import org.springframework.test.util.ReflectionTestUtils;

import com.sylanix.ecservice.common.ECContext;
import com.sylanix.ecservice.common.base.ECCustomerBean;
import com.sylanix.ecservice.common.entity.CustomerInfo;
import com.sylanix.ecservice.common.entity.TemplateEnvBean;
import com.sylanix.rdp.common.service.RDPUtil;

import freemarker.core.Environment;
import freemarker.template.Template;

/** Test rows and a signed-in customer for the stock, store, appraisal and cart tests. */
public class ShopRows {
	/** Signs the cookie in as the customer of the service area. */
	public static void customer(String cookieValue, String customerId, String serviceAreaId) {
		CustomerInfo customerInfo = new CustomerInfo();
		ReflectionTestUtils.setField(customerInfo, "customerId", customerId);
		ReflectionTestUtils.setField(customerInfo, "customerNickName", "nick" + customerId);
		customerInfo.setServiceAreaId(serviceAreaId);
		ECCustomerBean.saveCache(cookieValue, customerId);
		ECCustomerBean.saveCache(customerId + "_CUSTOMER", customerInfo);
	}

	/** An order of the customer in the area with one line, added at the time given. */
	public static void order(String id, String serviceAreaId, String customerId, String cargoId, int quantity, String promotionId, String addTime) {
		RDPUtil.updateData("INSERT INTO E_ORDER_INFO (ORDER_ID, SERVICE_AREA_ID, CUSTOMER_ID, IS_DELETE) VALUES ('" + id + "','" + serviceAreaId + "','" + customerId + "','0')");
		RDPUtil.updateData("INSERT INTO E_ORDER_DETAIL (DETAIL_ID, ORDER_ID, CARGO_ID, QUANTITY, PROMOTION_ID, IS_DELETE, ADD_TIME) VALUES ('" + id + "','" + id + "','" + cargoId
				+ "','" + quantity + "'," + (promotionId == null ? "NULL" : "'" + promotionId + "'") + ",'0','" + addTime + "')");
	}

	/** The cargo's stock row in the area. */
	public static void areaStock(String serviceAreaId, String cargoId, int fact, int virtual, int safe, String syncTime) {
		RDPUtil.updateData("INSERT INTO E_SERVICE_AREA_STOCK (SERVICE_AREA_SAFE_STOCK_ID, SERVICE_AREA_ID, CARGO_ID, FACT_NUMBER, VIRTUAL_NUMBER, SAFESTOCK_NUMBER, STOCK_SYNC_TIME, UPDATE_TIME) VALUES ('"
				+ cargoId + serviceAreaId + "','" + serviceAreaId + "','" + cargoId + "'," + fact + "," + virtual + "," + safe + "," + (syncTime == null ? "NULL" : "'" + syncTime + "'") + ",'2026-01-01 00:00:00')");
	}

	/** Removes every row of these tables whose key starts with the prefix. */
	public static void remove(String prefix) {
		String[][] keys = { { "E_SERVICE_AREA_STOCK", "CARGO_ID" }, { "E_GOODS_INFO", "GOODS_ID" }, { "E_GOODS_CARGO", "CARGO_ID" },
				{ "E_GOODS_CARGO_COMPOSE", "CARGO_ID" }, { "E_PROMOTION_INFO", "PROMOTION_ID" }, { "E_PROMOTION_CARGO", "CARGO_ID" },
				{ "E_ORDER_INFO", "ORDER_ID" }, { "E_ORDER_DETAIL", "ORDER_ID" }, { "E_STORE_INFO", "STORE_ID" }, { "E_SERVICE_STORE", "SERVICE_STORE_ID" },
				{ "E_SERVICE_STORE_STOCK", "SERVICE_STORE_ID" }, { "E_ORDER_SERVICE", "ORDER_SERVICE_ID" }, { "E_ORDER_SERVICE_DETAIL", "ORDER_SERVICE_ID" },
				{ "E_APPRAISE_INFO", "CUSTOMER_ID" }, { "E_APPRAISE_INFO", "STORE_ID" } };
		for (String[] key : keys) {
			RDPUtil.updateData("DELETE FROM " + key[0] + " WHERE " + key[1] + " LIKE '" + prefix + "%'");
		}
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
