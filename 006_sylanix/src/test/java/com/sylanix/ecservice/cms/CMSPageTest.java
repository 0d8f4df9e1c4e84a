/*
 * Renders site pages through MockMvc with the session cookie and checks the text the templates
 * produce. PAGE is the template most tests install with makeSite: it prints the site and
 * navigation names, the child navigations, each article with its link, and a fresh 32-character
 * id, which lets the cache test tell a cached page from a re-rendered one. page fetches a URL and
 * returns the body. Other tests install their own templates with makeSite and template to check
 * each directive, the sign-in redirect and the child template refresh.
 */
package com.sylanix.ecservice.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import com.sylanix.rdp.memcached.CacheClient;

/** Jobs 1-3: pages, the directives inside a template, and a child template refreshed. */
public class CMSPageTest extends CMSTestBase {

	private static final String PAGE = "site=${WEB_NAME};nav=${NAV_NAME};kids=<#list childNavList as c>${c.NAV_NAME},</#list>;"
			+ "arts=<#list valueList as a>${a.ARTICLE_TITLE}@${a.linkURL},</#list>;uuid=<@tools id=\"getUuid32\"/>;";

	private String page(String url) throws Exception {
		// Sends the session cookie so the page sees the test's visitor.
		return mvc.perform(get(url).cookie(cookie)).andReturn().getResponse().getContentAsString();
	}

	@Test
	public void pagesShowSiteNavigationTreeAndArticles() throws Exception {
		makeSite(PAGE);
		String home = page("/" + code + "/cms/home.htm");
		// Article links are the navigation path followed by the article number and .htm.
		String articleURL = "/" + code + "/cms/home/news/" + articleNum + ".htm";
		// startsWith, because the uuid part changes on each render.
		assertTrue(home, home.startsWith("site=Site" + code + ";nav=Home;kids=News,;arts=Title" + code + "@" + articleURL + ",;"));
		// The article page shows the title, number, the color ext value and a breadcrumb of linked
		// navigations joined by an escaped >.
		String article = "article=Title" + code + ";num=" + articleNum + ";color=red;path=<a href='/" + code
				+ "/cms/home/index.htm'>Home</a>&gt;<a href='/" + code + "/cms/home/news/index.htm'>News</a>";
		assertEquals(article, page(articleURL));
		// CMSView with navigation and article ids gives the same page.
		assertEquals(article, page("/" + code + "/CMSView.htm?nid=N" + code + "&cid=A" + code));
	}

	@Test
	public void signInNavigationSendsVisitorToLoginPageAndUnknownSiteToIndex() throws Exception {
		makeSite(PAGE);
		// The sign-in navigation sends a visitor to the login index by script.
		assertTrue(page("/" + code + "/cms/member.htm").contains("window.location.href='/" + code + "/cms/login/index.htm';"));
		// An unknown site number is redirected to the root index.
		mvc.perform(get("/no" + code + "/cms/home.htm").cookie(cookie)).andExpect(redirectedUrl("/index.htm"));
		// The root index then goes on to the shop site's CMS index.
		mvc.perform(get("/index.htm")).andExpect(redirectedUrl("/shop/cms/index.htm"));
	}

	@Test
	public void pageCacheServesRepeatExceptInDevelopMode() throws Exception {
		makeSite(PAGE);
		String url = "/" + code + "/cms/home/news/index.htm";
		String first = page(url);
		// A second request gives the same text, uuid included, so it came from the page cache.
		assertEquals(first, page(url));
		// In develop mode each render is fresh, so two uuids differ; the property is cleared in
		// finally.
		System.setProperty("rdp.develop", "true");
		try {
			assertNotEquals(page(url), page(url));
		} finally {
			System.clearProperty("rdp.develop");
		}
	}

