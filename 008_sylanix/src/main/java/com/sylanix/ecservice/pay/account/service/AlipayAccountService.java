/*
 * Reconciles an uploaded Alipay bill file after the upload interceptor has stored it.
 * beforeDisplayFileUploadPrompt rejects summary files and finds the file under the configured bill
 * directory. It parses the file with CSVUtil and turns each row into a bill-info map. Those maps
 * go to the mapper's temp table and are then copied onward. Finally it calls the account service
 * with the bill date and the ALI platform. Both service fields are autowired, but if still null
 * they are fetched from the web application context under the shared LOCK. Every outcome is
 * reported to the page as a script alert followed by a list refresh.
 */
package com.sylanix.ecservice.pay.account.service;

import com.sylanix.ecservice.pay.constants.PaymentAccountConstants;
import com.sylanix.ecservice.pay.constants.PaymentConstant;
import com.sylanix.ecservice.pay.dao.IPaymentAccountMapper;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;
import com.wabacus.system.intercept.AbsFileUploadInterceptor;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 支付宝对账文件上传拦截处理
 *
 */
@Service("alipayAccountService")
public class AlipayAccountService extends AbsFileUploadInterceptor implements PaymentAccountConstants {

	private static final Logger LOG = Logger.getLogger(AlipayAccountService.class);
	
	/**
	 * Shared by both lazy bean lookups, so concurrent requests fetch each bean at most once under
	 * the double null check.
	 */
	private static final Object LOCK = new Object();
	
	@Autowired
	private IPaymentAccountMapper paymentAccountMapper;
	
	@Autowired
	private PaymentAccountBizService paymentAccountBizService;

	/**
	 * Delegates unchanged to the base interceptor.
	 */
	@Override
	public boolean beforeDisplayFileUploadInterface(HttpServletRequest request, Map<String, String> mFormAndConfigValues,PrintWriter out){
		return super.beforeDisplayFileUploadInterface(request, mFormAndConfigValues, out);
	}

	/**
	 * Delegates unchanged to the base interceptor.
	 */
	@Override
	public boolean beforeFileUpload(HttpServletRequest request,FileItem fileitemObj, Map<String, String> mFormAndConfigValues,PrintWriter out){
		return super.beforeFileUpload(request, fileitemObj, mFormAndConfigValues, out);
	}

	public boolean beforeDisplayFileUploadPrompt(HttpServletRequest request,List lstFieldItems,Map<String,String> mFormAndConfigValues,String failedMessage,PrintWriter out){
		String billDate = null;//对账日期

		// A name containing "_账务明细.csv" after position 0 gives the bill date as its second
		// underscore segment, so "A_B_账务明细.csv" yields "B". If no item matches, billDate stays
		// null. A summary file stops processing with a message and returns false.
		for (Object o : lstFieldItems) {
			String s = o.toString();
			if (s.indexOf("_账务明细.csv") > 0) {
				billDate = s.split("_")[1];
			} else if (s.indexOf("账务明细(汇总).csv") > 0) {//汇总文件错误
				buildReturnMsg(out, "请传明细文件，非汇总文件。");
				return false;
			}
		}

		//解析临时目录文件
		String fileName = mFormAndConfigValues.get("FILENAME");
		// Strips every "absolute", space and brace from the configured value, so
		// "absolute{/data/bill}" becomes "/data/bill".
		String alipath = RDPUtil.getSysConfig("bill.alipay.file.path");
		alipath = alipath.replaceAll("absolute","");
		alipath=alipath.replaceAll(" ", "");
		alipath=alipath.replaceAll("\\{", "");
		alipath=alipath.replaceAll("\\}", "");
		String billFilePath = alipath + "/" + fileName;
		List<List<String>> billList = null;
		List<Map<String, String>> payBillInfoList = new ArrayList<>();
		Map<String, Object> paramMap = new HashMap<>();

		try {
			// A missing FILENAME, or a name such as "../x.csv" that resolves outside the bill
			// directory, throws here and ends in the failure message below.
			if (fileName == null || !isInsideFolder(new File(alipath + "/"), new File(billFilePath))) {
				throw new RuntimeException("所传文件：[" + fileName + "]不在对账文件目录中。");
			}
			// Throws for a non-csv extension or a missing file, which is also reported as a
			// failure.
			billList = CSVUtil.parseAlipayBillByPath(billFilePath);
			parseBillInfo(billList, payBillInfoList);
			//保存到临时表
			savePayBillInfoList(payBillInfoList, request);
			//构建入参信息
			paramMap.put("billDate", billDate);
			paramMap.put("payPlatForm", PaymentConstant.Platform.ALI.value);
			// Looks the bean up from the servlet context only when injection left the field null.
			if (paymentAccountBizService == null) {
				synchronized (LOCK) {
					if (paymentAccountBizService == null) {
						ApplicationContext ac = WebApplicationContextUtils.getWebApplicationContext(request.getSession().getServletContext());            
						paymentAccountBizService = (PaymentAccountBizService) ac.getBean("paymentAccountBizService");
					}
				}
			}
			// The account result is only logged and does not change the message shown.
			Map<String, Object> accountResultMap =	paymentAccountBizService.account(paramMap);
			LOG.debug("对账入参：" + paramMap +" ， " + "结果：" + accountResultMap);
			
			//删除临时文件
			File delTempFile = new File(billFilePath);
			if (delTempFile.exists()) {
				delTempFile.delete();
			}
			buildReturnMsg(out, "对账成功");
		} catch (Exception e) {
			System.out.println("解析支付宝csv文件失败，异常信息：" + e);
			buildReturnMsg(out, "对账失败");
			e.printStackTrace();
		} 
		// True is returned after both success and failure; only the summary-file case returns
		// false.
		return true;
	}

