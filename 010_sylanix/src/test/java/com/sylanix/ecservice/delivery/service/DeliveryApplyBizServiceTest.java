/*
 * Integration tests that run on the Spring application context and its database. Each test seeds
 * an order and service stores through the DeliveryRows helper. It then drives order confirmation,
 * the recommendation data set, DeliveryApplyBizService actions or order cancellation, and reads
 * the apply, apply-line, order and logistics tables back with queryData. The helper's remove runs
 * after each test.
 */
package com.sylanix.ecservice.delivery.service;

import static com.sylanix.ecservice.delivery.service.DeliveryRows.line;
import static com.sylanix.ecservice.common.TestParams.params;
import static com.sylanix.rdp.common.service.RDPUtil.queryData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.sylanix.ec.order.biz.OrderControl;
import com.sylanix.ec.order.dataset.DeliveryTuijianDataSet;
import com.sylanix.ecservice.common.TestDb;
import com.sylanix.rdp.common.service.RDPUtil;
import com.wabacus.system.ReportRequest;

/** Delivery applies: made by the order confirm, recommended, checked, cancelled with the order, turned into a logistics bill. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class DeliveryApplyBizServiceTest {
	private final DeliveryRows rows = new DeliveryRows();

	@After
	public void removeRows() {
		rows.remove();
	}

	/**
	 * Builds the rows the recommendation data set shows for the order. The order id goes in as a
	 * request parameter, and -1, -1 are passed as the data set's last two arguments.
	 */
	private List<Map<String, Object>> recommended(String orderId) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("ORDER_ID", orderId);
		return new DeliveryTuijianDataSet().getDataSet(new ReportRequest(request), null, -1, -1);
	}

	/**
	 * Confirming line A (2 units) at store one and line B (1 unit) at store two must give two
	 * applies, one per store. Cancelling afterwards must move every apply and line to the
	 * cancelled codes.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void confirmMakesOneApplyPerServiceStoreAndCancelEndsThem() {
		String orderId = rows.deliveryOrder("O");
		String one = rows.serviceStore("P1", 5, 5), two = rows.serviceStore("P2", 5, 5);
		String answer = new OrderControl().execute(orderId, "orderConfirm",
				Arrays.asList(line(orderId, "A", one, "2"), line(orderId, "B", two, "1")), null);
		assertTrue(answer, answer.contains("\"ret_status\":\"0\""));
		// The confirm time is stored as a 19-character yyyy-MM-dd HH:mm:ss string, so its length
		// proves the confirm set it.
		assertEquals(19, rows.row("E_ORDER_INFO", "ORDER_ID", orderId).get("ORDER_CONFIRM_TIME").length());
		// Sorting by SERVICE_STORE_ID puts store one (id ending P1) before store two (P2), so
		// index 0 is store one's apply joined to its line.
		List<Map<String, String>> applies = queryData("SELECT A.*, D.ORDER_DETAIL_ID, D.QUANTITY AS LINE_QUANTITY FROM E_DELIVERY_APPLY_INFO A"
				+ " JOIN E_DELIVERY_APPLY_DETAIL D ON D.DELIVERY_APPLY_ID = A.DELIVERY_APPLY_ID WHERE A.ORDER_ID = ? ORDER BY A.SERVICE_STORE_ID", orderId);
		// Two joined rows mean two applies with one line each: lines for different stores were not
		// merged into one apply.
		assertEquals(2, applies.size());
		assertEquals(one, applies.get(0).get("SERVICE_STORE_ID"));
		assertEquals(orderId + "A", applies.get(0).get("ORDER_DETAIL_ID"));
		assertEquals("2", applies.get(0).get("LINE_QUANTITY"));
		assertEquals(two, applies.get(1).get("SERVICE_STORE_ID"));
		// Store two's apply carries the store type, the initial check code, the consigner name and
		// an apply number starting with PS.
		assertEquals("ECS701", applies.get(1).get("SERVICE_STORE_TYPE"));
		assertEquals("DV0101", applies.get(1).get("DELIVERY_APPLY_CHECK"));
		assertEquals("Li", applies.get(1).get("RECEIVE_CONSIGNER"));
		assertTrue(applies.get(1).get("DELIVERY_APPLY_NO").startsWith("PS"));

		// the recommendation now shows the applies' lines, by order line
		List<Map<String, Object>> shown = recommended(orderId);
		assertEquals(2, shown.size());
		// Row 0 is line A, shown with store one and the applied quantity 2 instead of a fresh
		// recommendation.
		assertEquals(orderId + "A", shown.get(0).get("DETAIL_ID"));
		assertEquals(one, shown.get(0).get("SERVICE_STORE_ID"));
		assertEquals("2", shown.get(0).get("DELIVERY_QUANTITY"));

		RDPUtil.execBaseBizService("OrderStatusService", "orderCancel", params("ORDER_ID", orderId));
		assertEquals("ECR102", rows.row("E_ORDER_INFO", "ORDER_ID", orderId).get("ORDER_STATUS"));
		// Both queries must come back empty: no apply is left outside ECD104 and no line outside
		// ECR704.
		assertEquals(0, queryData("SELECT * FROM E_DELIVERY_APPLY_INFO WHERE ORDER_ID = ? AND DELIVERY_APPLY_STATUS <> 'ECD104'", orderId).size());
		assertEquals(0, queryData("SELECT * FROM E_DELIVERY_APPLY_DETAIL WHERE ORDER_ID = ? AND DETAIL_STATUS <> 'ECR704'", orderId).size());
	}

	/** Without applies the lines go to the delivering service store with the least stock that covers them, else to any with stock. */
	@Test
	public void recommendationTakesServiceStoresWithStock() {
		// Stores P1, P2 and P3 hold 1, 9 and 3 of A (as FACT_NUMBER shows) and none of B. Line A
		// asks for 2.
		String orderId = rows.deliveryOrder("O");
		rows.serviceStore("P1", 1, 0);
		rows.serviceStore("P2", 9, 0);
		rows.serviceStore("P3", 3, 0);
		List<Map<String, Object>> shown = recommended(orderId);
		assertEquals(2, shown.size());
		// P1's 1 cannot cover 2, and P2's 9 is more than P3's 3, so P3 is the least stock that
		// covers line A.
		assertEquals(rows.id + "P3", shown.get(0).get("SERVICE_STORE_ID"));
		assertEquals("3", shown.get(0).get("FACT_NUMBER"));
		assertEquals("2", shown.get(0).get("DELIVERY_QUANTITY"));
		assertEquals("true", shown.get(0).get("spiltFlag"));
		// no store holds a B: one of those with the least stock, delivering what it has
		assertEquals("0", shown.get(1).get("FACT_NUMBER"));
		assertEquals("0", shown.get(1).get("DELIVERY_QUANTITY"));
	}

	/** Self-pickup lines all go to the pick-up store of the order's address, not to be edited or split. */
	@Test
	public void selfPickupGoesToTheAddressStore() {
		String orderId = rows.deliveryOrder("O");
		String point = rows.serviceStore("P1", 1, 1);
		// The address links the store through BIZ_ID and has delivery type ECR301.
		TestDb.update("INSERT INTO E_CUSTOMER_ADDRESS (ADDRESS_ID, CUSTOMER_ID, BIZ_ID, DELIVERY_TYPE) VALUES (?, ?, ?, 'ECR301')", rows.id + "AD", rows.customerId, point);
		// Giving the order the same delivery type and that address sends the recommendation to the
		// address store.
		TestDb.update("UPDATE E_ORDER_EXTINFO SET DELIVERY_TYPE='ECR301', ADDRESS_ID=? WHERE ORDER_ID=?", rows.id + "AD", orderId);
		List<Map<String, Object>> shown = recommended(orderId);
		assertEquals(point, shown.get(0).get("SERVICE_STORE_ID"));
		// Line B gets store type ECS809, editFlag "false" and its full quantity 1.
		assertEquals("ECS809", shown.get(1).get("SERVICE_STORE_TYPE"));
		assertEquals("false", shown.get(1).get("editFlag"));
		assertEquals("1", shown.get(1).get("DELIVERY_QUANTITY"));
	}

	/** A self-pickup apply sent again after line A passed keeps A, makes B anew (the old B deleted) and is weighed by its live lines (goods weight 400 g). */
	@Test
	public void aResentSelfPickupApplyIsWeighedByItsLiveLines() {
		String orderId = rows.deliveryOrder("O");
		String point = rows.serviceStore("P1", 5, 5);
		TestDb.update("UPDATE E_ORDER_EXTINFO SET DELIVERY_TYPE='ECR301' WHERE ORDER_ID=?", orderId);
		// Goods weighing 400 each, used for the apply's weight.
		TestDb.update("INSERT INTO E_GOODS_INFO (GOODS_ID, GOODS_NAME, STORE_ID, GOODS_WEIGHT) VALUES (?, 'Goods', ?, 400)", rows.id + "G", rows.id + "S");
		Map<String, String> a = line(orderId, "A", point, "2"), b = line(orderId, "B", point, "1");
		RDPUtil.execBaseBizService("DeliveryApplyBizService", "createDeliveryApply", params("ORDER_ID", orderId, "lstData", Arrays.asList(a, b)));
		// Line A is marked passed straight in the table, as an admin check would.
		TestDb.update("UPDATE E_DELIVERY_APPLY_DETAIL SET DETAIL_CHECK='DV0102' WHERE ORDER_DETAIL_ID=?", orderId + "A");
		String applyId = rows.row("E_DELIVERY_APPLY_INFO", "ORDER_ID", orderId).get("DELIVERY_APPLY_ID");
		// Resending with the apply id and each line's check says which lines exist: A goes back as
		// DV0102, B as DV0101.
		a.put("DELIVERY_APPLY_ID", applyId);
		a.put("DETAIL_CHECK", "DV0102");
		b.put("DELIVERY_APPLY_ID", applyId);
		b.put("DETAIL_CHECK", "DV0101");
		RDPUtil.execBaseBizService("DeliveryApplyBizService", "createDeliveryApply", params("ORDER_ID", orderId, "lstData", Arrays.asList(a, b)));
		// Two live lines: A kept and a new B. The old B no longer has IS_DELETE '0'.
		assertEquals(2, queryData("SELECT * FROM E_DELIVERY_APPLY_DETAIL WHERE DELIVERY_APPLY_ID = ? AND IS_DELETE = '0'", applyId).size());
		// Only live lines are weighed: (2 + 1) units × 400 = 1200.
		assertEquals(1200, Double.parseDouble(rows.row("E_DELIVERY_APPLY_INFO", "ORDER_ID", orderId).get("GOODS_WEIGHT")), 0.001);
	}

	/** Approval marks every line and apply; a refusal deletes them; the failure note goes on the order; the bill takes every approved line. */
	@SuppressWarnings("unchecked")
	@Test
	public void checkStepsAndTheLogisticsBill() {
		String orderId = rows.deliveryOrder("O");
		String one = rows.serviceStore("P1", 5, 5);
		RDPUtil.execBaseBizService("DeliveryApplyBizService", "createDeliveryApply", params("ORDER_ID", orderId, "lstData",
				Arrays.asList(line(orderId, "A", one, "2"), line(orderId, "B", one, "1"))));
		// State "false" refuses the apply: no line of the order keeps IS_DELETE '0'.
		RDPUtil.execBaseBizService("DeliveryApplyBizService", "updateStateByOrderId", params("orderId", orderId, "state", "false"));
		assertEquals(0, queryData("SELECT * FROM E_DELIVERY_APPLY_DETAIL WHERE ORDER_ID = ? AND IS_DELETE = '0'", orderId).size());

		rows.approvedApplies(orderId, line(orderId, "A", one, "2"), line(orderId, "B", one, "1"));
		assertEquals("DV0102", queryData("SELECT * FROM E_DELIVERY_APPLY_INFO WHERE ORDER_ID = ? AND IS_DELETE = '0'", orderId).get(0).get("DELIVERY_APPLY_CHECK"));
		assertEquals(2, queryData("SELECT * FROM E_DELIVERY_APPLY_DETAIL WHERE ORDER_ID = ? AND DETAIL_CHECK = 'DV0102'", orderId).size());

		// The note's single quotes must survive as text. Each note is appended with a trailing
		// semicolon, so two calls give "no 'stock';late;".
		RDPUtil.execBaseBizService("DeliveryApplyBizService", "updateOrderInfoToNotConfirm", params("ORDER_ID", orderId, "DESC", "no 'stock'"));
		RDPUtil.execBaseBizService("DeliveryApplyBizService", "updateOrderInfoToNotConfirm", params("ORDER_ID", orderId, "DESC", "late"));
		Map<String, String> order = rows.row("E_ORDER_INFO", "ORDER_ID", orderId);
		assertEquals("", order.get("ORDER_CONFIRM_TIME"));
		assertEquals("no 'stock';late;", order.get("ORDER_CONFIRM_FAILMSG"));

		// The new bill's id comes back in the result map.
		String billId = (String) RDPUtil.execBaseBizService("DeliveryApplyBizService", "createLogisticInfo", params("ORDER_ID", orderId))
				.get("DELIVERY_LOGISTICS_ID");
		Map<String, String> bill = rows.row("E_DELIVERY_LOGISTICS_INFO", "DELIVERY_LOGISTICS_ID", billId);
		assertEquals("ECD101", bill.get("DELIVERY_LOGISTICS_STATUS"));
		// Quantity 2 + 1 = 3 and weight 1500 cover both approved lines.
		assertEquals(3, Double.parseDouble(bill.get("QUANTITY")), 0.001);
		assertEquals(1500, Double.parseDouble(bill.get("GOODS_WEIGHT")), 0.001);
		assertEquals(one, bill.get("SERVICE_STORE_ID"));
		assertEquals("N" + orderId, bill.get("DELIVERY_LOGISTICS_ORDERNOS"));
		assertEquals(2, queryData("SELECT * FROM E_DELIVERY_LOGISTICS_DETAIL WHERE DELIVERY_LOGISTICS_ID = ?", billId).size());
		// Both apply lines move to ECR702 once they are on the bill.
		assertEquals(2, queryData("SELECT * FROM E_DELIVERY_APPLY_DETAIL WHERE ORDER_ID = ? AND DETAIL_STATUS = 'ECR702'", orderId).size());
	}
}
