package com.sylanix.ecservice.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.web.context.WebApplicationContext;

import com.sylanix.ecservice.pay.account.service.AlipayAccountService;
import com.sylanix.ecservice.common.TestDb;
import com.sylanix.rdp.common.service.RDPUtil;
import com.wabacus.WabacusHostServlet;

/** Reconciliation: the Alipay bill uploaded through the admin report host, the WeChat and UnionPay bills fetched from the gateway. */
@WebAppConfiguration
public class ReconciliationTest extends PayTestSupport {

	@Autowired
	private WebApplicationContext context;

	private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

	@After
	public void removeAccountRows() {
		TestDb.update("DELETE FROM E_PAY_ACCOUNT_INFO WHERE ACCOUNT_SERAIL_NO IN (SELECT ACCOUNT_SERAIL_NO FROM E_PAY_DIFF_DETAIL WHERE OUT_TRADE_NO LIKE ?)", code + "%");
		TestDb.update("DELETE FROM E_PAY_DIFF_DETAIL WHERE OUT_TRADE_NO LIKE ?", code + "%");
		TestDb.update("DELETE FROM E_PAY_BILL_INFO WHERE OUT_TRADE_NO LIKE ?", code + "%");
	}

	/** A local Alipay pay order of today, trade number <code><no>. */
	private void localOrder(String no, String status, String fee) {
		TestDb.update("INSERT INTO E_PAY_ORDER (PAY_ORDER_ID, PAY_PLATFORM, PAYMENT_TYPE, ORDER_NO, PAY_ORDER_FEE, PAY_ORDER_STATUS, PAY_ORDER_CREATE_TIME,"
				+ " ORDER_PAY_ID, OUT_TRADE_NO) VALUES (?, 'EPA101', 'EPA201', ?, ?, ?, NOW(), ?, ?)", code + no, "N" + code, fee, status, "P" + code, code + no);
	}

	private String diffCode(String no) {
		return first("SELECT DIFF_CODE FROM E_PAY_DIFF_DETAIL WHERE OUT_TRADE_NO = ?", code + no);
	}

	@Test
	public void uploadedAlipayBillIsStoredAndEachDifferenceRecorded() throws Exception {
		localOrder("1", "EPA602", "10.00");
		localOrder("2", "EPA602", "20.00");
		localOrder("3", "EPA601", "30.00");
		localOrder("4", "EPA602", "40.00");
		localOrder("6", "EPA603", "60.00");
		StringBuilder csv = new StringBuilder("#支付宝账务明细查询\n#账号：[20880000]\n#起始日期：\n");
		csv.append("账务流水号,业务流水号,商户订单号,商品名称,发生时间,对方账号,收入金额（+元）,支出金额（-元）\n#-----\n");
		String[][] bill = { { "1", "10.00" }, { "2", "25.00" }, { "3", "30.00" }, { "5", "50.00" }, { "6", "60.00" } };
		for (String[] row : bill) {
			csv.append("A").append(code).append(",T").append(code).append(row[0]).append(',').append(code).append(row[0])
					.append(",goods,2026-12-17 10:00:00,buyer,").append(row[1]).append(",0.00\n");
		}
		// the admin page's upload: the host saves the file into the bill folder, then calls the interceptor
		String boundary = "----bill" + code;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (String[] field : new String[][] { { "class", AlipayAccountService.class.getName() },
				{ "savepathkey", "bill.alipay.file.path" } }) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"20880000_" + today
				+ "_账务明细.csv\"\r\nContent-Type: text/csv\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(csv.toString().getBytes("GBK"));
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		MockHttpServletRequest request = new MockHttpServletRequest(context.getServletContext(), "POST", "/ShowReport.wx");
		request.addParameter("ACTIONTYPE", "upload"); // in the page's URL: the form's fields are in the body
		request.setContentType("multipart/form-data; boundary=" + boundary);
		request.setContent(body.toByteArray());
		MockHttpServletResponse response = new MockHttpServletResponse();
		WabacusHostServlet host = new WabacusHostServlet();
		host.init(new MockServletConfig(context.getServletContext()));
		host.service(request, response);
		String answer = response.getContentAsString(StandardCharsets.UTF_8);

		assertTrue(answer, answer.contains("对账成功"));
		assertEquals(5, count("E_PAY_BILL_INFO", "OUT_TRADE_NO LIKE ? AND PAY_PLATFORM = 'EPA101'", code + "%"));
		assertEquals(null, diffCode("1"));
		assertEquals("0005", diffCode("2")); // amounts differ
		assertEquals("0001", diffCode("3")); // paid in the bill, not here
		assertEquals("0002", diffCode("4")); // paid here, not in the bill
		assertEquals("0003", diffCode("5")); // no such order here
		assertEquals("0001", diffCode("6")); // paid in the bill, failed here
		String serial = first("SELECT ACCOUNT_SERAIL_NO FROM E_PAY_DIFF_DETAIL WHERE OUT_TRADE_NO = ?", code + "3");
		assertEquals(1, count("E_PAY_ACCOUNT_INFO", "ACCOUNT_SERAIL_NO = ? AND HANDLE_STATUS = '0' AND BILL_PAY_NUM >= 5", serial));
		assertEquals(1, count("E_PAY_ACCOUNT_INFO", "ACCOUNT_SERAIL_NO = ? AND DIFF_NUM = (SELECT COUNT(*) FROM E_PAY_DIFF_DETAIL WHERE ACCOUNT_SERAIL_NO = ?)",
				serial, serial));

		// balancing the 0001 difference marks the local pay order paid
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("DIFF_CODE", "0001");
		params.put("OUT_TRADE_NO", code + "3");
		params.put("ACCOUNT_SERAIL_NO", serial);
		RDPUtil.execBaseBizService("balanceAccountBizService", params);
		assertEquals("EPA602", first("SELECT PAY_ORDER_STATUS FROM E_PAY_ORDER WHERE OUT_TRADE_NO = ?", code + "3"));
	}

	@Test
	public void unionBillOfTheDayIsFetchedFromTheGatewayAndHoldsNoTrades() {
		pay(server("U", "EPA102", "ECI1WEB", "777290058110097", "RSA", "", ""), "1", null); // a UnionPay payment sets up its SDK (see the service's message)
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("billDate", "2026-12-17");
		// a bill that could not be fetched answers "没有银联对账信息…", an unsigned one "no merchant"; only a fetched, checked one this
		assertEquals("没有需要对账的数据。", RDPUtil.execBaseBizService("unionAccountService", params).get("msg"));
	}
}
