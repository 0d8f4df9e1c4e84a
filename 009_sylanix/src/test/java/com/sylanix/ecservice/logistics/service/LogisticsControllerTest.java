/*
 * Calls /logistics/testLogistics.htm through MockMvc, built on the web application context, and
 * checks the E_ORDER_LOGISTICS row it writes for one fixed order. paidOrder inserts that order as
 * paid, 2500 g going to province 110000, in a new store whose LOGISTICS_IDS names the company
 * <id>L. Each test then adds a freight rule for that company or leaves it out. removeRows deletes
 * by the fixed order id and by the per-test store and rule ids.
 */
package com.sylanix.ecservice.logistics.service;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import com.sylanix.ecservice.common.TestDb;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

/** /logistics/testLogistics.htm writes the freight of the paid order it selects into E_ORDER_LOGISTICS. */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("007_sylanix/src/main/webapp")
@ContextHierarchy({ @ContextConfiguration("classpath:spring/applicationContext.xml"), @ContextConfiguration("classpath:spring/dispatcher-servlet.xml") })
public class LogisticsControllerTest {
	/** The order the page selects. */
	private static final String ORDER = "6e663ca21dc24c89a8ce97c6002f3806";
	// Per-test prefix for the store (S), detail line (D), rule (R) and logistics company (L) ids.
	private final String id = "T" + StringUtil.getUuid32().substring(0, 9);
	@Autowired
	private WebApplicationContext context;

	@After
	public void removeRows() {
		// The order id is fixed, so its rows are removed by that id in every table the tests fill
		// or the page writes.
		for (String t : new String[] { "E_ORDER_INFO", "E_ORDER_EXTINFO", "E_ORDER_DETAIL", "E_ORDER_LOGISTICS" }) {
			TestDb.update("DELETE FROM " + t + " WHERE ORDER_ID = ?", ORDER);
		}
		TestDb.update("DELETE FROM E_STORE_INFO WHERE STORE_ID = ?", id + "S");
		TestDb.update("DELETE FROM E_LOGISTICS_DETAIL WHERE DETAIL_ID = ?", id + "R");
	}

	/** The paid order of 2500 g that the page selects, in a store of the type, going to Beijing. */
	private void paidOrder(String storeType, String orderParam9) {
		TestDb.update("INSERT INTO E_STORE_INFO (STORE_ID, STORE_NO, STORE_TYPE, LOGISTICS_IDS) VALUES (?, ?, ?, ?)", id + "S", id, storeType, id + "L");
		// ORDER_PARAM9 is set here so the tests can see it copied unchanged into the freight row.
		TestDb.update("INSERT INTO E_ORDER_INFO (ORDER_ID, ORDER_NO, STORE_ID, ORDER_TYPE, PAY_STATUS, ORDER_CREATE_TIME, ORDER_PARAM9) VALUES"
				+ " (?, 'N1', ?, 'ECR601', 'ECR802', '2015-06-01 10:00:00', ?)", ORDER, id + "S", orderParam9);
		// Delivery type ECR302 is used rather than ECR301, which the freight tests show is charged
		// nothing.
		TestDb.update("INSERT INTO E_ORDER_EXTINFO (ORDER_ID, GOODS_WEIGHT, PROVINCE_CODE, CITY_CODE, DELIVERY_TYPE) VALUES (?, '2500', '110000', '110100',"
				+ " 'ECR302')", ORDER);
	}

	@Test
	public void freightOfThePaidOrderIsWritten() throws Exception {
		paidOrder("ECS504", "p9");
		// The detail line's transport type is what the freight row's TRANSPORT_TYPE shows.
		TestDb.update("INSERT INTO E_ORDER_DETAIL (DETAIL_ID, ORDER_ID, TRANSPORT_TYPE) VALUES (?, ?, 'ECL301')", id + "D", ORDER);
		// The rule is province-wide and not cold (D00001): 8 for the first 1000 g, 3 for each
		// further 1000 g, and no cap.
		TestDb.update("INSERT INTO E_LOGISTICS_DETAIL (DETAIL_ID, LOGISTICS_ID, AREA_CODE, IS_COLD, FIRST_WEIGHT, FIRST_PRICE, CONTINUTED_WEIGHT,"
				+ " CONTINUTED_PRICE, CONTINUTED_CEIL_PRICE) VALUES (?, ?, '110000', 'D00001', 1000, 8, 1000, 3, 0)", id + "R", id + "L");
		// The page's only answer is its status, 0 here.
		MockMvcBuilders.webAppContextSetup(context).build().perform(get("/logistics/testLogistics.htm"))
				.andExpect(content().string("{\"Logistics_RETURN_STA\":\"0\"}"));
		Map<String, String> freight = RDPUtil.queryData("SELECT * FROM E_ORDER_LOGISTICS WHERE ORDER_ID = ?", ORDER).get(0);
		// The 1500 g beyond the first 1000 g count as two whole steps, so weight is rounded up to
		// the next step.
		assertEquals("14.0", freight.get("LOGISTICS_AMOUNT")); // 2500 g by the province's rule: 8 + 2 x 3
		assertEquals(id + "L", freight.get("LOGISTICS_IDS"));
		assertEquals("ECL301", freight.get("TRANSPORT_TYPE"));
		assertEquals("p9", freight.get("ORDER_PARAM9"));
	}

	/** Without a rule the order's row is written all the same, with freight 0 and its text as stored (a quote in it too). */
	@Test
	public void anOrderWithoutRuleIsWrittenWithItsText() throws Exception {
		// The store type is ECS501, and there is no rule row for the company <id>L and no detail
		// line.
		paidOrder("ECS501", "Li's gift");
		MockMvcBuilders.webAppContextSetup(context).build().perform(get("/logistics/testLogistics.htm"))
				.andExpect(content().string("{\"Logistics_RETURN_STA\":\"0\"}"));
		Map<String, String> freight = RDPUtil.queryData("SELECT * FROM E_ORDER_LOGISTICS WHERE ORDER_ID = ?", ORDER).get(0);
		// With no rule pricing the order, freight is written as "0", not "0.0".
		assertEquals("0", freight.get("LOGISTICS_AMOUNT"));
		// The weight is copied from E_ORDER_EXTINFO as a decimal.
		assertEquals("2500.0", freight.get("GOODS_WEIGHT"));
		assertEquals("Li's gift", freight.get("ORDER_PARAM9"));
	}
}
