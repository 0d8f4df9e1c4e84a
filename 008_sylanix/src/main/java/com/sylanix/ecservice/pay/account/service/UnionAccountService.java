/*
 * Runs a UnionPay bill reconciliation. For each merchant row from the mapper, it signs a bill-file
 * query, posts it to the configured URL, unpacks the returned zip and turns each line of its INN
 * file into a bill map. execute only checks that billDate is present, then hands over to
 * payAccount. payAccount gathers every merchant's records into one shared list, saves them through
 * the temp table and then calls paymentAccountBizService.account with the platform and bill date.
 * Downloaded files sit under the bill.union.file.path directory, named by a millisecond timestamp,
 * and are removed after parsing.
 */
package com.sylanix.ecservice.pay.account.service;

import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.ecservice.common.base.ECCustomerBean;
import com.sylanix.ecservice.common.entity.CustomerInfo;
import com.sylanix.ecservice.pay.constants.PaymentAccountConstants;
import com.sylanix.ecservice.pay.constants.PaymentConstant;
import com.sylanix.ecservice.pay.dao.IPaymentAccountMapper;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.common.util.ZipUtil;
import com.unionpay.acp.sdk.HttpClient;
import com.unionpay.acp.sdk.SDKUtil;
import com.unionpay.acp.sdk.SecureUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("unionAccountService")
public class UnionAccountService  extends ECBaseBean implements RDPBaseBizService, PaymentAccountConstants {

	private static final Logger LOG = Logger.getLogger(UnionAccountService.class);
    //银联对账文件下载地址
    private static String BILL_QRY_URL() {
    	return RDPUtil.getSysConfig("pay.union.filedownload");
    }
    
    @Autowired
    private IPaymentAccountMapper paymentAccountMapper;
    
    @Autowired
    private PaymentAccountBizService paymentAccountBizService;

	@Override
	public Map<String, Object> execute(Map<String, Object> params) {
		// Returns code "1" with a message when billDate is missing or empty; payAccount later
		// overwrites billDate in the same map.
		LOG.debug(new StringBuilder("进入银联对账流程，入参：").append(params).toString());
		String billDate = (String) params.get("billDate");
		if(StringUtils.isEmpty(billDate)){
			return buildReturnMap("1", "对账日期必传。");
		}
		return payAccount(params);
	}
	
	/**
	 * 该方法是处理银联的对账处理的流程，下载对账文件、解析、加入付款账单信息、对账等。
	 * @param paramMap 入参
	 * @return 对账结果Map以及相关状态码
	 */
	public Map<String, Object> payAccount(Map<String, Object> paramMap) {
		
		// The null argument asks for all merchant rows; each row must carry PARTNER_ID, which
		// becomes merId in the query.
		List<Map<String, String>> listMap = paymentAccountMapper.getUnionInfoList(null);
		LOG.debug(new StringBuilder("银联对账流程，查询银联商户信息结果：").append(listMap).toString());
		if(CollectionUtils.isEmpty(listMap)){
			return buildReturnMap("1", "没有需要对账的商户信息。");
		}
		List<Map<String, String>> payBillInfoList = new ArrayList<Map<String,String>>();
		String unionBillDate = null;
		// unionNum and noBillNum are compared after the loop to tell "no merchant returned a file"
		// apart from a partial result.
		int unionNum = listMap.size();
		int noBillNum = 0;
		for(Map<String, String> unionInfoMap : listMap){			
			Map<String, String> qryParam = null;
			try {
				// A signing failure for any merchant returns at once, so records parsed for
				// earlier merchants in this loop are never saved.
				qryParam = buildBillQryParam(paramMap, unionInfoMap);
			} catch (RuntimeException e) {
				return buildReturnMap("1", "1、请确认本应用是否使用过银联支付，首次使用银联支付才会初始化CertUtil；2、查看ec.c.pay模块的acp_sdk.properties配置文件中acpsdk.signCert.pwd配置是否正确。");
			}
			Map<String, String> resData = submitUrl(qryParam, BILL_QRY_URL());
			LOG.debug(new StringBuilder("银联对账流程，获取对账数据，入参：").append(qryParam).append(" ， 返回：").append(resData).toString());
			// An empty map from submitUrl (HTTP failure, non-200 status or failed signature check)
			// is counted as "no bill" rather than treated as an error.
			if(null != resData && !resData.isEmpty() && StringUtils.isNotEmpty(resData.get("fileName"))){
				//解析压缩文件下载到本地，读取文件，解析放入临时表，再加入对账单表，根据入参进行对账
				String path = RDPUtil.getSysConfig("bill.union.file.path");
				if(StringUtils.isEmpty(path)){ 
					return buildReturnMap("1", "配置表中银联对账文件临时存放路径[bill.union.file.path]没有配。");
				}
				// Takes the text between the first underscore and the following dot of the
				// returned file name, e.g. "a_20180323.zip" gives "20180323"; with several
				// merchants the last one with a file wins.
				unionBillDate = resData.get("fileName").split("_")[1].split("\\.")[0];
				
				// Returns the millisecond timestamp used as base name: the zip is path/<name>.zip
				// and it unpacks to path/<name>.
				String zipName = deCodeFileContent(resData, path, "utf-8");				
				try {
					parseBillZipFile(unionBillDate, path, zipName, payBillInfoList, paramMap);
				} catch (RuntimeException e) {
					return buildReturnMap("1", "解析银联对账文件失败，本次对账未执行。");
				}
				try {
					//清除文件
					FileUtils.deleteDirectory(new File(new StringBuilder(path).append(File.separator).append(zipName).toString()));
					FileUtils.deleteQuietly(new File(new StringBuilder(path).append(File.separator).append(zipName).append(".zip").toString()));
				} catch (IOException e) {
					LOG.debug(new StringBuilder("删除解析文件出错，解析文件：").append(zipName).append(" ， 错误信息：").append(e).toString());
				}		
			}else{
				noBillNum += 1;
			}
		}
		// Code "0" here means nothing to reconcile; nothing is saved and account is not called.
		if(noBillNum == unionNum){
			return buildReturnMap("0", "没有银联对账信息，请确认用户是否使用过银联支付。");
		}
		// Saving must finish before account runs, since account is handed only the date and
		// platform, not the parsed list.
		savePayBillInfoList(payBillInfoList);
		paramMap.put("billDate", unionBillDate);
		paramMap.put("payPlatForm", PaymentConstant.Platform.UNION.value);
		Map<String, Object> accountResultMap = paymentAccountBizService.account(paramMap);
		LOG.debug(new StringBuilder("银联对账结果返回：").append(accountResultMap).toString());
		return accountResultMap;
	}

