/*
 * Exercises the CMS admin side: the menu and tree views, copying an article, dropping caches with
 * a reindex, syncing a template from the classpath, the resource-file steps, two report plug-ins
 * called directly, and building a link URL. Controllers are driven through MockMvc, while the
 * plug-ins and the data set are created with new and fed a MockHttpServletRequest wrapped in a
 * ReportRequest. Beans such as the cache client come from the Spring context. Files on disk and
 * some rows are removed in finally blocks.
 */
package com.sylanix.ecservice.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockMultipartFile;

import com.sylanix.ec.cms.biz.ArticleTypeSelectBox;
import com.sylanix.ec.cms.biz.ClearCache;
import com.sylanix.ec.cms.biz.UpdateCache;
import com.sylanix.ec.cms.controller.ResourceFileDataSet;
import com.sylanix.ecservice.common.service.BaseDataService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.memcached.CacheClient;
import com.wabacus.system.ReportRequest;

/** Jobs 10-12: CMS management, resource files and the admin plug-ins; the link URL of a host with {model}. */
public class CMSManageTest extends CMSTestBase {

	private CacheClient cache() {
		// Looks the cache bean up in the application context on every call.
		return (CacheClient) context.getBean("cacheClient");
	}

	@Test
	public void menuAndLeftTreeShowTheirViewsWithTheSites() throws Exception {
		makeSite("");
		// The menu page only forwards to its JSP.
		mvc.perform(get("/cms/CMSMenuFunc.htm")).andExpect(forwardedUrl("/WEB-INF/jsp/ec/cms/CMSMenuFunc.jsp"));
		// The left tree forwards as well and puts the site list into the model as a JSON string
		// under webs.
		String webs = (String) mvc.perform(get("/cms/CMSLeftTree.htm")).andExpect(forwardedUrl("/WEB-INF/jsp/ec/cms/CMSLeftTree.jsp"))
				.andReturn().getModelAndView().getModel().get("webs");
		// Each site appears as an object with just WEB_ID and WEB_NAME, in that key order.
		assertTrue(webs, webs.contains("{\"WEB_ID\":\"W" + code + "\",\"WEB_NAME\":\"Site" + code + "\"}"));
	}

	@Test
	public void copyArticleTakesNextNumberFilesAndExtValues() throws Exception {
		makeSite("");
		// The file-use row ties F<code> to the article that is about to be copied.
		fileRows("F" + code, "A" + code);
		// Read before copying, since the copy should take the highest article number plus one.
		int next = jdbc.queryForObject("SELECT MAX(ARTICLE_NUM)+1 FROM E_CMS_ARTICLE", Integer.class);
		// copyArticle answers the text 1 when it succeeds.
		assertEquals("1", mvc.perform(post("/cms/copyArticle.htm").param("articleId", "A" + code).param("articleTitle", "Copy"))
				.andReturn().getResponse().getContentAsString());
		// queryForMap needs exactly one row, so the navigation must hold only the original and its
		// copy.
		Map<String, Object> copy = jdbc.queryForMap("SELECT * FROM E_CMS_ARTICLE WHERE NAV_ID=? AND ARTICLE_ID<>?", "N" + code, "A" + code);
		String copyId = (String) copy.get("ARTICLE_ID");
		try {
			assertEquals(next, copy.get("ARTICLE_NUM"));
			// The given title gets the suffix _复制.
			assertEquals("Copy_复制", copy.get("ARTICLE_TITLE"));
			assertEquals("D00501", copy.get("IS_PUBLISH"));
			// The file link and the extended value both move to the new article id.
			assertEquals("F" + code, jdbc.queryForObject("SELECT FILE_ID FROM R_COM_FILEUSE_INFO WHERE BIZ_ID=?", String.class, copyId));
			assertEquals("{\"color\":\"red\"}", jdbc.queryForObject("SELECT EXT_COLVALUE FROM R_SYS_EXVALUE WHERE BIZ_ID=?", String.class, copyId));
		} finally {
			// Drops the copy's extended value rows even when an assert fails.
			jdbc.update("DELETE FROM R_SYS_EXVALUE WHERE BIZ_ID=?", copyId);
		}
	}

