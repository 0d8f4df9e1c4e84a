/*
 * Posts parameters to a freshly initialised WabacusHostServlet, as a browser would post to
 * ShowReport.wx, and checks the text it writes back. One test reads the JSON options of a select
 * box class; the other runs a cache-clearing update class on one row.
 */
package com.wabacus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.sylanix.rdp.common.context.RDPContext;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.memcached.CacheClient;

/** The admin plug-in classes called through the report host ShowReport.wx as their pages call them. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class ShowReportTest {
	private final String code = StringUtil.getUuid32().substring(0, 10);

	/**
	 * Takes name/value pairs in order, so params must have even length; an odd count ends in an
	 * out-of-bounds index at params[i + 1].
	 */
	public static MockHttpServletResponse call(String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/ShowReport.wx");
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		WabacusHostServlet host = new WabacusHostServlet();
		host.init(new MockServletConfig());
		MockHttpServletResponse response = new MockHttpServletResponse();
		host.service(request, response);
		return response;
	}

	@Test
	public void selectBoxListsTheGivenArticleTypes() throws Exception {
		// ARTICLE_TYPES is split on the full-width comma, and each type becomes its own label and
		// value.
		assertEquals("[{\"label\":\"新闻\",\"value\":\"新闻\"},{\"label\":\"公告\",\"value\":\"公告\"}]",
				call("ACTIONTYPE", "selectBox", "class", "com.sylanix.ec.cms.biz.ArticleTypeSelectBox", "ARTICLE_TYPES", "新闻，公告")
						.getContentAsString());
	}

	@Test
	public void updateClearsTheRowsCacheWithTheHostsNowTime() throws Exception {
		CacheClient cache = (CacheClient) RDPContext.getContext().getBean("cacheClient");
		// The key joins bizType NAV with the row's WEB_ID and NAV_NO values, the same names the
		// params JSON below points at.
		String key = "NAV_w" + code + "n" + code;
		cache.save(key, "x");
		assertEquals("ok", call("ACTIONTYPE", "update", "class", "com.sylanix.ec.cms.biz.ClearCache",
				"rows", "[{\"WEB_ID\":\"w" + code + "\",\"NAV_NO\":\"n" + code + "\"}]",
				"params", "{\"bizType\":\"NAV\",\"webIdKey\":\"WEB_ID\",\"bizNoKey\":\"NAV_NO\"}").getContentAsString());
		// Saving first and expecting null here shows the update removed the key built from that
		// row.
		assertNull(cache.get(key));
	}
}
