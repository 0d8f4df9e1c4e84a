package com.sylanix.ecservice.drools;

import java.text.DecimalFormat;

/**
 * 营销规则适用范围
 */
public class PromotionScope extends ECBaseRule {

	//适用对象类型
	private String scopeType;
	//适用对象ID
	private String bizId;
	//适用对象名称
	private String bizName;
	/**
	 *  优惠类型  ECP301：减免(优惠价格) ECP302：打折
	 */
	private String favorableType;
	/**
	 * 优惠数额  根据类型而变  
	 */
	private double favorableValue;
	//限购类型
	private String limitType;
	//限购数量
	private int limitNumber;
	//营销数量
	private int promotionNumber;


	/**
	 * @return the favorableValue
	 */
	public double getFavorableValue() {
		return favorableValue;
	}
	/**
	 * @param favorableValue the favorableValue to set
	 */
	public void setFavorableValue(double favorableValue) {
		// Rounds to two decimals when set, so 3.456 is stored as 3.46.
		DecimalFormat df1 = new DecimalFormat("#0.00");
		this.favorableValue = Double.parseDouble(df1.format(favorableValue));
	}


	public PromotionScope() {}

	public PromotionScope(String id) {
		super(id);
	}

	/**
	 * @return the scopeType
	 */
	public String getScopeType() {
		return scopeType;
	}

	/**
	 * @param scopeType the scopeType to set
	 */
	public void setScopeType(String scopeType) {
		// Promotion.addScope groups by this value when the scope is added. It must be set before
		// the scope is added, or the scope lands under a null key.
		this.scopeType = scopeType;
	}

	/**
	 * @return the bizId
	 */
	public String getBizId() {
		return bizId;
	}

	/**
	 * @param bizId the bizId to set
	 */
	public void setBizId(String bizId) {
		this.bizId = bizId;
	}

	/**
	 * @return the bizName
	 */
	public String getBizName() {
		return bizName;
	}

	/**
	 * @param bizName the bizName to set
	 */
	public void setBizName(String bizName) {
		this.bizName = bizName;
	}

	/**
	 * @return the favorableType
	 */
	public String getFavorableType() {
		return favorableType;
	}

	/**
	 * @param favorableType the favorableType to set
	 */
	public void setFavorableType(String favorableType) {
		this.favorableType = favorableType;
	}

	/**
	 * @return the limitType
	 */
	public String getLimitType() {
		return limitType;
	}

	/**
	 * @param limitType the limitType to set
	 */
	public void setLimitType(String limitType) {
		this.limitType = limitType;
	}

	/**
	 * @return the limitNumber
	 */
	public int getLimitNumber() {
		return limitNumber;
	}

	/**
	 * @param limitNumber the limitNumber to set
	 */
	public void setLimitNumber(int limitNumber) {
		this.limitNumber = limitNumber;
	}

	/**
	 * @return the promotionNumber
	 */
	public int getPromotionNumber() {
		return promotionNumber;
	}

	/**
	 * @param promotionNumber the promotionNumber to set
	 */
	public void setPromotionNumber(int promotionNumber) {
		this.promotionNumber = promotionNumber;
	}
}
