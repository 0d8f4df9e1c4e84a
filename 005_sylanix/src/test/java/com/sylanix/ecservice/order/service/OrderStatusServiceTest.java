/*
 * Calls OrderStatusService steps directly on orders inserted with a chosen pay status, milestone
 * times and merge links, then re-reads the order or detail row to see what each step set. The
 * tests check that completion needs payment and every milestone, and how a step on a merged order
 * reaches its children. They also check the auto-receive date set on send and its single allowed
 * delay, and which orders a user may delete. The post-sale marks and the splitting of a line are
 * covered too.
 */
package com.sylanix.ecservice.order.service;

import static com.sylanix.ecservice.common.TestParams.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.sylanix.rdp.common.exception.RDPRuntimeException;
import com.sylanix.rdp.common.service.RDPUtil;

/** OrderStatusService's steps as their callers make them, on orders each test writes. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class OrderStatusServiceTest {
	/**
	 * A fresh instance per test method, so the prefix differs in each test; removeRows clears its
	 * rows after every test, failed or not.
	 */
	private final OrderRows rows = new OrderRows();

	@After
	public void removeRows() {
		rows.remove();
	}

	/**
	 * Passes only ORDER_ID, with no cookie, then returns the order row as it stands after the
	 * step, or an empty map if the row is gone.
	 */
	private Map<String, String> step(String method, String orderId) {
		RDPUtil.execBaseBizService("OrderStatusService", method, params("ORDER_ID", orderId));
		return rows.row("E_ORDER_INFO", "ORDER_ID", orderId);
	}

	@Test
	public void paidOrderWithEveryMilestoneIsCompleted() {
		// Paid and sent already, so after confirm and receipt the appraise step is the last
		// milestone missing.
		String orderId = rows.order("A", "ECR601", "ECR802", "10", "ORDER_PAY_TIME=2026-01-01 10:00:00",
				"ORDER_SEND_TIME=2026-01-02 10:00:00");
		assertNotEquals("", step("orderConfirm", orderId).get("ORDER_CONFIRM_TIME"));
		Map<String, String> received = step("orderReceipt", orderId);
		assertNotEquals("", received.get("ORDER_RECEIPT_TIME"));
		// Receipt alone does not complete the order; the status stays ECR101 until appraise.
		assertEquals("ECR101", received.get("ORDER_STATUS"));
		Map<String, String> appraised = step("orderAppraise", orderId);
		assertEquals("ECR109", appraised.get("ORDER_STATUS"));
		assertNotEquals("", appraised.get("ORDER_OVER_TIME"));
	}

	@Test
	public void unpaidOrderIsNotCompletedAndSteppedOnMergedOrdersToo() {
		String link = rows.order("M", "ECR609", "ECR801", "10");
		// The child is unpaid (ECR801) though it has pay, send and receipt times, and points at
		// the merged order through LINK_ORDER_ID.
		String child = rows.order("A", "ECR601", "ECR801", "10", "LINK_ORDER_ID=" + link,
				"ORDER_PAY_TIME=2026-01-01 10:00:00", "ORDER_SEND_TIME=2026-01-02 10:00:00", "ORDER_RECEIPT_TIME=2026-01-03 10:00:00");
		// Appraising the merged order stamps the child's appraise time, yet the unpaid child does
		// not reach ECR109.
		step("orderAppraise", link);
		Map<String, String> row = rows.row("E_ORDER_INFO", "ORDER_ID", child);
		assertNotEquals("", row.get("ORDER_APPRAISE_TIME"));
		assertEquals("ECR101", row.get("ORDER_STATUS"));
		// orderException then moves the same child to ECR105.
		assertEquals("ECR105", step("orderException", child).get("ORDER_STATUS"));
	}

	@Test
	public void aMergedOrdersChildThatIsDoneDoesNotCompleteItsSibling() {
		String link = rows.order("M", "ECR609", "ECR802", "20");
		String done = rows.order("A", "ECR601", "ECR802", "10", "LINK_ORDER_ID=" + link, "ORDER_PAY_TIME=2026-01-01 10:00:00",
				"ORDER_SEND_TIME=2026-01-02 10:00:00", "ORDER_RECEIPT_TIME=2026-01-03 10:00:00");
		// This sibling has a pay time only, no send or receipt time.
		String unsent = rows.order("B", "ECR601", "ECR802", "10", "LINK_ORDER_ID=" + link, "ORDER_PAY_TIME=2026-01-01 10:00:00");
		step("orderAppraise", link);
		assertEquals("ECR109", rows.row("E_ORDER_INFO", "ORDER_ID", done).get("ORDER_STATUS"));
		Map<String, String> sibling = rows.row("E_ORDER_INFO", "ORDER_ID", unsent);
		assertEquals("ECR101", sibling.get("ORDER_STATUS"));
		// An unset column is expected to read back as an empty string.
		assertEquals("", sibling.get("ORDER_OVER_TIME"));
		// The merged order itself is not completed while one of its children is not done.
		assertEquals("ECR101", rows.row("E_ORDER_INFO", "ORDER_ID", link).get("ORDER_STATUS"));
	}

	@Test
	public void sendSetsTheAutoReceiveDateAWeekOnWithoutAStoreSetting() {
		// Inserts the store under the order's STORE_ID with only id, number, name and region
		// columns, so no receive setting of its own exists.
		rows.shop();
		String orderId = rows.order("A", "ECR601", "ECR802", "10");
		RDPUtil.execBaseBizService("OrderStatusService", "orderSend", params("ORDER_ID", orderId, "SEND_STATUS", "ECU103"));
		Map<String, String> row = rows.row("E_ORDER_INFO", "ORDER_ID", orderId);
		assertEquals("ECU103", row.get("SEND_STATUS"));
		assertNotEquals("", row.get("ORDER_SEND_TIME"));
		// Seven days of milliseconds on from now, formatted as yyyy-MM-dd; the substring below
		// compares only the day, so the time of day does not matter.
		String inAWeek = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() + 7 * 86400000L));
		assertEquals(inAWeek, row.get("ORDER_AUTO_RECEIVE_DATE").substring(0, 10));
	}

	@Test
	public void delayReceivePushesTheDateOnceOnly() {
		String orderId = rows.order("A", "ECR601", "ECR802", "10", "ORDER_AUTO_RECEIVE_DATE=2026-01-10 10:00:00");
		Map<String, String> row = step("delayReceive", orderId);
		// The stored date moves exactly seven days on, same time of day, and the delay count
		// becomes 1.
		assertEquals("2026-01-17 10:00:00", row.get("ORDER_AUTO_RECEIVE_DATE"));
		assertEquals("1", row.get("ORDER_AUTO_RECEIVE_TIMES"));
		Map<String, Object> again = RDPUtil.execBaseBizService("OrderStatusService", "delayReceive", params("ORDER_ID", orderId));
		// A second delay is refused with RESULT "-1", compared as a string.
		assertEquals("-1", again.get("RESULT"));
	}

	@Test
	public void userMayDeleteOnlyOrdersNotPaidOrReceived() {
		String open = rows.order("A", "ECR601", "ECR801", "10");
		// An unpaid open order is marked ECRE02, then ECRE03 on the forever delete.
		assertEquals("ECRE02", step("userDelete", open).get("USER_DELETE"));
		assertEquals("ECRE03", step("userDeleteForever", open).get("USER_DELETE"));
		String paid = rows.order("B", "ECR601", "ECR802", "10");
		for (String method : new String[] { "userDelete", "userDeleteForever" }) {
			// fail throws an AssertionError, which this catch does not take, so the loop passes
			// only if the step itself throws RDPRuntimeException.
			try {
				step(method, paid);
				fail(method);
			} catch (RDPRuntimeException e) {
				// The refused step must leave USER_DELETE unset.
				assertEquals("", rows.row("E_ORDER_INFO", "ORDER_ID", paid).get("USER_DELETE"));
			}
		}
		// Paid but with a receipt time, this order may be deleted.
		String received = rows.order("C", "ECR601", "ECR802", "10", "ORDER_RECEIPT_TIME=2026-01-03 10:00:00");
		assertEquals("ECRE02", step("userDelete", received).get("USER_DELETE"));
	}

	@Test
	public void postSaleMarksAndModifyOrderDetailSplitsALine() {
		String orderId = rows.order("A", "ECR601", "ECR802", "30");
		String detailId = rows.detail(orderId, "1", "3", "10");
		// inPostSale and outPostSale set POSTSALE_STATUS to PS0301 and PS0302 in turn.
		assertEquals("PS0301", step("inPostSale", orderId).get("POSTSALE_STATUS"));
		assertEquals("PS0302", step("outPostSale", orderId).get("POSTSALE_STATUS"));

		Map<String, String> modify = new HashMap<String, String>();
		modify.put("DETAIL_ID", detailId);
		modify.put("QUANTITY", "1");
		modify.put("FACT_AMOUNT", "10");
		modify.put("DETAIL_STATUS", "ECR703");
		// Copies every column of the current line, then changes only DETAIL_ID and QUANTITY, so
		// FACT_AMOUNT stays as copied.
		Map<String, String> create = new HashMap<String, String>(rows.row("E_ORDER_DETAIL", "DETAIL_ID", detailId));
		create.put("DETAIL_ID", orderId + "2");
		create.put("QUANTITY", "2");
		List<Map<String, String>> modifyList = new ArrayList<Map<String, String>>(), createList = new ArrayList<Map<String, String>>();
		modifyList.add(modify);
		createList.add(create);
		// Both lists go in one call: the existing line becomes the 1-piece ECR703 line and the
		// copy holds the other 2.
		RDPUtil.execBaseBizService("OrderStatusService", "modifyOrderDetail", params("ORDER_ID", orderId, "modifyOrderList", modifyList,
				"createOrderList", createList));
		assertEquals("ECR703", rows.row("E_ORDER_DETAIL", "DETAIL_ID", detailId).get("DETAIL_STATUS"));
		assertEquals("2", rows.row("E_ORDER_DETAIL", "DETAIL_ID", orderId + "2").get("QUANTITY"));
	}
}
