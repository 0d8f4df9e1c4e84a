/*
 * Runs the daily WeChat Pay reconciliation for one bill date: it loads every stored merchant
 * configuration row, downloads that day's bill for each one, and parses the text into row maps.
 * execute delegates to payAccount, which normalizes the date with getQryBillDate, then for each
 * merchant calls buildQryParamMap, qryBill and parseBillInfo (which uses putCommon). The collected
 * rows are written through savePayBillInfoList: the temp table is emptied, filled, then copied
 * into the bill table. Only after that is PaymentAccountBizService.account called with the
 * normalized date and the WeChat platform value, so it sees this run's rows.
 */
package com.sylanix.ecservice.pay.account.service;

import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.ecservice.common.base.ECCustomerBean;
import com.sylanix.ecservice.common.entity.CustomerInfo;
import com.sylanix.ecservice.pay.constants.PaymentAccountConstants;
import com.sylanix.ecservice.pay.constants.PaymentConstant;
import com.sylanix.ecservice.pay.dao.IPaymentAccountMapper;
import com.sylanix.ecservice.pay.utils.PaymentUtil;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.util.HttpUtil;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.common.xml.XMLUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 微信支付日对账服务
 *
 */
@Service("wechatAccountService")
public class WechatAccountService extends ECBaseBean implements RDPBaseBizService,PaymentAccountConstants{
	
	private static final Logger LOG = Logger.getLogger(WechatAccountService.class);
	
	/**
	 * The download URL is read through RDPUtil.getSysConfig on every call rather than being held
	 * in a field.
	 */
	private static String BILL_QRY_URL() {
	
		return RDPUtil.getSysConfig("pay.wechat.downloadbill");
	
	}
	
	/**
	 * Supplies the merchant configuration rows and performs the temp-table and bill-table writes.
	 */
	@Autowired
    private IPaymentAccountMapper paymentAccountMapper;
    
    /**
     * Does the actual comparison once the bill rows are stored.
     */
    @Autowired
    private PaymentAccountBizService paymentAccountBizService;

	@Override
	public Map<String, Object> execute(Map<String, Object> params) {
		LOG.debug("进入微信支付对账流程，入参：" + params);
		return payAccount(params);
	}
	
	/**
	 * 微信支付日对账服务
	 */
	public Map<String, Object> payAccount( Map<String, Object> paramMap ){
		LOG.debug("微信支付对账流程，入参：" + paramMap);
		
		// 获取日对账时间参数，因微信无法获取多个日期的支付数据，所以时间参数处理成某一天，2017-09-04即查20170904的对账信息
		String billDate = (String)paramMap.get( "billDate" );
		// StringUtils.isEmpty only rejects null and "", so a blank string such as " " passes this
		// check and reaches getQryBillDate.
		if( StringUtils.isEmpty( billDate ) ){
			return buildReturnMap( "1", "日对账时间字段billDate必传。" );
		}
		
		// 获取数据库中所有的微信支付对账信息
		List<Map<String,String>> wechatInfoList = paymentAccountMapper.getWechatInfoList( null );
		LOG.debug("微信支付对账流程，获取微信支付信息结果：" + wechatInfoList);
		
		// 第1步 、先判断微信的支付数据是否为空，如为空，表明没有要查询的对账单，直接返回错误信息
		if( CollectionUtils.isEmpty( wechatInfoList ) ){
			return buildReturnMap( "1", "无支付数据信息，无法查询账单。" );
		}
		
		// 将日对账时间格式化为yyyyMMdd
		Map<String, String> qryParamMap = null;
		// The date is normalized once before the loop, so every merchant is queried for the same
		// day, and the same value is written back into paramMap for the reconciliation step.
		billDate = getQryBillDate( billDate );
		
		// 存放支付后的账单信息
		List<Map<String,String>> payBillInfoList = new ArrayList<Map<String, String>>();
		for( Map<String, String> wechatInfo : wechatInfoList ){
			// Each merchant gets its own nonce and signature, built from that row's key.
			qryParamMap = buildQryParamMap( wechatInfo, billDate );// 构建发送到微信的参数
			String billInfoStr = qryBill( qryParamMap );		   // 发送查询请求，获取到对账信息
			LOG.debug("微信支付对账流程，入参：" + qryParamMap + " ， 对账信息：" + billInfoStr);
			
			// Any response holding XML is treated as an error and skipped. A skipped merchant adds
			// no rows, but the save and reconciliation steps still run for the others.
			if( StringUtils.isEmpty( billInfoStr ) || billInfoStr.contains( "FAIL" ) || billInfoStr.contains( "<return_code>" ) || billInfoStr.contains( "<xml>" ) ){
				// 如果返回的信息为空或者包含FAIL、<return_code>、<xml>，则表明返回的是错误信息，无对账信息
				LOG.debug("支付数据为空 或 查询出错，返回信息为：" + billInfoStr);
				continue;// 继续获取下一个商家的信息
			}
			
			// 第2步 、解析账单信息
			parseBillInfo( paramMap, billInfoStr, payBillInfoList, wechatInfo.get( "PAY_PLATFORM" ) );
		}
		
		// 第3步、存放支付账单信息
		savePayBillInfoList( payBillInfoList );
		
		// 第4步、进行对账处理
		paramMap.put( "billDate", billDate );// 以下参数为对账和查询对账结果必传参数
		paramMap.put( "payPlatForm", PaymentConstant.Platform.WECHAT.value );
		Map<String, Object> accountResultMap = paymentAccountBizService.account( paramMap );
		LOG.debug("对账结果返回：" + accountResultMap);
		
		return accountResultMap;
	}
	

