/*
 * Creates red packets by splitting a total amount into per-packet values, stores them, hands them
 * out one per customer as cash vouchers, and builds a display view of who claimed what. Creation
 * checks the business ID through the parent service and the required keys, then splits the amount
 * (evenly to the cent, or randomly within a min–max range corrected to the exact total). It writes
 * one info row plus one detail row per value. Claiming runs under the instance lock: it refuses
 * repeat customers, takes a free detail row, asks the voucher service for a voucher worth that
 * value, then records the voucher on the row. Responses are maps with code "0" for success or "1"
 * for failure, plus msg and data.
 */
package com.sylanix.ecservice.extension.service;

import com.sylanix.ecservice.extension.constants.ExtensionConstants;
import com.sylanix.ecservice.extension.util.NotNullUtil;
import com.sylanix.rdp.common.exception.RDPRuntimeException;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 红包推广服务
 * 1、创建红包（按平均值或随机值拆分面值）
 * 2、领用红包
 * 3、展示领用详情
 */
@Service("redPacketExtensionService")
public class RedPacketExtensionService extends ExtensionService implements ExtensionConstants {

	private static final Logger LOG = Logger.getLogger(RedPacketExtensionService.class);

	//取整
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#");

	/**
	 * 构建中文验证的正则
	 */
	private static final Pattern PATTERN = Pattern.compile("[\u4e00-\u9fa5]");
	/**
	 * 创建红包流程
	 *
	 * @param paramMap
	 * @return 响应map
	 */
	@Override
	@Transactional(rollbackFor = {RuntimeException.class, Exception.class})
	public Map<String, Object> createExtension(Map<String, Object> paramMap) {
		//1、校验是否可以调用该业务
		Map<String, Object> returnMap = super.verifyReceiveByBizID(paramMap);
		// The parent check signals refusal with code "1"; its map is then returned unchanged, and
		// nothing is validated or stored.
		if ("1".equals(returnMap.get("code"))) {
			return returnMap;
		}
		// A fresh map replaces the parent's result, so none of its keys reach the create response.
		returnMap = new HashMap<String, Object>();
		//2、校验入参
		Map<String, Object> nullVerifyResult = verifyCreateNull(paramMap);
		LOG.debug(new StringBuilder("红包-创建流程-入参校验，入参：").append(paramMap).append(" ， 校验返回结果：").append(nullVerifyResult).toString());
		if ("1".equals(nullVerifyResult.get("code"))) {
			// The "data" entry from NotNullUtil, naming the missing keys, is appended to the
			// message; nothing has been written yet.
			return buildReturnMap("1", new StringBuilder("以下参数必填：").append(nullVerifyResult.get("data")).toString(), returnMap);
		}
		//3、信息入库
		Map<String, Object> saveRecordMap = saveRedPacket(paramMap);
		// Data is the caller's paramMap, which by now also holds the generated EXTENSION_INFO_ID.
		// Because rollbackFor covers Exception, a failure in any insert rolls back the main row
		// and all detail rows together.
		return buildReturnMap("0", "入库成功", saveRecordMap, returnMap);
    }

	/**
	 * 红包内容信息入库
	 *
	 * @param paramMap
	 * @return 红包信息map
	 */
	private Map<String, Object> saveRedPacket(Map<String, Object> paramMap) {
		//拆分面值
		List<String> detailValueList = getDetailValueList(paramMap);
		//生成主表id
		String extensionInfoId = StringUtil.getUuid32();
		// The new ID is written into the caller's map, so both the main insert and the returned
		// data see it.
		paramMap.put("EXTENSION_INFO_ID", extensionInfoId);
		LOG.debug(new StringBuilder("红包-创建流程-入库-红包主表，入参：").append(paramMap).toString());
		// The main row is inserted before the loop so each detail row can reference its
		// EXTENSION_INFO_ID. Splitting ran first, so a bad number or an infeasible range fails
		// before any insert.
		extensionMapper.insertExtensionInfo(paramMap);
		Map<String, Object> extensionDetailMap = null;
		String extensionDetailId = null;
		// One detail row per split value, each with its own UUID. An empty list, from a VALUE_TYPE
		// that is neither average nor random, leaves the main row without details.
		for (String detailValue : detailValueList) {
			extensionDetailMap = new HashMap<String, Object>();
			extensionDetailId = StringUtil.getUuid32();
			extensionDetailMap.put("EXTENSION_DETAIL_ID", extensionDetailId);
			extensionDetailMap.put("EXTENSION_INFO_ID", extensionInfoId);
			extensionDetailMap.put("EXTENSION_DETAIL_VALUE", detailValue);
			LOG.debug(new StringBuilder("红包-创建流程-入库-红包明细表，入参：").append(extensionDetailMap).toString());
			extensionMapper.insertExtensionDetail(extensionDetailMap);
		}
		return paramMap;
	}

