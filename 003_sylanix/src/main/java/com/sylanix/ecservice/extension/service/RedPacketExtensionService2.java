/*
 * Creates split "red packet" amounts for an order and hands them out one per customer as cash
 * vouchers, then builds the views shown after a claim. createExtension rejects an order that
 * already has a packet and requires exactly one active extension. It picks the highest condition
 * the order amount meets, inserts a customer-extension row, then inserts one detail row per
 * amount, split evenly or randomly. applyExtension checks the input; the synchronized apply then
 * checks expiry and earlier claims, takes a random unclaimed detail, asks cashVoucheBizService for
 * a voucher of that value and updates the detail. showDetailInfo and qryExtensionList gather
 * voucher, claim-history and customer data with masked phones and nicknames, or filter extension
 * lists by status.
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
import java.util.Comparator;
import java.util.Date;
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
 * Registered as the Spring bean "redPacketExtensionService2". It declares no mutable fields of its
 * own, so per-request data travels in the parameter maps, and several methods change those maps in
 * place.
 */
@Service("redPacketExtensionService2")
public class RedPacketExtensionService2 extends ExtensionService implements ExtensionConstants {
	
	/** LOG.*/
	private static final Logger LOG = Logger.getLogger(RedPacketExtensionService2.class);
	
	/** formatter. */
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#");
	
	/**
	 * Matches exactly one character in the CJK Unified Ideographs range U+4E00 to U+9FA5.
	 * possesSensitiveName tests only the first character of a nickname against it.
	 */
	private static final Pattern PATTERN = Pattern.compile("[\u4E00-\u9FA5]");

	/**
	 *
	 * 创建红包流程
	 * @param paramMap
	 * @return 返回DATA
	 */
	@Override
	@Transactional(rollbackFor = {RuntimeException.class, Exception.class})
	public Map<String, Object> createExtension(Map<String, Object> paramMap) {
	    // Step order matters: the customer-extension row is inserted first so that its generated
	    // ID can be stamped on every detail row. Each early exit returns code "1" with a message
	    // before anything is written. Only the full path returns code "0". The method runs in one
	    // transaction that rolls back on any exception, so a failure while inserting details also
	    // undoes the customer-extension row.
	    Map<String, Object> returnMap = new HashMap<>();
	    //查询该订单是否已经创建了红包
	    if (this.extensionMapper.countCreateByOrderId(paramMap).intValue() > 0) {
	        // A nonzero count for this order goes to RDPUtil.exception before any lookup or insert
	        // happens.
	        RDPUtil.exception("不可重复创建红包。");
	    }
	    //查询当前位置是否有对应的红包活动
	    List<Map<String, Object>> usingExtensionList = this.extensionMapper.getUsingExtensionList(paramMap);
	    LOG.debug(new StringBuilder("查询当前位置对应的活动，入参：").append(paramMap).append(" ， 返回：").append(usingExtensionList).toString());
	    
	    // Exactly one active extension must match. Both none and more than one end the flow with
	    // code "1" instead of choosing between them.
	    if (CollectionUtils.isEmpty(usingExtensionList)) {
	        LOG.debug(new StringBuilder("查询当前位置对应的活动，入参：").append(paramMap).append(" ，没有活动。").toString());
	        return buildReturnMap("1", "当前位置没有活动。", returnMap);
	    } else if (CollectionUtils.isNotEmpty(usingExtensionList) && usingExtensionList.size() > 1) {
	        LOG.debug(new StringBuilder("查询当前位置对应的活动，入参：").append(paramMap).append(" ，查询到多个活动：").append(usingExtensionList).toString());
	        return buildReturnMap("1", "查询到多个活动", returnMap);
	    }
	    // 查询当前活动对应的条件集合
	    List<Map<String, Object>> extensionConditionList = this.extensionMapper.getExtensionConditionList(usingExtensionList.get(0));
        // The single extension row found above is itself the query parameter for its condition
        // list.
        if (CollectionUtils.isEmpty(extensionConditionList)) {
            LOG.debug(new StringBuilder("查询当前位置对应的活动，入参：").append(paramMap).append(" ，没有拆分条件。").toString());
            return buildReturnMap("1", new StringBuilder("红包").append(usingExtensionList.get(0).get("EXTENSION_NAME")).append("，没有配置拆分条件").toString(), returnMap);
        }
        //匹配条件组	返回单个条件
	    Map<String, Object> extensionConditionMap = matchExtensionCondition(extensionConditionList, paramMap);
	    // null means no condition's threshold was met by the order amount, or every condition used
	    // an operator that matchExtensionCondition does not recognise.
	    if (extensionConditionMap == null) {
	        LOG.debug(new StringBuilder("查询当前位置对应的活动，")
	                .append("入参：").append(paramMap)
	                .append(" ，没有合适的条件配置")
	                .append("extensionConditionList").append("：").append(extensionConditionList).toString());
	        return buildReturnMap("1", new StringBuilder("红包").append(usingExtensionList.get(0).get("EXTENSION_NAME")).append("，没有合适的条件配置").toString(), returnMap);
	    }
	    //插入用户关联表
	    String customerExtensionID = saveCustomerExtension(paramMap, usingExtensionList.get(0), extensionConditionMap);
	    //红包拆分并保存明细表
	    this.saveRedPacket(customerExtensionID, usingExtensionList.get(0), extensionConditionMap);
	    // Extension fields are copied first and condition fields second, so where both maps share
	    // a key the condition's value wins. The new ID is added last so the caller can claim
	    // against it.
	    Map<String, Object> dataMap = new HashMap<>();
	    dataMap.putAll(usingExtensionList.get(0));
	    dataMap.putAll(extensionConditionMap);
	    dataMap.put("CUSTOMER_EXTENSION_ID", customerExtensionID);
	    return buildReturnMap("0", "红包创建成功", dataMap, returnMap);
	}

