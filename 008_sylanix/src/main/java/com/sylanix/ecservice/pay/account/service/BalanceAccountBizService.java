/*
 * Settles one reconciliation difference, chosen by DIFF_CODE. DIFF01 finds the pay order by out
 * trade number and marks it paid. It then notifies OrderPayService, and marks the difference
 * detail handled only when the notify returns RESULT "1". DIFF03 and any unknown code just return
 * a failure map. After every branch, handled details for the serial number are counted against the
 * total; when they match, the account record is marked handled. Results use "code" ("0" success,
 * "1" failure) and "msg".
 */
package com.sylanix.ecservice.pay.account.service;

import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.ecservice.pay.constants.PaymentAccountConstants;
import com.sylanix.ecservice.pay.constants.PaymentConstant;
import com.sylanix.ecservice.pay.dao.IPaymentAccountMapper;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 错账处理逻辑
 */
@Service("balanceAccountBizService")
public class BalanceAccountBizService extends ECBaseBean implements RDPBaseBizService, PaymentAccountConstants {

	private static final Logger LOG = Logger.getLogger(BalanceAccountBizService.class);
	
	@Autowired
	private IPaymentAccountMapper paymentAccountMapper;
	
	public Map<String, Object> execute(Map<String, Object> params) {
		LOG.debug("平账逻辑入参：" + params);
		Map<String, Object> returnMap = new HashMap<>();
		// A null or unrecognised code falls through to the final else branch.
		String diffCode = (String) params.get("DIFF_CODE");
		if (PayAccountDiffCode.DIFF01.getDiffCode().equals(diffCode)) {
			returnMap = balanceDiff01(params);
		} else if (PayAccountDiffCode.DIFF03.getDiffCode().equals(diffCode)) {
			returnMap = balanceDiff03(params);
		} else {
			returnMap = buildReturnMap("1", "后台没有处理该差异类型的分支。");
		}
		// Post-processing runs even when the branch failed, so other details already handled can
		// still complete the record.
		return handleStatusPostProcess(params, returnMap);
	}

	/**
	 * 处理完毕后更新差异账单主表处理状态
	 * @param params
	 * @param returnMap
	 */
	private Map<String, Object> handleStatusPostProcess(Map<String, Object> params, Map<String, Object> returnMap) {
		// For example, COUNT_NUM 3 with HANDLED_NUM 3 updates the account record and adds
		// "handled" = "1", while 3 with 2 leaves it unchanged. Objects.equals also treats two
		// missing counts as equal.
		Map<String, Object> statisticsMap = paymentAccountMapper.statisticsHandleBySerialNo(params);
		Long countNum = (Long) statisticsMap.get("COUNT_NUM");
		Long handledNum = (Long) statisticsMap.get("HANDLED_NUM");
		if (Objects.equals(countNum, handledNum)) {
			Map<String, Object> paramMap = new HashMap<>();
			paramMap.put("HANDLE_STATUS", AccountHandleCode.HANDLED.getCode());
			paramMap.put("UPDATE_TIME", StringUtil.getNowTime());
			paramMap.put("ACCOUNT_SERAIL_NO", params.get("ACCOUNT_SERAIL_NO"));
			LOG.debug("流水号：" + params.get("ACCOUNT_SERAIL_NO") + " ，对应的差异帐已经处理完，更新状态影响行数：" + paymentAccountMapper.updateAccountInfo(paramMap));
			
			returnMap.put("handled", "1");
		}
		return returnMap;
	}

	/**
	 * 该差异类型目前没有处理方案，直接返回失败信息。
	 * @param paramMap
	 */
	private Map<String, Object> balanceDiff03(Map<String, Object> paramMap) {
		return buildReturnMap("1", "目前没有处理该差异类型的方案");
	}

	/**
	 * 根据OUT_TRADE_NO查找对应的支付订单，查不到则返回失败信息。
	 * 查到则更新E_PAY_ORDER表中PAY_ORDER_STATUS为支付成功并通知业务服务，通知成功后更新差异帐处理状态为已处理。
	 * @param params
	 * @return 
	 */
	private Map<String, Object> balanceDiff01(Map<String, Object> params) {
		Map<String, Object> returnMap = new HashMap<>();
		Map<String, String> payOrderInfoMap = paymentAccountMapper.getPayOrderByOutTradeNo(params);
		if (payOrderInfoMap == null || payOrderInfoMap.isEmpty()) {
			returnMap = buildReturnMap("1", "没有对应的交易单信息。");
		} else {
			// The caller's params map is changed in place. The ORDER_PAY_ID and PAY_ORDER_STATUS
			// added here, and the later HANDLE_STATUS and UPDATE_TIME, are seen by the notify call
			// and the statistics query.
			params.put("ORDER_PAY_ID", payOrderInfoMap.get("ORDER_PAY_ID"));
			try {
				params.put("PAY_ORDER_STATUS", PaymentConstant.PayOrderStatus.SUCCESS.value);
				// The order is set to SUCCESS before notifying. Nothing in this method reverts
				// that update if the notify fails or throws.
				LOG.debug("平账流程：更新e_pay_order支付状态影响行数:" + paymentAccountMapper.updatePayOrderStatus(params));
				//执行通知业务服务
				Map<String, Object> mapReturn = RDPUtil.execBaseBizService("OrderPayService", "notify", params);
				// Only RESULT "1" counts as success; any other value, including a missing one, is
				// reported as "处理失败".
				if ("1".equals(mapReturn.get("RESULT"))) {
					returnMap = buildReturnMap("0", "处理成功");
					//更新处理状态
					updatePayDiffDetail(params);
				} else {
					returnMap = buildReturnMap("1", "处理失败");
				}
			} catch (Exception e) {
				// Any exception, including a null notify result, becomes a failure map carrying
				// the exception text.
				LOG.debug("平账逻辑出错，入参：" + params + " ， 异常信息：" + e);
				returnMap = buildReturnMap("1", "出现异常：" + e);
			}
		}
		return returnMap;
	}
	
	/**
	 * 更新处理状态
	 * @param params
	 */
	private void updatePayDiffDetail(Map<String, Object> params) {
		params.put("HANDLE_STATUS", AccountHandleCode.HANDLED.getCode());
		params.put("UPDATE_TIME", StringUtil.getNowTime());
		LOG.debug("差异帐更新入参：" + params + " ， 影响行数：" + paymentAccountMapper.updatePayDiffDetail(params));
	}

	/**
	 * 返回结果集
	 * @param code
	 * @param msg
	 * @return
	 */
	private Map<String, Object> buildReturnMap(String code, String msg) {
		Map<String, Object> returnMap = new HashMap<>();
		returnMap.put("code", code);
		returnMap.put("msg", msg);
		return returnMap;
	}
	
}
