/*
 * Drives order actions through ShowReportTest.call, the same way the admin pages reach them.
 * OrderControl runs as a server action that takes a JSON array of rows, and DeliveryTuijianDataSet
 * runs as a data set that takes ORDER_ID. Each test writes an order with OrderRows, adds stock,
 * address or task rows by SQL and calls the action. It then reads the tables back to check the
 * order's status, its confirm time and its delivery apply.
 */
package com.sylanix.ec.order.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.sylanix.ecservice.order.service.OrderRows;
import com.sylanix.ecservice.common.TestDb;
import com.sylanix.rdp.common.service.RDPUtil;
import com.wabacus.ShowReportTest;

/** The admin's order steps through the report host ShowReport.wx, as the order pages call them. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class OrderControlTest {
	private final OrderRows rows = new OrderRows();

	@After
	public void removeRows() {
		rows.remove();
		// Each entry has the form table:column. Every row of that table whose column starts with
		// rows.id is deleted, which covers the store, stock, address, goods and task rows written
		// under that prefix and the applies keyed by the order id.
		for (String t : new String[] { "E_DELIVERY_APPLY_INFO:ORDER_ID", "E_DELIVERY_APPLY_DETAIL:ORDER_ID", "E_SERVICE_STORE:SERVICE_STORE_ID",
				"E_SERVICE_STORE_STOCK:SERVICE_STORE_ID", "R_COM_TASK_LIST:BIZ_ID", "E_CUSTOMER_ADDRESS:ADDRESS_ID", "E_GOODS_INFO:GOODS_ID" }) {
			TestDb.update("DELETE FROM " + t.split(":")[0] + " WHERE " + t.split(":")[1] + " LIKE ?", rows.id + "%");
		}
	}

	private String host(String actionType, String klass, String param, String value) throws Exception {
		// Sends the action type, the handler class and one named parameter to the report host, and
		// returns the response body as a string.
		return ShowReportTest.call("ACTIONTYPE", actionType, "class", klass, param, value).getContentAsString();
	}

	private String control(String json) throws Exception {
		// OrderControl reads its input from the rows parameter. Each test sets either
		// ORDER_CONTROL or METHOD in the JSON to choose the step.
		return host("invokeServerAction", "com.sylanix.ec.order.biz.OrderControl", "rows", json);
	}

	/** A delivery point (id + "V") with 7 of the order's cargo in stock. */
	private String deliveryPoint() {
		String store = rows.id + "V";
		TestDb.update("INSERT INTO E_SERVICE_STORE (SERVICE_STORE_ID, SERVICE_STORE_NAME, SERVICE_STORE_STATUS, IS_DELIVERY) VALUES (?, 'point', 'ECS902',"
				+ " 'D00002')", store);
		TestDb.update("INSERT INTO E_SERVICE_STORE_STOCK (SERVICE_STOCK_ID, SERVICE_STORE_ID, CARGO_ID, FACT_NUMBER) VALUES (?, ?, ?, 7)", store, store,
				rows.id + "G1");
		return store;
	}

	@Test
	public void confirmCreatesTheDeliveryApplyThenConfirmsAndResetUndoesIt() throws Exception {
		String orderId = rows.order("A", "ECR601", "ECR802", "30");
		String detailId = rows.detail(orderId, "1", "3", "10");
		String store = deliveryPoint();
		// This task row is keyed by the order, so the test can see confirm set its TASK_EXECUTE to
		// D02201.
		TestDb.update("INSERT INTO R_COM_TASK_LIST (TASK_ID, BIZ_ID) VALUES (?, ?)", orderId, orderId);

		String answer = control("[{\"ORDER_ID\":\"" + orderId + "\",\"ORDER_CONTROL\":\"orderConfirm\",\"DETAIL_ID\":\"" + detailId
				+ "\",\"SERVICE_STORE_ID\":\"" + store + "\",\"DELIVERY_QUANTITY\":\"3\",\"CARGO_NAME\":\"cargo 1\"}]");
		assertTrue(answer, answer.contains("\"ret_status\":\"0\""));
		List<Map<String, String>> applies = RDPUtil.queryData("SELECT * FROM E_DELIVERY_APPLY_INFO WHERE ORDER_ID = ? AND IS_DELETE = '0'", orderId);
		assertEquals(1, applies.size());
		assertNotEquals("", rows.row("E_ORDER_INFO", "ORDER_ID", orderId).get("ORDER_CONFIRM_TIME"));
		assertEquals("D02201", rows.row("R_COM_TASK_LIST", "BIZ_ID", orderId).get("TASK_EXECUTE"));
		// The order is already confirmed at this point, so a second orderConfirm must answer with
		// ret_status -1.
		assertTrue(control("[{\"ORDER_ID\":\"" + orderId + "\",\"ORDER_CONTROL\":\"orderConfirm\"}]").contains("\"ret_status\":\"-1\""));

		assertTrue(control("[{\"METHOD\":\"queryFactNumber\",\"CARGO_ID\":\"" + rows.id + "G1\",\"SERVICE_STORE_ID\":\"" + store
				+ "\",\"CURINDEX\":\"2\"}]").contains("\"FACT_NUMBER\":\"7\""));
		// The reset step takes the order id under the lowercase key order_id, unlike the confirm
		// rows.
		control("[{\"METHOD\":\"resetDeliveryInfo\",\"order_id\":\"" + orderId + "\"}]");
		assertEquals("", rows.row("E_ORDER_INFO", "ORDER_ID", orderId).get("ORDER_CONFIRM_TIME"));
		assertEquals(0, RDPUtil.queryData("SELECT * FROM E_DELIVERY_APPLY_INFO WHERE ORDER_ID = ? AND IS_DELETE = '0'", orderId).size());
	}

	@Test
	public void selfPickupOrderIsRecommendedItsPickupPoint() throws Exception {
		String orderId = rows.order("A", "ECR601", "ECR802", "30");
		rows.detail(orderId, "1", "3", "10");
		String point = deliveryPoint();
		TestDb.update("UPDATE E_ORDER_EXTINFO SET DELIVERY_TYPE = 'ECR301', ADDRESS_ID = ? WHERE ORDER_ID = ?", rows.id + "D", orderId);
		// The pickup address's BIZ_ID names the delivery point, and the data set should recommend
		// that point with its stock of 7 and the line's quantity of 3.
		TestDb.update("INSERT INTO E_CUSTOMER_ADDRESS (ADDRESS_ID, CUSTOMER_ID, BIZ_ID) VALUES (?, ?, ?)", rows.id + "D", rows.customerId, point);
		String json = host("dataSet", "com.sylanix.ec.order.dataset.DeliveryTuijianDataSet", "ORDER_ID", orderId);
		assertTrue(json, json.contains("\"SERVICE_STORE_ID\":\"" + point + "\"") && json.contains("\"FACT_NUMBER\":\"7\"")
				&& json.contains("\"DELIVERY_QUANTITY\":\"3\""));
		// Adding goods row rows.id + "G" with NOSTOCK_SALE D00002 makes the same query report
		// FACT_NUMBER 999999 instead of 7.
		TestDb.update("INSERT INTO E_GOODS_INFO (GOODS_ID, NOSTOCK_SALE) VALUES (?, 'D00002')", rows.id + "G");
		assertTrue(host("dataSet", "com.sylanix.ec.order.dataset.DeliveryTuijianDataSet", "ORDER_ID", orderId).contains("\"FACT_NUMBER\":\"999999\""));
	}

	@Test
	public void otherControlsGoToTheirOrderStep() throws Exception {
		String orderId = rows.order("A", "ECR601", "ECR801", "30");
		// orderException moves ORDER_STATUS to ECR105, then orderCancel moves it to ECR102. These
		// steps need no detail rows.
		control("[{\"ORDER_ID\":\"" + orderId + "\",\"ORDER_CONTROL\":\"orderException\"}]");
		assertEquals("ECR105", rows.row("E_ORDER_INFO", "ORDER_ID", orderId).get("ORDER_STATUS"));
		control("[{\"ORDER_ID\":\"" + orderId + "\",\"ORDER_CONTROL\":\"orderCancel\"}]");
		assertEquals("ECR102", rows.row("E_ORDER_INFO", "ORDER_ID", orderId).get("ORDER_STATUS"));
	}
}
