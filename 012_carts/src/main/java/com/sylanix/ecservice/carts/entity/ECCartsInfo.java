/*
 * Holds a cart as two views of the same entry maps: an ordered list that keeps entries of the same
 * store next to each other, and a HashMap keyed by cart id for lookup. It also holds the
 * promotions chosen per business id. add and addPurchase replace any entry with the same cart id,
 * copy only the known cart fields into a fresh map and insert that map into both views. Both
 * collections must therefore be changed together, through these methods.
 */
package com.sylanix.ecservice.carts.entity;

import com.sylanix.rdp.common.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ECCartsInfo implements Serializable {
	private static final long serialVersionUID = 6891679316614561253L;
	private List<Map<String, Object>> lisCartsData = new ArrayList<Map<String, Object>>();  //保持顺序

	private Map<String, Map<String, Object>> mapCartsData = new HashMap<String, Map<String, Object>>();  // 按ID存储购物车内容,无顺序

	private Map<String, List<String>>	mapPromotionChoose	= new HashMap<String, List<String>>(); // 选中的促销

	/**
	 * Copies only these eight keys into a new map, so other keys on the incoming map are dropped
	 * and later changes to the caller's map do not reach the stored entry. Missing keys are stored
	 * as null.
	 */
	private Map<String, Object> toCartsData(Map<String, Object> mapCarts) {
		Map<String, Object> mapReturn = new HashMap<String, Object>();

		mapReturn.put("CARTS_ID", mapCarts.get("CARTS_ID"));
		mapReturn.put("STORE_ID", mapCarts.get("STORE_ID"));
		mapReturn.put("CARGO_ID", mapCarts.get("CARGO_ID"));
		mapReturn.put("QUANTITY", mapCarts.get("QUANTITY"));
		mapReturn.put("PROMOTION_ID", mapCarts.get("PROMOTION_ID"));
		mapReturn.put("PURCHASE_SOURCE", mapCarts.get("PURCHASE_SOURCE"));
		mapReturn.put("BIZ_ID", mapCarts.get("BIZ_ID"));
		mapReturn.put("IS_ADDPURCHASE", mapCarts.get("IS_ADDPURCHASE"));  //加购

		return mapReturn;
	}

	/**
	 * Returns the live map, not a copy; changes made through it bypass lisCartsData.
	 */
	public Map<String, Map<String, Object>> getCartsData() {
		return this.mapCartsData;
	}

	public List<Map<String, Object>> getCartsDataList() {
		return this.lisCartsData ;
	}

	/**
	 * Each token from StringUtil.split is used as a key into mapCartsData, and tokens with no
	 * entry are skipped. An empty or null argument gives an empty list, and the returned maps are
	 * the stored entries themselves.
	 */
	public List<Map<String, Object>> getCartsDataList(String cargoIds) {
		List<Map<String, Object>>	lisSelData = new ArrayList<Map<String, Object>>();

		if (StringUtil.isNotEmpty(cargoIds)) {
			List<String> lisBizId = StringUtil.split(cargoIds);

			for(String cargoId: lisBizId) {
				Map<String, Object>	cartsData = mapCartsData.get(cargoId);

				if (cartsData != null) {
					lisSelData.add(cartsData);
				} 
			}

			return lisSelData;
		} 
		return lisSelData;
	} 

	public void add(String cartsId, Map<String, Object> cartsData) {
		String cargoId = (String) cartsData.get("CARGO_ID");

		if (StringUtil.isNotEmpty(cargoId)) {

			//从列表中先移出相同CARTS_ID的数据

			Map<String, Object>	existsCartsData = mapCartsData.get(cartsId);

			// Dropping the old entry first stops the store search below from counting it and keeps
			// the list free of duplicates. With no old entry the lookup gives null and neither
			// removal changes anything.
			mapCartsData.remove(cartsId);
			lisCartsData.remove(existsCartsData);

			// Set before toCartsData runs, because that copy takes CARTS_ID from this map; this
			// also writes into the caller's map.
			cartsData.put("CARTS_ID", cartsId);

			// nIndex ends just after the first run of entries with the same store, or at the list
			// size when the store is absent. Example: with stores [A, A, B] and a new A entry,
			// indexes 0 and 1 match, index 2 is B so the loop breaks with nIndex 2, giving [A, A,
			// new, B]. A new C entry gives nIndex 3 and is appended.
			int nIndex = 0;
			boolean bFound = false;
			String curStoreId = (String) cartsData.get("STORE_ID");

			// A null store id becomes empty so equals can be called on it; such an entry groups
			// only with stored entries whose STORE_ID is the empty string.
			if (curStoreId == null) {
				curStoreId = "";
			} 

			//查找同门店
			for(Map<String, Object> mapData: lisCartsData) {

				if (curStoreId.equals(mapData.get("STORE_ID"))) {
					bFound = true;
				} 

				if (bFound && !curStoreId.equals(mapData.get("STORE_ID"))) {
					break;
				} 
				nIndex++;
			}

			cartsData = toCartsData(cartsData);

			lisCartsData.add(nIndex, cartsData);
			mapCartsData.put(cartsId, cartsData);

			// Adding clears any promotion choice stored under the cargo id. When the store had no
			// entries yet, it also clears the choice stored under the store id.
			if (mapPromotionChoose != null) {
				mapPromotionChoose.remove(cargoId); //清除掉已选择的促销
				if (!bFound) {
					mapPromotionChoose.remove(curStoreId);
				} 
			} 
		} 
	}

	/**
	 * Works like add, but the entry is always appended at the end with no grouping by store, and
	 * promotion choices are left untouched.
	 */
	public void addPurchase(String cartsId, Map<String, Object> cartsData) {
		String cargoId = (String) cartsData.get("CARGO_ID");

		if (StringUtil.isNotEmpty(cargoId)) {

			//从列表中先移出相同CARTS_ID的数据

			Map<String, Object>	existsCartsData = mapCartsData.get(cartsId);

			mapCartsData.remove(cartsId);
			lisCartsData.remove(existsCartsData);

			cartsData.put("CARTS_ID", cartsId);

			cartsData = toCartsData(cartsData);

			lisCartsData.add(cartsData);
			mapCartsData.put(cartsId, cartsData);
		} 
	}

	/**
	 * The argument is looked up as a key of mapCartsData, and an unknown or empty key changes
	 * nothing. On removal, the promotion choice under the same key is cleared too.
	 */
	public void delete(String cargoId) {
		if (StringUtil.isNotEmpty(cargoId)) {
			Map<String, Object>	existsCartsData = mapCartsData.get(cargoId);

			if (existsCartsData != null) {

				mapCartsData.remove(cargoId);
				lisCartsData.remove(existsCartsData);

				if (mapPromotionChoose != null) {
					mapPromotionChoose.remove(cargoId); //清除掉已选择的促销
				} 
			} 
		} 
	}

	/**
	 * Quantities of zero or below are ignored rather than removing the entry, and the value is
	 * stored as a String.
	 */
	public void setQuantity(String cargoId, int quantity) {
		if (StringUtil.isNotEmpty(cargoId)) {
			if (quantity > 0) {
				Map<String, Object>	existsCartsData = mapCartsData.get(cargoId);

				if (existsCartsData != null) {
					existsCartsData.put("QUANTITY", quantity + "");
				} 
			} 
		} 
	}

	/**
	 * Replaces all three collections with new ones, so maps or lists obtained earlier from the
	 * getters keep their old contents.
	 */
	public void clear() {
		this.mapCartsData = new HashMap<String, Map<String, Object>>();
		this.lisCartsData = new ArrayList<Map<String, Object>>();
		this.mapPromotionChoose = new HashMap<String, List<String>>();
	}

	public Map<String, List<String>> getPromotionChoose() {
		return this.mapPromotionChoose;
	}

	/**
	 * Each business id keeps a list of choices encoded as promotionId_childId, and an empty child
	 * id leaves a trailing underscore: P1 with no child becomes P1_. Removing before adding keeps
	 * one copy of each choice and moves a repeated one to the end. Calls with an empty business or
	 * promotion id only make sure the map exists.
	 */
	public void setPromotionChoose(String bizId, String promotionId, String childId) {
		if (mapPromotionChoose == null) {
			mapPromotionChoose = new HashMap<String, List<String>>();
		} 

		if (StringUtil.isEmpty(bizId) || StringUtil.isEmpty(promotionId)) {
			return;
		} 

		if(StringUtil.isEmpty(childId)) {
			childId = "";
		}

		String	strChoose = new StringBuilder(promotionId).append("_").append(childId).toString();

		List<String>	lisChoose = mapPromotionChoose.get(bizId);

		if (lisChoose == null) {
			lisChoose = new ArrayList<String>();
			mapPromotionChoose.put(bizId, lisChoose);
		} 

		lisChoose.remove(strChoose);
		lisChoose.add(strChoose);
	}
}