	/**
	 * 校验创建红包流程的必填字段
	 *
	 * @param paramMap
	 * @return
	 */
	private Map<String, Object> verifyCreateNull(Map<String, Object> paramMap) {
		List<String> notNullKeyList = new ArrayList<String>();
		//检测非空
		notNullKeyList.add("EXTENSION_TYPE");
		notNullKeyList.add("CONTAIN_TYPE");
		notNullKeyList.add("EXTENSION_VALUE");
		notNullKeyList.add("EXTENSION_NUM");
		notNullKeyList.add("VALUE_TYPE");
		notNullKeyList.add("CUSTOMER_ID");
		notNullKeyList.add("PROMOTION_CASHVOUCHE_ID");
		notNullKeyList.add("BIZ_ID");
		// Min and max are required only for the random split, since only that branch reads them.
		if (ValueType.RANDOM.getValueTypeCode().equals(paramMap.get("VALUE_TYPE"))){
			notNullKeyList.add("EXTENSION_MIN_VALUE");
			notNullKeyList.add("EXTENSION_MAX_VALUE");
		}
		return NotNullUtil.nullVerify(paramMap, notNullKeyList);
	}

	/**
	 * 拆分面值
	 *
	 * @param paramMap
	 * @return 面值list
	 */
	private List<String> getDetailValueList(Map<String, Object> paramMap) {
		//存储拆分后的红包面值
        List<String> detailValueList = new ArrayList<String>();
		String valueType = (String) paramMap.get("VALUE_TYPE");
        // Both totals are parsed from String values; a non-numeric string throws
        // NumberFormatException and a non-String value fails the cast.
        int extensionValue = Integer.parseInt((String) paramMap.get("EXTENSION_VALUE"));
        int extensionNum = Integer.parseInt((String) paramMap.get("EXTENSION_NUM"));
		// The average split works in cents: base = cents / num, and the first (cents % num)
		// entries get one extra cent so the total is exact. Example: value 10 and num 3 give 1000
		// cents, base 333 and remainder 1, so the result is ["3.34", "3.33", "3.33"]. A num of 0
		// throws ArithmeticException.
		if (ValueType.AVERAGE.getValueTypeCode().equals(valueType)) {
			long cents = extensionValue * 100L;
			String detailValue = String.valueOf((double) (cents / extensionNum) / 100);
			detailValueList = buildAverageDetailValueList(detailValue, extensionNum);
			// Overwrites entries 0 to remainder-1 of the list, which was filled with the base
			// value.
			for (int i = 0; i < cents % extensionNum; i++) {
				detailValueList.set(i, String.valueOf((double) (cents / extensionNum + 1) / 100));
			}
			LOG.debug(new StringBuilder("红包-创建流程-平均面值拆分，红包总金额：").append(extensionValue).append(" ， 拆分数量：").append(extensionNum).append(" ， 拆分结果：").append(detailValueList).toString());
		} else if (ValueType.RANDOM.getValueTypeCode().equals(valueType)) {
			// 取值范围
			int minValue = Integer.parseInt((String) paramMap.get("EXTENSION_MIN_VALUE"));
			int maxValue = Integer.parseInt((String) paramMap.get("EXTENSION_MAX_VALUE"));
			// Random values are whole units returned as strings such as "4", unlike the
			// two-decimal strings of the average split.
			detailValueList = buildRandomDetailValueList(extensionValue, extensionNum, minValue, maxValue);
			LOG.debug(new StringBuilder("红包-创建流程-随机面值拆分，红包总金额：").append(extensionValue).append(" ， 拆分数量：").append(extensionNum).append(" ， 拆分最小值：").append(minValue).append(" ， 拆分最大值：").append(maxValue).append(" ， 拆分结果：").append(detailValueList).toString());
		}
		// Stays empty when VALUE_TYPE matches neither code.
		return detailValueList;
	}

