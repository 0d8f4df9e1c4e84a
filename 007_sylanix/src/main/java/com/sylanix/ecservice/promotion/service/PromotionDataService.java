/*
 * Builds rule facts from the promotion tables for one cargo. getPromotionFacts reads every
 * unfinished promotion at the current time and picks a fact class by PROMOTION_TYPE, and for XSDZ
 * and TG also by the promotion's cargo rows. initPromotion fills the common fields and all scopes
 * from the promotion row, then the type-specific fields from the promotion row or the cargo row.
 * Each row first passes through GoodsProviderService.toText, so values are read as strings and
 * converted with StringUtil, and getPresentGifts splits one promotion's gift rows by
 * PROMOTION_CARGO_ID.
 */
package com.sylanix.ecservice.promotion.service;

import com.sylanix.ecservice.drools.Promotion;
import com.sylanix.ecservice.drools.PromotionMJS;
import com.sylanix.ecservice.drools.PromotionScope;
import com.sylanix.ecservice.drools.PromotionTG;
import com.sylanix.ecservice.drools.PromotionTGCargo;
import com.sylanix.ecservice.drools.PromotionTJZK;
import com.sylanix.ecservice.drools.PromotionXSDZ;
import com.sylanix.ecservice.drools.PromotionXSDZCargo;
import com.sylanix.ecservice.drools.PromotionXSDZCargoCondition;
import com.sylanix.ecservice.goods.service.GoodsProviderService;
import com.sylanix.ecservice.promotion.dao.PromotionDataMapper;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 促销数据：由促销表生成规则事实（按PROMOTION_TYPE选择事实类，字段及范围取自其各表）
 */
@Service("PromotionDataService")
public class PromotionDataService {
	@Autowired
	private PromotionDataMapper promotionDataMapper;

	/**
	 * 未结束的促销事实。XSDZ/TG有货品行时只取该货品的行，无货品行时按范围适用。
	 * 是否生效（时间、范围、客户）由规则判定。
	 */
	public List<Promotion> getPromotionFacts(String cargoId) {
		List<Promotion> lisPromotion = new ArrayList<Promotion>();
		Map<String, String> param = new HashMap<String, String>();
		// NOW is the current time as text. Which promotions count as unfinished at that time is
		// decided by the mapper's query.
		param.put("NOW", StringUtil.getNowTime());
		for (Map<String, Object> mapRow : promotionDataMapper.getPromotionList(param)) {
			Map<String, Object> mapPromotion = GoodsProviderService.toText(mapRow);
			String promotionId = (String) mapPromotion.get("PROMOTION_ID");
			String promotionType = (String) mapPromotion.get("PROMOTION_TYPE");
			// An XSDZ or TG promotion with no cargo rows yields one promotion-level fact. One with
			// cargo rows yields a cargo-level fact for each row of this cargo, and none if no row
			// matches.
			if ("XSDZ".equals(promotionType) || "TG".equals(promotionType)) {
				List<Map<String, Object>> lisCargo = promotionDataMapper.getPromotionCargoList(promotionId);
				if (lisCargo.isEmpty()) {
					lisPromotion.add(initPromotion("XSDZ".equals(promotionType) ? new PromotionXSDZ(promotionId) : new PromotionTG(promotionId), mapPromotion, null));
				}
				for (Map<String, Object> mapCargoRow : lisCargo) {
					Map<String, Object> mapCargo = GoodsProviderService.toText(mapCargoRow);
					// Rows for other cargo are skipped, so a promotion tied only to other cargo
					// contributes no fact to this lookup.
					if (!mapCargo.get("CARGO_ID").equals(cargoId)) {
						continue;
					}
					Promotion promotion;
					// TG rows always become PromotionTGCargo. XSDZ rows choose by
					// PROMOTION_CONDITION: for example, 3 selects PromotionXSDZCargoCondition and
					// 0 selects PromotionXSDZCargo.
					if ("TG".equals(promotionType)) {
						promotion = new PromotionTGCargo(promotionId);
					} else if (StringUtil.toInt(mapCargo.get("PROMOTION_CONDITION"), 0) > 0) {
						promotion = new PromotionXSDZCargoCondition(promotionId);
					} else {
						promotion = new PromotionXSDZCargo(promotionId);
					}
					lisPromotion.add(initPromotion(promotion, mapPromotion, mapCargo));
				}
			} else if ("MJS".equals(promotionType)) {
				// MJS and TJZK always give one promotion-level fact. Types other than XSDZ, TG,
				// MJS and TJZK are passed over and produce no fact.
				lisPromotion.add(initPromotion(new PromotionMJS(promotionId), mapPromotion, null));
			} else if ("TJZK".equals(promotionType)) {
				lisPromotion.add(initPromotion(new PromotionTJZK(promotionId), mapPromotion, null));
			}
		}
		return lisPromotion;
	}

