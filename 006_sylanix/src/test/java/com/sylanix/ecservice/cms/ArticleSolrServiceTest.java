/*
 * Checks that article lists come out of the search index as the CMS serves them. Rows are written
 * straight into the article table and updateIndex is called; then either the service is asked for
 * one page of a navigation's published articles, or a rendered home page is read. Each test
 * reindexes after changing rows and before reading anything back.
 */
package com.sylanix.ecservice.cms;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.sylanix.ecservice.common.TestDb;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.solr.entity.SolrSearchBean;

/** A navigation's articles from the search index, as the CMS pages list them. */
public class ArticleSolrServiceTest extends CMSTestBase {

	/** Page cpno (2 a page) of the published articles. */
	private static SolrSearchBean search(String cpno) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("fq", "IS_PUBLISH_b:true");
		params.put("pnum", "2");
		params.put("cpno", cpno);
		// The bean also collects paging data during the query, so getDataMap is read after ids has
		// run.
		return new SolrSearchBean(params);
	}

	private List<String> ids(SolrSearchBean search) {
		List<String> ids = new ArrayList<String>();
		// Queries site W<code> and navigation N<code>, keeping only each row's ARTICLE_ID in the
		// order the service returns them.
		for (Map<String, String> article : articleSolrService.getArticleByNavID("W" + code, "N" + code, search)) {
			ids.add(article.get("ARTICLE_ID"));
		}
		return ids;
	}

	@Test
	public void publishedArticlesOfTheNavigationNewestSortOrderFirstByPage() {
		makeSite("x");
		String sql = "INSERT INTO E_CMS_ARTICLE(ARTICLE_ID,ARTICLE_NUM,NAV_ID,NAV_IDS,ARTICLE_TITLE,SORT_ORDER,IS_PUBLISH,UPDATE_TIME) VALUES(?,?,?,?,?,?,?,?)";
		String now = StringUtil.getNowTime();
		// B and C share one IS_PUBLISH value and D has another; D also has the highest sort order,
		// 9, so only the filter can explain its absence below.
		jdbc.update(sql, "B" + code, articleNum + 1, "N" + code, "N" + code, "B", 3, "D00502", now);
		jdbc.update(sql, "C" + code, articleNum + 2, "N" + code, "N" + code, "C", 2, "D00502", now);
		jdbc.update(sql, "D" + code, articleNum + 3, "N" + code, "N" + code, "D", 9, "D00501", now);
		articleSolrService.updateIndex();

		SolrSearchBean first = search("1");
		// B, with sort order 3, comes before C with 2, and D is left out though its order is
		// highest.
		assertEquals(Arrays.asList("B" + code, "C" + code), ids(first));
		// rnum counts the whole match, three articles: B, C and the site's own article A, which
		// then fills page 2 by itself.
		assertEquals("3", first.getDataMap().get("rnum"));
		assertEquals(Arrays.asList("A" + code), ids(search("2")));
	}

	@Test
	public void articleListsFromTheIndexShowTitlesWithoutWordsAndForAWordOnlyInTheBody() throws Exception {
		// The %s slot takes an optional qstr attribute; each list prints every SOLR_TITLE and
		// closes with a semicolon.
		String list = "<@navigate id=\"N" + code + "\" biztype=\"ARTICLE\" fq=\"WEB_ID_s:W" + code + "\" var=\"n\"%s/><#list n.valueList as a>${a.SOLR_TITLE}</#list>;";
		// The home page holds the list twice, first with no search word and then searching for
		// w<code>.
		makeSite(String.format(list, "") + String.format(list, " qstr=\"w" + code + "\""));
		// Puts the word only into A's body, inside a p tag, and gives the row a new update time
		// before reindexing.
		TestDb.update("UPDATE E_CMS_ARTICLE SET ARTICLE_CONTENT=?, UPDATE_TIME=? WHERE ARTICLE_ID=?", "<p>w" + code + "</p>", StringUtil.getNowTime(), "A" + code);
		articleSolrService.updateIndex();
		String page = mvc.perform(get("/" + code + "/cms/home.htm").cookie(cookie)).andReturn().getResponse().getContentAsString();
		// Both lists show A's title once, so a word found only in the body is enough for a match.
		assertEquals("Title" + code + ";Title" + code + ";", page);
	}
}
