/*
 * Answers calls that are picked by the "method" entry of the parameter map. For order confirmation
 * it asks the mapper how many delivery applies the order has and reports the outcome in ret_status
 * and ret_msg. When a logistics bill is made or changes status, it hands the bill id and the
 * current time to the mapper so the bill's applies take its status. The returned map always holds
 * RESULT "1"; any other method gets only that.
 */
package com.sylanix.ecservice.delivery.service;

import com.sylanix.ecservice.delivery.dao.DeliveryParamMapper;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 配送参数服务：订单确认时校验配送申请已生成；物流单生成、结单后配送申请状态随物流单状态
 */
@Service("DeliveryParamService")
public class DeliveryParamService implements RDPBaseBizService {

	@Autowired
	private DeliveryParamMapper deliveryParamMapper;

	public Map<String, Object> execute(Map<String, Object> params) {
		Map<String, Object> mapReturn = new HashMap<String, Object>();
		mapReturn.put("RESULT", "1");
		String method = (String) params.get("method");

		// A count above zero gives ret_status "0". A count of zero gives "-1", as for an order
		// whose only apply is soft-deleted in the tests.
		if ("modifyDeliveryApplyInfo".equals(method)) {
			// 没有有效的配送申请时订单不能确认
			if (deliveryParamMapper.countDeliveryApplyByOrderId((String) params.get("ORDER_ID")) > 0) {
				mapReturn.put("ret_status", "0");
				mapReturn.put("ret_msg", "成功");
			} else {
				mapReturn.put("ret_status", "-1");
				mapReturn.put("ret_msg", "配送单生成失败");
			}
		} else if ("createDeliveryLogisticsInfo".equals(method) || "modifyDeliveryLogisticsStatus".equals(method)) {
			Map<String, String> mapParam = new HashMap<String, String>();
			mapParam.put("DELIVERY_LOGISTICS_ID", (String) params.get("DELIVERY_LOGISTICS_ID"));
			mapParam.put("UPDATE_TIME", StringUtil.getNowTime());
			deliveryParamMapper.updateApplyStatusByLogistics(mapParam);
		}
		// modifyDeliveryDetailInfo: UpdateDeliveryApply has already carried the line's check to the apply and the order
		return mapReturn;
	}
}
