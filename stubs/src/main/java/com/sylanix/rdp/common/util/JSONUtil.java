// Stand-in for the maker's platform class com.sylanix.rdp.common.util.JSONUtil, written from its callers in this tree:
// JSON text to and from maps, lists and beans: json-lib (net.sf.json) objects for reading, fastjson for writing.
package com.sylanix.rdp.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

public class JSONUtil {

	/**
	 * A copy of value made of plain maps and lists for writing. Tree maps (ECMap) keep a "parent" entry
	 * pointing back up the tree: map-valued "parent" entries are left out. Any other loop is written as
	 * an empty object or list. (json-lib's own cycle check hashes the maps, which overflows on such trees.)
	 */
	@SuppressWarnings("rawtypes")
	private static Object plain(Object value, IdentityHashMap<Object, Boolean> path) {
		if (value instanceof JSONNull) return null;
		if (!(value instanceof Map || value instanceof Collection || value instanceof Object[])) return value;
		boolean loop = path.containsKey(value);
		if (value instanceof Map) {
			Map<String, Object> out = new LinkedHashMap<String, Object>();
			if (loop) return out;
			path.put(value, Boolean.TRUE);
			for (Object o : ((Map) value).entrySet()) {
				Map.Entry e = (Map.Entry) o;
				if ("parent".equals(e.getKey()) && e.getValue() instanceof Map) continue;
				out.put(String.valueOf(e.getKey()), plain(e.getValue(), path));
			}
			path.remove(value);
			return out;
		}
		List<Object> out = new ArrayList<Object>();
		if (loop) return out;
		path.put(value, Boolean.TRUE);
		for (Object o : value instanceof Collection ? (Collection) value : Arrays.asList((Object[]) value)) {
			out.add(plain(o, path));
		}
		path.remove(value);
		return out;
	}

	private static String write(Object value) {
		return JSON.toJSONString(plain(value, new IdentityHashMap<Object, Boolean>()),
				SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue);
	}

	public static String map2json(Map<?, ?> map) {
		return map == null ? "{}" : write(map);
	}

	public static String getJSONStrFromMap(Map<?, ?> map) {
		return map2json(map);
	}

	public static String list2json(List<?> list) {
		return list == null ? "[]" : write(list);
	}

	public static String getJSONStrFromList(List<?> list) {
		return list2json(list);
	}

	/** The json-lib object of the text; null when the text is empty or not a JSON object. */
	public static JSONObject getJSONObjectFromStr(String str) {
		if (StringUtil.isEmpty(str) || !str.trim().startsWith("{")) return null;
		try {
			JSONObject obj = JSONObject.fromObject(str.trim());
			return obj.isNullObject() ? null : obj;
		} catch (Exception e) {
			return null;
		}
	}

	/** The json-lib array of the text; null when the text is empty or not a JSON array. */
	public static JSONArray getJSONArrayFromStr(String str) {
		if (StringUtil.isEmpty(str) || !str.trim().startsWith("[")) return null;
		try {
			return JSONArray.fromObject(str.trim());
		} catch (Exception e) {
			return null;
		}
	}

	/** The fastjson object of the text; a syntax error is thrown to the caller. */
	public static com.alibaba.fastjson.JSONObject getJSONObjectFromFastjson(String str) {
		return JSON.parseObject(str);
	}

	/**
	 * The JSON object text as a map (nested objects as maps, arrays as lists); an empty map for empty
	 * text, null when the text is not a JSON object.
	 */
	@SuppressWarnings("rawtypes")
	public static Map json2Map(String str) {
		if (StringUtil.isEmpty(str)) return new java.util.HashMap();
		try {
			return JSON.parseObject(str);
		} catch (Exception e) {
			return null;
		}
	}

	/** The JSON text read as an object of the given class (a Map class gives a map); null for empty text. */
	public static <T> T jsonToBean(String str, Class<T> clazz) {
		if (StringUtil.isEmpty(str)) return null;
		return JSON.parseObject(str, clazz);
	}
}
