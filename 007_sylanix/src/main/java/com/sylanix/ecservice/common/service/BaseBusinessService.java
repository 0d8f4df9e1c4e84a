/*
 * Wraps a subclass's process method in a Spring transaction that rolls back on any Exception,
 * checked exceptions included. Callers use execute.
 */
package com.sylanix.ecservice.common.service;

import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.rdp.common.service.RDPBaseBizService;

import java.util.Map;

import org.springframework.transaction.annotation.Transactional;

@Transactional(rollbackFor = java.lang.Exception.class)
public abstract class BaseBusinessService extends ECBaseBean implements  RDPBaseBizService {
	@Transactional(rollbackFor = java.lang.Exception.class)
	public Map<String, Object> execute(Map<String,Object> paramMap){		
		return process(paramMap);
	}
	
	
	/**
	 * 业务类处理过程
	 */
	protected abstract Map<String, Object> process(Map<String,Object> paramMap);
	

}
