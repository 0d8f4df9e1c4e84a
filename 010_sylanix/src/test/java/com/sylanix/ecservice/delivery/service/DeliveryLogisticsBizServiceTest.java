/*
 * Integration tests for logistics bills. Approved apply lines are put on a bill through the
 * logistics data set and DeliveryControl's create action, then confirmed with a logistics number,
 * then read back through the DeliveryLogisticsBizService look-ups. Helpers build the form row,
 * confirm a bill and run an admin check through UpdateDeliveryApply. This leaves each test to seed
 * orders and stores and assert on the order, apply, bill and customer-message tables.
 */
package com.sylanix.ecservice.delivery.service;

import static com.sylanix.ecservice.delivery.service.DeliveryRows.line;
import static com.sylanix.ecservice.common.TestParams.params;
import static com.sylanix.rdp.common.service.RDPUtil.queryData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.sylanix.ec.delivery.biz.DeliveryControl;
import com.sylanix.ec.delivery.biz.UpdateDeliveryApply;
import com.sylanix.ec.delivery.dataset.DeliveryLogisticsDataSet;
import com.sylanix.ecservice.common.TestDb;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.web.domain.system.LoginUser;
import com.wabacus.system.ReportRequest;
import com.wabacus.system.component.application.report.configbean.editablereport.AbsEditableReportEditDataBean;