	/**
	 * 
	 * @Title: savePayBillInfoList 
	 * @Description: 保存账单信息
	 * @param payBillInfoList     
	 * @return void 
	 */
	private void savePayBillInfoList( List<Map<String,String>> payBillInfoList ){
		// The delete call sits inside the log argument, and Java evaluates arguments before the
		// call, so it runs at every log level. Clearing first means the copy below moves only this
		// run's rows.
		LOG.debug("对账临时表清空，影响行数：" + paymentAccountMapper.deletePayBillTempInfo( null ));
		// 存入信息
		if( CollectionUtils.isNotEmpty( payBillInfoList ) ){
			for( Map<String,String> payBillInfo : payBillInfoList ){
				LOG.debug("账单入库信息：" + payBillInfo + " ， 影响行数：" + paymentAccountMapper.savePayBillTempInfo( payBillInfo ));
			}
		}
		// 将临时表中的数据全部加入到E_PAY_BILL_INFO表中
		LOG.debug("将临时表中的数据全部加入到E_PAY_BILL_INFO表中影响的行数：" + paymentAccountMapper.savePayBillInfoFromTemp( null ));
	}
	
	
	/**
	 * 
	 * @Title: parseBillInfo 
	 * @Description: 解析账单信息
	 * @param billInfoStr 
	 * @return void 
	 */
	private void parseBillInfo( Map<String, Object> paramMap, String billInfoStr, List<Map<String,String>> payBillInfoList, String payPlatForm ){
		Map<String, String> payBillInfoMap = null;
		// Keeps the text between the header, which ends with the rate column title "费率", and the
		// summary section starting at "总交易单数". If the header text is absent, index 1 throws
		// ArrayIndexOutOfBoundsException.
		String subStr = billInfoStr.split( "费率" )[1];
		String billDataStr = subStr.split( "总交易单数" )[0];
		// Each data row ends with its rate value followed by "%", so splitting on "%" gives one
		// chunk per row. The sign is added back when RATE is stored.
		String[] billDatas = billDataStr.split( "%" );
		for( String billData : billDatas ){
			payBillInfoMap = new HashMap<String, String>();
			// Blank chunks are skipped, such as the whitespace left after the last row's "%".
			if( StringUtils.isBlank( billData ) ){
				continue;
			}
			// Fields are separated by ",`", and the values are read by position: 0 time, 5 and 6
			// the two order numbers, 9 status, 12 fee, 16 refund, 22 handling fee, 23 rate. A
			// chunk with fewer than 24 fields throws.
			String[] billDataArr = billData.split( ",`" );
			payBillInfoMap.put( "PAY_BILL_INFO_ID", StringUtil.getUuid32() );
			payBillInfoMap.put( "PAY_PLATFORM",		payPlatForm );
			payBillInfoMap.put( "OUT_TRADE_NO",		billDataArr[6] );
			payBillInfoMap.put( "BILL_TRADE_TYPE",	billDataArr[9] );
			// TRADE_TYPE is set only for SUCCESS or REFUND; any other status leaves the key
			// absent. TRADE_STATUS below is "SUCCESS" for every row.
			if( "SUCCESS".equals( billDataArr[9] ) ){
				payBillInfoMap.put( "TRADE_TYPE",		PaymentConstant.PayOrderStatus.SUCCESS.value );
			} else if( "REFUND".equals( billDataArr[9] ) ){
				payBillInfoMap.put( "TRADE_TYPE",		PaymentConstant.PayOrderStatus.REFUND.value );
			}
			payBillInfoMap.put( "TRADE_NO",			billDataArr[5] );
			// The first field keeps the backtick prefix that the separator split does not remove,
			// so it is stripped here.
			payBillInfoMap.put( "TRADE_TIME",		billDataArr[0].replace( "`", "" ) );
			payBillInfoMap.put( "TRADE_STATUS",		"SUCCESS" );
			payBillInfoMap.put( "TRADE_FEE",		billDataArr[12] );
			payBillInfoMap.put( "REFUND_FEE",		billDataArr[16] );
			payBillInfoMap.put( "HANDLE_FEE",		billDataArr[22] );
			payBillInfoMap.put( "RATE",				billDataArr[23] + "%" );
			
			putCommon( paramMap, payBillInfoMap );
			
			payBillInfoList.add( payBillInfoMap );
		}
	}
	
