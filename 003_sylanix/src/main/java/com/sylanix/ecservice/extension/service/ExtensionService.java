/*
 * Abstract base for promotion-activity services. Subclasses supply creation and application, while
 * the shared duplicate check and list queries read through the injected ExtensionMapper.
 */
package com.sylanix.ecservice.extension.service;

import com.sylanix.ecservice.extension.dao.ExtensionMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 推广活动基类
 */
@Service("extensionService")
public abstract class ExtensionService {

	@Autowired
	protected ExtensionMapper extensionMapper;

	/**
	 * 生成推广活动
	 * @param paramMap 入参
	 */
	protected abstract Map<String, Object> createExtension(Map<String, Object> paramMap);

	/**
	 * <p>领用判断，领取前需根据传入的BIZ_ID进行是否已领验证</p>
	 */
	protected Map<String, Object> verifyReceiveByBizID(Map<String, Object> paramMap) {
		Map<String, Object> returnMap = new HashMap<String, Object>();
		returnMap.put("code", "0");
		
		String bizId = (String) paramMap.get("BIZ_ID");
		
		if(StringUtils.isEmpty(bizId)){
			returnMap.put("code", "1");
			returnMap.put("msg", "BIZ_ID不可为空。");
			return returnMap;
		}

		// Only BIZ_ID is passed to getExtensionInfoList, so any existing row for it yields code
		// "1". A non-empty BIZ_ID with no rows keeps code "0".
		Map<String,Object> param = new HashMap<String, Object>();
		param.put("BIZ_ID", bizId);
		List<Map<String, Object>> extensionInfoList = extensionMapper.getExtensionInfoList(param);
		if(CollectionUtils.isNotEmpty(extensionInfoList)){
			returnMap.put("code", "1");
			returnMap.put("msg", "不可重复领用。");
			return returnMap;
		}
		return returnMap;
	}

	/**
	 * 申请推广活动
	 */
	protected abstract Map<String, Object> applyExtension(Map<String, Object> paramMap);
	
	/**
	 * 查询推广活动列表
	 */
	protected List<Map<String,Object>> qryExtensionList(Map<String,Object> paramMap) {
		
		List<Map<String,Object>> extensionInfoList = extensionMapper.getExtensionInfoList(paramMap);
		if(CollectionUtils.isNotEmpty(extensionInfoList)){
			for(Map<String,Object> extensionInfo : extensionInfoList){
				// Rows are updated in place. EXTENSION_NUM must be a numeric String and
				// DETAIL_USED_NUM a Long, or the casts throw. For example, 5 against 3 sets
				// IS_SHARED "1", while 5 against 5 sets "0".
				Long extensionNum = Long.parseLong((String)extensionInfo.get("EXTENSION_NUM"));
				Long shareNum = (Long) extensionInfo.get("DETAIL_USED_NUM");
				if(extensionNum > shareNum){
					extensionInfo.put("IS_SHARED", "1"); //能分享
				}else{
					extensionInfo.put("IS_SHARED", "0"); //不能分享
				}
			}
			return extensionInfoList;
		}
		
		// An empty or null result from the mapper is returned unchanged, without IS_SHARED.
		return extensionInfoList;
	}

	/**
	 * 获取领取的推广活动列表
	 */
	protected List<Map<String,Object>> qryExtensionDetailList(Map<String,Object> paramMap) {
		
		return extensionMapper.getExtensionDetailInfoList(paramMap);
	}

	
}
