/*
 * Routes promotion-activity requests to private handlers according to the "method" entry of the
 * incoming map, and the handlers pass the work to RedPacketExtensionService, the only backend
 * wired in. Replies are maps holding "code" ("0" for success, "1" for an input error), usually
 * "msg", and "data" for list results. They are built by two buildReturnMap overloads that fill and
 * return the same map. Create and apply first check EXTENSION_TYPE and accept only the RED_PACKET
 * code.
 */
package com.sylanix.ecservice.extension.service;

import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.ecservice.extension.constants.ExtensionConstants;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <b>description</b>： 推广活动服务入口，按method分发请求<p>
 */
@Service("extensionClient")
public class ExtensionClient extends ECBaseBean implements RDPBaseBizService, ExtensionConstants{
	private static final Logger LOG = Logger.getLogger(ExtensionClient.class);
	

	@Autowired
	private RedPacketExtensionService redPacketExtensionService;

	@Override
	public Map<String, Object> execute(Map<String, Object> params) {
		LOG.debug("推广活动入参信息：" + params);
		// A null params map throws NullPointerException here, and a "method" value that is not a
		// String throws ClassCastException.
		String methodStr = (String)params.get("method");
		// An unknown or missing method skips every branch, so the caller gets this empty map with
		// no "code" key at all.
		Map<String, Object> returnMap = new HashMap<String, Object>();
		if("createExtension".equals(methodStr)){ //创建推广活动
			returnMap = this.createExtension(params);
			LOG.debug("创建推广活动结果：" + returnMap);
		}else if("applyExtension".equals(methodStr)){ 	//申请推广活动
			returnMap = this.applyExtension(params);
			LOG.debug("申请推广活动结果：" + returnMap);
		}else if("qryExtensionList".equals(methodStr)){ //查询推广活动列表
			returnMap = this.qryExtensionList(params);
			LOG.debug("查询推广活动结果：" + returnMap);
		}else if("qryExtensionDetailList".equals(methodStr)){ //查询某个推广活动的推广活动详情列表
			returnMap = this.qryExtensionDetailList(params);
			LOG.debug("查询领取的推广活动结果：" + returnMap);
		}else if("showExtensionInfo".equals(methodStr)){ //推广活动可用商品信息（领取成功后在红包上显示）
			returnMap = this.showExtensionInfo(params);
			LOG.debug("领取活动后显示获取的活动详情信息结果：" + returnMap);
		}else if("hasUsedExtension".equals(methodStr)){ //判断当前红包是否被领完
			LOG.debug("判断当前红包是否被领完入参：" + params);
			returnMap = this.hasUsedExtension(params);
			LOG.debug("判断当前红包是否被领完返回：" + returnMap);
		}else if("showExtensionApplyInfo".equals(methodStr)){ //红包领用完展示领用记录信息
			LOG.debug("红包领用完展示领用记录信息入参：" + params);
			returnMap = this.showExtensionApplyInfo(params);
			LOG.debug("红包领用完展示领用记录信息返回：" + returnMap);
		}
		
		return returnMap;
	}
	
	/**
	 * 红包领用完展示领用记录信息
	 * @param paramMap
	 * @return
	 */
	private Map<String, Object> showExtensionApplyInfo(Map<String, Object> paramMap) {
		Map<String,Object> returnMap = new HashMap<String,Object>();
		// The cast throws ClassCastException if the id is not a String; null and "" both give code
		// 1.
		if(StringUtils.isEmpty((String)paramMap.get("EXTENSION_INFO_ID"))){
			return this.buildReturnMap("1", "EXTENSION_INFO_ID为空", returnMap);
		}
		
		List<Map<String, Object>> achieveDetailList = redPacketExtensionService.qryApplyDetailInfo(paramMap);
		// Success is reported even when the list is empty or null, because the result goes into
		// data as returned.
		return this.buildReturnMap("0", "查询成功", achieveDetailList, returnMap);
	}
	
	/**
	 * 根据活动信息查询已领取的记录
	 * @param paramMap
	 * @return
	 */
	private Map<String, Object> hasUsedExtension(Map<String, Object> paramMap) {
		Map<String,Object> returnMap = new HashMap<String,Object>();
		if(StringUtils.isEmpty((String)paramMap.get("EXTENSION_INFO_ID"))){
			return this.buildReturnMap("1", "EXTENSION_INFO_ID为空", returnMap);
		}
		Integer count = redPacketExtensionService.countUsedExtension(paramMap);
		// Unlike the other handlers, this reply has no "msg"; data holds the service's count as
		// is.
		returnMap.put("code", "0");
		returnMap.put("data", count);
		return returnMap;
	}

	
	/**
	 * 查询领用推广活动
	 * @param paramMap
	 * @return
	 */
	private Map<String,Object> qryExtensionDetailList(Map<String, Object> paramMap){
		LOG.debug("推广活动-查询领取的推广活动入参：" +paramMap);
		Map<String,Object> returnMap = new HashMap<String,Object>();
		// No key is checked here, so whatever the service returns for the given map is reported
		// with code 0.
		List<Map<String,Object>> dataList = redPacketExtensionService.qryExtensionDetailList(paramMap);
		LOG.debug("推广活动-查询领取的推广活动，入参：" + paramMap + " ， 出参：" + dataList);
		return this.buildReturnMap("0", "查询成功", dataList, returnMap);
	}
	
