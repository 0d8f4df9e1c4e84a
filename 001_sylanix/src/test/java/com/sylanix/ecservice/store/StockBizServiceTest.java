/*
 * Checks the figures Stock reports for a cargo against rows each test inserts under a random key
 * prefix, with one customer signed in on area BJ01. Each test writes area stock, order, goods and
 * promotion rows through ShopRows and TestDb. It then builds a Stock from the cookie, the cargo, a
 * no-stock-sale flag and a promotion id, and asks for counts and whether a quantity can be bought.
 * removeRows deletes every row whose key starts with the prefix, so each key made here starts with
 * k.
 */
package com.sylanix.ecservice.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.sylanix.ecservice.common.SignIn;
import com.sylanix.ecservice.common.TestDb;
import com.sylanix.ecservice.common.entity.TemplateEnvBean;
import com.sylanix.ecservice.drools.Stock;
import com.sylanix.ecservice.store.service.StockDataService;
import com.sylanix.rdp.common.util.StringUtil;

/** A cargo's stock as the cart asks StockBizService for it (through Stock), on rows each test makes. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class StockBizServiceTest {
	/**
	 * "T" plus nine characters of a fresh UUID; ShopRows.remove deletes by this prefix, so it also
	 * takes away the customer numbered k + "CU".
	 */
	private final String k = "T" + StringUtil.getUuid32().substring(0, 9);
	private final String cookie = k + "CK";
	private String customerId;
	@Autowired
	private StockDataService stockDataService;

	@Before
	public void signIn() {
		customerId = SignIn.customer(cookie, k + "CU", "BJ01");
	}

	@After
	public void removeRows() {
		ShopRows.remove(k);
	}

	@Test
	public void stockOfTheCustomersAreaElseAllLessWhatWasSoldSinceTheSync() {
		// A has both a BJ01 row and an ALL row, and the expected 20 shows the customer's own area
		// row is read before ALL.
		ShopRows.areaStock("BJ01", k + "A", 20, 0, 0, null);
		ShopRows.areaStock("ALL", k + "A", 100, 0, 0, null);
		ShopRows.areaStock("ALL", k + "B", 10, 2, 0, "2026-01-01 00:00:00");
		// Only O1 counts as sold (3): O2 was added before B's sync time and O3 is in SH01. Stock
		// number 10 + 2 virtual - 3 = 9, so 9 can be bought and 10 cannot.
		ShopRows.order(k + "O1", "BJ01", k + "X", k + "B", 3, null, "2026-02-01 00:00:00");
		ShopRows.order(k + "O2", "BJ01", k + "X", k + "B", 5, null, "2025-12-01 00:00:00");
		ShopRows.order(k + "O3", "SH01", k + "X", k + "B", 4, null, "2026-02-01 00:00:00");

		assertEquals(20, new Stock(cookie, k + "A", "D00001", "").getFactNumber());
		Stock stock = new Stock(cookie, k + "B", "D00001", "");
		assertEquals(10, stock.getFactNumber());
		assertEquals(3, stock.getSaleQuantity());
		assertEquals(9, stock.getStockNumber());
		assertTrue(stock.canBuy(9));
		assertFalse(stock.canBuy(10));
	}

	@Test
	public void safetyStockLeavesNothingToBuyUnlessTheCargoSellsWithoutStock() {
		// Fact 5 against a safety stock of 5 leaves nothing; with the third Stock argument
		// 'D00002' the cargo sells past that, even 100.
		ShopRows.areaStock("ALL", k + "S", 5, 0, 5, null);
		assertFalse(new Stock(cookie, k + "S", "D00001", "").canBuy(1));
		assertTrue(new Stock(cookie, k + "S", "D00002", "").canBuy(100));
	}

	@Test
	public void bundleStockIsTheFewestWholeBundlesItsPartsFill() {
		// BD, the cargo with IS_GROUP 'D00002', is made of 3 of P1 and 1 of P2; G's goods do not
		// sell without stock and N's do.
		TestDb.update("INSERT INTO E_GOODS_INFO (GOODS_ID, NOSTOCK_SALE) VALUES (?,'D00001'),(?,'D00002')", k + "G", k + "N");
		TestDb.update("INSERT INTO E_GOODS_CARGO (CARGO_ID, GOODS_ID, IS_GROUP) VALUES (?,?,'D00002'),(?,?,'D00001'),(?,?,'D00001')", k + "BD", k + "G",
				k + "P1", k + "G", k + "P2", k + "N");
		TestDb.update("INSERT INTO E_GOODS_CARGO_COMPOSE (COMPOSE_ID, CARGO_ID, COMPOSE_CARGO_ID, COMPOSE_QUANTITY) VALUES (?,?,?,3),(?,?,?,1)", k + "1",
				k + "BD", k + "P1", k + "2", k + "BD", k + "P2");
		ShopRows.areaStock("ALL", k + "BD", 0, 0, 0, null);
		// P1: 10 + 2 - 4 sold = 8 over a safety stock of 1, 2 bundles; P2 sells without stock
		ShopRows.areaStock("ALL", k + "P1", 10, 2, 1, null);
		ShopRows.areaStock("ALL", k + "P2", 0, 0, 0, null);
		ShopRows.order(k + "O1", "BJ01", k + "X", k + "P1", 4, null, "2026-02-01 00:00:00");

		Stock stock = new Stock(cookie, k + "BD", "D00001", "");
		// (10 + 2 - 4 - 1) / 3 = 7 / 3 = 2 whole bundles, although BD's own stock row holds 0 and
		// P2 sets no limit.
		assertEquals(2, stock.getFactNumber());
		assertTrue(stock.canBuy(2));
		assertFalse(stock.canBuy(3));
		// in one request, the part read after its bundle keeps its real count
		TemplateEnvBean env = TemplateEnvBean.createTemplateEnvBean(cookie);
		// Both look-ups go through this one env bean; P2's FACT_NUMBER must stay its row's 0
		// rather than a figure worked out while reading BD.
		stockDataService.getCargoAreaStock(env, "BJ01", k + "BD");
		assertEquals("0", String.valueOf(stockDataService.getCargoAreaStock(env, "BJ01", k + "P2").get("FACT_NUMBER")));
	}

	@Test
	public void promotionLimitsPerPurchaseAndPerCustomer() {
		ShopRows.areaStock("ALL", k + "C", 100, 0, 0, null);
		TestDb.update("INSERT INTO E_PROMOTION_INFO (PROMOTION_ID, PROMOTION_TYPE, START_DATE, END_DATE) VALUES (?,'ECP102','2026-01-01 00:00:00',"
				+ "'2099-01-01 00:00:00'),(?,'ECP102','2026-01-01 00:00:00','2099-01-01 00:00:00')", k + "P2", k + "P3");
		TestDb.update("INSERT INTO E_PROMOTION_CARGO (PROMOTION_CARGO_ID, PROMOTION_ID, CARGO_ID, LIMIT_TYPE, LIMIT_NUMBER, PROMOTION_NUMBER) VALUES"
				+ " (?,?,?,'ECP602',2,50),(?,?,?,'ECP603',3,0)", k + "1", k + "P2", k + "C", k + "2", k + "P3", k + "C");
		// O1 is another customer's SH01 order under P2 and still counts toward P2's 50; of P3's
		// orders only O2 is this customer's, so O3's 7 is left out.
		ShopRows.order(k + "O1", "SH01", k + "X", k + "C", 45, k + "P2", "2026-02-01 00:00:00");
		ShopRows.order(k + "O2", "BJ01", customerId, k + "C", 2, k + "P3", "2026-02-01 00:00:00");
		ShopRows.order(k + "O3", "BJ01", k + "X", k + "C", 7, k + "P3", "2026-02-01 00:00:00");

		// ECP602: at most 2 in one purchase, and 50 - 45 left under the promotion
		Stock perPurchase = new Stock(cookie, k + "C", "D00001", k + "P2");
		assertEquals(5, perPurchase.getStockNumber());
		assertTrue(perPurchase.canBuy(2));
		assertFalse(perPurchase.canBuy(3));
		// ECP603: at most 3 per customer, who has bought 2
		Stock perCustomer = new Stock(cookie, k + "C", "D00001", k + "P3");
		assertEquals(2, perCustomer.getCustomerSaleQuantity());
		assertTrue(perCustomer.canBuy(1));
		assertFalse(perCustomer.canBuy(2));
	}
}
