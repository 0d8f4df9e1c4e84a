/*
 * Answers cargo and brand lookups dispatched by params "method". getCargoInfo converts the cargo
 * row to text, adds the store, quantity and selected promotion from the request, and attaches the
 * component rows of a group cargo. Unless EXEC_RULE is the string "false", it then runs
 * RDPRuleService over the cargo fact plus PromotionDataService's promotion facts and copies the
 * resulting promotions, labels and amounts back into the map. The promotion services use toText to
 * turn rows into string values.
 */
package com.sylanix.ecservice.goods.service;

import com.sylanix.ecservice.common.ECMap;
import com.sylanix.ecservice.common.base.ECCustomerBean;
import com.sylanix.ecservice.common.entity.CustomerInfo;
import com.sylanix.ecservice.drools.Cargo;
import com.sylanix.ecservice.drools.Promotion;
import com.sylanix.ecservice.goods.dao.GoodsDataMapper;
import com.sylanix.ecservice.promotion.service.PromotionDataService;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.drools.entity.BaseRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 商品服务的提供服务：货品信息（含生效的促销）及品牌信息。
 * 查不到时返回空Map。
 */
@Service("GoodsProviderService")
public class GoodsProviderService implements RDPBaseBizService {
	@Autowired
	private GoodsDataMapper goodsDataMapper;
	@Autowired
	private PromotionDataService promotionDataService;

	@Override
	public Map<String, Object> execute(Map<String, Object> params) {
		String operate = (String) params.get("method");
		String bizId = (String) params.get("BIZ_ID");
		if ("getCargoInfo".equals(operate)) {
			return getCargoInfo(bizId, params);
		} else if ("getBrandInfo".equals(operate)) {
			// Brand rows skip the rule step and are only converted to text. An unknown brand gives
			// an empty map.
			return toText(goodsDataMapper.getBrandInfo(bizId));
		}
		// An unknown method also gives a new empty map, never null.
		return new HashMap<String, Object>();
	}

	/**
	 * 货品信息。EXEC_RULE不为false时执行促销规则，promotion为生效的促销（无则为null）
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Map<String, Object> getCargoInfo(String cargoId, Map<String, Object> params) {
		// toText turns a null row into an empty map, so the isEmpty test below also covers a cargo
		// id that does not exist.
		Map<String, Object> mapCargo = toText(goodsDataMapper.getCargoInfo(cargoId));
		if (mapCargo.isEmpty()) {
			return mapCargo;
		}
		// 指定门店
		if (StringUtil.isNotEmpty(params.get("STORE_ID"))) {
			mapCargo.put("STORE_ID", params.get("STORE_ID").toString());
		}
		if (StringUtil.isNotEmpty(params.get("QUANTITY"))) {
			mapCargo.put("QUANTITY", params.get("QUANTITY").toString());
		}
		// 所选促销（如团购），规则按货品的PROMOTION_ID计价
		if (StringUtil.isNotEmpty(params.get("PROMOTION_ID"))) {
			mapCargo.put("PROMOTION_ID", params.get("PROMOTION_ID").toString());
		}
		// 组合商品组件
		if ("D00002".equals(mapCargo.get("IS_GROUP"))) {
			// Each component row is turned into text and wrapped in an ECMap. The list exists only
			// when IS_GROUP is 'D00002'.
			List<ECMap> lisCompose = new ArrayList<ECMap>();
			for (Map<String, Object> mapCompose : goodsDataMapper.getComposeList(cargoId)) {
				ECMap ecMap = new ECMap();
				ecMap.putAll(toText(mapCompose));
				lisCompose.add(ecMap);
			}
			mapCargo.put("composeList", lisCompose);
		}
		// Only the exact String "false" skips the rules. A missing EXEC_RULE, Boolean.FALSE or
		// "FALSE" still runs them.
		if ("false".equals(params.get("EXEC_RULE"))) {
			return mapCargo;
		}
		// 执行促销规则
		Cargo cargo = new Cargo(cargoId);
		// The map is handed over only after STORE_ID, QUANTITY and PROMOTION_ID were put into it,
		// so whatever initData reads from it includes them.
		cargo.initData(mapCargo);
		List<BaseRule> lisFact = new ArrayList<BaseRule>();
		lisFact.add(cargo);
		// The cargo fact comes first, followed by every unfinished promotion fact built for this
		// cargo id.
		lisFact.addAll(promotionDataService.getPromotionFacts(cargoId));
		Map<String, Object> mapRuleFact = new HashMap<String, Object>();
		mapRuleFact.put("fact", lisFact);
		String cookieValue = (String) params.get("COOKIE_VALUE");
		// Without COOKIE_VALUE the rules see a new guest CustomerInfo with no id. Otherwise they
		// see the customer cached under that cookie value.
		mapRuleFact.put("customer", cookieValue == null ? new CustomerInfo() : ECCustomerBean.getCustomerCache(cookieValue));
		// The rules act on the fact objects in place. The map this call returns is not read, and
		// the values below come from the cargo fact afterwards.
		RDPUtil.execBaseBizService("RDPRuleService", mapRuleFact);
		// 无价格促销时按所选促销ID（如团购）返回
		Promotion promotion = cargo.getPromotion();
		String promotionId = (String) params.get("PROMOTION_ID");
		// The request's PROMOTION_ID is used only when the rules set no promotion. Once one
		// matches, promotion is no longer null, so the first match in the list wins.
		for (Promotion thePromotion : cargo.getLisPromotion()) {
			if (promotion == null && thePromotion.getId().equals(promotionId)) {
				promotion = thePromotion;
			}
		}
		mapCargo.put("promotion", promotion);
		mapCargo.put("recommPromotion", cargo.getRecommPromotion());
		mapCargo.put("lisPromotion", cargo.getLisPromotion());
		mapCargo.put("LABEL_IDS", cargo.getLabelIds());
		mapCargo.put("FAVORABLE_DESC", cargo.getFavorableDesc());
		mapCargo.put("FAVORABLE_SCALE", StringUtil.toDoubleNoE(cargo.getFavorableScale(), 2));
		mapCargo.put("FAVORABLE_AMOUNT", StringUtil.toDoubleNoE(cargo.getFavorableAmount(), 2));
		mapCargo.put("FACT_AMOUNT", StringUtil.toDoubleNoE(cargo.getFactAmount(), 2));
		return mapCargo;
	}

	/**
	 * 数据库行转为文本值（事实类按String读取）
	 */
	public static Map<String, Object> toText(Map<String, Object> mapRow) {
		// Always returns a new map. A null row gives an empty map.
		Map<String, Object> mapText = new HashMap<String, Object>();
		if (mapRow != null) {
			for (Map.Entry<String, Object> entry : mapRow.entrySet()) {
				Object value = entry.getValue();
				// BigDecimal uses toPlainString so that 1E+2 becomes "100" rather than "1E+2".
				// Other values use toString, and nulls stay null.
				mapText.put(entry.getKey(), value == null ? null : (value instanceof java.math.BigDecimal ? ((java.math.BigDecimal) value).toPlainString() : value.toString()));
			}
		}
		return mapText;
	}
}