	/**
	 * 领取活动后显示获取的活动详情信息
	 * @param paramMap
	 * @return
	 */
	private Map<String,Object> showExtensionInfo(Map<String, Object> paramMap){
		
		// The service's map is returned unchanged, so its code/msg layout is whatever that service
		// builds.
		return redPacketExtensionService.showDetailInfo(paramMap);
	}
	
	/**
	 * 创建推广活动
	 * @param paramMap
	 * @return
	 */
	private Map<String,Object> createExtension(Map<String, Object> paramMap){
		LOG.debug("推广活动-创建流程入参：" +paramMap);
		Map<String, Object> returnMap = new HashMap<String,Object>();
		String extensionType = (String)paramMap.get("EXTENSION_TYPE");
		if(StringUtil.isEmpty(extensionType)){
			return this.buildReturnMap("1", "推广活动类型EXTENSION_TYPE为空", returnMap);
		}
		// Only the exact string "RED_PACKET" matches; any other value, including the EXT101 code,
		// takes the else branch with code 1.
		if(ExtensionType.RED_PACKET.getExtensionCode().equals(extensionType)){
			returnMap = redPacketExtensionService.createExtension(paramMap);
			return returnMap;
		}else{
			returnMap = this.buildReturnMap("1", "创建推广活动：推广活动类型EXTENSION_TYPE：" + extensionType + "，不存在。", returnMap);
		}
		return returnMap;
	}
	
	/**
	 * 申请推广活动
	 * @param paramMap
	 * @return
	 */
	private Map<String,Object> applyExtension(Map<String,Object> paramMap){
		// Works like createExtension: a missing EXTENSION_TYPE, or any code other than RED_PACKET,
		// returns code 1 without calling the service.
		Map<String, Object> returnMap = new HashMap<String,Object>();
		String extensionType = (String)paramMap.get("EXTENSION_TYPE");
		if(StringUtil.isEmpty(extensionType)){
			return this.buildReturnMap("1", "推广活动类型EXTENSION_TYPE为空", returnMap);
		}
		
		if(ExtensionType.RED_PACKET.getExtensionCode().equals(extensionType)){
			returnMap = redPacketExtensionService.applyExtension(paramMap);
			return returnMap;
		}else{
			returnMap = this.buildReturnMap("1", "申请推广活动：推广活动类型EXTENSION_TYPE：" + extensionType + "，不存在。", returnMap);
		}
		return returnMap;
	}
	
	/**
	 * 查询推广活动
	 * @param paramMap
	 * @return
	 */
	private Map<String,Object> qryExtensionList(Map<String,Object> paramMap){
		Map<String, Object> returnMap = new HashMap<String,Object>();
		//查询所有的推广活动列表
		List<Map<String,Object>> list = redPacketExtensionService.qryExtensionList(paramMap);
		// usedNum counts rows whose IS_SHARED is exactly the string "1". For example, rows with
		// "1", "0", null and "1" give 2, and a null or empty list gives 0.
		Integer usedNum = 0;
		if(CollectionUtils.isNotEmpty(list)){
			for(Map<String, Object> extensionInfo : list){
				String isShared = (String)extensionInfo.get("IS_SHARED");
				if("1".equals(isShared)){
					usedNum += 1;
				}
			}
		}
		returnMap = this.buildReturnMap("0", "查询成功", list, returnMap);
		// Added after buildReturnMap, so it sits beside code, msg and data in the same map.
		returnMap.put("usedNum", usedNum);
		return returnMap;
	}
	
	/**
	 * Writes into and returns the caller's own map rather than a copy, so handlers can keep adding
	 * keys afterwards.
	 */
	private Map<String, Object> buildReturnMap(String code, String msg, Map<String,Object> returnMap){
		returnMap.put("code", code);
		returnMap.put("msg", msg);
		return returnMap;
	}
	
	private Map<String, Object> buildReturnMap(String code, String msg, List<Map<String, Object>> dataList, Map<String,Object> returnMap){
		// Sets code and msg through the three-argument overload, then stores the list under data,
		// even when it is null.
		returnMap = this.buildReturnMap(code, msg, returnMap);
		returnMap.put("data", dataList);
		return returnMap;
	}
}
