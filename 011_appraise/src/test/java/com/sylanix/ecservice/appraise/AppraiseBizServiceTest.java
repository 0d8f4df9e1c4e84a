/*
 * Exercises the appraisal service against rows each test inserts straight into E_APPRAISE_INFO and
 * E_ORDER_INFO, all keyed by the random prefix k. The tests drive paged store listing, goods and
 * order counts, the refusals and success of a submission, and appending to an appraisal, each
 * through RDPUtil.execBaseBizService, and they render the appraise directive through
 * ShopRows.render. After every test, cleanup goes to ShopRows.remove and SignIn.remove with the
 * same prefix.
 */
package com.sylanix.ecservice.appraise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.sylanix.ecservice.common.SignIn;
import com.sylanix.ecservice.common.TestDb;
import com.sylanix.ecservice.store.ShopRows;
import com.sylanix.rdp.common.exception.RDPRuntimeException;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

/** Appraisals through AppraiseBizService and the appraise directive, on rows each test makes. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class AppraiseBizServiceTest {
	/**
	 * The prefix is "T" plus the first 9 of the 32 uuid characters, so 10 characters in all; every
	 * id and cookie is k plus a short suffix, so appraisal A1 is stored as k + "A1".
	 */
	private final String k = "T" + StringUtil.getUuid32().substring(0, 9);

	/**
	 * JUnit runs this after every test, including failed ones, so rows left by a failing assertion
	 * are still cleared.
	 */
	@After
	public void removeRows() {
		ShopRows.remove(k);
		SignIn.remove(k);
	}

	/**
	 * Writes the row without going through the service: ids and the link get prefix k while a null
	 * link stays null, order, store, goods and customer are always k+O, k+S, k+G and k+C, and
	 * APPRAISE_SCORE is always 90.
	 */
	private void appraisal(String id, String type, String linkId, String time, int score5) {
		TestDb.update("INSERT INTO E_APPRAISE_INFO (APPRAISE_ID, APPRAISE_TYPE, LINK_APPRAISE_ID, ORDER_ID, STORE_ID, GOODS_ID, CUSTOMER_ID, APPRAISE_TEXT, APPRAISE_SCORE, APPRAISE_SCORE5, APPRAISE_TIME) VALUES (?,?,?,?,?,?,?,?,90,?,?)",
				k + id, type, linkId == null ? null : k + linkId, k + "O", k + "S", k + "G", k + "C", "text " + id, score5, time);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void storeGoodsAndOrderAppraisalsPagedWithTheirReplies() throws Exception {
		// Three top-level rows at rising times plus one reply R1, typed EAP102 and linked to A3;
		// the listing counts only the three and hangs R1 under A3.
		appraisal("A1", "EAP101", null, "2026-01-01 10:00:00", 80);
		appraisal("A2", "EAP101", null, "2026-01-02 10:00:00", 80);
		appraisal("A3", "EAP101", null, "2026-01-03 10:00:00", 80);
		appraisal("R1", "EAP102", "A3", "2026-01-04 10:00:00", 80);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("STORE_ID", k + "S");
		// With cpno 1 and pnum 2 over 3 rows, page 1 holds two rows, and A3, the latest, must come
		// first.
		params.put("cpno", "1");
		params.put("pnum", "2");
		Map<String, Object> page = RDPUtil.execBaseBizService("AppraiseBizService", "getStoreAppraise", params);
		List<Map<String, Object>> list = (List<Map<String, Object>>) page.get("valueList");
		// rnum is the total over all pages, given as a string, not the size of this page.
		assertEquals("3", page.get("rnum"));
		assertEquals("2", page.get("pnum"));
		assertEquals(k + "A3", list.get(0).get("APPRAISE_ID"));
		assertEquals(k + "R1", ((List<Map<String, Object>>) list.get(0).get("replyList")).get(0).get("APPRAISE_ID"));
		// Page 3 lies past the two pages that 3 rows at size 2 fill, so the list comes back empty
		// rather than failing.
		params.put("cpno", "3");
		assertEquals(0, ((List<?>) RDPUtil.execBaseBizService("AppraiseBizService", "getStoreAppraise", params).get("valueList")).size());

		// Every inserted row shares the same goods and order ids, so both lookups count the same
		// three top-level rows and leave the reply out.
		params.clear();
		params.put("GOODS_ID", k + "G");
		assertEquals("3", RDPUtil.execBaseBizService("AppraiseBizService", "getGoodsAppraise", params).get("rnum"));
		params.clear();
		params.put("ORDER_ID", k + "O");
		assertEquals("3", RDPUtil.execBaseBizService("AppraiseBizService", "getOrderAppraise", params).get("rnum"));

		// The directive puts the store page into variable a, and the template must print the same
		// total of 3.
		assertEquals("3", ShopRows.render("<@appraise id='" + k + "S' type='STORE' cachetime='0' var='a'/>${a.rnum}", k));
	}

	@Test
	public void submitNeedsACustomerFillsInTheScoresAndMarksTheOrderOnce() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("COOKIE_VALUE", k + "CK");
		params.put("APPRAISE_DATAS", "[{\"ORDER_ID\":\"" + k + "O\",\"STORE_ID\":\"" + k + "S\",\"APPRAISE_TEXT\":\"good\",\"APPRAISE_SCORE\":60}]");
		// No customer is bound to cookie k+CK yet, so this first refusal comes before the order is
		// looked at.
		refused("customer not login", params);
		String customerId = SignIn.customer(k + "CK", k + "CU", "BJ01");
		// The order belongs to k+C and not to the new customer, which is what triggers the
		// ownership refusal.
		TestDb.update("INSERT INTO E_ORDER_INFO (ORDER_ID, CUSTOMER_ID, IS_DELETE) VALUES (?,?,'0')", k + "O", k + "C");
		refused("order not belong to customer", params);
		TestDb.update("UPDATE E_ORDER_INFO SET CUSTOMER_ID=? WHERE ORDER_ID=?", customerId, k + "O");
		RDPUtil.execBaseBizService("AppraiseBizService", "submitAppraises", params);
		Map<String, String> row = RDPUtil.queryData("SELECT * FROM E_APPRAISE_INFO WHERE CUSTOMER_ID=?", customerId).get(0);
		assertEquals("good", row.get("APPRAISE_TEXT"));
		assertEquals(60, StringUtil.toInt(row.get("APPRAISE_SCORE")));
		// The service sets APPRAISE_SCORE5 (100 for a submitted 60) and the type EAP101 itself;
		// the request carried neither.
		assertEquals(100, StringUtil.toInt(row.get("APPRAISE_SCORE5")));
		assertEquals("EAP101", row.get("APPRAISE_TYPE"));
		// A successful submit stamps ORDER_APPRAISE_TIME, and the identical request repeated
		// afterwards is refused, so an order is appraised once.
		assertTrue(StringUtil.isNotEmpty(RDPUtil.queryData("SELECT ORDER_APPRAISE_TIME FROM E_ORDER_INFO WHERE ORDER_ID=?", k + "O").get(0).get("ORDER_APPRAISE_TIME")));
		refused("order have appraised", params);
	}

	/**
	 * Requires an RDPRuntimeException with exactly this message; a normal return fails the test,
	 * and any other exception type errors it.
	 */
	private static void refused(String message, Map<String, Object> params) {
		try {
			RDPUtil.execBaseBizService("AppraiseBizService", "submitAppraises", params);
			fail("submitted: " + message);
		} catch (RDPRuntimeException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void anAddedAppraisalLinksToTheFirstWithoutItsScores() {
		appraisal("A1", "EAP101", null, "2026-01-01 10:00:00", 80);
		// A1 is handed to the customer signed in on cookie k+CK, making that cookie its owner.
		TestDb.update("UPDATE E_APPRAISE_INFO SET CUSTOMER_ID=? WHERE APPRAISE_ID=?", SignIn.customer(k + "CK", k + "CU", null), k + "A1");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("COOKIE_VALUE", k + "CK");
		params.put("APPRAISE_ID", k + "A1");
		params.put("APPRAISE_TEXT", "still good");
		// A second customer on cookie k+XK tries first and must be refused; the same params then
		// pass once the cookie is switched back.
		SignIn.customer(k + "XK", k + "XU", null);
		params.put("COOKIE_VALUE", k + "XK");
		try {
			RDPUtil.execBaseBizService("AppraiseBizService", "appendAppraise", params);
			fail("added to another's appraisal");
		} catch (RDPRuntimeException e) {
			assertEquals("appraise not belong to customer", e.getMessage());
		}
		params.put("COOKIE_VALUE", k + "CK");
		RDPUtil.execBaseBizService("AppraiseBizService", "appendAppraise", params);
		// The appended row is found by its link to A1: it takes type EAP102 and A1's store,
		// carries only the new text, and its score columns read back as empty strings.
		Map<String, String> row = RDPUtil.queryData("SELECT * FROM E_APPRAISE_INFO WHERE LINK_APPRAISE_ID=?", k + "A1").get(0);
		assertEquals("EAP102", row.get("APPRAISE_TYPE"));
		assertEquals("still good", row.get("APPRAISE_TEXT"));
		assertEquals(k + "S", row.get("STORE_ID"));
		assertEquals("", row.get("APPRAISE_SCORE"));
		assertEquals("", row.get("APPRAISE_SCORE5"));
		assertTrue(!(k + "A1").equals(row.get("APPRAISE_ID")));
	}
}
