// Stand-in for the maker's platform class com.sylanix.solr.service.SolrBaseService, written from its callers in
// this tree: the base of the index services (articles, stores, area stock, sales and appraisal scores). All of
// them share one Solr core, run in the program through solr-core's EmbeddedSolrServer. Its home is the folder of
// the setting rdp.solr.home (default: ec-solr under java.io.tmpdir); the config shipped under solr/ on the class
// path is copied there on first use. A document's key in the core is biztype + "_" + id, so ids of different
// biztypes do not collide; the time of each index service's last update is kept in index-update-time.properties
// there (by the service's class name, as two services may index one biztype).
package com.sylanix.solr.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sylanix.rdp.common.exception.RDPRuntimeException;
import com.sylanix.rdp.common.service.RDPBaseService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.solr.entity.SolrBaseBean;
import com.sylanix.rdp.solr.entity.SolrSearchBean;
import com.sylanix.rdp.common.util.StringUtil;

public abstract class SolrBaseService implements RDPBaseService {
	private static final Logger log = LoggerFactory.getLogger(SolrBaseService.class);

	/** Setting: the folder of the Solr home (config and index). */
	public static final String SOLR_HOME_KEY = "rdp.solr.home";
	private static final String CORE_NAME = "ec";
	/** The config set on the class path under solr/, copied into the Solr home when missing. */
	private static final String[] CONFIG_FILES = { "solr.xml", "ec/core.properties", "ec/conf/solrconfig.xml",
			"ec/conf/schema.xml" };
	private static final String TIME_FILE = "index-update-time.properties";
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String MIN_TIME = "1900-01-01 00:00:00";
	/** Searched by qstr (with weights) and highlighted. */
	private static final String QUERY_FIELDS = "title^4 keywords^2 subject^2 description content";
	private static final String LIGHT_FIELDS = "title,subject,description,content";

	private static Path solrHome;
	private static EmbeddedSolrServer server;

	/** The kind of document this service indexes and searches (ARTICLE, STORE ...), set by initIndex. */
	protected String biztype;

	/** The documents changed since updateTime ('yyyy-MM-dd HH:mm:ss'). */
	protected abstract List<SolrBaseBean> getUpdateData(String updateTime);

	public void initIndex() {
		updateIndex();
	}

	/** The scheduled refresh: initIndex sets the biztype and brings the index up to date. */
	public String execute(String param) {
		initIndex();
		return "OK";
	}

	/** The time before any data: a first update reads everything. */
	public String getMinTime() {
		return MIN_TIME;
	}

	/**
	 * Indexes what getUpdateData returns for the time of the last update (getMinTime the first time). The new
	 * time is taken before the data is read, and kept only when the update went through. Failures are logged, so
	 * that a service's start does not fail with them.
	 */
	public synchronized void updateIndex() {
		String key = getClass().getSimpleName();
		try {
			String since = readUpdateTime(key);
			if (since == null || since.length() == 0) {
				since = getMinTime();
			}
			String now = new SimpleDateFormat(TIME_FORMAT).format(new Date());
			index(getUpdateData(since));
			saveUpdateTime(key, now);
		} catch (Exception e) {
			log.error("Solr index update of " + key + " failed", e);
		}
	}

	/**
	 * Sets the beans' fields on their documents (other fields of an existing document stay); a bean with
	 * deleteflag "1" takes its document out.
	 */
	private void index(List<SolrBaseBean> beans) throws Exception {
		if (beans == null || beans.isEmpty()) {
			return;
		}
		EmbeddedSolrServer solr = getServer();
		for (SolrBaseBean bean : beans) {
			Map<String, Object> fields = bean.getFieldMap();
			String id = StringUtil.safeToString(fields.get("id"));
			if (id.length() == 0) {
				continue;
			}
			String type = StringUtil.safeToString(fields.get("biztype"));
			if (type.length() == 0) {
				type = StringUtil.safeToString(biztype);
			}
			String uid = type + "_" + id;
			if ("1".equals(StringUtil.safeToString(fields.get("deleteflag")))) {
				solr.deleteById(uid);
				continue;
			}
			SolrInputDocument doc = new SolrInputDocument();
			doc.setField("uid", uid);
			doc.setField("biztype", set(type));
			for (Map.Entry<String, Object> field : fields.entrySet()) {
				if (!"biztype".equals(field.getKey())) {
					doc.setField(field.getKey(), set(field.getValue()));
				}
			}
			try {
				solr.add(doc);
			} catch (Exception e) {
				log.error("Solr document " + uid + " not indexed", e);
			}
		}
		solr.commit();
	}