	/**
	 * 构建随机拆分的面值集合
	 * 拆分逻辑：
	 *  1、根据取值范围随机生成len个随机值
	 *  2、循环list集合，判断集合所有的值是否等于总额
	 *      ①大于--获取最大的值替换扣除多余值
	 *      ②小于--获取最小的值替换补充缺少的值
	 *
	 * @param extensionValue 定额
	 * @param extensionNum 拆分数量
	 * @param minValue 取值范围最小值
	 * @param maxValue 取值范围最大值
	 * @return 随机拆分后的集合
	 */
	public List<String> buildRandomDetailValueList(int extensionValue, int extensionNum, int minValue, int maxValue) {
		// Rejects totals that num values inside [min, max] cannot reach; the long casts keep num *
		// max from overflowing int. Example: 3 values in [1, 5] can sum to 3..15, so a total of 20
		// is refused.
		if ((long) extensionNum * minValue > extensionValue
                || (long) extensionNum * maxValue < extensionValue) {
			RDPUtil.exception(new StringBuilder("该拆分逻辑不合法，拆分信息：红包总金额：").append(extensionValue).append(" ， 拆分数量：").append(extensionNum).append(" ， 拆分最小值：").append(minValue).append(" ， 拆分最大值：").append(maxValue).toString());
		}
		List<Integer> valueList = new ArrayList<Integer>();
		// Each draw is min plus a value from getLimitValue in [0, max - min], so every starting
		// value lies in [min, max].
		for(int i = 0; i < extensionNum; i++) {
			//获取取值范围
			int randomValue = getLimitValue(0, maxValue - minValue);
			valueList.add(randomValue + minValue);
		}
		// The drawn sum rarely equals the total, so the list is adjusted until it does.
		return reviseDetailValueList(valueList, extensionValue, extensionNum, minValue, maxValue);
	}

	/**
	 * 修正拆分面值集合，使之总和等于定额
	 *
	 * @param valueList 拆分面值集合
	 * @param extensionValue 定额
	 * @param extensionNum 拆分数量
	 * @param minValue 取值范围最小值
	 * @param maxValue 取值范围最大值
	 * @return 修正后的拆分面值集合
	 */
	private List<String> reviseDetailValueList(List<Integer> valueList, int extensionValue, int extensionNum, int minValue, int maxValue) {
		List<String> returnList = new ArrayList<String>();
		int distance = 0;
		// Each round sums the list and moves one value toward the total without leaving [min,
		// max]. The feasibility check makes this end: while the sum is above the total the largest
		// value exceeds min, and while it is below the smallest is under max, so the gap shrinks
		// every round. Example: total 10, range [1, 5], drawn [5, 5, 4] sum 14; the largest 5 is
		// cut by 4 but floored at 1, giving [4, 5, 1] and then ["4", "5", "1"].
		while(true) {
			int count = 0;
			for(Integer i : valueList){
				count += i;
			}
			if (count <= extensionValue) {
				if(count < extensionValue) {
					distance = extensionValue - count;
					//获取最小值，补充缺少差值
					valueList = recombineValueListForLess(distance, valueList, maxValue);
				} else {
					// Only an exact match converts to strings; the order is whatever the recombine
					// helpers' sorting left.
					for(Integer value : valueList) {
						returnList.add(String.valueOf(value));
					}
					break;
				}
			} else {
				distance = count - extensionValue;
				//获取最大值，扣除多余差值
				valueList = recombineValueListForMore(distance, valueList, minValue);
			}
		}
		return returnList;
	}

