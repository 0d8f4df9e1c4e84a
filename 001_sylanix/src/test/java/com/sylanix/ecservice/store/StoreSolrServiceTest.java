/*
 * Checks how the search index follows the store, appraisal, order and area stock tables. Rows are
 * written with TestDb, an index job or refresh runs, and documents are read back through
 * StoreSolrService. Jobs run either directly by bean name or through the
 * /rdp/solr/refreshIndex.htm endpoint, which needs the web context with the dispatcher
 * configuration loaded over the application context. Each changed row gets a current UPDATE_TIME
 * before its index update.
 */
package com.sylanix.ecservice.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.common.SolrDocument;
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
import com.sylanix.ecservice.store.service.StoreSolrService;
import com.sylanix.rdp.common.service.RDPBaseService;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.solr.entity.SolrSearchBean;

/** The search index of stores, area stock, appraisal scores and sales, on rows each test makes. */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("007_sylanix/src/main/webapp")
@ContextHierarchy({ @ContextConfiguration("classpath:spring/applicationContext.xml"), @ContextConfiguration("classpath:spring/dispatcher-servlet.xml") })
public class StoreSolrServiceTest {
	@Autowired
	private WebApplicationContext context;
	@Autowired
	private StoreSolrService storeSolrService;

	private final String k = "T" + StringUtil.getUuid32().substring(0, 9);

	@After
	public void removeRows() {
		// closed stores leave the index
		TestDb.update("UPDATE E_STORE_INFO SET IS_DELETE='1', UPDATE_TIME=? WHERE STORE_ID LIKE ?", StringUtil.getNowTime(), k + "%");
		storeSolrService.updateIndex();
		ShopRows.remove(k);
	}

	private void store(String status) {
		// One store S1 numbered N1, with a fixed ADD_TIME and a location string the first test
		// reads back; the caller chooses its status.
		TestDb.update("INSERT INTO E_STORE_INFO (STORE_ID, STORE_NO, STORE_NAME, LOCATION_CODE, STORE_STATUS, ADD_TIME, UPDATE_TIME) VALUES"
				+ " (?,?,'Old','39.9,116.4',?,'2026-01-02 03:04:05',?)", k + "S1", k + "N1", status, StringUtil.getNowTime());
	}

