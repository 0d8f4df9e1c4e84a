/*
 * Handles product returns for the logged-in customer through one entry point, execute, which
 * checks the login cookie and then dispatches on the "method" parameter to create a return, handle
 * one, or page through returns. The order's buyer creates a return against one order detail. The
 * return gets status ECR901, and the store named on the order is notified. The store then handles
 * it: the detail goes back to ECR701, and if the return is accepted a returned detail row is split
 * off and two account deductions are booked. The buyer is notified and the return moves to ECR902.
 * All data access goes through OrderDataMapper, and the class-level transaction rolls back on any
 * exception.
 */
package com.sylanix.ecservice.order.service;

import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.ecservice.common.base.ECCustomerBean;
import com.sylanix.ecservice.common.entity.CustomerInfo;
import com.sylanix.ecservice.order.dao.OrderDataMapper;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @desc 退货类
*/
@Service("OrderReturnService")
@Transactional(rollbackFor = Exception.class)
public class OrderReturnService extends ECBaseBean implements RDPBaseBizService{
	/**
	 * Data mapper used for every order, order-detail and return read and write in this class.
	 */
	@Autowired
	private OrderDataMapper orderDataMapper;
	
	/**
	 * 执行
	 * @param params
	 * @return
	 */
	@Override
	public Map<String, Object> execute(Map<String, Object> params) {
		Map<String,Object> mapReturn = new HashMap<String, Object>();			//定义返回结果集
		String method = (String)params.get("method");			//切换方法
		String cookieValue = (String)params.get("COOKIE_VALUE");
		// Runs before the dispatch, so every method, the queries included, needs a valid login;
		// each branch below then reads the customer from the same cookie.
		super.checkLoginToException(cookieValue);//检测登录
		// An unrecognised or missing method falls through every branch and still returns RESULT
		// "1" with nothing else; create and handle also return only RESULT.
		if("createReturn".equals(method)){//创建退货单
			insertReturn(params);
		}else if("handleReturn".equals(method)){//处理退货单
			handleReturn(params);
		}else if("getReturnOrder".equals(method)){//退货单查询
			mapReturn = getReturnOrderList(params);
		}else if("getReturnOrderGroupByOrder".equals(method)){//退货单查询 by 订单
			mapReturn = getReturnOrderGroupByOrder(params);
		} 

		// Added last, so for the query branches it is merged into the map they returned.
		mapReturn.put("RESULT", "1");
		return mapReturn;
	}
	
