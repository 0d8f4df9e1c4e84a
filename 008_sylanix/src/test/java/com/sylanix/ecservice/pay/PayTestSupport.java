package com.sylanix.ecservice.pay;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.sun.net.httpserver.HttpServer;
import com.sylanix.ecservice.common.TestDb;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

import com.sylanix.standin.PayGatewayStandIn;

/**
 * The pay tests' rows and gateway: the pay.* settings point at the local gateway stand-in, every
 * row a test makes carries its code (server S<code>.., order N<code>, order payment P<code>).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public abstract class PayTestSupport {

	private static HttpServer gateway;

	@Autowired
	protected DataSource dataSource;

	protected final String code = StringUtil.getUuid32().substring(0, 8);

	@BeforeClass
	public static void startGateway() throws IOException {
		gateway = PayGatewayStandIn.start(0);
		PayGatewayStandIn.settings("http://localhost:" + gateway.getAddress().getPort()).forEach(System::setProperty);
	}

	@AfterClass
	public static void stopGateway() {
		PayGatewayStandIn.settings("").keySet().forEach(System::clearProperty);
		gateway.stop(0);
	}

	@After
	public void removeRows() {
		TestDb.update("DELETE FROM E_PAY_SERVER WHERE PAY_SERVER_ID LIKE ?", "S" + code + "%");
		TestDb.update("DELETE FROM E_PAY_ORDER WHERE ORDER_NO LIKE ?", "%N" + code);
		TestDb.update("DELETE FROM E_PAY_REQUEST WHERE PAY_TRANSACTION_NO LIKE ?", "%N" + code);
		TestDb.update("DELETE FROM E_PAY_RESPONSE WHERE PAY_TRANSACTION_NO LIKE ? OR PAY_RESPONSE_BODY LIKE ?", "%N" + code, "%N" + code + "%");
		TestDb.update("DELETE FROM E_PAY_QUERY WHERE OUT_TRADE_NO LIKE ?", "%N" + code);
		TestDb.update("DELETE FROM E_PAY_REFUND_REQUEST WHERE ORDER_PAY_ID = ?", "P" + code);
		TestDb.update("DELETE FROM E_PAY_REFUND_RESPONSE WHERE BATCH_NO LIKE ? OR REFUND_RESPONSE_BODY LIKE ?", "%" + code + "%", "%" + code + "%");
	}

	/** A pay server in use: id S<code><no>, number <code><no>; returns the id. */
	protected String server(String no, String platform, String clientType, String partner, String keyType, String key, String seller) {
		new JdbcTemplate(dataSource).update("INSERT INTO E_PAY_SERVER (PAY_SERVER_ID, PAY_SERVER_NO, PAY_SERVER_NAME, CLIENT_TYPE, PAY_PLATFORM, "
				+ "PAYMENT_TYPE, PARTNER_ID, KEY_TYPE, KEY_MD5, SELLER_ACCOUNT, SORT_ORDER, IS_USED, IS_DELETE) "
				+ "VALUES (?,?,?,?,?,'EPA201',?,?,?,?,1,'D00002','0')",
				"S" + code + no, code + no, "server " + no, clientType, platform, partner, keyType, key, seller);
		return "S" + code + no;
	}

	/** PaymentBizService pay for order N<code> (payment P<code>) on site "shop"; extra: more key, value. */
	protected Map<String, Object> pay(String serverId, String amount, String tradeType, String... extra) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ORDER_PAY_ID", "P" + code);
		params.put("ORDER_ID", "O" + code);
		params.put("ORDER_NO", "N" + code);
		params.put("ORDER_NAME", "order " + code);
		params.put("PAY_SERVER_ID", serverId);
		params.put("PAY_AMOUNT", amount);
		params.put("TRADE_TYPE", tradeType);
		params.put("CLIENT_IP", "127.0.0.1");
		params.put("web_No", "shop");
		for (int i = 0; i < extra.length; i += 2) {
			params.put(extra[i], extra[i + 1]);
		}
		return call("pay", params);
	}

	protected Map<String, Object> call(String method, Map<String, Object> params) {
		return RDPUtil.execBaseBizService("PaymentBizService", method, params);
	}

	/** The status of the pay order of N<code>. */
	protected String payOrderStatus() {
		return first("SELECT PAY_ORDER_STATUS FROM E_PAY_ORDER WHERE ORDER_NO LIKE ?", "%N" + code);
	}

	/** The first column of the first row the query finds (null: none). */
	protected static String first(String sql, Object... args) {
		List<Map<String, String>> rows = RDPUtil.queryData(sql, args);
		return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
	}

	protected int count(String table, String where, Object... args) {
		return Integer.parseInt(first("SELECT COUNT(*) N FROM " + table + " WHERE " + where, args));
	}

	/** The callback URL the gateway is told for server number <code><no>. */
	protected String callbackUrl(String no, String kind) {
		return RDPUtil.getSysConfig("ec.baseurl") + "shop/" + code + no + "/Pay-" + kind + ".htm";
	}
}
