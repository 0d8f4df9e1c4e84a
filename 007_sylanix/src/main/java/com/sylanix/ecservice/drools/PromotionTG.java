package com.sylanix.ecservice.drools;

import com.sylanix.rdp.common.util.StringUtil;

/**
 * 团购规则
 */
public class PromotionTG extends Promotion {
	//团购时间值
	private int tgTimevalue;
	//团购时间单位
	private String tgTimeunit;
	//参团人数上限
	private int tgLimit;
	/**
	 *  优惠类型  ECP301：减免(优惠价格) ECP302：打折
	 */
	private String favorableType;
	/**
	 * 优惠数额  根据类型而变  
	 */
	private double favorableValue;
	//是否取整
	private boolean isRound;


	public PromotionTG() {
	}

	public PromotionTG(String id) {
		super(id);
	}

	/**
	 * @return the tgTimevalue
	 */
	public int getTgTimevalue() {
		return tgTimevalue;
	}

	/**
	 * @param tgTimevalue the tgTimevalue to set
	 */
	public void setTgTimevalue(int tgTimevalue) {
		this.tgTimevalue = tgTimevalue;
	}

	/**
	 * @return the tgTimeunit
	 */
	public String getTgTimeunit() {
		return tgTimeunit;
	}

	/**
	 * @param tgTimeunit the tgTimeunit to set
	 */
	public void setTgTimeunit(String tgTimeunit) {
		this.tgTimeunit = tgTimeunit;
	}

	/**
	 * @return the tgLimit
	 */
	public int getTgLimit() {
		return tgLimit;
	}

	/**
	 * @param tgLimit the tgLimit to set
	 */
	public void setTgLimit(int tgLimit) {
		this.tgLimit = tgLimit;
	}

	/**
	 * @return the favorableType
	 */
	public String getFavorableType() {
		return favorableType;
	}
	/**
	 * @return the favorableType
	 */
	public String getFavorableType(ECBaseFact ecBaseFact) {
		// The scope stored on the fact for this promotion during the scope check overrides the
		// promotion's own type when the scope's type is non-empty.
		PromotionScope promotionScope = ecBaseFact.getPromotionScope(this.getId());
		if(promotionScope != null && StringUtil.isNotEmpty(promotionScope.getFavorableType())) {
			return promotionScope.getFavorableType();
		}
		return favorableType;
	}

	/**
	 * @param favorableType the favorableType to set
	 */
	public void setFavorableType(String favorableType) {
		this.favorableType = favorableType;
	}

	/**
	 * @return the favorableValue
	 */
	public double getFavorableValue() {
		return favorableValue;
	}
	/**
	 * @return the favorableValue
	 */
	public double getFavorableValue(ECBaseFact ecBaseFact) {
		PromotionScope promotionScope = ecBaseFact.getPromotionScope(this.getId());
		// The override depends on the scope's type, not its value, so a scope with a type and
		// value 0 yields 0.
		if(promotionScope != null && StringUtil.isNotEmpty(promotionScope.getFavorableType())) {
			return promotionScope.getFavorableValue();
		}
		return favorableValue;
	}

	/**
	 * @param favorableValue the favorableValue to set
	 */
	public void setFavorableValue(double favorableValue) {
		this.favorableValue = favorableValue;
	}

	/**
	 * @return the isRound
	 */
	public boolean isRound() {
		return isRound;
	}

	/**
	 * @param isRound the isRound to set
	 */
	public void setRound(boolean isRound) {
		this.isRound = isRound;
	}

	/**
	 * 获取优惠金额
	 * @param shopPrice
	 * @return
	 */
	public double getFavorableAmount(double shopPrice) {
		double dReturn = 0d;
		// Uses only this promotion's own fields, never a scope override. ECP301 returns the fixed
		// amount whatever the price. ECP302 treats the value as percent paid: value 80 on price 50
		// gives (100-80)*50/100 = 10.
		if(this.favorableValue > 0) {
			if("ECP301".equals(this.favorableType)) {// 优惠金额
				dReturn = this.favorableValue;
			} else if("ECP302".equals(this.favorableType)) { // 打折
				dReturn = (100.0d-this.favorableValue) * shopPrice/100;
			}
		}

		return dReturn;
	}

	public String getPromotionDesc() {
		String promotionDesc = getPromotionName();
		if(this.getFavorableValue() > 0) {
			if("ECP301".equals(this.getFavorableType())) {// 优惠金额
				promotionDesc += ":减" + this.getFavorableValue() + "元";
			}
			if("ECP302".equals(this.getFavorableType())) { // 打折
				// The value is printed as is, for example 80.0 followed by 折.
				promotionDesc += ":" + this.getFavorableValue() + "折";
			}
		}
		return promotionDesc;
	}
	public String getPromotionDesc(ECBaseFact ecBaseFact) {
		String promotionDesc = getPromotionName();
		// The >0 test uses this promotion's own value. A scope override is shown only when the
		// promotion's own value is also positive.
		if(this.getFavorableValue() > 0) {
			if("ECP301".equals(this.getFavorableType(ecBaseFact))) {// 优惠金额
				promotionDesc += ":减" + this.getFavorableValue(ecBaseFact) + "元";
			}
			if("ECP302".equals(this.getFavorableType(ecBaseFact))) { // 打折
				promotionDesc += ":" + this.getFavorableValue(ecBaseFact) + "折";
			}
		}
		return promotionDesc;
	}
}