	@Test
	public void updateCacheDropsCachesAndRefreshesNamedIndex() throws Exception {
		// The template lists the titles of the navigation's articles, each followed by a comma.
		makeSite("<#list valueList as a>${a.ARTICLE_TITLE},</#list>");
		// Three cache keys: the plain id, the id with web and business suffix, and the business
		// data update time set to an old value.
		cache().save("X" + code, "v");
		cache().save("X" + code + "_W" + code + "B", "v");
		cache().save("BIZDATA_UPDATETIME", "2000-01-01 00:00:00");
		String now = StringUtil.getNowTime();
		// A second article, Second, is inserted straight into the table for the named index
		// service to pick up.
		jdbc.update("INSERT INTO E_CMS_ARTICLE(ARTICLE_ID,ARTICLE_NUM,NAV_ID,ARTICLE_TITLE,IS_PUBLISH,UPDATE_TIME) VALUES(?,?,?,'Second','D00502',?)",
				"S" + code, articleNum + 1, "N" + code, now);
		// webIdKey and bizIdKey name the parameters holding the ids, wid giving W<code> and bid
		// giving B; so the second key is X<code>_W<code>B, the delete id, an underscore, the web
		// id and the business id.
		mvc.perform(post("/cms/updateCache.htm").param("deleteCacheId", "X" + code).param("webIdKey", "wid").param("wid", "W" + code)
				.param("bizIdKey", "bid").param("bid", "B").param("indexService", "articleSolrService"));
		assertNull(cache().get("X" + code));
		assertNull(cache().get("X" + code + "_W" + code + "B"));
		// The update time no longer holds the old value.
		assertNotEquals("2000-01-01 00:00:00", cache().get("BIZDATA_UPDATETIME"));
		String page = mvc.perform(get("/" + code + "/cms/home/news/index.htm").cookie(cookie)).andReturn().getResponse().getContentAsString();
		// The navigation page lists both the new article and the site's own one.
		assertTrue(page, page.contains("Second,") && page.contains("Title" + code + ","));
	}

	@Test
	public void syncDataWritesClasspathTemplateToTable() throws Exception {
		// The site's page template starts as old, so a change proves the sync.
		makeSite("old");
		// The file goes under the test classes root, in the template folder, named after the
		// template number.
		File ftl = new File(getClass().getResource("/").toURI().getPath(), "com/sylanix/template/" + code + "H.ftl");
		FileUtils.writeStringToFile(ftl, "synced ${WEB_NAME}", StandardCharsets.UTF_8);
		try {
			// Copies the site's PAGE templates from the classpath into the table.
			mvc.perform(get("/cms/syncData.htm").param("web_id", "W" + code).param("tp_type", "PAGE"));
		} finally {
			// The file is removed even if the request fails.
			ftl.delete();
		}
		// The raw file text is stored unrendered, placeholder included.
		assertEquals("synced ${WEB_NAME}", jdbc.queryForObject("SELECT TP_CONTENT FROM E_CMS_TEMPLATE WHERE TP_NO=?", String.class, code + "H"));
	}

	@Test
	public void resourceFilesAreMadeUnzippedListedDownloadedAndDeleted() throws Exception {
		// The test works inside the configured file folder, under resource and the code.
		String base = RDPUtil.getSysConfig("rdp.file.path") + "/resource/" + code;
		new File(base).mkdirs();
		try {
			// mkdir makes a folder named by dirvalue inside filePath.
			mvc.perform(post("/cms/resource/mkdir.htm").param("filePath", base).param("dirvalue", "css"));
			assertTrue(new File(base, "css").isDirectory());
			byte[] css = "body{}".getBytes(StandardCharsets.UTF_8);
			// A single file is uploaded into css under its own name.
			mvc.perform(multipart("/cms/resource/uploadSingleFile.htm").file(new MockMultipartFile("inputFile", "a.css", "text/css", css))
					.param("pathUrl", base + "/css"));
			// The zip is written straight to disk so that unzip has a file to open.
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(base + "/css/z.zip"))) {
				zip.putNextEntry(new ZipEntry("b.txt"));
				zip.write(css);
			}
			mvc.perform(post("/cms/resource/unzip.htm").param("filePath", base + "/css/z.zip"));
			// The zip's entry is extracted next to the archive.
			assertArrayEquals(css, FileUtils.readFileToByteArray(new File(base, "css/b.txt")));
			// download returns the file's bytes unchanged.
			assertArrayEquals(css, mvc.perform(post("/cms/resource/download.htm").param("filePath", base + "/css/a.css")).andReturn()
					.getResponse().getContentAsByteArray());

