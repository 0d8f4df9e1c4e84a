/*
 * An order-level promotion that extends Promotion with a threshold, a deduction, free shipping,
 * gifts, a cash voucher and bonus points. getPromotionDesc builds display text and looks up each
 * gift's name through a remote goods service. execute turns the rule into presents on an Order in
 * a fixed order: chosen gifts, then the voucher, then points. Remote failures and exceptions are
 * swallowed, so a failed lookup just leaves out that present or that text.
 */
package com.sylanix.ecservice.drools;

import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PromotionMJS extends Promotion {

	// 订单价格
	private int condition;
	// 减免金额
	private int minus;
	// 赠送礼品信息
	private String gifts;
	//免邮费
	private boolean noPoStage;

	//门槛
	private double giftQuota;
	// 赠送礼品数量
	private int presentGiftsNumber = 0;
	// 赠送礼品信息
	private List<Map<String, String>> presentGifts;
	// 赠送代金券
	private String presentCashVoucheId;
	// 赠送积分
	private double presentPoints;
	// 附加商品
	private List<Map<String, String>> addPurchaseCargos = new ArrayList<Map<String, String>>();
	
	
	public PromotionMJS() {}

	public PromotionMJS(String id) {
		super(id);
	}

	public int getCondition() {
		return condition;
	}

	public void setCondition(int condition) {
		this.condition = condition;
	}

	public int getMinus() {
		return minus;
	}

	public void setMinus(int minus) {
		this.minus = minus;
	}

	public String getGifts() {
		return gifts;
	}

	public void setGifts(String gifts) {
		this.gifts = gifts;
	}

	public boolean isNoPoStage() {
		return noPoStage;
	}

	public void setNoPoStage(boolean noPoStage) {
		this.noPoStage = noPoStage;
	}

	public double getGiftQuota() {
		return giftQuota;
	}

	public void setGiftQuota(double giftQuota) {
		this.giftQuota = giftQuota;
	}

	public int getPresentGiftsNumber() {
		return presentGiftsNumber;
	}

	public void setPresentGiftsNumber(int presentGiftsNumber) {
		this.presentGiftsNumber = presentGiftsNumber;
	}

	public List<Map<String, String>> getPresentGifts() {
		return presentGifts;
	}

	public void setPresentGifts(List<Map<String, String>> presentGifts) {
		this.presentGifts = presentGifts;
	}

	public String getPresentCashVoucheId() {
		return presentCashVoucheId;
	}

	public void setPresentCashVoucheId(String presentCashVoucheId) {
		this.presentCashVoucheId = presentCashVoucheId;
	}

	public double getPresentPoints() {
		return presentPoints;
	}

	public void setPresentPoints(double presentPoints) {
		this.presentPoints = presentPoints;
	}

	public List<Map<String, String>> getAddPurchaseCargos() {
		return addPurchaseCargos;
	}

	public void setAddPurchaseCargos(List<Map<String, String>> addPurchaseCargos) {
		this.addPurchaseCargos = addPurchaseCargos;
	}

	/**
	 * 根据满减赠送商品编码获取营销描述
	 *
	 * @return
	 */
	public String getPromotionDesc() {
		// Overrides the stored description: the text is rebuilt from condition, gifts, minus and
		// noPoStage on every call.
		String promotionDesc = "订单满" + condition + "元,";

		List<String> lisGifts = StringUtil.split(gifts);

		for (String strGiftsInfo : lisGifts) {
			String strGifts = "";
			int nGifts = 1;
			// Each gift token is "cargoId" or "cargoId:count"; a missing or unparsable count falls
			// back to 1, so "G7:3" shows 3 and "G7" shows 1.
			String[] strGiftsArray = strGiftsInfo.split(":");
			strGifts = strGiftsArray[0];

			if (strGiftsArray.length > 1) {
				nGifts = StringUtil.toInt(strGiftsArray[1], 1);
			}

			Map<String, Object> mapParam = new HashMap<String, Object>();
			mapParam.put("method", "getCargoInfo");
			mapParam.put("BIZ_ID", strGifts);
			mapParam.put("QUANTITY", "1");
			Map<String, Object> mapCargo = null;
			try{
				// A failed or empty lookup leaves the gift out of the text rather than failing the
				// whole description.
				mapCargo = RDPUtil.execBaseBizService("GoodsProviderService", mapParam);
			} catch (Exception e) {}
			if (mapCargo != null && !mapCargo.isEmpty()) {
				promotionDesc += "赠品:" + mapCargo.get("CARGO_NAME") + " " + nGifts + "件 ";
			}
		}
		if (minus > 0)
			promotionDesc += " 减" + minus + "元";
		if (noPoStage)
			promotionDesc += " 免邮费";
		// Example: condition 100, no resolvable gifts, minus 20 and free shipping give "订单满100元,
		// 减20元 免邮费;".
		promotionDesc += ";";
		return promotionDesc;
	}

	/**
	 * 执行营销规则
	 *
	 * @param order
	 */
	public void execute(Order order) {

		// 赠送礼品
		this.executeGifts(order);
		// 赠送代金券
		this.executeCashVouche(order);
		// 赠送积分
		if (presentPoints > 1) {
			// Points are added only when presentPoints exceeds 1, so 1.0 adds nothing; the
			// description shows the value to two decimals as a multiple.
			Map<String, String> mapPresent = new HashMap<String, String>();
			mapPresent.put("BIZ_ID", "PRESENT_POINTS");
			mapPresent.put("BIZ_NAME", "订单赠送积分");
			mapPresent.put("PRESENT_TYPE", "PRESENT_POINTS");
			mapPresent.put("PRESENT_POINTS", "" + presentPoints);
			mapPresent.put("PRESENT_DESC", "赠送" + StringUtil.toDoubleNoE(presentPoints, 2) + "倍积分");
			order.addPresentList(mapPresent);
		}
	}

	/**
	 * 执行赠送礼品
	 *
	 * @param order
	 */
	private void executeGifts(Order order) {
		// With no gift list configured, the order's gift count is left untouched.
		if (presentGifts == null)
			return;
		// Any exception ends gift handling silently and keeps whatever was already added to the
		// order.
		try {
			int nPresentGiftsNum = presentGiftsNumber;
			// The allowed gift count is set on the order even when it is below 1 and no gift is
			// handed out.
			order.setPresentGiftsNum(nPresentGiftsNum);
			if (nPresentGiftsNum < 1)
				return;
			if (presentGifts == null)
				return;
			if (presentGifts.size() < 1)
				return;

			List<String> lisChoose = null;
			if (order != null) {
				// User choices are looked up by the order's store id, and each entry has the form
				// promotionId_cargoId.
				Map<String, List<String>> mapPromotionChoose = order.getMapPromotionChoose();
				if (mapPromotionChoose != null) {
					lisChoose = mapPromotionChoose.get(order.getStoreId());
				}
			}

			List<Map<String, String>> presentGiftsList = order.getPresentGiftsList();
			//先标记用户已选的赠品
			for (Map<String, String> mapGifts : presentGifts) {
				Map<String, String> mapPresentGifts = new HashMap<String, String>();
				mapPresentGifts.putAll(mapGifts);
				mapPresentGifts.put("BIZ_ID", mapPresentGifts.get("CARGO_ID"));
				// QUANTITY is normalised to an integer, defaulting to 1 when absent or unparsable.
				int nQuantity = StringUtil.toInt(mapPresentGifts.get("QUANTITY"), 1);
				mapPresentGifts.put("QUANTITY", nQuantity + "");
				mapPresentGifts.put("PRESENT_TYPE", "PRESENT_GIFTS");
				mapPresentGifts.put("PRESENT_DESC", "赠品:" +  mapPresentGifts.get("CARGO_NAME") + "×" + mapPresentGifts.get("QUANTITY"));
				order.addPresentGifts(mapPresentGifts);
				String presentCargoId = mapPresentGifts.get("CARGO_ID");
				// PROMOTION_ID and CHOOSED are put after the map is passed to addPresentGifts; the
				// later loops read CHOOSED back from the maps in order.getPresentGiftsList().
				mapPresentGifts.put("PROMOTION_ID", id);
				String chooseKey = getId() + "_" + presentCargoId;
				// A user-chosen gift is marked only while the allowance lasts; choices beyond
				// presentGiftsNumber fall back to "0".
				if (lisChoose != null && lisChoose.indexOf(chooseKey) >= 0) {
					if (nPresentGiftsNum > 0) {
						mapPresentGifts.put("CHOOSED", "1");
						nPresentGiftsNum -= 1;
						continue;
					}
				}
				mapPresentGifts.put("CHOOSED", "0");
			}
			//补位
			for (Map<String, String> mapPresentGifts : presentGiftsList) {
				String choosed =  mapPresentGifts.get("CHOOSED");
				// The remaining allowance is filled with unchosen gifts in list order. Example:
				// allowance 2, gifts A, B, C, and the user chose C: C is marked first, A fills the
				// last slot, and B stays unmarked.
				if (!"1".equals(choosed)&&nPresentGiftsNum > 0) {
					mapPresentGifts.put("CHOOSED", "1");
					nPresentGiftsNum -= 1;
				}

				if (nPresentGiftsNum <= 0){
					break;
				}
			}

			//下发
			for (Map<String, String> mapPresentGifts  : presentGiftsList) {
				// Only gifts marked "1" become presents on the order.
				String choosed = mapPresentGifts.get("CHOOSED");
				if("1".equals(choosed)){
					order.addPresentList(mapPresentGifts);
				}
			}
		} catch (Exception e) {}
		return;

	}

	/**
	 * 执行赠送代金券
	 *
	 * @param order
	 */
	private void executeCashVouche(Order order) {
		if (StringUtil.isEmpty(presentCashVoucheId))
			return;
		try {

			// 获取营销方案中赠送代金券信息
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("PROMOTION_CASHVOUCHE_ID", this.presentCashVoucheId);
			Map<String, Object> mapCashVoucheReturn = RDPUtil.execBaseBizService("cashVoucheBizService", "getCashVoucheMapInfo", params);

			// The voucher details sit under cashVoucheMapInfo in the service reply; a missing map
			// or an empty name adds nothing.
			Map<String, Object> mapCashVouche = (Map<String, Object>) mapCashVoucheReturn.get("cashVoucheMapInfo");
			if (mapCashVouche == null) {
				return;
			}
            if (StringUtil.isEmpty(mapCashVouche.get("CASHVOUCHE_NAME"))){
                return;
            }

			// 赠品信息
			Map<String, String> mapPresent = new HashMap<String, String>();
			mapPresent.put("BIZ_ID", this.presentCashVoucheId);
			mapPresent.put("BIZ_NAME", (String) mapCashVouche.get("CASHVOUCHE_NAME"));

			mapPresent.put("PRESENT_TYPE", "PRESENT_CASHVOUCHE");
			mapPresent.put("BIZ_DESC", (String) mapCashVouche.get("CASHVOUCHE_DESC"));
			mapPresent.put("QUANTITY", "1");
			mapPresent.put("PRESENT_DESC", "赠送:" + mapCashVouche.get("CASHVOUCHE_NAME") + "×1张");

			// 赠品信息进入营销赠品列表
			order.addPresentList(mapPresent);

		} catch (Exception e) {
		}
		return;

	}
}
