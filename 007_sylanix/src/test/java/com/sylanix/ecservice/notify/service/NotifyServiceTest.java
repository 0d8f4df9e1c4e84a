/*
 * Checks two ways customer messages reach E_CUSTOMER_MSG. One is NotifyService.sendNotifyToSingle,
 * which fills a template from E_NOTIFY_TEMPLATE with replaceParam values. The other is
 * CustMsgControl's sendCustMsg action for a comma-separated list of customers. Each test writes
 * rows keyed by its own random code and reads them back through RDPUtil, and removeRows deletes
 * them after every test.
 */
package com.sylanix.ecservice.notify.service;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.sylanix.ec.customer.biz.CustMsgControl;
import com.sylanix.ecservice.common.TestDb;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

/** Customer messages from notify templates and the admin's message sending, on rows each test makes. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class NotifyServiceTest {
	/**
	 * Ten characters of a fresh 32-character id; JUnit builds a new instance per test, so each
	 * test gets its own code and its rows do not clash with another test's rows.
	 */
	private final String code = StringUtil.getUuid32().substring(0, 10);

	@After
	public void removeRows() {
		// The LIKE prefix catches every customer id made here: U+code in the first test, and
		// U+code+1 and U+code+2 in the second.
		TestDb.update("DELETE FROM E_CUSTOMER_MSG WHERE CUSTOMER_ID LIKE ?", "U" + code + "%");
		TestDb.update("DELETE FROM E_NOTIFY_TEMPLATE WHERE NOTIFY_ID LIKE ?", "N" + code + "%");
	}

	private List<Map<String, String>> messages(String customerId) {
		// ORDER BY NOTIFY_ID keeps the row order fixed, so get(0) picks the same row each run.
		return RDPUtil.queryData("SELECT * FROM E_CUSTOMER_MSG WHERE CUSTOMER_ID=? ORDER BY NOTIFY_ID", customerId);
	}

	/** Marks without a value stay in the text; a notify id without a template stores nothing. */
	@Test
	public void templateMarksAndUnknownTemplate() {
		TestDb.update("INSERT INTO E_NOTIFY_TEMPLATE (NOTIFY_ID, NOTIFY_CONTENT) VALUES (?,'{a}-{b}')", "N" + code);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("notify_id", "N" + code);
		params.put("customerId", "U" + code);
		Map<String, String> replaceParam = new HashMap<String, String>();
		replaceParam.put("a", "x");
		params.put("replaceParam", replaceParam);
		RDPUtil.execBaseBizService("NotifyService", "sendNotifyToSingle", params);
		// Same customer and values, but with a notify id that has no template row; the size check
		// below shows this call adds no message.
		params.put("notify_id", "N" + code + "none");
		RDPUtil.execBaseBizService("NotifyService", "sendNotifyToSingle", params);

		List<Map<String, String>> msgs = messages("U" + code);
		assertEquals(1, msgs.size());
		// {a} is replaced by x; {b} has no entry in replaceParam, so its mark is left as written.
		assertEquals("x-{b}", msgs.get(0).get("MSG_CONTENT"));
	}

	/** The admin's sendCustMsg to two customers stores one message each, as sent. */
	@Test
	public void adminSendsMessageToTwoCustomers() {
		Map<String, String> params = new HashMap<String, String>();
		// Both customer ids go in one comma-separated value, and the loop below expects exactly
		// one stored message per id.
		params.put("CUSTOMER_ID", "U" + code + "1,U" + code + "2");
		params.put("sendText", "hello " + code);
		params.put("sendType", "SMS");
		String ret = new CustMsgControl().deliveryExecute("sendCustMsg", params, null);

		assertEquals(true, ret.contains("\"ret_status\":\"0\""));
		for (String customerId : new String[] { "U" + code + "1", "U" + code + "2" }) {
			List<Map<String, String>> msgs = messages(customerId);
			assertEquals(1, msgs.size());
			assertEquals("hello " + code, msgs.get(0).get("MSG_CONTENT"));
			assertEquals("admin", msgs.get(0).get("SENDER_NO"));
			assertEquals("1", msgs.get(0).get("SEND_TYPE"));
			assertEquals("SMS", msgs.get(0).get("SEND_LOAD"));
		}
	}
}