	/**
	 * 拆分红包金额并保存明细
	 *
	 * @param customerExtensionID 活动用户关联表ID
	 * @param usingExtension 当前活动
	 * @param extensionConditionMap 当前条件
	 */
	private void saveRedPacket(String customerExtensionID, Map<String, Object> usingExtension, Map<String, Object> extensionConditionMap) {
	    //1拆分金额
	    List<String> detailValueList = this.getDetailValueList(usingExtension, extensionConditionMap);
	    LOG.debug(new StringBuilder("红包-创建流程-红包拆解金额，入参：").append(detailValueList).toString());
	    Map<String, Object> extensionDetailMap = null;
	    String extensionDetailId = null;
	    // One detail row is inserted per split amount, each with a fresh UUID and the shared
	    // customer-extension ID. An empty list (unknown VALUE_TYPE) inserts no detail rows.
	    for (String detailValue : detailValueList) {
	        //插入明细表
	        extensionDetailMap = new HashMap<>();
	        extensionDetailId = StringUtil.getUuid32();
	        extensionDetailMap.put("EXTENSION_DETAIL_ID", extensionDetailId);
	        extensionDetailMap.put("CUSTOMER_EXTENSION_ID", customerExtensionID);
	        extensionDetailMap.put("EXTENSION_DETAIL_VALUE", detailValue);
	        LOG.debug(new StringBuilder("红包-创建流程-入库-红包明细表，入参：").append(extensionDetailMap).toString());
	        this.extensionMapper.insertExtension2Detail(extensionDetailMap);
	    }
	    
	}
	
    /**
     * 获取拆分详情分别是几个值
     *
     * @param usingExtension 基础活动信息
     * @param extensionConditionMap 具体条件信息
     * @return list 的size则是分为几个明细表
     */
	private List<String> getDetailValueList(Map<String, Object> usingExtension, Map<String, Object> extensionConditionMap) {
	    // Returns an empty list when VALUE_TYPE is neither EXT301 nor EXT302. CONDITION_VALUE3 is
	    // the total and CONDITION_VALUE2 the count; both must parse as int, or parseInt throws.
	    List<String> detailValueList = new ArrayList<>();
	    String valueType = (String) usingExtension.get("VALUE_TYPE");
	    //取拆分总金额
	    int extensionValue = Integer.parseInt((String) extensionConditionMap.get("CONDITION_VALUE3"));
	    //取拆分数量
	    int extensionNum = Integer.parseInt((String) extensionConditionMap.get("CONDITION_VALUE2"));
	    //平均拆分
        if (ExtensionConstants.ValueType.EXT301.getValueTypeCode().equals(valueType)) {
            // Splits in hundredths so the shares add up exactly. With total 10 and count 3, cents
            // is 1000 and each share is 333, giving "3.33". The 1000 % 3 = 1 remaining hundredth
            // goes to the first entry as "3.34", so 3.34 + 3.33 + 3.33 = 10.00. A count of zero
            // makes the integer division throw ArithmeticException.
            long cents = extensionValue * 100L;
            String detailValue = String.valueOf((double) (cents / extensionNum) / 100);
                detailValueList = buildAverageDetailValueList(detailValue, extensionNum);
                // The remainder is always below extensionNum, so the indexes stay in range. Each
                // of the first "remainder" entries gets one extra hundredth.
                for (int i = 0; i < cents % extensionNum; i++) {
                    detailValueList.set(i, String.valueOf((double) (cents / extensionNum + 1) / 100));
                }
                LOG.debug(new StringBuilder("红包-创建流程-平均面值拆分，")
                        .append("红包总金额：").append(extensionValue)
                        .append(" ， 拆分数量：").append(extensionNum)
                        .append(" ， 拆分结果：").append(detailValueList).toString());
        } else if (ExtensionConstants.ValueType.EXT302.getValueTypeCode().equals(valueType)) {
            //随机拆分
            int minValue = Integer.parseInt((String) usingExtension.get("EXTENSION_MIN_VALUE"));
            // The min and max come from the extension, not the condition, and bound every single
            // share. Random shares come out as whole numbers such as "7", unlike the two-decimal
            // average shares.
            int maxValue = Integer.parseInt((String) usingExtension.get("EXTENSION_MAX_VALUE"));
            detailValueList = buildRandomDetailValueList(extensionValue, extensionNum, minValue, maxValue);
            LOG.debug(new StringBuilder("红包-创建流程-随机面值拆分，")
                    .append("红包总金额：").append(extensionValue)
                    .append(" ， 拆分数量：").append(extensionNum)
                    .append(" ， 拆分最小值：").append(minValue)
                    .append(" ， 拆分最大值：").append(maxValue)
                    .append(" ， 拆分结果：").append(detailValueList).toString());
        }
        return detailValueList;
    }
	
