/*
 * Drives WeChatBizService.visitByCode against a local HTTP server from SnsProviderStandIn, which
 * answers the token exchange for a sign-in code. The class-level hooks start that server and point
 * the sns.wechat.token.url setting at it, then restore the setting. Each test inserts an account
 * row, and its E_WECHAT_INFO and E_WECHAT_VISIT rows are removed afterwards.
 */
package com.sylanix.ecservice.wechat.service;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.sun.net.httpserver.HttpServer;
import com.sylanix.ecservice.common.TestDb;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.standin.SnsProviderStandIn;

/** Visits from a WeChat sign-in code, against the sign-in stand-in on this machine. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class WeChatBizServiceTest {
	private static HttpServer standIn;
	private static String shippedUrl;

	private final String code = StringUtil.getUuid32().substring(0, 10);

	@BeforeClass
	public static void startStandIn() throws Exception {
		// The port the server bound is read from getAddress below, so the URL follows whatever
		// port it got.
		standIn = SnsProviderStandIn.start(0);
		// Kept so stopStandIn can put the setting back, or clear it when it was unset, and later
		// tests see the configured URL.
		shippedUrl = System.getProperty("sns.wechat.token.url");
		System.setProperty("sns.wechat.token.url", "http://127.0.0.1:" + standIn.getAddress().getPort() + "/sns/oauth2/access_token");
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.stop(0);
		if (shippedUrl == null) {
			System.clearProperty("sns.wechat.token.url");
		} else {
			System.setProperty("sns.wechat.token.url", shippedUrl);
		}
	}

	@After
	public void removeRows() {
		TestDb.update("DELETE FROM E_WECHAT_INFO WHERE WECHAT_ID LIKE ?", "W" + code + "%");
		TestDb.update("DELETE FROM E_WECHAT_VISIT WHERE WECHAT_ID LIKE ?", "W" + code + "%");
	}

	private void visit(String wechatId, String signInCode) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("WECHAT_ID", wechatId);
		params.put("COOKIE_VALUE", "K" + code);
		params.put("code", signInCode);
		RDPUtil.execBaseBizService("WeChatBizService", "visitByCode", params);
	}

	/** The code is exchanged for the visitor's openid, recorded with the session; an unknown account records nothing. */
	@Test
	public void visitRecordsOpenidOfCode() {
		TestDb.update("INSERT INTO E_WECHAT_INFO (WECHAT_ID, WECHAT_APPID, WECHAT_SECRET) VALUES (?,'app','secret')", "W" + code);
		visit("W" + code, "c" + code);
		// No E_WECHAT_INFO row exists for W+code+x, yet the LIKE query still covers it, so the
		// count of one shows this visit recorded nothing.
		visit("W" + code + "x", "d" + code);

		List<Map<String, String>> visits = RDPUtil.queryData("SELECT * FROM E_WECHAT_VISIT WHERE WECHAT_ID LIKE ?", "W" + code + "%");
		assertEquals(1, visits.size());
		// The openid expected is WX followed by the sign-in code, as the local server answers for
		// it.
		assertEquals("WXc" + code, visits.get(0).get("WECHAT_OPENID"));
		assertEquals("K" + code, visits.get(0).get("COOKIE_VALUE"));
	}
}
