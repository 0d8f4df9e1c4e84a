/*
 * Checks the order page's status query for three gateways in turn. Each pass inserts an unpaid
 * order for a signed-in customer, pays it with OrderPayService pay, then calls singleQuery with
 * the same parameters. The answer must give RESULT 1 with the order still ECR801. Exactly one
 * E_PAY_QUERY row must hold a body that names the trade's out_trade_no.
 */
package com.sylanix.ecservice.pay;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import com.sylanix.ecservice.common.SignIn;
import com.sylanix.ecservice.common.TestDb;
import com.sylanix.rdp.common.service.RDPUtil;

/** The order page's status check, OrderPayService singleQuery, on unpaid Alipay, WeChat and UnionPay orders. */
public class OrderSingleQueryTest extends PayTestSupport {

	@After
	public void removeOrders() {
		String ids = code + "%";
		// Queries and requests are keyed by out_trade_no, which is found through E_PAY_ORDER, so
		// they must be deleted before the E_PAY_ORDER rows.
		TestDb.update("DELETE FROM E_PAY_QUERY WHERE OUT_TRADE_NO IN (SELECT OUT_TRADE_NO FROM E_PAY_ORDER WHERE ORDER_ID LIKE ?)", ids);
		TestDb.update("DELETE FROM E_PAY_REQUEST WHERE PAY_TRANSACTION_NO IN (SELECT OUT_TRADE_NO FROM E_PAY_ORDER WHERE ORDER_ID LIKE ?)", ids);
		for (String table : new String[] { "E_PAY_ORDER", "E_ORDER_PAY", "E_ORDER_INFO" }) {
			TestDb.update("DELETE FROM " + table + " WHERE ORDER_ID LIKE ?", ids);
		}
		SignIn.remove("sq" + code);
	}

	@Test
	public void eachGatewayIsAskedForTheOrdersTradeAndTheOrderStaysUnpaid() {
		String cookie = "SQ" + code;
		String customerId = SignIn.customer(cookie, "sq" + code, null);
		String[][] gateways = { { "A", server("A", "EPA101", "ECI1WEB", "2088000000000001", "MD5", "alikey0123456789", "") },
				{ "W", server("W", "EPA103", "ECI1WEB", "wx0000000000000001", "MD5", "wxkey0123456789", "1900000109") },
				{ "U", server("U", "EPA102", "ECI1WEB", "777290058110097", "RSA", "", "") } };
		for (String[] gateway : gateways) {
			// Order ids code+A, code+W and code+U keep each pass's rows apart, and all of them
			// fall within the cleanup's code% match.
			String orderId = code + gateway[0];
			TestDb.update("INSERT INTO E_ORDER_INFO (ORDER_ID, ORDER_NO, ORDER_NAME, CUSTOMER_ID, ORDER_STATUS, PAY_STATUS, ORDER_AMOUNT, IS_DELETE)"
					+ " VALUES (?, ?, 'order', ?, 'ECR101', 'ECR801', '19.99', '0')", orderId, "N" + orderId, customerId);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("COOKIE_VALUE", cookie);
			params.put("ORDER_ID", orderId);
			params.put("TRADE_TYPE", "NATIVE");
			params.put("PAY_LIST", "[{\"PAY_TYPE\":\"ECR201\",\"PAY_SERVER_ID\":\"" + gateway[1] + "\",\"PAY_AMOUNT\":\"19.99\"}]");
			RDPUtil.execBaseBizService("OrderPayService", "pay", params);

			Map<String, Object> answer = RDPUtil.execBaseBizService("OrderPayService", "singleQuery", params);
			assertEquals("1", answer.get("RESULT"));
			assertEquals("ECR801", answer.get("PAY_STATUS"));
			String outTradeNo = (String) RDPUtil.queryData("SELECT OUT_TRADE_NO FROM E_PAY_ORDER WHERE ORDER_ID = ?", orderId).get(0).get("OUT_TRADE_NO");
			assertEquals(gateway[0], 1, RDPUtil.queryData("SELECT * FROM E_PAY_QUERY WHERE OUT_TRADE_NO = ? AND PAY_QUERY_BODY LIKE ?",
					outTradeNo, "%" + outTradeNo + "%").size());
		}
	}
}