	/**
	 * 
	 * @Title: putCommon 
	 * @Description: 放入顶级字段入库信息
	 * @param payBillInfoMap 
	 * @return void 
	 */
	private void putCommon( Map<String, Object> paramMap, Map<String, String> payBillInfoMap ){
		CustomerInfo customerInfo = null;
		//1.获取当前登录用户信息
		try {
			// A failed customer lookup is only logged; the audit fields then fall back to "sys".
			customerInfo = ECCustomerBean.getCustomerCache( (String)paramMap.get( "COOKIE_VALUE" ) );
		} catch (Exception e) {
			LOG.error("获取当前登录用户的信息异常，异常信息：" + e); 
		}
		// 2.用户ID设置
		String customerId = "sys";
		if( customerInfo != null ){
			customerId = customerInfo.getCustomerId();
		}
		payBillInfoMap.put( "IS_DELETE", 	"0" );
		payBillInfoMap.put( "ADD_TIME", 	StringUtil.getNowTime() );
		payBillInfoMap.put( "ADD_USER", 	customerId );
		payBillInfoMap.put( "UPDATE_TIME", 	StringUtil.getNowTime() );
		payBillInfoMap.put( "UPDATE_USER", 	customerId );
	}
	
	
	/**
	 * 
	 * @Title: qryBill 
	 * @Description: 查询微信对账信息
	 * @param qryParamMap 
	 * @return String 
	 */
	private String qryBill( Map<String, String> qryParamMap ){
		Map<String, Object> xmlParam = valueStringToObject( qryParamMap );
		// The values are turned into Object so XMLUtil.map2XML can build the request under an
		// "xml" root element.
		String xmlStr = XMLUtil.map2XML( xmlParam, "xml" );
		Map<String, String> httpHeaders = new HashMap<String, String>();
		Map<String, String> httpParams = new HashMap<String, String>();
		// The XML is posted as a single form field named "body", with no extra headers.
		httpParams.put( "body", xmlStr );
		return HttpUtil.postFormByHttpClient( BILL_QRY_URL(), httpParams, httpHeaders );
	}
	
