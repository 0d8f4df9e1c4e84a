/*
 * Base class for CMS web tests. Before each test it builds a MockMvc over the web application
 * context, with the encoding filter and ECSessionFilter in front, and opens a JdbcTemplate on the
 * context's DataSource. Subclasses call makeSite, and may also call template and fileRows, to
 * insert rows whose keys embed the random code. After each test, removeRows deletes every row
 * whose key column contains that code. makeSite inserts its article before it calls
 * articleSolrService.updateIndex().
 */
package com.sylanix.ecservice.cms;


import javax.servlet.http.Cookie;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.filter.CharacterEncodingFilter;

import com.sylanix.ecservice.cms.service.ArticleSolrService;
import com.sylanix.ecservice.common.ECSessionFilter;
import com.sylanix.rdp.common.util.StringUtil;

/**
 * The program's two Spring XMLs with the filters of web.xml in front, and a site of this test's own:
 * WEB_NO = code, navigations home (news under it), member (sign-in needed) and login, templates
 * code+"H" (navigation pages) and code+"A" (articles), one published article; all removed after.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("007_sylanix/src/main/webapp")
@ContextHierarchy({ @ContextConfiguration("classpath:spring/applicationContext.xml"),
		@ContextConfiguration("classpath:spring/dispatcher-servlet.xml") })
public abstract class CMSTestBase {
	// The Spring runner injects this from the context hierarchy above. setUpMvc uses it both to
	// build mvc and to look up the DataSource bean.
	@Autowired
	protected WebApplicationContext context;
	@Autowired
	protected ArticleSolrService articleSolrService;
	// Rebuilt before every test by setUpMvc, so each test starts with a fresh MockMvc and filter
	// chain.
	protected MockMvc mvc;
	protected JdbcTemplate jdbc;
	// Random key made of "t" and the first 10 characters of getUuid32(). JUnit 4 creates a new
	// instance for each test method, so every test gets its own code. Every id, number and
	// template code the helpers insert contains it, and removeRows matches on it.
	protected final String code = "t" + StringUtil.getUuid32().substring(0, 10);
	// A random session id under the cookie name __RDPECCMS_sessionId, for subclasses to attach to
	// their requests. Like code, it is new for each test instance.
	protected final Cookie cookie = new Cookie("__RDPECCMS_sessionId", StringUtil.getUuid32());
	// Set by makeSite to the number given to its article, so tests can look for it in rendered
	// output.
	protected int articleNum;

	@Before
	public void setUpMvc() {
		// Filters run in the order added, so the encoding is set before ECSessionFilter runs. The
		// true argument forces UTF-8 even when a request already names another encoding.
		mvc = MockMvcBuilders.webAppContextSetup(context).addFilters(new CharacterEncodingFilter("UTF-8", true), new ECSessionFilter()).build();
		jdbc = new JdbcTemplate(context.getBean(DataSource.class));
	}

	@After
	public void removeRows() {
		// With code t1234567890, the pattern %t1234567890% matches Wt1234567890, t1234567890H and
		// At1234567890 alike.
		String like = "%" + code + "%";
		// Pairs of table and key column. The two file tables appear twice so that their rows are
		// removed whether the code sits in the business id or in the file id.
		String[][] tables = { { "E_SYS_WEB", "WEB_ID" }, { "E_CMS_NAVIGATE", "NAV_ID" }, { "E_CMS_TEMPLATE", "TP_ID" },
				{ "E_CMS_ARTICLE", "NAV_ID" }, { "R_SYS_EXVALUE", "BIZ_ID" }, { "E_CMS_ADV_POSITION", "ADV_POSITION_ID" },
				{ "E_CMS_ADV", "ADV_ID" }, { "E_CMS_LABEL", "LABEL_ID" }, { "R_COM_FILE_INFO", "BIZ_ID" },
				{ "R_COM_FILE_INFO", "FILE_ID" }, { "R_COM_FILEUSE_INFO", "BIZ_ID" }, { "R_COM_FILEUSE_INFO", "FILE_ID" } };
		for (String[] table : tables) {
			jdbc.update("DELETE FROM " + table[0] + " WHERE " + table[1] + " LIKE ?", like);
		}
	}

	// Inserts site W+code with WEB_NO code, navigations H/N/M/L+code, templates code+H and code+A,
	// article A+code in News, and its extended value. pageTemplate becomes the content of code+H,
	// which all four navigations use as their page template.
	protected void makeSite(String pageTemplate) {
		String now = StringUtil.getNowTime();
		jdbc.update("INSERT INTO E_SYS_WEB(WEB_ID,WEB_NO,WEB_NAME,LOGIN_NAV_NO,SORT_ORDER) VALUES(?,?,?,'login',0)", "W" + code, code,
				"Site" + code);
		// IS_AUTONAV is fixed at 'D00002' for every navigation. The bound values are id, site,
		// parent, name, number, page template, article template, IS_LOGIN and sort order.
		String nav = "INSERT INTO E_CMS_NAVIGATE(NAV_ID,WEB_ID,PARENT_ID,NAV_NAME,NAV_NO,NAV_TEMPLATE_ID,ARTICLE_TEMPLATE_ID,"
				+ "IS_AUTONAV,IS_LOGIN,SORT_ORDER) VALUES(?,?,?,?,?,?,?,'D00002',?,?)";
		jdbc.update(nav, "H" + code, "W" + code, null, "Home", "home", code + "H", code + "A", "D00001", 1);
		jdbc.update(nav, "N" + code, "W" + code, "H" + code, "News", "news", code + "H", code + "A", "D00001", 2);
		jdbc.update(nav, "M" + code, "W" + code, null, "Member", "member", code + "H", code + "A", "D00002", 3);
		jdbc.update(nav, "L" + code, "W" + code, null, "Login", "login", code + "H", code + "A", "D00001", 4);
		template("H", pageTemplate);
		// The article template prints the title, the number, the color from the extended value and
		// linkViewPath, so one rendered string lets a test check all four.
		template("A", "article=${ARTICLE_TITLE};num=${ARTICLE_NUM};color=${color};path=${linkViewPath}");
		// COALESCE gives 1 on an empty table. With an existing maximum of 41, for example, the
		// article gets 42.
		articleNum = jdbc.queryForObject("SELECT COALESCE(MAX(ARTICLE_NUM),0)+1 FROM E_CMS_ARTICLE", Integer.class);
		// NAV_IDS lists News and then its parent Home as "N"+code+",H"+code. ADD_TIME and
		// UPDATE_TIME share the same timestamp.
		jdbc.update("INSERT INTO E_CMS_ARTICLE(ARTICLE_ID,ARTICLE_NUM,NAV_ID,NAV_IDS,ARTICLE_TITLE,SORT_ORDER,IS_PUBLISH,ADD_TIME,UPDATE_TIME)"
				+ " VALUES(?,?,?,?,?,1,'D00502',?,?)", "A" + code, articleNum, "N" + code, "N" + code + ",H" + code, "Title" + code, now, now);
		// Extended value for the article, keyed by its id, holding the JSON text that supplies the
		// color the article template refers to.
		jdbc.update("INSERT INTO R_SYS_EXVALUE(BIZ_ID,EXT_COLVALUE) VALUES(?,?)", "A" + code, "{\"color\":\"red\"}");
		// Runs last, after the article and its extended value exist, so the index update is made
		// with them in place.
		articleSolrService.updateIndex();
	}

	/** A template of this test: TP_ID = TP_NO = code + id. */
	protected void template(String id, String content) {
		// TP_TYPE is always 'PAGE' and TP_REQUESTJSON an empty JSON object. The template belongs
		// to site W+code, so makeSite must run first for it to have its site.
		jdbc.update("INSERT INTO E_CMS_TEMPLATE(TP_ID,WEB_ID,TP_NO,TP_TYPE,TP_CONTENT,TP_REQUESTJSON,UPDATE_TIME) VALUES(?,?,?,'PAGE',?,'{}',?)",
				code + id, "W" + code, code + id, content, StringUtil.getNowTime());
	}

	/** An uploaded file's records: fileId shown by bizId. */
	protected void fileRows(String fileId, String bizId) {
		// Values are bound by position, so this depends on the table's column order. The stored
		// file name is fileId+".jpg" and bizId ties the file to its record.
		jdbc.update("INSERT INTO R_COM_FILE_INFO VALUES(?,'WEB','20260101',?,'up.jpg',?,?)", fileId, fileId + ".jpg", bizId,
				StringUtil.getNowTime());
		jdbc.update("INSERT INTO R_COM_FILEUSE_INFO VALUES(?,?,?,?)", fileId, fileId, bizId, StringUtil.getNowTime());
	}

}
