// Stand-in for the maker's platform class com.sylanix.rdp.solr.entity.SolrSearchBean, written from its callers in
// this tree: one search on the index. It keeps the directive's or request's parameters (qstr, querystring, fq, fl,
// sort, facet, cpno, pnum, biztype), and after SolrBaseService.query the paging result in its data map
// (rnum = documents found, cpno = page, pnum = pages, and facetMap / highlightMap when asked for).
package com.sylanix.rdp.solr.entity;

import java.util.HashMap;
import java.util.Map;
import com.sylanix.rdp.common.util.StringUtil;

public class SolrSearchBean {
	/** The parameters that define the search; toString, the cache key, is made of these only. */
	private static final String[] SEARCH_KEYS = { "biztype", "qstr", "querystring", "fq", "fl", "sort", "facet", "cpno", "pnum" };
	/** The results that setQueryMap hands on to a page's map. */
	private static final String[] RESULT_KEYS = { "rnum", "cpno", "pnum", "facetMap" };

	private final Map<String, Object> params = new HashMap<String, Object>();
	private final Map<String, Object> dataMap = new HashMap<String, Object>();

	public SolrSearchBean(Map<?, ?> requestParams) {
		if (requestParams != null) {
			for (Map.Entry<?, ?> entry : requestParams.entrySet()) {
				if (entry.getKey() != null) {
					params.put(entry.getKey().toString(), entry.getValue());
				}
			}
		}
	}

	/** Adds further parameters (a navigation's or template's settings); values already given are kept. */
	public void setParam(Map<?, ?> map) {
		if (map == null) {
			return;
		}
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			if (entry.getKey() == null || entry.getValue() == null) {
				continue;
			}
			String key = entry.getKey().toString();
			if (StringUtil.safeToString(params.get(key)).length() == 0) {
				params.put(key, entry.getValue());
			}
		}
	}

	public String getFq() {
		return StringUtil.safeToString(params.get("fq"));
	}

	public void setFq(String fq) {
		params.put("fq", fq);
	}

	public String getFl() {
		return StringUtil.safeToString(params.get("fl"));
	}

	public void setFl(String fl) {
		params.put("fl", fl);
	}

	public String getSort() {
		return StringUtil.safeToString(params.get("sort"));
	}

	public void setSort(String sort) {
		params.put("sort", sort);
	}

	/** The biztype searched; empty or "*" searches all. */
	public void setBizType(String bizType) {
		params.put("biztype", bizType);
	}

	/** A parameter, or else a result of the search (e.g. "highlightMap"). */
	public Object getObject(String key) {
		Object value = params.get(key);
		return value != null ? value : dataMap.get(key);
	}

	/** Asks the search for highlighted snippets of title, subject, description and content. */
	public void setNeedLight(boolean needLight) {
		params.put("needLight", Boolean.valueOf(needLight));
	}

	/** Copies the paging result (rnum, cpno, pnum, facetMap) into the given map. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setQueryMap(Map map) {
		for (String key : RESULT_KEYS) {
			if (dataMap.containsKey(key)) {
				map.put(key, dataMap.get(key));
			}
		}
	}

	public Map<String, Object> getDataMap() {
		return dataMap;
	}

	/** The same text for the same search, whatever has been found or cached since. */
	public String toString() {
		StringBuilder text = new StringBuilder("SolrSearchBean{");
		for (int i = 0; i < SEARCH_KEYS.length; i++) {
			if (i > 0) {
				text.append(',');
			}
			text.append(SEARCH_KEYS[i]).append('=').append(StringUtil.safeToString(params.get(SEARCH_KEYS[i])));
		}
		return text.append('}').toString();
	}

}