	/**
	 * 在最小值和最大值之间随机拆分总金额
	 */
	public List<String> buildRandomDetailValueList(int extensionValue,
            int extensionNum, int minValue, int maxValue) {
	    // This range check is the precondition that lets reviseDetailValueList finish. A sum of
	    // extensionNum values, each in [minValue, maxValue], can reach the total only if count*min
	    // <= total <= count*max. For example, 3 shares of 2 to 10 can cover totals from 6 to 30.
	    if ((extensionNum * minValue) > extensionValue || (extensionNum * maxValue) < extensionValue) {
	        RDPUtil.exception(new StringBuilder("该拆分逻辑不合法，拆分信息：红包总金额：").append(extensionValue)
	                .append(" ， 拆分数量：").append(extensionNum)
                    .append(" ， 拆分最小值：").append(minValue)
                    .append(" ， 拆分最大值：").append(maxValue).toString());
	    }
	    List<Integer> valueList = new ArrayList<>();
	    for (int i = 0; i < extensionNum; i++) {
	        // Each draw is an offset from 0 to maxValue-minValue added to minValue, so every value
	        // starts in range. The raw sum usually misses the total and is corrected afterwards.
	        int randomValue = getLimitValue(0, maxValue - minValue);
	        valueList.add(randomValue + minValue);
	        
	    }
        return reviseDetailValueList(valueList, extensionValue, extensionNum, minValue, maxValue);
    }
	
	/**
     * 创建相同金额的列表
     * @param detailValue 金额
     * @param extensionNum 数量
     * @return List<String> list
     */
    private List<String> buildAverageDetailValueList(String detailValue, Integer extensionNum) {
        // Every entry is the same String instance. getDetailValueList later replaces some entries
        // through set, which leaves the others unchanged.
        List<String> detailValueList = new ArrayList<>();
        for (int i = 0; i < extensionNum; i++) {
            detailValueList.add(detailValue);
        }
        return detailValueList;
    }
    
    /**
     * 随机值
     * @param minValue 
     * @param maxValue
     * @return
     */
    private static int getLimitValue(int minValue, int maxValue) {
        int value = 0;
        do {
            // Math.random() gives [0, 1), scaled here to [0, max-min). The "#" format rounds that
            // to a whole number using DecimalFormat's default half-even rounding, so max-min
            // itself can come out: with min 0 and max 8, a draw of 7.6 formats to "8". When max
            // equals min the result is always min, and the loop repeats only if rounding lands
            // outside the bounds.
            value = minValue + Integer.parseInt(DECIMAL_FORMAT.format(Math.random() * (maxValue - minValue)));
        } while (value < minValue || value > maxValue);
        return value;
    }
    
    /**
     * 校验拆分的明细
     *
     * @param valueList
     * @return
     */
    private List<String> reviseDetailValueList(List<Integer> valueList, int extensionValue,
            int extensionNum, int minValue, int maxValue) {
        // Loops until the sum equals the total, changing one element per pass: a sum that is too
        // high trims the largest element, a sum that is too low raises the smallest. Example with
        // total 20, min 2, max 10: [9, 8, 7] sums to 24, so the 9 becomes 5, and [7, 8, 5] sums to
        // 20 and is returned as "7","8","5". The result order follows the last sort and edit, not
        // the order drawn.
        List<String> returnList = new ArrayList<>();
        //反复调整，直到明细总和等于拆分总金额
        while (true) {
            int count = 0;
            for (Integer i : valueList) {
                count += i;
            }
            // An exact match is the only exit. Each pass either closes the gap or pins one element
            // at its bound, and the range check in buildRandomDetailValueList guarantees a pass
            // can always do one of these.
            if (count <= extensionValue) {
                //该值小于拆分总大小
                if (count < extensionValue) {
                    int distance = extensionValue - count;
                    valueList = recombineValueListForLess(distance, valueList, maxValue);
                } else {
                    //拆分完毕退出循环
                    for (Integer value : valueList) {
                        returnList.add(String.valueOf(value));
                    }
                    break;
                }
            } else {
                //大于拆分总金额
                int distance = count - extensionValue;
                valueList = recombineValueListForMore(distance, valueList, minValue);
            }
        }
        return returnList;
    }

    /**
     * Lowers the largest element by the excess, but not below minValue, and sorts valueList in
     * place. Example: [3, 4, 10] with excess 9 and min 2 gives 10 - 9 = 1, which is below 2, so
     * the 10 becomes 2. The remaining excess of 1 is handled on the next pass of
     * reviseDetailValueList.
     */
    private List<Integer> recombineValueListForMore(int distance, List<Integer> valueList, int minValue) {
        //先从小到大排序
        Collections.sort(valueList);
        //直接拿最大的那个
        int lastMax = valueList.get(valueList.size() - 1);
        valueList.remove(valueList.size() - 1);
        int last = lastMax - distance > minValue ? lastMax - distance: minValue;
        valueList.add(last);
        return valueList;
    }

    /**
     * Mirror of the method above: raises the smallest element by the shortfall, capped at
     * maxValue, and puts it back at the front. Example: [2, 3, 4] short by 11 with max 10 gives 2
     * + 11 = 13, capped to 10, so the list becomes [10, 3, 4] with sum 17. The shortfall of 3 goes
     * to the next pass, where the 3 becomes 6.
     */
    private List<Integer> recombineValueListForLess(int distance,
            List<Integer> valueList, int maxValue) {
        //先从小到大排序
        Collections.sort(valueList);
        //直接拿最小的那个
        int firstMin = valueList.get(0);
        valueList.remove(0);
        // From here distance holds the candidate new value (old minimum plus shortfall), not a
        // gap.
        distance += firstMin;
        int first = distance > maxValue ? maxValue : distance;
        valueList.add(0, first);
        return valueList;
    }

