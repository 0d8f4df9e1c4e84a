/*
 * Sets up a group-buy promotion for one cargo with TG_PEOPLENUM 2 and adds ECR602 orders linked in
 * E_ORDER_TG under one shared main id. It then checks TG_STATUS after a pay notify or after one
 * run of the auto-cancel job. The promotion rows are inserted before each test and deleted after
 * it, alongside OrderRows' cleanup.
 */
package com.sylanix.ecservice.order.service;

import static com.sylanix.ecservice.common.TestParams.params;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.sylanix.ecservice.common.TestDb;
import com.sylanix.rdp.common.service.RDPUtil;

/** Group buys: paid ECR602 orders fill a group of the promotion's size; the job settles groups paid in time. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class TgOrderAutoCancelServiceTest {
	private final OrderRows rows = new OrderRows();
	private String promotion, cargo;
	/**
	 * Injected from the Spring context the runner loads, so the job is called directly rather than
	 * through RDPUtil.
	 */
	@Autowired
	private TgOrderAutoCancelService tgOrderAutoCancelService;
	@Autowired
	private OrderDataService orderDataService;

	@Before
	public void groupOfTwoWithinADay() {
		promotion = rows.id + "P";
		cargo = rows.id + "G";
		// The promotion and its single cargo row both use the prefix plus P as id; the cargo id is
		// the prefix plus G.
		TestDb.update("INSERT INTO E_PROMOTION_INFO (PROMOTION_ID, PROMOTION_NAME, PROMOTION_TYPE, START_DATE, END_DATE, TG_TIMEVALUE, TG_TIMEUNIT)"
				+ " VALUES (?, 'TG', 'TG', '2026-01-01 00:00:00', '2099-01-01 00:00:00', 1, 'TG0102')", promotion);
		TestDb.update("INSERT INTO E_PROMOTION_CARGO (PROMOTION_CARGO_ID, PROMOTION_ID, CARGO_ID, TG_PEOPLENUM) VALUES (?, ?, ?, 2)", promotion, promotion,
				cargo);
	}

	@After
	public void removeRows() {
		// OrderRows.remove covers E_ORDER_TG but not the promotion tables, so those are deleted
		// here.
		rows.remove();
		TestDb.update("DELETE FROM E_PROMOTION_INFO WHERE PROMOTION_ID = ?", promotion);
		TestDb.update("DELETE FROM E_PROMOTION_CARGO WHERE PROMOTION_ID = ?", promotion);
	}

	private String member(String suffix, String payStatus, String payTime, boolean main) {
		// An empty array, not null, is passed when there is no pay time, so order() adds no extra
		// column.
		String orderId = rows.order(suffix, "ECR602", payStatus, "10", payTime == null ? new String[0] : new String[] { "ORDER_PAY_TIME=" + payTime });
		// All members share TGMAIN_ORDERID, the prefix plus M, which ties them into one group; the
		// main flag is D00002, the others D00001, and each starts at DV0101.
		TestDb.update("INSERT INTO E_ORDER_TG (ORDER_TG_ID, ORDER_ID, PROMOTION_ID, TGMAIN_ORDERID, TG_ISMAIN, TG_CARAGO_ID, TG_CARAGO_NAME, TG_STATUS,"
				+ " IS_DELETE) VALUES (?, ?, ?, ?, ?, ?, 'cargo', 'DV0101', '0')", orderId, orderId, promotion, rows.id + "M", main ? "D00002" : "D00001", cargo);
		return orderId;
	}

	private String tgStatus(String orderId) {
		return rows.row("E_ORDER_TG", "ORDER_ID", orderId).get("TG_STATUS");
	}

	@Test
	public void theSecondPaymentFillsTheGroup() {
		String first = member("A", "ECR802", "2026-12-17 09:00:00", true);
		String second = member("B", "ECR801", null, false);
		// One paid member out of two leaves room, so paying is allowed.
		assertEquals("true", RDPUtil.execBaseBizService("OrderProviderService", "orderPayBefore", params("ORDER_ID", second, "ORDER_TYPE",
				"ECR602")).get("payFlag"));
		Map<String, String> pay = new HashMap<String, String>();
		pay.put("ORDER_ID", second);
		pay.put("PAY_TYPE", "ECR201");
		pay.put("PAY_AMOUNT", "10");
		// Creates the pay record whose id the notify below settles.
		String payId = orderDataService.insertOrderPayInfo(pay);
		TestDb.update("UPDATE E_ORDER_INFO SET ORDER_PAY_TIME = '2026-12-17 10:00:00' WHERE ORDER_ID = ?", first);
		RDPUtil.execBaseBizService("OrderPayService", "notify", params("ORDER_PAY_ID", payId));
		// The second payment fills the group of 2, so both members move to DV0102.
		assertEquals("DV0102", tgStatus(first));
		assertEquals("DV0102", tgStatus(second));
	}

	@Test
	public void theJobSettlesAGroupPaidPastItsSizeCancellingTheLatePayer() {
		String a = member("A", "ECR802", "2026-12-17 09:00:00", true);
		String b = member("B", "ECR802", "2026-12-17 12:00:00", false);
		String c = member("C", "ECR802", "2026-12-17 13:00:00", false);
		// Two paid members already fill the group, so c is told it may not pay.
		assertEquals("false", RDPUtil.execBaseBizService("OrderProviderService", "orderPayBefore", params("ORDER_ID", c, "ORDER_TYPE",
				"ECR602")).get("payFlag"));
		tgOrderAutoCancelService.execute("tgOrderAutoCancelService");
		assertEquals("DV0102", tgStatus(a));
		assertEquals("DV0102", tgStatus(b));
		// c paid latest, beyond the group size, so it alone is cancelled, DV0103 with order status
		// ECR102, while b keeps ECR101.
		assertEquals("DV0103", tgStatus(c));
		assertEquals("ECR102", rows.row("E_ORDER_INFO", "ORDER_ID", c).get("ORDER_STATUS"));
		assertEquals("ECR101", rows.row("E_ORDER_INFO", "ORDER_ID", b).get("ORDER_STATUS"));
	}
}