	/**
	 * 当随机值总和大于定额，重组面值集合
	 *
	 * @param distance 相差差值
	 * @param valueList 面值集合
	 * @param minValue 取值范围最小值
	 * @return 重组后的面值集合
	 */
	private List<Integer> recombineValueListForMore(int distance, List<Integer> valueList, int minValue) {
		// Sorts the caller's list in place so the largest value is last. It is removed and
		// re-added lowered by distance, but not below minValue, so one round may close only part
		// of the gap.
		Collections.sort(valueList);
		int last = valueList.get(valueList.size() - 1);
		valueList.remove(valueList.size() - 1);
		int lastMax = last - distance > minValue ? last - distance : minValue;
		valueList.add(lastMax);
		return valueList;
	}

	/**
	 * 当随机值总和小于定额，重组面值集合
	 * @param distance 相差差值
	 * @param valueList 面值集合
	 * @param maxValue 最大面值
	 * @return 重组后的面值集合
	 */
	private List<Integer> recombineValueListForLess(int distance, List<Integer> valueList, int maxValue) {
		// Mirror of the case above: the smallest value, first after sorting, is raised by
		// distance, capped at maxValue, and put back at index 0.
		Collections.sort(valueList);
		int first = valueList.get(0);
		valueList.remove(0);
		first = distance + first > maxValue ? maxValue :distance + first;
		valueList.add(0, first);
		return valueList;
	}

	/**
	 * 随机生成取值范围内的值
	 *
	 * @param minValue 最小取值范围
	 * @param maxValue 最大取值范围
	 * @return 生成的值
	 */
	private static int getLimitValue(int minValue, int maxValue) {
		int value = 0;
		do {
			// DECIMAL_FORMAT's "#" pattern rounds the product to a whole number. For a span of 2,
			// the ranges [0, 0.5), [0.5, 1.5) and [1.5, 2) give 0, 1 and 2, so both ends come up
			// about half as often as inner values. Since Math.random() is below 1, the result
			// stays within [min, max].
			value = minValue + Integer.parseInt(DECIMAL_FORMAT.format(Math.random() * (maxValue - minValue)));
		} while (!(value >= minValue && value <= maxValue));
		return value;
	}

	/**
	 * 构建平均拆分的红包面值集合
	 * 拆分逻辑：
	 * 按总数直接平均分
	 *
	 * @param detailValue 平均面值
	 * @param extensionNum 拆分数量
	 * @return 平均拆分后的面值集合
	 */
	private List<String> buildAverageDetailValueList(String detailValue, Integer extensionNum) {
		List<String> detailValueList = new ArrayList<String>();
		// Fills num copies of the base value; getDetailValueList then overwrites the first entries
		// with the extra-cent value.
		for (int i = 0; i < extensionNum; i++) {
			detailValueList.add(detailValue);
		}
		return detailValueList;
	}

	/**
	 * 申请红包流程
	 *
	 * @param paramMap
	 * @return
	 */
	@Override
	protected Map<String, Object> applyExtension(Map<String, Object> paramMap) {
		Map<String, Object> returnMap = new HashMap<String, Object>();

		// A missing key returns code "1" before the lock is taken or any row is read.
		Map<String, Object> nullVerifyResult = verifyApplyNull(paramMap);
		LOG.debug(new StringBuilder("红包-申请红包流程-入参校验，入参：").append(paramMap).append(" ， 校验返回结果：").append(nullVerifyResult).toString());
		if ("1".equals(nullVerifyResult.get("code"))) {
			return buildReturnMap("1", new StringBuilder("以下参数必填：").append(nullVerifyResult.get("data")).toString(), returnMap);
		}

        // apply is synchronized, so concurrent claims on this service instance queue here and the
        // check, pick and update steps of two requests do not interleave.
        return apply(paramMap, returnMap);
    }

