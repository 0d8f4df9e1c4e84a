/*
 * Renders one store's page through the site's MVC stack, reached by store number and by StoreView
 * with the store id, and checks both give the same text.
 */
package com.sylanix.ecservice.store;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import org.junit.After;
import org.junit.Test;

import com.sylanix.ecservice.cms.CMSTestBase;

/** A store's page by its number and by StoreView, its template rendered with the store and the site. */
public class StorePageTest extends CMSTestBase {
	@After
	public void removeStore() {
		jdbc.update("DELETE FROM E_STORE_INFO WHERE STORE_ID = ?", "S" + code);
	}

	@Test
	public void storePageShowsTheStoreInItsTemplate() throws Exception {
		makeSite("");
		template("S", "${WEB_NAME}|${STORE_NAME}|${CITY_NAME}|${STORE_DESC}");
		// STORE_TEMPLATE_ID code + "S" ties the store to the template written above; CITY_CODE
		// 110100 comes out as 北京市 and STORE_DESC is written without escaping.
		jdbc.update("INSERT INTO E_STORE_INFO (STORE_ID, STORE_NO, STORE_NAME, CITY_CODE, STORE_DESC, STORE_TEMPLATE_ID, STORE_STATUS) VALUES (?,?,'Tea house','110100','<p>teas</p>',?,'ECS411')",
				"S" + code, "n" + code, code + "S");
		String page = "Site" + code + "|Tea house|北京市|<p>teas</p>";
		assertEquals(page, mvc.perform(get("/" + code + "/store/n" + code + ".htm").cookie(cookie)).andReturn().getResponse().getContentAsString());
		assertEquals(page, mvc.perform(get("/" + code + "/StoreView.htm").param("nid", "S" + code).cookie(cookie)).andReturn().getResponse().getContentAsString());
	}
}