	/** Stores found by the filter (each search a new one: results are cached for a while). */
	private List<Map<String, String>> stores(String fq) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("fq", fq);
		return storeSolrService.queryStore(new SolrSearchBean(params));
	}

	/** The one document of the biztype with this id. */
	private SolrDocument document(String biztype, String id) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("fq", "id:\"" + id + "\"");
		params.put("biztype", biztype);
		// The id is quoted in the filter and biztype picks the document kind; the assertion makes
		// a missing or duplicated document fail here.
		List<SolrDocument> docs = storeSolrService.query(new SolrSearchBean(params));
		assertEquals(1, docs.size());
		return docs.get(0);
	}

	private void run(String job) {
		((RDPBaseService) context.getBean(job)).execute(job);
	}

	@Test
	public void aNewStoreIsFoundAfterTheRefreshAChangedOneChangesAClosedOneLeaves() throws Exception {
		store("ECS411");
		// The HTTP refresh for StoreSolrService must answer with the plain text OK.
		MockMvcBuilders.webAppContextSetup(context).build().perform(get("/rdp/solr/refreshIndex.htm").param("indexType", "StoreSolrService"))
				.andExpect(content().string("OK"));
		Map<String, String> found = stores("STORE_NO_s:" + k + "N1").get(0);
		assertEquals("Old", found.get("STORE_NAME"));
		// the document's own fields reach the templates too
		assertEquals("2026-01-02 03:04:05", found.get("ADD_TIME_s"));
		assertEquals("39.9,116.4", found.get("store_p"));
		assertEquals("39.9,116.4", found.get("LOCATION_VALUE"));

		// Each step gives the row a fresh UPDATE_TIME and searches with a filter unlike the step
		// before, so a cached earlier result cannot answer it.
		TestDb.update("UPDATE E_STORE_INFO SET STORE_NAME='New', UPDATE_TIME=? WHERE STORE_ID=?", StringUtil.getNowTime(), k + "S1");
		storeSolrService.updateIndex();
		assertEquals("New", stores("id:" + k + "S1").get(0).get("STORE_NAME"));

		// Status ECS412 takes the store out of the search, as the empty result for N* shows.
		TestDb.update("UPDATE E_STORE_INFO SET STORE_STATUS='ECS412', UPDATE_TIME=? WHERE STORE_ID=?", StringUtil.getNowTime(), k + "S1");
		storeSolrService.updateIndex();
		assertTrue(stores("STORE_NO_s:" + k + "N*").isEmpty());
	}

	@Test
	public void appraisalScoresShowInTheStoreSearchAndSalesJoinTheGoodsScores() {
		store("ECS411");
		storeSolrService.updateIndex();
		String now = StringUtil.getNowTime();
		TestDb.update("INSERT INTO E_APPRAISE_INFO (APPRAISE_ID, STORE_ID, CARGO_ID, CUSTOMER_ID, APPRAISE_SCORE, UPDATE_TIME) VALUES (?,?,?,?,'5',?),"
				+ "(?,?,?,?,'3',?)", k + "1", k + "S1", k + "C", k, now, k + "2", k + "S1", k + "C", k, now);
		// The appraisal job writes the store's score, which is then read from the store search.
		run("AppraiseSolrService");
		// (5 + 3) * 100 / (2 appraisals * 100)
		assertEquals("4", stores("STORE_NO_s:" + k + "N1").get(0).get("STORE_APPRAISE_SCORE"));

		// An order row with one line of 2 of cargo C; the order job puts the sale on the GOODS
		// document whose id is the cargo id.
		TestDb.update("INSERT INTO E_ORDER_INFO (ORDER_ID, PAY_STATUS, ORDER_STATUS, IS_DELETE, UPDATE_TIME) VALUES (?,'ECR802','ECR101','0',?)", k + "O", now);
		TestDb.update("INSERT INTO E_ORDER_DETAIL (DETAIL_ID, ORDER_ID, CARGO_ID, QUANTITY, IS_DELETE) VALUES (?,?,?,'2','0')", k + "O", k + "O", k + "C");
		run("OrderSolrService");
		SolrDocument goods = document("GOODS", k + "C");
		assertEquals("2", storeSolrService.getResultValue(goods, "CARGO_SALE_QUANTITY_s"));
		assertEquals("8", storeSolrService.getResultValue(goods, "GOODS_SCORE_i"));
	}

	@Test
	public void areaStockMarksTheAreaInStockAndSafeOnlyAboveTheSafetyNumber() {
		// Area A+k holds 5 with a safety number of 5; the AREASTOCK document id is the area, '-',
		// then the cargo.
		TestDb.update("INSERT INTO E_SERVICE_AREA_STOCK (SERVICE_AREA_SAFE_STOCK_ID, SERVICE_AREA_ID, CARGO_ID, FACT_NUMBER, SAFESTOCK_NUMBER, UPDATE_TIME)"
				+ " VALUES (?,?,?,5,5,?)", k + "1", "A" + k, k + "C", StringUtil.getNowTime());
		run("AreaStockSolrService");
		SolrDocument stock = document("AREASTOCK", "A" + k + "-" + k + "C");
		// The area is marked in stock, but 5 is not above the safety number 5, so the safe-stock
		// field reads NONE.
		assertEquals("A" + k, storeSolrService.getResultValue(stock, "INSTOCK_SERVICE_AREA_ID_s"));
		assertEquals("NONE", storeSolrService.getResultValue(stock, "SAFESTOCK_SERVICE_AREA_ID_s"));
		assertEquals("5", storeSolrService.getResultValue(stock, "CARGO_NUMBER_i"));
	}

	@Test
	public void theOtherAreaStockJobKeepsTheStockOfEachAreaOfACargo() {
		String now = StringUtil.getNowTime();
		TestDb.update("INSERT INTO E_SERVICE_AREA_STOCK (SERVICE_AREA_SAFE_STOCK_ID, SERVICE_AREA_ID, CARGO_ID, FACT_NUMBER, UPDATE_TIME) VALUES (?,?,?,5,?),(?,?,?,7,?)",
				k + "1", "A" + k, k + "C", now, k + "2", "B" + k, k + "C", now);
		// This other job keeps one document per area for the same cargo: 5 for area A and 7 for
		// area B.
		run("AreaStockSolrTestService");
		assertEquals("5", storeSolrService.getResultValue(document("AREASTOCK", "A" + k + "-" + k + "C"), "CARGO_NUMBER_i"));
		assertEquals("7", storeSolrService.getResultValue(document("AREASTOCK", "B" + k + "-" + k + "C"), "CARGO_NUMBER_i"));
	}

	@Test
	public void aStockRowChangedBeforeTheOtherAreaStockJobRanStillReachesTheAreaStockIndex() throws Exception {
		// This run of AreaStockSolrService happens before the row below exists.
		run("AreaStockSolrService");
		TestDb.update("INSERT INTO E_SERVICE_AREA_STOCK (SERVICE_AREA_SAFE_STOCK_ID, SERVICE_AREA_ID, CARGO_ID, FACT_NUMBER, UPDATE_TIME) VALUES (?,?,?,?,?)",
				k + "2", "B" + k, k + "D", 7, StringUtil.getNowTime());
		Thread.sleep(1100); // the other job starts in a later second than the change
		// The other job runs first, then AreaStockSolrService; the row's 7 must still reach the
		// index, so the first job's run must not make the second skip a row changed before it.
		for (String job : new String[] { "AreaStockSolrTestService", "AreaStockSolrService" }) {
			MockMvcBuilders.webAppContextSetup(context).build().perform(get("/rdp/solr/refreshIndex.htm").param("indexType", job)).andExpect(content().string("OK"));
		}
		assertEquals("7", storeSolrService.getResultValue(document("AREASTOCK", "B" + k + "-" + k + "D"), "CARGO_NUMBER_i"));
	}
}