	/**
	 * 红包申领流程，保证每次只能申领一个红包
	 * 1、验证用户是否已经持有该红包
	 * 2、验证红包是否被领完
	 * 3、申请卡券
	 */
	private synchronized Map<String, Object> apply(Map<String, Object> paramMap, Map<String, Object> returnMap) {
		// 1、检测该用户是否已经领取过该红包
		int customerHoldNum = extensionMapper.countCustomerExtension(paramMap);
		LOG.debug(new StringBuilder("红包领用流程，入参：").append(paramMap).append(" ， 该用户持有该红包的数量：").append(customerHoldNum).toString());
		// A customer who already holds any detail of this packet is refused, keeping claims to one
		// per customer.
		if (customerHoldNum > 0) {
			RDPUtil.exception("您已经领过红包了。");
		}
		// 2、检测是否可以领取红包
		Map<String, Object> extensionDetail = extensionMapper.getOneExtensionDetail(paramMap);

		// No free detail row (null or empty map) means every split value has been claimed.
		if (extensionDetail == null || extensionDetail.size() == 0) {
			RDPUtil.exception("红包已被领完。");
		}
		// 3、申请卡券
		Map<String, Object> cashVoucheReturnMap = null;
		// The picked row's value becomes the voucher's value, and "method" names the operation in
		// the map passed to the voucher service.
		paramMap.put("CASHVOUCHE_VALUE", extensionDetail.get("EXTENSION_DETAIL_VALUE"));
		paramMap.put("method", "applyCashVouche");
		// An RDPRuntimeException from the voucher service is reported with the claim-limit
		// message. Any other exception is only logged, which leaves the result null, so the
		// request answers code "1" with the network message below.
		try {
			cashVoucheReturnMap = RDPUtil.execBaseBizService("cashVoucheBizService",
					"applyCashVouche",
					paramMap);
		}   catch (RDPRuntimeException e) {
			RDPUtil.exception("卡券领取超过上限");
		}catch (Exception e) {
			LOG.error(new StringBuilder("调用代金券申请服务异常cashVoucheBizService#applyCashVouche，入参：").append(paramMap).append(" ， 异常信息：").append(e).toString());
		}
		LOG.debug(new StringBuilder("调用代金券申请服务cashVoucheBizService#applyCashVouche，入参：").append(paramMap).append(" ， 返回：").append(cashVoucheReturnMap).toString());
		if (cashVoucheReturnMap == null || cashVoucheReturnMap.size() == 0){
			return buildReturnMap("1", "网络异常。", returnMap);
		}
		// A voucher service result of "1" is passed back as is, with its own keys rather than code
		// and msg, and the detail row stays unclaimed.
		if ("1".equals(cashVoucheReturnMap.get("result"))) {
			return cashVoucheReturnMap;
		}

		// 4、到此步，说明申领卡券成功，更新红包明细的领用状态
		paramMap.put("CUSTOMER_CASHVOUCHE_ID", cashVoucheReturnMap.get("CUSTOMER_CASHVOUCHE_ID"));
		// The issued voucher ID and the picked detail ID are what the update uses to mark this row
		// as claimed.
		paramMap.put("EXTENSION_DETAIL_ID", extensionDetail.get("EXTENSION_DETAIL_ID"));
		// The detail-row update runs inside this log statement's argument chain, so it executes at
		// every log level; moving or removing the log line must keep the updateExtensionDetail
		// call. Rows are marked only after a voucher was issued.
		LOG.debug(new StringBuilder("更新红包明细表，入参：").append(paramMap).append(" ， 更新影响行数：").append(extensionMapper.updateExtensionDetail(paramMap)).toString());
		// Data is the caller's map, now carrying the voucher ID, the detail ID and the value.
		return buildReturnMap("0", "领用成功", paramMap, returnMap);
	}

	/**
	 * 声明必传的参数
	 *
	 * @param paramMap
	 * @return
	 */
	private Map<String, Object> verifyApplyNull(Map<String, Object> paramMap) {
		List<String> notNullKeyList = new ArrayList<String>();
		notNullKeyList.add("CUSTOMER_ID");
		notNullKeyList.add("PROMOTION_ID");
		notNullKeyList.add("EXTENSION_INFO_ID");
		return NotNullUtil.nullVerify(paramMap, notNullKeyList);
	}

	/**
	 * 构建响应map
	 *
	 * @param code 成功标识
	 * @param msg 提示信息
	 * @param dataMap 返回数据
	 * @param returnMap 响应map
	 * @return 响应map
	 */
	private Map<String, Object> buildReturnMap(String code, String msg, Map<String, Object> dataMap, Map<String, Object> returnMap) {
		// Reuses the three-argument form, then adds data; the map passed in is filled and
		// returned.
		returnMap = buildReturnMap(code, msg, returnMap);
		returnMap.put("data", dataMap);
		return returnMap;
	}

