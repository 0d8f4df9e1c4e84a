package com.sylanix.ecservice.sns.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import com.sun.net.httpserver.HttpServer;
import com.sylanix.ecservice.common.ECSessionFilter;
import com.sylanix.ecservice.common.TestDb;
import com.sylanix.ecservice.common.base.ECCustomerBean;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.standin.SnsProviderStandIn;

/** SNS sign-in through the controllers, with the providers' settings pointed at the stand-in on this machine. */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextHierarchy({ @ContextConfiguration("classpath:spring/applicationContext.xml"), @ContextConfiguration("classpath:spring/dispatcher-servlet.xml") })
public class SNSControllerTest {
	// These settings are redirected; each keeps the path that RDPUtil.getSysConfig reports for it,
	// so requests reach the local server at those same paths.
	private static final String[] SETTINGS = { "sns.qq.authorize.url", "sns.qq.token.url", "sns.qq.openid.url", "sns.qq.userinfo.url",
			"sns.weibo.authorize.url", "sns.weibo.token.url", "sns.weibo.userinfo.url", "sns.weibo.tokeninfo.url", "sns.weibo.provinces.url", "sns.wechat.authorize.url",
			"sns.wechat.token.url", "sns.wechat.userinfo.url" };
	private static HttpServer standIn;

	@Autowired
	private WebApplicationContext wac;
	private MockMvc mvc;
	private final String tag = "s" + StringUtil.getUuid32().substring(0, 8);
	private final List<String> customerIds = new ArrayList<String>();

