package com.sylanix.ec.order.biz;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.sylanix.ecservice.order.service.OrderRows;
import com.sylanix.rdp.common.service.RDPUtil;

/** The admin's order HTML, on orders the test writes. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class OrderCenterShowTest {
	private final OrderRows rows = new OrderRows();

	@After
	public void removeRows() {
		rows.remove();
	}

	@Test
	public void aPaidGroupBuyOrderOfACompleteGroupCanBeConfirmed() {
		String orderId = rows.order("A", "ECR602", "ECR802", "10");
		rows.detail(orderId, "1", "1", "10");
		RDPUtil.updateData("INSERT INTO E_ORDER_TG (ORDER_TG_ID, ORDER_ID, TG_STATUS) VALUES ('" + orderId + "', '" + orderId + "', 'DV0102')");
		String html = OrderCenterShow.getOrderDetailHtml(orderId);
		assertTrue(html, html.contains("ShowReport.wx?PAGEID=orderConfirmEdit&ORDER_ID=" + orderId));
	}
}
