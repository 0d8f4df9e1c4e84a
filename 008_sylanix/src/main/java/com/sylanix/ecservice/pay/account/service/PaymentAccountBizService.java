/*
 * Reconciles one day of a payment platform's bill against local payment orders. account reads
 * every row of a temporary bill table and looks each one up as a local order by OUT_TRADE_NO. It
 * then checks the day's successful local orders for any that the bill lacks, building counts, fee
 * totals and one diff row per mismatch. All rows of one run share a generated serial number, which
 * links the single summary row to its detail rows. The temporary table is cleared only after both
 * writes.
 */
package com.sylanix.ecservice.pay.account.service;

import com.sylanix.ecservice.pay.constants.PaymentAccountConstants;
import com.sylanix.ecservice.pay.constants.PaymentConstant;
import com.sylanix.ecservice.pay.dao.DomainMapper;
import com.sylanix.ecservice.pay.dao.IPaymentAccountMapper;
import com.sylanix.ecservice.pay.enity.TPaymentOrder;
import com.sylanix.rdp.common.util.MapUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("paymentAccountBizService")
public class PaymentAccountBizService implements PaymentAccountConstants{
	private static final Logger LOG = Logger.getLogger(PaymentAccountBizService.class);
	/**
	 * "#.##" keeps at most two decimals and drops trailing zeros, so 10.0 is stored as "10" and
	 * 3.456 as "3.46"; the separator follows the default locale.
	 */
	private static final DecimalFormat DF = new DecimalFormat("#.##");
	@Autowired
	private IPaymentAccountMapper paymentAccountMapper;
	@Autowired
	private DomainMapper mapper;
	/**
	 * billDate must be a yyyyMMdd string, since dateFormat slices it by position. The temporary
	 * bill rows are read with a null filter, so they are not narrowed by billDate or payPlatForm;
	 * those two narrow only the local order query and label the summary.
	 */
	public Map<String, Object> account(Map<String, Object> paramMap) {
		String billDate = (String) paramMap.get("billDate");
		String payPlatForm = (String) paramMap.get("payPlatForm");
		Double billPayFeeTotal = 0.0;
		Integer billPayNum = 0;
		Double billRefundFeeTotal = 0.0;
		Integer billRefundNum = 0;
		Double localPayFeeTotal = 0.0;
		Integer localPayNum = 0;
		Double localRefundFeeTotal = 0.0;
		Integer localRefundNum = 0;
		Integer diffNum = 0;
		Map<String, Object> resultMap = new HashMap<String, Object>();
		// Shared by the summary row and every detail row of this run as ACCOUNT_SERAIL_NO.
		String serialAccountNo = StringUtil.getUuid32();
		List<Map<String,String>> diffDetailList = new ArrayList<Map<String,String>>();
		
		List<Map<String, String>> payBillInfoList = paymentAccountMapper.getPayBillTempInfoList(null);
		// An empty bill ends the run here, before any summary is written or the temporary table is
		// deleted.
		if (CollectionUtils.isEmpty(payBillInfoList)) {
			LOG.debug(new StringBuilder("本次对账日期：")
				.append(billDate)
				.append(" ， ")
				.append("临时表中无对账数据")
				.toString());
			return buildReturnMap("0","没有需要对账的数据。");
		}
		LOG.debug(new StringBuilder("本次对账日期：")
			.append(billDate)
			.append(" ， ")
			.append("从临时表中获取的数据大小：")
			.append(payBillInfoList.size())
			.append(" ， ")
			.append("数据信息：")
			.append(payBillInfoList)
			.toString());
		for (Map<String, String> payBillInfo : payBillInfoList) {
			// Issues one database lookup per bill row.
			TPaymentOrder payOrder = qryPayOrderByOutTradeNo(payBillInfo.get("OUT_TRADE_NO"));
			// The bill row has no local order, so only the bill-side totals grow and the row is
			// recorded as DIFF03.
			if (payOrder == null) {
				diffNum++;
				if (PaymentConstant.PayOrderStatus.SUCCESS.value.equals(payBillInfo.get("TRADE_TYPE"))) {
					billPayNum++;
					billPayFeeTotal += Double.parseDouble(payBillInfo.get("TRADE_FEE"));
				} else if (PaymentConstant.PayOrderStatus.REFUND.value.equals(payBillInfo.get("TRADE_TYPE"))) {
					billRefundNum++;
					billRefundFeeTotal += Double.parseDouble(payBillInfo.get("REFUND_FEE"));
				}
				diffDetailList.add(buildDiffDetailMap(payBillInfo, serialAccountNo, PayAccountDiffCode.DIFF03.getDiffCode()));
				continue;
			}
			// Statuses are compared as strings, with the bill's TRADE_TYPE taken to use the same
			// codes as the local order status.
			if (payOrder.getPayOrderStatus().equals(payBillInfo.get("TRADE_TYPE"))) {
				if (PaymentConstant.PayOrderStatus.SUCCESS.value.equals(payBillInfo.get("TRADE_TYPE"))) {
					billPayFeeTotal += Double.parseDouble(payBillInfo.get("TRADE_FEE"));
					billPayNum++;
					localPayFeeTotal += Double.parseDouble(payOrder.getPayOrderFee());
					localPayNum++;
					//比较金额
					if (Double.parseDouble(payOrder.getPayOrderFee()) != Double.parseDouble(payBillInfo.get("TRADE_FEE"))) {
						diffNum++;
						diffDetailList.add(buildDiffDetailMap(payBillInfo, serialAccountNo, PayAccountDiffCode.DIFF05.getDiffCode()));
					}
				} else if (PaymentConstant.PayOrderStatus.REFUND.value.equals(payBillInfo.get("TRADE_TYPE"))) {
					// The bill side uses REFUND_FEE here, but the local side still reads the
					// order's pay fee.
					billRefundFeeTotal += Double.parseDouble(payBillInfo.get("REFUND_FEE"));
					billRefundNum++;
					localRefundFeeTotal += Double.parseDouble(payOrder.getPayOrderFee());
					localRefundNum++;
					//比较金额
					if (Double.parseDouble(payOrder.getPayOrderFee()) != Double.parseDouble(payBillInfo.get("REFUND_FEE"))) {
						diffNum++;
						diffDetailList.add(buildDiffDetailMap(payBillInfo, serialAccountNo, PayAccountDiffCode.DIFF06.getDiffCode()));
					}
				}
				continue;
			} else {
				// Statuses differ. Only bill-side totals are increased in this branch, and local
				// totals stay unchanged.
				diffNum++;
				// The bill says paid while the local order is not (DIFF01).
				if (PaymentConstant.PayOrderStatus.SUCCESS.value.equals(payBillInfo.get("TRADE_TYPE"))
						&& !PaymentConstant.PayOrderStatus.SUCCESS.value.equals(payOrder.getPayOrderStatus())) {
					billPayFeeTotal += Double.parseDouble(payBillInfo.get("TRADE_FEE"));
					billPayNum++;
					diffDetailList.add(buildDiffDetailMap(payBillInfo, serialAccountNo, PayAccountDiffCode.DIFF01.getDiffCode()));
				}
				// A refund on the bill whose local order is not in refund status is recorded as
				// DIFF04.
				if (PaymentConstant.PayOrderStatus.REFUND.value.equals(payBillInfo.get("TRADE_TYPE"))
						&& !PaymentConstant.PayOrderStatus.REFUND.value.equals(payOrder.getPayOrderStatus())) {
					billRefundFeeTotal += Double.parseDouble(payBillInfo.get("REFUND_FEE"));
					billRefundNum++;
					diffDetailList.add(buildDiffDetailMap(payBillInfo, serialAccountNo, PayAccountDiffCode.DIFF04.getDiffCode()));
				}
			}
		}
		//获取本地当日支付成功的订单信息
		Map<String, Object> payOrderQryParam = new HashMap<String, Object>();
		// Only successful local orders within the bill date, from 00:00:00 to 23:59:59, on the
		// same platform are checked against the bill.
		payOrderQryParam.put("PAY_ORDER_STATUS", PaymentConstant.PayOrderStatus.SUCCESS.value);
		payOrderQryParam.put("START_TIME", new StringBuilder(dateFormat(billDate)).append(" 00:00:00").toString());
		payOrderQryParam.put("END_TIME", new StringBuilder(dateFormat(billDate)).append(" 23:59:59").toString());
		payOrderQryParam.put("payPlatForm",payPlatForm);
		List<Map<String, String>> payOrderList = paymentAccountMapper.getPayOrderList(payOrderQryParam);
		if (CollectionUtils.isNotEmpty(payOrderList)) {
			// This is a linear scan of the bill list for each local order, so the cost grows as
			// orders times bill rows. A local order absent from the bill becomes DIFF02.
			for (Map<String, String> payOrderMap : payOrderList) {
				boolean isBillExist = false;
				for (Map<String, String> payBillMap : payBillInfoList) {
					if (payOrderMap.get("OUT_TRADE_NO").equals(payBillMap.get("OUT_TRADE_NO"))) {
						isBillExist = true;
						break;
					}
				}
				if (!isBillExist) {
					diffNum++;
					// The fields are the same as in buildDiffDetailMap, but OUT_TRADE_NO comes
					// from the local order because there is no bill row to copy it from.
					Map<String,String> diffDetailMap = new HashMap<String,String>();
					diffDetailMap.put("PAY_DIFF_DETAIL_ID", StringUtil.getUuid32());
					diffDetailMap.put("ACCOUNT_SERAIL_NO", serialAccountNo);
					diffDetailMap.put("DIFF_CODE", PayAccountDiffCode.DIFF02.getDiffCode());
					diffDetailMap.put("OUT_TRADE_NO", payOrderMap.get("OUT_TRADE_NO"));
					diffDetailMap.put("HANDLE_STATUS", AccountHandleCode.NOT_HANDLED.getCode());
					diffDetailMap.put("ADD_TIME", StringUtil.getNowTime());
					diffDetailMap.put("UPDATE_TIME", StringUtil.getNowTime());
					diffDetailList.add(diffDetailMap);
					
				}
			}
		}
		//入汇总表
		savePayAccountInfo(serialAccountNo, billPayFeeTotal, billPayNum, billRefundFeeTotal, 
				billRefundNum, localPayFeeTotal, localPayNum, localRefundFeeTotal, 
						localRefundNum, billDate, diffNum,payPlatForm);
		//入明细表
		saveDiffDetailList(diffDetailList);
		//删除临时表
		LOG.debug(new StringBuilder("对账结束，删除临时表影响行数：")
			.append(paymentAccountMapper.deletePayBillTempInfo(null))
			.toString());
		// Both paths return code "0". Callers tell a completed run from an empty bill by msg and
		// by the extra diff entry.
		MapUtil.mergeMap(resultMap, buildReturnMap("0","对账完成"));
		resultMap.put("diff", new StringBuilder("差异数：").append(diffNum).toString());
		return resultMap;
	}