/** Logistics bills from approved apply lines through the admin actions, their confirm (the order sent, the notice) and look-ups. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class DeliveryLogisticsBizServiceTest {
	private final DeliveryRows rows = new DeliveryRows();

	@After
	public void removeRows() {
		rows.remove();
	}

	/** The apply line ids (E_DELIVERY_APPLY_DETAIL) of the given order lines, comma-separated. */
	private String applyLines(String... orderLines) {
		// Ids are joined with commas, with none before the first.
		StringBuilder ids = new StringBuilder();
		for (String orderLine : orderLines) {
			// Takes each order line's live apply line (IS_DELETE '0'); get(0) throws if there is
			// none.
			ids.append(ids.length() > 0 ? "," : "").append(queryData("SELECT DETAIL_ID FROM E_DELIVERY_APPLY_DETAIL WHERE ORDER_DETAIL_ID = ?"
					+ " AND IS_DELETE = '0'", orderLine).get(0).get("DETAIL_ID"));
		}
		return ids.toString();
	}

	/** The logistics form row for the lines (as the form shows it), sent back with a logistics number. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private String createBill(String detailIds, String serviceStoreId) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// DETAIL_IDS and DETAIL_IDEditS both carry the same id list.
		request.setParameter("DETAIL_IDS", detailIds);
		request.setParameter("DETAIL_IDEditS", detailIds);
		request.setParameter("SERVICE_STORE_ID", serviceStoreId);
		// Name and address are sent URL-encoded; the assertion below shows the data set decodes
		// "Point%201" to "Point 1".
		request.setParameter("SERVICE_STORE_NAME", "Point%201");
		request.setParameter("RECEIVE_ADDRESS", "Road%201");
		request.setParameter("RECEIVE_CONSIGNER", "Li");
		request.setParameter("TRANSPORT_TYPE", "ECL301");
		List<Map<String, Object>> form = new DeliveryLogisticsDataSet().getDataSet(new ReportRequest(request), null, -1, -1);
		// Copied into a mutable String map so the logistics fields can be added before it goes to
		// the control.
		Map<String, String> row = new HashMap<String, String>((Map) form.get(0));
		assertEquals("Point 1", row.get("SERVICE_STORE_NAME"));
		row.put("LOGISTICS_TYPE", "EMS");
		row.put("LOGISTICS_AMOUNT", "12");
		assertEquals("{\"ret_status\":\"0\"}", new DeliveryControl().execute("createDeliveryLogistics", row));
		// The new bill is found from the bill line that holds the first apply line.
		return queryData("SELECT DELIVERY_LOGISTICS_ID FROM E_DELIVERY_LOGISTICS_DETAIL WHERE DELIVERY_APPLY_DETAIL_ID = ?", detailIds.split(",")[0])
				.get(0).get("DELIVERY_LOGISTICS_ID");
	}

	private String confirm(String billId, String logisticsNo) {
		// Only the bill id and the logistics number are sent. The tests also confirm with an empty
		// number.
		Map<String, String> row = new HashMap<String, String>();
		row.put("DELIVERY_LOGISTICS_ID", billId);
		row.put("LOGISTICS_NO", logisticsNo);
		return new DeliveryControl().execute("confrimDeliveryLogistics", row);
	}

	/**
	 * Two bills for one order. Line A's bill leaves the order at ECU102, and line B's bill then
	 * moves it to ECU103.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void billsSendTheOrderPartlyThenWhollyWithNotices() {
		String orderId = rows.deliveryOrder("O");
		String point = rows.serviceStore("P1", 5, 5);
		rows.approvedApplies(orderId, line(orderId, "A", point, "2"), line(orderId, "B", point, "1"));
		String first = createBill(applyLines(orderId + "A"), point);
		Map<String, String> bill = rows.row("E_DELIVERY_LOGISTICS_INFO", "DELIVERY_LOGISTICS_ID", first);
		assertEquals("ECD101", bill.get("DELIVERY_LOGISTICS_STATUS"));
		// Line A's 2 of the 3 units weigh 1000 of the 1500 total, stored as "1000.0".
		assertEquals("1000.0", bill.get("GOODS_WEIGHT"));
		// Making the bill leaves the apply at ECD101; only the confirm below moves it.
		assertEquals("ECD101", rows.row("E_DELIVERY_APPLY_INFO", "ORDER_ID", orderId).get("DELIVERY_APPLY_STATUS"));

		assertEquals("{\"ret_status\":\"0\"}", confirm(first, "EMS1"));
		Map<String, String> order = rows.row("E_ORDER_INFO", "ORDER_ID", orderId);
		// The confirm sets SEND_STATUS ECU102 and a 19-character send time.
		assertEquals("ECU102", order.get("SEND_STATUS"));
		assertEquals(19, order.get("ORDER_SEND_TIME").length());
		bill = rows.row("E_DELIVERY_LOGISTICS_INFO", "DELIVERY_LOGISTICS_ID", first);
		assertEquals("ECD102", bill.get("DELIVERY_LOGISTICS_STATUS"));
		assertEquals("EMS1", bill.get("LOGISTICS_NO"));
		assertEquals("ECD102", rows.row("E_DELIVERY_APPLY_INFO", "ORDER_ID", orderId).get("DELIVERY_APPLY_STATUS"));
		// The customer's ORDER_SEND message must name the logistics number and line A's cargo.
		Map<String, String> notice = rows.row("E_CUSTOMER_MSG", "CUSTOMER_ID", rows.customerId);
		assertEquals("ORDER_SEND", notice.get("NOTIFY_ID"));
		assertTrue(notice.get("MSG_CONTENT"), notice.get("MSG_CONTENT").contains("EMS1") && notice.get("MSG_CONTENT").contains("cargo A"));
		// a confirmed bill is not confirmed again
		assertTrue(confirm(first, "EMS1").contains("\"ret_status\":\"-1\""));

		// B's bill, confirmed with an empty logistics number, completes the send.
		confirm(createBill(applyLines(orderId + "B"), point), "");
		assertEquals("ECU103", rows.row("E_ORDER_INFO", "ORDER_ID", orderId).get("SEND_STATUS"));

		// the order's bills with their lines, as the order page shows them
		List<Map<String, Object>> bills = (List<Map<String, Object>>) RDPUtil.execBaseBizService("DeliveryLogisticsBizService",
				"getDeliveryLogisticsListById", params("ORDER_ID", orderId)).get("valueList");
		assertEquals(2, bills.size());
		assertEquals(1, ((List<?>) bills.get(0).get("detailList")).size());
		List<Map<String, String>> lines = (List<Map<String, String>>) RDPUtil.execBaseBizService("DeliveryLogisticsBizService",
				"getDeliveryLogisticsDetailById", params("DELIVERY_LOGISTICS_ID", first)).get("valueList");
		assertEquals(orderId + "A", lines.get(0).get("ORDER_DETAIL_ID"));
		assertEquals(1, ((List<?>) RDPUtil.execBaseBizService("DeliveryLogisticsBizService", "getDeliveryLogisticsById",
				params("DELIVERY_LOGISTICS_ID", first)).get("valueList")).size());
		String applyNo = rows.row("E_DELIVERY_APPLY_INFO", "ORDER_ID", orderId).get("DELIVERY_APPLY_NO");
		List<Map<String, Object>> applies = (List<Map<String, Object>>) RDPUtil.execBaseBizService("DeliveryLogisticsBizService",
				"getDeliveryApplyInfoBySheetID", params("DELIVERY_APPLY_NO", applyNo)).get("valueList");
		assertEquals(orderId, applies.get(0).get("ORDER_ID"));
	}

	/** One bill for two orders: each order's notice lists its own lines only; a self-pickup bill sends ORDER_SELF_MENTION. */
	@Test
	public void eachOrderOfABillGetsItsOwnNotice() {
		String first = rows.deliveryOrder("O"), second = rows.deliveryOrder("Q");
		String point = rows.serviceStore("P1", 5, 5);
		rows.approvedApplies(first, line(first, "A", point, "2"), line(first, "B", point, "1"));
		rows.approvedApplies(second, line(second, "A", point, "2"), line(second, "B", point, "1"));
		// Every apply of this test becomes self-pickup (ECR301), matched by the helper's id
		// prefix.
		TestDb.update("UPDATE E_DELIVERY_APPLY_INFO SET DELIVERY_TYPE = 'ECR301' WHERE ORDER_ID LIKE ?", rows.id + "%");
		// Each order line gets a unique cargo name, so the notice text shows whose lines it lists.
		TestDb.update("UPDATE E_DELIVERY_APPLY_DETAIL SET CARGO_NAME = CONCAT(ORDER_DETAIL_ID, '-name') WHERE ORDER_ID LIKE ?", rows.id + "%");
		// One bill carries the first order's A and the second order's B.
		confirm(createBill(applyLines(first + "A", second + "B"), point), "");
		List<Map<String, String>> notices = queryData("SELECT * FROM E_CUSTOMER_MSG WHERE CUSTOMER_ID = ? ORDER BY MSG_CONTENT", rows.customerId);
		assertEquals(2, notices.size());
		for (Map<String, String> notice : notices) {
			assertEquals("ORDER_SELF_MENTION", notice.get("NOTIFY_ID"));
			String content = notice.get("MSG_CONTENT");
			// != works as exclusive or: each notice names exactly one of the two lines, not both
			// and not neither.
			assertTrue(content, content.contains(first + "A-name") != content.contains(second + "B-name"));
		}
	}

	/** The admin (signed in when user is given) checks the order line's live apply line. */
	private void check(String orderLine, String result, LoginUser... user) throws Exception {
		// The live line's full row becomes the data map the update receives.
		Map<String, String> line = queryData("SELECT * FROM E_DELIVERY_APPLY_DETAIL WHERE ORDER_DETAIL_ID = ? AND IS_DELETE = '0'", orderLine).get(0);
		// the report's own update writes the line's check, then the action rolls it up
		TestDb.update("UPDATE E_DELIVERY_APPLY_DETAIL SET DETAIL_CHECK = ? WHERE DETAIL_ID = ?", result, line.get("DETAIL_ID"));
		// Kept equal to the table row so the action sees the new check.
		line.put("DETAIL_CHECK", result);
		MockHttpServletRequest request = new MockHttpServletRequest();
		// With a user given, it goes into the session under LoginUser; without one, the session
		// has none.
		if (user.length > 0) {
			request.getSession().setAttribute("LoginUser", user[0]);
		}
		// An empty anonymous subclass is enough to construct UpdateDeliveryApply; the third
		// argument is an empty map.
		new UpdateDeliveryApply(new AbsEditableReportEditDataBean() {
		}).updateData(new ReportRequest(request), line, new HashMap<String, String>());
	}

	@Test
	public void checkingTheLinesApprovesOrRefusesTheApply() throws Exception {
		String orderId = rows.deliveryOrder("O");
		String point = rows.serviceStore("P1", 5, 5);
		RDPUtil.execBaseBizService("DeliveryApplyBizService", "createDeliveryApply", params("ORDER_ID", orderId, "lstData",
				java.util.Arrays.asList(line(orderId, "A", point, "2"), line(orderId, "B", point, "1"))));
		// A confirm time is set so the test can see a refusal clear it.
		TestDb.update("UPDATE E_ORDER_INFO SET ORDER_CONFIRM_TIME = '2026-01-01 00:00:00' WHERE ORDER_ID = ?", orderId);
		check(orderId + "A", "DV0102");
		Map<String, String> apply = rows.row("E_DELIVERY_APPLY_INFO", "ORDER_ID", orderId);
		// With only A passed, the apply stays DV0101 until every live line has passed.
		assertEquals("DV0101", apply.get("DELIVERY_APPLY_CHECK"));
		check(orderId + "B", "DV0102");
		apply = rows.row("E_DELIVERY_APPLY_INFO", "ORDER_ID", orderId);
		// Once B passes too, the apply takes DV0102 and weight 1500, and the confirm time stays.
		assertEquals("DV0102", apply.get("DELIVERY_APPLY_CHECK"));
		assertEquals(1500, Double.parseDouble(apply.get("GOODS_WEIGHT")), 0.001);
		assertFalse(rows.row("E_ORDER_INFO", "ORDER_ID", orderId).get("ORDER_CONFIRM_TIME").isEmpty());

		// Refusing B afterwards turns the apply to DV0103 and clears the order's confirm time.
		check(orderId + "B", "DV0103");
		assertEquals("DV0103", rows.row("E_DELIVERY_APPLY_INFO", "ORDER_ID", orderId).get("DELIVERY_APPLY_CHECK"));
		assertEquals("", rows.row("E_ORDER_INFO", "ORDER_ID", orderId).get("ORDER_CONFIRM_TIME"));
	}

	/** Sent again after line A passed, the apply keeps A and makes B anew (the old B deleted); it passes when the live lines do, weighed by them. */
	@Test
	public void aResentApplyPassesOnItsLiveLines() throws Exception {
		String orderId = rows.deliveryOrder("O");
		String point = rows.serviceStore("P1", 5, 5);
		Map<String, String> a = line(orderId, "A", point, "2"), b = line(orderId, "B", point, "1");
		RDPUtil.execBaseBizService("DeliveryApplyBizService", "createDeliveryApply", params("ORDER_ID", orderId, "lstData", java.util.Arrays.asList(a, b)));
		check(orderId + "A", "DV0102");
		String applyId = rows.row("E_DELIVERY_APPLY_INFO", "ORDER_ID", orderId).get("DELIVERY_APPLY_ID");
		a.put("DELIVERY_APPLY_ID", applyId);
		a.put("DETAIL_CHECK", "DV0102");
		b.put("DELIVERY_APPLY_ID", applyId);
		b.put("DETAIL_CHECK", "DV0101");
		RDPUtil.execBaseBizService("DeliveryApplyBizService", "createDeliveryApply", params("ORDER_ID", orderId, "lstData", java.util.Arrays.asList(a, b)));
		// B is approved by a signed-in admin, whose id must end up in the apply's UPDATE_USER.
		check(orderId + "B", "DV0102", new LoginUser(rows.id + "U", "admin"));
		Map<String, String> apply = rows.row("E_DELIVERY_APPLY_INFO", "ORDER_ID", orderId);
		assertEquals("DV0102", apply.get("DELIVERY_APPLY_CHECK"));
		// 1500 covers the live A (2 units) and the new B (1 unit) only.
		assertEquals(1500, Double.parseDouble(apply.get("GOODS_WEIGHT")), 0.001);
		assertEquals(rows.id + "U", apply.get("UPDATE_USER"));
	}

	/** A bill for two orders lists both order numbers, also where one number begins the other. */
	@Test
	public void aBillListsTheNumbersOfAllItsOrders() {
		// The suffixes O1 and O make one order number begin the other. The list must still hold
		// both, first order first, comma-separated.
		String first = rows.deliveryOrder("O1"), second = rows.deliveryOrder("O");
		String point = rows.serviceStore("P1", 5, 5);
		rows.approvedApplies(first, line(first, "A", point, "2"));
		rows.approvedApplies(second, line(second, "A", point, "2"));
		String bill = createBill(applyLines(first + "A", second + "A"), point);
		assertEquals("N" + first + ",N" + second, rows.row("E_DELIVERY_LOGISTICS_INFO", "DELIVERY_LOGISTICS_ID", bill).get("DELIVERY_LOGISTICS_ORDERNOS"));
	}
}
