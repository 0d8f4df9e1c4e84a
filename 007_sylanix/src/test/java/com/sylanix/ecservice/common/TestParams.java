package com.sylanix.ecservice.common;

import java.util.HashMap;
import java.util.Map;

/** The parameters of a bean's job, as the biz-service front door hands them on. */
public class TestParams {
	/** A map of the key, value pairs. */
	public static Map<String, Object> params(Object... pairs) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}
}
