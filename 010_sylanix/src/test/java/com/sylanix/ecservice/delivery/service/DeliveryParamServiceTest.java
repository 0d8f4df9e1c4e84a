/*
 * Tests DeliveryParamService through the RDP dispatcher, on rows whose ids come from one random
 * code and are deleted after each test. One test checks that only a non-deleted apply lets the
 * confirm check pass. The other checks that a logistics status call moves only the apply whose
 * line is on the bill.
 */
package com.sylanix.ecservice.delivery.service;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.sylanix.ecservice.common.TestDb;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

/** Delivery parameters as the order confirm and the logistics bills call them, on rows each test makes. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class DeliveryParamServiceTest {
	/**
	 * Ten characters of a 32-character UUID, made fresh for each test instance. The letter
	 * prefixes A, B, D, E, L, M and O keep the ids of different rows apart.
	 */
	private final String code = StringUtil.getUuid32().substring(0, 10);

	@After
	public void removeRows() {
		// Keying on the order and bill ids covers every row the tests insert, including the bill
		// line M and apply B.
		TestDb.update("DELETE FROM E_DELIVERY_APPLY_INFO WHERE ORDER_ID=?", "O" + code);
		TestDb.update("DELETE FROM E_DELIVERY_APPLY_DETAIL WHERE ORDER_ID=?", "O" + code);
		TestDb.update("DELETE FROM E_DELIVERY_LOGISTICS_INFO WHERE DELIVERY_LOGISTICS_ID=?", "L" + code);
		TestDb.update("DELETE FROM E_DELIVERY_LOGISTICS_DETAIL WHERE ORDER_ID=?", "O" + code);
	}

	/**
	 * The method name goes to the dispatcher separately; the map carries only the one key the call
	 * reads.
	 */
	private Map<String, Object> call(String method, String key, String value) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(key, value);
		return RDPUtil.execBaseBizService("DeliveryParamService", method, params);
	}

	/** The order confirm goes on only when its delivery applies were made (a deleted one does not count). */
	@Test
	public void confirmNeedsDeliveryApply() {
		// Inserted with IS_DELETE '1', the apply does not count, so the answer is "-1".
		TestDb.update("INSERT INTO E_DELIVERY_APPLY_INFO (DELIVERY_APPLY_ID, ORDER_ID, IS_DELETE) VALUES (?,?,'1')", "A" + code, "O" + code);
		Map<String, Object> result = call("modifyDeliveryApplyInfo", "ORDER_ID", "O" + code);
		assertEquals("-1", result.get("ret_status"));
		assertEquals("配送单生成失败", result.get("ret_msg"));

		// Setting IS_DELETE to '0' makes the same call answer "0".
		TestDb.update("UPDATE E_DELIVERY_APPLY_INFO SET IS_DELETE='0' WHERE ORDER_ID=?", "O" + code);
		assertEquals("0", call("modifyDeliveryApplyInfo", "ORDER_ID", "O" + code).get("ret_status"));
	}

	/** An apply with a line in a logistics bill follows the bill's status when it is made and confirmed. */
	@Test
	public void applyFollowsItsLogisticsBill() {
		String a = "A" + code, d = "D" + code, l = "L" + code, o = "O" + code;
		// Two applies of one order, both at ECD101, with one line each. Only A's line D is put on
		// bill L, whose status is ECD102.
		TestDb.update("INSERT INTO E_DELIVERY_APPLY_INFO (DELIVERY_APPLY_ID, ORDER_ID, DELIVERY_APPLY_STATUS) VALUES (?,?,'ECD101'),(?,?,'ECD101')", a, o, "B" + code, o);
		TestDb.update("INSERT INTO E_DELIVERY_APPLY_DETAIL (DETAIL_ID, DELIVERY_APPLY_ID, ORDER_ID) VALUES (?,?,?),(?,?,?)", d, a, o, "E" + code, "B" + code, o);
		TestDb.update("INSERT INTO E_DELIVERY_LOGISTICS_INFO (DELIVERY_LOGISTICS_ID, DELIVERY_LOGISTICS_STATUS) VALUES (?,'ECD102')", l);
		TestDb.update("INSERT INTO E_DELIVERY_LOGISTICS_DETAIL (DETAIL_ID, DELIVERY_LOGISTICS_ID, DELIVERY_APPLY_DETAIL_ID, ORDER_ID) VALUES (?,?,?,?)", "M" + code, l, d, o);
		call("modifyDeliveryLogisticsStatus", "DELIVERY_LOGISTICS_ID", "L" + code);

		// A takes the bill's ECD102, while B, which has no line on the bill, stays at ECD101.
		assertEquals("ECD102", RDPUtil.queryData("SELECT DELIVERY_APPLY_STATUS FROM E_DELIVERY_APPLY_INFO WHERE DELIVERY_APPLY_ID=?", "A" + code).get(0).get("DELIVERY_APPLY_STATUS"));
		assertEquals("ECD101", RDPUtil.queryData("SELECT DELIVERY_APPLY_STATUS FROM E_DELIVERY_APPLY_INFO WHERE DELIVERY_APPLY_ID=?", "B" + code).get(0).get("DELIVERY_APPLY_STATUS"));
	}
}