	/**
	 * 退货单查询
	 */
	private Map<String, Object> getReturnOrderList(Map<String, Object> params) {
		// Pages the caller's returns, filtered by optional RETURN_ID and ORDER_ID and by
		// BILL_STATUS, which is always put into the query, as an empty string when absent; totals
		// go back as strings and the rows under valueList.
		Map<String, Object> result=new HashMap<String, Object>();
		String cookieValue = (String)params.get("COOKIE_VALUE");
		CustomerInfo customerInfo = ECCustomerBean.getCustomerCache(cookieValue);
		String qryType = params.get("type")==null?"":params.get("type").toString(); //获取查询类型
		String qryStatus = (params.get("BILL_STATUS")==null?"":params.get("BILL_STATUS").toString());
		HashMap<String, String> qryMap=new HashMap<String, String>();
		String returnId = (params.get("RETURN_ID")==null?"":params.get("RETURN_ID").toString());
		if(StringUtil.isNotEmpty(returnId)){
			qryMap.put("RETURN_ID", returnId);
		}
		// With type "jxs" the caller is matched as the store the return was made to; any other
		// type, or none, matches the caller as the person who made the return.
		if("jxs".equals(qryType)){
			qryMap.put("STORE_ID", customerInfo.getCustomerId());
		}else{
			qryMap.put("RETURN_PERSON", customerInfo.getCustomerId());
		}
		if(StringUtil.isNotEmpty(params.get("ORDER_ID"))){
			qryMap.put("ORDER_ID", params.get("ORDER_ID").toString());
		}
		qryMap.put("BILL_STATUS", qryStatus);
		
		// 10 and 1 are passed as the fallback page size and page number when the parameters are
		// absent.
		int pnum = StringUtil.toInt(params.get("pnum"), 10);
		int cpno = StringUtil.toInt(params.get("cpno"), 1);
		// 分页查询
		PageHelper.startPage(cpno, pnum);
		// PageHelper applies the page set just above to the next query run on this thread,
		// limiting its rows and counting the total.
		List<Map<String, String>> list = orderDataMapper.getReturnOrderList(qryMap);
		PageInfo page1 = new PageInfo(list);
		// A page past the end yields no rows: with 25 matches and pnum 10 there are 3 pages, so
		// cpno 5 clears the list while rnum still reports 25.
		if(cpno > page1.getPages()){
			list.clear();
		}
		result.put("rnum", page1.getTotal()+"");//总数
		result.put("pnum", page1.getPages()+"");		//总页
		result.put("cpno", page1.getPageNum()+"");//当前页码
		result.put("rnum", page1.getTotal()+"");//总数
		result.put("valueList", list);
		
		return result;
	}
	
	
	/**
	 * 退货单 By 订单查询
	 */
	private Map<String, Object> getReturnOrderGroupByOrder(Map<String, Object> params) {
		
		// Same paging and caller matching as getReturnOrderList, but with no status, return or
		// order filter, and the rows come from the per-order grouped query.
		Map<String, Object> result=new HashMap<String, Object>();
		
		int pnum = StringUtil.toInt(params.get("pnum"), 10);
		int cpno = StringUtil.toInt(params.get("cpno"), 1);
		// 分页查询
		PageHelper.startPage(cpno, pnum);
		String cookieValue = (String)params.get("COOKIE_VALUE");
		CustomerInfo customerInfo = ECCustomerBean.getCustomerCache(cookieValue);
		
		HashMap<String, String> qryMap=new HashMap<String, String>();
		String qryType = params.get("type")==null?"":params.get("type").toString(); //获取查询类型
		if("jxs".equals(qryType)){
			qryMap.put("STORE_ID", customerInfo.getCustomerId());
		}else{
			qryMap.put("RETURN_PERSON", customerInfo.getCustomerId());
		}
		
		// The page set by startPage above is meant for this query; any other MyBatis query run on
		// this thread in between would take it instead.
		List<Map<String, String>> list = orderDataMapper.getReturnOrderGroupByOrderList(qryMap);
		PageInfo page1 = new PageInfo(list);
		if(cpno > page1.getPages()){
			list.clear();
		}
		result.put("rnum", page1.getTotal()+"");//总数
		result.put("pnum", page1.getPages()+"");		//总页
		result.put("cpno", page1.getPageNum()+"");//当前页码
		result.put("rnum", page1.getTotal()+"");//总数
		result.put("valueList", list);
		
		return result;
	}
	
