package com.wabacus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.sylanix.rdp.common.context.RDPContext;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.memcached.CacheClient;

/** The admin plug-in classes called through the report host ShowReport.wx as their pages call them. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class ShowReportTest {
	private final String code = StringUtil.getUuid32().substring(0, 10);

	private static MockHttpServletRequest post(String... params) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/ShowReport.wx");
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		return request;
	}

	private static MockHttpServletResponse call(MockHttpServletRequest request) throws Exception {
		WabacusHostServlet host = new WabacusHostServlet();
		host.init(new MockServletConfig());
		MockHttpServletResponse response = new MockHttpServletResponse();
		host.service(request, response);
		return response;
	}

	@Test
	public void selectBoxListsTheGivenArticleTypesElseTheDefaults() throws Exception {
		String selectBox = "com.sylanix.ec.cms.biz.ArticleTypeSelectBox";
		assertEquals("[{\"label\":\"新闻\",\"value\":\"新闻\"},{\"label\":\"公告\",\"value\":\"公告\"}]",
				call(post("ACTIONTYPE", "selectBox", "class", selectBox, "ARTICLE_TYPES", "新闻，公告")).getContentAsString());
		assertEquals("[{\"label\":\"默认\",\"value\":\"默认\"},{\"label\":\"微站登录\",\"value\":\"微站登录\"}]",
				call(post("ACTIONTYPE", "selectBox", "class", selectBox)).getContentAsString());
	}

	@Test
	public void dataSetListsTheFolderDirectoriesFirst() throws Exception {
		File folder = Files.createTempDirectory("rfd").toFile();
		new File(folder, "a.txt").createNewFile();
		new File(folder, "sub").mkdir();
		try {
			String json = call(post("ACTIONTYPE", "dataSet", "class", "com.sylanix.ec.cms.controller.ResourceFileDataSet",
					"FILE_PATH", folder.getPath())).getContentAsString();
			assertTrue(json, json.matches("\\{\"recordcount\":0,\"rows\":\\[.*\"FILE_NAME\":\"\\.\\.\".*\"FILE_NAME\":\"sub\".*"
					+ "\"FILE_NAME\":\"a.txt\".*\\]\\}"));
		} finally {
			new File(folder, "a.txt").delete();
			new File(folder, "sub").delete();
			folder.delete();
		}
	}

	@Test
	public void updateClearsTheRowsCacheWithTheHostsNowTime() throws Exception {
		CacheClient cache = (CacheClient) RDPContext.getContext().getBean("cacheClient");
		String key = "NAV_w" + code + "n" + code;
		cache.save(key, "x");
		cache.save(key + "_UPDATE_TIME", "x");
		MockHttpServletResponse response = call(post("ACTIONTYPE", "update", "class", "com.sylanix.ec.cms.biz.ClearCache",
				"rows", "[{\"WEB_ID\":\"w" + code + "\",\"NAV_NO\":\"n" + code + "\"}]",
				"params", "{\"bizType\":\"NAV\",\"webIdKey\":\"WEB_ID\",\"bizNoKey\":\"NAV_NO\"}"));
		assertEquals("ok", response.getContentAsString());
		assertNull(cache.get(key));
		assertNull(cache.get(key + "_UPDATE_TIME"));
	}

	@Test
	public void serverActionAnswersTheActionsText() throws Exception {
		assertEquals("{\"method\":\"none\"}", call(post("ACTIONTYPE", "invokeServerAction", "class",
				"com.sylanix.ec.postsale.biz.PostSaleControl", "rows", "[{\"METHOD\":\"none\"}]")).getContentAsString());
	}

	@Test
	public void uploadSavesTheFileThenTheInterceptorRejectsASummaryBill() throws Exception {
		String name = code + "_20240101_账务明细(汇总).csv";
		String body = "--b\r\nContent-Disposition: form-data; name=\"class\"\r\n\r\n"
				+ "com.sylanix.ecservice.pay.account.service.AlipayAccountService\r\n"
				+ "--b\r\nContent-Disposition: form-data; name=\"savepathkey\"\r\n\r\nbill.alipay.file.path\r\n"
				+ "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n\r\nx\r\n--b--\r\n";
		MockHttpServletRequest request = post("ACTIONTYPE", "upload");
		request.setContentType("multipart/form-data; boundary=b");
		request.setCharacterEncoding("UTF-8");
		request.setContent(body.getBytes(StandardCharsets.UTF_8));
		File saved = new File(RDPUtil.getSysConfig("bill.alipay.file.path"), name);
		try {
			assertTrue(call(request).getContentAsString().contains("请传明细文件，非汇总文件。"));
			assertTrue(saved.isFile());
		} finally {
			saved.delete();
		}
	}

	@Test
	public void aPageLinkOrAClassOfAnotherKindIsRefused() throws Exception {
		assertEquals(400, call(post("PAGEID", "orderConfirmEdit", "ORDER_ID", code)).getStatus());
		assertEquals(400, call(post("ACTIONTYPE", "update", "class", "com.sylanix.ec.cms.biz.ArticleTypeSelectBox")).getStatus());
	}
}
