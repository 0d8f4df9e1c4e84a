/*
 * Exercises StoreProviderService, the orderService and store template directives, and the admin
 * report for a store's HTML, on rows keyed by a random prefix. The @Before step inserts two stores
 * of STORE_TYPE k: S1 live and S2 marked IS_DELETE '1'. Services are called by bean and method
 * name through RDPUtil.execBaseBizService, templates through ShopRows.render, and admin actions
 * through a fresh WabacusHostServlet. The @After step clears every row whose key starts with k.
 */
package com.sylanix.ecservice.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.sylanix.ecservice.common.TestDb;
import com.sylanix.ecservice.store.service.StoreSolrService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;
import com.wabacus.WabacusHostServlet;

/** Stores, their service stores and order services through StoreProviderService, the directives and the admin HTML. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class StoreServiceTest {
	@Autowired
	private StoreSolrService storeSolrService;

	/**
	 * Store ids, numbers, service store ids and order service ids all begin with this, which is
	 * how ShopRows.remove finds them.
	 */
	private final String k = "T" + StringUtil.getUuid32().substring(0, 9);

	@Before
	public void stores() {
		String now = StringUtil.getNowTime();
		// Both share STORE_TYPE k, so filtering on it selects only these two; UPDATE_TIME is now,
		// so the index update in storeDirectiveSearchesTheIndex picks them up.
		TestDb.update("INSERT INTO E_STORE_INFO (STORE_ID, STORE_NO, STORE_NAME, STORE_TYPE, PROVINCE_CODE, CITY_CODE, STORE_DESC, STORE_STATUS, IS_DELETE,"
				+ " UPDATE_TIME) VALUES (?,?,'Store one',?,'110000','110100','<p>one</p>','ECS411','0',?),(?,?,'Store two',?,'110000','110100','','ECS411','1',?)",
				k + "S1", k + "N1", k, now, k + "S2", k + "N2", k, now);
	}

	@After
	public void removeRows() {
		ShopRows.remove(k);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void storeListByFiltersAndOneStoreByIdOrNumber() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("STORE_TYPE", k);
		List<Map<String, String>> list = (List<Map<String, String>>) RDPUtil.execBaseBizService("StoreProviderService", "getStoreList", params).get("list");
		// Only S1 comes back: without UPDATE_TIME the list leaves out S2, which is marked deleted.
		assertEquals(1, list.size());
		assertEquals("北京市", list.get(0).get("CITY_NAME"));
		// the indexer's UPDATE_TIME sees the deleted store too
		params.put("UPDATE_TIME", "2000-01-01 00:00:00");
		list = (List<Map<String, String>>) RDPUtil.execBaseBizService("StoreProviderService", "getStoreList", params).get("list");
		assertEquals(2, list.size());

		params.clear();
		// BIZ_ID carries the store number N1 here, and the look-up still finds S1 by it.
		params.put("BIZ_ID", k + "N1");
		assertEquals(k + "S1", RDPUtil.execBaseBizService("StoreProviderService", "getStoreInfo", params).get("STORE_ID"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void deliveryServiceStoresHoldEveryOrderedCargo() {
		// A and B are in city 110100 and C in 310100, all with the same delivery flag and status.
		for (String[] store : new String[][] { { "A", "110100" }, { "B", "110100" }, { "C", "310100" } }) {
			TestDb.update("INSERT INTO E_SERVICE_STORE (SERVICE_STORE_ID, SERVICE_STORE_NO, SERVICE_STORE_NAME, CITY_CODE, IS_DELIVERY, SERVICE_STORE_STATUS)"
					+ " VALUES (?,?,?,?,'D00002','ECS902')", k + store[0], k + store[0], store[0], store[1]);
		}
		for (String[] stock : new String[][] { { "1", "A", "X", "5" }, { "2", "A", "Y", "1" }, { "3", "B", "X", "5" }, { "4", "C", "X", "5" }, { "5", "C", "Y", "5" } }) {
			TestDb.update("INSERT INTO E_SERVICE_STORE_STOCK (SERVICE_STOCK_ID, SERVICE_STORE_ID, CARGO_ID, FACT_NUMBER) VALUES (?,?,?,?)", k + stock[0],
					k + stock[1], k + stock[2], stock[3]);
		}
		List<Map<String, Object>> cargos = new ArrayList<Map<String, Object>>();
		// The order needs 2 of X and 1 of Y: A holds X 5 and Y 1, B has no Y, and C has both but
		// is in another city, so A alone qualifies.
		for (String[] cargo : new String[][] { { k + "X", "2" }, { k + "Y", "1" } }) {
			Map<String, Object> line = new HashMap<String, Object>();
			line.put("CARGO_ID", cargo[0]);
			line.put("QUANTITY", cargo[1]);
			cargos.add(line);
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("CITY_CODE", "110100");
		params.put("ORDER_CARGOS", cargos);
		List<Map<String, String>> list = (List<Map<String, String>>) RDPUtil.execBaseBizService("StoreProviderService", "getDeliveryServiceStore", params).get("list");
		assertEquals(1, list.size());
		assertEquals(k + "A", list.get(0).get("SERVICE_STORE_ID"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void orderServicesOfAStoreAndOneChoiceById() throws Exception {
		TestDb.update("INSERT INTO E_ORDER_SERVICE (ORDER_SERVICE_ID, ORDER_SERVICE_NAME, ORDER_SERVICE_TYPE, ORDER_SERVICE_STORE_ID) VALUES"
				+ " (?,'Packing','OS0101',?),(?,'Cards','OS0102',?)", k + "P", k + "S1", k + "G", k + "S1");
		TestDb.update("INSERT INTO E_ORDER_SERVICE_DETAIL (ORDER_SERVICE_DETAIL_ID, ORDER_SERVICE_ID, ORDER_SERVICE_DETAIL_NAME, ORDER_SERVICE_AMOUNT, IS_USED)"
				+ " VALUES (?,?,'Box',10,'D00002'),(?,?,'Old box',5,'D00001'),(?,?,'Card',3,'D00002')", k + "P1", k + "P", k + "P2", k + "P", k + "G1", k + "G");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", k + "P1");
		// The detail id P1 returns its parent service's type and the detail's own amount, under
		// the key "list" although it is a single map.
		Map<String, Object> choice = (Map<String, Object>) RDPUtil.execBaseBizService("StoreProviderService", "getOrderServiceDetailInfo", params).get("list");
		assertEquals("OS0101", choice.get("ORDER_SERVICE_TYPE"));
		assertEquals(10, StringUtil.toInt(choice.get("ORDER_SERVICE_AMOUNT")));

		// For store S1 the packing list holds only Box, as Old box has IS_USED 'D00001', and the
		// OS0102 service fills greetingCardList; the store directive, given the number N1, finds
		// Store one.
		assertEquals("1:Card|Store one", ShopRows.render("<@orderService id='" + k + "S1' var='os'/>${os.goodsPackingList?size}:${os.greetingCardList[0].ORDER_SERVICE_DETAIL_NAME}"
				+ "|<@store id='" + k + "N1' var='s'/>${s.STORE_NAME}", k));
	}

	@Test
	public void storeDirectiveSearchesTheIndex() throws Exception {
		// Puts this test's stores into the index; the search by the number pattern then finds only
		// S1, not the deleted S2.
		storeSolrService.updateIndex();
		assertEquals("1:" + k + "S1", ShopRows.render("<@store fq='STORE_NO_s:" + k + "N*' var='s'/>${s.valueList?size}:${s.STORE_ID}", k));
	}

	@Test
	public void adminShowsAndSavesTheStoreHtml() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("BIZ_ID", k + "S1");
		// This first look-up caches S1, so the check after the save shows the cached copy was
		// dropped.
		RDPUtil.execBaseBizService("StoreProviderService", "getStoreInfo", params);

		// The dataSet action returns S1's STORE_DESC under the name STORE_HTML in its JSON.
		assertTrue(showReport("dataSet", "StoreHtmlDataset", "STORE_ID", k + "S1").contains("\"STORE_HTML\":\"<p>one</p>\""));
		assertEquals("ok", showReport("update", "StoreHtmlUpdate", "rows", "[{\"STORE_ID\":\"" + k + "S1\",\"STORE_NO\":\"" + k + "N1\",\"STORE_HTML\":\"<p>new</p>\"}]"));
		// the cached store was dropped, so the next look-up reads the new HTML
		assertEquals("<p>new</p>", RDPUtil.execBaseBizService("StoreProviderService", "getStoreInfo", params).get("STORE_DESC"));
		// a text longer than the column holds is not reported as saved
		String tooLong = "<p>" + new String(new char[70000]).replace('\0', 'a') + "</p>";
		assertNotEquals("ok", showReport("update", "StoreHtmlUpdate", "rows", "[{\"STORE_ID\":\"" + k + "S1\",\"STORE_NO\":\"" + k + "N1\",\"STORE_HTML\":\"" + tooLong + "\"}]"));
	}

	/** The admin report host called as a report page calls it. */
	private static String showReport(String actionType, String className, String name, String value) throws Exception {
		// Each call builds a new servlet with an empty config and a POST carrying the action type,
		// an interceptor class from com.sylanix.ec.store.interceptor and one named parameter, then
		// returns the response body.
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/ShowReport.wx");
		request.addParameter("ACTIONTYPE", actionType);
		request.addParameter("class", "com.sylanix.ec.store.interceptor." + className);
		request.addParameter(name, value);
		WabacusHostServlet host = new WabacusHostServlet();
		host.init(new MockServletConfig());
		MockHttpServletResponse response = new MockHttpServletResponse();
		host.service(request, response);
		return response.getContentAsString();
	}
}
