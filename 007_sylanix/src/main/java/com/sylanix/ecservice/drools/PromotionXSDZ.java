/*
 * Models a discount promotion whose favorable type, ECP301 or ECP302, decides whether the value is
 * a fixed amount or a rate. The getters that take an ECBaseFact let a PromotionScope found under
 * this promotion's id override the stored type and value. getFavorableAmount works from the stored
 * fields alone. The description methods append the value to the promotion name in a format chosen
 * by the type.
 */
package com.sylanix.ecservice.drools;

import com.sylanix.rdp.common.util.StringUtil;

public class PromotionXSDZ extends Promotion {
	
	//打折类型
	private String xsdzType;
	
	//优惠类型 ECP301 减金额 / ECP302 折扣率
	private String favorableType;
	//优惠值 	
	private double favorableValue;
	
	//是否取整数
	private boolean isRound;
	
	
	
	public PromotionXSDZ(){
		
	}
	
	public PromotionXSDZ(String id){
		super(id);
	}
	
	
	public String getXsdzType() {
		return xsdzType;
	}
	public void setXsdzType(String xsdzType) {
		this.xsdzType = xsdzType;
	}
	public String getFavorableType() {
		return favorableType;
	}
	
	public String getFavorableType(ECBaseFact ecBaseFact) {
		// The scope overrides only when it exists and has a non-empty favorable type; the value
		// getter below tests that same type field, so type and value come from the same source.
		PromotionScope promotionScope = ecBaseFact.getPromotionScope(getId());
		if(promotionScope!=null && StringUtil.isNotEmpty(promotionScope.getFavorableType())){
			return promotionScope.getFavorableType();
		}
		return favorableType;
	}
	
	public void setFavorableType(String favorableType) {
		this.favorableType = favorableType;
	}
	public double getFavorableValue() {
		return favorableValue;
	}
	
	public double getFavorableValue(ECBaseFact ecBaseFact) {
		PromotionScope promotionScope = ecBaseFact.getPromotionScope(getId());
		if(promotionScope!=null && StringUtil.isNotEmpty(promotionScope.getFavorableType())){
			return promotionScope.getFavorableValue();
		}
		return favorableValue;
	}
	
	public void setFavorableValue(double favorableValue) {
		this.favorableValue = favorableValue;
	}

	public boolean isRound() {
		return isRound;
	}

	public void setRound(boolean isRound) {
		this.isRound = isRound;
	}
	
	
	/**
	 * 获取优惠金额
	 */
	public double getFavorableAmount(double shopPrice){
		
		double dReturn=0;
		// A value of zero or below, or a type other than the two codes, yields 0. E.g. ECP302 with
		// value 80 on a price of 50 gives (100-80)*50/100 = 10, while ECP301 with value 5 gives 5
		// whatever the price.
		if(this.favorableValue>0){
			if("ECP301".equals(this.favorableType)){
				dReturn=this.favorableValue;
			}else if("ECP302".equals(this.favorableType)){
				dReturn=(100-this.favorableValue)*shopPrice/100;
			}
		}
		
		return dReturn;
		
	}

	/**
	 * 获取优惠描述
	 */
	@Override
	public String getPromotionDesc() {
		String promotionDesc=this.getPromotionName();
		if (this.getFavorableValue() > 0) {
			if ("ECP301".equals(this.getFavorableType())) {
				// 减金额
				promotionDesc = promotionDesc + ":\u51cf"
						+ this.getFavorableValue() + "\u5143";
			} 
			if ("ECP302".equals(this.getFavorableType())) {
				// 折扣
				promotionDesc = promotionDesc + ":" + this.getFavorableValue()
						+ "\u6298";
			} 
		}
		return promotionDesc;
	}
	
	
	/**
	 * 获取优惠描述
	 */
	public String getPromotionDesc(ECBaseFact ecBaseFact) {
		String promotionDesc=this.getPromotionName();
		// The positive-value test reads the stored value, while the type and the printed value
		// come from the scope-aware getters.
		if (this.getFavorableValue() > 0) {
			if ("ECP301".equals(this.getFavorableType(ecBaseFact))) {
				// 减金额
				promotionDesc = promotionDesc + ":\u51cf"
						+ this.getFavorableValue(ecBaseFact) + "\u5143";
			} 
			if ("ECP302".equals(this.getFavorableType(ecBaseFact))) {
				// 折扣
				promotionDesc = promotionDesc + ":" + this.getFavorableValue(ecBaseFact)
						+ "\u6298";
			} 
		}
		return promotionDesc;
	}

}