	/**
	 * 构建响应map
	 *
	 * @param code 成功标识
	 * @param msg 提示信息
	 * @param returnMap 响应map
	 * @return 响应map
	 */
	private Map<String, Object> buildReturnMap(String code, String msg, Map<String, Object> returnMap) {
		// Writes into and returns the map passed in, overwriting any earlier code or msg.
		returnMap.put("code", code);
		returnMap.put("msg", msg);
		return returnMap;
	}
	/**
	 * 展示详情
	 * 1、查询卡券使用范围
	 * 2、代金券信息（面值、代金类型等等）
	 * 3、查询用户领取的代金券信息，获取领取默认的期限等
	 * 4、查询领用详情，共几人，谁最佳
	 *
	 * @param paramMap
	 * @return
	 */
	public Map<String, Object> showDetailInfo(Map<String, Object> paramMap){
		Map<String, Object> returnMap = new HashMap<String, Object>();
		LOG.debug(new StringBuilder("领取红包后，获取展示信息，入参：").append(paramMap).toString());
		// All five IDs are required, including the customer voucher and detail IDs that a
		// successful claim returns.
		Map<String, Object> verifyResultMap = verifyShowParam(paramMap);
		if ("1".equals(verifyResultMap.get("code"))) {
			LOG.debug(new StringBuilder("领取红包后，获取展示信息失败，入参不合法，入参：").append(paramMap).append(" ， ").append("以下参数必填：").append(verifyResultMap.get("data")).toString());
			return buildReturnMap("1", new StringBuilder("以下参数必填：").append(verifyResultMap.get("data")).toString(), returnMap);
		}
		// getDetailInfo builds its own response map, so the one made here is used only for the
		// validation failure.
		return getDetailInfo(paramMap);
	}

	/**
	 * 校验展示接口入参
	 *
	 * @param paramMap
	 * @return
	 */
	private Map<String, Object> verifyShowParam(Map<String, Object> paramMap) {
		List<String> paramKeys = new ArrayList<String>();
		paramKeys.add("PROMOTION_CASHVOUCHE_ID");
		paramKeys.add("EXTENSION_INFO_ID");
		paramKeys.add("CUSTOMER_ID");
		paramKeys.add("CUSTOMER_CASHVOUCHE_ID");
		paramKeys.add("EXTENSION_DETAIL_ID");
		return NotNullUtil.nullVerify(paramMap, paramKeys);
	}

