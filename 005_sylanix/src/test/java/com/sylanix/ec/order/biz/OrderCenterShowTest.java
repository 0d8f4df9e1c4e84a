/*
 * Checks the HTML that OrderCenterShow.getOrderDetailHtml builds for one order. It writes a paid
 * ECR602 order with one line and an E_ORDER_TG row, then reads the HTML before and after the group
 * row's status changes.
 */
package com.sylanix.ec.order.biz;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.sylanix.ecservice.order.service.OrderRows;
import com.sylanix.ecservice.common.TestDb;

/** The admin's HTML of an order's lines, on orders each test writes. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class OrderCenterShowTest {
	/**
	 * Holds the rows this test writes, so removeRows can delete them after each test.
	 */
	private final OrderRows rows = new OrderRows();

	@After
	public void removeRows() {
		rows.remove();
	}

	@Test
	public void paidGroupBuyOrderOffersConfirmOnlyOnceTheGroupIsFilled() {
		String orderId = rows.order("A", "ECR602", "ECR802", "30", "SEND_STATUS=ECU103", "ORDER_PAY_TIME=2026-01-01 10:00:00");
		rows.detail(orderId, "1", "3", "10");
		TestDb.update("INSERT INTO E_ORDER_TG (ORDER_TG_ID, ORDER_ID, TG_STATUS, IS_DELETE) VALUES (?, ?, 'DV0101', '0')", orderId, orderId);
		String waiting = OrderCenterShow.getOrderDetailHtml(orderId);
		assertTrue(waiting, waiting.contains("cargo 1") && waiting.contains("2026-01-01 10:00:00"));
		// While TG_STATUS is DV0101, the HTML must show the line's cargo name and the pay time but
		// no confirmbut control; the control appears once the status is DV0102.
		assertFalse(waiting.contains("confirmbut"));
		TestDb.update("UPDATE E_ORDER_TG SET TG_STATUS = 'DV0102' WHERE ORDER_ID = ?", orderId);
		assertTrue(OrderCenterShow.getOrderDetailHtml(orderId).contains("confirmbut"));
	}
}
