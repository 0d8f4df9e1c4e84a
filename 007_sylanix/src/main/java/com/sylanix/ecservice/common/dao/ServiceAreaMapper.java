/*
 * Declares a Spring repository interface that returns service-area rows matching a condition map.
 */
package com.sylanix.ecservice.common.dao;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public interface ServiceAreaMapper {
	public List<Map<String,String>> getServiceArea(Map<String,String> condition);
}
