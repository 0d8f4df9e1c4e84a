/*
 * ECBaseFact carries promotion results for a rule fact alongside the inherited map data: the
 * chosen and recommended promotions, the promotion list, gift lists and a comma-separated label id
 * string. initData pulls these from a data map by fixed keys, and toMap writes them back under the
 * same keys, so one map can carry a fact's state in and out. The add methods grow the label string
 * and the three gift lists without duplicates, and a per-promotion scope map records matched
 * scopes by promotion id.
 */
package com.sylanix.ecservice.drools;

import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.drools.entity.BaseRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ECBaseFact extends BaseRule {

	// 活动标签IDS
	private String promotionLabelIds;

	/**
	 * 记录匹配上的活动的商品范围。 key为promotionId value为PromotionScope对象
	 */
	private Map<String, PromotionScope> mapPromotionScope = new HashMap<>();

	// 获取大促活动判定后的活动信息
	protected Promotion promotion = null;

	// 根据商品或添加购物车后商品信息生成的促销活动信息
	protected Promotion recommPromotion = null;

	// 生成的活动列表
	protected List<Promotion> lisPromotion = new ArrayList<>();

	/**
	 * Starts at 1 and is replaced in initData only by a positive value.
	 */
	protected int presentGiftsNum = 1;

	protected List<Map<String, String>> presentGiftsList = new ArrayList<Map<String, String>>();

	protected List<Map<String, String>> presentList = new ArrayList<Map<String, String>>();

	/**
	 * 加价购赠品列表
	 */
	protected List<Map<String, String>> addPurchaseGiftsList = new ArrayList<Map<String, String>>();

	public ECBaseFact() {

	}

	public ECBaseFact(String id) {
		this.id = id;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void initData(Map mapData) {
		// The inherited data is loaded first, then the promotion fields below are taken from the
		// same map.
		super.initData(mapData);

		if (mapData != null) {

			promotionLabelIds = (String) mapData.get("PROMOTION_LABEL_IDS");

			// A missing label list becomes an empty string, so later string operations on it do
			// not meet null.
			if (promotionLabelIds == null) {
				promotionLabelIds = "";
			}

			// An entry of another type is ignored and the current value is kept.
			if (mapData.get("promotion") != null && mapData.get("promotion") instanceof Promotion) {
				promotion = (Promotion) mapData.get("promotion");
			}

			if (mapData.get("recommPromotion") != null && mapData.get("recommPromotion") instanceof Promotion) {
				recommPromotion = (Promotion) mapData.get("recommPromotion");
			}

			if (mapData.get("lisPromotion") != null && mapData.get("lisPromotion") instanceof List) {
				// The list from the map is assigned by reference, so later changes through this
				// fact also show in the caller's list.
				lisPromotion = (List) mapData.get("lisPromotion");
			}

			// A count that converts to 0 or less leaves the current count, 1 by default, in place;
			// for example "3" sets it to 3.
			if (mapData.get("presentGiftsNum") != null && StringUtil.toInt(mapData.get("presentGiftsNum"), 0) > 0) {
				presentGiftsNum = StringUtil.toInt(mapData.get("presentGiftsNum"), 0);
			}

			if (mapData.get("presentGiftsList") != null && mapData.get("presentGiftsList") instanceof List) {
				presentGiftsList = (List<Map<String, String>>) mapData.get("presentGiftsList");
			}

			if (mapData.get("presentList") != null && mapData.get("presentList") instanceof List) {
				presentList = (List<Map<String, String>>) mapData.get("presentList");
			}

			if (mapData.get("addPurchaseGiftsList") != null && mapData.get("addPurchaseGiftsList") instanceof List) {
				addPurchaseGiftsList = (List<Map<String, String>>) mapData.get("addPurchaseGiftsList");
			}
		}
	}

	// 转换成Map格式
	@Override
	public Map<String, String> toMap() {

		// When the inherited map is null nothing is written and null is returned.
		if (map != null) {

			map.put("PROMOTION_LABEL_IDS", promotionLabelIds);

			map.put("promotion", promotion);
			map.put("recommPromotion", recommPromotion);

			map.put("lisPromotion", lisPromotion);
			// The count is stored as text, so 3 becomes "3".
			map.put("presentGiftsNum", presentGiftsNum + "");

			map.put("presentGiftsList", presentGiftsList);
			map.put("presentList", presentList);
			map.put("addPurchaseGiftsList", addPurchaseGiftsList);

		}
		return map;
	}

	// 活动标签IDS
	public String getPromotionLabelIds() {
		return promotionLabelIds;
	}

	// 活动标签IDS
	public void setPromotionLabelIds(String promotionLabelIds) {
		this.promotionLabelIds = promotionLabelIds;
	}

	/**
	 * Adds one label id to the comma-separated list unless it is empty or already present; for
	 * example "a,b," plus "c" drops the trailing comma and gives "a,b,c", while "a,b" plus "b" is
	 * left unchanged.
	 */
	public void addPromotionLabelIds(String labelId) {
		if (StringUtil.isEmpty(labelId)) {
			return;
		}

		if (StringUtil.isEmpty(promotionLabelIds)) {
			promotionLabelIds = labelId;
			return;
		}

		if (!containsId(promotionLabelIds, labelId)) {
			// 把最后一个，去掉
			if (promotionLabelIds.endsWith(",")) {
				promotionLabelIds = promotionLabelIds.substring(0, promotionLabelIds.length() - 1);
			}
			promotionLabelIds += "," + labelId;
		}
	}

	public void setPromotionScope(String promotionId, PromotionScope promotionScope) {
		mapPromotionScope.put(promotionId, promotionScope);
	}

	public PromotionScope getPromotionScope(String promotionId) {
		return mapPromotionScope.get(promotionId);
	}

	/**
	 * Returns a new empty map on each call.
	 */
	public Map<String, String> getScopeBase() {
		Map<String, String> mapScope = new HashMap<String, String>();

		return mapScope;
	}

	public Promotion getPromotion() {
		return promotion;
	}

	public void setPromotion(Promotion promotion) {
		this.promotion = promotion;
	}

	public Promotion getRecommPromotion() {
		return recommPromotion;
	}

	public void setRecommPromotion(Promotion recommPromotion) {
		this.recommPromotion = recommPromotion;
	}

	public List<Promotion> getLisPromotion() {
		return lisPromotion;
	}

	public void setLisPromotion(List<Promotion> lisPromotion) {
		this.lisPromotion = lisPromotion;
	}

	public int getPresentGiftsNum() {
		return presentGiftsNum;
	}

	public void setPresentGiftsNum(int presentGiftsNum) {
		this.presentGiftsNum = presentGiftsNum;
	}

	public List<Map<String, String>> getPresentGiftsList() {
		return presentGiftsList;
	}

	public void setPresentGiftsList(List<Map<String, String>> presentGiftsList) {
		this.presentGiftsList = presentGiftsList;
	}

	/**
	 * Keeps at most one gift per BIZ_ID: entries with the same BIZ_ID are removed and the new map
	 * is appended at the end. A map with an empty BIZ_ID is ignored.
	 */
	public void addPresentGifts(Map<String, String> mapPresentGifts) {

		String bizId = mapPresentGifts.get("BIZ_ID");
		if (StringUtil.isEmpty(bizId)) {
			return;
		}

		Map<String, String> mapGifts = null;
		String theBizId;

		// The loop runs from the end so that removing an entry does not shift the entries still to
		// be visited.
		for (int i = presentGiftsList.size() - 1; i >= 0; i--) {
			mapGifts = presentGiftsList.get(i);

			theBizId = mapGifts.get("BIZ_ID");
			if (bizId.equals(theBizId)) {
				presentGiftsList.remove(mapGifts);
			}
		}

		presentGiftsList.add(mapPresentGifts);
	}

	public List<Map<String, String>> getPresentList() {
		return presentList;
	}

	public void setPresentList(List<Map<String, String>> presentList) {
		this.presentList = presentList;
	}

	/**
	 * Same replace-by-BIZ_ID rule as addPresentGifts, applied to the present list.
	 */
	public void addPresentList(Map<String, String> mapPresentInfo) {

		String bizId = mapPresentInfo.get("BIZ_ID");
		if (StringUtil.isEmpty(bizId)) {
			return;
		}

		Map<String, String> mapPresent = null;
		String theBizId;

		for (int i = presentList.size() - 1; i >= 0; i--) {
			mapPresent = presentList.get(i);

			theBizId = mapPresent.get("BIZ_ID");
			if (bizId.equals(theBizId)) {
				presentList.remove(mapPresent);
			}
		}

		presentList.add(mapPresentInfo);
	}

	public List<Map<String, String>> getAddPurchaseGiftsList() {
		return addPurchaseGiftsList;
	}

	public void setAddPurchaseGiftsList(List<Map<String, String>> addPurchaseGiftsList) {
		this.addPurchaseGiftsList = addPurchaseGiftsList;
	}

	/**
	 * Same replace-by-BIZ_ID rule, applied to the add-purchase gift list.
	 */
	public void addPurchaseGifts(Map<String, String> mapAddPurchaseGifts) {

		String bizId = mapAddPurchaseGifts.get("BIZ_ID");
		if (StringUtil.isEmpty(bizId)) {
			return;
		}

		Map<String, String> mapPresent = null;
		String theBizId;

		for (int i = addPurchaseGiftsList.size() - 1; i >= 0; i--) {
			mapPresent = addPurchaseGiftsList.get(i);

			theBizId = mapPresent.get("BIZ_ID");
			if (bizId.equals(theBizId)) {
				addPurchaseGiftsList.remove(mapPresent);
			}
		}

		addPurchaseGiftsList.add(mapAddPurchaseGifts);
	}

	/**
	 * 判断逗号分隔的ID列表中是否包含指定ID
	 */
	protected static boolean containsId(String ids, String id) {
		// Wrapping both sides in commas matches whole ids only; for ids "112,3" and id "12",
		// ",112,3," does not contain ",12,", so the result is false.
		return ("," + ids + ",").indexOf("," + id + ",") >= 0;
	}

}
