/*
 * Checks that each required key of a parameter map is present and holds a non-empty value, and
 * returns a result map. The map has "code" set to "0" when every check passes, or "1" when one
 * fails, with the failing keys listed under "data".
 */
package com.sylanix.ecservice.extension.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class NotNullUtil {
	public static Map<String,Object> nullVerify(Map<String,Object> paramMap,List<String> notNullKeyList){
		Map<String,Object> verifyResultMap = buildReturnMap("0",null);
		// A null or empty key list returns code "0" with null data and never reads paramMap.
		if(CollectionUtils.isEmpty(notNullKeyList))
			return verifyResultMap;
		List<String> nullKeyList = new ArrayList<String>();
		for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
			// Required keys must hold String values, because of this cast; null and "" both count
			// as empty.
			if(notNullKeyList.contains(entry.getKey()) && (entry.getValue()==null || StringUtils.isEmpty((String)entry.getValue())))
				nullKeyList.add(entry.getKey());
		}
		List<String> absentKeyList = new ArrayList<String>();
		Set<String> paramKeySet = paramMap.keySet();
		for(String notNullkey : notNullKeyList){
			if(!paramKeySet.contains(notNullkey))
				absentKeyList.add(notNullkey);
		}
		// Empty-valued keys come first, in map iteration order, then missing keys; required [a,b]
		// with {a:""} gives data [a,b].
		nullKeyList.addAll(absentKeyList);
		if(CollectionUtils.isNotEmpty(nullKeyList))
			verifyResultMap = buildReturnMap("1",nullKeyList);
		return verifyResultMap;
	}
	private static Map<String,Object> buildReturnMap(String code, List<String> nullList){
		Map<String,Object> verifyResultMap = new HashMap<String,Object>();
		verifyResultMap.put("code", code);
		verifyResultMap.put("data", nullList);
		return verifyResultMap;
	}
}
