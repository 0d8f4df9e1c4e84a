/*
 * Registered as the "SolrParamService" business service; execute returns null for any input.
 */
package com.sylanix.ecservice.common.service;

import com.sylanix.rdp.common.service.RDPBaseBizService;

import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * solr参数缓存服务
 */
@Service("SolrParamService")
public class SolrParamService  implements RDPBaseBizService {

	public Map<String, Object> execute(Map<String, Object> paramMap) {
		return null;
	}

}
