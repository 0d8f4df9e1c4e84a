/*
 * Runs the post-sale (return and exchange) workflow, choosing a branch of execute by the "method"
 * parameter. Calls that carry COOKIE_VALUE resolve the customer from the session to list eligible
 * orders and to create, view or cancel post-sale orders, while review, receipt confirmation and
 * completion are refused for those calls. Creation checks the request against the order returned
 * by OrderProviderService, writes the header, detail and track rows through PostSaleDataService,
 * and then marks the order as in post-sale through OrderStatusService. Completion splits or
 * re-marks the order's detail lines by the post-sale quantities and takes the order out of
 * post-sale. Each execute call runs in one transaction that also rolls back on checked exceptions.
 */
package com.sylanix.ecservice.postsale.service;

import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.ecservice.common.base.ECCustomerBean;
import com.sylanix.ecservice.common.entity.CustomerInfo;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.MapUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 售后模块业务服务
 */
@Service("PostSaleBizService")
@Transactional(rollbackFor = Exception.class)
public class PostSaleBizService extends ECBaseBean implements RDPBaseBizService {

	/**
	 * Persistence for post-sale headers, details and track entries. Every branch except
	 * querySaleOrderInfo uses it to read or write.
	 */
	@Autowired
	private PostSaleDataService postSaleDataService;
	
	
	/**
	 * The reply map starts with RESULT "1". The querySaleOrderInfo and queryInUsedSaleOrder
	 * branches replace it with the callee's map, so RESULT is present there only if the callee
	 * sets it.
	 */
	@Override
	public Map<String,Object> execute(Map<String, Object> params) {
		//返回对象
		Map<String,Object> mapReturn = new HashMap<String,Object>();
		mapReturn.put("RESULT", "1");
		//方法名
		String operate = (String)params.get("method");
		//判断method是否有值
		if(StringUtil.isEmpty(operate)){
			RDPUtil.messageBox("method is required!");
		}
		//售后审核、收货确认、完成只由后台(PostSaleControl)调用，页面调用(带COOKIE_VALUE)不能执行
		if(params.containsKey("COOKIE_VALUE") && ("postSaleCheckFail".equals(operate) || "cgPostSaleConfirm".equals(operate) || "cgPostSaleComplete".equals(operate))){
			// Only the presence of the COOKIE_VALUE key is tested, so even a null cookie value
			// blocks these three back-office operations.
			RDPUtil.messageBox("不支持的操作!");
		}
		
		// Lists the logged-in customer's orders that can still take post-sale service, by
		// forwarding the request to the order module.
		if("querySaleOrderInfo".equals(operate)){
			String cookieValue = (String)params.get("COOKIE_VALUE");
			checkLoginToException(cookieValue);
			//获取用户信息
			CustomerInfo customerInfo = ECCustomerBean.getCustomerCache(cookieValue);
			//customerId必输
			String customerId = customerInfo.getCustomerId();
			if(StringUtil.isEmpty(customerId)){
				RDPUtil.messageBox("customerId is required!");
			}
			//查询时间范围
			String saleServiceDays = (String)params.get("SALE_SERVICE_DAYS");
			
			Map<String,Object> ordersMap = new HashMap<String,Object>();
			// All caller params are copied first, and method and CUSTOMER_ID are put afterwards.
			// This overrides any caller values with those names, so the query is bound to the
			// session customer.
			ordersMap.putAll(params);
			ordersMap.put("method", "querySaleOrderList");
			ordersMap.put("CUSTOMER_ID", customerId);
			ordersMap.put("SALE_SERVICE_DAYS", saleServiceDays);
			
			//调用订单模块方法
			mapReturn = RDPUtil.execBaseBizService("OrderProviderService", ordersMap);
			
		}else if("createPostSale".equals(operate)){
			// Creates a post-sale order. The steps are: validate the input, verify each line
			// against the real order, write the header, details and track, then flag the order as
			// in post-sale.
			String cookieValue = (String)params.get("COOKIE_VALUE");
			checkLoginToException(cookieValue);
			//获取用户信息
			CustomerInfo customerInfo = ECCustomerBean.getCustomerCache(cookieValue);

			//商品信息list
			ArrayList<HashMap<String, Object>> goodsList = new ArrayList<HashMap<String, Object>>();

			//orderId必输
			String orderId = (String)params.get("ORDER_ID");
			if(StringUtil.isEmpty(orderId)){
				RDPUtil.messageBox("orderId is required!");
			}
			//postSaleType必输
			String postSaleType = (String)params.get("POST_SALE_TYPE");
			// The type must equal the "value" of one entry in the PS01 dictionary. For example,
			// the branch in cgPostSaleComplete shows that PS0101 is a return and PS0102 is an
			// exchange.
			if(!StringUtil.isEmpty(postSaleType)){
				//postSaleType校验
				List<Map<String,String>> list = RDPUtil.getDict("PS01");
				ArrayList<String> valueList = new ArrayList<String>();
                for (Map<String, String> map : list) {
					valueList.add(map.get("value"));
				}
				if(!valueList.contains(postSaleType)){
					RDPUtil.messageBox("postSaleType 不合法!");
				}
			}else{
				RDPUtil.messageBox("postSaleType is required!");
			}

			//客户备注
			String guestComment = (String)params.get("GUEST_COMMENT");
			
			//cargoDetails必输 
			//cargoDetails商品列表
			String detailsString = (String)params.get("cargoDetails");
			if(StringUtil.isEmpty(detailsString)){
				RDPUtil.messageBox("cargoDetails is required!");
			}
			// cargoDetails must be a JSON array text. An empty array "[]" parses to size 0 and
			// fails the check below.
			JSONArray details = JSONArray.fromObject(detailsString);
			if(details == null || details.size() == 0){
				RDPUtil.messageBox("cargoDetails is required!");
			}
			// Each element is cast to JSONObject. optString yields an empty string for a missing
			// key, so an absent field is caught by the isEmpty checks, and break then leaves the
			// loop.
			for(int i = 0; i < details.size(); i++){
				JSONObject detail = (JSONObject)details.get(i);

				String orderDetailId = detail.optString("ORDER_DETAIL_ID");
				if(StringUtil.isEmpty(orderDetailId)){
					RDPUtil.messageBox("orderDetailId is required!");
					break;
				}
				String cargoId = detail.optString("CARGO_ID");
				if(StringUtil.isEmpty(cargoId)){
					RDPUtil.messageBox("cargoId is required!");
					break;
				}

				String postSaleQuantity = detail.optString("POST_SALE_QUANTITY");
				if(StringUtil.isEmpty(postSaleQuantity)){
					RDPUtil.messageBox("postSaleQuantity is required!");
					break;
				}
				// Only plain digit strings pass. "2" and "0" are accepted, while "-1", "1.5" or "
				// 2" are rejected. A digit string beyond int range still passes here and reaches
				// Integer.valueOf later.
				if(!postSaleQuantity.matches("[0-9]+")){
					RDPUtil.messageBox("postSaleQuantity 不合法!");
				}
				
				// Holds the requested line until the order check below adds its price, number and
				// name.
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ORDER_DETAIL_ID", orderDetailId);
				map.put("CARGO_ID", cargoId);
				map.put("POST_SALE_QUANTITY", postSaleQuantity);
				
				goodsList.add(map);
			}

			//获取订单信息
			Map<String,Object> orderProviderServiceParams = new HashMap<String,Object>();
			orderProviderServiceParams.put("method", "getOrderInfo");
			orderProviderServiceParams.put("ORDER_ID", orderId);
			// The order header and its detail lines ("valueList") come from the order module. They
			// are used both for the ownership check and for the per-line checks.
			Map<String,Object> orderProviderServiceReturn = RDPUtil.execBaseBizService("OrderProviderService", orderProviderServiceParams);
			String orderNo = (String)orderProviderServiceReturn.get("ORDER_NO");
			//只能为本人的订单申请售后
			if(StringUtil.isEmpty(orderNo) || !customerInfo.getCustomerId().equals(orderProviderServiceReturn.get("CUSTOMER_ID"))){
				RDPUtil.exception("Order is not exist!");
			}
			//订单商品明细
			List<Map<String,String>> lisOrderDetail = (List<Map<String,String>>)orderProviderServiceReturn.get("valueList");
			//遍历商品集合
			Map<String,Integer> usedQuantity = new HashMap<String,Integer>();
			// usedQuantity sums the requests per order detail across the whole payload, so a line
			// listed twice cannot exceed its quantity. For example, with an order quantity of 3
			// and two entries of 2, the first passes (3 >= 0+2) and records 2, and the second
			// fails (3 >= 2+2 is false).
			for(HashMap<String, Object> map : goodsList){
				String orderDetailId = (String)map.get("ORDER_DETAIL_ID");
				int postSaleQuantity = Integer.valueOf((String)map.get("POST_SALE_QUANTITY"));
				int usedQty = usedQuantity.containsKey(orderDetailId) ? usedQuantity.get(orderDetailId) : 0;
				//判断商品是否真实存在于该订单中
				boolean exists = false;
				//再判断数量
				boolean numChecked = false;
				for(Map<String, String> detail : lisOrderDetail){
					String realDetailId = detail.get("DETAIL_ID");
					String detailStatus = detail.get("DETAIL_STATUS");
					int realQuantity = Integer.valueOf(detail.get("QUANTITY"));
					// Lines already in status ECR703 or ECR706 are skipped. These are the statuses
					// that completion gives to returned or exchanged lines, so they cannot be
					// claimed again.
					if("ECR703".equals(detailStatus) || "ECR706".equals(detailStatus)){
						continue;
					}
					//判断商品是否存在于该订单中
					if(realDetailId.equals(orderDetailId)){
						exists = true;
					}else{
						continue;
					}
					//判断退换货数量
					if(realQuantity >= usedQty + postSaleQuantity){
						numChecked = true;
					}else{
						continue;
					}
					//补全信息
					map.put("SHOP_PRICE", detail.get("SHOP_PRICE"));
					map.put("CARGO_NO", detail.get("CARGO_NO"));
					map.put("CARGO_NAME", detail.get("CARGO_NAME"));
					usedQuantity.put(orderDetailId, usedQty + postSaleQuantity);
					break;
				}
				// Fails when the detail id is missing from the order, is only found among skipped
				// lines, or the summed quantity exceeds the line quantity.
				if(!exists || !numChecked){
					RDPUtil.exception("details is not real or postsale only for one!");
					break;
				}
			}
			
			
			

			//审核状态 (默认待审核 )
			String postSaleStatus = "PS0201";
			
			//售后单

			Map<String,String> insertOrderMap = new HashMap<String,String>();
			// The post-sale id is supplied by the caller, not generated here. The same id keys the
			// header, the detail rows, the track entry and the final lookup.
			String postSaleId = (String)params.get("POST_SALE_ID");
			if(StringUtil.isEmpty(postSaleId)){
				RDPUtil.exception("postSaleId is null!");
			}
			insertOrderMap.put("POST_SALE_ID",postSaleId);
			// The human-readable post-sale number comes from the EC_POSTSALENO sequence and is
			// also quoted in the track remark.
			String postSaleNo = RDPUtil.getSeqVal("EC_POSTSALENO");
			insertOrderMap.put("POST_SALE_NO", postSaleNo);
			insertOrderMap.put("ORDER_ID", orderId);
			insertOrderMap.put("ORDER_NO", orderNo);
			insertOrderMap.put("POST_SALE_TYPE", postSaleType);
			insertOrderMap.put("POST_SALE_STATE", postSaleStatus);
			insertOrderMap.put("GUEST_COMMENT", guestComment);
			insertOrderMap.put("ADD_TIME", StringUtil.getNowTime());
			insertOrderMap.put("ADD_USER", customerInfo.getCustomerId());
			insertOrderMap.put("IS_DELETE","0");

			postSaleDataService.addPostSaleOrder(insertOrderMap);
			
			//售后单详情
			List<Map<String , String>> insertDetailsList = new ArrayList<Map<String , String>>();

			// One detail row is built per validated request entry. Each row gets a fresh
			// 32-character UUID and the created and updated audit fields of the customer.
			for( HashMap<String, Object> map : goodsList){
				Map<String ,String> detailMap = new HashMap<String , String>();
				detailMap.put("POST_SALE_DETAIL_ID", StringUtil.getUuid32());
				detailMap.put("POST_SALE_ID", postSaleId);
				detailMap.put("ORDER_ID", orderId);
				detailMap.put("ORDER_DETAIL_ID", (String) map.get("ORDER_DETAIL_ID"));
				detailMap.put("CARGO_ID", (String) map.get("CARGO_ID"));
				detailMap.put("CARGO_NO", (String) map.get("CARGO_NO"));
				detailMap.put("CARGO_NAME", (String) map.get("CARGO_NAME"));
				detailMap.put("POST_SALE_QUANTITY", (String) map.get("POST_SALE_QUANTITY"));
				detailMap.put("SHOP_PRICE", (String) map.get("SHOP_PRICE"));
				detailMap.put("ADD_TIME", StringUtil.getNowTime());
				detailMap.put("ADD_USER", customerInfo.getCustomerId());
				detailMap.put("UPDATE_TIME", StringUtil.getNowTime());
				detailMap.put("UPDATE_USER", customerInfo.getCustomerId());
				detailMap.put("IS_DELETE","0");
				
				insertDetailsList.add(detailMap);
			}

			postSaleDataService.addPostSaleDetails(insertDetailsList);
			
			//postSaleTrack 售后单轨迹
			Map<String, String> postsaleTrackMap = new HashMap<String, String>();
			// The first track entry records the initial pending-review state together with the
			// post-sale number.
			postsaleTrackMap.put("POST_SALE_ID", postSaleId);
			postsaleTrackMap.put("POST_SALE_STATE", postSaleStatus);
			postsaleTrackMap.put("POST_SALE_REMARK", "您的服务单已申请成功，服务单号为:"+ postSaleNo +",待售后审核中！");
			postsaleTrackMap.put("ADD_USER", customerInfo.getCustomerId());
			// The track shows the customer's real name when it is non-empty, and otherwise the
			// nickname.
			if(customerInfo.getCustomerRealName() != null && !"".equals(customerInfo.getCustomerRealName())){
				postsaleTrackMap.put("ADD_USERNAME", customerInfo.getCustomerRealName());
			}else{
				postsaleTrackMap.put("ADD_USERNAME", customerInfo.getCustomerNickName());
			}
			postSaleDataService.addPostSaleTrack(postsaleTrackMap);
			//订单状态
			try {
				// Exceptions from the order-status call are rethrown unchecked, so execute aborts
				// after the rows above and the surrounding transaction rolls back.
				Map<String,Object> orderStatusServiceParams = new HashMap<String,Object>();
				orderStatusServiceParams.put("method", "inPostSale");
				orderStatusServiceParams.put("ORDER_ID", orderId);
				RDPUtil.execBaseBizService("OrderStatusService", orderStatusServiceParams);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			
			
			//获取售后信息
			mapReturn.put("data", queryByPostSaleId(postSaleId));
			
		}else if("postSaleCheckFail".equals(operate)){//售后审核
			//更新售后单状态
			Map<String,String> paramMap = new HashMap<String,String>();
			// paramMap is filled from params through MapUtil.mergeMap. It drives the state update
			// and is then reused as the track row, so the track carries the same POST_SALE_ID and
			// state.
			MapUtil.mergeMap(paramMap, params);
			postSaleDataService.updatePostSaleOrderState(paramMap);
			//订单状态
			try {
				Map<String,Object> orderStatusServiceParams = new HashMap<String,Object>();
				// A review outcome takes the order back out of post-sale, undoing the inPostSale
				// flag that createPostSale set.
				orderStatusServiceParams.put("method", "outPostSale");
				orderStatusServiceParams.put("ORDER_ID", paramMap.get("ORDER_ID"));
				RDPUtil.execBaseBizService("OrderStatusService", orderStatusServiceParams);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			//向售后轨迹表添加信息
			String postsaleRemark = (String)params.get("POST_SALE_REMARK");
			String postSaleState = (String)params.get("POST_SALE_STATE");
			// State PS0202 produces the customer-service review remark. Any other state produces
			// the warehouse review remark, and both append the caller's remark text.
			if("PS0202".equals(postSaleState)){
				paramMap.put("POST_SALE_REMARK", "客服已经审核您的服务订单,客服审核状态:" + postsaleRemark);
			}else{
				paramMap.put("POST_SALE_REMARK", "仓管已经审核您的服务订单,仓管审核状态:" + postsaleRemark);
			}
			postSaleDataService.addPostSaleTrack(paramMap);
			
		}else if("cgPostSaleConfirm".equals(operate)){
			//更新售后单状态
			Map<String,String> paramMap = new HashMap<String,String>();
			// Confirms that the warehouse has received the goods. The state comes from the
			// caller's params, and a fixed remark is added to the track.
			MapUtil.mergeMap(paramMap, params);
			postSaleDataService.updatePostSaleOrderState(paramMap);
			//向售后轨迹表添加信息
			paramMap.put("POST_SALE_REMARK", "仓管确认收货!");
			postSaleDataService.addPostSaleTrack(paramMap);
			
		}else if("cgPostSaleComplete".equals(operate)){
			//更新售后单状态
			Map<String,String> paramMap = new HashMap<String,String>();
			MapUtil.mergeMap(paramMap, params);
			// The state is updated first, and then the stored post-sale order is re-read. Its
			// "postSaleOrder" header and "postSaleDetails" rows drive the split of the order
			// lines.
			postSaleDataService.updatePostSaleOrderState(paramMap);
			// 根据 postSaleId 查询 并进行申请单拆分
			Map<String, Object> postSaleInfoMap = queryByPostSaleId(paramMap.get("POST_SALE_ID"));
			Map<String, String> postSaleOrder = (Map<String, String>)postSaleInfoMap.get("postSaleOrder");
			List<Map<String, String>> postSaleDetails = (List<Map<String, String>>)postSaleInfoMap.get("postSaleDetails");
			//当前商品Detail的状态
			String curDetailStatus = "";
			// A type other than PS0101 or PS0102 leaves curDetailStatus empty. The modify entries
			// then carry no DETAIL_STATUS and only the quantity and amount change.
			if("PS0101".equals(postSaleOrder.get("POST_SALE_TYPE"))){//退货
				curDetailStatus = "ECR703";
			}else if("PS0102".equals(postSaleOrder.get("POST_SALE_TYPE"))){//换货
				curDetailStatus = "ECR706";
			}
			//获取订单信息
			Map<String,Object> orderProviderServiceParams = new HashMap<String,Object>();
			orderProviderServiceParams.put("method", "getOrderInfo");
			orderProviderServiceParams.put("ORDER_ID", postSaleOrder.get("ORDER_ID"));
			Map<String,Object> orderProviderServiceReturn = RDPUtil.execBaseBizService("OrderProviderService", orderProviderServiceParams);
			//订单商品明细
			List<Map<String,String>> lisOrderDetails = (List<Map<String,String>>)orderProviderServiceReturn.get("valueList");
			//存放修改数据
			List<Map<String, String>> modifyOrderList = new ArrayList<Map<String, String>>();
			List<Map<String, String>> createOrderList = new ArrayList<Map<String, String>>();
			//每遍历一个postsaleDetail对象一个mofifyOrderMap
			for(Map<String, String> postSaleDetail : postSaleDetails){
				String orderDetailId = postSaleDetail.get("ORDER_DETAIL_ID");
				Integer postSaleQuantity = Integer.valueOf(postSaleDetail.get("POST_SALE_QUANTITY"));
				for(Map<String, String> orderDetail : lisOrderDetails){
					String realDetailId = orderDetail.get("DETAIL_ID");
					String detailStatus = orderDetail.get("DETAIL_STATUS");
					int realQuantity = Integer.valueOf(orderDetail.get("QUANTITY"));
					double realShopPrice = StringUtil.toDouble(orderDetail.get("SHOP_PRICE"),0.0);
					double realFactAmount = StringUtil.toDouble(orderDetail.get("FACT_AMOUNT"),0.0);
					//如果已经被操作过了则不再操作
					if("ECR703".equals(detailStatus) || "ECR706".equals(detailStatus)){
						continue;
					}
					//判断商品是否存在于该订单中
					if(realDetailId.equals(orderDetailId)){
						Map<String, String> mofifyOrderMap = new HashMap<String, String>();
						//如果实际数量与POST_SALE_DETAIL数量一样,不做拆分,轨迹直接更改做标
						if(realQuantity == postSaleQuantity.intValue()){
							//设置申请单子商品状态
							if(StringUtil.isNotEmpty(curDetailStatus)){
								mofifyOrderMap.put("DETAIL_STATUS", curDetailStatus);
							}
							mofifyOrderMap.put("DETAIL_ID", realDetailId);
							mofifyOrderMap.put("UPDATE_USER", paramMap.get("UPDATE_USER"));
							modifyOrderList.add(mofifyOrderMap);
							break;
						//否则按照售后的数量拆分
						}else if(realQuantity > postSaleQuantity.intValue()){
							//更改实际数量
							orderDetail.put("FACT_AMOUNT",BigDecimal.valueOf(realFactAmount).subtract(BigDecimal.valueOf(realShopPrice).multiply(BigDecimal.valueOf(postSaleQuantity.intValue()))).toPlainString());
							// The fetched order-line map itself is changed into the create row, so
							// every other field it carried is copied into the new line.
							orderDetail.put("DETAIL_ID", StringUtil.getUuid32());
							orderDetail.put("QUANTITY",(realQuantity - postSaleQuantity) + "");
							orderDetail.put("IS_DELETE", "0");
							orderDetail.put("ADD_USER",  paramMap.get("UPDATE_USER"));
							orderDetail.put("ADD_TIME",  StringUtil.getNowTime());
							orderDetail.put("UPDATE_USER",  paramMap.get("UPDATE_USER"));
							orderDetail.put("UPDATE_TIME",  StringUtil.getNowTime());
							createOrderList.add(orderDetail);
							if(StringUtil.isNotEmpty(curDetailStatus)){
								mofifyOrderMap.put("DETAIL_STATUS", curDetailStatus);
							}
							mofifyOrderMap.put("FACT_AMOUNT",BigDecimal.valueOf(realShopPrice).multiply(BigDecimal.valueOf(postSaleQuantity.intValue())).toPlainString());
							
							mofifyOrderMap.put("DETAIL_ID", realDetailId);
							mofifyOrderMap.put("UPDATE_USER",  paramMap.get("UPDATE_USER"));
							mofifyOrderMap.put("QUANTITY",postSaleQuantity + "");
							modifyOrderList.add(mofifyOrderMap);
							break;
							
						}else{
							// The requested quantity exceeds what remains on the order line.
							RDPUtil.exception("退换货商品数量大于订单中商品数量!");
						}
					}
				}

			}
			// Both lists are sent in one modifyOrderDetail call, and only after that is the order
			// taken out of post-sale. Any failure is rethrown unchecked.
			try {
				//更改子单状态
				Map<String,Object> detailStatusServiceParams = new HashMap<String,Object>();
				detailStatusServiceParams.put("method", "modifyOrderDetail");
				detailStatusServiceParams.put("ORDER_ID", postSaleOrder.get("ORDER_ID"));
				detailStatusServiceParams.put("createOrderList", createOrderList);
				detailStatusServiceParams.put("modifyOrderList", modifyOrderList);
				RDPUtil.execBaseBizService("OrderStatusService", detailStatusServiceParams);
				//订单状态
				Map<String,Object> orderStatusServiceParams = new HashMap<String,Object>();
				orderStatusServiceParams.put("method", "outPostSale");
				orderStatusServiceParams.put("ORDER_ID", postSaleOrder.get("ORDER_ID"));
				RDPUtil.execBaseBizService("OrderStatusService", orderStatusServiceParams);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			//向售后轨迹表添加信息
			String saleOrderNo = postSaleOrder.get("POST_SALE_NO");
			// The closing track remark quotes the post-sale number read from the stored header.
			paramMap.put("POST_SALE_REMARK", "您的服务单"+ saleOrderNo +",示例商城操作完成,如有疑问请留言反馈,谢谢~");
			postSaleDataService.addPostSaleTrack(paramMap);
			
		}else if("queryInUsedSaleOrder".equals(operate)){
			
			// The customer id comes from the params here, not from a session, and it filters
			// results through ADD_USER.
			String customerId = (String)params.get("CUSTOMER_ID");
			if(StringUtil.isEmpty(customerId)){
				RDPUtil.messageBox("customerId is required!");
			}
			String orderId = (String)params.get("ORDER_ID");
			// ORDER_ID is removed from the caller's own params map before merging, so the query
			// covers all of the customer's post-sale orders rather than one order.
			if(StringUtil.isNotEmpty(orderId)){
				params.remove("ORDER_ID");
			}
			Map<String,String> paramMap = new HashMap<String,String>();
			MapUtil.mergeMap(paramMap, params);
			paramMap.put("ADD_USER", customerId);
			mapReturn = postSaleDataService.queryPostSaleOrderDetailInfo(paramMap);
			
		}else if("querySaleOrderById".equals(operate)){
			String postSaleId = (String)params.get("POST_SALE_ID");
			if(StringUtil.isEmpty(postSaleId)){
				RDPUtil.messageBox("postSaleId is required!");
			}
			Map<String,String> paramMap = new HashMap<String,String>();
			paramMap.put("POST_SALE_ID", postSaleId);
			//页面调用(带COOKIE_VALUE)时只查本人的售后单
			if(params.containsKey("COOKIE_VALUE")){
				checkLoginToException((String)params.get("COOKIE_VALUE"));
				paramMap.put("ADD_USER", ECCustomerBean.getCustomerCache((String)params.get("COOKIE_VALUE")).getCustomerId());
			}
			List<Map<String , Object>> saleOrderList = postSaleDataService.queryPostSaleOrderInfoById(paramMap);
			
			// Each returned header gets its detail rows attached under "valueList".
			for(Map<String , Object> map : saleOrderList){
				String id = (String)map.get("POST_SALE_ID");
				Map<String, String> detailMap = new HashMap<String, String>();
				detailMap.put("POST_SALE_ID", id);
				List<Map<String , String>> valueList = postSaleDataService.queryPostSaleOrderDetailInfoById(detailMap);
				map.put("valueList", valueList);
			}
			mapReturn.put("list", saleOrderList);
			
		}else if("cancelSaleOrder".equals(operate)){
			String cookieValue = (String)params.get("COOKIE_VALUE");
			checkLoginToException(cookieValue);
			//获取用户信息
			CustomerInfo customerInfo = ECCustomerBean.getCustomerCache(cookieValue);
			//customerId必输
			String customerId = customerInfo.getCustomerId();
			if(StringUtil.isEmpty(customerId)){
				RDPUtil.messageBox("customerId is required!");
			}
			
			String postSaleId = (String)params.get("POST_SALE_ID");
			if(StringUtil.isEmpty(postSaleId)){
				RDPUtil.messageBox("postSaleId is required!");
			}
			
			Map<String,String> paramMap = new HashMap<String,String>();
			paramMap.put("POST_SALE_ID", postSaleId);
			// The post-sale order is looked up by id alone. Its first row decides whether it can
			// be cancelled.
			List<Map<String , Object>> saleOrderList = postSaleDataService.queryPostSaleOrderInfoById(paramMap);
			if(CollectionUtils.isEmpty(saleOrderList)){
				RDPUtil.messageBox("no saleOrderInfo!");
			}else{
				Map<String , Object> saleOrderMap = saleOrderList.get(0);
				String postSaleState = (String)saleOrderMap.get("POST_SALE_STATE");
				// Only orders still in the pending-review state PS0201 may be cancelled.
				if(!"PS0201".equals(postSaleState)){
					RDPUtil.messageBox("postSaleState status is not correct!");
				}else{
					//删除售后
					paramMap.put("CUSTOMER_ID", customerId);
					postSaleDataService.deletePostSaleOrder(paramMap);
					//在轨迹表中添加售后轨迹
					paramMap.put("POST_SALE_STATE", "PS0201");
					paramMap.put("POST_SALE_REMARK", "售后服务已取消！");
					paramMap.put("ADD_USER", "sys");
					paramMap.put("ADD_USERNAME", "sys");
					postSaleDataService.addPostSaleTrack(paramMap);
				}
			}

		}else{
			// Any method not matched above is reported as unsupported.
			RDPUtil.messageBox("不支持的操作!");
		}
		return mapReturn;
	}

	/**
	 * Fetches the full post-sale order from PostSaleProviderService. createPostSale returns the
	 * result as "data", and cgPostSaleComplete reads its "postSaleOrder" and "postSaleDetails"
	 * entries.
	 */
	public Map<String, Object> queryByPostSaleId(String postSaleId){

		Map<String,Object> postSaleProviderServiceParams = new HashMap<String,Object>();
		postSaleProviderServiceParams.put("method", "queryPostSaleInfo");
		postSaleProviderServiceParams.put("POST_SALE_ID", postSaleId);
		return RDPUtil.execBaseBizService("PostSaleProviderService", postSaleProviderServiceParams);
	}
}