	/** An atomic-update "set" of the value; null, "" and an empty list clear the field. */
	private static Map<String, Object> set(Object value) {
		if (value instanceof Collection) {
			List<Object> values = new ArrayList<Object>();
			for (Object item : (Collection<?>) value) {
				if (StringUtil.safeToString(item).length() > 0) {
					values.add(item);
				}
			}
			value = values.isEmpty() ? null : values;
		} else if (StringUtil.safeToString(value).length() == 0) {
			value = null;
		}
		return Collections.singletonMap("set", value);
	}

	/**
	 * Runs the search: qstr as words over title, keywords, subject, description and content (all documents when
	 * empty); fq and querystring as filters; only the biztype set (unless empty or "*"); fl, sort; page cpno
	 * (from 1) of pnum documents (default 10); facet fields (comma-separated); highlighting when asked (a title
	 * without a match is given whole). The found
	 * count and paging go to the bean's data map (rnum, cpno, pnum = pages), with facetMap and highlightMap
	 * (document id to field to snippets). A failing search is logged and finds nothing.
	 */
	public SolrDocumentList query(SolrSearchBean search) {
		boolean light = "true".equals(StringUtil.safeToString(search.getObject("needLight")));
		int rows = toInt(search.getObject("pnum"), 10);
		if (rows <= 0) {
			rows = 10;
		}
		int page = toInt(search.getObject("cpno"), 1);
		if (page < 1) {
			page = 1;
		}
		SolrQuery query = new SolrQuery();
		String qstr = StringUtil.safeToString(search.getObject("qstr")).trim();
		if (qstr.length() == 0) {
			query.setQuery("*:*");
		} else {
			query.setQuery(qstr);
			query.set("defType", "edismax");
			query.set("qf", QUERY_FIELDS);
		}
		addFilter(query, search.getFq());
		addFilter(query, StringUtil.safeToString(search.getObject("querystring")));
		String type = StringUtil.safeToString(search.getObject("biztype")).trim();
		if (type.length() > 0 && !"*".equals(type)) {
			query.addFilterQuery("biztype:" + ClientUtils.escapeQueryChars(type));
		}
		String fl = search.getFl().trim();
		if (fl.length() > 0) {
			if (light) {
				fl = fl + ",id,uid";
			}
			query.set("fl", fl);
		}
		if (search.getSort().trim().length() > 0) {
			query.set("sort", search.getSort().trim());
		}
		query.setStart((page - 1) * rows);
		query.setRows(rows);
		String facet = StringUtil.safeToString(search.getObject("facet"));
		for (String field : facet.split(",")) {
			if (field.trim().length() > 0) {
				query.addFacetField(field.trim());
				query.setFacetMinCount(1);
			}
		}
		if (light) {
			query.setHighlight(true);
			query.set("hl.fl", LIGHT_FIELDS);
			query.set("f.title.hl.alternateField", "title");
			query.setHighlightSimplePre("<em>");
			query.setHighlightSimplePost("</em>");
		}

		Map<String, Object> data = search.getDataMap();
		SolrDocumentList docs;
		try {
			QueryResponse response = getServer().query(query);
			docs = response.getResults();
			if (response.getFacetFields() != null) {
				Map<String, Map<String, Long>> facetMap = new LinkedHashMap<String, Map<String, Long>>();
				for (FacetField facetField : response.getFacetFields()) {
					Map<String, Long> counts = new LinkedHashMap<String, Long>();
					if (facetField.getValues() != null) {
						for (FacetField.Count count : facetField.getValues()) {
							counts.put(count.getName(), count.getCount());
						}
					}
					facetMap.put(facetField.getName(), counts);
				}
				data.put("facetMap", facetMap);
			}
			if (light) {
				// Solr answers by the core's key (biztype_id); the callers look snippets up by id.
				Map<String, Map<String, List<String>>> byKey = response.getHighlighting();
				Map<String, Map<String, List<String>>> highlightMap = new HashMap<String, Map<String, List<String>>>();
				for (SolrDocument doc : docs) {
					Map<String, List<String>> snippets = byKey == null ? null : byKey.get(StringUtil.safeToString(doc.getFieldValue("uid")));
					highlightMap.put(StringUtil.safeToString(doc.getFieldValue("id")),
							snippets != null ? snippets : new HashMap<String, List<String>>());
				}
				data.put("highlightMap", highlightMap);
			}
		} catch (Exception e) {
			log.error("Solr search " + query + " failed", e);
			docs = new SolrDocumentList();
		}
		long found = docs.getNumFound();
		data.put("rnum", String.valueOf(found));
		data.put("cpno", String.valueOf(page));
		data.put("pnum", String.valueOf((found + rows - 1) / rows));
		return docs;
	}