			MockHttpServletRequest request = new MockHttpServletRequest();
			// The data set reads its folder and search text from request parameters.
			request.setParameter("FILE_PATH", base);
			request.setParameter("FILE_SEARCH", "b.t");
			List<Map<String, Object>> rows = new ResourceFileDataSet().getDataSet(new ReportRequest(request), null, -1, -1);
			// Searching the resource folder for b.t finds only b.txt, one level down in css, and
			// reports its full path.
			assertEquals(1, rows.size());
			assertEquals(base + "/css/b.txt", rows.get(0).get("FILE_NAME"));

			// Deleting a folder that still holds files removes it together with its contents.
			mvc.perform(post("/cms/resource/delete.htm").param("filePath", base + "/css"));
			assertFalse(new File(base, "css").exists());
		} finally {
			// Removes everything the test left, whether or not it passed.
			FileUtils.deleteQuietly(new File(base));
		}
	}

	@Test
	public void resourceStepsLeaveAFileOutsideTheFileFolderAlone() throws Exception {
		// A file under the system temp folder, apart from the resource folder.
		File other = new File(System.getProperty("java.io.tmpdir"), "other" + code + "/a.txt");
		FileUtils.writeStringToFile(other, "kept", StandardCharsets.UTF_8);
		try {
			// Downloading that path gives an empty body.
			assertEquals(0, mvc.perform(post("/cms/resource/download.htm").param("filePath", other.getPath())).andReturn().getResponse()
					.getContentAsByteArray().length);
			mvc.perform(post("/cms/resource/delete.htm").param("filePath", other.getPath()));
			// Delete leaves the file and its text as they were.
			assertEquals("kept", FileUtils.readFileToString(other, StandardCharsets.UTF_8));
		} finally {
			FileUtils.deleteQuietly(other.getParentFile());
		}
	}

	@Test
	public void adminPluginsGiveArticleTypesAndDropCaches() throws Exception {
		Map<String, String> parents = new HashMap<String, String>();
		// With A and B separated by a full-width comma, the second option is B.
		parents.put("ARTICLE_TYPES", "A，B");
		ArticleTypeSelectBox box = new ArticleTypeSelectBox();
		assertEquals("B", box.getLstSelectBoxOptions(null, parents).get(1).get("value"));
		// Without ARTICLE_TYPES a default list is used; its second label is 微站登录.
		assertEquals("微站登录", box.getLstSelectBoxOptions(null, new HashMap<String, String>()).get(1).get("label"));

		// Two keys to be dropped: the template key for this id and the navigation update-time key
		// for the site.
		cache().save("TEMPLATE_" + code, "v");
		cache().save("NAVIGATE_W" + code + "_UPDATE_TIME", "v");
		Map<String, String> row = new HashMap<String, String>();
		row.put("TP_ID", code);
		row.put("WEB_ID", "W" + code);
		Map<String, String> params = new HashMap<String, String>();
		params.put("deleteCacheId", "TEMPLATE");
		params.put("bizIdKey", "TP_ID");
		params.put("bizType", "NAVIGATE");
		params.put("webIdKey", "WEB_ID");
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setAttribute("NOWTIME", "2026-01-01 00:00:00");
		ReportRequest rrequest = new ReportRequest(request);
		try {
			// UpdateCache runs with the full row, then ClearCache with TP_ID emptied; between them
			// both keys are expected to go.
			new UpdateCache(null).updateData(rrequest, row, params);
			row.put("TP_ID", "");
			new ClearCache(null).updateData(rrequest, row, params);
		} finally {
			// Releases the report request's connection in any outcome.
			rrequest.releaseConnection();
		}
		assertNull(cache().get("TEMPLATE_" + code));
		assertNull(cache().get("NAVIGATE_W" + code + "_UPDATE_TIME"));
	}

	@Test
	public void linkURLOfHostWithModelFlagIsNotPrefixedAgain() {
		BaseDataService baseDataService = (BaseDataService) context.getBean("baseDataService");
		Map<String, String> web = new HashMap<String, String>();
		web.put("WEB_NO", code);
		web.put("WEB_HTTP", "http://m.example.com/{model}/");
		// With the {model} placeholder in WEB_HTTP, the model goods fills it once, all/ is dropped
		// from the path and the id gets .htm.
		assertEquals("http://m.example.com/goods/a/1.htm", baseDataService.getLinkURL(web, "goods", "all/a", "1"));
		web.put("WEB_HTTP", "http://m.example.com/");
		// A host without the placeholder gets the model added as the first path segment, giving
		// the same link.
		assertEquals("http://m.example.com/goods/a/1.htm", baseDataService.getLinkURL(web, "goods", "all/a", "1"));
	}
}
