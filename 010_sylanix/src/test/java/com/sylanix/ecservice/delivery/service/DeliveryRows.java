package com.sylanix.ecservice.delivery.service;

import static com.sylanix.ecservice.common.TestParams.params;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sylanix.ecservice.common.TestDb;
import com.sylanix.ecservice.order.service.OrderRows;
import com.sylanix.rdp.common.service.RDPUtil;

/** Orders with lines (cargo weights 500 g each), service stores with stock, and the delivery rows made on them; all removed again. */
public class DeliveryRows extends OrderRows {

	/** An order to deliver (ECR302 to an address) with lines A (2 pieces) and B (1 piece). */
	public String deliveryOrder(String suffix) {
		String orderId = order(suffix, "ECR601", "ECR802", "150");
		TestDb.update("UPDATE E_ORDER_EXTINFO SET RECEIVE_CONSIGNER='Li', RECEIVE_MOBILE='13800000000', PROVINCE_CODE='110000',"
				+ " CITY_CODE='110100', RECEIVE_ADDRESS='Road 1' WHERE ORDER_ID=?", orderId);
		for (String line : new String[] { "A:2", "B:1" }) {
			String[] l = line.split(":");
			detail(orderId, l[0], l[1], "50");
			TestDb.update("INSERT IGNORE INTO E_GOODS_CARGO (CARGO_ID, GOODS_ID, CARGO_NO, CARGO_NAME, CARGO_WEIGHT) VALUES (?, ?, ?, ?, 500)", id + "G" + l[0],
					id + "G", "NO" + l[0], "cargo " + l[0]);
		}
		return orderId;
	}

	/** A delivering service store (id + suffix) of the order's store with stock of cargo A and B. */
	public String serviceStore(String suffix, int stockA, int stockB) {
		String storeId = id + suffix;
		TestDb.update("INSERT INTO E_SERVICE_STORE (SERVICE_STORE_ID, SERVICE_STORE_NAME, SERVICE_STORE_TYPE, STORE_ID, SERVICE_AREA_ID, IS_DELIVERY,"
				+ " SERVICE_STORE_STATUS) VALUES (?, ?, 'ECS701', ?, 'ALL', 'D00002', 'ECS902')", storeId, "Point " + suffix, id + "S");
		TestDb.update("INSERT INTO E_SERVICE_STORE_STOCK (SERVICE_STOCK_ID, SERVICE_STORE_ID, CARGO_ID, FACT_NUMBER) VALUES (?, ?, ?, ?), (?, ?, ?, ?)",
				storeId + "A", storeId, id + "GA", stockA, storeId + "B", storeId, id + "GB", stockB);
		return storeId;
	}

	/** The confirm form's row: an order line delivered by a service store. */
	public static Map<String, String> line(String orderId, String detail, String serviceStoreId, String quantity) {
		Map<String, String> row = new LinkedHashMap<String, String>();
		row.put("ORDER_ID", orderId);
		row.put("DETAIL_ID", orderId + detail);
		row.put("SERVICE_STORE_ID", serviceStoreId);
		row.put("DELIVERY_QUANTITY", quantity);
		row.put("CARGO_NAME", "cargo " + detail);
		return row;
	}

	/** The order's delivery applies made from the given lines (as the order confirm does), approved. */
	public void approvedApplies(String orderId, Map<String, String>... lines) {
		List<Map<String, String>> lstData = new ArrayList<Map<String, String>>();
		for (Map<String, String> line : lines) {
			lstData.add(line);
		}
		RDPUtil.execBaseBizService("DeliveryApplyBizService", "createDeliveryApply", params("ORDER_ID", orderId, "lstData", lstData));
		RDPUtil.execBaseBizService("DeliveryApplyBizService", "updateStateByOrderId", params("orderId", orderId, "state", "true"));
	}

	@Override
	public void remove() {
		super.remove();
		for (String t : new String[] { "E_DELIVERY_APPLY_INFO:ORDER_ID", "E_DELIVERY_APPLY_DETAIL:ORDER_ID", "E_DELIVERY_LOGISTICS_DETAIL:ORDER_ID",
				"E_DELIVERY_LOGISTICS_INFO:DELIVERY_LOGISTICS_ORDERNOS", "E_SERVICE_STORE:SERVICE_STORE_ID", "E_SERVICE_STORE_STOCK:SERVICE_STORE_ID",
				"E_GOODS_CARGO:CARGO_ID", "E_CUSTOMER_MSG:CUSTOMER_ID", "E_CUSTOMER_ADDRESS:ADDRESS_ID", "cy_temp:col2", "R_COM_TASK_LIST:BIZ_ID" }) {
			String[] tk = t.split(":");
			TestDb.update("DELETE FROM " + tk[0] + " WHERE " + tk[1] + " LIKE ?", "%" + id + "%");
		}
	}
}
