/*
 * Extends the cargo discount promotion with a numeric promotion condition and a condition type;
 * nothing here reads them, so their meaning is set by the code that uses this class.
 */
package com.sylanix.ecservice.drools;

public class PromotionXSDZCargoCondition extends PromotionXSDZCargo {

	/**
	 * 促销条件
	 */
	private int promotionCondition;
	
	/**
	 * 条件类型
	 */
	private String conditionType;
	
	
	public PromotionXSDZCargoCondition(){
		
	}
	
	public PromotionXSDZCargoCondition(String id){
		super(id);
	}
	

	public int getPromotionCondition() {
		return promotionCondition;
	}

	public void setPromotionCondition(int promotionCondition) {
		this.promotionCondition = promotionCondition;
	}

	public String getConditionType() {
		return conditionType;
	}

	public void setConditionType(String conditionType) {
		this.conditionType = conditionType;
	}
	

}