	private void savePayBillInfoList(List<Map<String, String>> payBillInfoList){
		//清空临时表数据
		LOG.debug(new StringBuilder("对账临时表清空，影响行数：").append(paymentAccountMapper.deletePayBillTempInfo(null)).toString());
		if(CollectionUtils.isNotEmpty(payBillInfoList)){
			for(Map<String, String> payBillInfo : payBillInfoList){
				LOG.debug(new StringBuilder("账单入库信息：").append(payBillInfo).append(" ， 影响行数：").append(paymentAccountMapper.savePayBillTempInfo(payBillInfo)).toString());				
			}
		}
		// Runs even when the list is empty, after the temp table has just been cleared.
		LOG.debug(new StringBuilder("将临时表中的数据全部加入到E_PAY_BILL_INFO表中影响的行数：").append(paymentAccountMapper.savePayBillInfoFromTemp(null)).toString());
		
	}
	
	/**
	 * 解析银联账单压缩文件，获取文件列表和路径，按照下载的文件进行解析放入账单列表中。
	 * @param unionBillDate 对账日期
	 * @param path 文件根目录
	 * @param zipName 压缩账单文件名称
	 * @param payBillInfoList 账单列表
	 * @param paramMap 入参
	 */
	private void parseBillZipFile(String unionBillDate, String path, String zipName, List<Map<String, String>> payBillInfoList, Map<String, Object> paramMap){
		
		String zipFilePath = new StringBuilder(path).append(File.separator).append(zipName).append(".zip").toString();
		try {
			// The third argument is passed straight to ZipUtil; any exception from unzipping or
			// parsing is wrapped in a RuntimeException, which payAccount turns into code "1".
			ZipUtil.unzip(zipFilePath, path, true);
			parseBillFile(unionBillDate, zipFilePath, zipName, payBillInfoList, paramMap);
		} catch (Exception e) {
			LOG.error(new StringBuilder("解压压缩文件异常，入参，文件路径：").append(path).append(" ， 文件名：").append(zipName).append(".zip").append(" ， 异常信息：").append(e).toString());
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 在解压目录中查找INN开头的账单文件，存在则逐行读取，解析保存至Map，将Map[String,String]加入到对账信息List中。
	 * @param unionBillDate 对账日期
	 * @param path 压缩文件路径
	 * @param zipName 压缩账单文件名称
	 * @param payBillInfoList 账单列表
	 * @param paramMap 入参
	 */
	private void parseBillFile(String unionBillDate, String path, String zipName, List<Map<String, String>> payBillInfoList, Map<String, Object> paramMap){
		// Cuts at the last dot to turn ".../123.zip" into the unpacked directory ".../123".
		path = path.substring(0, path.lastIndexOf("."));
		File dir = new File(path);
		File[] fileList = null;
		File billFile = null;
		// File.listFiles gives no guaranteed order, so if several names start with "INN" which one
		// is read is not fixed.
		if(dir.exists() && (fileList = dir.listFiles()) != null){
			for(File f : fileList){
				if(f.getName().startsWith("INN")){
					billFile = f;
					break;
				}
			}
		}
		if(null != billFile){//有对账文件
			Map<String, String> payBillInfoMap = null;
			BufferedReader reader = null;
			String lineStr = null;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(billFile), "UTF-8"));
				// Each line is one fixed-width record; fields are cut by character position, and
				// HANDLE_FEE reaches position 178.
				while ((lineStr = reader.readLine()) != null) {
					// 每次读取，组装Map对象
					payBillInfoMap = new HashMap<String, String>();
					payBillInfoMap.put("PAY_BILL_INFO_ID", StringUtil.getUuid32());
					payBillInfoMap.put("PAY_PLATFORM", PaymentConstant.Platform.UNION.value);
					// OUT_TRADE_NO is trimmed of padding, while TRADE_NO and TRADE_TIME are stored
					// untrimmed.
					payBillInfoMap.put("OUT_TRADE_NO", lineStr.substring(112, 135).trim());
					String tradeCode = lineStr.substring(0, 3);
					payBillInfoMap.put("BILL_TRADE_TYPE", tradeCode);
					// Codes other than S56, S22 and V86 leave TRADE_TYPE, TRADE_FEE and REFUND_FEE
					// unset in the map.
					if("S56".equals(tradeCode) || "S22".equals(tradeCode)){//支付、消费成功
						payBillInfoMap.put("TRADE_TYPE", PaymentConstant.PayOrderStatus.SUCCESS.value);
					}
					else if("V86".equals(tradeCode)){//退款
						payBillInfoMap.put("TRADE_TYPE", PaymentConstant.PayOrderStatus.REFUND.value);
					}
					payBillInfoMap.put("TRADE_NO", lineStr.substring(87, 108));
					payBillInfoMap.put("TRADE_TIME", lineStr.substring(35, 45));
					payBillInfoMap.put("TRADE_STATUS", "SUCCESS");//账单中的都是交易成功的
					if("S56".equals(tradeCode) || "S22".equals(tradeCode)){//支付成功
						// The same positions 66 to 78 hold the amount for both payments and
						// refunds; only the target column differs.
						payBillInfoMap.put("TRADE_FEE", String.valueOf(strToDouble(lineStr.substring(66, 78))));
						payBillInfoMap.put("REFUND_FEE", "0");
					}
					else if("V86".equals(tradeCode)){//退款
						payBillInfoMap.put("TRADE_FEE", "0");
						payBillInfoMap.put("REFUND_FEE", String.valueOf(strToDouble(lineStr.substring(66, 78))));
					}
					payBillInfoMap.put("HANDLE_FEE", String.valueOf(strToDouble(lineStr.substring(167, 178))));
					payBillInfoMap.put("RATE", "");//暂无费率记录
					// Adds the audit columns and the customer id, or "sys" when none can be found.
					putCommon(paramMap, payBillInfoMap);
					
					payBillInfoList.add(payBillInfoMap);
				}
			} catch (UnsupportedEncodingException e) {
				LOG.error(new StringBuilder("读取压缩之后的文件出现异常，异常信息UnsupportedEncodingException：").append(e).toString());
			} catch (Exception e) {
				LOG.error(new StringBuilder("读取压缩之后的文件出现异常，异常信息FileNotFoundException：").append(e).toString());
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						LOG.error(new StringBuilder("关流失败，信息：").append(e).toString());
					}
				}
			}
		}
	}
	
	/**
	 * 处理获取的银联账单的金额信息，去掉前导零，最后两位为小数。
	 * @param str 原文件该字段信息
	 */
	private Double strToDouble(String str) {
		// Example: "000000012345" skips seven '0' characters (0x30), parses "12345" and returns
		// 123.45; an all-zero field keeps index 0 and gives 0.0.
		String s = "";
		int zeroIndex = 0;// 截取字符串起始位置
		for (int i = 0; i < str.length(); i++) {
			int ch = str.charAt(i);
			if (ch != 0x30) {// 取第一个非零的值作为截取的起始位置
				zeroIndex = i;
				break;
			}
		}
		s = str.substring(zeroIndex, str.length());
		// A field with spaces or other non-digit characters makes parseLong throw
		// NumberFormatException.
		Long amount = Long.parseLong(s);
		return amount.longValue() / 100.0;
	}
	
	private Map<String, String> buildBillQryParam(Map<String, Object> paramMap, Map<String, String> unionInfoMap){
		
		Map<String, String> data = new HashMap<String, String>();

		data.put("version", "5.0.0");  		//版本号
		data.put("encoding", "utf-8"); 		//字符集编码
		data.put("signMethod", "01"); 	  	//签名方法
		data.put("txnType", "76");		  	//交易类型，取值：76 
		data.put("txnSubType", "01");  	  	//交易子类 取值：01  
		data.put("bizType", "000000");		//填写 000000 
		data.put("accessType", "0");			//接入类型 0：直连商户
		data.put("merId", unionInfoMap.get("PARTNER_ID"));  		//商户代码
		
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		// The current time is sent as txnTime, so each call produces a different signed request.
		data.put("txnTime", format.format(new Date()));	    //订单发送时间	
		data.put("fileType", "00");//文件类型
		data.put("settleDate", getSettleDate(paramMap));//清算日期，格式MMdd
		
		Map<String, String> submitFromData = null;
		try {
			submitFromData = signData(data);
		} catch (RuntimeException e) {
			// The original exception is dropped here; payAccount only sees that signing failed and
			// reports a configuration hint.
			throw new RuntimeException();
		}
		
		return submitFromData;
	}
	
	/**
	 * Returns MMdd from a yyyyMMdd string, e.g. "2018-03-23 12:30:45" gives "20180323" and then
	 * "0323".
	 */
	private String getSettleDate(Map<String, Object> paramMap){
		String billDate = (String) paramMap.get("billDate");
		billDate = getQryBillDate(billDate);
    	return billDate.substring(4, billDate.length());
	}
	
	private String getQryBillDate(String billDate){
		// Only the part before the first space is used; the time of day is ignored.
		String[] billDateArr = billDate.split(" ");
		//去掉分钟时间,例如：2018-03-23 12:30:45，只取2018-03-23
		billDate = billDateArr[0].replace("-", "");
		// Pads a one-digit month or day written without a leading zero, e.g. "2018-9-1" becomes
		// "20180901"; a 7-character date without dashes gets "0" after the year.
		String[] dateParts = billDateArr[0].split("-");
		// Example: "2018-9-1" splits into three parts and becomes "20180901"; a dashless "2018911"
		// (seven characters) becomes "20180911".
		if(dateParts.length == 3){//前台传过来的9月类似于：2018-9-1
			billDate = new StringBuilder(dateParts[0]).append(StringUtils.leftPad(dateParts[1], 2, '0')).append(StringUtils.leftPad(dateParts[2], 2, '0')).toString();
		}else if(billDate.length() == 7){
			billDate = new StringBuilder(billDate.substring(0, 4)).append("0").append(billDate.substring(4, 7)).toString();
		}
		return billDate;
	}
	
	private Map<String, String> submitUrl(Map<String, String> submitFromData,String requestUrl) {
		
		String resultString = "";
		Map<String, String> resData = new HashMap<String, String>();
		
		// Both timeouts are set to 30000 for this single request.
		HttpClient hc = new HttpClient(requestUrl, 30000, 30000); 
		try {
			// Only status 200 keeps the body; any other status or a thrown exception leaves
			// resultString empty and yields an empty map.
			int status = hc.send(submitFromData, "utf-8");
			if (200 == status) {
				resultString = hc.getResult();
				LOG.debug(new StringBuilder("获取银联对账文件信息返回：").append(resultString).toString());
			}
		}catch (Exception e) { 
			LOG.error(new StringBuilder("获取银联对账文件异常，异常信息：").append(e).toString());
		}
		if(StringUtils.isNotEmpty(resultString)){
			resData = SDKUtil.convertResultStringToMap(resultString);
			// On a failed signature check the parsed map is replaced with an empty one, so
			// payAccount counts this merchant as having no bill.
			if(SDKUtil.validate(resData, "utf-8")){
				LOG.debug("银联对账：银联验证签名成功");
			}else{
				LOG.debug("银联对账：银联验证签名失败");
				resData = new HashMap<String, String>();
			}
			LOG.debug(new StringBuilder("银联对账：银联打印返回报文：").append(resultString).toString());
		}
		return resData;
	}
	
	//签名数据
	private static Map<String, String> signData(Map<String, ?> contentData) {
		Map.Entry<String, String> obj = null;
		Map<String, String> submitFromData = new HashMap<String, String>();
		for (Iterator<?> it = contentData.entrySet().iterator(); it.hasNext();) {
			obj = (Map.Entry<String, String>) it.next();
			String value = obj.getValue();
			if (StringUtils.isNotBlank(value)) {
				submitFromData.put(obj.getKey(), value.trim());
			}
		}
		// 签名
		try {
			SDKUtil.sign(submitFromData, "utf-8");
		} catch (Error e) {
			LOG.error(new StringBuilder("银联获取对账文件生成签名异常，异常信息：").append(e).toString());
			throw new RuntimeException();
		}
		return submitFromData;
	}
	
	public String deCodeFileContent(Map<String, String> resData,String filePathRoot,String encoding){
		
		// The current epoch milliseconds serve as the unique base name for the download and its
		// unpacked directory.
		String nowTime = new StringBuilder("").append(new Date().getTime()).toString();
		String zipFileName = new StringBuilder(nowTime).append(".zip").toString();
		//本地路径不存在，创建路径
		File dir = new File(filePathRoot);
		if(!dir.exists()){
			dir.mkdirs();
		}
		String fileContent = resData.get("fileContent");
		// With no fileContent nothing is written, yet the name is still returned; the later unzip
		// then has no file to open.
		if (fileContent == null || "".equals(fileContent)) {
			return nowTime;
		}
		
		try {
			
			// The content is Base64-decoded and then inflated before being written as raw zip
			// bytes.
			byte[] fileArray = SecureUtil.inflater(SecureUtil.base64Decode(fileContent.getBytes(encoding)));
			String filePath = null;
			// payAccount calls this only when fileName is set, so from there the file is always
			// written as <timestamp>.zip.
			if(SDKUtil.isEmpty(resData.get("fileName"))){	//for 批量代付
				filePath = new StringBuilder(filePathRoot).append(File.separator).append(resData.get("merId")).append("_").append(resData.get("batchNo")).append("_").append(resData.get("txnTime")).append(".txt").toString();
			}else{	//for 对账文件和批量代收
				filePath = new StringBuilder(filePathRoot).append(File.separator).append(zipFileName).toString();
			}
			File file = new File(filePath);							
			// An existing file with the same name is replaced.
			if (file.exists()) {
				file.delete();
			}	
			file.createNewFile();
			FileOutputStream out = new FileOutputStream(file);
			out.write(fileArray, 0, fileArray.length);
			out.flush();
			out.close();
			
		} catch (UnsupportedEncodingException e) {
			LOG.error(new StringBuilder("银联API解密返回的对账报文出错，错误信息UnsupportedEncodingException：").append(e).toString());
		} catch (IOException e) {
			LOG.error(new StringBuilder("银联API解密返回的对账报文出错，错误信息IOException：").append(e).toString());
		}	
		return nowTime;			
	}
	
	/**
	 * Code "1" marks a failure and code "0" an empty run; both carry a message for the caller.
	 */
	private Map<String, Object> buildReturnMap(String code, String msg){
		Map<String, Object> returnMap = new HashMap<String, Object>();
		returnMap.put("code", code);
		returnMap.put("msg", msg);
		return returnMap;
	}
	
	private void putCommon(Map<String, Object> paramMap, Map<String, String> payBillInfoMap){
		CustomerInfo customerInfo = null;
		try {
			// The cookie value from the incoming parameters identifies the logged-in customer; a
			// lookup error is logged and treated as no customer.
			customerInfo = ECCustomerBean.getCustomerCache((String) paramMap.get("COOKIE_VALUE"));
		} catch (Exception e) {
			LOG.error(new StringBuilder("获取当前登录用户的信息异常，异常信息：").append(e).toString());
		}
		String customerId = "sys";
		if(null != customerInfo){
			customerId = customerInfo.getCustomerId();
		}
		
		payBillInfoMap.put("IS_DELETE", "0");
		// ADD_TIME and UPDATE_TIME come from two separate calls, so they may differ slightly.
		payBillInfoMap.put("ADD_TIME", StringUtil.getNowTime());
		payBillInfoMap.put("ADD_USER", customerId);
		payBillInfoMap.put("UPDATE_TIME", StringUtil.getNowTime());
		payBillInfoMap.put("UPDATE_USER", customerId);
	}
}
