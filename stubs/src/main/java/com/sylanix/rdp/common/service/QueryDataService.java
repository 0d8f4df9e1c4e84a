// Stand-in for the maker's platform service QueryDataService (SQL queries by bean name), written from its callers in this tree.
package com.sylanix.rdp.common.service;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service("QueryDataService")
public class QueryDataService {

	/** The rows of the query, each as column name -> text. */
	public List<Map<String, String>> queryDataBySql(String sql) {
		return RDPUtil.queryData(sql);
	}
}