	/**
	 * 获取展示需要用的信息
	 *
	 * @param paramMap
	 * @return
	 */
	private Map<String, Object> getDetailInfo(Map<String, Object> paramMap) {
		Map<String, Object> returnMap = new HashMap<String, Object>();
		// Success is set first; each failed service call below overwrites it with "1" and returns,
		// keeping whatever was already added.
		returnMap.put("code", "0");

		Map<String, Object> cashReturnMap = null;
		try {
			//查询该代金券绑定的限制条件
			paramMap.put("method", "getCashVoucheScopeInfo");
			cashReturnMap = RDPUtil.execBaseBizService("cashVoucheBizService",
					"getCashVoucheScopeInfo",
					paramMap);
			LOG.debug(new StringBuilder("查询代金券对应的限制范围信息，入参：").append(paramMap).append("，返回：").append(cashReturnMap).toString());
		} catch (Exception e){
			LOG.error(new StringBuilder("查询代金券对应的限制范围信息出现异常，入参：").append(paramMap).append(" ， 异常信息：").append(e).toString());
			return buildReturnMap("1", "网络异常，请稍后再试。", returnMap);
		}
		// The scope call's "data" is a list of scope rows; client scopes are the BIZ_ID values of
		// rows whose SCOPE_TYPE is "CLIENT_TYPE".
		List<Map<String, Object>> scopeList = (List<Map<String, Object>>) cashReturnMap.get("data");
		List<String> clientScopeList = fetchScopeTypeValue(scopeList, "CLIENT_TYPE");
		returnMap.put("clientScopeList", clientScopeList);
		returnMap.put("scopeList", scopeList);

		Map<String, Object> cashVoucheMap = null;
		try {
			//查询代金券信息
			paramMap.put("method", "getCashVoucheMapInfo");
			cashVoucheMap = RDPUtil.execBaseBizService("cashVoucheBizService",
					"getCashVoucheMapInfo",
					paramMap);
			LOG.debug(new StringBuilder("查询代金券信息，入参：").append(paramMap).append("，返回：").append(cashVoucheMap).toString());
		} catch (Exception e){
			LOG.error(new StringBuilder("查询代金券信息出现异常，入参：").append(paramMap).append(" ， 异常信息：").append(e).toString());
			return buildReturnMap("1", "网络异常，请稍后再试。", returnMap);
		}
		Map<String, Object> cashVoucheMapInfo = (Map<String, Object>) cashVoucheMap.get(("cashVoucheMapInfo"));
		returnMap.put("cashVoucheInfo", cashVoucheMapInfo);

		Map<String, Object> customerCashVoucheMap = null;
		try {
			//代金券发放信息
			paramMap.put("method", "getCustomerCashVouche");
			customerCashVoucheMap = RDPUtil.execBaseBizService("cashVoucheBizService",
					"getCustomerCashVouche",
					paramMap);
			LOG.debug(new StringBuilder("查询用户-代金券关联表信息，入参：").append(paramMap).append("，返回：").append(customerCashVoucheMap).toString());
		} catch (Exception e){
			LOG.error(new StringBuilder("查询用户-代金券关联表信息出现异常，入参：").append(paramMap).append(" ， 异常信息：").append(e).toString());
			return buildReturnMap("1", "网络异常，请稍后再试。", returnMap);
		}
		Map<String, Object> customerCashVouche = (Map<String, Object>) customerCashVoucheMap.get(("customerCashVouche"));
		LOG.debug(new StringBuilder("用户领用代金券的信息，入参：").append(paramMap).append("，返回：").append(customerCashVouche).toString());
		returnMap.put("customerCashVouche", customerCashVouche);

		// Claim records come back with masked nicknames and an isMax flag set by processDetail.
		List<Map<String, Object>> achieveDetailList = qryApplyDetailInfo(paramMap);

		LOG.debug(new StringBuilder("小伙伴领用记录信息，入参：").append(paramMap).append("，加密后返回：").append(achieveDetailList).toString());
		returnMap.put("achieveDetailList", achieveDetailList);

		Map<String, Object> customerInfoMap = extensionMapper.getCustomerInfoByID(paramMap);
		LOG.debug(new StringBuilder("当前领用用户信息，入参：").append(paramMap).append("，返回：").append(customerInfoMap).toString());
		//敏感字段的隐藏
		possesSensitivePhone(customerInfoMap);
		returnMap.put("customerInfoMap", customerInfoMap);
		LOG.debug(new StringBuilder("获取领用详情信息，入参：").append(paramMap).append(" ， 返回returnMap:").append(returnMap).toString());
		return returnMap;
	}

	/**
	 * 小伙伴领用记录信息详情
	 *
	 * @param paramMap
	 * @return achieveDetailList
	 *
	 */
	public List<Map<String, Object>> qryApplyDetailInfo(Map<String, Object> paramMap) {
		List<Map<String, Object>> achieveDetailList = extensionMapper.getAchieveDetailInfo(paramMap);
		LOG.debug(new StringBuilder("小伙伴领用记录信息，入参：").append(paramMap).append("，返回：").append(achieveDetailList).toString());
		//敏感字段脱敏
		return processDetail(achieveDetailList);
	}

