package com.sylanix.ecservice.order.service;

import static com.sylanix.ecservice.order.service.OrderRows.params;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.sylanix.rdp.common.service.RDPUtil;

/** Return bills through OrderReturnService, on orders each test writes. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class OrderReturnServiceTest {
	private final OrderRows rows = new OrderRows();

	@After
	public void removeRows() {
		rows.remove();
	}

	private Map<String, Object> call(String method, Object... pairs) {
		Map<String, Object> params = params(pairs);
		params.put("COOKIE_VALUE", rows.cookie);
		return RDPUtil.execBaseBizService("OrderReturnService", method, params);
	}

	@SuppressWarnings("unchecked")
	private Map<String, String> askBack(String orderId, String detailId) {
		rows.signIn();
		call("createReturn", "ORDER_ID", orderId, "DETAIL_ID", detailId, "RETURN_QUANTITY", "1", "RETURN_AMOUNT", "10", "RETURN_TYPE",
				"ECRA01", "RETURN_REASON", "too big");
		assertEquals("ECR705", rows.row("E_ORDER_DETAIL", "DETAIL_ID", detailId).get("DETAIL_STATUS"));
		List<Map<String, String>> bills = (List<Map<String, String>>) call("getReturnOrder", "ORDER_ID", orderId).get("valueList");
		assertEquals(1, bills.size());
		return bills.get(0);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void customerAsksBackALineAndTheStoreRefuses() {
		String orderId = rows.order("A", "ECR601", "ECR802", "30");
		String detailId = rows.detail(orderId, "1", "3", "10");
		Map<String, String> bill = askBack(orderId, detailId);
		assertEquals("ECR901", bill.get("BILL_STATUS"));
		assertEquals(rows.customerId, bill.get("RETURN_PERSON"));
		List<Map<String, String>> byOrder = (List<Map<String, String>>) call("getReturnOrderGroupByOrder").get("valueList");
		assertEquals("1", byOrder.get(0).get("RETURN_NUM"));

		call("handleReturn", "RETURN_ID", bill.get("RETURN_ID"), "HANDLE_RESULT", "ECRB02", "HANDLE_REASON", "worn");
		assertEquals("ECR701", rows.row("E_ORDER_DETAIL", "DETAIL_ID", detailId).get("DETAIL_STATUS"));
		assertEquals("3", rows.row("E_ORDER_DETAIL", "DETAIL_ID", detailId).get("QUANTITY"));
		Map<String, String> handled = rows.row("E_ORDER_RETURN", "RETURN_ID", bill.get("RETURN_ID"));
		assertEquals("ECR902", handled.get("BILL_STATUS"));
		assertEquals("worn", handled.get("HANDLE_REASON"));
	}
}