    /**
	 * 存用户关联表，用户相关信息
	 *
	 * @param paramMap
	 * @param usingExtensionMap
	 * @return
	 */
	private String saveCustomerExtension(Map<String, Object> paramMap, Map<String, Object> usingExtensionMap, Map<String, Object> extensionConditionMap) {
	    // The generated ID is returned so that saveRedPacket can link each detail row to this row.
	    String customerExtensionID = StringUtil.getUuid32();
	    Map<String, Object> saveParam = new HashMap<>();
	    saveParam.put("CUSTOMER_EXTENSION_ID", customerExtensionID);
	    saveParam.put("EXTENSION_INFO_ID", usingExtensionMap.get("EXTENSION_INFO_ID"));
	    saveParam.put("CUSTOMER_ID", paramMap.get("customerId"));
	    saveParam.put("APPLY_TIME", StringUtil.getNowTime());
	    //红包的场景为：订单ID
	    saveParam.put("BIZ_ID", paramMap.get("orderId"));
	    saveParam.put("PROMOTION_CASHVOUCHE_ID", extensionConditionMap.get("PROMOTION_CASHVOUCHE_ID"));
	    // Total and count are stored from the same condition keys that getDetailValueList splits
	    // with, so the stored figures describe the inserted details.
	    saveParam.put("EXTENSION_VALUE", extensionConditionMap.get("CONDITION_VALUE3"));
	    saveParam.put("EXTENSION_NUM", extensionConditionMap.get("CONDITION_VALUE2"));
	    // The insert runs inside the argument of LOG.debug, and Java evaluates that argument
	    // before the call whatever the log level. Removing or guarding this log statement would
	    // stop the row from being written.
	    LOG.debug(new StringBuilder("插入红包-用户关联表E_CUSTOMER_EXTENSION ，")
	            .append("入参：").append(saveParam)
	            .append(" ，影响的行数为：").append(this.extensionMapper.insertCustomerExtension(saveParam)).toString());
	    return customerExtensionID;
	}
	
    /**
     * 针对条件池拆分条件和订单信息 选出合适的条件
     * @param extensionConditionList
     * @param paramMap
     * @return
     */
    private Map<String, Object> matchExtensionCondition(List<Map<String, Object>> extensionConditionList, Map<String, Object> paramMap) {
        // orderAmount must be a numeric string; null or non-numeric input makes Double.parseDouble
        // throw.
        String orderAmountStr = (String) paramMap.get("orderAmount");
        Double orderAmount = Double.parseDouble(orderAmountStr);
        // Sorts the caller's list in place, highest CONDITION_VALUE1 first, so the first match is
        // the highest threshold the order clears. Example: thresholds 50 and 100, both ">=", with
        // an order of 120 return the 100 condition, not the 50.
        this.sort(extensionConditionList);
        //抽取合适条件
        for (Map<String, Object> extensionCondition : extensionConditionList) {
            boolean isMathch = false;
            String conditionAmoutStr = (String) extensionCondition.get("CONDITION_VALUE1");
            Double conditionAmout = Double.parseDouble(conditionAmoutStr);
            // Only ">", ">=" and "=" are recognised; any other operator never matches and that
            // condition is skipped. "=" compares the two double values exactly.
            String compareOperator = (String) extensionCondition.get("CONDITION_PARAM1");
            if (">".equals(compareOperator)) {
                isMathch = orderAmount > conditionAmout;
            } else if (">=".equals(compareOperator)) {
                isMathch = orderAmount >= conditionAmout;
            } else if ("=".equals(compareOperator)) {
                isMathch = orderAmount.doubleValue() == conditionAmout.doubleValue();
            }
            if (isMathch) {
                return extensionCondition;
            }
        }
        return null;
    }

	/**
	 * 申领红包入口
	 */
	@Override
	protected Map<String, Object> applyExtension(Map<String, Object> paramMap) {
	    Map<String, Object> returnMap = new HashMap<>();
	    Map<String, Object> nullVerifyResult = this.verifyApplyNull(paramMap);
	    LOG.debug(new StringBuilder("红包-申请红包流程-入参校验，入参：").append(paramMap).
	            append(" ， 校验返回结果：").append(nullVerifyResult).toString());
	    // A code of "1" from the null check means required keys are missing, and its "data" is
	    // shown in the message. Only complete requests reach apply.
	    if ("1".equals(nullVerifyResult.get("code"))) {
	        return buildReturnMap("1", new StringBuilder("以下参数必填：").append(nullVerifyResult.get("data")).toString(), returnMap);
	    }
	    return this.apply(paramMap, returnMap);
	}
	
	/**
	 * 申领参数的非空校验
	 * 
	 * @param paramMap 入参
	 * @return
	 */
	private Map<String, Object> verifyApplyNull(Map<String, Object> paramMap) {
	    List<String> notNullKeyList = new ArrayList<String>();
	    notNullKeyList.add("CUSTOMER_ID");
	    notNullKeyList.add("PROMOTION_ID");
	    notNullKeyList.add("CUSTOMER_EXTENSION_ID");
	    return NotNullUtil.nullVerify(paramMap, notNullKeyList);
	}