	/**
	 * 手机号脱敏处理
	 */
	private void possesSensitivePhone(Map<String, Object> customerInfoMap) {
		if (customerInfoMap == null || customerInfoMap.isEmpty()) {
			return;
		}
		String customerPhone = (String) customerInfoMap.get("CUSTOMER_PHONE");
		// Keeps the first three and last four characters around "****", so an 11-character
		// "12345678901" becomes "123****8901". The phone must have at least four characters, or
		// substring throws.
		if (StringUtils.isNotEmpty(customerPhone)) {
			String start = customerPhone.substring(0, 3);
			String middle = "****";
			String end = customerPhone.substring(customerPhone.length() - 4, customerPhone
        .length());

			customerInfoMap.put("CUSTOMER_PHONE_SENSITIVE", start + middle + end);
		}
	}
	/**
	 * 名字信息脱敏
	 */
	private void possesSensitiveName(Map<String, Object> achieveDetail) {
		if (achieveDetail == null || achieveDetail.isEmpty()) {
			return;
		}
		String customerNickname = (String) achieveDetail.get("CUSTOMER_NICKNAME");
		String startName = "";
		if (StringUtils.isNotEmpty(customerNickname)) {
			// Only the first character is tested against PATTERN, the CJK range U+4E00 to U+9FA5.
			// A match keeps that one character; otherwise up to two are kept, so "Alice" becomes
			// "Al***" and "A" becomes "A***".
			final Matcher matcher = PATTERN.matcher(customerNickname.substring(0, 1));
			if (matcher.matches()){
				startName = customerNickname.substring(0, 1);
			} else {//首字符非中文时保留前两位
				startName = customerNickname.substring(0, Math.min(2, customerNickname.length()));
			}
			customerNickname = startName + "***";
			// The masked nickname goes under a separate key and CUSTOMER_NICKNAME stays; a null or
			// empty nickname adds no masked key.
			achieveDetail.put("CUSTOMER_NICKNAME_SENSITIVE", customerNickname);
		}
	}

	/*
	 * 1、计算领用记录中的手气最佳
	 * 2、对姓名进行敏感字段处理
	 */
	private List<Map<String, Object>> processDetail(List<Map<String, Object>> achieveDetailList) {
		// The first pass finds the largest EXTENSION_DETAIL_VALUE, starting from 0, so values of 0
		// or below never become the max. The second pass masks names and sets the flags.
		Double max = 0D;
		Double temp = null;
		if (CollectionUtils.isNotEmpty(achieveDetailList)) {
			for (Map<String, Object> achieveDetail : achieveDetailList) {
				if (max < (temp = Double
            .parseDouble((String) achieveDetail.get("EXTENSION_DETAIL_VALUE")))) {
					max = temp;
				}
			}
			for (Map<String, Object> achieveDetail : achieveDetailList) {
				possesSensitiveName(achieveDetail);
				if (StringUtil.doubleEquals(max, Double.parseDouble((String) achieveDetail.get("EXTENSION_DETAIL_VALUE")))) {
					// "0" marks an entry equal to the max and "1" the rest, so equal top values
					// all get "0". Example: ["3.34", "3.33", "3.33"] gives "0", "1", "1".
					achieveDetail.put("isMax", "0");
				} else {
					achieveDetail.put("isMax", "1");
				}
			}
			return achieveDetailList;
		}
		// A null or empty list is returned unchanged.
		return achieveDetailList;
	}

	/**
	 * 筛选出对应范围中的值
	 *
	 * @param scopeList
	 * @param scopeType
	 * @return 筛选后的值
	 */
	private List<String> fetchScopeTypeValue(List<Map<String, Object>> scopeList, String scopeType) {
		List<String> scopeTypeValueList = new ArrayList<String>();
		if (CollectionUtils.isNotEmpty(scopeList)) {
			for (Map<String, Object> scopeMap : scopeList) {
				// Only rows whose SCOPE_TYPE equals scopeType contribute their BIZ_ID; a null or
				// empty scope list gives an empty list.
				if (scopeType.equals(scopeMap.get("SCOPE_TYPE"))) {
					scopeTypeValueList.add((String) scopeMap.get("BIZ_ID"));
				}
			}
			return scopeTypeValueList;
		}
		return scopeTypeValueList;
	}

	/**
	 * 统计已使用的红包数量
	 *
	 * @param paramMap
	 * @return
	 */
	public Integer countUsedExtension(Map<String, Object> paramMap) {
		// The count comes straight from the mapper query, with no checks on paramMap here.
		return extensionMapper.countUsedExtension(paramMap);
	}
}
