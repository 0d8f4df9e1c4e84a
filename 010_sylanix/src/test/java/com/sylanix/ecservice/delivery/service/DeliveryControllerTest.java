/*
 * Drives the delivery controller's two batch pages through MockMvc, on a web context layered over
 * the application context. One test lists two orders in cy_temp and checks the JSON status flag,
 * then the apply, bill lines and bill made for the order that has lines. The other seeds an apply
 * and a line for a fixed order and checks that the page cancels them.
 */
package com.sylanix.ecservice.delivery.service;

import static com.sylanix.rdp.common.service.RDPUtil.queryData;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import com.sylanix.ecservice.common.TestDb;
import com.sylanix.rdp.common.service.RDPUtil;

/** The batch pages /delivery/testDelivery.htm (delivery bills for the orders listed in cy_temp) and /delivery/testUpdate.htm. */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("007_sylanix/src/main/webapp")
@ContextHierarchy({ @ContextConfiguration("classpath:spring/applicationContext.xml"), @ContextConfiguration("classpath:spring/dispatcher-servlet.xml") })
public class DeliveryControllerTest {
	/** The order the page /delivery/testUpdate.htm cancels the delivery of. */
	private static final String UPDATE_ORDER = "06a3293b5a7c46b39007697a9effbe4b";
	private final DeliveryRows rows = new DeliveryRows();
	@Autowired
	private WebApplicationContext context;

	@After
	public void removeRows() {
		rows.remove();
		// The fixed order's rows are not built on the helper's id, so they are deleted here by
		// order id.
		TestDb.update("DELETE FROM E_DELIVERY_APPLY_INFO WHERE ORDER_ID=?", UPDATE_ORDER);
		TestDb.update("DELETE FROM E_DELIVERY_APPLY_DETAIL WHERE ORDER_ID=?", UPDATE_ORDER);
	}

	/** Each listed order gets an approved apply at its store's service store and a bill; an order that fails sets the flag "1". */
	@Test
	public void testDeliveryMakesApprovedAppliesAndBills() throws Exception {
		// The second order gets only status codes and no lines, so the batch cannot bill it.
		String sent = rows.deliveryOrder("O"), broken = rows.order("Q", "ECR601", "ECR802", "10");
		// The store holds no stock, yet the apply still goes to it.
		String point = rows.serviceStore("P1", 0, 0);
		// Both order ids go in col2 of cy_temp, the list the page works through.
		TestDb.update("INSERT INTO cy_temp (col1, col2) VALUES ('1', ?), ('2', ?)", sent, broken);
		MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).build();
		// the order without lines has no bill to make: the batch says it failed
		mvc.perform(get("/delivery/testDelivery.htm")).andExpect(content().string("{\"WEDelivery_RETURN_STA\":\"1\"}"));

		// The order with lines gets one apply at the store, already at DV0102, weighing 1500 for
		// its 3 units.
		Map<String, String> apply = rows.row("E_DELIVERY_APPLY_INFO", "ORDER_ID", sent);
		assertEquals(point, apply.get("SERVICE_STORE_ID"));
		assertEquals("DV0102", apply.get("DELIVERY_APPLY_CHECK"));
		assertEquals(1500, Double.parseDouble(apply.get("GOODS_WEIGHT")), 0.001);
		// Each bill line is joined to its bill and sorted by order line, so row 0 is line A.
		List<Map<String, String>> lines = queryData("SELECT L.*, B.DELIVERY_LOGISTICS_STATUS, B.QUANTITY AS BILL_QUANTITY FROM E_DELIVERY_LOGISTICS_DETAIL L"
				+ " JOIN E_DELIVERY_LOGISTICS_INFO B ON B.DELIVERY_LOGISTICS_ID = L.DELIVERY_LOGISTICS_ID WHERE L.ORDER_ID = ? ORDER BY L.ORDER_DETAIL_ID", sent);
		assertEquals(2, lines.size());
		assertEquals(sent + "A", lines.get(0).get("ORDER_DETAIL_ID"));
		assertEquals("ECR702", lines.get(0).get("DETAIL_STATUS"));
		// The batch bill is already at ECD102, whereas a bill made by createLogisticInfo starts at
		// ECD101.
		assertEquals("ECD102", lines.get(0).get("DELIVERY_LOGISTICS_STATUS"));
		// Bill quantity 3 is line A's 2 plus line B's 1.
		assertEquals(3, Double.parseDouble(lines.get(0).get("BILL_QUANTITY")), 0.001);
	}

	@Test
	public void testUpdateCancelsTheOrdersDelivery() throws Exception {
		// One apply at ECD101 and one line at ECR701 for the fixed order, their ids built on the
		// helper's id.
		TestDb.update("INSERT INTO E_DELIVERY_APPLY_INFO (DELIVERY_APPLY_ID, ORDER_ID, DELIVERY_APPLY_STATUS) VALUES (?, ?, 'ECD101')", rows.id + "A", UPDATE_ORDER);
		TestDb.update("INSERT INTO E_DELIVERY_APPLY_DETAIL (DETAIL_ID, DELIVERY_APPLY_ID, ORDER_ID, DETAIL_STATUS) VALUES (?, ?, ?, 'ECR701')", rows.id + "D",
				rows.id + "A", UPDATE_ORDER);
		MockMvcBuilders.webAppContextSetup(context).build().perform(get("/delivery/testUpdate.htm"))
				.andExpect(content().string("{\"WEDelivery_RETURN_STA\":\"0\"}"));
		// The page moves both rows to ECD104 and ECR704.
		assertEquals("ECD104", rows.row("E_DELIVERY_APPLY_INFO", "ORDER_ID", UPDATE_ORDER).get("DELIVERY_APPLY_STATUS"));
		assertEquals("ECR704", rows.row("E_DELIVERY_APPLY_DETAIL", "ORDER_ID", UPDATE_ORDER).get("DETAIL_STATUS"));
	}
}