	@BeforeClass
	public static void pointSettingsAtStandIn() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from getAddress.
		standIn = SnsProviderStandIn.start(0);
		String base = "http://127.0.0.1:" + standIn.getAddress().getPort();
		for (String key : SETTINGS) {
			// A property of the same name is set to base plus the configured path, e.g. a QQ
			// authorize URL with path /oauth2.0/authorize becomes base + "/oauth2.0/authorize".
			System.setProperty(key, base + URI.create(RDPUtil.getSysConfig(key)).getPath());
		}
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.stop(0);
		for (String key : SETTINGS) {
			System.clearProperty(key);
		}
	}

	@Before
	public void rows() {
		// MockMvc is rebuilt for each test with ECSessionFilter in front of the dispatcher.
		mvc = MockMvcBuilders.webAppContextSetup(wac).addFilters(new ECSessionFilter()).build();
		// Each entry holds the SNS_NO suffix, name, SNS_TYPE and CLIENT_TYPE; rows get ids tag+1
		// to tag+3, and SNS_NO tag+WB/QQ/WX is the URL prefix the tests request.
		String[][] sns = { { "WB", "Weibo", "ECC901", "ECI1WEB" }, { "QQ", "QQ", "ECC902", "ECI1WEB" }, { "WX", "WeChat", "ECC903", "ECI1WX" } };
		for (int i = 1; i <= 3; i++) {
			String[] s = sns[i - 1];
			TestDb.update("INSERT INTO E_SNS_LOGIN (SNS_ID, SNS_NO, SNS_NAME, SNS_TYPE, SNS_APPID, SNS_SECRECT, SNS_RETURN_URL, CLIENT_TYPE) VALUES"
					+ " (?,?,?,?,?,'k','http://localhost/shop/cms/login.htm',?)", tag + i, tag + s[0], s[1], s[2], "a" + tag + i, s[3]);
		}
		TestDb.update("INSERT INTO E_SNS_SHARE (SNS_SHARE_ID, SNS_NAME, SNS_TYPE, SHARE_URL) VALUES (?,'Weibo','ECC901','http://share/?u={URL}')", tag);
		// The caches are flushed after the inserts, so the lookups read the new rows.
		ECCustomerBean.deleteCache("E_SNS_LOGIN_");
		ECCustomerBean.deleteCache("E_SNS_SHARE_");
	}

	@After
	public void removeRows() {
		TestDb.update("DELETE FROM E_SNS_LOGIN WHERE SNS_ID LIKE ?", tag + "%");
		TestDb.update("DELETE FROM E_SNS_SHARE WHERE SNS_SHARE_ID=?", tag);
		// Customers created by sign-in are deleted from both customer tables, using the ids signIn
		// collected.
		for (String id : customerIds) {
			TestDb.update("DELETE FROM E_CUSTOMER_EXTINFO WHERE CUSTOMER_ID=?", id);
			TestDb.update("DELETE FROM E_CUSTOMER_INFO WHERE CUSTOMER_ID=?", id);
		}
		ECCustomerBean.deleteCache("E_SNS_LOGIN_");
		ECCustomerBean.deleteCache("E_SNS_SHARE_");
	}

	/** SNS-Login, the provider's authorize page, then SNS-LoginReturn; the return's redirect */
	private String signIn(String snsNo, String cookie, String providerPath, String factUrl) throws Exception {
		// The login page is requested with the cookie as session id; it must answer 302 to the
		// provider path and carry the cookie as state, which later ties the return to this
		// session.
		MockHttpServletResponse login = mvc.perform(get("/" + snsNo + "/SNS-Login.htm").cookie(new Cookie("__RDPECCMS_sessionId", cookie))).andReturn().getResponse();
		assertEquals(302, login.getStatus());
		assertTrue(login.getRedirectedUrl(), login.getRedirectedUrl().contains(providerPath + "?"));
		assertTrue(login.getRedirectedUrl().contains("state=" + cookie));

		// The authorize URL is fetched over real HTTP without following redirects, so the Location
		// header that points back at SNS-LoginReturn can be read.
		HttpURLConnection authorize = (HttpURLConnection) new URL(login.getRedirectedUrl()).openConnection();
		authorize.setInstanceFollowRedirects(false);
		URI back = URI.create(authorize.getHeaderField("Location"));
		assertEquals("/" + snsNo + "/SNS-LoginReturn.htm", back.getPath());
		// When factUrl is given, it is URL-encoded and appended to the returned query; the WeChat
		// case then expects the return to redirect to it instead of the configured return URL.
		String query = back.getQuery() + (factUrl == null ? "" : "&factUrl=" + java.net.URLEncoder.encode(factUrl, "UTF-8"));
		MockHttpServletResponse ret = mvc.perform(get(URI.create(back.getPath() + "?" + query))).andReturn().getResponse();
		// Success means the cookie's cached customer now has a non-empty id, which is kept for
		// cleanup.
		String customerId = ECCustomerBean.getCustomerCache(cookie).getCustomerId();
		assertTrue(StringUtil.isNotEmpty(customerId));
		customerIds.add(customerId);
		return ret.getRedirectedUrl();
	}

	private Map<String, String> customer(String cookie) {
		// get(0) throws if no customer row matches the cookie's cached id, which fails the test.
		return RDPUtil.queryData("SELECT * FROM E_CUSTOMER_INFO WHERE CUSTOMER_ID=?", ECCustomerBean.getCustomerCache(cookie).getCustomerId()).get(0);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void qqWeiboAndWeChatSignInCreateTheCustomerAndLogTheSessionIn() throws Exception {
		String cookie = StringUtil.getUuid32();
		assertEquals("http://localhost/shop/cms/login.htm", signIn(tag + "QQ", cookie, "/oauth2.0/authorize", null));
		Map<String, String> qq = customer(cookie);
		// These values are what the service stored from the local server's QQ responses.
		assertTrue(qq.get("CUSTOMER_TOKEN").startsWith("QQ"));
		assertTrue(qq.get("CUSTOMER_NICKNAME").startsWith("QQ用户"));
		assertEquals("110000", qq.get("PROVINCE_CODE"));

		cookie = StringUtil.getUuid32();
		signIn(tag + "WB", cookie, "/oauth2/authorize", null);
		Map<String, String> weibo = customer(cookie);
		assertTrue(weibo.get("CUSTOMER_NO").startsWith("WB"));
		assertEquals("D00402", weibo.get("CUSTOMER_SEX"));
		assertEquals("110100", weibo.get("CITY_CODE"));

		cookie = StringUtil.getUuid32();
		assertEquals("http://localhost/x.htm?a=1&b=2", signIn(tag + "WX", cookie, "/connect/qrconnect", "http://localhost/x.htm?a=1&b=2"));
		Map<String, String> weChat = customer(cookie);
		assertTrue(weChat.get("CUSTOMER_UNIONID").startsWith("UN"));
		assertEquals("440100", weChat.get("CITY_CODE"));

		// a second sign-in with the same provider user finds the customer
		String again = StringUtil.getUuid32();
		// The WeChat token without its first two characters is reused as the code, and a return
		// with a fresh state must resolve to the same customer.
		String code = weChat.get("CUSTOMER_TOKEN").substring(2);
		mvc.perform(get("/" + tag + "WX/SNS-LoginReturn.htm?code=" + code + "&state=" + again));
		assertEquals(weChat.get("CUSTOMER_ID"), ECCustomerBean.getCustomerCache(again).getCustomerId());
		assertNotEquals(qq.get("CUSTOMER_ID"), weibo.get("CUSTOMER_ID"));

		Map<String, Object> params = new HashMap<String, Object>();
		// Every row that getSNSList returns with empty params must have CLIENT_TYPE ECI1WEB, and
		// the QQ row's linkURL is built from its SNS_NO.
		List<Map<String, String>> web = (List<Map<String, String>>) RDPUtil.execBaseBizService("SNSBizService", "getSNSList", params).get("valueList");
		Map<String, String> qqRow = null;
		for (Map<String, String> row : web) {
			assertEquals("ECI1WEB", row.get("CLIENT_TYPE"));
			if ((tag + "QQ").equals(row.get("SNS_NO"))) {
				qqRow = row;
			}
		}
		assertEquals("http://localhost/shop/cms/" + tag + "QQ/SNS-Login.htm", qqRow.get("linkURL"));
		List<Map<String, String>> shares = (List<Map<String, String>>) RDPUtil.execBaseBizService("SNSBizService", "getSNSShareList", params).get("valueList");
		boolean found = false;
		for (Map<String, String> share : shares) {
			// The share list may hold other rows; the test only needs its own tag among them.
			found |= tag.equals(share.get("SNS_SHARE_ID"));
		}
		assertTrue(found);
	}

	@Test
	public void aReturnWithAUidLogsInOnlyWhenTheProviderGivesThatUidForItsAccessToken() throws Exception {
		// For each provider, after a normal sign-in, a return with the customer's uid and token
		// T+tag must log nothing in, while T plus the uid without its two-character prefix must
		// log in that same customer.
		String[][] providers = { { "QQ", "/oauth2.0/authorize" }, { "WB", "/oauth2/authorize" }, { "WX", "/connect/qrconnect" } };
		for (String[] provider : providers) {
			String cookie = StringUtil.getUuid32();
			signIn(tag + provider[0], cookie, provider[1], null);
			Map<String, String> customer = customer(cookie);
			String uid = customer.get("CUSTOMER_TOKEN");
			String again = StringUtil.getUuid32();
			mvc.perform(get("/" + tag + provider[0] + "/SNS-LoginReturn.htm?uid=" + uid + "&accessToken=T" + tag + "&state=" + again));
			assertTrue(StringUtil.isEmpty(ECCustomerBean.getCustomerCache(again).getCustomerId()));
			mvc.perform(get("/" + tag + provider[0] + "/SNS-LoginReturn.htm?uid=" + uid + "&accessToken=T" + uid.substring(2) + "&state=" + again));
			assertEquals(customer.get("CUSTOMER_ID"), ECCustomerBean.getCustomerCache(again).getCustomerId());
		}
	}
}