	/**
	 * 填充促销事实：促销行mapPromotion，货品行mapCargo（可为null，其优惠设置优先）
	 */
	private Promotion initPromotion(Promotion promotion, Map<String, Object> mapPromotion, Map<String, Object> mapCargo) {
		// These common fields come from the promotion row for every fact class, whether or not a
		// cargo row is given.
		promotion.setPromotionName(text(mapPromotion, "PROMOTION_NAME"));
		promotion.setPromotionType(text(mapPromotion, "PROMOTION_TYPE"));
		// An empty PROMOTION_CLASS is stored as null, so rules see null rather than "".
		promotion.setPromotionClass(StringUtil.isEmpty(mapPromotion.get("PROMOTION_CLASS")) ? null : text(mapPromotion, "PROMOTION_CLASS"));
		promotion.setPromotionDesc(text(mapPromotion, "PROMOTION_DESC"));
		promotion.setPromotionBanner(text(mapPromotion, "PROMOTION_BANNER"));
		promotion.setLabelId(text(mapPromotion, "LABEL_ID"));
		promotion.setLabelName(text(mapPromotion, "LABEL_NAME"));
		promotion.setGc_type(text(mapPromotion, "GC_TYPE"));
		// Start and end are parsed from their text form with strToDateLong.
		promotion.setStartDate(StringUtil.strToDateLong(text(mapPromotion, "START_DATE")));
		promotion.setEndDate(StringUtil.strToDateLong(text(mapPromotion, "END_DATE")));
		String promotionId = promotion.getId();
		// Scope rows are queried on every call, so a promotion with several matching cargo rows
		// reads them once per fact. Every fact gets all scopes of its promotion.
		for (Map<String, Object> mapRow : promotionDataMapper.getPromotionScopeList(promotionId)) {
			Map<String, Object> mapScope = GoodsProviderService.toText(mapRow);
			PromotionScope promotionScope = new PromotionScope(text(mapScope, "SCOPE_ID"));
			promotionScope.setScopeType(text(mapScope, "SCOPE_TYPE"));
			promotionScope.setBizId(text(mapScope, "BIZ_ID"));
			promotionScope.setBizName(text(mapScope, "BIZ_NAME"));
			promotionScope.setFavorableType(text(mapScope, "FAVORABLE_TYPE"));
			// Numeric scope fields are converted with 0 as the fallback value passed in.
			promotionScope.setFavorableValue(StringUtil.toDouble(mapScope.get("FAVORABLE_VALUE"), 0D));
			promotionScope.setLimitType(text(mapScope, "LIMIT_TYPE"));
			promotionScope.setLimitNumber(StringUtil.toInt(mapScope.get("LIMIT_NUMBER"), 0));
			promotionScope.setPromotionNumber(StringUtil.toInt(mapScope.get("PROMOTION_NUMBER"), 0));
			promotion.addScope(promotionScope);
		}
		// 优惠设置：货品行有优惠类型时取货品行
		Map<String, Object> mapFavorable = mapCargo != null && StringUtil.isNotEmpty(mapCargo.get("FAVORABLE_TYPE")) ? mapCargo : mapPromotion;
		String favorableType = text(mapFavorable, "FAVORABLE_TYPE");
		double favorableValue = StringUtil.toDouble(mapFavorable.get("FAVORABLE_VALUE"), 0D);
		// IS_ROUND is read from the promotion row only, even when the favorable values come from
		// the cargo row.
		boolean isRound = "D00002".equals(mapPromotion.get("IS_ROUND"));
		// The following checks are independent ifs rather than else-ifs, so a fact receives every
		// block for each class it is an instance of.
		if (promotion instanceof PromotionXSDZ) {
			PromotionXSDZ promotionXSDZ = (PromotionXSDZ) promotion;
			promotionXSDZ.setXsdzType(text(mapPromotion, "XSDZ_TYPE"));
			promotionXSDZ.setFavorableType(favorableType);
			promotionXSDZ.setFavorableValue(favorableValue);
			promotionXSDZ.setRound(isRound);
		}
		if (promotion instanceof PromotionXSDZCargo) {
			// Cargo-level prices, limits and presents come from mapCargo. Its gifts are those
			// whose PROMOTION_CARGO_ID equals this row's PROMOTION_CARGO_ID.
			PromotionXSDZCargo promotionCargo = (PromotionXSDZCargo) promotion;
			promotionCargo.setCargoId(text(mapCargo, "CARGO_ID"));
			promotionCargo.setCargoName(text(mapCargo, "CARGO_NAME"));
			promotionCargo.setMarketPrice(StringUtil.toDouble(mapCargo.get("MARKET_PRICE"), 0D));
			promotionCargo.setShopPrice(StringUtil.toDouble(mapCargo.get("SHOP_PRICE"), 0D));
			promotionCargo.setPresentNumber(StringUtil.toInt(mapCargo.get("PRESENT_NUMBER"), 0));
			promotionCargo.setPresentGiftsNumber(StringUtil.toInt(mapCargo.get("PRESENT_GIFTS_NUMBER"), 0));
			promotionCargo.setPresentGifts(getPresentGifts(promotionId, text(mapCargo, "PROMOTION_CARGO_ID")));
			promotionCargo.setPresentCashVoucheId(text(mapCargo, "PRESENT_CASHVOUCHE_ID"));
			promotionCargo.setPresentPoints(StringUtil.toDouble(mapCargo.get("PRESENT_POINTS"), 0D));
			promotionCargo.setLimitType(text(mapCargo, "LIMIT_TYPE"));
			promotionCargo.setLimitNumber(StringUtil.toInt(mapCargo.get("LIMIT_NUMBER"), 0));
			promotionCargo.setPromotionNumber(StringUtil.toInt(mapCargo.get("PROMOTION_NUMBER"), 0));
		}
		// The condition value and type come from the same cargo row whose PROMOTION_CONDITION
		// chose this class in getPromotionFacts.
		if (promotion instanceof PromotionXSDZCargoCondition) {
			((PromotionXSDZCargoCondition) promotion).setPromotionCondition(StringUtil.toInt(mapCargo.get("PROMOTION_CONDITION"), 0));
			((PromotionXSDZCargoCondition) promotion).setConditionType(text(mapCargo, "CONDITION_TYPE"));
		}
		if (promotion instanceof PromotionTG) {
			PromotionTG promotionTG = (PromotionTG) promotion;
			// The group-buy time value, unit and limit are on the promotion row, while the
			// required people count, TG_PEOPLENUM, is on the cargo row.
			promotionTG.setTgTimevalue(StringUtil.toInt(mapPromotion.get("TG_TIMEVALUE"), 0));
			promotionTG.setTgTimeunit(text(mapPromotion, "TG_TIMEUNIT"));
			promotionTG.setTgLimit(StringUtil.toInt(mapPromotion.get("TG_LIMIT"), 0));
			promotionTG.setFavorableType(favorableType);
			promotionTG.setFavorableValue(favorableValue);
			promotionTG.setRound(isRound);
		}
		if (promotion instanceof PromotionTGCargo) {
			// Same cargo-level fields as the XSDZ cargo block above, plus the people count.
			PromotionTGCargo promotionCargo = (PromotionTGCargo) promotion;
			promotionCargo.setCargoId(text(mapCargo, "CARGO_ID"));
			promotionCargo.setCargoName(text(mapCargo, "CARGO_NAME"));
			promotionCargo.setMarketPrice(StringUtil.toDouble(mapCargo.get("MARKET_PRICE"), 0D));
			promotionCargo.setShopPrice(StringUtil.toDouble(mapCargo.get("SHOP_PRICE"), 0D));
			promotionCargo.setPresentNumber(StringUtil.toInt(mapCargo.get("PRESENT_NUMBER"), 0));
			promotionCargo.setPresentGiftsNumber(StringUtil.toInt(mapCargo.get("PRESENT_GIFTS_NUMBER"), 0));
			promotionCargo.setPresentGifts(getPresentGifts(promotionId, text(mapCargo, "PROMOTION_CARGO_ID")));
			promotionCargo.setPresentCashVoucheId(text(mapCargo, "PRESENT_CASHVOUCHE_ID"));
			promotionCargo.setPresentPoints(StringUtil.toDouble(mapCargo.get("PRESENT_POINTS"), 0D));
			promotionCargo.setLimitType(text(mapCargo, "LIMIT_TYPE"));
			promotionCargo.setLimitNumber(StringUtil.toInt(mapCargo.get("LIMIT_NUMBER"), 0));
			promotionCargo.setPromotionNumber(StringUtil.toInt(mapCargo.get("PROMOTION_NUMBER"), 0));
			promotionCargo.setTgPeopleNum(StringUtil.toInt(mapCargo.get("TG_PEOPLENUM"), 0));
		}
		if (promotion instanceof PromotionMJS) {
			PromotionMJS promotionMJS = (PromotionMJS) promotion;
			promotionMJS.setCondition(StringUtil.toInt(mapPromotion.get("MJS_CONDITION"), 0));
			promotionMJS.setMinus(StringUtil.toInt(mapPromotion.get("MJS_MINUS"), 0));
			promotionMJS.setGifts(text(mapPromotion, "GIFTS"));
			promotionMJS.setNoPoStage("D00002".equals(mapPromotion.get("NO_POSTAGE")));
			promotionMJS.setGiftQuota(StringUtil.toDouble(mapPromotion.get("GIFT_QUOTA"), 0D));
			promotionMJS.setPresentGiftsNumber(StringUtil.toInt(mapPromotion.get("PRESENT_GIFTS_NUMBER"), 0));
			// A null cargo line selects the gift rows with an empty PROMOTION_CARGO_ID, that is,
			// the promotion's own gifts.
			promotionMJS.setPresentGifts(getPresentGifts(promotionId, null));
			promotionMJS.setPresentCashVoucheId(text(mapPromotion, "PRESENT_CASHVOUCHE_ID"));
			promotionMJS.setPresentPoints(StringUtil.toDouble(mapPromotion.get("PRESENT_POINTS"), 0D));
			// Each add-purchase row is appended as a text map to the list that
			// getAddPurchaseCargos returns.
			for (Map<String, Object> mapRow : promotionDataMapper.getAddPurchaseList(promotionId)) {
				promotionMJS.getAddPurchaseCargos().add(textMap(mapRow));
			}
		}
		if (promotion instanceof PromotionTJZK) {
			PromotionTJZK promotionTJZK = (PromotionTJZK) promotion;
			// The TJZK condition is read as a double, and the favorable settings follow the same
			// choice of row made above.
			promotionTJZK.setTjzkCondition(StringUtil.toDouble(mapPromotion.get("TJZK_CONDITION"), 0D));
			promotionTJZK.setFavorableType(favorableType);
			promotionTJZK.setFavorableValue(favorableValue);
			promotionTJZK.setTjzkDesc(text(mapPromotion, "TJZK_DESC"));
		}
		return promotion;
	}