	/**
	 * 解析账单信息
	 * @param billList
	 * @param payBillInfoList
	 */
	private void parseBillInfo(List<List<String>> billList, List<Map<String, String>> payBillInfoList) {
		// Column mapping per row: 1 Alipay trade no, 2 merchant order no, 4 payment time, 6
		// income, 7 refund. A row with fewer than 8 fields, or a non-numeric amount, throws and
		// aborts the whole upload. Income "10.00" with refund "0" is typed SUCCESS. Income "0"
		// with refund "5" is typed REFUND. If neither amount is positive, no trade-type keys are
		// set. The fee fields keep the original strings.
		Map<String, String> payBillInfoMap = null;
		for (List<String> billInfo : billList) {
			payBillInfoMap = new HashMap<String, String>();
			payBillInfoMap.put("PAY_BILL_INFO_ID", StringUtil.getUuid32());
			payBillInfoMap.put("PAY_PLATFORM", PaymentConstant.Platform.ALI.value);
			payBillInfoMap.put("OUT_TRADE_NO", billInfo.get(2));           //商户订单号
			Double payAmount = Double.parseDouble(billInfo.get(6));        //收入金额
			Double refundAmount = Double.parseDouble(billInfo.get(7));     //退款金额
			if (payAmount > 0) {
				payBillInfoMap.put("BILL_TRADE_TYPE", PaymentConstant.PayOrderStatus.SUCCESS.value);                   //交易类型
				payBillInfoMap.put("TRADE_TYPE", PaymentConstant.PayOrderStatus.SUCCESS.value);   
			} else if (refundAmount > 0) {
				payBillInfoMap.put("BILL_TRADE_TYPE", PaymentConstant.PayOrderStatus.REFUND.value);                   //交易类型
				payBillInfoMap.put("TRADE_TYPE", PaymentConstant.PayOrderStatus.REFUND.value);				
			}
			payBillInfoMap.put("TRADE_NO", billInfo.get(1));               //支付宝订单号
			payBillInfoMap.put("TRADE_TIME", billInfo.get(4));             //交易付款时间
			payBillInfoMap.put("TRADE_STATUS", "SUCCESS");
			payBillInfoMap.put("TRADE_FEE", billInfo.get(6));              //收入金额
			payBillInfoMap.put("REFUND_FEE", billInfo.get(7));             //退款金额
			payBillInfoMap.put("HANDLE_FEE", "");
			payBillInfoMap.put("RATE", "");
			payBillInfoMap.put("IS_DELETE", "0");
			payBillInfoMap.put("ADD_TIME", StringUtil.getNowTime());
			payBillInfoMap.put("ADD_USER", "sys-alipay");
			payBillInfoMap.put("UPDATE_TIME", StringUtil.getNowTime());
			payBillInfoMap.put("UPDATE_USER", "sys-alipay");
			payBillInfoList.add(payBillInfoMap);
		}
	}
	
	/**
	 * 保存到临时表
	 * @param payBillInfoList
	 * @param request
	 */
	private void savePayBillInfoList(List<Map<String, String>> payBillInfoList, HttpServletRequest request) {
		// Steps run in this order: clear the temp table, insert each row, then call
		// savePayBillInfoFromTemp. Clearing first keeps rows from an earlier upload out of the
		// copy. An empty list still clears and still runs the copy.
		if (paymentAccountMapper == null) {
			synchronized (LOCK) {
				if (paymentAccountMapper == null) {
					ApplicationContext ac = WebApplicationContextUtils.getRequiredWebApplicationContext(request.getSession().getServletContext());
					paymentAccountMapper = (IPaymentAccountMapper) ac.getBean("paymentAccountMapper");
				}
			}
		}
		LOG.debug("对账临时表清空，影响行数：" + paymentAccountMapper.deletePayBillTempInfo(null));
		if (CollectionUtils.isNotEmpty(payBillInfoList)) {
			for (Map<String, String> payBillInfo : payBillInfoList) {
				LOG.debug("账单入库信息：" + payBillInfo + " ， 影响行数：" + paymentAccountMapper.savePayBillTempInfo(payBillInfo));
			}
		}
		LOG.debug("将临时表中的数据全部加入到E_PAY_BILL_INFO表中影响的行数：" + paymentAccountMapper.savePayBillInfoFromTemp(null));
	}
	
	
	/**
	 * 判断文件是否位于指定目录下
	 * @param baseDir
	 * @param file
	 */
	private static boolean isInsideFolder(File baseDir, File file) throws IOException {
		// Canonical paths resolve ".." and symbolic links before the prefix test. The trailing
		// separator stops a sibling directory from matching: "/data/bill2/x.csv" does not start
		// with "/data/bill/".
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * 拼接返回前台页面内容
	 * @param out
	 * @param msg
	 */
	private void buildReturnMsg(PrintWriter out, String msg) {
		// Writes a script that calls the opening page's wx_alert with the message and then
		// refreshes the "payAccountInfoList" component.
		out.println("<script language='javascript'>");
		out.println("artDialog.open.origin.wx_alert('" + msg + "');");
		out.println("artDialog.open.origin.refreshComponentDisplay('payAccountInfoList',null);");
		out.println("</script>");
	}

}
