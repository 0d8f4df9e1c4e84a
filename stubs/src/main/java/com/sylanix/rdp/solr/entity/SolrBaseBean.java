// Stand-in for the maker's platform class com.sylanix.rdp.solr.entity.SolrBaseBean, written from its callers in
// this tree: one document for the search index. SolrBaseService writes only the fields a bean sets, so a bean
// holding an id, a biztype and a few score fields updates those fields of an existing document.
package com.sylanix.rdp.solr.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SolrBaseBean {
	/** Field name to value; a List is a multi-valued field, an empty List clears the field. */
	private final Map<String, Object> fieldMap = new LinkedHashMap<String, Object>();

	public void setId(String id) {
		fieldMap.put("id", id);
	}

	public void setTitle(String title) {
		fieldMap.put("title", title);
	}

	public void setCategory(String category) {
		fieldMap.put("category", category);
	}

	public void setKeywords(String keywords) {
		fieldMap.put("keywords", keywords);
	}

	public void setDescription(String description) {
		fieldMap.put("description", description);
	}

	public void setContent(String content) {
		fieldMap.put("content", content);
	}

	public void setSubject(String subject) {
		fieldMap.put("subject", subject);
	}

	public void setUpdatetime(String updatetime) {
		fieldMap.put("updatetime", updatetime);
	}

	public void setUrl(String url) {
		fieldMap.put("url", url);
	}

	/** Empty means the biztype of the service that indexes the bean. */
	public void setBiztype(String biztype) {
		fieldMap.put("biztype", biztype);
	}

	/** "1" takes the document out of the index. */
	public void setDeleteflag(String deleteflag) {
		fieldMap.put("deleteflag", deleteflag);
	}

	/** One value (String, int, boolean ...); the schema's dynamic fields give the type by the name's ending. */
	public void setField(String name, Object value) {
		fieldMap.put(name, value);
	}

	/** A multi-valued field from comma-separated text: "a,b" gives the values a and b. */
	public void setFields(String name, String values) {
		List<Object> list = new ArrayList<Object>();
		if (values != null) {
			for (String value : values.split(",")) {
				if (value.trim().length() > 0) {
					list.add(value.trim());
				}
			}
		}
		fieldMap.put(name, list);
	}

	/** Appends one value to a multi-valued field. */
	@SuppressWarnings("unchecked")
	public void addField(String name, Object value) {
		Object current = fieldMap.get(name);
		List<Object> list;
		if (current instanceof List) {
			list = (List<Object>) current;
		} else {
			list = new ArrayList<Object>();
			if (current != null) {
				list.add(current);
			}
			fieldMap.put(name, list);
		}
		list.add(value);
	}

	/** Drops the field's values; indexed, the field is cleared. */
	public void removeFields(String name) {
		fieldMap.put(name, new ArrayList<Object>());
	}

	/** The fields set so far, read by SolrBaseService when it indexes the bean. */
	public Map<String, Object> getFieldMap() {
		return fieldMap;
	}
}
