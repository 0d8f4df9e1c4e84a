// Stand-in for the maker's platform interface of a business service called by bean name, written from its callers in this tree.
package com.sylanix.rdp.common.service;

import java.util.Map;

public interface RDPBaseBizService {
	Map<String, Object> execute(Map<String, Object> params);
}
