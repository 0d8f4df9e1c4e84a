/*
 * Wraps DeliveryApplyMapper for delivery applications, their goods, and logistics sheets with
 * their goods. Each insert method stamps the caller's map in place with IS_DELETE "0", ADD_TIME
 * and UPDATE_TIME from one StringUtil.getNowTime() call, and the user admin, then passes it on.
 * The two update methods only refresh UPDATE_TIME. The read methods hand their arguments straight
 * to the mapper and return its result unchanged.
 */
package com.sylanix.ecservice.delivery.service;

import com.sylanix.ecservice.delivery.dao.DeliveryApplyMapper;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 描述：配送业务模块数据处理service
 * <p>
 */
@Service("DeliveryDataService")
public class DeliveryDataService {

	/**
	 * Injected by Spring; every method here delegates to it.
	 */
	@Autowired
	private DeliveryApplyMapper deliveryApplyMapper;

	/**
	 * 配送服务申请录入
	 *  mapDeliveryApply  E_DELIVERY_APPLY_INFO表字段
	 */
	public int insertDeliveryApply(Map<String, String> mapDeliveryApply) {

		// One timestamp is reused so that ADD_TIME and UPDATE_TIME match exactly on a new row.
		String nowTime = StringUtil.getNowTime();
		// The application number comes from the EC_DELIVERYNO sequence through RDPUtil.getSeqVal;
		// any caller-supplied number, status or audit value in these keys is overwritten.
		mapDeliveryApply.put("DELIVERY_APPLY_NO", RDPUtil.getSeqVal("EC_DELIVERYNO"));//生成工单号
		mapDeliveryApply.put("DELIVERY_APPLY_STATUS", "ECD101");//申请状态： 配送服务申请状态 默认ECD101
		mapDeliveryApply.put("IS_DELETE", "0");
		mapDeliveryApply.put("ADD_TIME", nowTime);
		mapDeliveryApply.put("ADD_USER", "admin");
		mapDeliveryApply.put("UPDATE_TIME", nowTime);
		mapDeliveryApply.put("UPDATE_USER", "admin");
		return deliveryApplyMapper.insertDeliveryApplyInfo(mapDeliveryApply);

	}
	
	/**
	 * 修改配送服务申请信息
	 *  mapDeliveryApply  E_DELIVERY_APPLY_INFO表字段
	 */
	public int updateDeliveryApply(Map<String, String> mapDeliveryApply) {
		String nowTime = StringUtil.getNowTime();
		// UPDATE_USER is left to the caller, and because the map is changed in place, the caller
		// also sees the new UPDATE_TIME.
		mapDeliveryApply.put("UPDATE_TIME", nowTime);
		return deliveryApplyMapper.updateDeliveryApplyInfo(mapDeliveryApply);
	}

	/**
	 * 配送服务申请商品录入
	 *  mapDeliveryDetail  内容是E_DELIVERY_APPLY_DETAIL表字段
	 */
	public int insertDeliveryDetail(Map<String, String> mapDeliveryDetail) {
		String nowTime = StringUtil.getNowTime();
		// Unlike the application insert, no key or status is generated here, so any that the row
		// needs must already be in the caller's map.
		mapDeliveryDetail.put("IS_DELETE", "0");
		mapDeliveryDetail.put("ADD_TIME", nowTime);
		mapDeliveryDetail.put("ADD_USER", "admin");
		mapDeliveryDetail.put("UPDATE_TIME", nowTime);
		mapDeliveryDetail.put("UPDATE_USER", "admin");
		return deliveryApplyMapper.insertDeliveryApplyDetail(mapDeliveryDetail);
	}

	/**
	 * 根据订单号获取配送申请
	 */
	public List<Map<String, String>> getDeliveryApplyListByOrderId(String orderId) {
		return deliveryApplyMapper.getDeliveryApplyListByOrderId(orderId);
	}