	/**
	 * The insert runs inside the log message argument, which is built eagerly. Wrapping it in a
	 * debug-level check would skip the write whenever debug logging is off.
	 */
	private void saveDiffDetailList(List<Map<String, String>> diffDetailList) {
		for (Map<String, String> diffDetail : diffDetailList) {
			LOG.debug(new StringBuilder("本次对账 入明细表E_PAY_DIFF_DETAIL入参：")
				.append(diffDetail)
				.append(" ， ")
				.append("影响的行数：")
				.append(paymentAccountMapper.saveAccountDetailInfo(diffDetail))
				.toString());
		}
	}

	/**
	 * 对账数据入库
	 * @param serialAccountNo
	 * @param billPayFeeTotal
	 * @param billPayNum
	 * @param billRefundFeeTotal
	 * @param billRefundNum
	 * @param localPayFeeTotal
	 * @param localPayNum
	 * @param localRefundFeeTotal
	 * @param localRefundNum
	 * @param billDate
	 * @param diffNum
	 * @param payPlatForm
	 */
	private void savePayAccountInfo(String serialAccountNo,Double billPayFeeTotal, Integer billPayNum, Double billRefundFeeTotal,
			Integer billRefundNum, Double localPayFeeTotal, Integer localPayNum,Double localRefundFeeTotal, Integer localRefundNum,
			String billDate,Integer diffNum,String payPlatForm) {
		// All values are stored as strings. Fee totals go through DF and counts go through
		// StringBuilder, so a count of 3 becomes "3".
		Map<String, String> payAccountInfoMap = new HashMap<String,String>();
		payAccountInfoMap.put("PAY_ACCOUNT_INFO_ID", StringUtil.getUuid32());
		payAccountInfoMap.put("ACCOUNT_SERAIL_NO", serialAccountNo);
		payAccountInfoMap.put("BILL_PAY_FEE_TOTAL", DF.format(billPayFeeTotal));
		payAccountInfoMap.put("BILL_PAY_NUM", new StringBuilder().append(billPayNum).toString());
		payAccountInfoMap.put("BILL_REFUND_FEE_TOTAL", DF.format(billRefundFeeTotal));
		payAccountInfoMap.put("BILL_REFUND_NUM", new StringBuilder().append(billRefundNum).toString());
		payAccountInfoMap.put("LOCAL_PAY_FEE_TOTAL", DF.format(localPayFeeTotal));
		payAccountInfoMap.put("LOCAL_PAY_NUM", new StringBuilder().append(localPayNum).toString());
		payAccountInfoMap.put("LOCAL_REFUND_FEE_TOTAL", DF.format(localRefundFeeTotal));
		payAccountInfoMap.put("LOCAL_REFUND_NUM", new StringBuilder().append(localRefundNum).toString());
		payAccountInfoMap.put("ACCOUNT_DATE", dateFormat(billDate));
		payAccountInfoMap.put("DIFF_NUM", new StringBuilder().append(diffNum).toString());
		payAccountInfoMap.put("PAY_PLATFORM", payPlatForm);
		// A run with no differences is marked NO_DIFF; any difference leaves it NOT_HANDLED.
		if (diffNum == 0) {
			payAccountInfoMap.put("HANDLE_STATUS", AccountHandleCode.NO_DIFF.getCode());
		} else {
			payAccountInfoMap.put("HANDLE_STATUS", AccountHandleCode.NOT_HANDLED.getCode());
		}
		payAccountInfoMap.put("ADD_TIME", StringUtil.getNowTime());
		payAccountInfoMap.put("UPDATE_TIME", StringUtil.getNowTime());
		// As in saveDiffDetailList, the summary insert happens while this debug message is built,
		// so the call must stay outside any log-level guard.
		LOG.debug(new StringBuilder("本次对账日期：")
			.append(billDate)
			.append(" ， ")
			.append("入汇总表E_PAY_ACCOUNT_INFO入参：")
			.append(payAccountInfoMap)
			.append(" ， ")
			.append("影响的行数：")
			.append(paymentAccountMapper.savePayAccountInfo(payAccountInfoMap))
			.toString());
	}
	
