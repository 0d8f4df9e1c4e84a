/*
 * Routes promotion-activity requests to private handlers according to the "method" entry of the
 * incoming map. Each handler checks its required keys, delegates to RedPacketExtensionService2,
 * and wraps the result in a map with "code", "msg" and "data". Code "0" marks success and "1" a
 * failed check. A missing or unrecognized method yields an empty map with no code at all. Both
 * buildReturnMap overloads write into the map they are given and return that same map, so each
 * handler starts from a fresh HashMap.
 */
package com.sylanix.ecservice.extension.service;

import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.ecservice.extension.constants.ExtensionConstants;
import com.sylanix.ecservice.extension.util.NotNullUtil;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 推广活动-处理类
 */
@Service("extensionClient2")
public class ExtensionClient2 extends ECBaseBean
		implements RDPBaseBizService, ExtensionConstants {

	private static final Logger LOG = Logger.getLogger(ExtensionClient2.class);
	
	/**
	 * Handlers reach stored data only through this service; the methods here validate input and
	 * shape the response.
	 */
	@Autowired
	private RedPacketExtensionService2 redPacketExtensionService2;
	
	/**
	 * service层统一处理类
	 */
	@Override
	public Map<String, Object> execute(Map<String, Object> paramMap) {
		LOG.debug("推广活动入参信息：" + paramMap);

		// The value is cast to String. A null method matches no branch, because each equals call
		// is made on the literal.
		String methodStr = (String) paramMap.get("method");
		Map<String, Object> returnMap = new HashMap<String, Object>();

		if ("createExtension".equals(methodStr)) {
			returnMap = createExtension(paramMap);
		} else if ("applyExtension".equals(methodStr)) {
			returnMap = applyExtension(paramMap);
			LOG.debug("申请推广活动结果：" + returnMap);
		} else if("showExtensionInfo".equals(methodStr)) {
			returnMap = showExtensionInfo(paramMap);
			LOG.debug("领取活动后显示获取的活动详情信息结果：" + returnMap);
		} else if("showExtensionApplyInfo".equals(methodStr)) {
			LOG.debug("红包领用完展示领用记录信息入参："+paramMap);
			returnMap = showExtensionApplyInfo(paramMap);
			LOG.debug("红包领用完展示领用记录信息返回："+returnMap);
		} else if("hasUsedExtension".equals(methodStr)){
			LOG.debug("判断当前红包是否被领完入参："+paramMap);
			returnMap = hasUsedExtension(paramMap);
			LOG.debug("判断当前红包是否被领完返回："+returnMap);
		} else if("qryExtensionDetailList".equals(methodStr)){
			returnMap = qryExtensionDetailList(paramMap);
			LOG.debug("查询领取的推广活动结果：" + returnMap);
		} else if("qryExtensionList".equals(methodStr)){
			returnMap = qryExtensionList(paramMap);
			LOG.debug("查询推广活动结果：" + returnMap);
		}
		return returnMap;
	}

	/**
	 * <p>
	 * 推广活动-查询推广活动列表
	 * </p>
	 */
	private Map<String, Object> qryExtensionList(Map<String, Object> paramMap) {
		LOG.debug("推广活动-查询推广活动入参：" + paramMap);
		Map<String, Object> returnMap = new HashMap<String, Object>();
		List<Map<String, Object>> dataList = redPacketExtensionService2.qryExtensionList(paramMap);
		LOG.debug("推广活动-查询推广活动入参："+paramMap+" ， 出参："+dataList);
		// The list goes under "data" with code "0" even when it is empty.
		returnMap = buildReturnMap("0", "查询成功",dataList,returnMap);

		//查询未领取的活动时，额外返回列表数量
		String qryType = (String) paramMap.get("TYPE_CODE");
		// The count is added only for TYPE_CODE "UNUSED" with a non-empty list. For example, three
		// rows give usedNum 3, while an empty list leaves usedNum absent rather than 0.
		if ("UNUSED".equals(qryType) && CollectionUtils.isNotEmpty(dataList)) { 
			returnMap.put("usedNum", dataList.size());
		}
		return returnMap;
	}

	/**
	 * <p>
	 * 推广活动-查询领取的推广活动
	 * </p>
	 */
	private Map<String, Object> qryExtensionDetailList(Map<String, Object> paramMap) {

		LOG.debug("推广活动-查询领取的推广活动入参：" + paramMap);
		Map<String, Object> returnMap = new HashMap<String, Object>();
		List<Map<String, Object>> dataList = redPacketExtensionService2.getExtensionDetailList(paramMap);
		LOG.debug("推广活动-查询领取的推广活动，入参：" + paramMap + " ， 出参："+dataList);
		return buildReturnMap("0","查询成功",dataList,returnMap);
	}
	
	/**
	 * 判断当前红包是否被领完
	 * */
	private Map<String, Object> hasUsedExtension(Map<String, Object> paramMap){
		//验参
		Map<String, Object> returnMap = new HashMap<String, Object>();
		// StringUtils.isEmpty treats both null and "" as missing. The value must be a String, or
		// the cast throws.
		if(StringUtils.isEmpty((String)paramMap.get("CUSTOMER_EXTENSION_ID"))) {
			return buildReturnMap("1","CUSTOMER_EXTENSION_ID为空",returnMap);
		}
		
		// Unlike the other handlers, no "msg" is set; the result is code "0" plus the count from
		// the service under "data".
		Integer count = redPacketExtensionService2.countUsingExtensionDetail(paramMap);
		returnMap.put("code", "0");
		returnMap.put("data", count);
		return returnMap;
	}
	
	/**
	 * 红包领用完展示领用记录信息
	 * */
	private Map<String, Object> showExtensionApplyInfo(Map<String, Object> paramMap) {
		//验参
		Map<String, Object> returnMap = new HashMap<String, Object>();
		if(StringUtils.isEmpty((String)paramMap.get("CUSTOMER_EXTENSION_ID"))) {
			return buildReturnMap("1","CUSTOMER_EXTENSION_ID为空",returnMap);
		}
		
		List<Map<String, Object>> achieveDetailList = redPacketExtensionService2.qryApplyDetailInfo(paramMap);
		return buildReturnMap("0","查询成功",achieveDetailList,returnMap);
	}
	
	private Map<String, Object> showExtensionInfo(Map<String, Object> paramMap) {

		// The service's map is returned as-is, with no parameter check or code wrapping, so its
		// shape is whatever the service builds.
		return redPacketExtensionService2.showDetailInfo(paramMap);
		
	}

	private Map<String, Object> applyExtension(Map<String, Object> paramMap) {
		
		Map<String, Object> returnMap = new HashMap<String, Object>();
     
		String extensionType = (String) paramMap.get("EXTENSION_TYPE");
		// Only the EXT101 code is routed to the service. Any other non-empty type gets code "1",
		// with the type echoed in the message.
		if (StringUtil.isEmpty(extensionType)) {
			return buildReturnMap("1","推广活动类型EXTENSION_TYPE为空",returnMap);
		}else if (ExtensionType.EXT101.getExtensionCode().equals(extensionType)) {
			returnMap = redPacketExtensionService2.applyExtension(paramMap);
		}else{
			returnMap = buildReturnMap("1","申请推广活动：推广活动类型EXTENSION_TYPE："+extensionType+"，不存在。",returnMap);
		}

		return returnMap;
	}


	private Map<String, Object> createExtension(Map<String, Object> paramMap) {
		
		Map<String, Object> returnMap = new HashMap<String, Object>();
		 
		// Required keys are checked before the service is called. On failure, whatever the
		// verifier put under "data" is appended to the message.
		Map<String, Object> verifyResult = verifyCreateExtensionParam(paramMap);
		if ("1".equals(verifyResult.get("code"))) {
			return buildReturnMap("1", "以下参数必填："+verifyResult.get("data"), returnMap);
		}
		return redPacketExtensionService2.createExtension(paramMap); // 生成红包入库
	}
	
	/**
	 * 验证生成红包必填参数
	 * */
	private Map<String, Object> verifyCreateExtensionParam(Map<String, Object> paramMap) {
		// These four keys are camelCase, unlike the upper-case keys the other handlers read.
		// NotNullUtil's result is treated as a failure only when its "code" equals "1".
		List<String> notNullKeyList = new ArrayList<String>();
		notNullKeyList.add("extensionPosition");
		notNullKeyList.add("orderAmount");
		notNullKeyList.add("orderId");
		notNullKeyList.add("customerId");
		return NotNullUtil.nullVerify(paramMap, notNullKeyList);
	}

	/**
	 * 生成返回信息的Map
	 */
	private Map<String, Object> buildReturnMap(String code, String msg, Map<String, Object> returnMap) {
		returnMap.put("code", code);
		returnMap.put("msg", msg);
		return returnMap;
	}
	
	/**
	 * Sets code and msg through the three-argument overload, then puts the list under "data" as
	 * received, whether null or empty.
	 */
	private Map<String, Object> buildReturnMap(String code, String msg, List<Map<String, Object>> dataList, Map<String, Object> returnMap) {
		returnMap = buildReturnMap(code,msg,returnMap);
		returnMap.put("data", dataList);
		return returnMap;
	}

}
