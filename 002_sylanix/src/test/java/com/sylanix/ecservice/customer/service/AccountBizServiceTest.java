/*
 * Drives the customer account services for one customer signed in under a fresh cookie. It covers
 * credits and debits on account type ECC601, refunds, paying an order from the account and
 * cancelling it, and backing up, deleting and re-syncing deals. Each call adds COOKIE_VALUE so the
 * services act for this session's customer. The @After step deletes the test's orders, the
 * customer's deal backups, deals and accounts, and last the customer.
 */
package com.sylanix.ecservice.customer.service;

import static com.sylanix.ecservice.common.TestParams.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.sylanix.ecservice.common.SignIn;
import com.sylanix.ecservice.common.TestDb;
import com.sylanix.ecservice.common.base.ECCustomerBean;
import com.sylanix.ecservice.common.entity.CustomerInfo;
import com.sylanix.ecservice.order.service.OrderRows;
import com.sylanix.rdp.common.exception.RDPRuntimeException;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

/** Accounts and their deals through AccountBizService, AccountPayService and AccountDataService, on a customer of its own. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class AccountBizServiceTest {
	/**
	 * A customer number of "t" plus twelve UUID characters, used both to create and to remove the
	 * customer.
	 */
	private final String no = "t" + StringUtil.getUuid32().substring(0, 12);
	private final String cookie = StringUtil.getUuid32();
	private String customerId;
	private final OrderRows orders = new OrderRows();

	@Before
	public void createCustomer() {
		customerId = SignIn.customer(cookie, no, null);
	}

	@After
	public void removeRows() {
		orders.remove();
		for (String table : new String[] { "E_CUSTOMER_ACCOUNT_DEAL_BAK", "E_CUSTOMER_ACCOUNT_DEAL", "E_CUSTOMER_ACCOUNT" }) {
			TestDb.update("DELETE FROM " + table + " WHERE CUSTOMER_ID=?", customerId);
		}
		SignIn.remove(no);
	}

	private Map<String, Object> call(String bean, String method, Object... keyValues) {
		Map<String, Object> params = params((Object[]) keyValues);
		params.put("COOKIE_VALUE", cookie);
		return RDPUtil.execBaseBizService(bean, method, params);
	}

	private Map<String, Object> deal(String dealType, String amount, String bizId) {
		// Every deal is on account ECC601 with BIZ_TYPE 订单支付; the refund test finds that text
		// again after "退款:".
		return call("AccountBizService", "insertAccountDeal", "ACCOUNT_TYPE", "ECC601", "DEAL_TYPE", dealType, "DEAL_AMOUNT", amount,
				"BIZ_ID", bizId, "BIZ_TYPE", "订单支付");
	}

	@SuppressWarnings("unchecked")
	@Test
	public void dealsCreateTheAccountAndMoveItsBalance() {
		// A credit of 100 (ECC701) gives 100.0 and a debit of 30 (ECC702) gives 70.0; a debit of
		// 80 against 70 is refused and leaves the balance unchanged.
		assertEquals("100.0", deal("ECC701", "100", "B1").get("ECC601"));
		assertEquals("70.0", deal("ECC702", "30", "B2").get("ECC601"));
		try {
			deal("ECC702", "80", "B3");
			fail("a debit beyond the balance is refused");
		} catch (RDPRuntimeException e) {
			assertTrue(e.getMessage().contains("not enough"));
		}
		assertEquals("70.0", call("AccountBizService", "getAccountAmount").get("ECC601"));
		List<Map<String, String>> accounts = (List<Map<String, String>>) call("AccountBizService", "getAccountList").get("valueList");
		assertEquals(1, accounts.size());
		// The first deal opened the account, whose number starts with "A".
		assertTrue(accounts.get(0).get("ACCOUNT_NO").startsWith("A"));

		// Paging with pnum 1 and cpno 2 over the two recorded deals gives rnum "2", pnum "2" and
		// one row.
		Map<String, Object> page = call("AccountBizService", "getAccountDealList", "pnum", "1", "cpno", "2");
		assertEquals("2", page.get("rnum"));
		assertEquals("2", page.get("pnum"));
		assertEquals(1, ((List<Map<String, String>>) page.get("valueList")).size());

		// the re-login after a deal refreshes this session's customer, not a shared "null" one
		assertEquals(Double.valueOf(70), ECCustomerBean.getCustomerCache(cookie).getAccountAmount().get("ECC601"));
		CustomerInfo shared = (CustomerInfo) ECCustomerBean.getCache("null_CUSTOMER");
		assertTrue(shared == null || !customerId.equals(shared.getCustomerId()));
	}

	@Test
	public void refundCreditsThePaymentBackAndOrderJobsBook() {
		deal("ECC701", "50", "B1");
		deal("ECC702", "20", "PAY1");
		// The balance is 50 - 20 = 30; refunding PAY1 credits the 20 back to 50.0 and records an
		// ECC701 deal whose BIZ_TYPE gains the prefix 退款:. Without a BIZ_ID the refund answers -1.
		Map<String, Object> refund = call("AccountPayService", "refund", "CUSTOMER_ID", customerId, "BIZ_ID", "PAY1");
		assertEquals("1", refund.get("RESULT"));
		assertEquals("50.0", refund.get("ECC601"));
		assertEquals("退款:订单支付", RDPUtil.queryData("SELECT BIZ_TYPE FROM E_CUSTOMER_ACCOUNT_DEAL WHERE CUSTOMER_ID=?"
				+ " AND DEAL_TYPE='ECC701' AND BIZ_ID='PAY1'", customerId).get(0).get("BIZ_TYPE"));
		assertEquals("-1", call("AccountPayService", "refund", "CUSTOMER_ID", customerId).get("RESULT"));

		Map<String, String> deal = new HashMap<String, String>();
		deal.put("DEAL_TYPE", "ECC701");
		deal.put("DEAL_AMOUNT", "5");
		// This other insert path takes the account type as TYPE and the deal as a map under
		// CUSTOMER_MAP; 50 + 5 = 55.0.
		call("AccountDataService", "insertAccountDeal", "CUSTOMER_ID", customerId, "TYPE", "ECC601", "CUSTOMER_MAP", deal);
		assertEquals("55.0", call("AccountBizService", "getAccountAmount").get("ECC601"));
	}

	@Test
	public void orderPaidFromTheAccountIsRefundedWhenCancelled() {
		deal("ECC701", "100", "B1");
		String orderId = orders.order("A", "ECR601", "ECR801", "30");
		// The order is moved to this test's customer before it is paid.
		TestDb.update("UPDATE E_ORDER_INFO SET CUSTOMER_ID=? WHERE ORDER_ID=?", customerId, orderId);
		// Paying 30 with type ECR203 takes the account from 100 to 70.0 and sets PAY_STATUS
		// ECR802; cancelling puts the 30 back.
		Map<String, Object> paid = call("OrderPayService", "pay", "ORDER_ID", orderId, "PAY_LIST", "[{\"PAY_TYPE\":\"ECR203\",\"PAY_AMOUNT\":\"30\"}]");
		assertEquals(paid.toString(), "70.0", call("AccountBizService", "getAccountAmount").get("ECC601"));
		assertEquals("ECR802", orders.row("E_ORDER_INFO", "ORDER_ID", orderId).get("PAY_STATUS"));

		call("OrderStatusService", "orderCancel", "ORDER_ID", orderId);
		assertEquals("100.0", call("AccountBizService", "getAccountAmount").get("ECC601"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void backupDeleteAndSyncDeals() {
		deal("ECC701", "40", "B1");
		deal("ECC702", "15", "B2");
		// After the backup and delete, the sync rebuilds the balance from the one deal made later,
		// so 7 replaces 40 - 15 = 25.
		assertEquals(2, call("AccountBizService", "backupAccountDealData", "CUSTOMER_ID", customerId).get("affectRows"));
		assertEquals(2, call("AccountBizService", "deleteAccountDealData", "CUSTOMER_ID", customerId).get("affectRows"));
		assertEquals("2", RDPUtil.queryData("SELECT COUNT(*) N FROM E_CUSTOMER_ACCOUNT_DEAL_BAK WHERE CUSTOMER_ID=?", customerId).get(0).get("N"));
		deal("ECC701", "7", "B3");
		assertEquals(1, call("AccountBizService", "syncDealDataToAccount", "CUSTOMER_ID", customerId).get("affectRows"));
		assertEquals("7", call("AccountBizService", "getAccountAmount").get("ECC601"));
		assertTrue(((List<String>) call("AccountBizService", "getCustomerIdsInAccount", "ACCOUNT_TYPE", "ECC601").get("customerIdList")).contains(customerId));
	}
}
