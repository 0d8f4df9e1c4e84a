/*
 * Exercises customer cash vouchers against the real Spring context and database. Each test
 * instance draws a 10-character code, and every row it makes carries that code: voucher kinds
 * V{code}{id}, customer U{code} and red-packet owner R{code}. removeRows deletes those rows after
 * each test. voucher and scope insert a kind and its limits, apply hands one to the customer
 * through applyCashVouche, and offered builds a one-cargo order and reads back what getCashVouches
 * attaches to it.
 */
package com.sylanix.ecservice.cashvouche.service;

import static com.sylanix.ecservice.common.TestParams.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.sylanix.ecservice.drools.Order;
import com.sylanix.ecservice.drools.Orders;
import com.sylanix.ecservice.common.TestDb;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

/** Customer cash vouchers as the order, promotion and red-packet code call them, on rows each test makes. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class CashVoucheBizServiceTest {
	/**
	 * JUnit 4 builds a new instance for every test method, so each test draws its own code and
	 * cannot see another test's rows.
	 */
	private final String code = StringUtil.getUuid32().substring(0, 10);
	private final String customerId = "U" + code;

	@After
	public void removeRows() {
		// The LIKE prefix catches every kind this test made, A to F and X alike.
		TestDb.update("DELETE FROM E_CASHVOUCHE_INFO WHERE PROMOTION_CASHVOUCHE_ID LIKE ?", "V" + code + "%");
		TestDb.update("DELETE FROM E_CASHVOUCHE_SCOPE WHERE PROMOTION_CASHVOUCHE_ID LIKE ?", "V" + code + "%");
		// Customer vouchers get their ids from the service, so they are found by their owner
		// instead.
		TestDb.update("DELETE FROM E_CUSTOMER_CASHVOUCHE WHERE CUSTOMER_ID = ?", customerId);
		// Details go first because their subquery reads E_EXTENSION_INFO; deleting the info rows
		// first would leave the details behind.
		TestDb.update("DELETE FROM E_EXTENSION_DETAIL WHERE EXTENSION_INFO_ID IN (SELECT EXTENSION_INFO_ID FROM E_EXTENSION_INFO WHERE CUSTOMER_ID = ?)", "R" + code);
		TestDb.update("DELETE FROM E_EXTENSION_INFO WHERE CUSTOMER_ID = ?", "R" + code);
	}

	/**
	 * Takes value, spending limit and end date as text; the tests pass an empty end date for kinds
	 * meant to stay usable, and a past one for kind F, which must not be offered.
	 */
	private void voucher(String id, String value, String satisfyLimit, String endDate) {
		TestDb.update("INSERT INTO E_CASHVOUCHE_INFO (PROMOTION_CASHVOUCHE_ID, CASHVOUCHE_NAME, CASHVOUCHE_DESC, FIXED_VALUE, SATISFY_LIMIT, END_DATE)"
				+ " VALUES (?,?,?,?,?,?)", "V" + code + id, "Voucher " + id, "Desc " + id, value, satisfyLimit, endDate);
	}

	private void scope(String id, String type, String bizId) {
		// The scope row is written by column position, so its four values must follow the table's
		// column order; the first value is a random scope id.
		TestDb.update("INSERT INTO E_CASHVOUCHE_SCOPE VALUES (?,?,?,?)", StringUtil.getUuid32(), "V" + code + id, type, bizId);
	}

	private String apply(String id, String value) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("CUSTOMER_ID", customerId);
		params.put("PROMOTION_CASHVOUCHE_ID", "V" + code + id);
		params.put("CASHVOUCHE_VALUE", value);
		Map<String, Object> result = RDPUtil.execBaseBizService("cashVoucheBizService", "applyCashVouche", params);
		// A failed application stops the test here, rather than showing up later as a missing
		// voucher.
		assertEquals("0", result.get("result"));
		return (String) result.get("CUSTOMER_CASHVOUCHE_ID");
	}

	/**
	 * Builds one order through Orders.addCargo for this customer, sets its paid amount, runs
	 * getCashVouches and returns the first order's orderCashVoucheMap. The tests expect that map
	 * to be keyed by store id or by cargo id, each key holding a list of the customer's voucher
	 * rows.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, List<Map<String, Object>>> offered(String storeId, String cargoId, double factAmount) {
		Orders orders = new Orders();
		Map<String, String> cargo = new HashMap<String, String>();
		cargo.put("STORE_ID", storeId);
		cargo.put("CARGO_ID", cargoId);
		Map<String, String> customer = new HashMap<String, String>();
		customer.put("CUSTOMER_ID", customerId);
		orders.addCargo(cargo, customer);
		Order order = orders.getLisOrder().get(0);
		order.setFactAmount(factAmount);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("orders", orders);
		orders = (Orders) RDPUtil.execBaseBizService("cashVoucheBizService", "getCashVouches", params).get("orders");
		return (Map<String, List<Map<String, Object>>>) orders.getLisOrder().get(0).getMap().get("orderCashVoucheMap");
	}

	private Map<String, Object> call(String bean, String method, Object... keyValues) {
		return RDPUtil.execBaseBizService(bean, method, params(keyValues));
	}

	/** A red packet of the voucher kind (its EXTENSION_INFO_ID), split in two. */
	@SuppressWarnings("unchecked")
	private String redPacket(String id) {
		// A value of 11 split AVERAGE into 2 parts makes each part 5.5, the voucher value the
		// claim test expects.
		Map<String, Object> created = call("extensionClient", "createExtension", "EXTENSION_TYPE", "RED_PACKET", "CONTAIN_TYPE", "CASH_VOUCHE", "EXTENSION_VALUE", "11",
				"EXTENSION_NUM", "2", "VALUE_TYPE", "AVERAGE", "CUSTOMER_ID", "R" + code, "PROMOTION_CASHVOUCHE_ID", "V" + code + id, "BIZ_ID", "B" + code + id);
		return (String) ((Map<String, Object>) created.get("data")).get("EXTENSION_INFO_ID");
	}

	/** Claiming a red packet gives the customer a voucher of its part's value; the packet's page then shows the voucher, its kind and scope. */
	@SuppressWarnings("unchecked")
	@Test
	public void redPacketClaimGivesVoucherAndShowsIt() {
		// The kind's own value of 20 is not what the customer gets; the claimed voucher carries
		// the packet part's 5.5.
		voucher("A", "20", "0", "");
		scope("A", "CLIENT_TYPE", "WAP");
		Map<String, Object> applied = call("extensionClient", "applyExtension", "EXTENSION_TYPE", "RED_PACKET", "CUSTOMER_ID", customerId, "PROMOTION_ID", "V" + code + "A", "EXTENSION_INFO_ID", redPacket("A"));
		assertEquals("0", applied.get("code"));
		Map<String, Object> data = (Map<String, Object>) applied.get("data");

		Map<String, Object> shown = call("extensionClient", "showExtensionInfo", "PROMOTION_CASHVOUCHE_ID", "V" + code + "A", "EXTENSION_INFO_ID", data.get("EXTENSION_INFO_ID"),
				"CUSTOMER_ID", customerId, "CUSTOMER_CASHVOUCHE_ID", data.get("CUSTOMER_CASHVOUCHE_ID"), "EXTENSION_DETAIL_ID", data.get("EXTENSION_DETAIL_ID"));
		assertEquals("0", shown.get("code"));
		assertEquals("[WAP]", shown.get("clientScopeList").toString());
		assertEquals("Voucher A", ((Map<String, Object>) shown.get("cashVoucheInfo")).get("CASHVOUCHE_NAME"));
		Map<String, Object> mine = (Map<String, Object>) shown.get("customerCashVouche");
		assertEquals(customerId, mine.get("CUSTOMER_ID"));
		assertEquals("5.5", mine.get("CASHVOUCHE_VALUE"));
		assertEquals("0", mine.get("IS_USED"));
	}

	/** A voucher kind that does not exist gives result "1": the claim fails and no voucher is given. */
	@Test
	public void redPacketOfUnknownVoucherFails() {
		Map<String, Object> applied = call("extensionClient", "applyExtension", "EXTENSION_TYPE", "RED_PACKET", "CUSTOMER_ID", customerId, "PROMOTION_ID", "V" + code + "X", "EXTENSION_INFO_ID", redPacket("X"));
		// Failure is read under result, whereas success in the claim test is read under code.
		assertEquals("1", applied.get("result"));
		assertEquals(0, RDPUtil.queryData("SELECT 1 FROM E_CUSTOMER_CASHVOUCHE WHERE CUSTOMER_ID=?", customerId).size());
		// With no row for kind X, its map info comes back absent.
		assertNull(call("cashVoucheBizService", "getCashVoucheMapInfo", "PROMOTION_CASHVOUCHE_ID", "V" + code + "X").get("cashVoucheMapInfo"));
	}

	/** Offered per order under the store id or the scoped cargo id; other stores, unmet limits, expired and used ones are not. */
	@Test
	public void ordersAreOfferedUsableVouchersUntilUsed() {
		// Six kinds: A unscoped, B on this store, C on cargo C{code}, D needing 500 against an
		// order of 100, E on another store, and F ended in 2000. Only A, B and C should be
		// offered.
		String storeId = "S" + code;
		voucher("A", "10", "0", "");
		voucher("B", "8", "0", "");
		scope("B", "STORE", storeId);
		voucher("C", "3", "0", "");
		scope("C", "CARGO", "C" + code);
		voucher("D", "50", "500", "");
		voucher("E", "9", "0", "");
		scope("E", "STORE", "other");
		voucher("F", "7", "0", "2000-01-01 00:00:00");
		// All six are applied, so any kind missing from the offer was left out by the offering
		// rules and not by a failed application.
		String a = apply("A", "");
		String b = apply("B", "");
		String c = apply("C", "");
		apply("D", "");
		apply("E", "");
		apply("F", "");

		Map<String, List<Map<String, Object>>> offered = offered(storeId, "C" + code, 100);
		// Two keys: this store for A and B, and the cargo for C.
		assertEquals(2, offered.size());
		List<Map<String, Object>> storeLevel = offered.get(storeId);
		assertEquals(2, storeLevel.size());
		List<String> ids = new ArrayList<String>();
		for (Map<String, Object> cash : storeLevel) {
			ids.add((String) cash.get("CUSTOMER_CASHVOUCHE_ID"));
			// Values come back with two decimals, so 10 reads as 10.00 and 8 as 8.00.
			assertEquals(cash.get("CUSTOMER_CASHVOUCHE_ID").equals(a) ? "10.00" : "8.00", cash.get("CASHVOUCHE_VALUE"));
		}
		assertEquals(true, ids.contains(a) && ids.contains(b));
		assertEquals(c, offered.get("C" + code).get(0).get("CUSTOMER_CASHVOUCHE_ID"));

		Map<String, Object> params = new HashMap<String, Object>();
		// updateCashUseRecord takes the customer under customerID, unlike the CUSTOMER_ID used by
		// the other calls here.
		params.put("customerID", customerId);
		List<String> used = new ArrayList<String>();
		used.add(a);
		params.put("CUSTOMER_CASHVOUCHE_IDS", used);
		params.put("ORDER_ID", "O" + code);
		RDPUtil.execBaseBizService("cashVoucheBizService", "updateCashUseRecord", params);
		Map<String, String> row = RDPUtil.queryData("SELECT IS_USED, USE_ORDER_ID FROM E_CUSTOMER_CASHVOUCHE WHERE CUSTOMER_CASHVOUCHE_ID=?", a).get(0);
		assertEquals("1", row.get("IS_USED"));
		assertEquals("O" + code, row.get("USE_ORDER_ID"));
		// Once A is marked used with order O{code}, only B is left at store level.
		storeLevel = offered(storeId, "C" + code, 100).get(storeId);
		assertEquals(1, storeLevel.size());
		assertEquals(b, storeLevel.get(0).get("CUSTOMER_CASHVOUCHE_ID"));
	}
}