	/**
	 * 拼装需要返回到页面的参数
	 *
	 * @param code
	 * @param msg
	 * @param dataMap
	 * @param returnMap
	 * @return
	 */
	private Map<String, Object> buildReturnMap(String code, String msg, Map<String, Object> dataMap, Map<String, Object> returnMap) {
	    // Writes code and msg through the three-argument overload, then attaches dataMap under
	    // "data". returnMap is changed and returned, not copied.
	    returnMap = buildReturnMap(code, msg, returnMap);
	    returnMap.put("data", dataMap);
	    return returnMap;
	}

	/**
	 * 仅仅把状态码和错误信息传递给前台
	 *
	 * @param code
	 * @param msg
	 * @param returnMap
	 * @return
	 */
	private Map<String, Object> buildReturnMap(String code, String msg, Map<String, Object> returnMap) {
	    returnMap.put("code", code);
	    returnMap.put("msg", msg);
	    return returnMap;
	}

	/**
	 * 申领方法
	 *
	 * @param paramMap
	 * @param returnMap 返回前台的结果
	 * @return
	 */
    private synchronized Map<String, Object> apply(Map<String, Object> paramMap, Map<String, Object> returnMap) {
        // Because the method is synchronized, calls on this instance run one at a time within one
        // JVM. The steps run in order: still-effective check, one-per-customer check, random
        // detail pick, voucher issue, then detail update. One claim's check, pick and update
        // therefore finish before another claim starts.
        if (this.extensionMapper.countEffectExtension(paramMap).intValue() == 0) {
            RDPUtil.exception("该红包已过期。");
        }
        //校验该用户是否已经领过
        int customerHoldNum = this.extensionMapper.countCustomerApplyDetail(paramMap);
        LOG.debug(new StringBuilder("红包领用流程，")
                .append("入参：").append(paramMap)
                .append(" ， 该用户持有该红包的数量：").append(customerHoldNum).toString());
        // A customer may hold at most one detail of this packet.
        if (customerHoldNum > 0) {
            RDPUtil.exception("您已经领过红包了。");
        }
        // A null or empty row means no detail is left to hand out.
        Map<String, Object> extensionDetail = this.extensionMapper.getRandomExtensionDetail(paramMap);
        if (extensionDetail == null || extensionDetail.size() == 0) {
            RDPUtil.exception("红包已被领完。");
        }
        //调用领取代金券的接口  返回代金券码返回  卡券领取超过上限  网络异常
        Map<String, Object> cashVoucheReturnMap = null;
        // paramMap is changed in place: the voucher value and a "method" key are added for the
        // remote call, and the same map later becomes the success data.
        paramMap.put("CASHVOUCHE_VALUE", extensionDetail.get("EXTENSION_DETAIL_VALUE"));
        paramMap.put("method", "applyCashVouche");
        try {
            cashVoucheReturnMap = RDPUtil.execBaseBizService("cashVoucheBizService", "applyCashVouche", paramMap);
        } catch (RDPRuntimeException runtimeException) {
            RDPUtil.exception("卡券领取超过上限");
        } catch (Exception e) {
            LOG.error(new StringBuilder("调用代金券申请服务异常")
                    .append("cashVoucheBizService").append("#").append("applyCashVouche")
                    .append("，入参：").append(paramMap).append(" ， 异常信息：").append(e).toString());
        }
        LOG.debug(new StringBuilder("调用代金券申请服务")
                .append("cashVoucheBizService").append("#").append("applyCashVouche")
                .append("，入参：").append(paramMap)
                .append(" ， 返回：").append(cashVoucheReturnMap).toString());
        if (cashVoucheReturnMap == null || cashVoucheReturnMap.size() == 0) {
            return buildReturnMap("1", "网络异常。", returnMap);
        }
        // A "result" of "1" from the voucher service is passed back to the caller as is, and the
        // detail row is not updated.
        if ("1".equals(cashVoucheReturnMap.get("result"))) {
            return cashVoucheReturnMap;
        } 
        // The voucher ID and detail ID are added for the update. They also end up in the success
        // data, and both are among the keys that showDetailInfo requires.
        paramMap.put("CUSTOMER_CASHVOUCHE_ID", cashVoucheReturnMap.get("CUSTOMER_CASHVOUCHE_ID"));
        paramMap.put("EXTENSION_DETAIL_ID", extensionDetail.get("EXTENSION_DETAIL_ID"));
        // As with the insert above, the update call sits inside the log argument and runs whatever
        // the log level.
        LOG.debug(new StringBuilder("更新红包明细表，入参：")
                .append(paramMap).append(" ， 更新影响行数：").append(this.extensionMapper.updateApplyExtensionDetail(paramMap)).toString());
        return buildReturnMap("0", "领用成功", paramMap, returnMap);
    }
	
	/**
	 * 领取红包后，获取展示信息
	 *
	 * @param paramMap
	 * @return
	 */
	public Map<String, Object> showDetailInfo(Map<String, Object> paramMap) {
	    Map<String, Object> returnMap = new HashMap<String, Object>();
	    LOG.debug(new StringBuilder("领取红包后，获取展示信息，入参：").append(paramMap).toString());
	    //校验paramMap的非空, PROMOTION_CASHVOUCHE_ID\CUSTOMER_EXTENSION_ID\CUSTOMER_ID\CUSTOMER_CASHVOUCHE_ID\EXTENSION_DETAIL_ID
	    Map<String, Object> verifyResultMap = this.verifyShowParam(paramMap);
	    // Any missing required key stops the flow here with code "1"; only complete requests reach
	    // the remote look-ups.
	    if ("1".equals(verifyResultMap.get("code"))) {
	        LOG.debug(new StringBuilder("领取红包后，获取展示信息失败，入参不合法，入参：").append(paramMap).append(" ， ")
	                .append("以下参数必填：").append(verifyResultMap.get("data")).toString());
	        return buildReturnMap("1", new StringBuilder("以下参数必填：").append(verifyResultMap.get("data")).toString(), returnMap);
	    }
        //查询详情
        return getDetailInfo(paramMap);
	}

