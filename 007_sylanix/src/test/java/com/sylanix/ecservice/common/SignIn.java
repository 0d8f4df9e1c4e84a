package com.sylanix.ecservice.common;

import static com.sylanix.ecservice.common.TestParams.params;

import java.util.Map;

import com.sylanix.rdp.common.service.RDPUtil;

/** Signs a test's visitor in the way the program does: customerService createCustomer, login, setLocation. */
public class SignIn {
	/** A new customer numbered customerNo, signed in under the cookie in the service area (null: none); its CUSTOMER_ID. */
	public static String customer(String cookie, String customerNo, String serviceAreaId) {
		String id = (String) call("createCustomer", cookie, "CUSTOMER_NO", customerNo, "CUSTOMER_PASSWORD", "pw",
				"CUSTOMER_NICKNAME", "nick").get("CUSTOMER_ID");
		login(cookie, customerNo);
		if (serviceAreaId != null) {
			call("setLocation", cookie, "SERVICE_AREA_ID", serviceAreaId);
		}
		return id;
	}

	/** Signs the customer of SignIn.customer in again, under another cookie. */
	public static void login(String cookie, String customerNo) {
		call("login", cookie, "CUSTOMER_NO", customerNo, "PASSWORD", "pw");
	}

	/** Removes the customers whose number starts with the prefix. */
	public static void remove(String customerNoPrefix) {
		String ids = "SELECT CUSTOMER_ID FROM E_CUSTOMER_INFO WHERE CUSTOMER_NO LIKE ?";
		TestDb.update("DELETE FROM E_CUSTOMER_EXTINFO WHERE CUSTOMER_ID IN (" + ids + ")", customerNoPrefix + "%");
		TestDb.update("DELETE FROM E_CUSTOMER_INFO WHERE CUSTOMER_NO LIKE ?", customerNoPrefix + "%");
	}

	private static Map<String, Object> call(String method, String cookie, String... keyValues) {
		Map<String, Object> params = params((Object[]) keyValues);
		params.put("COOKIE_VALUE", cookie);
		return RDPUtil.execBaseBizService("customerService", method, params);
	}
}
