/*
 * Handles only the group-buy lookup method, and every call, matched or not, returns RESULT "1".
 */
package com.sylanix.ecservice.promotion.service;

import com.sylanix.ecservice.goods.service.GoodsProviderService;
import com.sylanix.ecservice.promotion.dao.PromotionDataMapper;
import com.sylanix.rdp.common.service.RDPBaseBizService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 促销业务服务
 */
@Service("PromotionBizService")
public class PromotionBizService implements RDPBaseBizService {
	@Autowired
	private PromotionDataMapper promotionDataMapper;

	@Override
	public Map<String, Object> execute(Map<String, Object> params) {
		Map<String, Object> mapReturn = new HashMap<String, Object>();
		if ("getTgCaraoPromoption".equals(params.get("method"))) {
			// 团购货品的成团人数及时限，无此团购货品时TG_PEOPLENUM为-1
			Map<String, Object> mapTg = promotionDataMapper.getTgCargoPromotion(params);
			// The -1 default goes in first so that a found row's TG_PEOPLENUM replaces it through
			// putAll. A null row adds nothing because toText returns an empty map.
			mapReturn.put("TG_PEOPLENUM", "-1");
			mapReturn.putAll(GoodsProviderService.toText(mapTg));
		}
		mapReturn.put("RESULT", "1");
		return mapReturn;
	}
}