	/**
	 * 赠品（促销货品行的赠品，或promotionCargoId为null时促销本身的赠品）
	 */
	private List<Map<String, String>> getPresentGifts(String promotionId, String promotionCargoId) {
		// Reads all gift rows of the promotion on each call and keeps only those for the given
		// cargo line. With promotionCargoId null and rows marked "P1", "" and null, the last two
		// are kept.
		List<Map<String, String>> lisGifts = new ArrayList<Map<String, String>>();
		for (Map<String, Object> mapRow : promotionDataMapper.getPromotionGiftsList(promotionId)) {
			Map<String, String> mapGifts = textMap(mapRow);
			if (promotionCargoId == null ? StringUtil.isEmpty(mapGifts.get("PROMOTION_CARGO_ID")) : promotionCargoId.equals(mapGifts.get("PROMOTION_CARGO_ID"))) {
				lisGifts.add(mapGifts);
			}
		}
		return lisGifts;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Map<String, String> textMap(Map<String, Object> mapRow) {
		// The raw cast holds because toText puts only Strings or nulls into the map.
		return (Map) GoodsProviderService.toText(mapRow);
	}

	private static String text(Map<String, Object> mapData, String key) {
		// Returns null for an absent key. The String cast holds for maps built by toText.
		return (String) mapData.get(key);
	}
}
