/*
 * Runs customerService's methods as the biz-service front door would, by method name with
 * COOKIE_VALUE naming the session, against customers created per test under a random number
 * prefix. The tests cover login paths, refusals, keeping sessions apart, and profile, password,
 * session value, address and location handling. A session's customer lives in ECCustomerBean's
 * cache under its cookie, which several tests read directly. The @After step deletes the addresses
 * of customers whose number starts with no, then those customers.
 */
package com.sylanix.ecservice.customer.service;

import static com.sylanix.ecservice.common.TestParams.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.sylanix.ecservice.common.ECContext;
import com.sylanix.ecservice.common.SignIn;
import com.sylanix.ecservice.common.TestDb;
import com.sylanix.ecservice.common.base.ECCustomerBean;
import com.sylanix.ecservice.common.entity.CustomerInfo;
import com.sylanix.ecservice.common.entity.TemplateEnvBean;
import com.sylanix.rdp.common.exception.RDPRuntimeException;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

import freemarker.core.Environment;
import freemarker.template.Template;

/** customerService's jobs as the biz-service front door calls them (bean, method, params with COOKIE_VALUE). */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class CustomerServiceTest {
	/**
	 * Every customer number made here starts with this, which is how removeRows finds them.
	 */
	private final String no = "t" + StringUtil.getUuid32().substring(0, 12);
	private final String cookie = StringUtil.getUuid32();

	@After
	public void removeRows() {
		TestDb.update("DELETE FROM E_CUSTOMER_ADDRESS WHERE CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM E_CUSTOMER_INFO WHERE CUSTOMER_NO LIKE ?)", no + "%");
		SignIn.remove(no);
	}

	/**
	 * Static so refused can use it; keyValues are alternating keys and values that become the
	 * params map.
	 */
	static Map<String, Object> call(String method, String cookie, Object... keyValues) {
		Map<String, Object> params = params((Object[]) keyValues);
		params.put("COOKIE_VALUE", cookie);
		return RDPUtil.execBaseBizService("customerService", method, params);
	}

	/** a customer numbered no + suffix with the password pw1; its id */
	private String create(String suffix, Object... keyValues) {
		// The number and the password pw1 take the first four slots, and the caller's pairs
		// follow.
		Object[] all = new Object[keyValues.length + 4];
		all[0] = "CUSTOMER_NO";
		all[1] = no + suffix;
		all[2] = "CUSTOMER_PASSWORD";
		all[3] = "pw1";
		System.arraycopy(keyValues, 0, all, 4, keyValues.length);
		return (String) call("createCustomer", cookie, all).get("CUSTOMER_ID");
	}

	private static void refused(String message, String method, String cookie, Object... keyValues) {
		// fail throws an AssertionError, which the catch of RDPRuntimeException does not catch, so
		// a call that succeeds fails the test; the error message must contain the given text.
		try {
			call(method, cookie, keyValues);
			fail(method + " should be refused");
		} catch (RDPRuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test
	public void createdCustomerLogsInByNumberEmailAndPhoneAndOut() {
		String email = no + "@shop.com";
		// Eleven digits: "13" plus the twelve hex characters after "t" read as a number modulo
		// 10^9 and zero-padded, so each run gets its own phone; hex 000000000010 is 16 and gives
		// 13000000016.
		String phone = "13" + String.format("%09d", Long.parseLong(no.substring(1), 16) % 1000000000L);
		String id = create("", "CUSTOMER_EMAIL", email, "CUSTOMER_PHONE", phone, "CUSTOMER_NICKNAME", "Nick");
		// A second create with the same number is refused; before any login the session reports
		// LOGIN_STATUS 0.
		refused("customer is exist", "createCustomer", cookie, "CUSTOMER_NO", no, "CUSTOMER_PASSWORD", "x");
		assertEquals("0", call("getToken", cookie).get("LOGIN_STATUS"));

		String[] logins = { no, email, phone };
		// Each way of logging in reaches the same customer and sets LOGIN_STATUS 1; logout and
		// userExit both clear the session's customer id to an empty string.
		for (int i = 0; i < logins.length; i++) {
			Map<String, Object> login = call("login", cookie, "CUSTOMER_NO", logins[i], "PASSWORD", "pw1");
			assertEquals(id, login.get("CUSTOMER_ID"));
			assertEquals("Nick", login.get("CUSTOMER_NICKNAME"));
			assertEquals("1", call("getToken", cookie).get("LOGIN_STATUS"));
			assertEquals(id, call("getCustomerId", cookie).get("CUSTOMER_ID"));
			call(i == 0 ? "logout" : "userExit", cookie);
			assertEquals("", call("getCustomerId", cookie).get("CUSTOMER_ID"));
		}
		assertEquals(id, call("getCustomerIdByNo", cookie, "CUSTOMER_NO", email, "CUSTOMER_NO_TYPE", "EMAIL").get("CUSTOMER_ID"));
		call("login", cookie, "CUSTOMER_NO", no, "PASSWORD", "pw1");
		// The customer logs in again first; a customer created without a status comes back with
		// ECC101.
		CustomerInfo info = (CustomerInfo) call("getCustomerInfo", cookie, "CUSTOMER_NO", phone, "CUSTOMER_NO_TYPE", "PHONE").get("CUSTOMER_INFO");
		assertEquals(id, info.getCustomerId());
		assertEquals("ECC101", info.getCustomerStatus());
	}

	@Test
	public void loginRefusesWrongPasswordLockedAndUnknownCustomers() {
		create("");
		// The customer created with status ECC103 is the locked one; no refusal leaves a customer
		// on the session.
		create("L", "CUSTOMER_STATUS", "ECC103");
		refused("incorrect password", "login", cookie, "CUSTOMER_NO", no, "PASSWORD", "pw2");
		refused("locked", "login", cookie, "CUSTOMER_NO", no + "L", "PASSWORD", "pw1");
		refused("not exist", "login", cookie, "CUSTOMER_NO", no + "X", "PASSWORD", "pw1");
		assertEquals("", call("getCustomerId", cookie).get("CUSTOMER_ID"));
	}

	@Test
	public void tokenAndUnionIdLogInWithoutPasswordAndRefreshCustomer() {
		String token = no + "T";
		// With CUSTOMER_NO_TYPE TOKEN the number no + "T" serves as the token, so logging in by it
		// needs no password, nor does logging in by the second customer's union id.
		String id = create("T", "CUSTOMER_NO_TYPE", "TOKEN");
		String id2 = create("U", "CUSTOMER_UNIONID", no + "UNION");
		assertEquals(id, call("login", cookie, "CUSTOMER_NO", token, "CUSTOMER_NO_TYPE", "TOKEN").get("CUSTOMER_ID"));
		assertEquals(id2, call("login", cookie, "CUSTOMER_NO", no + "UNION", "CUSTOMER_NO_TYPE", "UNIONID").get("CUSTOMER_ID"));
		TestDb.update("UPDATE E_CUSTOMER_INFO SET CUSTOMER_NICKNAME='Renamed' WHERE CUSTOMER_ID=?", id2);
		// The nickname is changed in the table directly, and refreshCustomer reloads it into the
		// session cache.
		assertEquals(id2, call("refreshCustomer", cookie).get("CUSTOMER_ID"));
		assertEquals("Renamed", ECCustomerBean.getCustomerCache(cookie).getCustomerNickName());
	}

	@Test
	public void bizServiceLoginByIdNeedsThePasswordButRefreshesItsOwnCustomer() {
		String other = create("O");
		String id = create("");
		// With BUSINESS_NO set, a login by customer id without a password is refused and the
		// session stays empty; refreshCustomer with BUSINESS_NO returns the session's own
		// customer.
		refused("Password is null", "login", cookie, "CUSTOMER_NO", other, "CUSTOMER_NO_TYPE", "ID", "BUSINESS_NO", "customerService");
		assertEquals("", call("getCustomerId", cookie).get("CUSTOMER_ID"));
		call("login", cookie, "CUSTOMER_NO", no, "PASSWORD", "pw1", "BUSINESS_NO", "customerService");
		assertEquals(id, call("refreshCustomer", cookie, "BUSINESS_NO", "customerService").get("CUSTOMER_ID"));
	}

	@Test
	public void anotherCustomersRecordSessionAndAddressesStayTheirs() {
		// The other customer logs in on cookie and adds an address; this customer then logs in on
		// the fresh cookie mine.
		String other = create("O");
		call("login", cookie, "CUSTOMER_NO", no + "O", "PASSWORD", "pw1");
		String address = (String) call("insertCustomerAddress", cookie, "CUSTOMER_NAME", "O").get("ADDRESS_ID");
		String id = create("");
		String mine = StringUtil.getUuid32();
		call("login", mine, "CUSTOMER_NO", no, "PASSWORD", "pw1");

		// From mine, the other's record is not returned, refreshCustomer returns the session's own
		// id even when given the other's, and the other's address can be neither deleted nor made
		// default; the other still has its one address.
		assertNull(call("getCustomerInfo", mine, "CUSTOMER_NO", other, "CUSTOMER_NO_TYPE", "ID").get("CUSTOMER_INFO"));
		assertEquals(id, call("refreshCustomer", mine, "CUSTOMER_ID", other).get("CUSTOMER_ID"));
		refused("address id is not exist", "deleteCustomerAddress", mine, "ADDRESS_ID", address);
		refused("address id is not exist", "setDefaultAddress", mine, "ADDRESS_ID", address);
		assertEquals(1, ((List<?>) call("getCustomerAddressList", cookie).get("list")).size());
		// A cookie nobody logged in on gets error "1" from checkPassword.
		assertEquals("1", call("checkPassword", StringUtil.getUuid32(), "OLD_PASSWORD", "pw1").get("error"));
	}

	@Test
	public void profileAndPasswordChangesWithTheCustomerDirective() throws Exception {
		String id = create("");
		call("login", cookie, "CUSTOMER_NO", no, "PASSWORD", "pw1");
		call("updateCustomer", cookie, "CUSTOMER_NICKNAME", "NewNick");

		// Renders the customer directive as a CMS page would for this cookie, showing the updated
		// nickname and a logged-in status.
		Template template = new Template("t", new StringReader("<@customer var=\"c\"/>${c.customerNickName}/${c.loginStatus?c}"), ECContext.getFtlCfg());
		StringWriter out = new StringWriter();
		Environment env = template.createProcessingEnvironment(new HashMap<String, Object>(), out);
		TemplateEnvBean.setEnvironmentBean(env, TemplateEnvBean.createTemplateEnvBean(cookie));
		env.process();
		assertEquals("NewNick/true", out.toString());

		// A wrong old password and a new one equal to the old are refused; after the change pw2
		// passes checkPassword and pw1 gets error "1".
		refused("Incorrent Password", "modifyPassword", cookie, "OLD_PASSWORD", "bad", "NEW_PASSWORD", "pw2");
		refused("same", "modifyPassword", cookie, "OLD_PASSWORD", "pw1", "NEW_PASSWORD", "pw1");
		assertEquals("1", call("modifyPassword", cookie, "OLD_PASSWORD", "pw1", "NEW_PASSWORD", "pw2").get("RESULT"));
		assertNull(call("checkPassword", cookie, "OLD_PASSWORD", "pw2").get("error"));
		assertEquals("1", call("checkPassword", cookie, "OLD_PASSWORD", "pw1").get("error"));

		// an empty password resets it to 888888
		assertEquals(1, call("updateCustomerWithOutSession", null, "CUSTOMER_ID", id).get("RESULT"));
		assertEquals(id, call("login", cookie, "CUSTOMER_NO", no, "PASSWORD", "888888").get("CUSTOMER_ID"));
		// a biz-service request cannot reset it
		refused("no right", "updateCustomerWithOutSession", null, "CUSTOMER_ID", id, "BUSINESS_NO", "customerService");
	}

	@SuppressWarnings("unchecked")
	@Test
	public void sessionListKeepsFiftyNewestFirst() {
		List<String> values = new ArrayList<String>();
		for (int i = 1; i <= 50; i++) {
			values.add("v" + i);
		}
		// Fifty values v1 to v50, then two more: the list stays at fifty, the new ones go to the
		// front in the order given, and v50 is no longer held.
		call("setSessionValues", cookie, "key", "seen", "value", String.join(",", values));
		call("setSessionValues", cookie, "key", "seen", "value", "v51,v7");
		List<String> seen = (List<String>) call("getSessionValues", cookie, "key", "seen").get("seen");
		assertEquals(50, seen.size());
		assertEquals("v51", seen.get(0));
		assertEquals("v7", seen.get(1));
		assertFalse(seen.contains("v50"));

		// Removing v51 leaves v7 at the front; a single value's key reads null once removed.
		call("removeSessionValues", cookie, "key", "seen", "value", "v51");
		assertEquals("v7", ((List<String>) call("getSessionValues", cookie, "key", "seen").get("seen")).get(0));
		call("setSessionValue", cookie, "key", "one", "value", "1");
		assertEquals("1", call("getSessionValue", cookie, "key", "one").get("one"));
		call("removeSessionValues", cookie, "key", "one");
		assertNull(call("getSessionValue", cookie, "key", "one").get("one"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void addressesDefaultAndExtInfo() {
		String id = create("");
		// Adding an address needs a logged-in customer.
		refused("not login", "insertCustomerAddress", cookie, "CUSTOMER_NAME", "A");
		call("login", cookie, "CUSTOMER_NO", no, "PASSWORD", "pw1");
		String a1 = (String) call("insertCustomerAddress", cookie, "CUSTOMER_NAME", "A", "CITY_CODE", "110100").get("ADDRESS_ID");
		String a2 = (String) call("insertCustomerAddress", cookie, "CUSTOMER_NAME", "B", "BIZ_ID", "S1").get("ADDRESS_ID");
		// Making a2 the default updates the cached customer's ext info at once.
		call("setDefaultAddress", cookie, "ADDRESS_ID", a2);
		assertEquals(a2, ECCustomerBean.getCustomerCache(cookie).getExtInfo().get("ADDRESS_ID"));
		call("updateCustomerAddress", cookie, "ADDRESS_ID", a2, "CUSTOMER_NAME", "B2");
		// Ext info is read through the default address, so it shows a2's new name and its BIZ_ID.
		Map<String, Object> ext = call("getCustomerExtInfo", cookie, "CUSTOMER_ID", id);
		assertEquals("B2", ext.get("CUSTOMER_NAME"));
		assertEquals("S1", ext.get("BIZ_ID"));

		// Updating other ext fields keeps ADDRESS_ID on a2.
		call("updateCustomerExtInfo", cookie, "PAY_TYPE", "P1", "INVOICE_TITLE", "Co");
		ext = call("getCustomerExtInfo", cookie, "CUSTOMER_ID", id);
		assertEquals("P1", ext.get("PAY_TYPE"));
		assertEquals(a2, ext.get("ADDRESS_ID"));

		// deleting the default address makes the other one the default
		call("deleteCustomerAddress", cookie, "ADDRESS_ID", a2);
		// The remaining a1 is marked IS_DEFAULT 'D00002' and becomes the ext info's ADDRESS_ID.
		List<Map<String, String>> list = (List<Map<String, String>>) call("getCustomerAddressList", cookie).get("list");
		assertEquals(1, list.size());
		assertEquals("D00002", list.get(0).get("IS_DEFAULT"));
		assertEquals(a1, call("getCustomerExtInfo", cookie, "CUSTOMER_ID", id).get("ADDRESS_ID"));
	}

	@Test
	public void locationCaptchaAndLoginNumberChecks() {
		String id = create("");
		call("login", cookie, "CUSTOMER_NO", no, "PASSWORD", "pw1");
		// Location 110105 in province 110000 puts the session's customer in service area BJ01 and
		// is saved on the customer row.
		call("setLocation", cookie, "LOCATION_CODE", "110105", "LOCATION_NAME", "Chaoyang", "PROVINCE_CODE", "110000");
		assertEquals("BJ01", ECCustomerBean.getCustomerCache(cookie).getServiceAreaId());
		assertEquals("110105", RDPUtil.queryData("SELECT LOCATION_CODE FROM E_CUSTOMER_INFO WHERE CUSTOMER_ID=?", id).get(0).get("LOCATION_CODE"));

		// The captcha is stored under the cookie plus _RANDONCODEKEY; the check accepts AB12 for
		// the stored ab12 but refuses a different code.
		ECCustomerBean.saveCache(cookie + "_RANDONCODEKEY", "ab12");
		assertEquals("1", call("checkCaptcha", cookie, "CAPTCHA", "AB12").get("RESULT"));
		refused("Captcha is error", "checkCaptcha", cookie, "CAPTCHA", "ab13");

		// An existing number is refused, and an unused one returns RESULT 1.
		refused("Customer have Exist", "checkLoginNo", cookie, "CUSTOMER_NO", no);
		assertEquals("1", call("checkLoginNo", cookie, "CUSTOMER_NO", no + "new").get("RESULT"));
	}
}
