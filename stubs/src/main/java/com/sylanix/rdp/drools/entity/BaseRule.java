// Stand-in for the maker's platform class BaseRule (the base of the Drools rule facts), written from its callers in this tree.
package com.sylanix.rdp.drools.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * A rule fact: an id, the service it belongs to and its values in one map keyed by column name.
 * initData keeps the given map itself, so toMap and the value setters write back into the
 * caller's map. A fact whose map was never given starts with an empty one.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class BaseRule implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String id;

	protected String serviceName;

	protected Map map = new HashMap();

	protected BaseRule parent;

	public BaseRule() {
	}

	/** Keeps the given map as this fact's values; a null map leaves the current values. */
	public void initData(Map mapData) {
		if (mapData != null) {
			this.map = mapData;
		}
	}

	/** The fact's values, the same map that initData was given. */
	public Map toMap() {
		return getMap();
	}

	public Map getMap() {
		if (map == null) {
			map = new HashMap();
		}
		return map;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setParent(BaseRule parent) {
		this.parent = parent;
	}

	/** The value under the key as text, or null when there is none. */
	public String getValue(String key) {
		if (map == null) {
			return null;
		}
		Object value = map.get(key);
		return value == null ? null : value.toString();
	}

	public void setValue(String key, String value) {
		getMap().put(key, value);
	}

	/** The value under the key as a number, 0 when it is missing or not a number. */
	public double getDoubleValue(String key) {
		String value = getValue(key);
		if (value == null) {
			return 0D;
		}
		try {
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return 0D;
		}
	}

	/** Stores the number as plain text (no exponent), e.g. 12.5 as "12.5". */
	public void setDoubleValue(String key, double value) {
		setValue(key, BigDecimal.valueOf(value).toPlainString());
	}
}