	/**
	 * Required keys for showDetailInfo. CUSTOMER_CASHVOUCHE_ID and EXTENSION_DETAIL_ID are the two
	 * that apply adds on a successful claim.
	 */
	private Map<String, Object> verifyShowParam(Map<String, Object> paramMap) {
	    List<String> notNullKeyList = new ArrayList<String>();
	    notNullKeyList.add("PROMOTION_CASHVOUCHE_ID");
	    notNullKeyList.add("CUSTOMER_EXTENSION_ID");
	    notNullKeyList.add("CUSTOMER_ID");
	    notNullKeyList.add("CUSTOMER_CASHVOUCHE_ID");
	    notNullKeyList.add("EXTENSION_DETAIL_ID");
	    return NotNullUtil.nullVerify(paramMap, notNullKeyList);
	}
	
	/**
	 * 获取详细信息
	 *
	 * @param paramMap
	 * @return returnMap
	 * <pre>
	 *  1.查询该代金券范围（从接口获取）
	 *  2.查询该代金券信息（从接口获取）
	 *  3.查询用户-代金券关联信息（从接口获取）
	 *  4.查询领用记录
	 *  5.查询当前领用用户信息
	 * </pre>
	 */
	private Map<String, Object> getDetailInfo(Map<String, Object> paramMap) {
	    // Builds the result in steps: three cashVoucheBizService calls, then the claim history,
	    // then the current customer. Each remote call overwrites "method" in paramMap. A failing
	    // call returns code "1" at once, keeping whatever earlier steps already put into
	    // returnMap.
	    Map<String, Object> returnMap = new HashMap<String, Object>();
	    //默认为正常
	    returnMap.put("code", "0");
	    //查询代金券对应的限制范围信息
	    Map<String, Object> cashReturnMap = null;
	    try {
	        paramMap.put("method", "getCashVoucheScopeInfo");
	        cashReturnMap = RDPUtil.execBaseBizService("cashVoucheBizService", "getCashVoucheScopeInfo", paramMap);
	        LOG.debug(new StringBuilder("查询代金券对应的限制范围信息，入参：").append(paramMap).append("，返回：").append(cashReturnMap).toString());
	    } catch (Exception e) {
	        LOG.error(new StringBuilder("查询代金券对应的限制范围信息出现异常，入参：").append(paramMap).append(" ， 异常信息：").append(e).toString());
	        return buildReturnMap("1", "网络异常，请稍后再试。", returnMap);
	    }
	    // The scope list is kept whole under "scopeList" and also reduced to the BIZ_IDs of its
	    // CLIENT_TYPE entries.
	    List<Map<String, Object>> scopeList = (List<Map<String, Object>>) cashReturnMap.get("data");
	    List<String> clientScopeList = this.fetchScopeTypeValue(scopeList, "CLIENT_TYPE");
	    //放入适用范围
	    returnMap.put("clientScopeList", clientScopeList);
	    returnMap.put("scopeList", scopeList);
	    //查询面额信息
	    Map<String, Object> cashVoucheMap = null;
	    try {
	        paramMap.put("method", "getCashVoucheMapInfo");
	        cashVoucheMap = RDPUtil.execBaseBizService("cashVoucheBizService", "getCashVoucheMapInfo", paramMap);
	        LOG.debug(new StringBuilder("查询代金券信息，入参：").append(paramMap).append("，返回：").append(cashVoucheMap).toString());
	    } catch (Exception e) {
	        LOG.error(new StringBuilder("查询代金券信息出现异常，入参：").append(paramMap).append(" ， 异常信息：").append(e).toString());
	        return buildReturnMap("1", "网络异常，请稍后再试。", returnMap);
	    }
	    Map<String, Object> cashVoucheMapInfo = (Map<String, Object>) cashVoucheMap.get("cashVoucheMapInfo");
	    //面额放入返回值
	    returnMap.put("cashVoucheInfo", cashVoucheMapInfo);
	    //查询用户-代金券关联表信息
	    Map<String, Object> customerCashVoucheMap = null;
	    try {
	        paramMap.put("method", "getCustomerCashVouche");
	        customerCashVoucheMap = RDPUtil.execBaseBizService("cashVoucheBizService", "getCustomerCashVouche", paramMap);
	        LOG.debug(new StringBuilder("查询用户-代金券关联表信息，入参：").append(paramMap).append("，返回：").append(customerCashVoucheMap).toString());
	    } catch (Exception e) {
	        LOG.error(new StringBuilder("查询用户-代金券关联表信息出现异常，入参：").append(paramMap).append(" ， 异常信息：").append(e).toString());
	        return buildReturnMap("1", "网络异常，请稍后再试。", returnMap);
	    }
	    Map<String, Object> customerCashVouche = (Map<String, Object>) customerCashVoucheMap.get("customerCashVouche");
	    LOG.debug(new StringBuilder("用户领用代金券的信息，入参：").append(paramMap).append("，返回：").append(customerCashVouche).toString());
	    returnMap.put("customerCashVouche", customerCashVouche);
	    //查询用户领取记录
	    List<Map<String, Object>> achieveDetailList = this.qryApplyDetailInfo(paramMap);
	    LOG.debug(new StringBuilder("小伙伴领用记录信息，入参：").append(paramMap).append("，加密后返回：").append(achieveDetailList).toString());
	    //记录放入返回值
	    returnMap.put("achieveDetailList", achieveDetailList);
	    //查询当前领用用户的信息
	    Map<String, Object> customerInfoMap = extensionMapper.getCustomerInfoByID(paramMap);
	    LOG.debug(new StringBuilder("当前领用用户信息，入参：").append(paramMap).append("，返回：").append(customerInfoMap).toString());
	    // Adds CUSTOMER_PHONE_SENSITIVE to the customer map in place; a null or empty map is left
	    // alone.
	    possesSensitivePhone(customerInfoMap);
	    //用户信息放入返回值
	    returnMap.put("customerInfoMap", customerInfoMap);
	    LOG.debug(new StringBuilder("获取领用详情信息，入参：").append(paramMap).append(" ， 返回returnMap:").append(returnMap).toString());
	    return returnMap;
	}
	
