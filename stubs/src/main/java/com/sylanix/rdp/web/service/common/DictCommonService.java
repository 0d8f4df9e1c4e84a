// Stand-in for the maker's platform business service "DictCommonService" (dictionary item look-up), written from its callers in this tree.
package com.sylanix.rdp.web.service.common;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.service.RDPUtil;

@Service("DictCommonService")
public class DictCommonService implements RDPBaseBizService {

	/** Takes "itemcode" and returns "itemvalue", the text of that dictionary item ("" when unknown). */
	public Map<String, Object> execute(Map<String, Object> params) {
		Map<String, Object> mapReturn = new HashMap<String, Object>();
		mapReturn.put("itemvalue", RDPUtil.getDictItem((String) params.get("itemcode")));
		return mapReturn;
	}
}