	/**
	 * A field of a found document as text: "" when absent, several values joined by ",", whole numbers without
	 * ".0", times as 'yyyy-MM-dd HH:mm:ss'.
	 */
	public String getResultValue(SolrDocument doc, String field) {
		Object value = doc == null ? null : doc.get(field);
		if (value instanceof Collection) {
			StringBuilder joined = new StringBuilder();
			for (Object item : (Collection<?>) value) {
				if (joined.length() > 0) {
					joined.append(',');
				}
				joined.append(valueText(item));
			}
			return joined.toString();
		}
		return valueText(value);
	}

	private static String valueText(Object value) {
		if (value instanceof Date) {
			return new SimpleDateFormat(TIME_FORMAT).format((Date) value);
		}
		if (value instanceof Float || value instanceof Double) {
			double number = ((Number) value).doubleValue();
			if (Double.isNaN(number) || Double.isInfinite(number)) {
				return "";
			}
			if (number == Math.rint(number) && Math.abs(number) < 1e15) {
				return String.valueOf((long) number);
			}
		}
		return StringUtil.safeToString(value);
	}

	private static void addFilter(SolrQuery query, String filter) {
		if (filter != null && filter.trim().length() > 0) {
			query.addFilterQuery(filter.trim());
		}
	}

	private static int toInt(Object value, int defaultValue) {
		try {
			return Integer.parseInt(StringUtil.safeToString(value).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}


	/** The one embedded Solr of the program, started on first use and closed when the JVM ends. */
	private static synchronized EmbeddedSolrServer getServer() {
		if (server == null) {
			server = new EmbeddedSolrServer(home(), CORE_NAME);
			final EmbeddedSolrServer started = server;
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					try {
						started.close();
					} catch (IOException e) {
						// the JVM is ending
					}
				}
			});
		}
		return server;
	}

	/** The Solr home, with the shipped config copied in where files are missing. */
	private static synchronized Path home() {
		if (solrHome == null) {
			String configured = RDPUtil.getSysConfig(SOLR_HOME_KEY);
			Path home = configured != null && configured.trim().length() > 0 ? Paths.get(configured.trim())
					: Paths.get(System.getProperty("java.io.tmpdir"), "ec-solr");
			try {
				for (String file : CONFIG_FILES) {
					Path target = home.resolve(file);
					if (Files.exists(target)) {
						continue;
					}
					Files.createDirectories(target.getParent());
					try (InputStream in = SolrBaseService.class.getClassLoader().getResourceAsStream("solr/" + file)) {
						if (in == null) {
							throw new RDPRuntimeException("solr/" + file + " is not on the class path");
						}
						Files.copy(in, target);
					}
				}
			} catch (IOException e) {
				throw new RDPRuntimeException("cannot prepare the Solr home " + home, e);
			}
			solrHome = home.toAbsolutePath();
		}
		return solrHome;
	}

	private static synchronized String readUpdateTime(String key) throws IOException {
		return readTimes().getProperty(key);
	}

	private static synchronized void saveUpdateTime(String key, String time) throws IOException {
		Properties times = readTimes();
		times.setProperty(key, time);
		try (OutputStream out = Files.newOutputStream(home().resolve(TIME_FILE))) {
			times.store(out, "time of the last index update per index service");
		}
	}

	private static Properties readTimes() throws IOException {
		Properties times = new Properties();
		Path file = home().resolve(TIME_FILE);
		if (Files.exists(file)) {
			try (InputStream in = Files.newInputStream(file)) {
				times.load(in);
			}
		}
		return times;
	}
}