	/**
	 * 创建处理
	 * @param params
	 */
	private void insertReturn(Map<String, Object> params){
		//查询用户信息
		String cookieValue = (String) params.get("COOKIE_VALUE");
		// Creates one return for the first detail row matching ORDER_ID and DETAIL_ID. If no
		// detail or order is found, or the order's CUSTOMER_ID is not the caller's, nothing is
		// written and no error is raised.
		CustomerInfo customerInfo = ECCustomerBean.getCustomerCache(cookieValue);
		
		HashMap<String, String> qryMap=new HashMap<String, String>();
		String		orderId = (String) params.get("ORDER_ID");
		qryMap.put("ORDER_ID", orderId);
		qryMap.put("DETAIL_ID",  (String) params.get("DETAIL_ID"));
		//获取订单详情  获取订单基本信息
		Map<String, String> orderInfo = orderDataMapper.getOrderInfo(orderId);
		//获取商品列表
		List<Map<String, String>> orderDtlList = orderDataMapper.getOrderDetailList(qryMap);
		
		//只能为本人的订单发起退货
		if (CollectionUtils.isNotEmpty(orderDtlList) && MapUtils.isNotEmpty(orderInfo) && customerInfo.getCustomerId().equals(orderInfo.get("CUSTOMER_ID"))) {
			Map<String, String> orderDtl = orderDtlList.get(0); // 商品详情
			String nowTime = StringUtil.getNowTime();
			String dtlId= orderDtl.get("DETAIL_ID");
			// 生成退货单
			HashMap<String, String> returnMap = new HashMap<String, String>();
			// RETURN_ID is a new UUID-based key, while RETURN_NO is the next value of the named
			// sequence.
			returnMap.put("RETURN_ID", StringUtil.getUuid32());
			returnMap.put("RETURN_NO",  RDPUtil.getSeqVal("MG_THDNO"));
			returnMap.put("ORDER_D_ID",  dtlId);
			returnMap.put("STORE_ID", orderInfo.get("STORE_ID"));
			returnMap.put("ORDER_NO", orderInfo.get("ORDER_NO"));
			returnMap.put("GOODS_ID", orderDtl.get("CARGO_ID"));
			// Quantity, amount, type, reason and COMM_INS are stored as the caller sent them, with
			// no check against the order detail.
			returnMap.put("RETURN_QUANTITY", (String) params.get("RETURN_QUANTITY"));
			returnMap.put("RETURN_AMOUNT", (String) params.get("RETURN_AMOUNT"));
			returnMap.put("RETURN_DATE", StringUtil.getNowDate());
			returnMap.put("RETURN_PERSON", customerInfo.getCustomerId());
			returnMap.put("RETURN_TYPE", (String) params.get("RETURN_TYPE"));
			returnMap.put("RETURN_REASON", (String) params.get("RETURN_REASON"));
			returnMap.put("COMM_INS", (String) params.get("COMM_INS"));
			// ECR901 is the status handleReturn looks for, so only returns created here and not
			// yet handled can be processed.
			returnMap.put("BILL_STATUS", "ECR901");
			returnMap.put("IS_DELETE", "0");
			returnMap.put("ADD_TIME", nowTime);
			returnMap.put("ADD_USER", customerInfo.getCustomerId());
			returnMap.put("UPDATE_TIME", nowTime);
			returnMap.put("UPDATE_USER", customerInfo.getCustomerId());
			orderDataMapper.insertReturnOrder(returnMap);
			
			//修改订单明细
			HashMap<String, String> updOrderMap = new HashMap<String, String>();
			// The detail is marked in the same transaction as the insert above, so the return row
			// and the detail status are saved or rolled back together.
			updOrderMap.put("DETAIL_ID",   dtlId);
			updOrderMap.put("DETAIL_STATUS", "ECR705");	//已发起退货单
			updOrderMap.put("UPDATE_TIME", nowTime);
			updOrderMap.put("UPDATE_USER",  customerInfo.getCustomerId());
			orderDataMapper.updateOrderDetail(updOrderMap);
			
			//发站内信
			Map<String, Object> notifyParams = new HashMap<String, Object>();
			notifyParams.put("notify_id", "ORDER_REFUND");
			// The notice goes to the store, since customerId is the order's STORE_ID, and the
			// order number is filled into the template.
			notifyParams.put("customerId",orderInfo.get("STORE_ID"));
			notifyParams.put("notifyStatus","客户发起订单退换货");
			
			Map<String, String> replaceParam = new HashMap<String, String>();
			replaceParam.put("orderNo",  orderInfo.get("ORDER_NO"));
			notifyParams.put("replaceParam", replaceParam);
			
			sendNotify(notifyParams);
		}
	}
	