	/**
	 * Turns yyyyMMdd into yyyy-MM-dd by taking characters 0–4, 4–6 and 6–8 and joining them with
	 * hyphens. A shorter string throws StringIndexOutOfBoundsException, and null throws
	 * NullPointerException.
	 */
	private static String dateFormat(String billDate) {
		return new StringBuilder(billDate.substring(0,4))
			.append("-").append(billDate.substring(4,6))
			.append("-").append(billDate.substring(6,8)).toString();
	}

	/**
	 * Each detail row gets its own UUID and starts as NOT_HANDLED. OUT_TRADE_NO is copied from the
	 * bill row.
	 */
	private Map<String, String> buildDiffDetailMap(Map<String, String> payBillInfo, String serialAccountNo, String diffCode) {
		Map<String,String> diffDetailMap = new HashMap<String,String>();
		diffDetailMap.put("PAY_DIFF_DETAIL_ID", StringUtil.getUuid32());
		diffDetailMap.put("ACCOUNT_SERAIL_NO", serialAccountNo);
		diffDetailMap.put("DIFF_CODE", diffCode);
		diffDetailMap.put("OUT_TRADE_NO", payBillInfo.get("OUT_TRADE_NO"));
		diffDetailMap.put("HANDLE_STATUS", AccountHandleCode.NOT_HANDLED.getCode());
		diffDetailMap.put("ADD_TIME", StringUtil.getNowTime());
		diffDetailMap.put("UPDATE_TIME", StringUtil.getNowTime());
		return diffDetailMap;
	}
	
	/**
	 * Returns null when no order matches, which account treats as DIFF03.
	 */
	private TPaymentOrder qryPayOrderByOutTradeNo(String outTradeNo) {
		return mapper.getPayOrderByOutTradeNo(outTradeNo);
	}
	
	/**
	 * @param code
	 * @param msg
	 */
	private Map<String, Object> buildReturnMap(String code,String msg){
		// Builds the code/msg pair that account returns to its caller.
		Map<String, Object> returnMap = new HashMap<String, Object>();
		returnMap.put("code", code);
		returnMap.put("msg", msg);
		return returnMap;
	}
}
