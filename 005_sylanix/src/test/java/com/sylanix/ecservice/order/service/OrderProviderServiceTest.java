/*
 * Calls OrderProviderService's read methods and updateOrderInfo with plain parameter maps. The
 * orders and lines are written through OrderRows and adjusted by SQL. The tests check that package
 * lines nest under their package and that a merged order lists its child orders. They also check
 * that paging, counts and status tallies leave out merged and user-deleted orders.
 */
package com.sylanix.ecservice.order.service;

import static com.sylanix.ecservice.common.TestParams.params;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.sylanix.ecservice.common.TestDb;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

/** OrderProviderService's queries as its callers make them, on orders each test writes. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class OrderProviderServiceTest {
	private final OrderRows rows = new OrderRows();

	@After
	public void removeRows() {
		rows.remove();
	}

	private Map<String, Object> call(String method, Object... pairs) {
		// No cookie is passed unless a test adds COOKIE_VALUE itself.
		return RDPUtil.execBaseBizService("OrderProviderService", method, params(pairs));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void orderInfoByNumberOrByIdWithPackageLinesNested() {
		String orderId = rows.order("A", "ECR601", "ECR801", "30");
		String pack = rows.detail(orderId, "1", "1", "20");
		rows.detail(orderId, "2", "2", "5");
		// The second detail, with id orderId + "2", becomes a part of the first line through
		// IS_GROUP D00003 and LINK_DETAIL_ID.
		TestDb.update("UPDATE E_ORDER_DETAIL SET IS_GROUP='D00003', LINK_DETAIL_ID=? WHERE DETAIL_ID=?", pack, orderId + "2");

		// Looking up by "N" plus the id must find the same order as looking up by the id.
		assertEquals(orderId, call("getOrderInfo", "ORDER_ID", "N" + orderId).get("ORDER_ID"));
		Map<String, Object> order = call("getOrderInfo", "ORDER_ID", orderId);
		assertEquals("ECR201", order.get("PAY_TYPE"));
		List<Map<String, Object>> lines = (List<Map<String, Object>>) order.get("valueList");
		// getOrderInfo returns only the package line at the top level, with its part in
		// composeList. getOrderDetailAllList and getOrderAllInfo return both lines flat, and
		// getOrderDetailList returns only the top one.
		assertEquals(1, lines.size());
		assertEquals(1, ((List<?>) lines.get(0).get("composeList")).size());
		assertEquals(2, ((List<?>) call("getOrderDetailAllList", "ORDER_ID", orderId).get("valueList")).size());
		assertEquals(2, ((List<?>) call("getOrderAllInfo", "ORDER_ID", orderId).get("valueList")).size());
		assertEquals(1, ((List<?>) call("getOrderDetailList", "ORDER_ID", orderId).get("valueList")).size());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void mergedOrderListsItsOrdersEachWithLines() {
		String link = rows.order("M", "ECR609", "ECR801", "30");
		String a = rows.order("A", "ECR601", "ECR801", "10", "LINK_ORDER_ID=" + link);
		// Two child orders of the merged order are written, and only child A gets a line.
		rows.order("B", "ECR601", "ECR801", "20", "LINK_ORDER_ID=" + link);
		rows.detail(a, "1", "1", "10");

		List<Map<String, Object>> list = (List<Map<String, Object>>) call("getLinkOrderInfo", "LINK_ORDER_ID", link).get("list");
		assertEquals(2, list.size());
		assertEquals(a, list.get(0).get("ORDER_ID"));
		assertEquals(1, ((List<?>) list.get(0).get("valueList")).size());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void listsPagedAndCountedLeavingOutMergedAndDeletedOrders() {
		rows.signIn();
		rows.order("M", "ECR609", "ECR801", "30");
		rows.order("A", "ECR601", "ECR801", "10");
		rows.order("B", "ECR601", "ECR802", "20", "ORDER_SEND_TIME=2026-01-01 10:00:00");
		rows.order("C", "ECR601", "ECR802", "20", "ORDER_RECEIPT_TIME=" + StringUtil.getNowTime(),
				"ORDER_SEND_TIME=2026-01-01 10:00:00");
		rows.order("D", "ECR601", "ECR801", "10", "USER_DELETE=ECRE02");

		// Of the five orders only A, B and C count, so rnum is 3. Page 2 with a size of 2 holds
		// one order, and page 3 at the default size is empty.
		Map<String, Object> page = call("getOrderList", "CUSTOMER_ID", rows.customerId, "pnum", "2", "cpno", "2");
		assertEquals("3", page.get("rnum"));
		assertEquals(1, ((List<?>) page.get("list")).size());
		assertEquals(0, ((List<?>) call("getOrderList", "CUSTOMER_ID", rows.customerId, "cpno", "3").get("list")).size());

		List<Map<String, String>> sale = (List<Map<String, String>>) call("querySaleOrderList", "CUSTOMER_ID", rows.customerId,
				"SALE_SERVICE_DAYS", "7").get("list");
		assertEquals(1, sale.size());
		assertEquals(rows.id + "C", sale.get(0).get("ORDER_ID"));

		Map<String, Object> num = call("getOrderStatusNum", "COOKIE_VALUE", rows.cookie);
		// A is unpaid, B is sent but not received, and C is received, which gives one order in
		// each tally.
		assertEquals("1", num.get("WAIT_PAY_NUM"));
		assertEquals("1", num.get("WAIT_RECEIPT_NUM"));
		assertEquals("1", num.get("WAIT_APPRAISE_NUM"));
	}

	@Test
	public void updateOrderInfoWritesTheGivenColumns() {
		String orderId = rows.order("A", "ECR601", "ECR801", "10");
		// Only the remark is given, so PAY_STATUS must come back unchanged.
		call("updateOrderInfo", "ORDER_ID", orderId, "ORDER_REMARK", "leave at door", "COOKIE_VALUE", "x");
		Map<String, String> row = rows.row("E_ORDER_INFO", "ORDER_ID", orderId);
		assertEquals("leave at door", row.get("ORDER_REMARK"));
		assertEquals("ECR801", row.get("PAY_STATUS"));
	}
}