	/**
	 * 处理退货单
	 * @param params
	 */
	private void handleReturn(Map<String, Object> params){
	
		//退货单信息
		HashMap<String, String> odrParams = new HashMap<String, String>();
		// odrParams starts with RETURN_ID. It is later extended with detail fields for
		// updateOrderDetail and then with handling fields for updateReturnOrder, so both updates
		// receive the same accumulated map.
		odrParams.put("RETURN_ID",  (String) params.get("RETURN_ID"));
		// Copied before odrParams grows, so the lookup filters only by RETURN_ID, by the caller as
		// STORE_ID and by status ECR901. A return to another store, or one already handled, is not
		// found, and the call then does nothing.
		HashMap<String, String> retQryMap = new HashMap<String, String>(odrParams);
		retQryMap.put("STORE_ID", ECCustomerBean.getCustomerCache((String)params.get("COOKIE_VALUE")).getCustomerId());
		retQryMap.put("BILL_STATUS", "ECR901");
		List<Map<String, String>> returnList = orderDataMapper.getReturnOrderList(retQryMap);
		if(CollectionUtils.isNotEmpty(returnList)){
			Map<String, String>  returnInfo = returnList.get(0);
			
			//查询用户信息
			String cookieValue = (String)params.get("COOKIE_VALUE");
			CustomerInfo customerInfo = ECCustomerBean.getCustomerCache(cookieValue);
			String customerId = customerInfo.getCustomerId();
			String orderId=returnInfo.get("ORDER_ID");
			if(StringUtil.isEmpty(customerId)){
				RDPUtil.exception("Please log in!");
			}
			
			String nowTime = StringUtil.getNowTime();
			
			String returnType = returnInfo.get("RETURN_TYPE");
			String handleResult = (String) params.get("HANDLE_RESULT");
			
			Map<String, String> orderDtl = null;
			// 商品明细
			HashMap<String, String> qryMap=new HashMap<String, String>();
			String orderDtlId=returnInfo.get("ORDER_D_ID");
			qryMap.put("DETAIL_ID", orderDtlId);
			// Looks up the detail the return points to; orderDtl stays null when none is found,
			// and only the accept branch reads it.
			List<Map<String, String>> orderDtlList = orderDataMapper.getOrderDetailList(qryMap);
			if(CollectionUtils.isNotEmpty(orderDtlList)){
				orderDtl = orderDtlList.get(0);
			}
			// 处理是否允许退货
			if ("ECRA01".equals(returnType) && "ECRB01".equals(handleResult)) {
				// Accept path, taken only when RETURN_TYPE is ECRA01 and HANDLE_RESULT is ECRB01.
				// FACT_RETURN_AMOUNT must be a numeric string, since parseFloat throws on null or
				// other text and the transaction then rolls back.
				float fact_return_amount= Float.parseFloat((String) params.get("FACT_RETURN_AMOUNT"));
				// 原订单商品数量减少
				odrParams.put("DETAIL_ID", orderDtlId);
				odrParams.put("RETURN_QUANTITY", returnInfo.get("RETURN_QUANTITY"));
				odrParams.put("UPDATE_TIME", nowTime);
				odrParams.put("UPDATE_USER",customerInfo.getCustomerId() );
				// The original detail is set back to ECR701 and is sent the return quantity along
				// with it.
				odrParams.put("DETAIL_STATUS", "ECR701");
				
				orderDataMapper.updateOrderDetail(odrParams);

				// 新增一条退货订单明细
				// 计算新价格:原来的实际价格 乘以减少的数量除以原来的数量
				orderDtl.put("DETAIL_ID", StringUtil.getUuid32());// 生成订单详情ID
				// Prorates the detail's paid amount by the returned share, and must run before
				// QUANTITY and FACT_AMOUNT are overwritten below: FACT_AMOUNT 90 with 1 of 3
				// returned gives 90 × 1 / 3 = 30.0.
				float fact_amount = Float.valueOf(orderDtl
						.get("FACT_AMOUNT"))
						* Float.valueOf(returnInfo.get("RETURN_QUANTITY"))
						/ Float.valueOf(orderDtl.get("QUANTITY"));
				String saleType =  orderDtl.get("SALE_TYPE");
				orderDtl.put("QUANTITY", returnInfo.get("RETURN_QUANTITY"));
				orderDtl.put("FACT_AMOUNT", fact_amount + "");// 计算新价格
				orderDtl.put("DETAIL_STATUS", "ECR703");// 已退货
				// The new row keeps every other column of the original detail, but its discount
				// fields are set to -1 and its description is emptied.
				orderDtl.put("FAVORABLE_AMOUNT", "-1");
				orderDtl.put("FAVORABLE_SCALE", "-1");
				orderDtl.put("FAVORABLE_BASE", "-1");
				orderDtl.put("FAVORABLE_DESC", "");
				orderDtl.put("IS_DELETE", "0");
				orderDtl.put("ADD_TIME", nowTime);
				orderDtl.put("ADD_USER", customerInfo.getCustomerId());
				orderDtl.put("UPDATE_TIME", nowTime);
				orderDtl.put("UPDATE_USER", customerInfo.getCustomerId());
				orderDtl.put("linkURL", orderDtl.get("LINK_URL"));
				
				// Inserts the copied map as a new detail row with status ECR703 under the new
				// DETAIL_ID, leaving the original row in place.
				orderDataMapper.insertOrderDetail(orderDtl);
				
				Map<String,String> OrderMap = orderDataMapper.getOrderInfo(orderId);
				String payType = OrderMap.get("PAY_TYPE");
				// ECG203 类型的订单不扣除积分和经验值
				if (!"ECG203".equals(saleType)) {
					// 扣除积分资产
					double dGoodsPer = StringUtil.toDouble(
							RDPUtil.getSysConfig("mg.goods.pointper"), 1);
					// Points to deduct are the integer part of FACT_RETURN_AMOUNT times a rate.
					// The rate is the detail's DETAIL_PARAM4 when present, otherwise
					// mg.goods.pointper with 1 as fallback. For example, 59.9 with rate 2 gives 59
					// × 2 = 118.0.
					Map<String, String> mapCustomerDeal = new HashMap<String, String>();
					mapCustomerDeal.put("DEAL_TYPE", "ECC702");
					String sGoodsPer = orderDtl.get("DETAIL_PARAM4");
					if (StringUtil.isNotEmpty(sGoodsPer)) {
						// 判断是否使用了特殊兑换率 若使用了则使用特殊兑换率去兑换
						BigDecimal bPer = new BigDecimal(sGoodsPer);
						float dRulePer = bPer.floatValue();
						// A present DETAIL_PARAM4 of 0 or less does not fall back to the
						// configured rate; DEAL_AMOUNT is then not put at all.
						if (dRulePer > 0) {
							mapCustomerDeal.put(
									"DEAL_AMOUNT",
									((int) fact_return_amount) * dRulePer
											+ "");// 取整
						}
					} else {
						// 否则使用系统配置的兑换率去兑换积分
						mapCustomerDeal.put(
								"DEAL_AMOUNT",
								((int) fact_return_amount)
										* dGoodsPer + "");// 取整
					}
					
					mapCustomerDeal.put("DEAL_DESC", ("退商品:"+returnInfo.get("CARGO_NO")+"扣除积分"));
					mapCustomerDeal.put("BIZ_TYPE", "退商品扣除积分");
					mapCustomerDeal.put("BIZ_ID",
							returnInfo.get("GOODS_ID"));
					Map<String, Object> accountMap = new HashMap<String, Object>();
					// The deduction is booked to the customer who made the return, not to the
					// caller, as account type ECC601 through AccountDataService.insertAccountDeal.
					accountMap.put("CUSTOMER_ID", returnInfo.get("RETURN_PERSON"));
					accountMap.put("TYPE", "ECC601");
					accountMap.put("CUSTOMER_MAP", mapCustomerDeal);
					RDPUtil.execBaseBizService("AccountDataService", "insertAccountDeal",
							accountMap);

					// 扣除经验值
					double dLevelPer = StringUtil.toDouble(
							RDPUtil.getSysConfig("mg.goods.levelper"), 1);
					// The second deduction, account type ECC602, uses mg.goods.levelper (fallback
					// 1) with no per-detail override: 59.9 at rate 1 gives 59.0.
					Map<String, String> jyzDeal = new HashMap<String, String>();
					jyzDeal.put("DEAL_TYPE", "ECC702");
					jyzDeal.put(
							"DEAL_AMOUNT",
							((int) fact_return_amount) * dLevelPer
									+ "");// 取整
					jyzDeal.put("DEAL_DESC", ("退商品:"+returnInfo.get("CARGO_NO")+"扣除经验值"));
					jyzDeal.put("BIZ_TYPE", "退商品扣除经验值");
					jyzDeal.put("BIZ_ID", returnInfo.get("GOODS_ID"));
					Map<String, Object> accountJYZ = new HashMap<String, Object>();
					accountJYZ.put("CUSTOMER_ID", returnInfo.get("RETURN_PERSON"));
					accountJYZ.put("TYPE", "ECC602");
					accountJYZ.put("CUSTOMER_MAP", jyzDeal);
					RDPUtil.execBaseBizService("AccountDataService", "insertAccountDeal",
							accountJYZ);

				}
				
				//发站内信
				Map<String, Object> notifyParams = new HashMap<String, Object>();
				notifyParams.put("notify_id", "ORDER_REFUND_AGREE");
				// The buyer is told of the acceptance, with the returned quantity filled into the
				// template.
				notifyParams.put("customerId",returnInfo.get("RETURN_PERSON"));
				notifyParams.put("notifyStatus","经销商同意退换货");
				
				Map<String, String> replaceParam = new HashMap<String, String>();
				replaceParam.put("returnQuantity",  returnInfo.get("RETURN_QUANTITY"));
				notifyParams.put("replaceParam", replaceParam);
				sendNotify(notifyParams);
			
			} else {
				// 其他情况：更新订单明细状态
				odrParams.put("DETAIL_ID", orderDtlId);
				odrParams.put("DETAIL_STATUS", "ECR701");
				odrParams.put("UPDATE_TIME", nowTime);
				odrParams.put("UPDATE_USER", customerInfo.getCustomerId());
				orderDataMapper.updateOrderDetail(odrParams);
				
				//发站内信
				Map<String, Object> notifyParams = new HashMap<String, Object>();
				notifyParams.put("notify_id", "ORDER_REFUND_DISAGREE");
				notifyParams.put("customerId",returnInfo.get("RETURN_PERSON"));
				notifyParams.put("notifyStatus","经销商不同意退换货");
				Map<String, String> replaceParam = new HashMap<String, String>();
				notifyParams.put("replaceParam", replaceParam);
				sendNotify(notifyParams);
			}

			// Both branches end here. The return is marked with the caller's amount, result,
			// reason and RETURN_PARAM1, and its new status keeps it from matching the ECR901
			// lookup again.
			odrParams.put("BILL_STATUS", "ECR902");// 已处理
			odrParams.put("RETURN_AMOUNT",  (String) params.get("RETURN_AMOUNT"));
			odrParams.put("HANDLE_RESULT",  (String) params.get("HANDLE_RESULT"));
			odrParams.put("HANDLE_REASON",(String) params.get("HANDLE_REASON"));
			odrParams.put("RETURN_PARAM1",  (String) params.get("RETURN_PARAM1"));
			odrParams.put("UPDATE_TIME", nowTime);
			odrParams.put("UPDATE_USER", customerInfo.getCustomerId());
			orderDataMapper.updateReturnOrder(odrParams);
		
		}
	}
	//发站内信
	public void sendNotify(Map<String, Object> params){
		// Wraps the notice id, recipient, status text and template values into a
		// sendNotifyToSingle request for NotifyService, with MSG_CLASS "0" and a fixed
		// message-class name. Any exception from building or sending it is caught and not passed
		// on, so callers carry on either way.
		try {
			Map<String, Object> mapParam = new HashMap<String, Object>();
			mapParam.put("notify_id", params.get("notify_id"));
			mapParam.put("customerId",params.get("customerId"));
			
			mapParam.put("notifyStatus",params.get("notifyStatus"));
			mapParam.put("replaceParam",  params.get("replaceParam"));
			mapParam.put("method", "sendNotifyToSingle");
			
			Map<String,String> notifyParam = new HashMap<String, String>();
			notifyParam.put("MSG_CLASS", "0");
			mapParam.put("notifyParam", notifyParam);
			mapParam.put("msgClassName", "物流助手");
			RDPUtil.execBaseBizService("NotifyService", mapParam,true);
		} catch (Exception e) {
		}
	}
	
}
