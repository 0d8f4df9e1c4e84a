// Stand-in for the maker's platform class com.sylanix.rdp.common.util.MapUtil, written from its callers in this tree.
package com.sylanix.rdp.common.util;

import java.util.Map;

public class MapUtil {
	/**
	 * Copies every entry of source into target, replacing entries with the same key. A null target or
	 * source does nothing. Values are copied as they are (the callers' maps hold text).
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void mergeMap(Map target, Map source) {
		if (target == null || source == null || target == source) return;
		target.putAll(source);
	}
}
