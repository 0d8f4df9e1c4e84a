/*
 * Tests post-sale flows against orders written by an OrderRows helper. Customer requests go
 * through PostSaleBizService and queries through PostSaleProviderService, while admin confirm,
 * complete and check-fail steps go through PostSaleControl. Each test signs in through rows,
 * writes an order and a detail line, raises a post-sale and checks the stored rows and replies.
 * Refusals are expected as RDPRuntimeException with a fixed message, and removeRows clears rows
 * after each test.
 */
package com.sylanix.ecservice.postsale.service;

import static com.sylanix.ecservice.common.TestParams.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.sylanix.ec.postsale.biz.PostSaleControl;
import com.sylanix.ecservice.common.SignIn;
import com.sylanix.ecservice.common.TestDb;
import com.sylanix.ecservice.order.service.OrderRows;
import com.sylanix.rdp.common.exception.RDPRuntimeException;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.JSONUtil;
import com.sylanix.rdp.common.util.StringUtil;

/** Post-sale through PostSaleBizService, PostSaleProviderService and the admin PostSaleControl, on orders each test writes. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class PostSaleBizServiceTest {
	/**
	 * Each test instance has its own helper, and removeRows calls it after every test.
	 */
	private final OrderRows rows = new OrderRows();

	@After
	public void removeRows() {
		rows.remove();
	}

	private Map<String, Object> biz(String method, Object... pairs) {
		return RDPUtil.execBaseBizService("PostSaleBizService", method, params(pairs));
	}

	private String create(String orderId, String detailId, String type, String quantity) {
		// The id is built from rows.id, type and quantity, so one test can raise several
		// post-sales without their ids colliding.
		String postSaleId = rows.id + "P" + type + quantity;
		biz("createPostSale", "COOKIE_VALUE", rows.cookie, "ORDER_ID", orderId, "POST_SALE_TYPE", type, "POST_SALE_ID", postSaleId,
				"GUEST_COMMENT", "broken", "cargoDetails", "[{\"ORDER_DETAIL_ID\":\"" + detailId + "\",\"CARGO_ID\":\"c\",\"POST_SALE_QUANTITY\":\""
						+ quantity + "\"}]");
		return postSaleId;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void customerAsksListsAndWithdrawsAPostSale() {
		rows.signIn();
		String orderId = rows.order("A", "ECR601", "ECR802", "30");
		// The receipt time is stamped now before the query with SALE_SERVICE_DAYS 7, and the test
		// expects the order to be listed.
		TestDb.update("UPDATE E_ORDER_INFO SET ORDER_RECEIPT_TIME=? WHERE ORDER_ID=?", StringUtil.getNowTime(), orderId);
		// The later tests show the third and fourth arguments acting as quantity 3 and unit price
		// 10.
		String detailId = rows.detail(orderId, "1", "3", "10");
		assertEquals(1, ((List<?>) biz("querySaleOrderInfo", "COOKIE_VALUE", rows.cookie, "SALE_SERVICE_DAYS", "7").get("list")).size());

		String postSaleId = create(orderId, detailId, "PS0101", "2");
		Map<String, String> postSale = rows.row("E_POST_SALE_ORDER", "POST_SALE_ID", postSaleId);
		// A new request starts at PS0201, is owned by the signed-in customer and marks the order
		// PS0301.
		assertEquals("PS0201", postSale.get("POST_SALE_STATE"));
		assertEquals(rows.customerId, postSale.get("ADD_USER"));
		assertEquals("PS0301", rows.row("E_ORDER_INFO", "ORDER_ID", orderId).get("POSTSALE_STATUS"));

		Map<String, Object> inUse = biz("queryInUsedSaleOrder", "CUSTOMER_ID", rows.customerId, "ORDER_ID", orderId);
		List<Map<String, Object>> list = (List<Map<String, Object>>) inUse.get("list");
		assertEquals(1, list.size());
		assertEquals(1, ((List<?>) list.get(0).get("valueList")).size());
		assertEquals(1, ((List<?>) biz("querySaleOrderById", "POST_SALE_ID", postSaleId).get("list")).size());
		Map<String, Object> provider = RDPUtil.execBaseBizService("PostSaleProviderService", "queryPostSaleList", params("CUSTOMER_ID", rows.customerId));
		assertEquals(1, ((List<?>) provider.get("postSaleOrderList")).size());

		biz("cancelSaleOrder", "COOKIE_VALUE", rows.cookie, "POST_SALE_ID", postSaleId);
		// Cancelling sets IS_DELETE to "1", leaving the row in place.
		assertEquals("1", rows.row("E_POST_SALE_ORDER", "POST_SALE_ID", postSaleId).get("IS_DELETE"));
		Map<String, Object> tracks = RDPUtil.execBaseBizService("PostSaleProviderService", "queryPostSaleTrack", params("POST_SALE_ID", postSaleId));
		// Two track rows are expected, one from the creation and one from the cancel.
		assertEquals(2, ((List<?>) tracks.get("postSaleTrack")).size());
	}

	@Test
	public void linesAreCheckedAgainstTheOrder() {
		rows.signIn();
		String orderId = rows.order("A", "ECR601", "ECR802", "30");
		String detailId = rows.detail(orderId, "1", "3", "10");
		// Asking for 4 of a 3-unit line, and naming a detail id that does not exist, get the same
		// refusal.
		for (String[] bad : new String[][] { { detailId, "4" }, { orderId + "9", "1" } }) {
			try {
				create(orderId, bad[0], "PS0101", bad[1]);
				fail(bad[0] + " x " + bad[1]);
			} catch (RDPRuntimeException e) {
				assertEquals("details is not real or postsale only for one!", e.getMessage());
			}
		}
		try {
			String line = "{\"ORDER_DETAIL_ID\":\"" + detailId + "\",\"CARGO_ID\":\"c\",\"POST_SALE_QUANTITY\":\"2\"}";
			biz("createPostSale", "COOKIE_VALUE", rows.cookie, "ORDER_ID", orderId, "POST_SALE_TYPE", "PS0101", "POST_SALE_ID", rows.id + "P2",
					"cargoDetails", "[" + line + "," + line + "]");
			fail("2 + 2 of 3");
		} catch (RDPRuntimeException e) {
			assertEquals("details is not real or postsale only for one!", e.getMessage());
		}
		try {
			// PS0109 is not an accepted post-sale type.
			create(orderId, detailId, "PS0109", "1");
			fail();
		} catch (RDPRuntimeException e) {
			assertEquals("postSaleType 不合法!", e.getMessage());
		}
	}

	@Test
	public void anotherCustomerGetsNeitherThePostSaleNorItsTrack() {
		rows.signIn();
		String orderId = rows.order("A", "ECR601", "ECR802", "30");
		String postSaleId = create(orderId, rows.detail(orderId, "1", "3", "10"), "PS0101", "1");
		// Signs in a second customer whose cookie is rows.id+"XK".
		SignIn.customer(rows.id + "XK", rows.id + "X", null);
		for (String method : new String[] { "queryPostSaleInfo", "queryPostSaleTrack" }) {
			try {
				RDPUtil.execBaseBizService("PostSaleProviderService", method, params("COOKIE_VALUE", rows.id + "XK", "POST_SALE_ID", postSaleId));
				fail(method);
			} catch (RDPRuntimeException e) {
				assertEquals("postSaleId Id is not exist!", e.getMessage());
			}
		}
		// Looked up with the other customer's cookie, the list is empty; with the owner's cookie
		// the track holds one row.
		assertEquals(0, ((List<?>) biz("querySaleOrderById", "COOKIE_VALUE", rows.id + "XK", "POST_SALE_ID", postSaleId).get("list")).size());
		assertEquals(1, ((List<?>) RDPUtil.execBaseBizService("PostSaleProviderService", "queryPostSaleTrack", params("COOKIE_VALUE", rows.cookie,
				"POST_SALE_ID", postSaleId)).get("postSaleTrack")).size());
	}

	@Test
	public void anotherCustomerCannotAskAPostSaleOnTheOrder() {
		rows.signIn();
		String orderId = rows.order("A", "ECR601", "ECR802", "30");
		String detailId = rows.detail(orderId, "1", "3", "10");
		// The second customer tries to raise a post-sale on the first customer's order.
		SignIn.customer(rows.id + "XK", rows.id + "X", null);
		try {
			biz("createPostSale", "COOKIE_VALUE", rows.id + "XK", "ORDER_ID", orderId, "POST_SALE_TYPE", "PS0101", "POST_SALE_ID", rows.id + "P",
					"cargoDetails", "[{\"ORDER_DETAIL_ID\":\"" + detailId + "\",\"CARGO_ID\":\"c\",\"POST_SALE_QUANTITY\":\"1\"}]");
			fail();
		} catch (RDPRuntimeException e) {
			assertEquals("Order is not exist!", e.getMessage());
		}
		// The refused request leaves no post-sale row, so the helper's row map has no
		// POST_SALE_ID.
		assertEquals(null, rows.row("E_POST_SALE_ORDER", "POST_SALE_ID", rows.id + "P").get("POST_SALE_ID"));
	}

	@Test
	public void aPageCallCannotCompleteAPostSale() {
		rows.signIn();
		String orderId = rows.order("A", "ECR601", "ECR802", "30");
		String detailId = rows.detail(orderId, "1", "3", "10");
		String postSaleId = create(orderId, detailId, "PS0101", "1");
		try {
			// A call carrying a customer cookie is refused for completion.
			biz("cgPostSaleComplete", "COOKIE_VALUE", rows.cookie, "POST_SALE_ID", postSaleId, "POST_SALE_STATE", "PS0205");
			fail();
		} catch (RDPRuntimeException e) {
			assertEquals("不支持的操作!", e.getMessage());
		}
		// Neither the post-sale state nor the detail status changed.
		assertEquals("PS0201", rows.row("E_POST_SALE_ORDER", "POST_SALE_ID", postSaleId).get("POST_SALE_STATE"));
		assertEquals("ECR701", rows.row("E_ORDER_DETAIL", "DETAIL_ID", detailId).get("DETAIL_STATUS"));
	}

	@Test
	public void completingSplitsACentPricedLineIntoExactAmounts() {
		rows.signIn();
		// 59.97 is 3 × 19.99. This call passes admin fields and no cookie, and completes.
		String orderId = rows.order("A", "ECR601", "ECR802", "59.97");
		String detailId = rows.detail(orderId, "1", "3", "19.99");
		biz("cgPostSaleComplete", "POST_SALE_ID", create(orderId, detailId, "PS0101", "1"), "ORDER_ID", orderId, "UPDATE_USER", "admin", "ADD_USER",
				"admin", "ADD_USERNAME", "admin", "POST_SALE_STATE", "PS0205");
		assertEquals("19.99", rows.row("E_ORDER_DETAIL", "DETAIL_ID", detailId).get("FACT_AMOUNT"));
		// Returning 1 unit leaves the returned line at exactly 19.99 and the kept line at exactly
		// 39.98.
		assertEquals("39.98", RDPUtil.queryData("SELECT * FROM E_ORDER_DETAIL WHERE ORDER_ID=? AND DETAIL_STATUS='ECR701'", orderId).get(0).get("FACT_AMOUNT"));
	}

	@Test
	public void adminChecksConfirmsAndCompletesSplittingTheReturnedPart() {
		rows.signIn();
		String orderId = rows.order("A", "ECR601", "ECR802", "30");
		String detailId = rows.detail(orderId, "1", "3", "10");
		String postSaleId = create(orderId, detailId, "PS0101", "1");
		PostSaleControl control = new PostSaleControl();
		Map<String, String> admin = new java.util.HashMap<String, String>();
		admin.put("POST_SALE_ID", postSaleId);
		admin.put("ORDER_ID", orderId);
		admin.put("UPDATE_USER", "admin");
		admin.put("ADD_USER", "admin");
		admin.put("ADD_USERNAME", "admin");
		admin.put("POST_SALE_STATE", "PS0204");
		// PostSaleControl takes a string map and answers JSON, and ret_status "0" means success.
		assertEquals("0", JSONUtil.json2Map(control.execute("cgPostSaleConfirm", admin)).get("ret_status"));
		assertEquals("PS0204", rows.row("E_POST_SALE_ORDER", "POST_SALE_ID", postSaleId).get("POST_SALE_STATE"));
		admin.put("POST_SALE_STATE", "PS0205");
		control.execute("cgPostSaleComplete", admin);

		Map<String, String> returned = rows.row("E_ORDER_DETAIL", "DETAIL_ID", detailId);
		// Completion splits the line: the returned unit moves to ECR703 and the kept 2 units stay
		// ECR701 at 20.
		assertEquals("ECR703", returned.get("DETAIL_STATUS"));
		assertEquals("1", returned.get("QUANTITY"));
		List<Map<String, String>> kept = RDPUtil.queryData("SELECT * FROM E_ORDER_DETAIL WHERE ORDER_ID=? AND DETAIL_STATUS='ECR701'", orderId);
		assertEquals(1, kept.size());
		assertEquals("2", kept.get(0).get("QUANTITY"));
		assertEquals(20.0, Double.parseDouble(kept.get(0).get("FACT_AMOUNT")), 0.001);
		assertEquals("PS0302", rows.row("E_ORDER_INFO", "ORDER_ID", orderId).get("POSTSALE_STATUS"));

		admin.put("POST_SALE_STATE", "PS0202");
		admin.put("POST_SALE_REMARK", "no");
		control.execute("postSaleCheckFail", admin);
		// Four track rows are expected: the creation and the three admin calls.
		assertEquals(4, RDPUtil.queryData("SELECT * FROM E_POST_SALE_TRACK WHERE POST_SALE_ID=?", postSaleId).size());
	}
}