	@Test
	public void directivesRenderTheirData() throws Exception {
		// Each line exercises one directive and starts with its letter, so the output can be split
		// on newlines and checked line by line.
		makeSite("N:<@navigate id=\"N" + code + "\" var=\"n\"/>${n.NAV_NAME}\nA:<@adv id=\"top\"/>\n"
				+ "B:<@business id=\"ECCommonService\" method=\"selectAddress\" var=\"b\" cachetime=\"0\"/>${b.RESULT}\n"
				+ "F:<@rfile id=\"B" + code + "\"/>\nL:<@label id=\"l" + code + "\"/>\nR:<@resource path=\"css/" + code + ".css\"/>\n"
				+ "S:<@template id=\"" + code + "C\"/>\nY:<@template id=\"" + code + "C\" var=\"y\" loadtype=\"async\"/>\n"
				+ "I:<@template id=\"" + code + "C\" var=\"i\" loadtype=\"init\"/>\n"
				+ "T:<@tools id=\"sysConfig\" value=\"ec.defaultweb\"/>|<@tools id=\"isDevelop\"/>|<@tools id=\"showDictName\" value=\"D00002\"/>"
				+ "|<@tools id=\"getCookieValue\"/>|<@tools id=\"showData\" value=\"WEB_NO\"/>|<@tools id=\"getUuid32\" var=\"u\"/>${u?length}\n"
				+ "W:<@wabacus id=\"p" + code + "\"/>");
		// C is the child template for S, Y and I, and V renders the ad list for the top position.
		template("C", "child of ${WEB_NAME}");
		template("V", "<#list valueList as a>[${a.ADV_NAME}]</#list>");
		// Ad position top for the site uses template V and holds one ad, Sale.
		jdbc.update("INSERT INTO E_CMS_ADV_POSITION(ADV_POSITION_ID,WEB_ID,ADV_POSITION_NO,TEMPLATE_ID) VALUES(?,?,'top',?)", "P" + code,
				"W" + code, code + "V");
		jdbc.update("INSERT INTO E_CMS_ADV(ADV_ID,ADV_POSITION_ID,ADV_NAME,SORT_ORDER) VALUES(?,?,'Sale',1)", "D" + code, "P" + code);
		// A label with icon position left; its image comes from file G<code>, linked below.
		jdbc.update("INSERT INTO E_CMS_LABEL(LABEL_ID,LABEL_NO,ICON_POSITION) VALUES(?,?,'left')", "Q" + code, "l" + code);
		fileRows("F" + code, "B" + code);
		// Ties file F to business id B for rfile and file G to label Q.
		fileRows("G" + code, "Q" + code);
		((CacheClient) context.getBean("cacheClient")).delete("LABEL_");

		String[] lines = page("/" + code + "/cms/home.htm").split("\n");
		assertEquals("N:News", lines[0]);
		assertEquals("A:[Sale]", lines[1]);
		assertEquals("B:1", lines[2]);
		// rfile prints a full URL ending with the file id and .jpg.
		assertTrue(lines[3], lines[3].matches("F:http.*/20260101/F" + code + "\\.jpg"));
		assertTrue(lines[4], lines[4].matches("L:<image src='http.*/G" + code + "\\.jpg' class='left'>&nbsp;"));
		assertTrue(lines[5], lines[5].matches("R:http.*/resource/css/" + code + "\\.css"));
		assertEquals("S:child of Site" + code, lines[6]);
		// async leaves an empty placeholder div carrying the ref data and template id for later
		// loading.
		assertTrue(lines[7], lines[7].startsWith("Y:<div id='y' style='display:inline;' refData='{") && lines[7].endsWith("refTemplateId='" + code + "C'></div>"));
		// init renders the same placeholder and adds a script that refreshes it once the page
		// loads.
		assertTrue(lines[8], lines[8].endsWith("</div><script>$(function(){refreshChildTemplate('i');});</script>"));
		// Tools output in order: the default web, the develop flag, the dictionary name, the
		// cookie value, the WEB_NO data wrapped in pre, and the uuid length.
		assertEquals("T:shop|false|是|" + cookie.getValue() + "|<pre>" + code + "</pre>|32", lines[9]);
		assertTrue(lines[10], lines[10].startsWith("W:") && lines[10].contains("p" + code));
	}

	@Test
	public void adWithoutIdLeavesTheRestOfThePage() throws Exception {
		// An adv directive without an id renders nothing.
		makeSite("before<@adv/>after");
		assertEquals("beforeafter", page("/" + code + "/cms/home.htm"));
	}

	@Test
	public void refreshTemplateRendersChildWithRefData() throws Exception {
		makeSite(PAGE);
		// The child reads x from the request and the navigation name from the navigation chosen by
		// nid.
		template("C", "child ${request.x} of ${NAV_NAME}");
		String refData = "{\"nid\":\"home\",\"x\":\"42\"}";
		String url = "/" + code + "/cms/refreshTemplate.htm";
		// refData is a JSON object whose keys become request values, and nid home selects the Home
		// navigation.
		String html = mvc.perform(post(url).cookie(cookie).param("refData", refData).param("refTemplateId", code + "C")).andReturn()
				.getResponse().getContentAsString();
		assertEquals("child 42 of Home", html);
		byte[] zipped = mvc.perform(post("/" + code + "/cms/refreshTemplateByGZip.htm").cookie(cookie).param("refData", refData).param("refTemplateId", code + "C")).andReturn().getResponse().getContentAsByteArray();
		// The GZip entry point returns the same HTML, gzip-compressed.
		assertEquals(html, IOUtils.toString(new GZIPInputStream(new ByteArrayInputStream(zipped)), StandardCharsets.UTF_8));
	}
}