	/**
	 * 根据配送物流申请编号获取配送物流信息
	 */
	public List<Map<String, String>> getDeliveryLogisticsInfoById(Map<String, String> paramsMap) {
		// The filters come from the map: execute passes ORDER_ID alone to list every sheet of an
		// order, or passes a sheet ID to fetch one sheet.
		return deliveryApplyMapper.getDeliveryLogisticsInfoById(paramsMap);
	}
	
	/**
	 * 根据配送物流申请编号获取配送物流详情
	 */
	public List<Map<String, String>> getDeliveryLogisticsDetailById(Map<String, String> paramsMap) {
		return deliveryApplyMapper.getDeliveryLogisticsDetailById(paramsMap);
	}

	/**
	 * 获取配送申请详情
	 */
	public List<Map<String, String>> getDeliveryApplyDetailByOrderId(String orderId) {
		return deliveryApplyMapper.getDeliveryApplyDetailByOrderId(orderId);
	}

	/**
	 * 配送物流申请录入
	 *  mapDeliveryLogistics  E_DELIVERY_LOGISTICS_INFO表字段
	 */
	public int insertDeliveryLogisticsInfo(Map<String, String> mapDeliveryLogistics) {
		String nowTime = StringUtil.getNowTime();
		// New sheets start in ECD101, the same code used for new applications; the closing logic
		// later moves them to ECD102.
		mapDeliveryLogistics.put("DELIVERY_LOGISTICS_STATUS", "ECD101");//配送状态： 配送服务申请状态
		mapDeliveryLogistics.put("IS_DELETE", "0");
		mapDeliveryLogistics.put("ADD_TIME", nowTime);
		mapDeliveryLogistics.put("ADD_USER", "admin");
		mapDeliveryLogistics.put("UPDATE_TIME", nowTime);
		mapDeliveryLogistics.put("UPDATE_USER", "admin");
		return deliveryApplyMapper.insertDeliveryLogisticsInfo(mapDeliveryLogistics);
	}

	/**
	 * 配送物流申请商品录入
	 *  mapDeliveryDetail  内容是E_DELIVERY_LOGISTICS_DETAIL表字段
	 */
	public int insertDeliveryLogisticsDetail(Map<String, String> mapDeliveryDetail) {
		String nowTime = StringUtil.getNowTime();
		// Same audit stamping as the application detail insert; DETAIL_ID and
		// DELIVERY_LOGISTICS_ID are expected in the map, as createDeliveryLogistics supplies them.
		mapDeliveryDetail.put("IS_DELETE", "0");
		mapDeliveryDetail.put("ADD_TIME", nowTime);
		mapDeliveryDetail.put("ADD_USER", "admin");
		mapDeliveryDetail.put("UPDATE_TIME", nowTime);
		mapDeliveryDetail.put("UPDATE_USER", "admin");
		return deliveryApplyMapper.insertDeliveryLogisticsDetail(mapDeliveryDetail);
	}
		
	/**
	 * 修改配送物流信息
	 *  mapDeliveryLogistics  配送物流信息字段
	 */
	public int updateDeliveryLogisticsInfo(Map<String, String> mapDeliveryLogistics) {
		String nowTime = StringUtil.getNowTime();
		// When a sheet is closed, the map carries the request fields plus
		// DELIVERY_LOGISTICS_STATUS; only UPDATE_TIME is added here.
		mapDeliveryLogistics.put("UPDATE_TIME", nowTime);
		return deliveryApplyMapper.updateDeliveryLogisticsInfo(mapDeliveryLogistics);
	}
	//根据配送单号查询配送申请信息
	public List<Map<String, Object>> getDeliveryApplyInfoBySheetID(Map<String, Object> paramMap) {
		// Unlike the other reads, this one takes an Object map, so execute can pass its whole
		// request map through unchanged.
		return deliveryApplyMapper.getDeliveryApplyInfoBySheetID(paramMap);
	}
}