	/**
	 * Collects BIZ_ID from each scope whose SCOPE_TYPE equals scopeType. A null or empty scopeList
	 * gives an empty list.
	 */
	private List<String> fetchScopeTypeValue(List<Map<String, Object>> scopeList, String scopeType) {
	    List<String> scopeTypeValueList = new ArrayList<String>();
	    if (CollectionUtils.isNotEmpty(scopeList)) {
	        for (Map<String, Object> scopeMap : scopeList) {
	            if (scopeType.equals(scopeMap.get("SCOPE_TYPE"))) {
	                scopeTypeValueList.add((String) scopeMap.get("BIZ_ID"));
	            }
	        }
	        return scopeTypeValueList;
	    } else {
	        return scopeTypeValueList;
	    }
	}
	
	/**
	 * 查询领取记录
	 *
	 * @param paramMap
	 * @return List<Map<String, Object>>，每条记录带 isMax（“0”代表是最大金额 “1”代表否）
	 */
	public List<Map<String, Object>> qryApplyDetailInfo(Map<String, Object> paramMap) {
	    //查询详情表
	    List<Map<String, Object>> achieveDetailList = this.extensionMapper.getApplyDetailList(paramMap);
	    // processDetail changes these mapper rows in place and returns the same list.
	    LOG.debug(new StringBuilder("小伙伴领用记录信息，入参：").append(paramMap).append("，返回：").append(achieveDetailList).toString());
	    //昵称脱敏并标记最大金额
	    return processDetail(achieveDetailList);
	}

	/**
	 * Keeps the first three and last four characters, so "12345678901" becomes "123****8901"; the
	 * full number stays under CUSTOMER_PHONE. A non-empty number shorter than four characters
	 * makes substring throw StringIndexOutOfBoundsException.
	 */
	private void possesSensitivePhone(Map<String, Object> customerInfoMap) {
	    if (customerInfoMap != null && !customerInfoMap.isEmpty()) {
	        //手机号脱敏：前3位+****+后4位
	        String customerPhone = (String) customerInfoMap.get("CUSTOMER_PHONE");
	        if (StringUtils.isNotEmpty(customerPhone)) {
	            String start = customerPhone.substring(0, 3);
	            String middle = "****";
	            String end = customerPhone.substring(customerPhone.length() - 4, customerPhone.length());
	            customerInfoMap.put("CUSTOMER_PHONE_SENSITIVE", new StringBuilder(start).append(middle).append(end).toString());
	        }
	    }
    }
	
	/**
	 * Makes two passes. The first finds the largest EXTENSION_DETAIL_VALUE. The second masks names
	 * and flags every row equal to that largest value with isMax "0", so ties all get "0": values
	 * 3.5, 7, 7 are flagged "1", "0", "0". Null or empty lists are returned unchanged.
	 */
	private List<Map<String, Object>> processDetail(List<Map<String, Object>> achieveDetailList) {
	    Double max = 0D;
	    if (CollectionUtils.isNotEmpty(achieveDetailList)) {
	        for (Map<String, Object> achieveDetail : achieveDetailList) {
	            Double temp;
	            if (max < (temp = Double.parseDouble((String) achieveDetail.get("EXTENSION_DETAIL_VALUE")))) {
	                max = temp;
	            }
	        }
	        for (Map<String, Object> achieveDetail : achieveDetailList) {
	        	//处理敏感姓名
	        	possesSensitiveName(achieveDetail);
	            if (StringUtil.doubleEquals(max, Double.parseDouble((String) achieveDetail.get("EXTENSION_DETAIL_VALUE")))) {
	                // 0代表是 
	                achieveDetail.put("isMax", "0");
	            } else {
	                achieveDetail.put("isMax", "1");
	            }
	        }
	        return achieveDetailList;
	    }
        return achieveDetailList;
    }

	/**
	 * A nickname starting with a CJK ideograph keeps one character; any other keeps up to two;
	 * then "***" is appended. So "Alice" becomes "Al***" and "A" becomes "A***". The masked form
	 * goes to CUSTOMER_NICKNAME_SENSITIVE, and CUSTOMER_NICKNAME is left unchanged.
	 */
	private void possesSensitiveName(Map<String, Object> achieveDetail) {
		if(achieveDetail != null && !achieveDetail.isEmpty()) {
			String customerNickname = (String) achieveDetail.get("CUSTOMER_NICKNAME");
			String startName = "";
			if(StringUtils.isNotEmpty(customerNickname)) {
				Matcher matcher = PATTERN.matcher(customerNickname.substring(0, 1));
				if(matcher.matches()) {
					startName = customerNickname.substring(0, 1);
				}else {
					startName = customerNickname.substring(0, Math.min(2, customerNickname.length()));
				}
				customerNickname = new StringBuilder(startName).append("***").toString();
				achieveDetail.put("CUSTOMER_NICKNAME_SENSITIVE", customerNickname);
			}
        }
    }

