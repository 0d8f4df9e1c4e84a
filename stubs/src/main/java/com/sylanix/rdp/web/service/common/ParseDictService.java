// Stand-in for the maker's platform class ParseDictService (dictionary item names for admin pages), written from its callers in this tree.
package com.sylanix.rdp.web.service.common;

import com.sylanix.rdp.common.service.RDPUtil;

public class ParseDictService {

	/** The text of a dictionary item, "" when the code is unknown. */
	public static String parseDictItem(String itemCode) {
		return RDPUtil.getDictItem(itemCode);
	}
}
