/*
 * Read queries for promotions: the unfinished promotions at a given NOW; for one promotion id, its
 * cargo, scope, gift and add-purchase rows; and one group-buy cargo row by promotion and cargo id.
 */
package com.sylanix.ecservice.promotion.dao;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public interface PromotionDataMapper {
	/**
	 * 未结束的促销（NOW）
	 */
	public List<Map<String, Object>> getPromotionList(Map<String, String> param);

	public List<Map<String, Object>> getPromotionCargoList(String promotionId);

	public List<Map<String, Object>> getPromotionScopeList(String promotionId);

	public List<Map<String, Object>> getPromotionGiftsList(String promotionId);

	public List<Map<String, Object>> getAddPurchaseList(String promotionId);

	/**
	 * 团购货品的成团人数及时限（PROMOTION_ID, CARGO_ID）
	 */
	public Map<String, Object> getTgCargoPromotion(Map<String, Object> param);
}