	/**
	 * Passes straight through to the mapper, with no checks added here.
	 */
	public Integer countUsingExtensionDetail(Map<String, Object> paramMap) {
	    return this.extensionMapper.countUsingExtensionDetail(paramMap);
	}

	protected List<Map<String, Object>> getExtensionDetailList(Map<String, Object> paramMap) {
	    return this.extensionMapper.getExtensionDetailList(paramMap);
	}
	
	/**
	 * 筛选未领完且未过期的红包
	 *
	 * @param extensionInfoList
	 * @return
	 */
	private List<Map<String, Object>> getUnusedExtensionList(List<Map<String, Object>> extensionInfoList) {
	    // A row counts as unused when fewer details were claimed than created and END_TIME is
	    // still in the future; for example, 5 created, 3 claimed and not yet ended is kept.
	    // EXTENSION_NUM must be a numeric string and DETAIL_USED_NUM a Long, or the parse or cast
	    // throws.
	    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	    if (CollectionUtils.isNotEmpty(extensionInfoList)) {
	        for (Map<String, Object> extensionInfo : extensionInfoList) {
	            Long extensionNum = Long.parseLong((String) extensionInfo.get("EXTENSION_NUM"));
	            Long shareNum = (Long) extensionInfo.get("DETAIL_USED_NUM");
	            if (extensionNum > shareNum) {
	            	String endTimeStr = (String) extensionInfo.get("END_TIME");
					Date endTime = StringUtil.getTime(endTimeStr);
					if (new Date().getTime() < endTime.getTime()) {
	                	list.add(extensionInfo);
	                }
	            }
	        }
	        return list;
	    } else {
	        return list;
	    }
    }
	
	/**
	 * Keeps fully claimed rows (claimed >= created), whatever their end time. A fully claimed
	 * expired row therefore lands here and not in the out-of-time list.
	 */
	private List<Map<String, Object>> getUsedExtensionList(List<Map<String, Object>> extensionInfoList) {
	    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	    if (CollectionUtils.isNotEmpty(extensionInfoList)) {
	        for (Map<String, Object> extensionInfo : extensionInfoList) {
	            Long extensionNum = Long.parseLong((String) extensionInfo.get("EXTENSION_NUM"));
	            Long shareNum = (Long) extensionInfo.get("DETAIL_USED_NUM");
	            if (extensionNum <= shareNum) {
	            	list.add(extensionInfo);
	            }
	        }
	        return list;
	    } else {
	        return list;
	    }
	}
	
	/**
	 * Keeps rows that have expired and are not fully claimed. A row whose END_TIME equals the
	 * current millisecond appears in neither this list nor the unused list.
	 */
	private List<Map<String, Object>> getOutTimeExtensionList(List<Map<String, Object>> extensionInfoList) {
	    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	    if (CollectionUtils.isNotEmpty(extensionInfoList)) {
	        for (Map<String, Object> extensionInfo : extensionInfoList) {
	            String endTimeStr = (String) extensionInfo.get("END_TIME");
				Date endTime = StringUtil.getTime(endTimeStr);
				if (new Date().getTime() > endTime.getTime()) {
					Long extensionNum = Long.parseLong((String) extensionInfo.get("EXTENSION_NUM"));
					Long shareNum = (Long) extensionInfo.get("DETAIL_USED_NUM");
					if (extensionNum > shareNum) {
						list.add(extensionInfo);
					}
	            }
	        }
	        return list;
	    } else {
	        return list;
	    }
	}

	/**
	 * TYPE_CODE selects one of the three filters; null or any other value returns the mapper
	 * result unfiltered.
	 */
	@Override
	public List<Map<String, Object>> qryExtensionList(Map<String, Object> paramMap) {
	    List<Map<String, Object>> extensionInfoList = this.extensionMapper.getExtensionMapInfoList(paramMap);
	    String qryType = (String) paramMap.get("TYPE_CODE");
	    if ("UNUSED".equals(qryType)) {
	        extensionInfoList = getUnusedExtensionList(extensionInfoList);
	    } else if ("USED".equals(qryType)) {
	        extensionInfoList = getUsedExtensionList(extensionInfoList);
	    } else if ("OUT_TIME".equals(qryType)) {
	    	extensionInfoList = getOutTimeExtensionList(extensionInfoList);
	    }
	    return extensionInfoList;
	}
	
	/**
	 * Orders the list in place, descending by CONDITION_VALUE1 as converted by
	 * StringUtil.toInteger (b is compared to a). matchExtensionCondition relies on this order to
	 * test the highest threshold first.
	 */
	public static void sort(List<Map<String, Object>> dataList) {
		Collections.sort(dataList, new Comparator<Map>() {
			@Override
			public int compare(Map o1, Map o2) {
				Integer a = StringUtil.toInteger(o1.get("CONDITION_VALUE1"));
				Integer b = StringUtil.toInteger(o2.get("CONDITION_VALUE1"));
				return b.compareTo(a);
			}
		});
	}
	
}