	/**
	 * 将map参数转化成Object
	 * @param valueStringMap
	 * @return
	 */
	private static Map<String, Object> valueStringToObject(Map<String, String> valueStringMap) {
		Map<String, Object> valueObjectMap = new HashMap<String, Object>();
		List<String> keys = new ArrayList<String>(valueStringMap.keySet());
		Collections.sort(keys); // 将参数名做排序
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			String value = valueStringMap.get(key);
			valueObjectMap.put(key, value);
		}
		return valueObjectMap;
	}
	
	/**
	 * 
	 * @Title: buildQryParamMap 
	 * @Description: 根据微信支付基础信息和查询对账的日期参数组装发送微信的查询参数
	 * @param wechatInfo
	 * @param billDate
	 * @return Map<String,String> 
	 */
	private Map<String, String> buildQryParamMap( Map<String, String> wechatInfo, String billDate ){
		Map<String, String> qryParamMap = new HashMap<String, String>();
		String keyMd5 = wechatInfo.get( "KEY_MD5" );
		qryParamMap.put( "appid",		 	wechatInfo.get( "PARTNER_ID" ) );
		qryParamMap.put( "mch_id",			wechatInfo.get( "SELLER_ACCOUNT" ) );
		qryParamMap.put( "nonce_str",		StringUtil.getUuid32() );
		qryParamMap.put( "bill_date",		billDate );
		qryParamMap.put( "bill_type",		"ALL" );
		// 去掉为空的参数
		qryParamMap = PaymentUtil.paraFilterNull( qryParamMap );
		// The secret key is not a request parameter: it is appended after the link string and
		// signed, then the MD5 hex is upper-cased. For example, "appid=A&…&key=K" hashes to the
		// sign value.
		String paraStr = PaymentUtil.createLinkString( qryParamMap );
		paraStr = paraStr + "&key=" + keyMd5;
		String sign = DigestUtils.md5Hex( paraStr ).toUpperCase();
		qryParamMap.put( "sign", sign );
		LOG.debug("微信支付对账流程，签名sign：" + sign);
		return qryParamMap;
	}
	
	/**
	 * 
	 * @Title: getQryBillDate 
	 * @Description: 获取格式化查询对账参数
	 * @param billDate
	 * @return String 
	 */
	private String getQryBillDate( String billDate ){
		// Worked example: "2017-9-4 10:00:00" keeps "2017-9-4", which splits into 3 parts and is
		// padded to "20170904". An input already in "20170904" form has no dashes and is returned
		// unchanged.
		String[] billDateArr = billDate.split( " " );
		billDate = billDateArr[0].replace( "-", "" );
		String[] ymdArr = billDateArr[0].split( "-" );
		if( ymdArr.length == 3 ){
			billDate = ymdArr[0] + StringUtils.leftPad( ymdArr[1], 2, "0" ) + StringUtils.leftPad( ymdArr[2], 2, "0" );
		}
		// A seven-digit result gets "0" inserted after the year. For example, "2017914" becomes
		// "20170914".
		if( billDate.length() == 7 ){
			billDate = billDate.substring( 0, 4 ) + "0" + billDate.substring( 4, 7 );
		}
		return billDate;
	}
	
	/**
	 * 
	 * @Title: buildReturnMap 
	 * @Description: 构建返回map
	 * @param code
	 * @param msg
	 * @return Map<String,Object> 
	 */
	private Map<String, Object> buildReturnMap( String code, String msg ){
		// Code "1" with a message is the error result returned by payAccount's early exits.
		Map<String, Object> returnMap = new HashMap<String, Object>();
		returnMap.put( "code", code );
		returnMap.put( "msg", msg );
		return returnMap;
	}
}
