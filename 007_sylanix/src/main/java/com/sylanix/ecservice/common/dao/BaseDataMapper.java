/*
 * Declares a Spring repository interface with four lookup methods: uploaded-attachment info,
 * sites, templates and labels. Each takes a string-to-string parameter map and returns a list of
 * ECMap rows.
 */
package com.sylanix.ecservice.common.dao;

import com.sylanix.ecservice.common.ECMap;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public interface BaseDataMapper {

	/**
	 * 获得上传附件的信息
	 * 
	 * @param params
	 * @return
	 */
	public List<ECMap<String, String>> getFileInfo(Map<String, String> params);

	public List<ECMap<String, String>> getSiteList(Map<String, String> params);

	public List<ECMap<String, String>> getTemplateList(Map<String, String> params);

	public List<ECMap<String, String>> getLabelList(Map<String, String> params);
	
}
